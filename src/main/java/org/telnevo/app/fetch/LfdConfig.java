package org.telnevo.app.fetch;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import com.google.gson.Gson;

import org.telnevo.app.utils.ConfigBean;

/**
 * The link fetcher dictionary file: its version, whether it is enabled, and the site lists. Saved
 * and loaded as JSON.
 */
@ConfigBean
public class LfdConfig extends ExtendedLfdConfig {

    private int version;
    private boolean enabled;

    /**
     * Throws UncheckedIOException when the file cannot be read and JsonSyntaxException when it is
     * not a config.
     */
    public static LfdConfig load(File file) {
        try {
            LfdConfig config = new Gson().fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), LfdConfig.class);
            if (config == null) {
                throw new IOException("Empty lfd file: " + file);
            }
            return config;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Creates the parent folders when missing. Throws UncheckedIOException when the file cannot be
     * written.
     */
    public static void save(LfdConfig config, File file) {
        try {
            FileUtils.writeStringToFile(file, new Gson().toJson(config), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

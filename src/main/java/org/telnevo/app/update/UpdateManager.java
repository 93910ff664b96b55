package org.telnevo.app.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;

import com.google.gson.Gson;

import mikosh.ui.controls.notification.Notifier;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.utils.FxUtils;

/**
 * Checks the vendor's update URL for an UpdateInfo (JSON) on each refresh. A newer app
 * build shows the update link in the status bar. A newer site-definition (lfd) file is downloaded
 * to the app's lfd path when the settings allow automatic minor updates, and the cached lfd config
 * is dropped so the next use loads the new file. Requests go through the app's proxy settings.
 */
public class UpdateManager {

    private static final Logger LOGGER = Logger.getLogger(UpdateManager.class.getName());

    private static final int TIMEOUT_MS = 30000;
    private static final int NOTIFICATION_MS = 10000;

    private final Notifier notifier;
    private final HBox statusBar;
    private final Hyperlink hyperlink;
    private final String updateUrl;

    public UpdateManager(Notifier notifier, HBox statusBar, Hyperlink hyperlink, String updateUrl) {
        this.notifier = notifier;
        this.statusBar = statusBar;
        this.hyperlink = hyperlink;
        this.updateUrl = updateUrl;
    }

    /**
     * Checks the update URL now (the scheduled tasks call this periodically, off the FX thread).
     */
    public void refresh() {
        try {
            UpdateInfo info = new Gson().fromJson(new String(get(updateUrl), StandardCharsets.UTF_8), UpdateInfo.class);
            if (info == null) {
                return;
            }
            if (info.getVersion() > TelneVoApp.buildNumber) {
                Platform.runLater(() -> showAppUpdate(info));
            }

            WFAppConfig config = TelneVoApp.getAppConfig();
            if (info.getLfdVersion() > config.getAppLfdVersionWithCorrection()
                    && config.isAutoDownloadMinorUpdates() && info.getLfdUrl() != null) {
                downloadLfd(info.getLfdUrl());
                config.setAppLfdVersion(info.getLfdVersion());
                TelneVoApp.setLfdConfig(null);
                LOGGER.log(Level.INFO, "Site definitions updated to version {0}", info.getLfdVersion());
                notify("Site definitions updated (minor update " + info.getLfdVersion() + ")");
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Update check failed: {0} ({1})", new Object[]{updateUrl, e.toString()});
        }
    }

    private void showAppUpdate(UpdateInfo info) {
        String name = info.getName() != null ? info.getName() : "build " + info.getVersion();
        hyperlink.setText("New version available: " + name);
        hyperlink.setOnAction(e -> FxUtils.openUrl(info.getUrl()));
        if (!statusBar.getChildren().contains(hyperlink)) {
            statusBar.getChildren().add(hyperlink);
        }
        notify("A new version of " + TelneVoApp.appTitle + " is available: " + name);
    }

    private void notify(String message) {
        if (notifier != null) {
            Platform.runLater(() -> notifier.show(message, NOTIFICATION_MS));
        }
    }

    /**
     * Written next to the target first, so a broken download never replaces a good file.
     */
    private static void downloadLfd(String lfdUrl) throws IOException {
        File target = new File(TelneVoApp.getLfdPath()).getAbsoluteFile();
        File folder = target.getParentFile();
        folder.mkdirs();
        File temp = File.createTempFile("lfd", ".tmp", folder);
        try {
            Files.write(temp.toPath(), get(lfdUrl));
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    private static byte[] get(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        try {
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = con.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            con.disconnect();
        }
    }
}

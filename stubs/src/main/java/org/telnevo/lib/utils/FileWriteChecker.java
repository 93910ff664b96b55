// Stand-in for the outside library org.telnevo.lib (not served by any registry): folder write test, path
// clean-up, whole-file reading and simple substring predicates.
package org.telnevo.lib.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class FileWriteChecker {

    private FileWriteChecker() {
    }

    /**
     * True when a file can be created in the folder. A folder that does not exist yet is judged
     * by its nearest existing parent, without creating anything.
     */
    public static boolean canWrite(String folderPath) {
        File folder = new File(folderPath).getAbsoluteFile();
        while (folder != null && !folder.exists()) {
            folder = folder.getParentFile();
        }
        if (folder == null || !folder.isDirectory()) {
            return false;
        }
        try {
            File probe = File.createTempFile(".write-check", ".tmp", folder);
            return probe.delete();
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    /**
     * Replaces characters not allowed in file paths (&lt; &gt; " | ? * and control characters,
     * and ':' except after a drive letter) by replacement. Path separators stay.
     */
    public static String sanitize(String path, String replacement) {
        if (path == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(path.length());
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            boolean driveColon = c == ':' && i == 1 && Character.isLetter(path.charAt(0));
            if ("<>\"|?*".indexOf(c) >= 0 || c < 32 || (c == ':' && !driveColon)) {
                out.append(replacement);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The whole file as UTF-8 text. */
    public static String readString(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** True when text contains at least one of the needles. */
    public static boolean containsAny(boolean ignoreCase, String text, String... needles) {
        for (String needle : needles) {
            if (contains(ignoreCase, text, needle)) {
                return true;
            }
        }
        return false;
    }

    /** True when text contains every one of the needles. */
    public static boolean containsAll(boolean ignoreCase, String text, String... needles) {
        for (String needle : needles) {
            if (!contains(ignoreCase, text, needle)) {
                return false;
            }
        }
        return true;
    }

    /** True when text equals one of the values. */
    public static boolean matchesAny(boolean ignoreCase, String text, String... values) {
        for (String value : values) {
            if (ignoreCase ? value.equalsIgnoreCase(text) : value.equals(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(boolean ignoreCase, String text, String needle) {
        return ignoreCase ? text.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT)) : text.contains(needle);
    }
}

package org.telnevo.app.utils;

import java.util.regex.Pattern;

import org.telnevo.lib.DownloadResult;

/**
 * Turns error texts into messages fit for the user.
 */
public class StringCleaner {

    /**
     * A leading qualified class name followed by a colon, as Throwable.toString() writes it, e.g.
     * "java.io.IOException: ".
     */
    private static final Pattern CLASS_PREFIX = Pattern.compile("^(?:[A-Za-z_$][\\w$]*\\.)+[A-Za-z_$][\\w$]*:\\s*");

    private StringCleaner() {
    }

    /**
     * Drops the exception class names that prefix the text (also nested ones such as
     * "a.BException: c.DException: message") and trims the rest. Null stays null.
     */
    public static String clean(String text) {
        if (text == null) {
            return null;
        }
        String cleaned = text.trim();
        String previous;
        do {
            previous = cleaned;
            cleaned = CLASS_PREFIX.matcher(cleaned).replaceFirst("").trim();
        } while (!cleaned.equals(previous));
        return cleaned;
    }

    /**
     * Null (not downloaded yet) and a successful result have no fail reason and give null.
     * Otherwise the cleaned text of the result.
     */
    public static String getFailReason(DownloadResult result) {
        if (result == null || result.isSuccessful()) {
            return null;
        }
        return clean(String.valueOf(result));
    }
}

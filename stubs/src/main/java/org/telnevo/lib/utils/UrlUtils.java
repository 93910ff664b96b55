// Stand-in for the outside library org.telnevo.lib (not served by any registry): URL test (same as UrlHostUtils.isValidUrl).
package org.telnevo.lib.utils;

public class UrlUtils {

    private UrlUtils() {
    }

    public static boolean isUrl(String text) {
        return UrlHostUtils.isValidUrl(text);
    }
}

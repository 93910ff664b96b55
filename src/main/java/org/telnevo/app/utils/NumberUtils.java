package org.telnevo.app.utils;

public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Lenient parse of a stored number: surrounding spaces are ignored, and null or text that is
     * not an int gives 0.
     */
    public static int toInt(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}

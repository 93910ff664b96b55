package org.telnevo.app.utils;

import java.util.Locale;

/**
 * How the letters of a generated name (batch or category name) are cased.
 */
public enum CaseChange {
    NO_CASE_CHANGE,
    ALL_LOWERCASE,
    ALL_UPPERCASE,
    FIRST_LETTER_UPPERCASE;

    /**
     * Null text or a null mode returns the text unchanged.
     */
    public static String applyCase(String text, CaseChange mode) {
        if (text == null || text.isEmpty() || mode == null) {
            return text;
        }

        switch (mode) {
            case ALL_LOWERCASE:
                return text.toLowerCase(Locale.ROOT);
            case ALL_UPPERCASE:
                return text.toUpperCase(Locale.ROOT);
            case FIRST_LETTER_UPPERCASE:
                return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
            case NO_CASE_CHANGE:
            default:
                return text;
        }
    }
}

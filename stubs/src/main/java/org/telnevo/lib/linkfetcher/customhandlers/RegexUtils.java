// Stand-in for the outside library org.telnevo.lib (not served by any registry): regular-expression helpers.
package org.telnevo.lib.linkfetcher.customhandlers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexUtils {

    private RegexUtils() {
    }

    /** The first match of regex in text (its group 1 when the regex has a group), or null. */
    public static String findMatch(String regex, String text) {
        if (regex == null || text == null) {
            return null;
        }
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            return null;
        }
        return m.groupCount() > 0 ? m.group(1) : m.group();
    }
}

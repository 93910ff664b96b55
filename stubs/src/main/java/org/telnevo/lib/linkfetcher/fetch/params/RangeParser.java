// Stand-in for the outside library org.telnevo.lib (not served by any registry): parses page/item ranges such as
// "1-5", "3, 7, 9", "8+" or "1-5, 10, 25+".
package org.telnevo.lib.linkfetcher.fetch.params;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RangeParser {

    private static final Pattern PART = Pattern.compile("(\\d+)\\s*(?:(-)\\s*(\\d*)|(\\+))?");

    private RangeParser() {
    }

    /**
     * The ranges as pairs [from, to, from, to, ...]; an open end ("8+" or "8-") is Long.MAX_VALUE.
     * Throws IllegalArgumentException for anything else, or a range that runs backwards.
     */
    public static long[] parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty range");
        }
        List<Long> bounds = new ArrayList<>();
        for (String part : text.split(",")) {
            Matcher m = PART.matcher(part.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Invalid range: " + part.trim());
            }
            try {
                long from = Long.parseLong(m.group(1));
                long to = from;
                if (m.group(4) != null || (m.group(2) != null && m.group(3).isEmpty())) {
                    to = Long.MAX_VALUE;
                } else if (m.group(2) != null) {
                    to = Long.parseLong(m.group(3));
                }
                if (to < from) {
                    throw new IllegalArgumentException("Invalid range: " + part.trim());
                }
                bounds.add(from);
                bounds.add(to);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number in range: " + part.trim(), e);
            }
        }
        long[] result = new long[bounds.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = bounds.get(i);
        }
        return result;
    }
}

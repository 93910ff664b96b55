// Stand-in for the outside library org.telnevo.lib (not served by any registry): readable date-time of a millisecond timestamp (same as TimeUtils).
package org.telnevo.lib.utils;

public class DateUtils {

    private DateUtils() {
    }

    public static String format(long millis) {
        return TimeUtils.formatTimestamp(millis);
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): human-readable byte sizes
// such as "1.5 MB" (a number, one space, then the unit; 1024-based).
package org.telnevo.lib.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ByteSizeFormatter {

    private static final String[] UNITS = {"Bytes", "KB", "MB", "GB", "TB", "PB"};

    private final int decimals;
    private final String unknownText;

    public ByteSizeFormatter() {
        this(2, "Unknown");
    }

    /**
     * @param decimals    most fraction digits shown (trailing zeros are dropped)
     * @param unknownText text for a negative (unknown) size
     */
    public ByteSizeFormatter(int decimals, String unknownText) {
        this.decimals = decimals;
        this.unknownText = unknownText;
    }

    public String format(long size) {
        if (size < 0) {
            return unknownText;
        }
        int unit = 0;
        double value = size;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(unit == 0 ? 0 : decimals, RoundingMode.HALF_UP);
        return rounded.stripTrailingZeros().toPlainString() + " " + UNITS[unit];
    }
}

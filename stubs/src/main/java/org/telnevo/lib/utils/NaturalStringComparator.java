// Stand-in for the outside library org.telnevo.lib (not served by any registry): natural-order string comparison
// (digit runs compare by numeric value, other text case-insensitively, so "file2" sorts before "file10").
package org.telnevo.lib.utils;

import java.util.Comparator;

public class NaturalStringComparator implements Comparator<String> {

    @Override
    public int compare(String s1, String s2) {
        return compareStrings(s1, s2);
    }

    /**
     * Nulls sort first. Equal natural order falls back to a plain comparison, so only equal
     * strings give 0.
     */
    public int compareStrings(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == null ? (s2 == null ? 0 : -1) : 1;
        }
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i);
            char c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int end1 = digitRunEnd(s1, i);
                int end2 = digitRunEnd(s2, j);
                int result = compareNumbers(s1.substring(i, end1), s2.substring(j, end2));
                if (result != 0) {
                    return result;
                }
                i = end1;
                j = end2;
            } else {
                int result = Character.compare(Character.toLowerCase(Character.toUpperCase(c1)),
                        Character.toLowerCase(Character.toUpperCase(c2)));
                if (result != 0) {
                    return result;
                }
                i++;
                j++;
            }
        }
        int result = Integer.compare(s1.length() - i, s2.length() - j);
        return result != 0 ? result : s1.compareTo(s2);
    }

    private static int digitRunEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    /** Compares two digit runs by value without parsing, so runs of any length work. */
    private static int compareNumbers(String n1, String n2) {
        String t1 = stripLeadingZeros(n1);
        String t2 = stripLeadingZeros(n2);
        if (t1.length() != t2.length()) {
            return Integer.compare(t1.length(), t2.length());
        }
        int result = t1.compareTo(t2);
        return result != 0 ? result : Integer.compare(n1.length(), n2.length());
    }

    private static String stripLeadingZeros(String n) {
        int k = 0;
        while (k < n.length() - 1 && n.charAt(k) == '0') {
            k++;
        }
        return n.substring(k);
    }
}

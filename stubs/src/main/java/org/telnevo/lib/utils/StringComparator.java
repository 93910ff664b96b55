// Stand-in for the outside library org.telnevo.lib (not served by any registry): natural-order string comparison (see NaturalStringComparator).
package org.telnevo.lib.utils;

public class StringComparator extends NaturalStringComparator {
}

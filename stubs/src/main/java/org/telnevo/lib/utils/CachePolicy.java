// Stand-in for the outside library org.telnevo.lib (not served by any registry): which entry a full cache drops.
package org.telnevo.lib.utils;

public enum CachePolicy {
    /** Drop the least recently used entry. */
    DEFAULT
}

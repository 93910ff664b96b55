// Stand-in for the outside library org.telnevo.lib (not served by any registry): a key/value cache.
package org.telnevo.lib.utils;

public interface Cache<K, V> {

    /** The cached value, or null when the key is not cached. */
    V get(K key);

    void put(K key, V value);

    void clear();
}

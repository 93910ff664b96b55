// Stand-in for the outside library org.telnevo.lib (not served by any registry): a thread-safe cache whose
// entries expire after the cache_items_ttl seconds set in LibProperties (the library's shared HTTP caches,
// held by LibrarySetup).
package org.telnevo.lib.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimedCache<V> {

    private static final class Entry<V> {
        final V value;
        final long time = System.currentTimeMillis();

        Entry(V value) {
            this.value = value;
        }
    }

    private final Map<String, Entry<V>> entries = new ConcurrentHashMap<>();

    /** The value stored for key, or null when absent or expired. */
    public V get(String key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - entry.time > LibProperties.getCacheItemsTtlMillis()) {
            entries.remove(key, entry);
            return null;
        }
        return entry.value;
    }

    public void put(String key, V value) {
        entries.put(key, new Entry<>(value));
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }
}

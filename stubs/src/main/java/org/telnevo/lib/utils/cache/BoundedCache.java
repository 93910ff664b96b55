// Stand-in for the outside library org.telnevo.lib (not served by any registry): a cache over a caller-supplied
// map that holds at most maxSize entries, dropping entries as its CachePolicy says. Thread-safe.
package org.telnevo.lib.utils.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.telnevo.lib.utils.Cache;
import org.telnevo.lib.utils.CachePolicy;

public class BoundedCache<K, V> implements Cache<K, V> {

    private final Map<K, V> store;
    private final int maxSize;
    private final CachePolicy policy;
    /** Keys in use order, least recently used first. */
    private final LinkedHashMap<K, Boolean> usage = new LinkedHashMap<>(16, 0.75f, true);

    public BoundedCache(Map<K, V> store, int maxSize, CachePolicy policy) {
        this.store = store;
        this.maxSize = maxSize;
        this.policy = policy;
    }

    @Override
    public synchronized V get(K key) {
        V value = store.get(key);
        if (value != null) {
            usage.get(key);
        }
        return value;
    }

    @Override
    public synchronized void put(K key, V value) {
        store.put(key, value);
        usage.put(key, Boolean.TRUE);
        while (store.size() > maxSize && !usage.isEmpty()) {
            evict();
        }
    }

    @Override
    public synchronized void clear() {
        store.clear();
        usage.clear();
    }

    /** CachePolicy.DEFAULT, the only policy: drops the least recently used entry. */
    private void evict() {
        Iterator<K> eldest = usage.keySet().iterator();
        K key = eldest.next();
        eldest.remove();
        store.remove(key);
    }
}

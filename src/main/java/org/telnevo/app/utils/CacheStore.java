package org.telnevo.app.utils;

import java.util.LinkedHashMap;

/**
 * Backing map of a bounded link cache. Entries keep their insertion order, so the cache that owns
 * the store can evict the oldest ones first.
 */
public class CacheStore<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

}

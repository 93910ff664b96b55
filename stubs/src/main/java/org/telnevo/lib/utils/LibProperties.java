// Stand-in for the outside library org.telnevo.lib (not served by any registry): the library's settings
// (key/value strings such as cache_http_documents or cache_items_ttl) and the sizes of its caches.
package org.telnevo.lib.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LibProperties {

    /** Keep fetched documents in LibrarySetup's document cache. */
    public static final String CACHE_HTTP_DOCUMENTS = "cache_http_documents";
    /** Keep link probes (status, type, size) in LibrarySetup's link and connection caches. */
    public static final String CACHE_HTTP_CONNECTIONS = "cache_http_connections";
    /** Seconds a cached item stays valid. */
    public static final String CACHE_ITEMS_TTL = "cache_items_ttl";
    private static final long DEFAULT_TTL_SECONDS = 600;

    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

    private LibProperties() {
    }

    /** Sets a setting; a null value removes it. */
    public static void set(String key, String value) {
        if (value == null) {
            PROPERTIES.remove(key);
        } else {
            PROPERTIES.put(key, value);
        }
    }

    /** The setting's value, or null when unset. */
    public static String get(String key) {
        return PROPERTIES.get(key);
    }

    /** True when the setting is "true" (ignoring case). */
    public static boolean isEnabled(String key) {
        return Boolean.parseBoolean(PROPERTIES.get(key));
    }

    static long getCacheItemsTtlMillis() {
        try {
            return Long.parseLong(PROPERTIES.getOrDefault(CACHE_ITEMS_TTL, String.valueOf(DEFAULT_TTL_SECONDS)).trim()) * 1000;
        } catch (NumberFormatException e) {
            return DEFAULT_TTL_SECONDS * 1000;
        }
    }

    public static int getConnectionsCacheSize() {
        return LibrarySetup.CONNECTION_CACHE.size();
    }

    public static int getDocumentsCacheSize() {
        return LibrarySetup.DOCUMENT_CACHE.size();
    }

    public static int getSharedImageInfoCacheSize() {
        return LibrarySetup.IMAGE_INFO_CACHE.size();
    }
}

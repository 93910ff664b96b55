// Stand-in for the outside library org.telnevo.lib (not served by any registry): start-up of the library
// (JVM network properties, settings file) and its shared caches.
package org.telnevo.lib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.nodes.Document;

public class LibrarySetup {

    private static final Logger LOGGER = Logger.getLogger(LibrarySetup.class.getName());

    /** Page URL -> fetched and parsed page. */
    public static final TimedCache<Document> DOCUMENT_CACHE = new TimedCache<>();
    /** Link address -> probe result of that link. */
    public static final TimedCache<Object> LINK_CACHE = new TimedCache<>();
    /** URL -> result of a connection (e.g. final address after redirects). */
    public static final TimedCache<Object> CONNECTION_CACHE = new TimedCache<>();
    /** Image URL -> image details shared between searches. */
    public static final TimedCache<Object> IMAGE_INFO_CACHE = new TimedCache<>();

    private LibrarySetup() {
    }

    /**
     * More parallel keep-alive connections per host, and Basic authentication allowed towards
     * proxies for HTTPS tunnels. Values already set by the user are kept.
     */
    public static void initSystemProperties() {
        setIfAbsent("http.maxConnections", "20");
        setIfAbsent("jdk.http.auth.tunneling.disabledSchemes", "");
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /** Loads settings (Java properties format) into LibProperties. A null stream loads nothing. */
    public static void loadProperties(InputStream in) {
        if (in == null) {
            return;
        }
        Properties properties = new Properties();
        try (InputStream stream = in) {
            properties.load(stream);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not read library properties", e);
        }
        properties.stringPropertyNames().forEach(key -> LibProperties.set(key, properties.getProperty(key).trim()));
    }

    public static void clearDocumentCache() {
        DOCUMENT_CACHE.clear();
    }

    public static void clearLinkCache() {
        LINK_CACHE.clear();
        IMAGE_INFO_CACHE.clear();
    }

    public static void clearConnectionCache() {
        CONNECTION_CACHE.clear();
    }
}

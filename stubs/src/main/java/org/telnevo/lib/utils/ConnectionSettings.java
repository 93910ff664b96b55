// Stand-in for the outside library org.telnevo.lib (not served by any registry): global switches read by the library's HTTP code.
package org.telnevo.lib.utils;

public class ConnectionSettings {

    /** Retry and wait longer on dropped connections. */
    public static volatile boolean optimizeForErraticConnections;
    /** Ask for gzip-compressed HTML documents (Accept-Encoding: gzip); off, documents are asked for uncompressed. */
    public static volatile boolean enableGzipForDocs;

    /** With optimizeForErraticConnections: how often a failed connection is tried in all. */
    public static final int ERRATIC_ATTEMPTS = 3;
    private static final int ERRATIC_TIMEOUT_FACTOR = 2;

    /** The timeout to use for a connection: twice the given one while erratic connections are expected. */
    public static int timeout(int millis) {
        return optimizeForErraticConnections ? millis * ERRATIC_TIMEOUT_FACTOR : millis;
    }

    private ConnectionSettings() {
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): global switches read by the library's HTTP code.
package org.telnevo.lib.utils;

public class ConnectionSettings {

    /** Retry and wait longer on dropped connections. */
    public static volatile boolean optimizeForErraticConnections;
    /** Ask for gzip-compressed HTML documents (Accept-Encoding: gzip); off, documents are asked for uncompressed. */
    public static volatile boolean enableGzipForDocs;

    /** With optimizeForErraticConnections: how often a failed connection is tried in all, and how many times longer its timeouts are. */
    public static final int ERRATIC_ATTEMPTS = 3;
    public static final int ERRATIC_TIMEOUT_FACTOR = 2;

    private ConnectionSettings() {
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): makes sure the JVM offers the
// TLS protocols and cipher suites that HTTPS sites need for the library's connections.
package org.telnevo.lib.linkfetcher.core;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

public final class HttpsCipherConfig {

    private HttpsCipherConfig() {
    }

    /** True when TLS 1.2 (and 1.3 where the JVM has it) is enabled for client connections. */
    public static boolean enableRequiredCiphers() {
        try {
            SSLContext context = SSLContext.getDefault();
            List<String> supported = Arrays.asList(context.getSupportedSSLParameters().getProtocols());
            String protocols = supported.contains("TLSv1.3") ? "TLSv1.2,TLSv1.3" : "TLSv1.2";
            System.setProperty("https.protocols", protocols);
            System.setProperty("jdk.tls.client.protocols", protocols);
            return supported.contains("TLSv1.2");
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Swaps the JVM-wide default SSLContext and the HttpsURLConnection default socket factory and host
 * name verifier for ones that accept every certificate and host, then puts the saved ones back.
 * disableCertificateCheck saves the checking defaults in three static fields only when none are
 * saved yet, and enableCertificateCheck restores and clears them. Both methods are synchronized on
 * the class, so the three saved values change together.
 */
package org.telnevo.app.utils;

import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Turns the HTTPS certificate check of the program's connections off and on again (the "turn off
 * SSL check" setting).
 */
public class SslUtils {
    /**
     * A null checkedContext means nothing is saved, so certificate checking is on.
     */
    private static SSLContext checkedContext;
    private static SSLSocketFactory checkedFactory;
    private static HostnameVerifier checkedVerifier;

    private SslUtils() {
    }

    /**
     * HTTPS connections then accept any certificate and host name.
     */
    public static synchronized void disableCertificateCheck() throws NoSuchAlgorithmException, KeyManagementException {
        // The new context is built before anything is saved, so if getInstance or init throws,
        // neither the saved fields nor the defaults change.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new TrustAllManager() }, null);

        // Without this test, a second disable in a row would save the trust-all context as the
        // checking one.
        if (checkedContext == null) {
            checkedContext = SSLContext.getDefault();
            checkedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            checkedVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
    }

    /**
     * Puts back the checking context, factory and host name verifier.
     */
    public static synchronized void enableCertificateCheck() throws NoSuchAlgorithmException, KeyManagementException {
        if (checkedContext == null) {
            return;
        }
        SSLContext.setDefault(checkedContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(checkedFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(checkedVerifier);
        // Clearing the fields lets the next disable capture the current defaults again.
        checkedContext = null;
        checkedFactory = null;
        checkedVerifier = null;
    }

    /**
     * Each check method returns without throwing, so any chain passes.
     */
    private static class TrustAllManager extends X509ExtendedTrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}

package org.telnevo.app.utils;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.lib.hooks.HttpHook;
import org.telnevo.lib.http.UserAgentProvider;

/**
 * The program's part in the library's download requests: it sends the cookies of the program's
 * cookie store (imported browser cookies) and, in place of the library's default User-Agent, the
 * user agent entered with the imported cookies.
 */
public class WFHttpHook implements HttpHook {
    private static final Logger LOGGER = Logger.getLogger(WFHttpHook.class.getName());

    @Override
    public void onRequest(HttpURLConnection connection) {
        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        String userAgent = appConfig == null ? null : appConfig.getCustomUserAgent();
        if (userAgent != null && !userAgent.trim().isEmpty()
                && UserAgentProvider.getUserAgent().equals(connection.getRequestProperty("User-Agent"))) {
            connection.setRequestProperty("User-Agent", userAgent);
        }

        CookieManager2 cookieManager = CookieManager2.getInstance();
        // The default handler is asked by the connection itself.
        if (cookieManager == CookieHandler.getDefault()) {
            return;
        }
        try {
            Map<String, List<String>> cookies = cookieManager.get(connection.getURL().toURI(),
                    connection.getRequestProperties());
            for (Map.Entry<String, List<String>> entry : cookies.entrySet()) {
                if (!entry.getValue().isEmpty()) {
                    connection.addRequestProperty(entry.getKey(), String.join("; ", entry.getValue()));
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Could not add cookies to request", ex);
        }
    }
}

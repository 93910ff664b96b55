package org.telnevo.app.utils;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.config.WFProxyConfig;

/**
 * Answers the JVM's authentication requests: a proxy gets the user name and password of the proxy
 * settings (when they say it requires authentication), a server gets the login entered for its host.
 */
public class WFAuthenticator extends Authenticator {
    private final Map<String, PasswordAuthentication> siteCredentials = new ConcurrentHashMap<>();

    /**
     * Keeps the login for the given host, used whenever that host asks for authentication.
     */
    public void addCredentials(String site, String username, String password) {
        siteCredentials.put(site.toLowerCase(),
                new PasswordAuthentication(username, password == null ? new char[0] : password.toCharArray()));
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A SOCKS proxy asks as a server with the protocol "SOCKS5".
        if (getRequestorType() == RequestorType.PROXY || "SOCKS5".equals(getRequestingProtocol())) {
            WFAppConfig appConfig = TelneVoApp.getAppConfig();
            WFProxyConfig proxyConfig = appConfig == null ? null : appConfig.getProxyConfig();
            if (proxyConfig != null && WFProxyConfig.CUSTOM_PROXY.equals(proxyConfig.getProxyPolicy())
                    && proxyConfig.isRequiresAuthentication()) {
                String username = proxyConfig.getUsername();
                String password = proxyConfig.getPassword();
                return new PasswordAuthentication(username == null ? "" : username,
                        password == null ? new char[0] : password.toCharArray());
            }
            return null;
        }
        String host = getRequestingHost();
        return host == null ? null : siteCredentials.get(host.toLowerCase());
    }
}

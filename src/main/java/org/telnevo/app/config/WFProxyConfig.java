/*
 * Holds proxy settings as a serializable bean: a policy string taken from the three constants, an
 * optional list of custom proxies, and authentication flags. The username and password are stored
 * only in SecretCodec form in the hash fields. getUsername and getPassword decode them on each
 * call, and the setters encode them, with null passed through unchanged.
 */
package org.telnevo.app.config;

import java.io.Serializable;
import java.util.List;

import org.telnevo.app.utils.ConfigBean;
import org.telnevo.app.utils.SecretCodec;
import org.telnevo.app.utils.TextUtils;

@ConfigBean
public class WFProxyConfig implements Serializable {
    /**
     * Fixed so that serialized instances stay readable for as long as this value is unchanged.
     */
    public static final long serialVersionUID = 12345678987654321L;

    public static final String NO_PROXY = "NO_PROXY";
    public static final String USE_SYSTEM_SETTINGS = "USE_SYSTEM_SETTINGS";
    public static final String CUSTOM_PROXY = "CUSTOM_PROXY";

    /**
     * Starts as NO_PROXY; createDefault in WFAppConfig switches it to USE_SYSTEM_SETTINGS.
     */
    private String proxyPolicy = NO_PROXY;      // SystemProxy, Custom proxy, none
    private List<ProxyInfo> customProxiesList;
    private boolean requiresAuthentication;     // Requires auth
    private boolean useSameProxySettingsForAllProtocols;
    /**
     * Both fields hold the output of SecretCodec.encrypt, or null, when written through
     * setUsername and setPassword.
     */
    private String usernameHash;
    private String passwordHash;

    public String getProxyPolicy() {
        return proxyPolicy;
    }

    public void setProxyPolicy(String proxyPolicy) {
        this.proxyPolicy = proxyPolicy;
    }

    public List<ProxyInfo> getCustomProxiesList() {
        return customProxiesList;
    }

    public void setCustomProxiesList(List<ProxyInfo> customProxiesList) {
        this.customProxiesList = customProxiesList;
    }

    public boolean isRequiresAuthentication() {
        return requiresAuthentication;
    }

    public void setRequiresAuthentication(boolean requiresAuthentication) {
        this.requiresAuthentication = requiresAuthentication;
    }

    /**
     * Returns null when nothing is stored, and otherwise decrypts on each call.
     */
    public String getUsername() {
        final String encoded = getUsernameHash();
        return encoded == null ? encoded : SecretCodec.getInstance().decrypt(encoded);
    }

    /**
     * A null username clears the stored value without calling the codec.
     */
    public void setUsername(String username) {
        if (username == null) setUsernameHash(username);
        else setUsernameHash(SecretCodec.getInstance().encrypt(username));
    }

    public String getPassword() {
        final String encoded = getPasswordHash();
        return encoded == null ? encoded : SecretCodec.getInstance().decrypt(encoded);
    }

    public void setPassword(String password) {
        if (password == null) setPasswordHash(password);
        else setPasswordHash(SecretCodec.getInstance().encrypt(password));
    }

    public boolean isUseSameProxySettingsForAllProtocols() {
        return useSameProxySettingsForAllProtocols;
    }

    public void setUseSameProxySettingsForAllProtocols(boolean useSameProxySettingsForAllProtocols) {
        this.useSameProxySettingsForAllProtocols = useSameProxySettingsForAllProtocols;
    }

    @Override
    public String toString() {
        return TextUtils.reflectionToString(this);
    }

    /**
     * Returns the stored codec form without decoding it; getUsername gives the readable value.
     */
    public String getUsernameHash() {
        return usernameHash;
    }

    public void setUsernameHash(String usernameHash) {
        this.usernameHash = usernameHash;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }
}

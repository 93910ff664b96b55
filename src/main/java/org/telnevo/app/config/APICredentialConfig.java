package org.telnevo.app.config;

import org.telnevo.app.utils.ConfigBean;

/**
 * Saved API access of one site (General Settings > API Keys): the client id and secret the user
 * registered, the tokens the authorization gave, and whether their use is disabled.
 */
@ConfigBean
public class APICredentialConfig {
    private String clientId;
    private String secret;
    private String accessToken;
    private String refreshToken;
    private boolean disabled;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): the client id,
// secret and OAuth tokens a site API was authorized with.
package org.telnevo.lib.api;

public class ApiCredentials {
    protected String clientId;
    protected String secret;
    protected String accessToken;
    protected String refreshToken;

    public String getClientId() {
        return clientId;
    }

    public String getSecret() {
        return secret;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}

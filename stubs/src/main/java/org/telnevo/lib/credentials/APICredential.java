// Stand-in for the outside library org.telnevo.lib (not served by any registry): the credentials
// an authorizer fills in after a successful authorization.
package org.telnevo.lib.credentials;

import org.telnevo.lib.api.ApiCredentials;

public class APICredential extends ApiCredentials {

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): authorizes a
// site's API client id through the authorizer the program registered with CredentialRegistry.
package org.telnevo.lib.api;

import org.telnevo.lib.credentials.APICredentialAuthorizer;
import org.telnevo.lib.hooks.CredentialRegistry;

public class ApiAuthorizer {

    private ApiAuthorizer() {
    }

    /**
     * Blocks while the user signs in. Returns the tokens, or null when the site did not grant them.
     *
     * @throws ApiAuthException when no authorizer is registered or the authorization fails
     */
    public static ApiCredentials authorize(String site, String clientId, String secret) {
        APICredentialAuthorizer authorizer = CredentialRegistry.getAuthorizer();
        if (authorizer == null) {
            throw new ApiAuthException("No API authorizer is registered.");
        }
        return authorizer.authorize(site, clientId, secret);
    }
}

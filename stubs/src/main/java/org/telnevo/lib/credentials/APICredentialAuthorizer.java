// Stand-in for the outside library org.telnevo.lib (not served by any registry): what the program
// registers (CredentialRegistry.setAuthorizer) to run a site's API authorization.
package org.telnevo.lib.credentials;

public interface APICredentialAuthorizer {

    /**
     * @return the granted credentials, or null when the site is not handled or gave no tokens
     * @throws AuthorizationException when the authorization fails
     */
    APICredential authorize(String domain, String clientId, String secret);
}

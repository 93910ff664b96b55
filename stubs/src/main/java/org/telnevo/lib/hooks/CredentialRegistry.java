// Stand-in for the outside library org.telnevo.lib (not served by any registry): holds the application's
// authorizer that obtains API tokens for sites (null when none is set).
package org.telnevo.lib.hooks;

import org.telnevo.lib.credentials.APICredentialAuthorizer;

public class CredentialRegistry {

    private static volatile APICredentialAuthorizer authorizer;

    private CredentialRegistry() {
    }

    public static void setAuthorizer(APICredentialAuthorizer credentialAuthorizer) {
        authorizer = credentialAuthorizer;
    }

    public static APICredentialAuthorizer getAuthorizer() {
        return authorizer;
    }
}

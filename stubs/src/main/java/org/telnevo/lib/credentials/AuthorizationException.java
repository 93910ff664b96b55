// Stand-in for the outside library org.telnevo.lib (not served by any registry): thrown by an
// APICredentialAuthorizer when an authorization fails.
package org.telnevo.lib.credentials;

import org.telnevo.lib.api.ApiAuthException;

public class AuthorizationException extends ApiAuthException {

    public AuthorizationException(String message) {
        super(message);
    }

    public AuthorizationException(Throwable cause) {
        super(cause);
    }
}

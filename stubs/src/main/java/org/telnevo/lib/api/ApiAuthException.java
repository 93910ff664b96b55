// Stand-in for the outside library org.telnevo.lib (not served by any registry): an API
// authorization that failed or was refused.
package org.telnevo.lib.api;

public class ApiAuthException extends RuntimeException {

    public ApiAuthException(String message) {
        super(message);
    }

    public ApiAuthException(Throwable cause) {
        super(cause);
    }
}

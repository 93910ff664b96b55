// Stand-in for the outside library org.telnevo.lib (not served by any registry): a site definition declined the request.
package org.telnevo.lib.linkfetcher;

public class LinkRequestDeclinedException extends RuntimeException {

    public LinkRequestDeclinedException(String message) {
        super(message);
    }

    public LinkRequestDeclinedException(String message, Throwable cause) {
        super(message, cause);
    }

    public LinkRequestDeclinedException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}

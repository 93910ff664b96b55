// Stand-in for the outside library org.telnevo.lib (not served by any registry): wraps the cause of a failed fetch (often an IOException carrying the HTTP status).
package org.telnevo.lib.linkfetcher;

public class LinkFetchWrapperException extends RuntimeException {

    public LinkFetchWrapperException(String message) {
        super(message);
    }

    public LinkFetchWrapperException(String message, Throwable cause) {
        super(message, cause);
    }

    public LinkFetchWrapperException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}

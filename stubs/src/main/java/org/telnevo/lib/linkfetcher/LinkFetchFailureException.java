// Stand-in for the outside library org.telnevo.lib (not served by any registry): a site fetch ended without a usable result.
package org.telnevo.lib.linkfetcher;

public class LinkFetchFailureException extends RuntimeException {

    public LinkFetchFailureException(String message) {
        super(message);
    }

    public LinkFetchFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public LinkFetchFailureException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): a link fetch failed (e.g. a site definition met a page it could not use).
package org.telnevo.lib.linkfetcher;

public class LinkFetchException extends RuntimeException {

    public LinkFetchException(String message) {
        super(message);
    }

    public LinkFetchException(String message, Throwable cause) {
        super(message, cause);
    }

    public LinkFetchException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): a custom handler failed on a page.
package org.telnevo.lib.linkfetcher.customhandlers;

public class HandlerFailureException extends RuntimeException {

    public HandlerFailureException(String message) {
        super(message);
    }

    public HandlerFailureException(String message, Throwable cause) {
        super(message, cause);
    }

    public HandlerFailureException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): a custom handler refused a page (e.g. login needed).
package org.telnevo.lib.linkfetcher.customhandlers;

public class HandlerRejectionException extends RuntimeException {

    public HandlerRejectionException(String message) {
        super(message);
    }

    public HandlerRejectionException(String message, Throwable cause) {
        super(message, cause);
    }

    public HandlerRejectionException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}

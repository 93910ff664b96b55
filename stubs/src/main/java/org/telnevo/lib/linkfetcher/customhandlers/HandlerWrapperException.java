// Stand-in for the outside library org.telnevo.lib (not served by any registry): wraps the cause of a custom handler's failure.
package org.telnevo.lib.linkfetcher.customhandlers;

public class HandlerWrapperException extends RuntimeException {

    public HandlerWrapperException(String message) {
        super(message);
    }

    public HandlerWrapperException(String message, Throwable cause) {
        super(message, cause);
    }

    public HandlerWrapperException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}

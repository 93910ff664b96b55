/*
 * Turns an exception raised during a link search into a one-line message for the user. Known
 * exception types are tested first, in a fixed order. Wrapper exceptions are reported through
 * their cause by calling this method again on it. When no type matches, the exception's text is
 * searched for markers such as HTTP status codes, and a generic "Unexpected error" message is the
 * last resort.
 */
package org.telnevo.app.ui.misc;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.telnevo.app.utils.StringCleaner;
import org.telnevo.lib.linkfetcher.customhandlers.HandlerFailureException;
import org.telnevo.lib.linkfetcher.customhandlers.HandlerRejectionException;
import org.telnevo.lib.linkfetcher.customhandlers.HandlerWrapperException;
import org.telnevo.lib.linkfetcher.LinkFetchFailureException;
import org.telnevo.lib.linkfetcher.LinkFetchException;
import org.telnevo.lib.linkfetcher.LinkFetchWrapperException;
import org.telnevo.lib.linkfetcher.LinkRequestDeclinedException;

public final class LinkSearchUtils {

    private LinkSearchUtils() {

    }


    /**
     * The first matching instanceof branch wins, so the order matters wherever these types are
     * related. A null argument matches no branch and then throws NullPointerException at
     * exception.toString().
     */
    public static String toErrorMessage(Exception exception) {
        String errorMessage = null;


        if (exception instanceof UnknownHostException) {
            errorMessage = "Link search failed either because the server is down or no internet connection.";

        }

        else if (exception instanceof ConnectException) {
            errorMessage = "Link search failed due to connection error.";

        }

        else if (exception instanceof InterruptedException) {
            errorMessage = "Operation was interrupted by user.";
        }


        else if (exception instanceof LinkRequestDeclinedException) {
            errorMessage = "Request declined - " + exception.getMessage();
        }

        else if (exception instanceof LinkFetchException) {
            errorMessage = "Failed. " + exception.getMessage();
        }

        else if (exception instanceof LinkFetchFailureException) {
            errorMessage = "Failed. " + exception.getMessage();
        }

        else if (exception instanceof HandlerRejectionException) {
            errorMessage = "Failed. " + exception.getMessage();

        }

        else if  (exception instanceof HandlerFailureException) {
            errorMessage = "Failed. " + exception.getMessage();
        }


        else if (exception instanceof HandlerWrapperException ||
                exception instanceof LinkFetchWrapperException) {
            // A wrapper is reported by its cause. For example, a LinkFetchWrapperException around
            // an UnknownHostException yields the no-connection message. If the cause is null or is
            // not an Exception, errorMessage stays null and the text checks below run on the
            // wrapper itself.
            Throwable cause = exception.getCause();
            if (cause != null && cause instanceof Exception) errorMessage = toErrorMessage((Exception) cause);
        }


        if (errorMessage == null) {

            // For a standard Throwable, toString holds the class name as well as the message. It
            // is lowercased so that, for example, "Status=404" matches. The checks run in order,
            // so text containing both "cloudflare" and "status=403" gets the block message.
            String text = exception.toString();
            if (text != null && text.toLowerCase().contains("cloudflare")) {
                errorMessage = "Block error. " + exception.getMessage();
            }

            else if (text != null && text.toLowerCase().contains("status=401")) {
                errorMessage = "Http error fetching URL. 401, the site requires authentication (i.e., login required).";
            }

            else if (text != null && text.toLowerCase().contains("status=403")) {
                errorMessage = "Http error fetching URL. 403, the site has blocked access.";
            }

            else if (text != null && text.toLowerCase().contains("status=404")) {
                errorMessage = "Http error fetching URL. 404, the resource does not exist.";
            }

            else if (text != null && text.toLowerCase().contains("status=429")) {
                errorMessage = "Http error fetching URL. 429, server says too many requests by you, try again later.";
            }

            else if (text != null && text.toLowerCase().contains("status=503")) {
                errorMessage = "Http error fetching URL. 503, either server error or cloudflare blocking you.";
            }

            else if (text != null && text.toLowerCase().contains("abort")) {
                // An abort is reported by its bare message, with no prefix.
                errorMessage = exception.getMessage();
            }

            else if (text != null && !StringCleaner.clean(text).equals(text)) {
                errorMessage = "Search failed. " + StringCleaner.clean(text);
            }


            else {
                errorMessage = "Unexpected error. " + exception.getMessage();
            }

        }

        return errorMessage;
    }

}

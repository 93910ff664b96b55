// Stand-in for the outside library org.telnevo.lib (not served by any registry): callbacks of every fetcher. The
// program's listeners name the same events differently, so all methods are no-op defaults and the
// fetchers (through fetch.ListenerHub) call every name of an event.
package org.telnevo.lib.linkfetcher;

public interface LinkFindListener {

    // search started
    default void onStart(String sourceURL) {
    }

    default void onSearchStarted(String url) {
    }

    // link found
    default void onLinkFound(WebLink link) {
    }

    default void onLinkCollected(WebLink link) {
    }

    /** Text of a found link (its anchor text, or its address when it has none). */
    default void onLinkText(String linkText) {
    }

    // page visited
    default void onLinkVisited(WebLink link) {
    }

    default void onLinkCrawled(WebLink webLink) {
    }

    default void onPageCrawled(WebLink pageLink) {
    }

    default void onLinkChecked(WebLink link) {
    }

    default void onPageFinished(String pageUrl) {
    }

    // link left out by a filter
    default void onLinkSkipped(WebLink link) {
    }

    // status text
    default void onStatus(String currentURL) {
    }

    default void onMessage(String message) {
    }

    /** Progress of a scrolling page; "*ENDED_CURRENT_SCROLL*" after each scroll. */
    default void onScrollEvent(String update) {
    }

    // error met (the search may go on)
    default void onError(Exception e) {
    }

    default void onException(Exception exception) {
    }

    // search ended: success false comes with the exception
    default void onFinish(String sourceURL, boolean success, Exception e) {
    }

    default void onComplete(String url, boolean success, Exception e) {
    }

    default void onSearchComplete(String url, boolean success, Exception e) {
    }

    default void onSearchCompleted(String url, boolean completed, Exception err) {
    }
}

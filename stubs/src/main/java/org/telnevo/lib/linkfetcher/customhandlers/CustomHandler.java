// Stand-in for the outside library org.telnevo.lib (not served by any registry): a named handler that link-fetch
// code can run on a page ("fetch via customhandler 'name' with [ 'key' = 'value', ... ]").
package org.telnevo.lib.linkfetcher.customhandlers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;

public interface CustomHandler {

    /** Clears the handler's browser/session state. */
    default void reset() {
    }

    /**
     * Runs the handler on the page with the options of the code; links found also go to the
     * listener as they are found.
     */
    default Collection<WebLink> fetch(String url, Map<String, String> options, CrawlState state,
            LinkFindListener listener) {
        return Collections.emptyList();
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): a URL filter of crawls and link
// searches.
package org.telnevo.lib.linkfetcher;

public interface LinkFilter {

    boolean acceptsUrl(String url);

    /** The fetchers filter found links through this; filters that need more than the URL override it. */
    default boolean acceptsLink(WebLink link) {
        return acceptsUrl(link.getAddress());
    }
}

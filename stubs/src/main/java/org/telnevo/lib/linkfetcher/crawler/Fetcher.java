// Stand-in for the outside library org.telnevo.lib (not served by any registry): the site fetcher of the image
// searches: isAllowed(url) when a site definition handles the URL; fetch(url, state) runs it, and
// fetch(url, code, state) runs the given link-fetch code on the page (see fetch.SiteFetcherBase).
package org.telnevo.lib.linkfetcher.crawler;

import java.util.Collection;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetch.SiteFetcherBase;
import org.telnevo.lib.linkfetcher.support.LinkChecker;

public class Fetcher extends SiteFetcherBase implements LinkChecker {

    @Override
    public boolean isAllowed(String url) {
        return findCode(url) != null;
    }

    public void addFilter(LinkFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public void addListener(LinkFindListener listener) {
        listeners.add(listener);
    }

    public Collection<WebLink> fetch(String url, CrawlState state) {
        return runSite(url, null, state);
    }

    public Collection<WebLink> fetch(String url, String code, CrawlState state) {
        return runSite(url, code, state);
    }
}

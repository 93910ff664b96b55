// Stand-in for the outside library org.telnevo.lib (not served by any registry): the site link fetcher of the
// batch link search: supports(url) when a site definition handles the URL, fetch runs it (see
// fetch.SiteFetcherBase).
package org.telnevo.lib.linkfetcher.fetchers;

import java.util.Collection;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetch.SiteFetcherBase;

public class SiteLinkFetcher extends SiteFetcherBase {

    public boolean supports(String url) {
        return findCode(url) != null;
    }

    public void setLinkFilter(LinkFilter filter) {
        filters.clear();
        if (filter != null) {
            filters.add(filter);
        }
    }

    public void setListener(LinkFindListener listener) {
        listeners.set(listener);
    }

    public Collection<WebLink> fetch(String url, CrawlState state) {
        return runSite(url, null, state);
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): the site link fetcher of the
// links-find dialog: finds the site definition of a page (see fetch.SiteFetcherBase), runs it and
// reports each link found.
package org.telnevo.lib.linkfetcher.fetcher;

import java.util.Collection;
import java.util.Map;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetch.SiteFetcherBase;
import org.telnevo.lib.linkfetcher.fetcher.config.PluginConfig;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;

public class LinkFetcher extends SiteFetcherBase {

    public boolean hasPlugin(String url) {
        return findCode(url) != null;
    }

    /** The site definition handling url, or null. */
    public SitePlugin getSitePlugin(String url) {
        return findPlugin(url);
    }

    /** Option values of the fetch configs given, keyed "<siteId>.<option name>". */
    public PluginConfig getPluginConfig() {
        PluginConfig config = new PluginConfig();
        for (FetchConfig fc : getFetchConfigs()) {
            Map<String, String> values = fc.getValuesMap();
            if (values != null) {
                values.forEach((k, v) -> config.getValues().put(fc.getSiteId() + "." + k, v));
            }
        }
        return config;
    }

    public void setLinkFilter(LinkFilter filter) {
        filters.clear();
        if (filter != null) {
            filters.add(filter);
        }
    }

    public void setLinkFindListener(LinkFindListener listener) {
        listeners.set(listener);
    }

    public Collection<WebLink> findLinks(String url, CrawlState state) {
        return runSite(url, null, state);
    }
}

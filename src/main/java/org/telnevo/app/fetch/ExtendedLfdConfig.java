package org.telnevo.app.fetch;

import java.net.URI;

import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;

/**
 * Link fetcher dictionary (LFD) config with the site lists on top of the host lookup: the sites
 * known not to work (space separated) and the regex of URLs with heavy rate limits.
 */
public abstract class ExtendedLfdConfig implements CrawlStatusListener {

    private String badSites;
    private String urlsWithHeavyRateLimitsRegex;

    public String getBadSites() {
        return badSites;
    }

    public void setBadSites(String badSites) {
        this.badSites = badSites;
    }

    public String getUrlsWithHeavyRateLimitsRegex() {
        return urlsWithHeavyRateLimitsRegex;
    }

    public void setUrlsWithHeavyRateLimitsRegex(String urlsWithHeavyRateLimitsRegex) {
        this.urlsWithHeavyRateLimitsRegex = urlsWithHeavyRateLimitsRegex;
    }

    /**
     * The scheme and host of the URL, e.g. "https://www.site.com/"; null when it has none.
     */
    @Override
    public String getHostUrl(String url) {
        try {
            URI uri = URI.create(url.trim());
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            return uri.getScheme() + "://" + uri.getHost() + "/";
        } catch (RuntimeException e) {
            return null;
        }
    }
}

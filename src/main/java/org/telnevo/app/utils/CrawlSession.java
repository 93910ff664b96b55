package org.telnevo.app.utils;

import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.Cache;

/**
 * The data one search dialog keeps across its crawls: the link info looked up so far, keyed by
 * address.
 */
public class CrawlSession {

    private final Cache<String, LinkInfo> linkCache;

    public CrawlSession(Cache<String, LinkInfo> linkCache) {
        this.linkCache = linkCache;
    }

    public void clearLinkCache() {
        linkCache.clear();
    }

    /**
     * A copy of the link that can be changed (e.g. its request method) without touching the
     * original.
     */
    public static WebLink copyLink(WebLink link) {
        return link.copy();
    }
}

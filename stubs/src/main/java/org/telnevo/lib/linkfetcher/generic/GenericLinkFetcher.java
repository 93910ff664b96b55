// Stand-in for the outside library org.telnevo.lib (not served by any registry): the fetcher for pages no site
// definition handles: it returns the page's media links (images, and audio/video files or
// sources), hands links that a site fetcher from the supplier supports to that fetcher, and with
// recursive also scans the pages of the same host the page links to.
package org.telnevo.lib.linkfetcher.generic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jsoup.nodes.Document;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFetchWrapperException;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetch.ListenerHub;
import org.telnevo.lib.linkfetcher.fetch.PageLinks;
import org.telnevo.lib.linkfetcher.fetch.PageLoader;
import org.telnevo.lib.linkfetcher.fetchers.SiteLinkFetcher;
import org.telnevo.lib.utils.UrlHostUtils;

public class GenericLinkFetcher {

    private final ListenerHub listeners = new ListenerHub();
    private Supplier<SiteLinkFetcher> fetcherSupplier;
    private boolean recursive;

    public void setFetcherSupplier(Supplier<SiteLinkFetcher> fetcherSupplier) {
        this.fetcherSupplier = fetcherSupplier;
    }

    public void setListener(LinkFindListener listener) {
        listeners.set(listener);
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /** The links found; a start page that cannot be loaded is a LinkFetchWrapperException. */
    public Collection<WebLink> fetch(String url, CrawlState state) {
        Set<WebLink> results = new LinkedHashSet<>();
        listeners.started(url);
        SiteLinkFetcher siteFetcher = fetcherSupplier == null ? null : fetcherSupplier.get();
        try {
            Document doc = load(url);
            List<String> pages = scan(url, doc, siteFetcher, state, results);
            if (recursive) {
                String host = UrlHostUtils.extractHost(url);
                for (String page : pages) {
                    if (stopped(state)) {
                        break;
                    }
                    if (page.equals(url) || host == null || !host.equals(UrlHostUtils.extractHost(page))) {
                        continue;
                    }
                    try {
                        PageLoader.Page p = PageLoader.load(page, url, false, state);
                        if (p.isHtml()) {
                            scan(page, p.getDocument(), siteFetcher, state, results);
                        }
                    } catch (IOException e) {
                        listeners.error(e);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            LinkFetchWrapperException error = e instanceof LinkFetchWrapperException
                    ? (LinkFetchWrapperException) e : new LinkFetchWrapperException(e);
            listeners.error(error);
            listeners.ended(url, false, error);
            throw error;
        }
        listeners.ended(url, true, null);
        return results;
    }

    private Document load(String url) throws IOException {
        return PageLoader.load(url, null, false).getDocument();
    }

    /** Reports the page's media links and those of supported linked pages; returns the page's other anchors. */
    private List<String> scan(String pageUrl, Document doc, SiteLinkFetcher siteFetcher, CrawlState state,
            Set<WebLink> results) {
        listeners.visited(new WebLink(pageUrl));
        Set<String> media = new LinkedHashSet<>(PageLinks.images(doc));
        media.addAll(PageLinks.media(doc));
        List<String> pages = new ArrayList<>();
        for (String a : PageLinks.anchors(doc)) {
            if (PageLinks.isImageUrl(a) || PageLinks.isMediaUrl(a)) {
                media.add(a);
            } else {
                pages.add(a);
            }
        }
        for (String m : media) {
            report(new WebLink(m), pageUrl, results);
        }
        if (siteFetcher != null) {
            for (String page : pages) {
                if (stopped(state)) {
                    break;
                }
                if (!page.equals(pageUrl) && siteFetcher.supports(page)) {
                    listeners.status("Fetching " + page);
                    SiteLinkFetcher inner = fetcherSupplier.get();
                    inner.setListener(listeners.relay(link -> report(link, null, results)));
                    for (WebLink link : inner.fetch(page, state)) {
                        report(link, null, results);
                    }
                }
            }
        }
        listeners.pageFinished(pageUrl);
        return pages;
    }

    private void report(WebLink link, String referringPage, Set<WebLink> results) {
        if (referringPage != null && link.getReferringPage() == null) {
            link.setReferringPage(referringPage);
        }
        if (results.add(link)) {
            listeners.found(link);
        }
    }

    private static boolean stopped(CrawlState state) {
        return state != null && state.isStopped();
    }
}

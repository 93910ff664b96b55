// Stand-in for the outside library org.telnevo.lib (not served by any registry): the "smart" image fetcher. It
// loads a page and takes its images; a thumbnail linked to an image file gives that file, and a
// thumbnail linked to a page of the same host (that the URL filter accepts) gives that page's main
// image. Links a site fetcher from the supplier can handle go to that fetcher. Results pass the
// filters; the inter-crawl delay comes before each extra page.
package org.telnevo.lib.linkfetcher.builder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFetchWrapperException;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.crawler.Fetcher;
import org.telnevo.lib.linkfetcher.fetch.ListenerHub;
import org.telnevo.lib.linkfetcher.fetch.PageLinks;
import org.telnevo.lib.linkfetcher.fetch.PageLoader;
import org.telnevo.lib.utils.UrlHostUtils;

public class FetchBuilder {

    private final ListenerHub listeners = new ListenerHub();
    private final List<LinkFilter> filters = new ArrayList<>();
    private LinkFilter urlFilter;
    private Supplier<Fetcher> fetcherSupplier;
    private int interCrawlDelay;
    private boolean javascriptRequired;

    public void addFilter(LinkFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    public void addListener(LinkFindListener listener) {
        listeners.add(listener);
    }

    /** Filter of the linked pages that may be opened (null: all). */
    public void setUrlFilter(LinkFilter urlFilter) {
        this.urlFilter = urlFilter;
    }

    public void setFetcherSupplier(Supplier<Fetcher> fetcherSupplier) {
        this.fetcherSupplier = fetcherSupplier;
    }

    public void setInterCrawlDelay(int interCrawlDelay) {
        this.interCrawlDelay = interCrawlDelay;
    }

    public void setJavascriptRequired(boolean javascriptRequired) {
        this.javascriptRequired = javascriptRequired;
    }

    /** The image links found; a page that cannot be loaded is a LinkFetchWrapperException. */
    public Collection<WebLink> fetch(String url, CrawlState state) {
        Set<WebLink> results = new LinkedHashSet<>();
        listeners.started(url);
        try {
            listeners.status("Opening page...");
            Document doc = PageLoader.load(url, null, javascriptRequired, state).getDocument();
            listeners.visited(new WebLink(url));
            Fetcher siteFetcher = fetcherSupplier == null ? null : fetcherSupplier.get();
            String host = UrlHostUtils.extractHost(url);
            Set<String> handled = new LinkedHashSet<>();
            for (Element img : doc.select("img")) {
                if (stopped(state)) {
                    break;
                }
                String imageUrl = PageLinks.clean(PageLinks.imageUrl(img));
                Element a = img.closest("a[href]");
                String target = a == null ? null : PageLinks.clean(a.absUrl("href"));
                if (target != null && handled.add(target)) {
                    if (PageLinks.isImageUrl(target)) {
                        report(target, url, results);
                        continue;
                    }
                    if (siteFetcher != null && siteFetcher.isAllowed(target)) {
                        runSite(target, state, results);
                        continue;
                    }
                    if (host != null && host.equals(UrlHostUtils.extractHost(target)) && followable(target)) {
                        String main = mainImage(target, url, state);
                        if (main != null) {
                            report(main, target, results);
                            continue;
                        }
                    }
                }
                if (imageUrl != null) {
                    report(imageUrl, url, results);
                }
            }
            for (String a : PageLinks.anchors(doc)) {
                if (stopped(state) || !handled.add(a)) {
                    continue;
                }
                if (PageLinks.isImageUrl(a)) {
                    report(a, url, results);
                } else if (siteFetcher != null && siteFetcher.isAllowed(a)) {
                    runSite(a, state, results);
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

    private boolean followable(String url) {
        return urlFilter == null || urlFilter.acceptsUrl(url);
    }

    /**
     * The main image of an image page: its og:image, else its largest img by declared size, else
     * its first img. Null when the page cannot be loaded or has none.
     */
    private String mainImage(String pageUrl, String referer, CrawlState state) {
        delay(state);
        try {
            listeners.status("Opening " + pageUrl);
            Document doc = PageLoader.load(pageUrl, referer, javascriptRequired).getDocument();
            listeners.visited(new WebLink(pageUrl));
            Element og = doc.selectFirst("meta[property=og:image][content]");
            if (og != null && PageLinks.clean(og.absUrl("content")) != null) {
                return PageLinks.clean(og.absUrl("content"));
            }
            String best = null;
            long bestArea = -1;
            for (Element img : doc.select("img")) {
                String u = PageLinks.clean(PageLinks.imageUrl(img));
                if (u == null) {
                    continue;
                }
                long area = number(img.attr("width")) * number(img.attr("height"));
                if (best == null || area > bestArea) {
                    best = u;
                    bestArea = area;
                }
            }
            return best;
        } catch (IOException | RuntimeException e) {
            listeners.error(e);
            return null;
        }
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void runSite(String url, CrawlState state, Set<WebLink> results) {
        delay(state);
        Fetcher siteFetcher = fetcherSupplier.get();
        siteFetcher.addListener(listeners.relay(link -> report(link, results)));
        for (WebLink link : siteFetcher.fetch(url, state)) {
            report(link, results);
        }
    }

    private void report(String url, String referringPage, Set<WebLink> results) {
        WebLink link = new WebLink(url);
        link.setReferringPage(referringPage);
        report(link, results);
    }

    private void report(WebLink link, Set<WebLink> results) {
        for (LinkFilter f : filters) {
            if (!f.acceptsLink(link)) {
                listeners.skipped(link);
                return;
            }
        }
        if (results.add(link)) {
            listeners.found(link);
        }
    }

    private void delay(CrawlState state) {
        if (interCrawlDelay > 0 && !stopped(state)) {
            try {
                Thread.sleep(interCrawlDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean stopped(CrawlState state) {
        return state != null && state.isStopped();
    }
}

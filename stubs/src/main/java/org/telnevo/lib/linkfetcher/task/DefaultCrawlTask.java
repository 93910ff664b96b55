// Stand-in for the outside library org.telnevo.lib (not served by any registry): a breadth-first crawler (open
// directories, websites). From the start page it follows the links all crawl filters accept, up to
// the max crawl depth (0: the start page only), and reports the links all result filters accept,
// taken from pages whose depth lies within the fetch depths (-1: no bound). It waits the
// inter-crawl delay before each page, loads up to the max number of pages at once, renders pages
// in the browser when JavaScript is required, and stops when the CrawlState is stopped. Server
// logins go through java.net's Authenticator, which the program installs.
package org.telnevo.lib.linkfetcher.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFetchWrapperException;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetch.ListenerHub;
import org.telnevo.lib.linkfetcher.fetch.PageLinks;
import org.telnevo.lib.linkfetcher.fetch.PageLoader;

public class DefaultCrawlTask implements CrawlTask {

    private final List<LinkFilter> crawlFilters = new ArrayList<>();
    private final List<LinkFilter> resultFilters = new ArrayList<>();
    private final ListenerHub listeners = new ListenerHub();
    private int maxCrawlDepth = 0;
    private int minFetchDepth = -1;
    private int maxFetchDepth = -1;
    private int interCrawlDelay;
    private int maxConcurrentCrawls = 1;
    private boolean javaScriptRequired;

    public List<LinkFilter> getCrawlFilters() {
        return crawlFilters;
    }

    public List<LinkFilter> getResultFilters() {
        return resultFilters;
    }

    public void setMaxCrawlDepth(int maxCrawlDepth) {
        this.maxCrawlDepth = maxCrawlDepth;
    }

    public void setFetchDepths(int min, int max) {
        this.minFetchDepth = min;
        this.maxFetchDepth = max;
    }

    public void setInterCrawlDelay(int interCrawlDelay) {
        this.interCrawlDelay = interCrawlDelay;
    }

    public void setMaxConcurrentCrawls(int maxConcurrentCrawls) {
        this.maxConcurrentCrawls = maxConcurrentCrawls;
    }

    public void setJavaScriptRequired(boolean javaScriptRequired) {
        this.javaScriptRequired = javaScriptRequired;
    }

    @Override
    public void setLinkFindListener(LinkFindListener listener) {
        listeners.set(listener);
    }

    /**
     * The links found. A start page that cannot be loaded ends the crawl with a
     * LinkFetchWrapperException (its cause carries the HTTP status); other pages that fail are
     * reported as errors and skipped.
     */
    @Override
    public Collection<WebLink> fetchLinks(String url, CrawlState state) {
        Set<WebLink> results = Collections.synchronizedSet(new LinkedHashSet<>());
        Set<String> visited = Collections.synchronizedSet(new LinkedHashSet<>());
        listeners.started(url);
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, maxConcurrentCrawls));
        try {
            visited.add(url);
            List<String> level = new ArrayList<>();
            level.add(url);
            for (int depth = 0; !level.isEmpty() && !stopped(state); depth++) {
                Set<String> next = Collections.synchronizedSet(new LinkedHashSet<>());
                List<Future<?>> jobs = new ArrayList<>();
                for (String page : level) {
                    final int d = depth;
                    jobs.add(pool.submit(() -> {
                        crawlPage(page, d, state, visited, next, results);
                        return null;
                    }));
                }
                for (Future<?> job : jobs) {
                    job.get();
                }
                level = new ArrayList<>(next);
            }
        } catch (java.util.concurrent.ExecutionException e) {
            Throwable cause = e.getCause();
            LinkFetchWrapperException error = cause instanceof LinkFetchWrapperException
                    ? (LinkFetchWrapperException) cause : new LinkFetchWrapperException(cause);
            listeners.error(error);
            listeners.ended(url, false, error);
            throw error;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdownNow();
        }
        listeners.ended(url, true, null);
        return new ArrayList<>(results);
    }

    private void crawlPage(String pageUrl, int depth, CrawlState state, Set<String> visited,
            Set<String> next, Set<WebLink> results) {
        if (stopped(state)) {
            return;
        }
        delay();
        // a cancelled search interrupts the crawl before it marks the state stopped
        if (stopped(state) || Thread.currentThread().isInterrupted()) {
            return;
        }
        listeners.status("Crawling " + pageUrl);
        PageLoader.Page page;
        try {
            page = PageLoader.load(pageUrl, null, javaScriptRequired, state);
        } catch (IOException | RuntimeException e) {
            if (depth == 0) {
                throw new LinkFetchWrapperException(e);
            }
            listeners.error(e);
            return;
        }
        listeners.visited(new WebLink(pageUrl));
        if (!page.isHtml()) {
            listeners.pageFinished(pageUrl);
            return;
        }
        boolean fetchHere = (minFetchDepth < 0 || depth >= minFetchDepth)
                && (maxFetchDepth < 0 || depth <= maxFetchDepth);
        for (String link : PageLinks.all(page.getDocument())) {
            if (stopped(state)) {
                break;
            }
            if (fetchHere) {
                WebLink webLink = new WebLink(link);
                webLink.setReferringPage(pageUrl);
                if (allAccept(resultFilters, webLink) && results.add(webLink)) {
                    listeners.found(webLink);
                }
            }
            if (depth < maxCrawlDepth && allAccept(crawlFilters, new WebLink(link)) && visited.add(link)) {
                next.add(link);
            }
        }
        listeners.pageFinished(pageUrl);
    }

    private static boolean allAccept(List<LinkFilter> filters, WebLink link) {
        for (LinkFilter f : filters) {
            if (!f.acceptsLink(link)) {
                return false;
            }
        }
        return true;
    }

    private static boolean stopped(CrawlState state) {
        return state != null && state.isStopped();
    }

    private void delay() {
        if (interCrawlDelay > 0) {
            try {
                Thread.sleep(interCrawlDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

/*
 * Collects image links from one page with a single page scan, in one of three modes read from the
 * search config. QUICK keeps scanned elements that pass the result filter and are image elements
 * or end in an image extension. STANDARD applies a similar test in a parallel stream. DEEP asks
 * each non-image URL for its content type and then rescans the pages reporting HTML. Any mode can
 * also fetch links from embedded known image hosts through a Fetcher. Progress, messages and
 * cancellation checks run throughout, and every collected link is published and returned.
 */
package org.telnevo.app.ui.manualsearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.telnevo.app.config.ImageSearchConfig;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.crawler.Fetcher;
import org.telnevo.lib.utils.PageElement;
import org.telnevo.lib.utils.PageScanner;

public class ManualImageSearchTask extends ImageSearchTask {
    private static final Logger LOGGER = Logger.getLogger(ManualImageSearchTask.class.getName());
    
    /**
     * crawlDelay is later passed to setInterCrawlDelay. abortHandle is stored in crawlState and
     * passed to every fetch call.
     */
    public ManualImageSearchTask(String url, ImageSearchConfig config, CrawlState abortHandle, int crawlDelay, Listener listener, CacheProvider cacheProvider) {
        this.url = url;
        this.searchConfig = config;
        this.crawlState = abortHandle;
        this.crawlDelay = crawlDelay;
        this.listener = listener;
        this.cacheProvider = cacheProvider;
        // The mode is parsed once here, and findLinks picks its branch from it; a value that maps
        // to none of the three modes makes findLinks throw IllegalStateException.
        this.mode = parseMode(searchConfig.getManualModeValue());
    }

    @Override
    public List<WebLink> findLinks() {
        final boolean javascript = this.searchConfig.isJavascriptRequired();
        final boolean knownHostsPull = this.searchConfig.isPullFromKnownExternalHosts();
        final LinkFilter urlFilter = this.createFilter(this.searchConfig.getResultUrlFilter());
        List<PageElement> links = null;
        final List<WebLink> results = new ArrayList<>();

        try {
            throwIfCancelled();
            updateMessage("Opening page...");

            // One scan of the start page feeds every mode; every later step works from this list
            // of elements.
            links = PageScanner.scanElements(url, javascript, true, true);
            throwIfCancelled();

            LOGGER.info("mode: "+this.mode);
            // Cancellation inside the stream lambdas surfaces as the RuntimeException from
            // throwIfCancelled, which stops the stream and leaves findLinks through the finally
            // block.
            if (Mode.QUICK.equals(this.mode)) {
                LOGGER.fine("In quick mode");
                final Collection<WebLink> tmp = this.toLinks(links.stream().filter(jItem -> {
                    throwIfCancelled();
                    return passesFilter(urlFilter, jItem.getUrl()) &&
                            (isImgType(jItem) || matchesImageExtension(jItem.getUrl()));
                        }).map(jItem -> jItem.getUrl()).collect(Collectors.toList()), this.url);
                // Links are added to the results and published before the known-host step, so the
                // listener sees direct image links even if that step later fails or is cancelled.
                results.addAll(tmp);
                this.publishLinks(tmp);
                if (knownHostsPull) {
                    updateMessage("Checking embedded known image hosts for images...");
                    AtomicInteger x = new AtomicInteger();
                    int tmpSize = links.size();
                    Fetcher fetcher = DefaultLinkFetcher.createFetcher();
                    fetcher.addListener(this.createListener());
                    fetcher.addFilter(urlFilter);
                    fetcher.setInterCrawlDelay(this.crawlDelay);

                    // Every scanned element is offered to acceptsLink, not only those that passed
                    // the image test, and progress advances once per element. A failed fetch is
                    // logged and the loop moves on to the next element.
                    for (PageElement item : links){
                        throwIfCancelled();
                        if (this.acceptsLink(item, fetcher)) {
                            try {
                                results.addAll(fetcher.fetch(item.getUrl(), this.crawlState));
                            } catch (Exception err) {
                                LOGGER.log(Level.SEVERE, "Error in grab from known hosts", err);
                            }
                        }

                        updateProgress(x.incrementAndGet(), tmpSize);
                    }
                }
            } else if (Mode.STANDARD.equals(this.mode)) {
                LOGGER.fine("In standard mode");
                AtomicInteger i1 = new AtomicInteger();
                int tmpSize = links.size();
                // filled from the parallel stream below
                final List<String> knownHostsUrls = Collections.synchronizedList(new ArrayList<>());

                // fetcher stays null when knownHostsPull is false. The && on the acceptsLink call
                // and the guard on the later block keep it from being used then.
                Fetcher fetcher = knownHostsPull ? DefaultLinkFetcher.createFetcher() : null;

                // The filter lambda runs on several threads, so the counter is atomic and
                // known-host URLs go into the synchronized list. Counts may reach the message out
                // of order.
                final List<String> imgs = links.parallelStream().filter(jItem -> {
                    int count;
                    count = i1.incrementAndGet();
                    updateMessage("Processing " + count + " of " + tmpSize + " links.");
                    updateProgress(count, tmpSize);
                    throwIfCancelled();
                    boolean accept = false;

                    final boolean match = passesFilter(urlFilter, jItem.getUrl());
                    // An element that passes the filter and is an image element is accepted
                    // without the known-host check. Every other element is checked against the
                    // known hosts even when it fails the result filter.
                    if (match && isImgType(jItem)) {
                        accept = true;
                    } else {
                        if (knownHostsPull && this.acceptsLink(jItem, fetcher)) {
                            knownHostsUrls.add(jItem.getUrl());
                        }
                        if (match && isImageUrl(jItem.getUrl()))
                            accept = true;
                    }

                    if (accept) {
                        WebLink link = new WebLink(jItem.getUrl());
                        link.setReferringPage(this.url);
                        this.publishLink(link);
                    }

                    return accept;
                }).map(jItem -> jItem.getUrl()).collect(Collectors.toList());

                results.addAll(this.toLinks(imgs, this.url));

                // Known-host fetches run one after another, only after the parallel pass ends. The
                // shared counter is reset so progress restarts at zero for this stage.
                if (knownHostsPull && !knownHostsUrls.isEmpty()) {
                    updateMessage("Checking embedded known image hosts for images...");
                    i1.set(0);
                    int hostsSize = knownHostsUrls.size();
                    fetcher.addListener(this.createListener());
                    fetcher.addFilter(urlFilter);
                    fetcher.setInterCrawlDelay(this.crawlDelay);

                    for (String itemUrl : knownHostsUrls){
                        throwIfCancelled();
                        try {
                            results.addAll(fetcher.fetch(itemUrl, this.crawlState));
                        } catch (Exception err) {
                            LOGGER.log(Level.SEVERE, "Error in grab from known hosts", err);
                        }
                        updateProgress(i1.incrementAndGet(), hostsSize);
                    }
                }
            }
            else if (Mode.DEEP.equals(this.mode)) {
                LOGGER.fine("In deep mode");
                AtomicInteger i1 = new AtomicInteger();
                int tmpSize = links.size();
                // pages that report an HTML content type are scanned again below
                final Set<String> pageUrls = ConcurrentHashMap.newKeySet();

                // Progress is split between two stages: updateCounts maps this stage onto 0 to 50
                // and the deeper stage onto 50 to 100. With 20 links and count 10, progress is 0 +
                // 10*50/20 = 25 of 100.
                final List<String> images = links.parallelStream().filter(jItem -> {
                    final int count = i1.incrementAndGet();
                    updateMessage("Processing " + count + " of " + tmpSize + " links.");
                    this.updateCounts(0, count, tmpSize, 50);
                    this.throwIfCancelled();
                    boolean accept = false;

                    final boolean match = passesFilter(urlFilter, jItem.getUrl());
                    if (match) {
                        if (isImgType(jItem)) {
                            accept = true;
                        } else {
                            String contentType = null;
                            String tmpUrl = jItem.getUrl();
                            try {
                                // A failed content-type lookup is only logged; contentType stays
                                // null, so the link is neither accepted nor queued as a page.
                                contentType = this.fetchContentType(tmpUrl);
                            } catch (Exception err) {
                                LOGGER.log(Level.SEVERE, "Failed to get content type", err);
                            }

                            // A type containing "html" queues the URL for the deeper scan, and a
                            // type containing "image" accepts it, both compared in lower case. The
                            // concurrent key set also drops duplicate page URLs.
                            if (contentType != null && contentType.toLowerCase().contains("html")) {
                                pageUrls.add(tmpUrl);
                            }
                            accept = contentType != null && contentType.toLowerCase().contains("image");
                        }

                        if (accept) {
                            WebLink link = new WebLink(jItem.getUrl());
                            link.setReferringPage(this.url);
                            this.publishLink(link);
                        }
                    }

                    return accept;
                }).map(jItem -> jItem.getUrl()).collect(Collectors.toList());

                this.throwIfCancelled();

                results.addAll(this.toLinks(images, this.url));

                i1.set(0);
                int pageCount = pageUrls.size();

                // Each queued page is rescanned, and every URL on it that passes the result filter
                // is kept once, with that page as its referrer; no image test is applied at this
                // stage. Results are added under a lock because this forEach runs in parallel and
                // the list is a plain ArrayList.
                pageUrls.parallelStream().forEach(strItem -> {
                    this.throwIfCancelled();
                    try {
                        final int count = i1.incrementAndGet();
                        updateMessage("Processing " + count + " of " + pageCount + " deeper links.");
                        this.updateCounts(50, count, pageCount, 50);

                        Collection<WebLink> collectedLinks = toLinks(
                                PageScanner.scanUrls(strItem, javascript).stream().filter(itemUrl -> passesFilter(urlFilter, itemUrl)).distinct().collect(Collectors.toList()),
                                strItem
                        );

                        this.publishLinks(collectedLinks);
                        synchronized (results){
                            results.addAll(collectedLinks);
                        }

                    } catch (Exception err) {
                        LOGGER.log(Level.SEVERE, "Error in deep link image fetch", err);
                    }

                });
            }
            else {
                throw new IllegalStateException("Unexpected search mode in image search");
            }
        }
        finally {
            // Runs even on cancellation or error, so progress always ends at complete; notifyDone
            // is called only for JavaScript scans.
            updateProgress(1, 1);
            if (javascript)
                this.notifyDone();
        }

        if (javascript) {
            // Each result is flagged as found with JavaScript enabled, so later handling of the
            // link can see how it was found.
            results.forEach(webLink -> WFDownloadItem.putNonStandardPropertyLinkByJSEnabled(webLink, true));
        }

        return results;
    }
}

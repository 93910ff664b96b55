/*
 * Collects image links from a page loaded with repeated scrolling, through one Fetcher call driven
 * by a generated scroll query. The constructor rejects configs without the scroll option. A nested
 * listener receives each found element as a "type|url" address and drops repeated URLs. It accepts
 * image links according to the mode and queues anchor links that point at known image hosts. When
 * a scroll round ends, it fetches the queued known-host links. findLinks returns the list the
 * listener built, or rethrows an error reported at completion when that list is empty.
 */
package org.telnevo.app.ui.manualsearch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.app.config.ImageSearchConfig;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.crawler.Fetcher;

public class ScrollImageSearchTask extends ImageSearchTask {
    static final Logger LOGGER = Logger.getLogger(ScrollImageSearchTask.class.getName());
    private final Fetcher fetcher;
    private final ScrollerLinkFindLister lister;
    private final ScrollMethod scrollMethod;

    public ScrollImageSearchTask(String url, ImageSearchConfig config, CrawlState abortHandle, int crawlDelay, Listener listener, CacheProvider cacheProvider) {
        this.fetcher = new Fetcher();
        this.url = url;
        this.searchConfig = config;
        this.crawlState = abortHandle;
        this.crawlDelay = crawlDelay;
        this.listener = listener;
        this.cacheProvider = cacheProvider;
        this.mode = parseMode(this.searchConfig.getManualModeValue());
        if (!config.isScrollRequired()) {
            throw new IllegalArgumentException("Wrong config given. Scroll option must be set in the config to use this.");
        }
        else {
            this.scrollMethod = parseScrollMethod(this.searchConfig.getScrollMethod());
            // The listener is created last because its constructor reads mode, url, crawlDelay and
            // searchConfig from this task, which must already be set.
            this.lister = new ScrollerLinkFindLister(this);
        }
    }

    @Override
    public List<WebLink> findLinks() {
        try {
            boolean javascript = this.searchConfig.isJavascriptRequired();
            try {
                this.fetcher.addListener(this.lister);
                this.fetcher.addFilter(this.createFilter(this.searchConfig.getResultUrlFilter()));
                // The result is read from the listener right after this call returns, not from the
                // fetch return value.
                this.fetcher.fetch(this.url, this.buildScrollQuery(), this.crawlState);
                List<WebLink> links = this.lister.getImageLinks();
                // A non-empty list is returned even if an error was recorded. An empty list with
                // an error throws that error; an empty list without one is returned as it is.
                if (links != null && !links.isEmpty()) {
                    return links;
                } else {
                    Exception error = this.lister.getError();
                    if (error != null) {
                        throw error;
                    } else {
                        return links;
                    }
                }
            } finally {
                this.updateProgress(1L, 1L);
                if (javascript) {
                    this.notifyDone();
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows checked exceptions unchanged without declaring them; the
            // leading throw only satisfies the compiler's flow check.
            throw sneakyThrow(thrown);
        }
    }

    private String buildScrollQuery() {
        int maxNumOfScrolls = this.searchConfig.getMaxScrolls();
        int minNumOfScrolls = this.searchConfig.getMinScrolls();
        int consecQuitValue = this.searchConfig.getConsecutiveEmptyScrollThreshold();
        // Values below 1 fall back to defaults: 100 maximum scrolls, 2 minimum, and 3 consecutive
        // unchanged results. For example, config values max 0, min 5 and consecutive 0 become 100,
        // 5 and 3.
        if (maxNumOfScrolls < 1) {
            maxNumOfScrolls = 100;
        }

        if (minNumOfScrolls < 1) {
            minNumOfScrolls = 2;
        }

        if (consecQuitValue < 1) {
            consecQuitValue = 3;
        }

        // SMALL_JUMPS maps to "pagedown_key"; every other scroll method maps to "end_key".
        String scrollDownMethod = ScrollMethod.SMALL_JUMPS == this.scrollMethod ? "pagedown_key" : "end_key";
        return "fetch unfixed via customhandler 'infinite_scroll_browser' with \n[\n    'searchMode' = '*mapping',\n    'scrollMethod' = '{{scrollMethod}}',\n    'maxNumOfConsecutiveSameResults' = '{{numConsecutiveScrolls}}',\n    'maxNumOfScrolls' = '{{maxNumScrolls}}',\n    'minNumOfScrolls' = '{{minNumScrolls}}'\n];".replace("{{numConsecutiveScrolls}}", String.valueOf(consecQuitValue)).replace("{{scrollMethod}}", scrollDownMethod).replace("{{maxNumScrolls}}", String.valueOf(maxNumOfScrolls)).replace("{{minNumScrolls}}", String.valueOf(minNumOfScrolls));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Gathers image links while the page scrolls. seenUrls keeps each URL classified once across
     * scroll rounds, and knownHostUrls is a queue of host links waiting to be fetched.
     */
    private static final class ScrollerLinkFindLister implements LinkFindListener {
        private final ScrollImageSearchTask searchTask;
        private final List<WebLink> imageLinks;
        private final Set<String> seenUrls;
        private final Set<String> knownHostUrls;
        private final Set<String> processedHostUrls;
        private final ImageSearchTask.Mode mode;
        private final boolean pullFromKnownHosts;
        private final AtomicInteger counter = new AtomicInteger();
        private final String pageUrl;
        private final Fetcher knownHostFetcher;
        private Exception lastError;

        public ScrollerLinkFindLister(ScrollImageSearchTask searchTaskImpl) {
            this.searchTask = searchTaskImpl;
            this.imageLinks = new ArrayList<>();
            this.seenUrls = new HashSet<>();
            this.knownHostUrls = new LinkedHashSet<>();
            this.processedHostUrls = new HashSet<>();
            this.mode = this.searchTask.mode;
            this.pullFromKnownHosts = searchTaskImpl.searchConfig.isPullFromKnownExternalHosts();
            this.pageUrl = searchTaskImpl.url;
            this.knownHostFetcher = DefaultLinkFetcher.createFetcher();
            // Links found on known hosts are published through this listener as they arrive, in
            // addition to being added to imageLinks when each fetch returns.
            this.knownHostFetcher.addListener(this.createListener());
            this.knownHostFetcher.setInterCrawlDelay(searchTaskImpl.crawlDelay);
        }

        private List<WebLink> getImageLinks() {
            return imageLinks;
        }

        private Exception getError() {
            return lastError;
        }

        public void onStatus(String pageUrl) {
        }

        public void onLinkCollected(WebLink link) {
        }

        /**
         * Synchronized, so deduplication and queueing stay consistent if the fetcher calls back
         * from several threads.
         */
        public synchronized void onLinkFound(WebLink link) {
            this.searchTask.throwIfCancelled();
            // the address holds the element type and the URL, separated by '|'
            String update = link.getAddress();
            // The address must contain '|'. The type is the text before the first '|', and the URL
            // is everything after it.
            int i = update.indexOf("|");
            String type = update.substring(0, i);
            String url = update.substring(i + 1);

            if (this.seenUrls.contains(url)) {
                return;
            }

            this.seenUrls.add(url);

            boolean accept = false;
            // Only QUICK and STANDARD can accept a link here; in DEEP mode, accept stays false and
            // images come only from known-host fetches.
            if (Mode.QUICK.equals(this.mode)) {
                accept = this.searchTask.isImgTypeName(type) || this.searchTask.matchesImageExtension(url);
            } else if (Mode.STANDARD.equals(this.mode)) {
                if (this.searchTask.isImgTypeName(type)) {
                    accept = true;
                } else if (this.searchTask.isImageUrl(url)) {
                    accept = true;
                }
            }

            if (accept) {
                WebLink imgLink = new WebLink(url);
                imgLink.setReferringPage(this.pageUrl);
                this.imageLinks.add(imgLink);
                this.searchTask.publishLink(imgLink);
            }

            // Only anchor elements, compared without case, are queued for known hosts, whether or
            // not they were accepted as images. Because URLs are deduplicated above, a URL already
            // fetched is never queued again.
            if ("a".equalsIgnoreCase(type) && this.searchTask.acceptsUrl(url, this.knownHostFetcher)) {
                this.knownHostUrls.add(url);
            }
        }

        public void onScrollEvent(String update) {
            // On this marker, the queue is drained in insertion order. Each URL is removed in
            // finally, whether its fetch succeeds or fails, so the next round fetches only newly
            // queued links. The "processed" count counts successful fetches only.
            if ("*ENDED_CURRENT_SCROLL*".equals(update)) {
                this.updateMessage("Found " + this.imageLinks.size() + " image links while scrolling " + this.pageUrl);
                if (this.pullFromKnownHosts && !this.knownHostUrls.isEmpty()) {
                    int size = this.knownHostUrls.size();
                    int i = 0;
                    this.updateMessage("Extracting links from known hosts embedded on the page.");
                    Iterator<String> it = this.knownHostUrls.iterator();
                    while (it.hasNext()) {
                        String itemUrl = it.next();
                        this.searchTask.throwIfCancelled();
                        try {
                            this.imageLinks.addAll(this.knownHostFetcher.fetch(itemUrl, this.searchTask.crawlState));
                            i++;
                            this.updateMessage("Extracting links from known hosts embedded on the page. " + i + " of " + size + " processed.");
                        } catch (Exception err) {
                            ScrollImageSearchTask.LOGGER.log(Level.SEVERE, "Error in grab from known hosts", err);
                        } finally {
                            this.processedHostUrls.add(itemUrl);
                            it.remove();
                        }
                        this.updateMessage("Found " + this.imageLinks.size() + " image links while scrolling " + this.pageUrl);
                    }
                }
            } else {
                // Any other scroll event text is shown as the task message.
                this.updateMessage(update);
            }
        }

        public void onException(Exception exception) {
        }

        public void onComplete(String pageUrl, boolean success, Exception exception) {
            // The exception is stored even when null, so the latest completion decides what
            // getError reports.
            this.lastError = exception;
        }

        private LinkFindListener createListener() {
            return new LinkFindListener() {
                public void onStatus(String pageUrl) {
                }

                public void onLinkCollected(WebLink link) {
                }

                public void onLinkFound(WebLink link) {
                    searchTask.publishLink(link);
                }

                public void onScrollEvent(String pageUrl) {
                    updateMessage(pageUrl);
                }

                public void onException(Exception exception) {
                }

                public void onComplete(String pageUrl, boolean success, Exception exception) {
                }
            };
        }

        private void updateMessage(String message) {
            this.searchTask.updateMessage(message);
        }
    }
}

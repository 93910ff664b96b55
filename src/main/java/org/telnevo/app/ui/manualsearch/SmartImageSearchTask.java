/*
 * Collects links from one page through a FetchBuilder. The builder is set up with this task's
 * listener, result filter, URL filter, crawl delay and a supplier of default fetchers, and one
 * fetch call returns the links. The constructor rejects configs without smart search enabled, and
 * JavaScript rendering is always turned off.
 */
package org.telnevo.app.ui.manualsearch;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.config.ImageSearchConfig;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.builder.FetchBuilder;

public class SmartImageSearchTask extends ImageSearchTask {

    public SmartImageSearchTask(String url, ImageSearchConfig config, CrawlState abortHandle, int crawlDelay, Listener listener, CacheProvider cacheProvider) {
        this.url = url;
        this.searchConfig = config;
        this.crawlState = abortHandle;
        this.crawlDelay = crawlDelay;
        this.listener = listener;
        this.cacheProvider = cacheProvider;
        this.mode = parseMode(this.searchConfig.getManualModeValue());
        if (!config.isSmartImageSearch()) {
            throw new IllegalArgumentException("Wrong config given. Smart search must be set in the config to use this.");
        }
    }

    @Override
    public List<WebLink> findLinks() {
        this.searchConfig.isJavascriptRequired();
        // smart search always runs without JavaScript rendering
        final boolean javascript = false;
        try {
            final List<WebLink> results = new ArrayList<>();
            FetchBuilder fetchBuilder = new FetchBuilder();
            fetchBuilder.setJavascriptRequired(javascript);
            fetchBuilder.addListener(this.createListener());
            fetchBuilder.addFilter(this.createFilter(this.searchConfig.getResultUrlFilter()));
            fetchBuilder.setUrlFilter(this.getUrlFilter());
            // The supplier builds a new default fetcher each time the builder asks for one.
            fetchBuilder.setFetcherSupplier(() -> DefaultLinkFetcher.createFetcher());
            fetchBuilder.setInterCrawlDelay(this.crawlDelay);

            // The results are copied into a new list, so the caller gets its own ArrayList rather
            // than the builder's collection.
            results.addAll(fetchBuilder.fetch(this.url, this.crawlState));
            return results;
        } finally {
            // Progress is marked complete even when the fetch throws. notifyDone is never reached
            // here because javascript is always false.
            this.updateProgress(1, 1);
            if (javascript)
                this.notifyDone();
        }
    }

}

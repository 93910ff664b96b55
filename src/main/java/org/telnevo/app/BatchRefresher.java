package org.telnevo.app;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.DownloadResult;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetchers.SiteLinkFetcher;
import org.telnevo.lib.utils.UrlHostUtils;

/**
 * Re-checks the links of a batch. As the downloader's refresher it catches downloads that report
 * completion with less than the batch's refresh-and-retry threshold (an error page saved in place
 * of the file): the link is probed again and, when it answers with another size, downloaded anew.
 * refresh(item) re-resolves one item's link from its source page on a background thread, then
 * probes it and updates its size.
 */
public class BatchRefresher implements ResumableBatchDownloader.LinkRefresher {
    private static final Logger LOGGER = Logger.getLogger(BatchRefresher.class.getName());

    private final WFDownloadBatch batch;

    public BatchRefresher(WFDownloadBatch batch) {
        this.batch = batch;
    }

    @Override
    public boolean refreshLink(ResumableBatchDownloader.DownloadItem item, DownloadResult result) {
        long threshold = batch.getRefreshAndRetryThreshold();
        if (threshold < 0 || result == null || !result.isSuccessful() || item.getDownloadedSize() >= threshold) {
            return false;
        }

        LinkInfo info = item.getDownloadLink().getLinkInfo();
        long length = info.getContentLength();
        boolean retry = info.getResponseCode() >= 200 && info.getResponseCode() < 400 && length != item.getDownloadedSize();
        LOGGER.log(Level.INFO, "Download of {0} below the refresh threshold ({1} bytes), retrying: {2}",
                new Object[]{item.getAddress(), item.getDownloadedSize(), retry});
        return retry;
    }

    public void refresh(WFDownloadItem item) {
        final RefreshStatus status = new RefreshStatus();
        item.setRefreshStatus(status);

        Runnable r = () -> {
            try {
                WebLink link = item.getDownloadLink();
                resolveFromSource(link, status);
                LinkInfo info = link.getLinkInfo();
                if (!status.isCanceled() && info.getResponseCode() >= 200 && info.getResponseCode() < 400) {
                    long length = info.getContentLength();
                    WFDownloadItem.putNonStandardPropertyLinkSize(link, length);
                    item.updateDownloadSize(length);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error refreshing " + item, e);
            } finally {
                status.finish();
            }
        };

        Thread t = new Thread(r);
        status.thread = t;
        t.start();
    }

    /**
     * Searches the page the link was found on (else the batch's source page) again with the
     * batch's site config and takes the new address of the link with the same file name, so an
     * expired link is replaced by the page's current one. Pages no saved site code covers are left.
     */
    private void resolveFromSource(WebLink link, RefreshStatus status) {
        String page = link.getReferringPage() != null ? link.getReferringPage() : batch.getSourcePageUrl();
        if (page == null || !DefaultLinkFetcher.getInstance().isSupportedUrl(page)) {
            return;
        }
        SiteLinkFetcher fetcher = DefaultLinkFetcher.create();
        DefaultLinkFetcher.applyConfig(fetcher, batch.loadSourcePageConfig());
        CrawlState state = new CrawlState();
        status.crawlState = state;
        String name = UrlHostUtils.getFileNameFromUrl(link.getAddress());
        for (WebLink found : fetcher.fetch(page, state)) {
            if (!status.isCanceled() && name != null && name.equals(UrlHostUtils.getFileNameFromUrl(found.getAddress()))) {
                if (!found.getAddress().equals(link.getAddress())) {
                    LOGGER.log(Level.INFO, "Link {0} re-resolved to {1}", new Object[]{link.getAddress(), found.getAddress()});
                    link.setAddress(found.getAddress());
                }
                return;
            }
        }
    }

    /**
     * State of one refresh; the item holds it while the refresh runs.
     */
    public static class RefreshStatus {
        private volatile boolean refreshing = true;
        private volatile boolean canceled;
        private volatile Thread thread;
        private volatile CrawlState crawlState;

        public boolean isRefreshing() {
            return refreshing;
        }

        public void cancelRefresh() {
            canceled = true;
            refreshing = false;
            CrawlState state = crawlState;
            if (state != null) {
                state.stop();
            }
            Thread t = thread;
            if (t != null) {
                t.interrupt();
            }
        }

        private boolean isCanceled() {
            return canceled;
        }

        private void finish() {
            refreshing = false;
        }
    }
}

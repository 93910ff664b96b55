package org.telnevo.app;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.lib.DownloadResult;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * Re-checks the links of a batch. As the downloader's refresher it catches downloads that report
 * completion with less than the batch's refresh-and-retry threshold (an error page saved in place
 * of the file): the link is probed again and, when it answers with another size, downloaded anew.
 * refresh(item) probes one item's link on a background thread and updates its size.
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
     * State of one refresh; the item holds it while the refresh runs.
     */
    public static class RefreshStatus {
        private volatile boolean refreshing = true;
        private volatile boolean canceled;
        private volatile Thread thread;

        public boolean isRefreshing() {
            return refreshing;
        }

        public void cancelRefresh() {
            canceled = true;
            refreshing = false;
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

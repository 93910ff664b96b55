package org.telnevo.app;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.lib.FileDownloader;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * HTTP error handler of a batch's downloader. A 403 often means hotlink protection: the item is
 * retried once with a Referer. A server that asks to come back later (Retry-After) is waited for,
 * up to MAX_WAIT_SECONDS. The batch may be null (downloads outside a batch).
 */
public class DownloadErrorHandler implements ResumableBatchDownloader.HttpErrorHandler {
    private static final Logger LOGGER = Logger.getLogger(DownloadErrorHandler.class.getName());
    private static final long MAX_WAIT_SECONDS = 120;

    private final WFDownloadBatch batch;

    public DownloadErrorHandler(WFDownloadBatch batch) {
        this.batch = batch;
    }

    @Override
    public boolean onHttpError(int code, ResumableBatchDownloader.DownloadItem item, FileDownloader down) {
        if (code == 403 && !down.isIgnoreHotlinkProtection()) {
            LOGGER.log(Level.INFO, "{0}: 403 for {1}, retrying with a Referer", new Object[]{batchName(), item});
            down.setIgnoreHotlinkProtection(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onRetryableError(WebLink link, ResumableBatchDownloader.DownloadItem item, int httpStatus,
            String reason, String responseMessage, long retryAfterSeconds, long exponentialBackOffSeconds) {
        boolean wait = retryAfterSeconds > 0 && retryAfterSeconds <= MAX_WAIT_SECONDS;
        if (wait) {
            LOGGER.log(Level.INFO, "{0}: status {1} for {2}, retrying after {3}s",
                    new Object[]{batchName(), httpStatus, link.getAddress(), retryAfterSeconds});
        }
        return wait;
    }

    private String batchName() {
        return batch == null ? "download" : batch.getBatchName();
    }
}

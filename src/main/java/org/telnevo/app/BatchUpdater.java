package org.telnevo.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.app.objects.BatchUpdateSummary;
import org.telnevo.app.objects.WFDownloadBatch.UpdaterConfig.UpdaterMode;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetchers.SiteLinkFetcher;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;

/**
 * Updates a batch from its source page: the page is searched again with the batch's site config
 * and the links the batch does not have yet are added, and downloaded unless the mode is LINK or
 * only an update was asked for. The search result is read in page order and stops at the
 * threshold-th link the batch already has (LINK and DOWNLOAD_WITH_LINK_CHECK: the batch holds the
 * link; DOWNLOAD_WITH_FILE_CHECK: it holds the link and its file is on disk). Runs on its own
 * thread; the listener hears the start and the end (after the downloads when there are any).
 */
public class BatchUpdater {

    private static final Logger LOGGER = Logger.getLogger(BatchUpdater.class.getName());

    public interface UpdateListener {

        void onUpdateStarted();

        void onUpdateFinished();
    }

    private final ResumableBatchDownloader downloader;
    private final String sourceUrl;
    private final FetchConfig fetchConfig;

    private volatile int itemAlreadyExistsThreshold = 1;
    private volatile UpdaterMode mode = UpdaterMode.DOWNLOAD_WITH_FILE_CHECK;
    private volatile UpdateListener updateListener;

    private volatile boolean running;
    private volatile boolean stopped;
    private volatile CrawlState crawlState;
    private volatile BatchUpdateSummary summary;
    private volatile Exception exception;

    public BatchUpdater(ResumableBatchDownloader downloader, String sourceUrl, FetchConfig fetchConfig) {
        this.downloader = downloader;
        this.sourceUrl = sourceUrl;
        this.fetchConfig = fetchConfig;
    }

    public void updateOnly() {
        start(false);
    }

    public void updateAndDownload() {
        start(true);
    }

    private synchronized void start(boolean download) {
        if (running) {
            throw new IllegalStateException("Update is already running");
        }
        running = true;
        stopped = false;
        crawlState = new CrawlState();
        exception = null;
        Thread t = new Thread(() -> run(download), "batch-update");
        t.setDaemon(true);
        t.start();
    }

    private void run(boolean download) {
        BatchUpdateSummary s = new BatchUpdateSummary();
        s.setStartTime(System.currentTimeMillis());
        s.setItemCountsBeforeUpdate(downloader.getDownloadTasks().size());
        fireStarted();
        try {
            List<WebLink> newLinks = selectNewLinks(search());
            if (!stopped && !newLinks.isEmpty()) {
                downloader.addLinks(newLinks);
            }

            if (download && !stopped && mode != UpdaterMode.LINK && !newLinks.isEmpty()) {
                downloader.start();
                while (downloader.isRunning() && !stopped) {
                    Thread.sleep(500);
                }
            }
            s.setSuccessful(!stopped);
            if (stopped) {
                s.setError("Update stopped");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Batch update failed for " + sourceUrl, e);
            exception = e;
            s.setSuccessful(false);
            s.setError(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            s.setItemCountsAfterUpdate(downloader.getDownloadTasks().size());
            s.setEndTime(System.currentTimeMillis());
            summary = s;
            running = false;
            fireFinished();
        }
    }

    /**
     * The links of the source page; a failed search is thrown.
     */
    private Collection<WebLink> search() throws Exception {
        SiteLinkFetcher fetcher = DefaultLinkFetcher.create();
        DefaultLinkFetcher.applyConfig(fetcher, fetchConfig);
        final Exception[] failure = new Exception[1];
        fetcher.setListener(new LinkFindListener() {
            @Override
            public void onFinish(String url, boolean success, Exception e) {
                if (!success) {
                    failure[0] = e != null ? e : new Exception("Link search failed for " + url);
                }
            }
        });
        Collection<WebLink> found = fetcher.fetch(sourceUrl, crawlState);
        if (failure[0] != null) {
            throw failure[0];
        }
        return found;
    }

    private List<WebLink> selectNewLinks(Collection<WebLink> found) {
        Map<String, ResumableBatchDownloader.DownloadItem> existing = new HashMap<>();
        for (ResumableBatchDownloader.DownloadItem item : downloader.getDownloadTasks()) {
            existing.put(item.getDownloadLink().getAddress(), item);
        }

        List<WebLink> newLinks = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        int existingCount = 0;
        for (WebLink link : found) {
            String address = link.getAddress();
            if (!seen.add(address)) {
                continue;
            }
            ResumableBatchDownloader.DownloadItem item = existing.get(address);
            if (item == null) {
                newLinks.add(link);
            } else if (itemAlreadyExistsThreshold > 0 && alreadyExists(item)
                    && ++existingCount >= itemAlreadyExistsThreshold) {
                break;
            }
        }
        return newLinks;
    }

    private boolean alreadyExists(ResumableBatchDownloader.DownloadItem item) {
        if (mode != UpdaterMode.DOWNLOAD_WITH_FILE_CHECK) {
            return true;
        }
        String path = item.getDownloadFilePath();
        return path != null && new File(path).exists();
    }

    private void fireStarted() {
        UpdateListener l = updateListener;
        if (l != null) {
            l.onUpdateStarted();
        }
    }

    private void fireFinished() {
        UpdateListener l = updateListener;
        if (l != null) {
            l.onUpdateFinished();
        }
    }

    /**
     * Stops the search, or the downloads of the new links when it is past the search.
     */
    public void stop() {
        stopped = true;
        CrawlState state = crawlState;
        if (state != null) {
            state.stop();
        }
        if (running && downloader.isRunning()) {
            downloader.stop();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The failure of the last update, null when it did not fail.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * The summary of the last finished update, null before the first one ends.
     */
    public BatchUpdateSummary getSummary() {
        return summary;
    }

    public void setAllowedNumOfConcurrentDownloads(int allowed) {
        downloader.setAllowedNumOfConcurrentDownloads(allowed);
    }

    public void setItemAlreadyExistsThreshold(int itemAlreadyExistsThreshold) {
        this.itemAlreadyExistsThreshold = itemAlreadyExistsThreshold;
    }

    public void setMode(UpdaterMode mode) {
        this.mode = mode;
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }
}

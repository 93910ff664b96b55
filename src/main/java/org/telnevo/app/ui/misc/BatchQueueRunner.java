/*
 * Runs the eligible batches under one category, or under the whole tree, one after another on a
 * single worker thread, walking the tree depth-first. start validates the scope, resets the
 * per-run state and loads the queued-run config, then the worker calls advance repeatedly until
 * the walk climbs back to the scope item or a stop is requested. Each candidate batch is screened
 * by shouldRun. Skipped and failed batches go into a BatchErrorReport, which is handed to the
 * monitor when the run ends. The counters and stop flags are shared between the worker and callers
 * of stop and refreshTotalCount.
 */
package org.telnevo.app.ui.misc;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.QueuedBatchRunConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.objects.FailedBatch;
import org.telnevo.app.objects.BatchErrorReport;
import org.telnevo.app.ui.WFMainUI;
import org.telnevo.app.ui.treeview.BatchTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNodeType;
import org.telnevo.app.utils.FilterUtils;
import org.telnevo.lib.linkfetcher.LinkFilter;

/**
 * Encapsulates run/update logic for both categories and the root.
 * The class iterates batches depth-first and sequentially executes them via WFDownloadBatch.
 */
public class BatchQueueRunner {
    private static final Logger LOGGER = Logger.getLogger(BatchQueueRunner.class.getName());
    private static final Pattern instagramUrlPattern = Pattern.compile("^https?://(\\w+\\.)?instagram.com/");

    /**
     * START downloads each batch, while UPDATE rescans a batch's source page and then downloads.
     * The mode also decides how a batch's result is judged and whether the Instagram setting
     * applies.
     */
    public enum Mode { START, UPDATE }

    private final WFMainUI mainWindow;

    /**
     * These flags are volatile because the worker thread reads them while stop and start set them
     * from the caller's thread.
     */
    private volatile boolean running;
    private volatile boolean stopRequested;
    private Mode mode;
    private WFDownloadBatch currentBatch;
    /**
     * Root of the subtree being walked; climbing back up to it ends the run.
     */
    private TreeItem<WFTreeNode> scopeItem;
    /**
     * Holds the batch last run, or a category while the walk climbs; null means the walk has not
     * started.
     */
    private TreeItem<WFTreeNode> currentItem;
    private final WFDownloadBatch.BatchListener listener;
    /**
     * Optional batch at which running begins; every batch before it in walk order is counted as
     * processed but not run.
     */
    private TreeItem<WFTreeNode> startItem;
    private Thread runThread = null;

    /**
     * processedCount drives the progress bar and counts run and rejected batches alike.
     * completedCount counts only batches that reached the download step, and it is checked against
     * the batch limit.
     */
    private volatile int processedCount;
    private volatile int completedCount;
    private volatile int totalCount;
    private QueuedBatchRunConfig runConfig;
    /**
     * Built lazily from the config by passesFilter, and set back to null by reset and reloadConfig
     * so that it is rebuilt.
     */
    private LinkFilter batchFilter;
    private BatchErrorReport runSummary;

    public BatchQueueRunner(WFMainUI uiParam) {
        this.mainWindow = uiParam;
        this.listener = createListener();
    }

    /**
     * Clears all per-run state and reloads the config, falling back to defaults when the UI has
     * none, so each run starts with zero counters and an empty summary.
     */
    private void reset() {
        processedCount = 0;
        completedCount = 0;
        totalCount = 0;
        currentBatch = null;
        scopeItem = null;
        currentItem = null;
        mode = null;
        stopRequested = false;
        running = false;
        runThread = null;
        batchFilter = null;

        runConfig = TelneVoApp.getMainUi().getQueuedBatchRunConfig();
        if (runConfig == null) {
            runConfig = QueuedBatchRunConfig.newDefaultConfig();
        }

        runSummary = new BatchErrorReport();
    }

    private QueuedBatchRunMonitor getMonitor() {
        return mainWindow.getQueueRunMonitor();
    }

    private void initMonitor() {
        QueuedBatchRunMonitor monitor = getMonitor();
        monitor.reset();
        monitor.show();
    }

    public synchronized void start(Mode runMode, TreeItem<WFTreeNode> scopeItem) {
        start(runMode, scopeItem, null);
    }

    //if the scopeItem is null, the all categories will be traversed from the tree root
    public synchronized void start(Mode runMode, TreeItem<WFTreeNode> scopeItem, TreeItem<WFTreeNode> scopeBatch) {
        // Refuses a second start while a run is flagged, or while the previous worker is still
        // unwinding after stop has cleared running.
        if (running || (runThread != null && runThread.isAlive())) {
            throw new IllegalStateException("Already running");
        }

        // When both arguments are given, the start batch must be a direct child of the category
        // and must be a batch.
        if (scopeBatch != null) {
            if (scopeItem != null) {
                if (scopeBatch.getParent() != scopeItem) {
                    throw new RuntimeException("The given start batch is not under the given category");
                }
                if (scopeBatch.getValue().getType() != WFTreeNodeType.BATCH) {
                    throw new IllegalArgumentException("The start item must be a batch or null if not given");
                }
            }
        }

        // reset does not touch startItem, so the value set here lasts into the run.
        this.startItem = scopeBatch;
        reset();

        if (runMode == null) {
            throw new IllegalArgumentException("The mode given cannot be null");
        }

        this.mode = runMode;

        // With no category, the walk starts at the tree's parent batch item and the total is the
        // size of the full batch list; otherwise batches are counted recursively under the
        // category.
        if (scopeItem == null) {
            this.scopeItem = mainWindow.getTreeHandle().getParentBatchItem();
            totalCount = mainWindow.getBatches().size();
        } else {
            if (scopeItem.getValue().getType() != WFTreeNodeType.CATEGORY) {
                throw new IllegalArgumentException("The scope tree item should either be null or should be of a category type");
            }
            this.scopeItem = scopeItem;
            totalCount = countBatches(this.scopeItem);
        }

        // running must be true before the worker starts, because the worker's loop condition
        // checks it.
        running = true;
        stopRequested = false;

        // The monitor is cleared and shown before the worker starts, so the first progress updates
        // land on a fresh display.
        initMonitor();

        startWorkerThread();
    }

    public synchronized void stop() {
        // The flag is set first so that runBatch and the worker loop see it. The current batch is
        // then stopped, and the interrupt breaks the worker out of its sleeps.
        stopRequested = true;

        if (currentBatch != null) {
            currentBatch.stopAndCountIncomplete(true);
        }

        if (runThread != null) {
            runThread.interrupt();
        }

        running = false;
    }

    private synchronized boolean isStopRequested() {
        return stopRequested;
    }

    private synchronized void markFinished() {
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    private void startWorkerThread() {
        Runnable runnable = () -> {
            try {
                // The do-while guarantees at least one call to advance, which moves off the
                // initial null currentItem. The loop ends once advance marks the run finished, a
                // stop is requested or currentItem becomes null.
                do {
                    advance();
                } while (isRunning() && !isStopRequested() && currentItem != null);
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Next batch run interrupted", e);
            } finally {
                LOGGER.info("Batch queue run ended");
                showStatus("Batch run ended");

                String summary = "Failed batch queue run summary";
                if (scopeItem != null && scopeItem.getValue().getType() == WFTreeNodeType.CATEGORY) {
                    summary += " for " + scopeItem.getValue().getName();
                }

                runSummary.setDescription(summary);
                runSummary.setMode(mode);

                getMonitor().onRunFinished(isStopRequested(), runSummary);
            }
        };

        Thread thread = new Thread(runnable);
        runThread = thread;
        thread.start();
    }

    /**
     * Takes one step of the walk per call. Example: scope C holds batch B1 and category D, and D
     * holds batch B2. The calls run B1, then find D after B1 and run B2, then climb from B2 to D,
     * then climb from D to C and finish.
     */
    private void advance() throws InterruptedException {
        // Reached when a previous call's climb stopped exactly at the scope.
        if (currentItem == scopeItem) {
            markFinished();
        } else if (currentItem == null) {
            // start at scope first child
            ObservableList<TreeItem<WFTreeNode>> children = scopeItem.getChildren();
            if (children == null || children.isEmpty()) {
                markFinished();
                return;
            }

            // A null result means no batch under the scope passed shouldRun, so the run finishes.
            currentItem = findNextBatch(children);
            if (currentItem != null) {
                runBatch(currentItem);
            } else {
                markFinished();
            }
        } else {
            TreeItem<WFTreeNode> next = findNextBatchInSiblings(currentItem);

            if (next != null) {
                currentItem = next;
                runBatch(currentItem);
            } else {
                // Climbing one level lets the next call continue among the exhausted category's
                // own siblings.
                TreeItem<WFTreeNode> parent = currentItem.getParent();
                currentItem = parent;

                if (currentItem == scopeItem) {
                    markFinished();
                }
            }
        }
    }

    /**
     * Depth-first search for the first batch that passes shouldRun, recursing into categories and
     * ignoring other node types. Each batch rejected along the way is counted as processed inside
     * shouldRun.
     */
    private TreeItem<WFTreeNode> findNextBatch(ObservableList<TreeItem<WFTreeNode>> children) {
        for (TreeItem<WFTreeNode> child : children) {
            if (child.getValue().getType() == WFTreeNodeType.BATCH) {
                if (shouldRun(child)) {
                    return child;
                }
            } else if (child.getValue().getType() == WFTreeNodeType.CATEGORY) {
                TreeItem<WFTreeNode> nested = findNextBatch(child.getChildren());
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    private void runBatch(TreeItem<WFTreeNode> batchTreeItem) throws InterruptedException {
        WFTreeNode value = batchTreeItem.getValue();
        if (value.getType() != WFTreeNodeType.BATCH) {
            throw new IllegalStateException("Only a batch tree item can be run but what was given was of type: " + value.getType());
        }

        WFDownloadBatch batch = ((BatchTreeNode)value).getBatch();
        // If a stop is already requested, returns before recording the batch as current; otherwise
        // stop will be able to halt this batch through currentBatch.
        synchronized (batch) {
            if (isStopRequested()) {
                return;
            }

            currentBatch = batch;
        }

        // Waits the configured number of seconds before each batch, for example 5 gives
        // Thread.sleep(5000). stop interrupts this wait.
        int delay = getRunDelay();
        getMonitor().updateMessage("Waiting " + delay + " secs");
        Thread.sleep(delay * 1000);

        // The state is rechecked after the wait. These early returns sit outside the try, so they
        // do not advance the counters.
        if (batch.isRunning() || batch.isUpdating()) {
            return;
        }
        if (isStopRequested()) {
            return;
        }

        try {
            String description = ((mode == Mode.UPDATE) ? "Updating" : "Running") + " batch: " + batch.getBatchName();
            getMonitor().updateMessage(description);
            showStatus(description);

            // In UPDATE mode downloadBatch returns -1, so only the update exception decides
            // whether the batch is logged. In START mode, 3 failed items logs "3 items of this
            // batch failed to download completely".
            int failedCount = downloadBatch(batch);
            if (failedCount > 0) {
                logSkip(batchTreeItem, failedCount + " items of this batch failed to download completely");
            } else if (mode == Mode.UPDATE) {
                Exception e = batch.getUpdateException();
                if (e != null) {
                    logSkip(batchTreeItem, LinkSearchUtils.toErrorMessage(e));
                }
            }
        } catch (InterruptedException e) {
            // Rethrown so the worker loop ends instead of moving on to the next batch.
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occuring running a batch", e);

            // Stops a batch still running after an error so that it does not keep going outside
            // the queue.
            if (batch.isRunning()) {
                batch.stopAndCountIncomplete(true);
            }

            logSkip(batchTreeItem, LinkSearchUtils.toErrorMessage(e));
        } finally {
            // Every batch that entered the try advances both counters, whether it succeeded or
            // failed.
            ++completedCount;
            getMonitor().updateProgressLater(++processedCount, totalCount);
        }
    }

    private WFDownloadBatch getBatch2(TreeItem<WFTreeNode> batchTreeItem) {
        return ((BatchTreeNode)batchTreeItem.getValue()).getBatch();
    }

    /**
     * Downloads a batch either in scan mode (UPDATE mode) or in normal mode.
     *
     * @param batch the batch to be downloaded
     * @return -1 is returned if the batch is being scanned. Otherwise, the number of failed items is returned.
     */
    private int downloadBatch(WFDownloadBatch batch) throws InterruptedException {
        // Polls every 500 ms until the batch leaves the updating or running state, so the worker
        // is blocked for the batch's full duration.
        if (mode == Mode.UPDATE) {
            batch.startUpdateAndDownload();
            while (batch.isUpdating()) {
                Thread.sleep(500);
            }
            return -1;
        } else {
            batch.startDownloads();
            while (batch.isRunning()) {
                Thread.sleep(500);
            }
            return batch.getFailedCount();
        }
    }

    /**
     * Walks the following siblings in order and returns the first runnable batch, either a sibling
     * itself or one found inside a sibling category. Returns null when the siblings run out, and
     * advance then climbs.
     */
    private TreeItem<WFTreeNode> findNextBatchInSiblings(TreeItem<WFTreeNode> item) {
        while (true) {
            TreeItem<WFTreeNode> next = item.nextSibling();
            if (next == null) {
                return null;
            }

            if (next.getValue().getType() == WFTreeNodeType.BATCH) {
                if (shouldRun(next)) {
                    return next;
                }
            } else if (next.getValue().getType() == WFTreeNodeType.CATEGORY) {
                TreeItem<WFTreeNode> nested = findNextBatch(next.getChildren());
                if (nested != null) {
                    return nested;
                }
            }

            item = next;
        }
    }

    private boolean shouldRun(TreeItem<WFTreeNode> batchTreeItem) {
        // Until the start batch is met, each batch is rejected and counted. Meeting it clears
        // startItem, so later batches get the normal checks.
        if (startItem != null) {
            if (startItem != batchTreeItem) {
                getMonitor().updateProgressLater(++processedCount, totalCount);
                return false;
            } else {
                // we found the start item so reset as we won't need it again
                startItem = null;
            }
        }

        WFDownloadBatch batch = getBatch2(batchTreeItem);

        // Every condition is evaluated up front, so the Instagram check logs even for a batch that
        // is rejected for another reason. Only the first failing reason in the chain below goes
        // into the summary.
        boolean isRunning = batch.isRunning();
        boolean isUpdating = batch.isUpdating();
        boolean instaAllowed = isInstagramAllowed(batch);
        boolean passesFilter = passesFilter(batch);
        boolean isSkipped = isSkipped(batch);
        boolean limitReached = reachedBatchLimit();

        if (isRunning) {
            logSkip(batchTreeItem, "Skipped because this batch was already running");
        } else if (isUpdating) {
            logSkip(batchTreeItem, "Skipped because this batch was already updating");
        } else if (limitReached) {
            logSkip(batchTreeItem, "Skipped this batch due to the limit you have set on the total number of batches that can be run before stopping the process.");
        } else if (isSkipped) {
            logSkip(batchTreeItem, "Skipped this batch because you have requested for it not be run during any batch-run operation. You can change it back by right-clicking on the batch and selecting \"Do not skip\".");
        } else if (!instaAllowed) { // No need for this to render if it's already skipped
            logSkip(batchTreeItem, "Skipped updating this Instagram batch during batch-run because it was not enabled in settings. You can edit this setting by clicking the drop-down arrow right of the big blue \"Start\" button.");
        } else if (!passesFilter) {
            logSkip(batchTreeItem, "Skipped this batch due to it not meeting the filter requirement you set regarding only batches that should be run. You can edit this setting by clicking the drop-down arrow right of the big blue \"Start\" button.");
        }

        // Rejected batches are counted here, because they never reach runBatch's finally block.
        boolean shouldRun = !isRunning && !isUpdating && instaAllowed && passesFilter && !isSkipped && !limitReached;
        if (!shouldRun) {
            getMonitor().updateProgressLater(++processedCount, totalCount);
        }

        return shouldRun;
    }

    private void showStatus(String text) {
        mainWindow.getNotifier().show(text, 5000);
    }

    private WFDownloadBatch.BatchListener createListener() {
        return new WFDownloadBatch.BatchListener() {
            @Override
            public void onItemsAdded(WFDownloadBatch batch, List<WFDownloadItem> items) {

            }

            @Override
            public void onItemsRemoved(WFDownloadBatch batch, List<WFDownloadItem> items) {

            }

            @Override
            public void onStarted(WFDownloadBatch batch, int concurrent) {
            }

            @Override
            public void onProgress(WFDownloadBatch batch, int completed, int total, int failed) {
            }

            @Override
            public void onFinished(WFDownloadBatch batch, int completed, int total, int failed) {
            }

            @Override
            public void onConcurrencyChanged(WFDownloadBatch batch, int oldVal, int newVal) {
            }

            @Override
            public void onItemsCleared(WFDownloadBatch batch) {
            }

            @Override
            public void onUpdateStarted(WFDownloadBatch batch) {}

            @Override
            public void onUpdateFinished(WFDownloadBatch batch) {}
        };
    }

    /**
     * Recursively counts batch nodes: a category holding two batches and a subcategory with one
     * batch gives 3.
     */
    private int countBatches(TreeItem<WFTreeNode> item) {
        int count = 0;
        for (TreeItem<WFTreeNode> c : item.getChildren()) {
            if (c.getValue().getType() == WFTreeNodeType.BATCH) {
                count++;
            } else if (c.getValue().getType() == WFTreeNodeType.CATEGORY) {
                count += countBatches(c);
            }
        }
        return count;
    }

    /**
     * Recomputes the total while a run is active, so the progress display follows batches that are
     * added or removed. The full list is used when the scope is the tree root.
     */
    public void refreshTotalCount() {
        if (isRunning()) {
            if (scopeItem == mainWindow.getTreeHandle().getParentBatchItem()) {
                totalCount = mainWindow.getBatches().size();
            } else {
                totalCount = countBatches(this.scopeItem);
            }
        }
    }

    /**
     * Swaps in the current config if there is one and clears the filter. The walk picks up the
     * change from the next batch it checks.
     */
    public void reloadConfig() {
        QueuedBatchRunConfig config = TelneVoApp.getMainUi().getQueuedBatchRunConfig();
        batchFilter = null;

        if (config != null) {
            this.runConfig = config;
        }
    }

    private boolean isInstagramAllowed(WFDownloadBatch batch) {
        // Applies only in UPDATE mode with the skip setting on; START runs Instagram batches
        // regardless of the setting.
        if (mode == Mode.UPDATE && runConfig.isSkipInstagramBatchUpdates()) {
            String url = batch.getSourcePageUrl();
            if (url != null && isInstagramUrl(url)) {
                LOGGER.log(Level.INFO, "Skipped updating Instagram batch during batch-run " +
                        "because it was not enabled in settings. IG_URL={0}", url);
                return false;
            }
        }

        return true;
    }

    private boolean passesFilter(WFDownloadBatch batch) {
        if (batchFilter == null) {
            batchFilter = FilterUtils.createFilter(runConfig.getBatchRunFilter());
        }

        // A null from FilterUtils means no filter, so every batch passes.
        if (batchFilter == null) {
            return true;
        }

        String sourceUrl = batch.getSourcePageUrl();
        // A batch without a source URL is tested as the empty string.
        if (sourceUrl == null) {
            sourceUrl = "";
        }

        try {
            return batchFilter.acceptsUrl(sourceUrl);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occured checking whether " + sourceUrl +
                    " passes batch run filter", ex);
        }

        return false;
    }

    private boolean isSkipped(WFDownloadBatch batch) {
        long id = batch.getId();
        // Only positive ids are looked up in the skip list.
        if (id > 0) {
            return runConfig.shouldSkipBatch(id);
        }

        return false;
    }

    private boolean isInstagramUrl(String url) {
        return instagramUrlPattern.matcher(url).find();
    }

    private void logSkip(TreeItem<WFTreeNode> batchTreeItem, String reason) {
        runSummary.getList().add(new FailedBatch(batchTreeItem, reason));
    }

    private boolean reachedBatchLimit() {
        int max = runConfig.getMaxNumberOfBatchesToRun();
        // A max of zero or less means no limit. With max 2, once two batches have completed, each
        // later batch is logged as over the limit.
        if (max <= 0) {
            return false;
        }

        return completedCount >= max;
    }

    public int getRunDelay() {
        return runConfig.getRunDelay();
    }
}

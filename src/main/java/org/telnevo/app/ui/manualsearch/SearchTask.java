/*
 * Base JavaFX Task that yields a list of web links. It holds an executor, a pause flag and a
 * result callback for its callers, and offers helpers for scaled progress and for cancellation.
 */
package org.telnevo.app.ui.manualsearch;

import java.util.List;
import java.util.concurrent.ExecutorService;

import javafx.concurrent.Task;

import org.telnevo.app.objects.LinkFindResult;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;

public abstract class SearchTask extends Task<List<WebLink>> {
    private ExecutorService executor;

    private boolean paused;
    private LinkFindResult callback;

    public CrawlState getAbortHandle() {
        // Always throws; no abort handle is available from this class.
        throw new UnsupportedOperationException();
    }

    protected void updateCounts(int offset, int current, int total, int pct){
        // Maps current of total onto a pct-wide band starting at offset, on a 0 to 100 scale. For
        // example, offset 50, current 10, total 20 and pct 50 give 50 + 500/20 = 75.
        updateProgress(offset+((double) (current*pct)/total), 100);
    }

    public ExecutorService getExecutor() {
        return this.executor;
    }

    protected void throwIfCancelled() {
        // An unchecked exception, so it can stop stream lambdas and loops that cannot throw
        // checked exceptions.
        if (isCancelled()) {
            throw new RuntimeException("This task was cancelled");
        }
    }

    /**
     * Synchronized on the task so that a pause set on one thread is seen on another.
     */
    public synchronized boolean isPaused() {
        return this.paused;
    }

    public synchronized void setPaused(final boolean paused) {
        this.paused = paused;
    }

    public void setExecutor(final ExecutorService executor) {
        this.executor = executor;
    }

    public LinkFindResult getCallback() {
        return this.callback;
    }

    public void setFindResult(final LinkFindResult callback) {
        this.callback = callback;
    }
}

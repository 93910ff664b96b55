// Stand-in for the outside library org.telnevo.lib (not served by any registry): the stop/abort token
// shared between a task and the fetchers it runs; fetch loops poll it.
package org.telnevo.lib.linkfetcher;

public class CrawlState {

    private volatile boolean stopped;
    private volatile boolean canceled;

    /** Graceful stop: no new pages are visited, links found so far are kept. */
    public void stop() {
        stopped = true;
    }

    /** Hard stop: stops and marks the work as canceled. */
    public void abort() {
        canceled = true;
        stopped = true;
    }

    /** True after stop or abort. */
    public boolean isStopped() {
        return stopped;
    }

    /** True after abort. */
    public boolean isCanceled() {
        return canceled;
    }
}

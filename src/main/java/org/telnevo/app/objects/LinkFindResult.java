package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.telnevo.app.utils.NameGenerator;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * Result of a link search for a batch: the search input, the links found so far and the crawl
 * state. A search the user left running (the running flag, or a search taken over with auto
 * start) is applied to its batch before the batch is configured; when the search ends, the
 * remaining links are added to that batch and it is started.
 */
public class LinkFindResult {

    private BatchItem batchItem;
    private List<WebLink> links = new ArrayList<>();
    private CrawlState crawlState;
    private boolean autoStart;
    private boolean confirmed;
    private boolean running;
    private NameSettings namingRules;
    private WFDownloadBatch batch;

    public BatchItem getBatch() {
        return batchItem;
    }

    public void setBatchItem(BatchItem batchItem) {
        this.batchItem = batchItem;
    }

    public List<WebLink> getLinks() {
        return links;
    }

    public void setLinks(List<WebLink> links) {
        this.links = links == null ? new ArrayList<>() : links;
    }

    public void setCrawlState(CrawlState crawlState) {
        this.crawlState = crawlState;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Rules used to name the links that arrive when a taken-over search ends.
     */
    public void setNamingRules(NameSettings namingRules) {
        this.namingRules = namingRules;
    }

    public boolean isApplyBeforeConfig() {
        return running || autoStart;
    }

    /**
     * The batch can be updated later from the URL that was searched.
     */
    public boolean isUpdatable() {
        return batchItem != null && batchItem.getUrl() != null && !batchItem.getUrl().trim().isEmpty();
    }

    /**
     * Remembers the batch made from this result, which receives the links found later.
     */
    public void applyTo(WFDownloadBatch batch) {
        this.batch = batch;
    }

    /**
     * Called with the links of a search that was taken over. They are named by the naming rules;
     * with auto start the batch then gets them and starts.
     */
    public void onLinksFound(List<WebLink> found) {
        if (namingRules != null) {
            NameGenerator.applyNames(namingRules, found);
        }
        if (autoStart) {
            startWithLinks(found);
        } else {
            setLinks(new ArrayList<>(found));
        }
    }

    /**
     * Adds the links the batch does not have yet and starts the batch. Nothing is added when the
     * crawl was stopped.
     */
    public void startWithLinks(Collection<WebLink> found) {
        running = false;
        if (found == null || (crawlState != null && crawlState.isStopped())) {
            return;
        }
        List<WebLink> added = new ArrayList<>();
        for (WebLink link : found) {
            if (!links.contains(link)) {
                added.add(link);
            }
        }
        links.addAll(added);
        if (batch != null) {
            batch.addLinks(added);
            batch.startDownloads();
        }
    }
}

package org.telnevo.app.objects;

import java.util.List;

import org.telnevo.lib.linkfetcher.WebLink;

/**
 * A batch with its links and the duplicate-link check set up for it in the editor box.
 */
public class DupCheckBatchItem {

    private WFDownloadBatch batch;
    private List<WebLink> links;
    private DupLinkFinderInOtherBatches dupLinkFinder;

    public WFDownloadBatch getBatch() {
        return batch;
    }

    public void setBatch(WFDownloadBatch batch) {
        this.batch = batch;
    }

    public void setLinks(List<WebLink> links) {
        this.links = links;
    }

    public DupLinkFinderInOtherBatches getDupLinkFinder() {
        return dupLinkFinder;
    }

    public void setDupLinkFinder(DupLinkFinderInOtherBatches dupLinkFinder) {
        this.dupLinkFinder = dupLinkFinder;
    }
}

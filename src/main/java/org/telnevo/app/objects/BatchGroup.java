package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Batches whose locations are changed together, with one location change per batch.
 */
public class BatchGroup {

    private final List<WFDownloadBatch> batches;
    private final List<BatchLocationChange> locationChanges = new ArrayList<>();

    public BatchGroup(List<WFDownloadBatch> batches) {
        this.batches = batches;
    }

    public List<WFDownloadBatch> getBatches() {
        return batches;
    }

    public List<BatchLocationChange> getLocationChanges() {
        return locationChanges;
    }
}

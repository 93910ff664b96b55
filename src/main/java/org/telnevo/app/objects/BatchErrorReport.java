package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.ui.misc.BatchQueueRunner;

/**
 * Summary of a queued batch run: what was run and the batches that were skipped or failed.
 */
public class BatchErrorReport {

    private String description;
    private BatchQueueRunner.Mode mode;
    private final List<FailedBatch> list = new ArrayList<>();

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BatchQueueRunner.Mode getMode() {
        return mode;
    }

    public void setMode(BatchQueueRunner.Mode mode) {
        this.mode = mode;
    }

    public List<FailedBatch> getList() {
        return list;
    }
}

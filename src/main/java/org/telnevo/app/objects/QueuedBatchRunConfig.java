/*
 * Settings for running queued batches: a delay, a URL filter, a set of batch ids to skip, a cap on
 * the number of batches to run, and a skip flag for one kind of batch update. The constructor
 * starts with an empty skip set and a cap of -1. newDefaultConfig also sets the delay to 20 and
 * the skip flag to true. shouldSkipBatch, skipBatch and unskipBatch all work on the same set, so a
 * set passed to setSkippedBatchIdsSet changes what they see.
 */
package org.telnevo.app.objects;

import java.util.HashSet;
import java.util.Set;

import org.telnevo.app.config.CustomUrlFilter;
import org.telnevo.app.utils.ConfigBean;

@ConfigBean
public class QueuedBatchRunConfig {
    
    private int runDelay;
    private CustomUrlFilter batchRunFilter;
    private Set<Long> skippedBatchIdsSet;
    private int maxNumberOfBatchesToRun;
    private boolean skipInstagramBatchUpdates;

    public QueuedBatchRunConfig() {
        skippedBatchIdsSet = new HashSet<>();
        maxNumberOfBatchesToRun = -1;
    }
    
    public static QueuedBatchRunConfig newDefaultConfig() {
        QueuedBatchRunConfig qc = new QueuedBatchRunConfig();
        qc.setRunDelay(20);
        qc.setSkipInstagramBatchUpdates(true);
        return qc;
    }
    
    
    /**
     * The long id is boxed to a Long to match the set's element type.
     */
    public boolean shouldSkipBatch(long batchId) {
        return skippedBatchIdsSet.contains(batchId);
    }
    
    /**
     * Adding an id already present changes nothing, and unskipping an id not present does nothing.
     */
    public void skipBatch(long id) {
        skippedBatchIdsSet.add(id);
    }
    
    public void unskipBatch(long id) {
        skippedBatchIdsSet.remove(id);
    }

    public boolean isSkipInstagramBatchUpdates() {
        return skipInstagramBatchUpdates;
    }

    public void setSkipInstagramBatchUpdates(boolean skipInstagramBatchUpdates) {
        this.skipInstagramBatchUpdates = skipInstagramBatchUpdates;
    }

    public int getRunDelay() {
        return runDelay;
    }

    public void setRunDelay(int runDelay) {
        this.runDelay = runDelay;
    }

    public CustomUrlFilter getBatchRunFilter() {
        return batchRunFilter;
    }

    public void setBatchRunFilter(CustomUrlFilter batchRunFilter) {
        this.batchRunFilter = batchRunFilter;
    }

    public Set<Long> getSkippedBatchIdsSet() {
        return skippedBatchIdsSet;
    }

    public void setSkippedBatchIdsSet(Set<Long> skippedBatchIdsSet) {
        this.skippedBatchIdsSet = skippedBatchIdsSet;
    }

    public int getMaxNumberOfBatchesToRun() {
        return maxNumberOfBatchesToRun;
    }

    public void setMaxNumberOfBatchesToRun(int maxNumberOfBatchesToRun) {
        this.maxNumberOfBatchesToRun = maxNumberOfBatchesToRun;
    }
    
}

/*
 * Stored form of the whole batch list together with its tree organization, sort mode and
 * queued-run settings. The list constructor turns each WFDownloadBatch into a WFBatchEntry holding
 * its id, name and downloader state. toWFDownloadBatchList reverses this by building a new
 * downloader from each stored state. The organization, sort mode and run config are set only
 * through their setters and stay null otherwise.
 */
package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.ui.treeview.WFTreeItemComparator;
import org.telnevo.app.utils.ConfigBean;
import org.telnevo.lib.ResumableBatchDownloader;

@ConfigBean
public class WFBatchCollection {

    private List<WFBatchEntry> batchStateList;
    private BatchOrganization batchOrganization;
    private WFTreeItemComparator.Mode sortMode;
    private QueuedBatchRunConfig queuedBatchRunConfig;

    /**
     * Leaves every field null; toWFDownloadBatchList treats a null list as empty.
     */
    public WFBatchCollection() {
    }
    
    /**
     * Every batch in the queue must have a downloader, because WFBatchEntry reads its state.
     */
    public WFBatchCollection(List<WFDownloadBatch> queue) {
        this.batchStateList = toBatchStates(queue);
    }

    private List<WFBatchEntry> toBatchStates(List<WFDownloadBatch> queue) {
        List<WFBatchEntry> list = new ArrayList<>();

        for (WFDownloadBatch batch : queue) {
            WFBatchEntry ds = new WFBatchEntry(batch);
            list.add(ds);
        }

        return list;
    }

    /**
     * Returns new batch objects built from the stored entries, not the ones originally given, in
     * the stored order; a null list gives an empty result.
     */
    public List<WFDownloadBatch> toWFDownloadBatchList() {
        List<WFDownloadBatch> list = new ArrayList<>();

        List<WFBatchEntry> l = getBatchStateList();
        if (l != null) {
            for (WFBatchEntry ds : l) {
                WFDownloadBatch batch = ds.toWFDownloadBatch();
                list.add(batch);
            }
        }

        return list;
    }

    public List<WFBatchEntry> getBatchStateList() {
        return batchStateList;
    }

    public void setBatchStateList(List<WFBatchEntry> batchStateList) {
        this.batchStateList = batchStateList;
    }

    public BatchOrganization getBatchOrganization() {
        return batchOrganization;
    }

    public void setBatchOrganization(BatchOrganization batchOrganization) {
        this.batchOrganization = batchOrganization;
    }

    public WFTreeItemComparator.Mode getSortMode() {
        return sortMode;
    }

    public void setSortMode(WFTreeItemComparator.Mode sortMode) {
        this.sortMode = sortMode;
    }

    public QueuedBatchRunConfig getQueuedBatchRunConfig() {
        return queuedBatchRunConfig;
    }

    public void setQueuedBatchRunConfig(QueuedBatchRunConfig queuedBatchRunConfig) {
        this.queuedBatchRunConfig = queuedBatchRunConfig;
    }

    
    
    @ConfigBean
    public static class WFBatchEntry {

        private long id;
        private String name;
        private ResumableBatchDownloader.State state;

        public WFBatchEntry() {
        }
        
        public WFBatchEntry(WFDownloadBatch batchItem) {
            this.id = batchItem.getId();
            this.name = batchItem.getBatchName();
            this.state = batchItem.getDownloader().getState();
        }
        
        /**
         * The downloader must be rebuilt from the state first, since WFDownloadBatch takes it in
         * its constructor. Restoring the saved id keeps ids stored elsewhere, such as in
         * QueuedBatchRunConfig's skip set, pointing at this batch.
         */
        public WFDownloadBatch toWFDownloadBatch() {
            ResumableBatchDownloader downloader = ResumableBatchDownloader.fromState(getState());
            WFDownloadBatch batch = new WFDownloadBatch(downloader);
            batch.setBatchName(getName());
            batch.setId(getId());
            return batch;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public ResumableBatchDownloader.State getState() {
            return state;
        }

        public void setState(ResumableBatchDownloader.State state) {
            this.state = state;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }
    }

}

/*
 * Wraps one download batch as a tree node of type BATCH. Id and name come from the batch, falling
 * back to -1 and null while no batch is set.
 */
package org.telnevo.app.ui.treeview;

import org.telnevo.app.objects.WFDownloadBatch;

public class BatchTreeNode implements WFTreeNode {

    private final WFTreeNodeType nodeType;

    private WFDownloadBatch batch;

    public BatchTreeNode() {
        this.nodeType = WFTreeNodeType.BATCH;
    }

    public BatchTreeNode(WFDownloadBatch batch) {
        this.nodeType = WFTreeNodeType.BATCH;

        this.batch = batch;
    }

    @Override
    public long getId() {
        // An unset batch reports -1, which is the same id RootTreeNode returns.
        return (batch == null ? -1 : batch.getId());
    }

    @Override
    public String getName() {
        return (batch == null ? null : batch.getBatchName());
    }

    @Override
    public WFTreeNodeType getType() {
        return nodeType;
    }

    public WFDownloadBatch getBatch() {
        return batch;
    }

    public void setBatch(WFDownloadBatch batch) {
        this.batch = batch;
    }
}

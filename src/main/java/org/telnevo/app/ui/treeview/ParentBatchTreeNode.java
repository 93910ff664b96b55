/*
 * Tree node for the parent entry of all batches. It has a settable display name, a fixed id of -2
 * and the type PARENT_BATCH.
 */
package org.telnevo.app.ui.treeview;

public class ParentBatchTreeNode implements WFTreeNode {

    private String name;

    public ParentBatchTreeNode() {
    }

    public ParentBatchTreeNode(String name) {
        this.name = name;
    }

    @Override
    public long getId() {
        return -2;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public WFTreeNodeType getType() {
        return WFTreeNodeType.PARENT_BATCH;
    }

    public void setName(String name) {
        this.name = name;
    }
}

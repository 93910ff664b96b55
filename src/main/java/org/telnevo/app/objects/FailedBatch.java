package org.telnevo.app.objects;

import javafx.scene.control.TreeItem;

import org.telnevo.app.ui.treeview.WFTreeNode;

/**
 * A batch that a queued run skipped or could not run, with the reason.
 */
public class FailedBatch {

    private final TreeItem<WFTreeNode> treeItem;
    private final String reason;

    public FailedBatch(TreeItem<WFTreeNode> treeItem, String reason) {
        this.treeItem = treeItem;
        this.reason = reason;
    }

    public String getBatchName() {
        return treeItem.getValue() == null ? null : treeItem.getValue().getName();
    }

    public String getReason() {
        return reason;
    }
}

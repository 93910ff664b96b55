/*
 * Holds the tree's root and parent-batch items and one comparator that all sorting shares. sortAll
 * sorts the parent-batch item's children and recurses only into category nodes. sortChildren sorts
 * a single level and keeps the given mode on the comparator for later calls, and
 * sortChildrenDefault sorts again with that kept mode.
 */
package org.telnevo.app.ui.treeview;

import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class WFTreeHandle {
    private final TreeItem<WFTreeNode> rootItem;
    private final TreeItem<WFTreeNode> parentBatchItem;
    private final WFTreeItemComparator comparator;

    public WFTreeHandle(TreeItem<WFTreeNode> rootItem, TreeItem<WFTreeNode> parentBatchItem) {
        this.rootItem = rootItem;
        this.parentBatchItem = parentBatchItem;
        // The comparator starts in UNSORTED mode, and sortChildren changes it.
        this.comparator = new WFTreeItemComparator(WFTreeItemComparator.Mode.UNSORTED);
    }

    public void sortAll() {
        TreeItem<WFTreeNode> root = getParentBatchItem();

        // Without a parent-batch item, nothing is sorted.
        if (root == null) return;

        ObservableList<TreeItem<WFTreeNode>> children = root.getChildren();
        children.sort(this.comparator);

        // sort sub-categories the same way
        for (TreeItem<WFTreeNode> child : children) {
            WFTreeNode node = child.getValue();

            if (node.getType() != WFTreeNodeType.CATEGORY) {
                continue;
            }

            sortRecursive(child);
        }
    }

    private void sortRecursive(TreeItem<WFTreeNode> node) {
        ObservableList<TreeItem<WFTreeNode>> children = node.getChildren();
        children.sort(this.comparator);

        for (TreeItem<WFTreeNode> child : children) {
            WFTreeNode data = child.getValue();
            
            if (data.getType() != WFTreeNodeType.CATEGORY) {
                continue;
            }
            sortRecursive(child);
        }
    }

    public void sortChildren(TreeItem<WFTreeNode> node, WFTreeItemComparator.Mode mode) {
        ObservableList<TreeItem<WFTreeNode>> children = node.getChildren();
        // Setting the mode here is permanent. Later sortAll and sortChildrenDefault calls use it
        // too.
        this.comparator.setMode(mode);
        children.sort(this.comparator);
    }

    public void sortChildrenDefault(TreeItem<WFTreeNode> node) {
        sortChildren(node, comparator.getMode());
    }

    public TreeItem<WFTreeNode> getRootItem() {
        return rootItem;
    }

    public TreeItem<WFTreeNode> getParentBatchItem() {
        return parentBatchItem;
    }

    public WFTreeItemComparator getComparator() {
        return comparator;
    }

}

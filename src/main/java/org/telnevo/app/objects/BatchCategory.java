package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TreeItem;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNodeType;

/**
 * A category a batch can be placed in, as offered in the category choosers and the move menu.
 * DEFAULT and ROOT stand for the top of the tree; every other choice points at a category item of
 * the main window's tree.
 */
public class BatchCategory {

    public static final BatchCategory DEFAULT = new BatchCategory("Default (no category)", null);
    public static final BatchCategory ROOT = new BatchCategory("Root (no category)", null);

    private final String name;
    private final TreeItem<WFTreeNode> treeItem;

    private BatchCategory(String name, TreeItem<WFTreeNode> treeItem) {
        this.name = name;
        this.treeItem = treeItem;
    }

    /**
     * DEFAULT followed by every category of the tree.
     */
    public static List<BatchCategory> getAll() {
        return collect(DEFAULT);
    }

    /**
     * ROOT followed by every category of the tree.
     */
    public static List<BatchCategory> getAllCategories() {
        return collect(ROOT);
    }

    private static List<BatchCategory> collect(BatchCategory first) {
        List<BatchCategory> list = new ArrayList<>();
        list.add(first);
        if (TelneVoApp.getMainUi() != null) {
            addCategories(TelneVoApp.getMainUi().getTreeHandle().getRootItem(), "", list);
        }
        return list;
    }

    /**
     * Depth-first, so sub categories follow their parent and are shown as "Parent / Child".
     */
    private static void addCategories(TreeItem<WFTreeNode> parent, String prefix, List<BatchCategory> list) {
        if (parent == null) {
            return;
        }
        for (TreeItem<WFTreeNode> child : parent.getChildren()) {
            WFTreeNode node = child.getValue();
            if (node == null) {
                continue;
            }
            if (node.getType() == WFTreeNodeType.CATEGORY) {
                String path = prefix + node.getName();
                list.add(new BatchCategory(path, child));
                addCategories(child, path + " / ", list);
            } else if (node.getType() != WFTreeNodeType.BATCH) {
                addCategories(child, prefix, list);
            }
        }
    }

    public TreeItem<WFTreeNode> getTreeItem() {
        return treeItem;
    }

    @Override
    public String toString() {
        return name;
    }
}

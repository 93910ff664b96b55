/*
 * Builds one Stats object with a depth-first walk of a tree of batches and categories. Batch nodes
 * end the descent and give their item counts. Every other node sums what its children return.
 * Category nodes also add to the category count and are checked against the largest category found
 * so far.
 */
package org.telnevo.app.stats;

import javafx.scene.control.TreeItem;

import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.BatchTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNodeType;

/**
 * Walks a batch tree and counts its batches, download items and categories.
 */
public class BatchStatsCollector {

    /**
     * The statistics of one walk; the item count is the total number of links.
     */
    public static class Stats extends DownloadStatistics.Snapshot {

        public int getItemCount() {
            return totalLinks;
        }
    }

    public Stats collect(TreeItem<WFTreeNode> root) {
        Stats stats = new Stats();
        if (root != null) {
            walk(root, stats);
        }
        return stats;
    }

    /**
     * Returns the number of download items under the item.
     */
    private long walk(TreeItem<WFTreeNode> item, Stats stats) {
        WFTreeNode node = item.getValue();
        if (node instanceof BatchTreeNode) {
            WFDownloadBatch batch = ((BatchTreeNode) node).getBatch();
            if (batch == null) {
                return 0;
            }
            // A null items list counts as an empty batch, but the batch is still counted.
            int size = batch.getItems() == null ? 0 : batch.getItems().size();
            stats.batchCount++;
            stats.totalLinks += size;
            stats.finishedLinks += batch.getSuccessCount();
            stats.failedLinks += batch.getFailedCount();
            // Strict > means the first batch visited stays largest on a tie. The null check lets
            // the first batch win even with size 0.
            if (stats.largestBatchName == null || size > stats.largestBatchSize) {
                stats.largestBatchName = batch.getBatchName();
                stats.largestBatchSize = size;
            }
            return size;
        }

        long size = 0;
        // Non-batch nodes, including ones with a null value, pass their children's total upward,
        // so a category's size includes its sub categories.
        for (TreeItem<WFTreeNode> child : item.getChildren()) {
            size += walk(child, stats);
        }
        // A category with no batches under it is still counted, with size 0.
        if (node != null && node.getType() == WFTreeNodeType.CATEGORY) {
            stats.categoryCount++;
            if (stats.largestCategoryName == null || size > stats.largestCategorySize) {
                stats.largestCategoryName = node.getName();
                stats.largestCategorySize = size;
            }
        }
        return size;
    }
}

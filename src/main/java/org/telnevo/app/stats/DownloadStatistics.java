package org.telnevo.app.stats;

/**
 * Download statistics over the batch tree; a Snapshot holds the figures at one moment.
 */
public class DownloadStatistics {

    /**
     * Link counts (total, finished, failed), batch and category counts, and the largest batch
     * (by links) and category (by items in it and its sub categories).
     */
    public static class Snapshot {

        protected int totalLinks;
        protected int finishedLinks;
        protected int failedLinks;
        protected long batchCount;
        protected long categoryCount;
        protected String largestBatchName;
        protected long largestBatchSize;
        protected String largestCategoryName;
        protected long largestCategorySize;

        public int getTotalLinks() {
            return totalLinks;
        }

        public int getFinishedLinks() {
            return finishedLinks;
        }

        public int getFailedLinks() {
            return failedLinks;
        }

        public long getBatchCount() {
            return batchCount;
        }

        public long getCategoryCount() {
            return categoryCount;
        }

        public String getLargestBatchName() {
            return largestBatchName;
        }

        public long getLargestBatchSize() {
            return largestBatchSize;
        }

        public String getLargestCategoryName() {
            return largestCategoryName;
        }

        public long getLargestCategorySize() {
            return largestCategorySize;
        }
    }
}

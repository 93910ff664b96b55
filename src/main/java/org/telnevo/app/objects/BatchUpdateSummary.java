package org.telnevo.app.objects;

/**
 * Outcome of one batch update, saved as JSON with the batch: start and end time (epoch
 * milliseconds), success or the error, and the item counts before and after.
 */
public class BatchUpdateSummary {

    private long startTime;
    private long endTime;
    private boolean successful;
    private String error;
    private int itemCountsBeforeUpdate;
    private int itemCountsAfterUpdate;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * e.g. "1h 2m 5s"; hours and minutes are left out while zero.
     */
    public String getDurationInReadableForm() {
        long seconds = Math.max(0, endTime - startTime) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        return sb.append(seconds % 60).append("s").toString();
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getItemCountsBeforeUpdate() {
        return itemCountsBeforeUpdate;
    }

    public void setItemCountsBeforeUpdate(int itemCountsBeforeUpdate) {
        this.itemCountsBeforeUpdate = itemCountsBeforeUpdate;
    }

    public int getItemCountsAfterUpdate() {
        return itemCountsAfterUpdate;
    }

    public void setItemCountsAfterUpdate(int itemCountsAfterUpdate) {
        this.itemCountsAfterUpdate = itemCountsAfterUpdate;
    }

    public int getNumberOfItemsAdded() {
        return itemCountsAfterUpdate - itemCountsBeforeUpdate;
    }
}

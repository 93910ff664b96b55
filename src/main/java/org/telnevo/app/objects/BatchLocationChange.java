package org.telnevo.app.objects;

/**
 * Moves one batch to a new download folder, optionally moving its files and replacing files
 * that already exist there. The old location is the batch's download folder when created.
 */
public class BatchLocationChange {

    private final WFDownloadBatch batch;
    private final String oldLocation;
    private String newLocation;
    // The change dialog opens on these (move files, replacing existing ones)
    private boolean moveFiles = true;
    private boolean replaceExisting = true;
    private boolean singleBatch;

    public BatchLocationChange(WFDownloadBatch batch) {
        this.batch = batch;
        this.oldLocation = batch.getDownloader().getDownloadLocation();
    }

    public WFDownloadBatch getBatch() {
        return batch;
    }

    public String getOldLocation() {
        return oldLocation;
    }

    public String getNewLocation() {
        return newLocation;
    }

    public void setNewLocation(String newLocation) {
        this.newLocation = newLocation;
    }

    public boolean isMoveFiles() {
        return moveFiles;
    }

    public void setMoveFiles(boolean moveFiles) {
        this.moveFiles = moveFiles;
    }

    public boolean isReplaceExisting() {
        return replaceExisting;
    }

    public void setReplaceExisting(boolean replaceExisting) {
        this.replaceExisting = replaceExisting;
    }

    public void setSingleBatch(boolean singleBatch) {
        this.singleBatch = singleBatch;
    }
}

/*
 * Plain bean of one batch's settings, with accessors that store and return values as given and
 * never validate them. Fields start at zero, false or null, so a snapshot holds only what its
 * maker set. The size constraint and item defaults are held by reference, so the snapshot and
 * whoever passed them in share the same objects.
 */
package org.telnevo.app.objects;

import org.telnevo.app.config.SizeConstraint;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader;

/**
 * Snapshot of a batch's settings, made by WFDownloadBatch.createSaveObject, edited in the batch
 * properties box and applied back with applySaveObject. The item delay is in seconds.
 */
public class BatchProperties {

    private String batchName;
    /**
     * Stored as given, so zero or negative limits are not rejected here.
     */
    private int allowedNumOfConcurrentDownloads;
    private ResumableBatchDownloader.FolderSaveOption folderSaveOption;
    private FileExistsAction fileExistsAction;
    private int maxNumberOfRetries;
    private int itemDelay;
    private String saveFolder;
    private long refreshAndRetryThreshold;
    private boolean truncateNamesForChildFolders;
    /**
     * Held by reference, so changing the object returned by getFileSizeConstraint changes this
     * snapshot as well.
     */
    private SizeConstraint fileSizeConstraint;
    /**
     * Also held by reference, so edits made through getItemDefaults reach every holder of that
     * object; DownloadItemProperties.copyOf gives a detached copy when one is needed.
     */
    private DownloadItemProperties itemDefaults;
    private boolean skipPreBatchCreation;

    public String getBatchName() {
        return batchName;
    }

    /**
     * The name is kept as passed, null or empty included.
     */
    public void setBatchName(String batchName) {
        this.batchName = batchName;
    }

    public int getAllowedNumOfConcurrentDownloads() {
        return allowedNumOfConcurrentDownloads;
    }

    public void setAllowedNumOfConcurrentDownloads(int allowedNumOfConcurrentDownloads) {
        this.allowedNumOfConcurrentDownloads = allowedNumOfConcurrentDownloads;
    }

    public ResumableBatchDownloader.FolderSaveOption getFolderSaveOption() {
        return folderSaveOption;
    }

    public void setFolderSaveOption(ResumableBatchDownloader.FolderSaveOption folderSaveOption) {
        this.folderSaveOption = folderSaveOption;
    }

    public FileExistsAction getFileExistsAction() {
        return fileExistsAction;
    }

    public void setFileExistsAction(FileExistsAction fileExistsAction) {
        this.fileExistsAction = fileExistsAction;
    }

    public int getMaxNumberOfRetries() {
        return maxNumberOfRetries;
    }

    public void setMaxNumberOfRetries(int maxNumberOfRetries) {
        this.maxNumberOfRetries = maxNumberOfRetries;
    }

    public int getItemDelay() {
        return itemDelay;
    }

    public void setItemDelay(int itemDelay) {
        this.itemDelay = itemDelay;
    }

    public void setSaveFolder(String saveFolder) {
        this.saveFolder = saveFolder;
    }

    public long getRefreshAndRetryThreshold() {
        return refreshAndRetryThreshold;
    }

    /**
     * A long, unlike the int delay and retry fields, and stored without any range check.
     */
    public void setRefreshAndRetryThreshold(long refreshAndRetryThreshold) {
        this.refreshAndRetryThreshold = refreshAndRetryThreshold;
    }

    public boolean isTruncateNamesForChildFolders() {
        return truncateNamesForChildFolders;
    }

    public void setTruncateNamesForChildFolders(boolean truncateNamesForChildFolders) {
        this.truncateNamesForChildFolders = truncateNamesForChildFolders;
    }

    public SizeConstraint getFileSizeConstraint() {
        return fileSizeConstraint;
    }

    public void setFileSizeConstraint(SizeConstraint fileSizeConstraint) {
        this.fileSizeConstraint = fileSizeConstraint;
    }

    public DownloadItemProperties getItemDefaults() {
        return itemDefaults;
    }

    public void setItemDefaults(DownloadItemProperties itemDefaults) {
        this.itemDefaults = itemDefaults;
    }

    public void setSkipPreBatchCreation(boolean skipPreBatchCreation) {
        this.skipPreBatchCreation = skipPreBatchCreation;
    }
}

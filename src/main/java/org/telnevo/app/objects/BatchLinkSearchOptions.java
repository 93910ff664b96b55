/*
 * Plain bean of the options a batch link search runs with, filled through setters and read through
 * getters with no checks on any value. Defaults are one concurrent download, zero for the retry
 * count and both delays, null for the file-exists action, folder option and fetch configs, and
 * false for all three mode flags.
 */
package org.telnevo.app.objects;

import java.util.List;

import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;

/**
 * Options of a batch link search: downloads per batch, delays (seconds), what to do with existing
 * files, the sub-folder layout, and the search mode (generic image search, one batch per link,
 * extract links only) with the site configs found for the links.
 */
public class BatchLinkSearchOptions {

    /**
     * The only field with a non-zero default, so a fresh instance allows one download at a time
     * while retries and both delays start at 0.
     */
    private int allowedNumOfConcurrentDownloads = 1;
    private int retryCount;
    private int downloadDelay;
    private int linkSearchDelay;
    private FileExistsAction fileExistsAction;
    private ResumableBatchDownloader.FolderSaveOption folderSaveOption;
    /**
     * The three mode flags are stored independently, and nothing in this class prevents more than
     * one of them being true at once.
     */
    private boolean imageSearch;
    private boolean perLinkBatch;
    private boolean extractOnly;
    private List<FetchConfig> fetchConfigs;

    public int getAllowedNumOfConcurrentDownloads() {
        return allowedNumOfConcurrentDownloads;
    }

    public void setAllowedNumOfConcurrentDownloads(int allowedNumOfConcurrentDownloads) {
        this.allowedNumOfConcurrentDownloads = allowedNumOfConcurrentDownloads;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getDownloadDelay() {
        return downloadDelay;
    }

    public void setDownloadDelay(int downloadDelay) {
        this.downloadDelay = downloadDelay;
    }

    public int getLinkSearchDelay() {
        return linkSearchDelay;
    }

    public void setLinkSearchDelay(int linkSearchDelay) {
        this.linkSearchDelay = linkSearchDelay;
    }

    public FileExistsAction getFileExistsAction() {
        return fileExistsAction;
    }

    public void setFileExistsAction(FileExistsAction fileExistsAction) {
        this.fileExistsAction = fileExistsAction;
    }

    public ResumableBatchDownloader.FolderSaveOption getFolderSaveOption() {
        return folderSaveOption;
    }

    public void setFolderSaveOption(ResumableBatchDownloader.FolderSaveOption folderSaveOption) {
        this.folderSaveOption = folderSaveOption;
    }

    public boolean isImageSearch() {
        return imageSearch;
    }

    public void setImageSearch(boolean imageSearch) {
        this.imageSearch = imageSearch;
    }

    /**
     * Reads the perLinkBatch field, so it returns whatever setPerLinkBatch last stored.
     */
    public boolean isSeparateDownloaderPerLink() {
        return perLinkBatch;
    }

    public void setPerLinkBatch(boolean perLinkBatch) {
        this.perLinkBatch = perLinkBatch;
    }

    /**
     * Reads the extractOnly field, the one written by setExtractOnly.
     */
    public boolean isExtractionMode() {
        return extractOnly;
    }

    public void setExtractOnly(boolean extractOnly) {
        this.extractOnly = extractOnly;
    }

    public List<FetchConfig> getFetchConfigs() {
        return fetchConfigs;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getFetchConfigs.
     */
    public void setFetchConfigs(List<FetchConfig> fetchConfigs) {
        this.fetchConfigs = fetchConfigs;
    }
}

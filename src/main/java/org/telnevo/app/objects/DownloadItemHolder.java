package org.telnevo.app.objects;

/**
 * A download item shown in the item info box, with a description (the name of its batch).
 */
public class DownloadItemHolder {

    private final WFDownloadItem downloadItem;
    private final String description;

    public DownloadItemHolder(WFDownloadItem downloadItem, String description) {
        this.downloadItem = downloadItem;
        this.description = description;
    }

    public WFDownloadItem getDownloadItem() {
        return downloadItem;
    }

    public String getDescription() {
        return description;
    }
}

package org.telnevo.app.objects;

/**
 * What the properties box shown before a batch is added returns: the default item properties and
 * the category to put the batch in. Both stay null when the box was skipped or cancelled.
 */
public class BatchCreationResult {

    private BatchCategory category;
    private DownloadItemProperties downloadItemProperties;

    public BatchCategory getCategory() {
        return category;
    }

    public void setCategory(BatchCategory category) {
        this.category = category;
    }

    public DownloadItemProperties getDownloadItemProperties() {
        return downloadItemProperties;
    }

    public void setDownloadItemProperties(DownloadItemProperties downloadItemProperties) {
        this.downloadItemProperties = downloadItemProperties;
    }
}

package org.telnevo.app.objects;

/**
 * The batch link search being edited in the batch link search box: the settings the input box
 * returned.
 */
public class LinkBatch {

    private BatchSettings settings;

    public BatchSettings getSettings() {
        return settings;
    }

    public void setSettings(BatchSettings settings) {
        this.settings = settings;
    }
}

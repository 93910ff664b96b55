package org.telnevo.app.objects;

/**
 * One row of the batch rename preview: the batch's current name, its source URL and the name it
 * would get (null when no rule renames it).
 */
public class BatchNamingPreviewObject {

    private final String currentName;
    private final String sourceUrl;
    private String newName;

    public BatchNamingPreviewObject(String currentName, String sourceUrl, String newName) {
        this.currentName = currentName;
        this.sourceUrl = sourceUrl;
        this.newName = newName;
    }

    public String getCurrentName() {
        return currentName;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }
}

package org.telnevo.app.ui;

/**
 * What the save config box edits: the name of the configuration being saved, the regex of the
 * URLs it is for, and the URL it was made on.
 */
public class SaveConfigData {

    private String name;
    private String urlPattern;
    private String sourceUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrlPattern() {
        return urlPattern;
    }

    public void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }
}

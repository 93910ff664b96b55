package org.telnevo.app.objects;

/**
 * One row of the bulk categorization table: a website and the category its batches go to.
 */
public class UrlToCategoryMapping {

    private final String url;
    private String category;

    public UrlToCategoryMapping(String url, String category) {
        this.url = url;
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): an element of a scanned page (its URL and tag name, e.g. "a" or "img").
package org.telnevo.lib.utils;

public class PageElement {

    private final String url;
    private final String type;

    public PageElement(String url, String type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + ": " + url;
    }
}

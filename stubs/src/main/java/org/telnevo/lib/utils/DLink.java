// Stand-in for the outside library org.telnevo.lib (not served by any registry): a link found in an HTML text by HtmlUtils.
package org.telnevo.lib.utils;

public class DLink {

    private final String url;

    public DLink(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}

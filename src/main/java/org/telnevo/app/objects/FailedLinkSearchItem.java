/*
 * Pairs a web link with the reason its search failed; toString returns only the link's address, so
 * anything that displays the item through toString shows the address and not the reason.
 */
package org.telnevo.app.objects;

import org.telnevo.app.utils.ConfigBean;
import org.telnevo.lib.linkfetcher.WebLink;

@ConfigBean
public class FailedLinkSearchItem {
    private WebLink link;
    private String reason;
    
    public FailedLinkSearchItem(WebLink link, String reason) {
        this.link = link;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return link.getAddress();
    }

    public WebLink getLink() {
        return link;
    }

    public void setLink(WebLink link) {
        this.link = link;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
    
}

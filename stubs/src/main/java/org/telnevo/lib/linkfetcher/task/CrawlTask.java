// Stand-in for the outside library org.telnevo.lib (not served by any registry): a configured crawl that returns
// the links found from a start URL.
package org.telnevo.lib.linkfetcher.task;

import java.util.Collection;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;

public interface CrawlTask {

    void setLinkFindListener(LinkFindListener listener);

    Collection<WebLink> fetchLinks(String url, CrawlState state);
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): the site-knowledge (LFD)
// configuration a fetcher uses: it maps a page URL to the host URL whose site definition handles it
// (redirect aware). The program's LFD config classes implement it.
package org.telnevo.lib.linkfetcher.fetcher;

public interface CrawlStatusListener {

    /** Host URL of the site definition responsible for url (null when none is known). */
    String getHostUrl(String url);
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): an LFD configuration that can
// record that a redirected base URL belongs to an original host URL.
package org.telnevo.lib.linkfetcher.fetcher;

public interface RedirectRecorder extends CrawlStatusListener {

    void addRedirect(String redirectedBaseUrl, String hostUrl);
}

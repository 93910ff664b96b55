package org.telnevo.app.fetch;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;

/**
 * Several LFD configs used as one: a host lookup is answered by the first merged config that
 * knows the URL, in the order they were merged.
 */
public class MergedLfdConfig extends ExtendedLfdConfig {

    private final List<CrawlStatusListener> configs = new ArrayList<>();

    public void merge(CrawlStatusListener config) {
        configs.add(config);
    }

    @Override
    public String getHostUrl(String url) {
        for (CrawlStatusListener config : configs) {
            String host = config.getHostUrl(url);
            if (host != null) {
                return host;
            }
        }
        return super.getHostUrl(url);
    }
}

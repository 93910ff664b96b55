package org.telnevo.app.objects;

import org.telnevo.app.config.PLFSiteConfig;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.utils.TextUtils;

/**
 * Input of "add batch from a website": the page URL to search, the save folder and the site's
 * fetch config.
 */
public class BatchItem {

    private String url;
    private String saveDirectory;
    private FetchConfig fetchConfig;

    public BatchItem() {
    }

    public BatchItem(String url, String saveDirectory) {
        this.url = url;
        this.saveDirectory = saveDirectory;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSaveDirectory() {
        return saveDirectory;
    }

    public void setSaveDirectory(String saveDirectory) {
        this.saveDirectory = saveDirectory;
    }

    public FetchConfig getFetchConfig() {
        return fetchConfig;
    }

    public void setFetchConfig(FetchConfig fetchConfig) {
        this.fetchConfig = fetchConfig;
    }

    /**
     * Sets the fetch config from its saved JSON form (a PLFSiteConfig); null clears it.
     */
    public void setSiteConfigJson(String json) {
        if (json == null || json.isEmpty()) {
            this.fetchConfig = null;
        } else {
            this.fetchConfig = PLFSiteConfig.convert(TextUtils.fromJson(json, PLFSiteConfig.class));
        }
    }
}

package org.telnevo.app.config;

import java.util.Map;

import org.telnevo.app.dictionary.LinkFetcherDictionary;
import org.telnevo.app.utils.ConfigBean;

/**
 * Saved form of the link fetcher dictionary
 */
@ConfigBean
public class LFDSave {

    /**
     * Null gives null; otherwise the dictionary builds its own saved form.
     */
    public static final LFDSave fromLFD(LinkFetcherDictionary lfd) {
        if (lfd == null) {
            return null;
        }

        return lfd.toLFDSave();
    }

    /**
     * lfds must not be null, since the first field read throws NullPointerException. Both maps are
     * read straight from the fields and handed to the constructor before the remaining settings
     * are copied across.
     */
    public static final LinkFetcherDictionary toLFDictionary(LFDSave lfds) {

        LinkFetcherDictionary lfd = new LinkFetcherDictionary(lfds.lfsCommandsMap, lfds.customLFSCommandsMap);
        lfd.setEnableSiteMatchingViaRegex(lfds.getEnableSiteMatchingViaRegex());
        lfd.setVersion(lfds.getVersion());
        lfd.setBadSites(lfds.getBadSites());
        lfd.setUrlsWithHeavyRateLimitsRegex(lfds.getUrlsWithHeavyRateLimitsRegex());
        return lfd;
    }

    /**
     * Both maps stay null until set, and the getters return the same map objects.
     */
    private Map<String, String> lfsCommandsMap;

    private Map<String, String> customLFSCommandsMap;

    /**
     * Boxed, so an unset value stays null rather than false, and toLFDictionary passes it on
     * unchanged.
     */
    private Boolean enableSiteMatchingViaRegex;

    /**
     * Defaults to 0 when never set.
     */
    private int version;

    private String badSites;

    private String urlsWithHeavyRateLimitsRegex;

    /**
     * @return the lfsCommandsMap
     */
    public Map<String, String> getLfsCommandsMap() {
        return this.lfsCommandsMap;
    }

    /**
     * @param lfsCommandsMap the lfsCommandsMap to set
     */
    public void setLfsCommandsMap(Map<String, String> lfsCommandsMap) {
        this.lfsCommandsMap = lfsCommandsMap;
    }

    /**
     * @return the customLFSCommandsMap
     */
    public Map<String, String> getCustomLFSCommandsMap() {
        return this.customLFSCommandsMap;
    }

    /**
     * @param customLFSCommandsMap the customLFSCommandsMap to set
     */
    public void setCustomLFSCommandsMap(Map<String, String> customLFSCommandsMap) {
        this.customLFSCommandsMap = customLFSCommandsMap;
    }

    /**
     * @return the enableSiteMatchingViaRegex
     */
    public Boolean getEnableSiteMatchingViaRegex() {
        return this.enableSiteMatchingViaRegex;
    }

    /**
     * @param enableSiteMatchingViaRegex the enableSiteMatchingViaRegex to set
     */
    public void setEnableSiteMatchingViaRegex(Boolean enableSiteMatchingViaRegex) {
        this.enableSiteMatchingViaRegex = enableSiteMatchingViaRegex;
    }

    /**
     * @return the version
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * @return the badSites
     */
    public String getBadSites() {
        return this.badSites;
    }

    /**
     * @param badSites the badSites to set
     */
    public void setBadSites(String badSites) {
        this.badSites = badSites;
    }

    /**
     * @return the urlsWithHeavyRateLimitsRegex
     */
    public String getUrlsWithHeavyRateLimitsRegex() {
        return this.urlsWithHeavyRateLimitsRegex;
    }

    /**
     * @param urlsWithHeavyRateLimitsRegex the urlsWithHeavyRateLimitsRegex to set
     */
    public void setUrlsWithHeavyRateLimitsRegex(String urlsWithHeavyRateLimitsRegex) {
        this.urlsWithHeavyRateLimitsRegex = urlsWithHeavyRateLimitsRegex;
    }

}

package org.telnevo.app.dictionary;

import java.util.Map;

import org.telnevo.app.config.LFDSave;

/**
 * The link fetcher dictionary in memory: the link fetch commands per site (built-in and the
 * user's own), whether sites are matched by regular expression, the version, the sites known not
 * to work and the regex of URLs with heavy rate limits. LFDSave is its saved form.
 */
public class LinkFetcherDictionary {

    private final Map<String, String> lfsCommandsMap;
    private final Map<String, String> customLFSCommandsMap;
    private Boolean enableSiteMatchingViaRegex;
    private int version;
    private String badSites;
    private String urlsWithHeavyRateLimitsRegex;

    public LinkFetcherDictionary(Map<String, String> lfsCommandsMap, Map<String, String> customLFSCommandsMap) {
        this.lfsCommandsMap = lfsCommandsMap;
        this.customLFSCommandsMap = customLFSCommandsMap;
    }

    public void setEnableSiteMatchingViaRegex(Boolean enableSiteMatchingViaRegex) {
        this.enableSiteMatchingViaRegex = enableSiteMatchingViaRegex;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setBadSites(String badSites) {
        this.badSites = badSites;
    }

    public void setUrlsWithHeavyRateLimitsRegex(String urlsWithHeavyRateLimitsRegex) {
        this.urlsWithHeavyRateLimitsRegex = urlsWithHeavyRateLimitsRegex;
    }

    public LFDSave toLFDSave() {
        LFDSave save = new LFDSave();
        save.setLfsCommandsMap(lfsCommandsMap);
        save.setCustomLFSCommandsMap(customLFSCommandsMap);
        save.setEnableSiteMatchingViaRegex(enableSiteMatchingViaRegex);
        save.setVersion(version);
        save.setBadSites(badSites);
        save.setUrlsWithHeavyRateLimitsRegex(urlsWithHeavyRateLimitsRegex);
        return save;
    }
}

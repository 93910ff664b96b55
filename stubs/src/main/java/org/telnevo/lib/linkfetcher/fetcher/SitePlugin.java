// Stand-in for the outside library org.telnevo.lib (not served by any registry): describes the site definition
// found for a URL: its site id, its login need and the lowest program version it needs (null: any).
package org.telnevo.lib.linkfetcher.fetcher;

public class SitePlugin {

    private final String siteId;
    private final LoginRequirement loginRequirement;
    private final String requiredVersion;

    public SitePlugin(String siteId, LoginRequirement loginRequirement, String requiredVersion) {
        this.siteId = siteId;
        this.loginRequirement = loginRequirement;
        this.requiredVersion = requiredVersion;
    }

    public String getSiteId() {
        return siteId;
    }

    public LoginRequirement getLoginRequirement() {
        return loginRequirement;
    }

    public String getRequiredVersion() {
        return requiredVersion;
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): source of the fetch
// configurations of the sites defined by PLF code (the @directive header: @id, @site, @pagination).
package org.telnevo.lib.linkfetcher.plf;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PLFProvider {

    private final Map<String, String> codeBySiteId = new ConcurrentHashMap<>();

    /**
     * Registers PLF code whose @directive header names its site.
     *
     * @return the site id, or null when the code does not parse or names no site
     */
    public String addCode(String code) {
        if (!PLFLinkFetcher.isValidCode(code)) {
            return null;
        }
        FetchConfig config = toFetchConfig(PlfWalker.toProgram(code));
        if (config == null) {
            return null;
        }
        codeBySiteId.put(config.getSiteId(), code);
        return config.getSiteId();
    }

    /** A fresh config for the site, or null when no code defines it. */
    public FetchConfig getSiteConfig(String siteId) {
        String code = siteId == null ? null : codeBySiteId.get(siteId);
        return code == null ? null : toFetchConfig(PlfWalker.toProgram(code));
    }

    /** The config a program's header describes, or null when it names no site. */
    static FetchConfig toFetchConfig(PlfWalker.Program program) {
        Map<String, String> properties = program.properties;
        String siteId = properties.get("id");
        String site = properties.get("site");
        if (siteId == null && site != null) {
            siteId = URI.create(site.trim()).getHost();
        }
        if (siteId == null) {
            return null;
        }
        FetchConfig config = new FetchConfig(siteId);
        config.setDisplayName(siteId);
        String mode = properties.get("pagination.mode");
        if (mode != null) {
            for (String word : mode.split("\\s+")) {
                if ("allPages".equalsIgnoreCase(word)) {
                    config.setNextPagesMode(FetchConfigBase.NextPagesMode.ALL_PAGES);
                } else if ("currentPage".equalsIgnoreCase(word)) {
                    config.setNextPagesMode(FetchConfigBase.NextPagesMode.CURRENT_PAGE);
                } else if ("directLinks".equalsIgnoreCase(word)) {
                    config.setNextPagesMode(FetchConfigBase.NextPagesMode.DIRECT_LINKS);
                } else if ("editable".equalsIgnoreCase(word)) {
                    config.setNextPagesModeEditable(true);
                }
            }
        }
        config.setNextPagesFilterRegex(properties.get("pagination.filterRegex"));
        return config;
    }
}

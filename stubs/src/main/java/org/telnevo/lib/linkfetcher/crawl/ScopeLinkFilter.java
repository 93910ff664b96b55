// Stand-in for the outside library org.telnevo.lib (not served by any registry): keeps a crawl on one site
// (SITE_LINKS_ONLY) or off it (EXTERNAL_LINKS_ONLY). The site is given as a URL (its host, "www."
// aside) or, when it has no "://", as a regular expression a site URL contains.
package org.telnevo.lib.linkfetcher.crawl;

import java.util.regex.Pattern;

import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.utils.UrlHostUtils;

public class ScopeLinkFilter implements LinkFilter {

    public enum LinkFilterMode {
        SITE_LINKS_ONLY, EXTERNAL_LINKS_ONLY
    }

    private final String host;
    private final Pattern pattern;
    private final LinkFilterMode mode;

    public ScopeLinkFilter(String site, LinkFilterMode mode) {
        this.mode = mode;
        if (site != null && site.contains("://")) {
            this.host = bareHost(site);
            this.pattern = null;
        } else {
            this.host = null;
            this.pattern = site == null ? null : Pattern.compile(site);
        }
    }

    @Override
    public boolean acceptsUrl(String url) {
        boolean onSite;
        if (host != null) {
            onSite = host.equals(bareHost(url));
        } else {
            onSite = pattern == null || (url != null && pattern.matcher(url).find());
        }
        return mode == LinkFilterMode.SITE_LINKS_ONLY ? onSite : !onSite;
    }

    private static String bareHost(String url) {
        String h = url == null ? null : UrlHostUtils.extractHost(url);
        return h == null ? "" : h.toLowerCase().replaceFirst("^www\\.", "");
    }
}

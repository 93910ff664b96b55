// Stand-in for the outside library org.telnevo.lib (not served by any registry): accepts URLs that start with a
// prefix URL (scheme and letter case of the host aside), or with exclude set only the others; with
// folderPrefix the prefix is cut back to the folder of the given URL.
package org.telnevo.lib.linkfetcher;

public class UrlPrefixFilter implements LinkFilter {

    private final String prefix;
    private final boolean exclude;

    public UrlPrefixFilter(String prefixUrl, boolean exclude, boolean folderPrefix) {
        String p = strip(prefixUrl);
        if (folderPrefix) {
            int q = p.indexOf('?');
            if (q >= 0) {
                p = p.substring(0, q);
            }
            int slash = p.lastIndexOf('/');
            if (slash > p.indexOf('/')) {
                p = p.substring(0, slash + 1);
            } else if (!p.endsWith("/")) {
                p = p + "/";
            }
        }
        this.prefix = p;
        this.exclude = exclude;
    }

    @Override
    public boolean acceptsUrl(String url) {
        if (url == null) {
            return false;
        }
        String u = strip(url);
        boolean match = u.startsWith(prefix) || (u + "/").equals(prefix);
        return match != exclude;
    }

    /** Drops the scheme and lower-cases the host: "https://Host/a" gives "host/a". */
    private static String strip(String url) {
        String u = url.trim();
        int s = u.indexOf("://");
        if (s >= 0) {
            u = u.substring(s + 3);
        }
        int slash = u.indexOf('/');
        return slash < 0 ? u.toLowerCase() + "/" : u.substring(0, slash).toLowerCase() + u.substring(slash);
    }
}

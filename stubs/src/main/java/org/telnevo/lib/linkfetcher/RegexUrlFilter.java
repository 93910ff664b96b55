// Stand-in for the outside library org.telnevo.lib (not served by any registry): accepts URLs by a regular
// expression (find): only the matching ones, or with exclude set only the others.
package org.telnevo.lib.linkfetcher;

import java.util.regex.Pattern;

public class RegexUrlFilter implements LinkFilter {

    private final Pattern pattern;
    private final boolean exclude;

    public RegexUrlFilter(String regex, boolean exclude) {
        this.pattern = Pattern.compile(regex);
        this.exclude = exclude;
    }

    @Override
    public boolean acceptsUrl(String url) {
        return url != null && pattern.matcher(url).find() != exclude;
    }
}

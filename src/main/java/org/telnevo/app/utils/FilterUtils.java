package org.telnevo.app.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.telnevo.app.config.CustomUrlFilter;
import org.telnevo.lib.linkfetcher.LinkFilter;

/**
 * Builds link filters from the user's custom URL filter settings.
 */
public class FilterUtils {

    private FilterUtils() {
    }

    /**
     * Null when no filter or no pattern is set. A URL matches a pattern when it contains it (case
     * ignored) or, in regex mode, when the regex is found in it. In exclusion mode the URLs
     * matching any pattern are rejected, otherwise only those are accepted.
     */
    public static LinkFilter createFilter(CustomUrlFilter urlFilter) {
        if (urlFilter == null) {
            return null;
        }
        final List<String> patterns = new ArrayList<>();
        for (String p : urlFilter.getPatternsList()) {
            if (p != null && !p.trim().isEmpty()) {
                patterns.add(p.trim());
            }
        }
        if (patterns.isEmpty()) {
            return null;
        }

        final boolean exclusion = urlFilter.isExclusionMode();
        final List<Pattern> regexes = new ArrayList<>();
        if (urlFilter.isRegexMode()) {
            for (String p : patterns) {
                try {
                    regexes.add(Pattern.compile(p));
                } catch (PatternSyntaxException e) {
                    // Not a valid regex: match it as plain text, case ignored.
                    regexes.add(Pattern.compile(Pattern.quote(p), Pattern.CASE_INSENSITIVE));
                }
            }
        }

        return new LinkFilter() {
            @Override
            public boolean acceptsUrl(String url) {
                return matchesAny(url) != exclusion;
            }

            private boolean matchesAny(String url) {
                if (url == null) {
                    return false;
                }
                if (!regexes.isEmpty()) {
                    for (Pattern regex : regexes) {
                        if (regex.matcher(url).find()) {
                            return true;
                        }
                    }
                    return false;
                }
                String lower = url.toLowerCase(Locale.ROOT);
                for (String p : patterns) {
                    if (lower.contains(p.toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Adds the filter built from the settings to the list; nothing when none is set.
     */
    public static void applyUrlFilter(CustomUrlFilter urlFilter, List<LinkFilter> filters) {
        LinkFilter filter = createFilter(urlFilter);
        if (filter != null) {
            filters.add(filter);
        }
    }
}

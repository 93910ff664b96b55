// Stand-in for the outside library org.telnevo.lib (not served by any registry): finds URLs in arbitrary text.
package org.telnevo.lib.utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkUtils {

    private static final Pattern ABSOLUTE = Pattern.compile("(?i)\\b(?:https?|ftp)://[^\\s\"'<>()\\[\\]{}\\\\^`|]+");
    /** href/src attribute values, which may be relative, in HTML-like text. */
    private static final Pattern ATTRIBUTE = Pattern.compile("(?i)\\b(?:href|src)\\s*=\\s*[\"']?([^\"'\\s>]+)");

    private LinkUtils() {
    }

    /**
     * Absolute http(s)/ftp URLs in the text, in order of appearance. With a base URL, href/src
     * attribute values are also taken and resolved against it.
     */
    public static Collection<String> extractLinks(String text, String baseUrl) {
        List<String> links = new ArrayList<>();
        Matcher m = ABSOLUTE.matcher(text);
        while (m.find()) {
            links.add(trimTrailingPunctuation(m.group()));
        }
        if (baseUrl != null) {
            Matcher a = ATTRIBUTE.matcher(text);
            while (a.find()) {
                String resolved = resolve(baseUrl, a.group(1).replace("&amp;", "&"));
                if (resolved != null && !links.contains(resolved)) {
                    links.add(resolved);
                }
            }
        }
        return links;
    }

    private static String resolve(String baseUrl, String reference) {
        if (reference.startsWith("#") || reference.regionMatches(true, 0, "javascript:", 0, 11)
                || reference.regionMatches(true, 0, "mailto:", 0, 7) || reference.regionMatches(true, 0, "data:", 0, 5)) {
            return null;
        }
        try {
            String resolved = URI.create(baseUrl.trim()).resolve(reference.replace(" ", "%20")).toString();
            return UrlHostUtils.isValidUrl(resolved) ? resolved : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A sentence's full stop or comma right after a URL is not part of it. */
    private static String trimTrailingPunctuation(String url) {
        int end = url.length();
        while (end > 0 && ".,;:!?".indexOf(url.charAt(end - 1)) >= 0) {
            end--;
        }
        return url.substring(0, end);
    }
}

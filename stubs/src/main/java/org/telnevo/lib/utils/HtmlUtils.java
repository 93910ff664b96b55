// Stand-in for the outside library org.telnevo.lib (not served by any registry): HTML detection and link
// extraction, parsed with jsoup.
package org.telnevo.lib.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HtmlUtils {

    private static final Pattern HTML_TAG = Pattern.compile(
            "(?is)<\\s*(?:!doctype\\s+html|html|head|body|div|span|p|a|img|table|ul|ol|li|br|iframe|video|source|form|script)\\b[^>]*>");
    /** Attributes that carry links when every attribute is scanned. */
    private static final String[] LINK_ATTRIBUTES = {"href", "src", "data-src", "data-original", "poster", "data-url"};

    private HtmlUtils() {
    }

    /** True when the text contains at least one common HTML tag. */
    public static boolean isHtml(String text) {
        return text != null && HTML_TAG.matcher(text).find();
    }

    /**
     * Links of the HTML text. Without includeAllAttributes only anchor hrefs are taken, otherwise
     * every href/src-like attribute of any element too. With resolveRelative and a base URL,
     * relative links are made absolute against it (a &lt;base href&gt; in the page wins). Only
     * links that end up as absolute URLs are returned, each once, in page order.
     */
    public static List<DLink> extractLinks(String html, String baseUrl, boolean resolveRelative, boolean includeAllAttributes) {
        Document doc = Jsoup.parse(html, baseUrl == null ? "" : baseUrl);
        Set<String> urls = new LinkedHashSet<>();
        if (includeAllAttributes) {
            for (Element element : doc.getAllElements()) {
                for (String attribute : LINK_ATTRIBUTES) {
                    addLink(urls, element, attribute, resolveRelative && baseUrl != null);
                }
            }
        } else {
            for (Element anchor : doc.select("a[href]")) {
                addLink(urls, anchor, "href", resolveRelative && baseUrl != null);
            }
        }
        List<DLink> links = new ArrayList<>();
        urls.forEach(url -> links.add(new DLink(url)));
        return links;
    }

    private static void addLink(Set<String> urls, Element element, String attribute, boolean resolve) {
        if (!element.hasAttr(attribute)) {
            return;
        }
        String url = resolve ? element.absUrl(attribute) : element.attr(attribute).trim();
        if (UrlHostUtils.isValidUrl(url)) {
            urls.add(url);
        }
    }
}

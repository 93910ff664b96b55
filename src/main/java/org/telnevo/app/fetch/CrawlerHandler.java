/*
 * Crawls breadth-first from a start page, one level per pass of the depth loop. Each pass reads
 * the pages of the current level through pageLinks, which serves them from the shared CACHE or
 * fetches them with Jsoup. New addresses go into found, and those on the start page's host are
 * queued for the next level. visited keeps a page linked from several places from being read
 * twice, and a stopped CrawlState ends the crawl with the links found so far.
 */
package org.telnevo.app.fetch;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandler;

/**
 * Custom handler "wf_crawler": crawls a page and the pages of the same host it links to, down to
 * the 'depth' option (default 1, the start page only), and returns every link found. The links of
 * each page read are cached until the app cache is cleared.
 */
public class CrawlerHandler implements CustomHandler {

    private static final Logger LOGGER = Logger.getLogger(CrawlerHandler.class.getName());

    private static final Map<String, List<String>> CACHE = new ConcurrentHashMap<>();

    public static Map<String, List<String>> getCache() {
        return CACHE;
    }

    @Override
    public Collection<WebLink> fetch(String url, Map<String, String> options, CrawlState state, LinkFindListener listener) {
        int depth = 1;
        if (options != null && options.get("depth") != null) {
            // A value of 0 or less becomes 1, and text that is not a number throws
            // NumberFormatException. With depth 2, the start page and the same-host pages it links
            // to are read; the links queued from those pages are never read.
            depth = Math.max(1, Integer.parseInt(options.get("depth").trim()));
        }
        // A URL without a host gives null here, and then no page but the start page is followed.
        String host = URI.create(url).getHost();

        Set<String> found = new LinkedHashSet<>();
        Set<String> visited = new LinkedHashSet<>();
        List<String> level = new ArrayList<>();
        level.add(url);
        for (int d = 1; d <= depth && !level.isEmpty(); d++) {
            List<String> next = new ArrayList<>();
            for (String page : level) {
                if (state != null && state.isStopped()) {
                    return toLinks(found, url);
                }
                if (!visited.add(page)) {
                    continue;
                }
                if (listener != null) {
                    listener.onStatus(page);
                }
                for (String link : pageLinks(page)) {
                    // The listener hears each address once, with the page it was first seen on,
                    // while the returned links all carry the start page as referring page.
                    if (found.add(link) && listener != null) {
                        WebLink webLink = new WebLink(link);
                        webLink.setReferringPage(page);
                        listener.onLinkFound(webLink);
                    }
                    if (host != null && host.equalsIgnoreCase(hostOf(link))) {
                        next.add(link);
                    }
                }
            }
            level = next;
        }
        return toLinks(found, url);
    }

    /**
     * The absolute http(s) links of the page, without fragments; empty when it cannot be read.
     */
    private static List<String> pageLinks(String page) {
        // When reading fails, the mapping function returns null, so nothing is cached and the page
        // is fetched again on the next call.
        List<String> cached = CACHE.computeIfAbsent(page, p -> {
            List<String> links = new ArrayList<>();
            try {
                for (Element a : Jsoup.connect(p).get().select("a[href]")) {
                    String href = a.absUrl("href");
                    // Cutting the fragment makes "page#top" and "page" one link.
                    int hash = href.indexOf('#');
                    if (hash >= 0) {
                        href = href.substring(0, hash);
                    }
                    // This drops mailto: and javascript: links, and the empty string absUrl gives
                    // for an href it cannot resolve.
                    if (href.startsWith("http://") || href.startsWith("https://")) {
                        links.add(href);
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.log(Level.WARNING, "Could not read " + p, e);
                return null;
            }
            return links;
        });
        return cached != null ? cached : new ArrayList<>();
    }

    private static String hostOf(String link) {
        try {
            // A malformed address gives null, so it is still reported as found but never followed.
            return URI.create(link).getHost();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<WebLink> toLinks(Collection<String> addresses, String referringPage) {
        List<WebLink> links = new ArrayList<>();
        for (String address : addresses) {
            WebLink link = new WebLink(address);
            link.setReferringPage(referringPage);
            links.add(link);
        }
        return links;
    }
}

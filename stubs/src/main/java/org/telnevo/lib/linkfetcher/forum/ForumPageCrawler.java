// Stand-in for the outside library org.telnevo.lib (not served by any registry): finds the pages of a forum
// thread. On each page the next-page links are the links inside the elements the CSS selectors
// pick (or, with useRegex or no selectors, all links of the page), kept when every URL filter accepts them and
// they stay on the thread's host; the pages found are visited in turn for more, up to MAX_PAGES.
package org.telnevo.lib.linkfetcher.forum;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.telnevo.lib.linkfetcher.LinkFetchWrapperException;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.fetch.PageLinks;
import org.telnevo.lib.linkfetcher.fetch.PageLoader;
import org.telnevo.lib.utils.UrlHostUtils;

public class ForumPageCrawler {

    private static final int MAX_PAGES = 500;

    private final List<LinkFilter> urlFilters = new ArrayList<>();
    private List<String> nextPagesCssSelectors = new ArrayList<>(Arrays.asList(
            ".pagination", ".pagenav", ".pageNav", ".pages", ".pager", "nav[aria-label*=pag]",
            "a[rel=next]"));
    private boolean useRegex;

    public List<LinkFilter> getUrlFilters() {
        return urlFilters;
    }

    public void setNextPagesCssSelectors(List<String> selectors) {
        this.nextPagesCssSelectors = new ArrayList<>(selectors);
    }

    public void setUseRegex(boolean useRegex) {
        this.useRegex = useRegex;
    }

    /**
     * The other pages of the thread that starts at startUrl (not startUrl itself). A start page that
     * cannot be loaded is a LinkFetchWrapperException (its cause carries the HTTP status).
     */
    public Set<String> findNextPages(String startUrl) {
        String host = UrlHostUtils.extractHost(startUrl);
        Set<String> pages = new LinkedHashSet<>();
        Set<String> visited = new LinkedHashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        queue.add(startUrl);
        visited.add(startUrl);
        // a cancelled search interrupts its thread: no more pages are walked then
        while (!queue.isEmpty() && pages.size() < MAX_PAGES && !Thread.currentThread().isInterrupted()) {
            String pageUrl = queue.poll();
            Document doc;
            try {
                doc = PageLoader.load(pageUrl, null, false).getDocument();
            } catch (IOException e) {
                if (pageUrl.equals(startUrl)) {
                    throw new LinkFetchWrapperException(e);
                }
                continue;
            }
            for (String link : candidates(doc)) {
                if (host != null && !host.equals(UrlHostUtils.extractHost(link))) {
                    continue;
                }
                if (!accepted(link) || !visited.add(link)) {
                    continue;
                }
                pages.add(link);
                queue.add(link);
            }
        }
        return pages;
    }

    private List<String> candidates(Document doc) {
        if (useRegex || nextPagesCssSelectors.isEmpty()) {
            return PageLinks.anchors(doc);
        }
        Set<String> links = new LinkedHashSet<>();
        for (String selector : nextPagesCssSelectors) {
            for (Element e : doc.select(selector)) {
                if (e.normalName().equals("a")) {
                    String u = PageLinks.clean(e.absUrl("href"));
                    if (u != null) {
                        links.add(u);
                    }
                }
                links.addAll(PageLinks.anchors(e));
            }
        }
        return new ArrayList<>(links);
    }

    private boolean accepted(String url) {
        WebLink link = new WebLink(url);
        for (LinkFilter f : urlFilters) {
            if (!f.acceptsLink(link)) {
                return false;
            }
        }
        return true;
    }
}

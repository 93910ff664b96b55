// Stand-in for the outside library org.telnevo.lib (not served by any registry): the built-in "infinite_scroll"
// handler: opens a page in the browser handler and scrolls it, collecting the links and images the
// page adds, until scrolling brings nothing new (maxNumOfConsecutiveSameResults times, after
// minNumOfScrolls), maxNumOfScrolls is reached or the max-pages supplier's count of scrolls is
// reached. With searchMode "*mapping" each link's address is "<element type>|<url>".
package org.telnevo.lib.linkfetcher.customhandlers.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.BrowserHandler;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandler;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.linkfetcher.customhandlers.HandlerWrapperException;
import org.telnevo.lib.linkfetcher.fetch.ListenerHub;

public class InfiniteScrollHandler implements CustomHandler {

    public static final String END_OF_SCROLL = "*ENDED_CURRENT_SCROLL*";

    private volatile Supplier<Integer> maxPagesSupplier;
    private volatile BrowserHandler.Session session;

    public void setMaxPagesSupplier(Supplier<Integer> maxPagesSupplier) {
        this.maxPagesSupplier = maxPagesSupplier;
    }

    @Override
    public void reset() {
        BrowserHandler.Session s = session;
        if (s != null) {
            s.close();
        }
    }

    @Override
    public Collection<WebLink> fetch(String url, Map<String, String> options, CrawlState state,
            LinkFindListener listener) {
        CustomHandlerRegistry registry = CustomHandlerRegistry.getInstance();
        registry.setCurrentHandler(this);
        ListenerHub hub = new ListenerHub();
        hub.add(listener);
        boolean mapping = "*mapping".equals(option(options, "searchMode", ""));
        boolean pageDown = "pagedown_key".equals(option(options, "scrollMethod", "end_key"));
        int maxSame = intOption(options, "maxNumOfConsecutiveSameResults", 3);
        int maxScrolls = intOption(options, "maxNumOfScrolls", 100);
        int minScrolls = intOption(options, "minNumOfScrolls", 2);
        Supplier<Integer> pages = maxPagesSupplier;
        Integer maxPages = pages == null ? null : pages.get();
        if (maxPages != null && maxPages > 0) {
            maxScrolls = Math.min(maxScrolls, maxPages);
        }

        Set<String> seen = new LinkedHashSet<>();
        List<WebLink> results = new ArrayList<>();
        try {
            hub.status("Opening " + url);
            session = registry.getBrowserHandler().open(url);
            collect(mapping, seen, results, hub);
            int same = 0;
            for (int i = 1; i <= maxScrolls && (state == null || !state.isStopped()); i++) {
                session.scroll(pageDown);
                int added = collect(mapping, seen, results, hub);
                hub.scroll(END_OF_SCROLL);
                same = added == 0 ? same + 1 : 0;
                if (i >= minScrolls && same >= maxSame) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new HandlerWrapperException("Scrolling " + url + " failed", e);
        } finally {
            reset();
            session = null;
        }
        return results;
    }

    /** Reports the page's elements not seen before; returns how many there were. */
    private int collect(boolean mapping, Set<String> seen, List<WebLink> results, ListenerHub hub)
            throws IOException {
        Document doc = Jsoup.parse(session.getHtml(), session.getLocation());
        int added = 0;
        for (Element e : doc.select("a[href], img[src], img[data-src], video[src], source[src]")) {
            String attr = e.hasAttr("href") ? "href" : e.hasAttr("src") ? "src" : "data-src";
            String url = e.absUrl(attr);
            if (url.isEmpty() || !url.startsWith("http")) {
                continue;
            }
            String type = e.normalName();
            String address = mapping ? type + "|" + url : url;
            if (seen.add(address)) {
                WebLink link = new WebLink(address);
                results.add(link);
                hub.found(link);
                added++;
            }
        }
        return added;
    }

    private static String option(Map<String, String> options, String key, String def) {
        String v = options == null ? null : options.get(key);
        return v == null ? def : v;
    }

    private static int intOption(Map<String, String> options, String key, int def) {
        try {
            return Integer.parseInt(option(options, key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}

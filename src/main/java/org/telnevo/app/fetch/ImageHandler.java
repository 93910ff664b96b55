/*
 * Lists the images of one page. fetch serves the list from CACHE or has readImages load the page
 * once, then wraps each address as a WebLink that names the page as its referrer and reports it to
 * the listener. A page that cannot be read throws LinkFetchFailureException and leaves nothing in
 * the cache, so the next call tries again.
 */
package org.telnevo.app.fetch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.LinkFetchFailureException;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandler;

/**
 * Custom handler "wf_image": returns the images of a page, that is the sources of its img
 * elements and the links to image files. The images of each page read are cached until the app
 * cache is cleared.
 */
public class ImageHandler implements CustomHandler {

    private static final Map<String, List<String>> CACHE = new ConcurrentHashMap<>();

    public static Map<String, List<String>> getCache() {
        return CACHE;
    }

    @Override
    public Collection<WebLink> fetch(String url, Map<String, String> options, CrawlState state, LinkFindListener listener) {
        List<String> images = CACHE.get(url);
        if (images == null) {
            images = readImages(url);
            CACHE.put(url, images);
        }
        List<WebLink> links = new ArrayList<>();
        for (String image : images) {
            // The full list is already cached, so a stop only shortens what this call returns.
            if (state != null && state.isStopped()) {
                break;
            }
            WebLink link = new WebLink(image);
            link.setReferringPage(url);
            links.add(link);
            if (listener != null) {
                listener.onLinkFound(link);
            }
        }
        return links;
    }

    private static List<String> readImages(String url) {
        Document doc;
        try {
            doc = Jsoup.connect(url).get();
        } catch (IOException e) {
            throw new LinkFetchFailureException(e);
        }
        // Keeps document order, img sources before linked files, and an image that is both shown
        // and linked only once.
        Set<String> images = new LinkedHashSet<>();
        for (Element img : doc.select("img[src]")) {
            images.add(img.absUrl("src"));
        }
        for (Element a : doc.select("a[href]")) {
            String href = a.absUrl("href");
            if (href.toLowerCase().replaceFirst("[?#].*$", "").matches(".*\\.(jpe?g|png|gif|bmp|webp|tiff?|svg|avif|heic)$")) {
                images.add(href);
            }
        }
        // absUrl gives "" for a src it cannot resolve, and removing it keeps empty links out.
        images.remove("");
        return new ArrayList<>(images);
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): the links of a parsed page by
// kind (anchors, images, audio/video), as absolute http(s) URLs without fragments, in page order.
package org.telnevo.lib.linkfetcher.fetch;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class PageLinks {

    private static final Pattern IMAGE = Pattern.compile(
            "(?i)\\.(jpe?g|png|gif|webp|bmp|tiff?|svg|avif|heic)($|[?#])");
    private static final Pattern VIDEO = Pattern.compile(
            "(?i)\\.(mp4|webm|mkv|avi|mov|flv|wmv|m4v|3gp|ts|m3u8|mpe?g)($|[?#])");
    private static final Pattern AUDIO = Pattern.compile(
            "(?i)\\.(mp3|m4a|aac|ogg|oga|opus|wav|flac|wma)($|[?#])");

    private PageLinks() {
    }

    public static boolean isImageUrl(String url) {
        return url != null && IMAGE.matcher(url).find();
    }

    public static boolean isMediaUrl(String url) {
        return url != null && (VIDEO.matcher(url).find() || AUDIO.matcher(url).find());
    }

    /** Targets of a[href]. */
    public static List<String> anchors(Element root) {
        Set<String> urls = new LinkedHashSet<>();
        for (Element a : root.select("a[href]")) {
            add(urls, a.absUrl("href"));
        }
        return new ArrayList<>(urls);
    }

    /** Images: the largest srcset entry, else src, else a lazy-loading data-src. */
    public static List<String> images(Element root) {
        Set<String> urls = new LinkedHashSet<>();
        for (Element img : root.select("img")) {
            add(urls, imageUrl(img));
        }
        return new ArrayList<>(urls);
    }

    /** The URL of one img element (see images), "" when it has none. */
    public static String imageUrl(Element img) {
        String best = largestFromSrcset(img);
        if (best.isEmpty()) {
            best = img.absUrl("src");
        }
        if (best.isEmpty() || best.startsWith("data:")) {
            for (String attr : new String[]{"data-src", "data-original", "data-lazy-src"}) {
                if (img.hasAttr(attr)) {
                    best = img.absUrl(attr);
                    break;
                }
            }
        }
        return best;
    }

    /** Sources of video, audio and source elements and their posters. */
    public static List<String> media(Element root) {
        Set<String> urls = new LinkedHashSet<>();
        for (Element e : root.select("video[src], audio[src], source[src], embed[src]")) {
            add(urls, e.absUrl("src"));
        }
        return new ArrayList<>(urls);
    }

    /** Anchors, images and media of the page together, each once. */
    public static List<String> all(Document doc) {
        Set<String> urls = new LinkedHashSet<>(anchors(doc));
        urls.addAll(images(doc));
        urls.addAll(media(doc));
        return new ArrayList<>(urls);
    }

    private static String largestFromSrcset(Element img) {
        String srcset = img.attr("srcset");
        if (srcset.isEmpty()) {
            return "";
        }
        String best = "";
        double bestSize = -1;
        for (String entry : srcset.split(",\\s+")) {
            String[] parts = entry.trim().split("\\s+");
            if (parts.length == 0 || parts[0].isEmpty()) {
                continue;
            }
            double size = 1;
            if (parts.length > 1) {
                try {
                    size = Double.parseDouble(parts[1].replaceAll("[^0-9.]", ""));
                } catch (NumberFormatException e) {
                    size = 1;
                }
            }
            if (size > bestSize) {
                bestSize = size;
                best = parts[0];
            }
        }
        return best.isEmpty() ? "" : resolve(img, best);
    }

    private static String resolve(Element e, String relative) {
        try {
            return new java.net.URL(new java.net.URL(e.baseUri()), relative).toExternalForm();
        } catch (Exception ex) {
            return relative;
        }
    }

    private static void add(Set<String> urls, String url) {
        String u = clean(url);
        if (u != null) {
            urls.add(u);
        }
    }

    /** Drops the fragment; null unless an http(s) URL. */
    public static String clean(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int hash = url.indexOf('#');
        String u = hash >= 0 ? url.substring(0, hash) : url;
        String lower = u.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://") ? u : null;
    }
}

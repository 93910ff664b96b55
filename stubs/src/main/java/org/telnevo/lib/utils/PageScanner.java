// Stand-in for the outside library org.telnevo.lib (not served by any registry): fetches a page (over HTTP
// with java.net, parsed by jsoup, or rendered by a JavaFX WebEngine when it needs JavaScript) and lists its links and images.
package org.telnevo.lib.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.util.Duration;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.telnevo.lib.http.UserAgentProvider;
import org.telnevo.lib.linkfetcher.fetch.PageLoader;

public class PageScanner {

    /** Time given to a page's scripts after it has loaded, before its DOM is read. */
    private static final Duration SCRIPT_SETTLE_TIME = Duration.seconds(2);
    private static final long RENDER_TIMEOUT_SECONDS = 90;

    private PageScanner() {
    }

    /**
     * Anchors (type "a", from href) and/or images (type "img", from src) of the page, as absolute
     * URLs in page order.
     */
    public static List<PageElement> scanElements(String url, boolean javascript, boolean includeLinks, boolean includeImages) {
        Document doc = load(url, javascript);
        List<PageElement> elements = new ArrayList<>();
        for (Element element : doc.select("a[href], img[src], img[data-src]")) {
            String tag = element.normalName();
            if (tag.equals("a") && includeLinks) {
                addElement(elements, element.absUrl("href"), tag);
            } else if (tag.equals("img") && includeImages) {
                addElement(elements, element.absUrl(element.hasAttr("src") ? "src" : "data-src"), tag);
            }
        }
        return elements;
    }

    /** Every absolute URL found in an href or src attribute of the page, each once. */
    public static List<String> scanUrls(String url, boolean javascript) {
        Document doc = load(url, javascript);
        Set<String> urls = new LinkedHashSet<>();
        for (Element element : doc.select("[href], [src]")) {
            for (String attribute : new String[]{"href", "src"}) {
                String value = element.absUrl(attribute);
                if (UrlHostUtils.isValidUrl(value)) {
                    urls.add(value);
                }
            }
        }
        return new ArrayList<>(urls);
    }

    private static void addElement(List<PageElement> elements, String url, String type) {
        if (UrlHostUtils.isValidUrl(url)) {
            elements.add(new PageElement(url, type));
        }
    }

    private static Document load(String url, boolean javascript) {
        String key = (javascript ? "js:" : "") + url;
        boolean useCache = LibProperties.isEnabled(LibProperties.CACHE_HTTP_DOCUMENTS);
        Document doc = useCache ? LibrarySetup.DOCUMENT_CACHE.get(key) : null;
        if (doc == null) {
            doc = javascript ? render(url) : fetch(url);
            if (useCache) {
                LibrarySetup.DOCUMENT_CACHE.put(key, doc);
            }
        }
        return doc;
    }

    /** Over java.net, so the program's cookies (e.g. of a login in its browser), proxy and authenticator apply. */
    private static Document fetch(String url) {
        try {
            return PageLoader.load(url, null, false).getDocument();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Loads the page in an off-screen WebEngine on the FX thread, lets its scripts run, and
     * parses the resulting DOM. Must not be called on the FX thread.
     */
    private static Document render(String url) {
        CompletableFuture<Document> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            WebEngine engine = new WebEngine();
            engine.setUserAgent(UserAgentProvider.getUserAgent());
            engine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
                if (state == Worker.State.SUCCEEDED) {
                    PauseTransition settle = new PauseTransition(SCRIPT_SETTLE_TIME);
                    settle.setOnFinished(e -> {
                        Object html = engine.executeScript("document.documentElement.outerHTML");
                        result.complete(Jsoup.parse(String.valueOf(html), engine.getLocation()));
                    });
                    settle.play();
                } else if (state == Worker.State.FAILED || state == Worker.State.CANCELLED) {
                    result.completeExceptionally(new IOException("Could not load page " + url, engine.getLoadWorker().getException()));
                }
            });
            // Holding the engine here keeps it alive while the caller waits; it is emptied afterwards.
            result.whenComplete((doc, error) -> Platform.runLater(() -> engine.load(null)));
            engine.load(url);
        });
        try {
            return result.get(RENDER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw new UncheckedIOException(e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause()));
        } catch (TimeoutException e) {
            result.completeExceptionally(e);
            throw new UncheckedIOException(new IOException("Timed out loading page " + url, e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new UncheckedIOException(new IOException("Interrupted loading page " + url, e));
        }
    }
}

/*
 * Drives the main window's crawler box against a small site served by LocalServer. Each test opens
 * the box through the wizard in CRAWL mode, applies a CrawlerConfig, runs the search and compares
 * the paths found; it then confirms, which adds a batch, or cancels. The third test sets the app's
 * inter-crawl delay and puts it back to 0 in finally.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.telnevo.app.FxTestSupport.awaitFx;
import static org.telnevo.app.ui.CrawlerUiSupport.*;
import static org.telnevo.app.ui.DialogDriver.*;
import static org.telnevo.app.ui.MainWindowSupport.*;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.CrawlerConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.BatchAddWizardBox.FetchMode;

class BatchAddForCrawlerBoxTest {

    /** A site on 127.0.0.1 whose pages link each other, and a page of another host ("localhost"). */
    private static LocalServer site() throws Exception {
        LocalServer s = new LocalServer();
        // Swapping the host for "localhost" reaches the same server under another host name, so
        // scope rules treat this page as a different site.
        String other = s.url("/ext/page.html").replace("127.0.0.1", "localhost");
        s.page("/site/index.html", "<a href='page2.html'>2</a><a href='blog/post.html'>post</a>"
                + "<img src='img/a.jpg'><a href='" + other + "'>elsewhere</a>");
        s.page("/site/page2.html", "<a href='index.html'>home</a><a href='docs/c.pdf'>pdf</a><a href='page3.html'>3</a>");
        s.page("/site/page3.html", "<img src='img/g.jpg'>");
        // The post's image uses ../ and its home link is root-relative, so both kinds of link
        // resolution are exercised.
        s.page("/site/blog/post.html", "<img src='../img/b.jpg'><a href='/site/index.html'>home</a>");
        s.page("/ext/page.html", "<img src='f.jpg'>");
        for (String f : List.of("/site/img/a.jpg", "/site/img/b.jpg", "/site/img/g.jpg", "/ext/f.jpg")) {
            s.put(f, "image/jpeg", new byte[10]);
        }
        s.put("/site/docs/c.pdf", "application/pdf", new byte[10]);
        return s;
    }

    private static CrawlerConfig images(String scope, int depth) {
        CrawlerConfig config = new CrawlerConfig();
        config.setImagesRequired(true);
        config.setCrawlDomainFilterMode(scope);
        config.setMaxCrawlDepth(depth);
        return config;
    }

    /** The crawler follows the site's pages (not another host's) and adds the images found. */
    @Test
    void crawlsSiteWithinScope() throws Exception {
        WFMainUI ui = mainUi();
        try (LocalServer s = site()) {
            int before = fx(() -> ui.getBatches().size());
            BatchAddForCrawlerBox box = open(FetchMode.CRAWL, s.url("/site/index.html"), ui::getCrawlerBatchBox);
            CrawlerConfig config = images(CrawlerConfig.SITE_LINKS_ONLY, 2);
            // With site scope and depth 2, the chain index to page2 to page3 is reached, which
            // yields a.jpg, b.jpg from the post, and g.jpg. c.pdf is left out because only images
            // are required, and f.jpg because it is on another host.
            assertEquals(Set.of("/site/img/a.jpg", "/site/img/b.jpg", "/site/img/g.jpg"), search(box, () -> box.applyItem(config)));
            // The other host's page is never even requested, not merely dropped from the results.
            assertTrue(s.requests.stream().noneMatch(r -> r.contains("/ext/page.html")));

            fx(box.confirmButton::fire);
            awaitFx("batch", 20, () -> !box.isShowing() && ui.getBatches().size() == before + 1);
            assertEquals(3, fx(() -> ui.getBatches().get(before).getItems().size()));
        }
    }

    /** Crawl depth, a custom result filter, leaving the site, and a bad regex refusing the search. */
    @Test
    void depthFiltersAndRefusedRegex() throws Exception {
        WFMainUI ui = mainUi();
        try (LocalServer s = site()) {
            BatchAddForCrawlerBox box = open(FetchMode.CRAWL, s.url("/site/index.html"), ui::getCrawlerBatchBox);
            // ALL_LINKS with depth 1 reads page2, the post and the external page but not page3, so
            // g.jpg is absent. Documents add c.pdf, the external page adds f.jpg, and the result
            // filter built from "b.jpg" removes b.jpg.
            CrawlerConfig shallow = images(CrawlerConfig.ALL_LINKS, 1);
            shallow.setDocumentsRequired(true);
            shallow.setResultUrlFilter(filter(true, false, "b.jpg"));
            assertEquals(Set.of("/site/img/a.jpg", "/site/docs/c.pdf", "/ext/f.jpg"), search(box, () -> box.applyItem(shallow)));

            CrawlerConfig badRegex = new CrawlerConfig();
            // "([" is not a valid regex, so the search is refused with a dialog and no search task
            // starts.
            badRegex.setCrawlUrlFilter(filter(false, true, "(["));
            fx(() -> box.applyItem(badRegex));
            // The button is pressed through pressLater so that the dialog it shows can then be
            // dismissed by its title.
            pressLater(box.searchButton);
            dismiss("Invalid input detected");
            assertNull(fx(() -> box.currentSearchTask));
            fx(box.cancelButton::fire);
        }
    }

    /** The delay between requests, Stop ending the crawl, and a crawl handed over to a new batch on confirm. */
    @Test
    void delayStopAndTakeover() throws Exception {
        WFMainUI ui = mainUi();
        // With a delay of 1, the first page request comes at least 900 ms after the search starts,
        // as asserted below.
        TelneVoApp.getAppConfig().setInterCrawlDelay(1);
        try (LocalServer s = site()) {
            int before = fx(() -> ui.getBatches().size());
            BatchAddForCrawlerBox box = open(FetchMode.CRAWL, s.url("/site/index.html"), ui::getCrawlerBatchBox);
            long start = System.currentTimeMillis();
            fx(() -> {
                box.applyItem(images(CrawlerConfig.SITE_LINKS_ONLY, 10));
                box.searchButton.fire();
            });
            // The single request is the index page.
            awaitFx("first page", 20, () -> s.requests.size() == 1);
            assertTrue(System.currentTimeMillis() - start >= 900, "waits the delay before a page");
            // Stop is pressed and the request count read in one FX call, so the count matches the
            // moment of stopping.
            int atStop = fx(() -> {
                box.stopButton.fire();
                return s.requests.size();
            });
            assertEquals("The link search was canceled by you.", fx(box.statusLabel::getText));
            // Waiting 1.5 s is longer than the delay, so a crawl still going would have requested
            // another page by then.
            Thread.sleep(1500);
            assertEquals(atStop, s.requests.size(), "no new pages after stop");

            fx(box.searchButton::fire);
            awaitFx("running", 20, box::isSearchRunning);
            // Confirming while the search runs asks "Search still in progress"; answering Yes
            // hands the running crawl to the new batch.
            pressLater(box.confirmButton);
            fx(button(window("Search still in progress"), "Yes")::fire);
            awaitFx("batch", 20, () -> !box.isShowing() && ui.getBatches().size() == before + 1);
            WFDownloadBatch batch = fx(() -> ui.getBatches().get(before));
            // The batch starts empty, gains its three images as the handed-over crawl finds them,
            // and then downloads them.
            assertEquals(0, batch.getItems().size());
            awaitFx("links after the crawl", 20, () -> batch.getItems().size() == 3);
            awaitFx("downloaded", 20, () -> batch.getDownloader().isCompleted());
        } finally {
            TelneVoApp.getAppConfig().setInterCrawlDelay(0);
        }
    }
}

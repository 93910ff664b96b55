/*
 * Drives the main window's forum box against a three-page thread. The next-pages editor's CSS
 * selector or regex decides which pages besides the opened one are scanned. advanced opens the
 * editor and fills it in, and testSettings also runs the editor's test and accepts the settings,
 * which the box keeps for its next search. The second test also covers a refused regex and a
 * thread that returns 404.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.telnevo.app.FxTestSupport.awaitFx;
import static org.telnevo.app.ui.CrawlerUiSupport.*;
import static org.telnevo.app.ui.DialogDriver.*;
import static org.telnevo.app.ui.MainWindowSupport.*;

import java.util.Set;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.telnevo.app.LocalServer;
import org.telnevo.app.config.ForumCrawlerConfig;
import org.telnevo.app.ui.BatchAddWizardBox.FetchMode;
import org.telnevo.lib.linkfetcher.WebLink;

class BatchAddForForumsBoxTest {

    /** A three-page thread: each page has a post image (page 1 also an attachment) and a ".thread-nav" pager. */
    private static LocalServer thread() throws Exception {
        LocalServer s = new LocalServer();
        // The pager links all three pages, including the one being shown; its relative hrefs
        // resolve under /t/.
        String nav = "<div class='thread-nav'><a href='page-1'>1</a><a href='page-2'>2</a><a href='page-3'>3</a></div>";
        for (int p = 1; p <= 3; p++) {
            s.page("/t/page-" + p, "<div class='post'><img src='/media/p" + p + ".jpg'>"
                    + (p == 1 ? "<a href='/attach/file1.pdf'>file</a>" : "") + "</div><a href='/t/other'>other thread</a>" + nav);
            s.put("/media/p" + p + ".jpg", "image/jpeg", new byte[10]);
        }
        s.page("/t/other", "<img src='/media/other.jpg'>");
        s.put("/attach/file1.pdf", "application/pdf", new byte[10]);
        return s;
    }

    /**
     * With currentPageOnly true, only the opened page is scanned.
     */
    private static ForumCrawlerConfig media(boolean currentPageOnly) {
        ForumCrawlerConfig config = new ForumCrawlerConfig();
        config.setImagesRequired(true);
        config.setDocumentsRequired(true);
        config.setScanOnlyCurrentPage(currentPageOnly);
        return config;
    }

    /** Opens the next-pages editor and types the selector and regex; the editor. */
    private static ForumCrawlerAdvancedBox advanced(BatchAddForForumsBox box, String css, String regex) throws Exception {
        // The button is found on the FX thread and pressed through pressLater, and the editor
        // window it opens is then found by its title.
        pressLater(fx(() -> button(box, "Next pages...")));
        ForumCrawlerAdvancedBox advanced = (ForumCrawlerAdvancedBox) window("Next pages of the thread");
        return fx(() -> {
            advanced.cssSelectorField.setText(css);
            advanced.regexField.setText(regex);
            return advanced;
        });
    }

    /** Runs "Test Settings" with the selector and regex, confirms them, and returns the pages the test showed. */
    private static Set<String> testSettings(BatchAddForForumsBox box, String css, String regex) throws Exception {
        ForumCrawlerAdvancedBox advanced = advanced(box, css, regex);
        pressLater(advanced.testButton);
        Stage results = window("Next-Pages found test");
        // The rows of the results table are WebLinks, and paths reduces their addresses to paths
        // for comparison.
        Set<String> shown = fx(() -> paths(((TableView<?>) results.getScene().lookup(".table-view")).getItems().stream()
                .map(o -> ((WebLink) o).getAddress())));
        fx(() -> {
            // The results window is closed before accepting; accepting keeps the selector and
            // regex for the next search.
            results.close();
            advanced.acceptButton.fire();
        });
        return shown;
    }

    /** Test Settings shows the thread's pages, and the box collects the media of all three into a batch. */
    @Test
    void collectsMediaOfAllPages() throws Exception {
        WFMainUI ui = mainUi();
        try (LocalServer s = thread()) {
            int before = fx(() -> ui.getBatches().size());
            BatchAddForForumsBox box = open(FetchMode.FORUM, s.url("/t/page-1"), ui::getForumsBatchBox);
            fx(() -> box.applyItem(media(false)));

            // The test shows page-2 and page-3 but not page-1, the opened page, even though the
            // pager links to it.
            assertEquals(Set.of("/t/page-2", "/t/page-3"), testSettings(box, ".thread-nav", null));
            // The empty action means the search runs with the config and next-page settings
            // already applied.
            assertEquals(Set.of("/media/p1.jpg", "/media/p2.jpg", "/media/p3.jpg", "/attach/file1.pdf"), search(box, () -> { }));

            fx(box.confirmButton::fire);
            awaitFx("batch", 20, () -> !box.isShowing() && ui.getBatches().size() == before + 1);
            assertEquals(4, fx(() -> ui.getBatches().get(before).getItems().size()));
        }
    }

    /** Current page only, next pages by regex, a refused regex, and a missing thread. */
    @Test
    void nextPageRulesAndErrors() throws Exception {
        WFMainUI ui = mainUi();
        try (LocalServer s = thread()) {
            BatchAddForForumsBox box = open(FetchMode.FORUM, s.url("/t/page-1"), ui::getForumsBatchBox);
            // Current page only gives page 1's image and attachment, and nothing from pages 2 or
            // 3.
            assertEquals(Set.of("/media/p1.jpg", "/attach/file1.pdf"), search(box, () -> box.applyItem(media(true))));

            fx(() -> box.applyItem(media(false)));
            // With no selector, the regex "page-3$" matches only page 3's address.
            assertEquals(Set.of("/t/page-3"), testSettings(box, null, "page-3$"));
            // p2.jpg is missing because only page 3 is added to the opened page.
            assertEquals(Set.of("/media/p1.jpg", "/media/p3.jpg", "/attach/file1.pdf"), search(box, () -> { }));

            // Accepting an invalid regex shows "Invalid input detected", and the editor stays open
            // until it is cancelled.
            ForumCrawlerAdvancedBox advanced = advanced(box, null, "([");
            pressLater(advanced.acceptButton);
            dismiss("Invalid input detected");
            fx(() -> {
                advanced.cancelButton.fire();
                box.addressField.setText(s.url("/t/missing"));
                box.searchButton.fire();
            });
            awaitFx("failed search", 20, () -> box.currentSearchTask == null);
            // The missing thread ends the search with a status that mentions the 404.
            assertTrue(fx(box.statusLabel::getText).contains("404"));
            fx(box.cancelButton::fire);
        }
    }
}

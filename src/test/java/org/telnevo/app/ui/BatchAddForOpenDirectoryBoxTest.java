/*
 * Drives the open-directory batch-add box against a local HTTP server whose three nested folder
 * listings look like server-made index pages. tree() builds the listings and files, images(depth)
 * builds a crawler setting that wants images up to a folder depth, and search(...) from the shared
 * UI helpers runs a search after its setup step and returns the found paths. The first test puts
 * basic auth on every path, logs in through the password window, narrows results with the file
 * size filter and checks the batch keeps the server's folders. The second varies depth, fast mode,
 * a crawl filter and file types, then makes the login fail.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.telnevo.app.FxTestSupport.awaitFx;
import static org.telnevo.app.ui.CrawlerUiSupport.*;
import static org.telnevo.app.ui.DialogDriver.*;
import static org.telnevo.app.ui.MainWindowSupport.*;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.CheckBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.telnevo.app.LocalServer;
import org.telnevo.app.config.CrawlerConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.BatchAddWizardBox.FetchMode;
import org.telnevo.app.ui.misc.SizeEntryBox;

class BatchAddForOpenDirectoryBoxTest {

    /**
     * tree() serves every path here as a file; /od/photo has no extension, so only its content
     * type marks it as an image.
     */
    private static final List<String> FILES = List.of("/od/a.jpg", "/od/big.jpg", "/od/notes.pdf", "/od/photo",
            "/od/sub/c.jpg", "/od/sub/deeper/d.jpg");

    /** Directory listings with sort links, parent links, files and nested folders. */
    private static LocalServer tree() throws Exception {
        LocalServer s = new LocalServer();
        // Besides files and a subfolder, the root listing holds a sort link with a query string
        // and a parent link, as real index pages do; the second test checks that the query link is
        // never requested.
        s.page("/od/", "<a href='?C=N;O=D'>Name</a><a href='/'>Parent Directory</a><a href='a.jpg'>a.jpg</a>"
                + "<a href='notes.pdf'>notes.pdf</a><a href='big.jpg'>big.jpg</a><a href='photo'>photo</a><a href='sub/'>sub/</a>");
        s.page("/od/sub/", "<a href='../'>Parent Directory</a><a href='c.jpg'>c.jpg</a><a href='deeper/'>deeper/</a>");
        s.page("/od/sub/deeper/", "<a href='../'>Parent Directory</a><a href='d.jpg'>d.jpg</a>");
        for (String f : FILES) {
            // .pdf files get application/pdf and all others image/jpeg; big.jpg gets 5000 bytes
            // and every other file 100, so a 1000-byte upper limit drops only big.jpg.
            s.put(f, f.endsWith(".pdf") ? "application/pdf" : "image/jpeg", new byte[f.contains("big") ? 5000 : 100]);
        }
        return s;
    }

    /**
     * As the second test shows, depth 0 keeps the crawl in the given folder, while 100 reaches
     * /od/sub/deeper/.
     */
    private static CrawlerConfig images(int depth) {
        CrawlerConfig config = new CrawlerConfig();
        config.setImagesRequired(true);
        config.setMaxCrawlDepth(depth);
        return config;
    }

    /** Log in with basic auth, list the tree's images under 1000 bytes (File size filter), add them keeping the folders. */
    @Test
    void loginListsTreeAndKeepsFolders() throws Exception {
        WFMainUI ui = mainUi();
        try (LocalServer s = tree()) {
            // Credentials guard all three listings and all six files, so both the crawl and the
            // file requests need the login.
            Stream.concat(Stream.of("/od/", "/od/sub/", "/od/sub/deeper/"), FILES.stream()).forEach(p -> s.requireBasicAuth(p, "ann", "secret"));
            // With the batch count taken first, the new batch can be read at that index once it is
            // added.
            int before = fx(() -> ui.getBatches().size());
            BatchAddForOpenDirectoryBox box = open(FetchMode.OPEN_DIRECTORY, s.url("/od/"), ui::getOpenDirectoryBatchBox);

            pressLater(box.extraButton);
            PasswordBox login = (PasswordBox) window("User Login (For Open Directories Only)");
            fx(() -> {
                login.usernameField.setText("ann");
                login.passwordField.setText("secret");
                login.confirmButton.fire();
            });
            // The login counts as sent once its window has closed and the server has logged at
            // least one request.
            awaitFx("login sent", 20, () -> !login.isShowing() && !s.requests.isEmpty());

            // Depth 100 lets this search reach all three folders.
            fx(() -> box.loadConfig(images(100)));
            pressLater(box.fileSizeFilterButton);
            Stage sizes = window("File size filter");
            fx(() -> {
                ((CheckBox) sizes.getScene().getRoot().lookupAll(".check-box").toArray()[1]).setSelected(true);
                sizes.getScene().getRoot().lookupAll("*").stream().filter(n -> n instanceof SizeEntryBox).skip(1)
                        .forEach(n -> ((SizeEntryBox) n).setBytes(1000));
                button(sizes, "Accept").fire();
            });
            // Of the six files, big.jpg is 5000 bytes, notes.pdf is not an image, and the
            // extensionless photo is left out with fast mode at its default (see the second test).
            // That leaves one image from each of the three folders.
            assertEquals(Set.of("/od/a.jpg", "/od/sub/c.jpg", "/od/sub/deeper/d.jpg"), search(box, () -> { }));

            fx(box.confirmButton::fire);
            awaitFx("batch", 20, () -> !box.isShowing() && ui.getBatches().size() == before + 1);
            WFDownloadBatch batch = fx(() -> ui.getBatches().get(before));
            // Items are saved under this folder, host first and then the server path; backslashes
            // become slashes so the check also holds for Windows paths.
            File save = new File("save-OPEN_DIRECTORY").getAbsoluteFile();
            assertEquals(Set.of("127.0.0.1/od", "127.0.0.1/od/sub", "127.0.0.1/od/sub/deeper"), batch.getItems().stream()
                    .map(i -> save.toPath().relativize(i.getParentFolder().toPath()).toString().replace('\\', '/'))
                    .collect(Collectors.toCollection(TreeSet::new)));
        }
    }

    /** Current folder only, file type by extension or by content type, a custom crawl filter, query links not crawled, a refused login. */
    @Test
    void crawlScopeAndRefusedLogin() throws Exception {
        WFMainUI ui = mainUi();
        try (LocalServer s = tree()) {
            BatchAddForOpenDirectoryBox box = open(FetchMode.OPEN_DIRECTORY, s.url("/od/"), ui::getOpenDirectoryBatchBox);

            CrawlerConfig here = images(0);
            // With depth 0 only /od/ is read, so the files of sub are not found.
            assertEquals(Set.of("/od/a.jpg", "/od/big.jpg"), search(box, () -> box.loadConfig(here)));
            // With fast mode off, the extensionless /od/photo is also found, going by its
            // image/jpeg content type.
            here.setFastMode(false);
            assertEquals(Set.of("/od/a.jpg", "/od/big.jpg", "/od/photo"), search(box, () -> box.loadConfig(here)));

            CrawlerConfig noDeeper = images(100);
            // The filter keeps the crawl out of deeper, so d.jpg is missing, and requiring
            // documents adds notes.pdf; no size limit applies here, so big.jpg stays.
            noDeeper.setCrawlUrlFilter(filter(true, false, "deeper"));
            noDeeper.setDocumentsRequired(true);
            assertEquals(Set.of("/od/a.jpg", "/od/big.jpg", "/od/notes.pdf", "/od/sub/c.jpg"), search(box, () -> box.loadConfig(noDeeper)));
            assertTrue(s.requests.stream().noneMatch(r -> r.contains("?C=N") || r.contains("deeper")), "query links are not crawled");

            // The server now wants credentials this box never entered, so the listing answers 401.
            s.requireBasicAuth("/od/", "bob", "other");
            fx(() -> {
                box.loadConfig(images(100));
                box.searchButton.fire();
            });
            // A null task means the search has ended, here by failing.
            awaitFx("failed search", 20, () -> box.currentSearchTask == null);
            // The status must name the 401, and no links may be listed.
            assertTrue(fx(() -> box.statusLabel.getText().contains("401") && box.linkTable.getItems().isEmpty()));
            fx(box.cancelButton::fire);
        }
    }
}

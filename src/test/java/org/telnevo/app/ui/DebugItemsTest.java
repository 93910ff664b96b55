/*
 * These tests run the debug menu's batch handlers against batches built in a temporary folder.
 * Each test clears the tree, shows a batch and calls the private handler by name through
 * MainWindowSupport.call. DialogDriver answers, on the FX thread, the input boxes and message
 * boxes the handler waits in. The tests then check the item addresses after the rewrite, the
 * "Changed links" count in each message and, with a LocalServer, which files startDownloads saves.
 * The duplicate-finder test instead acts on its non-blocking editor box directly through
 * FxTestSupport.onFx.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.FxTestSupport.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.objects.SimpleLinkMatchStrategy.MatchMode;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.WFTreeNode;

/** The debug menu's batch items (shown with --debug). */
class DebugItemsTest {

    /**
     * JUnit gives each test a fresh folder, and each batch saves under a subfolder named after it,
     * e.g. dir/pins.
     */
    @TempDir
    Path dir;

    /** "Fix IG link connect issue" rewrites the host prefix of the current batch's item URLs and reports the count. */
    @Test
    void fixInstagramLinksRewritesHostPrefix() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        // After clearing, root's children hold only the batches made below, so index 0 is the
        // first batch made here and index 1 the second.
        TreeItem<WFTreeNode> root = QueuedRunTest.clearTree(ui);
        // This link has a different host, so the rewrite must leave it unchanged; the assertion
        // also checks that the item order is kept.
        String other = "http://127.0.0.1:9/keep.jpg";
        WFDownloadBatch batch = QueuedRunTest.newBatch(ui, root, dir, "ig",
                "https://instagram.flos5-1.fna.fbcdn.net/v/p1.jpg", other);
        List<String> messages = new ArrayList<>();
        // The handler ends in one message box; this step records its text and hides it so the
        // handler can return inside run.
        DialogDriver driver = new DialogDriver().thenMessage(messages::add);
        // showBatch must run first because the handler acts on the batch currently shown.
        driver.run(() -> {
            ui.showBatch(batch);
            debugItem(ui, "fixInstagramLinks");
        });
        // Only the first link's host changes, from flos5-1 to flos5-3, which matches the count of
        // 1 in the message.
        assertEquals(List.of("https://instagram.flos5-3.fna.fbcdn.net/v/p1.jpg", other), MainWindowSupport.addresses(batch));
        assertTrue(messages.get(0).contains("Changed links: 1"), messages.get(0));
    }

    /**
     * "Modify Pinterest URLs" replaces the text pair in the selected rows' .jpg/.png URLs, or in
     * every item's when none is selected; other links stay; the batch then downloads the new URLs.
     */
    @Test
    void pinterestUrlsEditedInSelectionThenAll() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            // The server holds a and b only under /originals/ and c only under /736x/, so each
            // download succeeds only if its link was rewritten, or kept as it was for the gif.
            server.put("/originals/a.jpg", "image/jpeg", new byte[]{1});
            server.put("/originals/b.png", "image/png", new byte[]{2});
            server.put("/736x/c.gif", "image/gif", new byte[]{3});
            TreeItem<WFTreeNode> root = QueuedRunTest.clearTree(ui);
            WFDownloadBatch batch = QueuedRunTest.newBatch(ui, root, dir, "pins",
                    server.url("/736x/a.jpg"), server.url("/736x/b.png"), server.url("/736x/c.gif"));
            List<String> messages = new ArrayList<>();
            List<String> afterSelected = new ArrayList<>();
            // Each of the two rounds opens an input box for the "from, to" pair and then a message
            // with the count.
            DialogDriver driver = new DialogDriver()
                    .then(InputBox.class, in -> {
                        in.singleLineField.setText("/736x/, /originals/");
                        in.btnConfirmPressed(null);
                    })
                    .thenMessage(messages::add)
                    .then(InputBox.class, in -> {
                        in.singleLineField.setText("/736x/, /originals/");
                        in.btnConfirmPressed(null);
                    })
                    .thenMessage(messages::add);
            driver.run(() -> {
                ui.showBatch(batch);
                // Only row 0 (a.jpg) is selected, so the first round changes one link.
                ui.getItemTable().getSelectionModel().clearAndSelect(0);
                debugItem(ui, "editPinterestLinks");
                // This snapshot is taken between the rounds, once the first handler call has
                // returned.
                afterSelected.addAll(MainWindowSupport.addresses(batch));
                // With no selection the second round covers every item, but a.jpg is already
                // rewritten and c.gif is neither .jpg nor .png, so only b.png changes and the
                // count is again 1.
                ui.getItemTable().getSelectionModel().clearSelection();
                debugItem(ui, "editPinterestLinks");
            });
            assertEquals(List.of(server.url("/originals/a.jpg"), server.url("/736x/b.png"), server.url("/736x/c.gif")), afterSelected);
            assertEquals(List.of(server.url("/originals/a.jpg"), server.url("/originals/b.png"), server.url("/736x/c.gif")),
                    MainWindowSupport.addresses(batch));
            assertTrue(messages.get(0).contains("Changed links: 1") && messages.get(1).contains("Changed links: 1"), messages.toString());
            batch.startDownloads();
            // The saved files keep the last path segment of their new URLs.
            assertEquals(List.of("a.jpg", "b.png", "c.gif"), BatchCreationTest.waitForFiles(dir.resolve("pins"), 3));
        }
    }

    /**
     * "Skip duplicate link in other batches" takes the batches clicked in the tree while the
     * box is open (not the batch itself) and stores the finder on the batch; reopened, the box shows
     * it, and Start downloads only the links the other batch does not hold.
     */
    @Test
    void duplicateFinderStoredForBatchesPickedInTree() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            server.put("/shared.txt", "text/plain", new byte[]{1});
            server.put("/own.txt", "text/plain", new byte[]{2});
            TreeItem<WFTreeNode> root = QueuedRunTest.clearTree(ui);
            // Both batches hold /shared.txt, and only own also holds /own.txt.
            WFDownloadBatch own = QueuedRunTest.newBatch(ui, root, dir, "own", server.url("/shared.txt"), server.url("/own.txt"));
            WFDownloadBatch other = QueuedRunTest.newBatch(ui, root, dir, "other", server.url("/shared.txt"));
            DupLinkFinderInOtherBatchesEditorBox box = openDupBox(ui, own);
            FxTestSupport.onFx(() -> {
                // Both batches are selected while the box is open; the stored finder list has one
                // entry, other, so the box's own batch is left out.
                ui.getBatchTreeNodes().getSelectionModel().select(root.getChildren().get(0));
                ui.getBatchTreeNodes().getSelectionModel().select(root.getChildren().get(1));
                DialogDriver.find(box.getScene().getRoot(), ComboBox.class).setValue(MatchMode.EXACT_LINK_MATCH);
                DialogDriver.press(box, "Accept");
                return null;
            });
            assertEquals(1, own.getDupLinkFinder().getList().size());
            assertEquals(other, own.getDupLinkFinder().getList().get(0).getBatch());
            // The chosen match mode is kept in the batch's finder JSON as well as in the finder
            // object.
            assertTrue(own.getDupLinkFinderJson().contains("EXACT_LINK_MATCH"), own.getDupLinkFinderJson());

            // The return value is not kept; the checks below read the box from the first call.
            openDupBox(ui, own);
            assertTrue(DialogDriver.texts(box.getScene().getRoot()).contains("other\n"));
            assertEquals(MatchMode.EXACT_LINK_MATCH, FxTestSupport.onFx(() -> DialogDriver.find(box.getScene().getRoot(), ComboBox.class).getValue()));
            FxTestSupport.onFx(() -> {
                DialogDriver.press(box, "Cancel");
                return null;
            });

            // The wait covers both the file and the batch stopping, so the absence check below
            // runs only after every link was handled.
            own.startDownloads();
            await("own.txt", () -> Files.exists(dir.resolve("own/own.txt")) && !own.isRunning());
            // shared.txt is skipped because the other batch holds the same link under exact
            // matching.
            assertFalse(Files.exists(dir.resolve("own/shared.txt")));
        }
    }

    private static DupLinkFinderInOtherBatchesEditorBox openDupBox(WFMainUI ui, WFDownloadBatch batch) throws Exception {
        DupLinkFinderInOtherBatchesEditorBox box = FxTestSupport.onFx(() -> {
            ui.showBatch(batch);
            ui.skipDuplicateLinksInOtherBatches();
            return ui.getDupLinkFinderBox();
        });
        // The action returns without waiting in the box, so the box is polled until it shows.
        FxTestSupport.awaitFx("box", 20, box::isShowing);
        return box;
    }

    /** Runs the private handler the debug menu item calls. */
    static void debugItem(WFMainUI ui, String handler) throws Exception {
        MainWindowSupport.call(ui, handler);
    }
}

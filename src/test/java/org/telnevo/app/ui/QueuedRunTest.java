/*
 * Tests queued batch runs: the run-settings box, Start all batches, a category's run, resuming
 * from a batch, Cancel and Update all batches. Each test starts its own LocalServer with a few
 * files and empties the tree through clearTree, so a run covers only its own batches. It then adds
 * batches that save into the temp folder under their names, starts a run on the FX thread and
 * waits with waitRunEnd, which polls the queue runner. Files on disk, batch counts and the run
 * monitor pane's text are checked afterwards. The main window and its run config are shared
 * between tests, so each test sets the run delay it needs.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.PLFCodeConfig;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.misc.QueuedBatchRunConfigBox;
import org.telnevo.app.ui.treeview.WFTreeNode;

/** Queued batch runs from the Start menu and the tree's context menus. */
class QueuedRunTest {

    /**
     * JUnit's temporary folder; every batch saves into dir/name, so downloaded files are checked
     * by their path.
     */
    @TempDir
    Path dir;

    /**
     * The settings box sets the delay (a ticked limit left empty means no limit;
     * an exclude filter in regex mode with a line indented by a space does not stop the run); "Start
     * all batches" runs the batches one after another with it while the monitor counts them; a skipped
     * batch is passed over; the report lists the failed and the skipped batch and its copy buttons copy
     * the text.
     */
    @Test
    void startAllRunsBatchesInTurnAndReportsFailures() throws Exception {
        // Missing.bin is never put on the server, so its request fails and gives the broken batch
        // its one failed item.
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            server.put("/r/1.bin", "application/octet-stream", new byte[]{1});
            server.put("/r/2.bin", "application/octet-stream", new byte[]{2});
            TreeItem<WFTreeNode> root = clearTree(ui);
            WFDownloadBatch ok = batch(ui, root, "ok", server.url("/r/1.bin"));
            WFDownloadBatch broken = batch(ui, root, "broken", server.url("/r/2.bin"), server.url("/r/missing.bin"));
            WFDownloadBatch skipped = batch(ui, root, "skipped", server.url("/r/1.bin"));

            // The delay field is the box's first TextField. "Limit total" is ticked with no count,
            // which the later check treats as no limit. The first ToggleButton that isn't a
            // RadioButton is fired, and the exclude patterns' second line starts with a space.
            DialogDriver settings = new DialogDriver().then(QueuedBatchRunConfigBox.class, box -> {
                DialogDriver.find(box.getScene().getRoot(), TextField.class).setText("3");
                DialogDriver.find(box.getScene().getRoot(), CheckBox.class, c -> c.getText().startsWith("Limit total")).fire();
                DialogDriver.find(box.getScene().getRoot(), RadioButton.class, r -> r.getText().startsWith("Exclude")).fire();
                DialogDriver.find(box.getScene().getRoot(), ToggleButton.class, t -> !(t instanceof RadioButton)).fire();
                DialogDriver.find(box.getScene().getRoot(), TextArea.class).setText("twitter\\.com\n *.jpg");
                box.saveAndClose();
            });
            // Skipping and then unskipping "ok" must leave it runnable, while "skipped" stays
            // marked.
            settings.run(() -> {
                ui.editSettings(null);
                ui.skipBatch(ok);
                ui.unskipBatch(ok);
                ui.skipBatch(skipped);
            });
            assertEquals(3, ui.getQueuedBatchRunConfig().getRunDelay());
            // A count of zero or less is how an empty limit is kept.
            assertTrue(ui.getQueuedBatchRunConfig().getMaxNumberOfBatchesToRun() <= 0);
            // The patterns are kept line by line, including the leading space of " *.jpg".
            assertEquals(List.of("twitter\\.com", " *.jpg"), ui.getQueuedBatchRunConfig().getBatchRunFilter().getPatternsList());
            assertFalse(ui.isSkippedInBatchRun(ok));
            assertTrue(ui.isSkippedInBatchRun(skipped));

            long start = System.currentTimeMillis();
            FxTestSupport.onFx(() -> {
                ui.startAllBatches(null);
                return null;
            });
            assertTrue(FxTestSupport.onFx(() -> ui.getQueueRunMonitor().isOpen()));
            waitRunEnd(ui);
            long took = System.currentTimeMillis() - start;
            // At least two 3 s delays come between the batches: 2 × 3000 = 6000 ms.
            assertTrue(took >= 6000, "two delays of 3 s, took " + took);
            assertTrue(Files.exists(dir.resolve("ok/1.bin")));
            assertTrue(Files.exists(dir.resolve("broken/2.bin")));
            assertEquals(1, broken.getFailedCount());
            // The skipped batch's folder never receives its file.
            assertFalse(Files.exists(dir.resolve("skipped/1.bin")));

            String monitor = FxTestSupport.onFx(() -> DialogDriver.texts(ui.runMonitorPane));
            assertTrue(monitor.contains("Progress: 3 of 3"), monitor);
            // The two errors are the broken batch and the skipped one; both appear again in the
            // report.
            assertTrue(monitor.contains("Finished (2 errors)"), monitor);

            // the result link opens the report; its copy buttons copy names, or names with reasons
            List<String> copied = new ArrayList<>();
            AtomicReference<String> summary = new AtomicReference<>();
            // The report step reads each copy button's clipboard text. The two message steps that
            // follow accept any text.
            DialogDriver report = new DialogDriver().then(FailedBatchesViewer.class, v -> {
                summary.set(DialogDriver.texts(v.getScene().getRoot()));
                v.copyBatchesOnly(null);
                copied.add(Clipboard.getSystemClipboard().getString());
                v.copyBatchesWithErrors(null);
                copied.add(Clipboard.getSystemClipboard().getString());
                v.btnClosePressed(null);
            }).thenMessage(m -> { }).thenMessage(m -> { });
            report.run(() -> DialogDriver.find(ui.runMonitorPane, Hyperlink.class).fire());
            assertTrue(summary.get().contains("2 batches failed to complete successfully"), summary.get());
            // Copying names only gives one batch name per line.
            assertEquals("broken\nskipped", copied.get(0));
            // Copying with errors gives each name, a tab, then the reason.
            assertTrue(copied.get(1).startsWith("broken\t1 items of this batch failed"), copied.get(1));
            assertTrue(copied.get(1).contains("\nskipped\tSkipped this batch because you have requested"), copied.get(1));

            // Show/hide queue progress
            assertFalse(FxTestSupport.onFx(() -> {
                // Show/hide toggles the monitor: the first call closes the open monitor and the
                // second opens it again.
                ui.showProgress(null);
                return ui.getQueueRunMonitor().isOpen();
            }));
            assertTrue(FxTestSupport.onFx(() -> {
                ui.showProgress(null);
                return ui.getQueueRunMonitor().isOpen();
            }));
        }
    }

    /** The monitor's Cancel, once confirmed, stops the run before the next batch starts. */
    @Test
    void cancelStopsTheRun() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            server.put("/c/1.bin", "application/octet-stream", new byte[]{1});
            TreeItem<WFTreeNode> root = clearTree(ui);
            batch(ui, root, "first", server.url("/c/1.bin"));
            batch(ui, root, "second", server.url("/c/1.bin"));
            ui.getQueuedBatchRunConfig().setRunDelay(3);
            // The confirm step answers Yes to the "Confirm action" window that Cancel opens.
            DialogDriver confirm = new DialogDriver().thenTitled("Confirm action", s -> DialogDriver.press(s, "Yes"));
            confirm.run(() -> {
                ui.startAllBatches(null);
                ui.cancelRun(null);
            });
            waitRunEnd(ui);
            Thread.sleep(300);
            String monitor = FxTestSupport.onFx(() -> DialogDriver.texts(ui.runMonitorPane));
            assertTrue(monitor.contains("Canceled"), monitor);
            // With a 3 s delay and Cancel pressed right after start, the empty request log shows
            // that no batch requested its file.
            assertTrue(server.requests.isEmpty(), server.requests.toString());
        }
    }

    /**
     * A category's "Start each batch" runs only the batches in it; a batch's "Resume batch-run
     * from here" passes over the batches before it.
     */
    @Test
    void categoryRunAndResumeFromBatch() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            server.put("/s/1.bin", "application/octet-stream", new byte[]{1});
            TreeItem<WFTreeNode> root = clearTree(ui);
            // The category is created under the tree's root; only "inside" is placed in it.
            TreeItem<WFTreeNode> category = MainWindowSupport.category(ui.getTreeHandle().getParentBatchItem(), "R5 category");
            batch(ui, root, "outside", server.url("/s/1.bin"));
            batch(ui, category, "inside", server.url("/s/1.bin"));
            ui.getQueuedBatchRunConfig().setRunDelay(0);
            FxTestSupport.onFx(() -> {
                ui.startEachBatchIn(category);
                return null;
            });
            waitRunEnd(ui);
            assertTrue(Files.exists(dir.resolve("inside/1.bin")));
            // The outside batch's folder was never created.
            assertFalse(Files.exists(dir.resolve("outside")));

            WFDownloadBatch a = batch(ui, root, "a", server.url("/s/1.bin"));
            batch(ui, root, "b", server.url("/s/1.bin"));
            // This is taken as the root's last child, which is expected to be b because it was
            // added last.
            TreeItem<WFTreeNode> bItem = root.getChildren().get(root.getChildren().size() - 1);
            FxTestSupport.onFx(() -> {
                ui.resumeBatchRunFrom(bItem);
                return null;
            });
            waitRunEnd(ui);
            assertTrue(Files.exists(dir.resolve("b/1.bin")));
            assertFalse(Files.exists(dir.resolve("a")));
            // a comes before b, so the resumed run passes over it and it has no successful items.
            assertEquals(0, a.getSuccessCount());
        }
    }

    /** "Update all batches" re-reads each batch's source page and downloads the links that are new. */
    @Test
    void updateAllAddsNewLinksFromSourcePages() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            server.put("/u/old.jpg", "image/jpeg", new byte[]{1});
            server.put("/u/new.jpg", "image/jpeg", new byte[]{2});
            server.page("/u/gallery.html", "<html><body><img src='/u/old.jpg'> <img src='/u/new.jpg'></body></html>");
            // the source page's site is one the user saved a programmers-mode program for
            FxTestSupport.onFx(() -> {
                // The user-defined config and its program list are created when absent, so the
                // program can be added to them.
                UserDefinedConfig udc = TelneVoApp.getAppConfig().getUserDefinedConfig();
                if (udc == null) {
                    udc = new UserDefinedConfig();
                    TelneVoApp.getAppConfig().setUserDefinedConfig(udc);
                }
                if (udc.getPlfCodeConfigs() == null) {
                    udc.setPlfCodeConfigs(new ArrayList<>());
                }
                PLFCodeConfig program = new PLFCodeConfig();
                program.setName("R6 gallery");
                // The pattern matches the server's /u/ pages on any port of 127.0.0.1.
                program.setUrlPattern("^http://127\\.0\\.0\\.1:\\d+/u/");
                program.setCode("@directive[ @id: 'r6gallery' ]\nfetch images;");
                udc.getPlfCodeConfigs().add(program);
                return null;
            });
            TreeItem<WFTreeNode> root = clearTree(ui);
            WFDownloadBatch batch = batch(ui, root, "gallery", server.url("/u/old.jpg"));
            // The source page links both old.jpg and new.jpg; only new.jpg is missing from the
            // batch.
            batch.setSourcePageUrl(server.url("/u/gallery.html"));
            ui.getQueuedBatchRunConfig().setRunDelay(0);
            FxTestSupport.onFx(() -> {
                ui.updateAllBatches(null);
                return null;
            });
            waitRunEnd(ui);
            // Waits up to 100 × 100 ms = 10 s for the new file, in case its download ends after
            // the runner stops.
            for (int i = 0; i < 100 && !Files.exists(dir.resolve("gallery/new.jpg")); i++) {
                Thread.sleep(100);
            }
            // The new link is appended after the existing one, and old.jpg is not added a second
            // time.
            assertEquals(List.of(server.url("/u/old.jpg"), server.url("/u/new.jpg")), MainWindowSupport.addresses(batch));
            assertTrue(Files.exists(dir.resolve("gallery/new.jpg")), server.requests.toString());
            String monitor = FxTestSupport.onFx(() -> DialogDriver.texts(ui.runMonitorPane));
            assertTrue(monitor.contains("Finished") && !monitor.contains("error"), monitor);
        }
    }

    /** Empties the tree, so a run covers only the test's batches. */
    static TreeItem<WFTreeNode> clearTree(WFMainUI ui) throws Exception {
        // This runs on the FX thread because the tree is on screen. It clears both the tree's
        // children and the window's batch list.
        return FxTestSupport.onFx(() -> {
            TreeItem<WFTreeNode> root = ui.getTreeHandle().getParentBatchItem();
            root.getChildren().clear();
            ui.getBatches().clear();
            return root;
        });
    }

    /**
     * Uses this test's temporary folder as the parent of each batch folder.
     */
    WFDownloadBatch batch(WFMainUI ui, TreeItem<WFTreeNode> parent, String name, String... urls) throws Exception {
        return newBatch(ui, parent, dir, name, urls);
    }

    /** A batch saving into dir/name, added under parent (as the add dialogs leave it). */
    static WFDownloadBatch newBatch(WFMainUI ui, TreeItem<WFTreeNode> parent, Path dir, String name, String... urls) throws Exception {
        // The folder is dir/name and the batch is named name.
        WFDownloadBatch batch = MainWindowSupport.newBatch(dir.resolve(name).toString(), name, urls);
        FxTestSupport.onFx(() -> {
            ui.addBatchToTree(parent, batch, false);
            return null;
        });
        return batch;
    }

    /**
     * The first pause gives a run that was just started time to report itself running; otherwise
     * the loop could end at once. The runner is reached through the private getQueueRunner method.
     * Polling lasts at most 300 × 100 ms = 30 s, and the last pause leaves time for updates after
     * the run.
     */
    static void waitRunEnd(WFMainUI ui) throws Exception {
        Thread.sleep(200);
        org.telnevo.app.ui.misc.BatchQueueRunner runner = (org.telnevo.app.ui.misc.BatchQueueRunner) MainWindowSupport.call(ui, "getQueueRunner");
        for (int i = 0; i < 300 && runner.isRunning(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
    }
}

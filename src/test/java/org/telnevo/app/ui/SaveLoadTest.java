/*
 * Tests that drive the main window's save and load menu handlers and check what survives a round
 * trip through the batches file: the batches, their categories, whether each item finished,
 * updater settings and the tree sort mode. Each test gets a window from MainWindowSupport.mainUi()
 * and changes the UI only through fx. Modal dialogs are answered by a DialogDriver set up before
 * the handler runs. The native file chooser is answered from a background thread by choose, so
 * choose must be called before the handler that opens the chooser. Category names carry a nanoTime
 * suffix, so categoryItem finds the category the test just made.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.DialogDriver.no;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.MainWindowSupport.addresses;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.CategoryTreeNode;
import org.telnevo.app.ui.treeview.WFTreeItemComparator;
import org.telnevo.app.ui.treeview.WFTreeNode;

/** Saving and loading the batches file from the main window. */
class SaveLoadTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; the chosen save
     * file, the damaged file and the auto-save target are all placed here.
     */
    @TempDir
    Path dir;

    /** Two batches in a category (one downloaded) saved with Save, removed, and loaded back. */
    @Test
    void saveRemoveAllAndLoadRestoresBatches() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            server.put("/a.bin", "application/octet-stream", new byte[]{1, 2});
            // The helper takes the first two characters as the batch prefix, so "F1 category 123…"
            // yields batches "F1 one" and "F1 two".
            String cat = "F1 category " + System.nanoTime();
            // Only "/a.bin" is registered with the server, so the first batch can complete and the
            // second cannot; the reload must keep that difference.
            addTwoBatches(ui, cat, server.url("/a.bin"), server.url("/missing.bin"));
            WFDownloadBatch first = named(ui, "F1 one");
            // The mode and threshold are set to non-default values so the reload can show that
            // both are written to the file and read back.
            first.setBatchMode(WFDownloadBatch.UpdaterConfig.UpdaterMode.LINK);
            first.getUpdaterConfig().setItemAlreadyExistsThreshold(3);
            first.startDownloads();
            // Saving happens only after the first batch's single item has completed, so the file
            // records a completed item.
            FxTestSupport.await("condition", () -> first.getItems().get(0).isCompleted());
            // The sort mode is set before saving and switched to UNSORTED after the removal; the
            // final NAME_DESC check only passes if loading restores the saved mode.
            fx(() -> ui.getTreeHandle().getComparator().setMode(WFTreeItemComparator.Mode.NAME_DESC));

            AtomicReference<String> msg = new AtomicReference<>();
            // Saves to the current save path; the result message box is captured instead of
            // blocking the test.
            new DialogDriver().thenMessage(msg::set).run(() -> ui.miSaveLastFilePressed(null));
            assertTrue(msg.get().contains("was successful"), msg.get());
            assertTrue(new File(ui.getSaveFilePath()).isFile());

            // The confirmation Stage is answered Yes, so every batch is removed.
            new DialogDriver().then(Stage.class, DialogDriver::yes).run(() -> ui.miRemoveAllBatchesPressed(null));
            assertTrue(ui.getBatches().isEmpty());
            fx(() -> ui.getTreeHandle().getComparator().setMode(WFTreeItemComparator.Mode.UNSORTED));

            // After the removal the window has unsaved changes, so loading asks first; that
            // question is answered Yes.
            assertTrue(ui.isDirty());
            new DialogDriver().then(Stage.class, DialogDriver::yes).run(() -> ui.miLoadLastFilePressed(null));
            TreeItem<WFTreeNode> category = fx(() -> categoryItem(ui, cat));
            List<String> names = category.getChildren().stream().map(t -> t.getValue().getName()).collect(Collectors.toList());
            // Descending by name puts "F1 two" before "F1 one" because 't' sorts after 'o'.
            assertEquals(List.of("F1 two", "F1 one"), names);
            WFDownloadBatch one = named(ui, "F1 one");
            assertEquals(List.of(server.url("/a.bin")), addresses(one));
            assertTrue(one.getItems().get(0).isCompleted());
            assertEquals(WFDownloadBatch.UpdaterConfig.UpdaterMode.LINK, one.getUpdaterConfig().getMode());
            assertEquals(3, one.getUpdaterConfig().getItemAlreadyExistsThreshold());
            assertFalse(named(ui, "F1 two").getItems().get(0).isCompleted());
            assertEquals(WFTreeItemComparator.Mode.NAME_DESC, ui.getTreeHandle().getComparator().getMode());
        }
    }

    /** Save to a chosen file (".wfdb" added), load it from the chooser and from Recent Batch Locations. */
    @Test
    void newFileIsSavedLoadedAndListedAsRecent() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        String cat = "F2 category " + System.nanoTime();
        addTwoBatches(ui, cat, "http://127.0.0.1:9/x.bin", "http://127.0.0.1:9/y.bin");
        // The name has no extension, so the save is expected to append ".wfdb".
        String chosen = dir.resolve("chosen").toString();

        // choose finds the chooser window by its title, so a unique title is set first. choose is
        // started before the handler blocks while the chooser is open.
        fx(() -> ui.getFileChooser().setTitle("F2 choose file"));
        choose("F2 choose file", chosen);
        new DialogDriver().thenMessage(m -> { }).run(() -> ui.miSaveNewFilePressed(null));
        File written = new File(chosen + ".wfdb");
        assertTrue(written.isFile());
        assertEquals(written.getAbsolutePath(), ui.getSaveFilePath());
        // A new save also updates the current save path and the last save file in the app config.
        assertEquals(written.getAbsolutePath(), TelneVoApp.getAppConfig().getLastSaveFile());

        // Clearing the tree's children directly empties the view, so the category can reappear
        // only through the load that follows.
        fx(() -> ui.getTreeHandle().getParentBatchItem().getChildren().clear());
        choose("F2 choose file", written.getAbsolutePath());
        fx(() -> ui.miLoadNewFilePressed(null));
        assertEquals(2, fx(() -> categoryItem(ui, cat)).getChildren().size());

        fx(() -> ui.getTreeHandle().getParentBatchItem().getChildren().clear());
        // The file just saved is the first entry in Recent Batch Locations, and its label is the
        // absolute path.
        MenuItem recent = fx(() -> ui.recentLocationsMenu.getItems().get(0));
        assertEquals(written.getAbsolutePath(), recent.getText());
        // Firing the recent entry loads that file again, and the category is rebuilt a second
        // time.
        fx(recent::fire);
        assertEquals(2, fx(() -> categoryItem(ui, cat)).getChildren().size());
    }

    /** With unsaved changes a "No" keeps the tree; a damaged batch file gives a "Load Failed." message; a bad recent entry is dropped. */
    @Test
    void damagedFileGivesErrorMessage() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        File bad = dir.resolve("bad.wfdb").toFile();
        // Plain text is not GZIP data, so reading it fails with java.util.zip's "Not in GZIP
        // format" message.
        Files.writeString(bad.toPath(), "not gzip");
        // Registers the damaged file as the newest recent entry so it becomes item 0 of the menu.
        fx(() -> ui.addRecentFile(bad.getAbsolutePath(), TelneVoApp.getAppConfig(), ui.getRecentFileLimit()));
        // The current save path is kept and restored at the end, so later tests keep their save
        // target.
        String saved = ui.getSaveFilePath();
        fx(() -> ui.setSaveFilePath(bad.getAbsolutePath()));

        AtomicReference<String> msg = new AtomicReference<>();
        // With unsaved changes, loading first asks "Continue without saving?". Answering No stops
        // the load before the damaged file is read.
        fx(() -> ui.setDirty(true));
        new DialogDriver().then(Stage.class, s -> {
            msg.set(DialogDriver.texts(s.getScene().getRoot()));
            no(s);
        }).run(() -> ui.miLoadLastFilePressed(null));
        assertTrue(msg.get().contains("Continue without saving?"), msg.get());
        // Clearing the unsaved flag lets the next load go straight to reading the file.
        fx(() -> ui.setDirty(false));

        DialogDriver driver = new DialogDriver().thenMessage(msg::set);
        // The driver is started inside the same fx call as the load, so it is ready before the
        // handler opens its message. The read failure leaves fx as an exception whose cause is a
        // RuntimeException.
        Exception thrown = assertThrows(Exception.class, () -> fx(() -> {
            driver.start();
            ui.miLoadLastFilePressed(null);
        }));
        assertTrue(thrown.getCause() instanceof RuntimeException, String.valueOf(thrown.getCause()));
        assertEquals("", driver.await());
        assertTrue(msg.get().contains("failed. Reason: Not in GZIP format"), msg.get());

        MenuItem recent = fx(() -> ui.recentLocationsMenu.getItems().get(0));
        assertEquals(bad.getAbsolutePath(), recent.getText());
        // Firing the recent entry for the damaged file fails to load, and the path is removed from
        // the config's recent files.
        new DialogDriver().thenMessage(msg::set).run(recent::fire);
        assertFalse(TelneVoApp.getAppConfig().getRecentSaveFiles().contains(bad.getAbsolutePath()));
        fx(() -> ui.setSaveFilePath(saved));
    }

    /** Closing with auto-save writes the batches (its folder made on a first run); a restart with auto-load shows them again. */
    @Test
    void autoSaveOnExitAndAutoLoadAtStart() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        String cat = "S3 category " + System.nanoTime();
        addTwoBatches(ui, cat, "http://127.0.0.1:9/x.bin", "http://127.0.0.1:9/y.bin");
        WFAppConfig config = TelneVoApp.getAppConfig();
        // Both flags are on: closing should write the batches, and a new window should read them
        // back.
        config.setAutoSaveOnExit(true);
        config.setAutoLoadLastSaveFolder(true);
        // The "first-run" folder does not exist yet, so confirmExit must create it before writing.
        fx(() -> ui.setSaveFilePath(dir.resolve("first-run/exit.wfdb").toString()));

        // With auto-save on, confirmExit allows the exit, writes the file and clears the unsaved
        // flag.
        assertTrue(fx(ui::confirmExit));
        assertTrue(dir.resolve("first-run/exit.wfdb").toFile().isFile());
        assertFalse(ui.isDirty());
        // The config is written so that reloadAppConfig reads the flags set above.
        TelneVoApp.saveAppConfig();

        TelneVoApp.reloadAppConfig();
        // A new window built after the reload auto-loads the saved file and shows the category
        // with its two batches again.
        WFMainUI restarted = fx(WFMainUI::new);
        assertEquals(2, fx(() -> categoryItem(restarted, cat)).getChildren().size());
        // Auto-load is turned off again, so windows made by later tests start empty.
        TelneVoApp.getAppConfig().setAutoLoadLastSaveFolder(false);
    }

    // ---- helpers ----

    private static void addTwoBatches(WFMainUI ui, String category, String url1, String url2) throws Exception {
        TreeItem<WFTreeNode> item = MainWindowSupport.category(ui.getTreeHandle().getParentBatchItem(), category);
        fx(() -> {
            // For example "S3 category 42" gives the prefix "S3" and the batches "S3 one" and "S3
            // two".
            String prefix = category.substring(0, 2);
            ui.addBatchToTree(item, batch(prefix + " one", url1), false);
            ui.addBatchToTree(item, batch(prefix + " two", url2), false);
        });
    }

    private static WFDownloadBatch batch(String name, String url) {
        // Each batch gets its own folder under the system temp directory, with spaces replaced:
        // "F1 one" becomes "…/tstart-F1_one".
        return MainWindowSupport.newBatch(System.getProperty("java.io.tmpdir") + "/tstart-" + name.replace(' ', '_'), name, url);
    }

    private static TreeItem<WFTreeNode> categoryItem(WFMainUI ui, String name) {
        // reduce((a, b) -> b) keeps the last matching category node. orElseThrow throws
        // NoSuchElementException when there is none, which fails the test.
        return ui.getTreeHandle().getParentBatchItem().getChildren().stream()
                .filter(t -> t.getValue() instanceof CategoryTreeNode && name.equals(t.getValue().getName()))
                .reduce((a, b) -> b).orElseThrow();
    }

    private static WFDownloadBatch named(WFMainUI ui, String name) {
        // Like categoryItem, this returns the last batch with that name and throws when none
        // exists.
        return ui.getBatches().stream().filter(b -> name.equals(b.getBatchName())).reduce((a, b) -> b).orElseThrow();
    }

    /** Types path into the native file chooser titled title once it opens (xdotool on the test display). */
    static void choose(String title, String path) {
        Thread t = new Thread(() -> {
            try {
                // "search --sync" waits until a window with that title exists. If 15 seconds pass
                // first, the process is destroyed and nothing is typed.
                Process p = new ProcessBuilder("xdotool", "search", "--sync", "--name", title).start();
                if (!p.waitFor(15, TimeUnit.SECONDS)) {
                    p.destroy();
                    return;
                }
                // The search may print several window ids; only the first is used.
                String id = new String(p.getInputStream().readAllBytes()).trim().split("\\s+")[0];
                // A short pause gives the dialog time to accept keyboard input after it appears.
                Thread.sleep(500);
                // Focuses the chooser, selects any text already in the name field with ctrl+a,
                // then types the path with 5 ms between keys so the text replaces it.
                new ProcessBuilder("xdotool", "windowfocus", "--sync", id, "key", "ctrl+a", "type", "--delay", "5", path)
                        .start().waitFor(15, TimeUnit.SECONDS);
                Thread.sleep(300);
                // Return confirms the typed path and closes the chooser.
                new ProcessBuilder("xdotool", "key", "--window", id, "Return").start().waitFor(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Failures are only printed; the test then fails on its own assertions.
                e.printStackTrace();
            }
        });
        // As a daemon thread, a hung xdotool call cannot keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }
}

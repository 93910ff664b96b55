/*
 * Drives each entry of the main window's Add menu (single URL, pattern, clipboard or text file,
 * and empty batch) through its dialogs with a DialogDriver. The driver answers the boxes and
 * messages in the order they appear, and each test sets up files on a local server, checks the
 * addresses in the new batch and then downloads them into a temporary folder. The helpers at the
 * end pick the newest batch, find it under a tree category, choose a category, load a link file
 * without the native chooser and wait for downloaded files. Every test unticks the skip setting so
 * that the post-creation confirm box appears, and the AfterEach method ticks it again.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.MainWindowSupport.setClipboard;
import static org.telnevo.app.ui.DialogDriver.find;
import static org.telnevo.app.ui.MainWindowSupport.addresses;
import static org.telnevo.app.ui.MainWindowSupport.category;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.BatchTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNode;

/** Creating batches from the main window's Add menu. */
class BatchCreationTest {

    /**
     * JUnit makes a fresh folder for each test, so the waitForFiles counts only see that test's
     * downloads.
     */
    @TempDir
    Path dir;

    /** Back to the default ("Skip pre-batch creation step" ticked) for the other tests. */
    @org.junit.jupiter.api.AfterEach
    void restoreSkipSetting() {
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(true);
    }

    /** A blank URL is refused; the clipboard URL becomes a one-item batch in the chosen category that downloads. */
    @Test
    void singleUrlBecomesOneItemBatchInChosenCategory() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        // Settings: "Skip pre-batch creation step" unticked, so the category box shows
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(false);
        try (LocalServer server = new LocalServer()) {
            server.put("/files/a.bin", "application/octet-stream", new byte[]{1, 2, 3});
            // The category node is found before the batch exists, so the batch can later be looked
            // for among its children.
            TreeItem<WFTreeNode> category = category(ui.getTreeHandle().getParentBatchItem(), "A1 pictures");
            AtomicReference<String> prefilled = new AtomicReference<>();
            AtomicReference<String> refusal = new AtomicReference<>();
            // The steps answer the dialogs in order: the URL box, then the refusal message, then
            // the category confirm box.
            DialogDriver driver = new DialogDriver()
                    .then(BatchAddViaSingleUrlBox.class, b -> {
                        prefilled.set(b.urlField.getText());
                        b.nameField.setText("single");
                        b.folderField.setText(dir.toString());
                        // A blank address is saved first to get the refusal. Then the prefilled
                        // address is put back so that the second save goes through.
                        b.urlField.setText(" ");
                        b.saveAndClose();
                        b.urlField.setText(prefilled.get());
                        b.saveAndClose();
                    })
                    .thenMessage(refusal::set)
                    .then(PostBatchCreationConfirmBox.class, b -> {
                        choose(b, "A1 pictures");
                        b.saveAndClose();
                    });
            driver.run(() -> {
                // The clipboard is set before the menu action, because the box is expected to
                // start filled with the clipboard address.
                setClipboard(server.url("/files/a.bin"));
                ui.miAddBatchViaSingleUrlPressed(null);
            });
            assertEquals(server.url("/files/a.bin"), prefilled.get());
            assertTrue(refusal.get().contains("cannot be blank"), refusal.get());

            WFDownloadBatch batch = lastBatch(ui);
            assertEquals("single", batch.getBatchName());
            assertEquals(List.of(server.url("/files/a.bin")), addresses(batch));
            // The tree is read on the FX thread. batchUnder gives null when the batch is not a
            // direct child, so assertSame fails then.
            assertSame(batch, FxTestSupport.onFx(() -> batchUnder(category, batch)));
            batch.startDownloads();
            assertEquals(List.of("a.bin"), waitForFiles(dir, 1));
        }
    }

    /** A pattern with a range of 5 (step 1, zero padded) gives 5 links in order; a pattern without a range is refused. */
    @Test
    void patternExpandsRangeInOrder() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        // Settings: "Skip pre-batch creation step" unticked, so the category box shows
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(false);
        try (LocalServer server = new LocalServer()) {
            // The range runs from 8 to 12 inclusive, so there are five files, and %03d names them
            // img008 through img012.
            for (int i = 8; i <= 12; i++) {
                server.put(String.format("/img%03d.jpg", i), "image/jpeg", new byte[]{(byte) i});
            }
            AtomicReference<String> refusal = new AtomicReference<>();
            DialogDriver driver = new DialogDriver()
                    .then(BatchAddViaPatternBox.class, b -> {
                        b.nameField.setText("pattern");
                        b.folderField.setText(dir.toString());
                        // A letter range such as [a-c] is expected to be refused with a message
                        // that mentions "range".
                        b.patternField.setText(server.url("/img[a-c].jpg"));
                        b.saveAndClose();
                        b.patternField.setText(server.url("/img[8-12].jpg"));
                        // A padding of 3 turns 8 into 008, which matches the names served above.
                        b.paddingField.setText("3");
                        b.saveAndClose();
                    })
                    .thenMessage(refusal::set)
                    .then(PostBatchCreationConfirmBox.class, b -> b.saveAndClose());
            driver.run(() -> ui.miAddBatchWithPatternPressed(null));
            assertTrue(refusal.get().contains("range"), refusal.get());
            WFDownloadBatch batch = lastBatch(ui);
            List<String> expected = new ArrayList<>();
            for (int i = 8; i <= 12; i++) {
                expected.add(server.url(String.format("/img%03d.jpg", i)));
            }
            assertEquals(expected, addresses(batch));
            batch.startDownloads();
            // Only the count is checked here.
            assertEquals(5, waitForFiles(dir, 5).size());
        }
    }

    /** Pasted text keeps only its link lines (the rest is reported as skipped); a chosen text file gives its links. */
    @Test
    void clipboardTextAndTextFileGiveOnlyTheLinks() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(false);
        try (LocalServer server = new LocalServer()) {
            server.put("/p/1.txt", "text/plain", "one".getBytes());
            server.put("/p/2.txt", "text/plain", "two".getBytes());
            AtomicReference<String> skipped = new AtomicReference<>();
            DialogDriver driver = new DialogDriver()
                    .then(BatchAddViaClipboardBox.class, b -> {
                        b.nameField.setText("pasted");
                        b.saveFolderField.setText(dir.toString());
                        b.saveAndClose();
                    })
                    .thenMessage(skipped::set)
                    .then(PostBatchCreationConfirmBox.class, b -> b.saveAndClose());
            driver.run(() -> {
                // Of the four lines, only the two URLs are links. The skipped report is expected
                // to mention "2 total".
                setClipboard("Here are my files:\n" + server.url("/p/1.txt") + "\nand also\n" + server.url("/p/2.txt") + "\n");
                ui.miAddBatchFromClipboardPressed(null);
            });
            assertTrue(skipped.get().contains("2 total"), skipped.get());
            WFDownloadBatch pasted = lastBatch(ui);
            assertEquals(List.of(server.url("/p/1.txt"), server.url("/p/2.txt")), addresses(pasted));
            pasted.startDownloads();
            assertEquals(List.of("1.txt", "2.txt"), waitForFiles(dir, 2));

            // The file lists 2.txt before 1.txt and has a blank line between them. The batch must
            // keep the file's order and drop the blank line.
            Path list = Files.writeString(dir.resolve("links.lst"), server.url("/p/2.txt") + "\n\n" + server.url("/p/1.txt") + "\n");
            DialogDriver fromFile = new DialogDriver()
                    .then(BatchAddViaClipboardBox.class, b -> {
                        b.nameField.setText("from file");
                        b.saveFolderField.setText(dir.toString());
                        // The file is loaded while the box is open, before the save.
                        chooseFile(b, list);
                        b.saveAndClose();
                    })
                    .thenMessage(skipped::set)
                    .then(PostBatchCreationConfirmBox.class, b -> b.saveAndClose());
            fromFile.run(() -> {
                // The clipboard holds no link, so any address in the batch can only have come from
                // the file.
                setClipboard("nothing useful");
                ui.miAddBatchFromClipboardPressed(null);
            });
            assertEquals(List.of(server.url("/p/2.txt"), server.url("/p/1.txt")), addresses(lastBatch(ui)));
        }
    }

    /** An empty named batch is created and then takes links through the batch pane's Add URL and Add Multiple URLs buttons. */
    @Test
    void emptyBatchTakesLinksFromAddUrlButtons() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(false);
        try (LocalServer server = new LocalServer()) {
            server.put("/e/a.dat", "application/octet-stream", new byte[]{1});
            server.put("/e/b.dat", "application/octet-stream", new byte[]{2});
            server.put("/e/c.dat", "application/octet-stream", new byte[]{3});
            DialogDriver driver = new DialogDriver()
                    .then(BatchAddEmptyBox.class, b -> {
                        b.nameField.setText("empty one");
                        b.folderField.setText(dir.toString());
                        b.saveAndClose();
                    })
                    .then(PostBatchCreationConfirmBox.class, b -> b.saveAndClose())
                    .then(InputBox.class, b -> {
                        // The padded address is expected to be trimmed, since the final list holds
                        // it without spaces.
                        b.singleLineField.setText(" " + server.url("/e/a.dat") + " ");
                        b.btnConfirmPressed(null);
                    })
                    .then(InputBox.class, b -> {
                        b.multiLineArea.setText(server.url("/e/b.dat") + "\n" + server.url("/e/c.dat"));
                        b.btnConfirmPressed(null);
                    });
            List<String> before = new ArrayList<>();
            driver.run(() -> {
                // The clipboard is emptied before the empty batch is made. The list captured right
                // after creation must then be empty.
                setClipboard("");
                ui.miAddEmptyBatchPressed(null);
                before.addAll(addresses(ui.getCurrentBatch()));
                // Add URL answers the first InputBox through its single-line field, and Add
                // Multiple URLs answers the second through its multi-line area, one address per
                // line.
                ui.btnAddUrlPressed(null);
                ui.btnAddUrlsPressed(null);
            });
            WFDownloadBatch batch = lastBatch(ui);
            assertEquals("empty one", batch.getBatchName());
            assertEquals(List.of(), before);
            assertEquals(List.of(server.url("/e/a.dat"), server.url("/e/b.dat"), server.url("/e/c.dat")), addresses(batch));
            batch.startDownloads();
            assertEquals(List.of("a.dat", "b.dat", "c.dat"), waitForFiles(dir, 3));
        }
    }

    /** The "Open File" choice of the clipboard box, without the native file chooser. */
    static void chooseFile(BatchAddViaClipboardBox box, Path file) {
        try {
            // loadFileLinks is looked up by name and parameter type; setAccessible allows the call
            // even when the method is not public. A rename or a new signature breaks this, and the
            // test then fails with IllegalStateException.
            java.lang.reflect.Method m = BatchAddViaClipboardBox.class.getDeclaredMethod("loadFileLinks", java.io.File.class);
            m.setAccessible(true);
            m.invoke(box, file.toFile());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static void choose(PostBatchCreationConfirmBox box, String category) {
        // This takes the first ComboBox under the box's root and matches items by toString.
        // orElseThrow fails the test when no item has that name.
        ComboBox<Object> combo = find(box.getScene().getRoot(), ComboBox.class);
        combo.setValue(combo.getItems().stream().filter(c -> c.toString().equals(category)).findFirst().orElseThrow());
    }

    static WFDownloadBatch batchUnder(TreeItem<WFTreeNode> parent, WFDownloadBatch batch) {
        // Only the direct children of parent are searched, not deeper levels.
        return parent.getChildren().stream().map(TreeItem::getValue)
                .filter(n -> n instanceof BatchTreeNode b && b.getBatch() == batch)
                .map(n -> ((BatchTreeNode) n).getBatch()).findFirst().orElse(null);
    }

    static WFDownloadBatch lastBatch(WFMainUI ui) throws Exception {
        // The last batch in the list is taken as the one the test just created.
        return FxTestSupport.onFx(() -> ui.getBatches().get(ui.getBatches().size() - 1));
    }

    /** The names of the files under dir once there are count of them (waits at most 20 s). */
    static List<String> waitForFiles(Path dir, int count) throws Exception {
        List<String> names = List.of();
        // The loop polls at most 200 times, 100 ms apart, which is the 20 s limit. It stops early
        // once count files are seen.
        for (int i = 0; i < 200 && names.size() < count; i++) {
            Thread.sleep(100);
            // The folder may not exist until the first download creates it.
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> s = Files.walk(dir)) {
                // Empty files are not counted, so a file created but not yet written is ignored. A
                // file whose size cannot be read counts as absent.
                names = s.filter(Files::isRegularFile).filter(p -> {
                    try {
                        return Files.size(p) > 0;
                    } catch (Exception e) {
                        return false;
                    }
                }).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
            }
        }
        // The last listing is returned even when it holds fewer than count names, so the caller's
        // assertion shows what did arrive.
        return names;
    }
}

/*
 * Drives the main window's batch pane through its dialogs: opening a batch's folder, exporting its
 * links in three formats, listing and editing failed items, and the items table's context menu.
 * Each test gets the shared main window and a tree root from QueuedRunTest.clearTree, and builds a
 * new batch there whose folder sits under the JUnit temporary directory. It then triggers a UI
 * action and answers the windows that action opens through a DialogDriver, whose handlers are
 * chained in the order the dialogs are expected to appear. Where a real transfer is needed, links
 * point at a LocalServer. Results are checked on disk, in the batch model and in the server's
 * recorded requests.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.FxTestSupport.await;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.utils.FxUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mikosh.ui.controls.table.KeyValueTable;

/** The batch pane's folder, export and failed-items buttons and the items table's menu. */
class BatchPaneTest {

    /**
     * JUnit injects a new empty directory for each test, so batch folders and exported files from
     * one test never meet another's.
     */
    @TempDir
    Path dir;

    /** Open folder hands an existing batch folder to the desktop's opener (logged where there is none); a missing one is refused. */
    @Test
    void openFolderOpensExistingBatchFolder() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        TreeItem<WFTreeNode> root = QueuedRunTest.clearTree(ui);
        // The batch folder resolves to dir/folder, which does not exist yet, so the first open
        // attempt has to take the refusal path.
        WFDownloadBatch batch = QueuedRunTest.newBatch(ui, root, dir, "folder", "http://127.0.0.1:9/x");
        List<String> log = new ArrayList<>();
        Logger fxUtilsLog = Logger.getLogger(FxUtils.class.getName());
        // Captures every record FxUtils logs: its first parameter if it has parameters, otherwise
        // its message. This lets the check below find the folder path on the fallback line.
        // List.add returns true, so the filter still lets each record be published.
        fxUtilsLog.setFilter(r -> log.add(String.valueOf(r.getParameters() == null ? r.getMessage() : r.getParameters()[0])));
        AtomicReference<String> refusal = new AtomicReference<>();
        try {
            // The refusal message is stored instead of being dismissed by hand; run performs the
            // call and then handles the message it raises.
            DialogDriver driver = new DialogDriver().thenMessage(refusal::set);
            driver.run(() -> ui.openBatchFolder(batch));
            assertTrue(refusal.get().contains("doesn't exist"), refusal.get());

            // Creating the folder now sends the second attempt down the path that hands the folder
            // on.
            Files.createDirectories(dir.resolve("folder"));
            // Showing the batch and then reading it back with getSelectedBatch opens the folder of
            // whatever the pane now holds, on the FX thread.
            FxTestSupport.onFx(() -> {
                ui.showBatch(batch);
                ui.openBatchFolder(ui.getSelectedBatch());
                return null;
            });
            // No dialog or result marks the end of the opener, so a fixed pause gives it time to
            // run or to log before the filter comes off.
            Thread.sleep(500);
        } finally {
            // Removed in finally so that a failed assertion cannot leave the shared FxUtils logger
            // feeding this test's list.
            fxUtilsLog.setFilter(null);
        }
        // the desktop's opener got the folder: nothing logged, or (no opener here) one line naming it
        String folder = dir.resolve("folder").toFile().toString();
        // Either the opener took the folder silently, or exactly one captured line ends with the
        // folder's absolute path.
        assertTrue(log.isEmpty() || log.size() == 1 && log.get(0).endsWith(folder), log.toString());
    }

    /** Export writes the batch's links as text, an HTML page of links and JSON; a blank path is refused. */
    @Test
    void exportWritesTextHtmlAndJson() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        TreeItem<WFTreeNode> root = QueuedRunTest.clearTree(ui);
        String a = "http://127.0.0.1:9/e/a.jpg";
        // The second link carries a query with '&', so the HTML check also shows that the href
        // parses back to the exact raw address.
        String b = "http://127.0.0.1:9/e/b.jpg?x=1&y=2";
        WFDownloadBatch batch = QueuedRunTest.newBatch(ui, root, dir, "to export", a, b);
        FxTestSupport.onFx(() -> {
            ui.showBatch(batch);
            return null;
        });
        List<String> messages = new ArrayList<>();
        // Each pass exports the shown batch to dir/out with that format's radio button chosen. The
        // file gets the format's extension, so the three passes leave out.txt, out.html and
        // out.json.
        for (String format : List.of("text", "html", "json")) {
            DialogDriver driver = new DialogDriver().thenTitled("Export batch to a file", s -> {
                // On the text pass only, Export is pressed first while the path field is still
                // blank, which raises the refusal before the real export.
                if (format.equals("text")) {
                    DialogDriver.press(s, "Export");
                }
                DialogDriver.find(s.getScene().getRoot(), TextField.class).setText(dir.resolve("out").toString());
                s.getScene().getRoot().lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                        .filter(r -> r.getText().equals(format)).findFirst().orElseThrow().setSelected(true);
                DialogDriver.press(s, "Export");
            });
            // Messages are collected in order: the text pass adds the refusal (0) and its
            // confirmation (1), html adds 2 and json adds 3. So index 3 is the JSON confirmation
            // naming out.json.
            if (format.equals("text")) {
                driver.thenMessage(messages::add);
            }
            driver.thenMessage(messages::add);
            driver.run(() -> ui.exportCurrentBatch());
        }
        assertTrue(messages.get(0).contains("You have not provided where to save file"), messages.get(0));
        assertTrue(messages.get(3).contains("out.json"), messages.get(3));
        // Text export is one link per line, in batch order.
        assertEquals(List.of(a, b), Files.readAllLines(dir.resolve("out.txt")));
        String html = Files.readString(dir.resolve("out.html"));
        // Only anchors with an href are selected, in document order, so the a-then-b order is
        // checked as well as the addresses.
        assertEquals(List.of(a, b), org.jsoup.Jsoup.parse(html).select("a[href]").eachAttr("href"));
        assertTrue(html.contains("<title>to export</title>"), html);
        // The JSON holds the batch name under "title" and an array "links" whose objects carry
        // each link under "address".
        JsonObject json = JsonParser.parseString(Files.readString(dir.resolve("out.json"))).getAsJsonObject();
        assertEquals("to export", json.get("title").getAsString());
        List<String> exported = new ArrayList<>();
        json.getAsJsonArray("links").forEach(l -> exported.add(l.getAsJsonObject().get("address").getAsString()));
        assertEquals(List.of(a, b), exported);
    }

    /**
     * "See why" lists the failed items with their errors and copies them; Edit changes the
     * failed item's URL, so that starting the batch again downloads it.
     */
    @Test
    void failedItemsListedAndEditedUrlDownloads() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            // Only ok.bin and moved.bin exist on the server. The batch's second link, gone.bin,
            // has nothing behind it, so the first run ends with exactly one failure.
            server.put("/f/ok.bin", "application/octet-stream", new byte[]{1});
            server.put("/f/moved.bin", "application/octet-stream", new byte[]{2});
            TreeItem<WFTreeNode> root = QueuedRunTest.clearTree(ui);
            WFDownloadBatch batch = QueuedRunTest.newBatch(ui, root, dir, "failing", server.url("/f/ok.bin"), server.url("/f/gone.bin"));
            FxTestSupport.onFx(() -> {
                ui.showBatch(batch);
                return null;
            });
            batch.startDownloads();
            // Waiting for both conditions keeps the viewer from opening while the batch is still
            // counting.
            await("condition", () -> !batch.isRunning() && batch.getFailedCount() == 1);

            AtomicReference<String> shown = new AtomicReference<>();
            AtomicReference<String> copied = new AtomicReference<>();
            List<String> linkAfterEdit = new ArrayList<>();
            AtomicReference<FailedDownloadItemsViewer> viewer = new AtomicReference<>();
            // Handlers in order: the failed-items viewer, a message that is accepted without
            // checks after the viewer's menu item fires, and the item editor.
            DialogDriver driver = new DialogDriver()
                    .then(FailedDownloadItemsViewer.class, v -> {
                        viewer.set(v);
                        shown.set(DialogDriver.texts(v.getScene().getRoot()));
                        // Copies each failed link with its error to the system clipboard. The
                        // asserts below expect the URL, a tab, then error text.
                        v.copyLinksWithErrors(null);
                        copied.set(Clipboard.getSystemClipboard().getString());
                        // Row 0 is the only failed item; firing the first menu item on it leads,
                        // after the message handled next, to the editor.
                        v.itemsTable.getSelectionModel().select(0);
                        v.itemsTable.getContextMenu().getItems().get(0).fire();
                    })
                    .thenMessage(m -> { })
                    .then(DownloadItemPropertiesEditBox.class, e -> {
                        e.urlField.setText(server.url("/f/moved.bin"));
                        e.saveAndClose();
                        // Queued with runLater so the row is read and the viewer closed only after
                        // the editor's save has been handled. The single recorded entry shows this
                        // step ran.
                        Platform.runLater(() -> {
                            linkAfterEdit.add(String.valueOf(viewer.get().itemsTable.getItems().get(0)));
                            viewer.get().btnClosePressed(null);
                        });
                    });
            driver.run(() -> ui.viewFailedItems(null));
            assertTrue(shown.get().contains("1 download items failed"), shown.get());
            // The copy starts with the failed URL plus a tab and is longer than that prefix, so
            // some error text follows the tab.
            assertTrue(copied.get().startsWith(server.url("/f/gone.bin") + "\t"), copied.get());
            assertTrue(copied.get().length() > server.url("/f/gone.bin").length() + 1, copied.get());
            assertEquals(1, linkAfterEdit.size());
            // Index 1 is the former gone.bin item, whose link now reads moved.bin.
            assertEquals(server.url("/f/moved.bin"), batch.getItems().get(1).getDownloadLink().getAddress());

            FxTestSupport.onFx(() -> {
                // Starting the shown batch again retries the edited item; its file lands in the
                // batch's folder, failing/moved.bin.
                ui.startCurrentBatch(null);
                return null;
            });
            await("condition", () -> Files.exists(dir.resolve("failing/moved.bin")));
            await("condition", () -> !batch.isRunning());
            assertEquals(0, batch.getFailedCount());
        }
    }

    /**
     * An item managed manually stays out of the queue until added back; Properties shows
     * one item's details, and the group edit of several items sets a header and user agent that their next
     * download sends (a referrer typed while referrers are left alone is not sent); one item's Edit after it
     * shows the item's own URL.
     */
    @Test
    void itemsMenuManageManuallyAndProperties() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        try (LocalServer server = new LocalServer()) {
            server.put("/t/1.bin", "application/octet-stream", new byte[]{1});
            server.put("/t/2.bin", "application/octet-stream", new byte[]{2});
            server.put("/t/3.bin", "application/octet-stream", new byte[]{3});
            TreeItem<WFTreeNode> root = QueuedRunTest.clearTree(ui);
            WFDownloadBatch batch = QueuedRunTest.newBatch(ui, root, dir, "items",
                    server.url("/t/1.bin"), server.url("/t/2.bin"), server.url("/t/3.bin"));
            // Every context-menu action below acts on this table's current selection.
            TableView<WFDownloadItem> table = ui.getItemTable();
            FxTestSupport.onFx(() -> {
                ui.showBatch(batch);
                // Row 2 (3.bin) is set to be managed manually before any run starts.
                table.getSelectionModel().clearAndSelect(2);
                MainWindowSupport.item(table.getContextMenu().getItems(), "Manage manually").fire();
                return null;
            });
            await("condition", () -> batch.getItems().get(2).isManagedManually());
            // The run fetches the other items. Once 2.bin exists and the batch has stopped, 3.bin
            // must still be missing, because its item stayed out of the queue.
            batch.startDownloads();
            await("condition", () -> Files.exists(dir.resolve("items/2.bin")));
            await("condition", () -> !batch.isRunning());
            assertFalse(Files.exists(dir.resolve("items/3.bin")));

            // One row -> the item's details
            AtomicReference<String> details = new AtomicReference<>();
            // Joins the box's link, file name and location texts with " | ", then closes the box
            // so that run can return.
            DialogDriver info = new DialogDriver().then(DownloadItemInfoBox.class, box -> {
                details.set(box.linkText.getText() + " | " + box.fileNameText.getText() + " | " + box.locationText.getText());
                box.btnClosePressed(null);
            });
            info.run(() -> {
                // Row 2 is still selected, so it goes back to the queue first. Then one row is
                // selected, so Properties opens the info box rather than a group edit.
                MainWindowSupport.item(table.getContextMenu().getItems(), "Add back to queue").fire();
                table.getSelectionModel().clearAndSelect(0);
                MainWindowSupport.item(table.getContextMenu().getItems(), "Properties").fire();
            });
            // For row 0 the text reads "<url>/t/1.bin | 1.bin | <location>"; only the location is
            // left unchecked.
            assertTrue(details.get().startsWith(server.url("/t/1.bin") + " | 1.bin | "), details.get());
            await("condition", () -> !batch.getItems().get(2).isManagedManually());

            // several rows -> confirmed group edit with a custom header, sent on the next download
            List<String> messages = new ArrayList<>();
            // With several rows selected, Properties first asks to confirm the group edit
            // (answered Yes) and then opens the shared editor.
            DialogDriver group = new DialogDriver()
                    .thenTitled("Multiple items edit", s -> DialogDriver.press(s, "Yes"))
                    .then(DownloadItemPropertiesEditBox.class, e -> {
                        Map<String, String> headers = new LinkedHashMap<>();
                        headers.put("X-Group", "edited");
                        DialogDriver.find(e.getScene().getRoot(), KeyValueTable.class).setMap(headers);
                        e.userAgentCheckBox.setSelected(true);
                        e.userAgentField.setText("Agent/G");
                        // The referrer is typed while its box is ticked, and then the box is
                        // cleared. The text stays in the field while the edit says to leave
                        // referrers alone, so no Referer may be sent.
                        e.referrerCheckBox.setSelected(true);
                        e.referrerField.setText("http://ref.example/");
                        e.referrerCheckBox.setSelected(false); // referrers left alone
                        e.saveAndClose();
                    })
                    .thenMessage(messages::add);
            group.run(() -> {
                table.getSelectionModel().clearSelection();
                // Rows 1 and 2 (2.bin and 3.bin) are edited together.
                table.getSelectionModel().selectIndices(1, 2);
                MainWindowSupport.item(table.getContextMenu().getItems(), "Properties").fire();
            });
            assertTrue(messages.get(0).contains("edited successfully"), messages.get(0));
            // Both lists are cleared so that index i in requests and index i in requestHeaders
            // describe the same request, from this run only.
            server.requestHeaders.clear();
            server.requests.clear();
            // Only 3.bin is still missing, so this run's GET for it carries the settings from the
            // group edit.
            batch.startDownloads();
            await("condition", () -> Files.exists(dir.resolve("items/3.bin")));
            List<String> sent = new ArrayList<>();
            for (int i = 0; i < server.requests.size(); i++) {
                if (server.requests.get(i).startsWith("GET /t/3.bin")) {
                    Map<String, List<String>> h = server.requestHeaders.get(i);
                    // The lookups use the exact keys "X-group" and "User-agent". A header that is
                    // present yields its list of values, and a missing one yields null.
                    sent.add(h.get("X-group") + " " + h.get("User-agent") + " " + h.get("Referer"));
                }
            }
            // Exactly one GET for 3.bin, sending X-Group [edited] and user agent [Agent/G] but no
            // Referer.
            assertEquals(List.of("[edited] [Agent/G] null"), sent);

            // After the group edit: one row's Edit shows and keeps the item's own URL
            AtomicReference<String> url = new AtomicReference<>();
            AtomicReference<DownloadItemInfoBox> infoBox = new AtomicReference<>();
            // Chain: the info box opens and its Edit button fires; the warning about editing a
            // completed download is confirmed; then the editor's URL is read and saved unchanged.
            new DialogDriver().then(DownloadItemInfoBox.class, box -> {
                infoBox.set(box);
                box.editButton.fire();
            }).thenTitled("Editing an already completed download.", DialogDriver::yes)
                    .then(DownloadItemPropertiesEditBox.class, e -> {
                        url.set(e.urlField.getText());
                        e.saveAndClose();
                        // The info box is closed after the editor's save is handled, which lets
                        // run return.
                        Platform.runLater(() -> infoBox.get().btnClosePressed(null));
                    }).run(() -> {
                        table.getSelectionModel().clearAndSelect(0);
                        MainWindowSupport.item(table.getContextMenu().getItems(), "Properties").fire();
                    });
            // Row 0 was not part of the group edit; its editor shows its own address, and saving
            // leaves the link as it was.
            assertEquals(server.url("/t/1.bin"), url.get());
            assertEquals(server.url("/t/1.bin"), batch.getItems().get(0).getDownloadLink().getAddress());
        }
    }
}

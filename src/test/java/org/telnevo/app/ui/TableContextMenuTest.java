/*
 * Drives the downloads table's context menu as a user would: click shows a batch, selects the
 * given rows and looks up the entry by its text on the FX thread, then fires it through later so
 * click returns before the entry's action is done. The tests then answer dialogs with press and
 * wait with await for the effect on disk, on the server's request log, on the clipboard or on the
 * batch.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.telnevo.app.FxTestSupport.await;
import static org.telnevo.app.ui.MainWindowSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.Test;
import org.telnevo.app.LocalServer;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.lib.ResumableBatchDownloader.DownloadItem;

/** The downloads table's context menu on rows of the shown batch. */
class TableContextMenuTest {

    /** Shows the batch, selects its rows and clicks the context-menu entry with the text (sub-menus included). */
    static void click(WFDownloadBatch batch, String text, int... rows) throws Exception {
        WFMainUI ui = mainUi();
        MenuItem item = fx(() -> {
            ui.showBatch(batch);
            // Clearing first keeps rows from an earlier click from adding to this selection.
            ui.getItemTable().getSelectionModel().clearSelection();
            for (int row : rows) {
                ui.getItemTable().getSelectionModel().select(batch.getItems().get(row));
            }
            // If the table does not hold this batch's items, select finds nothing and the count
            // falls short.
            assertEquals(rows.length, ui.getItemTable().getSelectionModel().getSelectedItems().size(),
                    "rows " + ui.getItemTable().getItems() + " of " + batch.getItems() + " current " + ui.getCurrentBatch());
            // When no entry matches, find returns null and the method reference below throws
            // NullPointerException at once on the test thread.
            return find(ui.getItemTable().getContextMenu().getItems(), text);
        });
        later(item::fire);
    }

    /**
     * Depth-first search in menu order: an entry whose own text matches wins before its sub-menu
     * is searched, and null comes back only when no entry at any depth matches.
     */
    private static MenuItem find(List<MenuItem> items, String text) {
        for (MenuItem m : items) {
            MenuItem found = text.equals(m.getText()) ? m : m instanceof Menu ? find(((Menu) m).getItems(), text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Stop halts the selected item keeping its partial file, Resume continues that file with a
     * Range request, Restart downloads it again from the start into the same file.
     */
    @Test
    void stopResumeAndRestartSelectedItem() throws Exception {
        LocalServer server = server();
        byte[] first = bytes(2_000_000);
        server.put("/t1/v.bin", "application/octet-stream", first);
        WFDownloadBatch batch = addBatch("t1", "/t1/v.bin");
        DownloadItem item = batch.getDownloader().getDownloadTasks().get(0);
        // While slow is true the item is throttled, so the 2,000,000-byte download is still
        // running when Stop arrives; clearing it before Resume lets the rest run at full speed.
        AtomicBoolean slow = new AtomicBoolean(true);
        throttle(item, slow, 50);

        click(batch, "Restart", 0);
        await("running", () -> item.getDownloadedSize() > 0);
        click(batch, "Stop", 0);
        await("stopped", () -> !item.isRunning() && item.getDownloadResult() != null);
        assertTrue(item.getDownloadResult().isStopped());
        // The partial file must hold some but not all bytes, which shows Stop kept what was
        // written.
        long partial = new File("t1/v.bin").length();
        assertTrue(partial > 0 && partial < first.length);

        slow.set(false);
        click(batch, "Resume", 0);
        await("resumed to the end", () -> !item.isRunning() && item.getDownloadResult().isSuccessful());
        assertArrayEquals(first, Files.readAllBytes(Path.of("t1/v.bin")));
        assertTrue(rangeSent(partial));

        // The new content is shorter than the first, so the exact byte comparison below also
        // proves the old tail was not left in the file.
        byte[] second = bytes(1_500_000);
        server.put("/t1/v.bin", "application/octet-stream", second);
        // Counting requests first keeps the earlier successful result from satisfying the wait
        // before the restart has reached the server.
        int before = server.requests.size();
        click(batch, "Restart", 0);
        await("restarted", () -> server.requests.size() > before && !item.isRunning() && item.getDownloadResult().isSuccessful());
        assertArrayEquals(second, Files.readAllBytes(Path.of("t1/v.bin")));
        assertEquals(1, new File("t1").list().length);
        assertNull(server.requestHeaders.get(server.requestHeaders.size() - 1).get("Range"));
    }

    /** Copy the selected rows' links or whole rows; Remove asks first, then takes the rows out of the batch. */
    @Test
    void copyAndRemoveSelectedRows() throws Exception {
        WFMainUI ui = mainUi();
        LocalServer server = server();
        WFDownloadBatch batch = addBatch("t8", "/t8/a.txt", "/t8/b.txt", "/t8/c.txt");

        // Rows 0 and 2 give their two links joined by a newline, in row order.
        click(batch, "Copy just the links to clipboard", 0, 2);
        await("links copied", () -> (server.url("/t8/a.txt") + "\n" + server.url("/t8/c.txt")).equals(clipboard()));
        click(batch, "Copy as rows to clipboard", 1);
        // The tab marks the row copy, since the clipboard still holds the newline-joined links
        // until then.
        await("row copied", () -> clipboard().contains("\t"));
        String[] fields = clipboard().split("\t");
        assertEquals("2", fields[0]);
        assertEquals(server.url("/t8/b.txt"), fields[1]);
        assertEquals("b.txt", fields[2]);

        click(batch, "Remove", 0, 1);
        press("Confirm Removal", "No");
        assertEquals(3, batch.getItems().size());
        click(batch, "Remove", 0, 1);
        press("Confirm Removal", "Yes");
        await("removed", () -> batch.getItems().size() == 1);
        assertEquals(List.of(server.url("/t8/c.txt")), batch.getLinks().stream().map(l -> l.getAddress()).toList());
        assertEquals(1, batch.getDownloader().getDownloadTasks().size());
        assertEquals(1, (int) fx(() -> ui.getItemTable().getItems().size()));
    }

    private static String clipboard() throws Exception {
        // String.valueOf turns a null clipboard string into the text null, so equals and contains
        // in the waits never throw.
        return String.valueOf(fx(() -> Clipboard.getSystemClipboard().getString()));
    }

    /**
     * Open and Open folder tell when nothing is on disk yet; opening a downloaded executable asks
     * first and is dropped when declined; an existing folder is opened without complaint.
     */
    @Test
    void openFileAndFolder() throws Exception {
        server().put("/t5/setup.exe", "application/octet-stream", bytes(100));
        WFDownloadBatch batch = addBatch("t5", "/t5/setup.exe", "/t5/later.txt");

        click(batch, "Open", 1);
        press("File Open error", "Ok");
        click(batch, "Open folder", 1);
        press("Folder Open error", "Ok");

        batch.getDownloader().getDownloadTasks().get(0).download();
        assertTrue(new File("t5/setup.exe").isFile());
        click(batch, "Open", 0);
        press("Warning opening an executable file.", "No");
        click(batch, "Open folder", 1);
        // The pause gives an error dialog time to appear before showing is checked for it.
        Thread.sleep(300);
        assertNull(showing("Folder Open error"));
    }
}

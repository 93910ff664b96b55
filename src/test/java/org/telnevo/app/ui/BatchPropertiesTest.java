/*
 * Creates a batch through the add-empty-batch menu with the box that is usually skipped turned on.
 * The test fills in the post-creation box, the item defaults and the size filter, adds three
 * server links and checks that the downloads follow those choices. Each box is answered by queuing
 * UI calls with later and whenShown from MainWindowSupport, so every window is open before its
 * handler edits it. The config flag the test changes is set back after all tests.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.telnevo.app.FxTestSupport.await;
import static org.telnevo.app.ui.MainWindowSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.FolderSaveChoice;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.misc.SizeEntryBox;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader.DownloadItem;
import org.telnevo.lib.ResumableBatchDownloader.FolderSaveOption;

import mikosh.ui.controls.table.KeyValueTable;

/** The properties box shown when a batch is created, and what its settings do to the downloads. */
class BatchPropertiesTest {

    /**
     * Runs once after every test in the class and puts the skip flag back to true, because the
     * test below sets it to false on the app-wide config.
     */
    @org.junit.jupiter.api.AfterAll
    static void restoreSetting() {
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(true);
    }

    /**
     * Returns the index-th node of the given type among everything under the window's root, in
     * lookupAll's order; asking past the last match throws.
     */
    private static <T extends Node> T node(Window w, Class<T> type, int index) {
        return w.getScene().getRoot().lookupAll("*").stream().filter(type::isInstance).map(type::cast)
                .toList().get(index);
    }

    /**
     * Set batch properties at creation (PostBatchCreationConfirmBox, SizeFilterBox,
     * DownloadItemPropertiesEditBox): the folder option, concurrency, file-exists action, size restriction,
     * user agent, headers and credentials chosen for a new batch decide where and what it downloads.
     */
    @Test
    void propertiesChosenAtCreationRuleTheDownloads() throws Exception {
        WFMainUI ui = mainUi();
        LocalServer server = server();
        // auth.txt only answers to basic auth as user/pw, and big.bin is 5000 bytes, above the
        // 1000-byte limit set later.
        server.put("/p/x/small.txt", "text/plain", "fresh".getBytes()).put("/p/y/big.bin", "application/octet-stream", new byte[5000])
                .put("/p/y/auth.txt", "text/plain", "secret".getBytes()).requireBasicAuth("/p/y/auth.txt", "user", "pw");
        // The folder is relative to the working directory. x/small.txt is written beforehand with
        // other content so that the overwrite choice can be checked.
        File folder = new File("props").getAbsoluteFile();
        new File(folder, "x").mkdirs();
        Files.writeString(Path.of("props/x/small.txt"), "old content");
        // Makes batch creation show the box that is skipped by default.
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(false);
        BatchAddEmptyBox emptyBox = fx(ui::getEmptyBatchBox);
        PostBatchCreationConfirmBox post = fx(ui::getPostCreationConfirmBox);
        DownloadItemPropertiesEditBox itemBox = fx(ui::getPropertiesEditBox);

        // The menu action is queued rather than called, so the whenShown that follows can catch
        // the box it opens.
        later(() -> ui.miAddEmptyBatchPressed(null));
        whenShown(emptyBox, () -> {
            emptyBox.nameField.setText("props");
            emptyBox.folderField.setText(folder.getPath());
            emptyBox.btnAcceptPressed(null);
        });
        whenShown(post, () -> {
            post.concurrentDownloadsField.setText("3");
            post.folderSaveCombo.getItems().stream()
                    .filter(c -> ((FolderSaveChoice) c).getFolderSaveOption() == FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT)
                    .findFirst().ifPresent(c -> post.folderSaveCombo.getSelectionModel().select(c));
            post.conflictActionCombo.getSelectionModel().select(FxUtils.fileExistsActionToString(FileExistsAction.OVERWRITE_EXISTING_FILE));
            // The items button is fired from a queued call, so the item editor opens after this
            // handler has returned.
            later(post.batchItemsButton::fire);
        });
        whenShown(itemBox, () -> {
            itemBox.userAgentCheckBox.setSelected(true);
            itemBox.userAgentField.setText("Agent/7");
            node(itemBox, KeyValueTable.class, 0).setMap(Map.of("X-Test", "yes"));
            itemBox.authEnableCheckBox.setSelected(true);
            itemBox.usernameField.setText("user");
            itemBox.passwordField.setText("pw");
            itemBox.btnAcceptPressed(null);
        });
        // The size-restriction button is found by its text among the batch items row's children.
        later(() -> post.batchItemsRow.getChildren().stream().filter(n -> n instanceof Button
                && "Download restriction by size".equals(((Button) n).getText())).forEach(b -> ((Button) b).fire()));
        Window w = window("Restrict which items are downloaded based on size");
        fx(() -> {
            // Ticks the second check box and sets the second size entry to 1000 bytes. The run
            // below expects the 5000-byte file to be refused for its size while the small files
            // pass.
            node(w, CheckBox.class, 1).setSelected(true);
            node(w, SizeEntryBox.class, 1).setBytes(1000);
        });
        press("Restrict which items are downloaded based on size", "Accept");
        fx(() -> post.btnAcceptPressed(null));

        await("batch created", () -> ui.getCurrentBatch() != null && "props".equals(ui.getCurrentBatch().getBatchName()));
        WFDownloadBatch batch = ui.getCurrentBatch();
        assertEquals(3, batch.getDownloader().getAllowedNumOfConcurrentDownloads());

        InputBox input = fx(ui::getInputBox);
        later(() -> ui.btnAddUrlsPressed(null));
        // The batch now has item defaults, so adding URLs first shows the modification warning,
        // which is answered Yes.
        press("Link modification warning!", "Yes");
        whenShown(input, () -> {
            input.multiLineArea.setText(String.join("\n", server.url("/p/x/small.txt"), server.url("/p/y/big.bin"), server.url("/p/y/auth.txt")));
            input.btnConfirmPressed(null);
        });
        await("links added", () -> batch.getItems().size() == 3);
        fx(() -> ui.btnStartPressed(null));
        await("batch ended", () -> batch.getSuccessCount() + batch.getFailedCount() == 3 && !batch.isRunning());

        // The old file was overwritten with the new content, and x holds no renamed copy beside
        // it.
        assertEquals("fresh", Files.readString(Path.of("props/x/small.txt")));
        assertEquals(List.of("small.txt"), List.of(new File(folder, "x").list()));
        assertEquals("secret", Files.readString(Path.of("props/y/auth.txt")));
        // Task 1 is big.bin, the second link entered.
        DownloadItem big = batch.getDownloader().getDownloadTasks().get(1);
        assertFalse(big.getDownloadResult().isSuccessful());
        assertTrue(big.getDownloadResult().getFailReason().contains("size"));
        assertFalse(new File(folder, "y/big.bin").exists());
        // At least one recorded request carried both the chosen user agent and the custom header,
        // looked up under the keys the server's maps use.
        assertTrue(server.requestHeaders.stream().anyMatch(h -> List.of("Agent/7").equals(h.get("User-agent"))
                && List.of("yes").equals(h.get("X-test"))));
    }
}

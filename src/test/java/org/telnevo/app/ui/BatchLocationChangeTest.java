package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.DialogDriver.press;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.MainWindowSupport.mainUi;
import static org.telnevo.app.ui.TreeMenuTest.click;
import static org.telnevo.app.ui.TreeMenuTest.d;
import static org.telnevo.app.ui.TreeMenuTest.downloaded;
import static org.telnevo.app.ui.TreeMenuTest.itemOf;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.telnevo.app.objects.LocationPair;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.lib.ResumableBatchDownloader.DownloadItem;
import org.telnevo.app.FxTestSupport;

/** Changing batch locations from the tree menu, with the files moved along. */
class BatchLocationChangeTest {

    private static String text(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    /**
     * Change location to dst as Browse leaves it (with replacing unticked when a conflict button is given):
     * the one file that can't be moved is reported, then Resolve errors answers a conflict with the button.
     */
    private static void relocate(WFDownloadBatch batch, File dst, String button, Runnable onReport) throws Exception {
        BatchLocationChangeRunBox run = fx(() -> mainUi().getLocationChangeRunBox());
        StringBuilder msg = new StringBuilder();
        DialogDriver driver = d().then(BatchLocationChangeConfigBox.class, b -> {
            b.getScene().getRoot().lookupAll(".text-field").stream().map(n -> (TextField) n)
                    .filter(t -> !t.getPromptText().isEmpty()).findFirst().orElseThrow().setText(dst.getPath());
            b.getScene().getRoot().lookupAll(".check-box").forEach(c -> ((CheckBox) c).setSelected(button == null));
            press(b, "Accept");
        }).thenMessage(m -> {
            msg.append(m);
            onReport.run();
        }).then(BatchLocationChangeRunBox.class, r -> press(r, "Resolve errors"));
        if (button != null) {
            driver.then(FileMoveErrorsActionBox.class, b -> press(b, button)).thenTitled("Action completed", s -> press(s, "Ok"));
        }
        click(driver, "Change location", itemOf(batch));
        FxTestSupport.await("run box closed", () -> !run.isShowing());
        assertTrue(msg.toString().contains("resolve 1 errors"), msg.toString());
        assertEquals(dst.getPath(), batch.getDownloader().getDownloadLocation());
    }

    /**
     * Change location moves the batch's files to the new folder (the box opens on moving files); a file
     * already there is reported, Replace moves it over the old one and Skip keeps the one that was there.
     * A file kept from moving for another reason is moved by Resolve errors once the way is clear. The items
     * follow their files.
     */
    @Test
    void changeLocationMovesFilesWithReplaceAndSkip() throws Exception {
        WFDownloadBatch batch = downloaded("g4-src", "a.txt", "b.txt");
        File dst = new File("g4-dst").getAbsoluteFile();
        File dst2 = new File("g4-dst2").getAbsoluteFile();
        dst.mkdirs();
        dst2.mkdirs();
        Files.writeString(new File(dst, "b.txt").toPath(), "older b");
        Files.writeString(new File(dst2, "a.txt").toPath(), "kept a");

        relocate(batch, dst, "Replace", () -> { });
        assertEquals("g4-src/a.txt", text(new File(dst, "a.txt")));
        assertEquals("g4-src/b.txt", text(new File(dst, "b.txt")));
        assertFalse(new File("g4-src", "a.txt").exists() || new File("g4-src", "b.txt").exists());
        for (DownloadItem item : batch.getDownloader().getDownloadTasks()) {
            assertEquals(dst.getPath(), new File(item.getDownloadFilePath()).getParent());
        }

        relocate(batch, dst2, "Skip", () -> { });
        assertEquals("kept a", text(new File(dst2, "a.txt")));
        assertEquals("g4-src/b.txt", text(new File(dst2, "b.txt")));
        assertTrue(new File(dst, "a.txt").isFile());

        // a file kept from moving by a folder of its name: once the folder is gone, Resolve errors moves it
        File dst3 = new File("g4-dst3").getAbsoluteFile();
        File blocker = new File(dst3, "b.txt");
        blocker.mkdirs();
        Files.writeString(new File(blocker, "inner").toPath(), "x");
        relocate(batch, dst3, null, () -> FileUtils.deleteQuietly(blocker));
        assertEquals("g4-src/b.txt", text(new File(dst3, "b.txt")));
        assertEquals(new File(dst3, "b.txt").getPath(), batch.getDownloader().getDownloadTasks().get(1).getDownloadFilePath());
    }

    /**
     * Change batch locations on two selected batches lists each old folder once; a row left empty is
     * refused; "Change location only" points both batches at their new folders and leaves the files.
     */
    @Test
    void changeLocationsOfSeveralBatches() throws Exception {
        WFDownloadBatch one = downloaded("g5-one", "x.txt");
        WFDownloadBatch two = downloaded("g5-two", "y.txt");
        File newOne = new File("g5-new1").getAbsoluteFile();
        File newTwo = new File("g5-new2").getAbsoluteFile();
        BatchLocationsChangeConfigBox box = fx(() -> mainUi().getLocationsChangeConfigBox());
        @SuppressWarnings("unchecked")
        List<LocationPair> rows = ((TableView<LocationPair>) box.getScene().getRoot().lookup(".table-view")).getItems();
        StringBuilder msgs = new StringBuilder();
        click(d().then(BatchLocationsChangeConfigBox.class, b -> {
            msgs.append(rows.size()).append(' ');
            rows.get(0).setNewLocation(newOne.getPath());
            press(b, "Accept");
        }).thenMessage(m -> {
            msgs.append(m);
            Platform.runLater(() -> {
                rows.get(1).setNewLocation(newTwo.getPath());
                box.getScene().getRoot().lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                        .filter(r -> r.getText().equals("Change location only")).findFirst().orElseThrow().setSelected(true);
                press(box, "Accept");
            });
        }).thenTitled("Operation completed", s -> press(s, "Ok")), "Change batch locations", itemOf(one), itemOf(two));

        assertTrue(msgs.toString().startsWith("2 ") && msgs.toString().contains("not set new locations"), msgs.toString());
        FxTestSupport.await("both changed", () -> newTwo.getPath().equals(two.getDownloader().getDownloadLocation()));
        assertEquals(newOne.getPath(), one.getDownloader().getDownloadLocation());
        assertTrue(new File("g5-one", "x.txt").isFile() && new File("g5-two", "y.txt").isFile());
        assertFalse(newOne.exists());
    }
}

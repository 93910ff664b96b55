/*
 * Checks that crawler box settings survive Save, Export, Import and Load for the open-directory,
 * crawl and forum boxes, and that a wrong-type import file is refused. Each test opens a box
 * through CrawlerUiSupport.open. roundTrip then puts a setting into the box and saves it under a
 * name. It writes the export file directly, removes the setting, and brings it back twice: once
 * through the import dialog and once by dropping the file on the main window. Finally it loads the
 * setting into the box again. Settings are compared as Gson JSON, so every serialized field must
 * match. Buttons that open dialogs are pressed with pressLater so the test thread can then find
 * each window by its title.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.telnevo.app.FxTestSupport.awaitFx;
import static org.telnevo.app.ui.CrawlerUiSupport.*;
import static org.telnevo.app.ui.DialogDriver.*;
import static org.telnevo.app.ui.MainWindowSupport.*;

import java.io.File;
import java.util.List;
import java.util.Map;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import org.junit.jupiter.api.Test;
import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.config.CrawlerConfig;
import org.telnevo.app.config.ForumCrawlerConfig;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.ui.BatchAddWizardBox.FetchMode;
import org.telnevo.app.ui.misc.SizeEntryBox;
import org.telnevo.lib.utils.TextUtils;

class CrawlSettingsTransferTest {

    /**
     * Comparing settings as Gson trees or strings checks every serialized field without relying on
     * the setting classes' equals.
     */
    private static final Gson GSON = new Gson();
    private static final String START = "http://127.0.0.1:9/start/";

    /**
     * Each box's Save / Load / Export / Import (.wfxo, .wfxc, .wfxf): a setting saved in the
     * box, exported, imported by file and by dropping the file on the main window, and loaded again
     * comes back the same, and a size filter edited afterwards leaves it alone.
     */
    @Test
    void savedExportedImportedAndDroppedSettingComesBack() throws Exception {
        WFMainUI ui = mainUi();
        CrawlerConfig od = new CrawlerConfig();
        od.setImagesRequired(true);
        od.setMaxCrawlDepth(3);
        od.setMinFetchDepthAllowed(1);
        od.setCrawlDomainFilterMode(CrawlerConfig.EXTERNAL_LINKS_ONLY);
        od.setResultUrlFilter(filter(false, false, "holiday"));
        od.setFileSizeConstraint(size(100, 5000));
        roundTrip(ui, open(FetchMode.OPEN_DIRECTORY, START, ui::getOpenDirectoryBatchBox), od, "Save crawl setting.", ".wfxo");

        CrawlerConfig crawl = new CrawlerConfig();
        crawl.setVideosRequired(true);
        crawl.setCrawlDomainFilterMode(CrawlerConfig.SITE_LINKS_ONLY);
        crawl.setResultDomainFilterMode(CrawlerConfig.EXTERNAL_LINKS_ONLY);
        crawl.setCrawlUrlFilter(filter(false, false, "blog"));
        roundTrip(ui, open(FetchMode.CRAWL, START, ui::getCrawlerBatchBox), crawl, "Save crawl setting.", ".wfxc");

        ForumCrawlerConfig forum = new ForumCrawlerConfig();
        forum.setSkipIrrelevantLinks(true);
        forum.setNextPagesCssSelector(".thread-nav");
        forum.setNextPagesRegexFilter("page-\\d+");
        forum.setFileSizeConstraint(size(10, -1));
        roundTrip(ui, open(FetchMode.FORUM, START, ui::getForumsBatchBox), forum, "Save forum setting.", ".wfxf");
    }

    private static <T> void roundTrip(WFMainUI ui, BatchAddForCrawlerBoxBase<T> box, T setting, String saveTitle, String extension)
            throws Exception {
        // The setting goes into the box's controls, and Save rebuilds it from them, so the
        // comparison below shows whether the box keeps every field.
        fx(() -> box.applyItem(setting));
        T saved = save(box, saveTitle, "shared");
        JsonObject expected = GSON.toJsonTree(setting).getAsJsonObject();
        // Save adds the typed name, so the expected tree is the setting plus "name": "shared".
        expected.addProperty("name", "shared");
        assertEquals(expected, GSON.toJsonTree(saved), "saved as set in the box");

        File file = export(box, box.getType(), saved, "shared" + extension);

        // The saved setting is removed first so that a later named lookup can only find the
        // imported copy.
        fx(() -> box.getItems2().remove(saved));
        pressLater(box.importCrawlButton);
        importFile(window("Import setting from file"), file, false);
        dismiss("Import successful");
        assertEquals(GSON.toJson(saved), GSON.toJson(fx(() -> named(box, "shared"))), "imported by file");

        // The file-imported copy is removed as well, so the setting can only come back through the
        // drop.
        fx(() -> box.getItems2().remove(named(box, "shared")));
        // The drop goes through the main window's drag-dropped handler; the check after it finds
        // the setting back in this box's list.
        fx(() -> drop(ui, file));
        T dropped = fx(() -> named(box, "shared"));
        assertEquals(GSON.toJson(saved), GSON.toJson(dropped), "imported by dropping the file");

        fx(() -> box.applyItem(null));
        pressLater(box.loadCrawlButton);
        Stage loadBox = window("Load crawler setting");
        fx(() -> {
            TableView<?> table = (TableView<?>) loadBox.getScene().getRoot().lookup(".table-view");
            // The dropped object is picked in the load table, and its values are saved again under
            // a second name, "copy".
            table.getSelectionModel().select(table.getItems().indexOf(dropped));
            button(loadBox, "Load").fire();
        });
        T again = save(box, saveTitle, "copy");
        // Renaming "shared" to "copy" in the first save's JSON must give the second save exactly,
        // so Load restored every other field.
        assertEquals(GSON.toJson(saved).replace("\"shared\"", "\"copy\""), GSON.toJson(again), "loaded back into the box");

        // The stored list is snapshotted before the size filter is edited, setting 1 byte with the
        // less-than option, and accepted.
        String stored = fx(() -> GSON.toJson(box.getItems2()));
        pressLater(box.fileSizeFilterButton);
        Stage sizes = window("File size filter");
        fx(() -> {
            find(sizes.getScene().getRoot(), SizeEntryBox.class).setBytes(1);
            fire(sizes, SizeFilterBox.LESS_THAN_LABEL);
            button(sizes, "Accept").fire();
        });
        // An unchanged list shows that the filter edit changed only the box's current values and
        // not the saved settings.
        assertEquals(stored, fx(() -> GSON.toJson(box.getItems2())), "a size edited after a save leaves the saved settings");
        fx(box.cancelButton::fire);
        // Waiting for the box to close keeps the next roundTrip from opening a box that is still
        // showing.
        awaitFx("closed", 20, () -> !box.isShowing());
    }

    /** A file of another box's type is refused and leaves the list; "remove existing" replaces it. */
    @Test
    void importRefusesOtherTypeAndCanReplaceList() throws Exception {
        BatchAddForCrawlerBox box = open(FetchMode.CRAWL, START, mainUi()::getCrawlerBatchBox);
        CrawlerConfig setting = new CrawlerConfig();
        setting.setAudiosRequired(true);
        // A blank setting makes the list non-empty, so the before snapshot shows whether the
        // refused import removed anything even with remove existing on.
        fx(() -> box.getItems2().add(new CrawlerConfig()));
        String before = fx(() -> GSON.toJson(box.getItems2()));
        pressLater(box.importCrawlButton);
        Stage importBox = window("Import setting from file");
        // An OpenDirectoryExport type in a crawl box's file gives two messages in this order, and
        // both must be dismissed.
        importFile(importBox, export(box, "OpenDirectoryExport", setting, "other.wfxc"), true);
        dismiss("Invalid import file");
        dismiss("Import failed");
        assertEquals(before, fx(() -> GSON.toJson(box.getItems2())));
        // The same import box is reused; with remove existing on, the right type replaces the
        // blank setting, leaving only the imported one.
        importFile(importBox, export(box, box.getType(), setting, "right.wfxc"), true);
        dismiss("Import successful");
        assertEquals(GSON.toJson(List.of(setting)), fx(() -> GSON.toJson(box.getItems2())));
        fx(box.cancelButton::fire);
    }

    private static void importFile(Stage importBox, File file, boolean removeExisting) throws Exception {
        fx(() -> {
            // The import dialog has a single check box, remove existing, which is set from the
            // flag.
            field(importBox).setText(file.getPath());
            ((CheckBox) importBox.getScene().getRoot().lookup(".check-box")).setSelected(removeExisting);
        });
        // Import is pressed later so the caller can dismiss the result messages that follow.
        pressLater(button(importBox, "Import"));
    }

    /** Presses Save, names the setting and confirms; the setting stored under that name. */
    private static <T> T save(BatchAddForCrawlerBoxBase<T> box, String title, String name) throws Exception {
        pressLater(box.saveCrawlButton);
        Stage saveBox = window(title);
        fx(() -> {
            field(saveBox).setText(name);
            button(saveBox, "Confirm").fire();
        });
        // Saving counts as done only once the save dialog is gone and the name shows up in the
        // box's list.
        awaitFx("saved", 20, () -> titled(title) == null && named(box, name) != null);
        return fx(() -> named(box, name));
    }

    /** Writes the file Export writes for the setting (Export's file chooser is a native dialog). */
    private static <T> File export(BatchAddForCrawlerBoxBase<T> box, String type, T setting, String name) throws Exception {
        // The file goes into the working directory and is given as an absolute path, as the import
        // field and the drop both expect a full path.
        File file = new File(name).getAbsoluteFile();
        ConfigExport<T> export = box.newExport();
        export.setCreator("TelneVo");
        // The type written here is what import checks; the other test passes a foreign type to see
        // it refused.
        export.setType(type);
        export.setItems(List.of(setting));
        TextUtils.writeToFile(export, file);
        return file;
    }

    /** Drops the file on the main window as a drag from a file manager does. */
    private static void drop(WFMainUI ui, File file) {
        // JavaFX internal helpers build a dragboard on a local clipboard, holding a FILES list as
        // a file manager drag would.
        Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
        board.setContent(Map.<DataFormat, Object>of(DataFormat.FILES, List.of(file)));
        ui.getOnDragDropped().handle(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
    }

    private static <T> T named(BatchAddForCrawlerBoxBase<T> box, String name) {
        // A setting without a "name" property is skipped; the first one with that name is
        // returned, or null when none has it.
        return box.getItems2().stream().filter(c -> GSON.toJsonTree(c).getAsJsonObject().has("name")
                && name.equals(GSON.toJsonTree(c).getAsJsonObject().get("name").getAsString())).findFirst().orElse(null);
    }

    private static SizeConstraint size(long min, long max) {
        SizeConstraint size = new SizeConstraint();
        size.setMinValue(min);
        size.setMaxValue(max);
        return size;
    }
}

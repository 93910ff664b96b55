package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.MainWindowSupport.addBatch;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.MainWindowSupport.mainUi;
import static org.telnevo.app.ui.DialogDriver.answer;
import static org.telnevo.app.ui.MainWindowSupport.category;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.objects.BatchProperties;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.misc.SizeEntryBox;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.FxTestSupport;

/** The batch tree's context menus (WFTreeContextMenuCreator) as the user clicks them. */
class TreeMenuTest {

    @BeforeAll
    static void start() throws Exception {
        mainUi();
    }

    static DialogDriver d() {
        return new DialogDriver();
    }

    /** A batch whose files were downloaded from the local server into folder name. */
    static WFDownloadBatch downloaded(String name, String... files) throws Exception {
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = "/" + name + "/" + files[i];
            MainWindowSupport.server().put(paths[i], "text/plain", (name + "/" + files[i]).getBytes());
        }
        WFDownloadBatch b = batch(name, paths);
        fx(() -> mainUi().btnStartPressed(null));
        FxTestSupport.await(name + " downloaded", b::isCompleted);
        return b;
    }

    /** A batch (not started) added at the top of the tree, with an id as the program gives one. */
    static WFDownloadBatch batch(String name, String... paths) throws Exception {
        return addBatch(name, paths.length == 0 ? new String[] {"/" + name + ".bin"} : paths);
    }

    static void move(WFDownloadBatch b, TreeItem<WFTreeNode> target) throws Exception {
        fx(() -> mainUi().moveItems(List.of(itemOf(b)), target));
    }

    /** Runs the action (a menu entry or button firing) later on the FX thread while the driver answers. */
    static void run(DialogDriver driver, Runnable action) throws Exception {
        driver.run(() -> Platform.runLater(action));
    }

    /**
     * Clicks the context-menu entry with the text on the row of items[0], with items selected; sub-menus
     * on the way are opened (so the move menu fills in).
     */
    @SafeVarargs
    static void click(DialogDriver driver, String text, TreeItem<WFTreeNode>... items) throws Exception {
        MenuItem[] entry = new MenuItem[1];
        ContextMenu menu = fx(() -> {
            TreeCell<?> cell = cell(items);
            cell.getContextMenu().show(cell, Side.BOTTOM, 0, 0);
            entry[0] = find(cell.getContextMenu().getItems(), text);
            cell.getContextMenu().hide();
            return cell.getContextMenu();
        });
        assertTrue(entry[0] != null, "no menu entry " + text);
        run(driver, () -> {
            entry[0].fire();
            menu.getItems().forEach(m -> {
                if (m instanceof Menu sub) {
                    sub.hide();
                }
            });
        });
    }

    /** Selects the items and returns the tree row of the first. */
    @SafeVarargs
    private static TreeCell<?> cell(TreeItem<WFTreeNode>... items) throws Exception {
        TreeView<WFTreeNode> tree = mainUi().getBatchTreeNodes();
        tree.getSelectionModel().clearSelection();
        for (TreeItem<WFTreeNode> item : items) {
            tree.getSelectionModel().select(item);
        }
        return row(items[0]);
    }

    private static TreeCell<?> row(TreeItem<WFTreeNode> item) throws Exception {
        TreeView<WFTreeNode> tree = mainUi().getBatchTreeNodes();
        tree.scrollTo(tree.getRow(item));
        tree.layout();
        return (TreeCell<?>) tree.lookupAll(".tree-cell").stream()
                .filter(n -> ((TreeCell<?>) n).getTreeItem() == item).findFirst().orElseThrow();
    }

    private static MenuItem find(List<MenuItem> items, String text) {
        for (MenuItem m : new ArrayList<>(items)) {
            MenuItem found = text.equals(m.getText()) ? m : null;
            if (found == null && m instanceof Menu sub) {
                sub.show();
                found = find(sub.getItems(), text);
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drags the selected items onto the row of the target: a drop of the tree's own drag format. */
    private static void dropOn(TreeItem<WFTreeNode> target, TreeItem<WFTreeNode> selected) throws Exception {
        fx(() -> {
            cell(selected);
            TreeCell<?> cell = row(target);
            Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent content = new ClipboardContent();
            content.put(DataFormat.lookupMimeType("application/x-java-wftree-object"), "move");
            board.setContent(content);
            cell.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 1, 1, 1, 1, TransferMode.MOVE, cell, cell, null));
        });
    }

    static TreeItem<WFTreeNode> child(TreeItem<WFTreeNode> parent, String name) {
        return parent.getChildren().stream().filter(c -> name.equals(c.getValue().getName())).findFirst().orElse(null);
    }

    static TreeItem<WFTreeNode> itemOf(WFDownloadBatch batch) throws Exception {
        return find(mainUi().getTreeHandle().getParentBatchItem(), batch.getBatchName());
    }

    private static TreeItem<WFTreeNode> find(TreeItem<WFTreeNode> parent, String name) {
        TreeItem<WFTreeNode> found = child(parent, name);
        for (int i = 0; found == null && i < parent.getChildren().size(); i++) {
            found = find(parent.getChildren().get(i), name);
        }
        return found;
    }

    /**
     * Add a category and a sub-category, rename the sub-category and a batch (Cancel keeps
     * the name), move the batch into the sub-category by the menu and back to the top by a drop; moving a
     * category into its own sub-category is refused (menu and drop).
     */
    @Test
    void categoriesNamesAndMoves() throws Exception {
        TreeItem<WFTreeNode> root = mainUi().getTreeHandle().getParentBatchItem();
        click(d().thenTitled("Add new category", s -> answer(s, "Pics", "Ok")), "Add new category", root);
        TreeItem<WFTreeNode> pics = child(root, "Pics");
        click(d().thenTitled("Add sub category", s -> answer(s, "Old", "Ok")), "Add new sub-category", pics);
        TreeItem<WFTreeNode> old = child(pics, "Old");
        click(d().then(InputBox.class, b -> answer(b, " Older ", "Confirm")), "Rename this category", old);
        assertEquals("Older", old.getValue().getName());

        WFDownloadBatch batch = batch("g1-batch");
        click(d().then(InputBox.class, b -> answer(b, " Renamed g1 ", "Confirm")), "Rename", itemOf(batch));
        assertEquals("Renamed g1", batch.getBatchName());
        click(d().then(InputBox.class, b -> answer(b, "Other", "Cancel")), "Rename", itemOf(batch));
        assertEquals("Renamed g1", batch.getBatchName());

        click(d(), "Pics / Older", itemOf(batch));
        assertSame(old, itemOf(batch).getParent());
        StringBuilder msg = new StringBuilder();
        click(d().thenMessage(msg::append), "Pics / Older", pics);
        assertTrue(msg.toString().startsWith("Error, cannot move"), msg.toString());

        dropOn(root, itemOf(batch));
        assertSame(root, itemOf(batch).getParent());
        dropOn(old, pics);
        assertSame(root, pics.getParent());
        assertSame(pics, old.getParent());
    }

    /**
     * Remove asks first and warns about an unfinished batch (No keeps it); removing a category
     * takes its batches and sub-categories along; Remove selected takes a batch and a category. Files stay.
     * A confirm closed without a button removes nothing, even after a Yes.
     */
    @Test
    void removeBatchCategoryAndSelection() throws Exception {
        WFMainUI ui = mainUi();
        TreeItem<WFTreeNode> root = ui.getTreeHandle().getParentBatchItem();
        WFDownloadBatch a = batch("g2-a");
        File kept = new File("g2-a", "kept.txt");
        kept.getParentFile().mkdirs();
        Files.writeString(kept.toPath(), "x");
        click(d().thenTitled("Confirm batch removal", DialogDriver::yes)
                .thenTitled("Oops! Batch not finished yet.", DialogDriver::no), "Remove", itemOf(a));
        assertTrue(ui.getBatches().contains(a));
        click(d().thenTitled("Confirm batch removal", DialogDriver::yes)
                .thenTitled("Oops! Batch not finished yet.", DialogDriver::yes), "Remove", itemOf(a));
        assertFalse(ui.getBatches().contains(a) || itemOf(a) != null);
        assertTrue(kept.isFile());

        TreeItem<WFTreeNode> cat = category(root, "g9-cat");
        WFDownloadBatch b = batch("g9-b");
        WFDownloadBatch c = batch("g9-c");
        move(b, cat);
        move(c, category(cat, "g9-sub"));
        click(d().thenTitled("Confirm category removal", DialogDriver::yes), "Remove this category", cat);
        assertEquals(null, child(root, "g9-cat"));
        assertFalse(ui.getBatches().contains(b) || ui.getBatches().contains(c));

        TreeItem<WFTreeNode> cat2 = category(root, "g10-cat");
        WFDownloadBatch d = batch("g10-d");
        WFDownloadBatch e = batch("g10-e");
        move(e, cat2);
        click(d().thenTitled("Confirm bulk removal", DialogDriver::yes), "Remove selected", itemOf(d), cat2);
        assertEquals(null, child(root, "g10-cat"));
        assertFalse(ui.getBatches().contains(d) || ui.getBatches().contains(e));

        // after that Yes, closing the next confirm without a button keeps the category
        TreeItem<WFTreeNode> cat3 = category(root, "g10-kept");
        click(d().thenTitled("Confirm category removal", Stage::close), "Remove this category", cat3);
        assertSame(root, cat3.getParent());
    }

    /**
     * "Select all items here" selects the category's children; the sort modes order the tree by
     * natural name order up and down (categories first) and back by creation.
     */
    @Test
    void selectAllInCategoryAndSortModes() throws Exception {
        WFMainUI ui = mainUi();
        TreeItem<WFTreeNode> root = ui.getTreeHandle().getParentBatchItem();
        TreeItem<WFTreeNode> cat = category(root, "g11-cat");
        List<TreeItem<WFTreeNode>> kids = new ArrayList<>();
        for (String n : List.of("g11 b10", "g11 b9", "g11 a2")) {
            WFDownloadBatch b = batch(n);
            move(b, cat);
            kids.add(itemOf(b));
        }
        kids.add(category(cat, "g11 z-inner"));
        click(d(), "Select all items here", cat);
        assertEquals(kids, fx(() -> List.copyOf(ui.getBatchTreeNodes().getSelectionModel().getSelectedItems())));

        click(d(), "Name (ascending)", root);
        assertEquals(List.of("g11 z-inner", "g11 a2", "g11 b9", "g11 b10"), names(cat));
        click(d(), "Name (descending)", root);
        assertEquals(List.of("g11 z-inner", "g11 b10", "g11 b9", "g11 a2"), names(cat));
        click(d(), "Name (ascending)", root);
        click(d(), "Default (unsorted)", root);
        assertEquals(List.of("g11 z-inner", "g11 b10", "g11 b9", "g11 a2"), names(cat));
    }

    private static List<String> names(TreeItem<WFTreeNode> parent) {
        return parent.getChildren().stream().map(c -> c.getValue().getName()).toList();
    }

    /**
     * Properties edits the batch's settings; a concurrency that is not a number is refused until corrected;
     * an auto-refresh threshold left alone keeps its exact value; a size restriction edited in a
     * cancelled box leaves the batch's own.
     */
    @Test
    void propertiesEditTheBatch() throws Exception {
        WFDownloadBatch batch = batch("g3-batch");
        fx(() -> batch.setRefreshAndRetryThreshold(2096128)); // "2 MB" when formatted, yet not 2 MB
        BatchItemPropertiesEditBox box = fx(mainUi()::getBatchPropertiesEditBox);
        StringBuilder msg = new StringBuilder();
        click(d().then(BatchItemPropertiesEditBox.class, b -> {
            b.concurrentDownloadsField.setText("lots");
            b.maxRetriesField.setText("4");
            b.acceptButton.fire();
        }).thenMessage(m -> {
            msg.append(m);
            Platform.runLater(() -> {
                box.concurrentDownloadsField.setText("3");
                box.acceptButton.fire();
            });
        }), "Properties", itemOf(batch));
        FxTestSupport.await("properties box closed", () -> !box.isShowing());
        assertTrue(msg.toString().contains("not a valid number"), msg.toString());
        BatchProperties props = fx(batch::createSaveObject);
        assertEquals(3, props.getAllowedNumOfConcurrentDownloads());
        assertEquals(4, props.getMaxNumberOfRetries());
        assertEquals(2096128, props.getRefreshAndRetryThreshold());
        assertEquals("g3-batch", batch.getBatchName());

        SizeConstraint limit = new SizeConstraint();
        limit.setMaxValue(1000);
        fx(() -> batch.setFileSizeConstraint(limit));
        click(d().then(BatchItemPropertiesEditBox.class, b -> {
            DialogDriver.fire(b, "Download restriction by size");
            b.btnCancelPressed(null);
        }).then(SizeFilterBox.class, s -> {
            DialogDriver.fire(s, "Skip links with file size less than");
            DialogDriver.find(s.getScene().getRoot(), SizeEntryBox.class).setBytes(10);
            DialogDriver.press(s, "Accept");
        }), "Properties", itemOf(batch));
        FxTestSupport.await("properties box closed", () -> !box.isShowing());
        assertEquals(-1, fx(batch::getFileSizeConstraint).getMinValue());
        assertEquals(1000, fx(batch::getFileSizeConstraint).getMaxValue());
    }

    /**
     * Remove completed (root menu, Tasks menu) drops only the finished batches, also inside
     * categories, after a Yes; Remove all entries empties the tree. Files stay.
     */
    @Test
    void removeCompletedAndRemoveAll() throws Exception {
        WFMainUI ui = mainUi();
        TreeItem<WFTreeNode> root = ui.getTreeHandle().getParentBatchItem();
        WFDownloadBatch done1 = downloaded("g13-done1", "a.txt");
        WFDownloadBatch done2 = downloaded("g13-done2", "b.txt");
        WFDownloadBatch open = batch("g13-open");
        TreeItem<WFTreeNode> cat = category(root, "g13-cat");
        move(done2, cat);

        click(d().thenTitled("Confirm Batches Removal", DialogDriver::no), "Remove completed batches", root);
        assertTrue(ui.getBatches().contains(done1));
        run(d().thenTitled("Confirm Batches Removal", DialogDriver::yes), ui.removeCompletedItem::fire);
        assertFalse(ui.getBatches().contains(done1) || ui.getBatches().contains(done2) || itemOf(done1) != null);
        assertTrue(cat.getChildren().isEmpty() && cat.getParent() == root);
        assertTrue(ui.getBatches().contains(open) && itemOf(open) != null);
        assertTrue(new File("g13-done1", "a.txt").isFile());

        click(d().thenTitled("Confirm All Batches Removal", DialogDriver::yes), "Remove all entries", root);
        assertTrue(root.getChildren().isEmpty() && ui.getBatches().isEmpty());
    }
}

/*
 * Tests the root-menu tools that reorganize many batches at once: renaming from source page URLs,
 * sorting into one category per website, and batch statistics. Batches are built with TreeMenuTest
 * helpers and given a source URL on the FX thread. Each tool is opened by clicking a root-menu
 * entry with a chain of window handlers. The helpers here find controls the way a user would, by
 * prompt text, button text or CSS style class, and read the rows of the first table.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.DialogDriver.press;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.MainWindowSupport.mainUi;
import static org.telnevo.app.ui.TreeMenuTest.batch;
import static org.telnevo.app.ui.MainWindowSupport.category;
import static org.telnevo.app.ui.TreeMenuTest.child;
import static org.telnevo.app.ui.TreeMenuTest.click;
import static org.telnevo.app.ui.TreeMenuTest.d;
import static org.telnevo.app.ui.TreeMenuTest.itemOf;
import static org.telnevo.app.ui.TreeMenuTest.move;
import static org.telnevo.app.ui.TreeMenuTest.run;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.telnevo.app.objects.BatchNamingPreviewObject;
import org.telnevo.app.objects.UrlToCategoryMapping;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.FxTestSupport;

/** Batch reorganization from the tree's root menu and the Tasks menu: renaming by URL, categorizing, stats. */
class BatchReorganizationTest {

    /**
     * Sets the first text field whose prompt text matches exactly; orElseThrow throws
     * NoSuchElementException when none does.
     */
    private static void field(Window w, String prompt, String text) {
        w.getScene().getRoot().lookupAll(".text-field").stream().map(n -> (TextField) n)
                .filter(t -> prompt.equals(t.getPromptText())).findFirst().orElseThrow().setText(text);
    }

    /**
     * Uses fire rather than setSelected so the radio button's action runs too, as on a click.
     */
    private static void radio(Window w, String text) {
        w.getScene().getRoot().lookupAll(".radio-button").stream().map(n -> (RadioButton) n)
                .filter(r -> text.equals(r.getText())).findFirst().orElseThrow().fire();
    }

    /**
     * Returns the live item list of the first node styled as a table view. The cast is unchecked,
     * so a wrong T only fails when a row is cast.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> rows(Window w) {
        return ((TableView<T>) w.getScene().getRoot().lookup(".table-view")).getItems();
    }

    /**
     * The source URL is set on the FX thread, where the UI reads batch state.
     */
    private static WFDownloadBatch fromUrl(String name, String url) throws Exception {
        WFDownloadBatch b = batch(name);
        fx(() -> b.setSourcePageUrl(url));
        return b;
    }

    /**
     * The tree item under which top-level batches and categories hang.
     */
    private static TreeItem<WFTreeNode> root() throws Exception {
        return mainUi().getTreeHandle().getParentBatchItem();
    }

    /**
     * The rename box refuses Accept with no expression and "Add another" with an invalid pattern;
     * "{urlsegment:2}" with "Uppercase first letter" previews, and Accept renames, the matching batch still
     * bearing its default (numeric) name, not one named by the user; an unfinished pattern renames nothing.
     */
    @Test
    void renameAllBatchesFromSourceUrls() throws Exception {
        // One numeric name on the matching site, one user-given name on the same site, and one
        // numeric name on another host.
        WFDownloadBatch unnamed = fromUrl("1700000000015", "https://site-a.test/alice/?tab=1");
        WFDownloadBatch named = fromUrl("g15 my name", "https://site-a.test/bob/");
        WFDownloadBatch other = fromUrl("1700000000016", "https://elsewhere.test/carol/");
        MultipleBatchRenameByUrlBox box = fx(() -> mainUi().getRenameBatchesBox());
        StringBuilder msgs = new StringBuilder();
        List<String> preview = new ArrayList<>();
        // Sequence: Accept with no expression gives the first message. Then "(site", an unclosed
        // group, with Add another gives the invalid-pattern message. Then a valid pattern fills
        // the preview, and a second row with the unfinished "(elsewhere" comes before the final
        // Accept.
        click(d().then(MultipleBatchRenameByUrlBox.class, b -> press(b, "Accept"))
                .thenMessage(m -> {
                    msgs.append(m);
                    // Edits are queued with runLater so they happen after this message handler
                    // returns.
                    Platform.runLater(() -> {
                        field(box, "e.g. instagram.com", "(site");
                        press(box, "Add another");
                    });
                }).thenMessage(m -> {
                    msgs.append(m);
                    Platform.runLater(() -> {
                        field(box, "e.g. instagram.com", "site-a\\.test");
                        field(box, "e.g. {urlsegment:2}", "{urlsegment:2}");
                        radio(box, "Uppercase first letter");
                        // Each preview row reads current=new. For example, 1700000000015 maps to
                        // Alice, and rows that will not be renamed show null as the new name.
                        rows(box).forEach(r -> preview.add(((BatchNamingPreviewObject) r).getCurrentName() + "="
                                + ((BatchNamingPreviewObject) r).getNewName()));
                        press(box, "Add another");
                        field(box, "e.g. instagram.com", "(elsewhere");
                        field(box, "e.g. {urlsegment:2}", "{urlsegment:2}");
                        press(box, "Accept");
                    });
                }), "Quickly rename all batches using their source URLs", root());

        // Names are read only after Accept has closed the box.
        FxTestSupport.await("rename box closed", () -> !box.isShowing());
        assertTrue(msgs.toString().contains("haven't set any rename expression") && msgs.toString().contains("invalid pattern"), msgs.toString());
        assertTrue(preview.containsAll(List.of("1700000000015=Alice", "g15 my name=null", "1700000000016=null")), preview.toString());
        assertEquals(List.of("Alice", "g15 my name", "1700000000016"), List.of(unnamed.getBatchName(), named.getBatchName(), other.getBatchName()));
    }

    /**
     * Categorizing by website offers one category name per host (case as chosen), creates the
     * categories and moves each batch under its site's; batches in a category of the user and batches
     * without a source URL stay, unless asked to move categorized batches too (into the category there).
     */
    @Test
    void categorizeBatchesByWebsite() throws Exception {
        TreeItem<WFTreeNode> root = root();
        WFDownloadBatch pics1 = fromUrl("g16 pics1", "https://www.picsite.com/alice/");
        WFDownloadBatch pics2 = fromUrl("g16 pics2", "https://www.picsite.com/bob/");
        WFDownloadBatch clips = fromUrl("g16 clips", "https://clips.net/v/1");
        WFDownloadBatch kept = fromUrl("g16 kept", "https://clips.net/v/2");
        WFDownloadBatch plain = batch("g16 plain");
        // kept is moved into the user's own category before the first run, so that run must leave
        // it there.
        TreeItem<WFTreeNode> mine = category(root, "g16 mine");
        move(kept, mine);
        List<String> mappings = new ArrayList<>();
        click(d().then(BulkBatchCategorization.class, b -> {
            radio(b, "Uppercase first letter");
            rows(b).forEach(m -> mappings.add(((UrlToCategoryMapping) m).getUrl() + "=" + ((UrlToCategoryMapping) m).getCategory()));
            press(b, "Accept");
        }), "Categorize batches into folders by website/URL", root);

        assertTrue(mappings.containsAll(List.of("www.picsite.com=Picsite", "clips.net=Clips")), mappings.toString());
        // Two clips.net batches still yield a single clips.net row.
        assertEquals(1, mappings.stream().filter(m -> m.startsWith("clips.net")).count());
        TreeItem<WFTreeNode> picsite = child(root, "Picsite");
        TreeItem<WFTreeNode> clipsCat = child(root, "Clips");
        assertTrue(itemOf(pics1).getParent() == picsite && itemOf(pics2).getParent() == picsite);
        assertSame(clipsCat, itemOf(clips).getParent());
        assertSame(mine, itemOf(kept).getParent());
        // plain has no source URL and stays at the root.
        assertSame(root, itemOf(plain).getParent());

        // A new clips.net batch appears before the second run. That run clears every check box in
        // the box, after which kept leaves its own category for Clips.
        WFDownloadBatch clips2 = fromUrl("g16 clips2", "https://clips.net/v/3");
        click(d().then(BulkBatchCategorization.class, b -> {
            radio(b, "Uppercase first letter");
            b.getScene().getRoot().lookupAll(".check-box").forEach(c -> ((CheckBox) c).setSelected(false));
            press(b, "Accept");
        }), "Categorize batches into folders by website/URL", root);
        assertTrue(itemOf(kept).getParent() == clipsCat && itemOf(clips2).getParent() == clipsCat);
        // The existing Clips category is reused rather than created twice at the root.
        assertEquals(1, root.getChildren().stream().filter(c -> "Clips".equals(c.getValue().getName())).count());
    }

    /** Batch stats (Tasks menu, root menu) shows the link counts, the largest batch and category, and totals. */
    @Test
    void batchStatsShowCountsAndLargest() throws Exception {
        WFMainUI ui = mainUi();
        TreeItem<WFTreeNode> root = root();
        // Empties the tree and the batch list so that the stats cover only what this test builds.
        fx(() -> {
            root.getChildren().clear();
            ui.getBatches().clear();
        });
        TreeItem<WFTreeNode> cat = category(root, "g17 cat");
        // Layout: g17 cat holds g17 big (4 links) and a sub-category holding a finished batch of 2
        // files; g17 empty holds nothing. That gives 6 links, 2 finished, 4 unstarted, 3
        // categories and 2 batches.
        move(batch("g17 big", "/1", "/2", "/3", "/4"), cat);
        move(TreeMenuTest.downloaded("g17-done", "a.txt", "b.txt"), category(cat, "g17 sub"));
        category(root, "g17 empty");

        List<String> shown = new ArrayList<>();
        run(d().then(BatchStatsDisplayBox.class, b -> {
            shown.add(DialogDriver.texts(b.getScene().getRoot()));
            press(b, "Close");
        }), () -> MainWindowSupport.item(ui.tasksMenu.getItems(), "Batch stats").fire());
        click(d().then(BatchStatsDisplayBox.class, b -> {
            shown.add(DialogDriver.texts(b.getScene().getRoot()));
            press(b, "Close");
        }), "Batch stats", root);
        // g17 cat counts 6 items, its own batch's 4 plus the 2 in its sub-category, which makes it
        // the largest category.
        assertEquals("6 download links\n2 finished | 0 failed | 4 unstarted\nLargest batch\ng17 big\n4 download links\n"
                + "Largest category\ng17 cat\n6 items\nOverall\n3 categories\n2 batches\n\nClose\n", shown.get(0));
        // The Tasks menu and the root menu show identical text.
        assertEquals(shown.get(0), shown.get(1));
    }
}

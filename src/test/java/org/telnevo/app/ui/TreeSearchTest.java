/*
 * Checks the tree search field by firing key presses straight at nodes on the FX thread: a letter
 * pressed on the tree puts a TextField into the spacer row, setting its text selects the first
 * item whose name matches in any case, and key presses on the field move through the matches or
 * clear the field.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.MainWindowSupport.mainUi;
import static org.telnevo.app.ui.TreeMenuTest.batch;
import static org.telnevo.app.ui.MainWindowSupport.category;
import static org.telnevo.app.ui.TreeMenuTest.itemOf;

import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.WFTreeNode;

/** The tree search field (WFTreeSearch) of the main window. */
class TreeSearchTest {

    /**
     * Only KEY_PRESSED is fired, with empty character and text and no modifier keys held.
     */
    private static void key(Node target, KeyCode code) {
        Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
    }

    /**
     * Typing on the tree opens the search field; text selects the first match by name (any case, also
     * inside collapsed categories); Enter and Down go to the next match and Up to the previous one, both wrapping;
     * Escape clears and hides the field.
     */
    @Test
    void searchSelectsNextAndPreviousMatch() throws Exception {
        WFMainUI ui = mainUi();
        TreeItem<WFTreeNode> root = ui.getTreeHandle().getParentBatchItem();
        WFDownloadBatch one = batch("b7 Quarry one");
        TreeItem<WFTreeNode> cat = category(root, "b7 quarry cat");
        WFDownloadBatch two = batch("b7 QUARRY two");
        batch("b7 other");
        fx(() -> ui.moveItems(List.of(itemOf(two)), cat));
        fx(() -> {
            ui.getBatchTreeNodes().getSelectionModel().clearSelection();
            // Collapsing the category after moving two into it checks that matches are found
            // inside collapsed categories.
            cat.setExpanded(false);
        });

        TextField field = fx(() -> {
            key(ui.getBatchTreeNodes(), KeyCode.Q);
            return (TextField) ui.spacerRow.getChildren().get(0);
        });
        // Matches in tree order: one, then the category, then two inside it; b7 other never
        // matches.
        List<TreeItem<WFTreeNode>> order = List.of(itemOf(one), cat, itemOf(two));
        assertEquals(order.get(0), fx(() -> {
            field.setText("quarry");
            return ui.getBatchTreeNodes().getSelectionModel().getSelectedItem();
        }));
        // Starting from one at index 0: Down goes to 1, Enter to 2, Down wraps to 0, Up wraps to
        // 2, Up goes to 1.
        int[] expected = {1, 2, 0, 2, 1};
        KeyCode[] keys = {KeyCode.DOWN, KeyCode.ENTER, KeyCode.DOWN, KeyCode.UP, KeyCode.UP};
        for (int i = 0; i < keys.length; i++) {
            KeyCode k = keys[i];
            assertEquals(order.get(expected[i]), fx(() -> {
                key(field, k);
                return ui.getBatchTreeNodes().getSelectionModel().getSelectedItem();
            }), "after " + k);
        }
        fx(() -> key(field, KeyCode.ESCAPE));
        // Escape must both empty the text and take the field out of the spacer row.
        assertTrue(fx(() -> field.getText().isEmpty() && ui.spacerRow.getChildren().isEmpty()));
    }
}

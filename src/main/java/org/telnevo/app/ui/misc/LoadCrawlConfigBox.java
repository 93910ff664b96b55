/*
 * A modal picker that lists saved crawl settings of type T and hands the chosen one back to a
 * ConfigSaveable owner. The owner supplies the parent window, the item class for the name column,
 * the list that deletions must also update, and applyItem, which receives the loaded item.
 * showWithItems fills the table from the caller's collection and blocks until the window closes.
 * Load applies the first selected row and closes; Exit closes without applying. A Delete entry in
 * the context menu removes the selected rows after the user confirms.
 */
package org.telnevo.app.ui.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.telnevo.app.ui.MessageDialogBox;
import org.telnevo.app.utils.FxUtils;

public class LoadCrawlConfigBox<T> {
    private final ConfigSaveable owner;
    private final Stage stage;
    private TableView<T> table;
    private Label statusLabel;
    private Button loadButton;
    private Button exitButton;
    private HBox buttonBar;
    private final MessageDialogBox messageBox;

    private String title;
    private String emptyText;

    private Label placeholderLabel;

    public LoadCrawlConfigBox(ConfigSaveable owner) {
        this.owner = owner;
        this.stage = new Stage(StageStyle.UTILITY);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(owner.getWindow());
        messageBox = new MessageDialogBox(stage);
        // buildLayout needs owner to be set already, because buildColumns asks it for the item
        // class.
        buildLayout();
    }


    private void buildLayout() {

        this.table = new TableView<T>();
        buildColumns(table);

        placeholderLabel = new Label("No saved crawl setting");
        // The placeholder label is kept in a field so that showWithItems can change its text on
        // each call.
        table.setPlaceholder(placeholderLabel);

        statusLabel = new Label("Select the setting you want and click Load.");

        loadButton = new Button("Load");
        exitButton = new Button("Exit");

        buttonBar = new HBox(8);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.getChildren().addAll(loadButton, exitButton);

        VBox content = new VBox();
        content.setPadding(new Insets(20));
        content.setSpacing(15);
        content.setPrefHeight(400);

        VBox.setVgrow(table, Priority.ALWAYS);
        content.getChildren().addAll(statusLabel, table, buttonBar);

        Scene scene = new Scene(content);
        stage.setScene(scene);

        loadButton.setOnAction(e -> {
            // Several rows may be selected, but only the first item returned by
            // FxUtils.getSelectedItems is applied. The others are ignored.
            List<T> selectedItems = FxUtils.getSelectedItems(table);

            // With nothing selected, a message is shown and the window stays open. It closes only
            // after an item is applied.
            if (selectedItems.isEmpty()) {
                messageBox.showMessage("No item selected", "Please first select the item from table you want to load.");

            }

            else {
                T item = selectedItems.get(0);
                owner.applyItem(item);
                stage.close();
            }

        });

        exitButton.setOnAction(e -> stage.close());

    }


    private void buildColumns(TableView<T> table) {

        List<TableColumn<T, String>> colList = new ArrayList<>();

        // The index column numbers the rows. The name column is built from the owner's item class
        // and the property name "name", so T must expose that property.
        TableColumn<T, String> serialNoCol = FxUtils.createIndexColumn(table, "#");
        serialNoCol.setMinWidth(30);
        serialNoCol.setPrefWidth(40);
        colList.add(serialNoCol);

        TableColumn<T, String> nameCol = FxUtils.createPropertyColumn(owner.getItemClass(), "name");
        nameCol.setMinWidth(200);
        nameCol.setPrefWidth(300);
        // An unbounded maximum width lets the name column take all the extra width when the window
        // is resized.
        nameCol.setMaxWidth(Integer.MAX_VALUE);
        colList.add(nameCol);

        table.getColumns().setAll(colList);

        // Multiple selection exists for the Delete action, which removes every selected row at
        // once.
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        FxUtils.addContextMenuItem(table, "Delete", event -> {
            List<T> selected = FxUtils.getSelectedItems(table);

            if (selected.isEmpty()) {
                messageBox.showMessage("No items selected", "Please first select the items you want deleted");
            }

            else {
                String title = "Confirm Deletion";
                String message = "Are you sure you want to delete the selected items permanently?";
                int selectedButton = messageBox.showConfirm(title, message);

                // Items are removed only when showConfirm returns RESULT_YES. The owner's list is updated
                // as well as the table, because the table holds its own copy of the items.
                // removeAll matches by equals.
                if (selectedButton == MessageDialogBox.RESULT_YES) {
                    owner.getItems2().removeAll(selected);
                    table.getItems().removeAll(selected);
                    table.getSelectionModel().clearSelection();
                }

            }

        });


    }


    /**
     * Title and placeholder fall back to defaults when unset or empty, so setTitle and
     * setEmptyText take effect only on the next call here. The table is cleared and refilled on
     * each call, so rows from an earlier call do not linger. A null collection gives an empty
     * table that shows the placeholder.
     */
    public void showWithItems(Collection<T> items2) {
        String defTitle = "Load crawler setting";
        String windowTitle = this.title != null && !(this.title.isEmpty()) ? this.title : defTitle;
        stage.setTitle(windowTitle);

        String defEmptyText = "No saved crawl setting";
        String emptyText = this.emptyText != null && !(this.emptyText.isEmpty()) ? this.emptyText : defEmptyText;
        placeholderLabel.setText(emptyText);

        table.getItems().clear();

        if (items2 != null) {
            table.getItems().addAll(items2);
        }

        stage.showAndWait();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Read on each showWithItems. Null or empty restores the default title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmptyText() {
        return emptyText;
    }

    /**
     * Read on each showWithItems. Null or empty restores the default placeholder text.
     */
    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

}

/*
 * Adds a Category combo box directly under the batch name row of the inherited batch item editor,
 * turns the cancel button into a Skip button and sets the skip-pre-batch-creation flag. Each
 * showing reloads the categories and preselects BatchCategory.DEFAULT, which getSelectedCategory
 * returns unless the user picks another.
 */
package org.telnevo.app.ui;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.telnevo.app.objects.BatchCategory;

public final class PostBatchCreationConfirmBox extends BatchItemPropertiesEditBox {

    private ComboBox<BatchCategory> categoryBox;


    public PostBatchCreationConfirmBox() {
        setBatchNameRowVisible(true);
        addCategoryRow();
        setSkipPreBatchCreation(true);
        cancelButton.setText("Skip");
    }

    private void addCategoryRow() {
        categoryBox = new ComboBox<>();
        categoryBox.setMaxWidth(1000);

        Label name = new Label("Category");

        HBox row = new HBox();
        row.setAlignment(Pos.CENTER_LEFT);
        row.setSpacing(8);
        row.getChildren().addAll(name, categoryBox);
        HBox.setHgrow(categoryBox, Priority.ALWAYS);

        // The insert below uses index 1, which depends on the batch name row already being in
        // mainBox; without that row, construction stops here with an exception.
        if (!mainBox.getChildren().contains(batchNameRow)) {
            throw new IllegalStateException("Batch Name row has not been added to UI");
        }

        // place the category row directly below the batch name row
        mainBox.getChildren().add(1, row);
    }


    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        categoryBox.getSelectionModel().clearSelection();
        categoryBox.getItems().setAll(BatchCategory.getAll());

        categoryBox.setValue(BatchCategory.DEFAULT);
    }

    public BatchCategory getSelectedCategory() {
        return categoryBox.getValue();
    }
}

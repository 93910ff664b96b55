/*
 * Builds the batch-properties form entirely in code and sets it as the dialog's scene. An
 * AnchorPane holds a VBox whose rows, from top to bottom, are the batch name, a two-column grid of
 * five options, the auto-refresh row, the batch items row and the accept/cancel row. The controls
 * are protected fields, so a subclass can fill the combos, add tooltips and read and write values.
 * The three buttons call abstract handlers, leaving what accept, cancel and batch items do to the
 * subclass.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchProperties;

public abstract class BatchItemPropertiesEditBoxBase extends EditorDialog<BatchProperties> {

    protected final VBox mainBox = new VBox();
    protected final HBox batchNameRow = new HBox();
    protected final Label batchNameLabel = new Label();
    protected final TextField batchNameField = new TextField();
    protected final GridPane optionsGrid = new GridPane();
    protected final Label concurrentDownloadsLabel = new Label();
    protected final TextField concurrentDownloadsField = new TextField();
    protected final Label folderSaveLabel = new Label();
    protected final Label maxRetriesLabel = new Label();
    protected final TextField maxRetriesField = new TextField();
    /**
     * Raw ComboBox; the subclass fills it with FolderSaveChoice objects and casts the selected
     * item back.
     */
    protected final ComboBox folderSaveCombo = new ComboBox();
    protected final Label conflictActionLabel = new Label();
    /**
     * Raw ComboBox holding conflict action names as strings; the subclass casts selections to
     * String.
     */
    protected final ComboBox conflictActionCombo = new ComboBox();
    protected final TextField delayField = new TextField();
    protected final Label delayLabel = new Label();
    /**
     * Column constraints apply in order: the first to the label column, the second to the input
     * column.
     */
    protected final ColumnConstraints column1Constraints = new ColumnConstraints();
    protected final ColumnConstraints column2Constraints = new ColumnConstraints();
    /**
     * Five row constraints, one for each grid row 0 to 4, added in this order below.
     */
    protected final RowConstraints row1Constraints = new RowConstraints();
    protected final RowConstraints row2Constraints = new RowConstraints();
    protected final RowConstraints row3Constraints = new RowConstraints();
    protected final RowConstraints row4Constraints = new RowConstraints();
    protected final RowConstraints row5Constraints = new RowConstraints();
    protected final HBox refreshRow = new HBox();
    protected final CheckBox autoRefreshCheckBox = new CheckBox();
    /**
     * Holds the threshold field and unit combo; the subclass binds its disabled state to the
     * auto-refresh box.
     */
    protected final HBox refreshThresholdRow = new HBox();
    protected final TextField thresholdField = new TextField();
    /**
     * Typed String, unlike the two raw combos, so its selection is read without a cast.
     */
    protected final ComboBox<String> thresholdUnitCombo = new ComboBox<>();
    /**
     * Row for the batch items button; the subclass also adds its size restriction button here.
     */
    protected final HBox batchItemsRow = new HBox();
    protected final Button batchItemsButton = new Button();
    protected final HBox buttonRow = new HBox();
    protected final Button acceptButton = new Button();
    protected final Button cancelButton = new Button();

    public BatchItemPropertiesEditBoxBase() {
        // The root pane is created first, so the later setters and the final add have a pane to
        // work on.
        dialogPane = new AnchorPane();

        dialogPane.setId("AnchorPane");
        dialogPane.setMinHeight(300.0);
        // -1.0 is Region.USE_COMPUTED_SIZE, so the minimum width follows the content; the same
        // value on the rows below means a computed width or height.
        dialogPane.setMinWidth(-1.0);

        // A 25-pixel margin on all four sides makes mainBox stretch with the pane.
        AnchorPane.setBottomAnchor(mainBox, 25.0);
        AnchorPane.setLeftAnchor(mainBox, 25.0);
        AnchorPane.setRightAnchor(mainBox, 25.0);
        AnchorPane.setTopAnchor(mainBox, 25.0);

        mainBox.setAlignment(Pos.CENTER);
        mainBox.setId("VBox");
        mainBox.setSpacing(10.0);

        batchNameRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        batchNameRow.setMaxWidth(-1.0);
        batchNameRow.setPrefHeight(-1.0);
        batchNameRow.setPrefWidth(-1.0);
        batchNameRow.setSpacing(8.0);

        batchNameLabel.setText("Batch name");

        // The name field takes all spare width in its row beside the fixed label.
        HBox.setHgrow(batchNameField, javafx.scene.layout.Priority.ALWAYS);
        batchNameField.setPrefWidth(200.0);

        optionsGrid.setHgap(8.0);
        optionsGrid.setVgap(8.0);

        // Grid layout: column 0 holds labels and column 1 holds inputs. Rows are 0 concurrency, 1
        // folder save, 2 retries, 3 conflict action and 4 delay. GridPane places each child by
        // these indexes, not by the order in which it is added.
        GridPane.setColumnIndex(concurrentDownloadsLabel, 0);
        GridPane.setRowIndex(concurrentDownloadsLabel, 0);
        concurrentDownloadsLabel.setText("Allowed number of simultaneous downloads");

        GridPane.setColumnIndex(concurrentDownloadsField, 1);
        GridPane.setRowIndex(concurrentDownloadsField, 0);
        concurrentDownloadsField.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        concurrentDownloadsField.setPrefWidth(200.0);

        GridPane.setColumnIndex(folderSaveLabel, 0);
        GridPane.setRowIndex(folderSaveLabel, 1);
        folderSaveLabel.setText("Child folder save options");

        GridPane.setColumnIndex(maxRetriesLabel, 0);
        GridPane.setRowIndex(maxRetriesLabel, 2);
        maxRetriesLabel.setText("Maximum number of retries on batch fail");

        GridPane.setColumnIndex(maxRetriesField, 1);
        GridPane.setRowIndex(maxRetriesField, 2);
        maxRetriesField.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        maxRetriesField.setPrefWidth(200.0);

        GridPane.setColumnIndex(folderSaveCombo, 1);
        GridPane.setRowIndex(folderSaveCombo, 1);
        folderSaveCombo.setMaxWidth(Double.MAX_VALUE);
        folderSaveCombo.setPrefWidth(150.0);

        GridPane.setColumnIndex(conflictActionLabel, 0);
        GridPane.setRowIndex(conflictActionLabel, 3);
        conflictActionLabel.setText("Download conflict action");

        GridPane.setColumnIndex(conflictActionCombo, 1);
        GridPane.setRowIndex(conflictActionCombo, 3);
        conflictActionCombo.setMaxWidth(Double.MAX_VALUE);
        conflictActionCombo.setPrefWidth(150.0);

        GridPane.setColumnIndex(delayField, 1);
        GridPane.setRowIndex(delayField, 4);
        delayField.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        delayField.setId("tfNumRetries");
        delayField.setPrefWidth(200.0);

        GridPane.setColumnIndex(delayLabel, 0);
        GridPane.setRowIndex(delayLabel, 4);
        delayLabel.setId("lbDownloadConflictActions");
        delayLabel.setText("Delay each download (in seconds)");
        // The input column grows ALWAYS while the label column grows only SOMETIMES, so extra
        // window width goes to the inputs.
        column1Constraints.setHgrow(javafx.scene.layout.Priority.SOMETIMES);
        column1Constraints.setMinWidth(10.0);
        column1Constraints.setPrefWidth(-1.0);
        column2Constraints.setHgrow(javafx.scene.layout.Priority.ALWAYS);
        column2Constraints.setMinWidth(10.0);
        column2Constraints.setPrefWidth(100.0);
        // Every grid row has a 10-pixel minimum and a 30-pixel preferred height.
        row1Constraints.setMinHeight(10.0);
        row1Constraints.setPrefHeight(30.0);
        row1Constraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        row2Constraints.setMinHeight(10.0);
        row2Constraints.setPrefHeight(30.0);
        row2Constraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        row3Constraints.setMinHeight(10.0);
        row3Constraints.setPrefHeight(30.0);
        row3Constraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        row4Constraints.setMinHeight(10.0);
        row4Constraints.setPrefHeight(30.0);
        row4Constraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);
        row5Constraints.setMinHeight(10.0);
        row5Constraints.setPrefHeight(30.0);
        row5Constraints.setVgrow(javafx.scene.layout.Priority.SOMETIMES);

        refreshRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        refreshRow.setId("HBox");
        refreshRow.setSpacing(5.0);

        autoRefreshCheckBox.setMnemonicParsing(false);
        autoRefreshCheckBox.setText("Automatically refresh and retry downloads with size below");

        // The threshold row widens to fill the refresh row after the checkbox. Inside it, the unit
        // combo has no max width limit and takes the spare width.
        HBox.setHgrow(refreshThresholdRow, javafx.scene.layout.Priority.ALWAYS);
        refreshThresholdRow.setAlignment(javafx.geometry.Pos.CENTER);
        refreshThresholdRow.setId("HBox");
        refreshThresholdRow.setSpacing(5.0);

        thresholdField.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        thresholdField.setPrefWidth(50.0);

        HBox.setHgrow(thresholdUnitCombo, javafx.scene.layout.Priority.ALWAYS);
        thresholdUnitCombo.setMaxWidth(Double.MAX_VALUE);

        // With ALWAYS vertical growth, the batch items row absorbs extra height, which keeps the
        // accept and cancel row at the bottom.
        VBox.setVgrow(batchItemsRow, javafx.scene.layout.Priority.ALWAYS);
        batchItemsRow.setMinHeight(20.0);
        batchItemsRow.setPrefHeight(-1.0);
        batchItemsRow.setPrefWidth(-1.0);

        batchItemsButton.setMnemonicParsing(false);
        // Handlers are lambdas that forward to the abstract methods, so a subclass overrides those
        // methods instead of calling setOnAction again.
        batchItemsButton.setOnAction(event -> onBatchItemsEditPressed(event));
        batchItemsButton.setText("Batch items edit");

        buttonRow.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        buttonRow.setId("HBox");
        buttonRow.setPrefWidth(459.0);
        buttonRow.setSpacing(8.0);

        acceptButton.setMnemonicParsing(false);
        acceptButton.setOnAction(event -> btnAcceptPressed(event));
        acceptButton.setText("Accept");

        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(event -> btnCancelPressed(event));
        cancelButton.setText("Cancel");

        // The add order below fixes the visual order. batchNameRow goes in first, at index 0,
        // which is where the subclass reinserts it when showing it again.
        batchNameRow.getChildren().add(batchNameLabel);
        batchNameRow.getChildren().add(batchNameField);

        mainBox.getChildren().add(batchNameRow);

        optionsGrid.getChildren().add(concurrentDownloadsLabel);
        optionsGrid.getChildren().add(concurrentDownloadsField);
        optionsGrid.getChildren().add(folderSaveLabel);
        optionsGrid.getChildren().add(maxRetriesLabel);
        optionsGrid.getChildren().add(maxRetriesField);
        optionsGrid.getChildren().add(folderSaveCombo);
        optionsGrid.getChildren().add(conflictActionLabel);
        optionsGrid.getChildren().add(conflictActionCombo);
        optionsGrid.getChildren().add(delayField);
        optionsGrid.getChildren().add(delayLabel);

        // Constraints apply by position, first column or row first, so these lists follow the grid
        // indexes above.
        optionsGrid.getColumnConstraints().add(column1Constraints);
        optionsGrid.getColumnConstraints().add(column2Constraints);

        optionsGrid.getRowConstraints().add(row1Constraints);
        optionsGrid.getRowConstraints().add(row2Constraints);
        optionsGrid.getRowConstraints().add(row3Constraints);
        optionsGrid.getRowConstraints().add(row4Constraints);
        optionsGrid.getRowConstraints().add(row5Constraints);

        mainBox.getChildren().add(optionsGrid);

        refreshRow.getChildren().add(autoRefreshCheckBox);

        refreshThresholdRow.getChildren().add(thresholdField);
        refreshThresholdRow.getChildren().add(thresholdUnitCombo);

        refreshRow.getChildren().add(refreshThresholdRow);

        mainBox.getChildren().add(refreshRow);

        batchItemsRow.getChildren().add(batchItemsButton);

        mainBox.getChildren().add(batchItemsRow);

        // Accept comes before cancel, and the row's alignment pushes both to the right.
        buttonRow.getChildren().add(acceptButton);
        buttonRow.getChildren().add(cancelButton);

        mainBox.getChildren().add(buttonRow);

        dialogPane.getChildren().add(mainBox);

        // The scene wraps the finished pane with every row already in place.
        setScene(new Scene(dialogPane));
    }

    /**
     * Called when the batch items button is pressed.
     */
    protected abstract void onBatchItemsEditPressed(ActionEvent event);

    /**
     * Called when accept is pressed; the subclass decides how the edit is validated and saved.
     */
    protected abstract void btnAcceptPressed(ActionEvent event);

    /**
     * Called when cancel is pressed; the subclass decides how the edit is dropped.
     */
    protected abstract void btnCancelPressed(ActionEvent event);

}

/*
 * Shows a modal utility window that lists configuration items in a multi-select table and writes
 * the selected ones to a file. It gets the owner window, item class, file extension, filter
 * description, type tag and a fresh export object from a ConfigExportable. The user calls show
 * with items, picks rows and presses Export. Export then checks the selection, asks for a save
 * path with the extension enforced, fills the export object with the type and selected items,
 * writes it through TextUtils, and reports the result in a message box.
 */
package org.telnevo.app.ui.misc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.ui.MessageDialogBox;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.utils.TextUtils;

public class ConfigExportBox<T> {

    private final ConfigExportable exportable;
    private final Stage stage;

    private TableView<T> table;
    private Label infoLabel;
    private Button exportButton;
    private Button exitButton;
    private HBox buttonBar;


    private final MessageDialogBox messageBox;


    /**
     * The stage is window-modal to the exportable's window, so only that owner is blocked while
     * the dialog is open.
     */
    public ConfigExportBox(ConfigExportable exportable) {
        this.exportable = exportable;
        stage = new Stage(StageStyle.UTILITY);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(this.exportable.getWindow());

        messageBox = new MessageDialogBox(stage);

        buildUi();
    }

    private void buildUi() {
        table = new TableView();
        configureColumns(table);
        table.setPlaceholder(new Label("Nothing to export"));

        infoLabel = new Label("Select the items you want and click Export.");

        exportButton = new Button("Export");
        exitButton = new Button("Exit");

        buttonBar = new HBox(8d);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.getChildren().addAll(exportButton, exitButton);

        VBox root = new VBox();
        root.setPadding(new Insets(20));
        root.setSpacing(15);
        root.setPrefHeight(400);

        VBox.setVgrow(table, Priority.ALWAYS);

        root.getChildren().addAll(infoLabel, table, buttonBar);

        Scene scene = new Scene(root);
        stage.setScene(scene);


        //HANDLERS

        exportButton.setOnAction(event -> {
            // An empty selection shows a warning and keeps the dialog open; no file dialog
            // appears.
            List<T> selectedItems = FxUtils.getSelectedItems(table);


            if(selectedItems.isEmpty()) {
                messageBox.showMessage("No items selected", "Please first select the items you want exported");
                return;
            }

            FileChooser fileChooser = null;
            String fileName = null;

            try {
                fileChooser = FxUtils.createFileChooser();

                final String extension = ConfigExportBox.this.exportable.getFileExtension();

                FileChooser.ExtensionFilter extensionFilter = new FileChooser.ExtensionFilter(ConfigExportBox.this.exportable.getFilterDescription(),
                        "*" + extension);
                fileChooser.getExtensionFilters().add(extensionFilter);

                File selected = fileChooser.showSaveDialog(stage);
                if(selected != null) {

                    fileName = selected.getAbsolutePath();

                    // Appends the extension when the chosen name lacks it, so "notes" with ".cfg"
                    // becomes "notes.cfg", while "notes.cfg" is left unchanged.
                    if(!fileName.endsWith(extension)) {
                        fileName += extension;
                    }
                }

            } finally {
                if(fileChooser != null) {
                    // Clears the filter added above, whether or not a file was chosen and even if
                    // the dialog throws.
                    fileChooser.getExtensionFilters().clear();
                }
            }

            if(fileName == null) {
                // A cancelled save dialog leaves fileName null, and the export stops with the
                // window still open.
                return;
            }

            ConfigExport export = ConfigExportBox.this.exportable.newExport();

            export.setCreator("TelneVo");
            export.setType(ConfigExportBox.this.exportable.getType());


            // The selected items are copied into a new list before they are handed to the export
            // object.
            export.setItems(new ArrayList(selectedItems));

            try {
                TextUtils.writeToFile(export, new File(fileName));
                messageBox.showMessage("Export successful", "Export was successful");
            } catch (IOException e) {
                Logger.getLogger(ConfigExportBox.class.getName()).log(Level.SEVERE, "Error exporting config", e);
                messageBox.showMessage("Export failed", "Failed to export selected configs. "
                        + "Reason: " + e.getMessage());
            }

            // Reached after either message, so the window closes after any attempted write,
            // whether it succeeded or failed.
            stage.close();
        });
        exitButton.setOnAction(event -> stage.close());
    }

    private void configureColumns(TableView<T> table) {
        List<TableColumn<T, ?>> columns = new ArrayList<>();

        //index column
        TableColumn<T, ?> indexColumn = FxUtils.createIndexColumn(table, "#");

        indexColumn.setMinWidth(30);
        indexColumn.setPrefWidth(40);

        columns.add(indexColumn);

        // Reads a "name" property from items of the class named by the exportable.
        TableColumn<T, String> nameColumn = FxUtils.createPropertyColumn(exportable.getItemClass(), "name");
        nameColumn.setMinWidth(200d);
        nameColumn.setPrefWidth(300d);
        nameColumn.setMaxWidth(Integer.MAX_VALUE);


        columns.add(nameColumn);

        table.getColumns().setAll(columns);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

    }

    /**
     * Replaces any rows from an earlier call; a null collection leaves the table empty, showing
     * its placeholder. showAndWait blocks the caller until the window closes.
     */
    public void show( Collection<T> items) {

        stage.setTitle("Export setting");

        table.getItems().clear();

        if(items != null) {
            table.getItems().addAll(items);
        }

        stage.showAndWait();
    }
}

/*
 * Shows a modal utility window for choosing a configuration file and merging its items into the
 * exportable's live item list. The import button checks that a path was entered, then calls
 * importFile. importFile reads the file as the same class that exportable.newExport() returns,
 * rejects it if its type tag differs or it has no items, and optionally clears the existing list
 * before appending. A success closes the window; any failure shows a message and leaves the window
 * open for another attempt.
 */
package org.telnevo.app.ui.misc;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.ui.MessageDialogBox;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.utils.TextUtils;

public class ConfigImportBox<T> {

    private final ConfigExportable<T> exportable;

    private final Stage stage;
    private Label infoLabel;
    private Label fileLabel;
    private TextField filePathField;
    private Button selectFileButton;

    private Button importButton;
    private Button exitButton;
    private HBox buttonBar;

    private VBox root;

    private final MessageDialogBox messageBox;

    private CheckBox removeExistingBox;
    private CheckBox overrideExistingBox;

    /**
     * The stage is window-modal to the exportable's window, and the message box is owned by this
     * stage so its dialogs appear above it.
     */
    public ConfigImportBox(ConfigExportable exportable) {
        this.exportable = exportable;
        stage = new Stage(StageStyle.UTILITY);
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(this.exportable.getWindow());

        messageBox = new MessageDialogBox(stage);
        buildUi();
    }

    private void buildUi() {
        infoLabel = new Label("Select the file to import from and click Import");

        removeExistingBox = new CheckBox("Remove all existing settings before importing");
        overrideExistingBox = new CheckBox("Override existing settings having same names");

        VBox optionsBox = new VBox(8d, removeExistingBox);

        selectFileButton = new Button("Select File");

        filePathField = new TextField();
        HBox.setHgrow(filePathField, Priority.ALWAYS);


        HBox fileBrowseBox = new HBox(8d, selectFileButton, filePathField);

        VBox vspacer = new VBox();
        VBox.setVgrow(vspacer, Priority.ALWAYS);

        importButton = new Button("Import");
        exitButton = new Button("Exit");

        buttonBar = new HBox(8d);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.getChildren().addAll(importButton, exitButton);

        root = new VBox(15d);
        root.getChildren().addAll(infoLabel, optionsBox , fileBrowseBox, vspacer, buttonBar);
        root.setPadding(new Insets(25d));
        root.setMinWidth(600d);
        root.setMinHeight(250d);

        Scene scene = new Scene(root);
        stage.setScene(scene);


        //HANDLERS
        exitButton.setOnAction(event -> stage.close());

        selectFileButton.setOnAction(event -> {
            // Fills filePathField with the chosen path; the path can also be typed in directly.
            FxUtils.chooseFile(stage, "Select import file", null, true, filePathField);
        });

        importButton.setOnAction(event -> {
            String selectedFile = filePathField.getText();


            // A blank or whitespace-only path is rejected before any file access, and focus moves
            // to the Select File button.
            if(selectedFile == null || selectedFile.trim().isEmpty()) {
                messageBox.showMessage("No file selected", "You haven't selected the file to import from. "
                        + "Click \"Select File\" first.");
                selectFileButton.requestFocus();
                return;
            }


            // On a type mismatch or an empty file, importFile shows its own message first, so the
            // user sees two messages in a row.
            boolean b = importFile(new File(selectedFile));

            if(b) {
                messageBox.showMessage("Import successful", "Import was succesful.");
                stage.close();
            } else {
                messageBox.showMessage("Import failed", "Failed to import settings from file");
            }
        });
    }


    public void show() {
        stage.setTitle("Import setting from file");

        // Clears any path left from an earlier call before showing; showAndWait blocks until the
        // window closes.
        filePathField.clear();

        stage.showAndWait();
    }


    /**
     *
     * @param importFile file where setting is import from
     * @return was the import successful or not
     */
    public boolean importFile(File importFile) {
        try {
            // Reads the file into the concrete class of a freshly created export, so the data is
            // decoded into the same type that exports write.
            ConfigExport export = TextUtils.readFromFile(importFile, exportable.newExport().getClass());

            final String type = export.getType();
            // The expected type is compared with equals on the exportable's value, so the file's
            // type may be null and simply fails the check.
            if(!exportable.getType().equals(type)) {
                messageBox.showMessage("Invalid import file", "The file you tried importing from is not valid. "
                        + "Ensure it a a " + exportable.getFileExtension() + " type.");
                return false;
            }

            List newItems = export.getItems();
            if(newItems == null || newItems.isEmpty()) {
                messageBox.showMessage("Nothing to import", "There is nothing to import from the file");
                return false;
            }

            // The list returned by getItems2 is changed in place; items already there are kept,
            // and items with equal names are appended as extra entries.
            List items = exportable.getItems2();

            // When the box is ticked, the list is emptied only after the file has been read and
            // checked, so an invalid file leaves the current items untouched.
            if(removeExistingBox.isSelected()) {
                items.clear();
            }

            items.addAll(newItems);
            return true;
        } catch (IOException ex) {
            // A read failure is logged, and the method falls through to return false without a
            // message of its own.
            Logger.getLogger(ConfigImportBox.class.getName()).log(Level.SEVERE, "Import failed", ex);
        }

        return false;
    }

}

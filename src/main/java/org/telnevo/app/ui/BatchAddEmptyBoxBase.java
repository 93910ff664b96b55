/*
 * Lays out the empty-batch dialog in code and leaves its behaviour to subclasses through three
 * abstract handlers that the buttons call. The constructor builds a two-row grid of name and
 * folder, with Browse beside the folder field, and a right-aligned button bar. It wraps both in a
 * padded VBox, stores that box in the inherited dialogPane and creates the scene from it.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchSettings;

/**
 * Builds the form of the empty-batch dialog in code: a batch name and a save folder with a Browse
 * button, then OK and Cancel.
 */
public abstract class BatchAddEmptyBoxBase extends EditorDialog<BatchSettings> {

    protected final Label nameLabel = new Label("Batch Name:");
    protected final TextField nameField = new TextField();
    protected final Label folderLabel = new Label("Save Folder:");
    protected final TextField folderField = new TextField();
    protected final Button browseButton = new Button("Browse");
    protected final Button acceptButton = new Button("OK");
    protected final Button cancelButton = new Button("Cancel");

    public BatchAddEmptyBoxBase() {
        GridPane formGrid = new GridPane();
        formGrid.setHgap(8.0);
        formGrid.setVgap(8.0);
        nameField.setPrefWidth(320.0);
        // Lets the folder field take the row's spare width while Browse keeps its own size.
        HBox.setHgrow(folderField, Priority.ALWAYS);
        HBox folderRow = new HBox(5.0, folderField, browseButton);
        folderRow.setAlignment(Pos.CENTER_LEFT);
        formGrid.addRow(0, nameLabel, nameField);
        formGrid.addRow(1, folderLabel, folderRow);

        // With mnemonic parsing off, an underscore in the label is shown as is rather than read as
        // a shortcut key.
        browseButton.setMnemonicParsing(false);
        browseButton.setOnAction((ActionEvent event) -> btnBrowseFolderPressed(event));
        // The default button makes Enter fire OK and the cancel button makes Escape fire Cancel,
        // both going to the subclass handlers.
        acceptButton.setDefaultButton(true);
        acceptButton.setOnAction((ActionEvent event) -> btnAcceptPressed(event));
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction((ActionEvent event) -> btnCancelPressed(event));

        HBox buttonBar = new HBox(15.0, acceptButton, cancelButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        VBox mainBox = new VBox(15.0, formGrid, buttonBar);
        mainBox.setPadding(new Insets(25.0));
        // dialogPane has to be set before the Scene is created, because that box becomes the
        // scene's root.
        dialogPane = mainBox;
        this.setScene(new Scene(dialogPane));
    }

    protected abstract void btnBrowseFolderPressed(ActionEvent event);

    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);
}

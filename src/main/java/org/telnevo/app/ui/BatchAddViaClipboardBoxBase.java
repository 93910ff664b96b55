/*
 * Builds the clipboard-batch form in code: an info label, name and save-folder rows, a link area
 * with a file chooser row, and OK/Cancel buttons. Each button is wired to an abstract handler, and
 * saving is gated by the abstract validateInput. Each show runs resetDialog after the base
 * preparation. Subclasses supply the handlers and the validation, and can extend the reset.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchSettings;

/**
 * Builds the form of the clipboard-batch dialog in code: name, save folder, a link text area that
 * can also be filled from a text file, then OK and Cancel.
 */
public abstract class BatchAddViaClipboardBoxBase extends EditorDialog<BatchSettings> {

    /**
     * Wraps at 500 pixels, so long help text grows the dialog downward rather than sideways.
     */
    protected final Label infoLabel = new Label();
    protected final Label nameLabel = new Label("Batch Name:");
    protected final TextField nameField = new TextField();
    protected final Label saveFolderLabel = new Label("Save Folder:");
    protected final TextField saveFolderField = new TextField();
    protected final Button browseFolderButton = new Button("Browse");
    protected final Button chooseFileButton = new Button("Open File");
    protected final Label selectedFileLabel = new Label();
    protected final TextArea linkArea = new TextArea();
    /**
     * Holds the file row and the link area. Both this box and the area grow vertically, so extra
     * height goes to the links.
     */
    protected final VBox linkBox = new VBox(5.0);
    protected final Button acceptButton = new Button("OK");
    protected final Button cancelButton = new Button("Cancel");

    public BatchAddViaClipboardBoxBase() {
        infoLabel.setWrapText(true);
        infoLabel.setMaxWidth(500.0);

        GridPane formGrid = new GridPane();
        formGrid.setHgap(8.0);
        formGrid.setVgap(8.0);
        nameField.setPrefWidth(360.0);
        // The folder field takes the row's spare width, and the Browse button keeps its size.
        HBox.setHgrow(saveFolderField, Priority.ALWAYS);
        HBox folderRow = new HBox(5.0, saveFolderField, browseFolderButton);
        folderRow.setAlignment(Pos.CENTER_LEFT);
        // Labels sit in column 0 and inputs in column 1; the folder row counts as a single cell.
        formGrid.addRow(0, nameLabel, nameField);
        formGrid.addRow(1, saveFolderLabel, folderRow);

        HBox fileRow = new HBox(8.0, chooseFileButton, selectedFileLabel);
        fileRow.setAlignment(Pos.CENTER_LEFT);
        VBox.setVgrow(linkArea, Priority.ALWAYS);
        linkBox.getChildren().addAll(fileRow, linkArea);
        VBox.setVgrow(linkBox, Priority.ALWAYS);

        browseFolderButton.setOnAction((ActionEvent event) -> btnBrowseFolderPressed(event));
        chooseFileButton.setOnAction((ActionEvent event) -> chooseFilePressed(event));
        // As default button, OK fires on Enter. As cancel button, Cancel fires on Escape.
        acceptButton.setDefaultButton(true);
        acceptButton.setOnAction((ActionEvent event) -> btnAcceptPressed(event));
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction((ActionEvent event) -> btnCancelPressed(event));
        HBox buttonBar = new HBox(15.0, acceptButton, cancelButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        VBox mainBox = new VBox(10.0, infoLabel, formGrid, linkBox, buttonBar);
        mainBox.setPadding(new Insets(25.0));
        // The scene is created once, around this layout.
        dialogPane = mainBox;
        this.setScene(new Scene(dialogPane));
    }

    /**
     * Clears the form before each show; subclasses add their own state after calling super.
     */
    @Override
    protected void prepareForShow() {
        // The base preparation runs first, then the form is reset.
        super.prepareForShow();
        resetDialog();
    }

    protected void resetDialog() {
        // Only the selected-file label is cleared here; subclasses override this to clear their
        // own state.
        selectedFileLabel.setText(null);
    }

    @Override
    protected boolean canSave() {
        // Saving is allowed only when the subclass's validateInput returns true.
        return validateInput();
    }

    protected abstract boolean validateInput();

    protected abstract void btnBrowseFolderPressed(ActionEvent event);

    protected abstract void chooseFilePressed(ActionEvent event);

    protected abstract void btnAcceptPressed(ActionEvent event);

    protected abstract void btnCancelPressed(ActionEvent event);
}

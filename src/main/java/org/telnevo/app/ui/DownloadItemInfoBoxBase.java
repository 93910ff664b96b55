/*
 * Lays out eight read-only text fields describing one download item and a button bar, leaving what
 * fills them and what the buttons do to subclasses. Each button forwards its event to an abstract
 * handler, and canSave defers to the abstract validate. prepareForShow clears the current item
 * after the inherited preparation, so a subclass must set item again each time the dialog is
 * shown.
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
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.DownloadItemHolder;

/**
 * Builds the read-only view of one download item in code: its file, size, progress, location,
 * link, description, management mode and status, with Open File, Edit and Close buttons.
 */
public abstract class DownloadItemInfoBoxBase extends EditorDialog<DownloadItemHolder> {

    /**
     * The item on display; subclasses set it, and resetState clears it to null before each
     * showing.
     */
    protected DownloadItemHolder item;

    protected final TextField fileNameText = readOnlyField();
    protected final TextField sizeText = readOnlyField();
    protected final TextField progressText = readOnlyField();
    protected final TextField locationText = readOnlyField();
    protected final TextField linkText = readOnlyField();
    protected final TextField descriptionText = readOnlyField();
    protected final TextField managementText = readOnlyField();
    protected final TextField statusText = readOnlyField();
    protected final Button openFileButton = new Button("Open File");
    protected final Button editButton = new Button("Edit");
    protected final Button closeButton = new Button("Close");

    public DownloadItemInfoBoxBase() {
        GridPane formGrid = new GridPane();
        formGrid.setHgap(8.0);
        formGrid.setVgap(6.0);
        formGrid.addRow(0, new Label("File Name:"), fileNameText);
        formGrid.addRow(1, new Label("Size:"), sizeText);
        formGrid.addRow(2, new Label("Progress:"), progressText);
        formGrid.addRow(3, new Label("Location:"), locationText);
        formGrid.addRow(4, new Label("Link:"), linkText);
        formGrid.addRow(5, new Label("Description:"), descriptionText);
        formGrid.addRow(6, new Label("Management:"), managementText);
        formGrid.addRow(7, new Label("Status:"), statusText);

        // Open File and Edit forward to subclass handlers; only Close is marked as the cancel
        // button, so Escape triggers btnClosePressed.
        openFileButton.setOnAction((ActionEvent event) -> btnOpenFilePressed(event));
        editButton.setOnAction((ActionEvent event) -> btnEditPressed(event));
        closeButton.setCancelButton(true);
        closeButton.setOnAction((ActionEvent event) -> btnClosePressed(event));
        HBox buttonBar = new HBox(15.0, openFileButton, editButton, closeButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        VBox mainBox = new VBox(15.0, formGrid, buttonBar);
        mainBox.setPadding(new Insets(20.0));
        dialogPane = mainBox;
        this.setScene(new Scene(dialogPane));
    }

    /**
     * Shared factory for the display fields: not editable, with a 420 pixel preferred width that
     * sets the width of the grid's value column.
     */
    private static TextField readOnlyField() {
        TextField field = new TextField();
        field.setEditable(false);
        field.setPrefWidth(420.0);
        return field;
    }

    @Override
    protected void prepareForShow() {
        // The inherited preparation runs first and resetState second, so no item from an earlier
        // showing survives into this one.
        super.prepareForShow();
        resetState();
    }

    /**
     * Overridable hook; the base version only clears item.
     */
    protected void resetState() {
        item = null;
    }

    @Override
    protected boolean canSave() {
        return validate();
    }

    protected abstract boolean validate();

    protected abstract void btnOpenFilePressed(ActionEvent event);

    protected abstract void btnEditPressed(ActionEvent event);

    protected abstract void btnClosePressed(ActionEvent event);
}

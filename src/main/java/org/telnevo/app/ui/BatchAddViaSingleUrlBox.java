/*
 * Edits a batch that holds a single link: the link address, a batch name and a save folder, with
 * Browse, OK and Cancel wired to the inherited dialog flow. loadItem fills the fields from the
 * batch, canSave checks them, and saveItem writes the name, folder and a one-link list back to the
 * same batch.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.List;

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
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * Dialog for a batch of one link: the link (prefilled from the batch, e.g. the clipboard URL), a
 * batch name and a save folder.
 */
public class BatchAddViaSingleUrlBox extends EditorDialog<BatchSettings> {

    protected final Label urlLabel = new Label("Link Address:");
    protected final TextField urlField = new TextField();
    protected final Label nameLabel = new Label("Batch Name:");
    protected final TextField nameField = new TextField();
    protected final TextField folderField = new TextField();
    protected final Button browseButton = new Button("Browse");

    public BatchAddViaSingleUrlBox() {
        GridPane formGrid = new GridPane();
        formGrid.setHgap(8.0);
        formGrid.setVgap(8.0);
        urlField.setPrefWidth(400.0);
        HBox.setHgrow(folderField, Priority.ALWAYS);
        HBox folderRow = new HBox(5.0, folderField, browseButton);
        formGrid.addRow(0, urlLabel, urlField);
        formGrid.addRow(1, nameLabel, nameField);
        formGrid.addRow(2, new Label("Save Folder:"), folderRow);

        browseButton.setOnAction((ActionEvent event) ->
                FxUtils.chooseFolder(this, "Select Save Folder", folderField, "wf.folder.single_item_batch"));
        Button okButton = new Button("OK");
        okButton.setDefaultButton(true);
        // OK and Cancel hand off to the inherited saveAndClose and cancelEdit; as default and
        // cancel buttons they also answer Enter and Escape.
        okButton.setOnAction((ActionEvent event) -> saveAndClose());
        Button cancelButton = new Button("Cancel");
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction((ActionEvent event) -> cancelEdit());
        HBox buttonBar = new HBox(15.0, okButton, cancelButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        VBox mainBox = new VBox(15.0, formGrid, buttonBar);
        mainBox.setPadding(new Insets(25.0));
        dialogPane = mainBox;
        this.setScene(new Scene(dialogPane));
    }

    @Override
    protected boolean canSave() {
        // The link is checked for blankness before URL form, then the name and folder; the first
        // failing check throws InvalidInputException and canSave returns false.
        try {
            validateNotBlank(urlField, urlLabel);
            validateUrl(urlField, urlLabel);
            validateNotBlank(nameField, nameLabel);
            validateNotBlank(folderField, "You need to input the folder to save the download in. Click the 'Browse' button to specify save location.");
            return true;
        } catch (InvalidInputException ex) {
            return false;
        }
    }

    @Override
    protected void loadItem(BatchSettings batch) {
        this.editItem = batch;
        List<WebLink> links = batch.getLinks();
        // Only the first link prefills the field; a null or empty link list leaves it blank.
        urlField.setText(links == null || links.isEmpty() ? null : links.get(0).getAddress());
        // The name always starts empty, while the folder keeps the batch's save location.
        nameField.setText(null);
        folderField.setText(batch.getSaveLocation());
    }

    @Override
    protected void saveItem(BatchSettings batch) {
        batch.setName(nameField.getText());
        batch.setSaveLocation(folderField.getText());
        List<WebLink> links = new ArrayList<>();
        // The link is trimmed but the name and folder are stored as typed, and the new one-element
        // list replaces any links the batch already had.
        links.add(new WebLink(urlField.getText().trim()));
        batch.setLinks(links);
    }
}

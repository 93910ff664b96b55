/*
 * Asks for a page address, a save folder and one of the FetchMode search kinds, storing only the
 * address and folder in the batch. The radio buttons are built from the enum in declaration order,
 * each carrying its mode as user data. After the dialog closes, getFetchMode reads the selected
 * mode back for the caller. canSave checks the address and folder before saveItem writes them.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.utils.FxUtils;

/**
 * First step of the manual link search: the page address, the save folder and the kind of search.
 * The caller opens the box of the chosen mode with the same batch.
 */
public class BatchAddWizardBox extends EditorDialog<BatchSettings> {

    /**
     * Declaration order is the order of the radio buttons, and the first constant is the one
     * preselected.
     */
    public enum FetchMode {
        HYPERLINK("Hyperlinks on the page"),
        IMAGE("Images on the page"),
        VIDEO("Videos on the page"),
        FORUM("Links and media of a forum thread"),
        OPEN_DIRECTORY("Files of an open directory"),
        CRAWL("Files of a whole website (crawler)"),
        PROGRAMMABLE("Programmable mode (custom code)");

        private final String text;

        FetchMode(String text) {
            this.text = text;
        }
    }

    protected final Label urlLabel = new Label("Web Address:");
    protected final TextField urlField = new TextField();
    protected final TextField folderField = new TextField();
    protected final Button browseButton = new Button("Browse");
    protected final ToggleGroup modeGroup = new ToggleGroup();

    public BatchAddWizardBox() {
        GridPane formGrid = new GridPane();
        formGrid.setHgap(8.0);
        formGrid.setVgap(8.0);
        urlField.setPrefWidth(400.0);
        HBox.setHgrow(folderField, Priority.ALWAYS);
        HBox folderRow = new HBox(5.0, folderField, browseButton);
        formGrid.addRow(0, urlLabel, urlField);
        formGrid.addRow(1, new Label("Save Folder:"), folderRow);

        VBox modeBox = new VBox(6.0, new Label("What do you want to get from the page?"));
        for (FetchMode mode : FetchMode.values()) {
            RadioButton radio = new RadioButton(mode.text);
            // The mode is stored on the radio button so getFetchMode can return it without mapping
            // labels back to constants.
            radio.setUserData(mode);
            radio.setToggleGroup(modeGroup);
            modeBox.getChildren().add(radio);
        }
        // Preselecting the first toggle, HYPERLINK, gives getFetchMode a selection to read even
        // when the user never clicks a mode.
        modeGroup.selectToggle(modeGroup.getToggles().get(0));

        browseButton.setOnAction((ActionEvent event) ->
                FxUtils.chooseFolder(this, "Select Save Folder", folderField, "wf.folder.website_batch"));
        // The button reads Next but runs the same saveAndClose path as OK in the other batch
        // dialogs.
        Button okButton = new Button("Next");
        okButton.setDefaultButton(true);
        okButton.setOnAction((ActionEvent event) -> saveAndClose());
        Button cancelButton = new Button("Cancel");
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction((ActionEvent event) -> cancelEdit());
        HBox buttonBar = new HBox(15.0, okButton, cancelButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        VBox mainBox = new VBox(15.0, formGrid, modeBox, buttonBar);
        mainBox.setPadding(new Insets(25.0));
        dialogPane = mainBox;
        this.setScene(new Scene(dialogPane));
    }

    public FetchMode getFetchMode() {
        // The cast holds because every toggle in modeGroup was given a FetchMode as user data in
        // the constructor.
        return (FetchMode) modeGroup.getSelectedToggle().getUserData();
    }

    @Override
    protected boolean canSave() {
        try {
            // A blank address is reported before URL form, and the folder is checked last; any
            // InvalidInputException makes canSave return false.
            validateNotBlank(urlField, urlLabel);
            validateUrl(urlField, urlLabel);
            validateNotBlank(folderField, "You need to input the folder to save the links in. Click the 'Browse' button to specify save location.");
            return true;
        } catch (InvalidInputException ex) {
            return false;
        }
    }

    @Override
    protected void loadItem(BatchSettings batch) {
        this.editItem = batch;
        urlField.setText(batch.getSourceUrl());
        folderField.setText(batch.getSaveLocation());
    }

    @Override
    protected void saveItem(BatchSettings batch) {
        // The address is trimmed and becomes the batch's source URL; the folder is stored as
        // typed, and the fetch mode is not saved here.
        batch.setSourceUrl(urlField.getText().trim());
        batch.setSaveLocation(folderField.getText());
    }
}

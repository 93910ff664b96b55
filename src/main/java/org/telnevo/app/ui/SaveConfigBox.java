/*
 * Dialog for naming a saved setting and optionally tying it to a URL regex. loadData fills the
 * name and pattern fields and records the edited SaveConfigData as editItem. The generate checkbox
 * later reads that item's source URL to build a pattern from its host. canSave requires a
 * non-blank name and a pattern that is either blank or a valid regex, and saveData then copies
 * both field texts back into the data object. saveItem and loadItem adapt the base dialog's
 * Object-typed hooks by casting to SaveConfigData.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.utils.UrlHostUtils;

public class SaveConfigBox extends EditorDialog {
    // FIELDS
    // ui
    private Label nameLabel;
    private Label urlPatternLabel;
    private TextField nameField;
    private TextField urlPatternField;
    private CheckBox generateCheck;
    private Button confirmButton;
    private Button cancelButton;
    public SaveConfigBox() {
        buildUi();
    }
    // PRIVATE METHODS
    private void buildUi() {
        VBox outerVBox = new VBox(10);

        nameLabel = new Label("Enter a name to save this setting as. (Tip - use website's name)");
        nameField = new TextField();

        urlPatternLabel = new Label("(Optional) Attach to a URL pattern so that it behaves as a supported site.");
        generateCheck = new CheckBox("Generate it for me");
        urlPatternField = new TextField();
        urlPatternField.setPromptText("Enter a regex url pattern e.g. https?://mysite.com/");

        confirmButton = new Button("Confirm");
        cancelButton = new Button("Cancel");
        HBox buttonsBox = new HBox(10);
        buttonsBox.setAlignment(Pos.CENTER_RIGHT);
        buttonsBox.getChildren().addAll(confirmButton, cancelButton);

        outerVBox.getChildren().addAll(nameLabel, nameField, spacer(25));
        outerVBox.getChildren().addAll(urlPatternLabel, generateCheck, urlPatternField, spacer(15));
        outerVBox.getChildren().add(buttonsBox);

        outerVBox.setMinSize(450, 200);
        outerVBox.setPadding(new Insets(20));

        Scene scene = new Scene(outerVBox);

        setScene(scene);

        // events
        confirmButton.setOnAction((ActionEvent evt) -> {
            saveAndClose();
        });
        cancelButton.setOnAction((ActionEvent evt) -> {
            cancelEdit();
        });
        // Checking fills the pattern from the host and locks the field, so the generated value is
        // what gets saved; unchecking only unlocks the field and leaves the generated text in
        // place for hand editing.
        generateCheck.setOnAction(evt -> {
            if (generateCheck.isSelected()) {
                String generatedPattern = generatedUrlPattern();
                urlPatternField.setText(generatedPattern);
                urlPatternField.setDisable(true);
            } else {
                urlPatternField.setDisable(false);
            }
        });
    }
    private VBox spacer(int spaceHeight) {
        VBox spacerBox = new VBox();
        spacerBox.setMinHeight(spaceHeight);
        return spacerBox;
    }
    @Override
    protected void prepareForShow() {
        // Each showing starts with the checkbox cleared and the pattern field editable, while the
        // field's text is left to whatever loadData last wrote.
        super.prepareForShow();
        // reset fields
        generateCheck.setSelected(false);
        urlPatternField.setDisable(false);
    }
    @Override
    protected boolean canSave() {
        try {
            // validation
            validateNotBlank(nameField, nameLabel);
            String urlPattern = urlPatternField.getText();
            // A blank or whitespace-only pattern is optional, so the field is cleared instead of
            // being tested as a regex.
            if (urlPattern == null || urlPattern.trim().isEmpty()) {
                // accepted as null
                urlPatternField.setText(null);
            } else if (!TextUtils.isValidRegex(urlPattern)) {
                // An invalid regex blocks saving here, while a blank name reaches the catch below
                // through validateNotBlank.
                return false;
            }
            return true;
        } catch (InvalidInputException ex) {
            return false;
        }
    }
    protected void loadData(SaveConfigData data) {
        nameField.setText(data.getName());
        urlPatternField.setText(data.getUrlPattern());
        
        // Stored so generatedUrlPattern can reach the source URL; this must happen before the
        // generate checkbox is used.
        this.editItem = data;
    }
    protected void saveData(SaveConfigData data) {
        data.setName(nameField.getText());
        data.setUrlPattern(urlPatternField.getText());
    }
    private String generatedUrlPattern() {
        SaveConfigData editData = (SaveConfigData)editItem;
        String host = UrlHostUtils.extractHost(editData.getSourceUrl());
        // Dots are escaped so they match literally, and either scheme is accepted: for host a.b
        // the result is https?://a\.b/. String.valueOf turns a null host into the text null
        // instead of throwing.
        return "https?://" + String.valueOf(host).replace(".", "\\.") + "/";
    }
    // override
    @Override
    protected void saveItem(Object item) {
        // The cast requires the base dialog to pass a SaveConfigData, otherwise a
        // ClassCastException is thrown.
        saveData((SaveConfigData)item);
    }
    @Override
    protected void loadItem(Object item) {
        loadData((SaveConfigData)item);
    }
}

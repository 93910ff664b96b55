/*
 * Edits a NameSettings object's custom-name options in a dialog: whether a custom name is used,
 * and whether numbering goes left or right of it. The constructor builds the controls first and
 * only then wires the listeners, because bindListeners needs the controls to exist. Each opening
 * resets the fields, loadItem copies a NameSettings into them, and saveItem writes them back. The
 * saved naming pattern is derived from the selected radio button rather than stored on its own. A
 * live preview of three generated names follows every change to the name text or the numbering
 * side.
 */
package org.telnevo.app.ui;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.NameSettings;
import org.telnevo.app.utils.NameGenerator;

public class CustomNameBox extends EditorDialog {

    private CheckBox noCustomNameCheck;
    private Label customNameLabel;
    private Label previewLabel;
    private TextField customNameField;
    private RadioButton numberingsLeftButton;
    private RadioButton numberingsRightButton;
    private Button acceptButton;
    private Button cancelButton;
    private VBox fieldsBox;

    public CustomNameBox() {
        super();
        buildUi();
        bindListeners();
    }

    private void buildUi() {
        noCustomNameCheck = new CheckBox("Do not use custom name");
        HBox staticHBox = new HBox();
        staticHBox.getChildren().add(noCustomNameCheck);

        customNameLabel = new Label("Custom Name");
        customNameField = new TextField();
        // Lets the name field take all spare width in its row, so the label keeps its natural
        // size.
        HBox.setHgrow(customNameField, Priority.ALWAYS);
        HBox ctHBox = new HBox(10);
        ctHBox.setAlignment(Pos.CENTER_LEFT);
        ctHBox.getChildren().addAll(customNameLabel, customNameField);

        numberingsLeftButton = new RadioButton("Numberings left");
        numberingsRightButton = new RadioButton("Numberings right");
        ToggleGroup toggleGroup = new ToggleGroup();
        numberingsLeftButton.setToggleGroup(toggleGroup);
        numberingsRightButton.setToggleGroup(toggleGroup);
        HBox rtHBox = new HBox(10);
        rtHBox.setAlignment(Pos.CENTER_LEFT);
        // The right option is placed first in the row. Both buttons share one toggle group, so
        // selecting one clears the other.
        rtHBox.getChildren().addAll(numberingsRightButton, numberingsLeftButton);

        acceptButton = new Button("Accept");
        cancelButton = new Button("Cancel");
        HBox btHBox = new HBox(10);
        btHBox.setAlignment(Pos.CENTER_RIGHT);
        btHBox.getChildren().addAll(acceptButton, cancelButton);

        // Wrapping plus a large max height lets the preview grow downward for long generated names
        // instead of clipping them. The holder keeps at least 80 pixels of height even when the
        // preview holds only its heading.
        previewLabel = new Label();
        previewLabel.setWrapText(true);
        previewLabel.setMaxHeight(1000);
        HBox.setHgrow(previewLabel, Priority.ALWAYS);
        HBox previewHolder = new HBox();
        previewHolder.setAlignment(Pos.TOP_LEFT);
        previewHolder.setMinHeight(80);
        previewHolder.setMaxHeight(1000);
        previewHolder.getChildren().add(previewLabel);

        fieldsBox = new VBox(10);
        fieldsBox.getChildren().addAll(ctHBox, rtHBox, previewHolder);
        VBox.setVgrow(fieldsBox, Priority.ALWAYS);

        VBox mainVBox = new VBox(10);
        mainVBox.getChildren().addAll(
                staticHBox,
                fieldsBox,
                btHBox
        );
        mainVBox.setPadding(new Insets(20));
        mainVBox.setMinWidth(400);

        // The whole layout becomes the stage's scene here, once, during construction.
        dialogPane = mainVBox;
        setScene(new Scene(dialogPane));

    }

    private void bindListeners() {
        acceptButton.setOnAction(e -> saveAndClose());
        cancelButton.setOnAction(e -> cancelEdit());

        // Ticking the checkbox disables the name row, the numbering radios and the preview
        // together. Because the disable property is bound, it cannot be set directly anywhere
        // else.
        fieldsBox.disableProperty().bind(noCustomNameCheck.selectedProperty());

        // One listener serves the text and both radio states. It ignores the values and rebuilds
        // the whole preview, so a radio switch that fires it once per button just repeats the same
        // rebuild.
        ChangeListener<Object> cl = (observable, oldValue, newValue) -> {
            updatePreview();
        };

        customNameField.textProperty().addListener(cl);
        numberingsRightButton.selectedProperty().addListener(cl);
        numberingsLeftButton.selectedProperty().addListener(cl);
    }

    /**
     * Empty or null text shows only the heading line. Otherwise a NameGenerator over the chosen
     * pattern yields three names, each appended on its own line.
     */
    private void updatePreview() {
        StringBuilder sb = new StringBuilder("Preview names:");
        String ncn = customNameField.getText();
        if (ncn != null && !ncn.isEmpty()) {
            String namingPattern = getNamingPattern();
            NameGenerator parser = new NameGenerator(namingPattern, ncn, null);
            for (String name : parser.generate(3)) {
                sb.append("\n").append(name);
            }
        }
        previewLabel.setText(sb.toString());
    }

    /**
     * setText(null) fires the text listener, so the preview falls back to its heading. Right
     * numbering and the ticked checkbox are the defaults of a fresh dialog.
     */
    private void resetFields() {
        customNameField.setText(null);
        numberingsRightButton.setSelected(true);
        noCustomNameCheck.setSelected(true);
    }

    @Override
    protected void prepareForShow() {
        // The superclass preparation runs first and then the fields are reset, so a later loadItem
        // call overwrites these defaults.
        super.prepareForShow();
        resetFields();
    }

    @Override
    protected boolean canSave() {
        try {
            if (!noCustomNameCheck.isSelected()) {
                // The name is only required when the custom name is in use. On failure,
                // validateNotBlank has already shown the message.
                validateNotBlank(customNameField, customNameLabel);
            }
            return true;
        } catch (InvalidInputException inputException) {
            return false;
        }
    }

    /**
     * Any number position other than NUMBERS_LEFT selects the right button. A null or empty custom
     * name ticks the checkbox, which disables the fields while the field still holds the loaded
     * text. The listeners recompute the preview as each control is set.
     */
    protected void loadFields(NameSettings editItem) {
        this.editItem = editItem;

        switch (((NameSettings) this.editItem).getNumberPosition()) {
            case NUMBERS_LEFT:
                numberingsLeftButton.setSelected(true);
                break;
            case NUMBERS_RIGHT:
            default:
                numberingsRightButton.setSelected(true);
        }

        String ncn = editItem.getCustomName();
        customNameField.setText(ncn);
        noCustomNameCheck.setSelected(ncn == null || ncn.isEmpty());
    }

    protected void saveFields(NameSettings editItem) {
        // With the checkbox ticked the stored settings are cleared: no name, no pattern, and
        // numbering forced to the right, whatever the radios show.
        if (noCustomNameCheck.isSelected()) {
            editItem.setCustomName(null);
            editItem.setNamingPattern(null);
            editItem.setNumberPosition(NameSettings.NumberPosition.NUMBERS_RIGHT);
        } else {
            // The text is stored as typed, without trimming. On this path canSave has already
            // checked it with validateNotBlank.
            editItem.setCustomName(customNameField.getText());
            if (numberingsLeftButton.isSelected()) {
                editItem.setNumberPosition(NameSettings.NumberPosition.NUMBERS_LEFT);
            } else {
                editItem.setNumberPosition(NameSettings.NumberPosition.NUMBERS_RIGHT);
            }
            editItem.setNamingPattern(getNamingPattern());
        }
    }

    /**
     * Left gives "[##] [#name]"; right, or no selection at all, gives "[#name] [##]". The same
     * pattern feeds both the preview and the saved settings, so the two agree.
     */
    private String getNamingPattern() {
        if (numberingsLeftButton.isSelected()) {
            return "[##] [#name]";
        }
        return "[#name] [##]";
    }

    /**
     * The cast is unchecked, so anything other than a NameSettings throws a ClassCastException.
     */
    @Override
    protected void saveItem(Object editItem) {
        saveFields((NameSettings) editItem);
    }

    @Override
    protected void loadItem(Object editItem) {
        loadFields((NameSettings) editItem);
    }
}

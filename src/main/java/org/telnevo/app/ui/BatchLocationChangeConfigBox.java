/*
 * Edits a batch's download location in a dialog: it shows the old path, lets the user browse for a
 * new one, and chooses between only changing the location and also moving files. loadItem copies a
 * BatchLocationChange into the controls. canSave checks that a new path is set and, when files
 * will be moved, asks for confirmation if that path can't be written. saveItem writes the choices
 * back onto the same object. Writability is checked twice. Right after browsing it only warns. At
 * save time an unwritable target blocks the save unless the user confirms, and only in move mode.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.telnevo.app.objects.BatchLocationChange;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.utils.FileWriteChecker;

/**
 * Extends the raw EditorDialog, so the edited item is typed as Object and each use casts it to
 * BatchLocationChange.
 */
public class BatchLocationChangeConfigBox extends EditorDialog {

    private final static Logger LOGGER = Logger.getLogger(BatchLocationChangeConfigBox.class.getName());
    private Label infoLabel;
    private Label modeLabel;
    private Label warningLabel;
    private Label oldLocationLabel;
    private Label newLocationLabel;
    private TextField oldLocationField;
    private TextField newLocationField;
    private RadioButton changeOnlyRadio;
    private RadioButton moveFilesRadio;
    private CheckBox replaceExistingCheck;
    private Button acceptButton;
    private Button cancelButton;
    private Button browseButton;
    private Hyperlink calculateLink;

    /**
     * buildLayout must run first, because bindActions attaches handlers and a binding to the
     * controls it creates.
     */
    public BatchLocationChangeConfigBox() {
        buildLayout();
        bindActions();
    }

    private void buildLayout() {
        VBox vb = new VBox(25);
        vb.setPadding(new Insets(25));

        infoLabel = new Label("Info here");
        infoLabel.setWrapText(true);

        oldLocationLabel = new Label("Old location");
        oldLocationField = new TextField();
        oldLocationField.setEditable(false);
        // This 600 px minimum width on the read-only old-path field is what sets the dialog's
        // minimum width.
        oldLocationField.setMinWidth(600d);

        HBox oldLocationHb = new HBox(10d);
        oldLocationHb.getChildren().add(oldLocationField);

        newLocationLabel = new Label("New location");
        newLocationField = new TextField();
        newLocationField.setEditable(false);
        newLocationField.setPromptText("Click \"Browse\" to set new batch location");
        browseButton = new Button("Browse");

        HBox newLocationHb = new HBox(10d);
        // The new-path field absorbs the row's spare width, while the Browse button keeps its
        // natural size.
        HBox.setHgrow(newLocationField, Priority.ALWAYS);
        newLocationHb.getChildren().addAll(newLocationField, browseButton);

        modeLabel = new Label("Mode");
        GridPane.setValignment(modeLabel, VPos.TOP);
        changeOnlyRadio = new RadioButton("Change location only");
        moveFilesRadio = new RadioButton("Change location and move files to new location");
        // Sharing one ToggleGroup makes the two mode radios mutually exclusive. Selecting one
        // deselects the other.
        ToggleGroup group = new ToggleGroup();
        moveFilesRadio.setToggleGroup(group);
        changeOnlyRadio.setToggleGroup(group);

        VBox modeVb = new VBox(10d);
        modeVb.getChildren().addAll(moveFilesRadio, changeOnlyRadio);

        replaceExistingCheck = new CheckBox("Replace any existing files in the new location with moved files");

        GridPane gp = new GridPane();
        gp.setHgap(10d);
        gp.setVgap(12d);
        gp.add(oldLocationLabel, 0, 0);
        gp.add(oldLocationHb, 1, 0);
        gp.add(newLocationLabel, 0, 1);
        gp.add(newLocationHb, 1, 1);
        gp.add(modeLabel, 0, 2);
        gp.add(modeVb, 1, 2);
        // Spans both grid columns in row 3, so the long checkbox text is not squeezed into column
        // 0.
        gp.add(replaceExistingCheck, 0, 3, 2, 1);

        calculateLink = new Hyperlink("Calculate this");
        calculateLink.setTooltip(new Tooltip("Calculate space required"));
        calculateLink.setVisited(true);

        warningLabel = new Label("WARNING: Ensure there is enough space if moving to a different storage.");
        warningLabel.setTextFill(Color.RED);

        // The spacer grows to fill the button row, pushing Accept and Cancel to the right edge
        // while the warning stays on the left.
        Label spacer = new Label("");
        spacer.setMaxWidth(Integer.MAX_VALUE);
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox warnCalcHb = new HBox(0d);
        warnCalcHb.setAlignment(Pos.CENTER_LEFT);
        warnCalcHb.getChildren().addAll(warningLabel, calculateLink);

        acceptButton = new Button("Accept");
        cancelButton = new Button("Cancel");

        HBox buttonHb = new HBox(10d);
        buttonHb.setAlignment(Pos.CENTER_LEFT);
        buttonHb.getChildren().addAll(warnCalcHb, spacer, acceptButton, cancelButton);

        vb.getChildren().addAll(infoLabel, gp, buttonHb);
        // Stores the layout in the inherited dialogPane field before building the scene from it.
        dialogPane = vb;
        setScene(new Scene(dialogPane));
    }

    private void bindActions() {

        acceptButton.setOnAction(e -> {
            saveAndClose();
        });

        cancelButton.setOnAction(e -> {
            cancelEdit();
        });

        // Replace-existing only matters when files are moved, so it is disabled whenever
        // change-location-only is selected. Its checked state is kept while disabled, which is why
        // saveLocationChange checks the mode again.
        replaceExistingCheck.disableProperty().bind(changeOnlyRadio.selectedProperty());

        // The new-path field is passed to chooseFolder. The write check runs only when a non-null
        // folder comes back.
        browseButton.setOnAction(e -> {
            File chosen = FxUtils.chooseFolder(this,
                    "Select new batch location",
                    newLocationField,
                    null);
            if (chosen != null) {
                warnIfNotWritable(chosen);
            }
        });

        calculateLink.setOnAction(e -> {
            getMessageBox().showMessage("Oops! Not yet implented.",
                    "Oops! This hasn't been implemented yet. If you need this feature,"
                    + " please send a reminder about this via email to support@mail.example. Thanks.");
        });
    }

    /**
     * Restores defaults on each show: move mode, both paths cleared, and replace-existing checked.
     */
    private void resetFields() {
        moveFilesRadio.setSelected(true);
        oldLocationField.setText(null);
        newLocationField.setText(null);
        replaceExistingCheck.setSelected(true);
    }

    /**
     * The new-path field starts read-only, so normally only Browse can set it. Passing true also
     * lets the user type a path.
     */
    public void setLocationEditable(boolean b) {
        newLocationField.setEditable(b);
    }

    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        resetFields();
    }

    /**
     * A null, empty or whitespace-only path fails at once: focus moves to Browse and an error is
     * shown. Any other path passes unless isWritableLocation refuses it.
     */
    @Override
    protected boolean canSave() {
        final String loc = newLocationField.getText();
        if (loc == null || loc.trim().isEmpty()) {
            browseButton.requestFocus();
            getMessageBox().showMessage("Validation error",
                    "Error. You need to set the new batch location by clicking the \"Browse\" button");
            return false;
        } else {
            return isWritableLocation(loc);
        }
    }

    /**
     * Keeps the change as the inherited editItem and copies each of its values into the matching
     * control. The mode radios are set from isMoveFiles, and the info text names the batch.
     */
    protected void loadLocationChange(final BatchLocationChange change) {
        this.editItem = change;
        oldLocationField.setText(((BatchLocationChange) this.editItem).getOldLocation());
        newLocationField.setText(((BatchLocationChange) this.editItem).getNewLocation());
        if (((BatchLocationChange) this.editItem).isMoveFiles()) {
            moveFilesRadio.setSelected(true);
        } else {
            changeOnlyRadio.setSelected(true);
        }
        replaceExistingCheck.setSelected(((BatchLocationChange) this.editItem).isReplaceExisting());
        infoLabel.setText("You are about to change the download destination for batch: \"" + ((BatchLocationChange) this.editItem).getBatch().getBatchName() + "\"");
    }

    /**
     * Writes back into the passed object, not a copy.
     */
    protected void saveLocationChange(final BatchLocationChange change) {
        change.setMoveFiles(moveFilesRadio.isSelected());
        // Replace is saved as true only when moving, even if the disabled checkbox is still
        // checked. For example, change-only mode with the box ticked saves replaceExisting as
        // false.
        change.setReplaceExisting(moveFilesRadio.isSelected() && replaceExistingCheck.isSelected());
        change.setNewLocation(newLocationField.getText());
    }

    /**
     * Runs right after a folder is browsed, in either mode. It only shows a message and never
     * clears the choice, so the user can still accept it.
     */
    private void warnIfNotWritable(final File chosen) {
        final String loc = chosen.getPath();
        final boolean canWrite = FileWriteChecker.canWrite(loc);
        LOGGER.log(Level.INFO, "can write to: {0} {1}", new Object[]{loc, canWrite});
        if (!canWrite) {
            getMessageBox().showMessage("Warning!", "The folder location you chose \""
                    + loc + "\", cannot be written into by TelneVo App."
                    + " Either choose another folder or make sure you have removed restrictions from the folder location.\n\nOnly ignore this error if you are not moving files.");
        }
    }

    /**
     * An unwritable path in change-only mode passes with no prompt. Only in move mode does an
     * unwritable path trigger the yes/no confirm.
     */
    private boolean isWritableLocation(final String loc) {
        final boolean canWrite = FileWriteChecker.canWrite(loc);
        LOGGER.log(Level.INFO, "can write to: {0} {1}", new Object[]{loc, canWrite});
        if (!canWrite && moveFilesRadio.isSelected()) {
            int result = getMessageBox().showConfirm("Warning!", "The folder location you chose \""
                    + loc + "\", cannot be written into by TelneVo App."
                    + " Either choose another folder or make sure you have removed restrictions from the folder location.\n\nIgnoring this may cause TelneVo App to be out of sync with your downloaded files."
                    + " Do you still want to continue?");
            // Only a result of RESULT_YES from the confirm lets the save go ahead; any other result
            // refuses it.
            return result == MessageDialogBox.RESULT_YES;
        }
        // Reached when the path is writable, or when it isn't but files aren't being moved.
        return true;
    }

    /**
     * Bridges the untyped EditorDialog hook to the typed save. A source that isn't a
     * BatchLocationChange throws ClassCastException.
     */
    @Override
    protected void saveItem(Object source) {
        saveLocationChange((BatchLocationChange) source);
    }

    /**
     * Bridges the untyped load hook to loadLocationChange, with the same cast rule as saveItem.
     */
    @Override
    protected void loadItem(Object source) {
        loadLocationChange((BatchLocationChange) source);
    }

}

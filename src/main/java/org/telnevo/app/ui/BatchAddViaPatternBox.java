/*
 * Collects a batch name, a save folder and a URL pattern with a numeric range, and turns the
 * pattern into the batch's link list. expand does the expansion as a static function, and
 * expandFields feeds it the pattern, step and padding fields. The same expansion serves the live
 * preview, the save check and the save itself. canSave runs the field checks and one trial
 * expansion before saveItem builds the WebLink list.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.linkfetcher.WebLink;

/**
 * Dialog for a batch whose links come from a URL pattern with a numeric range, e.g.
 * http://host/img[1-20].jpg, expanded with a step and an optional zero padding width.
 */
public class BatchAddViaPatternBox extends EditorDialog<BatchSettings> {

    /** The range part of a pattern: [start-end]. */
    private static final Pattern RANGE = Pattern.compile("\\[(\\d+)-(\\d+)\\]");

    protected final Label nameLabel = new Label("Batch Name:");
    protected final TextField nameField = new TextField();
    protected final TextField folderField = new TextField();
    protected final Button browseButton = new Button("Browse");
    protected final Label patternLabel = new Label("Url Pattern:");
    protected final TextField patternField = new TextField();
    protected final Label stepLabel = new Label("Step:");
    protected final TextField stepField = new TextField("1");
    protected final Label paddingLabel = new Label("Zero padding (digits):");
    protected final TextField paddingField = new TextField("0");
    protected final TextArea previewArea = new TextArea();

    public BatchAddViaPatternBox() {
        GridPane formGrid = new GridPane();
        formGrid.setHgap(8.0);
        formGrid.setVgap(8.0);
        patternField.setPrefWidth(400.0);
        patternField.setPromptText("e.g. https://www.example.com/images/img[1-20].jpg");
        HBox.setHgrow(folderField, Priority.ALWAYS);
        HBox folderRow = new HBox(5.0, folderField, browseButton);
        stepField.setPrefColumnCount(4);
        paddingField.setPrefColumnCount(4);
        HBox numbersRow = new HBox(8.0, stepField, paddingLabel, paddingField);
        numbersRow.setAlignment(Pos.CENTER_LEFT);
        formGrid.addRow(0, nameLabel, nameField);
        formGrid.addRow(1, new Label("Save Folder:"), folderRow);
        formGrid.addRow(2, patternLabel, patternField);
        formGrid.addRow(3, stepLabel, numbersRow);
        previewArea.setEditable(false);
        previewArea.setPrefRowCount(8);

        // Each edit to the pattern, step or padding field recomputes the whole preview, so a long
        // range is expanded again on every change.
        patternField.textProperty().addListener((o) -> updatePreview());
        stepField.textProperty().addListener((o) -> updatePreview());
        paddingField.textProperty().addListener((o) -> updatePreview());
        browseButton.setOnAction((ActionEvent event) ->
                FxUtils.chooseFolder(this, "Select Save Folder", folderField, "wf.folder.pattern_batch"));
        Button okButton = new Button("OK");
        okButton.setDefaultButton(true);
        okButton.setOnAction((ActionEvent event) -> saveAndClose());
        Button cancelButton = new Button("Cancel");
        cancelButton.setCancelButton(true);
        cancelButton.setOnAction((ActionEvent event) -> cancelEdit());
        HBox buttonBar = new HBox(15.0, okButton, cancelButton);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);

        VBox mainBox = new VBox(10.0, formGrid, new Label("Preview:"), previewArea, buttonBar);
        mainBox.setPadding(new Insets(25.0));
        dialogPane = mainBox;
        this.setScene(new Scene(dialogPane));
    }

    /**
     * Expands the first [start-end] range of the pattern, counting down when start is above end.
     *
     * @throws IllegalArgumentException when the pattern has no range or the step is not positive
     */
    public static List<String> expand(String pattern, int step, int padding) {
        // A null pattern is matched as empty text, so it fails the range check below instead of
        // reaching substring with null.
        Matcher m = RANGE.matcher(pattern == null ? "" : pattern);
        if (!m.find()) {
            throw new IllegalArgumentException("The pattern has no numeric range such as [1-20].");
        }
        // The step is checked only after a range is found, so a pattern without a range reports
        // that error first even when the step is 0.
        if (step < 1) {
            throw new IllegalArgumentException("The step must be 1 or more.");
        }
        long start = Long.parseLong(m.group(1));
        long end = Long.parseLong(m.group(2));
        // The sign of delta sets the direction: [5-1] with step 2 gives delta -2 and yields 5, 3,
        // 1, while equal bounds give one link.
        long delta = start <= end ? step : -step;
        String prefix = pattern.substring(0, m.start());
        String suffix = pattern.substring(m.end());
        // Padding 3 builds %03d, so 7 becomes 007; padding 0 or less builds %d, and a number wider
        // than the padding is not cut.
        String format = padding > 0 ? "%0" + padding + "d" : "%d";
        List<String> links = new ArrayList<>();
        // The end bound is produced only when the step lands on it: [1-10] with step 4 yields 1,
        // 5, 9. Example: img[8-12].jpg with step 2 and padding 3 gives img008.jpg, img010.jpg,
        // img012.jpg.
        for (long i = start; delta > 0 ? i <= end : i >= end; i += delta) {
            links.add(prefix + String.format(format, i) + suffix);
        }
        return links;
    }

    /**
     * Non-integer text in the step or padding field throws NumberFormatException before expand
     * runs; surrounding spaces are trimmed first.
     */
    private List<String> expandFields() {
        return expand(patternField.getText(), Integer.parseInt(stepField.getText().trim()),
                Integer.parseInt(paddingField.getText().trim()));
    }

    private void updatePreview() {
        try {
            previewArea.setText(String.join("\n", expandFields()));
        } catch (IllegalArgumentException ex) {
            // This catch also covers NumberFormatException from expandFields, so a half-typed step
            // shows its parse message in the preview instead of escaping the listener.
            previewArea.setText(ex.getMessage() == null ? "" : ex.getMessage());
        }
    }

    @Override
    protected boolean canSave() {
        // The first failing field check throws InvalidInputException and returns false;
        // expandFields then proves the pattern really expands, and its IllegalArgumentException is
        // shown in a message box.
        try {
            validateNotBlank(nameField, nameLabel);
            validateNotBlank(folderField, "You need to input the parent folder where the links will be saved in. Click the 'Browse' button to specify save location.");
            validateNotBlank(patternField, patternLabel);
            validateUrl(patternField, patternLabel);
            validateInteger(stepField, stepLabel);
            validateInteger(paddingField, paddingLabel);
            expandFields();
            return true;
        } catch (InvalidInputException ex) {
            return false;
        } catch (IllegalArgumentException ex) {
            getMessageBox().showMessage("Input Validation Error", ex.getMessage());
            return false;
        }
    }

    @Override
    protected void loadItem(BatchSettings batch) {
        // Only the save folder is carried over from the batch; the name and pattern fields are
        // emptied on each load.
        this.editItem = batch;
        nameField.setText(null);
        patternField.setText(null);
        folderField.setText(batch.getSaveLocation());
    }

    @Override
    protected void saveItem(BatchSettings batch) {
        batch.setName(nameField.getText());
        batch.setSaveLocation(folderField.getText());
        List<WebLink> links = new ArrayList<>();
        // Each expanded string becomes one WebLink in expansion order, and the new list replaces
        // whatever links the batch held.
        for (String link : expandFields()) {
            links.add(new WebLink(link));
        }
        batch.setLinks(links);
    }
}

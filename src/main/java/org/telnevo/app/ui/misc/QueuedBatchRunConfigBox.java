/*
 * An editor dialog for the settings of a queued batch run: the delay between batches, whether
 * Instagram batches are skipped in update mode, a source-URL filter on which batches run, and an
 * optional cap on how many batches run. It overrides EditorDialog's loadItem, which copies a
 * QueuedBatchRunConfig into the controls, canSave, which checks the input, and saveItem, which
 * writes the controls back into the config. The delay is held to at least 3 seconds on both load
 * and save. A cap of zero or below loads as no limit, and no limit is saved as -1.
 */
package org.telnevo.app.ui.misc;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.QueuedBatchRunConfig;
import org.telnevo.app.ui.EditorDialog;

public class QueuedBatchRunConfigBox extends EditorDialog {



    private Label delayLabel;
    private Label limitLabel;

    private TextField delayField;
    private TextField maxBatchesField;

    private CheckBox skipInstagramCheck;
    private CheckBox limitCheck;

    private Button confirmButton;
    private Button cancelButton;

    /**
     * Set after the first Instagram warning and never reset. The warning therefore appears at most
     * once for the life of this dialog, even when several configs are edited with it.
     */
    private boolean massUpdateWarned = false;

    private CustomFilterBox batchFilter;




    public QueuedBatchRunConfigBox() {
        buildLayout();
    }


    private void buildLayout() {

        delayLabel = new Label("Delay between each batch run (in seconds)");
        delayField = new TextField();
        delayField.setMinWidth(60);

        skipInstagramCheck = new CheckBox("Skip Instagram batches during \"Update\" mode");

        confirmButton = new Button("Confirm");
        cancelButton = new Button("Cancel");

        final HBox delayRow = new HBox(15);
        delayRow.setAlignment(Pos.CENTER_LEFT);
        delayRow.getChildren().addAll(delayLabel, delayField);

        final HBox buttonRow = new HBox(15, confirmButton, cancelButton);
        buttonRow.setAlignment(Pos.CENTER_RIGHT);


        limitLabel = new Label("Limit which batches to run/update during the queued batch-run");
        limitLabel.setTooltip(new Tooltip("The filter below is based on the source page URL of the batch"));

        batchFilter = new CustomFilterBox();
        batchFilter.setTitleTooltip(
                "Filter the batches based on their source page URL");

        batchFilter.setPatternTexts(
                "Enter url pattern to match each line e.g., twitter.com",
                "(Regex mode ON) Enter url pattern to match each line e.g., twitter.com");

        batchFilter.setLabels("Batch filter", "Only batches matching", "Exclude batches matching");


        final VBox filterRow = new VBox(5);
        filterRow.getChildren().addAll(limitLabel, batchFilter);
        VBox.setMargin(filterRow, new Insets(10,0,0,0));



        limitCheck = new CheckBox("Limit total number of batches to run/update before stopping");


        maxBatchesField = new TextField();
        maxBatchesField.setPromptText("e.g. 50");
        maxBatchesField.setMinWidth(20);
        maxBatchesField.setPrefWidth(30);

        final HBox maxBatchesRow = new HBox(10);
        maxBatchesRow.setAlignment(Pos.CENTER_LEFT);
        maxBatchesRow.getChildren().addAll(limitCheck, maxBatchesField);
        HBox.setHgrow(maxBatchesField, Priority.ALWAYS);
        VBox.setMargin(maxBatchesRow, new Insets(10,0,0,0));

        final VBox layout = new VBox(15);

        final VBox buttonSpacedRow = new VBox();
        buttonSpacedRow.setMinHeight(15);

        layout.setPadding(new Insets(20));
        layout.getChildren().addAll(delayRow, skipInstagramCheck, filterRow, maxBatchesRow, buttonSpacedRow, buttonRow);

        // dialogPane is inherited from EditorDialog. The scene is built once here and reused each
        // time the dialog is shown.
        this.dialogPane = layout;
        setScene(new Scene(dialogPane));

        confirmButton.setOnAction(e -> {
            saveAndClose();
        });

        cancelButton.setOnAction(e -> {
            cancelEdit();
        });

        // The handler fires on every toggle, but warnOnMassUpdate acts only when the box has just
        // been unticked and no warning was shown yet.
        skipInstagramCheck.setOnAction(e -> {
            warnOnMassUpdate();
        });

        // The binding keeps the count field enabled only while limitCheck is ticked. It also
        // follows tick changes made by setMaxNumberOfBatchesToRun.
        maxBatchesField.disableProperty().bind(limitCheck.selectedProperty().not());

    }

    @Override
    protected boolean canSave() {
        // The filter patterns are checked first. An invalid regular expression shows its own
        // message and returns false before any number is checked.
        try {
            batchFilter.validatePatterns();

        } catch (Exception exception) {
            getMessageBox().showMessage("Invalid input detected", "You have regular expressions turned on but a line contains an invalid one - " +
                    exception.getMessage());
            return false;
        }

        try {
            // The catch below only returns false and shows nothing itself, so any feedback about a
            // bad number has to come from validateInteger.
            validateInteger(delayField, delayLabel);

            String text = maxBatchesField.getText();

            // The count is checked only when limiting is on and some text was entered, which
            // matches getMaxNumberOfBatchesToRun. A ticked box with an empty field is accepted and
            // saved as no limit, -1.
            if (limitCheck.isSelected() && text != null && !text.isEmpty()) {
                String message = "Enter a valid value for \"" + limitCheck.getText() + "\" eg. 100 or leave it empty.";
                validateInteger(maxBatchesField, message);
            }

            return true;
        }

        catch (InvalidInputException exception) {
            return false;
        }

    }


    /**
     * The config is stored in editItem before it is read. Each value goes through a setter so that
     * the minimum delay and the limit tick are applied.
     */
    protected void populateFields(QueuedBatchRunConfig batchRunConfig) {
        this.editItem = batchRunConfig;
        setRunDelay(((QueuedBatchRunConfig) editItem).getRunDelay());
        skipInstagramCheck.setSelected(((QueuedBatchRunConfig) editItem).isSkipInstagramBatchUpdates());
        batchFilter.loadFilter(((QueuedBatchRunConfig) editItem).getBatchRunFilter());
        setMaxNumberOfBatchesToRun(((QueuedBatchRunConfig) editItem).getMaxNumberOfBatchesToRun());
    }


    /**
     * The getters parse the fields with Integer.parseInt, so this depends on canSave having
     * passed. A non-numeric delay would throw NumberFormatException here.
     */
    protected void saveToConfig(QueuedBatchRunConfig batchRunConfig) {
        batchRunConfig.setSkipInstagramBatchUpdates(skipInstagramCheck.isSelected());
        batchRunConfig.setRunDelay(getRunDelay());
        batchRunConfig.setBatchRunFilter(batchFilter.buildFilter());
        batchRunConfig.setMaxNumberOfBatchesToRun(getMaxNumberOfBatchesToRun());
    }


    /**
     * Stored values below 3 are shown as 3; for example, a stored 0 appears as "3".
     */
    private void setRunDelay(int delaySec) {
        if (delaySec < 3) delaySec = 3;// sanity check
        delayField.setText(String.valueOf(delaySec));
    }

    /**
     * The same floor applies on save, so an entered 1 is saved as 3.
     */
    private int getRunDelay() {
        int val = Integer.parseInt(delayField.getText());
        if (val < 3) val = 3;// sanity check, minimum 3 seconds delay
        return val;
    }

    /**
     * The warning shows only when the skip box has just been unticked, which allows Instagram
     * updates, and only if it was not shown before.
     */
    private void warnOnMassUpdate() {
        if (!skipInstagramCheck.isSelected() && !massUpdateWarned) {
            String title = "Warning! Allowing mass-updates for Instagram";
            String message = "You are about to enable mass-updating of Instagram batches. " +
                    "Note that Instagram may disable your account or block your IP address for this. " +
                    "Or they may not allow the mass-updates occur smoothly.";

            getMessageBox().showMessage(title, message);

            massUpdateWarned = true;
        }
    }


    /**
     * A positive value fills the field and ticks the limit. Zero or a negative value, such as the
     * -1 saved for no limit, empties the field and unticks the box, which disables the field
     * through the binding.
     */
    private void setMaxNumberOfBatchesToRun(int val) {
        if (val > 0) {
            maxBatchesField.setText(String.valueOf(val));
            limitCheck.setSelected(true);
        }

        else {
            maxBatchesField.setText(null);
            limitCheck.setSelected(false);
        }

    }

    /**
     * Returns -1 when the box is unticked or the field is empty; for example, ticked with "50"
     * gives 50. An entered 0 is returned as 0 and is shown as no limit when the config is loaded
     * again.
     */
    private int getMaxNumberOfBatchesToRun() {
        String text = maxBatchesField.getText();
        if (limitCheck.isSelected() && text != null && !text.isEmpty()) return Integer.parseInt(text);
        else return -1;
    }


    @Override
    protected void saveItem(Object object) {
        // The cast expects a QueuedBatchRunConfig. Any other type throws ClassCastException.
        QueuedBatchRunConfig batchRunConfig = (QueuedBatchRunConfig)object;
        saveToConfig(batchRunConfig);
    }

    @Override
    protected void loadItem(Object object) {
        QueuedBatchRunConfig batchRunConfig = (QueuedBatchRunConfig) object;
        populateFields(batchRunConfig);
    }

}

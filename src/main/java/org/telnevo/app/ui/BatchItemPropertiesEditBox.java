/*
 * Lets the user edit one batch's download settings in the form laid out by
 * BatchItemPropertiesEditBoxBase. loadItem passes the batch to populateFields, which fills the
 * controls and keeps working objects for the item defaults and the size restriction in fields.
 * saveItem passes it to applyToBatch, which writes the controls and those objects back. canSave
 * decides whether accept may proceed: it rejects non-integer input and asks before a large refresh
 * threshold is kept. Two side dialogs, the shared item-properties editor and a SizeFilterBox, are
 * handed the held objects, and applyToBatch then stores them on the batch.
 */
package org.telnevo.app.ui;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tooltip;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.objects.BatchProperties;
import org.telnevo.app.objects.DownloadItemProperties;
import org.telnevo.app.objects.FolderSaveChoice;
import org.telnevo.app.ui.misc.CommonTooltipTexts;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.utils.ByteSizeFormatter;

/**
 * This class handles showing the UI for editing batch properties.
 */
public class BatchItemPropertiesEditBox extends BatchItemPropertiesEditBoxBase {

    private static final Logger LOGGER = Logger.getLogger(BatchItemPropertiesEditBox.class.getName());

    /**
     * Display names for file conflict actions. selectFileExistsAction and getFileExistsAction
     * convert between these strings and FileExistsAction through FxUtils, so the combo holds
     * strings, not enum values.
     */
    private final String[] conflictActionNames = WFUIConstants.FILE_EXISTS_OPTIONS;
    /**
     * Unit choices for the refresh threshold. getRefreshThresholdBytes reads only the first letter
     * (B, K or M), and setRefreshThreshold matches a formatted unit by its first letter, so a
     * renamed entry must keep those letters. Index 0 is the bytes fallback, used when a threshold
     * can't be shown exactly.
     */
    private final String[] sizeUnitNames = new String[]{"Bytes", "KB", "MB"};

    /**
     * Splits a byte count into number and unit when a threshold is loaded, and gives the
     * approximate size in the large-threshold warning.
     */
    private final ByteSizeFormatter sizeFormatter = new ByteSizeFormatter();
    private final SizeFilterBox sizeFilterBox;
    /**
     * Set from outside and copied onto the batch by applyToBatch; when false, canSave may show the
     * child-folder notice.
     */
    private boolean skipPreBatchCreation;

    /**
     * Working object for the batch's item defaults, taken from copyOf in populateFields.
     * openBatchItemsDialog edits or replaces it, and applyToBatch stores it even when it is null.
     */
    private DownloadItemProperties batchItemProperties;
    /**
     * The folder save option as selected right after loading, which canSave compares with the
     * current selection.
     */
    private ResumableBatchDownloader.FolderSaveOption folderSaveOption;
    /**
     * The size restriction being edited; null means none, and applyToBatch stores null as it is.
     */
    private SizeConstraint sizeConstraint;
    private final Button sizeRestrictionButton = new Button("Download restriction by size");

    public BatchItemPropertiesEditBox() {
        super();
        setupTooltips();
        folderSaveCombo.getItems().addAll(FolderSaveChoice.getAll());
        conflictActionCombo.getItems().addAll(conflictActionNames);
        thresholdUnitCombo.getItems().addAll(sizeUnitNames);
        thresholdUnitCombo.getSelectionModel().selectFirst();
        // The threshold field and unit combo are disabled whenever the auto-refresh box is
        // unticked.
        refreshThresholdRow.disableProperty().bind(autoRefreshCheckBox.selectedProperty().not());

        batchItemsRow.setSpacing(10);
        // The size restriction button sits beside the base's batch items button in the same row.
        batchItemsRow.getChildren().add(sizeRestrictionButton);

        sizeFilterBox = new SizeFilterBox();
        sizeFilterBox.setInfoText("Restrict which files are downloaded based on their expected file size");
        sizeFilterBox.setCheckBoxLabels("Skip links with file size less than", "Skip links with file size more than");

        // Runs after the combos are filled, because selectFolderSaveOption searches
        // folderSaveCombo's items; with an empty list every option would be logged as unsupported.
        initOptionChoices();

        sizeRestrictionButton.setOnAction(evt -> {
            // While the global size override is on, the button refuses to open the box and
            // sizeConstraint stays unchanged.
            if (TelneVoApp.getAppConfig().isOverrideFileDownloadBySizeConstraint()) {
                getMessageBox().showMessage("Error. Global override mode set in General Settings",
                        "Error. Global override mode has been set in General Settings. You need to disable that first.");
                return;
            }

            // A restriction is created only when the user opens the box; the same object is handed
            // to the box and later saved by applyToBatch.
            if (sizeConstraint == null) {
                sizeConstraint = new SizeConstraint();
            }

            sizeFilterBox.showAndWaitFor(BatchItemPropertiesEditBox.this,
                    "Restrict which items are downloaded based on size", sizeConstraint);
        });
    }

    /**
     * Re-adds the row at index 0 so it returns to the top. The contains check stops a second add,
     * which JavaFX rejects as a duplicate child. Removing a row that is absent does nothing.
     */
    public void setBatchNameRowVisible(boolean visible) {
        if (visible) {
            if (!mainBox.getChildren().contains(batchNameRow)) {
                mainBox.getChildren().add(0, batchNameRow);
            }
        } else {
            mainBox.getChildren().remove(batchNameRow);
        }
    }

    private void setupTooltips() {
        concurrentDownloadsLabel.setTooltip(new Tooltip("How many download items in this batch should be running at the same time."));
        folderSaveLabel.setTooltip(new Tooltip(CommonTooltipTexts.batchSaveModeTooltip()));
        maxRetriesLabel.setTooltip(new Tooltip(CommonTooltipTexts.batchRetryTooltip()));
        conflictActionLabel.setTooltip(new Tooltip(CommonTooltipTexts.fileConflictTooltip()));
        delayLabel.setTooltip(new Tooltip("Might be necessary for sites that rate-limit or block those who download items very quickly."));
        autoRefreshCheckBox.setTooltip(new Tooltip("Set this if some downloads indicate completed when they clearly aren't. E.g., a HD movie says completed with size 10KB.\r\n"
                + "For this movie case, set a higher value e.g. 12KB"));
        batchItemsButton.setTooltip(new Tooltip("Set more properties that affect all download items. Be CAREFUL or you could corrupt the downloads."));
        sizeRestrictionButton.setTooltip(new Tooltip("For example, you can prevent downloads larger than a certain size from being downloaded in order to download only small files first."));
    }

    @Override
    protected void prepareForShow() {
        // Resets the form before showing. The batch name and conflict action are not reset here,
        // and sizeConstraint is cleared so a restriction from an earlier edit doesn't carry over.
        super.prepareForShow();
        concurrentDownloadsField.setText("0");
        maxRetriesField.setText("0");
        delayField.setText("0");
        thresholdField.setText("");
        folderSaveCombo.getSelectionModel().selectFirst();
        thresholdUnitCombo.getSelectionModel().selectFirst();
        autoRefreshCheckBox.setSelected(false);
        sizeConstraint = null;
    }

    @Override
    protected void btnAcceptPressed(ActionEvent event) {
        saveAndClose();
    }

    @Override
    protected void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }

    @Override
    protected boolean canSave() {
        // Each check throws InvalidInputException on bad input, which becomes false. The threshold
        // is checked only when auto-refresh is ticked, and confirmLargeThreshold throws when the
        // user doesn't accept a large value.
        try {
            validateInteger(concurrentDownloadsField, concurrentDownloadsLabel);
            validateInteger(maxRetriesField, maxRetriesLabel);
            validateInteger(delayField, delayLabel);
            if (autoRefreshCheckBox.isSelected()) {
                validateInteger(thresholdField, "Only whole numbers are allowed here.");
                confirmLargeThreshold();
            }

            // An informational notice only; the method still returns true afterwards.
            if (!isSkipPreBatchCreation() && folderSaveOption != getFolderSaveOption()) {
                getMessageBox().showMessage("Changing the Child folder save option will only affect new items!",
                        "Note that while other options will affect already existing items/links in the batch (as expected), changing the Child folder save option here"
                        + " will affect ONLY NEW items/links added to this batch. All existing items will remain unaffected by this change.\n\n"
                        + "The option will only affect existing items during the batch creation process which you can enable by un-selecting the \"Skip pre-batch creation step\" option from \"General Settings\".");
            }
            return true;
        } catch (InvalidInputException ex) {
            return false;
        }
    }

    /**
     * Update UI based on batch props.
     *
     * @param batchProp the batch properties to show
     */
    protected void populateFields(BatchProperties batchProp) {
        editItem = batchProp;
        batchNameField.setText(editItem.getBatchName());
        concurrentDownloadsField.setText(String.valueOf(editItem.getAllowedNumOfConcurrentDownloads()));
        maxRetriesField.setText(String.valueOf(editItem.getMaxNumberOfRetries()));
        delayField.setText(String.valueOf(editItem.getItemDelay()));
        selectFolderSaveOption(editItem.getFolderSaveOption());
        selectFileExistsAction(editItem.getFileExistsAction());
        setRefreshThreshold(editItem.getRefreshAndRetryThreshold());
        batchItemProperties = DownloadItemProperties.copyOf(editItem.getItemDefaults());
        // Read back from the combo after selectFolderSaveOption. An unsupported option that fell
        // back to the first choice is recorded as that choice, so canSave doesn't see a false
        // change.
        folderSaveOption = getFolderSaveOption();
        // A copy, so a size restriction edited in a cancelled dialog leaves the batch's own alone.
        sizeConstraint = editItem.getFileSizeConstraint() == null ? null : editItem.getFileSizeConstraint().copy();
    }

    /**
     * Update the batch with data from the UI.
     *
     * @param batch the batch properties to update
     */
    protected void applyToBatch(BatchProperties batch) {
        batch.setBatchName(batchNameField.getText());
        // Bounds passed: 1 to 20 for concurrency, 0 upward for retries and delay.
        batch.setAllowedNumOfConcurrentDownloads(FxUtils.parseClampedInt(concurrentDownloadsField, 1, 20));
        batch.setMaxNumberOfRetries(FxUtils.parseClampedInt(maxRetriesField, 0, Integer.MAX_VALUE));
        batch.setItemDelay(FxUtils.parseClampedInt(delayField, 0, Integer.MAX_VALUE));
        batch.setFolderSaveOption(getFolderSaveOption());
        batch.setFileExistsAction(getFileExistsAction());
        // -1 when auto-refresh is unticked or the threshold can't be parsed.
        batch.setRefreshAndRetryThreshold(getRefreshThresholdBytes());
        if (batchItemProperties != null) {
            // Keep the item properties' conflict action in line with the batch's
            batchItemProperties.setFileExistsAction(getFileExistsAction());
        }
        // May be null, as the check above allows; it is passed on unchanged.
        batch.setItemDefaults(batchItemProperties);
        batch.setSkipPreBatchCreation(isSkipPreBatchCreation());

        batch.setFileSizeConstraint(sizeConstraint);
    }

    private void selectFolderSaveOption(ResumableBatchDownloader.FolderSaveOption folderSaveOption) {
        List<FolderSaveChoice> allItems = folderSaveCombo.getItems();
        SingleSelectionModel<FolderSaveChoice> selModel = folderSaveCombo.getSelectionModel();
        // Finds the first choice whose option equals the requested one.
        Optional<FolderSaveChoice> candChoice = allItems.stream().filter(t -> t.getFolderSaveOption().equals(folderSaveOption)).findFirst();
        if (candChoice.isPresent()) {
            selModel.select(candChoice.get());
        } else {
            // With no match, including a null request, the first choice is selected; only a
            // non-null option is logged as unsupported.
            selModel.selectFirst();
            if (folderSaveOption != null) {
                LOGGER.log(Level.WARNING, "FileSaveOption {0} not supported in batch props edit.", folderSaveOption);
            }
        }
    }

    private ResumableBatchDownloader.FolderSaveOption getFolderSaveOption() {
        FolderSaveChoice choice = (FolderSaveChoice) folderSaveCombo.getSelectionModel().getSelectedItem();
        // With nothing selected, the batch gets FolderSaveOption.DEFAULT.
        if (choice == null) {
            return ResumableBatchDownloader.FolderSaveOption.DEFAULT;
        }
        return choice.getFolderSaveOption();
    }

    private void selectFileExistsAction(FileExistsAction action) {
        // Selects by the display string from FxUtils, matched against the names filled from
        // conflictActionNames.
        String actionName = FxUtils.fileExistsActionToString(action);
        conflictActionCombo.getSelectionModel().select(actionName);
    }

    private FileExistsAction getFileExistsAction() {
        String actionName = (String) conflictActionCombo.getSelectionModel().getSelectedItem();
        return FxUtils.fileExistsActionFromString(actionName);
    }

    private void initOptionChoices() {
        // select every option once so that unsupported ones get logged
        Arrays.asList(ResumableBatchDownloader.FolderSaveOption.values()).forEach(val -> selectFolderSaveOption(val));
        Arrays.asList(FileExistsAction.values()).forEach(val -> selectFileExistsAction(val));
    }

    /**
     * Set the criteria for downloads that should be auto refreshed
     *
     * @param sizeInBytes bytes
     */
    private void setRefreshThreshold(long sizeInBytes) {
        // A negative size means auto-refresh is off.
        if (sizeInBytes >= 0) {
            try {
                // Ticked first, because getRefreshThresholdBytes returns -1 while the box is
                // unticked, and the exactness check below would then always fall back to bytes.
                this.autoRefreshCheckBox.setSelected(true);
                // Assumes the formatted text is a number, a space, then a unit. The fractional
                // part is dropped here, and the check below then shows the exact bytes instead.
                String[] parts = this.sizeFormatter.format(sizeInBytes).split(" ");
                String sizeInProperUnit = parts[0];
                if (sizeInProperUnit.contains(".")) {
                    sizeInProperUnit = sizeInProperUnit.substring(0, sizeInProperUnit.indexOf(".")).trim();
                } else {
                    sizeInProperUnit = sizeInProperUnit.trim();
                }
                this.thresholdField.setText(sizeInProperUnit);
                // The upper-cased first letter of the unit picks the combo entry: a "KB" unit
                // gives "K" and selects "KB". With no match, the previous unit stays selected and
                // the check below corrects the value.
                String unit = parts[1].trim().toUpperCase().substring(0, 1);
                Optional<String> matchedUnit = this.thresholdUnitCombo.getItems().stream().filter(i -> i.startsWith(unit)).findFirst();
                if (matchedUnit.isPresent()) {
                    this.thresholdUnitCombo.getSelectionModel().select(matchedUnit.get());
                }
                // A value the unit can't show exactly, such as "1.9 MB" or one rounded to "2 MB",
                // is shown as exact bytes, so reopening and saving keeps the threshold.
                if (getRefreshThresholdBytes() != sizeInBytes) {
                    // Example: if the formatter gave "1.5 KB" for 1536, the field gets "1" and KB
                    // reads back as 1024. That differs, so the field becomes "1536" in Bytes. For
                    // 10240 shown as "10 KB", 10 × 1024 equals it and KB stays.
                    this.thresholdField.setText(String.valueOf(sizeInBytes));
                    this.thresholdUnitCombo.getSelectionModel().select(sizeUnitNames[0]);
                }
            } catch (Exception ex) {
                // Any failure, such as formatted text without a space, is logged; the box stays
                // ticked with whatever was already set.
                LOGGER.log(Level.SEVERE, "Error occurred setting refresh and retry val", ex);
            }
        } else {
            this.autoRefreshCheckBox.setSelected(false);
        }

    }

    private long getRefreshThresholdBytes() {
        // -1 means no threshold, the same value setRefreshThreshold treats as off.
        long refreshAndRetryBytes = -1;
        if (autoRefreshCheckBox.isSelected()) {
            try {
                String selectedUnit = this.thresholdUnitCombo.getSelectionModel().getSelectedItem();
                long sizeVal = TextUtils.parseSize(this.thresholdField.getText());
                if (selectedUnit.startsWith("B")) {
                    refreshAndRetryBytes = sizeVal;
                } else if (selectedUnit.startsWith("K")) {
                    // Example: a parsed 12 in KB gives 12 × 1024 = 12288 bytes.
                    refreshAndRetryBytes = sizeVal * 1024;
                } else if (selectedUnit.startsWith("M")) {
                    // Example: a parsed 12 in MB gives 12 × 1048576 = 12582912 bytes.
                    refreshAndRetryBytes = sizeVal * 1024 * 1024;
                } else {
                    // assume bytes;
                    refreshAndRetryBytes = sizeVal;
                }
            } catch (Exception ex) {
                // A failed parse or a missing unit selection is logged and leaves -1.
                LOGGER.log(Level.SEVERE, "Error occurred getting refresh and retry val", ex);
            }
        }
        return refreshAndRetryBytes;
    }

    private void confirmLargeThreshold() throws InvalidInputException {
        // 5 × 1024 × 1024 bytes, i.e. 5 MB. Example: 6 MB is 6291456 bytes, above this, so the
        // user is asked; 4096 KB is 4194304 bytes and passes silently.
        long reasonableLimitBytes = 5242880L;
        long currentThresholdBytes = getRefreshThresholdBytes();

        if (currentThresholdBytes > reasonableLimitBytes) {
            int btnPressed = getMessageBox().showConfirm("Warning!",
                    "The auto-refresh and retry threshold you have set is very high and is likely a mistake."
                    + " You have set " + thresholdField.getText() + " "
                    + thresholdUnitCombo.getSelectionModel().getSelectedItem()
                    + " (approx. " + sizeFormatter.format(currentThresholdBytes) + "). The ideal value should not be more than 200 KB assuming the download should be larger than that."
                    + " What you have set may cause you data wastage!\n\nDo you want to accept the current value as it is?");

            // Any answer other than -1 rejects the value. The text is selected and focused for
            // retyping, and the exception makes canSave return false.
            if (btnPressed != -1) {
                thresholdField.selectAll();
                thresholdField.requestFocus();
                throw new InvalidInputException();
            }
        }
    }

    public boolean isSkipPreBatchCreation() {
        return skipPreBatchCreation;
    }

    /**
     * Read by canSave and copied onto the batch by applyToBatch.
     */
    public void setSkipPreBatchCreation(boolean skipPreBatchCreation) {
        this.skipPreBatchCreation = skipPreBatchCreation;
    }

    /**
     * Override default edit button handler and call {@link #openBatchItemsDialog()
     * openBatchItemsDialog} as callback method.
     *
     * @param event the button event
     */
    @Override
    protected void onBatchItemsEditPressed(ActionEvent event) {
        openBatchItemsDialog();
    }

    /**
     * Open a dialog that allows the user to set properties that apply to all item downloads
     * in a batch.
     */
    private void openBatchItemsDialog() {
        // Without existing defaults, a fresh object is edited. The combo's conflict action is put
        // into it first so the side dialog opens with the current choice. When batchItemProperties
        // exists, this changes it directly, before the dialog's outcome is known.
        DownloadItemProperties itemProps = (batchItemProperties == null) ? new DownloadItemProperties() : batchItemProperties;
        itemProps.setFileExistsAction(getFileExistsAction());

        // The item-properties editor is one shared instance from the main UI, opened over the
        // primary window.
        DownloadItemPropertiesEditBox propsDialog = TelneVoApp.getMainUi().getPropertiesEditBox();
        propsDialog.editGroup(TelneVoApp.getPrimaryWindow(), "Set properties for all items", itemProps, true);
        // Only when settled are the edited properties kept and their conflict action copied back
        // to the combo, so the two agree, as applyToBatch also ensures.
        if (propsDialog.isSettled()) {
            batchItemProperties = itemProps;
            selectFileExistsAction(itemProps.getFileExistsAction());
        }
    }

    /**
     * Editor hooks: saving writes the form into the batch, and loading fills the form from it.
     */
    @Override
    protected void saveItem(BatchProperties item) {
        applyToBatch(item);
    }

    @Override
    protected void loadItem(BatchProperties item) {
        populateFields(item);
    }
}

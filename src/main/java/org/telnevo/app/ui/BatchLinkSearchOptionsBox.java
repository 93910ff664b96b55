/*
 * Edits a BatchLinkSearchOptions object through controls laid out by its base class. loadItem
 * copies each option into a text field, combo or check box, canSave checks that the three number
 * fields hold integers, and saveItem writes the values back with bounds applied; Accept goes
 * through saveAndClose and Cancel through cancelEdit. Both combos are filled in the constructor,
 * before any item is loaded, because the select helpers can only pick entries already in the
 * lists.
 */
package org.telnevo.app.ui;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.scene.control.SingleSelectionModel;

import org.telnevo.app.objects.BatchLinkSearchOptions;
import org.telnevo.app.objects.FolderSaveChoice;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader;

public class BatchLinkSearchOptionsBox extends BatchLinkSearchOptionsBoxBase {

    private static final Logger LOGGER = Logger.getLogger(BatchLinkSearchBox.class.getName());

    /**
     * The conflict combo holds display strings, and FxUtils converts between them and
     * FileExistsAction in both directions.
     */
    private final String[] fileExistsActionItems = WFUIConstants.FILE_EXISTS_OPTIONS;

    public BatchLinkSearchOptionsBox() {
        childFolderCombo.getItems().addAll(FolderSaveChoice.getAll());
        conflictActionCombo.getItems().addAll(fileExistsActionItems);
    }

    private void selectFileExistsAction(FileExistsAction action) {
        String itemName = FxUtils.fileExistsActionToString(action);
        SingleSelectionModel<String> selectionModel = conflictActionCombo.getSelectionModel();
        selectionModel.select(itemName);
    }

    private FileExistsAction readFileExistsAction() {
        String selectedItem = (String) conflictActionCombo.getSelectionModel().getSelectedItem();
        return FxUtils.fileExistsActionFromString(selectedItem);
    }

    /**
     * Selects the first combo entry whose option equals the given one; with no match it selects
     * the first entry and logs a warning only for a non-null option, so a null option silently
     * falls back to the first entry.
     */
    private void selectFolderSaveOption(ResumableBatchDownloader.FolderSaveOption option) {
        List<FolderSaveChoice> items = childFolderCombo.getItems();
        SingleSelectionModel<FolderSaveChoice> selectionModel = childFolderCombo.getSelectionModel();
        Optional<FolderSaveChoice> optionalChoice
                = items.stream().filter((x) -> {
                    return x.getFolderSaveOption().equals(option);
                }).findFirst();
        if (optionalChoice.isPresent()) {
            selectionModel.select(optionalChoice.get());
        } else {
            selectionModel.selectFirst();
            if (option != null) {
                LOGGER.log(Level.WARNING, "FileSaveOption {0} not supported in batch props edit.", option);
            }
        }
    }

    private ResumableBatchDownloader.FolderSaveOption readFolderSaveOption() {
        FolderSaveChoice choice = (FolderSaveChoice) childFolderCombo.getSelectionModel().getSelectedItem();
        // With nothing selected, DEFAULT is returned instead of null.
        if (choice == null) {
            return ResumableBatchDownloader.FolderSaveOption.DEFAULT;
        } else {
            return choice.getFolderSaveOption();
        }
    }

    @Override
    protected void btnAcceptPressed(ActionEvent ev) {
        saveAndClose();
    }

    @Override
    protected void btnCancelPressed(ActionEvent ev) {
        cancelEdit();
    }

    @Override
    protected boolean canSave() {
        // The checks run in order and the first InvalidInputException ends them, so once one field
        // fails the later fields are not validated.
        try {
            validateInteger(simultaneousDownloadsField, simultaneousDownloadsLabel);
            validateInteger(downloadDelayField, downloadDelayLabel);
            validateInteger(linkSearchDelayField, linkSearchDelayLabel);
        } catch (InvalidInputException ex) {
            return false;
        }
        return true;
    }

    protected void populateFields(BatchLinkSearchOptions options) {
        // editItem is set first so the inherited edit state refers to the object being shown.
        this.editItem = options;

        //max concurrent downs
        simultaneousDownloadsField.setText(String.valueOf(editItem.getAllowedNumOfConcurrentDownloads()));

        //download delay
        downloadDelayField.setText(String.valueOf(editItem.getDownloadDelay()));

        //search delay
        linkSearchDelayField.setText(String.valueOf(editItem.getLinkSearchDelay()));

        //save option
        selectFolderSaveOption(editItem.getFolderSaveOption());

        //conflict action
        selectFileExistsAction(editItem.getFileExistsAction());

        //generic image search
        genericImageSearchCheckBox.setSelected(editItem.isImageSearch());
    }

    protected void writeFields(BatchLinkSearchOptions options) {
        // Concurrent downloads are bounded to 1 through 20 and both delays to 0 and above, via
        // FxUtils.parseClampedInt.
        options.setAllowedNumOfConcurrentDownloads(FxUtils.parseClampedInt(simultaneousDownloadsField, 1, 20));
        options.setDownloadDelay(FxUtils.parseClampedInt(downloadDelayField, 0, Integer.MAX_VALUE));
        options.setLinkSearchDelay(FxUtils.parseClampedInt(linkSearchDelayField, 0, Integer.MAX_VALUE));
        options.setFolderSaveOption(readFolderSaveOption());
        options.setFileExistsAction(readFileExistsAction());
        options.setImageSearch(genericImageSearchCheckBox.isSelected());
    }

    @Override
    protected void saveItem(BatchLinkSearchOptions obj) {
        writeFields(obj);
    }

    @Override
    protected void loadItem(BatchLinkSearchOptions obj) {
        populateFields(obj);
    }
}

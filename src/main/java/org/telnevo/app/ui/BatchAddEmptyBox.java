/*
 * Edits a BatchSettings' name and save location. prepareForShow clears both fields after the
 * inherited setup, and loadFromItem fills in only the folder. Accept goes to saveAndClose once
 * canSave finds both fields non-blank, and saveToItem then copies the name and folder exactly as
 * typed.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Tooltip;

import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.utils.FxUtils;

public class BatchAddEmptyBox extends BatchAddEmptyBoxBase {

     public BatchAddEmptyBox() {
         browseButton.setTooltip(new Tooltip("Choose save folder"));
     }

    @Override
    @FXML
    protected void btnBrowseFolderPressed(ActionEvent event) {

        // Passes its own key string, separate from the one BatchAddBox uses, for this folder
        // choice.
        FxUtils.chooseFolder(this, "Select Save Folder", folderField, "wf.folder.empty_batch");
    }

    @Override
    @FXML
    protected void btnAcceptPressed(ActionEvent event) {
        this.saveAndClose();
    }

    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent event) {
        this.cancelEdit();
    }


    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        clearFields();
    }

    @Override
    protected boolean canSave() {
        try {
            this.validateNotBlank(nameField, nameLabel);
            // The folder check passes an explicit message instead of a label, and the message
            // tells the user to use Browse.
            this.validateNotBlank(folderField, "You need to input the parent folder where the links will be saved in. Click the 'Browse' button to specify save location.");
            
            return true;
        } catch (InvalidInputException ex) {
            return false;
        }
    }

    protected void loadFromItem(BatchSettings edit) {
        this.editItem = edit;
        this.folderField.setText(editItem.getSaveLocation());
    }

    protected void saveToItem(BatchSettings saveTo) {
        saveTo.setName(nameField.getText());
        saveTo.setSaveLocation(folderField.getText());
    }


    private void clearFields() {
        // Setting null empties both fields.
        nameField.setText(null);
        folderField.setText(null);
    }


    @Override
    protected void saveItem(BatchSettings item) {
        this.saveToItem(item);
    }


    @Override
    protected void loadItem(BatchSettings item) {
        this.loadFromItem(item);
    }

}

/*
 * Edits a link-search filter setting through the radio buttons and check box of its base class.
 * Loading copies the setting into the controls and saving copies them back, while Confirm calls
 * saveAndClose and Cancel calls cancelEdit.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;

public class LinkFindFilterSettingBox extends LinkFindFilterSettingBoxBase {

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
        return true;
    }

    /**
     * The setting must not be null, since its flags are read at once. Selecting one radio
     * deselects the other through their shared toggle group.
     */
    protected void loadSetting(LinksFindBox.LinkFindFilterSetting setting) {

        editItem = setting;

        if (editItem.isAddressOnly()) {
            onlyUrlRadio.setSelected(true);
        } else {
            urlAndPropertiesRadio.setSelected(true);
        }

        showColumnsCheckBox.setSelected(editItem.isShowExtraColumns());
    }

    /**
     * addressOnly becomes false whenever the URL-only radio is not selected, including when
     * neither radio is.
     */
    protected void saveSetting(LinksFindBox.LinkFindFilterSetting setting) {
        setting.setAddressOnly(onlyUrlRadio.isSelected());
        setting.setShowExtraColumns(showColumnsCheckBox.isSelected());
    }

    @Override
    protected void saveItem(LinksFindBox.LinkFindFilterSetting editItem) {
        saveSetting(editItem);
    }

    @Override
    protected void loadItem(LinksFindBox.LinkFindFilterSetting editItem) {
        loadSetting(editItem);
    }

}

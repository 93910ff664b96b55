/*
 * Edits a BatchItem's link, save folder and link-fetch config. Each change to the link field
 * reruns updateFetchConfig, which asks DefaultLinkFetcher for a config matching the URL and shows
 * the Config button only when one exists. That config is edited in a PLFConfigEditBox created on
 * first use. Confirm and Cancel go to the inherited saveAndClose and cancelEdit; canSave checks
 * the fields and saveToItem copies them back.
 */
package org.telnevo.app.ui;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.telnevo.app.config.ConfigException;
import org.telnevo.app.objects.BatchItem;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.utils.FileWriteChecker;
import org.telnevo.lib.utils.UrlHostUtils;

public class BatchAddBox extends BatchAddBoxBase {

    private PLFConfigEditBox configEditBox;
    /**
     * Set by hideSaveFolderRow and never cleared. While true, the folder is neither validated nor
     * written to the item.
     */
    private boolean folderRowHidden;
    private FetchConfig fetchConfig;


    public BatchAddBox() {
        linkField.textProperty().addListener((ov, oldVal, newVal) -> {
            updateFetchConfig(newVal);
        });
        
        configButton.setTooltip(new Tooltip("Set your preference"));
        browseButton.setTooltip(new Tooltip("Choose save folder"));
    }

    

    public void setInfoText(String text) {
        infoLabel.setText(text);
    }

    public void hideSaveFolderRow() {
        this.folderRowHidden = true;
        
        // Removes the folder label and folderRow, the only children in grid row 1. Every child
        // needs an explicit row index, because a null index would fail the unboxing in this test.
        formGrid.getChildren().removeIf(node -> { return GridPane.getRowIndex(node) == 1; });
    }


    @Override
    protected void prepareForShow() {
        // fetchConfig is cleared and the button hidden directly, because setting text that is
        // already empty fires no change and so would not reach updateFetchConfig.
        this.fetchConfig = null;
        this.linkField.setText("");
        this.configButton.setVisible(false);
    }

    @Override
    @FXML
    protected void btnConfirmPressed(ActionEvent event) {
        this.saveAndClose();
    }

    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent event) {
        this.cancelEdit();
    }



    @Override
    @FXML
    protected void btnBrowseDirectoryPressed(ActionEvent event) {
        FxUtils.chooseFolder(this, "Select folder to save downloads in", this.folderField, "wf.folder.website_batch");
    }


    @Override
    protected boolean canSave() {
        try {
            this.validateNotBlank(linkField, linkLabel);
            this.validateUrl(linkField, linkLabel);
            
            if (!this.folderRowHidden) {
                this.validateNotBlank(folderField, folderLabel);
            }
            
            return true;
        } catch (InvalidInputException ex) {
            return false;
        }
    }


    protected void loadFromItem(BatchItem edit) {
        this.editItem = edit;
        this.folderField.setText(editItem.getSaveDirectory());
        FetchConfig fConfig = editItem.getFetchConfig();
        // The config is copied and set before the link text. The listener then sees the same site
        // id and keeps this copy instead of loading defaults.
        this.fetchConfig = fConfig == null ? null : fConfig.copy();
        this.linkField.setText(editItem.getUrl());
    }

    
    
    protected void saveToItem(BatchItem edit) {
        edit.setUrl(this.linkField.getText());
        if (!folderRowHidden) {
            // The folder text goes through FileWriteChecker.sanitize with "_" as the replacement
            // before it is stored.
            edit.setSaveDirectory(FileWriteChecker.sanitize(folderField.getText(), "_"));
        }
        edit.setFetchConfig(fetchConfig);
    }
    

    @Override
    protected void onConfigPressed(ActionEvent event) {
        this.openConfigEditor(fetchConfig, this);
    }
    

    
    private void openConfigEditor(FetchConfig config, Window window) {
        PLFConfigEditBox confBox = this.getConfigEditBox();
        if (config != null) {
            confBox.showAndWaitFor(window, "Link Fetch Config", config);
        } else {
            super.getMessageBox().showMessage("No config available", "There is nothing to configure for the given link.");
        }
        
    }
    
        
    private PLFConfigEditBox getConfigEditBox() {
        if (this.configEditBox == null) {
            this.configEditBox = new PLFConfigEditBox();
        }
        return configEditBox;
    }

    
    private void updateFetchConfig(String text) {
        //Only look for a config once the text is a valid url.
        if (text == null || text.isEmpty() || !UrlHostUtils.isValidUrl(text)) {
            configButton.setVisible(false);
            return;
        }
        
        FetchConfig fConfig = DefaultLinkFetcher.getInstance().findConfig(text);
        configButton.setVisible(fConfig != null);
        if (fConfig == null) {
            this.fetchConfig = null;
        }
        
        // A link on the same site as the current config keeps that config, edits included. A link
        // on a new site, for example one changed from one supported host to another, takes the
        // found config with saved defaults applied. If applying defaults throws, the error is
        // logged and the found config is used without them.
        if (fConfig != null && (fetchConfig == null || !Objects.equals(fetchConfig.getSiteId(), fConfig.getSiteId()))) {
            //The link points to another site, so take its config with the saved defaults applied.
            try {
                fConfig = DefaultLinkFetcher.applyDefaults(fConfig);
            } catch (ConfigException ex) {
                Logger.getLogger(BatchAddBox.class.getName()).log(Level.SEVERE, "Error applying previously saved defaults for id: " + fConfig.getSiteId(), ex);
            }
            this.fetchConfig = fConfig;
        }
    }


    @Override
    protected void saveItem(BatchItem item) {
        this.saveToItem(item);
    }


    @Override
    protected void loadItem(BatchItem item) {
        this.loadFromItem(item);
    }
    
}

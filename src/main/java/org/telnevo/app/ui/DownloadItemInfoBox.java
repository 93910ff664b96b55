/*
 * Shows a read-only summary of one download item, held in a DownloadItemHolder, and offers to open
 * the downloaded file or edit the item's properties. loadItem fills every label through
 * showItemDetails, which also decides whether the open button is enabled. resetState clears all of
 * it before each showing. Opening goes through a FileOpenHandler supplied from outside, while
 * editing opens a shared properties editor and then refreshes the view. Validation always passes
 * and saving goes to handleSave, which does nothing here.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.DownloadItemHolder;
import org.telnevo.app.objects.DownloadItemProperties;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.DownloadResult;

public class DownloadItemInfoBox extends DownloadItemInfoBoxBase {

    /**
     * Callback that does the actual opening. The completed flag tells it whether the download had
     * finished.
     */
    public interface FileOpenHandler {

        void openFile(File file, boolean completed);
    }

    private FileOpenHandler openHandler;
    private File downloadFile;
    private boolean completed;
    /**
     * Computed in showItemDetails and cleared by resetFields. The open button's disabled state
     * mirrors it.
     */
    private boolean canOpen;

    public DownloadItemInfoBox() {
        super();
        FxUtils.addCopyAction(statusText, WFUIConstants.COPY_ICON);
    }

    @FXML
    @Override
    protected void btnOpenFilePressed(ActionEvent event) {
        // Does nothing without a handler, even when canOpen became true through the
        // fully-downloaded case.
        if (canOpen && openHandler != null) {
            openHandler.openFile(downloadFile, completed);
        }
    }

    @Override
    protected void btnEditPressed(ActionEvent event) {
        // Deferred with runLater, so the confirmation and editor dialogs open after this button
        // event has finished.
        Platform.runLater(() -> editProperties());
    }

    @FXML
    @Override
    protected void btnClosePressed(ActionEvent event) {
        cancelEdit();
    }

    @Override
    protected void resetState() {
        super.resetState();
        resetFields();
    }

    @Override
    protected boolean validate() {
        return true;
    }

    protected void showItemDetails(DownloadItemHolder itemHolder) {
        // Stores the holder in the item field. From the next line on, the local item names the
        // download item and shadows that field.
        item = itemHolder;
        WFDownloadItem item = itemHolder.getDownloadItem();

        final long estimatedSize = item.getExpectedDownloadSize();
        final long downloadedSize = item.getDownloadedSize();
        completed = item.isCompleted();
        fileNameText.setText(item.getFileName());
        sizeText.setText(FxUtils.getInstance().formatSize(item.getSize()));
        progressText.setText(item.getProgress());
        // The location text has three cases: no location yet gives the tentative path, an existing
        // file gives its absolute path, and a location that no longer exists gives a
        // moved-or-deleted note.
        File downloadFileLoc = item.getDownloadFileLocation();
        String fileLocationText =
                downloadFileLoc == null
                ? tentativePath(item)
                : (downloadFileLoc.exists()
                        ? downloadFileLoc.getAbsolutePath()
                        : "File has been moved or deleted");
        downloadFile = downloadFileLoc;

        // A file can be opened only when it still exists as a regular file, and either it is
        // complete or the known size is fully downloaded. For example, 500 of 500 bytes qualifies even
        // before "completed" is set. The second case does not need a handler.
        canOpen = downloadFile != null && downloadFile.exists() && downloadFile.isFile()
                && ((completed && openHandler != null)
                || (estimatedSize > 0 && estimatedSize == downloadedSize));
        // Open stays disabled whenever canOpen is false, for example for a completed download
        // whose file was deleted.
        openFileButton.setDisable(!canOpen);

        locationText.setText(fileLocationText);
        linkText.setText(item.getDownloadLink().getAddress());
        descriptionText.setText(itemHolder.getDescription());

        final String text = item.isManagedManually()
                ? "You have set this download item to be mananged manually by you."
                : "This download item is managed automatically with the others.";
        managementText.setText(text);

        // Failure text takes priority. Otherwise a non-null download result shows the success
        // line, and a null one leaves the status empty.
        if (item.isFailed()) {
            String statusMessage = "Failed.\n" + item.getFailReason();
            statusText.setText(statusMessage);
        } else {
            DownloadResult downloadResult = item.getDownloadResult();
            statusText.setText(downloadResult == null ? "" : "This download was completed successfully.");
        }

        boolean running = item.isRunning();
        // Editing is blocked while the item is running.
        editButton.setDisable(running);
    }

    /**
     * Builds "(tentative) " plus the parent folder's absolute path and the file name. For example,
     * folder /dl and file a.zip give "(tentative) /dl/a.zip" where / is the separator.
     */
    private static String tentativePath(WFDownloadItem downloadItem) {
        return "(tentative) "
                + downloadItem.getParentFolder().getAbsolutePath()
                + File.separator + downloadItem.getFileName();
    }

    /**
     * saveItem's only step; it has no body in this class.
     */
    protected void handleSave(DownloadItemHolder itemHolder) {
    }

    /**
     * Returns every field to its empty state and disables Open, so a dialog reused for another
     * item shows nothing of the previous one.
     */
    private void resetFields() {
        completed = false;
        canOpen = false;
        downloadFile = null;
        openFileButton.setDisable(true);
        descriptionText.setText(null);
        fileNameText.setText(null);
        managementText.setText(null);
        statusText.setText(null);
        sizeText.setText(null);
        progressText.setText(null);
        locationText.setText(null);
        linkText.setText(null);
    }

    public FileOpenHandler getOpenHandler() {
        return openHandler;
    }

    public void setOpenHandler(FileOpenHandler openHandler) {
        this.openHandler = openHandler;
    }

    /**
     * A completed download first needs confirmation: editing continues only when showConfirm
     * returns -1, and any other result returns early. The properties go to the shared edit box.
     * Only when isSettled is true after editItem returns are they written back, the details
     * redrawn and the main UI marked dirty. Null properties do nothing.
     */
    private void editProperties() {
        WFDownloadItem downloadItem = item.getDownloadItem();
        if (downloadItem != null) {
            if (downloadItem.isCompleted()) {
                int confirm = getMessageBox().showConfirm(
                        "Editing an already completed download.",
                        "You are trying to edit an already completed download. "
                        + "This is may lead to unintended consequences including corruption "
                        + "or accidental deletion of the already completed download if not done correctly.\n"
                        + "Do you still want to continue?");
                if (-1 != confirm) {
                    return;
                }
            }

            try {
                DownloadItemProperties props = downloadItem.getProperties();
                if (props != null) {
                    DownloadItemPropertiesEditBox editBox = TelneVoApp.getMainUi().getPropertiesEditBox();
                    editBox.editItem(TelneVoApp.getPrimaryWindow(), "Edit Download Item", props);

                    if (editBox.isSettled()) {
                        downloadItem.setProperties(props);
                        showItemDetails(item);
                        TelneVoApp.getMainUi().setDirty(true);
                    }
                }
            } catch (IllegalStateException ex) {
                // An IllegalStateException raised while editing is logged through
                // FailedDownloadItemsViewer's logger and reported to the user. Other exceptions
                // pass through.
                FailedDownloadItemsViewer.LOGGER.log(Level.SEVERE, "Error editing download-item's properties", ex);
                getMessageBox().showMessage("Error occured", "An error occurred. Reason: " + ex.getMessage());
            }
        }
    }

    @Override
    protected void saveItem(DownloadItemHolder itemRef) {
        handleSave(itemRef);
    }

    /**
     * Loading only displays the item; nothing is copied into editable fields.
     */
    @Override
    protected void loadItem(DownloadItemHolder itemRef) {
        showItemDetails(itemRef);
    }

}

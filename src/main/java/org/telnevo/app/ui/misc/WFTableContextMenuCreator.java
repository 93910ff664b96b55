/*
 * Builds the right-click menu for the download items table, where every action reads the table's
 * current selection from the main UI at the moment it fires, so one menu instance serves whatever
 * is selected. Each handler acts on all selected items or on only the first, and shows an alert
 * when nothing is selected. Removal, multi-item edits and opening executables first ask for
 * confirmation and go ahead only when the dialog returns -1. A showing handler recomputes which
 * items are enabled and whether Refresh refreshes or cancels, storing that mode in the Refresh
 * item's user data for its handler to read. The copy actions build tab-separated text from the
 * selected cells and place it on the system clipboard.
 */
package org.telnevo.app.ui.misc;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javafx.collections.ObservableList;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.telnevo.app.BatchRefresher;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.DownloadItemHolder;
import org.telnevo.app.objects.DownloadItemProperties;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.ui.DownloadItemInfoBox;
import org.telnevo.app.ui.DownloadItemPropertiesEditBox;
import org.telnevo.app.ui.FailedDownloadItemsViewer;
import org.telnevo.app.ui.WFMainUI;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.linkfetcher.WebLink;

public class WFTableContextMenuCreator {
    
    /**
     * The only state this class keeps; all menu state lives in the items and closures that
     * createMenu builds.
     */
    private final WFMainUI mainUi;

    public WFTableContextMenuCreator(WFMainUI ui) {
        this.mainUi = ui;
    }
    
    private void showAlert(String title, String content){
        mainUi.showMessage(title, content);
    }
    
    /**
     * Callers treat a result of -1 as the go-ahead and any other value as a refusal.
     */
    private int showConfirm(String title, String content){
        return mainUi.askConfirm(title, content);
    }
    
    /**
     * Each call builds a fresh menu with its own items and handlers, and the handlers capture
     * those item instances; for example, the refresh handler reads the user data of the same
     * Refresh item that the showing handler updates.
     */
    public ContextMenu createMenu() {
        
        ContextMenu menu = new ContextMenu();

        MenuItem resume = new MenuItem("Resume");
        MenuItem restart = new MenuItem("Restart");
        MenuItem stop = new MenuItem("Stop");
        
        MenuItem addToQueue = new MenuItem("Add back to queue");
        MenuItem manageManually = new MenuItem("Manage manually");
        SeparatorMenuItem sep1 = new SeparatorMenuItem();
        SeparatorMenuItem sep2 = new SeparatorMenuItem();
        SeparatorMenuItem sep3 = new SeparatorMenuItem();
        
        MenuItem refresh = new MenuItem("Refresh");
        MenuItem remove = new MenuItem("Remove");
        MenuItem open = new MenuItem("Open");
        MenuItem openFolder = new MenuItem("Open folder");
        MenuItem properties = new MenuItem("Properties");
        
        Menu wCopy = new Menu("Copy selected rows");
        MenuItem w_CopyLinks = new MenuItem("Copy just the links to clipboard");
        MenuItem w_CopyRows = new MenuItem("Copy as rows to clipboard");

        // This is the on-screen order: per-item actions and open, then refresh and remove, then
        // the copy submenu, then properties, with the three separators between the groups.
        menu.getItems().addAll(resume, restart, stop, manageManually, addToQueue, open, 
                openFolder, sep1, refresh, remove, sep2, wCopy, sep3, properties);
        wCopy.getItems().addAll(w_CopyLinks, w_CopyRows);

        resume.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) { 
                // The UI is marked dirty before the items change, and only when something is
                // selected.
                mainUi.setDirty(true);
                
                for(WFDownloadItem row : rows) {
                    row.resumeManually();
                }
            }
            else{
                showAlert("No Item selected", "First select download items to resume manually.");
            }
        });

        restart.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                mainUi.setDirty(true);
                
                for(WFDownloadItem row : rows) {
                    row.restartManually();
                }
            }
            else{
                showAlert("No Item selected", "First select download items to restart manually.");
            }
        });

        // Unlike resume, restart, remove and the queue actions, stopping does not mark the UI
        // dirty.
        stop.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                for(WFDownloadItem row : rows) {
                    row.stop();
                }
            }
            else{
                showAlert("No Item selected", "First select download items to stop.");
            }
        });

        // Turns queue management off for every selected item; for a single selection the showing
        // handler keeps this item and Add back to queue mutually exclusive.
        manageManually.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                mainUi.setDirty(true);
                
                for(WFDownloadItem row : rows) {
                    row.setQueueManged(false);
                }
            }
            else{
                showAlert("No Item selected", "First select download items to be automatically managed.");
            }
        });
        
        addToQueue.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                mainUi.setDirty(true);
                
                for(WFDownloadItem row : rows) {
                    row.setQueueManged(true);
                }
            }
            else{
                showAlert("No Item selected", "First select download items to be automatically managed.");
            }
        });

        refresh.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                // The mode is set by updateRefreshItem each time the menu shows; false means
                // cancel, while true or null (the menu was never shown) means refresh.
                Boolean isRefresh = (Boolean) refresh.getUserData();
                if (isRefresh != null && !isRefresh) {
                    cancelRefreshItems(rows);
                }
                else{
                    // The refresh is refused as a whole if even one selected item is running, so a
                    // mixed selection refreshes nothing.
                    boolean anyIsRunning = rows.stream().anyMatch(r -> r.isRunning());
                    
                    if (anyIsRunning) {
                        showAlert("Can't refresh download item", "One of more of "
                                + "the items selected is already running. You cannot "
                                + "refresh a download item in progress.");
                    }
                    else{
                        WFDownloadBatch batch = mainUi.getCurrentBatch();
                        if (batch != null) {
                            // One BatchRefresher, built from the current batch, is shared by all
                            // selected rows.
                            refreshItems(rows, new BatchRefresher(batch));
                        }
                        else{
                            showAlert("Error getting batch info", "Cannot refresh due "
                                    + "to not being able to get current batch info");
                        }
                    }
                }
            }
            else{
                showAlert("No Item selected", "First select download items to be refreshed.");
            }
        });

        remove.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                
                // The loop iterates over a copy, so stopping or removing items cannot change the
                // list while it is being traversed.
                ArrayList<WFDownloadItem> itemArr = new ArrayList(rows);
                
                int actionId = mainUi.getMessageBox().showConfirm("Confirm Removal",
                        "Are you sure you want to remove the selected download items? You can't undo this action.");
                
                if (actionId == -1) {
                    mainUi.setDirty(true);

                    for (WFDownloadItem row : itemArr) {
                        // Each item is stopped before it is removed.
                        row.stop();
                        row.remove();
                    }
                }
            }
            else{
                showAlert("No Item selected", "First select download items to be removed.");
            }
        });

        properties.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                
                ArrayList<WFDownloadItem> selectedRows = new ArrayList(rows);
                
                // The first selected item is shown alone for a single selection, and its
                // properties serve as the template for a group edit.
                WFDownloadItem downloadItem = selectedRows.get(0);
                
                if (selectedRows.size() == 1) {
                    WFDownloadBatch batch = mainUi.getCurrentBatch();
                    // With no current batch, the holder gets an empty batch name instead of
                    // failing.
                    String batchName = (batch == null) ? "" : batch.getBatchName();
                    
                    DownloadItemInfoBox propertiesPane = mainUi.getDownloadItemInfoBox();
                    DownloadItemHolder holder = new DownloadItemHolder(downloadItem, batchName);
                    
                    // The info box is shared through the main UI, so its open handler is installed
                    // only once, on first use.
                    if (propertiesPane.getOpenHandler() == null) {
                        propertiesPane.setOpenHandler((itemFile, isCompleted) -> openFile(itemFile, isCompleted));
                    }
                    
                    propertiesPane.showAndWaitFor(TelneVoApp.getPrimaryWindow(), 
                        "Download Item properties", holder);
                }
                else{
                    
                    int actionId = showConfirm("Multiple items edit", 
                            "WARNING. You are about to edit multiple download items "
                                    + "at once. Are you sure you want to continue?");
                    
                    if (actionId == -1) {
                        try{
                            // If the first item has no properties, nothing is edited and no
                            // message is shown.
                            DownloadItemProperties props = downloadItem.getProperties();
                            if (props != null) {
                                DownloadItemPropertiesEditBox propsEditPane = TelneVoApp.getMainUi().getPropertiesEditBox();
                                propsEditPane.editGroup(TelneVoApp.getPrimaryWindow(), 
                                        "Edit Multiple Download Items", props, true);
                                
                                // Changes are applied only when the edit box reports that it was
                                // settled; otherwise the selected items keep their properties.
                                if (propsEditPane.isSettled()) {
                                    for (WFDownloadItem row : selectedRows) {
                                        // The same edited properties object is assigned to every
                                        // selected row, including the first.
                                        row.setProperties(props);
                                    }
                                    
                                    TelneVoApp.getMainUi().setDirty(true);
                                    
                                    showAlert("Edit successful", "Multiple download items "
                                            + "were edited successfully.");
                                }
                            }
                        }
                        catch(IllegalStateException x){
                            FailedDownloadItemsViewer.LOGGER.log(Level.SEVERE, 
                            "Error editing download-item's properties", x);
                            showAlert("Error occured", "An error occurred. Reason: " + x.getMessage());
                        }
                    }
                }
            }
            else{
                showAlert("No Item selected", "First select download items to be removed.");
            }
        });

        open.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                
                ArrayList<WFDownloadItem> rowArr = new ArrayList(rows);
                
                // The break limits this to the first selected item; the showing handler also
                // enables Open only for a single completed item.
                for(WFDownloadItem d : rowArr) {
                    openFile(d.getDownloadFileLocation(), d.isCompleted());
                    break;
                }
            }
            else{
                showAlert("No Item selected", "First select download items to be removed.");
            }
        });

        openFolder.setOnAction(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            if (rows != null && !rows.isEmpty()) {
                
                ArrayList<WFDownloadItem> rowArr = new ArrayList(rows);
                
                for(WFDownloadItem d : rowArr) {
                    // The folder opens only if it exists as a directory; otherwise the alert
                    // wording depends on whether the download had completed.
                    File downloadFile = d.getParentFolder();
                    if (downloadFile != null && downloadFile.exists() 
                            && downloadFile.isDirectory()) {
                        FxUtils.openFile(downloadFile);
                    } else if (d.isCompleted()){
                        showAlert("Folder Open error", "Cannot open folder because the "
                                + "file may have been moved or its folder renamed.");
                    } else{
                        showAlert("Folder Open error", "Cannot open folder because "
                                + "it doesn't exist. First start the download.");
                    }
                    break;
                }
            }
            else{
                showAlert("No Item selected", "First select download items to be removed.");
            }
        });
          
        // Both copy actions share copySelectedRows, which reads the selected cells rather than the
        // selected items.
        w_CopyLinks.setOnAction(
            e -> {
                TableView<WFDownloadItem> itemsTable = mainUi.getItemTable();
                copySelectedRows(itemsTable, true);
            });

        w_CopyRows.setOnAction(
            e -> {
                TableView<WFDownloadItem> itemsTable = mainUi.getItemTable();
                copySelectedRows(itemsTable, false);
            });

        menu.setOnShowing(e -> {
            ObservableList<WFDownloadItem> rows = mainUi.getItemTable().getSelectionModel().getSelectedItems();
            
            // rows.size() != 1 already covers an empty list, and the null check comes first, so
            // size() is never called on null.
            boolean disable = rows == null || rows.isEmpty() || rows.size() != 1;
            openFolder.setDisable(disable);
            open.setDisable(disable);
            
            // Open Folder is enabled only for exactly one row, so rows.get(0) is safe here; Open
            // is further disabled while that row is incomplete.
            if(!openFolder.isDisable()) {
                WFDownloadItem firstRow = rows.get(0);
                if (firstRow != null && !firstRow.isCompleted()) {
                    open.setDisable(true);
                }
            }
            
            if(rows != null && rows.size() > 0){
                
                if (rows.size() == 1) {
                    // For a single manually managed row, only Add back to queue is enabled; for a
                    // queue-managed row, only Manage manually is enabled.
                    if (rows.get(0).isManagedManually()) {
                        manageManually.setDisable(true);
                        addToQueue.setDisable(!true);
                    } 
                    else {
                        manageManually.setDisable(false);
                        addToQueue.setDisable(!false);
                    }
                } 
                else {
                    // A multi-row selection may mix both kinds of rows, so both actions are
                    // enabled.
                    manageManually.setDisable(false);
                    addToQueue.setDisable(false);
                }                
            }
            else{
                manageManually.setDisable(true);
                addToQueue.setDisable(true);
            }
            
            // This runs last, so the Refresh label and mode reflect the selection at the time the
            // menu opens.
            updateRefreshItem(refresh, rows);
        });

        return menu;
    } //end of createMenu method

    /**
     * Opens only an existing regular file; a directory or missing path falls through to an alert
     * whose wording depends on whether the download had completed.
     */
    private void openFile(File downloadFile, boolean isComplete) {
        
        if (downloadFile != null && downloadFile.exists() && downloadFile.isFile()) {
            
            // The file name is lowercased so that the extension check ignores case; for example,
            // "Setup.EXE" becomes "setup.exe" and triggers the warning.
            String fileName = downloadFile.getName().toLowerCase();

            if (fileName.endsWith(".exe") || fileName.endsWith(".dmg") 
                    || fileName.endsWith(".so")) {
                int actionId = showConfirm("Warning opening an executable file.", 
                        "WARNING! The file " + downloadFile.getName()+" you are about to open "
                        + "is an executable file. If your reason for this download was "
                        + "not to download an executable application but to download "
                        + "an image, video, pdf etc., then it is likely a virus which "
                        + "can harm your computer otherwise you are fine. If you "
                        + "are not sure, first scan it with an antivirus before opening "
                        + "it. Do you still want to open this file?");
                
                // Any dialog result other than -1 cancels the open.
                if (actionId != -1) {
                    return;
                }
            }
            
            FxUtils.openFile(downloadFile);
        }
        else if (isComplete) {
            showAlert("File Open error", "Cannot open file because the file may "
                    + "have been moved or its folder renamed.");
        } 
        else{
            showAlert("File Open error", "Cannot open file because it doesn't exist. "
                    + "First start the download.");
        }
    }
    
    /**
     * Stores the mode as Boolean user data that the refresh handler reads: true means refresh and
     * false means cancel, and an empty or null selection always gives refresh mode.
     */
    private void updateRefreshItem(MenuItem refreshItem, ObservableList<WFDownloadItem> rows) {
        //if any one of the items is refreshing, the item offers to cancel the refresh
        if (rows == null || rows.isEmpty() || rows.stream().noneMatch(r -> r.isRefreshing())) {
            refreshItem.setUserData(true);
            refreshItem.setText("Refresh");
        }
        else{
            refreshItem.setUserData(false);
            refreshItem.setText("Cancel Refresh");
        }
    }
    
    private void refreshItems(ObservableList<WFDownloadItem> rows, 
            BatchRefresher refresher) {
        
        // Works on a copy of the selection, so the live list is not traversed while refreshes run.
        ArrayList<WFDownloadItem> rowArr = new ArrayList(rows);
        (rowArr).forEach(r -> {
            refresher.refresh(r);
        });
    }
        
    private void cancelRefreshItems(ObservableList<WFDownloadItem> rows) {
        // Asks every selected item to cancel, including items that are not refreshing.
        ArrayList<WFDownloadItem> rowArr = new ArrayList(rows);
        (rowArr).forEach(r -> {
            r.cancelRefresh();
        });
    }

    /**
     * Writes one line per selected cell position, with lines joined by newlines and no trailing
     * newline, then shows a notification.
     */
    private void copySelectedRows(TableView<WFDownloadItem> tableView, boolean copyLinkOnly) {
        List<TablePosition> cells = tableView.getSelectionModel().getSelectedCells();
        List<WFDownloadItem> tableViewItems = tableView.getItems();
        
        if (cells == null || cells.isEmpty()) {
            showAlert("No row selected", "Cannot copy rows to clipboard because no row is selected.");
        }
        else{
            ObservableList<TableColumn<WFDownloadItem, ?>> tableColumns = tableView.getColumns();
            
            Iterator<TablePosition> cellItr = cells.iterator();
            
            StringBuilder strBldr = new StringBuilder();
            
            while(cellItr.hasNext()){
                TablePosition cllX = cellItr.next();
                
                // The row index refers to the table's item list and is used both to look up the
                // item's link and to read column values with getCellData.
                int rowIdx = cllX.getRow();
                
                // In link-only mode each line is just the download address, or an empty line when
                // the item has no link.
                if (copyLinkOnly) {
                    WebLink webLink = tableViewItems.get(rowIdx).getDownloadLink();
                    strBldr.append((webLink == null) ? "" : webLink.getAddress());
                }
                else{
                    // counter is the 1-based column number and is reset for every row.
                    int counter = 0;
                    Iterator<TableColumn<WFDownloadItem, ?>> colItr = tableColumns.iterator();
                    while(colItr.hasNext()){
                        TableColumn<WFDownloadItem, ?> tblCol = colItr.next();

                        counter++;
                        if(counter > 1){
                            strBldr.append("\t");//separate the cell values with tabs
                        }                    

                        // Trace with the table's columns #, File Name, Size: column 1 appends "3",
                        // column 2 appends a tab, the link and another tab, then the name, and
                        // column 3 appends a tab and the size, giving "3\tlink\tname\tsize".
                        if (counter == 2) {
                            //insert the link before the second column's value
                            WebLink webLink = tableViewItems.get(rowIdx).getDownloadLink();

                            strBldr.append(((webLink == null) ? "" : webLink.getAddress()))
                                    .append("\t");
                        }

                        Object val = tblCol.getCellData(rowIdx);
                        // Null cell values become empty strings, so the column positions stay
                        // aligned.
                        strBldr.append(((val == null) ? "" : val.toString()) );
                    }//while cols
                }
                                                    
                // A newline is added only when another cell follows, so the copied text has no
                // trailing newline.
                if(cellItr.hasNext()) {
                    strBldr.append("\n");
                }
            }//while rows
            
            final ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(strBldr.toString());
            // This replaces whatever content the system clipboard held before.
            Clipboard.getSystemClipboard().setContent(clipboardContent);
            
            mainUi.showNotificationWithDuration("Selected rows have been successfully copied to your clipboard.");
        }
    }
        
}

/*
 * Runs a batch link search dialog: the batch's page links are crawled one at a time on a
 * background thread, and each page is sent to a site-specific fetcher or, if image search is on,
 * to a generic fetcher. In extraction mode the found links are only listed in the search results
 * table. Otherwise each found link goes through a DownloadHandler, and every handler draws
 * download slots from one shared ConcurrencyController. Failed searches and failed downloads
 * gather in their own tables. A re-run first retries the failed downloads and then searches the
 * failed links again. setSearchOptions must be called before loadItem, because the runner reads
 * the options when it is built.
 */
package org.telnevo.app.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Region;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.logging.LogView;
import org.telnevo.app.DownloadErrorHandler;
import org.telnevo.app.objects.FailedLinkSearchItem;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.objects.LinkBatch;
import org.telnevo.app.objects.BatchLinkSearchOptions;
import org.telnevo.app.ui.misc.FileSizeCell;
import org.telnevo.app.ui.misc.LinkSearchUtils;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.DownloadResult;
import org.telnevo.lib.FileDownloader;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.generic.GenericLinkFetcher;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.fetchers.SiteLinkFetcher;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.linkfetcher.LinkFetchWrapperException;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.utils.FileWriteChecker;

/**
 * Dialog that wires the base dialog's buttons, tables and labels to one BatchLinkSearchRunner. The
 * runner is created in loadBatchItem, so the button handlers that reach it (add links, accept,
 * options, re-run, stop, remove) expect a batch to have been loaded first.
 */
public class BatchLinkSearchBox extends BatchLinkSearchBoxBase{
    private static final Logger LOGGER = Logger.getLogger(BatchLinkSearchBox.class.getName());
    
    private BatchLinkSearchOptionsBox optionsBox;
    private BatchLinkSearchOptions options;
    /**
     * Created fresh for each loaded batch; holds the search queue, the failed search items and all
     * download handlers for that batch.
     */
    private BatchLinkSearchRunner runner;
    private InputBox inputBox;
    
    private Spinner<Integer> concurrencySpinner;
    /**
     * Kept for the dialog's lifetime; it is shown or hidden by the Log toggle and stopped and
     * cleared on reset and close.
     */
    private final LogView logView = new LogView(null);
    private ToggleButton logToggle;
    private TableView<WFDownloadItem> searchTable;
    
    private MenuButton loginButton;
    
    public BatchLinkSearchBox() {
        initView();
    }
    
    private void initView(){
        infoLabel.setText("All options at the botton. Click \"Accept\" when finished. "
            + "Note that some sites don't like this and may block you "
            + "thereby causing this operation to fail. "
            + "And hence, you may need to set adequate delays via the \"Options\" button.");
        
        // Range 1 to 20 with 5 selected, which matches the 20-permit cap enforced in
        // ConcurrencyController.setConcurrency.
        concurrencySpinner = new Spinner<>(1, 20, 5);
        concurrencySpinner.setPrefWidth(70);
        
        //put the spinner into its row
        ancRow.getChildren().clear();
        ancRow.getChildren().add(concurrencySpinner);
        // Pushes a new spinner value into the options, then into the runner's shared semaphore.
        // Before options are set, nothing happens. Before a runner exists, only the options
        // change. So a value set while options are null, as resetView may do, does not reach the
        // runner.
        concurrencySpinner.valueProperty().addListener((value, oldValue, newValue) -> {
            if(newValue != null && options != null){
                options.setAllowedNumOfConcurrentDownloads(newValue);
                if(runner != null){
                    runner.updateConcurrency();
                }
            }
        });
        
        addLinksButton.setTooltip(new Tooltip("Add more links to be searched to the queue"));
        optionsButton.setTooltip(new Tooltip("Set various options such as delays and "
            + "number of downloads at a time"));
        rerunButton.setTooltip(new Tooltip("Re-run the operation once more if some failed"));
        rerunFailedButton.setTooltip(new Tooltip("Re-run the operation once more if some failed"));
        acceptButton.setTooltip(new Tooltip("Save everything as a batch once the operation is completed"));
        cancelDialogButton.setTooltip(new Tooltip("Cancel link search operation and return"));
        cancelButton.setTooltip(new Tooltip("Cancel the ongoing operation"));
        cancelButton.setMinWidth(Region.USE_PREF_SIZE);
        copyLinksButton.setTooltip(new Tooltip("Copy the link searches that failed to the clipboard"));
        
        // The inherited log button is taken out of the action row and replaced by the Log toggle
        // and the Login menu created below.
        actionRow.getChildren().remove(logButton);
        
        logToggle = new ToggleButton("Log");
        loginButton = createLoginMenu();
        actionRow.getChildren().addAll(logToggle, loginButton);
        
        
        logToggle.setOnAction((event) -> {
            logView.setShowing(logToggle.isSelected());
        });
        
        // Closing the window asks for the same confirmation as the Cancel button. Consuming the
        // event when the user declines keeps the dialog open and the search running.
        setOnCloseRequest((event) -> {
            boolean confirmed = confirmCancel();
            if(!confirmed){
                event.consume();
            }
        });//confirm cancel when the dialog is being closed
        
        // This table is not part of the base layout. It only becomes visible when loadBatchItem
        // puts it into currentScroll in extraction mode.
        searchTable = new TableView<>();
    
        configureSearchColumns(getSearchResultsTable());
        configureDownloadColumns(getDownloadsTable());
        configureLinkColumns(getFailedDownloadsTable());

        //configure the link search summary table
        configureFailedColumns(getFailedLinksTable());
        
    }
    
    /**
     * Extraction-mode results only need a row index and the found link, because in that mode
     * nothing is downloaded.
     */
    private void configureSearchColumns(TableView<WFDownloadItem> table){
        List<TableColumn<WFDownloadItem, ?>> columns = new ArrayList<>();
        
        TableColumn<WFDownloadItem, Long> count = FxUtils.createIndexColumn(table, "#");
        count.setMinWidth(30);
        count.setPrefWidth(40);
        columns.add(count);
        
        TableColumn<WFDownloadItem, String> webLink = FxUtils
                .createPropertyColumn("Web Link", "downloadLink");
        webLink.setMinWidth(700);
        columns.add(webLink);
        
        //set the columns to the table 
        table.getColumns().setAll(columns);
    }
    
    
    /**
     * Columns for downloads in flight. Rows are added when a download takes a slot and removed
     * when it finishes, so this table only shows active items.
     */
    private void configureDownloadColumns(TableView<WFDownloadItem> table){
         //initialize the table columns
        List<TableColumn<WFDownloadItem, ?>> columns = new ArrayList<>();
        
        //setup the download count column
        TableColumn<WFDownloadItem, Long> count = FxUtils
            .createIndexColumn(table, "#");
        count.setMinWidth(30);
        count.setPrefWidth(40);
        columns.add(count);
        
        //setup the filename column
        TableColumn<WFDownloadItem, String> fileName = FxUtils
                .createPropertyColumn("File Name", "fileName");
        fileName.setMinWidth(350);
        columns.add(fileName);
        
        //setup the file size column
        TableColumn<WFDownloadItem, Long> fileSize = FxUtils
                .createPropertyColumn("Size", "size");
        fileSize.setCellFactory((TableColumn<WFDownloadItem, Long> param) -> new FileSizeCell());
        columns.add(fileSize);
        
        //setup the download progress column
        TableColumn<WFDownloadItem, String> progress = FxUtils
                .createPropertyColumn("Progress", "progress");
        columns.add(progress);
        
        //setup the transfer rate column
        TableColumn<WFDownloadItem, String> transferRate = FxUtils
                .createPropertyColumn("Transfer Rate", "transferRate");
        columns.add(transferRate);
        
        //setup the estimated time left column
        TableColumn<WFDownloadItem, String> timeLeft = FxUtils
                .createPropertyColumn("Time Left", "timeLeft");
        columns.add(timeLeft);
        
        //set the columns to the table 
        table.getColumns().setAll(columns);
    }
    
    
    /**
     * Failed downloads table. Multiple selection lets removeFailedLinks discard several rows at
     * once.
     */
    private void configureLinkColumns(TableView<WFDownloadItem> table){
        //initialize the table columns
        List<TableColumn<WFDownloadItem, ?>> columns = new ArrayList<>();
        
        //setup the download count column
        TableColumn<WFDownloadItem, Long> count = FxUtils
            .createIndexColumn(table, "#");
        count.setMinWidth(30);
        count.setPrefWidth(40);
        columns.add(count);
        
        //setup the download link column
        TableColumn<WFDownloadItem, String> downloadLink = FxUtils
                .createPropertyColumn("URL", "downloadLink");
        downloadLink.setMinWidth(350);
        columns.add(downloadLink);
        
        TableColumn<WFDownloadItem, String> fileName = FxUtils
                .createPropertyColumn("File Name", "fileName");
        fileName.setMinWidth(150);
        columns.add(fileName);
        
        //setup the file size column
        TableColumn<WFDownloadItem, Long> fileSize = FxUtils
                .createPropertyColumn("Size", "size");
        fileSize.setCellFactory((TableColumn<WFDownloadItem, Long> param) -> new FileSizeCell());
        columns.add(fileSize);
        
        //setup the download progress column
        TableColumn<WFDownloadItem, String> progress = FxUtils
                .createPropertyColumn("Progress", "progress");
        columns.add(progress);
        
        //set the columns to the table 
        table.getColumns().setAll(columns);
        
        //set some other things
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        //when a failed download is selected, show why it failed
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selected) -> {
            // Only items flagged as failed update the reason label. Selecting another item, or
            // clearing the selection, leaves the previous reason showing.
            if(selected != null && selected.isFailed()){
                failedReasonLabel.setText(selected.getFailReason());
            }
        });
    }
    
    /**
     * Summary of failed link searches. Each row is a FailedLinkSearchItem whose link and reason
     * come from the runner's search loop or from abortPending.
     */
    private void configureFailedColumns(TableView<FailedLinkSearchItem> table){
        //initialize the table columns
        List<TableColumn<FailedLinkSearchItem, ?>> columns = new ArrayList<>();
        
        //setup the download count column
        TableColumn<FailedLinkSearchItem, Long> count = FxUtils
            .createIndexColumn(table, "#");
        count.setMinWidth(30);
        count.setPrefWidth(40);
        columns.add(count);
        
        //setup the download link column
        TableColumn<FailedLinkSearchItem, String> downloadLink = FxUtils
                .createPropertyColumn("URL", "link");
        downloadLink.setMinWidth(350);
        downloadLink.setPrefWidth(700);
        columns.add(downloadLink);
        
        //set the columns to the table 
        table.getColumns().setAll(columns);
        
        //set some other things
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        //when a failed link search is selected, show why it failed
        table.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, selectedItem) -> {
            if(selectedItem != null){
                // The reason text is what the runner stored, such as a converted exception
                // message, the unsupported-site hint or the abort notice.
                summaryReasonLabel.setText(selectedItem.getReason());
            }
        });
    }

    @Override
    protected void prepareForShow() {
        super.prepareForShow();
        
        //select the first tab
        tabPane.getSelectionModel().selectFirst();
        
        // Runs on every show, so labels, tables and the log from an earlier batch never leak into
        // the next one.
        resetView();//make sure UI components are always clean before showing
    }
    
    /**
     * Resets the visible state only. The runner's failedItems and each handler's failedDownloads
     * are left alone, which is what lets retrySearch call this and still re-run those items.
     */
    private void resetView() {
        progressIndicator.setProgress(0);
        statusLabel.setText("Pending");
        
        totalFoundValue.setText("0");
        downloadedValue.setText("0");
        
        //clear stale stuff in the tables
        getSearchResultsTable().getItems().clear();
        getDownloadsTable().getItems().clear();
        getFailedDownloadsTable().getItems().clear();
        getFailedLinksTable().getItems().clear();
        
        completedLabel.setText("0 completed");
        failedCountLabel.setText("0 failed");
        
        processedLabel.setText("0/0 processed");
        summaryFailedLabel.setText("0 failed");
        failedReasonLabel.setText("<Fail reason here>");
        summaryReasonLabel.setText("<Fail reason here>");
        
        // Falls back to 1 when no options are set yet. Setting the spinner fires its listener,
        // which writes the value back into the options and the runner when both exist.
        int con = options == null 
            ? 1 : options.getAllowedNumOfConcurrentDownloads();
        
        //make sure UI component available
        concurrencySpinner.getValueFactory().setValue(con);
        
        logToggle.setSelected(false);
        // The log capture is stopped and emptied here, so every batch starts with an empty log.
        logView.stopCapture();
        logView.clear();
        logView.flush();
    }
    
    @Override
    protected void onClose(){
        // Hides and stops the log when the dialog closes. The runner's threads are not touched
        // here.
        logView.setShowing(false);
        logView.stopCapture();
        logView.flush();
    }
    
    public List<ResumableBatchDownloader> getDownloaders() {
        // Needs a loaded batch, because runner is only assigned in loadBatchItem. Returns one
        // downloader per handler, in creation order.
        return runner.getDownloaders();
    }
    
    public TableView<WFDownloadItem> getSearchResultsTable() {
        return searchTable;
    }
    
    /**
     * Private, but still used by DownloadHandler to add and remove rows, since nested classes can
     * reach the outer class's private members.
     */
    private TableView<WFDownloadItem> getDownloadsTable() {
        return currentTable;
    }
    
    public TableView<FailedLinkSearchItem> getFailedLinksTable() {
        return summaryTable;
    }
    
    public TableView<WFDownloadItem> getFailedDownloadsTable() {
        return failedTable;
    }
    
    private InputBox getInputBox() {
        // Created on first use and reused afterwards.
        if(inputBox == null){
            inputBox = new InputBox();
        }
        return inputBox;
    }

    @Override
    protected void addSearchLinks(ActionEvent ae) {
        InputBox inp = getInputBox();
        String clipboard = readClipboardUrls();
        
        //very large clipboard content is added directly to the queue
        boolean usedDirect = clipboard != null && clipboard.length() > 1000_000;
        
        // The editor is skipped only when the http/https clipboard text is longer than 1,000,000
        // characters. For example, a 1,200,000-character list asks for confirmation and is queued
        // as it is, while a 500-character list opens the input editor filled with it.
        if(usedDirect){
            int r = getMessageBox().showConfirm("WARNING: Trying to add large data", 
                "WARNING: You are trying to add a large list of links. Due to the size, the links will be added "
                + "directly to the queue. Note that the link search operation MAY FAIL because some sites "
                + "will block your connection if you bulk search/download like you are trying to do "
                + "(not the app's fault but yours). Do you still want to add the links?");
            
            // A return of RESULT_YES from confirm is treated as the user agreeing, as it is in
            // confirmCancel.
            if(r == MessageDialogBox.RESULT_YES){
                // toWebLinks returns a Set, so repeated lines collapse, and the count in the
                // message is the number after removing duplicates.
                Set<WebLink> found = WebLink.toWebLinks(TextUtils.extractLines(clipboard));
                // Links go into the runner's live queue. If the search thread is still looping, it
                // picks them up in this run; otherwise they wait in the queue for the next retry.
                runner.addLinks(found);
                getMessageBox().showMessage("Links added", "Added " + found.size() + " links to the search queue");
            }
        }else{
            // The editor starts with the clipboard text, or empty if the clipboard had no
            // http/https link. A null return means the user dismissed it, and nothing is added.
            String search = inp.askInput(this,
                    "Add Multiple URLs to search",
                    "Enter valid urls/links on each new line below. Make sure each "
                    + "line starts with http or it may cause link search issues",
                    clipboard, true, null);

            if(search != null){
                Set<WebLink> found = WebLink.toWebLinks(TextUtils.extractLines(search));
                runner.addLinks(found);
                getMessageBox().showMessage("Links added", "Added " + found.size() + " links to the search queue");
            }
        }
    }

    @Override
    protected void btnAcceptPressed(ActionEvent e) {
        // Saving is refused while the search thread is active. running only goes false in
        // runSearch's finally block, after all handlers have been joined.
        boolean running = runner.isRunning();
        if(!running){
            saveAndClose();
        }else{
            getMessageBox().showMessage("The batch is still running", 
                "The batch is still running. Either wait for it to finish "
                + "or click \"Cancel\" to cancel the operation.");
        }
    }

    @Override
    protected void btnCancelPressed(ActionEvent e) {
        confirmCancel();
    }
    
    /**
     * Returns true only when the user agrees. The crawl and handlers are stopped first, then the
     * edit is cancelled, then the runner is marked cancelled so notifySearchEnded does not show
     * its end message.
     */
    private boolean confirmCancel(){
        int r = getMessageBox().showConfirm("Confirm canceling the entire process", 
            "Are you sure you want to cancel the entire process and return back?");
        
        // The caller in the close-request handler uses the result to decide whether to let the
        // window close.
        if(r == MessageDialogBox.RESULT_YES){
            stopSearch();
            cancelEdit();
            
            if(runner != null){
                runner.setCancelled(true);
            }

            return true;
        }
        
        return false;
    }

    @Override
    protected boolean canSave() {
        return true;
    }

    /**
     * Shows the right table for the mode, builds a new runner from the batch's save location,
     * syncs the spinner and then starts searching. The runner is created before the spinner is set
     * so the spinner listener can reach it. Requires options, because both this method and the
     * runner constructor read them.
     */
    protected void loadBatchItem(LinkBatch batch) {
        editItem = batch;
        
        BatchLinkSearchOptions opts = getOptions();
        boolean extractionMode = opts.isExtractionMode();
        
        if(extractionMode){
            //make the search results table the default tab
            currentScroll.setContent(getSearchResultsTable());
            // The tab pane is disabled in extraction mode so the user stays on the search results
            // view.
            tabPane.setDisable(true);//no switching of tabs
        }else{
            currentScroll.setContent(getDownloadsTable());
            tabPane.setDisable(false);
        }
        
        runner = new BatchLinkSearchRunner(this, editItem.getSettings().getSaveLocation());
        // If this value differs from the spinner's current one, the listener copies it back into
        // the same options and adjusts the new runner's semaphore.
        concurrencySpinner.getValueFactory().setValue(opts.getAllowedNumOfConcurrentDownloads());
        runner.startSearch();
    }
    
    protected void saveBatchItem(LinkBatch batch) {

    }
    
    /**
     * The label setters below are called from search and download threads. setLabelText moves
     * every update onto the JavaFX thread with runLater.
     */
    private void setTotalFound(int count){
        setLabelText(totalFoundValue, String.valueOf(count));
    }
    
    private void setDownloadedCount(int count){
        String num = String.valueOf(count);
        setLabelText(downloadedValue, num);
        setLabelText(completedLabel, num + " completed.");
    }
    
    private void setFailedCount(int count){
        setLabelText(failedCountLabel, count + " failed");
    }
    
    private void setLabelText(Label label, String text){
        Platform.runLater(() -> {
            label.setText(text);
        });
    }

    @Override
    protected void copyLinksToClipboard(ActionEvent ae) {
        copyFailedLinks();
    }
    
    private String readClipboardUrls(){
        Clipboard clip = Clipboard.getSystemClipboard();
        String content = clip.getString();
        if(content == null || !(content.contains("http://") || content.contains("https://"))){
            content = "";
        }
        return content;
    }

    @Override
    protected void onCancelDownloads(ActionEvent ae) {
        stopSearch();
    }
    
    /**
     * Aborts the current CrawlState and stops every handler. Unlike confirmCancel it does not set
     * the cancelled flag, so the end-of-search message still appears.
     */
    private void stopSearch(){
        runner.stop();
    }

    @Override
    protected void showOptions(ActionEvent ae) {
        BatchLinkSearchOptions options = getOptions();
        BatchLinkSearchOptionsBox box = getOptionsBox();
        // The dialog works with the same options object the runner and handlers read.
        box.showAndWaitFor(this, "Set batch link search options", options);
        
        // Once the dialog settles, the spinner is synced again (which may resize the semaphore)
        // and each handler reapplies its file-exists and folder options to its downloader.
        if(box.isSettled()){
            concurrencySpinner.getValueFactory().setValue(options.getAllowedNumOfConcurrentDownloads());
            runner.applyOptions();
        }
    }

    @Override
    protected void rerunSearch(ActionEvent ae) {
        retrySearch();
    }
    
    @Override
    protected void rerunFailedLinks(ActionEvent ae) {
        retrySearch();
    }
    
    /**
     * Re-run is only offered when no search thread is running, and only outside extraction mode.
     * It clears the visible tables first, then starts a retry run, which rebuilds them from the
     * runner's and handlers' stored failures.
     */
    private void retrySearch(){
        boolean running = runner.isRunning();
        if(!running){
            BatchLinkSearchOptions opt = getOptions();
            boolean extractionMode = opt != null && opt.isExtractionMode();
            
            if(extractionMode){
                getMessageBox().showMessage("Not yet implemented", 
                    "This feature has not yet been implemented for link extraction mode. "
                    + "If you need this to be implemented, send an email to help@support.example "
                    + "or it will probably remain this way.");
            }else{
                // resetView must come before retry: tables and counters cleared afterwards would
                // wipe rows the new run had already added.
                resetView();
                runner.retry();
            }
        }else{
            getMessageBox().showMessage("The batch is still running",
                    "The batch is still running.");
        }
    }
    
    private void copyFailedLinks(){
        TableView<FailedLinkSearchItem> table = getFailedLinksTable();
        List<FailedLinkSearchItem> items = table.getItems();
        if(items == null || items.isEmpty()){
            getMessageBox().showMessage("No failed items yet", 
                    "There are no failed items to copy to clipboard");
        }else{
            StringBuilder sb = new StringBuilder();
            
            // The first address is appended before the loop so the result has no leading
            // separator. Three items a, b, c give "a\r\nb\r\nc". The empty check above guarantees
            // that next() has an element.
            Iterator<FailedLinkSearchItem> it = items.iterator();
            sb.append(it.next().getLink().getAddress());
            while(it.hasNext ()){
                sb.append("\r\n").append(it.next().getLink().getAddress());
            }
            
            Clipboard cb = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(sb.toString());
            cb.setContent(content);
            getMessageBox().showMessage("Operation successful", 
                    "Failed links copied to clipboard successfully.");
        }
    }

    @Override
    protected void removeFailedLinks(ActionEvent ae) {
        TableView<WFDownloadItem> t = getFailedDownloadsTable();
        ObservableList<WFDownloadItem> selectedItems = t.getSelectionModel().getSelectedItems();
        // The selection is copied first, because removing rows from the table changes the live
        // selected-items list while it is being iterated.
        List<WFDownloadItem> items = new ArrayList<>(selectedItems);
        
        // A list whose first entry is null is treated the same as an empty selection.
        if(items.isEmpty() || items.get(0) == null){
            getMessageBox().showMessage("No links selected",
                "To remove links from the table, first "
                + "select the rows corresponding to the links "
                + "you want to remove from the table");
        }else{
            for(WFDownloadItem item : items){
                // Each discarded item is also removed from the handlers' failed sets below, so a
                // later retry does not download it again.
                item.getDownloadItem().discard();
            }
            
            removeFromHandlers(items);
            
            t.getItems().removeAll(items);
            t.getSelectionModel().clearSelection();
        }
    }
    
    /**
     * Public, but it needs a loaded runner. removeAll on the handlers' copy-on-write sets removes
     * every matching item from each handler.
     */
    public void removeFromHandlers(List<WFDownloadItem> items){
        for(DownloadHandler handler : runner.downloadHandlers){
            handler.failedDownloads.removeAll(items);
        }
    }

    @Override
    protected void removeSummaryLinks(ActionEvent ae) {
        TableView<FailedLinkSearchItem> t = getFailedLinksTable();
        ObservableList<FailedLinkSearchItem> selectedItems = 
                t.getSelectionModel().getSelectedItems();
        List<FailedLinkSearchItem> items = new ArrayList<>(selectedItems);
        
        if(items.isEmpty() || items.get(0) == null){
            getMessageBox().showMessage("No links selected",
                    "To remove links from the table, first "
                    + "select the rows corresponding to the links "
                    + "you want to remove from the table");
        }else{
            // Removing the items from the runner's failed list keeps them out of the queue the
            // next retry rebuilds from that list.
            runner.failedItems.removeAll(items);
            
            t.getItems().removeAll(items);
            t.getSelectionModel().clearSelection();
        }
    }

    @Override
    protected void clearCache(ActionEvent ae) {
        TelneVoApp.clearAppCache();
        getMessageBox().showMessage("Cleared cached", "Cleared cached documents and links");
    }

    @Override
    protected void showLog(ActionEvent ae) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    private MenuButton createLoginMenu(){
        MenuButton mb = new MenuButton("Login");
        mb.setTooltip(new Tooltip("So that you don't have to leave here just to login"));
        
        MenuItem mi1 = new MenuItem("Log in via inbuilt browser (not recommended)");
        MenuItem mi2 = new MenuItem("Log in via importing cookies (recommended)");
        // The cookie import item is listed before the built-in browser item.
        mb.getItems().addAll(mi2, mi1);
        
        mi1.setOnAction(event -> {
            TelneVoApp.getMainUi().showWebBrowser(this);
        });
        mi2.setOnAction(event -> {
            TelneVoApp.getMainUi().importCookies();
        });
        
        return mb;
    }

    /**
     * The options dialog is created lazily and reused, so it keeps its state between openings.
     */
    public BatchLinkSearchOptionsBox getOptionsBox() {
        if(optionsBox == null) {
            optionsBox = new BatchLinkSearchOptionsBox();
        }
        return optionsBox;
    }

    public BatchLinkSearchOptions getOptions() {
        return options;
    }

    /**
     * Must be called before loadItem. The runner constructor reads the concurrency and the
     * downloader-per-link flag from these options.
     */
    public void setSearchOptions(BatchLinkSearchOptions item) {
        this.options = item;
    }
    
    @Override
    protected void saveItem(LinkBatch batch) {
        saveBatchItem(batch);
    }

    @Override
    protected void loadItem(LinkBatch batch) {
        loadBatchItem(batch);
    }
    
    /**
     * Owns one batch's search. A single search thread polls searchQueue, fetches each page,
     * records failed searches and hands found links to a DownloadHandler. All handlers created for
     * the batch are kept so retries, stops, joins and failure collection can cover every one of
     * them.
     */
    private static class BatchLinkSearchRunner{
        
        private final BatchLinkSearchBox ui;
        
        private CrawlState crawlState;
        
        /**
         * successCount and failCount count finished downloads. failedCount is incremented for
         * every found link and shown as the total found. debugState labels it NumLinksFound, and
         * DownloadHandler.restart overwrites it.
         */
        private final AtomicInteger successCount, 
            failCount, failedCount;
        /**
         * A concurrent queue, because addLinks runs on the JavaFX thread while the search thread
         * polls.
         */
        private final Queue<WebLink> searchQueue;
        /**
         * Copy-on-write, because the search thread adds to it while the UI thread may remove
         * entries and streams iterate it during retries.
         */
        private final List<FailedLinkSearchItem> failedItems;
        private int numLinkSearchItems = 0;
        private Thread searchThread;
        /**
         * Volatile, because the search thread writes these flags while the JavaFX thread reads
         * them.
         */
        private volatile boolean running, cancelled;
        
        /**
         * Filled from isSeparateDownloaderPerLink. When true, every search link gets a new
         * downloader and handler instead of sharing the first one.
         */
        private final boolean extractLinksOnly;
        private final String saveFolder;
        
        /**
         * Grows as handlers are created and is never cleared, so handlers from earlier runs stay
         * reachable for retry, stop, join and failure collection.
         */
        private final List<DownloadHandler> downloadHandlers;
        /**
         * Shared by every handler of this runner, so the concurrency limit counts downloads across
         * all handlers together.
         */
        private final ConcurrencyController concurrencyController;
        
        private BatchLinkSearchRunner(BatchLinkSearchBox ui, String saveFolder) {
            this.ui = ui;
            this.saveFolder = saveFolder;
            
            successCount = new AtomicInteger();
            failCount = new AtomicInteger();
            failedCount = new AtomicInteger();
            
            searchQueue = new ConcurrentLinkedQueue<>();
            failedItems = new CopyOnWriteArrayList<>();
            
            downloadHandlers = new ArrayList<>();
            
            BatchLinkSearchOptions opts = this.ui.getOptions();
            extractLinksOnly = opts.isSeparateDownloaderPerLink();
            
            concurrencyController = new ConcurrencyController(opts.getAllowedNumOfConcurrentDownloads());
        }
        
        /**
         * Text dump of the counters and queues, with the labels given in the appends.
         */
        private String debugState(){
            StringBuilder sb = new StringBuilder();
            sb.append("BLSR State")
                .append("\nNumLinkSearchItems").append(numLinkSearchItems)
                .append("\nNumLinksFound").append(failedCount)
                .append("\nNumDownloadsSuccess:").append(successCount)
                .append("\nNumDownloadsFailed").append(failCount)
                .append("\nLinksToSearchQueue").append(searchQueue)
                .append("\nFailedLinkSearchItems").append(failedItems);
            
            return sb.toString();
        }
        
        /**
         * running is set to true before the thread starts, so isRunning reports true at once and
         * Accept or Re-run pressed right after start is refused.
         */
        private void startSearch(){
            searchThread = null;
            running = true;
            Runnable r = () -> {
                runSearch(false); 
            };
            searchThread = new Thread(r);
            searchThread.start();
        }
        
        /**
         * Same as startSearch but with the retry flag, so runSearch first re-runs failed downloads
         * and then searches again the links that failed before.
         */
        private void retry(){
            searchThread = null;
            running = true;
            Runnable r = () -> {
                runSearch(true);
            };
            searchThread = new Thread(r);
            searchThread.start();
        }
        
        private void resetCounters(){
            successCount.set(0);
            failCount.set(0);
            failedCount.set(0);
        }
        
        private void stop(){
            // Aborting the shared CrawlState stops the fetch in progress and makes the search loop
            // break at its next check. The handlers are then stopped directly.
            crawlState.abort();
            
            //stop the downloaders if running
            stopHandlers();
        }

        private boolean isCancelled() {
            return cancelled;
        }

        private void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
        
        private boolean isRunning(){
            return running;
        }
        
        /**
         * The finally block clears running even if search throws, so Accept and Re-run become
         * usable again.
         */
        private void runSearch(boolean isRetry){
            try{
                this.running = true;
                ui.logView.flush();
                search(isRetry);
            } finally{
                this.running = false;
            }
        
        }
        
        private void search(boolean isRetry){
            // Each run gets a new CrawlState, so an abort from an earlier run does not carry over.
            // stop() always acts on the latest state.
            crawlState = new CrawlState();
            resetCounters();
            
            BatchLinkSearchOptions e = ui.getOptions();
            boolean extractionMode = e.isExtractionMode();
            
            // On a retry outside extraction mode, the failed downloads of every handler are re-run
            // and awaited before any new link search starts.
            if(!extractionMode && isRetry){
                showStatus("Link search on hold. First retrying previously failed downloads.");
                //start existing handler downloads
                boolean canceled = retryFailedDownloads();
                // Returns before queueing links or joining handlers. runSearch still clears
                // running, but no end message is shown.
                if(canceled){//user stopped before all within the failed downloads were completed
                    return;
                }
            }
        
            BatchSettings batch = ui.editItem.getSettings();
            //add the batch links to the queue
            if(isRetry){
                //first retry previous failed and clear failed items
                failedItems.stream()
                    .map(FailedLinkSearchItem::getLink)
                    .distinct()
                    .forEach(link -> searchQueue.add(link));
                // On a retry, the links of earlier failed searches are queued again, with distinct
                // dropping repeated links, and the list is cleared so only this run's failures
                // collect in it.
                failedItems.clear();
            }else{
                List<WebLink> links = batch.getLinks();
                if(links != null){
                    // On a first run the batch's own links are queued, with duplicates dropped. A
                    // null link list leaves only links added with addLinks.
                    links.stream()
                        .distinct()
                        .forEach(link -> searchQueue.add(link));
                }
            }
            
            // The progress total starts at the queue size. addLinks raises it when links arrive
            // during the run.
            numLinkSearchItems = searchQueue.size();
            
            int processed = 0, numFailed = 0;
            GenericLinkFetcher fetcher;
            
            DownloadHandler currentDownloadHandler = null;
            ResumableBatchDownloader currentDown = null;
            
            //start the first handler so downloads can proceed
            if(!extractLinksOnly 
                    && !downloadHandlers.isEmpty()){
                
                // Unless each link gets its own downloader, the first handler ever created is
                // reused, and its runner thread is restarted here before searching.
                currentDownloadHandler = downloadHandlers.get(0);
                currentDown = currentDownloadHandler.downloader;
                if(!crawlState.isCanceled()){
                    //start the download queue unless the task was canceled before starting
                    currentDownloadHandler.start();
                }
            }
            
            updateProgress(0, numLinkSearchItems, 0);
            
            //crawl through the list of added search links 
            //and pass any found links to the current handler for download
            while (searchQueue.peek() != null) {
                // The loop runs until the queue is empty, so links added through addLinks during
                // the run are searched too. Cancellation is checked before each link.
                if (crawlState.isCanceled()) {//if search was canceled before processing
                    stopHandlers();
                    break;
                }
                
                // Runs before every link, including the first. The delay is read from the options
                // each time, so a changed delay applies to the next link.
                observeDelay(e.getLinkSearchDelay());

                //create new fetcher for this run
                SiteLinkFetcher fetcher_b = DefaultLinkFetcher.create();
                // A new site fetcher is built for every link so each gets its own listener.
                // Configs are applied before the link filter is set.
                BatchLinkSearchRunner.this.applyFetchConfigs(e.getFetchConfigs(), fetcher_b);
                fetcher_b.setLinkFilter(LinksFindBox.getLinkFilter());
                
                // A new downloader and handler are made when each link needs its own or when no
                // handler exists yet, as on the very first link of a new batch.
                if(extractLinksOnly || currentDown == null){
                    //make sure new downloader is not null when current is null/not running
                    currentDown = new ResumableBatchDownloader(saveFolder);
                    currentDown.addErrorHandler(new BatchLinkSearchBox.SimpleHttpErrorHandler());
                    currentDown.addErrorHandler(new DownloadErrorHandler(null));
        
                    currentDownloadHandler = new BatchLinkSearchBox.DownloadHandler(this, saveFolder, e, currentDown, concurrencyController);
                    downloadHandlers.add(currentDownloadHandler);
                    // In extraction mode the handler is never started. It only supplies a
                    // downloader so the listener can build result table rows.
                    if(!extractionMode){
                        //start the downloads going while the link search is ongoing
                        currentDownloadHandler.start();
                    }
                }
                
                // One listener per searched link. The same listener goes to the site fetcher and
                // to the generic fetcher built next, so either can report into it.
                LinkFindListenerImpl listener = new LinkFindListenerImpl(this, extractionMode, currentDownloadHandler, e);
                fetcher_b.setListener(listener);
                fetcher = createFetcher(listener);
                
                boolean useGeneric = e.isImageSearch();
                
                WebLink linkSearchItem = searchQueue.poll();//search link (which may/may not be a supported site)
                String startLink = linkSearchItem.getAddress();
                // The page being searched is recorded on the downloader before fetching, so items
                // created from its links belong to that source page.
                WFDownloadBatch.setDownloaderSourcePageUrl(startLink, currentDown);
                Collection<WebLink> results = null;
                Exception error = null;
                
                boolean isSupportedSite = false;
                
                LOGGER.log(Level.INFO, "About to fetch: {0}", startLink);
                
                // A site-specific fetcher wins when it supports the URL and catches any exception.
                // Otherwise, only when image search is on, the generic fetcher runs and only
                // LinkFetchWrapperException is caught. If neither applies, results stay null and
                // the link is recorded as failed below.
                if(fetcher_b.supports(startLink)){
                    //use site-specific-based fetcher
                    isSupportedSite = true;
                    try{
                        results = fetcher_b.fetch(startLink, crawlState);
                        error = listener.getCompletionError();
                    }catch(Exception ex){
                        error = ex;
                        LOGGER.log(Level.SEVERE, "Failed link search for " + startLink, ex);
                    }
                }else if(useGeneric){
                    //use generic fetcher
                   try{
                        results = fetcher.fetch(startLink, crawlState);
                        error = listener.getCompletionError();
                    }catch(LinkFetchWrapperException ex){
                        error = ex;
                        LOGGER.log(Level.SEVERE, "Failed link search for " + startLink, ex);
                    }
                }
                
                int tryFetchCount = results == null ? -1 : results.size();
                
                // An error takes precedence: a thrown exception, or an error reported through
                // onSearchCompleted, marks the link as failed even if some links were found and
                // already queued.
                if(error != null){
                    String ero = LinkSearchUtils.toErrorMessage(error);
                    numFailed++;
                    //the failed link search item to be displayed in the failed table
                    FailedLinkSearchItem failedSearch = new FailedLinkSearchItem(linkSearchItem, ero);
                    failedItems.add(failedSearch);
                    addFailedItem(failedSearch);
                } else if(results == null || results.isEmpty()){
                    //means there were no errors but results not found anyways
                    numFailed++;
                    // The unsupported-site hint is used only when no fetcher ran at all. Otherwise
                    // the reason is "No links found." plus the listener's first error, for example
                    // "No links found. (Read timed out)".
                    String notSupported = "The link does not belong to a supported site "
                            + "and so I don't know what exactly you want to fetch from the"
                            + " given page link. If it's just images you want, try selecting "
                            + "\"use generic image search\" from \"Options\" below and then re-run.";
                    String failReason = buildFailMessage("No links found.", listener.getFailure());
                    String txt = !isSupportedSite && !useGeneric 
                        ? notSupported : failReason;
                    FailedLinkSearchItem failedSearch = new FailedLinkSearchItem(linkSearchItem, txt);
                    failedItems.add(failedSearch);
                    addFailedItem(failedSearch);
                }
                
                //a link search item is processed at this point 
                processed++;
                
                // processed counts every polled link, whether it failed or not. For example, 3
                // done out of 12 with 1 failure shows 0.25 progress, "3/12 processed" and "1
                // failed".
                updateProgress(processed, numLinkSearchItems, numFailed);
                
            }//search complete at this point
            
            //unless the search was canceled, let the handlers finish the remaining downloads
            if (crawlState.isCanceled()) {
                // A cancelled run skips closeInput because stopHandlers has already ended the
                // handlers.
                showStatus("Search operation was canceled by you.");
            } else {
                String txt = extractionMode ? "Links aren't being downloaded in extraction mode." 
                        : "Downloading remaining links found.";
                showStatus("Search completed. " + txt);
                // Closing input lets each handler's runner thread exit once its found-links queue
                // is empty, after its active downloads finish.
                signalHandlers();
            }
            
            try {//wait for the downloads to complete at this point
               // Waits only for each handler's main runner thread. Handlers that were never
               // started, as in extraction mode, have no runner thread and are skipped.
               joinHandlers();
            } catch (InterruptedException e0) {
                LOGGER.log(Level.SEVERE, "Batch link search thread interrupted", e0);
            }
            
            //links left in the search queue are marked as failed
            abortPending(searchQueue);
            //the process has ended, failed downloads are 
            //displayed to the user
            showDownloadItems();
            
            // The final failed count is the size of failedItems. After abortPending it includes
            // links left unsearched by a cancel.
            updateProgress(processed, numLinkSearchItems, failedItems.size());
            LOGGER.info("Batch link search ended.");
            
            // Runs after everything else, so the end message appears only once downloads have
            // finished and the tables are filled.
            notifySearchEnded();
        }
        
        /**
         * A null config list is allowed. Configs are applied in list order.
         */
        private void applyFetchConfigs(List<FetchConfig> cfgs, SiteLinkFetcher fetcher){
            if(cfgs != null){
                cfgs.forEach(cfg -> {
                    DefaultLinkFetcher.applyConfig(fetcher, cfg);
                });
            }
        }
        
        public void stopHandlers(){
            for(DownloadHandler item : downloadHandlers){
                item.stop();
            }
        }
        
        public void joinHandlers() throws InterruptedException{
            for(DownloadHandler item : downloadHandlers){
                item.joinRunner();
            }
        }
        
        public void signalHandlers(){
            for(DownloadHandler item : downloadHandlers){
                item.closeInput();
            }
        }
        
        /**
         * Can run on the JavaFX thread during a search. The total is raised so the progress bar
         * keeps counting the new links.
         */
        public void addLinks(Collection<WebLink> items){
            searchQueue.addAll(items);
            numLinkSearchItems += items.size();
        }
        
        /**
         * True when links are still queued or any failed search items remain.
         */
        private boolean hasPending(){
            if (searchQueue == null || searchQueue.isEmpty()) {
                if (failedItems == null || failedItems.isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Not recursive. The supplier gives the generic fetcher a fresh default site fetcher
         * whenever it needs one.
         */
        private GenericLinkFetcher createFetcher(LinkFindListener l){
            GenericLinkFetcher f = new GenericLinkFetcher();
            f.setRecursive(false);
            f.setListener(l);
            f.setFetcherSupplier(() -> DefaultLinkFetcher.create());
            return f;
        }
        
        private void showCurrentSearch(String link){
            Platform.runLater(() -> {
                ui.statusLabel.setText("Currently searching: "+ link);
            });
        }
        
        private void showStatus(String status){
            Platform.runLater(() -> {
                ui.statusLabel.setText(status);
            });
        }
        
        private void updateProgress(int processed, int total, int failed){
            Platform.runLater(() -> {
                // The cast makes the division fractional. For example 5 of 20 gives 0.25, not the
                // 0 an integer division would give.
                ui.progressIndicator.setProgress((double) processed/total);
                ui.processedLabel.setText(processed + "/" + total + " processed");
                ui.summaryFailedLabel.setText(failed + " failed");
            });
        }
        
        private void notifySearchEnded(){
            Platform.runLater(() -> {
                // Hidden only when the user confirmed cancellation. A plain stop through the
                // cancel-downloads button still shows the message.
                if(!isCancelled()){
                    ui.getMessageBox().showMessage(
                        "Batch link search ended", 
                        "Batch link search has ended. You can click the "
                        + "\"Failed Downloads\" tab or "
                        + "the \"Search Summary\" tab to "
                        + "see which downloads or link searches failed. "
                        + "If you are okay with the operation, click \"Accept\" to "
                        + "save it as a batch otherwise, click \"Re-run\" to re-run the "
                        + "failed items.");
                }
            });
        }
        
        /**
         * Called by handlers on download threads, and only while the handler is not stopped. A
         * failed download appears in the failed table at once, before the full refresh at the end
         * of the search.
         */
        private void onDownloadResult(WFDownloadItem item, DownloadResult result){
            if(result.isSuccessful()){
                int count = successCount.incrementAndGet();
                ui.setDownloadedCount(count);
            }else{
                int count = failCount.incrementAndGet();
                ui.setFailedCount(count);
                addFailedDownload(item);
            }
        }
        
        private void abortPending(Queue<WebLink> src){
            //classify all pending link searches as failed
            while(src.peek() != null){
                WebLink item = src.poll();
                FailedLinkSearchItem failed = new FailedLinkSearchItem(item,
                    "Link search operation was aborted before starting this.");
                failedItems.add(failed);
            }
            
            //make failed search items visible to the table
            TableView<FailedLinkSearchItem> table = ui.getFailedLinksTable();
            Platform.runLater(() -> {
                // setAll replaces the table contents with the whole failed list, so rows removed
                // earlier but still in failedItems would appear again.
                table.getItems().setAll(failedItems);
            });
        }
        
        private void addFailedItem(FailedLinkSearchItem item){
            TableView<FailedLinkSearchItem> table = ui.getFailedLinksTable();
            Platform.runLater(() -> {
                table.getItems().add(item);
            });
        }
        
        private void addFailedDownload(WFDownloadItem item){
            TableView<WFDownloadItem> table = ui.getFailedDownloadsTable();
            Platform.runLater(() -> {
                table.getItems().add(item);
            });
        }
        
        private void showDownloadItems(){
            TableView<WFDownloadItem> table = ui.getFailedDownloadsTable();
            // Gathers the failed downloads of all handlers. The table is replaced on the JavaFX
            // thread and the failed label is set to the same total.
            Collection<WFDownloadItem> items = collectFailedDownloads();
            int size = items.size();
            
            Platform.runLater(() -> {
                table.getItems().setAll(items);
            });
            
            ui.setFailedCount(size);
        }
        
        private void observeDelay(int delay){//in seconds
            if(delay > 0){
                showStatus("Observing link search delay of " + delay + " seconds.");
                // The delay is in seconds, for example 3 becomes 3000 ms. An interrupt only ends
                // the wait early, and the search goes on with the link.
                long ms = delay * 1000;
                try{
                    Thread.sleep(ms);
                } catch(InterruptedException e3){
                    //interrupted
                    LOGGER.log(Level.SEVERE, "Search delay interrupted", e3);
                }
            }
        }

        private void applyOptions() {
            for(DownloadHandler d : downloadHandlers){
                // Pushes the file-exists and folder options to every handler's downloader,
                // including handlers from earlier runs.
                d.applyOptions();
            } 
        }
        
        private void updateConcurrency() {
            BatchLinkSearchOptions opts = ui.getOptions();
            // Reads the value the spinner listener has just written into the options.
            concurrencyController.setConcurrency(opts.getAllowedNumOfConcurrentDownloads());
        }
        
        //collects the failed downloads of all handlers
        private Collection<WFDownloadItem> collectFailedDownloads(){
            // A handler's failed set is copy-on-write, so copying it here is consistent even while
            // download threads still add to it.
            List<WFDownloadItem> failed = new ArrayList<>();
            for(DownloadHandler handler : downloadHandlers){
                failed.addAll(handler.failedDownloads);
            }
            return failed;
        }
        
        /**
         * Retries each handler's failed downloads one handler at a time, joining each retry thread
         * before moving on. Returns true when the run was canceled or a handler was stopped during
         * the wait, and that ends the whole search early.
         */
        private boolean retryFailedDownloads(){
            for(DownloadHandler handler : downloadHandlers){
                if(crawlState.isCanceled()){
                    return true;
                }
                if(handler.hasFailed()){
                    // restart resets the handler's flags and returns its retry thread, which is
                    // joined so handlers are retried one after another.
                    Thread th = handler.restart();
                    try {
                        th.join();
                        if(crawlState.isCanceled()){
                            return true;
                        }
                    }catch (InterruptedException e) {
                        //the stop() function was called
                        if(handler.stopped){
                            // The join is interrupted here. When the handler is not stopped, the
                            // loop goes on to the next handler without waiting for this one any
                            // longer.
                            return true;
                        }
                    }
                }
            }
            
            return false;
        }
        
        /**
         * Appends the converted error in parentheses only when an error exists. For example, "No
         * links found." with no error stays as it is.
         */
        private String buildFailMessage(String txt, Exception err){
            StringBuilder sb = new StringBuilder(txt);
            Exception reason = err;
            if(reason != null){
                sb.append(" (")
                    .append(LinkSearchUtils.toErrorMessage(reason))
                    .append(")");
            }
            return sb.toString();
        }

        private List<ResumableBatchDownloader> getDownloaders() {
            // Handlers are never removed, so the list covers every downloader this runner has
            // made.
            return downloadHandlers.stream().map((DownloadHandler handler) -> handler.downloader)
                .collect(Collectors.toList());
        }

        /**
         * Gets the callbacks of a single link search. It counts and routes found links and keeps
         * the first error and the completion error for the search loop to inspect.
         */
        private static class LinkFindListenerImpl implements LinkFindListener {
            
            private final BatchLinkSearchRunner owner;
            private String currentUrl;
            private boolean completed;
            private Exception completionError, failure;
            /**
             * Receives the runner's extractionMode value. When true, found links become rows in
             * the results table instead of being queued for download.
             */
            private final boolean extractLinksOnly;
            private final DownloadHandler downloadHandler;
            private final BatchLinkSearchOptions options;
            
            public LinkFindListenerImpl(BatchLinkSearchRunner owner, boolean extractLinksOnly, 
                    DownloadHandler downloadHandler,
                    BatchLinkSearchOptions options) {
                
                this.owner = owner;
                this.extractLinksOnly = extractLinksOnly;
                this.downloadHandler = downloadHandler;
                this.options = options;
            }

            private void addToTable(WebLink link){
                // The row is built with the handler's downloader and the current delay and
                // file-exists settings, but it is never dispatched.
                WFDownloadItem download = DownloadHandler.createItem(link, downloadHandler.downloader, options);
                TableView<WFDownloadItem> table = owner.ui.getSearchResultsTable();
                Platform.runLater(() -> {
                    table.getItems().add(download);
                });
            }
            
            private void enqueue(WebLink link){
                try {
                    // May block for a long time while the handler's bounded queue is full. An
                    // interrupt is logged and the search goes on.
                    downloadHandler.enqueue(link);
                } catch (InterruptedException e3) {
                    LOGGER.log(Level.SEVERE,  "link add to queue process interrupted", e3);
                }
            }
            
            @Override
            public void onLinkChecked(WebLink link) {
                
            }
            
            @Override
            public void onSearchStarted(String url) {
               // Resets the per-search state. failure is not reset, since each listener serves
               // only one link.
               currentUrl = url;
               completed = false;
               completionError = null;
               owner.showCurrentSearch(url);
            }

            @Override
            public void onLinkFound(WebLink link) {
                // Uses the runner-wide counter, so the "total found" label keeps adding up over
                // all links searched in the run.
                owner.ui.setTotalFound(owner.failedCount.incrementAndGet());
                if(extractLinksOnly){
                    addToTable(link);
                }else{
                    //this is a blocking op so it is capable of causing some 
                    //wait time for the link search process
                    enqueue(link);
                }
            }

            @Override
            public void onLinkText(String linkText) {
                //not needed here
            }

            @Override
            public void onError(Exception err) {
                // Only the first error is kept. buildFailMessage uses it when a search ends with
                // no results.
                if(failure == null){
                    failure = err;
                }
            }

            @Override
            public void onSearchCompleted(String url, boolean completed, Exception err) {
                // Expects completion for the same URL that onSearchStarted recorded, and throws
                // IllegalStateException on any other URL.
                if(!currentUrl.equals(url)){
                    throw new IllegalStateException("Expected link search url: " + currentUrl 
                            + " but got completion notification for: " + url 
                            + ". This indicates this listener is being used for more than one "
                            + "link search. Please use it for only one search.");
                }
                
                this.completed = completed;
                this.completionError = err;
            }

            private boolean isCompleted() {
                return completed;
            }

            private Exception getFailure() {
                return failure;
            }

            private Exception getCompletionError() {
                return completionError;
            }
        }
    }
    
    /**
     * Pipeline for one downloader. Found links wait in a bounded queue. One runner thread moves
     * each into the downloads queue and starts it on its own thread once a shared slot is free.
     * Failures gather in a set that restart re-runs. start and restart may be called again on the
     * same handler.
     */
    private static class DownloadHandler {
        
        /**
         * Capacity 30: when it is full, enqueue keeps the search thread waiting in one-second
         * steps, so fetching cannot run far ahead of downloading.
         */
        private final BlockingQueue<WFDownloadItem> foundLinksQueue;
        /**
         * Holds items from dispatch until their download finishes. At the end anything left is
         * moved into the failed set.
         */
        private final BlockingQueue<WFDownloadItem> downloadsQueue;
        private final ConcurrencyController concurrencyController;
        /**
         * Changed only through the synchronized add, remove and stop methods. waitForActive polls
         * it until it is empty.
         */
        private final List<WFDownloadItem> currentDownloads;
        /**
         * A set, so an item recorded as failed on two paths, such as an interrupt and a later
         * drain, is kept only once.
         */
        private final Set<WFDownloadItem> failedDownloads;
        private final ResumableBatchDownloader downloader;
        private final String saveFolder;
        /**
         * Volatile, because stop, closeInput and the runner threads read and write them from
         * different threads.
         */
        private volatile boolean stopped = false, inputClosed = false;
        private Thread runnerThread, failedRunnerThread;
        
        private final BatchLinkSearchBox ui;
        private final BatchLinkSearchRunner parent;
        private final BatchLinkSearchOptions options;

         
        public DownloadHandler(BatchLinkSearchRunner parent, String saveFolder,
                BatchLinkSearchOptions opt, 
                ResumableBatchDownloader down, 
                ConcurrencyController concurrencyController) {
            
            this.parent = parent;
            this.ui = this.parent.ui;
            this.saveFolder = saveFolder;
            this.options = opt;
            
            foundLinksQueue = new ArrayBlockingQueue<>(30);
            downloadsQueue = new ArrayBlockingQueue<>(30);
            this.concurrencyController = concurrencyController;
            currentDownloads = new ArrayList<>();
            failedDownloads = new CopyOnWriteArraySet<>();
            
            this.downloader = down;
            // The handler's options are applied to the given downloader at construction, so every
            // item it creates inherits them.
            downloader.setFileExistsAction(this.options.getFileExistsAction());
            downloader.setFolderSaveOption(this.options.getFolderSaveOption());
            downloader.setAllowedNumOfConcurrentDownloads(this.options.getAllowedNumOfConcurrentDownloads());
        }
        
        private String debugState(){
            StringBuilder sb = new StringBuilder();
            sb.append("DH State:")
                .append("\nFound links queue:").append(foundLinksQueue)
                .append("\nDownloads queue:").append(downloadsQueue)
                .append("\nCurrent downloads list:").append(currentDownloads)
                .append("\nFailed downloads list:").append(failedDownloads);
            
            return sb.toString();
        }
        
        private void resetFlags(){
            // start and restart reuse the handler, so a stop or close from an earlier run must not
            // end the new runner at once.
            stopped = false;
            inputClosed = false;
        }
        
        private void start(){
            //reset local flags 
            resetFlags();
            
            runnerThread = new Thread(queueRunnable());
            runnerThread.start();
        }
        
        private Thread restart(){
            //reset local flags 
            resetFlags();
            
            // Overwrites the runner's shared failedCount, the same counter onLinkFound increments,
            // with this handler's number of failed items.
            parent.failedCount.set(failedDownloads.size());
            for(WFDownloadItem failed : failedDownloads){
                // Options may have changed since the items were made, so delay (seconds × 1000,
                // for example 2 → 2000 ms) and file-exists action are set again before retrying.
                failed.getDownloadItem().getFileDownloader()
                    .setDelay(options.getDownloadDelay() * 1000);
                failed.getDownloadItem().getFileDownloader()
                    .setFileExistsAction(options.getFileExistsAction());
            }
            
            failedRunnerThread = new Thread(retryRunnable());
            failedRunnerThread.start();
            return failedRunnerThread;
        }
        
        private void stop(){
            // The flag is set before the interrupts, so threads woken from take, put or acquire
            // see it and leave their loops. Active downloads are stopped last.
            stopped = true;
            if(runnerThread != null){
                runnerThread.interrupt();
            }
            
            if(failedRunnerThread != null){
                failedRunnerThread.interrupt();
            }
            
            stopActive();
        }
        
        private void closeInput(){
            inputClosed = true;
            //notify the download runner that the queue could be empty.
            if(foundLinksQueue.isEmpty() && runnerThread != null){
                // Interrupts only when the queue is empty, to wake a runner blocked in take. If
                // items remain, the loop condition lets the runner exit after handling them.
                runnerThread.interrupt();
            }
        }
        
        /**
         * Synchronized, so items are created on this downloader one at a time.
         */
        private synchronized ResumableBatchDownloader.DownloadItem resolve(WebLink link){
            return downloader.createEntry(link);
        }
        
        private void enqueue(WebLink link) throws InterruptedException{
            CrawlState crawlState = parent.crawlState;
            WFDownloadItem wf = newItem(link);
            boolean offered = false;
            if(!crawlState.isCanceled()){
                while(!offered){
                    // A one-second offer timeout lets the loop check for cancellation while the
                    // queue stays full. On cancel the item goes to the failed set instead.
                    offered = foundLinksQueue.offer(wf, 1, TimeUnit.SECONDS);

                    if(crawlState.isCanceled()){
                        failedDownloads.add(wf);
                        break;
                    }
                }
                
                if(offered){
                    LOGGER.log(Level.INFO, "added {0} into download queue", link);
                }
            }else{//not even started
                // When the crawl is already cancelled, the link is recorded as failed without
                // being queued.
                failedDownloads.add(wf);
            }
        }
        
        private WFDownloadItem newItem(WebLink link){
            ResumableBatchDownloader.DownloadItem pof = resolve(link);
            pof.getFileDownloader().setDelay(options.getDownloadDelay() * 1000);
            pof.getFileDownloader().setFileExistsAction(options.getFileExistsAction());
            WFDownloadItem wf = new WFDownloadItem(pof);
            return wf;
        }
        
        /**
         * Static counterpart of newItem for callers that have a downloader but no handler context.
         * It is not synchronized through resolve.
         */
        private static WFDownloadItem createItem(WebLink link, ResumableBatchDownloader dl, BatchLinkSearchOptions options){
            //create one item
            ResumableBatchDownloader.DownloadItem pof = dl.createEntry(link);
            pof.getFileDownloader().setDelay(options.getDownloadDelay() * 1000);
            pof.getFileDownloader().setFileExistsAction(options.getFileExistsAction());
            WFDownloadItem wf = new WFDownloadItem(pof);
            return wf;
        }
        
        private void dispatch(WFDownloadItem download) throws InterruptedException{
            startDownload(download);
        }
        
        private void startDownload(WFDownloadItem download) throws InterruptedException{
            //wait for an available download slot
            try{
                // Blocks until the shared semaphore grants a slot, so at most the configured
                // number of downloads run across all handlers.
                concurrencyController.acquire();
            }catch(InterruptedException e2){
                // The interrupt sent by closeInput must not drop an item already taken. In that
                // case the slot is requested again. A stop rethrows, and queueRunnable marks the
                // item as failed.
                if(inputClosed && !stopped){
                    concurrencyController.acquire();
                }else {
                    throw e2;
                }
            }
            
            // Marked active before its thread starts, so waitForActive cannot see an empty list
            // while this download is about to begin.
            addActive(download);
            //add to the UI download table and keep track of the item being a currently downloading item
            Platform.runLater(() -> ui.getDownloadsTable().getItems().add(download));

            Runnable r = () -> {
                try{
                    // Blocks this per-download thread until the download ends. The slot is
                    // released in finally even if download throws.
                    DownloadResult result = download.getDownloadItem().download();
                    removeActive(download);
                    Platform.runLater(() -> ui.getDownloadsTable().getItems().remove(download));
                    downloadsQueue.remove(download);
                    
                    // Failures are recorded even after a stop. Only the UI report below is skipped
                    // when the handler is stopped.
                    if(!result.isSuccessful()){
                        //keep failed downloads so a retry reruns only them
                        failedDownloads.add(download);
                    }
                    
                    if(!stopped){
                        parent.onDownloadResult(download, result);
                    }
                }finally{
                    concurrencyController.release();
                }
            };
            Thread th = new Thread(r);
            th.start();
        }
        
        private void downloadNow(WFDownloadItem download) throws InterruptedException{
            // Listener-based variant: the slot taken here is given back in the listener's
            // onFinished instead of in a finally block.
            concurrencyController.acquire();
            attachDownloadListener(download);
            download.getDownloadItem().start();
        }
        
        private void attachDownloadListener(WFDownloadItem down){
            FileDownloader.Listener listener = new FileDownloader.Listener() {
                @Override
                public void onStarted() {
                    try {
                        addActive(down);
                        //add to the UI download table and keep track of the item being a currently downloading item
                        Platform.runLater(() -> ui.getDownloadsTable().getItems().add(down));
                    }catch (Exception e1) {
                        LOGGER.log(Level.SEVERE, "semaphore acquire interrupted for " + down
                            .getDownloadLink(), e1);
                    }
                } 
                
                @Override
                public void onConnected() {}
                
                @Override
                public void onDownloadSize(long size) {}
                
                @Override
                public void onStatus(String message) {}
                

                @Override
                public void onResponse(int status, String message, String detail) {}


                @Override
                public void onProgress(long downloaded, long total) {}
                

                @Override
                public void onEstimatedSize(long estimatedFileSize) {}
                

                @Override
                public void onPaused() {}
                
                @Override
                public void onResumed() {}

                @Override
                public void onFinished(DownloadResult result) {
                    removeActive(down);
                    Platform.runLater(() -> ui.getDownloadsTable().getItems().remove(down));
                    downloadsQueue.remove(down);
                    // Returns the slot taken in downloadNow. The failure bookkeeping after it
                    // follows the same order as in startDownload.
                    concurrencyController.release();

                    if(!result.isSuccessful()){
                        //keep failed downloads so a retry reruns only them
                        failedDownloads.add(down);
                    }
                    if(!stopped){
                        parent.onDownloadResult(down, result);
                    }
                }

                @Override
                public void onEvent(String work, Object arg) {}

            };

            down.getDownloadItem().addListener(listener);
        }
        
        private synchronized void addActive(WFDownloadItem downloadItem){
            currentDownloads.add(downloadItem);
        }
        
        private synchronized void removeActive(WFDownloadItem downloadItem){
            currentDownloads.remove(downloadItem);
        }
        
        private synchronized void stopActive(){
            // Synchronized with add and remove, so the list is not changed while each active item
            // is stopped.
            for (WFDownloadItem active : currentDownloads) {
                active.stop();
            }
        }
        
        private Runnable queueRunnable(){
            //moves found items into the downloads queue and dispatches them for download
            return () -> {
                // The loop continues until a stop, or until input is closed and the queue is
                // empty. For example, with input closed and 2 items queued it keeps going; with 0
                // it exits.
                try{
                    //while not told to stop and there are pending entries
                    while(!stopped && !(inputClosed && foundLinksQueue.isEmpty())){
                        WFDownloadItem toDown = null;
                        try{
                            // take blocks on an empty queue until an item arrives or closeInput or
                            // stop interrupts it.
                            toDown = foundLinksQueue.take();
                            downloadsQueue.put(toDown);
                            dispatch(toDown);
                        } catch (InterruptedException e) {
                            //interrupted
                            LOGGER.log(Level.INFO, "Interrupted download runner");
                            if (toDown != null) {
                                failedDownloads.add(toDown);
                            }
                        }
                    }
                    
                    waitForActive();
                    
                }finally{
                    // Runs on every exit, so items queued but never downloaded end up in the
                    // failed set for a retry.
                    drain(downloadsQueue, failedDownloads);
                    drain(foundLinksQueue, failedDownloads);
                }
            };
        }
        
        private Runnable retryRunnable(){
            //dispatches the previously failed downloads once more
            return () -> {
                // The set is copied into a local queue and cleared, so failures from this pass
                // collect fresh while the old ones are worked through.
                if(failedDownloads.isEmpty()){
                    return;
                }
                Queue<WFDownloadItem> que = new ArrayDeque<>(failedDownloads);
                failedDownloads.clear();
                try{
                    //while not told to stop and there are pending entries
                    while(que.peek() != null && !stopped){
                        // Stops taking items once the handler is stopped. Whatever is left in the
                        // local queue is moved back to the failed set in finally.
                        try{
                            WFDownloadItem toDown = que.poll();
                            downloadsQueue.put(toDown);
                            dispatch(toDown);
                        } catch (InterruptedException e) {
                            //interrupted
                            LOGGER.log(Level.SEVERE, "Interrupted failed downloads runner", e);
                        }
                    }
                    waitForActive();
                }finally{
                    //remaining queue is drained and added as failed
                    drain(que, failedDownloads);
                    // Both the unstarted retries and anything still in the downloads queue return
                    // to the failed set.
                    drain(downloadsQueue, failedDownloads);
                }
            };
        }
        
        private <T> void drain(Queue<T> src, Collection<T> list){
            // Moves every element over in order and leaves the source empty.
            while(src.peek() != null){
                list.add(src.poll());
            }
        }
        
        private void waitForActive(){
            // Checks once a second. An interrupt ends the wait even if downloads are still active.
            while(!currentDownloads.isEmpty()){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    LOGGER.log(Level.SEVERE, "Interruted waiting for downloads to complete", e1);
                    break;
                }
            }
        }
        
        private void joinRunner() throws InterruptedException{
            // Joins only the main runner thread, not a retry thread started by restart.
            if(runnerThread != null){
                runnerThread.join();
            }
        }

        private void applyOptions() {
            // Only the file-exists and folder options are pushed to the downloader. Concurrency is
            // handled by the controller, and delays are set on each item when it is created.
            FileExistsAction existsAction = options.getFileExistsAction();
            ResumableBatchDownloader.FolderSaveOption saveOption = options.getFolderSaveOption();
            
            downloader.setFileExistsAction(existsAction);
            downloader.setFolderSaveOption(saveOption); 
        }

        private boolean hasFailed() {
            return !failedDownloads.isEmpty();
        }
    }
    
    /**
     * Error handler that rewrites a link's address for a few known URL shapes. Both methods return
     * true only after changing the address, and onRetryableError always returns false.
     */
    private static class SimpleHttpErrorHandler 
            implements ResumableBatchDownloader.HttpErrorHandler
    {

        @Override
        public boolean onHttpError(int code, ResumableBatchDownloader.DownloadItem item, FileDownloader down) {
            // Passes the FileDownloader's link, so a rewrite changes the address that downloader
            // uses.
            return rewriteAddress(down.getDownloadLink(), code);
        }

        @Override
        public boolean onRetryableError(WebLink link, ResumableBatchDownloader.DownloadItem item, 
                int httpStatus, String reason, String responseMessage, 
                long retryAfterSeconds, long exponentialBackOffSeconds) 
        {
            return false;
        }
        
        private boolean rewriteAddress(WebLink link, int statusCode) {
            String currentUrl = link.getAddress();

            if (statusCode == 403 && currentUrl.contains("://i.pinimg.com/originals/")) {
                // On a 403 for a path with /originals/, .jpg is first swapped for .png. A further
                // 403 on .png switches to .jpg under /750x/, and after that the branch returns
                // false.
                if (currentUrl.endsWith(".jpg")) {
                    //retry as png
                    link.setAddress(currentUrl.replace(".jpg", ".png"));
                    return true;
                } else if (currentUrl.endsWith(".png")) {
                    link.setAddress(currentUrl.replace(".png", ".jpg")
                            .replace("/originals/", "/750x/"));
                    return true;
                }
            } else if (statusCode == 403 
                    && FileWriteChecker.containsAll(false, currentUrl, new String[]{"/iht/720p/", ".mp4"})) {
                // The 720p .mp4 rules form a chain: a 403 on /iht/720p/ moves to /mc/720p/, and a
                // later 403 there moves to the /iht/hls/ form below.
                link.setAddress(currentUrl.replace("/iht/720p/", "/mc/720p/"));
                return true;
            } else if (statusCode == 403 
                    && FileWriteChecker.containsAll(false, currentUrl, new String[]{"/mc/720p/", ".mp4"})) {
                link.setAddress(currentUrl.replace("/mc/720p/", "/iht/hls/")
                        .replace(".mp4", "_720w.cmfv"));
                //save the file with an .mp4 extension
                link.putProperty("FileExtensionHandleMethod", "customExt");
                // The address now ends in _720w.cmfv, so these properties ask for the file to be
                // saved with an .mp4 extension.
                link.putProperty("CustomFileExtension", ".mp4");
                return true;
            }
            if (statusCode == 404
                    && currentUrl.matches("https://m\\d{1,2}\\.[^/]+/\\d{1,4}/\\w{8,}/\\d+\\.(jpg|png|webp)")) {
                //try the other image extensions in turn
                if (currentUrl.endsWith(".jpg")) {
                    // On a 404, the first regex matches hosts named m plus one or two digits. It
                    // tries .jpg, then .webp, then .png, and a .png address gets no further
                    // rewrite.
                    link.setAddress(currentUrl.replace(".jpg", ".webp"));
                    return true;
                } else if (currentUrl.endsWith(".webp")) {
                    link.setAddress(currentUrl.replace(".webp", ".png"));
                    return true;
                }
            }
            
            if (statusCode == 403
                    && currentUrl.matches("https://n\\d{1}\\.[^/]+/data/\\w{2}/\\w{2}/\\w{30,}(\\.\\w+)?")) {
                //step down to the next lower numbered server
                if(currentUrl.contains("://n4.")){
                    // On a 403, the second regex matches hosts named n plus one digit. It steps
                    // down n4 → n3 → n2 → n1. n1, or a number above 4, falls through to false.
                    link.setAddress(currentUrl.replace("://n4.", "://n3."));
                    return true;
                }else if(currentUrl.contains("://n3.")){
                    link.setAddress(currentUrl.replace("://n3.", "://n2."));
                    return true;
                }else if(currentUrl.contains("://n2.")){
                    link.setAddress(currentUrl.replace("://n2.", "://n1."));
                    return true;
                }
                
            }

            return false;
        }
    }
    
    /**
     * Wraps a fair semaphore whose permit count follows the configured number of concurrent
     * downloads. Each download acquires one permit and releases it when done.
     */
    private static class ConcurrencyController {
        
        // Wraps the concurrency operations of the procedure.
        private final Semaphore semaphore;
        /**
         * Volatile and read through a synchronized getter. It holds the target level, which can be
         * ahead of the permits actually free while a decrease is still being drawn back.
         */
        private volatile int numConcurrent;
        
        private ConcurrencyController(int numConcurrency) {
            //every download needs a permit, so start with no permits
            //and let setConcurrency release them
            this.semaphore = new Semaphore(0, true);
            // The semaphore starts with zero permits, and setConcurrency releases the first batch.
            // For example 5 gives 5 permits.
            setConcurrency(numConcurrency);
        }
        
        private void acquire() throws InterruptedException{
            semaphore.acquire();
        }
        
        private void acquire(int permits) throws InterruptedException{
            semaphore.acquire(permits);
        }
        
        private void release(){
            semaphore.release();
        }
        
        private void release(int permits){
            semaphore.release(permits);
        }

        private synchronized int getNumConcurrent() {
            return numConcurrent;
        }
        
        private synchronized void setConcurrency(int numConcurrent) {
            // Values below 1 are ignored and the old level is kept. Values above 20 are capped at
            // 20.
            if(numConcurrent < 1){
                return;
            }
            //cap it at 20
            if(numConcurrent > 20){
                numConcurrent = 20;
            }
            
            //if the change is an increase, release new available permits
            //if the change is a decrease, draw the difference back
            int dif = numConcurrent - this.numConcurrent;
            // The target is recorded at once. For example going from 5 to 8 releases 3 permits
            // straight away.
            this.numConcurrent+= dif;
            if(dif != 0){
                if(dif > 0){
                    semaphore.release(dif);
                }else{//reduce concurrency level
                    // A decrease, for example 8 to 3, takes back 5 permits on a separate thread so
                    // the caller, often the JavaFX thread, never blocks. That thread waits in the
                    // fair semaphore's FIFO queue until running downloads return enough permits.
                    Runnable r = () -> {
                        try {
                            semaphore.acquire(dif * -1);//recycle the difference
                        }catch (InterruptedException e2) {
                            LOGGER.log(Level.SEVERE, "download semaphore aquire interrupted", e2);
                        }
                    };
                    new Thread(r).start();
                }
            }
        }
    }
    
}

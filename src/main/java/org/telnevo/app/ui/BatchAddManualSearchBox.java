/*
 * Runs a link search for an address on a background SearchTask, lists the distinct links it
 * returns in a filterable, sortable table, and then looks up each link's content type and size on
 * a small thread pool. The task's running, succeeded, cancelled and failed handlers switch the
 * controls, and each one first checks that its task is still currentSearchTask, so events from a
 * replaced or handed-over task do nothing. Confirming either stores the table's rows in a
 * BatchSettings with generated names or, when the target is fixed and the search is still running,
 * hands the task to the edited item so it can finish later. Subclasses supply createSearchTask and
 * may override the search, state and target hooks.
 */
package org.telnevo.app.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.stage.StageStyle;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.BatchItem;
import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.objects.LinkFindResult;
import org.telnevo.app.objects.NameSettings;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.ui.manualsearch.LinkItem;
import org.telnevo.app.ui.manualsearch.SearchTask;
import org.telnevo.app.ui.misc.FileSizeCell;
import org.telnevo.app.ui.misc.LinkSearchUtils;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.ui.misc.WebBrowserDialogBox;
import org.telnevo.app.utils.CacheStore;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.NameGenerator;
import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandler;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.utils.Cache;
import org.telnevo.lib.utils.CachePolicy;
import org.telnevo.lib.utils.HttpRequestMethod;
import org.telnevo.lib.utils.cache.BoundedCache;

public abstract class BatchAddManualSearchBox extends BatchAddManualSearchBoxBase{

    private static final Logger LOGGER = Logger.getLogger(BatchAddForHyperlinksBox.class.getName());

    /**
     * Source list behind the table's filtered and sorted views; rows are added and removed here,
     * never through the table's own items.
     */
    protected final ObservableList<LinkItem> linkItems = FXCollections.observableArrayList();
    /**
     * Keyed by link address and bounded to 5000 entries; accessed only through the synchronized
     * helpers below because size-fetch pool threads write to it while the FX thread clears it.
     */
    protected final Cache<String, LinkInfo> linkCache = new BoundedCache<String, LinkInfo>(new CacheStore<String, LinkInfo>(), 5000, CachePolicy.DEFAULT);
    /**
     * The task whose events the dialog reacts to; null when no search is active, after one ends,
     * or after it has been taken over.
     */
    protected SearchTask currentSearchTask;
    
    protected final CheckBox javaScriptCheckBox = new CheckBox("Enable JavaScript");
    
    /**
     * JavaScript checkbox state recorded at reset and after each successful search; if it differs
     * when the next search starts, all search caches are cleared first.
     */
    private boolean lastJavaScriptEnabled;

    protected CustomNameBox customNameBox = new CustomNameBox();

    /**
     * Replaced with a fresh NameSettings on every reset; edited by the custom-name box and applied
     * to the links on save.
     */
    protected NameSettings batchSettings;

    protected WebBrowserDialogBox webBrowserDialog;
    protected ContextMenu contextMenu;

    public BatchAddManualSearchBox() {
        initLayout();
    }

    protected String getJsHint() {
        return "Sometimes javascript needs to be enabled to get the links you are looking for. Note that this will make the link search process take significantly more time and use a lot more internet data.";
    }

    /**
     * The filter rebuilds the FilteredList predicate on each change, and the SortedList comparator
     * is bound to the table so header sorting acts on the filtered rows.
     */
    private void initLayout() {
        initStyle(StageStyle.DECORATED);

        setResizable(true);

        regexToggle.setGraphic(new ImageView(WFUIConstants.FAVORITE_ICON));

        searchButton.setGraphic(new ImageView(WFUIConstants.SEARCH_ICON));
        searchButton.setContentDisplay(ContentDisplay.TOP);
        stopButton.setGraphic(new ImageView(WFUIConstants.STOP_ICON));
        stopButton.setContentDisplay(ContentDisplay.TOP);

        setTooltips();

        setupColumns(linkTable);

        contextMenu = createContextMenu(linkTable);

        FxUtils.addCopyAction(statusLabel, WFUIConstants.COPY_ICON);

        FilteredList<LinkItem> filteredList = new FilteredList<>(linkItems, p -> true);
        // A new predicate is set on each text change so that every item is tested again; null or
        // empty text shows all rows.
        filterField.textProperty().addListener((observable, oldValue, searchFilter) -> filteredList.setPredicate(item -> {
            if (searchFilter == null || searchFilter.isEmpty()) return true;
            return matchesFilter(item, searchFilter);
        }));

        SortedList<LinkItem> sortedList = new SortedList<>(filteredList);
        sortedList.comparatorProperty().bind(linkTable.comparatorProperty());
        linkTable.setItems(sortedList);

        // Counts visible rows only, e.g. 10 links with a filter matching 3 shows "Items left: 3".
        itemCountLabel.textProperty().bind(Bindings.size(sortedList).asString("Items left: %s"));

        String plainPrompt = "type here to filter result";
        String regexPrompt = plainPrompt + " (REGEX ON)";

        regexToggle.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if(newValue)
                filterField.setPromptText(regexPrompt);
            else
                filterField.setPromptText(plainPrompt);

            // Switching regex mode leaves the text unchanged, so the predicate is set again to
            // force every row to be tested in the new mode.
            String currentFilter = filterField.getText();
            filteredList.setPredicate(item -> currentFilter == null || currentFilter.isEmpty() || matchesFilter(item, currentFilter));
        });
    }

    private void setTooltips() {
        javaScriptCheckBox.setTooltip(new Tooltip(getJsHint()));
        clearCacheButton.setTooltip(new Tooltip("Clear cached links and docs so that next search will be fresh"));

        browseButton.setTooltip(new Tooltip("Click to choose save folder location"));
        customNamesButton.setTooltip(new Tooltip("Generate custom filenames for resulting links"));

        regexToggle.setTooltip(new Tooltip("Select this to put filter search in regular expression mode"));
        
        removeLinksButton.setTooltip(new Tooltip("Remove selected links from table"));
    }

    /**
     * b is true while a search runs: inputs are locked, Stop is enabled in place of Search, and
     * the two buttons swap places in searchStack. Confirm is only locked when the target is not
     * fixed, which leaves it usable during a search so a takeover can be offered.
     */
    private void setControlsDisabled(boolean b) {
        filterBar.setDisable(b);
        addressLabel.setDisable(b);
        addressField.setDisable(b);

        folderLabel.setDisable(b);
        folderField.setDisable(b);
        browseButton.setDisable(b);
        searchButton.setDisable(b);
        stopButton.setDisable(!b);
        
        if(b)
            FxUtils.bringToFront(stopButton, searchStack);
        else
            FxUtils.bringToFront(searchButton, searchStack);

        if(!isTargetFixed())
            confirmButton.setDisable(b);

        onSearchStateChanged(b);
    }

    protected Button createLoginButton() {
        Button loginButton = new Button("User Login");

        // Opens the built-in browser with this dialog as owner, then clears the app's internal
        // cache through lockApp.
        loginButton.setOnAction(event -> {
            getWebBrowser().showDialog(this,"TelneVo App web browser", null);
            lockApp();
        });

        loginButton.setTooltip(new Tooltip("Login for password protected sites via inbuilt browser. (Temporary solution)"));

        return loginButton;
    }

    protected WebBrowserDialogBox getWebBrowser() {
        // Created on first use and reused afterwards.
        if (webBrowserDialog == null) webBrowserDialog = new WebBrowserDialogBox();
        return webBrowserDialog;
    }

    /**
     * Regex mode uses find, so a partial match is enough: "\.zip" matches ".../a.zip?x=1". Plain
     * mode is a case-insensitive substring test, so "PDF" matches ".../file.pdf".
     */
    private boolean matchesFilter(LinkItem item, String searchFilter) {
        // The style is cleared for each item tested, so a valid pattern removes the red left by an
        // invalid one.
        filterField.setStyle("");

        if (regexToggle.isSelected()) {
            try {
                // Compiled again for each item on each evaluation; an invalid pattern turns the
                // text red and hides every row.
                Pattern pattern = Pattern.compile(searchFilter);
                Matcher matcher = pattern.matcher(item.getAddress());
                return matcher.find();
            } catch (Exception e) {
                filterField.setStyle("-fx-text-inner-color: red;");
                return false;
            }
        } else {
            final String lowerCaseFilter = searchFilter.toLowerCase();

            WebLink webLink = item.getWebLink();

            String address = webLink.getAddress();

            return address.toLowerCase().contains(lowerCaseFilter);
        }
    }

    /**
     * Index, URL, type and size columns; the size column uses FileSizeCell to render byte counts,
     * and multiple selection lets several rows be removed at once.
     */
    private void setupColumns(TableView<LinkItem> table) {
        List<TableColumn<LinkItem, ?>> columns = new ArrayList<>();

        final TableColumn<LinkItem, Integer> idColumn = FxUtils.createIndexColumn(table, "#");
        idColumn.setMinWidth(30);
        idColumn.setPrefWidth(40.0);
        columns.add(idColumn);

        final TableColumn<LinkItem, String> addressColumn = FxUtils.createPropertyColumn("URL", "address");
        addressColumn.setMinWidth(380.0);
        addressColumn.setPrefWidth(630.0);
        addressColumn.setMaxWidth(Integer.MAX_VALUE);
        columns.add(addressColumn);

        final TableColumn<LinkItem, String> contentTypeColumn = FxUtils.createPropertyColumn("Type", "contentType");
        columns.add(contentTypeColumn);

        final TableColumn<LinkItem, Long> sizeColumn = FxUtils.createPropertyColumn("Size", "size");
        sizeColumn.setCellFactory(tableColumn -> new FileSizeCell());
        columns.add(sizeColumn);

        table.getColumns().setAll(columns);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    private void removeSelectedLinks() {
        ObservableList<LinkItem> selectedItems = linkTable.getSelectionModel().getSelectedItems();
        // Copied because removing rows from linkItems changes the live selection list.
        List<LinkItem> toBeRemoved = new ArrayList<>(selectedItems);

        // A lone null entry in the selection is treated the same as no selection.
        if(toBeRemoved.isEmpty() || toBeRemoved.get(0) == null) {
            getMessageBox().showMessage("No web links selected", "To remove web links from the table, first select the row corresponding to the link you want to remove from the table");
        } else {
            linkItems.removeAll(toBeRemoved);
            linkTable.getSelectionModel().clearSelection();
        }
    }

    /**
     * Runs every time the dialog is prepared for showing. It empties caches, rows and fields and
     * records the JavaScript state, so the first search after it does not clear the caches again.
     */
    protected void reset() {
        linkCache.clear();
        linkItems.clear();

        filterField.setText(null);

        folderField.setText(null);

        statusLabel.setText(null);

        progressBar.setProgress(0);

        javaScriptCheckBox.setSelected(false);

        lastJavaScriptEnabled = javaScriptCheckBox.isSelected();

        setControlsDisabled(false);

        addressField.requestFocus();

        batchSettings = new NameSettings();
    }

    /**
     * Resets the current custom handler, if one is registered, only when reload is true.
     */
    protected static final void clearBrowserSession(boolean reload) {
        if(reload) {
            CustomHandler customHandler = CustomHandlerRegistry.getInstance().getCurrentHandler();
            if (customHandler != null)
                customHandler.reset();
        }
    }

    /**
     * Order: validate the address, the subclass gate, the pre-search hook, the cache check, and
     * then the task starts on a new thread. The task's handlers update the UI.
     */
    protected void startSearch() {
        if(!validateFields(addressField, addressLabel))
            return;

        if (!canStartSearch()) return;

        onBeforeSearch();

        final String address = addressField.getText();

        // Example: the last recorded state was off and the box is now ticked, so app cache, link
        // cache and cookies are cleared and results from a search without JavaScript are not
        // reused.
        resetCacheIfJsToggled();

        SearchTask task = createAndBindSearchTask(address);
        new Thread(task).start();
    }

    private void resetCacheIfJsToggled() {
        if (lastJavaScriptEnabled != javaScriptCheckBox.isSelected()) {
            clearSearchCache();
        }
    }

    protected abstract SearchTask createSearchTask(String address);

    private SearchTask createAndBindSearchTask(String address) {
        // Stored as current before the thread starts, so each handler can tell whether its task is
        // still the active one.
        SearchTask task = createSearchTask(address);

        currentSearchTask = task;

        // The table is emptied when the task starts running, so during a search the table stays
        // empty.
        task.setOnRunning(event -> {
            setControlsDisabled(true);
            statusLabel.setText("Link search in progress");
            progressBar.setProgress(-1);
            linkItems.clear();
        });

        task.setOnSucceeded(event -> {
            // Uses the same monitor as the takeover check in btnConfirmPressed, so a task's result
            // is routed by a paused state that cannot change halfway through.
            synchronized (this) {
                if(task == currentSearchTask && !task.isPaused()) {
                    try {
                        List<WebLink> links = task.get();
                        linkItems.clear();

                        filterField.setText("");
                        // distinct drops repeated links according to WebLink equality.
                        links
                                .stream()
                                .distinct()
                                .forEach(link -> linkItems.add(new LinkItem(link)));
                        statusLabel.setText(linkItems.size() + " links found");
                        // Size lookups begin only after the table holds the new rows.
                        fetchLinkSizes(task);
                    } catch (InterruptedException | ExecutionException e) {
                        LOGGER.log(Level.SEVERE, "Error in succeeded search", e);
                    } finally {
                        // Runs even when get throws, so the controls are always unlocked; the
                        // JavaScript state is recorded here and not on cancel or failure.
                        currentSearchTask = null;
                        progressBar.setProgress(1);
                        setControlsDisabled(false);
                        lastJavaScriptEnabled = javaScriptCheckBox.isSelected();
                    }
                } else if(task.isPaused()) {
                    // the search was taken over, so hand the results to its callback
                    try {
                        // After a takeover currentSearchTask is null and the task is paused, so
                        // its links go to the callback instead of the table.
                        List<WebLink> links = task.get();

                        task.getCallback().onLinksFound(links);
                    } catch (InterruptedException | ExecutionException e) {
                        LOGGER.log(Level.SEVERE, "Error in link values", e);
                    }
                }
            }
        });

        task.setOnCancelled(event -> {
            if (task == currentSearchTask) {
                statusLabel.setText("The link search was canceled by you.");
                currentSearchTask = null;

                progressBar.setProgress(1);
                setControlsDisabled(false);
            }
        });

        // A null exception gives a generic message, an Exception is converted by LinkSearchUtils,
        // and any other Throwable includes its own message.
        task.setOnFailed(event -> {
            if (task == currentSearchTask) {
                final Throwable e = task.getException();
                final String text;
                if (e == null) {
                    text = "The link search failed. Please try again.";
                } else {
                    LOGGER.log(Level.SEVERE, "Error in link search", e);
                    if (e instanceof Exception) {
                        Exception ex = (Exception) e;
                        text = LinkSearchUtils.toErrorMessage(ex);
                    } else {
                        text = "The link search failed due to unexpected cause. Reason: " + e.getMessage();
                    }
                }
                statusLabel.setText(text);
                currentSearchTask = null;

                progressBar.setProgress(1);
                setControlsDisabled(false);
            }
        });

        return task;
    }

    /**
     * Works on a copy so that changing the request method does not touch the row's link. The copy
     * is first sent as HEAD; a code of 400 or more retries it as GET. Only a 200 result is cached
     * and shown, e.g. HEAD gives 405, GET gives 200, and the size appears. IOException is logged
     * and the row stays blank.
     */
    private Runnable createSizeFetchTask(LinkItem item) {
        return () -> {
            WebLink webLink = item.getWebLink();

            try {
                WebLink interceptedCopy = webLink.copy();

                interceptedCopy.setRequestMethod(HttpRequestMethod.HEAD);

                // Looked up by the copy's address, while cacheLinkInfo below stores under the
                // original link's address.
                LinkInfo linkInfo = getCachedLinkInfo(interceptedCopy);

                if (linkInfo == null) {
                    linkInfo = interceptedCopy.getLinkInfo();
                }

                if (linkInfo != null) {
                    int responseInfo = linkInfo.getResponseCode();

                    if (responseInfo >= 400) {
                        LOGGER.log(Level.INFO, "HEAD request failed for {0}. Retrying with GET.", interceptedCopy);
                        interceptedCopy.setRequestMethod(HttpRequestMethod.GET);
                        // The retry depends on refresh re-reading the response after the copy's
                        // method was changed to GET.
                        linkInfo.refresh();
                        responseInfo = linkInfo.getResponseCode();
                    }

                    if (responseInfo == 200) {
                        long nonStandardPropertyLinkSize = linkInfo.getContentLength();

                        // Only a positive length is recorded for the download item; the row still
                        // receives the raw content length.
                        if (nonStandardPropertyLinkSize > 0) {
                            WFDownloadItem.putNonStandardPropertyLinkSize(webLink,nonStandardPropertyLinkSize);
                        }

                        cacheLinkInfo(webLink, linkInfo);

                        String contentType = linkInfo.getContentType();
                        long contentLength = linkInfo.getContentLength();

                        // This runs on a pool thread, so the row's properties are set on the FX
                        // thread.
                        Platform.runLater(() -> {
                            item.setContentType(contentType);
                            item.setSize(contentLength);
                        });
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to obtain size info for " + webLink, e);
            }
        };
    }

    /**
     * Synchronized because pool threads call it while the FX thread may be clearing the cache.
     */
    protected synchronized void cacheLinkInfo(WebLink webLink, LinkInfo info) {
        linkCache.put(webLink.getAddress(), info);
    }

    protected synchronized LinkInfo getCachedLinkInfo(WebLink webLink) {
        return linkCache.get(webLink.getAddress());
    }

    protected synchronized void clearLinkCache() {
        linkCache.clear();
    }

    /**
     * Turns the validation exception into a boolean so startSearch can simply return.
     */
    private boolean validateFields(TextInputControl textField, Label label) {
        try {
            validateUrl(textField, label);
        } catch (EditorDialog.InvalidInputException e) {
            return false;
        }

        return true;
    }

    @Override
    protected void prepareForShow() {
        super.prepareForShow();

        reset();
    }

    @Override
    protected void btnBrowseDirectoryPressed(ActionEvent actionEvent) {
        FxUtils.chooseFolder(this, "Select Save Folder", folderField, "wf.folder.manual_batch");
    }

    @Override
    protected void btnSearchPressed(ActionEvent actionEvent) {
        startSearch();
    }

    @Override
    protected void btnStopPressed(ActionEvent event) {
        // The task's cancel handler then resets the status, progress and controls.
        currentSearchTask.cancel();
    }

    @Override
    protected void btnClearCachePressed(ActionEvent event) {
        clearSearchCache();

        statusLabel.setText("Cache cleared");
    }

    /**
     * Clears all three: the app's internal cache, cached link info and cookies.
     */
    protected void clearSearchCache() {
        //clear the app's internal cache
        TelneVoApp.clearAppCache();

        //clear the LinkInfo cache
        clearLinkCache();

        //clear the cookies
        TelneVoApp.clearCookies();
    }

    protected void lockApp() {
        //clear the app's internal cache
        TelneVoApp.clearAppCache();
    }

    protected void unlockApp() {
        //clear the cookies
        TelneVoApp.clearCookies();
    }

    @Override
    protected void btnRemoveLinksPressed(ActionEvent actionEvent) {
        removeSelectedLinks();
    }

    @Override
    protected void btnCustomNamesPressed(ActionEvent event) {
        customNameBox.showAndWaitFor(this, "Generate custom filenames", batchSettings);
    }

    @Override
    protected void btnRegexPressed(ActionEvent event) {
    }

    /**
     * When the target is fixed and a search is running, a save folder is required and the user is
     * asked to confirm. Only a return of -1 goes on, and any other answer leaves the dialog open.
     * Running is checked again under the lock because the search may have finished while the
     * prompt was shown. Otherwise saving needs at least one visible row.
     */
    @Override
    protected void btnConfirmPressed(ActionEvent actionEvent) {
        boolean searchStillRunning = false;
        if (isTargetFixed() && isSearchRunning()) {
            if (canSave()) {
                int chosen = getMessageBox().showConfirm("Search still in progress",
                        "Search is still in progress. If you can't wait for it complete, I can takeover and automatically start it for you when I'm through. Is this okay with you? "
                                + "(Note that if no links are found nothing happens)");

                if (chosen == -1) {
                    synchronized (this) {
                        if (isSearchRunning()) {
                            takeOverSearch();
                            searchStillRunning = true;
                        } else {
                            Platform.runLater(() -> {
                                getMessageBox().showMessage("Already done!", "No need for that, already done! Please review link search results.");
                            });

                            return;
                        }
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        // A taken-over search skips the row check because its table is still empty.
        if (searchStillRunning || hasLinkItems()) {
            saveAndClose();
            clearLinkCache();
        }
    }

    // hands the running search over to the edited batch item so it can finish in the background
    public void takeOverSearch() {
        // Pausing sends the task's links to its callback on success. The result carries the source
        // URL, folder, abort handle and naming rules with auto-start set. Clearing
        // currentSearchTask makes this dialog's handlers ignore the task and keeps canCancel from
        // stopping it.
        SearchTask task = currentSearchTask;

        task.setPaused(true);

        LinkFindResult result = new LinkFindResult();
        String sourceUrl = addressField.getText();
        String saveLocation = folderField.getText();

        result.setBatchItem(new BatchItem(sourceUrl, saveLocation));
        result.setAutoStart(true);
        result.setCrawlState(task.getAbortHandle());
        result.setNamingRules(batchSettings.getNamingRules());

        task.setFindResult(result);

        editItem.setSearchTask(task);

        currentSearchTask = null;
    }

    @Override
    protected boolean canCancel() {
        // Interrupts any running size lookups with shutdownNow, cancels the task and clears the
        // link cache. Errors are only logged, and true is always returned so the dialog can close.
        try {
            SearchTask task = currentSearchTask;
            if (task != null) {
                ExecutorService executorService = task.getExecutor();
                if (executorService != null) {
                    executorService.shutdownNow();
                }
                task.cancel();
            }

            clearLinkCache();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred on canceling", e);
        }

        return true;
    }

    @Override
    protected void btnCancelPressed(ActionEvent actionEvent) {
        cancelEdit();
    }

    @Override
    protected boolean canSave() {
        try {
            // A blank save folder blocks saving.
            validateNotBlank(folderField, folderLabel);
        } catch (EditorDialog.InvalidInputException e) {
            return false;
        }

        return true;
    }

    /**
     * Checks the table's filtered view, so a filter that hides every row counts as empty.
     */
    protected boolean hasLinkItems() {
        if (linkTable.getItems().isEmpty()) {
            getMessageBox().showMessage("No links items to add", "There are no link items to add, click Search first.");

            return false;
        }

        return true;
    }

    protected void loadBatch(BatchSettings batch) {
        // editItem is kept so that takeOverSearch can hand it the running task.
        this.editItem = batch;
        addressField.setText(editItem.getSourceUrl());
        folderField.setText(editItem.getSaveLocation());
    }

    protected void saveBatch(BatchSettings batch) {
        batch.setSaveLocation(folderField.getText());

        // Only visible rows are saved, in the table's current sort order.
        List<WebLink> webLinks = linkTable
                .getItems()
                .stream()
                .map(LinkItem::getWebLink)
                .collect(Collectors.toList());

        // Names are generated from batchSettings before the links are stored on the batch.
        NameGenerator.applyNames(batchSettings, webLinks);

        batch.setLinks(webLinks);
    }

    /**
     * The row list is copied on the FX thread before the pool is filled on a separate thread, so
     * the UI is not blocked while lookups are queued.
     */
    private void fetchLinkSizes(SearchTask task) {
        // taken here on the FX thread, which may change linkItems while the pool is filled
        List<LinkItem> items = new ArrayList<>(linkItems);
        Runnable runnable = () -> {
            ExecutorService executorService = Executors.newFixedThreadPool(3);
            // Stored on the task so canCancel can stop the lookups later.
            task.setExecutor(executorService);

            items.forEach(item -> executorService.submit(createSizeFetchTask(item)));
            // Queued lookups still run, at most three at a time, but no new ones are accepted.
            executorService.shutdown();
        };

        new Thread(runnable).start();
    }

    protected void onBeforeSearch() {
        //nothing to do here
    }

    protected void onSearchStateChanged(boolean running) {
        //nothing to do here
    }

    protected boolean canStartSearch() {
        return true;
    }

    /**
     * When false, Confirm is locked during a search and no takeover is offered.
     */
    protected boolean isTargetFixed() {
        return false;
    }

    /**
     * False when no task is current, including after a takeover.
     */
    protected boolean isSearchRunning() {
        SearchTask task = currentSearchTask;

        if (task != null) {
            return task.isRunning();

        }

        return false;
    }

    /**
     * Goes through getContextMenu so a subclass can supply its own menu.
     */
    protected void setContextMenuEnabled(boolean enabled) {
        ContextMenu contextMenu = getContextMenu();

        if(enabled)
            linkTable.setContextMenu(contextMenu);
        else
            linkTable.setContextMenu(null);
    }

    protected ContextMenu getContextMenu() {
        return contextMenu;
    }

    private ContextMenu createContextMenu(TableView<LinkItem> table) {
        // Starts empty; items are added through getContextMenu.
        return new ContextMenu();
    }

    @Override
    protected void saveItem(BatchSettings object) {
        saveBatch(object);
    }

    @Override
    protected void loadItem(BatchSettings object) {
        loadBatch(object);
    }
}

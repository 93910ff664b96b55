/*
 * Runs the dialog that searches a web page for download links in the background and lets the user
 * filter, prune and save them into a link-find result. A search starts from loadBatch when
 * auto-start is set, or from the Search button. Either way it stamps a fresh searchId and runs
 * createSearchTask on its own thread. The fetcher streams found links through a listener into
 * resultItems, and at the end the task replaces them with a sorted set. Every background step
 * compares its captured id with the shared searchId, so resetting that id to -1 on show or save
 * makes older searches drop their output. Worker threads change the UI only through
 * Platform.runLater.
 */
package org.telnevo.app.ui;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.stage.Window;
import javafx.util.Callback;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.logging.LogHandler;
import org.telnevo.app.objects.BatchItem;
import org.telnevo.app.objects.LinkFindResult;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.ui.captcha.CaptchaDisplayer;
import org.telnevo.app.ui.misc.LinkSearchUtils;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.app.utils.CookieManager2;
import org.telnevo.app.utils.CrawlSession;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFetchFailureException;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.linkfetcher.customhandlers.HandlerRejectionException;
import org.telnevo.lib.linkfetcher.customhandlers.captcha.CaptchaResult;
import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.linkfetcher.fetcher.LinkFetcher;
import org.telnevo.lib.linkfetcher.fetcher.LoginRequirement;
import org.telnevo.lib.linkfetcher.fetcher.RedirectRecorder;
import org.telnevo.lib.linkfetcher.fetcher.SitePlugin;
import org.telnevo.lib.linkfetcher.web.captcha.model.CaptchaType;
import org.telnevo.lib.linkfetcher.web.captcha.model.MatchMode;
import org.telnevo.lib.linkfetcher.fetcher.config.PluginConfig;
import org.telnevo.lib.utils.ByteSizeFormatter;
import org.telnevo.lib.utils.FileWriteChecker;
import org.telnevo.lib.utils.HttpRequestMethod;
import org.telnevo.lib.utils.StringCollator;
import org.telnevo.lib.utils.UrlHostUtils;

/**
 * Dialog for finding the downloadable links from a webpage.
 */
public class LinksFindBox extends LinksFindBoxBase {

    /**
     * Shared logger. Records from any logger reach the log viewer only while prepareLogCapture has
     * attached logHandler to the root logger.
     */
    private static final Logger LOGGER = Logger.getLogger(LinksFindBox.class
            .getName());

    /**
     * Key in helpButton's property map that holds the latest status text. showStatus overwrites it
     * on every call, startSearch removes it, and the help dialog shows it as the full error.
     */
    private static final String FULL_ERROR_KEY = "_full_error_";

    /**
     * Links of the loaded batch or of the last finished search. A search replaces it with a
     * TreeSet ordered by LinkComparator, so links that compare equal are merged into one.
     */
    private Collection<WebLink> searchResults;
    /**
     * Link info gathered by tooltip lookups, keyed by link. It is a concurrent map because hover
     * threads read it while the FX thread writes it. prepareForShow clears it.
     */
    private final Map<WebLink, LinkInfo> linkInfoCache;
    private final ByteSizeFormatter sizeFormatter = new ByteSizeFormatter(2,
            "Unknown");
    /**
     * Identity of the current search: System.nanoTime() when a search starts, -1 when none is
     * current. Worker threads capture it and touch the UI only while it still matches.
     */
    private long searchId;
    /**
     * Counts finished current searches since the dialog was shown. Two of them unlock log capture,
     * and three add the cache and log buttons.
     */
    private int completedSearchCount = 0;
    private boolean autoSearch;
    private boolean searchInProgress;
    /**
     * Set once a search reaches a site plugin. prepareLogCapture and showExtraButtons both require
     * it, together with completedSearchCount, before enabling their extras.
     */
    private boolean searchStarted;
    /**
     * Parameters of the latest search. btnConfirmPressed flips its update-later flag while the
     * search still runs.
     */
    private SearchParams searchParams;
    /**
     * Crawl state of the running search. Stop and cancel call stop() on it, and handleCaptcha
     * passes it to the captcha dialog.
     */
    private CrawlState linkCollector;
    private PLFConfigEditBox plfConfigBox;
    /**
     * Ensures the built-in site list is probed for redirects at most once per dialog instance.
     */
    private boolean defaultSitesAdded;
    /**
     * Handler that feeds log records into logViewer's list. It is attached to and removed from the
     * root logger around each search.
     */
    private Handler logHandler;
    private LogViewerBox logViewer;
    /**
     * Set when no site plugin handles the searched page; read through isUnsupportedSite.
     */
    private boolean unsupportedPage;
    private Button manualSearchButton;
    private Button helpButton;
    /**
     * Global switch that stops onLinkFound from queuing background size lookups.
     */
    public static boolean disableSizeChecks = false;

    /**
     * Builds the table with the index and URL columns only and prepares the optional file name and
     * referrer columns for later. It then wires the buttons; clicking the progress indicator also
     * toggles the log viewer. initBindings runs last because it needs the table and filter
     * controls set up above.
     */
    public LinksFindBox() {
        configureColumns(linksTable);
        fileNameColumn = createFileNameColumn();
        referrerColumn = createReferrerColumn();
        filterSetting = new LinkFindFilterSetting();
        linkInfoCache = new ConcurrentHashMap<WebLink, LinkInfo>();
        FxUtils.addCopyAction(findingLabel, WFUIConstants.COPY_ICON);
        // A preferred width of -1 (computed size in JavaFX) lets the copyable label's tooltip size
        // itself to its text.
        findingLabel.getTooltip().setPrefWidth(-1.0);
        stopButton.setStyle("-fx-text-fill: red");
        filterLeftButton.setGraphic(new ImageView(
                WFUIConstants.SETTINGS_ICON_SMALL));
        filterLeftButton.setTooltip(new Tooltip("Filter setting"));
        regexToggle.setGraphic(new ImageView(WFUIConstants.FAVORITE_ICON));
        regexToggle.setTooltip(new Tooltip(
                "Select this to put filter search in regular expression mode"));
        // The log viewer is built once per dialog, and logHandler below writes into its list.
        logViewer = new LogViewerBox(null);
        progressIndicator.setOnMouseClicked(event -> {
            toggleLogViewer();
        });
        logHandler = new LogHandler(logViewer.getLogList());
        manualSearchButton = new Button("Manual Search");
        manualSearchButton.setOnAction(event -> {
            downloadSelected(event);
        });
        // The help button is not on screen until updateErrorButton puts it in the cache buttons
        // box. Its action opens the help dialog with the last status text stored under
        // FULL_ERROR_KEY.
        helpButton = new Button("Help me!");
        // Negative infinity is the JavaFX USE_PREF_SIZE value, so the button never shrinks below
        // its preferred width.
        helpButton.setMinWidth(Double.NEGATIVE_INFINITY);
        helpButton
                .setOnAction(event -> {
                    this.showLoginHelp((String) helpButton.getProperties().get(
                            FULL_ERROR_KEY));
                });
        // Built with this dialog as owner and used only by showLoginHelp.
        actionDialog = new ActionDialogBox(this);
        initBindings();
    }

    /**
     * Builds the view chain resultItems, FilteredList, SortedList, table. The table never owns the
     * data: adds and removes go to resultItems, the predicate decides which rows show, and the
     * table's column sort order drives the SortedList.
     */
    private void initBindings() {
        // Starts with a predicate that keeps every link, so all results show until text is typed.
        FilteredList<WebLink> filteredList = new FilteredList<WebLink>(
                resultItems, url -> {

                    return true;
                });
        // Each edit installs a new predicate. A null or empty filter matches everything; otherwise
        // matchesFilter decides, using the current regex toggle and filter setting.
        filterField.textProperty().addListener(
                (ChangeListener<String>) (observable, oldValue, newValue) -> {
                    filteredList.setPredicate(link -> {

                        String filter = newValue;
                        if (filter == null || filter.isEmpty()) {
                            return true;
                        }
                        return matchesFilter(link, filter);
                    });
                });

        SortedList<WebLink> sortedList = new SortedList<WebLink>(filteredList);
        // Binding to the table's comparator lets clicks on column headers reorder the sorted view
        // without touching resultItems.
        sortedList.comparatorProperty().bind(linksTable.comparatorProperty());
        linksTable.setItems(sortedList);

        // Counts the rows that pass the filter, e.g. Left: 12 when twelve results match.
        filterCountLabel.textProperty().bind(
                Bindings.size(sortedList).asString("Left: %s"));
        final String normalMode = "type here to filter result";
        final String regexMode = "type here to filter result (REGEX ON)";
        // Switching regex mode changes the matching rule, so the predicate is rebuilt with the
        // current text to reapply the filter under the new mode.
        regexToggle
                .selectedProperty()
                .addListener(
                        (observable, oldValue, newValue) -> {
                            if (newValue) {
                                filterField.setPromptText(regexMode);
                            } else {
                                filterField.setPromptText(normalMode);
                            }

                            String filter = filterField.getText();
                            filteredList.setPredicate(link -> filter == null || filter.isEmpty() || matchesFilter(link, filter));
                        });
    }

    private boolean matchesFilter(WebLink link, String filter) {

        // Clears the red style left by an earlier bad regex before each test. The catch below sets
        // it again if the pattern still fails to compile.
        filterField.setStyle("");
        String linkURL = link.getAddress();

        String fileName = null;
        String referrer = null;
        boolean addressOnly = filterSetting.isAddressOnly();
        if (!addressOnly) {
            fileName = getFileName(link);
            if (fileName == null) {
                fileName = "";
            }
            referrer = getReferringPage(link);
            if (referrer == null) {
                referrer = "";
            }
        }

        // Check if we're in regex mode
        if (regexToggle.isSelected()) {
            // The pattern is compiled again for every link tested. find() accepts a match anywhere
            // in the text, so abc matches xabcx without anchors.
            try {
                if (addressOnly) {
                    return Pattern.compile(filter)
                            .matcher(link.getAddress()).find();
                } else {
                    Pattern p = Pattern.compile(filter);
                    return p.matcher(linkURL).find()
                            || p.matcher(fileName).find()
                            || p.matcher(referrer).find();
                }
            } catch (Exception e) {
                // An invalid pattern, such as an unclosed bracket, hides every row and marks the
                // filter text red instead of throwing out of the predicate.
                filterField.setStyle("-fx-text-inner-color: red;");
                return false;
            }
        } else {
            String lowerCaseFilter = filter.toLowerCase();
            // Not regex mode, just do a substring search
            if (addressOnly) {
                return linkURL.toLowerCase().contains(lowerCaseFilter);
            } else {
                String lowerCaseURL = linkURL.toLowerCase();
                String lowerCaseFileName = fileName.toLowerCase();
                String lowerCaseReferrer = referrer.toLowerCase();
                return lowerCaseURL.contains(lowerCaseFilter)
                        || lowerCaseFileName.contains(lowerCaseFilter)
                        || lowerCaseReferrer.contains(lowerCaseFilter);
            }
        }

    }

    /**
     * Reached from clicks on the progress indicator and from the View log button.
     */
    private void toggleLogViewer() {
        if (logViewer.isVisible()) {
            logViewer.hide();
        } else {
            logViewer.show();
        }
    }

    public boolean isAutoSearch() {
        return autoSearch;
    }

    public void setAutoStart(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    /**
     * Removes the selected links from resultItems, the source list, so the filtered and sorted
     * views update with it. An empty selection, or one whose first entry is null, shows a hint
     * instead.
     */
    @Override
    @FXML
    protected void btnRemoveLinksPressed(ActionEvent event) {

        ObservableList<WebLink> items = linksTable.getSelectionModel()
                .getSelectedItems();
        // The list is copied first because the selected-items list is a live view that changes as
        // rows are removed.
        List<WebLink> selectedLinkList = new ArrayList<WebLink>(items);
        if (selectedLinkList.isEmpty() || selectedLinkList.get(0) == null) {

            getMessageBox().showMessage("No web links selected",
                    "To remove web links from the table, first select the row "
                            + "corresponding to the link you want to remove from the table");
            return;
        }
        resultItems.removeAll(selectedLinkList);
        linksTable.getSelectionModel().clearSelection();
    }

    /**
     * Closes the dialog and saves the shown links. If a search is still running and the user
     * agrees (a -1 from showConfirm is taken as agreement), the search is marked to start the
     * batch itself when it ends, and the dialog closes right away.
     */
    @Override
    @FXML
    protected void btnConfirmPressed(ActionEvent event) {

        if (isSearchInProgress()) {
            int btnPressed = getMessageBox()
                    .showConfirm(
                            "Search still in progress",
                            "Search is still in progress. If you can't wait "
                                    + "for it complete, I can takeover and automatically start it for you when "
                                    + "I'm through. Is this okay with you? (Note that if no links are found "
                                    + "nothing happens)");
            if (btnPressed == -1) {
                // Runs under the same monitor as the end of the search task. Either the flag is
                // set while the search still runs and the task sees it, or the search is seen as
                // finished and the user is told to review the results instead.
                synchronized (this) {
                    if (isSearchInProgress()) {
                        searchParams.setUpdateLater(true);
                        setBatchRunning(true);
                    } else {
                        // The search ended between the first check and taking the lock. The dialog
                        // stays open so the finished results can be reviewed.
                        Platform.runLater(() -> getMessageBox().showMessage(
                                "Already done!",
                                "No need for that, already done! "
                                        + "Please review link search results."));
                        return;
                    }
                }
            } else {
                return;
            }
        }
        // Saving sets searchId to -1, so a running search stops updating this dialog. Only the
        // update-later path still delivers its links to the batch.
        saveAndClose();
    }

    /**
     * Stops the crawl before closing so the fetcher does not run on after the dialog is gone.
     * Cancelling is never refused.
     */
    @Override
    protected boolean canCancel() {

        if (linkCollector != null) {
            linkCollector.stop();
        }
        return true;
    }

    @Override
    @FXML
    protected void btnCancelPressed(ActionEvent event) {
        cancelEdit();
    }

    @Override
    protected void btnRegexPressed(ActionEvent event) {
    }

    @Override
    protected void btnStopPressed(ActionEvent actionEvent) {
        // Only the crawl is told to stop. The search task still runs its own end steps, which
        // re-enable Search through setSearchUiEnabled(false).
        if (linkCollector != null) {
            linkCollector.stop();
            stopButton.setDisable(true);
        }
    }

    @Override
    @FXML
    protected void btnSearchPressed(ActionEvent event) {
        searchCurrentBatch();
    }

    /**
     * Searches the URL of the loaded batch; does nothing while no item is loaded.
     */
    private void searchCurrentBatch() {
        if (editItem != null) {
            startSearch(editItem.getBatch().getUrl());
        }
    }

    /**
     * Resets all per-show state before the dialog opens. Setting searchId to -1 makes any search
     * left over from an earlier showing ignore its results. Clearing the counters hides log
     * capture and the extra buttons until enough searches have run again.
     */
    @Override
    protected void prepareForShow() {

        super.prepareForShow();
        unsupportedPage = false;
        searchId = -1;
        searchParams = null;
        searchStarted = false;
        completedSearchCount = 0;
        setSearchUiEnabled(false);
        linkInfoCache.clear();
        regexToggle.setSelected(false);
        resultItems.clear();
        filterField.setText(null);
        cacheButtonsBox.getChildren().clear();
        showStatus("No download links");
        setManualSearchVisible(false);
        setActionButtonVisible(false);
        loadBlockedSites();
        // Reloads fetcher settings so each showing uses the current configuration.
        DefaultLinkFetcher.refreshSettings();
    }

    /**
     * Visibility and the disabled state are changed together for the manual search button, as for
     * the config button below.
     */
    private void setManualSearchVisible(boolean visible) {
        manualSearchButton.setVisible(visible);
        manualSearchButton.setDisable(!visible);
    }

    private void setActionButtonVisible(boolean visible) {
        configButton.setVisible(visible);
        configButton.setDisable(!visible);
    }

    @Override
    protected boolean canSave() {
        return true;
    }

    /**
     * Loads a batch into the table. Saved links are copied into a new list, so edits in the dialog
     * do not reach the batch until it is saved, and a null list becomes empty. The config button
     * shows only when the batch carries a fetch config. With auto-start set, a search begins at
     * once and replaces the saved links.
     */
    protected void loadBatch(LinkFindResult batch) {
        this.editItem = batch;
        List<WebLink> savedLinks = editItem.getLinks();

        if (savedLinks == null) {
            searchResults = new ArrayList<WebLink>();
        } else {
            searchResults = new ArrayList<WebLink>(savedLinks);
        }
        showResults(searchResults);
        setActionButtonVisible(editItem.getBatch().getFetchConfig() != null);
        if (isAutoSearch()) {
            searchCurrentBatch();
        }
    }

    /**
     * Stores linksTable.getItems(), which is the sorted and filtered view, so only links passing
     * the current filter are saved, in the order shown. Resetting searchId first keeps a running
     * search from changing the table afterwards.
     */
    protected void saveBatchLinks(LinkFindResult batch) {
        searchId = -1;
        batch.setLinks(new ArrayList<WebLink>(
                linksTable.getItems()));
    }

    /**
     * Sets up the index and URL columns, which are always present, plus the row factory for hover
     * tooltips and multi-row selection for bulk removal.
     */
    private void configureColumns(TableView<WebLink> table) {
        List<TableColumn<WebLink, ?>> columns = new ArrayList<TableColumn<WebLink, ?>>();

        TableColumn<WebLink, Number> indexColumn = FxUtils.createIndexColumn(table, "#");

        indexColumn.setMinWidth(30);
        indexColumn.setPrefWidth(40);
        columns.add(indexColumn);

        TableColumn<WebLink, String> urlColumn = FxUtils.createPropertyColumn(
                "Web Link", "address");
        urlColumn.setMinWidth(380);
        urlColumn.setPrefWidth(570);
        columns.add(urlColumn);

        table.getColumns().setAll(columns);
        configureRows(table);
        table.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * Column for the name the link will be saved under. It is added to the table only when the
     * filter setting asks for extra columns.
     */
    private TableColumn<WebLink, String> createFileNameColumn() {
        TableColumn<WebLink, String> column = new TableColumn<WebLink, String>(
                "File name");
        column.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<WebLink, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(
                    TableColumn.CellDataFeatures<WebLink, String> param) {
                WebLink link = param.getValue();
                // Uses the custom name plus extension when set, otherwise the name taken from the
                // URL. The placeholder appears when neither yields a name.
                String fileName = getFileName(link);
                if (fileName == null) {
                    fileName = "<not yet known>";
                }
                return new ReadOnlyObjectWrapper<String>(fileName);
            }
        });
        column.setMinWidth(150);
        column.setPrefWidth(250);
        return column;
    }

    /**
     * Column for the page that pointed to the link, falling back to the Referer header. It is
     * shown only when extra columns are enabled.
     */
    private TableColumn<WebLink, String> createReferrerColumn() {
        TableColumn<WebLink, String> column = new TableColumn<WebLink, String>(
                "Referring page");
        column.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<WebLink, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(
                    TableColumn.CellDataFeatures<WebLink, String> param) {

                WebLink link = param.getValue();
                String referrer = getReferringPage(link);
                if (referrer == null) {
                    referrer = "<not set>";
                }
                return new ReadOnlyObjectWrapper<String>(referrer);
            }
        });
        column.setMinWidth(100);
        column.setPrefWidth(380);
        return column;
    }

    /**
     * Each row gets its own tooltip. The hover listener fires on both enter and exit. Only an
     * enter over a filled row installs the tooltip and starts a lookup, so every new hover starts
     * a fresh background thread. A row that becomes empty loses its tooltip.
     */
    private void configureRows(TableView<WebLink> table) {

        table.setRowFactory(tableView -> {
            final TableRow<WebLink> row = new TableRow<WebLink>();

            Tooltip t = new Tooltip();

            row.hoverProperty().addListener((InvalidationListener) (
                    observable) -> {
                WebLink item = row.getItem();

                if (row.isHover() && item != null) {
                    t.setText("connecting...");
                    Tooltip.install(row, t);
                    updateTooltip(item, row, t);
                }
                if (item == null) {
                    Tooltip.uninstall(row, t);
                }
            });
            return row;
        });
    }

    /**
     * Fills a row tooltip from a background thread. Intermediate and data links get fixed messages
     * and no request. Other links are copied, tried with HEAD, and retried with GET when the HEAD
     * reply is 400 or above. The text is applied on the FX thread.
     */
    private void updateTooltip(WebLink link, TableRow<WebLink> row,
            Tooltip tooltip) {

        Runnable task = () -> {
            try {

                if (WFDownloadItem.isIntermediateLink(link)) {
                    Platform.runLater(() -> tooltip
                            .setText("This is a temporary link which will be "
                                    + "replaced by the target link once download starts."));
                    return;
                }
                if (link.getDataMode() != null) {
                    Platform.runLater(() -> tooltip
                            .setText("This is a data/export link. No info until it's downloaded."));
                    return;
                }
                // A copy is used so that switching the request method never changes the link shown
                // in the table.
                WebLink fetchLink = CrawlSession.copyLink(link);
                fetchLink.setRequestMethod(HttpRequestMethod.HEAD);

                // The cache is checked first; on a miss the link info is fetched over the network.
                LinkInfo linkInfo = linkInfoCache.get(fetchLink);
                if (linkInfo == null) {

                    linkInfo = fetchLink.getLinkInfo();
                    if (linkInfo.getResponseCode() >= 400) {
                        LOGGER.log(Level.INFO, "HEAD request failed for {0}. "
                                + "Retrying with GET.", fetchLink);
                        fetchLink.setRequestMethod(HttpRequestMethod.GET);
                        linkInfo.refresh();
                    }
                }
                final LinkInfo info1 = linkInfo;
                Platform.runLater(() -> {

                    int responseCode = info1.getResponseCode();
                    boolean readSuccess = responseCode == 200;
                    // Replies of 200 or any code below 500 are cached, while server errors are not
                    // and are fetched again on the next hover. For example, a 404 is cached and a
                    // 503 is retried. Only a 200 shows name, size and classification; any other
                    // code shows the code and an error line.
                    if (readSuccess || responseCode < 500) {
                        linkInfoCache.put(link, info1);
                    }
                    if (readSuccess) {
                        tooltip.setText(new StringBuilder("Response: ")
                                .append(responseCode)
                                .append(" ")
                                .append(info1.getResponseMessage())
                                .append("\n")
                                .append("Name: ")
                                .append(getDisplayName(link, info1))
                                .append("\n")
                                .append("Size: ")
                                .append(sizeFormatter.format(
                                        info1.getContentLength()))
                                .append("\n")
                                .append("Classification: ")
                                .append(info1.getClassification()).toString());

                    } else {
                        tooltip.setText(new StringBuilder("Response: ")
                                .append(responseCode)
                                .append(" ")
                                .append(info1.getResponseMessage())
                                .append("\n")
                                .append("Error: Cannot get the intended "
                                        + "download file.").toString());
                    }
                });
            } catch (IOException e) {

                // I/O failures, such as a refused connection, are logged and shown as a short
                // tooltip text.
                LOGGER.log(Level.SEVERE, "Link info get failed", e);
                Platform.runLater(() -> tooltip.setText("connect error!"));
            }
        };
        new Thread(task).start();
    }

    /**
     * Builds a task for the listener's thread pool. It fetches a link's info the same way as the
     * tooltip, HEAD first and then GET on 400 or above, and records the size on the link.
     * Intermediate and data links are skipped. A size is stored only for a 200 reply with a
     * positive length, so zero or negative lengths leave the link untouched.
     */
    private Runnable createSizeTask(final WebLink link) {

        return () -> {
            try {
                if (WFDownloadItem.isIntermediateLink(link)) {
                    return;
                }
                if (link.getDataMode() != null) {
                    return;
                }

                WebLink fetchLink = CrawlSession.copyLink(link);
                fetchLink.setRequestMethod(HttpRequestMethod.HEAD);

                LinkInfo linkInfo = linkInfoCache.get(fetchLink);
                if (linkInfo == null) {

                    linkInfo = fetchLink.getLinkInfo();
                    if (linkInfo.getResponseCode() >= 400) {
                        LOGGER.log(Level.INFO, "HEAD request failed for {0}. "
                                + "Retrying with GET.", fetchLink);
                        fetchLink.setRequestMethod(HttpRequestMethod.GET);
                        linkInfo.refresh();
                    }
                }

                boolean readSuccess = linkInfo.getResponseCode() == 200;
                if (readSuccess) {
                    long size = linkInfo.getContentLength();
                    if (size > 0) {
                        WFDownloadItem.putNonStandardPropertyLinkSize(
                                link, size);
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.SEVERE, "Failed to obtain size info for "
                        + link, e);
            }
        };
    }

    /**
     * Builds the name shown in the tooltip. Without a custom name it is the server-reported name.
     * Otherwise it is the custom name plus any custom extension, with the {{#filename}}
     * placeholder replaced by the server name. Example: custom name Ep1-{{#filename}}, extension
     * mp4 and server name clip.mkv give Ep1-clip.mkv.mp4.
     */
    private static String getDisplayName(WebLink link, LinkInfo linkInfo) {
        String name = link
                .getProperty("CustomFileName");
        if (name == null || name.trim().isEmpty()) {
            return linkInfo.getFileName();
        } else {
            String extension = link
                    .getProperty("CustomFileExtension");

            if (extension != null && !extension.trim().isEmpty()) {
                name += "." + extension;
            }
            String linkFileNameTemplate = "{{#filename}}";
            if (name.contains(linkFileNameTemplate)) {
                name = name.replace(linkFileNameTemplate, linkInfo.getFileName());
            }
            return name;
        }
    }

    /**
     * Follows the same naming rule as getDisplayName but makes no request. Without a custom name,
     * the file name is cut from the URL, and a {{#filename}} placeholder is left as it is. The
     * file name column and the filter use it.
     */
    private static String getFileName(WebLink link) {
        String name = link
                .getProperty("CustomFileName");
        if (name == null || name.trim().isEmpty()) {
            return UrlHostUtils.getFileNameFromUrl(link.getAddress());
        } else {
            String extension = link
                    .getProperty("CustomFileExtension");
            if (extension != null && !extension.trim().isEmpty()) {
                name += "." + extension;
            }
            return name;
        }

    }

    /**
     * Uses the link's referring page and, when that is null, the Referer entry of its header map.
     * It still returns null when neither is set.
     */
    private String getReferringPage(WebLink link) {
        String referringPage = link.getReferringPage();
        if (referringPage == null) {
            Map<String, String> propertiesMap = link.getHeaderPropertiesMap();
            if (propertiesMap != null) {
                referringPage = propertiesMap.get("Referer");
            }
        }
        return referringPage;
    }

    /**
     * Starts a fresh search on a new thread. The UI switches to searching state first. A new
     * SearchParams drops any update-later request from an earlier search, and a new nanoTime id
     * makes older searches that are still running stale.
     */
    private void startSearch(String targetURL) {
        resultItems.clear();
        setSearchUiEnabled(true);
        // Clears the running mark on the batch. btnConfirmPressed sets it again if the user asks
        // for the batch to start after the search.
        setBatchRunning(false);
        setManualSearchVisible(false);
        showStatus("Finding download links...");
        helpButton.getProperties().remove(FULL_ERROR_KEY);
        cacheButtonsBox.getChildren().clear();
        searchId = System.nanoTime();
        LinkFindResult targetBatch = editItem;
        searchParams = new SearchParams(searchId, false, targetBatch);

        Runnable r = createSearchTask(targetURL, searchParams);
        new Thread(r).start();
    }

    private void setBatchRunning(boolean running) {

        LinkFindResult batch = editItem;
        if (batch != null) {
            batch.setRunning(running);
        }
    }

    /**
     * Body of a search, run on a background thread. Order matters: log capture, fetcher setup and
     * plugin lookup come first, then filter and listener, redirect probing, captcha and version
     * checks, and only then the blocking findLinks call. Any exception, including an unsolved
     * captcha or a bad version string, lands in the catch, which shows the error only if this
     * search is still current. The finally block restores the UI for a current search and always
     * detaches the log handler.
     */
    private Runnable createSearchTask(final String targetURL,
            final SearchParams params) {

        return () -> {
            // Captured once so later checks can tell whether a newer search or a save has replaced
            // this one.
            final long originalSearchId = params.searchId;
            try {
                prepareLogCapture();
                AtomicInteger searchCount = new AtomicInteger();
                LinkFetcher linkFetcher = DefaultLinkFetcher.createLinkFetcher();
                DefaultLinkFetcher.applyConfig(linkFetcher,
                        params.targetBatch.getBatch().getFetchConfig());
                // May probe the built-in sites for redirects, so a page on an unknown mirror can
                // still map to a plugin in the lookup on the next line.
                loadDefaultSitesForPage(linkFetcher, targetURL);
                SitePlugin plugin = linkFetcher.getSitePlugin(targetURL);
                if (plugin != null) {

                    SitesLinkFilter linkFilter = buildSitesFilter();
                    Pattern rateLimitPattern = getRateLimitPattern();
                    // When true, onLinkFound skips size lookups for found links.
                    boolean twitterLinksOnly = isTwitterLinksOnly(targetURL,
                            plugin.getSiteId(), linkFetcher.getPluginConfig());
                    linkFetcher.setLinkFilter(linkFilter);
                    linkFetcher
                            .setLinkFindListener(createLinkListener(searchCount, params,
                                    linkFilter, rateLimitPattern, plugin.getLoginRequirement(),
                                    twitterLinksOnly));
                    // Marks that a plugin was found. prepareLogCapture and showExtraButtons
                    // require this before enabling their extras.
                    searchStarted = true;
                    linkCollector = new CrawlState();
                    params.targetBatch.setCrawlState(linkCollector);
                    checkRedirect(linkFetcher, targetURL);
                    handleCaptcha(targetURL);
                    checkPluginVersion(plugin);
                    // Blocks until the crawl ends or is stopped. Meanwhile the listener streams
                    // each link into the table.
                    Collection<WebLink> foundLinks = linkFetcher.findLinks(targetURL,
                            linkCollector);
                    // The comparator is chosen from the first found link, and the TreeSet drops
                    // any link that compares equal to one already added.
                    searchResults = new TreeSet<WebLink>(
                            createComparator(foundLinks));
                    searchResults.addAll(foundLinks);
                    // Holds the same monitor as the check in btnConfirmPressed, so the
                    // update-later flag and the in-progress state are read and written together.
                    synchronized (LinksFindBox.this) {
                        // This path does not check searchId because the dialog may already have
                        // been saved and closed. A stopped crawl never starts the batch. The
                        // two-second sleep runs while the monitor is held, so other synchronized
                        // calls on the dialog wait for it.
                        if (params.isUpdateLater() && !linkCollector.isStopped()) {
                            Thread.sleep(2000);
                            Platform.runLater(() -> {
                                params.targetBatch.startWithLinks(foundLinks);
                            });
                        }
                        // The final sorted set replaces the streamed rows only when it has links
                        // or when the listener never reported any. If findLinks returns nothing
                        // after links were streamed, the streamed rows stay: for example, 5
                        // streamed and 0 returned keeps the 5 rows.
                        if (originalSearchId == searchId && (!searchResults
                                .isEmpty() || searchCount.get() <= 0)) {
                            showResults(searchResults);
                            int count = searchResults.size();
                            if (count > 0) {
                                showStatus(count
                                        + " download links found.");
                            }
                            setSearchInProgress(false);
                        }
                    }
                } else {
                    // No plugin handles the page. The manual search button is offered, the flag is
                    // set for isUnsupportedSite, and cancelEdit runs on the FX thread.
                    showStatus("Failed. Webpage is not supported. Try manual"
                            + " search below if it's not a typo error.");
                    setManualSearchVisible(true);
                    unsupportedPage = true;
                    Platform.runLater(() -> {
                        cancelEdit();
                    });
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error occurred during link search for "
                        + targetURL, e);
                if (originalSearchId == searchId) {
                    showError(e);
                }
            } finally {
                // Only the current search resets the controls and counts as completed; a stale
                // search leaves the UI to the newer one.
                if (originalSearchId == searchId) {
                    Platform.runLater(() -> {
                        setSearchUiEnabled(false);
                        showExtraButtons();
                    });
                }
                removeLogHandler();
            }
        };
    }

    /**
     * Here enabled means a search is running. It disables Search, the cache, config and filter
     * controls, enables Stop and spins the indicator; false reverses each of these. It also sets
     * the in-progress flag that btnConfirmPressed checks.
     */
    private void setSearchUiEnabled(boolean enabled) {
        setSearchInProgress(enabled);
        setPrimaryButtonsEnabled(enabled);
        clearCacheButton.setDisable(enabled);
        configButton.setDisable(enabled);
        setProgressIndicator(enabled);
        filterBar.setDisable(enabled);
    }

    /**
     * Search and Stop share one stack, and the button that applies is brought to the front.
     */
    private void setPrimaryButtonsEnabled(boolean enabled) {
        searchButton.setDisable(enabled);
        stopButton.setDisable(!enabled);
        if (enabled) {
            FxUtils.bringToFront(stopButton, searchButtonStack);
        } else {
            FxUtils.bringToFront(searchButton, searchButtonStack);
        }
    }

    /**
     * Removes the handler first so it is never attached twice. It is then attached, with a cleared
     * list, only once at least two searches have completed and a plugin search has started.
     */
    private synchronized void prepareLogCapture() {
        Logger rootLogger = Logger.getLogger("");
        rootLogger.removeHandler(logHandler);
        // Logs are only captured for the viewer after a few searches have run
        if (completedSearchCount >= 2 && searchStarted) {
            logViewer.getLogList().getItems().clear();
            rootLogger.addHandler(logHandler);
        }
    }

    private synchronized void removeLogHandler() {
        Logger.getLogger("").removeHandler(logHandler);
    }

    /**
     * Listener given to the fetcher for one search. The callbacks that change the UI compare
     * params.searchId with the current searchId and return early when stale. Found links go to
     * resultItems on the FX thread. Unless skipped, a size lookup is queued on a three-thread pool
     * owned by this listener. Errors are kept for the final status.
     */
    private LinkFindListener createLinkListener(final AtomicInteger searchCount,
            final SearchParams params, final SitesLinkFilter linkFilter,
            Pattern rateLimitPattern, LoginRequirement loginRequirement,
            boolean twitterLinksOnly) {

        return new LinkFindListener() {

            private Exception failure = null;
            // Created per listener and shut down in onFinish, which lets queued size lookups
            // finish but accepts no new ones.
            private ExecutorService executor = Executors.newFixedThreadPool(3);
            private String domain;

            @Override
            public void onStart(String sourceURL) {
                // The domain is kept for the login warning built in onFinish.
                domain = UrlHostUtils.getDomain(sourceURL);
                searchCount.set(0);
                LOGGER.log(Level.INFO, "link finding started for {0}", sourceURL);
                showStatus("Finding download links...");
                if (params.searchId != searchId) {
                    return;
                }
                setProgressIndicator(true);
            }

            @Override
            public void onLinkVisited(WebLink link) {
            }

            @Override
            public void onStatus(String currentURL) {
                showStatus(currentURL);
            }

            // Synchronized, so reports of found links are handled one at a time.
            @Override
            public synchronized void onLinkFound(WebLink link) {
                if (params.searchId != searchId) {
                    return;
                }
                showStatus(searchCount.incrementAndGet()
                        + " download links found.");
                Platform.runLater(() -> {
                    resultItems.add(link);
                });
                // Size lookups are skipped when turned off globally, for tweet-only fetching, and
                // for URLs matching the heavy rate limit pattern, which would otherwise get one
                // extra request per link.
                if (disableSizeChecks || twitterLinksOnly) {
                    return;
                }
                String url = link.getAddress();
                if (rateLimitPattern == null
                        || !rateLimitPattern.matcher(url).find()) {
                    executor.submit(createSizeTask(link));
                }
            }

            // Builds the final status. If the link filter never matched, the error passed in is
            // shown. Otherwise the count is followed by optional notes in one pair of brackets;
            // e.g. 0 links, a user sites filter and a login-required site give 0 download links
            // found. (Your sites filter active | This site requires login, ...). The first error
            // from onError is appended only when no note was added.
            @Override
            public void onFinish(String sourceURL,
                    boolean linkFilterMatched, Exception e) {
                LOGGER.log(Level.INFO, "Link finding ended for {0}", sourceURL);
                executor.shutdown();
                if (params.searchId != searchId) {
                    return;
                }
                if (!linkFilterMatched) {
                    showError(e);
                    updateErrorButton(e, loginRequirement);
                } else {
                    StringBuilder message = new StringBuilder();
                    message.append(searchCount).append(" download links found.");
                    String filterMsg = "";
                    if (linkFilter != null && linkFilter.isUserSitesIncluded()) {
                        filterMsg = "Your sites filter active";
                    }
                    String loginWarning = getLoginWarning(searchCount.get(),
                            domain, loginRequirement);
                    boolean appended = false;
                    if (!filterMsg.isEmpty()) {
                        appended = true;
                        message.append(" (").append(filterMsg);
                    }
                    if (!loginWarning.isEmpty()) {
                        if (!appended) {
                            appended = true;
                            message.append(" (").append(loginWarning);
                        } else {
                            message.append(" | ").append(loginWarning);
                        }
                    }
                    if (appended) {
                        message.append(")");
                    }
                    // From here on the first error reported through onError replaces the exception
                    // passed in, both for the status text and for the help button.
                    e = failure;
                    if (e != null && !appended) {
                        message.append(" (").append(LinkSearchUtils.toErrorMessage(
                                e)).append(")");

                    }

                    showStatus(message.toString());
                    updateErrorButton(e, loginRequirement);
                }
                setProgressIndicator(false);
            }

            @Override
            public synchronized void onError(Exception e) {
                // Keep only the first reported failure
                if (failure == null) {
                    failure = e;
                }
            }
        };
    }

    private void showError(Exception e) {
        showStatus(LinkSearchUtils.toErrorMessage(e));
    }

    /**
     * Callable from worker threads because all updates are posted to the FX thread, where they run
     * in the order posted. The help button's stored error always equals the last status text.
     */
    private void showStatus(String status) {
        Platform.runLater(() -> {
            findingLabel.setText(status);
            findingTooltip.setText(status);
            helpButton.getProperties().put(FULL_ERROR_KEY, status);
        });
    }

    /**
     * -1 puts the JavaFX indicator in indeterminate, spinning mode; 1 shows it as complete.
     */
    private void setProgressIndicator(boolean visible) {
        Platform.runLater(() -> {
            progressIndicator.setProgress(visible ? -1 : 1);

        });

    }

    /**
     * Replaces the table's source list on the FX thread; null clears it. The collection is read
     * when the runnable runs, not when it is posted.
     */
    private void showResults(Collection<WebLink> links) {
        Platform.runLater(() -> {
            if (links != null) {
                resultItems.setAll(links);
            } else {
                resultItems.clear();
            }
        });
    }

    /**
     * Logs custom file names for debugging. It sorts the links with the comparator used for search
     * results and logs whether any names repeat. It then logs each name with its address and
     * finally every repeated name with its count. Example: names A, A, B log Has duplicates: true
     * and DuplicateNames: A: 2.
     */
    public void logDuplicateNames(Collection<WebLink> links) {
        List<WebLink> sortedLinks = links.stream()
                .sorted(createComparator(links))
                .collect(Collectors.toList());
        long distinctNames = sortedLinks.stream()
                .map(link -> link
                        .getProperty("CustomFileName"))
                .distinct().count();
        LOGGER.info("Has duplicates: " + (sortedLinks.size() != distinctNames));
        sortedLinks.forEach(link -> {
            LOGGER.info(link
                    .getProperty("CustomFileName")
                    + ", " + link.getAddress());
        });
        String duplicateNames = sortedLinks
                .stream()
                .map(link -> link
                        .getProperty("CustomFileName"))
                .collect(Collectors.groupingBy(name -> name, Collectors
                        .counting()))
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue() > 1)
                .collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                .entrySet()
                .stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue())
                .collect(Collectors.joining("\n"));
        LOGGER.info("DuplicateNames: " + duplicateNames);
    }

    /**
     * Returns a login hint only when the search found nothing, the domain is not in the cookie
     * manager's blocked list, and the plugin declares login as required or partial. Otherwise it
     * returns an empty string, which onFinish treats as no note.
     */
    private String getLoginWarning(int searchResultCount, String domain,
            LoginRequirement loginRequirement) {
        if (searchResultCount > 0) {
            return "";
        }
        if (domain != null && blockedSites != null && blockedSites.contains(
                domain)) {
            return "";
        }
        if (LoginRequirement.REQUIRED.equals(loginRequirement)) {
            return "This site requires login, you need to import cookies "
                    + "if you haven't";
        }
        if (LoginRequirement.PARTIAL.equals(loginRequirement)) {
            return "This site requires login for some pages, importing"
                    + " cookies may work";
        }
        return "";
    }

    /**
     * Both accessors lock the dialog, matching the synchronized blocks in btnConfirmPressed and
     * the search task.
     */
    private synchronized boolean isSearchInProgress() {
        return searchInProgress;
    }

    private synchronized void setSearchInProgress(boolean searchInProgress) {
        this.searchInProgress = searchInProgress;
    }

    /**
     * Closes the dialog and hands the batch URL and save folder to the main window's manual
     * search. The batch is read before cancelEdit runs, so its values are captured first.
     */
    protected void downloadSelected(ActionEvent event) {
        BatchItem batch = editItem.getBatch();
        cancelEdit();
        Platform.runLater(() -> TelneVoApp.getMainUi().searchManually(
                batch.getUrl(), batch.getSaveDirectory()));
    }

    @Override
    protected void btnConfigPressed(ActionEvent event) {
        showConfigBox(editItem.getBatch().getFetchConfig(), this);
    }

    /**
     * Opens the shared config editor for the given fetch config over the given owner window. When
     * the config is null, it explains that there is nothing to configure.
     */
    public void showConfigBox(FetchConfig plfConfig, Window owner) {
        PLFConfigEditBox box = getPlfConfigBox();
        if (plfConfig != null) {
            box.showAndWaitFor(owner, "Link Fetch Config",
                    plfConfig);
        } else {
            getMessageBox().showMessage("No config available",
                    "There is nothing to configure for the given link.");
        }
    }

    /**
     * Creates the editor on first use and reuses it on later calls.
     */
    public PLFConfigEditBox getPlfConfigBox() {
        if (plfConfigBox == null) {
            plfConfigBox = new PLFConfigEditBox();
        }
        return plfConfigBox;
    }

    public LinkFindFilterSettingBox getFilterSettingBox() {
        if (filterSettingBox == null) {
            filterSettingBox = new LinkFindFilterSettingBox();
        }
        return filterSettingBox;
    }

    /**
     * Clears the app-wide cache and cookies, not just this search's data, so the next search
     * fetches fresh results.
     */
    @Override
    protected void btnClearCachePressed(ActionEvent event) {
        TelneVoApp.clearAppCache();
        TelneVoApp.clearCookies();
        showStatus(
                "Cleared links cache, try searching again to get fresh results.");
    }

    @Override
    protected void btnViewLogPressed(ActionEvent event) {
        toggleLogViewer();
    }

    /**
     * Counts one completed current search. From the third one on, with a plugin search started,
     * the cache and log buttons are added; the contains check keeps them from being added twice.
     */
    private void showExtraButtons() {
        completedSearchCount++;
        if (completedSearchCount >= 3 && searchStarted
                && !cacheButtonsBox.getChildren().contains(clearCacheButton)) {
            cacheButtonsBox.getChildren().addAll(clearCacheButton,
                    viewLogButton);
        }
    }

    /**
     * Source list of result rows. The table shows it through the filter and sort wrappers set up
     * in initBindings.
     */
    protected final ObservableList<WebLink> resultItems = FXCollections
            .observableArrayList();
    protected LinkFindFilterSetting filterSetting;
    protected LinkFindFilterSettingBox filterSettingBox;

    private TableColumn<WebLink, String> fileNameColumn;
    private TableColumn<WebLink, String> referrerColumn;

    /**
     * Domains the cookie manager reports as blocked, reloaded on each showing. It is null when no
     * cookie manager exists.
     */
    private Set<String> blockedSites;

    private ActionDialogBox actionDialog;

    /**
     * Sorts by address, or by custom file name plus address when the first link has a non-blank
     * custom name. Only the first link is checked, so a mixed list is sorted by names where both
     * links have one and by address otherwise.
     */
    private Comparator<WebLink> createComparator(Collection<WebLink> links) {

        LinkComparator comparator = new LinkComparator();
        if (links != null && !links.isEmpty()) {
            String name = links
                    .iterator()
                    .next()
                    .getProperty("CustomFileName");
            if (name != null && !name.trim().isEmpty()) {
                comparator.setIncludeFileName(true);
            }
        }
        return comparator;
    }

    /**
     * Probes a page for a redirect. When the final URL has no plugin, it records the redirected
     * base URL against the original host URL in the fetcher's status listener, if that listener is
     * a RedirectRecorder. It is skipped when the start page has no plugin or matches the heavy
     * rate limit pattern. Errors are only logged, and the connection is always disconnected.
     */
    private void checkRedirect(LinkFetcher linkFetcher, String targetURL) {
        if (!linkFetcher.hasPlugin(targetURL)) {
            return;
        }

        Pattern rateLimitPattern = getRateLimitPattern();
        if (rateLimitPattern != null
                && rateLimitPattern.matcher(targetURL).find()) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = UrlHostUtils.openConnection(
                    new WebLink(targetURL));
            // Reading the content type forces the request, after which getURL gives the address
            // reached after following redirects.
            connection.getContentType();
            String target = connection.getURL().toExternalForm();
            if (!linkFetcher.hasPlugin(target)) {
                CrawlStatusListener listener = linkFetcher.getStatusListener();
                String hostURL = listener.getHostUrl(targetURL);
                if (listener instanceof RedirectRecorder) {
                    ((RedirectRecorder) listener).addRedirect(
                            UrlHostUtils.getBaseUrl(target), hostURL);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "PLF Redirect check error", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

    }

    private static class SitesLinkFilter implements LinkFilter {

        private final List<String> sites;
        /**
         * Whether the user configured skipped sites. It is used only to mention the active filter
         * in the final status.
         */
        private final boolean userSitesIncluded;
        private final Pattern userFilterPattern;

        private SitesLinkFilter(List<String> sites, String userFilter,
                boolean userSitesIncluded) {
            this.sites = sites;
            this.userSitesIncluded = userSitesIncluded;
            if (userFilter != null) {
                this.userFilterPattern = Pattern.compile(userFilter);
            } else {
                this.userFilterPattern = null;
            }
        }

        private boolean isUserSitesIncluded() {
            return userSitesIncluded;
        }

        @Override
        public boolean acceptsUrl(String url) {
            if (userFilterPattern != null && userFilterPattern.matcher(url).
                    find()) {
                return false;
            }
            for (String site : sites) {
                if (url.contains(site)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Applies the same test to a link by checking only its address.
         */
        public boolean acceptsLink(WebLink url) {
            return acceptsUrl(url.getAddress());
        }

    }

    /**
     * Probes each built-in site for redirects. The flag is set after the first call, so later
     * calls never probe again.
     */
    private void addDefaultSites(LinkFetcher linkFetcher) {
        if (!defaultSitesAdded) {
            // The split accepts both \n and \r\n line ends.
            String[] defaultURLs = ("https://my-project-free.tv/\n"
                    + "http://watchseries.ws/\n"
                    + "https://ewatchseries.io/\n"
                    + "https://www1.swatchseries.to\n"
                    + "http://www.watch-series.ac\n"
                    + "https://seriesfree.to/\n"
                    + "http://www.watchepisodeseries.com\n"
                    + "http://myputlocker.me\n"
                    + "http://putlockers.gs/\n"
                    + "http://watchseriesfree.online")
                    .split("\\r?\\n");
            for (String url : defaultURLs) {
                checkRedirect(linkFetcher, url);
            }
        }
        defaultSitesAdded = true;
    }

    /**
     * Only pages that no plugin handles and whose URL contains one of the listed keywords trigger
     * the built-in site probing.
     */
    private void loadDefaultSitesForPage(LinkFetcher linkFetcher, String url) {

        if (!linkFetcher.hasPlugin(url)
                && FileWriteChecker
                .containsAny(true, url, new String[]{"series", "putlocker"})) {
            addDefaultSites(linkFetcher);
        }
    }

    /**
     * Compiles the configured pattern for heavily rate-limited URLs on each call. A null or empty
     * setting gives no pattern, and callers then treat every URL as not rate-limited.
     */
    private static Pattern getRateLimitPattern() {
        String regex = DefaultLinkFetcher.getUrlsWithHeavyRateLimitsRegex();
        return regex == null || regex.isEmpty()
                ? null : Pattern.compile(regex);
    }

    /**
     * Runs on the search thread before the crawl. Unless captcha is skipped in settings, pages on
     * the listed hosts open the captcha dialog from the registry's handler and wait for it. An
     * unsolved or closed dialog throws, which ends the search through the task's catch and shows
     * the message as status.
     */
    private void handleCaptcha(String targetURL) {
        if (DefaultLinkFetcher.isCaptchaSkipped()) {
            return;
        }
        Platform.isFxApplicationThread();
        if (FileWriteChecker
                .containsAny(true, targetURL, new String[]{"tvshows4mobile.com/",
                        "o2tvseries.com/"})) {
            String hostURL = UrlHostUtils
                    .getBaseUrl(targetURL);
            MatchMode settings = MatchMode.AUTO_CLOSE;
            CaptchaDisplayer displayer = (CaptchaDisplayer) CustomHandlerRegistry
                    .getInstance()
                    .getCaptchaHandler();
            CaptchaResult result = displayer
                    .solveCaptcha(linkCollector,
                            new WebLink(hostURL + "download/50288"),
                            CaptchaType.DOWNLOAD_PAGE, "\\.mp4", settings,
                            "Solve the captcha below and click Continue download. "
                                    + "If any error occurs for example wrong captcha, page load failed, "
                                    + "page redirect due to popups, click Retry and try again. "
                                    + "If no captcha to solve, just click Continue Download. If successful this page will close automatically.");
            if (result != null && result.isSolved()) {
                return;
            }
            throw new RuntimeException("Failed because you either didn't "
                    + "solve the given captcha or you didn't click continue download.");
        }
    }

    /**
     * Builds a new filter from the current settings on each call, for use outside this dialog. It
     * may return null.
     */
    public static LinkFilter getLinkFilter() {
        return buildSitesFilter();
    }

    /**
     * Merges the user's skipped sites with the fetcher's full site list into one
     * whitespace-separated list. A user value starting with *regex: is treated as a pattern
     * instead: *regex:\.zip$ gives the pattern \.zip$ and leaves only the full list as sites.
     * Returns null when the merged list is blank.
     */
    private static SitesLinkFilter buildSitesFilter() {
        String userSites = TelneVoApp.getAppConfig().getSkippedSites();
        // Computed before the regex prefix is removed, so a regex setting also counts as user
        // sites.
        boolean userSitesIncluded = userSites != null && !userSites.trim()
                .isEmpty();

        String filterRegex = null;
        String prefix = "*regex:";
        if (userSites != null && userSites.startsWith(prefix)) {
            filterRegex = userSites.substring(prefix.length());
            userSites = null;
        }

        String fullSites = DefaultLinkFetcher.getFullSitesList();
        String linkFilter = joinFilters(userSites, fullSites);
        if (linkFilter == null || linkFilter.trim().equals("")) {
            return null;
        }
        // Any run of spaces, tabs or newlines separates entries; for example, a.com  b.com gives
        // two sites.
        String[] sitesArray = linkFilter.trim().split("\\s+");
        List<String> sites = new ArrayList<>();
        for (String site : sitesArray) {
            sites.add(site);
        }
        return new SitesLinkFilter(sites, filterRegex, userSitesIncluded);
    }

    /**
     * Joins two space-separated lists, treating null as absent: (null, b) gives b, and (a, b)
     * gives a b.
     */
    private static String joinFilters(String first, String second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return first + " " + second;
    }

    boolean isUnsupportedSite() {
        return unsupportedPage;
    }

    /**
     * Opens the filter setting box and, once it is settled, rebuilds the optional columns. They
     * are always removed first and added back only when extra columns are enabled, so they never
     * appear twice. The filter text is cleared and restored so the text listener fires and applies
     * a possibly changed address-only rule.
     */
    @Override
    protected void btnOptionPressed(ActionEvent event) {
        LinkFindFilterSettingBox box = getFilterSettingBox();
        box.showAndWaitFor(this, "Link filter setting", filterSetting);
        if (box.isSettled()) {
            ObservableList<TableColumn<WebLink, ?>> columns = linksTable
                    .getColumns();
            columns.removeAll(fileNameColumn, referrerColumn);
            if (filterSetting.showExtraColumns) {
                columns.addAll(fileNameColumn, referrerColumn);
            }
            String filter = filterField.getText();
            filterField.setText("");
            filterField.setText(filter);
        }
    }

    /**
     * Filter options edited by the setting box. By default only the address is searched and the
     * extra columns are hidden.
     */
    public static class LinkFindFilterSetting {
        private boolean showExtraColumns = false;
        private boolean addressOnly = true;

        public boolean isShowExtraColumns() {
            return showExtraColumns;
        }

        public void setShowExtraColumns(boolean addExtraColumns) {
            this.showExtraColumns = addExtraColumns;
        }

        public boolean isAddressOnly() {
            return addressOnly;
        }

        public void setAddressOnly(boolean filterAddressOnly) {
            this.addressOnly = filterAddressOnly;
        }
    }

    /**
     * Per-search values captured by the search task and its listener. The update-later flag is set
     * from the FX thread and read by the search thread, both under the dialog's monitor.
     */
    private static class SearchParams {
        private long searchId;
        private boolean updateLater;
        private LinkFindResult targetBatch;

        private SearchParams(long searchId, boolean updateLater,
                LinkFindResult targetBatchCreator) {
            this.searchId = searchId;
            this.updateLater = updateLater;
            this.targetBatch = targetBatchCreator;
        }

        private boolean isUpdateLater() {
            return updateLater;
        }

        private void setUpdateLater(boolean updateLater) {
            this.updateLater = updateLater;
        }

    }

    /**
     * Warns when the plugin asks for a newer app. The required version is split on P or p into a
     * major and an optional minor part: 12p3 gives 12 and 3, while 12 gives 12 and 0. These are
     * compared with the loaded version and the fixed major and minor values to choose between the
     * full update message and the patch message. A non-numeric part throws NumberFormatException,
     * which ends the search through the task's catch.
     */
    private void checkPluginVersion(SitePlugin plugin) {
        String pluginVersionString = plugin.getRequiredVersion();
        if (pluginVersionString != null) {
            String majorMinorUpdate = "This site's plugin is outdated. "
                    + "Please download the latest version of "
                    + "TelneVo App.";
            String quickUpdate = "This site may not work unless you apply the lastest "
                    + "patch that was posted on Twitter.";
            int appVersion = TelneVoApp.getLoadedVersion();
            int appMajor = 89;
            int appMinor = 5;

            String[] pluginVersionParts = pluginVersionString.split("[Pp]");
            int pluginMajor = Integer.parseInt(pluginVersionParts[0].trim());
            int pluginMinor = pluginVersionParts.length == 1 ? 0
                    : Integer.parseInt(pluginVersionParts[1].trim());
            if (appVersion > pluginMajor) {
                if (pluginMajor > appMajor) {
                    showDelayedStatus(majorMinorUpdate);
                    return;
                } else if (appMajor == pluginMajor && appMinor < pluginMinor) {
                    showDelayedStatus(majorMinorUpdate);
                    return;
                }
            } else {
                if (appMajor <= pluginMajor) {
                    if (appMajor == pluginMajor && appMinor < pluginMinor) {
                        showDelayedStatus(quickUpdate);
                    } else if (appMajor < pluginMajor) {
                        showDelayedStatus(majorMinorUpdate);
                    }
                }
            }
        }
    }

    /**
     * Shows the message, then blocks the calling search thread for six seconds so the message
     * stays visible before the crawl posts new status. An interrupt only cuts the wait short and
     * is logged.
     */
    private void showDelayedStatus(String message) {
        showStatus(message);
        try {
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "sleep interrupted", e);
        }
    }

    /**
     * Refreshed on each showing; stays null when there is no cookie manager instance.
     */
    private void loadBlockedSites() {
        blockedSites = null;
        CookieManager2 mgr = CookieManager2.getInstance();
        if (mgr != null) {
            blockedSites = mgr.getBlockedDomains();
        }
    }

    /**
     * Returns true only when the plugin config has values and one of two cases holds. Either the
     * plugin's site id is the expected one, or there is no site id and the page's domain is the
     * alternative one. In both cases the shared Fetch_Mode entry must also contain the
     * only-links-in-tweets option; any other combination returns false.
     */
    private boolean isTwitterLinksOnly(String pageAddress, String siteId,
            PluginConfig config) {
        if (config != null) {
            Map<String, String> values = config.getValues();
            if (values != null && !values.isEmpty()) {
                if ("twitter.com".equals(siteId)) {
                    String key = siteId + ".Fetch_Mode";
                    String onlyTweets = values
                            .get(key);
                    return onlyTweets != null && onlyTweets.contains(
                            "only links in tweets");
                } else if (siteId == null) {
                    String domain = UrlHostUtils.getDomain(pageAddress);
                    if ("x.com".equals(domain)) {
                        String key = "twitter.com.Fetch_Mode";
                        String onlyTweets = values
                                .get(key);
                        return onlyTweets != null && onlyTweets.contains(
                                "only links in tweets");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds the help button to the cache buttons box when the site needs login, fully or partly, or
     * when the error is a handler rejection or a fetch failure. It is added at most once and takes
     * focus.
     */
    private void updateErrorButton(Exception e, LoginRequirement loginRequirement) {
        ObservableList<Node> buttons = cacheButtonsBox.getChildren();
        if (LoginRequirement.REQUIRED == loginRequirement
                || LoginRequirement.PARTIAL == loginRequirement) {
            if (!buttons.contains(helpButton)) {
                Platform.runLater(() -> {
                    buttons.add(helpButton);
                    helpButton.requestFocus();
                });
            }
        } else if (e != null) {
            if (e instanceof HandlerRejectionException
                    || e instanceof LinkFetchFailureException) {
                if (!buttons.contains(helpButton)) {
                    Platform.runLater(() -> {
                        buttons.add(helpButton);
                        helpButton.requestFocus();
                    });
                }
            }
        }
    }

    /**
     * Shows the last status text with login advice and offers two choices. After importing cookies
     * or opening the built-in browser, the user is told to search again. Any other outcome, such
     * as closing the dialog, reports that nothing was chosen.
     */
    private void showLoginHelp(String fullError) {

        String message = "Full error: "
                + fullError
                + "\n\nWhat to do\n"
                + "TelneVo App is different from your browser so even if you are logged-in in your "
                + "browser, you aren't logged-in in TelneVo App. You have two options to resolve the "
                + "above error:\n\n"
                + "1. Import cookies from your browser into TelneVo App.\n"
                + "2. Log in using TelneVo App's inbuilt browser. This option is not recommended because "
                + "some websites won't allow you to log in unless you are using any of the popular browsers such "
                + "as Firefox or Chrome. So if this doesn't work, you'll need to import cookies.\n\n"
                + "If you are successful, the login error should go away on your next search.";
        String importCookiesChoice = "Import cookies (Recommended)";
        String loginViaBrowserChoice = "Log in via inbuilt browser";
        String action = actionDialog.show(
                "More info", message, importCookiesChoice, loginViaBrowserChoice);
        if (importCookiesChoice.equals(action)) {
            TelneVoApp.getMainUi().importCookies();
            getMessageBox().showMessage("Retry search", "If you have imported "
                    + "cookies or logged in successfully, click \"Search\" "
                    + "at the top right and it should now work. If not, you "
                    + "should get a different error that is not about logging in.");
        } else if (loginViaBrowserChoice.equals(action)) {
            TelneVoApp.getMainUi().showWebBrowser(this);
            getMessageBox().showMessage("Retry search", "If you have imported "
                    + "cookies or logged in successfully, click \"Search\" "
                    + "at the top right and it should now work. If not, you "
                    + "should get a different error that is not about logging in.");
        } else {
            getMessageBox().showMessage("No action", "No action was selected by you");
        }
    }

    /**
     * The base class's save and load hooks delegate to saveBatchLinks and loadBatch.
     */
    @Override
    protected void saveItem(LinkFindResult item) {
        saveBatchLinks(item);
    }

    @Override
    protected void loadItem(LinkFindResult item) {
        loadBatch(item);
    }

    /**
     * Orders links with a StringCollator on the address, or on the custom name followed by the
     * address when includeFileName is set and both links have a name. Links with the same address
     * (and name) compare equal, so a TreeSet keeps only one of them. Example: names B and A put
     * A's link first even if its address sorts later.
     */
    private static class LinkComparator implements Comparator<WebLink> {
        private final StringCollator collator = new StringCollator();
        private boolean includeFileName;

        @Override
        public int compare(WebLink o1, WebLink o2) {
            return compareLinks(o1, o2);
        }

        public int compareLinks(WebLink webLink1, WebLink webLink2) {
            if (includeFileName) {
                String name1 = webLink1
                        .getProperty("CustomFileName");
                String name2 = webLink2
                        .getProperty("CustomFileName");
                if (name1 == null || name2 == null) {
                    return collator.compare(
                            webLink1.getAddress(), webLink2.getAddress());
                } else {
                    return collator.compare(
                            name1 + webLink1.getAddress(),
                            name2 + webLink2.getAddress());
                }
            } else {
                return collator
                        .compare(webLink1.getAddress(), webLink2.getAddress());
            }
        }

        public boolean isIncludeFileName() {
            return includeFileName;
        }

        public void setIncludeFileName(boolean includeName) {
            this.includeFileName = includeName;
        }

    }
}

/*
 * Runs the main download-manager window. It keeps the list of download batches, shows the selected
 * batch in the summary labels and item table, and hosts the category-and-batch tree. New batches
 * come from chains of modal dialogs, such as the link fetcher, the manual search modes, pattern,
 * clipboard and drag-and-drop, and each chain ends in addBatchFromSettings or
 * addBatchFromLinkSearch. Those two build a downloader, ask for properties and insert the batch
 * into the tree. One shared BatchListener is attached to every batch and moves its events onto the
 * FX thread, acting mostly for the selected batch only. Start and stop work runs on worker threads
 * that report back through Platform.runLater. The constructor's steps depend on each other: menus
 * and the table filter must exist before the first showBatch, and the config must be applied
 * before the last file is auto-loaded.
 */
package org.telnevo.app.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import mikosh.ui.controls.notification.Notifier;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.PLFSiteConfig;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.config.WFProxyConfig;
import org.telnevo.app.objects.BatchUpdateSummary;
import org.telnevo.app.objects.QueuedBatchRunConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.objects.BatchCategory;
import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.objects.BatchProperties;
import org.telnevo.app.objects.LinkBatch;
import org.telnevo.app.objects.BatchLinkSearchOptions;
import org.telnevo.app.objects.BatchLocationChange;
import org.telnevo.app.objects.BatchGroup;
import org.telnevo.app.objects.CookieImportSettings;
import org.telnevo.app.objects.LinkFindResult;
import org.telnevo.app.objects.DownloadItemProperties;
import org.telnevo.app.objects.DroppedContent;
import org.telnevo.app.objects.DupCheckBatchItem;
import org.telnevo.app.objects.BatchErrorReport;
import org.telnevo.app.objects.BatchItem;
import org.telnevo.app.objects.BatchCreationResult;
import org.telnevo.app.stats.BatchStatsCollector;
import org.telnevo.app.ui.BatchAddWizardBox.FetchMode;
import org.telnevo.app.ui.captcha.CaptchaDisplayer;
import org.telnevo.app.ui.manualsearch.SearchTask;
import org.telnevo.app.ui.misc.BatchQueueRunner;
import org.telnevo.app.ui.misc.BatchRestartHandler;
import org.telnevo.app.ui.misc.FileHandler;
import org.telnevo.app.ui.misc.JsonNavigatorTestBox;
import org.telnevo.app.ui.misc.LinkSearchUtils;
import org.telnevo.app.ui.misc.PLFCodeGetterBox;
import org.telnevo.app.ui.misc.QueuedBatchRunConfigBox;
import org.telnevo.app.ui.misc.QueuedBatchRunMonitor;
import org.telnevo.app.ui.misc.TableFilterControl;
import org.telnevo.app.ui.misc.WFDownloadItemTableFilterImplmentation;
import org.telnevo.app.ui.misc.WFScheduledTasks;
import org.telnevo.app.ui.misc.WFTableContextMenuCreator;
import org.telnevo.app.ui.misc.WFTableInitializer;
import org.telnevo.app.ui.misc.WFTreeSearch;
import org.telnevo.app.ui.misc.WFUIUtils;
import org.telnevo.app.ui.misc.WebBrowserDialogBox;
import org.telnevo.app.ui.treeview.BatchTreeNode;
import org.telnevo.app.ui.treeview.CategoryTreeNode;
import org.telnevo.app.ui.treeview.WFTreeContextMenuCreator;
import org.telnevo.app.ui.treeview.WFTreeHandle;
import org.telnevo.app.ui.treeview.WFTreeInitializer2;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNodeType;
import org.telnevo.app.update.UpdateManager;
import org.telnevo.app.utils.YoutubeFetchHandler;
import org.telnevo.app.utils.FxUtils;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.app.utils.CookieManager2;
import org.telnevo.lib.DownloadResult;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.ResumableBatchDownloader.FolderSaveOption;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.BrowserHandler;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.linkfetcher.customhandlers.impl.PinterestFetchHandler;
import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.utils.ConnectionSettings;
import org.telnevo.lib.utils.DateUtils;
import org.telnevo.lib.utils.HtmlUtils;
import org.telnevo.lib.utils.JsonUtils;
import org.telnevo.lib.utils.LibProperties;
import org.telnevo.lib.utils.UrlHostUtils;
import org.telnevo.lib.utils.ValueRef;
import org.telnevo.lib.utils.XmlUtils;

/**
 * Most controls are inherited from the base class and wired here. Dialog boxes are created lazily
 * through getters, and the batch list, current batch and dirty flag are the state that saving and
 * the queue runner rely on.
 */
public class WFMainUI extends WFMainUIBase {

    private static final Logger LOGGER = Logger.getLogger(WFMainUI.class.getName());
    private static final int NOTIFICATION_DURATION_MS = 5000;
    private final MessageDialogBox messageBox = new MessageDialogBox((Stage) TelneVoApp.getPrimaryWindow());
    private final TextInputDialogBox textInputBox = new TextInputDialogBox((Stage) TelneVoApp.getPrimaryWindow());
    private final WaitDialogBox waitBox = new WaitDialogBox(TelneVoApp.getPrimaryWindow());
    /**
     * Stamp of the most recent stop-all request from System.nanoTime. A stop-all worker compares
     * its saved copy with this stamp to decide whether it still owns the wait box. The initial -1
     * means no stop-all has run yet.
     */
    private long lastStopTime = -1;
    /**
     * Default number of recent save files shown in the recent-locations menu. removeRecentFile
     * rebuilds the menu with this limit.
     */
    private int recentFileLimit = 8;
    /**
     * Set whenever batches, items, progress or queued-run settings change. confirmExit reads it to
     * decide whether to offer a save or an auto-save before quitting.
     */
    private boolean dirty;
    private String saveFilePath;
    /**
     * The batch shown in the summary and table, or null when a category or the root is selected.
     * It is written only through setCurrentBatch, which maps the tree's root batch to null.
     */
    private WFDownloadBatch currentBatch;
    /**
     * Every batch known to the window, across all categories. The same list instance is cleared
     * and refilled by getAvailableBatches instead of being replaced, so holders of the reference
     * see the new contents.
     */
    private List<WFDownloadBatch> batches = new ArrayList<>();
    /**
     * The single listener instance registered on each batch through addListenerIfAbsent, so a
     * batch never receives it twice.
     */
    private WFDownloadBatch.BatchListener batchListener;
    private InputBox inputBox;
    private BatchAddBox batchAddBox;
    private BatchAddBox updateBatchBox;
    private LinksFindBox linksFindBox;
    private ProxyConfigBox proxyConfigBox;
    private SettingsBox settingsBox;
    private PostBatchCreationConfirmBox postCreationConfirmBox;
    private BatchItemPropertiesEditBox batchItemPropertiesBox;
    private DownloadItemPropertiesEditBox downloadItemPropertiesBox;
    private DownloadItemInfoBox downloadItemInfoBox;
    private BatchLinkSearchInputBox batchLinkSearchInputBox;
    private BatchLinkSearchBox batchLinkSearchBox;
    private BatchAddViaPatternBox patternBatchBox;
    private BatchAddViaClipboardBox clipboardBatchBox;
    private BatchAddViaSingleUrlBox singleUrlBatchBox;
    private BatchAddWizardBox wizardBatchBox;
    private BatchAddEmptyBox emptyBatchBox;
    private BatchAddForHyperlinksBox hyperlinksBatchBox;
    private BatchAddForImagesBox imagesBatchBox;
    private BatchAddForVideosBox videosBatchBox;
    private BatchAddForForumsBox forumsBatchBox;
    private BatchAddForOpenDirectoryBox openDirectoryBatchBox;
    private BatchAddForCrawlerBox crawlerBatchBox;
    private BatchAddForProgrammersBox programmersBatchBox;
    private PLFConfigEditBox plfConfigBox;
    private FailedDownloadItemsViewer failedItemsViewer;
    private FailedBatchesViewer failedBatchesViewer;
    private ExportBatchBox exportBatchBox;
    private ImportCookiesBox importCookiesBox;
    private CaptchaDisplayer captchaDisplayer;
    private WebBrowserDialogBox webBrowserBox;
    private DragAndDropPlainTextBox dragDropBox;
    private SplitMenuButton updateSplitButton;
    private MenuItem updateNowItem;
    private MenuItem setUpdateUrlItem;
    private MenuItem updaterConfigItem;
    private MenuItem lastUpdateSummaryItem;
    private Button openFolderButton;
    private Button exportButton;
    private BatchUpdaterConfigEditorBox updaterConfigBox;
    private BatchLocationChangeConfigBox locationChangeConfigBox;
    private BatchLocationsChangeConfigBox locationsChangeConfigBox;
    private BatchLocationChangeRunBox locationChangeRunBox;
    private MultipleBatchRenameByUrlBox renameBatchesBox;
    private BulkBatchCategorization categorizationBox;
    private BatchStatsDisplayBox statsBox;
    private DupLinkFinderInOtherBatchesEditorBox dupLinkFinderBox;
    private FileChooser fileChooser;
    private DirectoryChooser directoryChooser;
    private List<MenuItem> recentFileItems;
    /**
     * Save and load handler given this window at construction time. initialize activates it before
     * any file is auto-loaded.
     */
    private FileHandler fileHandler = new FileHandler(this);
    private Notifier notifier;
    private Hyperlink updateHyperlink;
    private BatchRestartHandler restartHandler;
    private BatchQueueRunner queueRunner;
    private QueuedBatchRunMonitor queueRunMonitor;
    private QueuedBatchRunConfigBox queuedRunConfigBox;
    /**
     * Settings for queued multi-batch runs, including which batch ids are skipped. It is created
     * on first use from defaults or taken from the app config by setQueuedBatchRunConfig.
     */
    private QueuedBatchRunConfig queuedBatchRunConfig;
    private UpdateManager updateManager;
    private WFScheduledTasks scheduledTasks;
    private WFTreeHandle treeHandle;
    /**
     * Filter control wrapping the item table. Its item list is what the table actually shows, so
     * every table change goes through tableItems.
     */
    private TableFilterControl<WFDownloadItem> tableFilter;
    /**
     * The filter's backing list, cached once in setupUpdateButtons. The add, remove and clear
     * helpers and showBatch all change the table only through this list.
     */
    private ObservableList<WFDownloadItem> tableItems;
    private TextField treeSearchField;
    private Menu batchOrganizationMenu;
    private MenuItem quickRenameItem;
    private MenuItem categorizeItem;
    private MenuItem batchStatsItem;
    private JsonNavigatorTestBox jsonNavigatorBox;
    private PLFCodeGetterBox plfCodeBox;

    /**
     * Builds the whole window at once. The dialog fields that take the primary window are
     * initialised before this body runs, so the primary window must already exist when the class
     * is constructed.
     */
    public WFMainUI() {
        initialize();
    }

    /**
     * Runs the start-up steps in a fixed order. The notifier comes first because later steps may
     * post messages. buildMenus creates the table filter and tree handle that showBatch and batch
     * loading use. The config is applied before auto-loading so the last save path has already
     * been checked. Runners start only after loading.
     */
    private void initialize() {

        setNotifier(new Notifier(batchItemsPane));
        clearRecentMenu();
        createBatchListener();
        buildMenus();
        getFileHandler().setActive(true);

        // Shows the empty state: the table is cleared, the summary labels are reset and batch
        // controls are disabled until a batch is picked.
        showBatch((WFDownloadBatch) null);

        // The app config may be switched to legacy cookie import before applyConfig reads it, so
        // this call must come first.
        WFAppConfig appConfig = loadAppConfig();
        applyConfig(appConfig);

        // Cookies are cleared before applyConfig's imported cookies are used by any fetch. Nothing
        // is downloaded yet at this point.
        TelneVoApp.clearCookies();

        // Loads the last saved batches file if the config asks for it. The file path was already
        // replaced by the default location in applyConfig when the stored file was missing.
        autoLoadLastFile();

        initRunners();

        // Lets links, text and files be dropped anywhere on this window.
        setupDragAndDrop();

        //listen to key events
        registerKeyHandler();

    }

    /**
     * Reads the shared app config and turns on legacy cookie import mode for app versions 1 to 10.
     * A version of 0 or below, or a null config, leaves the mode untouched. For example, version 9
     * turns it on and version 11 leaves it off.
     */
    private WFAppConfig loadAppConfig() {

        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        int currentVersionInt = TextUtils.getCurrentVersion();
        boolean legacyCookieImporter = appConfig != null && currentVersionInt > 0 && currentVersionInt < 11;
        if (legacyCookieImporter) {
            appConfig.setLegacyCookieImportMode(true);
        }
        return appConfig;
    }

    /**
     * Rearranges the FXML menus and builds the controls added in code. It ends by creating the
     * table filter and the tree handle, which later steps depend on.
     */
    private void buildMenus() {

        // These two items are taken out of the tasks menu before being added to the organisation
        // submenu below, so each item sits in one menu only.
        tasksMenu.getItems().removeAll(removeCompletedItem, removeAllItem);

        batchOrganizationMenu = new Menu("Batch organization");
        quickRenameItem = new MenuItem("Quickly rename all batches using their source URLs");
        categorizeItem = new MenuItem("Categorize batches into folders by website/URL");
        batchStatsItem = new MenuItem("Batch stats");

        batchOrganizationMenu.getItems().addAll(quickRenameItem, categorizeItem, new SeparatorMenuItem(), removeCompletedItem, removeAllItem);

        //add listeners
        quickRenameItem.setOnAction(ee -> renameBatchesByUrl());
        categorizeItem.setOnAction(ee -> categorizeBatches());
        batchStatsItem.setOnAction(ee -> showBatchStats());

        // The batch stats item goes straight into the tasks menu, next to the organisation
        // submenu, and not inside it.
        tasksMenu.getItems().addAll(batchOrganizationMenu, batchStatsItem);

        // The run monitor starts with an empty centre; the queued-run monitor fills it when shown.
        runMonitorBorderPane.setCenter(null);

        viewFailedLink.setVisible(false);

        updateHyperlink = new Hyperlink();

        // Turns the refresh icon on the FXML update button by a quarter turn, to match the new
        // split-button icon created later.
        updateBatchButton.getGraphic().setRotate(90);

        // The ETA container is taken out of the summary row, so the ETA label still gets text but
        // is not shown there.
        batchInfoBox.getChildren().remove(etaContainer);

        //let progress col take all its space
        HBox.setHgrow(progressStatsColumn, Priority.ALWAYS);

        runMonitorPane.setText("Batch-run monitor");
        showProgressItem.setText("Show/hide queue progress");

        // Search field for the batch tree, placed in the spacer row and stretched to take the
        // remaining width. WFTreeSearch attaches its own listeners, so the instance does not need
        // to be kept.
        treeSearchField = new TextField();
        spacerRow.getChildren().add(treeSearchField);
        HBox.setHgrow(treeSearchField, Priority.ALWAYS);

        new WFTreeSearch(this, treeSearchField);

        //outside debug mode the memory items are removed, in debug mode a separate debug menu is added
        ObservableList<MenuItem> items = freeMemoryItem.getParentMenu().getItems();
        // Outside debug mode both memory items are removed from their parent menu. In debug mode a
        // Debug menu is appended instead, and its check items write straight into static library
        // flags.
        if (!TelneVoApp.isDebugMode()) {
            items.remove(freeMemoryItem);
            items.remove(printMemoryItem);
        } else {
            Menu debugMenu = new Menu("Debug");
            MenuItem jsonNavigatorItem = new MenuItem("Json Path Navigator");
            jsonNavigatorItem.setOnAction(ee -> getJsonNavigatorBox().open());

            MenuItem getPLFCodeItem = new MenuItem("Get website script/code");
            getPLFCodeItem.setOnAction(ee -> getPlfCodeBox().open());

            CheckMenuItem disableAutoSizeCheckItem = new CheckMenuItem("Disable auto link size check");
            // The flag is static on LinksFindBox, so toggling it affects every link search opened
            // afterwards, not just the next one.
            disableAutoSizeCheckItem.setOnAction(e -> LinksFindBox.disableSizeChecks = disableAutoSizeCheckItem.isSelected());

            CheckMenuItem optimizeForErraticConnetionItem = new CheckMenuItem("Optimize for erratic connections");
            optimizeForErraticConnetionItem.setSelected(ConnectionSettings.optimizeForErraticConnections);
            // The check item starts from the current static connection setting, so it reflects the
            // value already in effect.
            optimizeForErraticConnetionItem.setOnAction(e -> ConnectionSettings.optimizeForErraticConnections = optimizeForErraticConnetionItem.isSelected());

            CheckMenuItem enableGzipItem = new CheckMenuItem("Enable GZip encoding for all doc requests");
            enableGzipItem.setOnAction(e -> ConnectionSettings.enableGzipForDocs = enableGzipItem.isSelected());

            MenuItem hlsTestItem = new MenuItem("HLS Download test");
            HLSDownloadTestBox hlsDownloadTestBox = new HLSDownloadTestBox((Stage) TelneVoApp.getPrimaryWindow());
            hlsTestItem.setOnAction(e -> hlsDownloadTestBox.showWithTitle("HLS download test"));

            MenuItem fixIGLinks = new MenuItem("Fix IG link connect issue in current batch");
            fixIGLinks.setOnAction(e -> fixInstagramLinks());
            MenuItem enablePinterestItem = new MenuItem("Modify Pinterest URLs");
            enablePinterestItem.setOnAction(e -> editPinterestLinks());

            CheckMenuItem downgradePinterestItem = new CheckMenuItem("Downgrade Orig Pinterest Image URLs");
            downgradePinterestItem.setOnAction(e -> PinterestFetchHandler.downgradeOriginalImageUrls = downgradePinterestItem.isSelected());

            debugMenu.getItems().addAll(jsonNavigatorItem, getPLFCodeItem, disableAutoSizeCheckItem, optimizeForErraticConnetionItem, enableGzipItem, hlsTestItem, fixIGLinks, enablePinterestItem, downgradePinterestItem);
            
            items.add(debugMenu);
        }

        startSplitButton.setTooltip(new Tooltip("Start the currently selected batch of downloads"));
        addSplitButton.setTooltip(new Tooltip("Add a download task"));

        // The item table is configured before setupUpdateButtons wraps it in the filter control.
        setupItemTable(getItemTable());

        // Creates the toolbar buttons and the table filter. tableItems is only available after
        // this call.
        setupUpdateButtons();

        //this is used to manage the tree with categories and batches
        this.treeHandle = setupTreeHandle(getBatchTreeNodes());
    }

    /**
     * Creates the restart handler, queue runner, run monitor, update checker and scheduled tasks.
     * Until this runs, restartHandler and queueRunner are null.
     */
    private void initRunners() {
        restartHandler = new BatchRestartHandler();

        queueRunMonitor = new QueuedBatchRunMonitor(this, progressIndicator, cancelButton, progressLabelOne, progressLabelTwo, runMonitorBorderPane, runMonitorPane);
        // Puts the monitor's progress labels and indicator into their idle state before any run
        // starts.
        queueRunMonitor.reset();

        queueRunner = new BatchQueueRunner(this);

        // The update checker reports through the notifier, the status bar and the hyperlink
        // created in buildMenus.
        updateManager = new UpdateManager(
                getNotifier(), statusBar, updateHyperlink, "http://app-vendor.example/update/check");

        scheduledTasks = new WFScheduledTasks(this);
        // Starts the periodic jobs defined by WFScheduledTasks, which receive this window to act
        // on.
        scheduledTasks.schedule();
    }

    /**
     * Empties the recent-locations menu and disables it. refreshRecentMenu enables it again only
     * when at least one path is listed.
     */
    @SuppressWarnings("unchecked")
    private void clearRecentMenu() {
        recentLocationsMenu.getItems().clear();
        recentLocationsMenu.setDisable(true);

    }

    /**
     * Turns the two add-URL buttons into 36-pixel icon buttons and appends open-folder, export,
     * the update split button, a spacer and the table filter to their shared parent row. It also
     * creates the table filter and caches its item list.
     */
    private void setupUpdateButtons() {

        Pane parent = (Pane) this.addUrlButton.getParent();

        // Side length in pixels of the square toolbar buttons. The split button is 20 pixels
        // wider, 56 by 36, to leave room for its arrow.
        double dim = 36;

        addUrlButton.setText(null);
        addUrlButton.setPrefSize(dim, dim);
        addUrlButton.setMaxSize(dim, dim);
        ImageView imageView = new ImageView(new Image("/app_icons/add_one-24x24.png"));
        addUrlButton.setGraphic(imageView);

        addMultipleUrlsButton.setText(null);
        addMultipleUrlsButton.setPrefSize(dim, dim);
        ImageView imageView2 = new ImageView(new Image("/app_icons/add_many-24x24.png"));
        addMultipleUrlsButton.setGraphic(imageView2);
        addMultipleUrlsButton.setMaxSize(dim, dim);

        //make a split menu button for the update
        this.updateNowItem = new MenuItem("Update current batch");
        updateNowItem.setOnAction(ee -> updateCurrentBatch());
        this.setUpdateUrlItem = new MenuItem("Set URL to update from");
        setUpdateUrlItem.setOnAction(ee -> changeUpdateUrl());
        this.updaterConfigItem = new MenuItem("Configure update setting");
        updaterConfigItem.setOnAction(ee -> configureUpdater());
        this.lastUpdateSummaryItem = new MenuItem("Last update summary");
        lastUpdateSummaryItem.setOnAction(ee -> showLastUpdate());

        // Clicking the main part of the split button runs the same update as the first menu entry.
        // The other entries change the source URL, configure the updater or show the last update
        // summary.
        this.updateSplitButton = new SplitMenuButton(updateNowItem, setUpdateUrlItem, updaterConfigItem, new SeparatorMenuItem(), lastUpdateSummaryItem);
        this.updateSplitButton.setPrefSize(dim + 20, dim);
        this.updateSplitButton.setMaxSize(dim + 20, dim);
        this.updateSplitButton.setOnAction(ee -> updateCurrentBatch());
        this.updateSplitButton.setTooltip(new Tooltip("Update this batch with new links since last run"));
        ImageView refreshImageView = new ImageView(new Image("/app_icons/Refresh_24x24.png"));
        this.updateSplitButton.setGraphic(refreshImageView);
        this.updateSplitButton.getGraphic().setRotate(90);

        this.openFolderButton = new Button();
        this.openFolderButton.setPrefSize(dim, dim);
        this.openFolderButton.setOnAction(ee -> openBatchFolder(getSelectedBatch()));
        this.openFolderButton.setTooltip(new Tooltip("Open this batch's folder"));
        this.openFolderButton.setMaxSize(dim, dim);
        ImageView openImageView = new ImageView(new Image("/app_icons/Open-24x24.png"));
        this.openFolderButton.setGraphic(openImageView);

        this.exportButton = new Button();
        this.exportButton.setPrefSize(dim, dim);
        this.exportButton.setOnAction(ee -> exportCurrentBatch());
        this.exportButton.setTooltip(new Tooltip("Export this batch"));
        this.exportButton.setMaxSize(dim, dim);
        ImageView exportImageView = new ImageView(new Image("/app_icons/item_export_blue-24x24.png"));
        this.exportButton.setGraphic(exportImageView);

        Label l = new Label();//just a spacer
        l.setMaxSize(5, 5);

        // The filter control wraps the item table, so the rows the table shows come from the
        // filter.
        this.tableFilter = new TableFilterControl<>(getItemTable());

        // Cached once here. showBatch and the listener helpers change the table only through this
        // list, which keeps the filter in charge of the displayed rows.
        this.tableItems = tableFilter.getItems();

        this.tableFilter.setImplementation(new WFDownloadItemTableFilterImplmentation(
                TelneVoApp.getPrimaryWindow()));

        // Children are appended to the row in this order, after the existing add-URL buttons.
        parent.getChildren().addAll(openFolderButton, exportButton, this.updateSplitButton, l, tableFilter);

    }

    /**
     * Applies columns and the row context menu built by WFTableContextMenuCreator to the item
     * table.
     */
    private void setupItemTable(TableView<WFDownloadItem> itemTable) {

        WFTableInitializer tableInitializer = new WFTableInitializer(itemTable, createItemContextMenu());
        tableInitializer.configure();
    }

    /**
     * Builds the tree with its context-menu creator and selection listener and returns the handle
     * through which the root batch item is reached.
     */
    private WFTreeHandle setupTreeHandle(TreeView<WFTreeNode> treeView) {

        WFTreeInitializer2 treeInitializer = new WFTreeInitializer2(treeView, createTreeMenuCreator(), createTreeSelectionListener());
        return treeInitializer.createHandle();
    }

    private ContextMenu createItemContextMenu() {

        WFTableContextMenuCreator creator = new WFTableContextMenuCreator(this);
        return creator.createMenu();
    }

    private WFTreeContextMenuCreator createTreeMenuCreator() {

        WFTreeContextMenuCreator creator = new WFTreeContextMenuCreator(this);
        return creator;
    }

    /**
     * Maps a tree selection to the shown batch. A batch node shows its batch, and a category or
     * root node clears the view. A null new value, such as a cleared selection, leaves the current
     * batch on screen.
     */
    private ChangeListener<TreeItem<WFTreeNode>> createTreeSelectionListener() {

        ChangeListener<TreeItem<WFTreeNode>> changeListener = (observable, oldValue, newValue) -> {

            // Identical old and new values are ignored, so selecting the same item again does not
            // reload the table.
            if (oldValue != newValue) {
                if (newValue != null) {
                    WFTreeNode value = newValue.getValue();
                    if (value.getType() == WFTreeNodeType.BATCH) {
                        BatchTreeNode batchTreeNode = (BatchTreeNode) value;
                        showBatch(batchTreeNode.getBatch());
                    } else {
                        //its either a category or root then set to null
                        showBatch((WFDownloadBatch) null);
                    }
                }

            }

        };
        return changeListener;
    }
    

    /**
     * Builds the one listener shared by all batches. Each callback ignores batches other than the
     * selected one, except that onFinished may schedule a restart for any batch. Table work runs
     * directly on the FX thread or is posted with runLater from worker threads.
     */
    private void createBatchListener() {
        batchListener = new WFDownloadBatch.BatchListener() {

            @Override
            public void onItemsAdded(WFDownloadBatch batch, List<WFDownloadItem> items) {
                // New items of the selected batch are appended to the table and the table scrolls
                // to the end, so growing batches stay in view.
                if (batch.equals(getSelectedBatch())) {
                    setDirty(true);
                    // Callbacks may come from download threads, so table changes are done directly
                    // only on the FX thread and otherwise posted with runLater.
                    if (Platform.isFxApplicationThread()) {
                        addTableItems(items);

                        scrollToEnd(getItemTable());
                    } else {
                        Platform.runLater(() -> {

                            addTableItems(items);

                            scrollToEnd(getItemTable());
                        });
                    }
                }
            }

            @Override
            public void onItemsRemoved(WFDownloadBatch batch, List<WFDownloadItem> items) {
                // Removing items marks the state dirty and drops the same objects from the table
                // list.
                if (batch.equals(getSelectedBatch())) {

                    setDirty(true);
                    if (Platform.isFxApplicationThread()) {
                        removeTableItems(items);
                    } else {
                        Platform.runLater(() -> {
                            removeTableItems(items);

                        });
                    }
                }
            }

            @Override
            public void onStarted(WFDownloadBatch batch, int total) {
                // On the FX thread getSelectedBatch is used, which is the same batch because of
                // the equality check above.
                if (batch.equals(getSelectedBatch())) {

                    if (Platform.isFxApplicationThread()) {
                        showNotification("Download in progress for " + getSelectedBatch().getBatchName());
                        setLabelTextLater(totalDownloadsValue, String.valueOf(total));
                    } else {
                        Platform.runLater(() -> {
                            showNotification("Download in progress for " + batch.getBatchName());
                            setLabelTextLater(totalDownloadsValue, String.valueOf(total));

                        });
                    }
                }
            }

            @Override
            public void onConcurrencyChanged(WFDownloadBatch batch, int oldConcurrency, int newConcurrency) {
                //none as of now
            }

            @Override
            public void onProgress(WFDownloadBatch batch, int total, int successful, int failed) {
                // Progress marks the state dirty, so downloaded counts are saved on exit.
                if (batch.equals(getSelectedBatch())) {
                    setDirty(true);
                    if (Platform.isFxApplicationThread()) {
                        updateCounters(total, successful, failed);
                    } else {
                        Platform.runLater(() -> {
                            updateCounters(total, successful, failed);
                        });
                    }
                }
            }

            @Override
            public void onFinished(WFDownloadBatch batch, int total, int successful, int failed) {

                if (batch.equals(getSelectedBatch())) {
                    if (Platform.isFxApplicationThread()) {
                        showNotification("Downloads completed for " + getSelectedBatch().getBatchName());
                        updateCounters(total, successful, failed);

                        updatePlaceholder(batch, getItemTable());
                    } else {
                        Platform.runLater(() -> {
                            showNotification("Downloads completed for " + batch.getBatchName());
                            updateCounters(total, successful, failed);
                            updatePlaceholder(batch, getItemTable());
                        });
                    }
                }
                // Runs for every batch, selected or not. A batch that finished without being
                // stopped and is still incomplete is handed to the restart handler, so for example
                // one with failed items retries.
                if (!batch.getDownloader().isStopped() && !batch.isCompleted()) {
                    restartHandler.scheduleRestart(batch);

                }
            }

            @Override
            public void onItemsCleared(WFDownloadBatch batch) {

                if (batch.equals(getSelectedBatch())) {


                    setDirty(true);
                    if (Platform.isFxApplicationThread()) {
                        clearTableItems();
                    } else {
                        Platform.runLater(() -> {

                            clearTableItems();
                        });
                    }
                }

            }

            @Override
            public void onUpdateStarted(WFDownloadBatch batch) {
                if (batch.equals(getSelectedBatch())) {
                    if (Platform.isFxApplicationThread()) {
                        showNotification("Update started for " + getSelectedBatch().getBatchName());
                    } else {
                        Platform.runLater(() -> {
                            showNotification("Update started for " + batch.getBatchName());
                        });
                    }
                }
            }

            @Override
            public void onUpdateFinished(WFDownloadBatch batch) {
                if (batch.equals(getSelectedBatch())) {
                    // The batch's update exception, if any, is turned into a readable message and
                    // appended, e.g. "Update ended for X. Error: …".
                    Exception error = batch.getUpdateException();

                    String message = "Update ended for " + getSelectedBatch().getBatchName();

                    if (error != null) {
                        message += ". Error: " + LinkSearchUtils.toErrorMessage(error);
                    }

                    final String finalMessage = message;

                    if (Platform.isFxApplicationThread()) {
                        showNotification(finalMessage);
                    } else {
                        Platform.runLater(() -> {
                            showNotification(finalMessage);
                        });
                    }

                }
            }
        };
    }

    /**
     * Writes the three counters through runLater and shows the failed-items link only when the
     * failed count is above zero.
     */
    private void updateCounters(int total, int successful, int failed) {
        setLabelTextLater(totalDownloadsValue, String.valueOf(total));
        setLabelTextLater(successfulValue, String.valueOf(successful));
        setLabelTextLater(failedValue, String.valueOf(failed));

        //only show if something failed
        setCancelVisible(failed > 0);
    }

    @Override
    @FXML
    protected void miExitPressed(ActionEvent event) {
        exit();
    }

    @Override
    @FXML
    protected void btnStartPressed(ActionEvent event) {
        startCurrentBatch();
    }

    /**
     * After the stop request is issued, a garbage collection is requested to release memory held
     * by the stopped downloads.
     */
    @Override
    @FXML
    protected void btnStopPressed(ActionEvent event) {
        stopCurrentBatch();

        TelneVoApp.runGarbageCollection();
    }

    /**
     * Asks first when batches are updating or a queued run is active. The queue runner is stopped
     * before the batches, so the queued run ends together with them. The stop itself is not
     * forced.
     */
    @Override
    @FXML
    protected void btnStopAllPressed(ActionEvent event) {

        if (confirmStopAll()) {

            BatchQueueRunner queueRunner = getQueueRunner();
            if (queueRunner.isRunning()) {
                queueRunner.stop();
            }

            stopAllBatches(false);

            TelneVoApp.runGarbageCollection();
        }

    }

    /**
     * Starts an update of the selected batch, which fetches new links and downloads them. Any
     * exception is logged and shown. Nothing happens when no batch is selected.
     */
    private void updateCurrentBatch() {

        WFDownloadBatch batch = getSelectedBatch();
        if (batch != null) {

            try {

                batch.startUpdateAndDownload();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Failed to update current batch", ex);

                getMessageBox().showMessage("Failed to update the batch", "Failed to update the batch. Reason: " + ex.getMessage());
            }

        }
    }

    /**
     * Prefills a BatchItem with the batch's source URL and site config and lets the user edit it.
     * When the box is settled, the URL is written back. The site config is replaced only when a
     * new fetch config was produced, otherwise the old one stays.
     */
    private void changeUpdateUrl() {
        WFDownloadBatch batch = getSelectedBatch();

        if (batch == null) {
            getMessageBox().showMessage("No current batch", "No current batch is selected");
            return;
        }

        BatchAddBox updateBatchBox = getUpdateBatchBox();

        BatchItem item = new BatchItem();
        item.setUrl(batch.getSourcePageUrl());
        item.setSiteConfigJson(batch.getSourcePageLfsConfig());

        updateBatchBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Update URL for batch", item);

        if (updateBatchBox.isSettled()) {
            batch.setSourcePageUrl(item.getUrl());
            FetchConfig fetchConfig = item.getFetchConfig();
            // The fetch config is stored on the batch as JSON of its converted site-config form.
            if (fetchConfig != null) {
                //save as json string
                batch.setSourcePageLfsConfig(JsonUtils.toJson(PLFSiteConfig.convert(fetchConfig)));
            }

        } else {

            getMessageBox().showMessage("Operation canceled", "Action was canceled by you.");

        }

    }

    /**
     * Opens the updater config editor for the selected batch. It is refused when no batch is
     * selected or when the global override in the app config is on, because per-batch settings
     * would then be ignored.
     */
    private void configureUpdater() {
        WFDownloadBatch batch = getSelectedBatch();

        if (batch == null) {
            getMessageBox().showMessage("No current batch", "No current batch is selected");
            return;
        }

        if (TelneVoApp.getAppConfig().isOverrideUpdaterConfig()) {
            getMessageBox().showMessage("Error. Global override mode set in General Settings", "Error. Global override mode has been set in General Settings. You need to disable that first.");
            return;
        }

        WFDownloadBatch.UpdaterConfig updaterConfig = batch.getUpdaterConfig();

        BatchUpdaterConfigEditorBox updaterConfigBox = getUpdaterConfigBox();
        updaterConfigBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Updater Config", updaterConfig);

        // A box still pending after it closes is treated as canceled and reported as such.
        if (updaterConfigBox.isPending()) {
            getMessageBox().showMessage("Operation canceled", "Action was canceled by you.");
        }

    }

    /**
     * Builds a multi-line summary of the selected batch's last update: dates, duration, status, an
     * error line only when an error was stored, failed count, item counts before and after, and
     * items added.
     */
    private void showLastUpdate() {
        WFDownloadBatch batch = getSelectedBatch();

        if (batch == null) {
            getMessageBox().showMessage("No current batch", "No current batch is selected");
            return;
        }

        BatchUpdateSummary batchUpdateSummary = batch.getLastUpdateSummary();
        if (batchUpdateSummary == null) {
            getMessageBox().showMessage("No info yet", "No info about last update yet. Start a new update and this info will be available later.");
        } else {
            //show updates
            StringBuilder builder = new StringBuilder();

            String error = batchUpdateSummary.getError();
            // A null error gives an empty string, so no "Reason:" line appears for successful
            // updates.
            error = error == null ? "" : "Reason: " + error + "\n";

            builder.append("Start date: ").append(DateUtils.format(batchUpdateSummary.getStartTime())).append("\n")
                    .append("End date: ").append(DateUtils.format(batchUpdateSummary.getEndTime())).append("\n")
                    .append("Duration: ").append(batchUpdateSummary.getDurationInReadableForm()).append("\n")
                    .append("Status: ").append(batchUpdateSummary.isSuccessful() ? " Success" : "Failed").append("\n").append(error)
                    .append("Failed downloads: ").append(batch.getFailedCount()).append("\n")
                    .append("Item count before update: ").append(batchUpdateSummary.getItemCountsBeforeUpdate()).append("\n")
                    .append("Item count after update: ").append(batchUpdateSummary.getItemCountsAfterUpdate()).append("\n")
                    .append("New items added: ").append(batchUpdateSummary.getNumberOfItemsAdded()).append("\n");

            getMessageBox().showMessage("Last update summary for: " + batch.getBatchName(), builder.toString());
        }
    }

    /**
     * Returns whether stop-all may go ahead. At most one question is asked: the update warning
     * takes priority over the queued-run warning. When neither applies, it returns true without
     * asking.
     */
    private boolean confirmStopAll() {

        List<WFDownloadBatch> batches = getBatches();

        int option = -1;
        BatchQueueRunner queueRunner = getQueueRunner();
        // A null or empty batch list counts as not updating.
        boolean updating = batches != null && !batches.isEmpty() && batches.stream().anyMatch(b -> b.isUpdating());
        if (updating) {
            option = askConfirm("Confirm stopping batches with updates going on",
                    "One or more batches is currently being updated. Stopping them may lead to inconsistencies. Do you still want to stop all batches?");
            if (option != MessageDialogBox.RESULT_YES) {
                return false;
            }
        } else if (queueRunner.isRunning()) {
            option = askConfirm("Confirm stopping queued batch run", "You have a queued batch run in progress. Do you still want to stop all batches?");
            if (option != MessageDialogBox.RESULT_YES) {
                return false;
            }
        }

        return true;
    }

    /**
     * Stops the selected batch on a worker thread. When that batch is updating, the user must
     * confirm first because stopping mid-update can leave it inconsistent.
     */
    private void stopCurrentBatch() {

        WFDownloadBatch batch = getSelectedBatch();
        if (batch != null) {
            String name = batch.getBatchName();
            if (batch.isUpdating()) {
                int option = askConfirm("Confirm stopping batch", "The batch \"" + name + "\" which you are trying to stop is currently being updated i.e., fetching and downloading the latest links from the source page. Stopping it now could lead to inconsistencies. Do you still want to stop the batch?");
                if (option != MessageDialogBox.RESULT_YES) {
                    return;
                }
            }

            showNotification("Stopping batch " + name);
            stopBatch(batch);

        } else {
            showNotification("No download batch selected ");
            showMessage("Stop failed", "No download batch selected ");
        }

    }

    /**
     * Stops every batch on a worker thread while a wait box is shown. Batches that still have
     * running, manually managed items are counted. If any remain, the user may repeat the stop
     * with force set to true. Concurrent calls are separated through lastStopTime.
     */
    private void stopAllBatches(final boolean force) {
        List<WFDownloadBatch> batches = getBatches();
        if (batches != null && !batches.isEmpty()) {

            // Runnable with its own field so it can remember which stop-all request it belongs to.
            Runnable run = new Runnable() {
                long savedStopTime;

                @Override
                public void run() {
                    try {
                        // Captured when the worker starts, after lastStopTime was set by this
                        // call. A later stop-all changes lastStopTime and so marks this worker as
                        // outdated.
                        this.savedStopTime = lastStopTime;
                        int totalFailed = 0;
                        for (WFDownloadBatch batch : batches) {
                            // Counts batches, not items: each batch that reports at least one
                            // incomplete item adds one. For example, three batches reporting 0, 2
                            // and 5 give a total of 2.
                            int failed = batch.stopAndCountIncomplete(force);
                            if (failed > 0) {
                                totalFailed += 1;
                            }
                        }

                        // The wait box is closed before any follow-up dialog, but only if no newer
                        // stop-all has since shown its own wait box.
                        closeWaitIfCurrent();

                        if (totalFailed > 0) {
                            final int finalFailed = totalFailed;
                            // Chooses singular or plural wording. A total of 1 gives " batch is "
                            // and " it ", any other total gives " batches are " and " them ".
                            String batchNoun = finalFailed == 1 ? " batch is " : " batches are ";
                            String pronoun = finalFailed == 1 ? " it " : " them ";

                            Platform.runLater(() -> {

                                int option = askConfirm("Stop All failed",
                                        finalFailed + batchNoun + "still running because you have set some download items in" + pronoun + "to be manually managed by you. You have to stop them manually or \"add them back to queue\". You can choose to forcefully stop them now.");

                                // Answering yes starts a new forced stop-all, which sets a new
                                // stamp and shows the wait box again.
                                if (option == MessageDialogBox.RESULT_YES) {
                                    //forcefully stop
                                    stopAllBatches(true);
                                }
                            });

                        } else {
                            showMessageLater("Stop All successful", "All ongoing download batches have been stopped successfully.");
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Stop All failed", ex);
                        closeWaitIfCurrent();
                        showMessageLater("Stop All failed", "Unable to stop all ongoing batch downloads. Please try again.");
                    }
                }

                //only close the wait box if no newer stop-all was started meanwhile
                private void closeWaitIfCurrent() {
                    if (this.savedStopTime == lastStopTime) {
                        getWaitBox().closeLater();
                    }
                }
            };

            // The stamp is set before the thread starts, so the worker's saved copy matches it
            // unless another stop-all follows first.
            lastStopTime = System.nanoTime();

            getWaitBox().showMessage("Stopping all batch downloads...", true);

            Thread t = new Thread(run);
            t.start();
        }
    }

    /**
     * Forces the batch to stop on a worker thread, then reports on the FX thread. Running,
     * manually managed items make the stop fail. On success, the message also warns when a queued
     * run is still active.
     */
    private void stopBatch(final WFDownloadBatch batch) {

        Runnable run = () -> {

            // The returned count is the number of items still running after the forced stop. The
            // messages below treat them as manually managed items.
            final int failedItemsCount = batch.stopAndCountIncomplete(true);

            Platform.runLater(() -> {
                //now check for success

                if (failedItemsCount > 0) {
                    showNotification("Failed to stop " + batch.getBatchName() + ". " + failedItemsCount + " manually managed items running.");
                    showMessage("Stop failed", "Failed to stop "
                            + batch.getBatchName() + " because it contains " + failedItemsCount + " running item(s) which you have set to be manually managed by you. Either stop them manually or add them back to queue.");
                } else {
                    // A successful single stop does not end a queued run, so the user is pointed
                    // to Stop All when one is active.
                    BatchQueueRunner queueRunner = getQueueRunner();
                    boolean isRunning = queueRunner.isRunning();
                    String title = isRunning ? "Stop successful but batch run still active" : "Stop successful";
                    String message = "Successfully stopped " + batch.getBatchName();
                    if (isRunning) {
                        message += ". Note that your multi-batch run is still active. Use \"Stop All\" if you want to stop that too.";
                    }
                    showNotification(message);
                    showMessage(title, message);
                }

            });

        };

        Thread t = new Thread(run);
        t.start();

    }

    /**
     * Starts the batch's downloads on a new thread so the FX thread is not blocked.
     * showNotification posts its own runLater, so it can be called from this worker.
     */
    private void restartBatch(final WFDownloadBatch batch) {
        Runnable run = () -> {
            batch.startDownloads();

            showNotification("Successfully restarted " + batch.getBatchName());

        };

        Thread t = new Thread(run);
        t.start();
    }

    /**
     * Restarts the selected batch unless it is currently updating, since an update starts its
     * downloads itself.
     */
    private void startCurrentBatch() {

        WFDownloadBatch batch = getSelectedBatch();
        if (batch != null) {

            if (batch.isUpdating()) {
                showMessageLater("Start/Restart error", "Cannot start/restart the batch \"" + batch.getBatchName() + "\" because it is currently being updated.");
                return;
            }

            String name = batch.getBatchName();
            showNotification("Restarting batch " + name);
            restartBatch(batch);
        } else {
            showMessage("Start failed", "No download batch selected ");
        }

    }

    @Override
    @FXML
    protected void btnAddPressed(ActionEvent event) {

        addBatch();

    }

    private void addBatch() {

        addBatchFromUrl(null);
    }

    /**
     * Runs the website link fetcher flow. The URL comes from the argument or, when that is null,
     * from the clipboard. After the URL box, a link search starts on its own. A settled search
     * becomes a new batch. An unsupported site offers a generic image search or the manual search
     * wizard with the same URL and folder.
     */
    private void addBatchFromUrl(String urlText) {

        BatchAddBox box = getBatchAddBox();

        BatchItem item = new BatchItem();
        // The clipboard text passes through validateUrlText, so non-URL text becomes an empty
        // string instead of filling the field.
        String text = urlText == null ? getClipboardText() : urlText;
        String dir = FxUtils.getSaveFolder("wf.folder.website_batch");

        item.setUrl(text);
        item.setSaveDirectory(dir);

        // Folder grouping is chosen before the dialogs, with the short URL-directory grouping as
        // the default passed in.
        FolderSaveOption folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT);

        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Website Link Fetcher (For Supported Sites only)", item);
        if (box.isSettled()) {

            // The link search box starts searching as soon as it opens, so the user does not press
            // start again.
            LinksFindBox linksBox = getLinksFindBox();
            linksBox.setAutoStart(true);
            LinkFindResult result = new LinkFindResult();
            result.setBatchItem(item);

            linksBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Link Search", result);
            if (linksBox.isSettled()) {
                result.setConfirmed(true);
                addBatchFromLinkSearch(result, folderSaveOption);
            } else {

                // Only an unsupported-site result offers alternatives. Any other cancel simply
                // ends the flow.
                if (linksBox.isUnsupportedSite()) {

                    ActionDialogBox box2 = new ActionDialogBox(TelneVoApp.getPrimaryWindow());

                    String title = "Failed. Webpage not supported";
                    String msg
                            = "Looks like the website you're trying to download from is not supported yet. If the site is popular and you want it supported, "
                            + "you can make a request to support@app-vendor.example."
                            + "\n\nFor now, you can try its manual search to get what you want. If all you want are images on the current page, you "
                            + "can try a generic image search. If what you want to do is more complex like searching for videos, downloading images "
                            + "and attachments from forum threads, scraping open directories or whole sites for images or specific files, then you can try other options.";

                    String button1 = "Try generic image search";
                    String button2 = "Try other options";
                    String answer = box2.show(title, msg, button1, button2);
                    LOGGER.info(answer);
                    // The answer is the text of the chosen button. Any other answer, such as
                    // closing the dialog, does nothing.
                    if (button1.equals(answer)) {

                        searchImagesManually(item.getUrl(), item.getSaveDirectory());

                    } else if (button2.equals(answer)) {

                        searchManually(item.getUrl(), item.getSaveDirectory());
                    }

                }

            }

        }

    }

    /**
     * Returns the system clipboard text when it looks like a URL, otherwise an empty string, never
     * null.
     */
    private String getClipboardText() {

        return validateUrlText(Clipboard.getSystemClipboard().getString());
    }

    /**
     * Batch ids are the current wall-clock time in milliseconds. The same number also becomes the
     * default batch name and file name.
     */
    private long nextBatchId() {
        return System.currentTimeMillis();
    }

    /**
     * A null category or the default category places the batch directly under the tree's root
     * batch item. Any other category uses that category's own tree item.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addBatchToCategory(BatchCategory selectedCategory, WFDownloadBatch batch, boolean select) {

        TreeItem treeItem = (selectedCategory == null || selectedCategory == BatchCategory.DEFAULT) ? getTreeHandle().getParentBatchItem() : selectedCategory.getTreeItem();

        addBatchToTree(treeItem, batch, select);
    }

    /**
     * Attaches the shared listener, adds the batch to the batch list and the tree, shows it and
     * marks the state dirty. The listener is added before showBatch so later events reach the
     * table. A null batch is ignored.
     */
    public void addBatchToTree(TreeItem<WFTreeNode> parent, WFDownloadBatch batch, boolean select) {//add to table and tree

        if (batch != null) {
            //listen to batch for changes
            batch.addListenerIfAbsent(this.batchListener);

            this.getBatches().add(batch);

            addBatchNode(parent, batch, select);

            //change summary and table items
            showBatch(batch);

            setDirty(true);

        }
    }

    /**
     * Replaces the contents of the shared batch list with the given batches instead of replacing
     * the list object, then attaches the listener to each. The same list is returned.
     */
    public List<WFDownloadBatch> getAvailableBatches(List<WFDownloadBatch> batches) {

        List<WFDownloadBatch> old = getBatches();
        old.clear();
        old.addAll(batches);
        old.forEach(b -> b.addListenerIfAbsent(batchListener));

        return old;
    }

    public void removeBatchItem(TreeItem<WFTreeNode> item) {
        removeBatchNode(item, false);
    }

    /**
     * Stops the batch's downloader and removes the batch from the batch list. When batchSave is
     * true, the caller is iterating the parent's children and removes the tree item itself, so it
     * is left alone here and the queue count is not refreshed. The state is marked dirty only if
     * the list actually held the batch.
     */
    private void removeBatchNode(TreeItem<WFTreeNode> item, boolean batchSave) {

        if (item != null) {
            WFTreeNode wFTreeNode = item.getValue();

            BatchTreeNode batchNode = (BatchTreeNode) wFTreeNode;
            WFDownloadBatch item2 = batchNode.getBatch();

            if (item2 != null) {
                item2.getDownloader().stop();

                boolean remove = getBatches().remove(item2);

                // Removing the tree item here while removeChildren iterates the same children list
                // would break its iterator, which is why the flag exists.
                if (!batchSave) {
                    item.getParent().getChildren().remove(item);

                    getQueueRunner().refreshTotalCount();
                }
                if (remove) {
                    setDirty(true);
                }
            }
        }
    }

    /**
     * Walks the whole tree from the root batch item and removes completed batches from both tree
     * and list, then refreshes the queue total. Dirty is set only when something was removed. An
     * empty or null list does nothing.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void removeCompletedBatches() {
        List<WFDownloadBatch> list = getBatches();
        if (list != null && !list.isEmpty()) {

            TreeItem fi = getTreeHandle().getParentBatchItem();

            // Mutable flag shared across the recursive calls, so any level can report that a batch
            // was removed.
            ValueRef<Boolean> reference = new ValueRef<>();
            reference.set(false);

            removeCompletedIn(reference, fi, list);

            getQueueRunner().refreshTotalCount();

            if (reference.get()) {
                setDirty(true);
            }
        }
    }

    /**
     * Goes through the children of one tree item. Completed batches are removed through the
     * iterator, which keeps iteration valid, and non-leaf categories are searched recursively.
     * Empty categories are skipped.
     */
    private void removeCompletedIn(ValueRef<Boolean> reference, TreeItem<WFTreeNode> fi, List<WFDownloadBatch> list) {

        Iterator<TreeItem<WFTreeNode>> iterator = fi.getChildren().iterator();

        while (iterator.hasNext()) {
            TreeItem<WFTreeNode> next = iterator.next();
            WFTreeNode value = next.getValue();
            if (value.getType() == WFTreeNodeType.BATCH) {
                BatchTreeNode batchNode = (BatchTreeNode) value;
                WFDownloadBatch batch = batchNode.getBatch();
                if (batch.isCompleted()) {
                    //remove from the tree and batches list
                    iterator.remove();
                    list.remove(batch);
                    reference.set(true);

                }
            } else if (value.getType() == WFTreeNodeType.CATEGORY) {
                if (!next.isLeaf()) {

                    removeCompletedIn(reference, next, list);
                }
            }
        }
    }
    
    /**
     * Stops every downloader before dropping the tree items and batches, so no download keeps
     * running for a batch the window no longer lists.
     */
    private void removeAllBatches() {
        List<WFDownloadBatch> batches = getBatches();

        batches.forEach(b -> b.getDownloader().stop());
        getTreeHandle().getParentBatchItem().getChildren().clear();
        batches.clear();

        //this will essentially lead to a clear of the table too
        showBatch((WFDownloadBatch) null);

        getQueueRunner().refreshTotalCount();
        setDirty(true);
    }

    @Override
    @FXML
    protected void btnSavePressed(ActionEvent event) {
        //just re-save the last save file location

        getFileHandler().save(false);
    }

    @Override
    @FXML
    protected void miSaveLastFilePressed(ActionEvent event) {
        getFileHandler().save(false);
    }

    @Override
    @FXML
    protected void miSaveNewFilePressed(ActionEvent event) {
        getFileHandler().save(true);
    }

    @Override
    @FXML
    protected void btnLoadPressed(ActionEvent event) {

        getFileHandler().load(false);
    }

    @Override
    @FXML
    protected void miLoadLastFilePressed(ActionEvent event) {
        getFileHandler().load(false);
    }

    @Override
    @FXML
    protected void miLoadNewFilePressed(ActionEvent event) {

        getFileHandler().load(true);
    }

    public void warnStillDownloading() {
        showMessage("Some downloads still running", "One or more batches are still downloading. Use the 'Stop' button to stop those downloads first.");
    }

    /**
     * Makes the batch current and refreshes the summary, table, placeholder and control states
     * from it. A null or root batch clears the table and summary and disables the batch controls.
     * A batch that is updating and already has items triggers a later notice that its results are
     * partial.
     */
    public void showBatch(WFDownloadBatch batch) {
        setCurrentBatch(batch); //could be null to make it just nothing like 0 means no select

        // Read back instead of using the argument, because setCurrentBatch turns the root batch
        // into null.
        WFDownloadBatch selectedBatch = getCurrentBatch();
        //update summary and table items
        TableView<WFDownloadItem> table = getItemTable();
        // After the read-back the root batch arrives here as null, so only real batches fill the
        // summary and table.
        if (selectedBatch != null) {
            showBatchSummary(selectedBatch);

            //table
            ObservableList<WFDownloadItem> tableItems = getTableItems();
            // setAll replaces the filter's list in one step with the batch's current items.
            tableItems.setAll(selectedBatch.getItems());

        } else {
            getTableItems().clear();
            resetSummary();

        }

        //modify placeholder
        updatePlaceholder(selectedBatch, table);

        //controls
        setControlsDisabled(selectedBatch != null);

        //temporal results warning
        if (selectedBatch != null && selectedBatch.isUpdating() && !selectedBatch.getItems().isEmpty()) {

            // Deferred so the notice appears after the selection change has finished rendering.
            Platform.runLater(() -> {

                getMessageBox().showMessage("Link search in progress", "This batch contains only partial results as its link search is still progress. "
                        + "It will automatically start downloading once completed so do not try to start it yourself.");
            });
        }

    }

    public WFDownloadBatch getSelectedBatch() {
        return getCurrentBatch();
    }

    /**
     * Appends a new batch node under the given category and expands the category so the node has a
     * visible row. When select is set, the category is selected first and then the new row is
     * selected, focused and scrolled into view. The queue runner's total is refreshed for the new
     * batch.
     */
    public TreeItem<WFTreeNode> addBatchNode(TreeItem<WFTreeNode> itemCategory, WFDownloadBatch batch, boolean select) {

        TreeView<WFTreeNode> batchTree = getBatchTreeNodes();

        BatchTreeNode batchTreeNode = new BatchTreeNode();
        batchTreeNode.setBatch(batch);

        TreeItem<WFTreeNode> batchNode = new TreeItem<>(batchTreeNode);

        itemCategory.getChildren().add(batchNode);

        //expand
        expandItem(itemCategory);

        getQueueRunner().refreshTotalCount();

        if (select) {
            //select
            selectTreeItem(itemCategory);

            //scroll this item into view 
            int row = batchTree.getRow(batchNode);
            // getRow on the new node works because the category was expanded just before. A node
            // under a collapsed parent has no row.
            MultipleSelectionModel<TreeItem<WFTreeNode>> selectionModel = batchTree.getSelectionModel();
            if (selectionModel != null) {
                selectionModel.clearSelection();
                selectionModel.select(row);
                batchTree.requestFocus();
                batchTree.scrollTo(row);
            }
        }

        return batchNode;
    }

    /**
     * Same as addBatchNode but for a category node. It does not touch the queue count, since
     * categories hold no downloads.
     */
    public TreeItem<WFTreeNode> addCategoryNode(TreeItem<WFTreeNode> itemCategory, CategoryTreeNode category, boolean select) {
        TreeView<WFTreeNode> batchTree = getBatchTreeNodes();

        TreeItem<WFTreeNode> categoryNode = new TreeItem<>(category);

        //save into other node
        itemCategory.getChildren().add(categoryNode);

        //expand
        expandItem(itemCategory);

        if (select) {
            //select
            selectTreeItem(itemCategory);

            //scroll this item into view 
            int row = batchTree.getRow(categoryNode);
            MultipleSelectionModel<TreeItem<WFTreeNode>> selectionModel = batchTree.getSelectionModel();
            if (selectionModel != null) {
                selectionModel.clearSelection();
                selectionModel.select(row);
                batchTree.requestFocus();
                batchTree.scrollTo(row);
            }
        }

        return categoryNode;
    }

    /**
     * Selects the given tree item, expanding its ancestors when the item is hidden. getRow returns
     * a negative value for an item under a collapsed parent, so the row is computed again after
     * expanding.
     */
    public void selectTreeItem(TreeItem<WFTreeNode> treeItem) {

        TreeView<WFTreeNode> batchTree = getBatchTreeNodes();

        int row = batchTree.getRow(treeItem);
        if (row < 0) {
            expandParents(treeItem);
            row = batchTree.getRow(treeItem);
        }

        MultipleSelectionModel<TreeItem<WFTreeNode>> selectionModel = batchTree.getSelectionModel();
        if (selectionModel != null) {
            selectionModel.clearSelection();
            selectionModel.select(row);
            batchTree.requestFocus();
            batchTree.scrollTo(row);
        }

    }

    /**
     * Collects ancestors from the nearest parent up to the root, then expands them from the root
     * down. The item itself is not expanded.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void expandParents(TreeItem<WFTreeNode> itemCategory) {
        List<TreeItem> parents = new ArrayList<>();

        TreeItem p2 = itemCategory.getParent();
        while (p2 != null) {
            parents.add(p2);
            p2 = p2.getParent();
        }

        if (!parents.isEmpty()) {
            Collections.reverse(parents);

            for (TreeItem childItem : parents) {

                childItem.setExpanded(true);
            }
        }

    }

    private void expandItem(TreeItem<?> item) {
        if (item != null && !item.isExpanded()) {
            item.setExpanded(true);
        }
    }

    /**
     * This getter and the dialog getters that follow build their box on first request and hand
     * back the same instance on every later call.
     */
    public InputBox getInputBox() {
        if (inputBox == null) {
            inputBox = new InputBox();
        }
        return inputBox;
    }

    public BatchAddBox getBatchAddBox() {
        if (this.batchAddBox == null) {
            this.batchAddBox = new BatchAddBox();
        }
        return batchAddBox;
    }

    /**
     * A second BatchAddBox, separate from the add-batch one, so its info text and hidden
     * save-folder row do not change the dialog used to create batches.
     */
    public BatchAddBox getUpdateBatchBox() {
        if (this.updateBatchBox == null) {
            this.updateBatchBox = new BatchAddBox();
            this.updateBatchBox.setInfoText("Enter web address to fetch links from which will be used to update this batch. If this site has configurable settings, the \"Config\" button will appear at the buttom left for you to use.");
            this.updateBatchBox.hideSaveFolderRow();
        }
        return updateBatchBox;
    }

    public LinksFindBox getLinksFindBox() {

        if (this.linksFindBox == null) {
            this.linksFindBox = new LinksFindBox();
        }
        return linksFindBox;
    }

    public ProxyConfigBox getProxyConfigBox() {

        if (this.proxyConfigBox == null) {
            this.proxyConfigBox = new ProxyConfigBox();
        }
        return proxyConfigBox;
    }

    public SettingsBox getSettingsBox() {

        if (this.settingsBox == null) {
            this.settingsBox = new SettingsBox();
        }
        return settingsBox;
    }

    public PostBatchCreationConfirmBox getPostCreationConfirmBox() {

        if (this.postCreationConfirmBox == null) {
            this.postCreationConfirmBox = new PostBatchCreationConfirmBox();
        }
        return postCreationConfirmBox;
    }

    /**
     * The name row is hidden, so this box edits batch properties other than the name.
     */
    public BatchItemPropertiesEditBox getBatchPropertiesEditBox() {
        if (this.batchItemPropertiesBox == null) {
            this.batchItemPropertiesBox = new BatchItemPropertiesEditBox();
            this.batchItemPropertiesBox.setBatchNameRowVisible(false);
        }
        return batchItemPropertiesBox;
    }

    public DownloadItemPropertiesEditBox getPropertiesEditBox() {
        if (this.downloadItemPropertiesBox == null) {
            this.downloadItemPropertiesBox = new DownloadItemPropertiesEditBox();
        }
        return downloadItemPropertiesBox;
    }

    public DownloadItemInfoBox getDownloadItemInfoBox() {
        if (this.downloadItemInfoBox == null) {
            this.downloadItemInfoBox = new DownloadItemInfoBox();
        }
        return downloadItemInfoBox;
    }

    public BatchAddViaPatternBox getPatternBatchBox() {

        if (this.patternBatchBox == null) {
            this.patternBatchBox = new BatchAddViaPatternBox();
        }
        return patternBatchBox;
    }

    public BatchAddViaClipboardBox getClipboardBatchBox() {

        if (this.clipboardBatchBox == null) {
            this.clipboardBatchBox = new BatchAddViaClipboardBox();
        }
        return clipboardBatchBox;
    }

    public BatchAddViaSingleUrlBox getSingleUrlBatchBox() {

        if (this.singleUrlBatchBox == null) {
            this.singleUrlBatchBox = new BatchAddViaSingleUrlBox();
        }
        return singleUrlBatchBox;
    }

    public BatchAddWizardBox getWizardBatchBox() {

        if (this.wizardBatchBox == null) {
            this.wizardBatchBox = new BatchAddWizardBox();
        }
        return wizardBatchBox;
    }

    public BatchAddEmptyBox getEmptyBatchBox() {
        if (this.emptyBatchBox == null) {
            this.emptyBatchBox = new BatchAddEmptyBox();
        }
        return emptyBatchBox;
    }

    public BatchAddForHyperlinksBox getHyperlinksBatchBox() {
        if (this.hyperlinksBatchBox == null) {
            this.hyperlinksBatchBox = new BatchAddForHyperlinksBox();
        }
        return hyperlinksBatchBox;
    }

    public BatchAddForImagesBox getImagesBatchBox() {

        if (this.imagesBatchBox == null) {
            this.imagesBatchBox = new BatchAddForImagesBox();
        }
        return imagesBatchBox;
    }

    public BatchAddForVideosBox getVideosBatchBox() {

        if (this.videosBatchBox == null) {
            this.videosBatchBox = new BatchAddForVideosBox();
        }
        return videosBatchBox;
    }

    public BatchAddForForumsBox getForumsBatchBox() {

        if (this.forumsBatchBox == null) {
            this.forumsBatchBox = new BatchAddForForumsBox();
        }
        return forumsBatchBox;
    }

    public BatchAddForOpenDirectoryBox getOpenDirectoryBatchBox() {

        if (this.openDirectoryBatchBox == null) {
            this.openDirectoryBatchBox = new BatchAddForOpenDirectoryBox();
        }
        return openDirectoryBatchBox;
    }

    public BatchAddForCrawlerBox getCrawlerBatchBox() {

        if (this.crawlerBatchBox == null) {
            this.crawlerBatchBox = new BatchAddForCrawlerBox();
        }
        return crawlerBatchBox;
    }

    public BatchAddForProgrammersBox getProgrammersBatchBox() {

        if (this.programmersBatchBox == null) {
            this.programmersBatchBox = new BatchAddForProgrammersBox();
        }
        return programmersBatchBox;
    }

    public PLFConfigEditBox getPlfConfigBox() {

        if (this.plfConfigBox == null) {
            this.plfConfigBox = new PLFConfigEditBox();
        }
        return plfConfigBox;
    }

    public BatchLinkSearchInputBox getBatchLinkSearchInputBox() {

        if (this.batchLinkSearchInputBox == null) {
            this.batchLinkSearchInputBox = new BatchLinkSearchInputBox();

        }
        return batchLinkSearchInputBox;
    }

    public BatchLinkSearchBox getBatchLinkSearchBox() {

        if (this.batchLinkSearchBox == null) {
            this.batchLinkSearchBox = new BatchLinkSearchBox();

        }
        return batchLinkSearchBox;
    }

    public FailedDownloadItemsViewer getFailedItemsViewer() {
        if (this.failedItemsViewer == null) {
            this.failedItemsViewer = new FailedDownloadItemsViewer();
        }
        return failedItemsViewer;
    }

    public FailedBatchesViewer getFailedBatchesViewer() {
        if (this.failedBatchesViewer == null) {
            this.failedBatchesViewer = new FailedBatchesViewer();
        }
        return failedBatchesViewer;
    }

    public ExportBatchBox getExportBatchBox() {
        if (this.exportBatchBox == null) {
            this.exportBatchBox = new ExportBatchBox((Stage) TelneVoApp.getPrimaryWindow());
        }
        return exportBatchBox;
    }

    public ImportCookiesBox getImportCookiesBox() {
        if (this.importCookiesBox == null) {
            this.importCookiesBox = new ImportCookiesBox();
        }
        return importCookiesBox;
    }

    public CaptchaDisplayer getCaptchaDisplayer() {
        if (this.captchaDisplayer == null) {
            this.captchaDisplayer = new CaptchaDisplayer();
        }
        return captchaDisplayer;
    }

    private WebBrowserDialogBox getWebBrowserBox() {
        if (this.webBrowserBox == null) {
            this.webBrowserBox = new WebBrowserDialogBox();
        }
        return webBrowserBox;
    }

    public DragAndDropPlainTextBox getDragDropBox() {
        if (this.dragDropBox == null) {
            this.dragDropBox = new DragAndDropPlainTextBox();
        }
        return dragDropBox;
    }

    public BatchUpdaterConfigEditorBox getUpdaterConfigBox() {
        if (this.updaterConfigBox == null) {
            this.updaterConfigBox = new BatchUpdaterConfigEditorBox();
        }
        return updaterConfigBox;
    }

    public BatchLocationChangeConfigBox getLocationChangeConfigBox() {
        if (this.locationChangeConfigBox == null) {
            this.locationChangeConfigBox = new BatchLocationChangeConfigBox();
        }
        return locationChangeConfigBox;
    }

    public BatchLocationsChangeConfigBox getLocationsChangeConfigBox() {
        if (this.locationsChangeConfigBox == null) {
            this.locationsChangeConfigBox = new BatchLocationsChangeConfigBox();
        }
        return locationsChangeConfigBox;
    }

    public BatchLocationChangeRunBox getLocationChangeRunBox() {
        if (this.locationChangeRunBox == null) {
            this.locationChangeRunBox = new BatchLocationChangeRunBox();
        }
        return locationChangeRunBox;
    }

    public MultipleBatchRenameByUrlBox getRenameBatchesBox() {
        if (this.renameBatchesBox == null) {
            this.renameBatchesBox = new MultipleBatchRenameByUrlBox();
        }
        return renameBatchesBox;
    }

    public BulkBatchCategorization getCategorizationBox() {
        if (this.categorizationBox == null) {
            this.categorizationBox = new BulkBatchCategorization(this);
        }
        return categorizationBox;
    }

    public BatchStatsDisplayBox getStatsBox() {
        if (this.statsBox == null) {
            this.statsBox = new BatchStatsDisplayBox();
        }
        return statsBox;
    }

    /**
     * The duplicate-link finder is given the batch tree, so it can work with the batches organised
     * there.
     */
    public DupLinkFinderInOtherBatchesEditorBox getDupLinkFinderBox() {
        if (this.dupLinkFinderBox == null) {
            this.dupLinkFinderBox = new DupLinkFinderInOtherBatchesEditorBox(getBatchTreeNodes());
        }
        return dupLinkFinderBox;
    }

    /**
     * Null until initRunners has run in the constructor.
     */
    private BatchQueueRunner getQueueRunner() {
        return queueRunner;
    }

    public QueuedBatchRunMonitor getQueueRunMonitor() {
        return queueRunMonitor;
    }

    public QueuedBatchRunConfigBox getQueuedRunConfigBox() {

        if (this.queuedRunConfigBox == null) {
            this.queuedRunConfigBox = new QueuedBatchRunConfigBox();
        }
        return queuedRunConfigBox;
    }

    public MessageDialogBox getMessageBox() {
        return messageBox;
    }

    public TextInputDialogBox getTextInputBox() {
        return textInputBox;
    }

    public WaitDialogBox getWaitBox() {
        return waitBox;
    }

    /**
     * Created once with a filter for batch database files. Synchronized so two callers cannot both
     * create it.
     */
    public synchronized FileChooser getFileChooser() {
        if (this.fileChooser == null) {
            this.fileChooser = new FileChooser();
            FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("TelneVo DB files (*.wfdb)", "*.wfdb");
            this.fileChooser.getExtensionFilters().add(filter);
        }
        return fileChooser;
    }

    public DirectoryChooser getDirectoryChooser() {
        if (this.directoryChooser == null) {
            this.directoryChooser = new DirectoryChooser();
        }

        return directoryChooser;
    }

    public void exit() {

        if (confirmExit()) {

            TelneVoApp.exitApp();
        }
    }

    /**
     * Returns whether the app may quit. Running batches or an active queued run always block it. A
     * clean state quits at once. Otherwise the file handler auto-saves when the config asks for
     * it, and its result decides. Without auto-save the user is asked whether they saved.
     */
    public boolean confirmExit() {

        if (hasRunningBatches()) {
            warnStillDownloading();
            return false;
        }

        if (!isDirty()) {
            return true;
        }

        if (TelneVoApp.getAppConfig().isAutoSaveOnExit()) {
            //try to auto-save
            return getFileHandler().autoSaveOnExit();
        } else {
            int option = askConfirm("Confirm Exit", "Have you saved before trying to exit?");
            return option == MessageDialogBox.RESULT_YES;
        }

    }

    @Override
    @FXML
    protected void btnSmUpdatePressed(ActionEvent event) {
        updateCurrentBatch();
    }

    /**
     * Posts the status-bar text with runLater so any thread can call it. Passing null clears the
     * label.
     */
    private void showNotification(String message) {
        Platform.runLater(() -> {
            statusLabel.setText(message);
        });

    }

    private void setLabelTextLater(Label label, String text) {

        Platform.runLater(() -> {
            label.setText(text);
        });

    }

    private void showMessageLater(final String title, final String message) {

        Platform.runLater(() -> {

            showMessage(title, message);
        });
    }

    private void setCancelVisible(boolean mode) {
        Platform.runLater(() -> {
            viewFailedLink.setVisible(mode);
        });
    }

    @Override
    @FXML
    protected void btnSmStopPressed(ActionEvent event) {
        stopCurrentBatch();
    }

    @Override
    @FXML
    protected void btnSmRestartPressed(ActionEvent event) {
        startCurrentBatch();
    }

    /**
     * Clears every summary label and hides the failed-items link, resetting its visited state so
     * it looks unclicked next time.
     */
    private void resetSummary() {
        //reset and hide 
        showNotification(null);
        batchNameValue.setText(null);
        failedValue.setText(null);
        inProgressValue.setText(null);
        successfulValue.setText(null);
        totalDownloadsValue.setText(null);
        etaValue.setText(null);

        viewFailedLink.setVisible(false);
        viewFailedLink.setVisited(false);
    }

    /**
     * Fills the summary from the batch's downloader. Running items count as in progress. Finished
     * items count as successful or failed by their result. Items with no result and not running
     * are in neither count, so the total can exceed the sum. For example, 10 items with 2 running,
     * 5 successful and 1 failed leave 2 queued items uncounted but still part of the total of 10.
     */
    private void showBatchSummary(WFDownloadBatch selectedBatch) {

        //clear notif
        showNotification(null);

        //name
        batchNameValue.setText(selectedBatch.getBatchName());

        //concurrency
        concurrencyField.setText(String.valueOf(selectedBatch.getDownloader().getAllowedNumOfConcurrentDownloads()));

        //other stats
        List<ResumableBatchDownloader.DownloadItem> items = selectedBatch.getDownloader().getDownloadTasks();
        int failed = 0, success = 0, inprogress = 0;

        for (ResumableBatchDownloader.DownloadItem item : items) {

            // A running item is counted as in progress even if it holds an older result, so it is
            // never also counted as successful or failed.
            if (item.isRunning()) {
                ++inprogress;
                continue;
            }

            DownloadResult result = item.getDownloadResult();
            if (result != null && result.isSuccessful()) {
                ++success;
            } else if (result != null && !result.isSuccessful()) {
                ++failed;
            }

        }

        //show failed button
        viewFailedLink.setVisible(failed > 0);

        failedValue.setText(String.valueOf(failed));
        inProgressValue.setText(String.valueOf(inprogress));
        successfulValue.setText(String.valueOf(success));
        totalDownloadsValue.setText(String.valueOf(items.size()));
        etaValue.setText("Unknown");
    }

    /**
     * Prints the three library cache sizes to standard output. The clear-cache handler calls it
     * before and after clearing so the effect can be compared.
     */
    private static void printCacheSizes() {
        System.out.println("url-connections-cache size: " + LibProperties.getConnectionsCacheSize());
        System.out.println("url-documents-cache size: " + LibProperties.getDocumentsCacheSize());
        System.out.println("url-sharedimageinfo-cache size: " + LibProperties.getSharedImageInfoCacheSize());
        System.out.println("printed cache sizes");
    }

    /**
     * Clears the app cache and cookies, printing cache sizes around the clear and showing a timed
     * notification.
     */
    @Override
    @FXML
    protected void miClearCachePressed(ActionEvent event) {
        printCacheSizes();

        TelneVoApp.clearAppCache();

        //reset cookies too
        TelneVoApp.clearCookies();

        printCacheSizes();

        showNotificationWithDuration("Cleared cache");

    }

    /**
     * Parses the concurrency field and clamps it to the range 1 to 20 before applying it to the
     * selected batch. For example, "35" becomes 20, "0" or "-4" becomes 1, and text that does not
     * parse shows "err". The field is then rewritten with the downloader's own value.
     */
    @Override
    @FXML
    protected void tfAllowedNumConcurrAction(ActionEvent event) {
        // -1 only survives when parsing throws, because any parsed number is clamped to at least
        // 1.
        int value = -1;
        try {
            int maxAllowedValue = 20;
            value = Integer.parseInt(concurrencyField.getText().trim());

            if (value > maxAllowedValue) {
                value = maxAllowedValue;
            } else if (value < 1) {
                value = 1;
            }
        } catch (Exception ex) {
            //invalid number
        }

        if (value == -1) {
            //error
            concurrencyField.setText("err");
        } else {

            WFDownloadBatch batch = getSelectedBatch();
            if (batch != null) {
                ResumableBatchDownloader downloader = batch.getDownloader();
                downloader.setAllowedNumOfConcurrentDownloads(value);

                // Reads the value back from the downloader, so the field shows what the downloader
                // actually accepted.
                concurrencyField.setText(String.valueOf(downloader.getAllowedNumOfConcurrentDownloads()));
            }

        }

    }

    /**
     * Makes sure the app config has a proxy config before editing it. The new config is stored in
     * the app config even if the dialog is canceled, but it is applied only when the dialog is
     * settled.
     */
    @Override
    @FXML
    protected void miSetProxyPressed(ActionEvent event) {
        ProxyConfigBox box = getProxyConfigBox();
        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        WFProxyConfig proxyConfig = appConfig.getProxyConfig();
        if (proxyConfig == null) {
            proxyConfig = new WFProxyConfig();
            appConfig.setProxyConfig(proxyConfig);
        }

        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Proxy Configuration", proxyConfig);

        if (box.isSettled()) {

            TelneVoApp.applyProxyConfig(proxyConfig);
        }
    }

    @Override
    @FXML
    protected void miSettingsPressed(ActionEvent event) {
        SettingsBox box = getSettingsBox();
        WFAppConfig appConfig = TelneVoApp.getAppConfig();

        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "General Settings", appConfig);
        if (box.isSettled()) {
            applyConfig(appConfig);
        }
    }

    /**
     * Switches on the standard HTTP proxy system properties with a fixed local host and port.
     */
    private void enableProxy() {
        System.setProperty("http.proxySet", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8080");
    }

    @Override
    @FXML
    protected void miClearProxyPressed(ActionEvent event) {
        disableProxy();

    }

    /**
     * Clears the HTTP proxy system properties by setting the flag to false and host and port to
     * empty strings.
     */
    protected void disableProxy() {
        System.setProperty("http.proxySet", "false");
        System.setProperty("http.proxyHost", "");
        System.setProperty("http.proxyPort", "");
    }

    /**
     * The check menu item toggles between the fixed local proxy and no proxy.
     */
    @Override
    @FXML
    protected void cbSetProxyPressed(ActionEvent event) {

        boolean selected = useProxyItem.isSelected();
        if (selected) {
            enableProxy();
            System.out.println("enabled proxy");
        } else {
            disableProxy();
            System.out.println("disabled proxy");

        }

    }

    /**
     * Adds one link to the current batch. The first line of the clipboard is offered as the
     * default, and the user may cancel or change it. Blank input is ignored, and other input is
     * cleaned before it is added.
     */
    @Override
    @FXML
    protected void btnAddUrlPressed(ActionEvent event) {

        // When the batch rewrites links before adding them, the user must confirm first.
        if (!confirmModifyLinks()) {
            return;
        }
        
        InputBox box = getInputBox();

        // Splits on CRLF or LF and keeps only the first line, trimmed. For example, "a\r\nb" gives
        // "a".
        String trimmedAddress = getClipboardText().split("\\r?\\n")[0].trim();
        String question = "Enter a valid url below. Make sure it starts with http or else the link may have download problems";
        String title = "Add Download URL";
        String text = box.askInput(TelneVoApp.getPrimaryWindow(), title, question, trimmedAddress, false, null);

        if (text != null) {
            if (!text.trim().equals("")) {
                text = TextUtils.cleanUrl(text);
                WFDownloadBatch selectedBatch = getCurrentBatch();

                selectedBatch.getDownloader().addLink(new WebLink(text));

            }
        }

    }

    /**
     * Adds many links to the current batch. Clipboard text over 1,000,000 characters skips the
     * edit dialog and, after confirmation, is added directly. Smaller text is shown for editing
     * first and split into links by TextUtils.splitLinks.
     */
    @Override
    @FXML
    protected void btnAddUrlsPressed(ActionEvent event) {

        if (!confirmModifyLinks()) {
            return;
        }
        
        InputBox box = getInputBox();

        String clipboardText = getClipboardText();

        // Above this size the text is not put into the edit dialog; addLinksFromText adds it on
        // its own path instead.
        boolean veryLarge = clipboardText != null && clipboardText.length() > 1000000;//very large
        if (veryLarge) {
            int option = getMessageBox().showConfirm("Trying to import large data", "You are trying to import large list of links. "
                    + "Because of the size, the links will be added directly to the current batch. Do you want this?");
            if (option == MessageDialogBox.RESULT_YES) {
                addLinksFromText(clipboardText);
            }
        } else {
            String text = box.askInput(TelneVoApp.getPrimaryWindow(), "Add Multiple Download URLs", "Enter valid urls/links on each new line below. Make sure each line starts with http or else the link may have download problems",
                    clipboardText, true, null);

            if (text != null) {
                List<String> links = TextUtils.splitLinks(text);

                WFDownloadBatch selectedBatch = getCurrentBatch();

                selectedBatch.getDownloader().addLinks(links);
            }

        }

    }

    /**
     * Returns false only when the current batch has default item properties set and the user
     * declines the warning. Otherwise it returns true without asking.
     */
    private boolean confirmModifyLinks() {
        boolean canContinue = true;
        WFDownloadBatch currentBatch = getCurrentBatch();
        if (currentBatch.getDownloader().getMoreDownloadItemDefaultProperties() != null) {
            int selectedOption = getMessageBox().showConfirm("Link modification warning!", "WARNING! This batch has already been configured by you to automatically modify links before adding them. "
                    + "This may cause downloading these new links to fail if not compatible with the batch. Are you sure you still want to do this?");

            canContinue = selectedOption == MessageDialogBox.RESULT_YES;
        }
        return canContinue;
    }
    /**
     * Splits the text into lines on a worker thread, then adds the links on the FX thread and
     * closes the wait box. Each CRLF or LF starts a new line, so "a\nb\r\nc" gives three links.
     * Lines are added as they are, without trimming.
     */
    private void addLinksFromText(final String text) {

        getWaitBox().showMessage("Adding links to table, please wait...", true);

        Runnable run = () -> {
            List<String> links = Arrays.asList(text.split("\\r?\\n"));

            Platform.runLater(() -> {

                getCurrentBatch().getDownloader().addLinks(links);

                getWaitBox().close();
            });
        };

        Thread t = new Thread(run);
        t.start();
    }

    @Override
    @FXML
    protected void miCallSystemGCPressed(ActionEvent event) {

        TelneVoApp.printMemoryUsage();
        TelneVoApp.runGarbageCollection();

    }

    @Override
    @FXML
    protected void miPrintAppMemoryPressed(ActionEvent event) {

        TelneVoApp.printMemoryUsage();
    }

    /**
     * The parameter name is inverted: passing true enables the controls and passing false disables
     * them. showBatch passes whether a batch is selected. Disabling the add-URL buttons' parent
     * disables that whole toolbar row.
     */
    private void setControlsDisabled(boolean disable) {

        startCurrentItem.setDisable(!disable);//disable if no selected batch
        updateCurrentItem.setDisable(!disable);
        updateBatchButton.setDisable(!disable);
        stopBatchButton.setDisable(!disable);
        resumeBatchButton.setDisable(!disable);
        addUrlButton.getParent().setDisable(!disable);
        concurrencyField.setDisable(!disable);
        getItemTable().setDisable(!disable);
    }

    @Override
    @FXML
    protected void miQuickTutorialPressed(ActionEvent event) {
        TelneVoApp.getHelpStage().show();

    }

    @Override
    @FXML
    protected void miAboutPressed(ActionEvent event) {

        Popup popup = AboutDialog.getInstance().getPopup();
        popup.setOpacity(1);
        popup.show(TelneVoApp.getPrimaryWindow(), 200, 100);
    }

    @Override
    @FXML
    protected void cbCacheLinksAndDocsPressed(ActionEvent event) {

        this.setCacheEnabled(cacheLinksDocsItem.isSelected());
    }

    /**
     * Writes the connection and document cache flags into the library properties and the app
     * config. Turning the cache off also fires the clear-cache item, so cached entries are
     * dropped, and then disables that item.
     */
    private void setCacheEnabled(boolean mode) {

        this.cacheLinksDocsItem.setSelected(mode);

        if (mode) {

            LibProperties.set("cache_http_connections", "true");
            LibProperties.set("cache_http_documents", "true");
            this.clearCacheItem.setDisable(false);
        } else {
            // When switching off, stale entries are flushed through the clear-cache item before it
            // is disabled.
            LibProperties.set("cache_http_connections", "false");
            LibProperties.set("cache_http_documents", "false");

            //remove any cache stuff still
            this.clearCacheItem.fire();
            this.clearCacheItem.setDisable(true);
        }

        //set in app config
        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        appConfig.setCacheLinksAndDocs(mode);
    }

    /**
     * Stores the cache time-to-live in seconds as a library property string and in the app config.
     */
    private void setCacheExpiry(int seconds) {
        LibProperties.set("cache_items_ttl", String.valueOf(seconds));

        //set in app config
        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        appConfig.setCacheExpiry(seconds);
    }

    /**
     * After confirmation, resets the application data. Only when that succeeds is the in-memory
     * state cleared and the config applied again, since the reset may have replaced the app
     * config.
     */
    @Override
    @FXML
    protected void miResetAppPressed(ActionEvent event) {

        int option = askConfirm("Confirm Application Reset", "Are you sure you want to reset the application? This will remove all batch download items and remove all temporary cache files used by the application. Of course your downloads remain unaffected.");

        if (option == MessageDialogBox.RESULT_YES) {
            boolean done = TelneVoApp.resetApplicationData();

            if (done) {
                //reset state
                resetState();
                applyConfig(TelneVoApp.getAppConfig());

                showMessage("Reset Successful", "Application reset was successful.");
            } else {
                showMessage("Reset Failed", "Application reset was unsuccessful.");
            }
        }

    }

    /**
     * Clears the batch list, every tree child under the root batch item, the table and the
     * recent-files menu. Downloaders are not stopped here.
     */
    public void resetState() {

        if (getBatches() != null) {
            this.getBatches().clear();
        }
        this.getTreeHandle().getParentBatchItem().getChildren().clear();//clear tree

        showBatch((WFDownloadBatch) null);

        clearRecentMenu();

    }

    /**
     * Pushes the app config into the running app: cache settings, saved cookies, save path, proxy,
     * browser timings, default video quality and URL-fixing flags. It runs at start-up, after
     * settings are edited and after a reset.
     */
    public void applyConfig(WFAppConfig appConfig) {

        String saveLocation = appConfig.getLastSaveFile();
        boolean cacheLinks = appConfig.isCacheLinksAndDocs();
        int cacheExpiry = appConfig.getCacheExpiry();

        setCacheEnabled(cacheLinks);
        setCacheExpiry(cacheExpiry);

        // Fires the clear-cache action on every apply. With the cache turned off this happens a
        // second time, because setCacheEnabled already fired it.
        clearCacheItem.fire();

        //import if possible
        importSavedCookies(appConfig);

        //check saved or auto
        if (saveLocation == null) {
            // A missing save path, or one that no longer points to an existing regular file, falls
            // back to the default batches file, and the config is updated to match.
            saveLocation = TelneVoApp.getBatchesFilePath();
            appConfig.setLastSaveFile(saveLocation);
        } else {
            File saveFile = new File(saveLocation);
            if (!saveFile.exists() || !saveFile.isFile()) {
                saveLocation = TelneVoApp.getBatchesFilePath();
                appConfig.setLastSaveFile(saveLocation);
            }
        }

        setSaveFilePath(saveLocation);

        //proxy
        TelneVoApp.applyProxyConfig(appConfig.getProxyConfig());

        //file handler
        getFileHandler().updateLastSaveFile(new File(getSaveFilePath()));

        BrowserHandler browserHandler = CustomHandlerRegistry.getInstance().getBrowserHandler();
        // The config stores seconds and the handler takes milliseconds, so a value of 30 becomes
        // 30000.
        browserHandler.setConnectTimeout(appConfig.getBrowserConnectTimeout() * 1000);
        browserHandler.setPageGrabDelay(appConfig.getBrowserPageGrabDelay() * 1000);

        //set default youtube quality
        String defaultYoutubeQualityItem = appConfig.getDefaultYoutubeQuality();
        if (defaultYoutubeQualityItem != null) {
            //set in the handler
            YoutubeFetchHandler youtubeFetchHandler = (YoutubeFetchHandler) CustomHandlerRegistry.getInstance().getHandler("wf_youtube");
            // The handler is looked up by its registry key and cast. A null quality leaves the
            // handler's current default unchanged.
            youtubeFetchHandler.setDefaultQuality(defaultYoutubeQualityItem);
        }

        //URLs fixes
        LibProperties.set("automatically_fix_url_encoding_errors", String.valueOf(appConfig.isAutoFixUrlErrors()));
        // Both flags are written as the strings "true" or "false".
        LibProperties.set("update_file_last_modified_with_server_value", String.valueOf(appConfig.isUpdateFileModifiedTimeWithServerValue()));

    }

    /**
     * Opens the pattern dialog with the pattern folder prefilled and, when settled, creates a
     * batch grouped by long URL directories.
     */
    @Override
    @FXML
    protected void miAddBatchWithPatternPressed(ActionEvent event) {

        BatchAddViaPatternBox box = getPatternBatchBox();

        BatchSettings batch = new BatchSettings();
        batch.setSaveLocation(FxUtils.getSaveFolder("wf.folder.pattern_batch"));

        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Add batch download with pattern", batch);
        if (box.isSettled()) {
            FolderSaveOption folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);
            addBatchFromSettings(batch, folderSaveOption);
        }
    }

    @Override
    @FXML
    protected void miAddBatchFromClipboardPressed(ActionEvent event) {
        addBatchFromClipboard(null, null);

    }

    /**
     * Both arguments may be null; when given, the box starts with that text or those lines, for
     * example links from a drop.
     */
    private void addBatchFromClipboard(String clipboardText, List<String> clipboardLines) {
        BatchAddViaClipboardBox box = getClipboardBatchBox();
        box.setInitialLinks(clipboardText, clipboardLines);

        BatchSettings batch = new BatchSettings();
        batch.setSaveLocation(FxUtils.getSaveFolder("wf.folder.clipboard_batch"));

        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Add batch download from clipboard", batch);
        if (box.isSettled()) {
            FolderSaveOption folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);
            addBatchFromSettings(batch, folderSaveOption);
        }
    }

    /**
     * Creates a batch from settings from a dialog. The downloader is set up from app defaults, the
     * id doubles as file name and default name, and the properties dialog runs next. The links are
     * added before the default item properties are applied, and the batch is placed in the
     * category chosen in that dialog.
     */
    private void addBatchFromSettings(BatchSettings batch, FolderSaveOption saveOption) {
        ResumableBatchDownloader downloader = new ResumableBatchDownloader(batch.getSaveLocation());
        downloader.setTruncateNamesForChildFolders(true);
        downloader.setAllowedNumOfConcurrentDownloads(FxUtils.getDefaultConcurrentDownloads());

        // A null save option falls back to short URL-directory grouping.
        if (saveOption == null) {
            saveOption = FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT;
        }
        downloader.setFolderSaveOption(saveOption);

        WFDownloadBatch wFDownloadBatch = new WFDownloadBatch(downloader);
        long id = nextBatchId();
        wFDownloadBatch.setId(id);
        String idText = String.valueOf(id);
        String customNameText = batch.getName();
        // A blank or whitespace-only custom name falls back to the id text, e.g. "1700000000000".
        wFDownloadBatch.setBatchName(customNameText != null && !customNameText.trim().isEmpty() ? customNameText : idText);
        wFDownloadBatch.setFileName(idText);
        wFDownloadBatch.setBatchMode(FxUtils.getDefaultBatchMode());
        // The result holds null properties and a null category when the dialog is skipped by
        // config or canceled, so nothing extra is applied and the batch goes to the default
        // category.
        BatchCreationResult result = configureBatchProperties(wFDownloadBatch);
        DownloadItemProperties downloadItemDefaultProperties = result.getDownloadItemProperties();

        //set links
        wFDownloadBatch.addLinks(batch.getLinks());

        if (downloadItemDefaultProperties != null) {
            wFDownloadBatch.applyItemProperties(downloadItemDefaultProperties);
        }

        addBatchToCategory(result.getCategory(), wFDownloadBatch, true);
    }

    /**
     * Creates a batch from a confirmed link search result. The save folder comes from the search's
     * batch item. Updatable results record the source URL and site config so the batch can be
     * updated later. The properties dialog runs only when the result was not applied beforehand.
     */
    private void addBatchFromLinkSearch(LinkFindResult result, FolderSaveOption folderSaveOption) {
        String savePath = result.getBatch().getSaveDirectory();

        ResumableBatchDownloader downloader = new ResumableBatchDownloader(savePath);
        downloader.setAllowedNumOfConcurrentDownloads(FxUtils.getDefaultConcurrentDownloads());
        downloader.setTruncateNamesForChildFolders(true);

        // A null option falls back to short URL-directory grouping. The chosen option then still
        // passes through FxUtils.getFolderSaveOption.
        folderSaveOption = folderSaveOption == null ? FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_SHORT : folderSaveOption;
        downloader.setFolderSaveOption(FxUtils.getFolderSaveOption(folderSaveOption));

        WFDownloadBatch wFDownloadBatch = new WFDownloadBatch(downloader);

        BatchCreationResult preCreationResults = null;

        //when set, the result is applied to the batch before its properties are configured
        final boolean beforeConfig = result.isApplyBeforeConfig();
        // When the result is applied before configuration, the properties dialog below is skipped.
        // The category then stays null and the batch goes to the default category.
        if (beforeConfig) {
            result.applyTo(wFDownloadBatch);
        }

        // Only updatable results keep a source URL. A null fetch config leaves the stored site
        // config unset.
        if (result.isUpdatable()) {
            //add update stuff
            wFDownloadBatch.setSourcePageUrl(result.getBatch().getUrl());
            FetchConfig fetchConfig = result.getBatch().getFetchConfig();

            if (fetchConfig != null) {
                //save as json string
                wFDownloadBatch.setSourcePageLfsConfig(JsonUtils.toJson(PLFSiteConfig.convert(fetchConfig)));
            }
        }

        // The name and file name are set from the id after any applyTo call, so they replace
        // whatever name that call set.
        long id = nextBatchId();
        wFDownloadBatch.setId(id);
        String idText = String.valueOf(id);
        wFDownloadBatch.setBatchName(idText);
        wFDownloadBatch.setFileName(idText);
        wFDownloadBatch.setBatchMode(FxUtils.getDefaultBatchMode());
        if (!beforeConfig) {
            preCreationResults = configureBatchProperties(wFDownloadBatch);
        }
        //set links
        wFDownloadBatch.addLinks(result.getLinks());

        BatchCategory selectedCategory = null;
        if (preCreationResults != null) {
            DownloadItemProperties downloadItemDefaultProperties = preCreationResults.getDownloadItemProperties();

            if (downloadItemDefaultProperties != null) {
                wFDownloadBatch.applyItemProperties(downloadItemDefaultProperties);
            }

            selectedCategory = preCreationResults.getCategory();
        }

        addBatchToCategory(selectedCategory, wFDownloadBatch, true);
    }

    @Override
    @FXML
    protected void miAddBatchViaLFPressed(ActionEvent event) {
        addBatch();
    }

    @Override
    protected void downloadLinksViaManualExtractor(ActionEvent event) {

        searchManually(getClipboardText(), FxUtils.getSaveFolder("wf.folder.manual_batch"));
    }

    /**
     * Image search for a page the link fetcher could not handle. The box starts its search on its
     * own. If it is closed with a forum search requested, the forum box runs with the same
     * settings. An accepted result becomes a batch from plain settings or from the finished search
     * task.
     */
    private void searchImagesManually(String url, String location) {

        BatchSettings batch = new BatchSettings();
        batch.setSourceUrl(url);
        batch.setSaveLocation(location);

        FolderSaveOption folderSaveOption2 = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);

        Window window = TelneVoApp.getPrimaryWindow();
        BatchAddForImagesBox box = getImagesBatchBox();

        box.setAutoStart(true);
        box.showAndWaitFor(window, "Manual images search", batch);

        boolean accepted = box.isSettled();
        if (!accepted && box.isForumSearchRequested()) {
            accepted = runForumSearch(window, batch);
        }

        if (accepted) {
            //either a plain batch or one from the finished search task
            Object object = batch.getSearchTask();
            // A null search task means the dialog produced links directly. Otherwise the task's
            // callback holds the link search result to build the batch from.
            if (object == null) {
                addBatchFromSettings(batch, folderSaveOption2);
            } else {
                SearchTask task = (SearchTask) object;
                addBatchFromLinkSearch(task.getCallback(), folderSaveOption2);
            }

        }
    }

    /**
     * Manual search wizard. The user picks a fetch mode, then the dialog for that mode runs with
     * shared settings. An accepted result becomes a batch. A video search that asks for the link
     * fetcher instead reopens the website link fetcher with the original URL.
     */
    public void searchManually(String url, String location) {

        BatchAddWizardBox box = getWizardBatchBox();

        BatchSettings batch = new BatchSettings();
        batch.setSourceUrl(url);
        batch.setSaveLocation(location);

        //default for all searches,
        FolderSaveOption folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);

        Window window = TelneVoApp.getPrimaryWindow();

        box.showAndWaitFor(window, "Manual Link Fetch", batch);

        // Set only by the video branch, when its box was closed asking for the website link
        // fetcher.
        boolean reopen = false;
        if (box.isSettled()) {

            FetchMode mode = box.getFetchMode();

            boolean accepted = false;
            if (mode == FetchMode.HYPERLINK) {

                BatchAddForHyperlinksBox box2 = getHyperlinksBatchBox();
                box2.showAndWaitFor(window, "Manual hyperlinks search", batch);

                accepted = box2.isSettled();

            } else if (mode == FetchMode.IMAGE) {

                BatchAddForImagesBox box2 = getImagesBatchBox();
                // Unlike searchImagesManually, the image search here waits for the user to start
                // it.
                box2.setAutoStart(false);
                box2.showAndWaitFor(window, "Manual images search", batch);

                accepted = box2.isSettled();

                //try a forum search
                if (!accepted && box2.isForumSearchRequested()) {
                    accepted = runForumSearch(window, batch);
                }

            } else if (mode == FetchMode.VIDEO) {

                BatchAddForVideosBox box2 = getVideosBatchBox();
                box2.showAndWaitFor(window, "Manual videos search", batch);

                accepted = box2.isSettled();
                if (!accepted && box2.isLinkFetcherRequested()) {
                    reopen = true;
                }

            } else if (mode == FetchMode.FORUM) {

                accepted = runForumSearch(window, batch);

            } else if (mode == FetchMode.OPEN_DIRECTORY) {

                // Open directory searches keep the full URL directory structure on disk instead of
                // the long grouping used by the other modes.
                folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_FULL_URL_DIRECTORIES);
                BatchAddForOpenDirectoryBox box2 = getOpenDirectoryBatchBox();
                box2.showAndWaitFor(window, "Manual open directory search", batch);

                accepted = box2.isSettled();

            } else if (mode == FetchMode.CRAWL) {

                //show crawler box
                BatchAddForCrawlerBox box2 = getCrawlerBatchBox();
                box2.showAndWaitFor(window, "Manual crawler search", batch);

                accepted = box2.isSettled();

            } else if (mode == FetchMode.PROGRAMMABLE) {

                BatchAddForProgrammersBox box2 = getProgrammersBatchBox();
                box2.showAndWaitFor(window, "Programmable mode search (For experts only)", batch);

                accepted = box2.isSettled();

            }

            if (accepted) {
                //either a plain batch or one from the finished search task
                Object object = batch.getSearchTask();
                // Same rule as in searchImagesManually: no search task means plain settings,
                // otherwise the task's callback result is used.
                if (object == null) {
                    addBatchFromSettings(batch, folderSaveOption);
                } else {
                    SearchTask task = (SearchTask) object;
                    addBatchFromLinkSearch(task.getCallback(), folderSaveOption);
                }

            } else {
                //go to the website link fetcher instead
                if (reopen) {
                    // Only reached when the video box asked for the link fetcher. Other cancels
                    // simply end the flow.
                    addBatchFromUrl(url);
                }
            }

        }

    }

    /**
     * Same per-mode handling as searchManually, without the wizard. Menu actions call it with a
     * fixed mode and the clipboard URL. A mode with no branch, such as a null mode, leaves
     * accepted false and does nothing.
     */
    public void searchByMode(BatchAddWizardBox.FetchMode fetchMode, String url, String saveLocation) {

        BatchSettings batch = new BatchSettings();
        batch.setSourceUrl(url);
        batch.setSaveLocation(saveLocation);

        //default for all searches,
        FolderSaveOption folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);

        Window window = TelneVoApp.getPrimaryWindow();

        boolean reopen = false;
        boolean accepted = false;
        FetchMode mode = fetchMode;
        if (mode == FetchMode.HYPERLINK) {

            BatchAddForHyperlinksBox box2 = getHyperlinksBatchBox();
            box2.showAndWaitFor(window, "Manual hyperlinks search", batch);

            accepted = box2.isSettled();

        } else if (mode == FetchMode.IMAGE) {

            BatchAddForImagesBox box2 = getImagesBatchBox();
            box2.setAutoStart(false);
            box2.showAndWaitFor(window, "Manual images search", batch);

            accepted = box2.isSettled();

            //try a forum search
            if (!accepted && box2.isForumSearchRequested()) {
                accepted = runForumSearch(window, batch);
            }

        } else if (mode == FetchMode.VIDEO) {

            BatchAddForVideosBox box2 = getVideosBatchBox();
            box2.showAndWaitFor(window, "Manual videos search", batch);

            accepted = box2.isSettled();
            if (!accepted && box2.isLinkFetcherRequested()) {
                reopen = true;
            }

        } else if (mode == FetchMode.FORUM) {

            accepted = runForumSearch(window, batch);

        } else if (mode == FetchMode.OPEN_DIRECTORY) {

            folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_FULL_URL_DIRECTORIES);
            BatchAddForOpenDirectoryBox box2 = getOpenDirectoryBatchBox();
            box2.showAndWaitFor(window, "Manual open directory search", batch);

            accepted = box2.isSettled();

        } else if (mode == FetchMode.CRAWL) {

            //show crawler box
            BatchAddForCrawlerBox box2 = getCrawlerBatchBox();
            box2.showAndWaitFor(window, "Manual crawler search", batch);

            accepted = box2.isSettled();

        } else if (mode == FetchMode.PROGRAMMABLE) {

            BatchAddForProgrammersBox box2 = getProgrammersBatchBox();
            box2.showAndWaitFor(window, "Programmable mode search (For experts only)", batch);

            accepted = box2.isSettled();

        }

        if (accepted) {
            //either a plain batch or one from the finished search task
            Object object = batch.getSearchTask();
            if (object == null) {
                addBatchFromSettings(batch, folderSaveOption);
            } else {
                SearchTask task = (SearchTask) object;
                addBatchFromLinkSearch(task.getCallback(), folderSaveOption);
            }

        } else {
            //go to the website link fetcher instead
            if (reopen) {
                addBatchFromUrl(url);
            }
        }
    }

    /**
     * Shows the forum thread search with the given settings and returns whether it was settled.
     */
    private boolean runForumSearch(Window window, BatchSettings batch) {

        BatchAddForForumsBox box2 = getForumsBatchBox();
        box2.showAndWaitFor(window, "Manual forum thread search", batch);

        return box2.isSettled();
    }

    /**
     * Offers the clipboard text as the single link and saves the download in one folder without
     * URL grouping. getClipboardText never returns null, so a link is always prefilled, possibly
     * an empty one.
     */
    @Override
    @FXML
    protected void miAddBatchViaSingleUrlPressed(ActionEvent event) {

        BatchAddViaSingleUrlBox box = getSingleUrlBatchBox();

        BatchSettings batch = new BatchSettings();
        batch.setSaveLocation(FxUtils.getSaveFolder("wf.folder.single_item_batch"));

        //find any url copied to the clip board
        String clipboardText = getClipboardText();
        if (clipboardText != null) {

            List<WebLink> links = new ArrayList<>();

            links.add(new WebLink(clipboardText));

            batch.setLinks(links);
        }

        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Download A Url/Link", batch);

        if (box.isSettled()) {

            FolderSaveOption folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER);
            addBatchFromSettings(batch, folderSaveOption);
        }

    }

    /**
     * Creates a batch with no links. The save folder and the long URL grouping are still set, so
     * links added later follow that layout.
     */
    @Override
    @FXML
    protected void miAddEmptyBatchPressed(ActionEvent event) {
        BatchAddEmptyBox box = getEmptyBatchBox();
        BatchSettings batch = new BatchSettings();
        batch.setSaveLocation(FxUtils.getSaveFolder("wf.folder.empty_batch"));

        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Add Empty Batch", batch);

        if (box.isSettled()) {

            FolderSaveOption folderSaveOption = FxUtils.getFolderSaveOption(FolderSaveOption.GROUP_ITEMS_BY_URL_DIRECTORY_LONG);
            addBatchFromSettings(batch, folderSaveOption);
        }
    }

    /**
     * Searches several URLs and turns each resulting downloader into its own batch. Each gets
     * consecutive ids, the default mode and the searched site configs. In extraction mode it is
     * set to links-only updates. Several batches are named by the bulk renamer, and a single one
     * takes the name from the settings. All go into the category picked in the input box.
     */
    private void startBatchLinkSearch(String clipboardText, List<String> clipboardLines) {
        //show the required box
        BatchLinkSearchInputBox inputBatchBox = getBatchLinkSearchInputBox();
        // Either argument may be null. Dropped content passes its parsed lines here.
        inputBatchBox.setInitialLinks(clipboardText, clipboardLines);

        BatchSettings batch = new BatchSettings();
        batch.setSaveLocation(FxUtils.getSaveFolder("wf.folder.batch_link_search"));

        inputBatchBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Batch link search from multiple urls", batch);
        if (inputBatchBox.isSettled()) {

            //show the dialog for fetching links and waiting
            LinkBatch linkBatch = new LinkBatch();
            linkBatch.setSettings(batch);

            BatchLinkSearchBox linkSearchBox = getBatchLinkSearchBox();
            BatchLinkSearchOptions searchOptions = inputBatchBox.getLinkOptions();
            linkSearchBox.setSearchOptions(searchOptions);

            linkSearchBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Batch link search", linkBatch);

            //then add the resulting downloaders
            if (linkSearchBox.isSettled()) {
                BatchCategory selectedCategory = inputBatchBox.getSelectedCategory();

                List<WFDownloadBatch> batches = new ArrayList<>();
                List<ResumableBatchDownloader> downloaders = linkSearchBox.getDownloaders();
                boolean multiple = downloaders.size() > 1;

                // Ids start one after the current time, so three downloaders created at time T get
                // ids T+1, T+2 and T+3, and no two batches from this run share an id.
                long start = nextBatchId();
                for (ResumableBatchDownloader downloader : downloaders) {
                    ++start;
                    WFDownloadBatch wFDownloadBatch = new WFDownloadBatch(downloader);
                    wFDownloadBatch.setId(start);
                    String idText = String.valueOf(start);
                    wFDownloadBatch.setBatchName(idText);
                    wFDownloadBatch.setFileName(idText);
                    wFDownloadBatch.setBatchMode(FxUtils.getDefaultBatchMode());

                    // When several site configs were searched, each is set in turn, so the batch
                    // keeps the last one.
                    applySiteConfigs(wFDownloadBatch, searchOptions.getFetchConfigs());

                    if (searchOptions.isExtractionMode()) {
                        wFDownloadBatch.getUpdaterConfig().setLinksOnlyMode(true);
                    }

                    batches.add(wFDownloadBatch);
                }

                if (multiple) {
                    inputBatchBox.getBulkRenamer().applyNames(batches);
                } else {
                    String name = batch.getName();

                    //single
                    batches.get(0).setBatchName(name);
                }

                // Every batch is added with select set, so the last one added ends up selected.
                for (WFDownloadBatch b : batches) {
                    addBatchToCategory(selectedCategory, b, true);
                }

            }

        }
    }

    /**
     * Parses dropped text into links of the given content type and lets the user add them as one
     * batch or run a batch link search over them.
     */
    private void addDroppedText(String text, DroppedContent.ContentType contentType) {

        DroppedContent droppedContent = DroppedContent.fromText(text, contentType);

        // The type is set again after parsing, so the content keeps the type the drop handler
        // picked.
        droppedContent.setContentType(contentType);

        DragAndDropPlainTextBox dragDropBox = getDragDropBox();
        dragDropBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Dropped links detected", droppedContent);

        if (dragDropBox.isSettled()) {
            // The box reports exactly one follow-up. If neither is set, an error is shown instead
            // of guessing.
            if (dragDropBox.isAddAsBatch()) {
                addBatchFromClipboard(null, droppedContent.getLinks());
            } else if (dragDropBox.isBatchLinkSearch()) {
                startBatchLinkSearch(null, droppedContent.getLinks());
            } else {
                getMessageBox().showMessage("Error occurred!", "The next action to take was not set");
            }

        }
    }

    /**
     * Same flow as addDroppedText, with links read from the dropped file.
     */
    private void addDroppedFile(File file, DroppedContent.ContentType contentType) {

        DroppedContent droppedContent = DroppedContent.fromFile(file, contentType);

        droppedContent.setContentType(contentType);

        DragAndDropPlainTextBox dragDropBox = getDragDropBox();

        dragDropBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Dropped links detected", droppedContent);

        if (dragDropBox.isSettled()) {
            if (dragDropBox.isAddAsBatch()) {
                addBatchFromClipboard(null, droppedContent.getLinks());
            } else if (dragDropBox.isBatchLinkSearch()) {
                startBatchLinkSearch(null, droppedContent.getLinks());
            } else {
                getMessageBox().showMessage("Error occurred!", "The next action to take was not set");
            }

        }
    }

    /**
     * True when a queued run is active or any batch's downloader is running. An empty or null
     * batch list with no queued run gives false.
     */
    public boolean hasRunningBatches() {

        List<WFDownloadBatch> batches = getBatches();

        BatchQueueRunner queueRunner = getQueueRunner();
        // Checked first and null-guarded, because this can be called before initRunners has
        // created the runner.
        if (queueRunner != null && queueRunner.isRunning()) {
            return true;
        }

        if (batches != null && !batches.isEmpty()) {

            for (WFDownloadBatch b : batches) {
                if (b.getDownloader().isRunning()) {
                    return true;
                }
            }
        }

        return false;
    }

    public List<WFDownloadBatch> getBatches() {
        return batches;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Plain setter. Callers set true after changes; the value is read by confirmExit.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void showMessage(String title, String message) {
        getMessageBox().showMessage(title, message);
    }

    public int askConfirm(String title, String message) {
        return getMessageBox().showConfirm(title, message);
    }

    /**
     * Adds the path as the newest entry, removes older duplicates and keeps at most maxItems
     * entries, with the newest last. Then it saves the list to the config and rebuilds the menu.
     * For example, [a, b, c] plus b with a limit of 2 becomes [a, b, c, b], reversed [b, c, b, a],
     * deduplicated and trimmed to {b, c}, reversed again to [c, b].
     */
    public void addRecentFile(String recentFile, WFAppConfig appConfig, int maxItems) {

        List<String> recentFiles = appConfig.getRecentSaveFiles();
        if (recentFiles == null) {
            recentFiles = new ArrayList<>();
        }

        // Added at the end, so after reversing it is first and wins over any older copy in the
        // set.
        recentFiles.add(recentFile);
        //reverse
        Collections.reverse(recentFiles);

        Set<String> newFiles = new LinkedHashSet<>();
        for (String str : recentFiles) {
            newFiles.add(str);
            // The size check runs after each add, so the set stops as soon as it holds maxItems
            // distinct paths.
            if (newFiles.size() >= maxItems) {
                break;
            }
        }

        // The config's list is emptied and refilled in place. The final reverse restores
        // oldest-first order.
        recentFiles.clear();
        recentFiles.addAll(newFiles);
        Collections.reverse(recentFiles);

        //save
        appConfig.setRecentSaveFiles(recentFiles);

        refreshRecentMenu(recentFiles, maxItems);

    }

    /**
     * Rebuilds the recent-locations menu with the newest path first. The pool of menu items is
     * recreated only when its size no longer matches maxItems. A path that fails to open is
     * dropped from the recent list.
     */
    private void refreshRecentMenu(List<String> recentFiles, int maxItems) {

        if (recentFileItems == null || recentFileItems.isEmpty() || recentFileItems.size() != maxItems) {

            recentFileItems = new ArrayList<>();

            //handler for choosing any item
            EventHandler<ActionEvent> handler = ae -> {
                // Each menu item carries its file path as user data, so one handler serves every
                // item.
                MenuItem mItem = (MenuItem) ae.getSource();
                String path = (String) mItem.getUserData();
                try {
                    getFileHandler().openFile(path);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Invalid wf-file", ex);
                    // An unreadable file is removed from the recent list, which rebuilds this menu
                    // without it.
                    removeRecentFile(path);
                }
            };

            for (int i = 0; i < maxItems; ++i) {
                MenuItem item = new MenuItem();
                recentFileItems.add(item);

                item.setOnAction(handler);
            }
        }

        // The menu is emptied before items are re-added, so reused items are not listed twice.
        clearRecentMenu();

        if (recentFiles != null && !recentFiles.isEmpty()) {

            //reverse all items
            List<String> reverseList = new ArrayList<>(recentFiles);
            Collections.reverse(reverseList);

            // Shows at most maxItems entries. For example, 3 paths with a limit of 8 show 3.
            int min = maxItems > recentFiles.size() ? recentFiles.size() : maxItems;

            for (int i = 0; i < min; ++i) {

                MenuItem item = recentFileItems.get(i);
                String path = reverseList.get(i);

                // The default batches file is labelled with a placeholder text instead of its full
                // path.
                if (TelneVoApp.getBatchesFilePath().equals(path)) {
                    item.setText("<default location>");
                } else {
                    item.setText(path);
                }
                item.setUserData(path);
                recentLocationsMenu.getItems().addAll(item);
            }

            recentLocationsMenu.setDisable(false);

        }
    }

    /**
     * Removes a path from the saved recent list and rebuilds the menu with the window's
     * recent-file limit. The default batches file is kept even when it fails to open.
     */
    private void removeRecentFile(String path) {

        //the default location is never removed
        if (TelneVoApp.getBatchesFilePath().equals(path)) {
            return;
        }

        List<String> recentSaveFiles = TelneVoApp.getAppConfig().getRecentSaveFiles();
        if (recentSaveFiles != null && !recentSaveFiles.isEmpty()) {
            recentSaveFiles.remove(path);

            refreshRecentMenu(recentSaveFiles, getRecentFileLimit());
        }
    }

    public TableView<WFDownloadItem> getItemTable() {
        return batchItemsTable;
    }

    public WFTreeHandle getTreeHandle() {
        return treeHandle;
    }

    public TreeView<WFDownloadBatch> getBatchTree() {
        return batchTree;
    }

    /**
     * The same TreeView field is exposed with WFTreeNode items. The double cast through a wildcard
     * only changes the compile-time type, so both getters return one object.
     */
    @SuppressWarnings("unchecked")
    public TreeView<WFTreeNode> getBatchTreeNodes() {
        return (TreeView<WFTreeNode>) (TreeView<?>) batchTree;
    }

    public void setBatchTree(TreeView<WFDownloadBatch> batchTree) {
        this.batchTree = batchTree;
    }

    /**
     * Stores the tree back into the single field through the same double cast.
     */
    @SuppressWarnings("unchecked")
    public void setBatchTreeNodes(TreeView<WFTreeNode> batchTreeNodes) {
        this.batchTree = (TreeView<WFDownloadBatch>) (TreeView<?>) batchTreeNodes;
    }

    public void setBatches(List<WFDownloadBatch> batches) {
        this.batches = batches;
    }

    public WFDownloadBatch getCurrentBatch() {
        return currentBatch;
    }

    /**
     * The tree's shared root batch is never kept as the current one, and null is stored instead.
     */
    public void setCurrentBatch(WFDownloadBatch currentBatch) {
        // WFUIUtils decides whether the batch is null or the tree's root batch. Either case stores
        // null, so the root never appears as a selected batch.
        if (WFUIUtils.isNullOrRoot(currentBatch)) {
            this.currentBatch = null;
        } else {
            this.currentBatch = currentBatch;
        }
    }

    public int getRecentFileLimit() {
        return recentFileLimit;
    }

    public void setRecentFileLimit(int recentFileLimit) {
        this.recentFileLimit = recentFileLimit;
    }

    public UpdateManager getUpdateManager() {
        return updateManager;
    }

    public FileHandler getFileHandler() {
        return fileHandler;
    }

    public void setFileHandler(FileHandler fileHandler) {
        this.fileHandler = fileHandler;
    }

    public Notifier getNotifier() {
        return notifier;
    }

    public void setNotifier(Notifier notifier) {
        this.notifier = notifier;
    }

    /**
     * Shows a toast through the notifier for the fixed 5000 ms duration.
     */
    public void showNotificationWithDuration(String message) {
        getNotifier().show(message, NOTIFICATION_DURATION_MS);
    }

    /**
     * Scrolls to the index equal to the item count. An empty or null list is skipped.
     */
    private void scrollToEnd(TableView<?> table) {

        //only scroll if there's items
        ObservableList<?> items = table.getItems();
        if (items != null && items.size() > 0) {
            table.scrollTo(items.size());
        }
    }

    private ObservableList<WFDownloadItem> getTableItems() {
        return this.tableItems;
    }

    /**
     * These helpers change the filter's list, not the table's own item list, so filtering stays in
     * effect.
     */
    private void addTableItems(List<WFDownloadItem> items) {
        getTableItems().addAll(items);
    }

    private void removeTableItems(List<WFDownloadItem> items) {
        getTableItems().removeAll(items);
    }

    private void clearTableItems() {
        getTableItems().clear();
    }

    public Hyperlink getUpdateHyperlink() {
        return updateHyperlink;
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    /**
     * Opens the last save file at start-up when the config asks for it and the file handler can
     * open it. A failure is logged and reported without stopping start-up.
     */
    private void autoLoadLastFile() {

        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        boolean autoLoadLastSaveFile = appConfig.isAutoLoadLastSaveFolder();
        FileHandler fileHandler = getFileHandler();
        if (autoLoadLastSaveFile) {

            String saveLocation = appConfig.getLastSaveFile();

            //ensure it exists
            if (fileHandler.canOpen(saveLocation)) {
                try {

                    fileHandler.openFile(saveLocation);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "An error occurred opening last saved file " + saveLocation, ex);
                    getMessageBox().showMessage("Error opening last saved file", "An error occurred opening last saved file " + saveLocation
                            + ". Either it is an invalid WF file, or it's content has been tampered with or corrupted.");
                }
            }
        }

    }

    @Override
    @FXML
    protected void miRemoveCompletedBatchesPressed(ActionEvent event) {
        confirmRemoveCompleted();
    }

    /**
     * Asks first, then removes completed batches from the tree and list. Files on disk are left
     * alone.
     */
    public void confirmRemoveCompleted() {
        int option = askConfirm("Confirm Batches Removal", "Are you sure you want to remove all completed batches? Your downloads won't be affected.");
        if (option == MessageDialogBox.RESULT_YES) {
            removeCompletedBatches();
        }
    }

    @Override
    @FXML
    protected void miRemoveAllBatchesPressed(ActionEvent event) {
        confirmRemoveAll();
    }

    /**
     * Asks first, then stops and removes every batch. Files on disk are left alone.
     */
    public void confirmRemoveAll() {
        int option = askConfirm("Confirm All Batches Removal", "Are you sure you want to remove all batches? Your downloads won't be affected.");
        if (option == MessageDialogBox.RESULT_YES) {
            removeAllBatches();
        }
    }

    @Override
    @FXML
    protected void miContactVendorPressed(ActionEvent event) {

        FxUtils.openUrl("http://app-vendor.example/contact");
    }

    /**
     * Keeps the text only if it contains a dot or a slash, otherwise returns an empty string. Null
     * also becomes an empty string. For example, "hello" gives "" and "a.b" is kept.
     */
    private String validateUrlText(String url) {
        return url != null && (url.contains(".") || url.contains("/")) ? url : "";
    }

    /**
     * Opens the failed-items viewer for the current batch. Nothing happens when no batch is
     * selected.
     */
    @Override
    protected void viewFailedItems(ActionEvent event) {

        WFDownloadBatch batch = getCurrentBatch();
        if (batch != null) {
            FailedDownloadItemsViewer viewer = getFailedItemsViewer();
            viewer.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Failed Download Items", batch);
        }
    }

    /**
     * A null report means no failed batches have been recorded yet.
     */
    public void showFailedBatches(BatchErrorReport report) {

        if (report == null) {
            this.getMessageBox().showMessage("Nothing to show", "There's nothing to show so far");
        } else {
            FailedBatchesViewer viewer = getFailedBatchesViewer();
            viewer.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Failed batches summary for last run", report);
        }
    }

    /**
     * Sets the empty-table placeholder later on the FX thread. An updating batch shows the loading
     * node and anything else shows the empty node. Both nodes are read from the table's properties
     * under fixed keys.
     */
    private void updatePlaceholder(WFDownloadBatch currentBatch2, TableView<WFDownloadItem> table) {

        Platform.runLater(() -> {

            if (currentBatch2 == null) {
                table.setPlaceholder((Node) table.getProperties().get("wf.placeholder.empty"));
            } else {
                if (currentBatch2.isUpdating()) {
                    table.setPlaceholder((Node) table.getProperties().get("wf.placeholder.loading"));
                } else {
                    table.setPlaceholder((Node) table.getProperties().get("wf.placeholder.empty"));
                }
            }
        });
    }

    /**
     * Lets the user edit a new batch's properties before it is added, unless the config skips this
     * step. A settled dialog applies the edited properties to the batch and returns its item
     * defaults and chosen category. Skipping or canceling returns an empty result.
     */
    private BatchCreationResult configureBatchProperties(WFDownloadBatch currentBatch) {

        BatchCreationResult result = new BatchCreationResult();

        if (!TelneVoApp.getAppConfig().isSkipPreBatchAdditionEditBox()) {

            // The dialog edits a save object, not the batch itself, so canceling leaves the batch
            // as it was.
            BatchProperties props = currentBatch.createSaveObject();
            PostBatchCreationConfirmBox enterItemsBox = getPostCreationConfirmBox();
            Window mainWindow = TelneVoApp.getPrimaryWindow();

            enterItemsBox.showAndWaitFor(mainWindow, "Set Batch Properties", props);

            if (enterItemsBox.isSettled()) {
                currentBatch.applySaveObject(props);

                result.setDownloadItemProperties(props.getItemDefaults());
                result.setCategory(enterItemsBox.getSelectedCategory());
            }
        }
        return result;
    }

    public void doNothing() {
    }

    @Override
    protected void importBrowserCookies(ActionEvent event) {
        importCookies();
    }

    /**
     * Imports browser cookies and a user agent from the dialog. Blank text becomes null for both.
     * The cookie manager's import result is stored in the config, then the app cache and cookies
     * are cleared. When the dialog is closed asking for the built-in browser, that browser opens
     * later instead.
     */
    public void importCookies() {
        ImportCookiesBox box = getImportCookiesBox();
        CookieImportSettings settings = new CookieImportSettings();
        settings.setUserAgent(TelneVoApp.getAppConfig().getCustomUserAgent());

        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Import cookies from browser", settings);

        if (box.isSettled()) {
            String cookiesText = settings.getCookies();
            // Whitespace-only text counts as no cookies, so null is passed to the import.
            if (cookiesText != null && cookiesText.trim().isEmpty()) {
                cookiesText = null;
            }

            String userAgent = settings.getUserAgent();
            if (userAgent != null && userAgent.trim().isEmpty()) {
                userAgent = null;
            }

            WFAppConfig appConfig = TelneVoApp.getAppConfig();
            // The user agent is stored even if the cookie import below fails.
            appConfig.setCustomUserAgent(userAgent);
            try {
                appConfig.setCookiesImportText(CookieManager2.getInstance().importCookies(cookiesText));

                TelneVoApp.clearAppCache();
                TelneVoApp.clearCookies();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "An error occurred importing cookies ", ex);
                getMessageBox().showMessage("Error importing cookies", "An error occurred importing cookies. Either it's an unsupported format or it contains errors. Only Netscape cookie export format is supported.");
            }
        } else if (box.isUsingAppBrowser()) {
            // Deferred so the import dialog has fully closed before the browser dialog opens.
            Platform.runLater(this::openWebBrowser);
        }
    }

    /**
     * Restores cookies saved in the config at start-up. The manager's stored data is loaded first,
     * then the saved import text is imported again. Any error is logged and shown, and start-up
     * goes on.
     */
    private void importSavedCookies(WFAppConfig appConfig) {
        try {
            CookieManager2 cookieManager = CookieManager2.getInstance();
            String cookiesImportData = appConfig.getCookiesImportData();
            if (cookieManager.canLoad(cookiesImportData)) {
                cookieManager.load(cookiesImportData);
                cookieManager.importCookies(appConfig.getCookiesImportText());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "An error occurred importing cookies ", ex);
            getMessageBox().showMessage("Error importing cookies", "An error occurred importing last saved cookies. It may have been corrupted.");
        }
    }

    /**
     * Makes the whole window a drop target. Drags from outside the window that carry files, URLs
     * or text are accepted as copy or move, and drops are handled by handleDrop. Errors mark the
     * drop as failed.
     */
    private void setupDragAndDrop() {
        Node dropTarget = this;

        dropTarget.setOnDragOver(event -> {
            // Drags that start inside this window are not accepted, so they cannot be dropped back
            // onto it.
            if (event.getGestureSource() != dropTarget) {
                Dragboard dragboard = event.getDragboard();
                if (dragboard.hasFiles() || dragboard.hasUrl() || dragboard.hasString()) {
                    event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
                }
            }
            // The drag-over event is consumed whether or not it was accepted, so parent nodes do
            // not handle it again.
            event.consume();
        });

        dropTarget.setOnDragDropped(event -> {
            try {
                handleDrop(event);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Error occurred during drop event", ex);
                getMessageBox().showMessage("Error dropping content", "An error occurred while dropping your content. Reason: " + ex.getMessage());
                event.setDropCompleted(false);
                event.consume();
            }
        });
    }

    /**
     * Sorts dropped content by kind. Files go by extension, then come URLs, URL-like strings,
     * HTML, RTF and other strings. Work that opens dialogs is posted with runLater, so the drop
     * finishes and is reported before any modal dialog blocks. Import of saved search configs
     * happens at once.
     */
    private void handleDrop(DragEvent event) {
        Dragboard dragboard = event.getDragboard();
        boolean success = false;

        // Every dropped file is checked. One supported file is enough to report success, and
        // unsupported ones are skipped without a message.
        if (dragboard.hasFiles()) {
            System.out.println(dragboard.getFiles().toString());

            for (File file : dragboard.getFiles()) {
                String absolutePath = file.getAbsolutePath();

                //saved search configs are imported into their boxes
                if (absolutePath.endsWith(".wfxf")) {
                    getForumsBatchBox().getConfigImporter().importFile(file);
                    success = true;
                } else if (absolutePath.endsWith(".wfxc")) {
                    getCrawlerBatchBox().getConfigImporter().importFile(file);
                    success = true;
                } else if (absolutePath.endsWith(".wfxo")) {
                    getOpenDirectoryBatchBox().getConfigImporter().importFile(file);
                    success = true;
                } else if (absolutePath.endsWith(".wfxp")) {
                    getProgrammersBatchBox().getConfigImporter().importFile(file);
                    success = true;
                } else if (absolutePath.endsWith(".wfxi")) {
                    getImagesBatchBox().getConfigImporter().importFile(file);
                    success = true;
                } else if (absolutePath.endsWith(".htm") || absolutePath.endsWith(".html")) {
                    // Link-bearing files open the dropped-links dialog with the content type
                    // matching their extension. CSV is passed as unknown.
                    Platform.runLater(() -> addDroppedFile(file, DroppedContent.ContentType.HTML));
                    success = true;
                } else if (absolutePath.endsWith(".xml")) {
                    Platform.runLater(() -> addDroppedFile(file, DroppedContent.ContentType.XML));
                    success = true;
                } else if (absolutePath.endsWith(".json")) {
                    Platform.runLater(() -> addDroppedFile(file, DroppedContent.ContentType.JSON));
                    success = true;
                } else if (absolutePath.endsWith(".txt")) {
                    Platform.runLater(() -> addDroppedFile(file, DroppedContent.ContentType.URLS));
                    success = true;
                } else if (absolutePath.endsWith(".csv")) {
                    Platform.runLater(() -> addDroppedFile(file, DroppedContent.ContentType.UNKNOWN));
                    success = true;
                }
            }

            if (success) {
                // Clears the app-level config held by TelneVoApp after any successful file drop.
                TelneVoApp.setLfdConfig(null);
                showNotificationWithDuration("File import operation completed");
            } else {
                getMessageBox().showMessage("File import failed", "Action failed because the file type isn't supported. If you're trying to import links, ensure the file has the appropriate extension such as .html, .xml, .json or .txt for list of links.");
            }
        } else if (dragboard.hasUrl() && UrlHostUtils.isValidUrl(dragboard.getUrl())) {
            // A dropped URL that passes validation goes straight to the website link fetcher.
            LOGGER.info("DND: has url:" + dragboard.getUrl());
            String url = dragboard.getUrl();
            Platform.runLater(() -> addBatchFromUrl(url));
            success = true;
        } else if (UrlHostUtils.isValidUrl(dragboard.getString())) {
            String string = dragboard.getString();
            Platform.runLater(() -> addBatchFromUrl(string));
            success = true;
        } else if (dragboard.hasHtml() && !XmlUtils.isXml(dragboard.getString()) && !JsonUtils.isJson(dragboard.getString())) {
            String html = dragboard.getHtml();
            Platform.runLater(() -> addDroppedText(html, DroppedContent.ContentType.HTML));
            success = true;
        } else if (dragboard.hasRtf()) {
            String rtf = dragboard.getRtf();
            Platform.runLater(() -> addDroppedText(rtf, DroppedContent.ContentType.UNKNOWN));
            success = true;
        } else if (dragboard.hasString()) {
            String string = dragboard.getString();
            // Text that does not start with an http or https scheme is sorted by format: JSON,
            // then HTML, then XML, then unknown.
            if (!string.startsWith("http://") && !string.startsWith("https://")) {
                if (JsonUtils.isJson(string)) {
                    Platform.runLater(() -> addDroppedText(string, DroppedContent.ContentType.JSON));
                    success = true;
                } else if (HtmlUtils.isHtml(string)) {
                    Platform.runLater(() -> addDroppedText(string, DroppedContent.ContentType.HTML));
                    success = true;
                } else if (XmlUtils.isXml(string)) {
                    Platform.runLater(() -> addDroppedText(string, DroppedContent.ContentType.XML));
                    success = true;
                } else {
                    Platform.runLater(() -> addDroppedText(string, DroppedContent.ContentType.UNKNOWN));
                    // Unrecognised text still opens the dialog, but the drop is reported as not
                    // completed.
                    success = false;
                }
            } else {
                //several lines of links go to the dropped links box, a single link to the link fetcher
                if (Pattern.compile("(\\r|\\n)https?://").matcher(string).find()) {
                    Platform.runLater(() -> addDroppedText(string, DroppedContent.ContentType.URLS));
                } else {
                    Platform.runLater(() -> addBatchFromUrl(string));
                }
                success = true;
            }
        }

        // One completion status covers the whole drop, including drops whose dialogs have only
        // been queued.
        event.setDropCompleted(success);
        event.consume();
    }

    /**
     * This handler and the three below search the clipboard URL in a fixed mode, saving to the
     * manual-batch folder.
     */
    @Override
    protected void downloadForumThreadLinks(ActionEvent event) {
        String clipboardText = getClipboardText();
        String saveLocation = FxUtils.getSaveFolder("wf.folder.manual_batch");
        searchByMode(FetchMode.FORUM, clipboardText, saveLocation);
    }

    @Override
    protected void downloadOpenDirectoryLinks(ActionEvent event) {
        String clipboardText = getClipboardText();
        String saveLocation = FxUtils.getSaveFolder("wf.folder.manual_batch");
        searchByMode(FetchMode.OPEN_DIRECTORY, clipboardText, saveLocation);
    }

    @Override
    protected void downloadWebsiteViaCrawler(ActionEvent event) {
        String clipboardText = getClipboardText();
        String saveLocation = FxUtils.getSaveFolder("wf.folder.manual_batch");
        searchByMode(FetchMode.CRAWL, clipboardText, saveLocation);
    }

    @Override
    protected void runProgrammableMode(ActionEvent event) {
        String clipboardText = getClipboardText();
        String saveLocation = FxUtils.getSaveFolder("wf.folder.manual_batch");
        searchByMode(FetchMode.PROGRAMMABLE, clipboardText, saveLocation);
    }

    @Override
    protected void queueBatchLinkSearches(ActionEvent event) {
        startBatchLinkSearch(null, null);
    }

    @Override
    protected void loginViaInbuiltBrowser(ActionEvent event) {
        openWebBrowser();
    }

    /**
     * Shows the built-in browser for the given owner. Once the call returns, the app cache is
     * cleared, so pages are fetched fresh after a browser session.
     */
    public void showWebBrowser(Window owner) {
        WebBrowserDialogBox box = getWebBrowserBox();

        box.showDialog(owner, "TelneVo App web browser", null);

        TelneVoApp.clearAppCache();
    }

    private void openWebBrowser() {

        showWebBrowser(TelneVoApp.getPrimaryWindow());
    }

    /**
     * Counts batches, items and categories under the root batch item and shows them in a plain
     * message box.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void showAllStats() {
        TreeItem item = getTreeHandle().getParentBatchItem();
        BatchStatsCollector.Stats stats = new BatchStatsCollector().collect(item);

        String message = "All counts.\n\n"
                + "Batch count: " + stats.getBatchCount() + "\n"
                + "Download items count: " + stats.getItemCount() + "\n"
                + "Category count: " + stats.getCategoryCount();

        getMessageBox().showMessage("All batch stats", message);
    }

    /**
     * Copies site configs into the batch.
     */
    private void applySiteConfigs(final WFDownloadBatch selectedBatch, List<FetchConfig> siteConfigs) {

        // A null list is ignored. With more than one config the user is told that only the last
        // one is kept.
        if (siteConfigs != null) {
            if (siteConfigs.size() > 1) {
                //warn about unsupported multiple site configs for now
                LOGGER.warning("Adding multiple site configs to a batch is not yet supported.");
                showNotificationWithDuration("Adding multiple site configs to a batch is not yet supported. Will only add the last.");
            }
            // Each call sets the batch's source page from one config, so later configs replace
            // earlier ones.
            siteConfigs.forEach(fc -> selectedBatch.setSourcePageFromLinkConfig(fc));
        }
    }

    /**
     * Opens the downloader's save folder in the system file browser. A missing folder, or a path
     * that is not a directory, is reported instead, for example for a batch that has not started
     * yet.
     */
    public void openBatchFolder(WFDownloadBatch batch) {
        if (batch != null) {
            //check if file exists
            String saveDirectory = batch.getDownloader().getDownloadLocation();

            File file = new File(saveDirectory);
            if (file.exists() && file.isDirectory()) {
                FxUtils.openFile(file);
            } else {
                showMessage("Batch Folder Open Error", "Cannot open batch folder because it doesn't exist. It may have been moved, renamed or hasn't been started yet.");
            }

        } else {
            showMessage("No batch item selected", "You have not selected a batch item");
        }
    }

    /**
     * Hands the selected batch to the export box, or reports that nothing is selected.
     */
    public void exportCurrentBatch() {

        WFDownloadBatch batch = getSelectedBatch();
        if (batch != null) {
            ExportBatchBox exportBatchBox = getExportBatchBox();
            exportBatchBox.export(batch);

        } else {
            showMessage("No batch was selected", "You have to select a batch first");
        }

    }

    public JsonNavigatorTestBox getJsonNavigatorBox() {

        if (this.jsonNavigatorBox == null) {
            this.jsonNavigatorBox = new JsonNavigatorTestBox(TelneVoApp.getPrimaryWindow());
        }
        return jsonNavigatorBox;
    }

    public PLFCodeGetterBox getPlfCodeBox() {

        if (this.plfCodeBox == null) {
            this.plfCodeBox = new PLFCodeGetterBox(TelneVoApp.getPrimaryWindow());
        }
        return plfCodeBox;
    }

    /**
     * Prompts for a name and adds a top-level category under the root batch item, then selects it.
     * A null name from a canceled prompt adds nothing.
     */
    @SuppressWarnings("unchecked")
    public void addNewCategory() {
        String name = getTextInputBox().showPrompt("Add new category", "Category name:");

        if (name != null) {

            CategoryTreeNode category = new CategoryTreeNode();

            category.setName(name);
            // Category ids are the current time in milliseconds.
            category.setId(System.currentTimeMillis());

            addCategoryNode(getTreeHandle().getParentBatchItem(), category, true);
        }
    }

    /**
     * Same as addNewCategory, but the new category goes under the given category item.
     */
    public void addSubCategory(TreeItem<WFTreeNode> itemCategory) {
        String name = getTextInputBox().showPrompt("Add sub category", "Category name:");

        if (name != null) {

            CategoryTreeNode category = new CategoryTreeNode();
            category.setName(name);
            category.setId(System.currentTimeMillis());

            addCategoryNode(itemCategory, category, true);
        }
    }

    /**
     * Removes the category with all its sub-categories and batches. The queue total is refreshed
     * once, since the nested removals skip it.
     */
    public void removeCategoryItem(TreeItem<WFTreeNode> category) {
        removeChildren(category, false);

        //refresh the counter once after all removals
        getQueueRunner().refreshTotalCount();
    }

    /**
     * Removes everything under a category. Batches are stopped and dropped from the list, and
     * sub-categories are emptied recursively. Each child leaves the tree through the iterator.
     * When empty is false, the category itself is then removed from its parent. A node that is not
     * a category throws. A child that is neither a category nor a batch throws as well.
     */
    private void removeChildren(TreeItem<WFTreeNode> category, boolean empty) {

        WFTreeNode value = category.getValue();
        if (value.getType() != WFTreeNodeType.CATEGORY) {
            throw new IllegalStateException("The tree item given must be a category item");
        }

        List<TreeItem<WFTreeNode>> children = category.getChildren();
        if (!children.isEmpty()) {

            Iterator<TreeItem<WFTreeNode>> iterator = children.iterator();
            while (iterator.hasNext()) {
                TreeItem<WFTreeNode> child = iterator.next();

                WFTreeNode value2 = child.getValue();

                if (value2.getType() == WFTreeNodeType.CATEGORY) {
                    //recursive remove
                    removeChildren(child, true);

                } else if (value2.getType() == WFTreeNodeType.BATCH) {
                    //remove the batch too
                    removeBatchNode(child, true);
                } else {
                    throw new UnsupportedOperationException("Not supported yet, removal of tree item for type " + value2.getType());
                }

                // The iterator removes each child, both batches and sub-categories. This is why
                // nested calls pass true for both flags: the batch flag keeps removeBatchNode from
                // removing the item itself, and the empty flag keeps the sub-category from
                // removing itself from its parent.
                iterator.remove();
            }
        }

        //remove the category itself from its parent
        if (!empty) {

            category.getParent().getChildren().remove(category);
        }

    }

    /**
     * Starts a queued run over all batches unless one is already active.
     */
    public void startQueuedRun() {

        BatchQueueRunner queueRunner = getQueueRunner();
        if (queueRunner.isRunning()) {
            getMessageBox().showMessage("Error", "You've already started the batch run and it's still running.");
        } else {
            // A null tree item means the run covers the whole tree.
            queueRunner.start(BatchQueueRunner.Mode.START, null);
        }

    }

    public void startEachBatchIn(TreeItem<WFTreeNode> selectedItem) {

        BatchQueueRunner queueRunner = getQueueRunner();
        if (queueRunner.isRunning()) {
            getMessageBox().showMessage("Error", "A batch run is already active, you need to stop that first.");
        } else {
            queueRunner.start(BatchQueueRunner.Mode.START, selectedItem);
        }
    }

    /**
     * Resumes a queued start run from the selected item. Its parent is passed as the scope only
     * when that parent is a category. For a top-level item the scope is null, meaning the whole
     * tree.
     */
    public void resumeBatchRunFrom(TreeItem<WFTreeNode> selectedItem) {

        BatchQueueRunner queueRunner = getQueueRunner();
        if (queueRunner.isRunning()) {
            getMessageBox().showMessage("Error", "A batch run is already active, you need to stop that first.");
        } else {
            //get its parent too
            TreeItem<WFTreeNode> parent = selectedItem.getParent();
            if (parent.getValue().getType() != WFTreeNodeType.CATEGORY) {
                parent = null;
            }

            queueRunner.start(BatchQueueRunner.Mode.START, parent, selectedItem);
        }

    }

    /**
     * Starts a queued update over all batches unless a run is already active.
     */
    public void startQueuedUpdate() {

        BatchQueueRunner queueRunner = getQueueRunner();
        if (queueRunner.isRunning()) {
            getMessageBox().showMessage("Error", "A batch run is already active, you need to stop that first.");
        } else {
            queueRunner.start(BatchQueueRunner.Mode.UPDATE, null);
        }
    }

    public void updateEachBatchIn(TreeItem<WFTreeNode> selectedItem) {

        BatchQueueRunner queueRunner = getQueueRunner();
        if (queueRunner.isRunning()) {
            getMessageBox().showMessage("Error", "A batch run is already active, you need to stop that first.");
        } else {
            queueRunner.start(BatchQueueRunner.Mode.UPDATE, selectedItem);
        }
    }

    public void resumeUpdateRunFrom(TreeItem<WFTreeNode> selectedItem) {

        BatchQueueRunner queueRunner = getQueueRunner();
        if (queueRunner.isRunning()) {
            getMessageBox().showMessage("Error", "A batch run is already active, you need to stop that first.");
        } else {
            //get its parent too
            TreeItem<WFTreeNode> parent = selectedItem.getParent();
            if (parent.getValue().getType() != WFTreeNodeType.CATEGORY) {
                parent = null;
            }

            queueRunner.start(BatchQueueRunner.Mode.UPDATE, parent, selectedItem);
        }

    }

    /**
     * Stops the queued run after confirmation when it is active. When nothing is running, it still
     * calls stop and shows a notice. Both notices last 5000 ms.
     */
    public void stopQueuedRun() {
        BatchQueueRunner queueRunner = getQueueRunner();
        if (queueRunner.isRunning()) {

            int option = getMessageBox().showConfirm("Confirm action", "Are you sure you want to stop the current batch run?");

            if (option == MessageDialogBox.RESULT_YES) {
                queueRunner.stop();
                getNotifier().show("Batch run stopped", 5000);
            }
        } else {
            getNotifier().show("No batch run active", 5000);
            queueRunner.stop();
        }
    }

    @Override
    protected void cancelRun(ActionEvent event) {
        stopQueuedRun();
    }

    @Override
    protected void startCurrentBatch(ActionEvent event) {
        startCurrentBatch();
    }

    @Override
    protected void updateCurrentBatch(ActionEvent event) {
        updateCurrentBatch();
    }

    @Override
    protected void startAllBatches(ActionEvent event) {
        startQueuedRun();
    }

    @Override
    protected void updateAllBatches(ActionEvent event) {
        startQueuedUpdate();
    }

    @Override
    protected void editSettings(ActionEvent event) {
        showQueuedRunConfig();
    }

    /**
     * Returns the run config, creating the default one on first use.
     */
    public QueuedBatchRunConfig getQueuedBatchRunConfig() {
        if (this.queuedBatchRunConfig == null) {
            this.queuedBatchRunConfig = QueuedBatchRunConfig.newDefaultConfig();
        }
        return queuedBatchRunConfig;
    }

    /**
     * A null argument takes the config saved in the app config and clears it there, so that saved
     * copy is used only once. Without a saved copy, a fresh default is used.
     */
    public void setQueuedBatchRunConfig(QueuedBatchRunConfig config) {

        if (config == null) {
            //take the one saved in the app config (and clear it there), else the default
            WFAppConfig appConfig = TelneVoApp.getAppConfig();
            QueuedBatchRunConfig config2 = appConfig.getQueuedBatchRunConfig();
            if (config2 != null) {
                this.queuedBatchRunConfig = config2;
                appConfig.setQueuedBatchRunConfig(null);
            } else {
                this.queuedBatchRunConfig = QueuedBatchRunConfig.newDefaultConfig();
            }
            
        } else {
            this.queuedBatchRunConfig = config;
        }
    }

    /**
     * Edits the run config in place. When settled, the state is marked dirty so the change is
     * saved, and the runner reloads the config so a later run sees it.
     */
    public void showQueuedRunConfig() {
        QueuedBatchRunConfig queuedRunConfig = getQueuedBatchRunConfig();
        QueuedBatchRunConfigBox box = getQueuedRunConfigBox();
        box.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Queued batch-run settings", queuedRunConfig);

        if (box.isSettled()) {
            setDirty(true);
            getQueueRunner().reloadConfig();
        }

    }

    /**
     * Checks the run config for the batch's id, so skips survive renames and moves in the tree.
     */
    public boolean isSkippedInBatchRun(WFDownloadBatch selectedItem) {

        QueuedBatchRunConfig config = getQueuedBatchRunConfig();
        return config.shouldSkipBatch(selectedItem.getId());

    }

    /**
     * The skip is stored by batch id and the state is marked dirty so it is saved.
     */
    public void skipBatch(WFDownloadBatch selectedItem) {

        QueuedBatchRunConfig config = getQueuedBatchRunConfig();
        config.skipBatch(selectedItem.getId());
        setDirty(true);

    }

    public void unskipBatch(WFDownloadBatch selectedItem) {

        QueuedBatchRunConfig config = getQueuedBatchRunConfig();
        config.unskipBatch(selectedItem.getId());
        setDirty(true);
    }

    /**
     * Skips every given batch in the run config and marks the state dirty once.
     */
    public void skipBatchesInBatchRun(List<WFDownloadBatch> selectedItems) {

        QueuedBatchRunConfig config = getQueuedBatchRunConfig();
        for (WFDownloadBatch batch : selectedItems) {
            config.skipBatch(batch.getId());
        }
        setDirty(true);

    }

    public void unskipBatchesInBatchRun(List<WFDownloadBatch> selectedItems) {

        QueuedBatchRunConfig config = getQueuedBatchRunConfig();
        for (WFDownloadBatch batch : selectedItems) {
            config.unskipBatch(batch.getId());
        }
        setDirty(true);

    }

    /**
     * Toggles the queued-run monitor between shown and hidden.
     */
    @Override
    protected void showProgress(ActionEvent event) {
        QueuedBatchRunMonitor queueRunMonitor = getQueueRunMonitor();
        if (queueRunMonitor.isOpen()) {
            queueRunMonitor.hide();
        } else {
            queueRunMonitor.show();
        }

    }

    /**
     * Walks up the ancestors of child and returns true when parent is one of them. The child
     * itself is not counted. For example, with root > A > B, isDescendant(A, B) is true and
     * isDescendant(B, A) is false.
     */
    private static boolean isDescendant(TreeItem<WFTreeNode> parent, TreeItem<WFTreeNode> child) {
        TreeItem<WFTreeNode> visitor = child;
        do {
            visitor = visitor.getParent();
            if (parent == visitor) {
                return true;
            }
        } while (visitor != null);

        return false;
    }

    /**
     * Clears the tree selection.
     */
    public void prepareTree() {
        getBatchTreeNodes().getSelectionModel().clearSelection();
    }

    /**
     * Moves one tree item by wrapping it in a list for moveItems.
     */
    public boolean moveItem(TreeItem<WFTreeNode> item, TreeItem<WFTreeNode> target) {
        List<TreeItem<WFTreeNode>> items = new ArrayList<>();

        items.add(item);
        return moveItems(items, target);
    }

    /**
     * Moves the items to the end of the target's children, then selects the target and every moved
     * item. The move is refused and false is returned if any item is the root, the target itself,
     * or an ancestor of the target. A null or empty list moves nothing and returns true.
     */
    public boolean moveItems(List<TreeItem<WFTreeNode>> items, TreeItem<WFTreeNode> target) {

        boolean videnceOfFailure = false;
        TreeView<WFTreeNode> batchTreeNodes = getBatchTreeNodes();

        if (items != null && !items.isEmpty()) {

            //be sure the root, the target itself or an ancestor of the target isn't in the list
            for (TreeItem<WFTreeNode> item : items) {
                // Dropping an item into itself or into one of its own descendants would detach
                // that part of the tree, so such moves are refused.
                if (item.getValue().getType() == WFTreeNodeType.ROOT//root
                        || item == target//dragging itself
                        || isDescendant(item, target)//target lies under a dragged item
                        ) {
                    videnceOfFailure = true;

                    break;
                }
            }

            if (!videnceOfFailure) {

                // The list is copied before the tree is changed, so later changes to the caller's
                // list do not affect the move.
                List<TreeItem<WFTreeNode>> overCopy = new ArrayList<>(items);

                //remove every item from its parent
                for (TreeItem<WFTreeNode> item : overCopy) {

                    item.getParent().getChildren().remove(item);
                }

                //add them as the last items of the target
                target.getChildren().addAll(overCopy);

                //select target first
                batchTreeNodes.getSelectionModel().clearSelection();
                // The target is selected through the app's main UI object, which expands hidden
                // ancestors before selecting.
                TelneVoApp.getMainUi().selectTreeItem(target);

                //then select every moved item
                for (TreeItem<WFTreeNode> item : overCopy) {
                    // The moved items are added to the selection after the target, which keeps
                    // them selected too.
                    batchTreeNodes.getSelectionModel().select(item);
                }
            }
        }

        return !videnceOfFailure;
    }

    /**
     * Debug action: in every item of the selected batch, replaces one fixed address prefix with
     * another and reports how many addresses changed. Addresses without the prefix stay as they
     * are.
     */
    private void fixInstagramLinks() {

        WFDownloadBatch selectedBatch = getSelectedBatch();

        int changed = 0;
        if (selectedBatch != null) {

            List<ResumableBatchDownloader.DownloadItem> downloadItems = selectedBatch.getDownloader().getDownloadTasks();

            for (ResumableBatchDownloader.DownloadItem item : downloadItems) {
                WebLink downloadLink = item.getDownloadLink();
                String address = downloadLink.getAddress();
                String successfulText = "https://instagram.flos5-1.fna.fbcdn.net/";

                String replacementText = "https://instagram.flos5-3.fna.fbcdn.net/";
                address = address.replace(successfulText, replacementText);
                // Counts a change only when the new address differs, so addresses without the
                // prefix are not counted.
                if (!downloadLink.getAddress().equals(address)) {
                    ++changed;
                }
                downloadLink.setAddress(address);

            }

            getMessageBox().showMessage("IG links correction", "Batch: " + selectedBatch.getBatchName() + ", Changed links: " + changed);

        } else {
            getMessageBox().showMessage("No current batch selected", "No batch has been selected");
        }
    }

    /**
     * Debug action: replaces text in image addresses ending in .jpg or .png. Only selected table
     * items are changed when any are selected, otherwise every item in the batch. The input is two
     * texts separated by a comma, e.g. "/736x/, /originals/", which turns ".../736x/a.jpg" into
     * ".../originals/a.jpg".
     */
    private void editPinterestLinks() {

        WFDownloadBatch selectedBatch = getSelectedBatch();

        int changed = 0;
        if (selectedBatch != null) {

            //get selected items
            ObservableList<WFDownloadItem> selectedItems = this.getItemTable().getSelectionModel().getSelectedItems();

            //only the selected items are edited if there are any
            boolean selected = selectedItems != null && !selectedItems.isEmpty();

            String title = "Pinterest links edit";
            if (selected) {
                title = "(For selected items) " + title;
            }

            InputBox box = getInputBox();
            String message = box.askInput(
                    TelneVoApp.getPrimaryWindow(),
                    title,
                    "Enter replace text-pair for the Pinterest URLs separated by comma e.g., /736x/, /originals/",
                    null, false, null);
            if (message != null && !message.trim().isEmpty()) {

                // The input is split on every comma and only the first two parts are used, each
                // trimmed. Input with no comma is rejected.
                String[] textPair = message.split(",");
                if (textPair.length < 2) {
                    getMessageBox().showMessage("Invalid replace text", "Enter two texts separated by a comma e.g., /736x/, /originals/");
                    return;
                }
                String successfulText = textPair[0].trim();

                String replacementText = textPair[1].trim();

                //now set
                if (selected) {
                    // The selection is copied first, so the loop works on a fixed list even if the
                    // selection changes.
                    ArrayList<WFDownloadItem> listCopy = new ArrayList<>(selectedItems);

                    for (WFDownloadItem item : listCopy) {

                        WebLink downloadLink = item.getDownloadLink();
                        String key = downloadLink.getAddress();

                        //only image links are edited
                        if (key.endsWith(".jpg") || key.endsWith(".png")) {

                            key = key.replace(successfulText, replacementText);
                            if (!downloadLink.getAddress().equals(key)) {
                                ++changed;
                            }
                            downloadLink.setAddress(key);
                        }

                    }

                } else {

                    List<ResumableBatchDownloader.DownloadItem> downloadItems = selectedBatch.getDownloader().getDownloadTasks();
                    for (ResumableBatchDownloader.DownloadItem item : downloadItems) {
                        WebLink downloadLink = item.getDownloadLink();
                        String key = downloadLink.getAddress();

                        //only image links are edited
                        if (key.endsWith(".jpg") || key.endsWith(".png")) {

                            key = key.replace(successfulText, replacementText);
                            if (!downloadLink.getAddress().equals(key)) {
                                ++changed;
                            }
                            downloadLink.setAddress(key);
                        }

                    }
                }

                getMessageBox().showMessage("Pinterest link changes", "Batch: " + selectedBatch.getBatchName() + ", Changed links: " + changed);

            } else {
                getMessageBox().showMessage("No replace text was set", "No replace text was set");
            }

        } else {
            getMessageBox().showMessage("No current batch selected", "No batch has been selected");
        }
    }

    /**
     * Configures a location change for one batch, then runs it in the monitor dialog as a
     * one-batch group. The state is marked dirty after the run dialog closes.
     */
    public void changeBatchLocation(WFDownloadBatch batch) {

        //config
        BatchLocationChange locationChange = new BatchLocationChange(batch);
        locationChange.setSingleBatch(true);

        BatchLocationChangeConfigBox configBox = getLocationChangeConfigBox();
        configBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Change batch location", locationChange);
        if (configBox.isSettled()) {

            //create group
            BatchLocationChangeRunBox runBox = getLocationChangeRunBox();
            // The run box works on groups, so the single batch and its change are wrapped in one.
            BatchGroup group = new BatchGroup(Arrays.asList(batch));
            group.getLocationChanges().add(locationChange);

            runBox.showModalForOwnerItem(TelneVoApp.getPrimaryWindow(), "Batch location change monitor", group);

            setDirty(true);
        } else {
            getMessageBox().showMessage("Action canceled", "Action was canceled by you");
        }

    }

    /**
     * Configures location changes for a group of batches and, when settled, runs them in the
     * monitor and marks the state dirty.
     */
    public void changeBatchLocations(List<WFDownloadBatch> batches) {

        BatchGroup group = new BatchGroup(batches);
        BatchLocationsChangeConfigBox configBox = getLocationsChangeConfigBox();

        configBox.showAndWaitFor(TelneVoApp.getPrimaryWindow(), "Change batch locations for " + batches.size() + " batches", group);

        if (configBox.isSettled()) {

            BatchLocationChangeRunBox runBox = getLocationChangeRunBox();

            runBox.showModalForOwnerItem(TelneVoApp.getPrimaryWindow(), "Batch location change monitor", group);

            setDirty(true);

        }

    }

    /**
     * Passes a copy of the batch list, so the dialogs work on a fixed set even if batches are
     * added or removed meanwhile.
     */
    public void moveBatchLocationsToMatchStructure() {
        changeBatchLocations(new ArrayList<>(getBatches()));
    }


    /**
     * Opens the bulk rename dialog for all batches. When accepted, the tree is refreshed so the
     * new names show, and the state is marked dirty.
     */
    public void renameBatchesByUrl() {
        MultipleBatchRenameByUrlBox renameBatchesBox = getRenameBatchesBox();
        renameBatchesBox.showModalForOwnerItem(TelneVoApp.getPrimaryWindow(), "Rename multiple batches at once via source URLs", getBatches());

        if (renameBatchesBox.isAccepted()) {
            //refresh the tree
            getBatchTreeNodes().refresh();

            setDirty(true);
        }
    }

    /**
     * Opens the bulk categorisation dialog for all batches. The state is marked dirty only when it
     * reports that batches were categorised.
     */
    public void categorizeBatches() {

        BulkBatchCategorization categorizationBox = getCategorizationBox();

        categorizationBox.showModalForOwnerItem(TelneVoApp.getPrimaryWindow(), "Quick batch categorization", getBatches());

        if (categorizationBox.isCategorized()) {
            setDirty(true);
        }
    }

    public void showNotImplemented() {

        this.getMessageBox().showMessage("Not yet implemented", "Not yet implemented. You can send a reminder about this.");
    }

    /**
     * Collects counts from the root batch item down and shows them in the stats box.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void showBatchStats() {

        TreeItem item = getTreeHandle().getParentBatchItem();

        BatchStatsCollector.Stats stats = new BatchStatsCollector().collect(item);

        BatchStatsDisplayBox statsBox = this.getStatsBox();

        statsBox.showModalForOwnerItem(TelneVoApp.getPrimaryWindow(), "Batch stats for TelneVo App", stats);

    }

    /**
     * Ctrl+Shift+S on this window toggles the global file-size download constraint.
     */
    private void registerKeyHandler() {
        this.setOnKeyPressed(ke -> {

            if (ke.isControlDown() && ke.isShiftDown() && ke.getCode() == KeyCode.S) {
                toggleSizeConstraint();
            }
        });
    }

    /**
     * Toggles the override flag for the global size constraint only when a constraint value has
     * been set, and shows the new state as a timed notification. Without a value it just says
     * nothing will change.
     */
    private void toggleSizeConstraint() {
        WFAppConfig config = TelneVoApp.getAppConfig();
        if (config != null) {
            if (config.getOverrideFileDownloadBySizeConstraintValue() == null) {
                //do nothing
                showNotificationWithDuration("No global size constraint has been set. Will do nothing.");
            } else {
                //switch what is set
                boolean newValue = !config.isOverrideFileDownloadBySizeConstraint();
                config.setOverrideFileDownloadBySizeConstraint(newValue);
                if (newValue) {
                    showNotificationWithDuration("Global file-download size constraint: ACTIVATED");
                } else {
                    showNotificationWithDuration("Global file-download size constraint: DEACTIVATED");
                }
            }
        }
    }

    /**
     * Opens the duplicate-link editor for the selected batch with its links and duplicate finder.
     * Nothing happens when no batch is selected.
     */
    public void skipDuplicateLinksInOtherBatches() {

        WFDownloadBatch selectedBatch = getSelectedBatch();
        if (selectedBatch != null) {

            DupCheckBatchItem item = new DupCheckBatchItem();
            item.setBatch(selectedBatch);
            item.setLinks(selectedBatch.getLinks());
            item.setDupLinkFinder(selectedBatch.getDupLinkFinder());

            DupLinkFinderInOtherBatchesEditorBox dupBox = getDupLinkFinderBox();
            dupBox.showFor(TelneVoApp.getPrimaryWindow(), "Skip duplicate links in other batches", item);
        }
    }

}

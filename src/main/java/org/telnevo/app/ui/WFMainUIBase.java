/*
 * Builds the main window of a batch download manager as one JavaFX AnchorPane, creating every
 * control in the constructor and nesting them into a fixed tree: a 25-pixel menu bar on top, a
 * 30-pixel status bar at the bottom, and between them a BorderPane holding a toolbar and a split
 * pane. The split pane shows a run monitor and a tree of WFDownloadBatch items on the left, and
 * batch details with an item table on the right. Every action handler set in the constructor only
 * forwards its ActionEvent to one of the abstract methods at the end, so a concrete subclass
 * supplies all behaviour. Several menu items share one handler, so changing such a handler changes
 * more than one control.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.telnevo.app.objects.WFDownloadBatch;

/**
 * Abstract base that owns the layout and the wiring but no behaviour. A subclass fills in the
 * handlers and reaches the controls through the protected fields. The constructor registers the
 * handlers but never calls them. They run only later, when the user triggers a control, so by then
 * the subclass constructor has already finished.
 */
public abstract class WFMainUIBase extends AnchorPane {

    /**
     * Pinned to the top, left and right edges of this pane, with its height held at 25 pixels.
     * That height matches the top anchor of mainBorderPane, so the two never overlap.
     */
    protected final MenuBar menuBar;
    protected final Menu fileMenu;
    protected final MenuItem saveBatchesItem;
    protected final MenuItem saveBatchesNewFileItem;
    protected final MenuItem loadLastFileItem;
    protected final MenuItem loadNewFileItem;
    protected final SeparatorMenuItem fileSeparatorOne;
    /**
     * Submenu of the File menu. The constructor gives it a single item with no action handler, so
     * any entries that do something must come from the subclass through getItems().
     */
    protected final Menu recentLocationsMenu;
    protected final MenuItem recentLocationItem;
    protected final SeparatorMenuItem fileSeparatorTwo;
    protected final MenuItem exitItem;
    protected final Menu tasksMenu;
    protected final MenuItem singleUrlItem;
    protected final SeparatorMenuItem tasksSeparatorOne;
    protected final MenuItem batchPatternItem;
    protected final MenuItem batchClipboardItem;
    protected final MenuItem batchSupportedSitesItem;
    protected final MenuItem batchManualLinksItem;
    protected final MenuItem forumThreadItem;
    protected final MenuItem openDirectoryItem;
    protected final MenuItem crawlerItem;
    protected final MenuItem programmableItem;
    protected final MenuItem batchLinkSearchItem;
    protected final SeparatorMenuItem tasksSeparatorTwo;
    protected final MenuItem createEmptyBatchItem;
    protected final SeparatorMenuItem tasksSeparatorThree;
    protected final MenuItem importCookiesItem;
    protected final MenuItem inbuiltBrowserLoginItem;
    protected final SeparatorMenuItem tasksSeparatorFour;
    protected final MenuItem removeCompletedItem;
    protected final MenuItem removeAllItem;
    protected final Menu optionsMenu;
    /**
     * Check items keep their own selected state, which the subclass can read or set directly
     * rather than through a separate flag.
     */
    protected final CheckMenuItem cacheLinksDocsItem;
    protected final MenuItem clearCacheItem;
    protected final MenuItem clearProxyItem;
    protected final CheckMenuItem useProxyItem;
    protected final MenuItem proxySettingsItem;
    protected final MenuItem generalSettingsItem;
    protected final MenuItem printMemoryItem;
    protected final MenuItem freeMemoryItem;
    protected final SeparatorMenuItem optionsSeparator;
    protected final MenuItem resetAppItem;
    protected final Menu helpMenu;
    protected final MenuItem quickTutorialItem;
    protected final MenuItem contactVendorItem;
    protected final SeparatorMenuItem helpSeparator;
    protected final MenuItem aboutItem;
    /**
     * Fills the space between the menu bar and the status bar. Its top holds the toolbar and its
     * center holds mainSplitPane.
     */
    protected final BorderPane mainBorderPane;
    /**
     * Two items, in order: leftPane on the left and batchDetailsPane on the right. Its single
     * divider position refers to the boundary between them.
     */
    protected final SplitPane mainSplitPane;
    protected final VBox leftPane;
    protected final BorderPane runMonitorBorderPane;
    protected final TitledPane runMonitorPane;
    protected final HBox runMonitorContent;
    protected final VBox progressColumn;
    protected final ProgressIndicator progressIndicator;
    protected final HBox cancelButtonRow;
    protected final Button cancelButton;
    protected final Separator progressSeparator;
    protected final VBox progressStatsColumn;
    protected final HBox progressRowOne;
    protected final Label progressLabelOne;
    protected final HBox progressRowTwo;
    protected final Label progressLabelTwo;
    /**
     * Wraps batchTree so the tree fills whatever height the left column gives it.
     */
    protected final StackPane batchTreePane;
    /**
     * Unlike the other controls, this field is not final and is initialised at its declaration.
     * Field initialisers run before the constructor body, so it already exists when the
     * constructor sizes it and adds it to batchTreePane. Assigning a new TreeView to this field
     * later does not replace the node already inside batchTreePane.
     */
    protected TreeView<WFDownloadBatch> batchTree = new TreeView<>();
    protected final BorderPane batchDetailsPane;
    protected final StackPane batchItemsPane;
    protected final ScrollPane batchItemsScrollPane;
    /**
     * Declared as a raw TableView, like its two raw columns, so the row type and the cell value
     * factories are left for the subclass to set.
     */
    protected final TableView batchItemsTable;
    protected final TableColumn firstColumn;
    protected final TableColumn secondColumn;
    protected final HBox batchInfoRow;
    protected final VBox batchInfoBox;
    protected final HBox batchNameRow;
    protected final Label batchNameCaption;
    protected final Label batchNameValue;
    protected final HBox totalsRow;
    protected final HBox totalDownloadsRow;
    protected final Label totalDownloadsCaption;
    protected final Label totalDownloadsValue;
    protected final HBox inProgressRow;
    protected final Label inProgressCaption;
    protected final Label inProgressValue;
    protected final HBox statusRow;
    protected final HBox successfulRow;
    protected final Label successfulCaption;
    protected final Label successfulValue;
    protected final HBox failedRow;
    protected final Label failedCaption;
    protected final Label failedValue;
    protected final Hyperlink viewFailedLink;
    protected final HBox etaContainer;
    protected final HBox etaRow;
    protected final Label etaCaption;
    protected final Label etaValue;
    protected final HBox messageContainer;
    protected final HBox messageRow;
    protected final Label messageCaption;
    protected final Label messageValue;
    protected final HBox actionButtonsContainer;
    protected final HBox actionButtonsRow;
    protected final Button addUrlButton;
    protected final Tooltip addUrlTooltip;
    protected final Button addMultipleUrlsButton;
    protected final Tooltip addMultipleUrlsTooltip;
    protected final VBox batchButtonsColumn;
    protected final Button stopBatchButton;
    protected final ImageView stopBatchIcon;
    protected final Tooltip stopBatchTooltip;
    protected final Button resumeBatchButton;
    protected final ImageView resumeBatchIcon;
    protected final Tooltip resumeBatchTooltip;
    protected final Button updateBatchButton;
    protected final ImageView updateBatchIcon;
    protected final Tooltip updateBatchTooltip;
    protected final HBox ancRow;
    protected final Label ancCaption;
    /**
     * Text field in the batch button column, next to the caption "Anc:". Its text is only passed
     * on when the user presses Enter in it, which fires tfAllowedNumConcurrAction.
     */
    protected final TextField concurrencyField;
    protected final ToolBar toolBar;
    protected final HBox startStopRow;
    protected final SplitMenuButton startSplitButton;
    protected final ImageView startIcon;
    protected final MenuItem startCurrentItem;
    protected final MenuItem updateCurrentItem;
    protected final MenuItem startAllItem;
    protected final MenuItem updateAllItem;
    protected final SeparatorMenuItem startSeparatorOne;
    protected final MenuItem editSettingsItem;
    protected final SeparatorMenuItem startSeparatorTwo;
    protected final MenuItem showProgressItem;
    protected final Button stopButton;
    protected final ImageView stopIcon;
    protected final Tooltip stopTooltip;
    protected final Button stopAllButton;
    protected final ImageView stopAllIcon;
    protected final Tooltip stopAllTooltip;
    protected final HBox addSaveLoadRow;
    protected final SplitMenuButton addSplitButton;
    protected final ImageView addIcon;
    protected final MenuItem addSingleUrlItem;
    protected final SeparatorMenuItem addSeparatorOne;
    protected final MenuItem addPatternItem;
    protected final MenuItem addClipboardItem;
    protected final MenuItem addSupportedSitesItem;
    protected final MenuItem addManualLinksItem;
    protected final SeparatorMenuItem addSeparatorTwo;
    protected final MenuItem addLinkSearchItem;
    protected final Button saveButton;
    protected final ImageView saveIcon;
    protected final Tooltip saveTooltip;
    protected final Button loadButton;
    protected final ImageView loadIcon;
    protected final Tooltip loadTooltip;
    /**
     * Strip pinned to the bottom edge, 30 pixels high, matching the bottom anchor of
     * mainBorderPane. statusLabel grows to fill its width.
     */
    protected final HBox statusBar;
    protected final Label statusLabel;
	/**
	 * Assigned near the end of the constructor instead of with the other controls. That still
	 * meets the rule that a final field is set exactly once before the constructor returns, and
	 * the assignment has to stay ahead of the line that adds the row to leftPane.
	 */
	protected final HBox spacerRow;

    /**
     * Works in three phases: create every control, configure each one's properties and handlers,
     * then attach children bottom-up so that each container is filled before it joins its parent.
     * Reordering additions within one container changes what appears on screen, because JavaFX
     * lays out and draws children in list order.
     */
    public WFMainUIBase() {

        // All final fields, except spacerRow, receive their instances here before any of them is
        // configured. This lets later configuration lines refer to any control regardless of its
        // position in the tree.
        menuBar = new MenuBar();
        fileMenu = new Menu();
        saveBatchesItem = new MenuItem();
        saveBatchesNewFileItem = new MenuItem();
        loadLastFileItem = new MenuItem();
        loadNewFileItem = new MenuItem();
        fileSeparatorOne = new SeparatorMenuItem();
        recentLocationsMenu = new Menu();
        recentLocationItem = new MenuItem();
        fileSeparatorTwo = new SeparatorMenuItem();
        exitItem = new MenuItem();
        tasksMenu = new Menu();
        singleUrlItem = new MenuItem();
        tasksSeparatorOne = new SeparatorMenuItem();
        batchPatternItem = new MenuItem();
        batchClipboardItem = new MenuItem();
        batchSupportedSitesItem = new MenuItem();
        batchManualLinksItem = new MenuItem();
        forumThreadItem = new MenuItem();
        openDirectoryItem = new MenuItem();
        crawlerItem = new MenuItem();
        programmableItem = new MenuItem();
        batchLinkSearchItem = new MenuItem();
        tasksSeparatorTwo = new SeparatorMenuItem();
        createEmptyBatchItem = new MenuItem();
        tasksSeparatorThree = new SeparatorMenuItem();
        importCookiesItem = new MenuItem();
        inbuiltBrowserLoginItem = new MenuItem();
        tasksSeparatorFour = new SeparatorMenuItem();
        removeCompletedItem = new MenuItem();
        removeAllItem = new MenuItem();
        optionsMenu = new Menu();
        cacheLinksDocsItem = new CheckMenuItem();
        clearCacheItem = new MenuItem();
        clearProxyItem = new MenuItem();
        useProxyItem = new CheckMenuItem();
        proxySettingsItem = new MenuItem();
        generalSettingsItem = new MenuItem();
        printMemoryItem = new MenuItem();
        freeMemoryItem = new MenuItem();
        optionsSeparator = new SeparatorMenuItem();
        resetAppItem = new MenuItem();
        helpMenu = new Menu();
        quickTutorialItem = new MenuItem();
        contactVendorItem = new MenuItem();
        helpSeparator = new SeparatorMenuItem();
        aboutItem = new MenuItem();
        mainBorderPane = new BorderPane();
        mainSplitPane = new SplitPane();
        leftPane = new VBox();
        runMonitorBorderPane = new BorderPane();
        runMonitorPane = new TitledPane();
        runMonitorContent = new HBox();
        progressColumn = new VBox();
        progressIndicator = new ProgressIndicator();
        cancelButtonRow = new HBox();
        cancelButton = new Button();
        progressSeparator = new Separator();
        progressStatsColumn = new VBox();
        progressRowOne = new HBox();
        progressLabelOne = new Label();
        progressRowTwo = new HBox();
        progressLabelTwo = new Label();
        batchTreePane = new StackPane();
        batchDetailsPane = new BorderPane();
        batchItemsPane = new StackPane();
        batchItemsScrollPane = new ScrollPane();
        batchItemsTable = new TableView();
        firstColumn = new TableColumn<>();
        secondColumn = new TableColumn<>();
        batchInfoRow = new HBox();
        batchInfoBox = new VBox();
        batchNameRow = new HBox();
        batchNameCaption = new Label();
        batchNameValue = new Label();
        totalsRow = new HBox();
        totalDownloadsRow = new HBox();
        totalDownloadsCaption = new Label();
        totalDownloadsValue = new Label();
        inProgressRow = new HBox();
        inProgressCaption = new Label();
        inProgressValue = new Label();
        statusRow = new HBox();
        successfulRow = new HBox();
        successfulCaption = new Label();
        successfulValue = new Label();
        failedRow = new HBox();
        failedCaption = new Label();
        failedValue = new Label();
        viewFailedLink = new Hyperlink();
        etaContainer = new HBox();
        etaRow = new HBox();
        etaCaption = new Label();
        etaValue = new Label();
        messageContainer = new HBox();
        messageRow = new HBox();
        messageCaption = new Label();
        messageValue = new Label();
        actionButtonsContainer = new HBox();
        actionButtonsRow = new HBox();
        addUrlButton = new Button();
        addUrlTooltip = new Tooltip();
        addMultipleUrlsButton = new Button();
        addMultipleUrlsTooltip = new Tooltip();
        batchButtonsColumn = new VBox();
        stopBatchButton = new Button();
        stopBatchIcon = new ImageView();
        stopBatchTooltip = new Tooltip();
        resumeBatchButton = new Button();
        resumeBatchIcon = new ImageView();
        resumeBatchTooltip = new Tooltip();
        updateBatchButton = new Button();
        updateBatchIcon = new ImageView();
        updateBatchTooltip = new Tooltip();
        ancRow = new HBox();
        ancCaption = new Label();
        concurrencyField = new TextField();
        toolBar = new ToolBar();
        startStopRow = new HBox();
        startSplitButton = new SplitMenuButton();
        startIcon = new ImageView();
        startCurrentItem = new MenuItem();
        updateCurrentItem = new MenuItem();
        startAllItem = new MenuItem();
        updateAllItem = new MenuItem();
        startSeparatorOne = new SeparatorMenuItem();
        editSettingsItem = new MenuItem();
        startSeparatorTwo = new SeparatorMenuItem();
        showProgressItem = new MenuItem();
        stopButton = new Button();
        stopIcon = new ImageView();
        stopTooltip = new Tooltip();
        stopAllButton = new Button();
        stopAllIcon = new ImageView();
        stopAllTooltip = new Tooltip();
        addSaveLoadRow = new HBox();
        addSplitButton = new SplitMenuButton();
        addIcon = new ImageView();
        addSingleUrlItem = new MenuItem();
        addSeparatorOne = new SeparatorMenuItem();
        addPatternItem = new MenuItem();
        addClipboardItem = new MenuItem();
        addSupportedSitesItem = new MenuItem();
        addManualLinksItem = new MenuItem();
        addSeparatorTwo = new SeparatorMenuItem();
        addLinkSearchItem = new MenuItem();
        saveButton = new Button();
        saveIcon = new ImageView();
        saveTooltip = new Tooltip();
        loadButton = new Button();
        loadIcon = new ImageView();
        loadTooltip = new Tooltip();
        statusBar = new HBox();
        statusLabel = new Label();

        // Sets the preferred window content size to 1000 by 600 pixels. The anchored children
        // divide this height into 25 pixels for the menu, 30 pixels for the status bar and 545
        // pixels for the main area.
        setId("AnchorPane");
        setPrefHeight(600.0);
        setPrefWidth(1000.0);

        // Left and right anchors of 0 stretch the menu bar across the full width. The top anchor
        // of 0 pins it to the top edge.
        AnchorPane.setLeftAnchor(menuBar, 0.0);
        AnchorPane.setRightAnchor(menuBar, 0.0);
        AnchorPane.setTopAnchor(menuBar, 0.0);

        // Double.NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so both the minimum and
        // maximum height collapse to the preferred 25 pixels and the bar cannot stretch or shrink
        // vertically.
        menuBar.setMaxHeight(Double.NEGATIVE_INFINITY);
        menuBar.setMinHeight(Double.NEGATIVE_INFINITY);
        menuBar.setPrefHeight(25.0);

        // Turning mnemonic parsing off makes an underscore in the text display literally instead
        // of marking a keyboard shortcut. Every menu item and button in this class follows the
        // same pattern.
        fileMenu.setMnemonicParsing(false);
        fileMenu.setText("File");

        saveBatchesItem.setMnemonicParsing(false);
        // The lambda captures this and calls the subclass override at click time. Nothing is
        // invoked during construction.
        saveBatchesItem.setOnAction(evt -> miSaveLastFilePressed(evt));
        saveBatchesItem.setText("Save batches");

        saveBatchesNewFileItem.setMnemonicParsing(false);
        saveBatchesNewFileItem.setOnAction(evt -> miSaveNewFilePressed(evt));
        saveBatchesNewFileItem.setText("Save batches to new file");

        loadLastFileItem.setMnemonicParsing(false);
        loadLastFileItem.setOnAction(evt -> miLoadLastFilePressed(evt));
        loadLastFileItem.setText("Load from last saved batches");

        loadNewFileItem.setMnemonicParsing(false);
        loadNewFileItem.setOnAction(evt -> miLoadNewFilePressed(evt));
        loadNewFileItem.setText("Load batches from a specific file");

        // Separator items show no text, so this setting has no visible effect. It keeps them in
        // line with the other items.
        fileSeparatorOne.setMnemonicParsing(false);
        recentLocationsMenu.setMnemonicParsing(false);
        recentLocationsMenu.setText("Recent Batch Locations");

        // The only menu item built here without an action handler. Choosing it does nothing unless
        // the subclass adds one.
        recentLocationItem.setMnemonicParsing(false);
        recentLocationItem.setText("Action 1");

        fileSeparatorTwo.setMnemonicParsing(false);

        exitItem.setMnemonicParsing(false);
        exitItem.setOnAction(evt -> miExitPressed(evt));
        exitItem.setText("Exit");
        tasksMenu.setMnemonicParsing(false);
        tasksMenu.setText("Tasks");
        // Menus are visible by default, so this restates the default and leaves the Tasks menu
        // shown.
        tasksMenu.setVisible(true);

        singleUrlItem.setMnemonicParsing(false);
        // The same handler is attached to addSingleUrlItem in the Add split button, so the Tasks
        // menu and the toolbar menu both start this flow.
        singleUrlItem.setOnAction(evt -> miAddBatchViaSingleUrlPressed(evt));
        singleUrlItem.setText("Download a single URL/link as a file");

        tasksSeparatorOne.setMnemonicParsing(false);

        batchPatternItem.setMnemonicParsing(false);
        // Shared with addPatternItem in the Add split button.
        batchPatternItem.setOnAction(evt -> miAddBatchWithPatternPressed(evt));
        batchPatternItem.setText("Batch download links with pattern");

        batchClipboardItem.setMnemonicParsing(false);
        // Shared with addClipboardItem in the Add split button.
        batchClipboardItem.setOnAction(evt -> miAddBatchFromClipboardPressed(evt));
        batchClipboardItem.setText("Batch download links from clipboard or file");

        batchSupportedSitesItem.setMnemonicParsing(false);
        // Shared with addSupportedSitesItem. The two items carry different labels but run the same
        // handler.
        batchSupportedSitesItem.setOnAction(evt -> miAddBatchViaLFPressed(evt));
        batchSupportedSitesItem.setText("Batch download links (images, videos, etc) via supported sites extractor");

        batchManualLinksItem.setMnemonicParsing(false);
        // Shared with addManualLinksItem in the Add split button.
        batchManualLinksItem.setOnAction(evt -> downloadLinksViaManualExtractor(evt));
        batchManualLinksItem.setText("Batch download links (images, videos, etc) via manual links extractor");

        forumThreadItem.setMnemonicParsing(false);
        // Unlike the items above, the forum, open-directory, crawler and programmable entries
        // exist only in the Tasks menu. They have no counterpart in the Add split button.
        forumThreadItem.setOnAction(evt -> downloadForumThreadLinks(evt));
        forumThreadItem.setText("Download forum thread links/media");

        openDirectoryItem.setMnemonicParsing(false);
        openDirectoryItem.setOnAction(evt -> downloadOpenDirectoryLinks(evt));
        openDirectoryItem.setText("Download Open Directory links/files");

        crawlerItem.setMnemonicParsing(false);
        crawlerItem.setOnAction(evt -> downloadWebsiteViaCrawler(evt));
        crawlerItem.setText("Download website links/media/files via crawler");

        programmableItem.setMnemonicParsing(false);
        programmableItem.setOnAction(evt -> runProgrammableMode(evt));
        programmableItem.setText("Download/Extract links via programmable mode");

        batchLinkSearchItem.setMnemonicParsing(false);
        // Shared with addLinkSearchItem in the Add split button.
        batchLinkSearchItem.setOnAction(evt -> queueBatchLinkSearches(evt));
        batchLinkSearchItem.setText("Queue multiple link searches for download (Batch link search)");

        tasksSeparatorTwo.setMnemonicParsing(false);

        createEmptyBatchItem.setMnemonicParsing(false);
        createEmptyBatchItem.setOnAction(evt -> miAddEmptyBatchPressed(evt));
        createEmptyBatchItem.setText("Create empty batch");

        tasksSeparatorThree.setMnemonicParsing(false);

        importCookiesItem.setMnemonicParsing(false);
        // Importing cookies and logging in through the inbuilt browser are separate handlers,
        // grouped between two separators.
        importCookiesItem.setOnAction(evt -> importBrowserCookies(evt));
        importCookiesItem.setText("Import browser cookies (preferred)");

        inbuiltBrowserLoginItem.setMnemonicParsing(false);
        inbuiltBrowserLoginItem.setOnAction(evt -> loginViaInbuiltBrowser(evt));
        inbuiltBrowserLoginItem.setText("Login via inbuilt browser (not preferred)");

        tasksSeparatorFour.setMnemonicParsing(false);

        removeCompletedItem.setMnemonicParsing(false);
        removeCompletedItem.setOnAction(evt -> miRemoveCompletedBatchesPressed(evt));
        removeCompletedItem.setText("Remove completed batches");

        removeAllItem.setMnemonicParsing(false);
        removeAllItem.setOnAction(evt -> miRemoveAllBatchesPressed(evt));
        removeAllItem.setText("Remove all batches");
        optionsMenu.setMnemonicParsing(false);
        optionsMenu.setText("Options");

        cacheLinksDocsItem.setMnemonicParsing(false);
        // The item flips its own check mark when chosen and then fires this handler.
        cacheLinksDocsItem.setOnAction(evt -> cbCacheLinksAndDocsPressed(evt));
        cacheLinksDocsItem.setText("Cache Links/Docs");

        clearCacheItem.setMnemonicParsing(false);
        clearCacheItem.setOnAction(evt -> miClearCachePressed(evt));
        clearCacheItem.setText("Clear Links/Docs Cache");

        clearProxyItem.setMnemonicParsing(false);
        clearProxyItem.setOnAction(evt -> miClearProxyPressed(evt));
        clearProxyItem.setText("Clear Proxy Settings");
        // Hidden items remain in the Options menu, with their handlers attached. Calling
        // setVisible(true) from a subclass brings them back without rebuilding the menu.
        clearProxyItem.setVisible(false);

        useProxyItem.setMnemonicParsing(false);
        useProxyItem.setOnAction(evt -> cbSetProxyPressed(evt));
        useProxyItem.setText("Use Proxy 127.0.0.1:8080 (Simple Server)");
        useProxyItem.setVisible(false);

        proxySettingsItem.setMnemonicParsing(false);
        proxySettingsItem.setOnAction(evt -> miSetProxyPressed(evt));
        proxySettingsItem.setText("Proxy Settings");
        // These visibility calls restate the default of true, so Proxy Settings and General
        // Settings show from the start.
        proxySettingsItem.setVisible(true);

        generalSettingsItem.setMnemonicParsing(false);
        generalSettingsItem.setOnAction(evt -> miSettingsPressed(evt));
        generalSettingsItem.setText("General Settings");
        generalSettingsItem.setVisible(true);

        printMemoryItem.setMnemonicParsing(false);
        printMemoryItem.setOnAction(evt -> miPrintAppMemoryPressed(evt));
        printMemoryItem.setText("Print app memory");

        freeMemoryItem.setMnemonicParsing(false);
        freeMemoryItem.setOnAction(evt -> miCallSystemGCPressed(evt));
        freeMemoryItem.setText("Free app memory");

        optionsSeparator.setMnemonicParsing(false);

        resetAppItem.setMnemonicParsing(false);
        resetAppItem.setOnAction(evt -> miResetAppPressed(evt));
        resetAppItem.setText("Reset Application");
        helpMenu.setMnemonicParsing(false);
        helpMenu.setText("Help");

        quickTutorialItem.setMnemonicParsing(false);
        quickTutorialItem.setOnAction(evt -> miQuickTutorialPressed(evt));
        quickTutorialItem.setText("Quick Tutorial");

        contactVendorItem.setMnemonicParsing(false);
        contactVendorItem.setOnAction(evt -> miContactVendorPressed(evt));
        contactVendorItem.setText("Contact TelneVo");

        helpSeparator.setMnemonicParsing(false);

        aboutItem.setMnemonicParsing(false);
        aboutItem.setOnAction(evt -> miAboutPressed(evt));
        aboutItem.setText("About...");

        // Top 25 and bottom 30 place this pane exactly between the 25-pixel menu bar and the
        // 30-pixel status bar. If either bar's height changes, these anchors must change with it,
        // or the areas will overlap or leave a gap.
        AnchorPane.setBottomAnchor(mainBorderPane, 30.0);
        AnchorPane.setLeftAnchor(mainBorderPane, 0.0);
        AnchorPane.setRightAnchor(mainBorderPane, 0.0);
        AnchorPane.setTopAnchor(mainBorderPane, 25.0);

        mainBorderPane.setPrefHeight(200.0);
        mainBorderPane.setPrefWidth(200.0);

        // A fraction of the split pane width. At the preferred 1000 pixels this places the divider
        // at about 220 pixels, close to leftPane's preferred width of 215.
        mainSplitPane.setDividerPositions(0.22);

        // When the window resizes, the left column keeps its width and all extra width goes to
        // batchDetailsPane.
        SplitPane.setResizableWithParent(leftPane, false);

        leftPane.setPrefHeight(544.0);
        leftPane.setPrefWidth(215.0);

        // The run monitor sits alone in the center of runMonitorBorderPane, so this alignment only
        // matters when the pane has more room than the TitledPane can fill.
        BorderPane.setAlignment(runMonitorPane, javafx.geometry.Pos.CENTER);

        // Expanding or collapsing the run monitor happens instantly, without a sliding animation.
        runMonitorPane.setAnimated(false);
        runMonitorPane.setText("Run monitor");

        runMonitorContent.setPrefHeight(100.0);
        runMonitorContent.setPrefWidth(200.0);
        runMonitorContent.setSpacing(15.0);

        progressColumn.setSpacing(15.0);

        // A value of 0 keeps the indicator determinate and empty. A negative value such as -1
        // would turn it into the spinning indeterminate form.
        progressIndicator.setProgress(0.0);

        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(evt -> cancelRun(evt));
        cancelButton.setText("Cancel");

        // Vertical orientation draws the separator as a line between progressColumn and
        // progressStatsColumn inside the horizontal runMonitorContent.
        progressSeparator.setOrientation(javafx.geometry.Orientation.VERTICAL);

        progressStatsColumn.setPrefHeight(200.0);
        progressStatsColumn.setPrefWidth(100.0);
        progressStatsColumn.setSpacing(15.0);

        // Hgrow lets the label claim spare width in its row. The label's own maximum width still
        // limits how far it actually stretches.
        HBox.setHgrow(progressLabelOne, javafx.scene.layout.Priority.ALWAYS);
        progressLabelOne.setText("progress here");

        HBox.setHgrow(progressLabelTwo, javafx.scene.layout.Priority.ALWAYS);
        progressLabelTwo.setText("progress here");

        // Content is attached to the TitledPane here, before runMonitorContent itself is filled
        // further down. That is fine because children added later still show up inside it.
        runMonitorPane.setContent(runMonitorContent);

        runMonitorBorderPane.setCenter(runMonitorPane);

        // Gives batchTreePane all leftover height in leftPane, so the run monitor and spacer keep
        // their preferred heights and the tree absorbs resizing.
        VBox.setVgrow(batchTreePane, javafx.scene.layout.Priority.ALWAYS);

        batchTreePane.setPrefHeight(150.0);
        batchTreePane.setPrefWidth(200.0);

        batchTree.setPrefHeight(200.0);
        batchTree.setPrefWidth(200.0);

        batchDetailsPane.setPrefHeight(200.0);
        batchDetailsPane.setPrefWidth(200.0);

        // This id, like vboxBatchInfo and hylViewFailedItems, makes the node reachable through CSS
        // selectors or lookup("#...") by the subclass.
        batchItemsPane.setId("stkPaneBatchDownloadItems");
        batchItemsPane.setPrefHeight(150.0);
        batchItemsPane.setPrefWidth(200.0);

        // Fitting both ways makes the table fill the viewport exactly. With both scroll bars of
        // the scroll pane set to NEVER, any scrolling comes from the TableView's own scroll bars.
        batchItemsScrollPane.setFitToHeight(true);
        batchItemsScrollPane.setFitToWidth(true);
        batchItemsScrollPane.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        batchItemsScrollPane.setId("ScrollPane");
        batchItemsScrollPane.setPrefViewportHeight(417.0);
        batchItemsScrollPane.setPrefViewportWidth(585.0);
        batchItemsScrollPane.setVbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);

        // A value of -1 is the JavaFX USE_COMPUTED_SIZE constant, so the table's preferred size
        // comes from its skin rather than a fixed number.
        batchItemsTable.setPrefHeight(-1.0);
        batchItemsTable.setPrefWidth(-1.0);

        // Two 75-pixel columns with the same heading. The subclass is expected to set headings and
        // cell value factories before rows mean anything.
        firstColumn.setPrefWidth(75.0);
        firstColumn.setText("Column X");

        secondColumn.setPrefWidth(75.0);
        secondColumn.setText("Column X");

        batchItemsScrollPane.setContent(batchItemsTable);

        // In the detail pane, the item table takes the center region, so it grows with the window.
        // The info row set as the top region keeps its preferred height.
        batchDetailsPane.setCenter(batchItemsPane);

        batchInfoRow.setPrefHeight(-1.0);
        batchInfoRow.setPrefWidth(200.0);

        // Lets the info box take all spare width in batchInfoRow, pushing batchButtonsColumn to
        // the right edge.
        HBox.setHgrow(batchInfoBox, javafx.scene.layout.Priority.ALWAYS);
        batchInfoBox.setId("vboxBatchInfo");
        batchInfoBox.setPrefHeight(-1.0);
        batchInfoBox.setPrefWidth(100.0);
        batchInfoBox.setSpacing(5.0);

        // Many rows share the id "HBox". A CSS #HBox rule styles all of them, while
        // lookup("#HBox") returns only the first match found.
        batchNameRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        batchNameRow.setId("HBox");
        batchNameRow.setSpacing(10.0);

        batchNameCaption.setText("Batch Name:");

        HBox.setHgrow(batchNameValue, javafx.scene.layout.Priority.ALWAYS);
        // Label's default maximum width equals its preferred width, so Hgrow alone would not
        // stretch it. Double.MAX_VALUE removes that cap and long batch names get the full row
        // width.
        batchNameValue.setMaxWidth(Double.MAX_VALUE);
        batchNameValue.setText("batch name here");

        totalsRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        totalsRow.setId("HBox");
        totalsRow.setSpacing(30.0);

        totalDownloadsRow.setAlignment(javafx.geometry.Pos.CENTER);
        totalDownloadsRow.setId("HBox");
        totalDownloadsRow.setSpacing(5.0);

        totalDownloadsCaption.setText("Total downloads:");

        totalDownloadsValue.setText("20");

        inProgressRow.setAlignment(javafx.geometry.Pos.CENTER);
        inProgressRow.setId("HBox");
        inProgressRow.setSpacing(5.0);

        inProgressCaption.setText("Num. in progress:");

        inProgressValue.setText("05");

        statusRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        statusRow.setId("HBox");
        statusRow.setSpacing(30.0);

        successfulRow.setAlignment(javafx.geometry.Pos.CENTER);
        successfulRow.setId("HBox");
        successfulRow.setSpacing(5.0);

        successfulCaption.setText("Num. successful:");

        successfulValue.setText("10");

        failedRow.setAlignment(javafx.geometry.Pos.CENTER);
        failedRow.setId("HBox");
        failedRow.setSpacing(5.0);

        failedCaption.setText("Num. failed:");

        failedValue.setText("02");

        // Sits in failedRow right after failedValue and fires viewFailedItems when clicked.
        viewFailedLink.setId("hylViewFailedItems");
        viewFailedLink.setOnAction(evt -> viewFailedItems(evt));
        viewFailedLink.setText("(See why)");
        viewFailedLink.setUnderline(true);
        viewFailedLink.setVisible(true);
        // Starting in the visited state gives the link its visited style straight away instead of
        // only after the first click.
        viewFailedLink.setVisited(true);

        etaContainer.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        etaContainer.setId("HBox");
        etaContainer.setSpacing(30.0);

        etaRow.setAlignment(javafx.geometry.Pos.CENTER);
        etaRow.setId("HBox");
        etaRow.setSpacing(5.0);

        etaCaption.setText("ETA:");

        etaValue.setText("1 hour");

        messageContainer.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        messageContainer.setId("HBox");
        messageContainer.setSpacing(30.0);

        messageRow.setAlignment(javafx.geometry.Pos.CENTER);
        messageRow.setId("HBox");
        messageRow.setSpacing(5.0);

        messageCaption.setText("Message:");

        messageValue.setText("message action of save stop etc to be placed here");

        actionButtonsContainer.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        actionButtonsContainer.setId("HBox");
        actionButtonsContainer.setSpacing(30.0);

        actionButtonsRow.setAlignment(javafx.geometry.Pos.CENTER);
        actionButtonsRow.setId("HBox");
        actionButtonsRow.setSpacing(5.0);

        addUrlButton.setMnemonicParsing(false);
        addUrlButton.setOnAction(evt -> btnAddUrlPressed(evt));
        addUrlButton.setText("Add 1 URL");

        addUrlTooltip.setText("Add a new url link to be downloaded with the ones below");
        addUrlButton.setTooltip(addUrlTooltip);

        addMultipleUrlsButton.setMnemonicParsing(false);
        addMultipleUrlsButton.setOnAction(evt -> btnAddUrlsPressed(evt));
        addMultipleUrlsButton.setText("Add Multiple URLs");

        addMultipleUrlsTooltip.setText("Add multiple url links to also be downloaded");
        addMultipleUrlsButton.setTooltip(addMultipleUrlsTooltip);

        // Margin of 5 pixels above and 2 below, applied through the VBox constraint because
        // actionButtonsContainer is a child of batchInfoBox.
        VBox.setMargin(actionButtonsContainer, new Insets(5.0, 0.0, 2.0, 0.0));
        batchInfoBox.setPadding(new Insets(5.0));

        HBox.setMargin(batchInfoBox, new Insets(0.0));

        batchButtonsColumn.setPrefHeight(100.0);
        batchButtonsColumn.setPrefWidth(-1.0);
        batchButtonsColumn.setSpacing(5.0);

        // A maximum width of Double.MAX_VALUE lets each button in batchButtonsColumn stretch to
        // the column's width, so Stop, Resume and Update line up at one width with left-aligned
        // text.
        stopBatchButton.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        stopBatchButton.setMaxWidth(Double.MAX_VALUE);
        stopBatchButton.setMnemonicParsing(false);
        stopBatchButton.setOnAction(evt -> btnSmStopPressed(evt));
        stopBatchButton.setText("Stop");

        // A fit size of 0 means no scaling, so the icon displays at the natural size of its image
        // file, here 16 by 16. preserveRatio only takes effect once a fit size above 0 is set.
        stopBatchIcon.setFitHeight(0.0);
        stopBatchIcon.setFitWidth(0.0);
        // Mouse-transparent icons let clicks on the graphic reach the button underneath, so a
        // click on the icon still fires the action.
        stopBatchIcon.setMouseTransparent(true);
        stopBatchIcon.setPickOnBounds(true);
        stopBatchIcon.setPreserveRatio(true);
        stopBatchIcon.setSmooth(true);
        // The leading slash makes the path relative to the classpath root, so the lookup works
        // from any subclass package even though getClass() returns the runtime subclass. If the
        // file is absent, getResource returns null and toExternalForm throws a
        // NullPointerException, which aborts construction.
        stopBatchIcon.setImage(new Image(getClass().getResource("/app_icons/Stop-16x16.png").toExternalForm()));
        stopBatchButton.setGraphic(stopBatchIcon);

        stopBatchTooltip.setText("Stop this batch from downloading");
        stopBatchButton.setTooltip(stopBatchTooltip);

        resumeBatchButton.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        resumeBatchButton.setMaxWidth(Double.MAX_VALUE);
        resumeBatchButton.setMnemonicParsing(false);
        // The Resume button goes to btnSmRestartPressed. Its tooltip describes resuming or
        // restarting the failed downloads of the selected batch.
        resumeBatchButton.setOnAction(evt -> btnSmRestartPressed(evt));
        resumeBatchButton.setText("Resume");

        resumeBatchIcon.setFitHeight(0.0);
        resumeBatchIcon.setFitWidth(0.0);
        resumeBatchIcon.setMouseTransparent(true);
        resumeBatchIcon.setPickOnBounds(true);
        resumeBatchIcon.setPreserveRatio(true);
        resumeBatchIcon.setSmooth(true);
        resumeBatchIcon.setImage(new Image(getClass().getResource("/app_icons/Play-16x16.png").toExternalForm()));
        resumeBatchButton.setGraphic(resumeBatchIcon);

        resumeBatchTooltip.setText("Resume/Restart the failed downloads in this batch");
        resumeBatchButton.setTooltip(resumeBatchTooltip);

        updateBatchButton.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        updateBatchButton.setMaxWidth(Double.MAX_VALUE);
        updateBatchButton.setMnemonicParsing(false);
        // Fires btnSmUpdatePressed, which is separate from updateCurrentItem's updateCurrentBatch
        // handler in the Start split button.
        updateBatchButton.setOnAction(evt -> btnSmUpdatePressed(evt));
        updateBatchButton.setText("Update");

        updateBatchIcon.setFitHeight(0.0);
        updateBatchIcon.setFitWidth(0.0);
        updateBatchIcon.setMouseTransparent(true);
        updateBatchIcon.setPickOnBounds(true);
        updateBatchIcon.setPreserveRatio(true);
        updateBatchIcon.setSmooth(true);
        updateBatchIcon.setImage(new Image(getClass().getResource("/app_icons/Refresh_16x16.png").toExternalForm()));
        updateBatchButton.setGraphic(updateBatchIcon);

        updateBatchTooltip.setText("Update this batch with new links since last run if the source page has been set");
        updateBatchButton.setTooltip(updateBatchTooltip);

        ancRow.setAlignment(javafx.geometry.Pos.CENTER);
        ancRow.setId("HBox");
        ancRow.setSpacing(5.0);

        ancCaption.setText("Anc:");

        // Hgrow together with an unlimited maximum width lets the field fill the rest of ancRow
        // beyond the width of two columns. The right alignment keeps short numbers flush right.
        HBox.setHgrow(concurrencyField, javafx.scene.layout.Priority.ALWAYS);
        concurrencyField.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        concurrencyField.setMaxWidth(Double.MAX_VALUE);
        // A TextField fires its action on Enter only, so text typed without pressing Enter never
        // reaches tfAllowedNumConcurrAction. Any check on the entered value is left to the
        // subclass.
        concurrencyField.setOnAction(evt -> tfAllowedNumConcurrAction(evt));
        concurrencyField.setPrefColumnCount(2);
        concurrencyField.setPrefWidth(-1.0);
        // Padding of 5 top and bottom, 15 right and 10 left separates the button column from the
        // info box and from the window edge.
        batchButtonsColumn.setPadding(new Insets(5.0, 15.0, 5.0, 10.0));

        batchInfoRow.setPadding(new Insets(0.0));

        // The info row with name, counts, ETA, message and the batch buttons becomes the top
        // region, above the item table.
        batchDetailsPane.setTop(batchInfoRow);

        mainBorderPane.setCenter(mainSplitPane);
        // Inline style overrides stylesheet padding for the toolbar itself. The Stop, Stop All,
        // Save and Load buttons get the same inline padding.
        toolBar.setStyle("-fx-padding: 8px;");

        startStopRow.setAlignment(javafx.geometry.Pos.CENTER);
        startStopRow.setId("HBox");
        startStopRow.setSpacing(5.0);

        // ContentDisplay.TOP with a gap of 0 stacks the 32-pixel icon directly above the text. The
        // NEGATIVE_INFINITY minimum and maximum heights pin the button to its preferred height.
        startSplitButton.setAlignment(javafx.geometry.Pos.CENTER);
        startSplitButton.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
        startSplitButton.setGraphicTextGap(0.0);
        startSplitButton.setMaxHeight(Double.NEGATIVE_INFINITY);
        startSplitButton.setMinHeight(Double.NEGATIVE_INFINITY);
        startSplitButton.setMnemonicParsing(false);
        // Clicking the main area of the split button fires btnStartPressed. Each item in its popup
        // fires its own handler, and none of them pass through btnStartPressed.
        startSplitButton.setOnAction(evt -> btnStartPressed(evt));
        startSplitButton.setPopupSide(javafx.geometry.Side.BOTTOM);
        // This style class ties the button to rules in the stylesheet added below. The Add split
        // button uses the same class and sheet.
        startSplitButton.getStyleClass().add("top-split-menu");
        startSplitButton.setText("Start");
        startSplitButton.setVisible(true);

        startIcon.setFitHeight(0.0);
        startIcon.setFitWidth(0.0);
        startIcon.setMouseTransparent(true);
        startIcon.setPickOnBounds(true);
        startIcon.setPreserveRatio(true);
        startIcon.setSmooth(true);
        startIcon.setStyle("");
        startIcon.setImage(new Image(getClass().getResource("/app_icons/Play-32x32.png").toExternalForm()));
        startSplitButton.setGraphic(startIcon);

        startCurrentItem.setMnemonicParsing(false);
        // The four Start popup items separate the current batch from all batches, and starting
        // from updating.
        startCurrentItem.setOnAction(evt -> startCurrentBatch(evt));
        startCurrentItem.setText("Start current batch only");

        updateCurrentItem.setMnemonicParsing(false);
        updateCurrentItem.setOnAction(evt -> updateCurrentBatch(evt));
        updateCurrentItem.setText("Update current batch only");

        startAllItem.setMnemonicParsing(false);
        startAllItem.setOnAction(evt -> startAllBatches(evt));
        startAllItem.setText("Start all batches");

        updateAllItem.setMnemonicParsing(false);
        updateAllItem.setOnAction(evt -> updateAllBatches(evt));
        updateAllItem.setText("Update all batches");

        startSeparatorOne.setMnemonicParsing(false);

        editSettingsItem.setMnemonicParsing(false);
        editSettingsItem.setOnAction(evt -> editSettings(evt));
        editSettingsItem.setText("Edit settings");

        startSeparatorTwo.setMnemonicParsing(false);

        showProgressItem.setMnemonicParsing(false);
        showProgressItem.setOnAction(evt -> showProgress(evt));
        showProgressItem.setText("Show progress");
        // JavaFX resolves a stylesheet string without a URL scheme against the classpath. Added to
        // the button's own list, its rules apply only to this button and its contents, not the
        // whole scene.
        startSplitButton.getStylesheets().add("/org/telnevo/app/ui/testcss2.css");

        // Same icon-over-text layout and fixed height as the split buttons, so the three controls
        // in startStopRow line up.
        stopButton.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
        stopButton.setGraphicTextGap(0.0);
        stopButton.setMaxHeight(Double.NEGATIVE_INFINITY);
        stopButton.setMinHeight(Double.NEGATIVE_INFINITY);
        stopButton.setMnemonicParsing(false);
        stopButton.setOnAction(evt -> btnStopPressed(evt));
        stopButton.setPrefHeight(-1.0);
        stopButton.setPrefWidth(-1.0);
        stopButton.setStyle("-fx-padding: 8px;");
        stopButton.setText("Stop");

        stopIcon.setFitHeight(0.0);
        stopIcon.setFitWidth(0.0);
        stopIcon.setMouseTransparent(true);
        stopIcon.setPickOnBounds(true);
        stopIcon.setPreserveRatio(true);
        stopIcon.setSmooth(true);
        // stopAllIcon loads the same image into a second ImageView, because a JavaFX node can only
        // have one parent and cannot serve as the graphic of two buttons.
        stopIcon.setImage(new Image(getClass().getResource("/app_icons/Stop-32x32.png").toExternalForm()));
        stopButton.setGraphic(stopIcon);

        stopTooltip.setText("Stop current batch of downloads");
        stopButton.setTooltip(stopTooltip);

        stopAllButton.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
        stopAllButton.setGraphicTextGap(0.0);
        // Despite its id, this is the Stop All button. Selectors or lookups on #btnStop reach this
        // control, not stopButton.
        stopAllButton.setId("btnStop");
        stopAllButton.setMaxHeight(Double.NEGATIVE_INFINITY);
        stopAllButton.setMinHeight(Double.NEGATIVE_INFINITY);
        stopAllButton.setMnemonicParsing(false);
        stopAllButton.setOnAction(evt -> btnStopAllPressed(evt));
        stopAllButton.setPrefHeight(-1.0);
        stopAllButton.setPrefWidth(-1.0);
        stopAllButton.setStyle("-fx-padding: 8px;");
        stopAllButton.setText("Stop All");

        stopAllIcon.setFitHeight(0.0);
        stopAllIcon.setFitWidth(0.0);
        stopAllIcon.setMouseTransparent(true);
        stopAllIcon.setPickOnBounds(true);
        stopAllIcon.setPreserveRatio(true);
        stopAllIcon.setSmooth(true);
        stopAllIcon.setImage(new Image(getClass().getResource("/app_icons/Stop-32x32.png").toExternalForm()));
        stopAllButton.setGraphic(stopAllIcon);

        stopAllTooltip.setText("Stop all batch downloads currently in progress");
        stopAllButton.setTooltip(stopAllTooltip);

        // The two toolbar groups each have 5 pixels of side padding, which keeps startStopRow and
        // addSaveLoadRow visually apart inside the toolbar.
        startStopRow.setPadding(new Insets(0.0, 5.0, 0.0, 5.0));

        addSaveLoadRow.setAlignment(javafx.geometry.Pos.CENTER);
        addSaveLoadRow.setId("HBox");
        addSaveLoadRow.setPadding(new Insets(0.0, 5.0, 0.0, 5.0));
        addSaveLoadRow.setSpacing(5.0);

        addSplitButton.setAlignment(javafx.geometry.Pos.CENTER);
        addSplitButton.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
        addSplitButton.setGraphicTextGap(0.0);
        addSplitButton.setMaxHeight(Double.NEGATIVE_INFINITY);
        addSplitButton.setMinHeight(Double.NEGATIVE_INFINITY);
        addSplitButton.setMnemonicParsing(false);
        // The main area of the Add button fires btnAddPressed. Its popup items reuse the Tasks
        // menu handlers, so only the main click has a handler of its own.
        addSplitButton.setOnAction(evt -> btnAddPressed(evt));
        addSplitButton.setPopupSide(javafx.geometry.Side.BOTTOM);
        addSplitButton.getStyleClass().add("top-split-menu");
        addSplitButton.setText("Add");
        addSplitButton.setVisible(true);

        addIcon.setFitHeight(0.0);
        addIcon.setFitWidth(0.0);
        addIcon.setMouseTransparent(true);
        addIcon.setPickOnBounds(true);
        addIcon.setPreserveRatio(true);
        addIcon.setSmooth(true);
        addIcon.setStyle("");
        addIcon.setImage(new Image(getClass().getResource("/app_icons/Add-32x32.png").toExternalForm()));
        addSplitButton.setGraphic(addIcon);

        addSingleUrlItem.setMnemonicParsing(false);
        // The popup reuses miAddBatchViaSingleUrlPressed, so a change in that handler affects this
        // item and singleUrlItem in the Tasks menu alike.
        addSingleUrlItem.setOnAction(evt -> miAddBatchViaSingleUrlPressed(evt));
        addSingleUrlItem.setText("Download a single URL/link as a file");

        addSeparatorOne.setMnemonicParsing(false);

        addPatternItem.setMnemonicParsing(false);
        addPatternItem.setOnAction(evt -> miAddBatchWithPatternPressed(evt));
        addPatternItem.setText("Batch download links with pattern");

        addClipboardItem.setMnemonicParsing(false);
        addClipboardItem.setOnAction(evt -> miAddBatchFromClipboardPressed(evt));
        addClipboardItem.setText("Batch download links from clipboard or file");

        addSupportedSitesItem.setMnemonicParsing(false);
        addSupportedSitesItem.setOnAction(evt -> miAddBatchViaLFPressed(evt));
        addSupportedSitesItem.setText("Batch download links via supported sites extractor");

        addManualLinksItem.setMnemonicParsing(false);
        addManualLinksItem.setOnAction(evt -> downloadLinksViaManualExtractor(evt));
        addManualLinksItem.setText("Batch download links via manual links extractor");

        addSeparatorTwo.setMnemonicParsing(false);

        addLinkSearchItem.setMnemonicParsing(false);
        addLinkSearchItem.setOnAction(evt -> queueBatchLinkSearches(evt));
        addLinkSearchItem.setText("Queue multiple link searches (Batch link search)");
        addSplitButton.getStylesheets().add("/org/telnevo/app/ui/testcss2.css");

        saveButton.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
        saveButton.setGraphicTextGap(0.0);
        // Save and Load both carry the id btnAdd, so a #btnAdd rule styles both, and
        // lookup("#btnAdd") returns only one of them.
        saveButton.setId("btnAdd");
        saveButton.setMaxHeight(Double.NEGATIVE_INFINITY);
        saveButton.setMinHeight(Double.NEGATIVE_INFINITY);
        saveButton.setMnemonicParsing(false);
        // The toolbar Save button has its own handler, separate from the File menu's save items,
        // so it does not automatically do the same thing as either of them.
        saveButton.setOnAction(evt -> btnSavePressed(evt));
        saveButton.setPrefHeight(-1.0);
        saveButton.setPrefWidth(-1.0);
        saveButton.setStyle("-fx-padding: 8px;");
        saveButton.setText("Save");

        saveIcon.setFitHeight(0.0);
        saveIcon.setFitWidth(0.0);
        saveIcon.setMouseTransparent(true);
        saveIcon.setPickOnBounds(true);
        saveIcon.setPreserveRatio(true);
        saveIcon.setSmooth(true);
        saveIcon.setImage(new Image(getClass().getResource("/app_icons/Save-32x32.png").toExternalForm()));
        saveButton.setGraphic(saveIcon);

        saveTooltip.setText("Save all the batch downloads so that you can continue later");
        saveButton.setTooltip(saveTooltip);

        loadButton.setContentDisplay(javafx.scene.control.ContentDisplay.TOP);
        loadButton.setGraphicTextGap(0.0);
        loadButton.setId("btnAdd");
        loadButton.setMaxHeight(Double.NEGATIVE_INFINITY);
        loadButton.setMinHeight(Double.NEGATIVE_INFINITY);
        loadButton.setMnemonicParsing(false);
        // Likewise, the toolbar Load button goes to btnLoadPressed, not to either File menu load
        // handler.
        loadButton.setOnAction(evt -> btnLoadPressed(evt));
        loadButton.setPrefHeight(-1.0);
        loadButton.setPrefWidth(-1.0);
        loadButton.setStyle("-fx-padding: 8px;");
        loadButton.setText("Load");

        loadIcon.setFitHeight(0.0);
        loadIcon.setFitWidth(0.0);
        loadIcon.setMouseTransparent(true);
        loadIcon.setPickOnBounds(true);
        loadIcon.setPreserveRatio(true);
        loadIcon.setSmooth(true);
        loadIcon.setImage(new Image(getClass().getResource("/app_icons/Open-32x32.png").toExternalForm()));
        loadButton.setGraphic(loadIcon);

        loadTooltip.setText("Load saved batch downloads so that you can continue them");
        loadButton.setTooltip(loadTooltip);

        // The toolbar takes the top region of mainBorderPane, and the split pane beneath takes the
        // remaining height.
        mainBorderPane.setTop(toolBar);

        // Pinned to the bottom and both sides, with no top anchor, so its height comes from its
        // preferred 30 pixels.
        AnchorPane.setBottomAnchor(statusBar, 0.0);
        AnchorPane.setLeftAnchor(statusBar, 0.0);
        AnchorPane.setRightAnchor(statusBar, 0.0);

        statusBar.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        statusBar.setPrefHeight(30.0);
        statusBar.setPrefWidth(-1.0);
        statusBar.setSpacing(10.0);

        // An unlimited maximum width together with Hgrow lets status messages use the whole bar
        // width minus the 10-pixel side padding.
        HBox.setHgrow(statusLabel, javafx.scene.layout.Priority.ALWAYS);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        statusLabel.setText("                                           ");
        statusBar.setPadding(new Insets(0.0, 10.0, 0.0, 10.0));

        // The order of additions sets the order in which the items appear in the menu, from top to
        // bottom.
        fileMenu.getItems().add(saveBatchesItem);
        fileMenu.getItems().add(saveBatchesNewFileItem);
        fileMenu.getItems().add(loadLastFileItem);
        fileMenu.getItems().add(loadNewFileItem);
        fileMenu.getItems().add(fileSeparatorOne);
        // The submenu is filled before it joins the File menu. Entries added later still show up,
        // because menus read their item lists at display time.
        recentLocationsMenu.getItems().add(recentLocationItem);
        fileMenu.getItems().add(recentLocationsMenu);
        fileMenu.getItems().add(fileSeparatorTwo);
        fileMenu.getItems().add(exitItem);
        // Menus appear left to right in the order they are added: File, Tasks, Options, Help.
        menuBar.getMenus().add(fileMenu);
        tasksMenu.getItems().add(singleUrlItem);
        tasksMenu.getItems().add(tasksSeparatorOne);
        tasksMenu.getItems().add(batchPatternItem);
        tasksMenu.getItems().add(batchClipboardItem);
        tasksMenu.getItems().add(batchSupportedSitesItem);
        tasksMenu.getItems().add(batchManualLinksItem);
        tasksMenu.getItems().add(forumThreadItem);
        tasksMenu.getItems().add(openDirectoryItem);
        tasksMenu.getItems().add(crawlerItem);
        tasksMenu.getItems().add(programmableItem);
        tasksMenu.getItems().add(batchLinkSearchItem);
        tasksMenu.getItems().add(tasksSeparatorTwo);
        tasksMenu.getItems().add(createEmptyBatchItem);
        tasksMenu.getItems().add(tasksSeparatorThree);
        tasksMenu.getItems().add(importCookiesItem);
        tasksMenu.getItems().add(inbuiltBrowserLoginItem);
        tasksMenu.getItems().add(tasksSeparatorFour);
        tasksMenu.getItems().add(removeCompletedItem);
        tasksMenu.getItems().add(removeAllItem);
        menuBar.getMenus().add(tasksMenu);
        optionsMenu.getItems().add(cacheLinksDocsItem);
        optionsMenu.getItems().add(clearCacheItem);
        optionsMenu.getItems().add(clearProxyItem);
        optionsMenu.getItems().add(useProxyItem);
        optionsMenu.getItems().add(proxySettingsItem);
        optionsMenu.getItems().add(generalSettingsItem);
        optionsMenu.getItems().add(printMemoryItem);
        optionsMenu.getItems().add(freeMemoryItem);
        optionsMenu.getItems().add(optionsSeparator);
        optionsMenu.getItems().add(resetAppItem);
        menuBar.getMenus().add(optionsMenu);
        helpMenu.getItems().add(quickTutorialItem);
        helpMenu.getItems().add(contactVendorItem);
        helpMenu.getItems().add(helpSeparator);
        helpMenu.getItems().add(aboutItem);
        menuBar.getMenus().add(helpMenu);
        // The menu bar is the first child of this AnchorPane, followed by mainBorderPane and
        // statusBar. Their anchors do not overlap, so drawing order does not hide anything.
        getChildren().add(menuBar);
        // The progress column stacks the indicator above the Cancel button. The stats column to
        // the right stacks the two progress labels.
        progressColumn.getChildren().add(progressIndicator);
        cancelButtonRow.getChildren().add(cancelButton);
        progressColumn.getChildren().add(cancelButtonRow);
        runMonitorContent.getChildren().add(progressColumn);
        runMonitorContent.getChildren().add(progressSeparator);
        progressRowOne.getChildren().add(progressLabelOne);
        progressStatsColumn.getChildren().add(progressRowOne);
        progressRowTwo.getChildren().add(progressLabelTwo);
        progressStatsColumn.getChildren().add(progressRowTwo);
        runMonitorContent.getChildren().add(progressStatsColumn);
        // leftPane stacks, from top to bottom, the run monitor, an empty spacer row and the batch
        // tree. Only the tree pane is set to grow vertically.
        leftPane.getChildren().add(runMonitorBorderPane);
		// The spacer row gets no size or children, so it takes up only as much height as an empty
		// HBox computes.
		spacerRow = new HBox();
		leftPane.getChildren().add(spacerRow);
        batchTreePane.getChildren().add(batchTree);
        leftPane.getChildren().add(batchTreePane);
        // leftPane becomes the first split pane item, and batchDetailsPane is added later as the
        // second. The 0.22 divider and the non-resizable setting both rely on this order.
        mainSplitPane.getItems().add(leftPane);
        // Columns show up left to right in the order they are added.
        batchItemsTable.getColumns().add(firstColumn);
        batchItemsTable.getColumns().add(secondColumn);
        batchItemsPane.getChildren().add(batchItemsScrollPane);
        batchNameRow.getChildren().add(batchNameCaption);
        batchNameRow.getChildren().add(batchNameValue);
        batchInfoBox.getChildren().add(batchNameRow);
        totalDownloadsRow.getChildren().add(totalDownloadsCaption);
        totalDownloadsRow.getChildren().add(totalDownloadsValue);
        totalsRow.getChildren().add(totalDownloadsRow);
        inProgressRow.getChildren().add(inProgressCaption);
        inProgressRow.getChildren().add(inProgressValue);
        totalsRow.getChildren().add(inProgressRow);
        batchInfoBox.getChildren().add(totalsRow);
        successfulRow.getChildren().add(successfulCaption);
        successfulRow.getChildren().add(successfulValue);
        statusRow.getChildren().add(successfulRow);
        failedRow.getChildren().add(failedCaption);
        failedRow.getChildren().add(failedValue);
        failedRow.getChildren().add(viewFailedLink);
        statusRow.getChildren().add(failedRow);
        batchInfoBox.getChildren().add(statusRow);
        etaRow.getChildren().add(etaCaption);
        etaRow.getChildren().add(etaValue);
        etaContainer.getChildren().add(etaRow);
        batchInfoBox.getChildren().add(etaContainer);
        messageRow.getChildren().add(messageCaption);
        messageRow.getChildren().add(messageValue);
        messageContainer.getChildren().add(messageRow);
        batchInfoBox.getChildren().add(messageContainer);
        actionButtonsRow.getChildren().add(addUrlButton);
        actionButtonsRow.getChildren().add(addMultipleUrlsButton);
        actionButtonsContainer.getChildren().add(actionButtonsRow);
        batchInfoBox.getChildren().add(actionButtonsContainer);
        // batchInfoRow holds two children: the growing info box on the left and batchButtonsColumn
        // on the right.
        batchInfoRow.getChildren().add(batchInfoBox);
        batchButtonsColumn.getChildren().add(stopBatchButton);
        batchButtonsColumn.getChildren().add(resumeBatchButton);
        batchButtonsColumn.getChildren().add(updateBatchButton);
        ancRow.getChildren().add(ancCaption);
        ancRow.getChildren().add(concurrencyField);
        // The concurrency row sits at the bottom of the button column, below Stop, Resume and
        // Update.
        batchButtonsColumn.getChildren().add(ancRow);
        batchInfoRow.getChildren().add(batchButtonsColumn);
        mainSplitPane.getItems().add(batchDetailsPane);
        // Popup entries appear in this order, with separators grouping the start and update items,
        // Edit settings and Show progress.
        startSplitButton.getItems().add(startCurrentItem);
        startSplitButton.getItems().add(updateCurrentItem);
        startSplitButton.getItems().add(startAllItem);
        startSplitButton.getItems().add(updateAllItem);
        startSplitButton.getItems().add(startSeparatorOne);
        startSplitButton.getItems().add(editSettingsItem);
        startSplitButton.getItems().add(startSeparatorTwo);
        startSplitButton.getItems().add(showProgressItem);
        startStopRow.getChildren().add(startSplitButton);
        startStopRow.getChildren().add(stopButton);
        startStopRow.getChildren().add(stopAllButton);
        // The toolbar holds two groups: Start, Stop and Stop All first, then Add, Save and Load.
        toolBar.getItems().add(startStopRow);
        addSplitButton.getItems().add(addSingleUrlItem);
        addSplitButton.getItems().add(addSeparatorOne);
        addSplitButton.getItems().add(addPatternItem);
        addSplitButton.getItems().add(addClipboardItem);
        addSplitButton.getItems().add(addSupportedSitesItem);
        addSplitButton.getItems().add(addManualLinksItem);
        addSplitButton.getItems().add(addSeparatorTwo);
        addSplitButton.getItems().add(addLinkSearchItem);
        addSaveLoadRow.getChildren().add(addSplitButton);
        addSaveLoadRow.getChildren().add(saveButton);
        addSaveLoadRow.getChildren().add(loadButton);
        toolBar.getItems().add(addSaveLoadRow);
        // mainBorderPane joins the pane only after the toolbar and split pane inside it are fully
        // built.
        getChildren().add(mainBorderPane);
        statusBar.getChildren().add(statusLabel);
        // The status bar is the last child added, which completes the tree before the constructor
        // returns.
        getChildren().add(statusBar);

    }


	/**
	 * Each abstract method receives the ActionEvent of the control wired to it in the constructor.
	 * JavaFX delivers these events on the application thread, so implementations may touch the
	 * controls directly but should not block.
	 */
	protected abstract void miSaveLastFilePressed(ActionEvent event);

	protected abstract void miSaveNewFilePressed(ActionEvent event);

	protected abstract void miLoadLastFilePressed(ActionEvent event);

	protected abstract void miLoadNewFilePressed(ActionEvent event);

	/**
	 * Called from the File menu's Exit item. Closing or saving anything is up to the
	 * implementation.
	 */
	protected abstract void miExitPressed(ActionEvent event);

	/**
	 * Wired to two controls, singleUrlItem in Tasks and addSingleUrlItem in the Add split button.
	 * The next four handlers and queueBatchLinkSearches are shared the same way.
	 */
	protected abstract void miAddBatchViaSingleUrlPressed(ActionEvent event);

	protected abstract void miAddBatchWithPatternPressed(ActionEvent event);

	protected abstract void miAddBatchFromClipboardPressed(ActionEvent event);

	protected abstract void miAddBatchViaLFPressed(ActionEvent event);

	protected abstract void downloadLinksViaManualExtractor(ActionEvent event);

	/**
	 * Reached only from the Tasks menu, like the open-directory, crawler and programmable handlers
	 * that follow.
	 */
	protected abstract void downloadForumThreadLinks(ActionEvent event);

	protected abstract void downloadOpenDirectoryLinks(ActionEvent event);

	protected abstract void downloadWebsiteViaCrawler(ActionEvent event);

	protected abstract void runProgrammableMode(ActionEvent event);

	protected abstract void queueBatchLinkSearches(ActionEvent event);

	protected abstract void miAddEmptyBatchPressed(ActionEvent event);

	/**
	 * The cookie import and inbuilt browser login handlers each back one Tasks menu item.
	 */
	protected abstract void importBrowserCookies(ActionEvent event);

	protected abstract void loginViaInbuiltBrowser(ActionEvent event);

	protected abstract void miRemoveCompletedBatchesPressed(ActionEvent event);

	protected abstract void miRemoveAllBatchesPressed(ActionEvent event);

	/**
	 * Fired after the check item toggles. The item's isSelected() holds the state the user just
	 * chose.
	 */
	protected abstract void cbCacheLinksAndDocsPressed(ActionEvent event);

	protected abstract void miClearCachePressed(ActionEvent event);

	/**
	 * Backs clearProxyItem, which the constructor hides. This handler therefore runs only if a
	 * subclass makes that item visible again.
	 */
	protected abstract void miClearProxyPressed(ActionEvent event);

	/**
	 * Backs the check item useProxyItem, which is also hidden at construction.
	 */
	protected abstract void cbSetProxyPressed(ActionEvent event);

	protected abstract void miSetProxyPressed(ActionEvent event);

	protected abstract void miSettingsPressed(ActionEvent event);

	protected abstract void miPrintAppMemoryPressed(ActionEvent event);

	protected abstract void miCallSystemGCPressed(ActionEvent event);

	protected abstract void miResetAppPressed(ActionEvent event);

	protected abstract void miQuickTutorialPressed(ActionEvent event);

	protected abstract void miContactVendorPressed(ActionEvent event);

	protected abstract void miAboutPressed(ActionEvent event);

	/**
	 * Backs the Cancel button inside the run monitor, under the progress indicator.
	 */
	protected abstract void cancelRun(ActionEvent event);

	/**
	 * Backs the hyperlink next to the failed count in the batch info area.
	 */
	protected abstract void viewFailedItems(ActionEvent event);

	/**
	 * Backs the "Add 1 URL" button in the batch info area. btnAddUrlsPressed backs the "Add
	 * Multiple URLs" button beside it.
	 */
	protected abstract void btnAddUrlPressed(ActionEvent event);

	protected abstract void btnAddUrlsPressed(ActionEvent event);

	/**
	 * Backs the Stop button in the batch button column, separate from the toolbar's
	 * btnStopPressed.
	 */
	protected abstract void btnSmStopPressed(ActionEvent event);

	protected abstract void btnSmRestartPressed(ActionEvent event);

	protected abstract void btnSmUpdatePressed(ActionEvent event);

	/**
	 * Runs only when Enter is pressed in concurrencyField, so the handler should read the field's
	 * current text itself.
	 */
	protected abstract void tfAllowedNumConcurrAction(ActionEvent event);

	/**
	 * Fired by a click on the main area of the Start split button. Its popup items use the four
	 * handlers that follow and do not pass through this one.
	 */
	protected abstract void btnStartPressed(ActionEvent event);

	protected abstract void startCurrentBatch(ActionEvent event);

	protected abstract void updateCurrentBatch(ActionEvent event);

	protected abstract void startAllBatches(ActionEvent event);

	protected abstract void updateAllBatches(ActionEvent event);

	/**
	 * Backs the Edit settings entry in the Start popup, which is separate from miSettingsPressed
	 * in the Options menu.
	 */
	protected abstract void editSettings(ActionEvent event);

	protected abstract void showProgress(ActionEvent event);

	/**
	 * Backs the toolbar Stop button. btnStopAllPressed backs Stop All, whose tooltip refers to
	 * every batch in progress.
	 */
	protected abstract void btnStopPressed(ActionEvent event);

	protected abstract void btnStopAllPressed(ActionEvent event);

	/**
	 * Fired by a click on the main area of the Add split button. Its popup items reuse the Tasks
	 * menu handlers instead.
	 */
	protected abstract void btnAddPressed(ActionEvent event);

	/**
	 * Toolbar Save and Load buttons have their own handlers, separate from the File menu's save
	 * and load items.
	 */
	protected abstract void btnSavePressed(ActionEvent event);

	protected abstract void btnLoadPressed(ActionEvent event);
}

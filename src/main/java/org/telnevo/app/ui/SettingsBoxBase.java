/*
 * Builds, entirely in code, the layout of a settings dialog for a WFAppConfig editor and leaves
 * every user action to subclasses. The constructor configures each control, nests them into a tree
 * of a side menu plus a content area, and ends by setting a new Scene on that tree. The content
 * area is a StackPane holding four pages, and only the general page starts visible. Each button,
 * toggle and most check boxes are wired to one of fifteen abstract handlers. Subclasses implement
 * those handlers and read or write the protected controls to move values between the form and the
 * configuration.
 */
package org.telnevo.app.ui;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.telnevo.app.config.WFAppConfig;

/**
 * A concrete subclass must implement all fifteen abstract handlers, because the constructor binds
 * each of them as an action handler. The controls are protected final fields, so subclasses fill
 * and read them directly but cannot replace them. The field initializers run before the
 * constructor body, so every control exists by the time the constructor configures it.
 */
public abstract class SettingsBoxBase extends EditorDialog<WFAppConfig> {

    // Controls
    protected final HBox rootBox = new HBox();
    /**
     * Left column of the dialog that stacks the four page toggles vertically, ten pixels apart,
     * with at least 90 pixels of width.
     */
    protected final VBox sideMenu = new VBox();
    /**
     * The constructor puts this toggle and the three below into menuToggleGroup, so at most one of
     * them is selected at a time. The constructor selects none of them.
     */
    protected final ToggleButton overallToggle = new ToggleButton();
    protected final ToggleGroup menuToggleGroup = new ToggleGroup();
    protected final ToggleButton valuesToggle = new ToggleButton();
    protected final ToggleButton sitesToggle = new ToggleButton();
    protected final ToggleButton apiKeysToggle = new ToggleButton();
    protected final Separator sideSeparator = new Separator();
    /**
     * Right-hand column: the page stack on top, with the Save/Cancel row below it.
     */
    protected final VBox contentBox = new VBox();
    /**
     * All four pages are children of this stack and share the same area. Only their visible flags
     * decide which one the user sees. Hidden pages still take part in layout, so the stack is
     * sized to fit the largest page.
     */
    protected final StackPane contentStack = new StackPane();
    /**
     * Page with the default batch properties and the default limits. It starts hidden.
     */
    protected final VBox batchSettingsBox = new VBox();
    protected final TitledPane batchPropertiesPane = new TitledPane();
    protected final VBox batchPropertiesBox = new VBox();
    /**
     * Three-row grid: label in column 0, input in column 1, one row per batch property.
     */
    protected final GridPane batchPropertiesGrid = new GridPane();
    protected final Label allowedSimDlsLabel = new Label();
    protected final Label maxRetriesLabel = new Label();
    protected final Label childFolderLabel = new Label();
    protected final TextField allowedSimDlsField = new TextField();
    protected final TextField maxRetriesField = new TextField();
    /**
     * Raw ComboBox with no items added here, so a subclass has to supply its choices before the
     * user can pick a child folder option.
     */
    protected final ComboBox childFolderCombo = new ComboBox();
    protected final ColumnConstraints batchLabelColumn = new ColumnConstraints();
    protected final ColumnConstraints batchFieldColumn = new ColumnConstraints();
    protected final RowConstraints batchFirstRow = new RowConstraints();
    protected final RowConstraints batchSecondRow = new RowConstraints();
    protected final RowConstraints batchThirdRow = new RowConstraints();
    protected final TitledPane limitsPane = new TitledPane();
    protected final VBox limitsBox = new VBox();
    /**
     * Six-row grid for the limit fields. Labels are in column 0 and inputs in column 1, in rows 0
     * through 5.
     */
    protected final GridPane limitsGrid = new GridPane();
    protected final Label nextPagesLabel = new Label();
    protected final Label patternLinksLabel = new Label();
    protected final TextField nextPagesField = new TextField();
    protected final TextField patternLinksField = new TextField();
    protected final Label crawlDelayLabel = new Label();
    protected final TextField crawlDelayField = new TextField();
    protected final Label concurrentCrawlsLabel = new Label();
    protected final TextField concurrentCrawlsField = new TextField();
    protected final Label browserTimeoutLabel = new Label();
    protected final Label browserGrabDelayLabel = new Label();
    protected final TextField browserTimeoutField = new TextField();
    protected final TextField browserGrabDelayField = new TextField();
    protected final ColumnConstraints limitsLabelColumn = new ColumnConstraints();
    protected final ColumnConstraints limitsFieldColumn = new ColumnConstraints();
    protected final RowConstraints limitsFirstRow = new RowConstraints();
    protected final RowConstraints limitsSecondRow = new RowConstraints();
    protected final RowConstraints limitsThirdRow = new RowConstraints();
    protected final RowConstraints limitsFourthRow = new RowConstraints();
    protected final RowConstraints limitsFifthRow = new RowConstraints();
    protected final RowConstraints limitsSixthRow = new RowConstraints();
    /**
     * General page, the only page visible when the dialog opens. It holds the auto-save, cache,
     * download folder, option and skip-link sections, each separated by a Separator.
     */
    protected final VBox generalBox = new VBox();
    protected final VBox autoSaveBox = new VBox();
    protected final CheckBox autoSaveOnExitCheck = new CheckBox();
    protected final Tooltip autoSaveOnExitTooltip = new Tooltip();
    protected final CheckBox autoMinorUpdatesCheck = new CheckBox();
    protected final Separator generalSeparator = new Separator();
    protected final VBox cacheBox = new VBox();
    protected final CheckBox cacheLinksCheck = new CheckBox();
    protected final Tooltip cacheLinksTooltip = new Tooltip();
    protected final HBox cacheExpiryRow = new HBox();
    protected final Label cacheExpiryLabel = new Label();
    protected final TextField cacheExpiryField = new TextField();
    protected final Separator cacheSeparator = new Separator();
    protected final VBox downloadFolderSection = new VBox();
    protected final HBox downloadFolderRow = new HBox();
    protected final Label downloadFolderLabel = new Label();
    protected final TextField downloadFolderField = new TextField();
    protected final Button browseButton = new Button();
    /**
     * Unlike most check boxes here, this one gets no action handler, so a subclass can only learn
     * its state by reading it, for example when saving.
     */
    protected final CheckBox rememberSaveFolderCheck = new CheckBox();
    protected final Separator downloadSeparator = new Separator();
    protected final VBox optionsBox = new VBox();
    /**
     * No action handler is attached, so its value is read rather than reacted to.
     */
    protected final CheckBox skipPreBatchCheck = new CheckBox();
    protected final Tooltip skipPreBatchTooltip = new Tooltip();
    protected final CheckBox recaptchaModeCheck = new CheckBox();
    protected final CheckBox disableSslCheck = new CheckBox();
    protected final Tooltip disableSslTooltip = new Tooltip();
    protected final Separator optionsSeparator = new Separator();
    protected final VBox skipLinksBox = new VBox();
    protected final Label skipLinksLabel = new Label();
    /**
     * Free-text list of site links to skip. The prompt text says entries are separated by spaces
     * and that it may be left blank.
     */
    protected final TextArea skipLinksArea = new TextArea();
    /**
     * Page holding only the quality label and combo box. It starts hidden, and the combo box gets
     * no items here.
     */
    protected final VBox youtubeQualityBox = new VBox();
    protected final HBox youtubeQualityRow = new HBox();
    protected final Label youtubeQualityLabel = new Label();
    protected final ComboBox youtubeQualityCombo = new ComboBox();
    /**
     * API keys page: intro text on top, then a scroll pane holding the credential block. It starts
     * hidden.
     */
    protected final VBox apiKeysBox = new VBox();
    protected final HBox apiIntroRow = new HBox();
    protected final Label apiIntroLabel = new Label();
    /**
     * fitToWidth is set and fitToHeight is not, so content stretches to the viewport's width but
     * scrolls vertically when taller than the viewport.
     */
    protected final ScrollPane apiKeysScroll = new ScrollPane();
    protected final VBox apiKeysContent = new VBox();
    /**
     * Credential block: the site heading, separator, id/secret grid and authorize/clear buttons,
     * followed by the disable check box.
     */
    protected final VBox apiCredentialBox = new VBox();
    protected final VBox apiCredentialFields = new VBox();
    protected final HBox apiKeysInfoRow = new HBox();
    protected final Label apiKeysInfoLabel = new Label();
    protected final Separator apiCredentialSeparator = new Separator();
    /**
     * Two-row grid pairing the client id and client secret labels with their fields, with ten
     * pixels between the columns.
     */
    protected final GridPane apiCredentialGrid = new GridPane();
    protected final Label clientIdLabel = new Label();
    protected final Label clientSecretLabel = new Label();
    protected final TextField clientIdField = new TextField();
    protected final TextField clientSecretField = new TextField();
    protected final ColumnConstraints apiLabelColumn = new ColumnConstraints();
    protected final ColumnConstraints apiFieldColumn = new ColumnConstraints();
    protected final RowConstraints apiFirstRow = new RowConstraints();
    protected final RowConstraints apiSecondRow = new RowConstraints();
    protected final HBox authorizeButtonRow = new HBox();
    protected final Button authorizeButton = new Button();
    protected final Button clearCredentialsButton = new Button();
    protected final HBox disableRow = new HBox();
    protected final CheckBox disableCheck = new CheckBox();
    /**
     * Bottom-right row with the Save and Cancel buttons, added after the stack so it sits below
     * every page.
     */
    protected final HBox saveCancelRow = new HBox();
    protected final Button saveButton = new Button();
    protected final Button cancelButton = new Button();

    /**
     * Builds the tree in two phases. First each control's properties, grid positions and handlers
     * are set. Then children are attached from the inside out, and the Scene is created last. Grid
     * cells come from the static row and column indices, not from the order in which children are
     * added. For HBox, VBox and StackPane, the order of the add calls decides the on-screen order
     * or stacking order.
     */
    public SettingsBoxBase() {
        // dialogPane is inherited, not declared here. It becomes the scene root at the end of the
        // constructor.
        dialogPane = new AnchorPane();
        dialogPane.setId("AnchorPane");
        // -1.0 is Region.USE_COMPUTED_SIZE, so the preferred size comes from the content. The same
        // value is used the same way on many containers below.
        dialogPane.setPrefHeight(-1.0);
        dialogPane.setPrefWidth(-1.0);

        // Anchoring all four sides at 0 stretches rootBox to fill the AnchorPane whenever the
        // window is resized.
        AnchorPane.setBottomAnchor(rootBox, 0.0);
        AnchorPane.setLeftAnchor(rootBox, 0.0);
        AnchorPane.setRightAnchor(rootBox, 0.0);
        AnchorPane.setTopAnchor(rootBox, 0.0);
        rootBox.setAlignment(Pos.CENTER);
        rootBox.setId("HBox");
        rootBox.setSpacing(15.0);

        sideMenu.setMinWidth(90.0);
        sideMenu.setPrefHeight(-1.0);
        sideMenu.setPrefWidth(-1.0);
        sideMenu.setSpacing(10.0);

        overallToggle.setId("tgbOverall");
        // A maximum width of Double.MAX_VALUE lets the VBox widen each toggle to the column width,
        // so all four menu buttons are equally wide.
        overallToggle.setMaxWidth(Double.MAX_VALUE);
        // Mnemonic parsing is turned off, so an underscore in the text would show literally
        // instead of marking a keyboard shortcut. The same holds for every other button and check
        // box below.
        overallToggle.setMnemonicParsing(false);
        // The method reference captures this during construction, but the handler runs only when
        // the user acts, which is after the subclass constructor has finished.
        overallToggle.setOnAction(this::onOverallPressed);
        overallToggle.setText("Overall");
        // Sharing one ToggleGroup makes selecting one menu toggle deselect the others. Clicking
        // the selected one can still leave the group with no selection.
        overallToggle.setToggleGroup(menuToggleGroup);

        valuesToggle.setId("tgvValues");
        valuesToggle.setMaxWidth(Double.MAX_VALUE);
        valuesToggle.setMnemonicParsing(false);
        valuesToggle.setOnAction(this::onValuesPressed);
        valuesToggle.setText("Values");
        valuesToggle.setToggleGroup(menuToggleGroup);

        sitesToggle.setMaxWidth(Double.MAX_VALUE);
        sitesToggle.setMnemonicParsing(false);
        sitesToggle.setOnAction(this::onSitesPressed);
        sitesToggle.setText("Sites");
        sitesToggle.setToggleGroup(menuToggleGroup);

        apiKeysToggle.setId("tgSites");
        apiKeysToggle.setMaxWidth(Double.MAX_VALUE);
        apiKeysToggle.setMnemonicParsing(false);
        apiKeysToggle.setOnAction(this::onApiKeysPressed);
        apiKeysToggle.setText("API Keys");
        apiKeysToggle.setToggleGroup(menuToggleGroup);

        sideSeparator.setOrientation(Orientation.VERTICAL);
        sideSeparator.setPrefHeight(200.0);

        // ALWAYS horizontal grow gives contentBox all of rootBox's spare width, while the side
        // menu keeps its own width.
        HBox.setHgrow(contentBox, Priority.ALWAYS);
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setId("VBox");
        // Keeps the content column at least 550 pixels wide, matching the preferred viewport width
        // of the API keys scroll pane.
        contentBox.setMinWidth(550.0);
        contentBox.setSpacing(10.0);

        // Pins every page to the top-left of the stack, so a page shorter or narrower than the
        // stack is not centred.
        contentStack.setAlignment(Pos.TOP_LEFT);

        batchSettingsBox.setPrefHeight(-1.0);
        batchSettingsBox.setPrefWidth(-1.0);
        batchSettingsBox.setSpacing(15.0);
        // This page starts hidden. generalBox is the visible one at startup.
        batchSettingsBox.setVisible(false);

        // With animation off and collapsing disabled, the titled pane acts as a fixed, always-open
        // frame with a heading.
        batchPropertiesPane.setAnimated(false);
        batchPropertiesPane.setCollapsible(false);
        batchPropertiesPane.setText("Default batch properties (existing batches are unaffected)");

        batchPropertiesBox.setPrefHeight(-1.0);
        batchPropertiesBox.setPrefWidth(-1.0);

        // A GridPane reads these static constraints from the node when it lays it out, so they can
        // be set before the node is added to the grid.
        GridPane.setColumnIndex(allowedSimDlsLabel, 0);
        GridPane.setRowIndex(allowedSimDlsLabel, 0);
        allowedSimDlsLabel.setId("lbAllowedNumSimDls");
        allowedSimDlsLabel.setText("Allowed number of simultaneous downloads");

        GridPane.setColumnIndex(maxRetriesLabel, 0);
        GridPane.setRowIndex(maxRetriesLabel, 1);
        maxRetriesLabel.setText("Maximum number of retries on batch fail");

        GridPane.setColumnIndex(childFolderLabel, 0);
        GridPane.setRowIndex(childFolderLabel, 2);
        childFolderLabel.setText("Child folder save options");

        GridPane.setColumnIndex(allowedSimDlsField, 1);
        GridPane.setRowIndex(allowedSimDlsField, 0);
        allowedSimDlsField.setAlignment(Pos.CENTER_RIGHT);
        allowedSimDlsField.setId("tfAllowedNumSimDls");
        allowedSimDlsField.setPrefWidth(200.0);

        GridPane.setColumnIndex(maxRetriesField, 1);
        GridPane.setRowIndex(maxRetriesField, 1);
        maxRetriesField.setAlignment(Pos.CENTER_RIGHT);
        maxRetriesField.setPrefWidth(200.0);

        GridPane.setColumnIndex(childFolderCombo, 1);
        GridPane.setRowIndex(childFolderCombo, 2);
        childFolderCombo.setMaxWidth(Double.MAX_VALUE);

        // Both columns have SOMETIMES grow and the same preferred width of 100, so spare width is
        // shared between the label and field columns.
        batchLabelColumn.setHgrow(Priority.SOMETIMES);
        batchLabelColumn.setMinWidth(10.0);
        batchLabelColumn.setPrefWidth(100.0);

        batchFieldColumn.setHgrow(Priority.SOMETIMES);
        batchFieldColumn.setMinWidth(10.0);
        batchFieldColumn.setPrefWidth(100.0);

        // Row constraints apply in the order they are added: the first one added governs row 0.
        // Each row prefers 30 pixels and can shrink to 10.
        batchFirstRow.setMinHeight(10.0);
        batchFirstRow.setPrefHeight(30.0);
        batchFirstRow.setVgrow(Priority.SOMETIMES);

        batchSecondRow.setMinHeight(10.0);
        batchSecondRow.setPrefHeight(30.0);
        batchSecondRow.setVgrow(Priority.SOMETIMES);

        batchThirdRow.setMinHeight(10.0);
        batchThirdRow.setPrefHeight(30.0);
        batchThirdRow.setVgrow(Priority.SOMETIMES);

        // Insets are top, right, bottom, left: 8 pixels above and below, 15 on each side.
        batchPropertiesBox.setPadding(new Insets(8.0, 15.0, 8.0, 15.0));
        // The TitledPane shows batchPropertiesBox as its body. The grid is placed inside that box
        // further down.
        batchPropertiesPane.setContent(batchPropertiesBox);

        limitsPane.setAnimated(false);
        limitsPane.setCollapsible(false);
        limitsPane.setText("Default limits");

        limitsBox.setPadding(new Insets(8.0, 15.0, 8.0, 15.0));
        limitsBox.setPrefHeight(-1.0);
        limitsBox.setPrefWidth(-1.0);

        GridPane.setColumnIndex(nextPagesLabel, 0);
        GridPane.setRowIndex(nextPagesLabel, 0);
        nextPagesLabel.setText("Maximum number of next-pages followed");

        GridPane.setColumnIndex(patternLinksLabel, 0);
        GridPane.setRowIndex(patternLinksLabel, 1);
        patternLinksLabel.setText("Maximum number of pattern links generated");

        GridPane.setColumnIndex(nextPagesField, 1);
        GridPane.setRowIndex(nextPagesField, 0);
        nextPagesField.setAlignment(Pos.CENTER_RIGHT);
        nextPagesField.setPrefWidth(200.0);

        GridPane.setColumnIndex(patternLinksField, 1);
        GridPane.setRowIndex(patternLinksField, 1);
        patternLinksField.setAlignment(Pos.CENTER_RIGHT);
        patternLinksField.setPrefWidth(200.0);

        // The crawl delay, concurrent crawl and browser rows continue the same column 0/column 1
        // pattern in rows 2 to 5. That matches the six row constraints added to limitsGrid later.
        GridPane.setColumnIndex(crawlDelayLabel, 0);
        GridPane.setRowIndex(crawlDelayLabel, 2);
        crawlDelayLabel.setId("lbMaxNumGenLinks");
        crawlDelayLabel.setText("Delay between web-page crawls (in seconds)");

        GridPane.setColumnIndex(crawlDelayField, 1);
        GridPane.setRowIndex(crawlDelayField, 2);
        crawlDelayField.setAlignment(Pos.CENTER_RIGHT);
        crawlDelayField.setId("tfMaxNumGenLinks");
        crawlDelayField.setPrefWidth(200.0);

        GridPane.setColumnIndex(concurrentCrawlsLabel, 0);
        GridPane.setRowIndex(concurrentCrawlsLabel, 3);
        concurrentCrawlsLabel.setId("lbMaxNumGenLinks");
        concurrentCrawlsLabel.setText("Maximum number of crawls at the same time");

        GridPane.setColumnIndex(concurrentCrawlsField, 1);
        GridPane.setRowIndex(concurrentCrawlsField, 3);
        concurrentCrawlsField.setAlignment(Pos.CENTER_RIGHT);
        concurrentCrawlsField.setId("tfMaxNumGenLinks");
        concurrentCrawlsField.setPrefWidth(200.0);

        GridPane.setColumnIndex(browserTimeoutLabel, 0);
        GridPane.setRowIndex(browserTimeoutLabel, 4);
        browserTimeoutLabel.setId("lbMaxNumGenLinks");
        browserTimeoutLabel.setText("Browser connect timeout (in seconds)");

        GridPane.setColumnIndex(browserGrabDelayLabel, 0);
        GridPane.setRowIndex(browserGrabDelayLabel, 5);
        browserGrabDelayLabel.setId("lbMaxNumGenLinks");
        browserGrabDelayLabel.setText("Browser page grab delay (in seconds)");

        GridPane.setColumnIndex(browserTimeoutField, 1);
        GridPane.setRowIndex(browserTimeoutField, 4);
        browserTimeoutField.setAlignment(Pos.CENTER_RIGHT);
        browserTimeoutField.setId("tfMaxNumGenLinks");
        browserTimeoutField.setPrefWidth(200.0);

        GridPane.setColumnIndex(browserGrabDelayField, 1);
        GridPane.setRowIndex(browserGrabDelayField, 5);
        browserGrabDelayField.setAlignment(Pos.CENTER_RIGHT);
        browserGrabDelayField.setId("tfMaxNumGenLinks");
        browserGrabDelayField.setPrefWidth(200.0);

        limitsLabelColumn.setHgrow(Priority.SOMETIMES);
        limitsLabelColumn.setMinWidth(10.0);
        limitsLabelColumn.setPrefWidth(100.0);

        limitsFieldColumn.setHgrow(Priority.SOMETIMES);
        limitsFieldColumn.setMinWidth(10.0);
        limitsFieldColumn.setPrefWidth(100.0);

        // Six row constraints, one for each grid row from 0 to 5. Adding a limits row means adding
        // both a constraint and a new row index.
        limitsFirstRow.setMinHeight(10.0);
        limitsFirstRow.setPrefHeight(30.0);
        limitsFirstRow.setVgrow(Priority.SOMETIMES);

        limitsSecondRow.setMinHeight(10.0);
        limitsSecondRow.setPrefHeight(30.0);
        limitsSecondRow.setVgrow(Priority.SOMETIMES);

        limitsThirdRow.setMinHeight(10.0);
        limitsThirdRow.setPrefHeight(30.0);
        limitsThirdRow.setVgrow(Priority.SOMETIMES);

        limitsFourthRow.setMinHeight(10.0);
        limitsFourthRow.setPrefHeight(30.0);
        limitsFourthRow.setVgrow(Priority.SOMETIMES);

        limitsFifthRow.setMinHeight(10.0);
        limitsFifthRow.setPrefHeight(30.0);
        limitsFifthRow.setVgrow(Priority.SOMETIMES);

        limitsSixthRow.setMinHeight(10.0);
        limitsSixthRow.setPrefHeight(30.0);
        limitsSixthRow.setVgrow(Priority.SOMETIMES);

        limitsPane.setContent(limitsBox);

        generalBox.setPrefHeight(-1.0);
        generalBox.setPrefWidth(-1.0);
        generalBox.setSpacing(12.0);
        // The general page is the one shown when the dialog opens, even though no menu toggle is
        // selected here.
        generalBox.setVisible(true);

        autoSaveBox.setPrefHeight(-1.0);
        autoSaveBox.setPrefWidth(-1.0);
        autoSaveBox.setSpacing(8.0);

        autoSaveOnExitCheck.setId("btnAutoSaveOnExit");
        autoSaveOnExitCheck.setMnemonicParsing(false);
        autoSaveOnExitCheck.setOnAction(this::cbAutoSaveOnExitPressed);
        autoSaveOnExitCheck.setText("Autosave on exit");

        autoSaveOnExitTooltip.setText("Automatically save all batch information on exit without your confirmation");
        // The tooltip appears when the pointer hovers over the check box.
        autoSaveOnExitCheck.setTooltip(autoSaveOnExitTooltip);

        autoMinorUpdatesCheck.setId("cbAutoDlMinorUpdates");
        autoMinorUpdatesCheck.setMnemonicParsing(false);
        autoMinorUpdatesCheck.setOnAction(this::cbAutoMinorUpdatesPressed);
        autoMinorUpdatesCheck.setText("Automatically download minor updates");

        generalSeparator.setPrefWidth(200.0);

        cacheBox.setPrefHeight(-1.0);
        cacheBox.setPrefWidth(-1.0);
        cacheBox.setSpacing(8.0);

        cacheLinksCheck.setMnemonicParsing(false);
        cacheLinksCheck.setOnAction(this::cbCacheLinksAndDocsPressed);
        cacheLinksCheck.setText("Cache Links and Docs");

        cacheLinksTooltip.setText("This may assist in faster link searches especially for slow/poor internet connections");
        cacheLinksCheck.setTooltip(cacheLinksTooltip);

        // Label and expiry field sit side by side, vertically centred, eight pixels apart.
        cacheExpiryRow.setAlignment(Pos.CENTER_LEFT);
        cacheExpiryRow.setPrefHeight(-1.0);
        cacheExpiryRow.setPrefWidth(200.0);
        cacheExpiryRow.setSpacing(8.0);

        cacheExpiryLabel.setText("Cache Expiry (In minutes)");

        // A preferred width of 50 pixels fits a short number of minutes.
        cacheExpiryField.setPrefWidth(50.0);
        cacheSeparator.setPrefWidth(200.0);

        downloadFolderSection.setPrefHeight(-1.0);
        downloadFolderSection.setPrefWidth(-1.0);
        downloadFolderSection.setSpacing(8.0);

        downloadFolderRow.setAlignment(Pos.CENTER_LEFT);
        downloadFolderRow.setId("hbCacheExpiry");
        downloadFolderRow.setPrefHeight(-1.0);
        downloadFolderRow.setPrefWidth(200.0);
        downloadFolderRow.setSpacing(8.0);

        downloadFolderLabel.setText("Default download folder");

        // ALWAYS grow, together with an unbounded maximum width, lets the folder field take all
        // width the label and Browse button leave free.
        HBox.setHgrow(downloadFolderField, Priority.ALWAYS);
        downloadFolderField.setId("tfCacheExpiry");
        downloadFolderField.setMaxWidth(Double.MAX_VALUE);
        downloadFolderField.setPrefWidth(-1.0);

        browseButton.setMnemonicParsing(false);
        // The folder-picking logic belongs to the subclass handler. This class only provides the
        // field that displays the path.
        browseButton.setOnAction(this::onBrowseFolderPressed);
        browseButton.setText("Browse");

        rememberSaveFolderCheck.setId("cbCacheLinksAndDocs");
        rememberSaveFolderCheck.setMnemonicParsing(false);
        rememberSaveFolderCheck.setText("Remember last save folder");

        downloadSeparator.setPrefWidth(200.0);

        optionsBox.setPrefHeight(-1.0);
        optionsBox.setPrefWidth(-1.0);
        optionsBox.setSpacing(8.0);

        skipPreBatchCheck.setId("cbSkipPostBatchCreation");
        skipPreBatchCheck.setMnemonicParsing(false);
        skipPreBatchCheck.setText("Skip pre-batch creation step");

        skipPreBatchTooltip.setText("This skips the process that enables you to set the initial batch properties after they are created");
        skipPreBatchCheck.setTooltip(skipPreBatchTooltip);

        recaptchaModeCheck.setId("cbSkipPostBatchCreation");
        recaptchaModeCheck.setMnemonicParsing(false);
        recaptchaModeCheck.setOnAction(this::onRecaptchaModePressed);
        recaptchaModeCheck.setText("Enable easy google recaptcha mode");

        disableSslCheck.setMnemonicParsing(false);
        disableSslCheck.setOnAction(this::onDisableSslPressed);
        disableSslCheck.setText("Temporarily turn off HTTPS/SSL certificate check (Not Recommended)");

        disableSslTooltip.setText("This may assist if application fails to download from a site due to rejecting its ssl certificate");
        disableSslCheck.setTooltip(disableSslTooltip);

        optionsSeparator.setPrefWidth(200.0);

        // ALWAYS vertical grow gives the skip-links section all spare height in generalBox, so the
        // text area area expands as the window grows taller.
        VBox.setVgrow(skipLinksBox, Priority.ALWAYS);
        skipLinksBox.setPrefHeight(-1.0);
        skipLinksBox.setPrefWidth(-1.0);
        skipLinksBox.setSpacing(5.0);

        skipLinksLabel.setText("Skip/Reject the following site links during link search (separate each by space or leave blank)");
        skipLinksLabel.setWrapText(true);

        // Word wrap, combined with space-separated entries, lets a long list flow over several
        // lines instead of scrolling sideways.
        skipLinksArea.setPrefHeight(80.0);
        skipLinksArea.setPrefWidth(200.0);
        skipLinksArea.setPromptText("e.g. mp4upload.com openload.com abc-cdn.net");
        skipLinksArea.setWrapText(true);

        youtubeQualityBox.setPrefHeight(200.0);
        youtubeQualityBox.setPrefWidth(100.0);
        youtubeQualityBox.setVisible(false);

        youtubeQualityRow.setAlignment(Pos.CENTER_LEFT);
        youtubeQualityRow.setId("HBox");
        youtubeQualityRow.setSpacing(12.0);

        youtubeQualityLabel.setText("Youtube quality selection");

        apiKeysBox.setPrefHeight(200.0);
        apiKeysBox.setPrefWidth(100.0);
        apiKeysBox.setSpacing(20.0);
        apiKeysBox.setVisible(false);

        apiIntroRow.setPrefHeight(-1.0);
        apiIntroRow.setPrefWidth(-1.0);

        // The label takes the row's full width and wraps, so the intro text breaks into lines
        // instead of being cut off.
        HBox.setHgrow(apiIntroLabel, Priority.ALWAYS);
        apiIntroLabel.setMaxHeight(Double.MAX_VALUE);
        apiIntroLabel.setText("Enter the client id and secret values and then click authorize to authorize TelneVo App");
        apiIntroLabel.setWrapText(true);

        apiKeysScroll.setFitToHeight(false);
        apiKeysScroll.setFitToWidth(true);
        apiKeysScroll.setId("ScrollPane");
        apiKeysScroll.setPrefViewportHeight(200.0);
        // 200 by 550 is the preferred viewport size, not a hard limit.
        apiKeysScroll.setPrefViewportWidth(550.0);

        apiKeysContent.setMaxHeight(Double.MAX_VALUE);
        apiKeysContent.setMaxWidth(Double.MAX_VALUE);
        apiKeysContent.setPrefHeight(-1.0);
        apiKeysContent.setPrefWidth(-1.0);
        apiKeysContent.setSpacing(20.0);

        apiCredentialBox.setId("vbAPICredential");
        apiCredentialBox.setPrefHeight(200.0);
        apiCredentialBox.setPrefWidth(100.0);

        apiCredentialFields.setAlignment(Pos.CENTER);
        apiCredentialFields.setId("VBox");
        apiCredentialFields.setSpacing(0.0);

        apiKeysInfoRow.setId("hbAPIKeysTop");
        apiKeysInfoRow.setPrefHeight(-1.0);
        apiKeysInfoRow.setPrefWidth(-1.0);

        HBox.setHgrow(apiKeysInfoLabel, Priority.ALWAYS);
        apiKeysInfoLabel.setId("lbAPIKeysInfo");
        apiKeysInfoLabel.setMaxHeight(Double.MAX_VALUE);
        // Heading above the credential fields naming the site the id and secret belong to.
        apiKeysInfoLabel.setText("deviantart.com");
        apiKeysInfoLabel.setWrapText(true);

        apiCredentialSeparator.setPrefWidth(200.0);

        apiCredentialGrid.setHgap(10.0);

        GridPane.setColumnIndex(clientIdLabel, 0);
        GridPane.setRowIndex(clientIdLabel, 0);
        clientIdLabel.setText("Client id");

        GridPane.setColumnIndex(clientSecretLabel, 0);
        GridPane.setRowIndex(clientSecretLabel, 1);
        clientSecretLabel.setText("Client secret");

        GridPane.setColumnIndex(clientIdField, 1);
        GridPane.setRowIndex(clientIdField, 0);
        // The 400-pixel minimum keeps the credential fields wide even when the window shrinks.
        // Both grid columns use NEVER grow, so the grid does not widen them further.
        clientIdField.setMinWidth(400.0);
        clientIdField.setPrefWidth(-1.0);

        GridPane.setColumnIndex(clientSecretField, 1);
        GridPane.setRowIndex(clientSecretField, 1);
        clientSecretField.setMinWidth(400.0);
        clientSecretField.setPrefWidth(-1.0);

        apiLabelColumn.setFillWidth(true);
        apiLabelColumn.setHgrow(Priority.NEVER);
        apiLabelColumn.setMinWidth(10.0);
        apiLabelColumn.setPrefWidth(-1.0);

        apiFieldColumn.setHgrow(Priority.NEVER);
        apiFieldColumn.setMinWidth(10.0);
        apiFieldColumn.setPrefWidth(-1.0);

        apiFirstRow.setMinHeight(10.0);
        apiFirstRow.setPrefHeight(30.0);
        apiFirstRow.setVgrow(Priority.SOMETIMES);

        apiSecondRow.setMinHeight(10.0);
        apiSecondRow.setPrefHeight(30.0);
        apiSecondRow.setVgrow(Priority.SOMETIMES);

        authorizeButtonRow.setId("hbAPIKeysTop");
        authorizeButtonRow.setPrefHeight(-1.0);
        authorizeButtonRow.setPrefWidth(-1.0);
        authorizeButtonRow.setSpacing(8.0);

        authorizeButton.setId("btnAuthorize1");
        authorizeButton.setMnemonicParsing(false);
        authorizeButton.setOnAction(this::onAuthorizePressed);
        authorizeButton.setText("Authorize");

        clearCredentialsButton.setId("btnAuthorize1");
        clearCredentialsButton.setMnemonicParsing(false);
        clearCredentialsButton.setOnAction(this::onClearCredentialsPressed);
        clearCredentialsButton.setText("Clear");
        // These static VBox margins put eight pixels above the button row and the disable row.
        // They take effect once each row is added to its VBox below.
        VBox.setMargin(authorizeButtonRow, new Insets(8.0, 0.0, 0.0, 0.0));
        VBox.setMargin(disableRow, new Insets(8.0, 0.0, 0.0, 0.0));

        disableRow.setId("hbAPIKeysTop");
        disableRow.setPrefHeight(-1.0);
        disableRow.setPrefWidth(-1.0);

        disableCheck.setId("btnDisable1");
        disableCheck.setMnemonicParsing(false);
        disableCheck.setOnAction(this::onDisablePressed);
        disableCheck.setText("disable");
        // Padding of 10 on every side of the credential block.
        apiCredentialBox.setPadding(new Insets(10.0));
        // The scroll pane shows apiKeysContent. The credential block is added into that content
        // further down.
        apiKeysScroll.setContent(apiKeysContent);

        saveCancelRow.setAlignment(Pos.BOTTOM_RIGHT);
        saveCancelRow.setPrefHeight(-1.0);
        saveCancelRow.setPrefWidth(-1.0);
        saveCancelRow.setSpacing(8.0);

        // The default button fires on Enter and the cancel button fires on Escape, both while
        // their scene has focus.
        saveButton.setDefaultButton(true);
        saveButton.setId("btnSave");
        saveButton.setMnemonicParsing(false);
        saveButton.setOnAction(this::btnSavePressed);
        saveButton.setText("Save");

        cancelButton.setCancelButton(true);
        cancelButton.setId("btnCancel");
        cancelButton.setMnemonicParsing(false);
        cancelButton.setOnAction(this::btnCancelPressed);
        cancelButton.setText("Cancel");

        // 25 pixels of padding around the whole side-menu plus content row.
        rootBox.setPadding(new Insets(25.0));

        // The order added here is the top-to-bottom order of the menu toggles.
        sideMenu.getChildren().add(overallToggle);
        sideMenu.getChildren().add(valuesToggle);
        sideMenu.getChildren().add(sitesToggle);
        sideMenu.getChildren().add(apiKeysToggle);

        // rootBox's order left to right is side menu, vertical separator, then contentBox, which
        // is added at the end.
        rootBox.getChildren().add(sideMenu);
        rootBox.getChildren().add(sideSeparator);

        // Insertion order does not decide where these go; the indices set earlier place each
        // control in its cell.
        batchPropertiesGrid.getChildren().add(allowedSimDlsLabel);
        batchPropertiesGrid.getChildren().add(maxRetriesLabel);
        batchPropertiesGrid.getChildren().add(childFolderLabel);
        batchPropertiesGrid.getChildren().add(allowedSimDlsField);
        batchPropertiesGrid.getChildren().add(maxRetriesField);
        batchPropertiesGrid.getChildren().add(childFolderCombo);

        // Two column constraints and three row constraints, matching the column indices 0 and 1
        // and row indices 0 to 2 used by the batch controls.
        batchPropertiesGrid.getColumnConstraints().add(batchLabelColumn);
        batchPropertiesGrid.getColumnConstraints().add(batchFieldColumn);
        batchPropertiesGrid.getRowConstraints().add(batchFirstRow);
        batchPropertiesGrid.getRowConstraints().add(batchSecondRow);
        batchPropertiesGrid.getRowConstraints().add(batchThirdRow);
        batchPropertiesBox.getChildren().add(batchPropertiesGrid);
        // batchSettingsBox lists the batch properties pane above the limits pane, 15 pixels apart.
        batchSettingsBox.getChildren().add(batchPropertiesPane);

        limitsGrid.getChildren().add(nextPagesLabel);
        limitsGrid.getChildren().add(patternLinksLabel);
        limitsGrid.getChildren().add(nextPagesField);
        limitsGrid.getChildren().add(patternLinksField);
        limitsGrid.getChildren().add(crawlDelayLabel);
        limitsGrid.getChildren().add(crawlDelayField);
        limitsGrid.getChildren().add(concurrentCrawlsLabel);
        limitsGrid.getChildren().add(concurrentCrawlsField);
        limitsGrid.getChildren().add(browserTimeoutLabel);
        limitsGrid.getChildren().add(browserGrabDelayLabel);
        limitsGrid.getChildren().add(browserTimeoutField);
        limitsGrid.getChildren().add(browserGrabDelayField);

        limitsGrid.getColumnConstraints().add(limitsLabelColumn);
        limitsGrid.getColumnConstraints().add(limitsFieldColumn);
        limitsGrid.getRowConstraints().add(limitsFirstRow);
        limitsGrid.getRowConstraints().add(limitsSecondRow);
        limitsGrid.getRowConstraints().add(limitsThirdRow);
        limitsGrid.getRowConstraints().add(limitsFourthRow);
        limitsGrid.getRowConstraints().add(limitsFifthRow);
        limitsGrid.getRowConstraints().add(limitsSixthRow);
        limitsBox.getChildren().add(limitsGrid);
        batchSettingsBox.getChildren().add(limitsPane);

        // The first child of the stack, so it is drawn underneath later pages if more than one is
        // visible.
        contentStack.getChildren().add(batchSettingsBox);

        autoSaveBox.getChildren().add(autoSaveOnExitCheck);
        autoSaveBox.getChildren().add(autoMinorUpdatesCheck);
        // Each section of the general page is followed by a separator, except the skip-links
        // section, which comes last.
        generalBox.getChildren().add(autoSaveBox);
        generalBox.getChildren().add(generalSeparator);

        cacheBox.getChildren().add(cacheLinksCheck);
        cacheExpiryRow.getChildren().add(cacheExpiryLabel);
        cacheExpiryRow.getChildren().add(cacheExpiryField);
        cacheBox.getChildren().add(cacheExpiryRow);
        generalBox.getChildren().add(cacheBox);
        generalBox.getChildren().add(cacheSeparator);

        downloadFolderRow.getChildren().add(downloadFolderLabel);
        downloadFolderRow.getChildren().add(downloadFolderField);
        downloadFolderRow.getChildren().add(browseButton);
        downloadFolderSection.getChildren().add(downloadFolderRow);
        downloadFolderSection.getChildren().add(rememberSaveFolderCheck);
        generalBox.getChildren().add(downloadFolderSection);
        generalBox.getChildren().add(downloadSeparator);

        optionsBox.getChildren().add(skipPreBatchCheck);
        optionsBox.getChildren().add(recaptchaModeCheck);
        optionsBox.getChildren().add(disableSslCheck);
        generalBox.getChildren().add(optionsBox);
        generalBox.getChildren().add(optionsSeparator);

        skipLinksBox.getChildren().add(skipLinksLabel);
        skipLinksBox.getChildren().add(skipLinksArea);
        generalBox.getChildren().add(skipLinksBox);

        // The general page is added second, above the batch page in stacking order.
        contentStack.getChildren().add(generalBox);

        youtubeQualityRow.getChildren().add(youtubeQualityLabel);
        youtubeQualityRow.getChildren().add(youtubeQualityCombo);
        youtubeQualityBox.getChildren().add(youtubeQualityRow);

        // The YouTube quality page is third in stacking order.
        contentStack.getChildren().add(youtubeQualityBox);

        apiIntroRow.getChildren().add(apiIntroLabel);
        apiKeysBox.getChildren().add(apiIntroRow);

        apiKeysInfoRow.getChildren().add(apiKeysInfoLabel);
        // Inside the credential block the order top to bottom is site heading, separator,
        // id/secret grid, and then the authorize/clear row.
        apiCredentialFields.getChildren().add(apiKeysInfoRow);
        apiCredentialFields.getChildren().add(apiCredentialSeparator);

        apiCredentialGrid.getChildren().add(clientIdLabel);
        apiCredentialGrid.getChildren().add(clientSecretLabel);
        apiCredentialGrid.getChildren().add(clientIdField);
        apiCredentialGrid.getChildren().add(clientSecretField);

        apiCredentialGrid.getColumnConstraints().add(apiLabelColumn);
        apiCredentialGrid.getColumnConstraints().add(apiFieldColumn);
        apiCredentialGrid.getRowConstraints().add(apiFirstRow);
        apiCredentialGrid.getRowConstraints().add(apiSecondRow);
        // The grid gets two columns and two rows of constraints, matching the label/field layout
        // set earlier.
        apiCredentialFields.getChildren().add(apiCredentialGrid);

        authorizeButtonRow.getChildren().add(authorizeButton);
        authorizeButtonRow.getChildren().add(clearCredentialsButton);
        apiCredentialFields.getChildren().add(authorizeButtonRow);
        apiCredentialBox.getChildren().add(apiCredentialFields);

        disableRow.getChildren().add(disableCheck);
        // The disable row sits outside apiCredentialFields but inside apiCredentialBox, below all
        // the credential fields.
        apiCredentialBox.getChildren().add(disableRow);
        apiKeysContent.getChildren().add(apiCredentialBox);
        apiKeysBox.getChildren().add(apiKeysScroll);

        // The API keys page is the last child, so it is drawn on top of any other visible page.
        contentStack.getChildren().add(apiKeysBox);

        contentBox.getChildren().add(contentStack);

        saveCancelRow.getChildren().add(saveButton);
        saveCancelRow.getChildren().add(cancelButton);
        // Adding the Save/Cancel row after the stack places it below the pages, aligned
        // bottom-right.
        contentBox.getChildren().add(saveCancelRow);

        rootBox.getChildren().add(contentBox);

        // Attaching rootBox completes the tree under dialogPane.
        dialogPane.getChildren().add(rootBox);

        // setScene is inherited. The Scene gets no explicit size, so its initial size comes from
        // the root's preferred size, which the computed-size settings above derive from the
        // content.
        setScene(new Scene(dialogPane));
    }

    /**
     * Runs when overallToggle is activated. Switching which page is visible is left to the
     * subclass.
     */
    protected abstract void onOverallPressed(ActionEvent event);

    /**
     * Runs when valuesToggle is activated.
     */
    protected abstract void onValuesPressed(ActionEvent event);

    /**
     * Runs when sitesToggle is activated.
     */
    protected abstract void onSitesPressed(ActionEvent event);

    /**
     * Runs when apiKeysToggle is activated.
     */
    protected abstract void onApiKeysPressed(ActionEvent event);

    /**
     * Runs each time autoSaveOnExitCheck is clicked. Its isSelected reflects the new state.
     */
    protected abstract void cbAutoSaveOnExitPressed(ActionEvent event);

    /**
     * Runs each time autoMinorUpdatesCheck is clicked.
     */
    protected abstract void cbAutoMinorUpdatesPressed(ActionEvent event);

    /**
     * Runs each time cacheLinksCheck is clicked. The cache expiry field next to it has no handler
     * of its own.
     */
    protected abstract void cbCacheLinksAndDocsPressed(ActionEvent event);

    /**
     * Runs when the Browse button beside downloadFolderField is pressed.
     */
    protected abstract void onBrowseFolderPressed(ActionEvent event);

    /**
     * Runs each time recaptchaModeCheck is clicked.
     */
    protected abstract void onRecaptchaModePressed(ActionEvent event);

    /**
     * Runs each time disableSslCheck is clicked.
     */
    protected abstract void onDisableSslPressed(ActionEvent event);

    /**
     * Runs when the Authorize button is pressed. The client id and secret are available in
     * clientIdField and clientSecretField.
     */
    protected abstract void onAuthorizePressed(ActionEvent event);

    /**
     * Runs when the Clear button next to Authorize is pressed.
     */
    protected abstract void onClearCredentialsPressed(ActionEvent event);

    /**
     * Runs each time disableCheck, inside the credential block, is clicked.
     */
    protected abstract void onDisablePressed(ActionEvent event);

    /**
     * Runs when Save is pressed, or when Enter triggers it as the default button.
     */
    protected abstract void btnSavePressed(ActionEvent event);

    /**
     * Runs when Cancel is pressed, or when Escape triggers it as the cancel button.
     */
    protected abstract void btnCancelPressed(ActionEvent event);
}

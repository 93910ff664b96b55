/*
 * Builds a JavaFX dialog that collects image search options, turns them into an ImageSearchConfig
 * and runs a link search for one page address. Smart search, scroll search or manual search
 * (quick, standard or deep) is picked from the config when each search task is created. Named
 * settings are kept in the user-defined list inside the app config. Save, load, export and import
 * all read and write that same live list, and createUrlFilter joins its url patterns into one
 * regex that each new search task receives. Before the first search after a full reset,
 * startSearch may offer a forum redirect; accepting it cancels the edit and stops later
 * showAndWait calls from showing the box. SearchTaskImpl wraps the chosen ImageSearchTask, feeds
 * found links into the owner's linkItems list on the JavaFX thread and stops its CrawlState when
 * cancelled.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.config.ImageSearchConfig;
import org.telnevo.app.config.ImageSearchConfigExport;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.BatchSettings;
import org.telnevo.app.ui.manualsearch.ImageSearchTask;
import org.telnevo.app.ui.manualsearch.LinkItem;
import org.telnevo.app.ui.manualsearch.ManualImageSearchTask;
import org.telnevo.app.ui.manualsearch.ScrollImageSearchTask;
import org.telnevo.app.ui.manualsearch.SearchTask;
import org.telnevo.app.ui.manualsearch.SmartImageSearchTask;
import org.telnevo.app.ui.misc.ConfigExportBox;
import org.telnevo.app.ui.misc.ConfigExportable;
import org.telnevo.app.ui.misc.ConfigImportBox;
import org.telnevo.app.ui.misc.CustomFilterBox;
import org.telnevo.app.ui.misc.LoadCrawlConfigBox;
import org.telnevo.app.ui.misc.WFUIConstants;
import org.telnevo.lib.linkfetcher.LinkInfo;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.RegexUrlFilter;
import org.telnevo.lib.utils.FileWriteChecker;

/**
 * Image search dialog built on the manual batch search box. It implements ConfigExportable so the
 * load, export and import boxes, which receive this instance, can call back into getItems2,
 * newExport, applyItem and the type, extension and description getters.
 */
public class BatchAddForImagesBox extends BatchAddManualSearchBox implements ConfigExportable{

    private static final Logger LOGGER = Logger.getLogger(BatchAddForImagesBox.class.getName());

    /**
     * Upper clamp used only when a config is loaded into the three scroll fields: a stored 800
     * shows as "500". Values typed by the user are not clamped by the parse methods.
     */
    private static final int MAX_SCROLL_VALUE = 500;

    //Mode selection
    private RadioButton quickRadio;
    /**
     * The three mode radios share one ToggleGroup. getSelectedMode falls back to STANDARD when
     * none is selected, while resetForm and setModeSelection(null) choose Quick.
     */
    private RadioButton standardRadio;
    private RadioButton deepRadio;

    //Details options
    private CheckBox smartSearchCheck;
    private CheckBox knownHostsCheck;

    /**
     * When true, loadBatch ticks smart search and starts the search at once. Set through
     * setAutoStart.
     */
    private boolean autoSmartSearch;

    /**
     * Re-armed by a full reset. startSearch reads it once and clears it, so the forum prompt
     * appears at most once per full reset.
     */
    private boolean forumCheckPending;
    /**
     * Set when the user accepts the forum offer. It makes showAndWait return without showing and
     * is reported by isForumSearchRequested. Only a full reset clears it, so it survives onClose.
     */
    private boolean forumRedirected;

    private ActionDialogBox dialogBox;

    /**
     * Delay in milliseconds, refreshed from the app config on every reset and copied into each
     * SearchTaskImpl when the task is built.
     */
    private int interCrawlDelay;

    private Button loginButton;
    private ToggleButton showMoreToggle;

    //scroll controls
    private CheckBox scrollRequiredCheck;
    private Label maxScrollsLabel;
    private Label minScrollsLabel;
    private Label emptyScrollLabel;

    private TextField maxScrollsField;
    private TextField minScrollsField;
    private TextField emptyScrollField;
    
    //link results filter
    private Label filterHintLabel;
    private CustomFilterBox linkFilterBox;
    
    private VBox contentBox;
    private VBox settingsColumn;
    private VBox filterColumn;
    private VBox buttonColumn;

    private HBox optionsRow;//combines login button with javascript check
    
    private HBox topRow;

    // container for hidden options
    private HBox advancedRow;

    private Button saveButton;
    private Button loadButton;
    private Button exportButton;
    private Button importButton;

    private Label methodLabel;
    private RadioButton defaultScrollRadio;
    private RadioButton smallJumpsRadio;

    /**
     * Name and url pattern of the last loaded or saved setting. saveSetting pre-fills the save
     * dialog with them, and resetForm sets both to null.
     */
    private String settingName;
    private String urlPattern;

    /**
     * Each dialog is created once in initLayout and reused. The load, export and import boxes get
     * this instance as their ConfigExportable.
     */
    private SaveConfigBox saveConfigBox;
    private LoadCrawlConfigBox<ImageSearchConfig> loadConfigBox;
    private ConfigExportBox<ImageSearchConfig> exportBox;
    private ConfigImportBox<ImageSearchConfig> importBox;

    public BatchAddForImagesBox() {
        super();
        initLayout();
    }
    
    /**
     * Builds all controls and rows, then wires listeners. It ends by switching the show-more and
     * scroll toggles on and then off, so their listeners run once and set the starting hidden and
     * disabled state.
     */
    private void initLayout() {
        saveConfigBox = new SaveConfigBox();
        loadConfigBox = new LoadCrawlConfigBox<>(this);
        loadConfigBox.setTitle("Load image search setting");
        exportBox = new ConfigExportBox<>(this);
        importBox = new ConfigImportBox<>(this);
        
        dialogBox = new ActionDialogBox(this);

        loginButton = createLoginButton();
        loginButton.setText("Login");
        loginButton.setGraphic(new ImageView(WFUIConstants.GLOBE_ICON));

        // infoLabel is inherited from the superclass; only its text is set here.
        infoLabel.setText("Enter the link address of the target web page, enter save folder, select search options and then click '" + "Search" + "' to find all images in the given url");

        // Top row options
        knownHostsCheck = new CheckBox("Grab from known image hosts e.g. Imgur");
        smartSearchCheck = new CheckBox("Smart image search");

        //mode radio buttons
        quickRadio = new RadioButton("Quick");
        standardRadio = new RadioButton("Standard");
        deepRadio = new RadioButton("Deep");

        // Makes the modes exclusive, so exactly one can be selected once any has been chosen.
        ToggleGroup modeGroup = new ToggleGroup();
        quickRadio.setToggleGroup(modeGroup);
        standardRadio.setToggleGroup(modeGroup);
        deepRadio.setToggleGroup(modeGroup);

        Label manualModeLabel = new Label("Manual mode:");
        HBox manualModeBox = new HBox();
        manualModeBox.setAlignment(Pos.CENTER_LEFT);
        manualModeBox.setSpacing(5d);
        manualModeBox.getChildren().addAll(manualModeLabel, quickRadio, standardRadio, deepRadio);

        HBox knownHostsBox = new HBox();
        knownHostsBox.setAlignment(Pos.CENTER_LEFT);
        knownHostsBox.getChildren().add(knownHostsCheck);

        showMoreToggle = new ToggleButton("Show more");

        // Top Row
        topRow = new HBox();
        Separator separator = new Separator(Orientation.VERTICAL);
        separator.setMaxHeight(20d);
        // javaScriptCheckBox and loginButton are added here but moved again below. A JavaFX node
        // has only one parent, so adding it to another pane's children takes it out of topRow.
        topRow.getChildren().addAll(showMoreToggle, smartSearchCheck, separator,
                                    manualModeBox, knownHostsBox,
                                    javaScriptCheckBox, loginButton);
        topRow.setAlignment(Pos.CENTER_LEFT);
        topRow.setSpacing(18d);
        
        scrollRequiredCheck = new CheckBox("Scrolling page required");

        maxScrollsLabel = new Label("Maximum number of scrolling");
        minScrollsLabel = new Label("Minimum number of scrolling");
        emptyScrollLabel = new Label("Consecutive empty scrolling threshold");

        maxScrollsField = new TextField();
        maxScrollsField.setAlignment(Pos.CENTER_RIGHT);

        minScrollsField = new TextField();
        minScrollsField.setAlignment(Pos.CENTER_RIGHT);

        emptyScrollField = new TextField();
        emptyScrollField.setAlignment(Pos.CENTER_RIGHT);

        GridPane scrollOptionsPane = new GridPane();

        // Column one sizes to the labels and column two grows, so the text fields take the
        // remaining width of the grid.
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        scrollOptionsPane.getColumnConstraints().addAll(col1, col2);

        scrollOptionsPane.setHgap(12d);
        scrollOptionsPane.setVgap(8d);

        scrollOptionsPane.add(maxScrollsLabel, 0, 0);
        scrollOptionsPane.add(maxScrollsField, 1, 0);

        scrollOptionsPane.add(minScrollsLabel, 0, 1);
        scrollOptionsPane.add(minScrollsField, 1, 1);

        scrollOptionsPane.add(emptyScrollLabel, 0, 2);
        scrollOptionsPane.add(emptyScrollField, 1, 2);

        HBox.setHgrow(scrollOptionsPane, Priority.ALWAYS);

        HBox scrollPaneBox = new HBox();
        scrollPaneBox.setAlignment(Pos.CENTER_LEFT);
        scrollPaneBox.getChildren().add(scrollOptionsPane);
        // Caps the scroll grid's width so the fields do not stretch across a wide window.
        scrollPaneBox.setMaxWidth(1000d);

        //js check
        HBox javaScriptBox = new HBox();
        javaScriptBox.setAlignment(Pos.CENTER_LEFT);
        javaScriptBox.getChildren().add(javaScriptCheckBox);

        //combine login button and javascript check into HBox
        optionsRow = new HBox(18d);
        optionsRow.setAlignment(Pos.CENTER_LEFT);
        // Adding these nodes here moves loginButton and javaScriptCheckBox out of topRow into this
        // row, which sits inside the advanced settings column.
        optionsRow.getChildren().addAll(loginButton, javaScriptBox);

        // Replaces the "Login" text set earlier, now that the button lives in the settings column.
        loginButton.setText("Login via Browser");
        javaScriptCheckBox.setText("Javascript loading required");

        HBox methodBox = new HBox(6d);
        methodBox.setAlignment(Pos.CENTER_LEFT);
        methodLabel = new Label("Method");
        defaultScrollRadio = new RadioButton("Default");
        smallJumpsRadio = new RadioButton("Small jumps");

        // Separate group from the mode radios, so a scroll method and a mode can both be selected.
        ToggleGroup methodrGroup = new ToggleGroup();
        defaultScrollRadio.setToggleGroup(methodrGroup);
        smallJumpsRadio.setToggleGroup(methodrGroup);

        methodBox.getChildren().addAll(methodLabel, defaultScrollRadio, smallJumpsRadio);

        HBox scrollRequiredBox = new HBox(25d);
        scrollRequiredBox.setAlignment(Pos.CENTER_LEFT);
        scrollRequiredBox.getChildren().addAll(scrollRequiredCheck, methodBox);

        // settings column
        settingsColumn = new VBox(10d);
        settingsColumn.getChildren().addAll(optionsRow, scrollRequiredBox, scrollPaneBox);

        //filter section (hint text)
        filterHintLabel = new Label("Use the link filter box below to filter image results during link search");

        //link filter box for filtering results
        linkFilterBox = new CustomFilterBox();

        Label tipLabel = new Label("*Tip: 'Save' button on the right to reuse this setting later or attach it to a site");
        
        Tooltip tipTooltip = new Tooltip("*Tip: 'Save' button on the right to reuse this setting later or attach it to a site so that you don't even have to come here again as the software will automatically use your saved setting for new links.");
        tipTooltip.setMaxWidth(600d);
        tipTooltip.setWrapText(true);
        tipLabel.setTooltip(tipTooltip);
        tipLabel.setTextFill(Color.BROWN);

        filterColumn = new VBox(10d);
        filterColumn.getChildren().addAll(filterHintLabel, linkFilterBox, tipLabel);

        //create icon buttons for the right column (32x32 icons)
        createIconButtons();
        
        //right column for buttons
        buttonColumn = new VBox(8d);
        buttonColumn.getChildren().addAll(saveButton, loadButton, exportButton, importButton);
        
        //assemble advanced row
        advancedRow = new HBox(25d);
        advancedRow.getChildren().addAll(settingsColumn, filterColumn, buttonColumn);
        // Assemble content
        contentBox = new VBox(12d);
        // advancedRow is added here, but the show-more listener removes it again during the
        // initial toggle below.
        contentBox.getChildren().addAll(topRow, advancedRow);
        spacerBox.getChildren().add(contentBox);
        
        //tooltips
        String quickTooltip = "Do a quick search. This can save you time for simple web pages.";
        String standardTooltip = "Standard search does a more thorough check and will take some time.";
        String deepTooltip = "Use this if the standard search fails to find the images you want. Note that this option takes the longest time to complete and may include many irrelevant images.";

        quickRadio.setTooltip(new Tooltip(quickTooltip));
        standardRadio.setTooltip(new Tooltip(standardTooltip));
        deepRadio.setTooltip(new Tooltip(deepTooltip));
        knownHostsCheck.setTooltip(new Tooltip("Useful to get images from embedded links to known external image hosting sites like Imgur, Imagebam, etc."));
        smartSearchCheck.setTooltip(new Tooltip("If selected, I will try to grab only the images you probably want and leave out others. Won't work for scroll sites."));
        manualModeLabel.setTooltip(new Tooltip("Use the manual mode if smart image search doesn't work. Choose between: Quick, Standard and Deep."));
        scrollRequiredCheck.setTooltip(new Tooltip("Use this option if a page requires scrolling down"));

        maxScrollsLabel.setTooltip(new Tooltip("Set the maximum number of times the page should be scrolled before stopping"));
        minScrollsLabel.setTooltip(new Tooltip("Set the minimum number of times the page should be scrolled"));

        Tooltip methodToolTip = new Tooltip("The method to use for scrolling whether the 'Default' (ie via END key) or 'Small jumps' (ie via PageDown key). You can try this in your browser to see the difference.");
        methodToolTip.setMaxWidth(600d);
        methodToolTip.setWrapText(true);
        methodLabel.setTooltip(methodToolTip);

        Tooltip defaultScrollToolTip = new Tooltip("Uses the END key of your keyboard to scroll down. You can try this in your browser.");
        defaultScrollToolTip.setMaxWidth(600d);
        defaultScrollToolTip.setWrapText(true);
        defaultScrollRadio.setTooltip(defaultScrollToolTip);
        
        Tooltip smallJumpsToolTip = new Tooltip("Uses the PageDown key of your keyboard to scroll down. "
                                                + "You can try this in your browser. Only use this for sites where the default option doesn't work.");
        smallJumpsToolTip.setMaxWidth(600d);
        smallJumpsToolTip.setWrapText(true);
        smallJumpsRadio.setTooltip(smallJumpsToolTip);
        
        Tooltip noConsecutiveTooltip = new Tooltip("How many consecutive times of scroll without new links being found before stopping. This is so as to not waste time scrolling when there isn't going to be new results found.");
        noConsecutiveTooltip.setMaxWidth(600d);
        noConsecutiveTooltip.setWrapText(true);
        emptyScrollLabel.setTooltip(noConsecutiveTooltip);

        //hint label tooltip explaining difference with bottomleft filter box
        Tooltip filterHintTooltip = new Tooltip("This is different from the other filter on the bottom-left which can only be used after the search is completed");
        filterHintLabel.setTooltip(filterHintTooltip);

        showMoreToggle.setTooltip(new Tooltip("Click to show more or show less options"));
        showMoreToggle.setGraphic(new ImageView(WFUIConstants.ARROW_DOWN_ICON));
        
        //buton tooltips
        saveButton.setTooltip(new Tooltip("Save current image search setting so that it can be reused later"));
        loadButton.setTooltip(new Tooltip("Load a previously saved setting"));
        exportButton.setTooltip(new Tooltip("Export setting so that you can share with others"));
        importButton.setTooltip(new Tooltip("Import settings from a file"));
        
        //listeners to enable/disable options
        smartSearchCheck.selectedProperty().addListener((ov, oldVal, newVal) -> {
            manualModeLabel.setDisable(newVal);
            quickRadio.setDisable(newVal);
            standardRadio.setDisable(newVal);
            deepRadio.setDisable(newVal);
            knownHostsCheck.setDisable(newVal);
            javaScriptCheckBox.setDisable(newVal);
            scrollRequiredCheck.setDisable(newVal);
            scrollOptionsPane.setDisable(newVal);
            methodBox.setDisable(newVal);
            // Turning smart search off re-enables the scroll grid and method box only when scrolling
            // is required, so they never become editable while "Scrolling page required" is unchecked.
            if(!scrollRequiredCheck.isSelected()) {
                scrollOptionsPane.setDisable(true);
                methodBox.setDisable(true);
            }
        });

        // The scroll grid and method box are editable only while scrolling is required. Ticking
        // scrolling also ticks JavaScript loading; unticking it leaves JavaScript as it is.
        scrollRequiredCheck.selectedProperty().addListener((ov, oldval, newVal) -> {
            scrollOptionsPane.setDisable(!newVal);
            methodBox.setDisable(!newVal);
            if(newVal) {
                javaScriptCheckBox.setSelected(true);
            }
        });

        // show/hide advanced area
        showMoreToggle.selectedProperty().addListener((ov, oldVal, newVal) -> {
            ObservableList<Node> children = contentBox.getChildren();
            if (newVal) {
                if (!children.contains(advancedRow)) {
                    children.add(advancedRow);
                }
            } else {
                if (children.contains(advancedRow)) {
                    children.remove(advancedRow);
                }
            }
        });
        // Setting true and then false fires the listener twice, so the advanced row ends up
        // removed. Setting false alone on a property that is already false would fire nothing.
        showMoreToggle.setSelected(true);
        showMoreToggle.setSelected(false);//default is hidden
        // Same true-then-false trick, so the scroll grid and method box start disabled.
        scrollRequiredCheck.setSelected(true);
        scrollRequiredCheck.setSelected(false);//default is unchecked
        
        //button actions
        saveButton.setOnAction(e -> {
            try {
                validateUrl(addressField, addressLabel);
                saveSetting();
            } catch (EditorDialog.InvalidInputException ex) {
            }
        });

        loadButton.setOnAction(e -> showLoadDialog());

        exportButton.setOnAction(e -> showExportDialog());

        importButton.setOnAction(e -> showImportDialog());

        //event handlers for smart search mode
        manualModeBox.setOnMouseClicked(e -> {
            warnIfSmartSearchOn();
        });
        
        knownHostsBox.setOnMouseClicked(e -> {
            warnIfSmartSearchOn();
        });
        
        javaScriptBox.setOnMouseClicked(e -> {
            warnIfSmartSearchOn();
        });
        
        scrollRequiredBox.setOnMouseClicked(e -> {
            warnIfSmartSearchOn();
        });
        
        scrollPaneBox.setOnMouseClicked(e -> {
            warnIfSmartSearchOn();
        });
    }
    
    /**
     * Create icon buttons for the right column (32x32 icons).
     */
    private void createIconButtons() {
        // Size in pixels. Pref, min and max are all set to it so each button stays a fixed 32x32
        // square.
        int iconSize = 32;

        //save button
        saveButton = new Button();
        saveButton.setPrefSize(iconSize, iconSize);
        saveButton.setMinSize(iconSize, iconSize);
        saveButton.setMaxSize(iconSize, iconSize);
        saveButton.setGraphic(new ImageView(WFUIConstants.SAVE_ICON));

        //load button - load icon
        loadButton = new Button();
        loadButton.setPrefSize(iconSize, iconSize);
        loadButton.setMinSize(iconSize, iconSize);
        loadButton.setMaxSize(iconSize, iconSize);
        loadButton.setGraphic(new ImageView(WFUIConstants.OPEN_ICON));

        //login button
        loginButton = createLoginButton();

        //export button - export icon
        exportButton = new Button();
        exportButton.setPrefSize(iconSize, iconSize);
        exportButton.setMinSize(iconSize, iconSize);
        exportButton.setMaxSize(iconSize, iconSize);
        exportButton.setGraphic(new ImageView(WFUIConstants.EXPORT_ICON));

        //import button - import icon
        importButton = new Button();
        importButton.setPrefSize(iconSize, iconSize);
        importButton.setMinSize(iconSize, iconSize);
        importButton.setMaxSize(iconSize, iconSize);
        importButton.setGraphic(new ImageView(WFUIConstants.IMPORT_ICON));
    }
    
    /**
     * Shows the warning only while smart search is selected; otherwise clicks on those areas do
     * nothing here.
     */
    private void warnIfSmartSearchOn(){
        if(smartSearchCheck.isSelected()){
            getMessageBox().showMessage("Disabled action use detected", "You need to first unselect \"Smart image search\" to use this.");
        }
    }
    
    @Override
    protected void reset() {
        // A full reset also re-arms the forum check and clears the redirect flag.
        resetForm(true);
    }
    
    /**
     * Restores default form values. Only when fullReset is true are forumCheckPending and
     * forumRedirected reset. onClose passes false, so a caller can still read
     * isForumSearchRequested after the box closes.
     */
    private void resetForm(boolean fullReset) {
        super.reset();
        
        TelneVoApp.setLfdConfig((CrawlStatusListener) null);

        setSettingName(null);
        setUrlPattern(null);
        
        // Unticking smart search here fires its listener. Because scrolling is still unchecked at
        // this point, the scroll grid and method box stay disabled.
        quickRadio.setSelected(true);
        knownHostsCheck.setSelected(false);
        smartSearchCheck.setSelected(false);
        defaultScrollRadio.setSelected(true);
        
        if(fullReset){
            forumCheckPending = true;
            forumRedirected = false;
        }
        
        //get app wide delay config
        interCrawlDelay = getInterCrawlDelayMs();
        
        //reset filter box
        linkFilterBox.reset();
        
        // Defaults of 100 maximum scrolls, 2 minimum scrolls and a threshold of 3 consecutive
        // empty scrolls.
        maxScrollsField.setText("100");
        minScrollsField.setText("2");
        emptyScrollField.setText("3");

        // If scrolling was ticked, this fires its listener and disables the scroll grid and method
        // box again.
        scrollRequiredCheck.setSelected(false);
        
        //request focus on show more button
        showMoreToggle.requestFocus();
    }

    @Override
    protected void onSearchStateChanged(boolean searching) {
    
    }
    
    @Override
    protected void onClose() {
        // A partial reset keeps forumRedirected and forumCheckPending as they are, unlike reset().
        resetForm(false);
    }
    
    /**
     * Converts the configured seconds to milliseconds, for example 2 becomes 2000. Any exception
     * while reading the config is logged and gives 0, meaning no delay.
     */
    private static int getInterCrawlDelayMs(){
        int delayMs = 0;
        
        try{
            delayMs = TelneVoApp.getAppConfig().getInterCrawlDelay() * 1000;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Failed to get appwide crawl delay", e);
        }
        
        return delayMs;
    }

    @Override
    protected void loadBatch(BatchSettings item) {
        // When auto smart search is on, the batch is loaded and the search starts at once with
        // smart search ticked.
        super.loadBatch(item);
        if(isAutoSmartSearch()){
            smartSearchCheck.setSelected(true);
            startSearch();
        }
    }
    
    @Override
    protected void startSearch() {

        String url = addressField.getText();

        //check if url is a forum url
        boolean cancelSearch = forumCheckPending && offerForumRedirect(url);
        forumCheckPending = false;
        
        if(!cancelSearch){
            super.startSearch();
        }
    }
    
    /**
     * Returns true only when the user chooses the forum downloader. In that case it also sets
     * forumRedirected and cancels the edit. Only URLs containing one of the markers "forum",
     * "thread" or "/phpbb2/" reach the dialog.
     */
    private boolean offerForumRedirect(String url){
        
        boolean redirect = false;
        
        if(url != null){
            boolean otherCondition = FileWriteChecker.containsAny(true, url, "forum", "thread", "/phpbb2/");
            
            if(otherCondition){
                boolean isForum = isForumUrl(url);
                
                if(isForum){
                    String tryButton = "Try forum media downloader";
                    String continueButton = "No, continue my search";
                    
                    String buttonText = dialogBox.show("Downloading from a forum?", "It looks like you're trying to download from a forum/thread. "
                            + "It's better to use the forum media downloader which is particularly suited for this task. "
                            + "It's highly configurable and provides other features such as user-login, multi-paged thread detection, etc. "
                            + "Do you want to try it?", tryButton, continueButton);
                    
                    // dialogBox.show returns the text of the clicked button. Any other result,
                    // including the continue button, lets the search go ahead.
                    if(tryButton.equals(buttonText)){
                        redirect = true;
                        forumRedirected = true;
                        cancelEdit();
                    }
                }
            }
        }
        
        return redirect;
    }
    
    @Override
    public void showAndWait(){
        // After a forum redirect the box is not shown again, so the caller can switch to the forum
        // downloader instead.
        if(!forumRedirected){
            super.showAndWait();
        }
    }
    
    private ImageSearchTask.Mode getSelectedMode() {
        if(quickRadio.isSelected()) {
            return ImageSearchTask.Mode.QUICK;
        } else if(deepRadio.isSelected()) {
            return ImageSearchTask.Mode.DEEP;
        } else {
            return ImageSearchTask.Mode.STANDARD;//default
        }
    }

    /**
     * A null mode selects Quick. A mode with no radio here throws UnsupportedOperationException,
     * which also propagates out of applyConfig.
     */
    private void setModeSelection(ImageSearchTask.Mode mode) {
        if(mode == null || mode == ImageSearchTask.Mode.QUICK) {
            quickRadio.setSelected(true);
        } else if(mode == ImageSearchTask.Mode.STANDARD) {
            standardRadio.setSelected(true);
        } else if(mode == ImageSearchTask.Mode.DEEP) {
            deepRadio.setSelected(true);
        } else {
            throw new UnsupportedOperationException("The mode: " + mode + " is not yet supported.");
        }
    }

    /**
     * valueOf needs the exact enum constant name. An unknown string throws
     * IllegalArgumentException out of applyConfig.
     */
    private void setModeFromString(String mode) {

        if(mode == null) {
            setModeSelection(ImageSearchTask.Mode.QUICK);
        } else {
            setModeSelection(ImageSearchTask.Mode.valueOf(mode));
        }
    }

    /**
     * Neither radio selected falls back to DEFAULT, the same result as choosing Default.
     */
    private ImageSearchTask.ScrollMethod getScrollMethod() {
        if(defaultScrollRadio.isSelected()) {
            return ImageSearchTask.ScrollMethod.DEFAULT;
        } else if(smallJumpsRadio.isSelected()) {
            return ImageSearchTask.ScrollMethod.SMALL_JUMPS;
        } else {
            return ImageSearchTask.ScrollMethod.DEFAULT;//default
        }
    }

    private void setScrollMethodSelection(ImageSearchTask.ScrollMethod method) {
        if(method == null || method == ImageSearchTask.ScrollMethod.DEFAULT) {
            defaultScrollRadio.setSelected(true);
        } else if(method == ImageSearchTask.ScrollMethod.SMALL_JUMPS) {
            smallJumpsRadio.setSelected(true);
        } else {
            throw new UnsupportedOperationException("The sroll method: " + method + " is not yet supported.");
        }
    }

    /**
     * Like setModeFromString: null selects DEFAULT, and an unknown name makes valueOf throw.
     */
    private void setScrollMethod(String method) {

        if(method == null) {
            setScrollMethodSelection(ImageSearchTask.ScrollMethod.DEFAULT);
        } else {
            setScrollMethodSelection(ImageSearchTask.ScrollMethod.valueOf(method));
        }
    }

    /**
     * Takes a snapshot of the form. Unparsable scroll fields are blanked and stored as -1. Name
     * and url pattern are left unset here; saveSetting fills them in from the save dialog.
     */
    private ImageSearchConfig buildConfig() {

        ImageSearchConfig config = new ImageSearchConfig();

        config.setSmartImageSearch(smartSearchCheck.isSelected());

        config.setManualModeValue(getSelectedMode().toString());
        config.setScrollMethod(getScrollMethod().toString());

        config.setPullFromKnownExternalHosts(knownHostsCheck.isSelected());
        config.setJavascriptRequired(javaScriptCheckBox.isSelected());

        config.setScrollRequired(scrollRequiredCheck.isSelected());
        config.setMaxScrolls(parseMaxScrolls());
        config.setMinScrolls(parseMinScrolls());
        config.setConsecutiveEmptyScrollThreshold(parseEmptyScrollThreshold());

        //include result url filter from link filter box
        config.setResultUrlFilter(linkFilterBox.buildFilter());
        
        return config;
    }

    private void applyConfig(ImageSearchConfig config) {

        // A null config applies whatever defaults a new ImageSearchConfig has.
        if(config == null) {
            config = new ImageSearchConfig();
        }

        setSettingName(config.getName());
        setUrlPattern(config.getUrlPattern());

        // Smart search is cleared first and applied after scrolling, so its listener sets the
        // final disabled state over the one left by the scroll listener.
        smartSearchCheck.setSelected(false);

        setModeFromString(config.getManualModeValue());

        setScrollMethod(config.getScrollMethod());

        knownHostsCheck.setSelected(config.isPullFromKnownExternalHosts());
        javaScriptCheckBox.setSelected(config.isJavascriptRequired());

        // This can enable the scroll grid and method box. The later smart search line then
        // disables them again when smart search is on.
        scrollRequiredCheck.setSelected(config.isScrollRequired());

        smartSearchCheck.setSelected(config.isSmartImageSearch());

        // Loaded scroll values pass through the setters, so a negative value leaves the field
        // empty and anything above 500 shows as 500.
        setMaxScrolls(config.getMaxScrolls());
        setMinScrolls(config.getMinScrolls());
        setEmptyScrollThreshold(config.getConsecutiveEmptyScrollThreshold());

        //apply saved result url filter to link filter box
        linkFilterBox.loadFilter(config.getResultUrlFilter());
    }

    /**
     * "120" returns 120. "abc" or an empty field clears the field and returns -1. Text such as
     * "-5" parses and is kept, since no range check is done here.
     */
    private int parseMaxScrolls() {
        try {
            return Integer.parseInt(maxScrollsField.getText());
        } catch(NumberFormatException ex) {
            maxScrollsField.setText(null);
            return -1;
        }
    }

    /**
     * Maps stored values to field text: -1 gives an empty field, 800 gives "500", 50 gives "50".
     * The same rules apply in setMinScrolls and setEmptyScrollThreshold.
     */
    private void setMaxScrolls(int maxScrolls) {

        if(maxScrolls < 0) {
            maxScrollsField.setText(null);
        } else if(maxScrolls > MAX_SCROLL_VALUE) {
            maxScrollsField.setText(String.valueOf(MAX_SCROLL_VALUE));
        } else {
            maxScrollsField.setText(String.valueOf(maxScrolls));
        }
    }

    private int parseMinScrolls() {
        try {
            return Integer.parseInt(minScrollsField.getText());
        } catch(NumberFormatException ex) {
            minScrollsField.setText(null);
            return -1;
        }
    }

    private void setMinScrolls(int minScrolls) {

        if(minScrolls < 0) {
            minScrollsField.setText(null);
        } else if(minScrolls > MAX_SCROLL_VALUE) {
            minScrollsField.setText(String.valueOf(MAX_SCROLL_VALUE));
        } else {
            minScrollsField.setText(String.valueOf(minScrolls));
        }
    }

    private int parseEmptyScrollThreshold() {
        try {
            return Integer.parseInt(emptyScrollField.getText());
        } catch(NumberFormatException ex) {
            emptyScrollField.setText(null);
            return -1;
        }
    }

    private void setEmptyScrollThreshold(int emptyScrollThreshold) {

        if(emptyScrollThreshold < 0) {
            emptyScrollField.setText(null);
        } else if(emptyScrollThreshold > MAX_SCROLL_VALUE) {
            emptyScrollField.setText(String.valueOf(MAX_SCROLL_VALUE));
        } else {
            emptyScrollField.setText(String.valueOf(emptyScrollThreshold));
        }
    }

    @Override
    protected SearchTask createSearchTask(String address) {

        // buildConfig runs now, so later edits in the form do not affect this task.
        SearchTaskImpl task = new SearchTaskImpl(address, buildConfig(), this);

        task.messageProperty().addListener((ov, oldVal, newVal) -> {

            // Compares by identity so that messages from an older, replaced task cannot overwrite
            // the status of the current search.
            if(currentSearchTask == task) {
                statusLabel.setText(newVal);
            }
        });

        task.progressProperty().addListener((ov, oldVal, newVal) -> {

            // Same identity guard for the progress bar.
            if(currentSearchTask == task) {
                progressBar.setProgress(newVal.doubleValue());
            }
        });

        return task;
    }
    
    @Override
    protected boolean canStartSearch(){
        // The search does not start while any filter line fails validation. The user sees a
        // message explaining why.
        return validateFilters();
    }
    
    private boolean validateFilters(){
        boolean valid;
        try{
            // Throws when regex mode is on and a line holds an invalid pattern. The exception text
            // is shown to the user.
            linkFilterBox.validatePatterns();
            valid = true;
        } catch(Exception e){
            valid = false;
            getMessageBox().showMessage("Invalid input detected", "You have regular expressions turned on but a line contains an invalid one - "+e.getMessage());
        }
        return valid;
    }

    @Override
    public String getType() {
        // Type tag, file extension and chooser description used by the export and import boxes for
        // this kind of setting.
        return "ImageSearchExport";
    }

    @Override
    public String getFileExtension() {
        return ".wfxi";
    }

    @Override
    public String getFilterDescription() {
        return "TelneVo export file";
    }

    @Override
    public ConfigExport<ImageSearchConfig> newExport() {
        return new ImageSearchConfigExport();
    }

    public void loadConfig(ImageSearchConfig obj) {
        applyConfig(obj);
    }

    @Override
    public List<ImageSearchConfig> getItems2() {
        WFAppConfig config = TelneVoApp.getAppConfig();
        UserDefinedConfig udConfig = config.getUserDefinedConfig();

        if(udConfig == null) {
            udConfig = new UserDefinedConfig();
            config.setUserDefinedConfig(udConfig);
        }

        List settings = udConfig.getImageSearchConfigs();

        if(settings == null) {
            settings = new ArrayList<>();
            udConfig.setImageSearchConfigs(settings);
        }

        return settings;
    }

    @Override
    public Window getWindow() {
        return this;
    }

    @Override
    public String getItemClass() {
        return "Image search setting";
    }

    private String getUrlPattern() {
        return urlPattern;
    }

    private void setUrlPattern(String urlPattern) {
        this.urlPattern = urlPattern;
    }

    private String getSettingName() {
        return settingName;
    }

    private void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    /**
     * Opens the save dialog pre-filled with the current name, address and url pattern. It does
     * nothing unless the dialog is settled. A setting with the same name is replaced only after
     * the user confirms, and only if the filters validate; otherwise the stored list is left
     * unchanged.
     */
    private void saveSetting() {

        SaveConfigData result = new SaveConfigData();
        result.setName(getSettingName());
        result.setSourceUrl(addressField.getText());
        result.setUrlPattern(getUrlPattern());

        saveConfigBox.showAndWaitFor(this, "Save", result);

        if(saveConfigBox.isSettled()) {
            
            List<ImageSearchConfig> configs = getItems2();
            // Collected before any change, so removeAll below deletes every stored setting with
            // this name, not just the first one.
            List<ImageSearchConfig> remove = configs.stream().filter(c -> result.getName().equals(c.getName())).collect(Collectors.toList());
            
            if(!remove.isEmpty()) {
                // The existing settings are replaced only when the confirmation returns RESULT_YES; any
                // other answer aborts the save.
                boolean overwrite = getMessageBox().showConfirm("Duplicate name detected", "A setting with the same name already exists. Do you want to overwrite?") == MessageDialogBox.RESULT_YES;

                if(!overwrite) {
                    return;
                }
            }
            
            if(validateFilters()){
                ImageSearchConfig config = buildConfig();
                config.setName(result.getName());
                config.setUrlPattern(result.getUrlPattern());

                configs.removeAll(remove);
                configs.add(config);

                // Reapplying the saved config updates settingName and urlPattern, so the next save
                // defaults to the same name.
                loadConfig(config);
            }else{
                getMessageBox().showMessage("Save failed", "Failed to save setting due to invalid settings made.");
            }
        }
    }

    protected void showLoadDialog() {
        // The load box gets the live list, so settings saved earlier in this session appear in it.
        loadConfigBox.showWithItems(getItems2());
    }

    protected void showExportDialog() {
        exportBox.show(getItems2());
    }

    protected void showImportDialog() {
        importBox.show();
    }

    public ConfigImportBox<ImageSearchConfig> getConfigImporter() {
        return importBox;
    }

    private boolean isForumUrl(String url){
        //always returns true
        return true;
    }

    public boolean isAutoSmartSearch() {
        return autoSmartSearch;
    }

    public void setAutoStart(boolean autoSmartSearch) {
        this.autoSmartSearch = autoSmartSearch;
    }

    public boolean isForumSearchRequested() {
        return forumRedirected;
    }

    /**
     * Keeps non-blank patterns and anchors each at the start: "abc/.*" becomes "^abc/.*", while
     * "^abc" stays as it is.
     */
    private static List<String> getUrlPatterns(){

        return getImageSearchConfigs().stream().filter(c -> c.getUrlPattern() != null && !c.getUrlPattern().trim().isEmpty())
                .map(c -> c.getUrlPattern())
                .map(p -> p.startsWith("^") ? p : "^" + p)
                .collect(Collectors.toList());
    }

    /**
     * Same lazy creation as getItems2, but static, so createUrlFilter can be used without a dialog
     * instance.
     */
    private static List<ImageSearchConfig> getImageSearchConfigs(){
        WFAppConfig config = TelneVoApp.getAppConfig();
        UserDefinedConfig udConfig = config.getUserDefinedConfig();

        if(udConfig == null) {
            udConfig = new UserDefinedConfig();
            config.setUserDefinedConfig(udConfig);
        }

        List settings = udConfig.getImageSearchConfigs();

        if(settings == null) {
            settings = new ArrayList<>();
            udConfig.setImageSearchConfigs(settings);
        }

        return settings;
    }

    /**
     * Joins the anchored patterns into one alternation: ["^a", "^b"] becomes "^a|^b". Each
     * alternative keeps its own anchor. Returns null when no saved setting has a pattern.
     */
    public static LinkFilter createUrlFilter(){

        List<String> patterns = BatchAddForImagesBox.getUrlPatterns();

        if(!patterns.isEmpty()){
            return new RegexUrlFilter(String.join("|", patterns), true);
        }

        return null;
    }

    @Override
    protected void loadItem(BatchSettings batch) {
        loadBatch(batch);
    }
    
    @Override
    public void applyItem(Object config) {
        loadConfig((ImageSearchConfig) config);
    }
    
    /**
     * Static nested task that holds its owner in an explicit field. It passes itself to the chosen
     * ImageSearchTask as both cache provider and listener, so results, progress and cache lookups
     * all come back through this class.
     */
    private static class SearchTaskImpl extends SearchTask implements ImageSearchTask.CacheProvider, ImageSearchTask.Listener {

        private final String url;
        private final ImageSearchConfig config;
        private final int crawlDelay;
        private final CrawlState linkFetcher;
        private final BatchAddForImagesBox owner;
        /**
         * Running total of published links. Being atomic keeps the count correct when publish
         * calls overlap.
         */
        private final AtomicInteger linkCounter = new AtomicInteger();

        private final ImageSearchTask searchTask;

        private SearchTaskImpl(String url, ImageSearchConfig config, BatchAddForImagesBox owner) {

            this.url = url;
            this.config = config;
            // Copied once, so changing the app delay later does not affect a task that is already
            // running.
            this.crawlDelay = owner.interCrawlDelay;
            this.linkFetcher = new CrawlState();
            this.owner = owner;

            // Precedence: smart search beats scrolling, and scrolling beats manual. A config with
            // both smart and scroll ticked uses SmartImageSearchTask.
            if(this.config.isSmartImageSearch()) {
                searchTask = new SmartImageSearchTask(this.url, this.config, this.linkFetcher, crawlDelay, this, this);
            } else if(this.config.isScrollRequired()) {
                searchTask = new ScrollImageSearchTask(this.url, this.config, this.linkFetcher, crawlDelay, this, this);
            } else {
                searchTask = new ManualImageSearchTask(this.url, this.config, this.linkFetcher, crawlDelay, this, this);
            }

            // Rebuilt from the saved settings for each task, so a setting saved just before
            // searching is included.
            searchTask.setUrlFilter(BatchAddForImagesBox.createUrlFilter());
        }

        protected List<WebLink> getWebLinks() {
            return searchTask.findLinks();
        }

        @Override
        public boolean cancel(boolean bln) {

            if(!searchTask.isCancelled()) {
                searchTask.cancel();
            }

            return super.cancel(bln);
        }

        @Override
        public void throwIfCancelled() {

            // Stops the crawl state before the inherited check throws, so an active crawl halts
            // with the task.
            if(isCancelled()) {
                linkFetcher.stop();
            }

            super.throwIfCancelled();
        }

        @Override
        protected void cancelled() {
            // Also stops the crawl state when cancellation is reported, in case throwIfCancelled
            // was never reached.
            linkFetcher.stop();
            super.cancelled();
        }

        /**
         * Public overrides that delegate unchanged, so the search task can report message,
         * progress and counts through its listener.
         */
        @Override
        public void updateMessage(String mesage) {
            super.updateMessage(mesage);
        }

        @Override
        public void updateProgress(long i, long max) {
            super.updateProgress(i, max);
        }

        @Override
        public void updateCounts(int totalFetched, int totalResults, int filtered, int outOfHost) {
            super.updateCounts(totalFetched, totalResults, filtered, outOfHost);
        }

        @Override
        public void publishLinks(Collection<WebLink> links) {

            // Builds the LinkItems on the calling thread and adds them to the owner's list on the
            // JavaFX thread. The counter is updated straight away, so the status count can briefly
            // run ahead of the visible list.
            List<LinkItem> items = links.stream().map(link -> new LinkItem(link)).collect(Collectors.toList());

            Platform.runLater(() -> owner.linkItems.addAll(items));

            int totalLinks = linkCounter.addAndGet(items.size());

            updateMessage(totalLinks + " links found");
        }

        @Override
        public void publishLink(WebLink link) {

            // Single-link version of publishLinks, with the same runLater hand-off and counter
            // update.
            LinkItem item = new LinkItem(link);

            Platform.runLater(() -> {
                owner.linkItems.add(item);
            });

            int totalLinks = linkCounter.incrementAndGet();

            updateMessage(totalLinks + " links found");
        }

        @Override
        public void notifyDone() {
            // Clears the shared browser session once the search finishes, passing true.
            BatchAddManualSearchBox.clearBrowserSession(true);
        }

        @Override
        public LinkInfo getCachedInfo(WebLink link) {
            // Cache lookups and stores go to the owner dialog, so link info is reused across
            // searches started from the same box.
            return owner.getCachedLinkInfo(link);
        }

        @Override
        public void storeInfo(WebLink link, LinkInfo info) {
            owner.cacheLinkInfo(link, info);
        }

        @Override
        protected List<WebLink> call() {
            return getWebLinks();
        }
    }
}

/*
 * A JavaFX dialog that collects an open-directory crawl: a start URL, which file types to fetch,
 * and how deep to follow subfolders. initLayout builds two option panes inside a collapsible
 * TitledPane, and bindActions adds listeners that keep the radio buttons, check boxes and depth
 * field consistent. buildCrawlerConfig reads the widgets into a CrawlerConfig and applyConfig
 * writes one back; together they serve saving, loading and importing of named settings held in the
 * user-defined app config. The static buildCrawlTask turns a CrawlerConfig into a DefaultCrawlTask
 * with URL-prefix, regex, file-type and file-size filters. The inherited sizeConstraint and the
 * saveName and urlPattern fields carry state between applyConfig, saveCrawlConfig and reset.
 */
package org.telnevo.app.ui;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.config.CrawlerConfig;
import org.telnevo.app.config.CrawlerConfigExport;
import org.telnevo.app.config.CustomUrlFilter;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.FileSizeFilter;
import org.telnevo.app.objects.FileTypeFilter;
import org.telnevo.app.ui.EditorDialog.InvalidInputException;
import org.telnevo.app.ui.misc.CustomFilterBox;
import org.telnevo.app.utils.CrawlSession;
import org.telnevo.app.utils.CredentialPair;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.linkfetcher.task.CrawlTask;
import org.telnevo.lib.linkfetcher.task.DefaultCrawlTask;
import org.telnevo.lib.linkfetcher.fetcher.CrawlStatusListener;
import org.telnevo.lib.linkfetcher.RegexUrlFilter;
import org.telnevo.lib.linkfetcher.UrlPrefixFilter;
import org.telnevo.lib.utils.UrlHostUtils;

/**
 * This dialog will be shown to obtain the output directory to save to and crawler config details when
 * link fetching is to be initiated.
 */
public class BatchAddForOpenDirectoryBox extends BatchAddForCrawlerBoxBase {
	private static final Logger LOGGER = Logger.getLogger(BatchAddForOpenDirectoryBox.class.getName());
	
	/**
	 * Created in initLayout; saveCrawlConfig uses it to ask for the name and URL pattern of the
	 * setting being saved.
	 */
	private SaveConfigBox saveConfigBox;	
	/**
	 * Created in initLayout; the extraButton handler uses it to collect a username and password
	 * for the host of the entered address.
	 */
	private PasswordBox passwordBox;
	
	/**
	 * Name of the last applied config, offered as the suggested name when saving; reset sets it to
	 * null.
	 */
	private String saveName;
	/**
	 * URL pattern of the last applied config, passed into the save dialog and copied into the
	 * saved CrawlerConfig.
	 */
	private String urlPattern;	
	
	// Result filter
    private CheckBox imagesCheckBox;
    private CheckBox videosCheckBox;
    private CheckBox audioCheckBox;
    private CheckBox documentsCheckBox;
    private CheckBox allFilesCheckBox;
    private CheckBox fastModeCheckBox;
    /**
     * Read through getMinFetchDepthAllowed and getMaxFetchDepthAllowed, where blank or negative
     * text means no fetch depth bound (-1 or below).
     */
    private TextField minFetchDepthField;
    private TextField maxFetchDepthField;    
    private Label fetchLabel;          
    private CustomFilterBox resultUrlFilterBox;
    
    // crawl filter            
    private RadioButton currentFolderOnlyRadio;
    private RadioButton subfoldersRadio;
    private CheckBox skipQueryUrlsCheckBox;    
    /**
     * Holds the crawl depth; the value 0 goes with currentFolderOnlyRadio and is written whenever
     * that radio becomes selected.
     */
    private TextField maxCrawlDepthField;
    private Label crawlLabel;
    private Label maxCrawlDepthLabel;
    private CustomFilterBox crawlUrlFilterBox;

	@Override
	protected boolean isTargetFixed() {
		return true;
	}

	@Override
	protected void initLayout() {
		// The base layout runs first; this method then adds its own nodes and places inherited
		// controls such as fileSizeFilterButton, extraButton, javaScriptCheckBox and the crawl
		// buttons into its rows.
		super.initLayout();

		passwordBox = new PasswordBox();
		
		// -1 is Region.USE_COMPUTED_SIZE, so the dialog and main box take their width from their
		// content instead of a fixed preferred width.
		dialogPane.setPrefWidth(-1);
		mainBox.setPrefWidth(-1);
		saveConfigBox = new SaveConfigBox();

		infoLabel.setText("Enter the link address of the target web page, enter save folder, set crawl options and then click 'Search'.");

		int minorSpace = 5;
		int spacing = 8;

        ////////////////////////////////////
        // resultOptionsPane Layout
        ////////////////////////////////////
		fetchLabel = new Label("Fetch");
	    imagesCheckBox = new CheckBox("Images");
	    videosCheckBox = new CheckBox("Videos");
	    audioCheckBox = new CheckBox("Audio");
	    documentsCheckBox = new CheckBox("Documents");	
	    allFilesCheckBox = new CheckBox("All Files");
	    // The extra left margin of minorSpace + 2 (7 pixels) separates "All Files" from the four
	    // specific type boxes.
	    HBox.setMargin(allFilesCheckBox, new Insets(0, 0, 0, minorSpace + 2));
	    
	    fastModeCheckBox = new CheckBox("Fast mode");
	    HBox.setMargin(fastModeCheckBox, new Insets(0, 0, 0, minorSpace + 2));
	    	    
	    HBox resultFilterTypeBox = new HBox(minorSpace); 
	    resultFilterTypeBox.getChildren().addAll(fetchLabel, imagesCheckBox, videosCheckBox,
	    		audioCheckBox, documentsCheckBox, allFilesCheckBox);
	    
	    resultUrlFilterBox = new CustomFilterBox();
	    VBox.setMargin(resultUrlFilterBox, new Insets(0, 0, minorSpace, 0));

	    minFetchDepthField = new TextField();		    
		minFetchDepthField.setPrefColumnCount(3);
		maxFetchDepthField = new TextField();
		maxFetchDepthField.setPrefColumnCount(3);
		
	    HBox resultFilterCommonFiltersBox = new HBox(minorSpace + 5);
	    resultFilterCommonFiltersBox.setAlignment(Pos.CENTER_LEFT);
	    // The inherited file size button is the only child of this row.
	    resultFilterCommonFiltersBox.getChildren().addAll(fileSizeFilterButton);
	    
	    VBox resultOptionsPane = new VBox(spacing);
	    Node resultOptionsPaneHeaderNode = createSectionHeader("Result Options (files to get)", "This affects the type of links returned in result");
	    resultOptionsPane.getChildren().addAll(resultOptionsPaneHeaderNode, 
	    		resultFilterTypeBox, resultUrlFilterBox, resultFilterCommonFiltersBox);
	    
	    ////////////////////////////////////
        // crawlOptionsPane Layout
        ////////////////////////////////////    
		crawlLabel = new Label("Crawl");
		HBox.setMargin(crawlLabel, new Insets(0, minorSpace, 0, 0)); 
		
		currentFolderOnlyRadio = new RadioButton("Current folder only");
		subfoldersRadio = new RadioButton("Current folder and subfolders");	    

	    ToggleGroup group = new ToggleGroup();
	    currentFolderOnlyRadio.setToggleGroup(group);
	    subfoldersRadio.setToggleGroup(group);

	    // USE_PREF_SIZE as the minimum width stops these labels from being truncated when the row
	    // is squeezed.
	    crawlLabel.setMinWidth(Region.USE_PREF_SIZE);
	    currentFolderOnlyRadio.setMinWidth(Region.USE_PREF_SIZE);
		subfoldersRadio.setMinWidth(Region.USE_PREF_SIZE);
				
			
		skipQueryUrlsCheckBox = new CheckBox("Skip query URLs");
		
		// A fixed 5x5 empty box that acts as a small gap between the radio buttons and the
		// skip-query check box.
		HBox crawlFilterRadioButtonsHBox = new HBox();
		crawlFilterRadioButtonsHBox.setMinSize(5, 5);
		crawlFilterRadioButtonsHBox.setMaxSize(5, 5);
	    
	    HBox linksCrawlBox0 = new HBox(minorSpace); 
	    linksCrawlBox0.getChildren().addAll(crawlLabel, currentFolderOnlyRadio, 
	    		subfoldersRadio, crawlFilterRadioButtonsHBox, skipQueryUrlsCheckBox);
	    
	    crawlUrlFilterBox = new CustomFilterBox();
	    VBox.setMargin(crawlUrlFilterBox, new Insets(0, 0, minorSpace, 0));
	    
	    maxCrawlDepthLabel = new Label("Max crawl depth");
	    maxCrawlDepthField = new TextField();
	    maxCrawlDepthField.setMaxWidth(100);
	    
	    HBox linksCrawlBox1 = new HBox(minorSpace);
	    linksCrawlBox1.setAlignment(Pos.CENTER_LEFT);
	    // An empty box with a 15-pixel minimum width that separates the depth controls from the
	    // JavaScript check box.
	    HBox separator = new HBox();
	    separator.setMinWidth(15);
	    linksCrawlBox1.getChildren().addAll(maxCrawlDepthLabel, maxCrawlDepthField, extraButton,
	    		separator, javaScriptCheckBox); 
    
	    VBox crawlOptionsPane = new VBox(spacing);
	    Node crawlOptionsPaneHeaderNode = createSectionHeader("Crawl Options (folders to check)", "Decide what folders are crawled to obtain the links you want");
	    crawlOptionsPane.getChildren().addAll(crawlOptionsPaneHeaderNode, 
	    		linksCrawlBox0, crawlUrlFilterBox, linksCrawlBox1);
	    
	    int gridSpace = 20;
	    GridPane horizontalGrid = new GridPane();
        horizontalGrid.add(resultOptionsPane, 0, 0, 1, 1);
        horizontalGrid.add(crawlOptionsPane, 1, 0, 1, 1);
        horizontalGrid.setHgap(gridSpace);
        horizontalGrid.setVgap(gridSpace);
        
        // Two 50% columns make the result and crawl panes share the grid width equally.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        horizontalGrid.getColumnConstraints().add(col1);
        horizontalGrid.getColumnConstraints().add(col2);
        
        VBox rightButtonsVBox = new VBox(spacing);
        rightButtonsVBox.getChildren().addAll(saveCrawlButton, loadCrawlButton, 
        		exportCrawlButton, importCrawlButton);
        
        HBox horizontalGridAndButtonsHBox = new HBox(gridSpace);
        // Only the grid grows horizontally, so the column of save, load, export and import buttons
        // keeps its preferred width.
        HBox.setHgrow(horizontalGrid, Priority.ALWAYS);
        horizontalGridAndButtonsHBox.getChildren().addAll(horizontalGrid, rightButtonsVBox);
	    
		// The initial title reads "Hide" because a TitledPane starts expanded; the listener below
		// swaps the text on each expand or collapse.
		TitledPane optionsPane = new TitledPane("Hide Crawl Options", horizontalGridAndButtonsHBox);
		HBox.setHgrow(optionsPane, Priority.ALWAYS);
		VBox.setVgrow(optionsPane, Priority.ALWAYS);
		spacerBox.getChildren().add(optionsPane);		
		optionsPane.expandedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					optionsPane.setText("Hide Crawl Options");
				} else {
					optionsPane.setText("Show Crawl Options");
				}
			}
		});

		applyLinuxLayout();
	}
	
	public void applyLinuxLayout() {
		// CustomFilterBox.prefColumnCount is static, so the Linux value of 40 is shared by every
		// CustomFilterBox; the two filter boxes of this dialog were already constructed before
		// this call.
		String OS = System.getProperty("os.name");
		if (OS != null && OS.toLowerCase().contains("linux")) {
			spacerBox.setMinWidth(Region.USE_PREF_SIZE);
			CustomFilterBox.prefColumnCount = 40;
		}
	}
	
	@Override
	protected void bindActions() {
		super.bindActions();

		// Validates the address, asks for credentials, registers them with the app authenticator
		// under the URL's host, then sends one request to that address. lockApp runs afterwards on
		// success, on cancel and after either caught failure.
		extraButton.setOnAction(ae -> {
			String address = addressField.getText();
			String username;
			String site = null;
			try {
				// Throws InvalidInputException for a bad address; it is caught together with
				// MalformedURLException and reported as an invalid URL.
				validateUrl(addressField, addressLabel);
				site = new URL(address).getHost();

				passwordBox.setMessage("Enter username and password for the given site - " + site);
				// CredentialPair is used as a raw type here, so the username and password come
				// back as Object and are cast to String.
				CredentialPair credPair = new CredentialPair<>();
				passwordBox.showAndWaitFor(this, "User Login (For Open Directories Only)", credPair);

				// Credentials are registered only when the password box reports it was settled;
				// otherwise no credentials are added and no request is made.
				if (passwordBox.isSettled()) {
					username = (String) credPair.getUsername();
					String password = (String) credPair.getPassword();		

					TelneVoApp.getAuthenticator().addCredentials(site, username, password);

					// make an initial request to ensure that the server gets the authentication details
					UrlHostUtils.sendRequest(address, "text", null);
				}
			} catch (MalformedURLException | InvalidInputException e) {
				LOGGER.log(Level.SEVERE, "Malformed url", e);
				messageBox.showMessage("Invalid url", "The url - " + address + " appears to be invalid.");				

			} catch (IOException | InterruptedException e) {
				// Also covers an interrupted request; the message names the host, which is still
				// null if the failure came before it was read.
				LOGGER.log(Level.SEVERE, "Error connecting to site", e);
				messageBox.showMessage("Error connecting to site " + site, "Error connecting to site. Check that username and password given are correct. Error: " + e.getMessage());
			}			
			lockApp();
			
		});

		// Selecting "current folder only" forces the depth to 0 and disables the depth field and
		// label; deselecting it only re-enables them and leaves the text as it is.
		currentFolderOnlyRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				if (newValue == null) return;
				
				if (newValue) {
					maxCrawlDepthField.setText("0");
				}

				maxCrawlDepthField.setDisable(newValue);
				maxCrawlDepthLabel.setDisable(newValue);				
			}
		});	

		// Only a depth of exactly "0" is replaced with 100, so any other value the user typed
		// survives the switch to subfolders.
		subfoldersRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				if (newValue == null) return;
				
				if (newValue && "0".equals(maxCrawlDepthField.getText())) {
					maxCrawlDepthField.setText("100");
				}
			}
		});

		// Checking "All Files" clears and disables the four type boxes. Unchecking it re-enables
		// them but leaves them all unselected.
		allFilesCheckBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
			public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
				if (newValue == null) return;
				
				if (newValue) {
					// turn all file type filter off
					imagesCheckBox.setSelected(false);
					videosCheckBox.setSelected(false);
					audioCheckBox.setSelected(false);
					documentsCheckBox.setSelected(false);
				}

				// and disable the file type checkboxes
				imagesCheckBox.setDisable(newValue);
				videosCheckBox.setDisable(newValue);
				audioCheckBox.setDisable(newValue);
				documentsCheckBox.setDisable(newValue);
			}
		});

	}


	@Override
	protected void initTooltips() {
		super.initTooltips();
		
		extraButton.setTooltip(new Tooltip("Login for password protected ODs via Basic Authentication"));
				
		// Result filter tooltips
		fetchLabel.setTooltip(new Tooltip("Select the type of items you want to fetch or use Custom filter if not applicable"));
		imagesCheckBox.setTooltip(new Tooltip("Fetch image links"));
		videosCheckBox.setTooltip(new Tooltip("Fetch video links"));
		audioCheckBox.setTooltip(new Tooltip("Fetch audio files like mp3, etc."));
		documentsCheckBox.setTooltip(new Tooltip("Fetch documents like pdf, doc, etc."));
		allFilesCheckBox.setTooltip(new Tooltip("Fetch all files - no restriction."));
		// Long tooltips get a maximum width and wrapping so they show as a block instead of one
		// very wide line.
		Tooltip fastModeTooltip = new Tooltip("If selected, quick checks like the file extension will be used to determine the file type. Do not uncheck otherwise the search will be extremely slow because a connection will be made to every link to determine the file type.");
		fastModeTooltip.setMaxWidth(650);
		fastModeTooltip.setWrapText(true);
		fastModeCheckBox.setTooltip(fastModeTooltip);

		// Crawl filter tooltips
		crawlLabel.setTooltip(new Tooltip("Limit crawled links by domain"));
		currentFolderOnlyRadio.setTooltip(new Tooltip("Search only the current folder for links"));
		subfoldersRadio.setTooltip(new Tooltip("Search current folder including sub-folders and so on."));

		// The 0 case described here matches the currentFolderOnlyRadio listener, which writes 0
		// into the depth field.
		String tip = "How deep should the sub-folders be crawled. 0 means do not crawl sub-folders, 2 means crawl 2 sub-folders deep, etc.";
		Tooltip dd = new Tooltip(tip);
		dd.setMaxWidth(650);
		dd.setWrapText(true);
		maxCrawlDepthLabel.setTooltip(dd);
		
		Tooltip skipQueryTooltip = new Tooltip("Only unselect if your search is not yielding any results even after the JavaScript option has been enabled. If unselected, URLs with query (e.g. https://myod.com/folder/?q=videos2024) will be checked (ie. crawled) instead of being skipped (which is the default).");
		skipQueryTooltip.setMaxWidth(700);
		skipQueryTooltip.setWrapText(true);
		skipQueryUrlsCheckBox.setTooltip(skipQueryTooltip);
	}

	@Override
	protected void reset() {
		super.reset();
		
		TelneVoApp.setLfdConfig((CrawlStatusListener) null);
		
		setSaveName(null);
		setUrlPattern(null);
		// A null constraint means buildCrawlTask adds no FileSizeFilter.
		sizeConstraint = null;	
		
		imagesCheckBox.setSelected(false);
		videosCheckBox.setSelected(false);
		audioCheckBox.setSelected(false);
		documentsCheckBox.setSelected(false);
		allFilesCheckBox.setSelected(false);
		// Fast mode defaults to on, which makes buildCrawlTask turn off content-type checks in the
		// FileTypeFilter.
		fastModeCheckBox.setSelected(true);
	    resultUrlFilterBox.reset();
	    minFetchDepthField.setText(null); 	
	    maxFetchDepthField.setText(null);
	    
	    // Selecting the radio first lets its listener turn a "0" into 100; the explicit text below
	    // also covers the case where subfolders was already selected and no change event fires.
	    subfoldersRadio.setSelected(true);	    
		skipQueryUrlsCheckBox.setSelected(true);	    
		crawlUrlFilterBox.reset();
	    maxCrawlDepthField.setText("100");

		progressTracker.clearLinkCache();
	}

	/**
	 * Builds a row with a short separator (preferred width 30, minimum 10), the label, and a
	 * second separator that always grows, so the title sits near the left with a line filling the
	 * rest of the width.
	 */
	private Node createSectionHeader(String text, String tooltipText) {
		HBox hbox = new HBox(3);
		hbox.setAlignment(Pos.CENTER_LEFT);
		Label label = new Label(text);

		Separator sep1 = new Separator(Orientation.HORIZONTAL);
		sep1.setPrefWidth(30);
		sep1.setMinWidth(10);

		if (tooltipText != null) {
			label.setTooltip(new Tooltip(tooltipText));
		}
		
		Separator sep2 = new Separator(Orientation.HORIZONTAL);
		sep2.setMinWidth(10);
		HBox.setHgrow(sep2, Priority.ALWAYS);
		HBox.setHgrow(sep1, Priority.SOMETIMES);

		hbox.getChildren().addAll(sep1, label, sep2);

		return hbox;
	}

	@Override
	protected void saveCrawlConfig() {
		// The dialog is pre-filled with the last applied name and pattern and the current address.
		SaveConfigData data = new SaveConfigData();
		data.setName(getSaveName()); // make a suggestion
		data.setSourceUrl(addressField.getText());
		data.setUrlPattern(getUrlPattern());

		saveConfigBox.showAndWaitFor(this, "Save crawl setting.", data);
		if (saveConfigBox.isSettled()) {
			// The list returned by getItems2 is edited in place below; this method writes nothing
			// else.
			var items = getItems2();
			// Check that name does not already exist
			var itemswithSameName = items.stream()
					.filter(c -> data.getName().equals(c.getName())) 
					.collect(Collectors.toList());

			// Names are compared with equals, so they are case-sensitive. The overwrite goes ahead
			// only when askChoice returns RESULT_YES; any other answer leaves everything unchanged.
			if (!itemswithSameName.isEmpty()) {
				int result = getMessageBox().showConfirm("Duplicate name detected", "A crawl setting with the same name already exists. Do you want to overwrite?");
				if (result != MessageDialogBox.RESULT_YES)
					return;
			}

			// Validation runs only after the name prompt and the overwrite confirmation; invalid
			// settings leave the list unchanged and show a message.
			if (validateInput()) {
				CrawlerConfig conf = buildCrawlerConfig();
				conf.setName(data.getName());
				conf.setUrlPattern(data.getUrlPattern());
				// Every entry with the same name is removed before the new config is appended, so
				// a name appears once afterwards. loadConfig then makes the saved name the new
				// suggestion.
				items.removeAll(itemswithSameName);
				items.add(conf);
				loadConfig(conf);
			} else {				
				getMessageBox().showMessage("Save failed", "Failed to save crawler setting due to invalid settings made.");
			}
		}
	}

	@Override
	public List<CrawlerConfig> getItems2() {
		WFAppConfig appConfig = TelneVoApp.getAppConfig();	   
		UserDefinedConfig userConfig = appConfig.getUserDefinedConfig();
		if (userConfig == null) {
			userConfig = new UserDefinedConfig();
			appConfig.setUserDefinedConfig(userConfig);
		}
		List<CrawlerConfig> items = userConfig.getOpenDirectoryConfigs();
		if (items == null) {
			items = new ArrayList<>();
			userConfig.setOpenDirectoryConfigs(items);
		}
		return items;
	}

	/**
	 * Reads the widgets into a new config. The depth getters rewrite their text fields as a side
	 * effect. "All Files" has no flag of its own: it is stored as the four type flags all false,
	 * and buildCrawlTask then adds no type filter.
	 */
	private CrawlerConfig buildCrawlerConfig() {
		CrawlerConfig config = new CrawlerConfig();
		config.setImagesRequired(imagesCheckBox.isSelected());
		config.setVideosRequired(videosCheckBox.isSelected());
		config.setAudiosRequired(audioCheckBox.isSelected());
		config.setDocumentsRequired(documentsCheckBox.isSelected());
		config.setFastMode(fastModeCheckBox.isSelected());
		config.setResultUrlFilter(resultUrlFilterBox.buildFilter());

		config.setMinFetchDepthAllowed(getMinFetchDepthAllowed());
		config.setMaxFetchDepthAllowed(getMaxFetchDepthAllowed());
		config.setCrawlDomainFilterMode(getCrawlDomainFilterMode());
		config.setSkipQueryUrlsInOpenDirectoryMode(skipQueryUrlsCheckBox.isSelected());
		config.setCrawlUrlFilter(crawlUrlFilterBox.buildFilter());
		config.setMaxCrawlDepth(getMaxCrawlDepth());

		config.setFileSizeConstraint(getSizeConstraint());
		config.setJavaScriptRequired(javaScriptCheckBox.isSelected());

		return config;
	}

	/**
	 * A null config is replaced by a default CrawlerConfig. "All Files" is unchecked first so its
	 * listener re-enables the type boxes before they are set from the config.
	 */
	private void applyConfig(CrawlerConfig config) {
		if (config == null) {
			config = new CrawlerConfig();			
		}	
		setSaveName(config.getName());
		setUrlPattern(config.getUrlPattern());
		allFilesCheckBox.setSelected(false);
		
		imagesCheckBox.setSelected(config.isImagesRequired());
		videosCheckBox.setSelected(config.isVideosRequired());
		audioCheckBox.setSelected(config.isAudiosRequired());
		documentsCheckBox.setSelected(config.isDocumentsRequired());
		fastModeCheckBox.setSelected(config.isFastMode());
		resultUrlFilterBox.loadFilter(config.getResultUrlFilter());

		setMinFetchDepthAllowed(config.getMinFetchDepthAllowed());
		setMaxFetchDepthAllowed(config.getMaxFetchDepthAllowed());

		crawlUrlFilterBox.loadFilter(config.getCrawlUrlFilter());
		// A depth of 0 selects current-folder mode and anything else selects subfolders. The field
		// is then set explicitly because the radio listeners do not fire if that radio is already
		// selected. For example, depth 5 gives subfolders with "5", and depth 0 gives current
		// folder with a disabled "0".
		int crawlDepth = config.getMaxCrawlDepth();
		if (crawlDepth == 0) {
			currentFolderOnlyRadio.setSelected(true);
		} else {
			subfoldersRadio.setSelected(true);
		}
		skipQueryUrlsCheckBox.setSelected(config.isSkipQueryUrlsInOpenDirectoryMode());
		
		
		maxCrawlDepthField.setText(String.valueOf(crawlDepth));
		
		sizeConstraint = config.getFileSizeConstraint();
		javaScriptCheckBox.setSelected(config.isJavaScriptRequired());
	}
	
    public void loadConfig(CrawlerConfig config) {
    	applyConfig(config);
	}
    
    /**
     * Regex errors from either filter box are reported here. Fetch-depth errors are reported
     * inside validateFetchDepths, so that branch just returns false.
     */
    private boolean validateInput() {
		try {
			resultUrlFilterBox.validatePatterns();
			crawlUrlFilterBox.validatePatterns();
		} catch (Exception e) {
			getMessageBox().showMessage("Invalid input detected", "You have regular expressions turned on but a line contains an invalid one - " + e.getMessage());
			return false;
		}
    	
		try {
			validateFetchDepths();
		} catch (InvalidInputException e) {
			return false;
		}
		
		return true;    	
    }
    
	/**
	 * Blank fetch depths read as -1, and the crawl depth is at least 0 after getMaxCrawlDepth, so
	 * blank fields always pass. With max fetch 5 and max crawl 3, the max field is focused and an
	 * error is raised. The max check comes first, so only one problem is reported per call.
	 */
	private void validateFetchDepths() throws InvalidInputException {
		int min = getMinFetchDepthAllowed();
		int max = getMaxFetchDepthAllowed();
		int maxCrawl = getMaxCrawlDepth();
		
		if (max > maxCrawl) {
			maxFetchDepthField.selectAll();
			maxFetchDepthField.requestFocus();
			getMessageBox().showMessage("Fetch depth error", "The max fetch depth should not be greater than the max crawl depth. Leave it blank if you don't know how to use it.");
			throw new InvalidInputException();
		}
		if (min > maxCrawl) {
			minFetchDepthField.selectAll();
			minFetchDepthField.requestFocus();
			getMessageBox().showMessage("Fetch depth error", "The min fetch depth should not be greater than the max crawl depth. Leave it blank if you don't know how to use it.");
			throw new InvalidInputException();
		}		
	}

    
	@Override
	protected boolean canStartSearch() {
		return validateInput();		
	}
	
	@Override
	protected CrawlTask createLinkFetcher(String url) {		
		// Builds the task from the current widgets rather than from a saved config, with
		// progressTracker as the crawl session.
		return buildCrawlTask(buildCrawlerConfig(), url, progressTracker, TelneVoApp.getAppConfig());
	}
	
	private int getMinFetchDepthAllowed() {
		// Any negative result, whether from the parse default or typed by the user, empties the
		// field and is returned unchanged; setMinFetchDepthAllowed treats every negative value as
		// blank in the same way.
		int min = TextUtils.parseIntOrDefault(minFetchDepthField.getText(), -1);	
		if (min < 0) {
			minFetchDepthField.setText(null); // clear any invalid one
		}
		return min;
	}
	
	private int getMaxFetchDepthAllowed() {
		int max = TextUtils.parseIntOrDefault(maxFetchDepthField.getText(), -1);
		if (max < 0) {
			maxFetchDepthField.setText(null); // clear any invalid one
		}
		return max;
	}
	
	/**
	 * ALL_LINKS is returned only when neither radio button is selected.
	 */
	private String getCrawlDomainFilterMode() {
		if (currentFolderOnlyRadio.isSelected()) {
			return "SITE_LINKS_ONLY";
		} else if (subfoldersRadio.isSelected()) {
			return "EXTERNAL_LINKS_ONLY";
		}
		return "ALL_LINKS";
	}
	
	/**
	 * Unparsable text falls back to 100 through parseIntOrDefault, and a negative number is also
	 * replaced by 100 ("-2" becomes 100). The normalised value is written back to the field.
	 */
	private int getMaxCrawlDepth() {
		int def = 100;
		int depth = TextUtils.parseIntOrDefault(maxCrawlDepthField.getText(), def);
		if (depth < 0) {
			depth = def;
		}
		maxCrawlDepthField.setText(String.valueOf(depth));
		return depth;
	}
	
	/**
	 * Uses only its arguments and none of the dialog's widgets; the crawl filters decide which
	 * URLs are followed and the result filters decide which links are returned.
	 */
	public static CrawlTask buildCrawlTask(CrawlerConfig config, String url, CrawlSession session, WFAppConfig appConfig) {
		// crawl filters
		List urlFilters = new ArrayList<>(); // url filter list e.g url must start with given string
		List resultFilters = new ArrayList<>(); // filter type, image, video, document, etc
		
		// The pattern matches URLs ending in "/" or containing "?" followed by at least one
		// character.
		resultFilters.add(new RegexUrlFilter("(/|\\?.+)$", true));
		// Restricts crawling to URLs that start with the given start URL.
		urlFilters.add(new UrlPrefixFilter(url, false, true));
		
		if (config.isSkipQueryUrlsInOpenDirectoryMode()) {
			// "[^/]$" matches URLs whose last character is not "/", such as ".../song.mp3". The
			// other pattern matches a "/" followed by "?" or the end, such as ".../dir/" or
			// ".../dir/?x=1".
			urlFilters.add(new RegexUrlFilter("[^/]$", true));
		} else {
			urlFilters.add(new RegexUrlFilter("/(\\?|$)", false));
		}

		// result filter
		CustomUrlFilter filter = config.getResultUrlFilter();
		if (filter != null) {
			addUrlFilter(filter, resultFilters);
		}

		// crawl filter
		CustomUrlFilter crawlFilter = config.getCrawlUrlFilter();
		if (crawlFilter != null) {
			addUrlFilter(crawlFilter, urlFilters);
		}

		// A type filter is added only when at least one type is requested. Fast mode switches off
		// content-type checking, so the file type is judged without connecting to each link.
		if (config.isImagesRequired() || config.isVideosRequired() || config.isAudiosRequired() || config.isDocumentsRequired()) {
			FileTypeFilter fileFilter = new FileTypeFilter();
			fileFilter.setCheckContentType(!config.isFastMode());

			if (config.isImagesRequired()) {
				fileFilter.setImages(true);
			}
			if (config.isVideosRequired()) {
				fileFilter.setVideos(true);
			}
			if (config.isAudiosRequired()) {
				fileFilter.setAudio(true);
			}
			if (config.isDocumentsRequired()) {
				fileFilter.setDocuments(true);
			} 
			resultFilters.add(fileFilter);
		}
		
		SizeConstraint constraint = config.getFileSizeConstraint();
		// The session is passed to the size filter, and the filter is added only when the
		// constraint actually sets a limit.
		if (constraint != null && constraint.hasConstraintSet()) {
			resultFilters.add(new FileSizeFilter(constraint, session));
		}

		DefaultCrawlTask task = new DefaultCrawlTask();
		task.getCrawlFilters().addAll(urlFilters);
		task.getResultFilters().addAll(resultFilters);
		// Depths are taken from the config as stored; -1 fetch depths pass through unchanged as
		// "not set".
		task.setMaxCrawlDepth(config.getMaxCrawlDepth());
		task.setFetchDepths(config.getMinFetchDepthAllowed(), config.getMaxFetchDepthAllowed());		
		task.setInterCrawlDelay(appConfig.getInterCrawlDelay() * 1000); // convert from seconds to miliseconds
		task.setMaxConcurrentCrawls(appConfig.getMaxNumConcurrentCrawls());
		task.setJavaScriptRequired(config.isJavaScriptRequired());
		
		return task;
	}
	
	/**
	 * The field is cleared first so a negative value such as -1 leaves it blank, which reads back
	 * as -1 through getMinFetchDepthAllowed.
	 */
	private void setMinFetchDepthAllowed(int min) {
		minFetchDepthField.setText(null);
		if (min >= 0) {
			minFetchDepthField.setText(String.valueOf(min));
		}
	}
	
	/**
	 * Same round trip as the min field: negative values leave the field blank.
	 */
	private void setMaxFetchDepthAllowed(int max) {
		maxFetchDepthField.setText(null);
		if (max >= 0) {
			maxFetchDepthField.setText(String.valueOf(max));
		}
	}
	
	private String getUrlPattern() {
		return urlPattern;
	}

	private void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}
	
	private String getSaveName() {
		return saveName;
	}
	
	private void setSaveName(String s) {
		saveName = s;
	}
	
	@Override
	public String getType() {
		return "OpenDirectoryExport";
	}

	@Override
	public String getFileExtension() {
		return ".wfxo";
	}

	@Override
	public String getFilterDescription() {
		return "TelneVo export file";
	}

	@Override
	public ConfigExport<CrawlerConfig> newExport() {		
		return new CrawlerConfigExport();
	}

	@Override
	public void applyItem(Object data) {
		// Any data that is not a CrawlerConfig fails the cast. A null goes through applyConfig,
		// which loads the defaults of a new CrawlerConfig.
		loadConfig((CrawlerConfig) data);
	}
}

/*
 * Lets the user set up a whole-site crawl and turns those settings into a link-fetching task.
 * applyItem fills the controls from a CrawlerConfig and keeps that object in loaded.
 * buildCrawlerConfig reads the controls back and copies the values that have no control of their
 * own (fetch depths, extensive page scans) from loaded, so they survive a load and save round
 * trip. When a search starts, createLinkFetcher builds a fresh config and hands it to the static
 * buildCrawlTask, which splits the options into crawl filters (pages to follow) and result filters
 * (links to return) and adds the app-wide delay and concurrency limits. Named settings are stored
 * in the user-defined part of the app config, and that list is created on first use.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.config.CrawlerConfig;
import org.telnevo.app.config.CrawlerConfigExport;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.FileSizeFilter;
import org.telnevo.app.objects.FileTypeFilter;
import org.telnevo.app.ui.misc.CustomFilterBox;
import org.telnevo.app.utils.CrawlSession;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.RegexUrlFilter;
import org.telnevo.lib.linkfetcher.task.CrawlTask;
import org.telnevo.lib.linkfetcher.task.DefaultCrawlTask;

/**
 * Crawls a whole website from the given address and lists the files found within the chosen scope,
 * like the open directory box but following the site's pages.
 */
public class BatchAddForCrawlerBox extends BatchAddForCrawlerBoxBase<CrawlerConfig> {

    /**
     * Name-and-pattern dialog handed to saveNamedSetting; it is created in initLayout.
     */
    private SaveConfigBox saveConfigBox;

    /**
     * When any of the four type boxes is ticked, buildCrawlTask adds a FileTypeFilter to the
     * result filters.
     */
    private CheckBox imagesCheckBox;
    private CheckBox videosCheckBox;
    private CheckBox audioCheckBox;
    private CheckBox documentsCheckBox;
    /**
     * When ticked, the file type filter skips its content-type check.
     */
    private CheckBox fastModeCheckBox;
    /**
     * Scope of the links returned; applyItem shows ALL_LINKS when the loaded mode is null.
     */
    private ComboBox<String> resultDomainCombo;
    private CustomFilterBox resultUrlFilterBox;

    /**
     * Scope of the pages followed; applyItem shows SITE_LINKS_ONLY when the loaded mode is null.
     */
    private ComboBox<String> crawlDomainCombo;
    private CheckBox skipIrrelevantCheckBox;
    /**
     * Free text. buildCrawlerConfig uses the loaded depth when the text does not parse or is
     * negative.
     */
    private TextField maxCrawlDepthField;
    private CustomFilterBox crawlUrlFilterBox;

    /** Values with no field of their own, kept from the loaded setting. */
    private CrawlerConfig loaded = new CrawlerConfig();

    @Override
    protected boolean isTargetFixed() {
        return true;
    }

    @Override
    protected void initLayout() {
        // Runs the base layout first, then appends this box's options pane to spacerBox at the end
        // of the method.
        super.initLayout();
        saveConfigBox = new SaveConfigBox();
        infoLabel.setText("Enter the address of the website to crawl, enter save folder, set crawl options and then click 'Search'.");

        imagesCheckBox = new CheckBox("Images");
        videosCheckBox = new CheckBox("Videos");
        audioCheckBox = new CheckBox("Audio");
        documentsCheckBox = new CheckBox("Documents");
        fastModeCheckBox = new CheckBox("Fast mode");
        resultDomainCombo = new ComboBox<>();
        // ALL_LINKS is listed first, matching this combo's fallback value in applyItem.
        resultDomainCombo.getItems().addAll(CrawlerConfig.ALL_LINKS, CrawlerConfig.SITE_LINKS_ONLY, CrawlerConfig.EXTERNAL_LINKS_ONLY);
        HBox typesRow = new HBox(5, new Label("Fetch"), imagesCheckBox, videosCheckBox, audioCheckBox,
                documentsCheckBox, fastModeCheckBox);
        HBox resultScopeRow = new HBox(5, new Label("Links from"), resultDomainCombo, fileSizeFilterButton);
        resultScopeRow.setAlignment(Pos.CENTER_LEFT);
        resultUrlFilterBox = new CustomFilterBox();
        VBox resultPane = new VBox(8, new Label("Result Options (files to get)"), typesRow, resultScopeRow, resultUrlFilterBox);

        crawlDomainCombo = new ComboBox<>();
        // SITE_LINKS_ONLY is listed first, matching this combo's fallback value in applyItem.
        crawlDomainCombo.getItems().addAll(CrawlerConfig.SITE_LINKS_ONLY, CrawlerConfig.EXTERNAL_LINKS_ONLY, CrawlerConfig.ALL_LINKS);
        HBox crawlScopeRow = new HBox(5, new Label("Follow links"), crawlDomainCombo);
        crawlScopeRow.setAlignment(Pos.CENTER_LEFT);
        skipIrrelevantCheckBox = new CheckBox("Skip login, register, about and contact pages");
        maxCrawlDepthField = new TextField();
        maxCrawlDepthField.setPrefColumnCount(4);
        HBox depthRow = new HBox(5, new Label("Max crawl depth"), maxCrawlDepthField, extraButton, javaScriptCheckBox);
        depthRow.setAlignment(Pos.CENTER_LEFT);
        crawlUrlFilterBox = new CustomFilterBox();
        VBox crawlPane = new VBox(8, new Label("Crawl Options (pages to follow)"), crawlScopeRow,
                skipIrrelevantCheckBox, depthRow, crawlUrlFilterBox);

        // Save, load, export and import of named settings sit in their own column to the right of
        // the two option panes.
        VBox buttons = new VBox(8, saveCrawlButton, loadCrawlButton, exportCrawlButton, importCrawlButton);
        HBox optionsBox = new HBox(20, resultPane, crawlPane, buttons);
        // Only the two option panes take extra width; the button column keeps its preferred size.
        HBox.setHgrow(resultPane, Priority.ALWAYS);
        HBox.setHgrow(crawlPane, Priority.ALWAYS);
        TitledPane optionsPane = new TitledPane("Crawl Options", optionsBox);
        HBox.setHgrow(optionsPane, Priority.ALWAYS);
        spacerBox.getChildren().add(optionsPane);
    }

    @Override
    protected void reset() {
        // After the base reset, applyItem(null) restores the defaults of a new CrawlerConfig.
        // Clearing the tracker's link cache drops what an earlier search left behind.
        super.reset();
        applyItem(null);
        progressTracker.clearLinkCache();
    }

    @Override
    protected boolean canStartSearch() {
        // A search starts only if both filter boxes hold valid patterns.
        return validateInput();
    }

    private boolean validateInput() {
        // The result box is checked first, so its error is the one shown when both boxes are
        // invalid. Any exception counts as invalid input.
        try {
            resultUrlFilterBox.validatePatterns();
            crawlUrlFilterBox.validatePatterns();
            return true;
        } catch (Exception e) {
            getMessageBox().showMessage("Invalid input detected", "You have regular expressions turned on but a line contains an invalid one - " + e.getMessage());
            return false;
        }
    }

    /**
     * Builds a new object on every call, so a running task never sees later edits to the form.
     */
    private CrawlerConfig buildCrawlerConfig() {
        CrawlerConfig config = new CrawlerConfig();
        config.setImagesRequired(imagesCheckBox.isSelected());
        config.setVideosRequired(videosCheckBox.isSelected());
        config.setAudiosRequired(audioCheckBox.isSelected());
        config.setDocumentsRequired(documentsCheckBox.isSelected());
        config.setFastMode(fastModeCheckBox.isSelected());
        config.setResultDomainFilterMode(resultDomainCombo.getValue());
        config.setResultUrlFilter(resultUrlFilterBox.buildFilter());
        config.setCrawlDomainFilterMode(crawlDomainCombo.getValue());
        config.setSkipIrrelevantLinks(skipIrrelevantCheckBox.isSelected());
        config.setCrawlUrlFilter(crawlUrlFilterBox.buildFilter());
        // Examples: "3" gives 3; "abc" is handed the loaded depth as the default; "-2" parses to
        // -2, and the next line then replaces it with the loaded depth.
        int depth = TextUtils.parseIntOrDefault(maxCrawlDepthField.getText(), loaded.getMaxCrawlDepth());
        config.setMaxCrawlDepth(depth < 0 ? loaded.getMaxCrawlDepth() : depth);
        config.setMinFetchDepthAllowed(loaded.getMinFetchDepthAllowed());
        config.setMaxFetchDepthAllowed(loaded.getMaxFetchDepthAllowed());
        config.setExtensivePageScans(loaded.isExtensivePageScans());
        // The size constraint comes from the base class's size filter state.
        config.setFileSizeConstraint(getSizeConstraint());
        config.setJavaScriptRequired(javaScriptCheckBox.isSelected());
        return config;
    }

    /**
     * A null setting applies the defaults of a new CrawlerConfig.
     */
    @Override
    public void applyItem(CrawlerConfig config) {
        // Keeps the given object itself, not a copy. Later builds read its fetch depths and
        // extensive-scan flag from here.
        loaded = config == null ? new CrawlerConfig() : config;
        imagesCheckBox.setSelected(loaded.isImagesRequired());
        videosCheckBox.setSelected(loaded.isVideosRequired());
        audioCheckBox.setSelected(loaded.isAudiosRequired());
        documentsCheckBox.setSelected(loaded.isDocumentsRequired());
        fastModeCheckBox.setSelected(loaded.isFastMode());
        resultDomainCombo.setValue(loaded.getResultDomainFilterMode() == null ? CrawlerConfig.ALL_LINKS : loaded.getResultDomainFilterMode());
        resultUrlFilterBox.loadFilter(loaded.getResultUrlFilter());
        crawlDomainCombo.setValue(loaded.getCrawlDomainFilterMode() == null ? CrawlerConfig.SITE_LINKS_ONLY : loaded.getCrawlDomainFilterMode());
        skipIrrelevantCheckBox.setSelected(loaded.isSkipIrrelevantLinks());
        crawlUrlFilterBox.loadFilter(loaded.getCrawlUrlFilter());
        // Written back as text, so buildCrawlerConfig parses the same value again unless the user
        // edits it.
        maxCrawlDepthField.setText(String.valueOf(loaded.getMaxCrawlDepth()));
        // Sets the base's size constraint directly; it may be null, and buildCrawlTask treats null
        // as no size filter.
        sizeConstraint = loaded.getFileSizeConstraint();
        javaScriptCheckBox.setSelected(loaded.isJavaScriptRequired());
    }

    @Override
    protected void saveCrawlConfig() {
        // The dialog is prefilled with the loaded setting's name and pattern and the current
        // address, so re-saving a loaded setting suggests its own name.
        SaveConfigData data = new SaveConfigData();
        data.setName(loaded.getName());
        data.setSourceUrl(addressField.getText());
        data.setUrlPattern(loaded.getUrlPattern());

        // The builder returns null when a regex line is invalid. Otherwise it builds the config
        // from the form and adds the name and pattern entered in the dialog.
        CrawlerConfig conf = saveNamedSetting(saveConfigBox, "crawl", data, CrawlerConfig::getName, d -> {
            if (!validateInput()) {
                return null;
            }
            CrawlerConfig c = buildCrawlerConfig();
            c.setName(d.getName());
            c.setUrlPattern(d.getUrlPattern());
            return c;
        });
        // A saved setting is applied back, so loaded then carries the new name and URL pattern for
        // the next save.
        if (conf != null) {
            applyItem(conf);
        }
    }

    /**
     * Never returns null: a missing list is created in the app config, so changes to it are kept.
     */
    @Override
    public List<CrawlerConfig> getItems2() {
        // Creates and attaches any missing level, so callers can add to the returned list and have
        // the change kept in the app config.
        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        UserDefinedConfig userConfig = appConfig.getUserDefinedConfig();
        if (userConfig == null) {
            userConfig = new UserDefinedConfig();
            appConfig.setUserDefinedConfig(userConfig);
        }
        List<CrawlerConfig> items = userConfig.getCrawlerConfigs();
        if (items == null) {
            items = new ArrayList<>();
            userConfig.setCrawlerConfigs(items);
        }
        return items;
    }

    @Override
    protected CrawlTask createLinkFetcher(String url) {
        // The box's progressTracker serves as the session that the file size filter is given.
        return buildCrawlTask(buildCrawlerConfig(), url, progressTracker, TelneVoApp.getAppConfig());
    }

    /**
     * Crawl filters decide which pages are followed, result filters which links are returned.
     */
    public static CrawlTask buildCrawlTask(CrawlerConfig config, String url, CrawlSession session, WFAppConfig appConfig) {
        // Static, so a task can be built from any CrawlerConfig without a box. Each list is built
        // in order: domain scope, then skip pattern, then custom URL filter, with type and size
        // filters added only on the result side.
        List<LinkFilter> crawlFilters = new ArrayList<>();
        List<LinkFilter> resultFilters = new ArrayList<>();

        addLinkFilter(config.getCrawlDomainFilterMode(), url, crawlFilters);
        if (config.isSkipIrrelevantLinks()) {
            // Added only when the skip option is on; the pattern is the shared
            // excludedPagePattern.
            crawlFilters.add(new RegexUrlFilter(excludedPagePattern, true));
        }
        if (config.getCrawlUrlFilter() != null) {
            addUrlFilter(config.getCrawlUrlFilter(), crawlFilters);
        }

        addLinkFilter(config.getResultDomainFilterMode(), url, resultFilters);
        if (config.getResultUrlFilter() != null) {
            addUrlFilter(config.getResultUrlFilter(), resultFilters);
        }
        // With no type ticked, no type filter is added, so results are not narrowed by file type.
        if (config.isImagesRequired() || config.isVideosRequired() || config.isAudiosRequired() || config.isDocumentsRequired()) {
            FileTypeFilter fileFilter = new FileTypeFilter();
            // Fast mode turns the content-type check off; otherwise it stays on.
            fileFilter.setCheckContentType(!config.isFastMode());
            fileFilter.setImages(config.isImagesRequired());
            fileFilter.setVideos(config.isVideosRequired());
            fileFilter.setAudio(config.isAudiosRequired());
            fileFilter.setDocuments(config.isDocumentsRequired());
            resultFilters.add(fileFilter);
        }
        SizeConstraint constraint = config.getFileSizeConstraint();
        // A size filter is added only for a non-null constraint that reports a limit as set.
        if (constraint != null && constraint.hasConstraintSet()) {
            resultFilters.add(new FileSizeFilter(constraint, session));
        }

        DefaultCrawlTask task = new DefaultCrawlTask();
        // The filters are copied into the task's own lists rather than replacing them.
        task.getCrawlFilters().addAll(crawlFilters);
        task.getResultFilters().addAll(resultFilters);
        task.setMaxCrawlDepth(config.getMaxCrawlDepth());
        task.setFetchDepths(config.getMinFetchDepthAllowed(), config.getMaxFetchDepthAllowed());
        // The app setting is scaled by 1000 before it reaches the task; for example, 2 becomes
        // 2000.
        task.setInterCrawlDelay(appConfig.getInterCrawlDelay() * 1000);
        task.setMaxConcurrentCrawls(appConfig.getMaxNumConcurrentCrawls());
        task.setJavaScriptRequired(config.isJavaScriptRequired());
        return task;
    }

    @Override
    public String getType() {
        // Type tag, file extension and description used for exported crawler settings.
        return "CrawlerExport";
    }

    @Override
    public String getFileExtension() {
        return ".wfxc";
    }

    @Override
    public String getFilterDescription() {
        return "TelneVo export file";
    }

    @Override
    public ConfigExport<CrawlerConfig> newExport() {
        return new CrawlerConfigExport();
    }
}

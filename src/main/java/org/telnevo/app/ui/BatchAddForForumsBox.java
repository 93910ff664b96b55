/*
 * Collects links from the pages of a forum thread. The options come from three places. The form
 * controls give types, filters and flags. An AdvancedForumCrawlerSetting holds the next-page
 * selector, the regex and the external-host filter, edited through ForumCrawlerAdvancedBox. The
 * loaded config supplies the values that have no control. applyItem spreads a ForumCrawlerConfig
 * over these places, and buildForumConfig gathers them again. A search runs a ForumCrawlTask: it
 * first lists the thread's pages, then runs a single-page DefaultCrawlTask for each one and merges
 * the links. While running, the task reads the owner's JavaScript checkbox and progressTracker.
 */
package org.telnevo.app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.config.CustomUrlFilter;
import org.telnevo.app.config.ForumCrawlerConfig;
import org.telnevo.app.config.ForumCrawlerConfigExport;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.FileSizeFilter;
import org.telnevo.app.objects.FileTypeFilter;
import org.telnevo.app.ui.misc.CustomFilterBox;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.LinkFilter;
import org.telnevo.lib.linkfetcher.LinkFindListener;
import org.telnevo.lib.linkfetcher.RegexUrlFilter;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.forum.ForumPageCrawler;
import org.telnevo.lib.linkfetcher.task.CrawlTask;
import org.telnevo.lib.linkfetcher.task.DefaultCrawlTask;

/**
 * Collects the media and attachment links of a forum thread: the thread's pages are found through
 * the next-pages CSS selector or regex, and each page's links are filtered by type, size and
 * custom filter.
 */
public class BatchAddForForumsBox extends BatchAddForCrawlerBoxBase<ForumCrawlerConfig> {

    /**
     * The setting edited by ForumCrawlerAdvancedBox.
     */
    public static class AdvancedForumCrawlerSetting {
        /**
         * Copied into the config's nextPagesCssSelector. When set, ForumCrawlTask passes it to the
         * page crawler as its only selector.
         */
        private String nextPagesCssSelector;
        /**
         * When non-null, ForumCrawlTask switches the page crawler to regex mode and adds this
         * pattern as a URL filter.
         */
        private String nextPagesRegexFilter;
        /**
         * Stored in the config as its embedded external hosts filter.
         */
        private CustomUrlFilter externalCrawlFilter;

        public String getNextPagesCssSelector() {
            return nextPagesCssSelector;
        }

        public void setNextPagesCssSelector(String nextPagesCssSelector) {
            this.nextPagesCssSelector = nextPagesCssSelector;
        }

        public String getNextPagesRegexFilter() {
            return nextPagesRegexFilter;
        }

        public void setNextPagesRegexFilter(String nextPagesRegexFilter) {
            this.nextPagesRegexFilter = nextPagesRegexFilter;
        }

        public CustomUrlFilter getExternalCrawlFilter() {
            return externalCrawlFilter;
        }

        public void setExternalCrawlFilter(CustomUrlFilter externalCrawlFilter) {
            this.externalCrawlFilter = externalCrawlFilter;
        }
    }

    private SaveConfigBox saveConfigBox;
    /**
     * Dialog that edits the advanced object; it is opened by the "Next pages..." button.
     */
    private ForumCrawlerAdvancedBox advancedBox;

    private CheckBox imagesCheckBox;
    private CheckBox videosCheckBox;
    private CheckBox audioCheckBox;
    private CheckBox documentsCheckBox;
    private CheckBox fastModeCheckBox;
    /**
     * When ticked, ForumCrawlTask skips page discovery and scans only the given address.
     */
    private CheckBox currentPageOnlyCheckBox;
    /**
     * Unlike the site crawler, this adds the skip pattern to the result filters, since no pages
     * are followed here.
     */
    private CheckBox skipIrrelevantCheckBox;
    private CustomFilterBox resultUrlFilterBox;
    private Button advancedButton;

    /** Values with no field of their own, kept from the loaded setting. */
    private ForumCrawlerConfig loaded = new ForumCrawlerConfig();
    /**
     * Replaced with a new object on every applyItem. buildForumConfig reads its current values.
     */
    private AdvancedForumCrawlerSetting advanced = new AdvancedForumCrawlerSetting();

    @Override
    protected boolean isTargetFixed() {
        return true;
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        saveConfigBox = new SaveConfigBox();
        advancedBox = new ForumCrawlerAdvancedBox();
        infoLabel.setText("Enter the address of the forum thread, enter save folder, choose the files to get and then click 'Search'.");

        imagesCheckBox = new CheckBox("Images");
        videosCheckBox = new CheckBox("Videos");
        audioCheckBox = new CheckBox("Audio");
        documentsCheckBox = new CheckBox("Documents");
        fastModeCheckBox = new CheckBox("Fast mode");
        HBox typesRow = new HBox(5, new Label("Fetch"), imagesCheckBox, videosCheckBox, audioCheckBox,
                documentsCheckBox, fastModeCheckBox);
        resultUrlFilterBox = new CustomFilterBox();

        currentPageOnlyCheckBox = new CheckBox("Scan only the current page");
        skipIrrelevantCheckBox = new CheckBox("Skip login, register, about and contact links");
        advancedButton = new Button("Next pages...");
        // Opens the next-pages dialog for the current address.
        advancedButton.setOnAction(e -> editAdvancedSetting());
        // Holds the next-pages, size filter and extra buttons, plus the JavaScript checkbox.
        HBox threadRow = new HBox(8, advancedButton, fileSizeFilterButton, extraButton, javaScriptCheckBox);
        threadRow.setAlignment(Pos.CENTER_LEFT);

        VBox optionsPane = new VBox(8, typesRow, currentPageOnlyCheckBox, skipIrrelevantCheckBox, threadRow, resultUrlFilterBox);
        VBox buttons = new VBox(8, saveCrawlButton, loadCrawlButton, exportCrawlButton, importCrawlButton);
        HBox optionsBox = new HBox(20, optionsPane, buttons);
        HBox.setHgrow(optionsPane, Priority.ALWAYS);
        TitledPane titledPane = new TitledPane("Thread Options", optionsBox);
        HBox.setHgrow(titledPane, Priority.ALWAYS);
        spacerBox.getChildren().add(titledPane);
    }

    private void editAdvancedSetting() {
        // Passes the address, the skip pattern (only when skipping is on, otherwise null), whether
        // a regex is already set, and the current-page-only flag.
        advancedBox.configure(addressField.getText(), skipIrrelevantCheckBox.isSelected() ? excludedPagePattern : null,
                advanced.getNextPagesRegexFilter() != null, currentPageOnlyCheckBox.isSelected());
        // Passes the same advanced object that buildForumConfig reads, so anything the dialog
        // stores in it is used at the next build or save.
        advancedBox.showAndWaitFor(this, "Next pages of the thread", advanced);
    }

    @Override
    protected void reset() {
        // Same order as the site crawler: base reset, defaults of a new ForumCrawlerConfig, then
        // the cached links are dropped.
        super.reset();
        applyItem(null);
        progressTracker.clearLinkCache();
    }

    @Override
    protected boolean canStartSearch() {
        return validateInput();
    }

    /**
     * Only the result filter box has patterns to check here. Any exception is reported to the user
     * and blocks the action.
     */
    private boolean validateInput() {
        try {
            resultUrlFilterBox.validatePatterns();
            return true;
        } catch (Exception e) {
            getMessageBox().showMessage("Invalid input detected", "You have regular expressions turned on but a line contains an invalid one - " + e.getMessage());
            return false;
        }
    }

    /**
     * JavaScript is not stored in this config; ForumCrawlTask reads the owner's checkbox at fetch
     * time instead.
     */
    private ForumCrawlerConfig buildForumConfig() {
        ForumCrawlerConfig config = new ForumCrawlerConfig();
        config.setImagesRequired(imagesCheckBox.isSelected());
        config.setVideosRequired(videosCheckBox.isSelected());
        config.setAudiosRequired(audioCheckBox.isSelected());
        config.setDocumentsRequired(documentsCheckBox.isSelected());
        config.setFastMode(fastModeCheckBox.isSelected());
        config.setScanOnlyCurrentPage(currentPageOnlyCheckBox.isSelected());
        config.setSkipIrrelevantLinks(skipIrrelevantCheckBox.isSelected());
        config.setResultUrlFilter(resultUrlFilterBox.buildFilter());
        config.setNextPagesCssSelector(advanced.getNextPagesCssSelector());
        config.setNextPagesRegexFilter(advanced.getNextPagesRegexFilter());
        config.setEmbeddedExternalHostsFilter(advanced.getExternalCrawlFilter());
        // Domain mode, thumbnail skipping, extensive scans and known-host pulling have no control,
        // so they come from loaded.
        config.setResultDomainFilterMode(loaded.getResultDomainFilterMode());
        config.setSkipThumbnailImages(loaded.isSkipThumbnailImages());
        config.setExtensivePageScans(loaded.isExtensivePageScans());
        config.setPullFromKnownExternalHosts(loaded.isPullFromKnownExternalHosts());
        config.setFileSizeConstraint(getSizeConstraint());
        return config;
    }

    /**
     * A null setting applies the defaults of a new ForumCrawlerConfig.
     */
    @Override
    public void applyItem(ForumCrawlerConfig config) {
        // Keeps the given object itself, not a copy.
        loaded = config == null ? new ForumCrawlerConfig() : config;
        imagesCheckBox.setSelected(loaded.isImagesRequired());
        videosCheckBox.setSelected(loaded.isVideosRequired());
        audioCheckBox.setSelected(loaded.isAudiosRequired());
        documentsCheckBox.setSelected(loaded.isDocumentsRequired());
        fastModeCheckBox.setSelected(loaded.isFastMode());
        currentPageOnlyCheckBox.setSelected(loaded.isScanOnlyCurrentPage());
        skipIrrelevantCheckBox.setSelected(loaded.isSkipIrrelevantLinks());
        resultUrlFilterBox.loadFilter(loaded.getResultUrlFilter());
        // A fresh advanced object, so values left from the previously loaded setting do not carry
        // over.
        advanced = new AdvancedForumCrawlerSetting();
        advanced.setNextPagesCssSelector(loaded.getNextPagesCssSelector());
        advanced.setNextPagesRegexFilter(loaded.getNextPagesRegexFilter());
        advanced.setExternalCrawlFilter(loaded.getEmbeddedExternalHostsFilter());
        // May be null; buildResultFilters then adds no size filter.
        sizeConstraint = loaded.getFileSizeConstraint();
    }

    @Override
    protected void saveCrawlConfig() {
        // The dialog is prefilled from the loaded setting and the current address, as in the site
        // crawler.
        SaveConfigData data = new SaveConfigData();
        data.setName(loaded.getName());
        data.setSourceUrl(addressField.getText());
        data.setUrlPattern(loaded.getUrlPattern());

        // The builder returns null when a regex line is invalid. Otherwise it names a freshly
        // built config with the dialog's name and URL pattern.
        ForumCrawlerConfig conf = saveNamedSetting(saveConfigBox, "forum", data, ForumCrawlerConfig::getName, d -> {
            if (!validateInput()) {
                return null;
            }
            ForumCrawlerConfig c = buildForumConfig();
            c.setName(d.getName());
            c.setUrlPattern(d.getUrlPattern());
            return c;
        });
        // A saved setting is applied back, so loaded holds its name and pattern for the next save.
        if (conf != null) {
            applyItem(conf);
        }
    }

    /**
     * Never returns null: a missing list is created in the app config, so changes to it are kept.
     */
    @Override
    public List<ForumCrawlerConfig> getItems2() {
        // Creates and attaches any missing level, so the returned list is the stored one and
        // additions to it are kept.
        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        UserDefinedConfig userConfig = appConfig.getUserDefinedConfig();
        if (userConfig == null) {
            userConfig = new UserDefinedConfig();
            appConfig.setUserDefinedConfig(userConfig);
        }
        List<ForumCrawlerConfig> items = userConfig.getForumCrawlerConfigs();
        if (items == null) {
            items = new ArrayList<>();
            userConfig.setForumCrawlerConfigs(items);
        }
        return items;
    }

    @Override
    protected CrawlTask createLinkFetcher(String url) {
        // The config is captured when the search starts. The owner is passed for its JavaScript
        // checkbox and progress tracker.
        return new ForumCrawlTask(buildForumConfig(), this);
    }

    /**
     * Finds the thread's pages (unless only the current page is scanned), then takes the links of
     * each page that pass the result filters.
     */
    private static class ForumCrawlTask implements CrawlTask {

        private final ForumCrawlerConfig config;
        private final BatchAddForForumsBox owner;
        /**
         * Set through setLinkFindListener and handed to each per-page task; it stays null if never
         * set.
         */
        private LinkFindListener listener;

        private ForumCrawlTask(ForumCrawlerConfig config, BatchAddForForumsBox owner) {
            this.config = config;
            this.owner = owner;
        }

        @Override
        public void setLinkFindListener(LinkFindListener listener) {
            this.listener = listener;
        }

        @Override
        public Collection<WebLink> fetchLinks(String url, CrawlState state) {
            // Insertion order keeps the start page first. The set drops page URLs that discovery
            // returns more than once, including the start page.
            Set<String> pages = new LinkedHashSet<>();
            pages.add(url);
            if (!config.isScanOnlyCurrentPage()) {
                ForumPageCrawler crawler = new ForumPageCrawler();
                crawler.setUseRegex(config.getNextPagesRegexFilter() != null);
                if (config.getNextPagesRegexFilter() != null) {
                    // Unlike the skip pattern, the regex here is passed with false as its second
                    // argument.
                    crawler.getUrlFilters().add(new RegexUrlFilter(config.getNextPagesRegexFilter(), false));
                }
                if (config.getNextPagesCssSelector() != null) {
                    // Guarded by the null check because List.of rejects null elements.
                    crawler.setNextPagesCssSelectors(List.of(config.getNextPagesCssSelector()));
                }
                pages.addAll(crawler.findNextPages(url));
            }

            Set<WebLink> links = new LinkedHashSet<>();
            for (String page : pages) {
                // Cancel and stop are checked only between pages. A page already being scanned is
                // left to its own task, which gets the same state.
                if (state.isCanceled() || state.isStopped()) {
                    break;
                }
                DefaultCrawlTask task = new DefaultCrawlTask();
                task.getResultFilters().addAll(buildResultFilters());
                // A maximum crawl depth of 0 keeps each task on its own page; all pages come from
                // the list built above.
                task.setMaxCrawlDepth(0);
                // Delay and concurrency are read from the app config for each page, scaled as in
                // the site crawler.
                task.setInterCrawlDelay(TelneVoApp.getAppConfig().getInterCrawlDelay() * 1000);
                task.setMaxConcurrentCrawls(TelneVoApp.getAppConfig().getMaxNumConcurrentCrawls());
                // Reads the owner's checkbox while the task runs, not a value captured when the
                // search started.
                task.setJavaScriptRequired(owner.javaScriptCheckBox.isSelected());
                task.setLinkFindListener(listener);
                // Links from all pages are merged in order; WebLink equality decides which ones
                // count as duplicates.
                links.addAll(task.fetchLinks(page, state));
            }
            return links;
        }

        /**
         * Rebuilt for every page, so each page's task gets its own filter objects, including a new
         * size filter. Order: skip pattern, custom filter, file type, size.
         */
        private List<LinkFilter> buildResultFilters() {
            List<LinkFilter> filters = new ArrayList<>();
            if (config.isSkipIrrelevantLinks()) {
                filters.add(new RegexUrlFilter(excludedPagePattern, true));
            }
            if (config.getResultUrlFilter() != null) {
                addUrlFilter(config.getResultUrlFilter(), filters);
            }
            // With no type ticked, results are not narrowed by file type; fast mode turns the
            // content-type check off.
            if (config.isImagesRequired() || config.isVideosRequired() || config.isAudiosRequired() || config.isDocumentsRequired()) {
                FileTypeFilter fileFilter = new FileTypeFilter();
                fileFilter.setCheckContentType(!config.isFastMode());
                fileFilter.setImages(config.isImagesRequired());
                fileFilter.setVideos(config.isVideosRequired());
                fileFilter.setAudio(config.isAudiosRequired());
                fileFilter.setDocuments(config.isDocumentsRequired());
                filters.add(fileFilter);
            }
            SizeConstraint constraint = config.getFileSizeConstraint();
            if (constraint != null && constraint.hasConstraintSet()) {
                // Uses the owner's progressTracker as the session, as the site crawler does.
                filters.add(new FileSizeFilter(constraint, owner.progressTracker));
            }
            return filters;
        }
    }

    @Override
    public String getType() {
        // Type tag, file extension and description used for exported forum settings.
        return "ForumCrawlerExport";
    }

    @Override
    public String getFileExtension() {
        return ".wfxf";
    }

    @Override
    public String getFilterDescription() {
        return "TelneVo export file";
    }

    @Override
    public ConfigExport<ForumCrawlerConfig> newExport() {
        return new ForumCrawlerConfigExport();
    }
}

package org.telnevo.app.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.BatchUpdater;
import org.telnevo.app.config.PLFSiteConfig;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.BatchRefresher;
import org.telnevo.app.DownloadErrorHandler;
import org.telnevo.app.utils.ConfigBean;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.app.utils.NumberUtils;
import org.telnevo.lib.DownloadResult;
import org.telnevo.lib.FileDownloader;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.ResumableBatchDownloader.DownloadItem;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.plf.FetchConfig;
import org.telnevo.lib.utils.TextUtils;
import org.telnevo.lib.utils.UrlHostUtils;

public class WFDownloadBatch {
    private static final Logger LOGGER = Logger.getLogger(WFDownloadBatch.class.getName());
    
    /**
     * Keys into the downloader's other-properties map. Every value is stored as a string; the
     * updater config, site config, last update summary, size constraint and duplicate finder are
     * stored as JSON text.
     */
    private static final String MAX_NUM_RETRIES_KEY = "MAX_NUM_RETRIES";
    private static final String REFRESH_AND_RETRY_THRESHOLD_KEY = "REFRESH_AND_RETRY_THRESHOLD";
    private static final String DOWNLOAD_ITEM_DELAY_KEY = "DOWNLOAD_ITEM_DELAY";
    private static final String SOURCE_PAGE_URL_KEY = "SOURCE_PAGE_URL";
    private static final String SOURCE_PAGE_URL_LFS_CONFIG_KEY = "SOURCE_PAGE_URL_LFS_CONFIG";
    private static final String UPDATER_CONFIG_KEY = "UPDATER_CONFIG";
    private static final String FILE_SIZE_CONSTRAINT_KEY = "FILE_SIZE_CONSTRAINT";
    private static final String LAST_UPDATE_SUMMARY_KEY = "LAST_UPDATE_SUMMARY";
    private static final String DUP_LINK_FINDER_KEY = "DUP_LINK_FINDER_IN_OTHER_BATCHES";
    
    /**
     * Changed only through setSuspended. Within this class only startUpdate reads it, and it
     * refuses to start while the flag is true.
     */
    private boolean suspended;

    /**
     * Set to running and not completed by DownloaderCallbacks.onStarted. They are reset on finish,
     * either by DownloaderCallbacks.onFinished or, when an update was running, by
     * CompositeBatchListener.onUpdateFinished.
     */
    private BooleanProperty runningProperty;
    private BooleanProperty completedProperty;
    private long id;

    /**
     * Final and created by both constructors, so getBatchName and toString also work on an
     * instance built without a downloader.
     */
    private final StringProperty batchName;

    private StringProperty fileName;
    /**
     * Totals copied from the downloader's onStarted, onProgress and onFinished callbacks. When an
     * update finishes with no active task, they are recomputed from the task results.
     */
    private IntegerProperty totalItemsProperty;
    private IntegerProperty successItemsProperty;
    private IntegerProperty failedItemsProperty;

    /**
     * Holds the real tasks and settings. Most methods call through it without a null check, so
     * they need the constructor that takes a downloader.
     */
    private ResumableBatchDownloader downloader;
    /**
     * Kept as a field so the same instance stays registered as the downloader's listener; dispose
     * detaches it by setting that listener to null.
     */
    private DownloaderCallbacks downloaderCallbacks;

    /**
     * Replaced by each startUpdate. The last updater stays here after it stops, so
     * getUpdateException and the callbacks can still read it.
     */
    private BatchUpdater updater;
    
    /**
     * Wrappers kept in step with the downloader's tasks by the add, remove and clear callbacks.
     * getItems hands out a read-only view of this same list.
     */
    private List<WFDownloadItem> items;
    private CompositeBatchListener listeners;

    /* parsed values cached from the properties map */
    private transient SizeConstraint sizeConstraintCache;
    /**
     * A null value means either that nothing is stored under the key or that the value has not
     * been parsed yet. Being transient, neither cache is written by Java serialization.
     */
    private transient DupLinkFinderInOtherBatches dupLinkFinderCache;
    

    /**
     * Creates only the name property. The downloader, items, listeners and the other properties
     * stay null, so on such an instance only the name accessors and toString can be used.
     */
    public WFDownloadBatch() {
        batchName = new SimpleStringProperty();
    }

    /**
     * Wraps the downloader's current tasks first. Tasks added later reach items only through
     * DownloaderCallbacks.onItemsAdded.
     */
    public WFDownloadBatch(final ResumableBatchDownloader rbd) {
        this.downloader = rbd;
        // The refresher and the error handler both receive this batch, so they can reach its
        // settings and state.
        downloader.setRefresher((new BatchRefresher(this)));
        downloader.setErrorHandler(new DownloadErrorHandler(this));
        
        List<DownloadItem> downloadItems = downloader.getDownloadTasks();
        
        items = new ArrayList<>();
        
        for (DownloadItem downloadItem : downloadItems) {
            items.add(new WFDownloadItem(downloadItem));
        }

        batchName = new SimpleStringProperty();
        fileName = new SimpleStringProperty();
        totalItemsProperty = new SimpleIntegerProperty();
        successItemsProperty = new SimpleIntegerProperty();
        failedItemsProperty = new SimpleIntegerProperty();
        runningProperty = new SimpleBooleanProperty();
        completedProperty = new SimpleBooleanProperty();
        // The callbacks are registered only after every property exists, because they write into
        // those properties as soon as the downloader reports an event.
        this.downloaderCallbacks = new DownloaderCallbacks(this);
        downloader.setDownloadListener(downloaderCallbacks);
        this.listeners = new CompositeBatchListener();
    }
    
    /**
     * Removes the batch's listeners and unhooks the callbacks, so later downloader events no
     * longer change this batch's items or properties. It does not stop the downloads or a running
     * update.
     */
    public void dispose() {
        if (listeners != null) {
            listeners.clearListeners();
        }
        
        if (downloader != null) {
            downloader.setDownloadListener((ResumableBatchDownloader.DownloadListener) null);
        }
    }

    /**
     * Start, pause, resume and cancel each call checkNotUpdating first. If an update is running
     * they throw OperationNotAllowedException, and the downloader is not touched.
     */
    public void startDownloads() {
        checkNotUpdating();
        getDownloader().start();
    }

    public void pauseDownloads() {
        checkNotUpdating();
        getDownloader().pause();
    }

    public void resumeDownloads() {
        checkNotUpdating();
        getDownloader().resume();
    }

    public void cancelDownloads() {
        checkNotUpdating();
        getDownloader().cancel();
    }
    
    /**
     * Stops any update first, then the downloader, and counts the tasks that are still incomplete.
     * With retryIncomplete true, retry() is called on each incomplete task, and the task is
     * counted only if it is still incomplete right after that call. Example: three incomplete
     * tasks, one of which becomes complete through retry(), give 2; with false the same tasks give
     * 3.
     */
    public int stopAndCountIncomplete(boolean retryIncomplete) {
        stopUpdate();
        getDownloader().stop();
        
        // This local list holds the downloader's tasks and hides the items field of wrappers.
        List<DownloadItem> items = getDownloader().getDownloadTasks();
        
        int count = 0;
        for (DownloadItem download : items) {
            if (download.isIncomplete()) {
                if (retryIncomplete) {
                    download.retry();

                    if (download.isIncomplete()) {
                        count++;
                    }
                } else {
                    count++;
                }
            }
        }

        return count;
    }
    
    /**
     * Runs startUpdate without downloading and, unlike startUpdateAndDownload, holds the batch
     * lock while doing so. IllegalStateException and any other runtime exception propagate; only
     * an InterruptedException is logged and swallowed.
     */
    public synchronized void startUpdateOnly() {
        try {
            startUpdate(false);
        } catch (Exception e) {
            // InterruptedException is not declared by startUpdate, so it is caught through Exception
            if (!(e instanceof InterruptedException)) {
                throw e;
            }
            LOGGER.log(Level.SEVERE, "Unexpected Error. Update was interrupted", e);
        }
    }
    
    /**
     * Same checks and setup as startUpdateOnly, but the updater is also told to download.
     * Exceptions from startUpdate propagate unchanged.
     */
    public void startUpdateAndDownload() {
        startUpdate(true);
    }
    
    /**
     * Checks run in a fixed order: not suspended and not downloading, no update running, then a
     * source URL that is present, valid and supported. Each failed check throws
     * IllegalStateException before any updater is built.
     */
    private void startUpdate(boolean run) {
        if (isSuspended() ||  getDownloader().isRunning()) {
            throw new IllegalStateException("The batch is already running/downloading.");
        }
        
        if (updater != null && updater.isRunning()) {
            throw new IllegalStateException("Update is already running");
        }
        
        String srcPage = getSourcePageUrl();
        
        if (srcPage == null || !UrlHostUtils.isValidUrl(srcPage)) {
            throw new IllegalStateException("No valid source url to update "
            + "from has been set for this batch. You need to set the url to update from.");
        }
        
        if (!DefaultLinkFetcher.getInstance().isSupportedUrl(srcPage)) {
            throw new IllegalStateException("The link/page to update from "
            + "does not belong to a supported site. The link given is " + srcPage);
        }
        
        // Null when no site config is stored or it failed to parse; it is passed on to
        // BatchUpdater as is.
        FetchConfig config = loadSourcePageConfig();
                
        // Defaults that stay in effect if reading the updater config throws below.
        int failAfter = 1;
        UpdaterConfig.UpdaterMode mode = UpdaterConfig.UpdaterMode.DOWNLOAD_WITH_FILE_CHECK;
        
        try {
            UpdaterConfig cfg = null;

            WFAppConfig appConfig = TelneVoApp.getAppConfig();

            // The app-wide override takes precedence. If it yields null, the batch's own config is
            // used, parsed from the stored JSON.
            if (appConfig.isOverrideUpdaterConfig()) {
                cfg = appConfig.getOverrideUpdaterConfigValue();
            }

            if (cfg == null) {
                cfg = getUpdaterConfig();
            }

            // A config without a mode falls back on its links-only flag: true gives LINK and false
            // gives DOWNLOAD_WITH_FILE_CHECK. For the batch's own config, setMode then saves the
            // JSON again with that mode filled in.
            failAfter = cfg.getItemAlreadyExistsThreshold();
            boolean linksOnly = cfg.isLinksOnlyMode();
            UpdaterConfig.UpdaterMode cfgMode = cfg.getMode();

            /* to make sure we have a valid mode */
            if (cfgMode == null) {
                cfgMode = linksOnly
                ? UpdaterConfig.UpdaterMode.LINK
                : UpdaterConfig.UpdaterMode.DOWNLOAD_WITH_FILE_CHECK;
                cfg.setMode(cfgMode);
            }

            mode = cfgMode;
        } catch (Exception e) {
            // reset the stored updater config
            setUpdaterConfigJson(null);
        }

        // If parsing threw earlier, for example on an unknown mode name in the stored JSON,
        // failAfter and mode keep their defaults of 1 and DOWNLOAD_WITH_FILE_CHECK. Building a new
        // updater each time keeps state from a previous update out of this one.
        updater = new BatchUpdater(getDownloader(), srcPage, config);
        updater.setItemAlreadyExistsThreshold(failAfter);
        updater.setMode(mode);
        updater.setUpdateListener(createUpdateListener());

        // The only difference between the two public entry points is which updater method runs
        // here.
        if (run) {
            updater.updateAndDownload();
        } else {
            updater.updateOnly();
        }
    }

    /**
     * Reverses setSourcePageSiteConfig: JSON to PLFSiteConfig, then to FetchConfig. Returns null
     * if nothing is stored. On a parse error it logs, stores null under the key so later calls
     * skip parsing, and returns null.
     */
    public FetchConfig loadSourcePageConfig() {
        String configJson = getSourcePageLfsConfig();

        FetchConfig config = null;

        if (configJson != null) {
            try {
                PLFSiteConfig plfConfig = TextUtils.fromJson(configJson, PLFSiteConfig.class);
                config = PLFSiteConfig.convert(plfConfig);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error parsing source page lfs config", e);
                setSourcePageLfsConfig((String) null);
            }
        }
        
        return config;
    }
    
    /**
     * Forwards the updater's start and finish events to the composite listener. It reads the
     * listeners field at the time of each call, so it uses whatever listener object the batch
     * holds when the event arrives.
     */
    private BatchUpdater.UpdateListener createUpdateListener() {
        return new BatchUpdater.UpdateListener() {
            @Override
            public void onUpdateStarted() {
                CompositeBatchListener listener = listeners;

                if (listener != null) {
                    listener.onUpdateStarted(WFDownloadBatch.this);
                }
            }

            @Override
            public void onUpdateFinished() {
                CompositeBatchListener listener = listeners;

                if (listener != null) {
                    // Reads the updater field at the time of the call. The summary is stored
                    // before listeners are notified, so a listener that calls getLastUpdateSummary
                    // already sees the new one.
                    BatchUpdateSummary summary = updater.getSummary();
                    // save last update summary
                    WFDownloadBatch.this.setLastUpdateSummary(summary);
                    
                    listener.onUpdateFinished(WFDownloadBatch.this);
                }
            }
        };
    }
    
    /**
     * False when no update was ever started.
     */
    public boolean isUpdating() {
        return updater == null ? false : updater.isRunning();
    }
    
    public void stopUpdate() {
        if (isUpdating()) {
            updater.stop();
        }
    }
    
    /**
     * Shared guard for the four download-control methods. The message quotes the batch name so the
     * user knows which batch is busy.
     */
    private void checkNotUpdating() {
        if (isUpdating()) {
            throw new org.telnevo.lib.errors.OperationNotAllowedException("This batch \"" +
                getBatchName() + "\" is currently being updated. " + 
                    "You have to stop the update first");
        }
    }

    public List<WFDownloadItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Builds a new list on each call, with one link per wrapper in the order of items.
     */
    public List<WebLink> getLinks() {
        List<WebLink> links = new ArrayList<>();
        for (WFDownloadItem item : items) {
            links.add(item.getDownloadLink());
        }
        return links;
    }

    /**
     * Counts only tasks that are not incomplete and have an unsuccessful result. Incomplete tasks
     * and tasks with no result count as neither failed nor successful. Example: done-ok,
     * done-failed, incomplete, done-with-no-result give 1 here and 1 from getSuccessCount.
     */
    public int getFailedCount() {
        List<DownloadItem> downloadItems = getDownloader().getDownloadTasks();
        
        int failed = 0;
        
        for (DownloadItem item : downloadItems) {
            if (item.isIncomplete()) {
                continue;
            }
            
            DownloadResult result = item.getDownloadResult();
            
            if (result != null && !result.isSuccessful()) {
                failed++;
            }
        }
        
        return failed;
    }
    
    /**
     * Mirror of getFailedCount with the same skips, counting successful results instead.
     */
    public int getSuccessCount() {
        List<DownloadItem> downloadItems = getDownloader().getDownloadTasks();
        
        int success = 0;
        
        for (DownloadItem item : downloadItems) {
            if (item.isIncomplete()) {
                continue;
            }
            
            DownloadResult result = item.getDownloadResult();
            
            if (result != null && result.isSuccessful()) {
                success++;
            }
        }
        
        return success;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getBatchName() {
        return batchName.get();
    }

    /**
     * Also renames the downloader when one exists. createSaveObject reads the name back from the
     * downloader, not from this property.
     */
    public void setBatchName(final String batchName) {
        this.batchName.setValue(batchName);

        if (downloader != null) {
            downloader.setName(batchName);
        }
    }

    public StringProperty batchNameProperty() {
        return batchName;
    }

    public String getFileName() {
        return fileName.get();
    }

    public void setFileName(final String fileName) {
        this.fileName.set(fileName);
    }

    public StringProperty fileNameProperty() {
        return fileName;
    }

    /**
     * True while an update runs, even if the downloader itself is idle.
     */
    public boolean isRunning() {
        return getDownloader().isRunning() || isUpdating();
    }

    public boolean isPaused() {
        return getDownloader().isPaused();
    }

    public boolean isFinished() {
        return getDownloader().isFinished();
    }

    public int getActiveCount() {
        return getDownloader().getActiveCount();
    }

    @Override
    public String toString() {
        return batchName.get();
    }

    public ResumableBatchDownloader getDownloader() {
        return downloader;
    }

    private CompositeBatchListener getListeners() {
        return listeners;
    }

    /**
     * Duplicates are allowed: a listener added twice receives every event twice. Use
     * addListenerIfAbsent to avoid that.
     */
    public synchronized void addListener(final BatchListener listener) {
        getListeners().addListener(listener);
    }

    /**
     * The contains check and the add both run under the batch lock, so two calls through this
     * method cannot both add the same listener. Matching uses equals.
     */
    public synchronized void addListenerIfAbsent(final BatchListener listener) {
        CompositeBatchListener compositeListener = getListeners();

        if (!compositeListener.containsListener(listener)) {
            compositeListener.addListener(listener);
        }
    }

    /**
     * Removes one matching entry; if the listener was added twice, one copy remains.
     */
    public synchronized void removeListener(final BatchListener listener) {
        getListeners().removeListener(listener);
    }

    public synchronized void clearListeners() {
        getListeners().clearListeners();
    }

    public boolean isCompleted() {
        return getDownloader().isCompleted();
    }

    /**
     * The items list is not changed here; it grows only when the downloader reports onItemsAdded
     * to the callbacks.
     */
    public void addLinks(final Collection<WebLink> links) {
        downloader.addLinks(links);
    }

    public void addItem(final String url, final boolean enableFileRedownloadFromBeginning, final boolean useManualHeadersMap, final CrawlState crawlState, final BatchDownloadObserver observer) {
        downloader.addItem(url, enableFileRedownloadFromBeginning, useManualHeadersMap, crawlState, observer);
    }

    /**
     * Downloader-level settings are read from the downloader, while retries, item delay, refresh
     * threshold and size constraint come from the other-properties map. Item defaults are null
     * when the downloader has no MoreDownloadItemDefaultProperties.
     */
    public BatchProperties createSaveObject() {
        BatchProperties p = new BatchProperties();

        ResumableBatchDownloader d = getDownloader();
        p.setBatchName(d.getName());
        p.setAllowedNumOfConcurrentDownloads(d.getAllowedNumOfConcurrentDownloads());
        p.setFolderSaveOption(d.getFolderSaveOption());
        p.setFileExistsAction(d.getFileExistsAction());
        p.setMaxNumberOfRetries(getMaxNumRetries());
        p.setItemDelay(getItemDelay());
        p.setSaveFolder(d.getDownloadLocation());
        p.setRefreshAndRetryThreshold(getRefreshAndRetryThreshold());
        p.setTruncateNamesForChildFolders(d.isTruncateNamesForChildFolders());
        p.setFileSizeConstraint(getFileSizeConstraint());

        DownloadItemProperties ip = createItemDefaults();
        p.setItemDefaults(ip);

        return p;
    }

    /**
     * Reverse of createSaveObject. The item delay is saved in seconds: the map keeps seconds, but
     * the downloader and each file downloader receive milliseconds, so a saved delay of 3 becomes
     * 3000.
     */
    public void applySaveObject(BatchProperties savedObject) {
        setBatchName(savedObject.getBatchName());
        ResumableBatchDownloader d = getDownloader();
        d.setAllowedNumOfConcurrentDownloads(savedObject.getAllowedNumOfConcurrentDownloads());
        d.setFolderSaveOption(savedObject.getFolderSaveOption());
        FileExistsAction fileExistsAction = savedObject.getFileExistsAction();
        d.setFileExistsAction(fileExistsAction);
        setMaxNumRetries(savedObject.getMaxNumberOfRetries());
        setItemDelay(savedObject.getItemDelay());
        long millis = savedObject.getItemDelay() * 1000;
        d.setDownloadItemDelay(millis);//seconds to millis conversion
        setRefreshAndRetryThreshold(savedObject.getRefreshAndRetryThreshold());
        d.setTruncateNamesForChildFolders(savedObject.isTruncateNamesForChildFolders());
        
        /* apply to existing download items */
        List<DownloadItem> downloadItems = d.getDownloadTasks();
        
        // Existing tasks already have their own FileDownloader, so the file-exists action and
        // delay are pushed into each one directly.
        if (downloadItems != null) {
            downloadItems.forEach(item -> {
                FileDownloader fd = item.getFileDownloader();
                fd.setFileExistsAction(fileExistsAction);
                fd.setDelay(millis);
            });
        }

        // Goes through the setter so the cached SizeConstraint is dropped.
        setFileSizeConstraint(savedObject.getFileSizeConstraint());
        // applyItemDefaults always runs, and with null it clears the downloader's defaults.
        // Existing items receive the properties only when defaults exist, so a null leaves each
        // item's own properties unchanged.
        DownloadItemProperties defaults = savedObject.getItemDefaults();
        applyItemDefaults(defaults);

        if (defaults != null) {
            applyItemProperties(defaults);
        }
    }

    /**
     * Splits a DownloadItemProperties into downloader-wide headers, timeouts and retries plus a
     * MoreDownloadItemDefaultProperties. Auth headers are always built from the username and
     * password. Without settings, every value is applied.
     */
    private void applyItemDefaults(DownloadItemProperties defaults) {
        ResumableBatchDownloader d = getDownloader();

        if (defaults == null) {
            d.setMoreDownloadItemDefaultProperties(null);

            return;
        }

        DownloadItemProperties.Settings settings = defaults.getSettings();

        ResumableBatchDownloader.MoreDownloadItemDefaultProperties mdp = new ResumableBatchDownloader.MoreDownloadItemDefaultProperties();

        if (settings == null) {
            mdp.setOtherPropertiesMap(WFDownloadItem.AuthUtils.buildAuthHeaders(defaults.getUsername(), defaults.getPassword()));
            d.setHeaderPropertiesMap(WFDownloadItem.combineWithHeadersMap(defaults.getHeaders(), 
                    defaults.getUserAgent(), defaults.getReferringPage()));                
            mdp.setReferringPage(defaults.getReferringPage());
            mdp.setRequestMethod(defaults.getRequestMethod());
            mdp.setPostData(defaults.getPostData());
        } else {
            mdp.setOtherPropertiesMap(WFDownloadItem.AuthUtils.buildAuthHeaders(defaults.getUsername(), defaults.getPassword()));                

            // Each ignore flag turns the user agent or referrer into null before the header map is
            // combined. The ignored referrer is also left unset as the referring page, and an
            // ignored request method drops its post data too.
            String userAgent = settings.isIgnoreUserAgent() ? null : defaults.getUserAgent();
            String referrer = settings.isIgnoreReferrer() ? null : defaults.getReferringPage();
            d.setHeaderPropertiesMap(WFDownloadItem.combineWithHeadersMap(defaults.getHeaders(), userAgent, referrer));

            if (!settings.isIgnoreReferrer()) {
                mdp.setReferringPage(defaults.getReferringPage());
            }

            if (!settings.isIgnoreRequestMethod()) {
                mdp.setRequestMethod(defaults.getRequestMethod());
                mdp.setPostData(defaults.getPostData());
            }
        }

        // These values are applied whatever the settings say.
        mdp.setEnableFileRedownloadFromBeginning(defaults.isEnableFileRedownloadFromBeginning());
        d.setConnectTimeout(defaults.getConnectTimeout());
        d.setReadTimeout(defaults.getReadTimeout());
        d.setIgnoreHotlinkProtection(defaults.isIgnoreHotlinkProtection());
        d.setMaxNumOfRetriesForFailedDownloads(defaults.getMaxNumOfRetriesForFailedDownloads());

        d.setMoreDownloadItemDefaultProperties(mdp);
    }

    /**
     * Inverse of applyItemDefaults. It rebuilds the properties from the downloader and returns
     * null when no MoreDownloadItemDefaultProperties are set.
     */
    private DownloadItemProperties createItemDefaults() {
        ResumableBatchDownloader d = getDownloader();
        ResumableBatchDownloader.MoreDownloadItemDefaultProperties mdp = d.getMoreDownloadItemDefaultProperties();

        if (mdp == null) {
            return null;
        }

        DownloadItemProperties defaultProperties = new DownloadItemProperties();

        Map<String, String> otherPropsMap = mdp.getOtherPropertiesMap();
        String referrer = mdp.getReferringPage();
        // The user agent is read back from the downloader's header map under the key User-Agent.
        String ua = d.getHeaderPropertiesMap() == null ? null : d.getHeaderPropertiesMap().get("User-Agent");
        String requestMethod  = mdp.getRequestMethod();

        DownloadItemProperties.Settings settings = null;

        // Settings are rebuilt only if the referrer, user agent or method is present, and each
        // ignore flag is true exactly when its value is null. Example: a referrer with no user
        // agent or method gives ignoreReferrer false and the other two flags true. With all three
        // null, settings stay null and applyItemDefaults later takes its no-settings branch.
        if (referrer != null || ua != null || requestMethod != null) {
            settings = new DownloadItemProperties.Settings();
            settings.setIgnoreReferrer(referrer == null);
            settings.setIgnoreUserAgent(ua == null);
            settings.setIgnoreRequestMethod(requestMethod == null);
        }

        // Username and password are recovered from the auth entries that applyItemDefaults stored
        // in the other-properties map.
        defaultProperties.setUsername(WFDownloadItem.AuthUtils.getUsernameFromMap(otherPropsMap));
        defaultProperties.setPassword(WFDownloadItem.AuthUtils.getPasswordFromMap(otherPropsMap));
        defaultProperties.setEnableFileRedownloadFromBeginning(mdp.isEnableFileRedownloadFromBeginning());
        defaultProperties.setSettings(settings);
        defaultProperties.setConnectTimeout(d.getConnectTimeout());
        defaultProperties.setFileExistsAction(d.getFileExistsAction());
        defaultProperties.setHeaders(d.getHeaderPropertiesMap());
        defaultProperties.setIgnoreHotlinkProtection(d.isIgnoreHotlinkProtection());
        defaultProperties.setMaxNumOfRetriesForFailedDownloads(d.getMaxNumOfRetriesForFailedDownloads());
        defaultProperties.setPostData(mdp.getPostData());
        defaultProperties.setReadTimeout(d.getReadTimeout());
        defaultProperties.setReferringPage(referrer);
        defaultProperties.setRequestMethod(requestMethod);
        defaultProperties.setUserAgent(ua);

        return defaultProperties;
    }
    
    /**
     * Gives the same properties object to every current wrapper; items added later do not get it
     * from here.
     */
    public void applyItemProperties(DownloadItemProperties itemProperties) {
        if (items != null) {
            items.stream().forEach(item -> item.setProperties(itemProperties));
        }
    }

    /**
     * Creates the map on the first write. Readers treat a missing map as if every key were absent.
     */
    private void putOtherProperty(String key, String value) {
        Map<String, String> propertiesMap = getDownloader().getOtherPropertiesMap();

        if (propertiesMap == null) {
            propertiesMap = new HashMap<>();
            getDownloader().setOtherPropertiesMap(propertiesMap);
        }

        propertiesMap.put(key, value);
    }

    /**
     * Does nothing when no map exists yet.
     */
    private void removeOtherProperty(String key) {
        Map<String, String> propertiesMap = getDownloader().getOtherPropertiesMap();

        if (propertiesMap != null) {
            propertiesMap.remove(key);
        }
    }

    private String getOtherProperty(String key) {
        Map<String, String> propertiesMap = getDownloader().getOtherPropertiesMap();

        return propertiesMap == null ? null : propertiesMap.get(key);
    }

    /**
     * An unset key reads as 0, which differs from the -1 that setMaxNumRetries stores for any
     * negative input. For example, set(-4) then get gives -1.
     */
    public int getMaxNumRetries() {
        String val = getOtherProperty(MAX_NUM_RETRIES_KEY);

        if (val == null) {
            return 0;
        }

        return NumberUtils.toInt(val);
    }

    /**
     * Negative values are stored as -1
     */
    public void setMaxNumRetries(int num) {
        if (num < 0) {
            num = -1;
        }

        putOtherProperty(MAX_NUM_RETRIES_KEY, String.valueOf(num));
    }
    
    /**
     * 
     * @return The number of seconds to delay between downloading items
     */
    public int getItemDelay() {
        // An unset key reads as 0, meaning no delay.
        String val = getOtherProperty(DOWNLOAD_ITEM_DELAY_KEY);

        if (val == null) {
            return 0;
        }

        return NumberUtils.toInt(val);
    }
    
    /**
     * Set delay in seconds
     */
    public void setItemDelay(int delay) {
        // Negative input is stored as 0, so -5 becomes "0".
        if (delay < 0) {
            delay = 0;
        }
        
        putOtherProperty(DOWNLOAD_ITEM_DELAY_KEY, String.valueOf(delay));
    }

    /**
     *
     * @return -1 if no threshold has been set
     */
    public long getRefreshAndRetryThreshold() {
        String val = getOtherProperty(REFRESH_AND_RETRY_THRESHOLD_KEY);

        if (val == null) {
            return -1;
        }

        return NumberUtils.toInt(val);
    }

    /**
     * A negative value removes the key, so the getter then reports -1. For example, after set(-7),
     * get returns -1, while set(0) stores "0".
     */
    public void setRefreshAndRetryThreshold(long num) {
        if (num >= 0) {
            putOtherProperty(REFRESH_AND_RETRY_THRESHOLD_KEY, String.valueOf(num));
        } else {
            removeOtherProperty(REFRESH_AND_RETRY_THRESHOLD_KEY);
        }
    }

    /**
     * Raw stored value; startUpdate is where it gets validated.
     */
    public String getSourcePageUrl() {
        return getOtherProperty(SOURCE_PAGE_URL_KEY);
    }

    public void setSourcePageUrl(String url) {
        putOtherProperty(SOURCE_PAGE_URL_KEY, url);
    }
        
    public String getSourcePageLfsConfig() {
        return getOtherProperty(SOURCE_PAGE_URL_LFS_CONFIG_KEY);
    }

    public void setSourcePageLfsConfig(String config) {
        putOtherProperty(SOURCE_PAGE_URL_LFS_CONFIG_KEY, config);
    }
    
    /**
     * Stored as JSON; loadSourcePageConfig parses it back.
     */
    public void setSourcePageSiteConfig(PLFSiteConfig config) {
        setSourcePageLfsConfig(TextUtils.toJson(config));
    }
    
    /**
     * Converts the fetch config to its site-config form first, so both setters store the same JSON
     * shape.
     */
    public void setSourcePageFromLinkConfig(FetchConfig config) {
        PLFSiteConfig plfConfig = PLFSiteConfig.convert(config);
        setSourcePageSiteConfig(plfConfig);
    }

    /**
     * Parsed again on every call with no cache. A missing or empty string gives null.
     */
    public BatchUpdateSummary getLastUpdateSummary() {
        String json = getOtherProperty(LAST_UPDATE_SUMMARY_KEY);
        
        if (json == null || json.isEmpty()) {
            return null;
        }
        
        return TextUtils.fromJson(json, BatchUpdateSummary.class);
    }
    
    private void setLastUpdateSummaryJson(String json) {
        putOtherProperty(LAST_UPDATE_SUMMARY_KEY, json);
    }
    
    public void setLastUpdateSummary(BatchUpdateSummary summary) {
        setLastUpdateSummaryJson(TextUtils.toJson(summary));
    }
    
    private String getUpdaterConfigJson() {
        return getOtherProperty(UPDATER_CONFIG_KEY);
    }

    /**
     * Passing null stores null under the key; startUpdate does this to discard a config that
     * failed to parse.
     */
    private void setUpdaterConfigJson(String json) {
        putOtherProperty(UPDATER_CONFIG_KEY, json);
    }
    
    public String getFileSizeConstraintJson() {
        return getOtherProperty(FILE_SIZE_CONSTRAINT_KEY);
    }
    
    /**
     * Parses the JSON once and caches the result until either setter clears the cache. A missing
     * key gives null, which is not cached, so the key is looked up again on the next call.
     */
    public SizeConstraint getFileSizeConstraint() {
        if (sizeConstraintCache != null) {
            return sizeConstraintCache;
        }
        
        String json = getFileSizeConstraintJson();
        
        if (json == null) {
            sizeConstraintCache = null;
        } else {
            sizeConstraintCache = TextUtils.fromJson(json, SizeConstraint.class);
        }
        
        return sizeConstraintCache;
    }

    public void setFileSizeConstraintJson(String json) {
        sizeConstraintCache = null;
        
        putOtherProperty(FILE_SIZE_CONSTRAINT_KEY, json);
    }
    
    /**
     * A null constraint removes the key. Anything else is saved as JSON, and the cache is rebuilt
     * on the next get.
     */
    public void setFileSizeConstraint(SizeConstraint sizeConstraint) {
        sizeConstraintCache = null;
        
        if (sizeConstraint == null) {
            removeOtherProperty(FILE_SIZE_CONSTRAINT_KEY);
        } else {
            setFileSizeConstraintJson(TextUtils.toJson(sizeConstraint));
        }
    }
    
    public String getDupLinkFinderJson() {
        return getOtherProperty(DUP_LINK_FINDER_KEY);
    }
    
    /**
     * Two steps: the JSON becomes a save object, and to() turns it into the finder, which is then
     * cached. A missing key gives null.
     */
    public DupLinkFinderInOtherBatches getDupLinkFinder() {
        if (dupLinkFinderCache != null) {
            return dupLinkFinderCache;
        }
        
        String json = getDupLinkFinderJson();
        
        if (json == null) {
            dupLinkFinderCache = null;
        } else {
            DupLinkFinderInOtherBatchesSaveObject ds = 
            TextUtils.fromJson(json, DupLinkFinderInOtherBatchesSaveObject.class);
        
            dupLinkFinderCache = DupLinkFinderInOtherBatchesSaveObject.to(ds);
        }
        
        return dupLinkFinderCache;
    }

    public void setDupLinkFinderJson(String json) {
        dupLinkFinderCache = null;
        
        putOtherProperty(DUP_LINK_FINDER_KEY, json);
    }
    
    public void setDupLinkFinderSaveObject(DupLinkFinderInOtherBatchesSaveObject obj) {
        dupLinkFinderCache = null;
        
        if (obj == null) {
            removeOtherProperty(DUP_LINK_FINDER_KEY);
        } else {
            setDupLinkFinderJson(TextUtils.toJson(obj));
        }
    }
    
    /**
     * from() converts the finder into its save form, and a null finder removes the key. Both paths
     * clear the cache.
     */
    public void setDupLinkFinder(DupLinkFinderInOtherBatches finder) {
        if (finder == null) {
            setDupLinkFinderSaveObject((DupLinkFinderInOtherBatchesSaveObject) null);
        } else {
            setDupLinkFinderSaveObject(DupLinkFinderInOtherBatchesSaveObject.from(finder));
        }
    }
    

    /**
     * Same logic as putOtherProperty, but works on any downloader without a batch instance.
     */
    public static void putDownloaderProperty(final String key, final String value, final ResumableBatchDownloader downloader) {
        Map<String, String> propertiesMap = downloader.getOtherPropertiesMap();

        if (propertiesMap == null) {
            propertiesMap = new HashMap<>();
            downloader.setOtherPropertiesMap(propertiesMap);
        }

        propertiesMap.put(key, value);
    }

    /**
     * Uses the same key as getSourcePageUrl, so a batch later built around this downloader finds
     * the URL for startUpdate.
     */
    public static void setDownloaderSourcePageUrl(final String url, final ResumableBatchDownloader downloader) {
        putDownloaderProperty(SOURCE_PAGE_URL_KEY, url, downloader);
    }
    
    /**
     * Copies the field into a local so the null check and the call use the same updater. Returns
     * the exception of the last update, or null if none was ever started.
     */
    public Exception getUpdateException() {
        BatchUpdater updater = this.updater;

        if (updater != null) {
            return updater.getException();
        } 
        
        return null;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Builds a new config from the stored JSON on each call. This batch is its owner, so its
     * setters write straight back into the map. With no JSON it has threshold 1, links-only false
     * and a null mode.
     */
    public UpdaterConfig getUpdaterConfig() {
        return new UpdaterConfig(getUpdaterConfigJson(), this);
    }

    /**
     * setMode saves the whole config, so the stored threshold and flag are written back unchanged,
     * or as defaults if nothing was stored.
     */
    public void setBatchMode(UpdaterConfig.UpdaterMode mode) {
        getUpdaterConfig().setMode(mode);
    }
    
    /**
     * Has no owner, so its setters change only the object and save nothing.
     */
    public static UpdaterConfig createDefaultUpdaterConfig() {
        return new UpdaterConfig(null, null);
    }

    /**
     * Updater settings saved as JSON under UPDATER_CONFIG. With an owner, each setter rewrites
     * that JSON; without one, the object is a plain value holder.
     */
    @ConfigBean
    public static final class UpdaterConfig {
        public enum UpdaterMode {
            LINK,
            DOWNLOAD_WITH_FILE_CHECK,
            DOWNLOAD_WITH_LINK_CHECK
        }
        
        private static final String ITEM_ALREADY_EXISTS_THRESHOLD_PROP = "itemAlreadyExistsThreshold";
        private static final String LINKS_ONLY_MODE_PROP = "linksOnlyMode";
        private static final String MODE = "mode";
        
        private int itemAlreadyExistsThreshold = 1;
        private boolean linksOnlyMode;
        private UpdaterMode mode;
        private final transient WFDownloadBatch owner;

        /**
         * Expects the threshold as a Long, the flag as a Boolean and the mode as an enum name; a
         * value of another type or an unknown name throws. owner is assigned last, so the setters
         * called while parsing see it as null and do not save.
         */
        private UpdaterConfig(String json, WFDownloadBatch owner) {
            if (json != null) {
                Map<String, Object> map = TextUtils.jsonToMap(json);
                Long threshold = (Long) map.get(ITEM_ALREADY_EXISTS_THRESHOLD_PROP);
                // A missing threshold gives 1.
                int thresholdInt = threshold == null ? 1 : threshold.intValue();
                Boolean linkOnlyMode = (Boolean) map.get(LINKS_ONLY_MODE_PROP);
                linkOnlyMode = linkOnlyMode == null? false : linkOnlyMode;

                Object modeStr = map.get(MODE);

                if (modeStr != null) {
                    setMode(UpdaterMode.valueOf((String) modeStr));
                }

                setItemAlreadyExistsThreshold(thresholdInt);
                setLinksOnlyMode(linkOnlyMode);
            }

            this.owner = owner;
        }

        /**
         * The copy keeps the same owner, so its setters also save to that batch. Fields are copied
         * directly, so making the copy saves nothing.
         */
        public UpdaterConfig copy() {
            UpdaterConfig config = new UpdaterConfig(null, owner);

            config.itemAlreadyExistsThreshold = itemAlreadyExistsThreshold;
            config.linksOnlyMode = linksOnlyMode;
            config.mode = mode;

            return config;
        }

        /**
         * Fills in a missing mode the same way startUpdate does, so saved JSON always holds a
         * mode. The mode goes into the map as the enum itself, and TextUtils.toJson decides its
         * text form.
         */
        private Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();

            map.put(ITEM_ALREADY_EXISTS_THRESHOLD_PROP, getItemAlreadyExistsThreshold());
            map.put(LINKS_ONLY_MODE_PROP, isLinksOnlyMode());
            UpdaterMode mode = getMode();

            if (mode == null) {
                mode = isLinksOnlyMode()? UpdaterMode.LINK : UpdaterMode.DOWNLOAD_WITH_FILE_CHECK;
            }

            map.put(MODE, mode);

            return map;
        }

        private void save() {
            String json = TextUtils.toJson(toMap());
            owner.setUpdaterConfigJson(json);
        }

        /**
         * Lets the same setters serve both owned configs and standalone defaults.
         */
        private void saveIfOwnerPresent() {
            if (owner != null) {
                save();
            }
        }

        /**
         * @return the itemAlreadyExistsThreshold
         */
        public int getItemAlreadyExistsThreshold() {
            return itemAlreadyExistsThreshold;
        }

        /**
         * @param itemAlreadyExistsThreshold the itemAlreadyExistsThreshold to set
         */
        public void setItemAlreadyExistsThreshold(int itemAlreadyExistsThreshold) {
            this.itemAlreadyExistsThreshold = itemAlreadyExistsThreshold;
            saveIfOwnerPresent();
        }

        /**
         * @return the linksOnlyMode
         */
        public boolean isLinksOnlyMode() {
            return linksOnlyMode;
        }

        /**
         * @param linksOnlyMode the linksOnlyMode to set
         */
        public void setLinksOnlyMode(boolean linksOnlyMode) {
            this.linksOnlyMode = linksOnlyMode;

            saveIfOwnerPresent();
        }

        public UpdaterMode getMode() {
            return mode;
        }

        public void setMode(UpdaterMode mode) {
            this.mode = mode;

            saveIfOwnerPresent();
        }
    }

    /**
     * While an update runs, onFinished is not sent by the downloader callbacks. It then comes from
     * CompositeBatchListener.onUpdateFinished, just before onUpdateFinished, and only if no task
     * is active.
     */
    public static interface BatchListener {

        void onItemsAdded(WFDownloadBatch batch, List<WFDownloadItem> items);

        void onItemsRemoved(WFDownloadBatch batch, List<WFDownloadItem> items);

        void onStarted(WFDownloadBatch batch, int totalItems);

        void onProgress(WFDownloadBatch batch, int totalItems, int successItems, int failedItems);

        void onFinished(WFDownloadBatch batch, int totalItems, int successItems, int failedItems);

        void onConcurrencyChanged(WFDownloadBatch batch, int origConcurrency, int newConcurrency);

        void onItemsCleared(WFDownloadBatch batch);
        
        void onUpdateStarted(WFDownloadBatch batch);
        
        void onUpdateFinished(WFDownloadBatch batch); 
    }

    /**
     * Has no members of its own; addItem passes it on to the downloader as the item's observer.
     */
    public static interface BatchDownloadObserver extends ResumableBatchDownloader.ItemObserver {
    }

    /**
     * Turns downloader events into property updates, item-list changes and BatchListener calls for
     * one batch.
     */
    private static class DownloaderCallbacks implements ResumableBatchDownloader.DownloadListener {

        private final WFDownloadBatch batch;

        private DownloaderCallbacks(WFDownloadBatch batch) {
            this.batch = batch;
        }

        private BatchListener getCurrentListener() {
            if (batch == null) {
                return null;
            }

            return batch.getListeners();
        }

        /**
         * Clears completed so that a rerun of a finished batch no longer shows as completed.
         */
        @Override
        public void onStarted(int tasksSize) {
            batch.runningProperty.setValue(true);
            batch.completedProperty.setValue(false);
            batch.totalItemsProperty.setValue(tasksSize);

            BatchListener listener = getCurrentListener();

            if (listener != null) {
                listener.onStarted(batch, tasksSize);
            }
        }

        @Override
        public void onProgress(int tasksSize, int success, int failed) {
            batch.totalItemsProperty.setValue(tasksSize);
            batch.successItemsProperty.setValue(success);
            batch.failedItemsProperty.setValue(failed);

            BatchListener listener = getCurrentListener();

            if (listener != null) {
                listener.onProgress(batch, tasksSize, success, failed);
            }
        }

        @Override
        public void onFinished(int tasksSize, int success, int failed) {
            BatchUpdater updater = batch.updater;

            if (updater != null && updater.isRunning()) {
                /*
                 * An update is running; completion is reported once
                 * the update finishes
                 */
                return;
            }

            // With no update running, totals are written and the running and completed flags are
            // flipped before listeners hear of it.
            batch.totalItemsProperty.setValue(tasksSize);
            batch.successItemsProperty.setValue(success);
            batch.failedItemsProperty.setValue(failed);
            batch.runningProperty.setValue(false);
            batch.completedProperty.setValue(true);

            BatchListener listener = getCurrentListener();

            if (listener != null) {
                listener.onFinished(batch, tasksSize, success, failed);
            }
        }

        /**
         * Wraps each new task in order and appends it to items. Listeners receive only the new
         * wrappers, not the whole list.
         */
        @Override
        public void onItemsAdded(List<DownloadItem> downloadItems) {

            List<WFDownloadItem> added = new ArrayList<>();

            for (DownloadItem item : downloadItems) {
                WFDownloadItem wfitem = new WFDownloadItem(item);
                added.add(wfitem);
                batch.items.add(wfitem);
            }

            BatchListener listener = getCurrentListener();

            if (listener != null) {
                listener.onItemsAdded(batch, added);
            }
        }

        /**
         * Walks with an explicit Iterator so matching wrappers can be removed during the walk; a
         * wrapper matches when among returns true for the removed tasks.
         */
        @Override
        public void onItemsRemoved(List<DownloadItem> downloadItems) {
            List<WFDownloadItem> items = batch.items;

            List<WFDownloadItem> removed = new ArrayList<>();

            for (Iterator<WFDownloadItem> it = items.iterator(); it.hasNext();) {
                WFDownloadItem item = it.next();

                if (item.among(downloadItems)) {
                    it.remove();
                    removed.add(item);
                }
            }

            BatchListener listener = getCurrentListener();

            if (listener != null) {
                listener.onItemsRemoved(batch, removed);
            }
        }

        @Override
        public void onFileExists(String filePath, Object resolution) {

        }

        /**
         * Empties the wrapper list in place, so views already handed out by getItems also become
         * empty.
         */
        @Override
        public void onItemsCleared() {
            List<WFDownloadItem> items = batch.items;

            if (items != null) {
                items.clear();
            }

            BatchListener listener = getCurrentListener();

            if (listener != null) {
                listener.onItemsCleared(batch);
            }
        }

        /**
         * A running updater is given the new concurrency first, then listeners are told.
         */
        @Override
        public void onConcurrencyChanged(int origValue, int newValue) {
            BatchUpdater updater = batch.updater;

            if (updater != null && updater.isRunning()) {
                updater.setAllowedNumOfConcurrentDownloads(newValue);
            }

            BatchListener listener = getCurrentListener();

            if (listener != null) {
                listener.onConcurrencyChanged(batch, origValue, newValue);
            }
        }
    }

    /**
     * Passes each event to its listeners in the order they were added. Null listeners are ignored
     * on add and remove.
     */
    private static class CompositeBatchListener implements BatchListener {
        // Download threads walk the list while the UI adds listeners.
        private final List<BatchListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();

        public void addListener(BatchListener listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        public void removeListener(BatchListener listener) {
            if (listener != null) {
                listeners.remove(listener);
            }
        }

        public void clearListeners() {
            listeners.clear();
        }

        public boolean containsListener(BatchListener listener) {
            return listeners.contains(listener);
        }

        @Override
        public void onItemsAdded(WFDownloadBatch batch, List<WFDownloadItem> items) {
            if (listeners != null) {
                listeners.forEach(listener -> listener.onItemsAdded(batch, items));
            }
        }

        @Override
        public void onItemsRemoved(WFDownloadBatch batch, List<WFDownloadItem> items) {
            if (listeners != null) {
                listeners.forEach(listener -> listener.onItemsRemoved(batch, items));
            }
        }

        @Override
        public void onStarted(WFDownloadBatch batch, int totalItems) {
            if (listeners != null) {
                listeners.forEach(listener -> listener.onStarted(batch, totalItems));
            }
        }

        @Override
        public void onProgress(WFDownloadBatch batch, int totalItems, int successItems, int failedItems) {
            if (listeners != null) {
                listeners.forEach(listener -> listener.onProgress(batch, totalItems, successItems, failedItems));
            }
        }

        @Override
        public void onFinished(WFDownloadBatch batch, int totalItems, int successItems, int failedItems) {
            if (listeners != null) {
                listeners.forEach(listener -> listener.onFinished(batch, totalItems, successItems, failedItems));
            }
        }

        @Override
        public void onConcurrencyChanged(WFDownloadBatch batch, int origConcurrency, int newConcurrency) {
            if (listeners != null) {
                listeners.forEach(listener -> listener.onConcurrencyChanged(batch, origConcurrency, newConcurrency));
            }
        }

        @Override
        public void onItemsCleared(WFDownloadBatch batch) {
            if (listeners != null) {
                listeners.forEach(listener -> listener.onItemsCleared(batch));
            }
        }
        
        @Override
        public void onUpdateStarted(WFDownloadBatch batch) {
            if (listeners != null) {
                listeners.forEach(listener -> listener.onUpdateStarted(batch));
            }
        }

        /**
         * Reports the completion that DownloaderCallbacks.onFinished skipped during the update,
         * but only when no task is active. Unlike getFailedCount, this loop does not skip
         * incomplete tasks. Example: results ok, ok, failed and none give total 4, success 2,
         * failed 1.
         */
        @Override
        public void onUpdateFinished(WFDownloadBatch batch) {
            ResumableBatchDownloader d = batch.getDownloader();
            
            if (d.getActiveCount() < 1) {
                List<DownloadItem> tasks = d.getDownloadTasks();
                int tasksSize = tasks.size();
                int success = 0;
                int failed = 0;
                
                for (DownloadItem task : tasks) {
                    DownloadResult r = task.getDownloadResult();
                    
                    if (r != null) {
                        if (r.isSuccessful()) {
                            success++;
                        } else {
                            failed++;
                        }
                    }
                }
                
                batch.totalItemsProperty.setValue(tasksSize);
                batch.successItemsProperty.setValue(success);
                batch.failedItemsProperty.setValue(failed);
                batch.runningProperty.setValue(false);
                batch.completedProperty.setValue(true);
                
                // The counts are copied into effectively final locals so the lambda below can
                // capture them.
                int finalSuccess = success;
                int finalFailed = failed;
                
                if (listeners != null) {
                    listeners.forEach(listener -> listener.onFinished(batch, tasksSize, finalSuccess, finalFailed));
                }
            }
            
            // Sent to every listener whether or not completion was reported above, and always
            // after any onFinished.
            if (listeners != null) {
                listeners.forEach(listener -> listener.onUpdateFinished(batch));
            }
        }
    }
}

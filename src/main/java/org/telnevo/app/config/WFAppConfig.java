/*
 * Holds the application-wide settings as a mutable bean: plain fields with getters and setters,
 * several of them given defaults by their initializers. createDefault builds a starting instance
 * and adds a proxy config that follows system settings and an empty UserDefinedConfig. The
 * properties map and the API-credentials map are created lazily on first read, so those getters
 * never return null. The other collections and nested objects stay null until something sets them.
 * Cookie import text is stored only in SecretCodec form and passes through encrypt or decrypt on
 * each set or get.
 */
package org.telnevo.app.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.QueuedBatchRunConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.utils.ConfigBean;
import org.telnevo.app.utils.SecretCodec;

/**
 * This is the main configuration class of this application.
 * All application wide settings property should be stored here.
 */

@ConfigBean
public class WFAppConfig {

    private boolean cacheLinksAndDocs;
    private boolean autoLoadLastSaveFolder;
    private boolean autoSaveOnExit;
    private boolean autoDownloadMinorUpdates;
    private boolean autoFixUrlErrors;
    /**
     * These initializers apply to every instance, including one built by the no-arg constructor
     * without createDefault; createDefault sets skipPreBatchAdditionEditBox to true again, so both
     * routes agree on it.
     */
    private boolean rememberLastUsedFolder = true;
    private boolean skipPreBatchAdditionEditBox = true;
    private boolean useEasyRecaptchaChallenge;

    /**
     * Both are 0 on a bare instance; createDefault sets cacheExpiry to 1800 and appLfdVersion to
     * 173.
     */
    private int cacheExpiry;
    private int appLfdVersion;
    private String lastSaveFile;
    /**
     * Null until set; nothing in this class creates the list, so readers of getRecentSaveFiles
     * must allow for null.
     */
    private List<String> recentSaveFiles;
    private WFProxyConfig proxyConfig;
    /**
     * Created lazily by getPropertiesMap; that getter and setPropertiesMap both lock on this
     * instance, so two first readers cannot each create and keep a separate map.
     */
    private Map<String, String> propertiesMap;
    /**
     * Unlike propertiesMap and apiCredentialsMap, this map has no lazy creation and is returned as
     * null until set.
     */
    private Map<String, PLFSiteConfig> siteConfigMap;
    private String skippedSites;
    private String defaultDownloadFolder;
    /**
     * These initializer values are the defaults for both createDefault and a bare instance;
     * maxNumberOfRetries and interCrawlDelay have none and start at 0.
     */
    private int maxNumOfNextPages = 10000;
    private int maxLinkExpanderSize = 20000;
    private int allowedNumOfConcurrentDownloads = 4;
    private int maxNumberOfRetries;
    private int interCrawlDelay;
    private int maxNumConcurrentCrawls = 5;
    private int browserPageGrabDelay = 5;
    private int browserConnectTimeout = 45;
    private String folderSaveOption;
    private String customUserAgent;
    /**
     * Holds the output of SecretCodec.encrypt when written through setCookiesImportText;
     * getCookiesImportText turns it back into plain text.
     */
    private String cookiesImportData;
    private String defaultYoutubeQuality;
    private UserDefinedConfig userDefinedConfig;
    private Map<String, APICredentialConfig> apiCredentialsMap;
    /**
     * Stored without any link to cookiesImportData; setting one leaves the other unchanged.
     */
    private boolean legacyCookieImportMode;
    private boolean updateFileModifiedTimeWithServerValue = true;

    private QueuedBatchRunConfig queuedBatchRunConfig;

    private boolean overrideUpdaterConfig;
    /**
     * Stored separately from the overrideUpdaterConfig flag; setting either one leaves the other
     * unchanged.
     */
    private WFDownloadBatch.UpdaterConfig overrideUpdaterConfigValue;

    private boolean overrideFileDownloadBySizeConstraint;
    /**
     * Stored separately from its flag, like the updater override value above; either can be set
     * without the other.
     */
    private SizeConstraint overrideFileDownloadBySizeConstraintValue;

    /**
     * Returns a new instance on each call, so callers can change it freely; fields not set here
     * keep their initializer values or Java defaults, for example autoSaveOnExit stays false.
     */
    public static WFAppConfig createDefault() {
        WFAppConfig appConfig = new WFAppConfig();
        appConfig.setAppLfdVersion(173);
        appConfig.setCacheLinksAndDocs(true);
        // 30 * 60 evaluates to 1800; this class does not fix the unit, which depends on how
        // readers of getCacheExpiry use it.
        appConfig.setCacheExpiry(30 * 60);
        appConfig.setAutoLoadLastSaveFolder(true);
        appConfig.setAutoDownloadMinorUpdates(true);
        appConfig.setSkipPreBatchAdditionEditBox(true);
        // Read from TelneVoApp at the moment this runs, so the default follows whatever
        // batches path the app reports then.
        appConfig.setLastSaveFile(TelneVoApp.getBatchesFilePath());

        // A new WFProxyConfig starts with NO_PROXY, so this default switches it to
        // USE_SYSTEM_SETTINGS and sets one setting for all protocols.
        final WFProxyConfig proxyConfig = new WFProxyConfig();
        proxyConfig.setProxyPolicy(WFProxyConfig.USE_SYSTEM_SETTINGS);
        proxyConfig.setUseSameProxySettingsForAllProtocols(true);
        appConfig.setProxyConfig(proxyConfig);

        // Set here so getUserDefinedConfig returns a non-null object on a default config; a bare
        // instance returns null.
        UserDefinedConfig usrdefConfig = new UserDefinedConfig();
        appConfig.setUserDefinedConfig(usrdefConfig);

        return appConfig;
    }

    /**
     * Raises the stored lfd version to the minimum supported value (173) if it is lower.
     *
     * @return the stored in this configuration object lfd value, corrected if necessary
     */
    public int getAppLfdVersionWithCorrection() {
        // Writes the corrected value back to the field, so later getAppLfdVersion calls also see
        // it: a stored 150 becomes 173, while a stored 200 stays 200.
        appLfdVersion = 173 > appLfdVersion ?
                173 : appLfdVersion;
        return appLfdVersion;
    }

    public WFProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(WFProxyConfig wfProxyConfig) {
        this.proxyConfig = wfProxyConfig;
    }

    public boolean isCacheLinksAndDocs() {
        return cacheLinksAndDocs;
    }

    public void setCacheLinksAndDocs(boolean cacheLinksAndDocs) {
        this.cacheLinksAndDocs = cacheLinksAndDocs;
    }

    public boolean isAutoLoadLastSaveFolder() {
        return autoLoadLastSaveFolder;
    }

    public void setAutoLoadLastSaveFolder(boolean autoLoadLastSaveFolder) {
        this.autoLoadLastSaveFolder = autoLoadLastSaveFolder;
    }

    public boolean isAutoDownloadMinorUpdates() {
        return autoDownloadMinorUpdates;
    }

    public void setAutoDownloadMinorUpdates(boolean autoDownloadMinorUpdates) {
        this.autoDownloadMinorUpdates = autoDownloadMinorUpdates;
    }

    public String getLastSaveFile() {
        return lastSaveFile;
    }

    public void setLastSaveFile(String lastSaveFile) {
        this.lastSaveFile = lastSaveFile;
    }

    public List<String> getRecentSaveFiles() {
        return recentSaveFiles;
    }

    public void setRecentSaveFiles(List<String> recentSaveFiles) {
        this.recentSaveFiles = recentSaveFiles;
    }

    public int getCacheExpiry() {
        return cacheExpiry;
    }

    public void setCacheExpiry(int cacheExpiry) {
        this.cacheExpiry = cacheExpiry;
    }

    public boolean isAutoSaveOnExit() {
        return autoSaveOnExit;
    }

    public void setAutoSaveOnExit(boolean autoSaveOnExit) {
        this.autoSaveOnExit = autoSaveOnExit;
    }

    /**
     * Replaces a null field with an empty HashMap and keeps it, so the map stays non-null even
     * after setPropertiesMap(null).
     */
    public synchronized Map<String, String> getPropertiesMap() {
        if(propertiesMap == null) {
            propertiesMap = new HashMap<String, String>();
        }
        return propertiesMap;
    }

    public synchronized void setPropertiesMap(Map<String, String> propertiesMap) {
        this.propertiesMap = propertiesMap;
    }

    /**
     * Goes through getPropertiesMap so the map exists before the put; an existing key is
     * overwritten.
     */
    public void putProperty(String key, String value) {
        getPropertiesMap().put(key, value);
    }

    /**
     * Also creates the map if needed, and returns null for a key that is not present.
     */
    public String getProperty(String key) {
        return getPropertiesMap().get(key);
    }

    public int getAppLfdVersion() {
        return appLfdVersion;
    }

    public void setAppLfdVersion(int appLfdVersion) {
        this.appLfdVersion = appLfdVersion;
    }

    public boolean isSkipPreBatchAdditionEditBox() {
        return skipPreBatchAdditionEditBox;
    }

    public void setSkipPreBatchAdditionEditBox(boolean skipPreBatchAdditionEditBox) {
        this.skipPreBatchAdditionEditBox = skipPreBatchAdditionEditBox;
    }

    public String getSkippedSites() {
        return skippedSites;
    }

    public void setSkippedSites(String skippedSites) {
        this.skippedSites = skippedSites;
    }

    public int getMaxNumOfNextPages() {
        return maxNumOfNextPages;
    }

    public void setMaxNumOfNextPages(int maxNumOfNextPages) {
        this.maxNumOfNextPages = maxNumOfNextPages;
    }

    public int getMaxLinkExpanderSize() {
        return maxLinkExpanderSize;
    }

    public void setMaxLinkExpanderSize(int maxLinkExpanderSize) {
        this.maxLinkExpanderSize = maxLinkExpanderSize;
    }

    public String getDefaultDownloadFolder() {
        return defaultDownloadFolder;
    }

    public void setDefaultDownloadFolder(String defaultDownloadFolder) {
        this.defaultDownloadFolder = defaultDownloadFolder;
    }

    public boolean isRememberLastUsedFolder() {
        return rememberLastUsedFolder;
    }

    public void setRememberLastUsedFolder(boolean rememberLastUsedFolder) {
        this.rememberLastUsedFolder = rememberLastUsedFolder;
    }

    public int getAllowedNumOfConcurrentDownloads() {
        return allowedNumOfConcurrentDownloads;
    }

    public void setAllowedNumOfConcurrentDownloads(int allowedNumOfConcurrentDownloads) {
        this.allowedNumOfConcurrentDownloads = allowedNumOfConcurrentDownloads;
    }

    public int getMaxNumberOfRetries() {
        return maxNumberOfRetries;
    }

    public void setMaxNumberOfRetries(int maxNumberOfRetries) {
        this.maxNumberOfRetries = maxNumberOfRetries;
    }

    public String getFolderSaveOption() {
        return folderSaveOption;
    }

    public void setFolderSaveOption(String folderSaveOption) {
        this.folderSaveOption = folderSaveOption;
    }

    public int getInterCrawlDelay() {
        return interCrawlDelay;
    }

    public void setInterCrawlDelay(int interCrawlDelay) {
        this.interCrawlDelay = interCrawlDelay;
    }

    public boolean isUseEasyRecaptchaChallenge() {
        return useEasyRecaptchaChallenge;
    }

    public void setUseEasyRecaptchaChallenge(boolean useEasyRecaptchaChallenge) {
        this.useEasyRecaptchaChallenge = useEasyRecaptchaChallenge;
    }

    public UserDefinedConfig getUserDefinedConfig() {
        return userDefinedConfig;
    }

    public void setUserDefinedConfig(UserDefinedConfig usrDefConfig) {
        userDefinedConfig = usrDefConfig;
    }

    public int getMaxNumConcurrentCrawls() {
        return maxNumConcurrentCrawls;
    }

    public void setMaxNumConcurrentCrawls(int maxNumConcurrentCrawls) {
        this.maxNumConcurrentCrawls = maxNumConcurrentCrawls;
    }

    public String getCustomUserAgent() {
        return customUserAgent;
    }

    public void setCustomUserAgent(String customUserAgent) {
        this.customUserAgent = customUserAgent;
    }

    public String getCookiesImportData() {
        return cookiesImportData;
    }

    /**
     * Package-private, so only classes in this package can store raw codec data; other callers use
     * setCookiesImportText.
     */
    void setCookiesImportData(String cookiesImportData) {
        this.cookiesImportData = cookiesImportData;
    }

    /**
     * A null stored value is returned as null without calling the codec; any non-null value is
     * decrypted on every call, so the plain text is never cached.
     */
    public String getCookiesImportText() {
        final String encoded = getCookiesImportData();
        return encoded == null ? encoded : SecretCodec.getInstance().decrypt(encoded);
    }

    /**
     * Null is stored as null and clears the field; any other text is encrypted before storing, so
     * the field never receives plain text from this method.
     */
    public void setCookiesImportText(String cookiesImportText) {
        if (cookiesImportText == null) setCookiesImportData(cookiesImportText);
        else setCookiesImportData(SecretCodec.getInstance().encrypt(cookiesImportText));
    }

    public int getBrowserPageGrabDelay() {
        return browserPageGrabDelay;
    }

    /**
     * The parameter name differs from the field, but the value goes into browserPageGrabDelay.
     */
    public void setBrowserPageGrabDelay(int browserWaitPeriod) {
        this.browserPageGrabDelay = browserWaitPeriod;
    }

    public int getBrowserConnectTimeout() {
        return browserConnectTimeout;
    }

    public void setBrowserConnectTimeout(int browserConnectTimeout) {
        this.browserConnectTimeout = browserConnectTimeout;
    }

    public String getDefaultYoutubeQuality() {
        return defaultYoutubeQuality;
    }

    public void setDefaultYoutubeQuality(String defaultYoutubeQuality) {
        this.defaultYoutubeQuality = defaultYoutubeQuality;
    }

    /**
     * Like getPropertiesMap, it replaces a null field with a new empty HashMap and keeps it, so a
     * map set to null is recreated on the next read.
     */
    public Map<String, APICredentialConfig> getApiCredentialsMap() {
        if (apiCredentialsMap == null)
            apiCredentialsMap = new HashMap<String, APICredentialConfig>();

        return apiCredentialsMap;
    }

    public void setApiCredentialsMap(Map<String, APICredentialConfig> apiCredentialsMap) {
        this.apiCredentialsMap = apiCredentialsMap;
    }

    public boolean isAutoFixUrlErrors() {
        return autoFixUrlErrors;
    }

    public void setAutoFixUrlErrors(boolean autoFixUrlErrors) {
        this.autoFixUrlErrors = autoFixUrlErrors;
    }

    public Map<String, PLFSiteConfig> getSiteConfigMap() {
        return siteConfigMap;
    }

    public void setSiteConfigMap(Map<String, PLFSiteConfig> siteConfigMap) {
        this.siteConfigMap = siteConfigMap;
    }

    public boolean isLegacyCookieImportMode() {
        return legacyCookieImportMode;
    }

    public void setLegacyCookieImportMode(boolean legacyCookieImportMode) {
        this.legacyCookieImportMode = legacyCookieImportMode;
    }

    public boolean isUpdateFileModifiedTimeWithServerValue() {
        return updateFileModifiedTimeWithServerValue;
    }

    public void setUpdateFileModifiedTimeWithServerValue(boolean updateFileModifiedTimeWithServerValue) {
        this.updateFileModifiedTimeWithServerValue = updateFileModifiedTimeWithServerValue;
    }

    public QueuedBatchRunConfig getQueuedBatchRunConfig() {
        return queuedBatchRunConfig;
    }

    public void setQueuedBatchRunConfig(QueuedBatchRunConfig queuedBatchRunConfig) {
        this.queuedBatchRunConfig = queuedBatchRunConfig;
    }

    public boolean isOverrideUpdaterConfig() {
        return overrideUpdaterConfig;
    }

    public void setOverrideUpdaterConfig(boolean overrideUpdaterConfig) {
        this.overrideUpdaterConfig = overrideUpdaterConfig;
    }

    public WFDownloadBatch.UpdaterConfig getOverrideUpdaterConfigValue() {
        return overrideUpdaterConfigValue;
    }

    public void setOverrideUpdaterConfigValue(WFDownloadBatch.UpdaterConfig overrideUpdaterConfigValue) {
        this.overrideUpdaterConfigValue = overrideUpdaterConfigValue;
    }

    public boolean isOverrideFileDownloadBySizeConstraint() {
        return overrideFileDownloadBySizeConstraint;
    }

    public void setOverrideFileDownloadBySizeConstraint(boolean overrideFileDownloadBySizeConstraint) {
        this.overrideFileDownloadBySizeConstraint = overrideFileDownloadBySizeConstraint;
    }

    public SizeConstraint getOverrideFileDownloadBySizeConstraintValue() {
        return overrideFileDownloadBySizeConstraintValue;
    }

    /**
     * Stores the given constraint as the override value and leaves
     * overrideFileDownloadBySizeConstraint unchanged.
     */
    public void setOverrideFileDownloadBySizeConstraintValue(SizeConstraint
                                                                     fileDownloadBySizeConstraint) {
        this.overrideFileDownloadBySizeConstraintValue = fileDownloadBySizeConstraint;
    }
}

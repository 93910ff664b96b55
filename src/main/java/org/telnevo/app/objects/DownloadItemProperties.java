/*
 * Holds the request and download settings for one item or for a batch's defaults: address,
 * credentials, user agent, referrer, method and body, headers, timeouts, retry count and file
 * handling. Every accessor stores and returns fields as they are, so getters hand out the live
 * header map, post data and Settings object. copyOf is the only place that builds an independent
 * instance: it copies the map and the Settings flags and passes post data through PostData.copy.
 * The strings, numbers and enum are immutable, so it shares them.
 */
package org.telnevo.app.objects;

import java.util.LinkedHashMap;
import java.util.Map;

import org.telnevo.app.utils.ConfigBean;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.utils.PostData;

/**
 * Request and download settings of one download item, or the defaults of a whole batch. Timeouts
 * are in milliseconds. Settings, when set, say which values a group edit leaves alone.
 */
@ConfigBean
public class DownloadItemProperties {

    private String address;
    private String username;
    private String password;
    private String userAgent;
    private String referringPage;
    private String requestMethod;
    private PostData postData;
    /**
     * Null and empty are different states here; copyOf keeps a null map null rather than turning
     * it into an empty one.
     */
    private Map<String, String> headers;
    /**
     * Milliseconds held in an int, so the largest timeout that fits is 2147483647 ms, about 24.8
     * days.
     */
    private int connectTimeout;
    private int readTimeout;
    private int maxNumOfRetriesForFailedDownloads;
    private boolean ignoreHotlinkProtection;
    private boolean enableFileRedownloadFromBeginning;
    private FileExistsAction fileExistsAction;
    /**
     * Null when no group-edit flags were recorded, and copyOf keeps it null in that case.
     */
    private Settings settings;

    /**
     * A separate copy (headers, post data and settings included); null gives null.
     */
    public static DownloadItemProperties copyOf(DownloadItemProperties source) {
        // A null source gives null rather than an empty instance, so callers must check the
        // result.
        if (source == null) {
            return null;
        }
        DownloadItemProperties copy = new DownloadItemProperties();
        // Strings, primitives and the enum can be shared with the source; any field added to the
        // class must also be assigned here, or copies will silently keep its default.
        copy.address = source.address;
        copy.username = source.username;
        copy.password = source.password;
        copy.userAgent = source.userAgent;
        copy.referringPage = source.referringPage;
        copy.requestMethod = source.requestMethod;
        // There is no null check here, so a null source post data is handed to PostData.copy as it
        // is.
        copy.postData = PostData.copy(source.postData);
        // A new LinkedHashMap keeps the source map's iteration order, e.g. headers Accept then
        // Cookie come out as Accept then Cookie. Later changes to either map do not reach the
        // other.
        copy.headers = source.headers == null ? null : new LinkedHashMap<>(source.headers);
        copy.connectTimeout = source.connectTimeout;
        copy.readTimeout = source.readTimeout;
        copy.maxNumOfRetriesForFailedDownloads = source.maxNumOfRetriesForFailedDownloads;
        copy.ignoreHotlinkProtection = source.ignoreHotlinkProtection;
        copy.enableFileRedownloadFromBeginning = source.enableFileRedownloadFromBeginning;
        copy.fileExistsAction = source.fileExistsAction;
        // Settings is rebuilt flag by flag, so a flag added to Settings must also be copied here,
        // or the copy will have it false.
        if (source.settings != null) {
            copy.settings = new Settings();
            copy.settings.ignoreUserAgent = source.settings.ignoreUserAgent;
            copy.settings.ignoreReferrer = source.settings.ignoreReferrer;
            copy.settings.ignoreRequestMethod = source.settings.ignoreRequestMethod;
        }
        return copy;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getReferringPage() {
        return referringPage;
    }

    public void setReferringPage(String referringPage) {
        this.referringPage = referringPage;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public PostData getPostData() {
        return postData;
    }

    public void setPostData(PostData postData) {
        this.postData = postData;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this instance; copyOf is the
     * way to get a separate map.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getMaxNumOfRetriesForFailedDownloads() {
        return maxNumOfRetriesForFailedDownloads;
    }

    public void setMaxNumOfRetriesForFailedDownloads(int maxNumOfRetriesForFailedDownloads) {
        this.maxNumOfRetriesForFailedDownloads = maxNumOfRetriesForFailedDownloads;
    }

    public boolean isIgnoreHotlinkProtection() {
        return ignoreHotlinkProtection;
    }

    public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection) {
        this.ignoreHotlinkProtection = ignoreHotlinkProtection;
    }

    public boolean isEnableFileRedownloadFromBeginning() {
        return enableFileRedownloadFromBeginning;
    }

    public void setEnableFileRedownloadFromBeginning(boolean enableFileRedownloadFromBeginning) {
        this.enableFileRedownloadFromBeginning = enableFileRedownloadFromBeginning;
    }

    public FileExistsAction getFileExistsAction() {
        return fileExistsAction;
    }

    public void setFileExistsAction(FileExistsAction fileExistsAction) {
        this.fileExistsAction = fileExistsAction;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Stores the object as given, so it is shared with the caller until copyOf is used.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Which values a group edit leaves alone. The referrer flag covers the referring page, and the
     * request method flag covers the method and post data.
     */
    @ConfigBean
    public static class Settings {

        /**
         * All three flags start false, so a fresh Settings marks no value to be left alone.
         */
        private boolean ignoreUserAgent;
        private boolean ignoreReferrer;
        private boolean ignoreRequestMethod;

        public boolean isIgnoreUserAgent() {
            return ignoreUserAgent;
        }

        public void setIgnoreUserAgent(boolean ignoreUserAgent) {
            this.ignoreUserAgent = ignoreUserAgent;
        }

        public boolean isIgnoreReferrer() {
            return ignoreReferrer;
        }

        public void setIgnoreReferrer(boolean ignoreReferrer) {
            this.ignoreReferrer = ignoreReferrer;
        }

        public boolean isIgnoreRequestMethod() {
            return ignoreRequestMethod;
        }

        public void setIgnoreRequestMethod(boolean ignoreRequestMethod) {
            this.ignoreRequestMethod = ignoreRequestMethod;
        }
    }
}

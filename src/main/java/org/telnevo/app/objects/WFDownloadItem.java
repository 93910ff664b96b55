/*
 * Wraps one ResumableBatchDownloader.DownloadItem as JavaFX properties (file name, size, progress,
 * time left, transfer rate) and passes user actions on to it. The constructor fills the properties
 * from the item's current state and then registers a ProgressListener; its callbacks and a
 * periodic timer keep the properties current. Every property write goes through Platform.runLater,
 * so writes happen on the FX application thread in the order they were queued. getProperties and
 * setProperties copy settings between the item's FileDownloader and WebLink and a
 * DownloadItemProperties, and both refuse while the download runs. Credentials and a probed link
 * size are kept as string properties on the WebLink, with credentials encrypted through
 * SecretCodec; a Basic Authorization header is added when a download starts and removed when it
 * finishes.
 */
package org.telnevo.app.objects;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.codec.binary.Base64;
import org.telnevo.app.BatchRefresher;
import org.telnevo.app.utils.ConfigBean;
import org.telnevo.app.utils.SecretCodec;
import org.telnevo.app.utils.StringCleaner;
import org.telnevo.app.utils.TextUtils;
import org.telnevo.lib.DownloadResult;
import org.telnevo.lib.FileDownloader;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.UrlHostUtils;

@ConfigBean
public final class WFDownloadItem {
    private static final Logger LOGGER = Logger.getLogger(WFDownloadItem.class.getName());
    /**
     * Key of the WebLink property that holds a probed size as a decimal string; it is written by
     * putNonStandardPropertyLinkSize and read back by getNonStandardPropertyLinkSize.
     */
    private static final String LINK_SIZE_KEY = "LINK_SIZE";
    private static final String LINK_BY_JS_ENABLED = "LINK_BY_JS_ENABLED";
    /**
     * DecimalFormat is shared by every instance and is used only through formatNumber. The pattern
     * gives two decimals, so 1.5 becomes "1.50", while INT_FORMAT rounds to a whole number.
     */
    private final static DecimalFormat DEC_FORMAT = new DecimalFormat("#0.00");
    private final static DecimalFormat INT_FORMAT = new DecimalFormat("#0");
    private static final String COMPLETE = "Complete";
    private static final String UNKNOWN = "Unknown";
    private static final String STARTED = "Started";
    private static final String STOPPED = "Stopped";
    private static final String RETRYING = "Retrying";
    
    private final StringProperty fileName = new SimpleStringProperty();
    private final LongProperty size = new SimpleLongProperty();
    private final StringProperty responseCode = new SimpleStringProperty();
    private final StringProperty progress = new SimpleStringProperty();
    private final StringProperty timeLeft = new SimpleStringProperty();
    private final StringProperty transferRate = new SimpleStringProperty();
    
    /**
     * -1 means unknown. It is written on the FX thread in updateDownloadSize and read on the timer
     * thread to compute the remaining bytes, hence volatile.
     */
    private volatile long expectedSize = -1;
    private final ResumableBatchDownloader.DownloadItem downloadItem;
    private final FileDownloader.DownloadListener fdListener;
    
    /**
     * Set from outside through setRefreshStatus; null means no refresh was attached, and the
     * refresh methods then do nothing.
     */
    private BatchRefresher.RefreshStatus refreshStatus;
    
    public WFDownloadItem(ResumableBatchDownloader.DownloadItem downloadItem){
        this.downloadItem = downloadItem;
        
        updateFileNameProperty(this.downloadItem);
        // Until the download reports a size, the size probed by the link search is shown.
        final long expected = this.downloadItem.getExpectedFileSize();
        updateDownloadSize(expected < 0 ? getNonStandardPropertyLinkSize(this.downloadItem.getDownloadLink()) : expected);
        
        final DownloadResult dr = this.downloadItem.getDownloadResult();
        // A successful result shows Complete. A failed result and a missing result both show the
        // bytes downloaded so far against the expected size, so a partial download appears at its
        // current position.
        if(dr != null){
            if(dr.isSuccessful()){
                updateProgress(COMPLETE);
            }else{
                updateProgress(this.downloadItem.getExpectedFileSize(), this.downloadItem.getDownloadedSize());
            }
        }else{
            updateProgress(this.downloadItem.getExpectedFileSize(), this.downloadItem.getDownloadedSize());
        }
        
        // The listener is registered after the initial values are queued, so its runLater updates
        // land after those values on the FX queue.
        fdListener = new ProgressListener(this);
        this.downloadItem.addDownloadListener(fdListener);
    }
    
    @Override
    public String toString() {
        return getDownloadLink().getAddress();
    }
    
    /**
     * Shows the name of the download file once a path is known; otherwise it derives a name from
     * the item's URL.
     */
    private void updateFileNameProperty(ResumableBatchDownloader.DownloadItem item) {
        final String dfPath = item.getDownloadFilePath();
        if(dfPath == null){
            updateFileName(UrlHostUtils.getFileNameFromUrl(item.getAddress()));
        }else{
            updateFileName(new File(dfPath).getName());
        }
    }
    
    /**
     * Runs on a new thread so the caller is not blocked by start; a download that is already
     * running is left alone.
     */
    public void restartManually() {
        final Runnable r = () -> {
            if(!downloadItem.isRunning()){
                getDownloadItem().start();
            }
        };
        
        new Thread(r).start();
    }
    
    /**
     * With no result, or after a success, there is nothing partial to continue, so the download
     * starts over; a failed result is resumed instead.
     */
    public void resumeManually() {
        final Runnable r = () -> {
            final DownloadResult dr = getDownloadItem().getDownloadResult();
            
            if(dr == null || dr.isSuccessful()){
                getDownloadItem().start();
            }else{
                getDownloadItem().resume();
            }
        };
        
        new Thread(r).start();
    }
    
    public void stop(){
        final Runnable r = () -> {
            getDownloadItem().stop();
        };
        
        new Thread(r).start();
    }
    
    /**
     * Unlike start, stop and resume, removal runs on the calling thread.
     */
    public void remove(){
        getDownloadItem().remove();
    }
    
    /**
     * The flag is inverted: being queue-managed means not managed manually, so true becomes
     * setManagedManually(false).
     */
    public void setQueueManged(boolean value) {
        final Runnable r = () -> {
            getDownloadItem().setManagedManually(!value);
        };
        
        new Thread(r).start();
    }
    
    public boolean isManagedManually(){
        return getDownloadItem().isManagedManually();
    }
    
    public File getParentFolder(){
        return new File(getDownloadItem().getSaveLocation());
    }
    
    public File getDownloadFileLocation(){
        final String path = getDownloadItem().getDownloadFilePath();
        return path == null? null : new File(path);
    }
    
    public String getTimeLeft() {
        return timeLeft.get();
    }

    public void setTimeLeft(String value) {
        timeLeft.set(value);
    }

    public StringProperty timeLeftProperty() {
        return timeLeft;
    }
    
    public String getProgress() {
        return progress.get();
    }

    public void setProgress(String value) {
        progress.set(value);
    }

    public StringProperty progressProperty() {
        return progress;
    }

    public String getResponseCode() {
        return responseCode.get();
    }

    public void setResponseCode(String value) {
        responseCode.set(value);
    }

    public StringProperty responseCodeProperty() {
        return responseCode;
    }
    
    public long getSize() {
        return size.get();
    }

    public void setSize(long value) {
        size.set(value);
    }

    public LongProperty sizeProperty() {
        return size;
    }

    public String getFileName() {
        return fileName.get();
    }

    public void setFileName(String value) {
        fileName.set(value);
    }

    public StringProperty fileNameProperty() {
        return fileName;
    }
    
    public String getTransferRate() {
        return transferRate.get();
    }

    public void setTransferRate(String value) {
        transferRate.set(value);
    }

    public StringProperty transferRateProperty() {
        return transferRate;
    }
    
    /**
     * Both fields are written on the FX thread. An unknown size (negative) on a completed download
     * shows the downloaded byte count instead; for example, a finished download of 5000 bytes with
     * no reported length shows 5000 while expectedSize stays -1.
     */
    public void updateDownloadSize(final long downloadSize){
        Platform.runLater(() -> {
            expectedSize = downloadSize;
            long val = downloadSize;
            if(val < 0 && isCompleted()){
                val = getDownloadedSize();
            }
            size.setValue(val);
        });
    }
    
    public long getExpectedDownloadSize() {
        return expectedSize;
    }

    public long getDownloadedSize() {
        return getDownloadItem().getDownloadedSize();
    }
    
    public WebLink getDownloadLink(){
        return getDownloadItem().getDownloadLink();
    }
    
    public DownloadResult getDownloadResult(){
        return getDownloadItem().getDownloadResult();
    }
    
    /**
     * Formats bytes per second in binary units: 512 gives "512 Bytes/s", 1536 gives "1.50 KB/s",
     * 3145728 gives "3.00 MB/s", and any negative rate gives Unknown.
     */
    private void updateTransferRate(final long trfRate){
        Platform.runLater(() -> {
            if(trfRate <= -1){
                transferRate.setValue(UNKNOWN);
            }else{
                if(trfRate < 1024){
                    transferRate.setValue(formatNumber(INT_FORMAT, trfRate) + " Bytes/s");
                }else if(trfRate < (1024*1024)){
                    transferRate.setValue(formatNumber(DEC_FORMAT, trfRate/1024.0) + " KB/s");
                }else{
                    transferRate.setValue(formatNumber(DEC_FORMAT, trfRate/(1024*1024.0)) + " MB/s");
                }
            }
        });
    }
    
    /**
     * Seconds left are computed on the calling thread as remaining bytes divided by the rate,
     * truncated. For example, 100000 bytes at 1000 B/s gives 100 s, shown as "1 mins 40 secs ",
     * and 7500 s shows "2 hours 5 mins ". Up to 60 s inclusive is shown as seconds, and a zero or
     * negative rate or a negative remainder gives Unknown.
     */
    private void updateTimeLeft(final long trfRate, long sizeRem){
        final long timeRem;
        
        if((trfRate > 0) && (sizeRem >= 0)){
            timeRem = (long)((1.0 * sizeRem)/trfRate);
            
        }else{
            timeRem = -1;
        }
        
        Platform.runLater(() -> {
            if(timeRem <= -1){
                timeLeft.setValue(UNKNOWN);
            }else{
                if(timeRem <= 60){
                    timeLeft.setValue(formatNumber(INT_FORMAT, timeRem) + " secs");
                    
                }else if(timeRem < 3600){
                    final long mins = timeRem/60;
                    final long secs = timeRem % 60;
                    
                    timeLeft.setValue(formatNumber(INT_FORMAT, mins) + " mins " + secs + " secs ");
                    
                }else{
                    final long hours = timeRem/3600;
                    final long secs = timeRem % 3600;
                    
                    timeLeft.setValue(formatNumber(INT_FORMAT, hours) + " hours " + (secs/60) + " mins ");
                }
            }
        });
    }
    
    private void updateProgress(final String s){
        Platform.runLater(() -> progress.setValue(s));
    }
    
    private void updateProgress(final long downloadSize, final long sizeRead){
        // A negative read count is clamped to 0. With a known size the result is a percentage with
        // two decimals, so 250 of 1000 gives "25.00%". With an unknown size (0 or less), perc
        // holds the byte count itself and is scaled, so 2048 gives "2.00 KB".
        final long val = sizeRead < 0? 0 : sizeRead;
        final double perc = (downloadSize <= 0)? val : ((val * 100.0)/downloadSize);
        
        final String p;
        if(downloadSize > 0){
            p = formatNumber(DEC_FORMAT, perc) + "%";
        }else{
            if(val < 1024){
                p = formatNumber(INT_FORMAT, perc) + " Bytes";
            }else if (val < (1024*1024)){
                p = formatNumber(DEC_FORMAT, (1.0 * perc)/1024) + " KB";
            }else{
                p = formatNumber(DEC_FORMAT, (1.0 * perc)/(1024*1024)) + " MB";
            }
        }
        
        updateProgress(p);
    }
    
    private void updateFileName(final String fName){
        Platform.runLater(() -> fileName.setValue(fName));
    }
    
    // The shared formats are not thread-safe, so each use holds the format's lock.
    private static String formatNumber(DecimalFormat df, Object value){
        synchronized(df){
            return df.format(value);
        }
    }

    /**
     * Membership goes through List.contains, so it depends on the DownloadItem's equals.
     */
    boolean among(List<ResumableBatchDownloader.DownloadItem> downloadItems) {
        return downloadItems.contains(getDownloadItem());
    }
    
    public boolean isRunning() {
        // Reports false when the constructor was given no item, instead of calling through null.
        if(getDownloadItem() == null){
            return false;
        }else{
            return getDownloadItem().isRunning();
        }
    }
    
    public boolean isCompleted() {
        final DownloadResult dr = getDownloadItem().getDownloadResult();
        return dr != null && dr.isSuccessful();
    }
    
    /**
     * Only a present result that was not successful counts as failed; a missing result counts as
     * not failed.
     */
    public boolean isFailed() {
        final DownloadResult dr = getDownloadResult();
        return dr == null? false : !dr.isSuccessful();
    }

    public String getFailReason(){
        return StringCleaner.getFailReason(getDownloadResult());
    }
    
    /**
     * Reads from the FileDownloader and from its own WebLink. The username and password come back
     * decrypted through AuthUtils, and the user agent is read from the User-Agent header.
     */
    public DownloadItemProperties getProperties(){
        verifyDownloadItemSet();
        verifyNotRunning();

        final ResumableBatchDownloader.DownloadItem di = getDownloadItem();
        final FileDownloader fd = di.getFileDownloader();
        final WebLink wlRuntime = fd.getDownloadLink();
        
        final DownloadItemProperties diProps = new DownloadItemProperties();
        diProps.setAddress(di.getAddress());
        diProps.setUsername(AuthUtils.getUsername(wlRuntime));
        diProps.setPassword(AuthUtils.getPassword(wlRuntime));
        diProps.setEnableFileRedownloadFromBeginning(fd.isEnableFileRedownloadFromBeginning());
        diProps.setFileExistsAction(fd.getFileExistsAction());
        diProps.setConnectTimeout(fd.getConnectTimeOut());
        diProps.setReadTimeout(fd.getReadTimeOut());
        diProps.setHeaders(wlRuntime.getHeaderPropertiesMap());
        diProps.setPostData(wlRuntime.getPostData());
        diProps.setIgnoreHotlinkProtection(fd.isIgnoreHotlinkProtection());
        diProps.setMaxNumOfRetriesForFailedDownloads(fd.getMaxNumOfRetriesForFailedDownloads());
        diProps.setReferringPage(wlRuntime.getReferringPage());
        diProps.setRequestMethod(wlRuntime.getRequestMethod());
        final String userAgentKey = "User-Agent";
        diProps.setUserAgent(wlRuntime.getHeader(userAgentKey));
        
        return diProps;
    }
    
    /**
     * Without Settings every field is applied, including the address. With Settings, the flags can
     * leave the user agent, the referrer, and the request method with its post data unchanged, and
     * the address is left as it is. Downloader options are applied in both cases, and afterwards
     * the displayed file name is derived again from the item's current path or address.
     */
    public void setProperties(DownloadItemProperties diProps){
        verifyDownloadItemSet();
        verifyNotRunning();
        
        final ResumableBatchDownloader.DownloadItem di = getDownloadItem();
        final FileDownloader fd = di.getFileDownloader();
        final WebLink wlRuntime = fd.getDownloadLink();
        
        final DownloadItemProperties.Settings diSettings = diProps.getSettings();

        if(diSettings == null){
            AuthUtils.storeAuthProperties(wlRuntime, diProps.getUsername(), diProps.getPassword());
            wlRuntime.setAddress(diProps.getAddress());
            // The header map is rebuilt from the given headers, with the user agent and referrer
            // merged in through combineWithHeadersMap.
            wlRuntime.setHeaderPropertiesMap(combineWithHeadersMap(diProps.getHeaders(), 
                    diProps.getUserAgent(), diProps.getReferringPage()));
            wlRuntime.setReferringPage(diProps.getReferringPage());
            wlRuntime.setHotlinkProtected(diProps.isIgnoreHotlinkProtection());
            wlRuntime.setRequestMethod(diProps.getRequestMethod());
            wlRuntime.setPostData(diProps.getPostData());
        }else{
            AuthUtils.storeAuthProperties(wlRuntime, diProps.getUsername(), diProps.getPassword());
            
            // An ignored user agent or referrer is passed as null, so combineWithHeadersMap does
            // not add it to the rebuilt headers.
            final String userAgent = !diSettings.isIgnoreUserAgent()? diProps.getUserAgent() : null;
            final String referrer = !diSettings.isIgnoreReferrer()? diProps.getReferringPage() : null;
            wlRuntime.setHeaderPropertiesMap(combineWithHeadersMap(diProps.getHeaders(), userAgent, referrer));

            if(!diSettings.isIgnoreReferrer()){
                wlRuntime.setReferringPage(diProps.getReferringPage());
            }
            
            wlRuntime.setHotlinkProtected(diProps.isIgnoreHotlinkProtection());
            
            if(!diSettings.isIgnoreRequestMethod()){
                wlRuntime.setRequestMethod(diProps.getRequestMethod());
                wlRuntime.setPostData(diProps.getPostData());
            }
        }
        
        fd.setEnableFileRedownloadFromBeginning(diProps.isEnableFileRedownloadFromBeginning());
        fd.setFileExistsAction(diProps.getFileExistsAction());
        fd.setConnectTimeOut(diProps.getConnectTimeout());
        fd.setReadTimeOut(diProps.getReadTimeout());
        fd.setIgnoreHotlinkProtection(diProps.isIgnoreHotlinkProtection());
        fd.setMaxNumOfRetriesForFailedDownloads(diProps.getMaxNumOfRetriesForFailedDownloads());
        updateFileNameProperty(di);
    }
    
    /**
     * Guards getProperties and setProperties, which dereference the item directly.
     */
    private void verifyDownloadItemSet() {
        if(getDownloadItem() == null){
            throw new IllegalStateException("The internal state (ie. DownloadItem) has not been set.");
        }
    }
    
    /**
     * Properties may only be read or changed between runs; a null item is left to
     * verifyDownloadItemSet.
     */
    private void verifyNotRunning() {
        if(getDownloadItem() == null){return;}
        
        if(getDownloadItem().isRunning()){
            throw new IllegalStateException("This download is currently running.");
        }
    }
    
    /**
     * A null or blank user agent removes the header instead of storing an empty value; a null
     * WebLink is ignored.
     */
    private void applyUserAgentToWebLink(String userAgent, WebLink wl) {
        if(wl != null){
            final String key = "User-Agent";
            if((userAgent == null) || userAgent.trim().isEmpty()){
                wl.removeHeader(key);
            }else{
                wl.putHeader(key, userAgent);
            }
        }
    }
    
    // Adds the user agent and referrer to the headers; an empty result is returned as null
    static Map<String, String> combineWithHeadersMap(Map<String, String> headersMap, 
            String userAgent, String referrer) {
        // A non-null map passed in is changed in place. With a null map, user agent "X" and no
        // referrer, the result is {User-Agent=X}; with nothing to add and a null or empty map, the
        // result is null.
        if(userAgent != null && !userAgent.isEmpty()){
            if(headersMap == null){
                headersMap = new HashMap<>();
            }
            headersMap.put("User-Agent", userAgent);
        }
        
        if(referrer != null && !referrer.isEmpty()){
            if(headersMap == null){
                headersMap = new HashMap<>();
            }
            headersMap.put("Referer", referrer);
        }
        
        if(headersMap != null && headersMap.isEmpty()){
            headersMap = null;
        }
        return headersMap;
    }
    
    /**
     * Builds a Basic header from the decrypted "username:password" encoded as UTF-8 and then
     * Base64. Nothing is added without a stored username, and any error is logged and swallowed so
     * that onStart still continues.
     */
    private void applyNonStandardPropsToDownloadItem() {
        try{
            // Auth
            WebLink wl = getDownloadLink();
            String userName = AuthUtils.getUsername(wl);
            if(userName != null){
                String password = AuthUtils.getPassword(wl);

                String tmp = userName + ":" + password;
                byte[] bytes = tmp.getBytes("UTF-8");
                tmp = Base64.encodeBase64String(bytes);

                wl.putHeader("Authorization", "Basic " + tmp);
            }
        }catch(Throwable t){
            LOGGER.log(Level.SEVERE, "Error applying non standard props to download item", t);
        }
    }
    
    /**
     * Removes the header only when a username is stored, matching the condition under which
     * applyNonStandardPropsToDownloadItem added it.
     */
    private void removeNonStandardPropsFromDownloadItem() {
        try{
            WebLink wl = getDownloadLink();
            // Auth
            String userName = AuthUtils.getUsername(wl);
            if(userName != null){
                wl.removeHeader("Authorization");
            }
        }catch(Throwable t){
            LOGGER.log(Level.SEVERE, "Error removing non-standard props from download item", t);
        }
    }
    
    public static void putNonStandardPropertyLinkSize(WebLink wl, long val){
        wl.putProperty(LINK_SIZE_KEY, String.valueOf(val));
    }
    
    /**
     * A missing property gives -1, the same value used for an unknown size elsewhere in this
     * class; a present value is converted by TextUtils.toLong.
     */
    public static long getNonStandardPropertyLinkSize(WebLink wl){
        final String linkSize = wl.getProperty(LINK_SIZE_KEY);
        if(linkSize != null){
            return TextUtils.toLong(linkSize);
        }else{
            return -1;
        }
    }
    
    public static void removeNonStandardPropertyLinkSize(WebLink wl){
        wl.removeProperty(LINK_SIZE_KEY);
    }
    
    public static void putNonStandardPropertyLinkByJSEnabled(WebLink wl, boolean val){
        wl.putProperty(LINK_BY_JS_ENABLED, String.valueOf(val));
    }
    
    /**
     * A missing property gives false; Boolean.parseBoolean returns true only for "true", ignoring
     * case.
     */
    public static boolean getNonStandardPropertyLinkByJSEnabled(WebLink wl){
        final String jsEnabled = wl.getProperty(LINK_BY_JS_ENABLED);
        if(jsEnabled != null){
            return Boolean.parseBoolean(jsEnabled);
        }else{
            return false;
        }
    }
    
    /**
     * The comparison ignores case, and a missing property gives false because
     * equalsIgnoreCase(null) is false.
     */
    public static boolean isIntermediateLink(WebLink wl){
        return "true".equalsIgnoreCase(wl.getProperty("IntermediateLink"));
    }

    public void setRefreshStatus(BatchRefresher.RefreshStatus rs) {
        this.refreshStatus = rs;
    }
    
    public boolean isRefreshing(){
        if(refreshStatus == null){
            return false;
        }else{
            return refreshStatus.isRefreshing();
        }
    }
    
    public void cancelRefresh(){
        if(refreshStatus != null){
            refreshStatus.cancelRefresh();
        }
    }

    public ResumableBatchDownloader.DownloadItem getDownloadItem() {
        return downloadItem;
    }
    
    /**
     * Keeps credentials encrypted with SecretCodec, either as WebLink properties or in a map under
     * the same two keys. Decryption errors are logged and turn into null.
     */
    static class AuthUtils{
        
        private static final String USERNAME_PROPERTY = "AUTH_USERNAME";
        private static final String PASSWORD_PROPERTY = "AUTH_PASSWORD";
        
        private AuthUtils(){}
        
        private static String getUsername(WebLink wl) {
            return getAuthValue(USERNAME_PROPERTY, wl);
        }
        
        private static String getPassword(WebLink wl) {
            return getAuthValue(PASSWORD_PROPERTY, wl);
        }
        
        /**
         * A missing or empty stored value gives null without calling the codec.
         */
        private static String getAuthValue(String name, WebLink wl) {
            final String encrypted = wl.getProperty(name);
            if(encrypted == null || encrypted.isEmpty()){
                return null;
                
            }else{
                try{
                    return SecretCodec.getInstance().decrypt(encrypted);
                }catch(Throwable t){
                    LOGGER.log(Level.SEVERE, "Error extracting auth", t);
                    return null;
                }
            }
        }
        
        private static void storeAuthProperties(WebLink wl, String username, String password) {
            try{
                // An empty or missing username clears both properties, so a password is never
                // stored without a username.
                if(username == null || username.isEmpty()){
                    wl.removeProperty(USERNAME_PROPERTY);
                    wl.removeProperty(PASSWORD_PROPERTY);
                }else{
                    wl.putProperty(USERNAME_PROPERTY, SecretCodec.getInstance().encrypt(username));
                    wl.putProperty(PASSWORD_PROPERTY, SecretCodec.getInstance().encrypt(password));
                }
            }catch(Throwable t){
                LOGGER.log(Level.SEVERE, "Error extracting auth", t);
            }
        }
        
        /**
         * The map holds encrypted values under the property keys, and getUsernameFromMap and
         * getPasswordFromMap read it back. The result is null without a username; if encrypting
         * the password fails after the username was added, the map holds only the username.
         */
        static Map<String, String> buildAuthHeaders(String username, String password) {
            Map<String, String> headersMap = null;
            try{
                if(username != null && !username.isEmpty()){
                    headersMap = new HashMap<>();
                    headersMap.put(USERNAME_PROPERTY, SecretCodec.getInstance().encrypt(username));
                    headersMap.put(PASSWORD_PROPERTY, SecretCodec.getInstance().encrypt(password));
                }
            }catch(Throwable t){
                LOGGER.log(Level.SEVERE, "Error extracting auth", t);
            }
            return headersMap;
        }
        
        private static String getAuthValueFromMap(String name, Map<String, String> headersMap) {
            if(headersMap == null){return null;}
            
            final String encrypted = headersMap.get(name);
            if(encrypted == null || encrypted.isEmpty()){
                return null;
                
            }else{
                try{
                    return SecretCodec.getInstance().decrypt(encrypted);
                }catch(Throwable t){
                    LOGGER.log(Level.SEVERE, "Error extracting auth", t);
                    return null;
                }
            }
        }
        
        static String getUsernameFromMap(Map<String, String> headersMap) {
            return getAuthValueFromMap(USERNAME_PROPERTY, headersMap);
        }
        
        static String getPasswordFromMap(Map<String, String> headersMap) {
            return getAuthValueFromMap(PASSWORD_PROPERTY, headersMap);
        }
    }

    /**
     * Receives download callbacks for one owner and keeps byte counts for the progress text and
     * for the rate timer.
     */
    private static class ProgressListener implements FileDownloader.DownloadListener {

        /**
         * Guards bytesInInterval, which the download callbacks add to and the timer task reads and
         * resets.
         */
        private final Object bytesLock = new Object();
        
        private long startTime;
        private boolean retrying;
        
        /**
         * Length of one rate interval in milliseconds; it is also the timer's initial delay and
         * its period.
         */
        private final int PERIOD_MS = 1500;
        
        private long totalSize;
        private long bytesDone;
        private long bytesInInterval;
        private final WFDownloadItem owner;
        
        private Timer timer;
        private TimerTask speedTask;

        private ProgressListener(WFDownloadItem owner) {
            this.owner = owner;
        }
        
        // Periodically turns the bytes read in each interval into a transfer rate and time estimate
        private synchronized void startTimer(){
            // Any earlier timer is stopped first so that repeated starts never leave two rate
            // tasks running.
            stopTimer();
            
            speedTask = new TimerTask(){
                
                @Override
                public void run() {
                    final long bytesRead;
                    synchronized(bytesLock){
                        bytesRead = bytesInInterval;
                        bytesInInterval = 0;
                    }
                    
                    // Converts the interval's bytes to bytes per second; for example, 3000 bytes
                    // in 1500 ms gives 2000 B/s.
                    final long speed = (long)(bytesRead * 1000.0/PERIOD_MS);
                    owner.updateTransferRate(speed);
                    // While expectedSize is -1 the remainder is negative, so updateTimeLeft shows
                    // Unknown.
                    final long sizeRemaining = owner.expectedSize - owner.getDownloadItem().getDownloadedSize();
                    owner.updateTimeLeft(speed, sizeRemaining);
                }
            };
            
            if(timer == null){
                // A daemon timer, so it does not keep the JVM alive.
                timer = new Timer(true);
            }
            
            // The first measurement runs one full period after start.
            timer.scheduleAtFixedRate(speedTask, PERIOD_MS, PERIOD_MS);
        }
        
        private synchronized void stopTimer(){
            if(speedTask != null){
                speedTask.cancel();
            }
            if(timer != null){
                // A cancelled Timer cannot be reused, so it is dropped and startTimer creates a
                // new one.
                timer.cancel();
                timer = null;
            }
        }
        
        @Override
        public void onStart() {
            // All counters reset on every start, including restarts and resumes.
            totalSize = -1;
            bytesDone = 0;
            bytesInInterval = 0;
            retrying = false;
            startTime = System.nanoTime();
            
            // The Authorization header added here is removed again in onFinished.
            owner.applyNonStandardPropsToDownloadItem();
            owner.updateProgress(STARTED);
            
            startTimer();
        }

        @Override
        public void onRetrying() {
            retrying = true;
            owner.updateProgress(RETRYING);
        }

        @Override
        public void onDelayObserved(long delay) {
            // The delay is given in milliseconds and cut to whole seconds; for example, 2500 while
            // not retrying gives "Started. 2s delay observed.".
            final long seconds = delay/1000;
            final String s = retrying? RETRYING : STARTED;
            final String val = s + ". " + seconds + "s delay observed.";
            owner.updateProgress(val);
        }

        @Override
        public void onFileNameReceived(String fName) {
            owner.updateFileName(fName);
        }

        @Override
        public void onConnectionEvent(int eventId, String url, String message) {
        }

        @Override
        public void onSizeKnown(long downloadSize, long fileSize) {
            // With downloadSize 1000 and fileSize 400, bytesDone starts at 600. With a size of 0
            // or less, it starts at 0 and the count shows plain bytes.
            bytesInInterval = 0;
            totalSize = downloadSize;
            bytesDone = (totalSize <= 0)? 0 : downloadSize - fileSize;
            owner.updateDownloadSize(downloadSize);
        }

        @Override
        public void onBytesRead(final long bytesRead) {
            // This percentage is a whole number (600 of 1000 gives "60%"), unlike the two-decimal
            // value set by the owner's own updateProgress. With an unknown total, the running byte
            // count is shown scaled, as there.
            bytesDone += bytesRead;
            
            final double perc = (totalSize <= 0)? bytesDone : ((bytesDone * 100.0)/totalSize);
            
            final String p;
            if(totalSize > 0){
                p = formatNumber(INT_FORMAT, perc) + "%";
                
            }else{
                if(bytesDone < 1024){
                   p = formatNumber(INT_FORMAT, perc) + " Bytes";
                   
                }else if (bytesDone < (1024*1024)){
                   p = formatNumber(DEC_FORMAT, (1.0 * perc)/1024) + " KB";
                   
                }else{
                   p = formatNumber(DEC_FORMAT, (1.0 * perc)/(1024*1024)) + " MB";
                }
            }
            
            owner.updateProgress(p);
            
            synchronized(bytesLock){
                // Added under the lock so the timer's read-and-reset never loses bytes.
                bytesInInterval += bytesRead;
            }
        }

        @Override
        public void onPaused() {
            owner.updateProgress("Paused");
        }

        @Override
        public void onResumed() {
            owner.updateProgress("Resumed");
        }

        @Override
        public void onFinished(DownloadResult result) {
            // The timer stops first so that no rate update follows the final status.
            stopTimer();
            owner.removeNonStandardPropsFromDownloadItem();
            
            if(result == null || !result.isSuccessful()){
                owner.updateProgress(STOPPED);
            }else{
                owner.updateProgress(COMPLETE);
                // If totalSize is still -1, updateDownloadSize shows the downloaded byte count,
                // but only when the item already reports success at the moment the FX task runs.
                owner.updateDownloadSize(totalSize);
            }
        }

        @Override
        public void onWfEvent(String code, Object info) {
            // Three event codes map to refresh status text; any other code is only logged.
            if("RESOLVING_HTTP_ERROR".equals(code)){
                owner.updateProgress("Refreshing");
            }else if("HTTP_ERROR_RESOLVED".equals(code)){
                owner.updateProgress("Refresh Ok");
            }else if("HTTP_ERROR_UNRESOLVED".equals(code)){
                owner.updateProgress("Refresh Failed");
            }else{
                LOGGER.log(Level.INFO, "Unsupported wf-event {0}", code);
            }
        }
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): downloads the file of one
// batch item over HTTP(S) with java.net.HttpURLConnection (so the default ProxySelector, Authenticator
// and CookieHandler apply): request method, POST data, headers, Referer, timeouts, retries (more, with
// longer timeouts, when ConnectionSettings expects erratic connections), the item delay, resuming a
// partial file with a Range request and the file-exists action. Its settings are plain fields (Gson
// stores them with the batch); listeners and the live connection are transient.
package org.telnevo.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telnevo.lib.hooks.DownloadHook;
import org.telnevo.lib.hooks.DownloadHookRegistry;
import org.telnevo.lib.hooks.HttpHook;
import org.telnevo.lib.hooks.HttpHookRegistry;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.ConnectionSettings;
import org.telnevo.lib.utils.PostData;
import org.telnevo.lib.utils.UrlHostUtils;

public class FileDownloader {

    private static final Logger LOGGER = Logger.getLogger(FileDownloader.class.getName());
    private static final int MAX_REDIRECTS = 10;
    private static final Pattern DISPOSITION_NAME_STAR = Pattern.compile("filename\\*\\s*=\\s*([^']*)''([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE);

    private WebLink downloadLink;
    /** Used where a timeout or retry count is negative, which the program stores for "not set". */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;
    private static final int DEFAULT_RETRIES = 3;

    private int connectTimeOut = DEFAULT_CONNECT_TIMEOUT;
    private int readTimeOut = DEFAULT_READ_TIMEOUT;
    private long delay;
    private int maxNumOfRetriesForFailedDownloads = DEFAULT_RETRIES;
    private FileExistsAction fileExistsAction = FileExistsAction.CREATE_NUMBERED_FILENAME;
    private boolean ignoreHotlinkProtection;
    private boolean enableFileRedownloadFromBeginning;

    private transient List<DownloadListener> downloadListeners;
    private transient List<Listener> listeners;
    private transient volatile HttpURLConnection connection;
    private transient volatile boolean stopRequested;
    /** The batch's header map during a run, sent where the link sets no value. */
    private transient volatile Map<String, String> batchHeaders;

    /** Progress callbacks of one download; every method has an empty default. */
    public interface DownloadListener {
        default void onStart() {}
        default void onDelayObserved(long delay) {}
        default void onRetrying() {}
        default void onConnectionEvent(int eventId, String url, String message) {}
        default void onFileNameReceived(String fName) {}
        /** downloadSize: the whole file (-1 unknown); fileSize: the bytes this answer carries. */
        default void onSizeKnown(long downloadSize, long fileSize) {}
        default void onBytesRead(long bytesRead) {}
        default void onPaused() {}
        default void onResumed() {}
        default void onWfEvent(String code, Object info) {}
        default void onFinished(DownloadResult result) {}
    }

    /** The same events under the second set of names; both kinds are always fired. */
    public interface Listener {
        default void onStarted() {}
        default void onConnected() {}
        default void onResponse(int status, String message, String detail) {}
        default void onDownloadSize(long size) {}
        default void onEstimatedSize(long estimatedFileSize) {}
        default void onProgress(long downloaded, long total) {}
        default void onStatus(String message) {}
        default void onPaused() {}
        default void onResumed() {}
        default void onEvent(String work, Object arg) {}
        default void onFinished(DownloadResult result) {}
    }

    private FileDownloader() {
    }

    FileDownloader(WebLink link) {
        this.downloadLink = link;
    }

    /** The live link: changing it (e.g. its address) changes what the next attempt requests. */
    public WebLink getDownloadLink() {
        return downloadLink;
    }

    public int getConnectTimeOut() {
        return connectTimeOut;
    }

    public void setConnectTimeOut(int connectTimeOut) {
        this.connectTimeOut = connectTimeOut;
    }

    public int getReadTimeOut() {
        return readTimeOut;
    }

    public void setReadTimeOut(int readTimeOut) {
        this.readTimeOut = readTimeOut;
    }

    /** Milliseconds waited before the download starts. */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    public int getMaxNumOfRetriesForFailedDownloads() {
        return maxNumOfRetriesForFailedDownloads;
    }

    public void setMaxNumOfRetriesForFailedDownloads(int maxNumOfRetriesForFailedDownloads) {
        this.maxNumOfRetriesForFailedDownloads = maxNumOfRetriesForFailedDownloads;
    }

    public FileExistsAction getFileExistsAction() {
        return fileExistsAction;
    }

    public void setFileExistsAction(FileExistsAction fileExistsAction) {
        this.fileExistsAction = fileExistsAction;
    }

    /** When set, a Referer (the referring page, else the site's root) is sent to pass hotlink checks. */
    public boolean isIgnoreHotlinkProtection() {
        return ignoreHotlinkProtection;
    }

    public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection) {
        this.ignoreHotlinkProtection = ignoreHotlinkProtection;
    }

    /** When set, a partial file is downloaded again from the start instead of being resumed. */
    public boolean isEnableFileRedownloadFromBeginning() {
        return enableFileRedownloadFromBeginning;
    }

    public void setEnableFileRedownloadFromBeginning(boolean enableFileRedownloadFromBeginning) {
        this.enableFileRedownloadFromBeginning = enableFileRedownloadFromBeginning;
    }

    synchronized List<DownloadListener> downloadListeners() {
        if (downloadListeners == null) {
            downloadListeners = new CopyOnWriteArrayList<>();
        }
        return downloadListeners;
    }

    synchronized List<Listener> listeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    /* ---------------- running a download ---------------- */

    void requestStop() {
        stopRequested = true;
        HttpURLConnection c = connection;
        if (c != null) {
            c.disconnect();
        }
    }

    /**
     * Runs the whole download of the item on the calling thread and always ends with onFinished.
     * fresh: ignore a partial file of the item and start from byte 0.
     */
    DownloadResult run(ResumableBatchDownloader.DownloadItem item, boolean fresh) {
        stopRequested = false;
        ResumableBatchDownloader owner = item.getOwner();
        batchHeaders = owner == null ? null : owner.getHeaderPropertiesMap();
        fireStart();
        DownloadResult result;
        try {
            result = attempts(item, fresh);
        } catch (InterruptedException e) {
            result = DownloadResult.stopped(item.getDownloadFilePath(), item.getDownloadedSize());
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Download failed: " + downloadLink, e);
            result = DownloadResult.failure(0, e.toString(), item.getDownloadFilePath(), item.getDownloadedSize());
        } finally {
            connection = null;
        }
        item.setDownloadResult(result);
        fireFinished(result);
        return result;
    }

    private DownloadResult attempts(ResumableBatchDownloader.DownloadItem item, boolean fresh) throws InterruptedException {
        if (delay > 0) {
            fireDownload(l -> l.onDelayObserved(delay));
            fireStatus("Waiting " + delay + " ms");
            Thread.sleep(delay);
        }

        ResumableBatchDownloader owner = item.getOwner();
        int maxRetries = maxNumOfRetriesForFailedDownloads < 0 ? DEFAULT_RETRIES : maxNumOfRetriesForFailedDownloads;
        if (ConnectionSettings.optimizeForErraticConnections) {
            maxRetries = Math.max(maxRetries, ConnectionSettings.ERRATIC_ATTEMPTS - 1);
        }
        int failures = 0;
        int handled = 0;
        boolean refreshed = false;
        boolean restart = fresh;

        while (true) {
            if (stopRequested) {
                return DownloadResult.stopped(item.getDownloadFilePath(), item.getDownloadedSize());
            }
            DownloadResult result;
            try {
                result = transfer(item, restart);
            } catch (HttpStatusException e) {
                if (stopRequested) {
                    return DownloadResult.stopped(item.getDownloadFilePath(), item.getDownloadedSize());
                }
                int retries = Math.max(1, maxRetries);
                long backOff = Math.min(60, 1L << Math.min(failures, 6));
                if (owner != null && handled < retries) {
                    fireEvent("RESOLVING_HTTP_ERROR", e.status);
                    long wait = owner.handleHttpError(e.status, e.reason, e.retryAfterSeconds, backOff, item, this);
                    fireEvent(wait >= 0 ? "HTTP_ERROR_RESOLVED" : "HTTP_ERROR_UNRESOLVED", e.status);
                    if (wait >= 0) {
                        handled++;
                        fireDownload(DownloadListener::onRetrying);
                        fireStatus("Retrying");
                        Thread.sleep(wait * 1000);
                        continue;
                    }
                }
                boolean retryable = e.status == 408 || e.status == 429 || e.status >= 500;
                if (retryable && failures < maxRetries) {
                    failures++;
                    fireDownload(DownloadListener::onRetrying);
                    fireStatus("Retrying");
                    Thread.sleep((e.retryAfterSeconds > 0 ? Math.min(e.retryAfterSeconds, 120) : backOff) * 1000);
                    continue;
                }
                return DownloadResult.failure(e.status, e.toString(), item.getDownloadFilePath(), item.getDownloadedSize());
            } catch (IOException e) {
                if (stopRequested) {
                    return DownloadResult.stopped(item.getDownloadFilePath(), item.getDownloadedSize());
                }
                LOGGER.log(Level.INFO, "Download attempt failed: {0} ({1})", new Object[]{downloadLink, e.toString()});
                if (failures < maxRetries) {
                    failures++;
                    fireDownload(DownloadListener::onRetrying);
                    fireStatus("Retrying");
                    Thread.sleep(Math.min(60, 1L << Math.min(failures, 6)) * 1000);
                    restart = false;
                    continue;
                }
                return DownloadResult.failure(0, e.toString(), item.getDownloadFilePath(), item.getDownloadedSize());
            }

            // A finished file smaller than expected by the batch: refresh the link and fetch it once more.
            if (result.isSuccessful() && !refreshed && owner != null && owner.refreshLink(item, result)) {
                refreshed = true;
                restart = true;
                fireDownload(DownloadListener::onRetrying);
                continue;
            }
            return result;
        }
    }

    /** One request; writes (or continues) the item's file. Throws on HTTP errors and I/O failures. */
    private DownloadResult transfer(ResumableBatchDownloader.DownloadItem item, boolean restart)
            throws IOException, InterruptedException {
        String knownPath = item.getDownloadFilePath();
        File target = knownPath == null ? null : new File(knownPath);
        long existing = 0;
        if (target != null && target.isFile() && !restart && !enableFileRedownloadFromBeginning) {
            existing = target.length();
        }

        HttpURLConnection con = open(existing);
        int code = con.getResponseCode();

        if (code == 416 && existing > 0) {
            // The range starts at or past the end: the file is complete when its size matches.
            long total = totalFromContentRange(con.getHeaderField("Content-Range"));
            con.disconnect();
            if (total == existing) {
                item.setSizes(existing, existing);
                return DownloadResult.success(code, target.getPath(), existing);
            }
            existing = 0;
            con = open(0);
            code = con.getResponseCode();
        }
        if (code >= 400) {
            String message = con.getResponseMessage();
            long retryAfter = parseRetryAfter(con.getHeaderField("Retry-After"));
            con.disconnect();
            throw new HttpStatusException(code, message, retryAfter);
        }

        if (target == null) {
            String folder = item.getSaveLocation();
            String name = fileName(con);
            target = new File(folder, name);
            if (target.exists()) {
                FileExistsAction action = fileExistsAction == null ? FileExistsAction.CREATE_NUMBERED_FILENAME : fileExistsAction;
                if (action == FileExistsAction.ASK_WHAT_TO_DO) {
                    action = ask(item, target);
                }
                switch (action) {
                    case FAIL:
                        con.disconnect();
                        return DownloadResult.failure(code, "File already exists: " + target.getPath(), null, 0);
                    case OVERWRITE_EXISTING_FILE:
                        break;
                    case APPEND_TO_EXISTING_FILE:
                        if (target.isFile() && target.length() > 0) {
                            con.disconnect();
                            existing = target.length();
                            con = open(existing);
                            code = con.getResponseCode();
                            if (code == 416) {
                                con.disconnect();
                                item.setDownloadFilePath(target.getPath());
                                item.setSizes(existing, existing);
                                return DownloadResult.success(code, target.getPath(), existing);
                            }
                            if (code >= 400) {
                                String message = con.getResponseMessage();
                                long retryAfter = parseRetryAfter(con.getHeaderField("Retry-After"));
                                con.disconnect();
                                throw new HttpStatusException(code, message, retryAfter);
                            }
                        }
                        break;
                    default:
                        target = numbered(target);
                }
            }
            item.setDownloadFilePath(target.getPath());
            final String fName = target.getName();
            fireDownload(l -> l.onFileNameReceived(fName));
        }

        boolean append = existing > 0 && code == 206;
        if (!append) {
            existing = 0;
        }
        long length = con.getContentLengthLong();
        long total = append ? totalFromContentRange(con.getHeaderField("Content-Range")) : length;
        if (total < 0 && length >= 0) {
            total = existing + length;
        }

        DownloadHook hook = DownloadHookRegistry.getHook();
        if (hook != null && !hook.acceptDownload(item.getOwner(), item, total)) {
            con.disconnect();
            return DownloadResult.failure(code, "Skipped: the program did not accept this download (file size: " + total + " bytes)",
                    item.getDownloadFilePath(), item.getDownloadedSize());
        }

        final long whole = total;
        final long remaining = total < 0 ? -1 : total - existing;
        item.setSizes(total, existing);
        fireDownload(l -> l.onSizeKnown(whole, remaining));
        fireListener(l -> l.onDownloadSize(whole));
        fireListener(l -> l.onEstimatedSize(whole));

        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            con.disconnect();
            throw new IOException("Cannot create folder " + parent);
        }

        long done = existing;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(target, append)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                item.setSizes(total, done);
                final int read = n;
                final long sofar = done;
                fireDownload(l -> l.onBytesRead(read));
                fireListener(l -> l.onProgress(sofar, whole));
                if (stopRequested) {
                    return DownloadResult.stopped(target.getPath(), done);
                }
            }
        } finally {
            con.disconnect();
        }
        if (total >= 0 && done < total) {
            throw new IOException("Connection closed after " + done + " of " + total + " bytes");
        }
        item.setSizes(total < 0 ? done : total, done);
        return DownloadResult.success(code, target.getPath(), done);
    }

    /** Connects (following redirects, also between http and https) and returns the answered connection. */
    private HttpURLConnection open(long rangeStart) throws IOException {
        WebLink link = downloadLink;
        WebLink hop = link.copy();
        String method = link.getRequestMethod() == null ? "GET" : link.getRequestMethod().toUpperCase();
        for (int i = 0; ; i++) {
            hop.setRequestMethod(method);
            HttpURLConnection con = UrlHostUtils.openConnection(hop);
            con.setInstanceFollowRedirects(false);
            con.setConnectTimeout(ConnectionSettings.timeout(connectTimeOut < 0 ? DEFAULT_CONNECT_TIMEOUT : connectTimeOut));
            con.setReadTimeout(ConnectionSettings.timeout(readTimeOut < 0 ? DEFAULT_READ_TIMEOUT : readTimeOut));
            if (batchHeaders != null) {
                // The batch's values replace the library's defaults (e.g. its User-Agent), not the link's own headers.
                Map<String, String> own = hop.getHeaderPropertiesMap();
                for (Map.Entry<String, String> e : batchHeaders.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null && (own == null || !own.containsKey(e.getKey()))) {
                        con.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
            }
            if (ignoreHotlinkProtection && con.getRequestProperty("Referer") == null) {
                con.setRequestProperty("Referer", link.getReferringPage() != null ? link.getReferringPage()
                        : UrlHostUtils.getBaseUrl(hop.getAddress()));
            }
            if (rangeStart > 0) {
                con.setRequestProperty("Range", "bytes=" + rangeStart + "-");
            }
            HttpHook httpHook = HttpHookRegistry.getHook();
            if (httpHook != null) {
                httpHook.onRequest(con);
            }
            connection = con;
            final String address = hop.getAddress();
            fireDownload(l -> l.onConnectionEvent(1, address, "Connecting"));
            fireStatus("Connecting to " + address);

            PostData post = link.getPostData();
            if ("POST".equals(method) && post != null && post.getContent() != null) {
                byte[] body = post.isBinary() ? Base64.getDecoder().decode(post.getContent())
                        : post.getContent().getBytes(StandardCharsets.UTF_8);
                con.setDoOutput(true);
                if (con.getRequestProperty("Content-Type") == null) {
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }

            int code = con.getResponseCode();
            String message = con.getResponseMessage();
            fireDownload(l -> l.onConnectionEvent(code, address, message));
            fireListener(Listener::onConnected);
            fireListener(l -> l.onResponse(code, message, address));

            String location = con.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && i < MAX_REDIRECTS) {
                con.disconnect();
                hop.setAddress(new URL(new URL(address), location).toString());
                if (code == 303 || ((code == 301 || code == 302) && "POST".equals(method))) {
                    method = "GET";
                    hop.setPostData(null);
                }
                continue;
            }
            return con;
        }
    }

    private FileExistsAction ask(ResumableBatchDownloader.DownloadItem item, File target) {
        AtomicReference<FileExistsAction> answer = new AtomicReference<>();
        ResumableBatchDownloader owner = item.getOwner();
        if (owner != null) {
            owner.fireFileExists(target.getPath(), answer);
        }
        FileExistsAction a = answer.get();
        return a == null || a == FileExistsAction.ASK_WHAT_TO_DO ? FileExistsAction.CREATE_NUMBERED_FILENAME : a;
    }

    /** "name (1).ext", "name (2).ext", ... : the first that does not exist. */
    private static File numbered(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File f = new File(file.getParentFile(), base + " (" + i + ")" + ext);
            if (!f.exists()) {
                return f;
            }
        }
    }

    /**
     * The name to save under: the link's CustomFileName property, else the server's
     * Content-Disposition name, else the last segment of the URL; the link's CustomFileExtension
     * replaces the extension when its FileExtensionHandleMethod is "customExt".
     */
    private String fileName(HttpURLConnection con) {
        WebLink link = downloadLink;
        String fromServer = dispositionName(con.getHeaderField("Content-Disposition"));
        if (fromServer == null) {
            fromServer = UrlHostUtils.getFileNameFromUrl(con.getURL().toString());
        }
        String name = link.getProperty("CustomFileName");
        if (name == null || name.trim().isEmpty()) {
            name = fromServer;
        } else if (name.lastIndexOf('.') < 0 && fromServer != null && fromServer.lastIndexOf('.') > 0) {
            name = name.trim() + fromServer.substring(fromServer.lastIndexOf('.'));
        }
        String customExt = link.getProperty("CustomFileExtension");
        if (customExt != null && !customExt.isEmpty() && "customExt".equals(link.getProperty("FileExtensionHandleMethod"))) {
            int dot = name == null ? -1 : name.lastIndexOf('.');
            name = (dot > 0 ? name.substring(0, dot) : name) + (customExt.startsWith(".") ? customExt : "." + customExt);
        }
        name = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "download" : name;
    }

    private static String dispositionName(String disposition) {
        if (disposition == null) {
            return null;
        }
        Matcher m = DISPOSITION_NAME_STAR.matcher(disposition);
        if (m.find()) {
            try {
                String charset = m.group(1).isEmpty() ? "UTF-8" : m.group(1);
                return URLDecoder.decode(m.group(2).trim().replace("+", "%2B"), charset);
            } catch (Exception e) {
                return m.group(2).trim();
            }
        }
        m = DISPOSITION_NAME.matcher(disposition);
        if (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(1).trim();
            return value.isEmpty() ? null : new File(value.replace('\\', '/')).getName();
        }
        return null;
    }

    /** The total from "bytes 0-99/1234" or "bytes * /1234"; -1 when absent or "*". */
    private static long totalFromContentRange(String contentRange) {
        if (contentRange == null) {
            return -1;
        }
        int slash = contentRange.lastIndexOf('/');
        try {
            return slash < 0 ? -1 : Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Seconds from a Retry-After header given in seconds; -1 when absent or a date. */
    private static long parseRetryAfter(String value) {
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /* ---------------- events ---------------- */

    private interface Call<T> {
        void on(T listener);
    }

    private <T> void each(List<T> list, Call<T> call) {
        for (T l : list) {
            try {
                call.on(l);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Download listener failed", e);
            }
        }
    }

    private void fireDownload(Call<DownloadListener> call) {
        each(downloadListeners(), call);
    }

    private void fireListener(Call<Listener> call) {
        each(listeners(), call);
    }

    private void fireStart() {
        fireDownload(DownloadListener::onStart);
        fireListener(Listener::onStarted);
    }

    private void fireStatus(String message) {
        fireListener(l -> l.onStatus(message));
    }

    private void fireEvent(String code, Object info) {
        fireDownload(l -> l.onWfEvent(code, info));
        fireListener(l -> l.onEvent(code, info));
    }

    void firePaused() {
        fireDownload(DownloadListener::onPaused);
        fireListener(Listener::onPaused);
    }

    void fireResumed() {
        fireDownload(DownloadListener::onResumed);
        fireListener(Listener::onResumed);
    }

    private void fireFinished(DownloadResult result) {
        fireDownload(l -> l.onFinished(result));
        fireListener(l -> l.onFinished(result));
    }

    /** An HTTP status of 400 or more; the text matches what the program looks for ("Status=403"). */
    static class HttpStatusException extends IOException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String reason;
        final long retryAfterSeconds;

        HttpStatusException(int status, String reason, long retryAfterSeconds) {
            super("HTTP error fetching URL. Status=" + status + (reason == null ? "" : " (" + reason + ")"));
            this.status = status;
            this.reason = reason;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }
}

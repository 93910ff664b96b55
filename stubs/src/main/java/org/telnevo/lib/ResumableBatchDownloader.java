// Stand-in for the outside library org.telnevo.lib (not served by any registry): a download batch: a save
// folder and a list of items (links) downloaded with a set number of simultaneous downloads (changeable
// while running), per-item delay, retries, headers and defaults, a folder layout, HTTP error handlers
// and an optional link refresher; start / pause / resume / stop / cancel, single items can be started,
// resumed, stopped or removed; getState()/fromState() give a Gson-friendly snapshot of the whole batch.
package org.telnevo.lib;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.OperationAbortedException;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.PostData;

public class ResumableBatchDownloader {

    private static final Logger LOGGER = Logger.getLogger(ResumableBatchDownloader.class.getName());
    private static final int MAX_FOLDER_NAME = 60;

    private String name;
    private String saveDirectory;
    private volatile int allowedNumOfConcurrentDownloads = 1;
    private long downloadItemDelay;
    private int connectTimeout = 30000;
    private int readTimeout = 60000;
    private int maxNumOfRetriesForFailedDownloads = 3;
    private FileExistsAction fileExistsAction = FileExistsAction.CREATE_NUMBERED_FILENAME;
    private FolderSaveOption folderSaveOption = FolderSaveOption.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER;
    private boolean truncateNamesForChildFolders;
    private boolean ignoreHotlinkProtection;
    private Map<String, String> headerPropertiesMap;
    private Map<String, String> otherPropertiesMap;
    private MoreDownloadItemDefaultProperties moreDownloadItemDefaultProperties;

    private final List<DownloadItem> items = new CopyOnWriteArrayList<>();
    private final List<HttpErrorHandler> errorHandlers = new CopyOnWriteArrayList<>();
    private volatile LinkRefresher refresher;
    private volatile DownloadListener downloadListener;

    private final Object lock = new Object();
    private final Deque<DownloadItem> runQueue = new ArrayDeque<>();
    private final Set<DownloadItem> queueActive = new HashSet<>();
    private Thread scheduler;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile boolean stopped;
    private volatile boolean cancelled;

    public ResumableBatchDownloader(String saveDirectory) {
        this.saveDirectory = saveDirectory;
    }

    /* ---------------- nested types ---------------- */

    /** Sub-folder layout of the downloaded files under the save folder. */
    public enum FolderSaveOption {
        /** No choice made; saved like ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER. */
        DEFAULT,
        ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER,
        /** host/dir1/dir2/... as on the server. */
        GROUP_ITEMS_BY_FULL_URL_DIRECTORIES,
        /** One folder per URL directory, named host_dir1_dir2. */
        GROUP_ITEMS_BY_URL_DIRECTORY_LONG,
        /** One folder per URL directory, named after its last directory (the host for the root). */
        GROUP_ITEMS_BY_URL_DIRECTORY_SHORT
    }

    /** Batch-level callbacks. */
    public interface DownloadListener {
        void onStarted(int tasksSize);

        void onProgress(int tasksSize, int success, int failed);

        void onFinished(int tasksSize, int success, int failed);

        void onItemsAdded(List<DownloadItem> downloadItems);

        void onItemsRemoved(List<DownloadItem> downloadItems);

        void onItemsCleared();

        void onConcurrencyChanged(int origValue, int newValue);

        /**
         * The target of an item set to ASK_WHAT_TO_DO exists. resolution is an
         * AtomicReference&lt;FileExistsAction&gt; the listener may set; left empty, a numbered name is used.
         */
        void onFileExists(String filePath, Object resolution);
    }

    /** Consulted when a download gets an HTTP error; the first handler returning true has the item retried. */
    public interface HttpErrorHandler {
        /** Any HTTP status of 400 or more; return true when something was changed (e.g. the address) and a retry makes sense. */
        boolean onHttpError(int code, DownloadItem item, FileDownloader down);

        /**
         * Statuses a server may lift later (408, 429, 5xx): return true to wait retryAfterSeconds
         * (exponentialBackOffSeconds when the server gave no Retry-After) and try again.
         */
        boolean onRetryableError(WebLink link, DownloadItem item, int httpStatus, String reason,
                String responseMessage, long retryAfterSeconds, long exponentialBackOffSeconds);
    }

    /** Re-resolves the link of a finished item that looks incomplete. */
    public interface LinkRefresher {
        /** Return true when the link was refreshed and the item should be downloaded once more from the start. */
        boolean refreshLink(DownloadItem item, DownloadResult result);
    }

    /** Observer of a change of download location (addItem). */
    public interface ItemObserver {
        void onStart(int totalFileCount, boolean flag, boolean isRestart);

        void onMessage(String m, String msg2);

        void onFileProgress(int current, int total);

        void onFileError(Path p, Path p1, IOException ioe);

        void onComplete(boolean canceled);
    }

    /** Defaults given to every item added to the batch. */
    public static class MoreDownloadItemDefaultProperties {
        private String referringPage;
        private String requestMethod;
        private PostData postData;
        private Map<String, String> otherPropertiesMap;
        private boolean enableFileRedownloadFromBeginning;

        public MoreDownloadItemDefaultProperties() {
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

        /** Copied into the properties of each new link (e.g. the encrypted credentials). */
        public Map<String, String> getOtherPropertiesMap() {
            return otherPropertiesMap;
        }

        public void setOtherPropertiesMap(Map<String, String> otherPropertiesMap) {
            this.otherPropertiesMap = otherPropertiesMap;
        }

        public boolean isEnableFileRedownloadFromBeginning() {
            return enableFileRedownloadFromBeginning;
        }

        public void setEnableFileRedownloadFromBeginning(boolean enableFileRedownloadFromBeginning) {
            this.enableFileRedownloadFromBeginning = enableFileRedownloadFromBeginning;
        }
    }

    /** Snapshot of a whole batch: settings and items (plain fields for Gson). */
    public static class State {
        private String name;
        private String saveDirectory;
        private int allowedNumOfConcurrentDownloads;
        private long downloadItemDelay;
        private int connectTimeout;
        private int readTimeout;
        private int maxNumOfRetriesForFailedDownloads;
        private FileExistsAction fileExistsAction;
        private FolderSaveOption folderSaveOption;
        private boolean truncateNamesForChildFolders;
        private boolean ignoreHotlinkProtection;
        private Map<String, String> headerPropertiesMap;
        private Map<String, String> otherPropertiesMap;
        private MoreDownloadItemDefaultProperties moreDownloadItemDefaultProperties;
        private List<DownloadItem> items;

        public State() {
        }
    }

    /** One link of the batch and its download; equal only to itself. */
    public static class DownloadItem {
        private FileDownloader fileDownloader;
        private volatile String downloadFilePath;
        private volatile long expectedFileSize = -1;
        private volatile long downloadedSize;
        private volatile DownloadResult downloadResult;
        private volatile boolean managedManually;

        private transient ResumableBatchDownloader owner;
        private transient volatile Thread worker;

        private DownloadItem() {
        }

        private DownloadItem(ResumableBatchDownloader owner, WebLink link) {
            this.owner = owner;
            this.fileDownloader = new FileDownloader(link);
        }

        ResumableBatchDownloader getOwner() {
            return owner;
        }

        public FileDownloader getFileDownloader() {
            return fileDownloader;
        }

        public WebLink getDownloadLink() {
            return fileDownloader.getDownloadLink();
        }

        public String getAddress() {
            WebLink link = getDownloadLink();
            return link == null ? null : link.getAddress();
        }

        public void addDownloadListener(FileDownloader.DownloadListener listener) {
            fileDownloader.downloadListeners().add(listener);
        }

        public void addListener(FileDownloader.Listener listener) {
            fileDownloader.listeners().add(listener);
        }

        public DownloadResult getDownloadResult() {
            return downloadResult;
        }

        void setDownloadResult(DownloadResult downloadResult) {
            this.downloadResult = downloadResult;
        }

        /** The file written (or being written); null before the first answer of the server. */
        public String getDownloadFilePath() {
            return downloadFilePath;
        }

        void setDownloadFilePath(String downloadFilePath) {
            this.downloadFilePath = downloadFilePath;
        }

        /** The folder the file goes to. */
        public String getSaveLocation() {
            if (downloadFilePath != null) {
                return new File(downloadFilePath).getAbsoluteFile().getParent();
            }
            return owner == null ? new File("").getAbsolutePath() : owner.folderFor(getAddress());
        }

        public long getExpectedFileSize() {
            return expectedFileSize;
        }

        public long getDownloadedSize() {
            return downloadedSize;
        }

        void setSizes(long expected, long downloaded) {
            this.expectedFileSize = expected;
            this.downloadedSize = downloaded;
        }

        public boolean isManagedManually() {
            return managedManually;
        }

        /** A manually managed item is left out of the batch queue and not stopped by the batch's stop(). */
        public void setManagedManually(boolean managedManually) {
            this.managedManually = managedManually;
        }

        public boolean isRunning() {
            return worker != null;
        }

        /** True while a download of the item has not ended. */
        public boolean isIncomplete() {
            return isRunning();
        }

        /** Downloads the item again from the start, on its own thread. */
        public void start() {
            launch(true, false);
        }

        /** Continues the item's partial file (a Range request), on its own thread. */
        public void resume() {
            launch(false, true);
        }

        /** Downloads on the calling thread (continuing a partial file) and returns the result. */
        public DownloadResult download() {
            synchronized (this) {
                if (worker != null) {
                    return DownloadResult.failure(0, "The item is already downloading", downloadFilePath, downloadedSize);
                }
                worker = Thread.currentThread();
            }
            try {
                return fileDownloader.run(this, false);
            } finally {
                // A stop() interrupts this (the caller's) thread; the mark is not left behind.
                Thread.interrupted();
                worker = null;
                if (owner != null) {
                    owner.itemEnded(this);
                }
            }
        }

        /** Stops the item's download (the partial file is kept) and waits for it to end. */
        public void stop() {
            Thread t = worker;
            if (t == null) {
                return;
            }
            fileDownloader.requestStop();
            if (t != Thread.currentThread()) {
                t.interrupt();
                try {
                    t.join(15000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        /** Forcibly stops a running download so the item can be downloaded again later. */
        public void retry() {
            stop();
        }

        /** Stops the item and takes it out of its batch. */
        public void remove() {
            stop();
            if (owner != null) {
                owner.removeItems(Collections.singletonList(this));
            }
        }

        /** Stops the item, deletes an unfinished file of it and takes it out of its batch. */
        public void discard() {
            stop();
            DownloadResult r = downloadResult;
            if (downloadFilePath != null && (r == null || !r.isSuccessful())) {
                new File(downloadFilePath).delete();
            }
            if (owner != null) {
                owner.removeItems(Collections.singletonList(this));
            }
        }

        boolean launch(boolean fresh, boolean resumed) {
            Thread t;
            synchronized (this) {
                if (worker != null) {
                    return false;
                }
                t = new Thread(() -> {
                    try {
                        if (resumed) {
                            fileDownloader.fireResumed();
                        }
                        fileDownloader.run(this, fresh);
                    } finally {
                        worker = null;
                        if (owner != null) {
                            owner.itemEnded(this);
                        }
                    }
                }, "download-" + getAddress());
                t.setDaemon(true);
                worker = t;
            }
            t.start();
            return true;
        }

        @Override
        public String toString() {
            return getAddress();
        }
    }

    /* ---------------- items ---------------- */

    /** The live item list. */
    public List<DownloadItem> getDownloadTasks() {
        return items;
    }

    public void addLink(WebLink link) {
        addLinks(Collections.singletonList(link));
    }

    /** Adds WebLinks or URL texts (blank texts are skipped) as new items. */
    public void addLinks(Collection<?> links) {
        List<DownloadItem> added = new ArrayList<>();
        for (Object o : links) {
            WebLink link;
            if (o instanceof WebLink) {
                link = (WebLink) o;
            } else if (o != null && !o.toString().trim().isEmpty()) {
                link = new WebLink(o.toString().trim());
            } else {
                continue;
            }
            added.add(newItem(link));
        }
        addItems(added);
    }

    /** Creates an item for the link (with the batch defaults), adds it to the batch and returns it. */
    public DownloadItem createEntry(WebLink link) {
        DownloadItem item = newItem(link);
        addItems(Collections.singletonList(item));
        return item;
    }

    private DownloadItem newItem(WebLink link) {
        MoreDownloadItemDefaultProperties d = moreDownloadItemDefaultProperties;
        if (d != null) {
            if (d.getReferringPage() != null) {
                link.setReferringPage(d.getReferringPage());
            }
            if (d.getRequestMethod() != null) {
                link.setRequestMethod(d.getRequestMethod());
                link.setPostData(PostData.copy(d.getPostData()));
            }
            if (d.getOtherPropertiesMap() != null) {
                d.getOtherPropertiesMap().forEach(link::putProperty);
            }
        }
        DownloadItem item = new DownloadItem(this, link);
        FileDownloader fd = item.getFileDownloader();
        fd.setDelay(downloadItemDelay);
        fd.setConnectTimeOut(connectTimeout);
        fd.setReadTimeOut(readTimeout);
        fd.setMaxNumOfRetriesForFailedDownloads(maxNumOfRetriesForFailedDownloads);
        fd.setFileExistsAction(fileExistsAction);
        fd.setIgnoreHotlinkProtection(ignoreHotlinkProtection);
        fd.setEnableFileRedownloadFromBeginning(d != null && d.isEnableFileRedownloadFromBeginning());
        return item;
    }

    private void addItems(List<DownloadItem> added) {
        if (added.isEmpty()) {
            return;
        }
        items.addAll(added);
        synchronized (lock) {
            if (running) {
                runQueue.addAll(added);
                lock.notifyAll();
            }
        }
        DownloadListener l = downloadListener;
        if (l != null) {
            l.onItemsAdded(added);
        }
    }

    void removeItems(List<DownloadItem> removed) {
        items.removeAll(removed);
        synchronized (lock) {
            runQueue.removeAll(removed);
        }
        DownloadListener l = downloadListener;
        if (l != null) {
            l.onItemsRemoved(removed);
        }
    }

    /* ---------------- running ---------------- */

    /** Downloads every item that has not succeeded yet (partial files are continued). */
    public void start() {
        Thread t;
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;
            paused = false;
            stopped = false;
            cancelled = false;
            runQueue.clear();
            for (DownloadItem item : items) {
                if (needsDownload(item)) {
                    runQueue.add(item);
                }
            }
            t = new Thread(this::runQueue, "batch-" + name);
            t.setDaemon(true);
            scheduler = t;
        }
        DownloadListener l = downloadListener;
        if (l != null) {
            l.onStarted(items.size());
        }
        t.start();
    }

    /** Continues a paused batch; otherwise the same as start(). */
    public void resume() {
        start();
    }

    /** Stops the queued downloads (partial files kept) until resume(). */
    public void pause() {
        List<DownloadItem> stoppedItems = haltQueue(false);
        synchronized (lock) {
            paused = true;
        }
        for (DownloadItem item : stoppedItems) {
            item.getFileDownloader().firePaused();
        }
    }

    /** Stops the batch and every running item that is not managed manually; ends with onFinished. */
    public void stop() {
        boolean wasRunning = running || paused;
        haltQueue(false);
        stopped = true;
        if (wasRunning) {
            fireFinished();
        }
    }

    /** Stops the batch and every running item, manually managed ones too; the batch then counts as finished. */
    public void cancel() {
        boolean wasRunning = running || paused;
        haltQueue(true);
        stopped = true;
        cancelled = true;
        if (wasRunning) {
            fireFinished();
        }
    }

    private List<DownloadItem> haltQueue(boolean all) {
        synchronized (lock) {
            running = false;
            paused = false;
            runQueue.clear();
            scheduler = null;
            lock.notifyAll();
        }
        List<DownloadItem> halted = new ArrayList<>();
        for (DownloadItem item : items) {
            if (item.isRunning() && (all || !item.isManagedManually())) {
                item.stop();
                halted.add(item);
            }
        }
        return halted;
    }

    private boolean needsDownload(DownloadItem item) {
        DownloadResult r = item.getDownloadResult();
        return !item.isManagedManually() && !item.isRunning() && (r == null || !r.isSuccessful());
    }

    private void runQueue() {
        Thread me = Thread.currentThread();
        while (true) {
            DownloadItem next = null;
            synchronized (lock) {
                while (next == null) {
                    if (scheduler != me || !running) {
                        return;
                    }
                    if (runQueue.isEmpty() && queueActive.isEmpty()) {
                        running = false;
                        scheduler = null;
                        break;
                    }
                    if (!runQueue.isEmpty() && queueActive.size() < Math.max(1, allowedNumOfConcurrentDownloads)) {
                        DownloadItem candidate = runQueue.poll();
                        if (needsDownload(candidate)) {
                            next = candidate;
                            queueActive.add(candidate);
                        }
                        continue;
                    }
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            if (next == null) {
                fireFinished();
                return;
            }
            if (!next.launch(false, false)) {
                synchronized (lock) {
                    queueActive.remove(next);
                }
            }
        }
    }

    /** Called when any item's download has ended. */
    void itemEnded(DownloadItem item) {
        synchronized (lock) {
            queueActive.remove(item);
            lock.notifyAll();
        }
        DownloadListener l = downloadListener;
        if (l != null) {
            int[] c = counts();
            l.onProgress(c[0], c[1], c[2]);
        }
    }

    private void fireFinished() {
        DownloadListener l = downloadListener;
        if (l != null) {
            int[] c = counts();
            l.onFinished(c[0], c[1], c[2]);
        }
    }

    /** total, successful, failed (finished with an unsuccessful result and not running). */
    private int[] counts() {
        int success = 0;
        int failed = 0;
        for (DownloadItem item : items) {
            DownloadResult r = item.getDownloadResult();
            if (r != null && !item.isRunning()) {
                if (r.isSuccessful()) {
                    success++;
                } else {
                    failed++;
                }
            }
        }
        return new int[]{items.size(), success, failed};
    }

    void fireFileExists(String path, Object resolution) {
        DownloadListener l = downloadListener;
        if (l != null) {
            l.onFileExists(path, resolution);
        }
    }

    /**
     * Asks the error handlers about an HTTP error of an item; returns the seconds to wait before
     * the retry, or -1 when no handler took it.
     */
    long handleHttpError(int status, String reason, long retryAfterSeconds, long backOffSeconds,
            DownloadItem item, FileDownloader down) {
        boolean retryable = status == 408 || status == 429 || status >= 500;
        for (HttpErrorHandler h : errorHandlers) {
            try {
                if (retryable) {
                    if (h.onRetryableError(down.getDownloadLink(), item, status, reason, reason, retryAfterSeconds, backOffSeconds)) {
                        return retryAfterSeconds > 0 ? retryAfterSeconds : backOffSeconds;
                    }
                } else if (h.onHttpError(status, item, down)) {
                    return 0;
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "HTTP error handler failed", e);
            }
        }
        return -1;
    }

    boolean refreshLink(DownloadItem item, DownloadResult result) {
        LinkRefresher r = refresher;
        try {
            return r != null && r.refreshLink(item, result);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Link refresh failed", e);
            return false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPaused() {
        return paused;
    }

    /** True after stop() or cancel() until the next start. */
    public boolean isStopped() {
        return stopped;
    }

    /** Every item downloaded successfully. */
    public boolean isCompleted() {
        for (DownloadItem item : items) {
            DownloadResult r = item.getDownloadResult();
            if (r == null || !r.isSuccessful()) {
                return false;
            }
        }
        return true;
    }

    /** Nothing more to do: all items downloaded, or the batch was cancelled. */
    public boolean isFinished() {
        return cancelled || isCompleted();
    }

    /** Items downloading now (queued and manually managed). */
    public int getActiveCount() {
        int n = 0;
        for (DownloadItem item : items) {
            if (item.isRunning()) {
                n++;
            }
        }
        return n;
    }

    /* ---------------- folders ---------------- */

    /** The folder for a URL under the save folder, as the folder-save option says. */
    String folderFor(String address) {
        File base = new File(saveDirectory == null ? "" : saveDirectory).getAbsoluteFile();
        FolderSaveOption option = folderSaveOption == null ? FolderSaveOption.DEFAULT : folderSaveOption;
        if (option == FolderSaveOption.DEFAULT || option == FolderSaveOption.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER) {
            return base.getPath();
        }
        String host;
        List<String> dirs = new ArrayList<>();
        try {
            URL url = new URL(address);
            host = url.getHost();
            String[] segments = url.getPath().split("/");
            for (int i = 0; i < segments.length - 1; i++) {
                if (!segments[i].isEmpty()) {
                    dirs.add(URLDecoder.decode(segments[i].replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            return base.getPath();
        }
        File folder;
        switch (option) {
            case GROUP_ITEMS_BY_FULL_URL_DIRECTORIES:
                folder = new File(base, folderName(host));
                for (String d : dirs) {
                    folder = new File(folder, folderName(d));
                }
                break;
            case GROUP_ITEMS_BY_URL_DIRECTORY_LONG:
                folder = new File(base, folderName(host + (dirs.isEmpty() ? "" : "_" + String.join("_", dirs))));
                break;
            default:
                folder = new File(base, folderName(dirs.isEmpty() ? host : dirs.get(dirs.size() - 1)));
        }
        return folder.getPath();
    }

    private String folderName(String text) {
        String n = text.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (n.isEmpty() || n.equals(".") || n.equals("..")) {
            n = "_";
        }
        if (truncateNamesForChildFolders && n.length() > MAX_FOLDER_NAME) {
            n = n.substring(0, MAX_FOLDER_NAME).trim();
        }
        return n;
    }

    /**
     * Changes the download location to newFolder; with moveFiles the files already downloaded are
     * moved along (keeping their place below the folder), replacing files there only with
     * replaceExisting. Reports through the observer; a cancelled token stops the move with
     * OperationAbortedException.
     */
    public void addItem(String newFolder, boolean moveFiles, boolean replaceExisting, CrawlState cancelToken,
            ItemObserver observer) {
        File oldBase = new File(saveDirectory == null ? "" : saveDirectory).getAbsoluteFile();
        File newBase = new File(newFolder).getAbsoluteFile();
        List<DownloadItem> withFiles = new ArrayList<>();
        if (moveFiles) {
            for (DownloadItem item : items) {
                if (item.getDownloadFilePath() != null && new File(item.getDownloadFilePath()).isFile()) {
                    withFiles.add(item);
                }
            }
        }
        if (observer != null) {
            observer.onStart(withFiles.size(), moveFiles, false);
        }
        saveDirectory = newFolder;
        int done = 0;
        for (DownloadItem item : withFiles) {
            if (cancelToken != null && cancelToken.isCanceled()) {
                if (observer != null) {
                    observer.onComplete(true);
                }
                throw new OperationAbortedException();
            }
            Path src = new File(item.getDownloadFilePath()).getAbsoluteFile().toPath();
            Path dst = src.startsWith(oldBase.toPath())
                    ? newBase.toPath().resolve(oldBase.toPath().relativize(src))
                    : newBase.toPath().resolve(src.getFileName());
            try {
                Files.createDirectories(dst.getParent());
                if (!replaceExisting && Files.exists(dst)) {
                    throw new FileAlreadyExistsException(dst.toString());
                }
                Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
                item.setDownloadFilePath(dst.toString());
            } catch (IOException e) {
                // the failure is settled outside (move again, replace or skip): the item's file is the one in the new folder
                item.setDownloadFilePath(dst.toString());
                if (observer != null) {
                    observer.onFileError(src, dst, e);
                }
            }
            done++;
            if (observer != null) {
                observer.onFileProgress(done, withFiles.size());
            }
        }
        if (!moveFiles) {
            for (DownloadItem item : items) {
                DownloadResult r = item.getDownloadResult();
                if (!item.isRunning() && (r == null || !r.isSuccessful())) {
                    item.setDownloadFilePath(null);
                    item.setSizes(item.getExpectedFileSize(), 0);
                }
            }
        }
        if (observer != null) {
            observer.onComplete(false);
        }
    }

    /* ---------------- state ---------------- */

    public State getState() {
        State s = new State();
        s.name = name;
        s.saveDirectory = saveDirectory;
        s.allowedNumOfConcurrentDownloads = allowedNumOfConcurrentDownloads;
        s.downloadItemDelay = downloadItemDelay;
        s.connectTimeout = connectTimeout;
        s.readTimeout = readTimeout;
        s.maxNumOfRetriesForFailedDownloads = maxNumOfRetriesForFailedDownloads;
        s.fileExistsAction = fileExistsAction;
        s.folderSaveOption = folderSaveOption;
        s.truncateNamesForChildFolders = truncateNamesForChildFolders;
        s.ignoreHotlinkProtection = ignoreHotlinkProtection;
        s.headerPropertiesMap = headerPropertiesMap == null ? null : new LinkedHashMap<>(headerPropertiesMap);
        s.otherPropertiesMap = otherPropertiesMap == null ? null : new LinkedHashMap<>(otherPropertiesMap);
        s.moreDownloadItemDefaultProperties = moreDownloadItemDefaultProperties;
        s.items = new ArrayList<>(items);
        return s;
    }

    public static ResumableBatchDownloader fromState(State s) {
        ResumableBatchDownloader d = new ResumableBatchDownloader(s.saveDirectory);
        d.name = s.name;
        d.allowedNumOfConcurrentDownloads = s.allowedNumOfConcurrentDownloads;
        d.downloadItemDelay = s.downloadItemDelay;
        d.connectTimeout = s.connectTimeout;
        d.readTimeout = s.readTimeout;
        d.maxNumOfRetriesForFailedDownloads = s.maxNumOfRetriesForFailedDownloads;
        d.fileExistsAction = s.fileExistsAction;
        d.folderSaveOption = s.folderSaveOption;
        d.truncateNamesForChildFolders = s.truncateNamesForChildFolders;
        d.ignoreHotlinkProtection = s.ignoreHotlinkProtection;
        d.headerPropertiesMap = s.headerPropertiesMap;
        d.otherPropertiesMap = s.otherPropertiesMap;
        d.moreDownloadItemDefaultProperties = s.moreDownloadItemDefaultProperties;
        if (s.items != null) {
            for (DownloadItem item : s.items) {
                if (item != null && item.fileDownloader != null) {
                    item.owner = d;
                    d.items.add(item);
                }
            }
        }
        return d;
    }

    /* ---------------- settings ---------------- */

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDownloadLocation() {
        return saveDirectory;
    }

    public int getAllowedNumOfConcurrentDownloads() {
        return allowedNumOfConcurrentDownloads;
    }

    /** Takes effect at once on a running batch. */
    public void setAllowedNumOfConcurrentDownloads(int value) {
        int orig = allowedNumOfConcurrentDownloads;
        allowedNumOfConcurrentDownloads = value;
        synchronized (lock) {
            lock.notifyAll();
        }
        DownloadListener l = downloadListener;
        if (orig != value && l != null) {
            l.onConcurrencyChanged(orig, value);
        }
    }

    /** Milliseconds each new item waits before it starts. */
    public void setDownloadItemDelay(long millis) {
        this.downloadItemDelay = millis;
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

    public FileExistsAction getFileExistsAction() {
        return fileExistsAction;
    }

    /** The action given to new items. */
    public void setFileExistsAction(FileExistsAction fileExistsAction) {
        this.fileExistsAction = fileExistsAction;
    }

    public FolderSaveOption getFolderSaveOption() {
        return folderSaveOption;
    }

    public void setFolderSaveOption(FolderSaveOption folderSaveOption) {
        this.folderSaveOption = folderSaveOption;
    }

    public boolean isTruncateNamesForChildFolders() {
        return truncateNamesForChildFolders;
    }

    public void setTruncateNamesForChildFolders(boolean truncateNamesForChildFolders) {
        this.truncateNamesForChildFolders = truncateNamesForChildFolders;
    }

    public boolean isIgnoreHotlinkProtection() {
        return ignoreHotlinkProtection;
    }

    public void setIgnoreHotlinkProtection(boolean ignoreHotlinkProtection) {
        this.ignoreHotlinkProtection = ignoreHotlinkProtection;
    }

    /** Headers sent with every item's request where the item's link sets no value. */
    public Map<String, String> getHeaderPropertiesMap() {
        return headerPropertiesMap;
    }

    public void setHeaderPropertiesMap(Map<String, String> headerPropertiesMap) {
        this.headerPropertiesMap = headerPropertiesMap;
    }

    public Map<String, String> getOtherPropertiesMap() {
        return otherPropertiesMap;
    }

    public void setOtherPropertiesMap(Map<String, String> otherPropertiesMap) {
        this.otherPropertiesMap = otherPropertiesMap;
    }

    public MoreDownloadItemDefaultProperties getMoreDownloadItemDefaultProperties() {
        return moreDownloadItemDefaultProperties;
    }

    public void setMoreDownloadItemDefaultProperties(MoreDownloadItemDefaultProperties properties) {
        this.moreDownloadItemDefaultProperties = properties;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    /** Replaces the error handlers with this one. */
    public void setErrorHandler(HttpErrorHandler handler) {
        errorHandlers.clear();
        if (handler != null) {
            errorHandlers.add(handler);
        }
    }

    public void addErrorHandler(HttpErrorHandler handler) {
        if (handler != null) {
            errorHandlers.add(handler);
        }
    }

    public void setRefresher(LinkRefresher refresher) {
        this.refresher = refresher;
    }
}

// Stand-in for the outside library org.telnevo.lib (not served by any registry): the outcome of one file
// download (plain fields, so Gson stores it with the batch).
package org.telnevo.lib;

public class DownloadResult {

    private boolean successful;
    private boolean stopped;
    private int responseCode;
    private String failReason;
    private String filePath;
    private long downloadedSize;

    public DownloadResult() {
    }

    static DownloadResult success(int responseCode, String filePath, long downloadedSize) {
        DownloadResult r = new DownloadResult();
        r.successful = true;
        r.responseCode = responseCode;
        r.filePath = filePath;
        r.downloadedSize = downloadedSize;
        return r;
    }

    static DownloadResult failure(int responseCode, String failReason, String filePath, long downloadedSize) {
        DownloadResult r = new DownloadResult();
        r.responseCode = responseCode;
        r.failReason = failReason;
        r.filePath = filePath;
        r.downloadedSize = downloadedSize;
        return r;
    }

    static DownloadResult stopped(String filePath, long downloadedSize) {
        DownloadResult r = failure(0, "Download stopped", filePath, downloadedSize);
        r.stopped = true;
        return r;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** True when the download was stopped by the user rather than failing. */
    public boolean isStopped() {
        return stopped;
    }

    /** The last HTTP status received, 0 when there was no answer. */
    public int getResponseCode() {
        return responseCode;
    }

    /** Why the download failed, null on success. */
    public String getFailReason() {
        return failReason;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    @Override
    public String toString() {
        return successful ? "Successful" : "Failed: " + failReason;
    }
}

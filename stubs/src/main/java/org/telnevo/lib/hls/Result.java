// Stand-in for the outside library org.telnevo.lib (not served by any registry): the outcome of an HLS
// download.
package org.telnevo.lib.hls;

public class Result {

    private final boolean completed;
    private final String failReason;
    private final String outputPath;

    Result(boolean completed, String failReason, String outputPath) {
        this.completed = completed;
        this.failReason = failReason;
        this.outputPath = outputPath;
    }

    public boolean isCompleted() {
        return completed;
    }

    /** Null when completed. */
    public String getFailReason() {
        return failReason;
    }

    /** The joined file, or the folder of the segments when they were not joined. */
    public String getOutputPath() {
        return outputPath;
    }
}

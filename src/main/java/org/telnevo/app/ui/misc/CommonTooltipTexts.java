/*
 * Static holder of fixed tooltip strings for the batch save mode, batch retry count and
 * file-conflict settings. The private constructor prevents instances.
 */
package org.telnevo.app.ui.misc;

public final class CommonTooltipTexts {
    private CommonTooltipTexts(){}

    public static String batchSaveModeTooltip() {

        return "How the items in the batch are saved, whether all in same folder or separate sub-folders. " +
                "ONLY AFFECTS NEW ITEMS.";
    }

    public static String batchRetryTooltip() {
        return "How many times should the batch be retried if after completion, some download items failed. " +
                "Useful for poor internet conection.";
    }

    public static String fileConflictTooltip() {
        return "What to do if for example, a file with same name already exists in download directory.";
    }
}

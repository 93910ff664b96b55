package org.telnevo.app.utils;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.WFMainUI;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.hooks.DownloadHook;

/**
 * The program's part in the library's downloads: once a file's size is known, a file outside the
 * size range is skipped. The range is the global one of the settings while it is activated, else
 * the one of the file's batch.
 */
public class WFDownloadHook implements DownloadHook {

    @Override
    public boolean acceptDownload(ResumableBatchDownloader downloader,
            ResumableBatchDownloader.DownloadItem item, long fileSize) {
        if (fileSize < 0) {
            return true;
        }
        SizeConstraint constraint = null;
        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        if (appConfig != null && appConfig.isOverrideFileDownloadBySizeConstraint()) {
            constraint = appConfig.getOverrideFileDownloadBySizeConstraintValue();
        } else {
            WFDownloadBatch batch = findBatch(downloader);
            if (batch != null) {
                constraint = batch.getFileSizeConstraint();
            }
        }
        if (constraint == null || !constraint.hasConstraintSet()) {
            return true;
        }
        // -1 means the limit is not set
        long min = constraint.getMinValue();
        long max = constraint.getMaxValue();
        return !(min > -1 && fileSize < min) && !(max > -1 && fileSize > max);
    }

    private static WFDownloadBatch findBatch(ResumableBatchDownloader downloader) {
        WFMainUI mainUi = TelneVoApp.getMainUi();
        if (mainUi == null || mainUi.getBatches() == null) {
            return null;
        }
        List<WFDownloadBatch> batches = new ArrayList<>(mainUi.getBatches());
        for (WFDownloadBatch batch : batches) {
            if (batch.getDownloader() == downloader) {
                return batch;
            }
        }
        return null;
    }
}

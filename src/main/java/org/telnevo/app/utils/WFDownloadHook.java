package org.telnevo.app.utils;

import java.util.ArrayList;
import java.util.List;

import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.DupLinkFinderInOtherBatches;
import org.telnevo.app.objects.SimilarLinkFinderInBatch;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.WFMainUI;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.hooks.DownloadHook;

/**
 * The program's part in the library's downloads: a link for which one of its batch's duplicate
 * finders finds a similar link in another batch is skipped; once a file's size is known, a file
 * outside the size range is skipped. The range is the global one of the settings while it is
 * activated, else the one of the file's batch.
 */
public class WFDownloadHook implements DownloadHook {

    @Override
    public boolean acceptDownload(ResumableBatchDownloader downloader,
            ResumableBatchDownloader.DownloadItem item, long fileSize) {
        WFDownloadBatch batch = findBatch(downloader);
        if (batch != null && foundInOtherBatches(batch, item)) {
            return false;
        }
        if (fileSize < 0) {
            return true;
        }
        SizeConstraint constraint = null;
        WFAppConfig appConfig = TelneVoApp.getAppConfig();
        if (appConfig != null && appConfig.isOverrideFileDownloadBySizeConstraint()) {
            constraint = appConfig.getOverrideFileDownloadBySizeConstraintValue();
        } else if (batch != null) {
            constraint = batch.getFileSizeConstraint();
        }
        if (constraint == null || !constraint.hasConstraintSet()) {
            return true;
        }
        // -1 means the limit is not set
        long min = constraint.getMinValue();
        long max = constraint.getMaxValue();
        return !(min > -1 && fileSize < min) && !(max > -1 && fileSize > max);
    }

    private static boolean foundInOtherBatches(WFDownloadBatch batch, ResumableBatchDownloader.DownloadItem item) {
        DupLinkFinderInOtherBatches finder = batch.getDupLinkFinder();
        if (finder == null || finder.getList() == null) {
            return false;
        }
        for (SimilarLinkFinderInBatch similar : finder.getList()) {
            if (similar.findSimilar(item.getDownloadLink()) != null) {
                return true;
            }
        }
        return false;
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

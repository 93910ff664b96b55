/*
 * Treats a missing batch and the tree's shared root batch the same, so callers can skip both
 * before they touch listeners or icons.
 */
package org.telnevo.app.ui.misc;

import java.util.logging.Logger;

import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.WFTreeInitializer;

public class WFUIUtils {
    private static final Logger LOGGER = Logger.getLogger(WFUIUtils.class.getName());

    public static boolean isNullOrRoot(WFDownloadBatch batch) {
        return batch == null || WFTreeInitializer.rootBatch.equals(batch);
    }

    private WFUIUtils() {}
}

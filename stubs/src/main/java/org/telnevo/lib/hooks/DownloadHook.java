// Stand-in for the outside library org.telnevo.lib (not served by any registry): the application's hook on
// the downloads of a batch; it decides, once the size of a file is known, whether it is downloaded.
package org.telnevo.lib.hooks;

import org.telnevo.lib.ResumableBatchDownloader;

public interface DownloadHook {

    /**
     * Called when the server has answered and the size of the file is known (-1 when the server
     * does not tell). Returning false skips the file: the item fails without writing anything.
     */
    default boolean acceptDownload(ResumableBatchDownloader downloader,
            ResumableBatchDownloader.DownloadItem item, long fileSize) {
        return true;
    }
}

/*
 * Checks that the videos batch box, opened through the batch wizard in VIDEO mode on a page from a
 * local server, lists only the links that point to video files and that the batch it confirms
 * downloads those files into the temporary folder. The test records the batch count first, so that
 * the batch the wizard adds can be picked out once the flow ends.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;

class BatchAddForVideosBoxTest {

    @TempDir
    Path folder;

    /** The videos box finds video and source tags and links to video files, not other links; the batch downloads them. */
    @Test
    void findsVideoFilesAndMakesBatchThatDownloads() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The page mixes the wanted links with decoys: a link to another page, an image, and a
            // link whose path contains mp4 but ends in .html. The webm source is relative, so it
            // must resolve against /watch.html to /v/two.webm?q=hd.
            server.page("/watch.html", "<video src='/v/one.mp4'></video><video controls><source src='v/two.webm?q=hd'></video>"
                    + "<a href='/v/three.MKV'>file</a> <a href='/other.html'>page</a> <img src='/v/poster.jpg'> <a href='/v/mp4.html'>x</a>");
            for (String name : new String[]{"one.mp4", "two.webm", "three.MKV"}) {
                server.put("/v/" + name, "video/mp4", new byte[]{1, 2, 3});
            }
            WFMainUI ui = MainWindowSupport.mainUi();
            int before = FxTestSupport.onFx(() -> ui.getBatches().size());

            CompletableFuture<Void> flow = ManualSearchSupport.wizard(ui, server.url("/watch.html"), folder.toString(),
                    BatchAddWizardBox.FetchMode.VIDEO);
            BatchAddForVideosBox box = FxTestSupport.onFx(ui::getVideosBatchBox);
            // The expected list follows page order, and the upper-case MKV extension still counts.
            assertEquals(List.of(server.url("/v/one.mp4"), server.url("/v/two.webm?q=hd"), server.url("/v/three.MKV")),
                    ManualSearchSupport.search(box));
            MainWindowSupport.fx(box.confirmButton::fire);

            // The expected names are in alphabetical order, and two.webm is saved without its
            // query part.
            assertEquals(List.of("one.mp4", "three.MKV", "two.webm"),
                    ManualSearchSupport.download(ManualSearchSupport.batchAddedBy(ui, before, flow), folder));
        }
    }
}

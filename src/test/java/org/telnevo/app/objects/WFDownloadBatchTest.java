/*
 * Tests how a batch's downloads behave, driving WFDownloadBatch and its ResumableBatchDownloader
 * against one LocalServer shared by the whole class. run builds a batch for a folder, applies a
 * file-exists action through the save-object round trip, starts the batch and waits until every
 * link has succeeded or failed. withExisting seeds a folder with a shorter f.txt before calling
 * run, which lets each file-exists action be checked by the files it leaves behind. The size test
 * changes the shared app config and turns its switch off again in finally.
 */
package org.telnevo.app.objects;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.utils.WFDownloadHook;
import org.telnevo.lib.FileExistsAction;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.hooks.DownloadHookRegistry;
import org.telnevo.lib.linkfetcher.WebLink;

/** The rules a batch's downloads follow, run through WFDownloadBatch and its downloader. */
class WFDownloadBatchTest {

    /**
     * Each test adds its own paths with put; the server's recorded requests and headers build up
     * across all tests of the class.
     */
    private static LocalServer server;

    @BeforeAll
    static void serve() throws Exception {
        // JavaFX support is started before the server and before any batch, since run waits
        // through FxTestSupport.
        FxTestSupport.start();
        server = new LocalServer();
        // The file's ten bytes are "0123456789". The existing file written by withExisting holds
        // the first four, so an append resumes at byte 4.
        server.put("/fe/f.txt", "text/plain", "0123456789".getBytes());
    }

    @AfterAll
    static void close() {
        server.close();
    }

    /** A batch over the folder, the file-exists action applied as the properties box does, run to its end. */
    private static WFDownloadBatch run(String folder, FileExistsAction action, String... paths) throws Exception {
        // The folder is a path relative to the working directory, made absolute for the
        // downloader.
        WFDownloadBatch batch = new WFDownloadBatch(new ResumableBatchDownloader(new File(folder).getAbsolutePath()));
        for (String p : paths) {
            batch.addLinks(List.of(new WebLink(server.url(p))));
        }
        // The action is set through createSaveObject and applySaveObject instead of a setter, the
        // same round trip the properties box makes.
        BatchProperties props = batch.createSaveObject();
        props.setFileExistsAction(action);
        batch.applySaveObject(props);
        batch.startDownloads();
        // The batch counts as done once it is not running and every link is counted. For example,
        // with two paths, one success and one failure end the wait.
        FxTestSupport.await("batch end", () -> !batch.isRunning() && batch.getSuccessCount() + batch.getFailedCount() >= paths.length);
        return batch;
    }

    /** Runs a batch for /fe/f.txt into a folder already holding f.txt = "0123"; returns the folder's files. */
    private static List<String> withExisting(FileExistsAction action) throws Exception {
        // Putting the action in the folder name gives each action its own folder, so no run sees
        // another run's files.
        String folder = "fe-" + action;
        new File(folder).mkdirs();
        Files.writeString(Path.of(folder, "f.txt"), "0123");
        WFDownloadBatch batch = run(folder, action, "/fe/f.txt");
        List<String> texts = new java.util.ArrayList<>();
        // The result holds f.txt's text, then "f (1).txt"'s text (null when a file is absent),
        // then item 0's fail reason through String.valueOf, which gives "null" when there is none.
        for (String name : new String[]{"f.txt", "f (1).txt"}) {
            texts.add(new File(folder, name).exists() ? Files.readString(Path.of(folder, name)) : null);
        }
        texts.add(String.valueOf(batch.getItems().get(0).getFailReason()));
        return texts;
    }

    /** FileExistsAction: overwrite, numbered name, append (a Range request from the file's end), fail, and ask. */
    @Test
    void fileExistsActions() throws Exception {
        // Overwrite replaces "0123" with all ten bytes and makes no numbered copy.
        assertEquals(Arrays.asList("0123456789", null), withExisting(FileExistsAction.OVERWRITE_EXISTING_FILE).subList(0, 2));
        assertEquals(List.of("0123", "0123456789"), withExisting(FileExistsAction.CREATE_NUMBERED_FILENAME).subList(0, 2));
        // Append asks for "bytes=4-", where 4 is the existing file's length, so "0123" plus bytes
        // 4 to 9 rebuild the whole file.
        assertEquals("0123456789", withExisting(FileExistsAction.APPEND_TO_EXISTING_FILE).get(0));
        assertTrue(server.requestHeaders.stream().anyMatch(h -> List.of("bytes=4-").equals(h.get("Range"))));
        // FAIL keeps the old file, writes no copy, and gives a fail reason that mentions "exists".
        List<String> failed = withExisting(FileExistsAction.FAIL);
        assertEquals("0123", failed.get(0));
        assertNull(failed.get(1));
        assertTrue(failed.get(2).contains("exists"));
        // Here, ask-what-to-do ends the same way as the numbered-name action: the old file stays
        // and the download goes to "f (1).txt".
        assertEquals(List.of("0123", "0123456789"), withExisting(FileExistsAction.ASK_WHAT_TO_DO).subList(0, 2));
    }

    /**
     * Size restriction: while the settings' global size restriction is on, a file outside it fails as
     * skipped and nothing is written; the files inside it download.
     */
    @Test
    void globalSizeRestrictionSkipsFilesOutsideIt() throws Exception {
        // Against a minimum of 100, the 50-byte file falls below it and the 500-byte file above
        // it; the test expects only the small one to be refused.
        server.put("/sz/small.bin", "application/octet-stream", new byte[50])
                .put("/sz/large.bin", "application/octet-stream", new byte[500]);
        DownloadHookRegistry.setHook(new WFDownloadHook());
        WFAppConfig config = TelneVoApp.getAppConfig();
        SizeConstraint atLeast100 = new SizeConstraint();
        atLeast100.setMinValue(100);
        atLeast100.setMaxValue(-1);
        config.setOverrideFileDownloadBySizeConstraintValue(atLeast100);
        // Both the value and the switch are set, but only the switch is reset in finally.
        config.setOverrideFileDownloadBySizeConstraint(true);
        try {
            WFDownloadBatch batch = run("sz", FileExistsAction.CREATE_NUMBERED_FILENAME, "/sz/small.bin", "/sz/large.bin");
            assertEquals(1, batch.getSuccessCount());
            // Item 0 is small.bin, because run adds the links in the order given.
            assertTrue(batch.getItems().get(0).getFailReason().contains("size"));
            assertFalse(new File("sz/small.bin").exists());
            assertEquals(500, new File("sz/large.bin").length());
        } finally {
            config.setOverrideFileDownloadBySizeConstraint(false);
        }
    }

    /** Retries: a 403 (hotlink protection) is tried once more with a Referer, then the item counts as failed. */
    @Test
    void forbiddenIsRetriedOnceWithReferer() throws Exception {
        // The path is set up so that the server refuses the request; the test expects the item to
        // end as one failure.
        server.put("/hl/p.jpg", "image/jpeg", new byte[10]).requireCookie("/hl/p.jpg", "k=v").challenge("/hl/p.jpg", "no");
        assertEquals(1, run("hl", FileExistsAction.CREATE_NUMBERED_FILENAME, "/hl/p.jpg").getFailedCount());
        List<List<String>> referers = new java.util.ArrayList<>();
        // requests and requestHeaders are indexed alike and cover every request made in this
        // class, so the GETs for this path are picked out by index.
        for (int i = 0; i < server.requests.size(); i++) {
            if (server.requests.get(i).equals("GET /hl/p.jpg")) {
                referers.add(server.requestHeaders.get(i).get("Referer"));
            }
        }
        // There are exactly two attempts: the first sends no Referer (null), and the retry sends
        // the server's root URL.
        assertEquals(Arrays.asList(null, List.of(server.url("/"))), referers);
    }
}

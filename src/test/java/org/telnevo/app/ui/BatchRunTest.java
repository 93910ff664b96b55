/*
 * Runs batches from the main window's buttons against a local server, then checks the files on
 * disk, the batch counters, the item rows and the requests the server saw. Each test adds its
 * batch with MainWindowSupport.addBatch; its files land in a folder named after the batch,
 * relative to the working directory. Large items are slowed with throttle behind an AtomicBoolean,
 * so a stop or a concurrency limit can be observed mid-download; clearing the flag lets them
 * finish.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.telnevo.app.FxTestSupport.await;
import static org.telnevo.app.ui.MainWindowSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.telnevo.app.LocalServer;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.lib.ResumableBatchDownloader.DownloadItem;
import org.telnevo.lib.ResumableBatchDownloader.MoreDownloadItemDefaultProperties;

/** Running the shown batch from the main window and adding links to it. */
class BatchRunTest {

    /**
     * Start downloads every link of the selected batch into its folder and shows the counts; Stop
     * halts a file midway and Resume continues the partial file with a Range request.
     */
    @Test
    void startStopAndResumeContinuesPartialFile() throws Exception {
        WFMainUI ui = mainUi();
        // 3,000,000 bytes, throttled, so the run is still inside this file when Stop is pressed.
        byte[] big = bytes(3_000_000);
        server().put("/r1/a.txt", "text/plain", "alpha".getBytes()).put("/r1/b.txt", "text/plain", "beta".getBytes())
                .put("/r1/big.bin", "application/octet-stream", big);
        WFDownloadBatch batch = addBatch("r1", "/r1/a.txt", "/r1/b.txt", "/r1/big.bin");
        DownloadItem bigItem = batch.getDownloader().getDownloadTasks().get(2);
        AtomicBoolean slow = new AtomicBoolean(true);
        throttle(bigItem, slow, 50);

        fx(() -> ui.btnStartPressed(null));
        // Waits until both small files are done and some of the big one has arrived.
        await("small files and part of the big one", () -> batch.getSuccessCount() == 2 && bigItem.getDownloadedSize() > 0);
        fx(() -> ui.btnStopPressed(null));
        // Stop reports success in a dialog that is dismissed with Ok.
        press("Stop successful", "Ok");
        long partial = new File("r1/big.bin").length();
        // The partial length must lie strictly between 0 and the full 3,000,000 bytes.
        assertTrue(partial > 0 && partial < big.length, "partial " + partial);
        assertEquals("alpha", Files.readString(Path.of("r1/a.txt")));
        await("row shows stopped", () -> "Stopped".equals(fx(batch.getItems().get(2)::getProgress)));

        // The throttle is lifted before the restart so the rest of the file arrives quickly.
        slow.set(false);
        fx(() -> ui.btnSmRestartPressed(null));
        await("batch complete", batch::isCompleted);
        // A byte-for-byte match shows the continued part joined the partial file correctly.
        assertArrayEquals(big, Files.readAllBytes(Path.of("r1/big.bin")));
        assertTrue(rangeSent(partial));
        await("row shows complete", () -> "Complete".equals(fx(batch.getItems().get(2)::getProgress))
                && fx(batch.getItems().get(2)::getSize) == big.length);
        // The counter labels must read 3 successes, 0 failures and 3 downloads in total.
        await("counts shown", () -> label(ui.successfulValue).equals("3") && label(ui.failedValue).equals("0")
                && label(ui.totalDownloadsValue).equals("3"));
    }

    /**
     * Stop All stops every batch; a batch whose manually managed item still runs is reported, and the
     * forced stop offered then stops that item too.
     */
    @Test
    void stopAllReportsManualItemsAndForcesThem() throws Exception {
        server().put("/r3/one.bin", "application/octet-stream", bytes(2_000_000))
                .put("/r3/two.bin", "application/octet-stream", bytes(2_000_001));
        WFDownloadBatch first = addBatch("r3a", "/r3/one.bin");
        WFDownloadBatch second = addBatch("r3b", "/r3/two.bin");
        DownloadItem queued = first.getDownloader().getDownloadTasks().get(0);
        DownloadItem manual = second.getDownloader().getDownloadTasks().get(0);
        AtomicBoolean slow = new AtomicBoolean(true);
        throttle(queued, slow, 100);
        throttle(manual, slow, 100);
        // The second batch's only item is managed manually and started on its own, outside the
        // batch queue.
        manual.setManagedManually(true);
        first.startDownloads();
        second.getItems().get(0).resumeManually();
        await("both running", () -> queued.getDownloadedSize() > 0 && manual.getDownloadedSize() > 0);

        WFMainUI ui = mainUi();
        fx(() -> ui.btnStopAllPressed(null));
        // Stop All first reports that a manually managed item is still running; Yes asks for the
        // forced stop, and the success message follows.
        press("Stop All failed", "Yes");
        press("Stop All successful", "Ok");
        assertFalse(queued.isRunning() || manual.isRunning());
        assertTrue(queued.getDownloadResult().isStopped() && manual.getDownloadResult().isStopped());
    }

    /**
     * The concurrency typed in the batch pane (clamped to 1-20) is how many items download at once,
     * and a change takes effect while the batch runs.
     */
    @Test
    void concurrencyFieldLimitsSimultaneousDownloads() throws Exception {
        WFMainUI ui = mainUi();
        String[] paths = new String[6];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "/r4/f" + i + ".bin";
            server().put(paths[i], "application/octet-stream", bytes(1_000_000 + i));
        }
        WFDownloadBatch batch = addBatch("r4", paths);
        AtomicBoolean slow = new AtomicBoolean(true);
        batch.getDownloader().getDownloadTasks().forEach(item -> throttle(item, slow, 100));

        // 35 is clamped to 20, text that is not a number leaves the field showing "err", and 2 is
        // accepted as typed.
        assertEquals("20", fx(() -> enterConcurrency(ui, "35")));
        assertEquals("err", fx(() -> enterConcurrency(ui, "x")));
        assertEquals("2", fx(() -> enterConcurrency(ui, "2")));
        fx(() -> ui.btnStartPressed(null));
        AtomicInteger most = new AtomicInteger();
        // Samples the active count every 5 ms for one second and keeps the highest value seen.
        // With six throttled items, that peak must be exactly the limit of 2.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            most.accumulateAndGet(batch.getActiveCount(), Math::max);
        }
        assertEquals(2, most.get());

        // Raising the limit while the batch runs lets four items run at once.
        fx(() -> enterConcurrency(ui, "4"));
        await("four at once", () -> batch.getActiveCount() == 4);
        slow.set(false);
        await("batch complete", batch::isCompleted);
    }

    /**
     * Types the text, calls the field's action handler and returns what the field shows after that
     * handler has checked the value.
     */
    private static String enterConcurrency(WFMainUI ui, String text) {
        ui.concurrencyField.setText(text);
        ui.tfAllowedNumConcurrAction(null);
        return ui.concurrencyField.getText();
    }

    /**
     * A batch that ends with a failed (missing) file is restarted automatically and gets the file once
     * it is there; a batch with no retries set is left alone.
     */
    @Test
    void failedBatchIsRestartedAutomatically() throws Exception {
        WFMainUI ui = mainUi();
        LocalServer server = server();
        server.put("/s6/ok.txt", "text/plain", "ok".getBytes());
        // plain has no retries set. retried gets 2, and its late.txt is missing from the server at
        // first.
        WFDownloadBatch plain = addBatch("s6b", "/s6/never.txt");
        WFDownloadBatch retried = addBatch("s6a", "/s6/ok.txt", "/s6/late.txt");
        retried.setMaxNumRetries(2);
        // The button starts the shown batch, while plain is started directly on the model.
        fx(() -> ui.btnStartPressed(null));
        plain.startDownloads();
        await("first run ended", () -> retried.getFailedCount() == 1 && retried.getSuccessCount() == 1
                && plain.getFailedCount() == 1);
        await("failure shown", () -> label(ui.failedValue).equals("1"));

        // Both missing files are now served, but only the batch with retries fetches its file
        // again.
        server.put("/s6/late.txt", "text/plain", "late".getBytes()).put("/s6/never.txt", "text/plain", "x".getBytes());
        await("restarted batch complete", retried::isCompleted);
        assertEquals("late", Files.readString(Path.of("s6a/late.txt")));
        assertFalse(plain.isCompleted());
        // never.txt was requested once, in the first run, so plain was not started again.
        assertEquals(1, server.requests.stream().filter(r -> r.endsWith("/s6/never.txt")).count());
    }

    /**
     * Add 1 URL and Add Multiple URLs append the entered links (cleaned) to the shown batch and its
     * table; on a batch with item defaults the user is warned first and may decline.
     */
    @Test
    void addUrlsToCurrentBatch() throws Exception {
        WFMainUI ui = mainUi();
        LocalServer server = server();
        // A path with a space checks that entered links are encoded.
        server.put("/b1/one two.txt", "text/plain", "1".getBytes()).put("/b1/three.txt", "text/plain", "3".getBytes());
        WFDownloadBatch batch = addBatch("b1");
        InputBox box = fx(ui::getInputBox);

        later(() -> ui.btnAddUrlPressed(null));
        whenShown(box, () -> {
            // The single link is wrapped in quotes, which the asserts below expect to be removed.
            box.singleLineField.setText("\"" + server.url("/b1/one two.txt") + "\"");
            box.btnConfirmPressed(null);
        });
        later(() -> ui.btnAddUrlsPressed(null));
        whenShown(box, () -> {
            // The blank line adds no item, and four.txt is not on the server, which gives the one
            // failure later.
            box.multiLineArea.setText(server.url("/b1/three.txt") + "\n\n" + server.url("/b1/four.txt"));
            box.btnConfirmPressed(null);
        });
        await("links added", () -> batch.getItems().size() == 3);
        assertEquals(List.of(server.url("/b1/one%20two.txt"), server.url("/b1/three.txt"), server.url("/b1/four.txt")),
                batch.getLinks().stream().map(l -> l.getAddress()).toList());
        assertEquals(3, (int) fx(() -> ui.getItemTable().getItems().size()));

        // Item defaults on the batch make adding a link show the warning first; No declines it, so
        // the input box never opens.
        batch.getDownloader().setMoreDownloadItemDefaultProperties(new MoreDownloadItemDefaultProperties());
        later(() -> ui.btnAddUrlPressed(null));
        press("Link modification warning!", "No");
        // No window marks the refusal, so a short pause lets a wrongly opened box show before the
        // check.
        Thread.sleep(300);
        assertFalse(box.isShowing());
        assertEquals(3, batch.getItems().size());

        batch.startDownloads();
        await("downloaded", () -> batch.getSuccessCount() == 2 && batch.getFailedCount() == 1);
        // The encoded link is saved under the decoded name "one two.txt".
        assertEquals("1", Files.readString(Path.of("b1/one two.txt")));
    }
}

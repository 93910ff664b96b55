package org.telnevo.app.ui;

import java.io.File;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.lib.FileDownloader;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;

/** The program's main window (started once, as TelneVoApp.start does), a local server, and dialog answering. */
final class MainWindowSupport {

    private static LocalServer server;

    private MainWindowSupport() {
    }

    static synchronized WFMainUI mainUi() throws Exception {
        if (TelneVoApp.getMainUi() == null) {
            fx(() -> new TelneVoApp().start(new Stage()));
        }
        return TelneVoApp.getMainUi();
    }

    /** One server for the test run (closed with the JVM). */
    static synchronized LocalServer server() throws Exception {
        if (server == null) {
            server = new LocalServer();
        }
        return server;
    }

    static <T> T fx(Callable<T> work) throws Exception {
        return FxTestSupport.onFx(work);
    }

    static void fx(ThrowingRunnable work) throws Exception {
        FxTestSupport.onFx(() -> {
            work.run();
            return null;
        });
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /** Runs a handler that blocks in a dialog later on the FX thread, so the test can answer it. */
    static void later(Runnable handler) {
        Platform.runLater(handler);
    }

    /** A batch saving into folder, added to the tree and shown, as the add dialogs leave it. */
    static WFDownloadBatch addBatch(String folder, String... urls) throws Exception {
        WFMainUI main = mainUi();
        ResumableBatchDownloader d = new ResumableBatchDownloader(new File(folder).getAbsolutePath());
        d.setFolderSaveOption(ResumableBatchDownloader.FolderSaveOption.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER);
        WFDownloadBatch batch = new WFDownloadBatch(d);
        batch.setBatchName(folder);
        for (String url : urls) {
            batch.addLinks(List.of(new WebLink(server().url(url))));
        }
        fx(() -> main.addBatchToCategory(null, batch, true));
        return batch;
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /** Slows the item's download by millis per read while slow is set, so it is found running. */
    static void throttle(ResumableBatchDownloader.DownloadItem item, AtomicBoolean slow, long millis) {
        item.addDownloadListener(new FileDownloader.DownloadListener() {
            @Override
            public void onBytesRead(long bytesRead) {
                try {
                    Thread.sleep(slow.get() ? millis : 0);
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        });
    }

    /** True when the server got a request continuing from byte from. */
    static boolean rangeSent(long from) throws Exception {
        return server().requestHeaders.stream().anyMatch(h -> List.of("bytes=" + from + "-").equals(h.get("Range")));
    }

    static String label(Label label) throws Exception {
        return fx(label::getText);
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the dialog shows, then runs the action on the FX thread. */
    static void whenShown(Stage dialog, ThrowingRunnable action) throws Exception {
        await("dialog " + dialog.getClass().getSimpleName(), dialog::isShowing);
        fx(action);
    }

    /** The showing window with the title, waited for. */
    static Stage window(String title) throws Exception {
        Stage[] found = new Stage[1];
        await("window " + title, () -> (found[0] = showing(title)) != null);
        return found[0];
    }

    static Stage showing(String title) throws Exception {
        return fx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage && title.equals(((Stage) w).getTitle()))
                .findFirst().orElse(null));
    }

    /** Waits for the window with the title and presses its button with the text. */
    static void press(String title, String button) throws Exception {
        Stage stage = window(title);
        fx(() -> {
            for (Node n : stage.getScene().getRoot().lookupAll(".button")) {
                if (n instanceof Button && button.equals(((Button) n).getText()) && n.isVisible()) {
                    ((Button) n).fire();
                    return;
                }
            }
            throw new AssertionError("No button " + button + " in " + title);
        });
    }
}

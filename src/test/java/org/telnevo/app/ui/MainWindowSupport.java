package org.telnevo.app.ui;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.treeview.CategoryTreeNode;
import org.telnevo.app.ui.treeview.WFTreeNode;
import org.telnevo.lib.FileDownloader;
import org.telnevo.lib.ResumableBatchDownloader;
import org.telnevo.lib.linkfetcher.WebLink;

/** The program's main window (started once, as TelneVoApp.start does), a local server, FX-thread runs and window finding. */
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
    static void later(ThrowingRunnable handler) {
        FxTestSupport.start();
        Platform.runLater(() -> {
            try {
                handler.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** A batch (not yet in the tree) saving all its items into folder, with an id as the program gives one. */
    static WFDownloadBatch newBatch(String folder, String name, String... urls) {
        ResumableBatchDownloader d = new ResumableBatchDownloader(folder);
        d.setFolderSaveOption(ResumableBatchDownloader.FolderSaveOption.ALL_DOWNLOAD_ITEMS_IN_SAME_FOLDER);
        WFDownloadBatch batch = new WFDownloadBatch(d);
        batch.setId(System.nanoTime());
        batch.setBatchName(name);
        batch.addLinks(Stream.of(urls).map(WebLink::new).toList());
        return batch;
    }

    /** A batch of the server's paths saving into folder, added to the tree and shown, as the add dialogs leave it. */
    static WFDownloadBatch addBatch(String folder, String... paths) throws Exception {
        WFMainUI main = mainUi();
        LocalServer s = server();
        WFDownloadBatch batch = newBatch(new File(folder).getAbsolutePath(), folder, Stream.of(paths).map(s::url).toArray(String[]::new));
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

    /** A new category under parent, with an id as the program gives one. */
    static TreeItem<WFTreeNode> category(TreeItem<WFTreeNode> parent, String name) throws Exception {
        return fx(() -> {
            CategoryTreeNode node = new CategoryTreeNode();
            node.setName(name);
            node.setId(System.nanoTime());
            return mainUi().addCategoryNode(parent, node, false);
        });
    }

    /** The menu entry with the text among items. */
    static MenuItem item(List<MenuItem> items, String text) {
        return items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    /** The addresses of the batch's links. */
    static List<String> addresses(WFDownloadBatch batch) {
        return batch.getLinks().stream().map(WebLink::getAddress).collect(Collectors.toList());
    }

    /** Waits until the dialog shows, then runs the action on the FX thread. */
    static void whenShown(Stage dialog, ThrowingRunnable action) throws Exception {
        FxTestSupport.await("dialog " + dialog.getClass().getSimpleName(), dialog::isShowing);
        fx(action);
    }

    /** The showing window of the type that the test accepts, waited for (at most 20 s). */
    static <W extends Window> W showing(Class<W> type, Predicate<W> test) throws Exception {
        Object[] found = new Object[1];
        FxTestSupport.awaitFx(type.getSimpleName(), 20, () -> {
            found[0] = Window.getWindows().stream().filter(w -> type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
                    .findFirst().orElse(null);
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /** The showing window with the title, waited for. */
    static Stage window(String title) throws Exception {
        return showing(Stage.class, s -> title.equals(s.getTitle()));
    }

    /** The showing window with the title, or null (on the FX thread). */
    static Stage titled(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
                .map(Stage.class::cast).findFirst().orElse(null);
    }

    /** The showing window with the title, or null, not waited for. */
    static Stage showing(String title) throws Exception {
        return fx(() -> titled(title));
    }

    /** Waits for the window with the title and presses its button with the text. */
    static void press(String title, String button) throws Exception {
        Stage stage = window(title);
        fx(() -> DialogDriver.press(stage, button));
    }

    /** Hides the modal dialogs left showing (another test's would take this test's answers). */
    static void closeDialogs() throws Exception {
        fx(() -> new ArrayList<>(Window.getWindows()).stream()
                .filter(w -> w instanceof Stage s && s.getModality() != Modality.NONE && s.isShowing())
                .forEach(Window::hide));
    }

    /** Waits for the message with the title and closes it. */
    static void dismiss(String title) throws Exception {
        fx(window(title)::close);
    }

    /** Fires the button (or check box, radio button) with the text in the window. */
    static void click(Window window, String text) throws Exception {
        fx(() -> DialogDriver.fire(window, text));
    }

    /** Sets the text of the window's first text field. */
    static void type(Window window, String text) throws Exception {
        fx(() -> DialogDriver.field(window).setText(text));
    }

    /** Puts the text on the clipboard (on the FX thread), where the program takes copied addresses from. */
    static void setClipboard(String text) {
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
    }

    /** Fires the button later, for a handler that waits in a dialog. */
    static void pressLater(ButtonBase button) {
        later(button::fire);
    }

    /** The value of the object's (private) field name, declared in its class or a superclass. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Runs the object's (private) no-argument method name. */
    static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }
}

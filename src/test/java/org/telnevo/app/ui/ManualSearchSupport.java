package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.telnevo.app.FxTestSupport;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.manualsearch.LinkItem;

/** Drives the main window's manual-search flows (their modal dialogs) from the test thread. */
final class ManualSearchSupport {

    private ManualSearchSupport() {
    }

    /** The main window, started once as the program starts it. */
    static synchronized WFMainUI mainUi() throws Exception {
        if (TelneVoApp.getMainUi() == null) {
            FxTestSupport.onFx(() -> {
                new TelneVoApp().start(new Stage());
                return null;
            });
        }
        return TelneVoApp.getMainUi();
    }

    static void fx(Runnable work) throws Exception {
        FxTestSupport.onFx(() -> {
            work.run();
            return null;
        });
    }

    /** Starts the flow on the FX thread; it ends when its dialogs have closed. */
    static CompletableFuture<Void> startFlow(Runnable flow) {
        FxTestSupport.start();
        return CompletableFuture.runAsync(flow, Platform::runLater);
    }

    /** Polls the condition on the FX thread until it holds. */
    static void until(int seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!FxTestSupport.onFx(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + "s");
            }
            Thread.sleep(100);
        }
    }

    /** Puts the text on the clipboard, where the program takes a copied page address from. */
    static void copy(String text) throws Exception {
        fx(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(text);
            Clipboard.getSystemClipboard().setContent(content);
        });
    }

    /** Tasks > manual links extractor on a copied address: the wizard, with the folder and mode chosen and Next pressed. */
    static CompletableFuture<Void> wizard(WFMainUI ui, String url, String folder, BatchAddWizardBox.FetchMode mode) throws Exception {
        copy(url);
        CompletableFuture<Void> flow = startFlow(() -> ui.downloadLinksViaManualExtractor(null));
        BatchAddWizardBox wizard = FxTestSupport.onFx(ui::getWizardBatchBox);
        until(10, wizard::isShowing);
        assertEquals(url, FxTestSupport.onFx(wizard.urlField::getText));
        fx(() -> {
            wizard.folderField.setText(folder);
            wizard.modeGroup.getToggles().stream().filter(t -> t.getUserData() == mode).findFirst().get().setSelected(true);
            wizard.saveAndClose();
        });
        return flow;
    }

    /** Waits for the box, presses Search and returns the addresses listed once the search ended. */
    static List<String> search(BatchAddManualSearchBox box) throws Exception {
        until(10, box::isShowing);
        press(box.searchButton);
        until(60, () -> box.currentSearchTask == null && box.progressBar.getProgress() == 1);
        return FxTestSupport.onFx(() -> box.linkTable.getItems().stream().map(LinkItem::getAddress).collect(Collectors.toList()));
    }

    static void press(ButtonBase button) throws Exception {
        fx(button::fire);
    }

    /** Fires the button later, for a handler that waits in a dialog. */
    static void pressLater(ButtonBase button) {
        Platform.runLater(button::fire);
    }

    /** Fires the button (or check box, radio button) with the text in the window. */
    static void click(Window window, String text) throws Exception {
        press(find(window, ButtonBase.class, text));
    }

    /** Sets the text of the window's first text field. */
    static void type(Window window, String text) throws Exception {
        fx(() -> ((TextField) window.getScene().getRoot().lookup(".text-field")).setText(text));
    }

    static <T extends Labeled> T find(Window window, Class<T> type, String text) throws Exception {
        return FxTestSupport.onFx(() -> find(window.getScene().getRoot(), type, node -> text.equals(node.getText())));
    }

    /** The first node of the type under parent that the test accepts (on the FX thread). */
    static <T extends Node> T find(Parent parent, Class<T> type, Predicate<T> test) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (type.isInstance(node) && test.test(type.cast(node))) {
                return type.cast(node);
            }
            T found = node instanceof Parent ? find((Parent) node, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text field in the label's grid row (on the FX thread). */
    static TextField fieldBeside(Window window, String label) {
        Label caption = find(window.getScene().getRoot(), Label.class, l -> label.equals(l.getText()));
        return (TextField) caption.getParent().getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof TextField && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(caption)))
                .findFirst().get();
    }

    /** The showing window the test accepts, waited for. */
    static <W extends Window> W showing(Class<W> type, Predicate<W> test) throws Exception {
        Object[] found = new Object[1];
        until(10, () -> {
            found[0] = Window.getWindows().stream().filter(w -> type.isInstance(w) && w.isShowing() && test.test(type.cast(w)))
                    .findFirst().orElse(null);
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static Stage stage(String title) throws Exception {
        return showing(Stage.class, s -> title.equals(s.getTitle()));
    }

    /** The one batch the flow added to the main window. */
    static WFDownloadBatch batchAddedBy(WFMainUI ui, int before, CompletableFuture<Void> flow) throws Exception {
        flow.get(60, TimeUnit.SECONDS);
        List<WFDownloadBatch> batches = FxTestSupport.onFx(() -> List.copyOf(ui.getBatches()));
        assertEquals(before + 1, batches.size());
        return batches.get(before);
    }

    /** Starts the batch and returns the names of the files saved under folder once it completed. */
    static List<String> download(WFDownloadBatch batch, Path folder) throws Exception {
        batch.startDownloads();
        long end = System.currentTimeMillis() + 60000;
        while (!batch.isCompleted() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }
}

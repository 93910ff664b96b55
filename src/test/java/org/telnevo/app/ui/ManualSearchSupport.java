package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.telnevo.app.FxTestSupport.awaitFx;
import static org.telnevo.app.ui.MainWindowSupport.fx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Window;

import org.telnevo.app.FxTestSupport;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.manualsearch.LinkItem;

/** Drives the main window's manual-search flows (their modal dialogs) from the test thread. */
final class ManualSearchSupport {

    private ManualSearchSupport() {
    }

    /** Starts the flow on the FX thread; it ends when its dialogs have closed. */
    static CompletableFuture<Void> startFlow(Runnable flow) {
        FxTestSupport.start();
        return CompletableFuture.runAsync(flow, Platform::runLater);
    }

    /** Puts the text on the clipboard, where the program takes a copied page address from. */
    static void copy(String text) throws Exception {
        fx(() -> MainWindowSupport.setClipboard(text));
    }

    /** Tasks > manual links extractor on a copied address: the wizard, with the folder and mode chosen and Next pressed. */
    static CompletableFuture<Void> wizard(WFMainUI ui, String url, String folder, BatchAddWizardBox.FetchMode mode) throws Exception {
        copy(url);
        CompletableFuture<Void> flow = startFlow(() -> ui.downloadLinksViaManualExtractor(null));
        BatchAddWizardBox wizard = FxTestSupport.onFx(ui::getWizardBatchBox);
        awaitFx("wizard", 10, wizard::isShowing);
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
        awaitFx("box", 10, box::isShowing);
        fx(box.searchButton::fire);
        awaitFx("search end", 60, () -> box.currentSearchTask == null && box.progressBar.getProgress() == 1);
        return FxTestSupport.onFx(() -> box.linkTable.getItems().stream().map(LinkItem::getAddress).collect(Collectors.toList()));
    }

    /** The text field in the label's grid row (on the FX thread). */
    static TextField fieldBeside(Window window, String label) {
        Label caption = DialogDriver.find(window.getScene().getRoot(), Label.class, l -> label.equals(l.getText()));
        return (TextField) caption.getParent().getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof TextField && GridPane.getRowIndex(n).equals(GridPane.getRowIndex(caption)))
                .findFirst().get();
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

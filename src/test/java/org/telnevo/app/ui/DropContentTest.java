package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.objects.WFDownloadBatch;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

/** Content and files dropped on the main window. */
class DropContentTest {

    @TempDir
    Path dir;

    /**
     * Dropped HTML, JSON, XML and several lines of links, and dropped .html/.json/.xml/.txt/.csv
     * files, each list their links in the drag-and-drop box; "Batch download" makes a batch of
     * them that downloads (or of the links left after editing the prefilled text), "Batch link
     * search" opens the link search input.
     */
    @Test
    void droppedContentListsLinksAndBecomesBatchOrLinkSearch() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(true);
        try (LocalServer server = new LocalServer()) {
            String a = server.url("/d/a.png");
            String b = server.url("/d/b.png");
            server.put("/d/a.png", "image/png", new byte[]{1});
            server.put("/d/b.png", "image/png", new byte[]{2});
            // the plain scan takes absolute anchor links; the extensive scan also takes the relative image
            String html = "<html><body><p>pics</p><a href=\"" + a + "\">A</a> <img src=\"/d/b.png\"></body></html>";
            String json = "{\"items\":[{\"url\":\"" + a + "\"},{\"nested\":{\"img\":\"" + b + "\"}}],\"n\":3}";
            String xml = "<?xml version=\"1.0\"?><rss><item><link>" + a + "</link></item><item><enclosure url=\"" + b + "\"/></item></rss>";
            String lines = a + "\n" + b + "\n";

            Map<String, List<String>> listed = new LinkedHashMap<>();
            dropText(ui, "html", html, listed, null);
            dropText(ui, "json", json, listed, null);
            dropText(ui, "xml", xml, listed, null);
            for (String ext : List.of("html", "json", "xml", "txt", "csv")) {
                String body = switch (ext) {
                    case "html" -> html;
                    case "json" -> json;
                    case "xml" -> xml;
                    case "txt" -> lines;
                    default -> "name,link\nfirst," + a + "\nsecond," + b + "\n";
                };
                File file = Files.writeString(dir.resolve("dropped." + ext), body).toFile();
                drop(ui, "file " + ext, c -> c.putFiles(List.of(file)), listed, null);
            }
            for (Map.Entry<String, List<String>> e : listed.entrySet()) {
                assertEquals(e.getKey().endsWith("html") ? List.of(a) : List.of(a, b), e.getValue(), e.getKey());
            }

            // Extensive Scan asks for the page the HTML came from and resolves relative links against it
            List<String> extensive = new ArrayList<>();
            DialogDriver scan = new DialogDriver()
                    .then(DragAndDropPlainTextBox.class, box -> {
                        box.extensiveScanToggle.setSelected(true);
                        box.onExtensiveScan(null);
                        box.linksTable.getItems().forEach(o -> extensive.add(o.toString()));
                        box.cancelEdit();
                    })
                    .then(InputBox.class, in -> {
                        in.singleLineField.setText(server.url("/d/page.html"));
                        in.btnConfirmPressed(null);
                    });
            scan.run(() -> fire(ui, c -> c.putString(html)));
            assertEquals(List.of(a, b), extensive);

            // lines of links -> Batch download -> clipboard box prefilled with them -> a batch
            Path saveDir = Files.createDirectory(dir.resolve("saved"));
            DialogDriver toBatch = dropText(ui, "lines", lines, listed,
                    new DialogDriver().then(BatchAddViaClipboardBox.class, box -> {
                        box.nameField.setText("dropped");
                        box.saveFolderField.setText(saveDir.toString());
                        box.saveAndClose();
                    }));
            assertEquals("", toBatch.await());
            WFDownloadBatch batch = BatchCreationTest.lastBatch(ui);
            assertEquals("dropped", batch.getBatchName());
            assertEquals(List.of(a, b), MainWindowSupport.addresses(batch));
            batch.startDownloads();
            assertEquals(List.of("a.png", "b.png"), BatchCreationTest.waitForFiles(saveDir, 2));

            // the same drop with the prefilled text edited down to a: the batch takes the edited text
            DialogDriver edited = dropText(ui, "edited", lines, listed,
                    new DialogDriver().then(BatchAddViaClipboardBox.class, box -> {
                        box.linkArea.setText(a);
                        box.nameField.setText("edited");
                        box.saveFolderField.setText(saveDir.toString());
                        box.saveAndClose();
                    }));
            assertEquals("", edited.await());
            assertEquals(List.of(a), MainWindowSupport.addresses(BatchCreationTest.lastBatch(ui)));

            // "Batch link search" opens the link search input with the links
            List<String> searchText = new ArrayList<>();
            DialogDriver toSearch = drop(ui, "search", c -> c.putHtml(html), listed,
                    new DialogDriver().then(BatchLinkSearchInputBox.class, box -> {
                        searchText.add(DialogDriver.texts(box.getScene().getRoot()));
                        box.cancelEdit();
                    }));
            assertEquals("", toSearch.await());
            assertEquals(1, searchText.size());
        }
    }

    /** A drop of the content onto the main window, as the desktop's drag and drop delivers it. */
    private static void fire(WFMainUI ui, java.util.function.Consumer<ClipboardContent> fill) {
        ClipboardContent content = new ClipboardContent();
        fill.accept(content);
        Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
        board.setContent(content);
        ui.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.COPY, null, ui, null));
    }

    private DialogDriver dropText(WFMainUI ui, String name, String text, Map<String, List<String>> listed, DialogDriver next) throws Exception {
        return drop(ui, name, c -> c.putString(text), listed, next);
    }

    /**
     * Drops the content on the main window; the drag-and-drop box's links are recorded under name,
     * then the box is cancelled (next == null) or accepted with "Batch download" (next's first
     * step a clipboard box) or "Batch link search".
     */
    private DialogDriver drop(WFMainUI ui, String name, java.util.function.Consumer<ClipboardContent> fill,
            Map<String, List<String>> listed, DialogDriver next) throws Exception {
        DialogDriver driver = next == null ? new DialogDriver() : next;
        DialogDriver steps = new DialogDriver().then(DragAndDropPlainTextBox.class, box -> {
            List<String> links = new ArrayList<>();
            box.linksTable.getItems().forEach(o -> links.add(o.toString()));
            listed.put(name, links);
            if (next == null) {
                box.cancelEdit();
            } else {
                // the search path is taken when the box's first follow-up is the link search input
                boolean search = name.equals("search");
                (search ? box.batchSearchRadio : box.batchDownloadRadio).setSelected(true);
                box.saveAndClose();
            }
        });
        FxTestSupport.onFx(() -> {
            steps.start();
            if (next != null) {
                driver.start();
            }
            fire(ui, fill);
            return null;
        });
        assertEquals("", steps.await(), name);
        assertTrue(listed.containsKey(name), name);
        return driver;
    }
}

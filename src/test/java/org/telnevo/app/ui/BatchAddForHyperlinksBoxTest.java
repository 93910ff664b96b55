/*
 * Drives the hyperlinks box from the main window's wizard: it lists a page's links, a regex filter
 * narrows the rows, and confirming makes a batch that downloads into a temporary folder. Rows get
 * their type and size from HEAD requests before confirming.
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

class BatchAddForHyperlinksBoxTest {

    @TempDir
    Path folder;

    /** The hyperlinks box lists a page's links once each, with their sizes; the batch made from the rows the filter leaves downloads them. */
    @Test
    void listsPageLinksAndMakesBatchThatDownloads() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The page links a.txt twice and also holds an image. The expected list has a.txt
            // once, then b.txt and about.html, and no pic.png, so duplicates collapse and img
            // sources are not listed.
            server.page("/page.html", "<a href='files/a.txt'>a</a> <a href='/files/b.txt'>b</a> <a href='files/a.txt'>again</a>"
                    + " <img src='/pic.png'> <a href='/about.html'>about</a>");
            server.put("/files/a.txt", "text/plain", new byte[]{'a'});
            server.put("/files/b.txt", "text/plain", new byte[]{'b'});
            WFMainUI ui = MainWindowSupport.mainUi();
            int before = FxTestSupport.onFx(() -> ui.getBatches().size());

            CompletableFuture<Void> flow = ManualSearchSupport.wizard(ui, server.url("/page.html"), folder.toString(),
                    BatchAddWizardBox.FetchMode.HYPERLINK);
            BatchAddForHyperlinksBox box = FxTestSupport.onFx(ui::getHyperlinksBatchBox);
            assertEquals(List.of(server.url("/files/a.txt"), server.url("/files/b.txt"), server.url("/about.html")),
                    ManualSearchSupport.search(box));
            String left = FxTestSupport.onFx(() -> {
                box.regexToggle.setSelected(true);
                // In regex form this is files/.\.txt$: one character followed by ".txt", which
                // matches a.txt and b.txt but not about.html, leaving 2 rows.
                box.filterField.setText("files/.\\.txt$");
                return box.itemCountLabel.getText();
            });
            assertEquals("Items left: 2", left);
            // the rows get their type and size from HEAD requests
            FxTestSupport.awaitFx("condition", 10, () -> box.linkTable.getItems().stream()
                    .allMatch(i -> i.getSize() == 1 && "text/plain".equals(i.getContentType())));
            MainWindowSupport.fx(box.confirmButton::fire);

            // Only the two rows left by the filter become the batch, and both files arrive in the
            // folder.
            assertEquals(List.of("a.txt", "b.txt"), ManualSearchSupport.download(ManualSearchSupport.batchAddedBy(ui, before, flow), folder));
        }
    }
}

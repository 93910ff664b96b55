/*
 * Tests the batch wizard in two ways. First it walks every fetch mode through Next and checks that
 * the matching box opens on the same page address and folder, and that cancelling there adds no
 * batch. Then it drives a wizard directly, with its message box replaced by one that records
 * messages, to check which addresses and folders Next refuses.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.BatchAddWizardBox.FetchMode.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.objects.BatchSettings;

class BatchAddWizardBoxTest {

    /** The wizard's Next opens the box of the chosen mode on the page; Cancel there adds no batch. */
    @Test
    void nextOpensTheChosenModesBox() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        int before = FxTestSupport.onFx(() -> ui.getBatches().size());
        // Every FetchMode value needs an entry here. A missing mode gives null, and no dialog
        // class equals null, so the showing lookup would find no box for it.
        Map<BatchAddWizardBox.FetchMode, Class<?>> boxes = Map.of(HYPERLINK, BatchAddForHyperlinksBox.class,
                IMAGE, BatchAddForImagesBox.class, VIDEO, BatchAddForVideosBox.class, FORUM, BatchAddForForumsBox.class,
                OPEN_DIRECTORY, BatchAddForOpenDirectoryBox.class, CRAWL, BatchAddForCrawlerBox.class,
                PROGRAMMABLE, BatchAddForProgrammersBox.class);
        // The mode boxes run one after another. Each flow must finish before the next wizard
        // starts.
        for (BatchAddWizardBox.FetchMode mode : BatchAddWizardBox.FetchMode.values()) {
            CompletableFuture<Void> flow = ManualSearchSupport.wizard(ui, "http://127.0.0.1:9/page", "/tmp/wizard-folder", mode);
            EditorDialog<?> box = MainWindowSupport.showing(EditorDialog.class, w -> w.getClass() == boxes.get(mode));
            // The opened box edits a BatchSettings carrying the wizard's address and folder, so
            // the wizard passes its item on to the mode's box.
            BatchSettings batch = (BatchSettings) box.editItem;
            assertEquals(List.of("http://127.0.0.1:9/page", "/tmp/wizard-folder"), List.of(batch.getSourceUrl(), batch.getSaveLocation()));
            MainWindowSupport.fx(box::cancelEdit);
            // Cancelling the box must still complete the wizard's future; otherwise the get fails
            // after 10 seconds.
            flow.get(10, TimeUnit.SECONDS);
        }
        // No mode added a batch, because each box was cancelled.
        assertEquals(before, FxTestSupport.onFx(() -> ui.getBatches().size()));
    }

    /** Next is refused, with a message, for a page address that is not http(s) and for a blank save folder. */
    @Test
    void nextRefusesBadAddressOrBlankFolder() throws Exception {
        List<String> messages = new ArrayList<>();
        BatchSettings batch = new BatchSettings();
        // The whole exchange runs on the FX thread, so the assertions inside the lambda run there
        // too.
        MainWindowSupport.fx(() -> {
            BatchAddWizardBox wizard = new BatchAddWizardBox();
            // The overridden showMessage only collects the text, so a refusal opens no window that
            // would block the thread.
            wizard.setMessageBox(new MessageDialogBox(wizard) {
                @Override
                public void showMessage(String title, String message) {
                    messages.add(message);
                }
            });
            // An ftp address fails the http(s) check even though the folder is valid.
            batch.setSourceUrl("ftp://127.0.0.1/page");
            batch.setSaveLocation("/tmp/x");
            wizard.loadItem(batch);
            assertFalse(wizard.saveAndClose());
            // The spaces around the address are expected to be trimmed before it is saved, as the
            // later check on getSourceUrl shows.
            wizard.urlField.setText(" http://127.0.0.1/page ");
            wizard.folderField.setText("  ");
            assertFalse(wizard.saveAndClose());
            wizard.folderField.setText("/tmp/x");
            assertTrue(wizard.saveAndClose());
        });
        assertEquals("http://127.0.0.1/page", batch.getSourceUrl());
        // Two refusals give exactly two messages, and the accepted save adds none.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).contains("invalid URL") && messages.get(1).contains("folder"), messages.toString());
    }
}

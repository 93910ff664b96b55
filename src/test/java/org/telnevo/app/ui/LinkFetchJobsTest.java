package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.FxTestSupport.await;
import static org.telnevo.app.ui.DialogDriver.fire;
import static org.telnevo.app.FxTestSupport.awaitFx;
import static org.telnevo.app.ui.DialogDriver.when;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.PLFCodeConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.objects.WFDownloadItem;
import org.telnevo.app.objects.WFDownloadBatch.UpdaterConfig.UpdaterMode;

/**
 * Link fetching from a "supported" site: one whose programmable-mode code the user saved for its URL
 * pattern (here the local server's /gallery/ pages, each listing images of /img/).
 */
class LinkFetchJobsTest {

    private static final String CODE = "@directive[ @id: 'localgallery' ]\nfetch images;";
    static LocalServer server;
    static WFMainUI ui;

    @TempDir
    File dir;

    @BeforeAll
    static void setUp() throws Exception {
        ui = MainWindowSupport.mainUi();
        server = new LocalServer();
        for (int i = 1; i <= 5; i++) {
            server.put("/img/" + i + ".jpg", "image/jpeg", new byte[100 * i]);
        }
        gallery("/gallery/a", 1, 2, 3);
        gallery("/gallery/p1", 1);
        gallery("/gallery/p2", 2, 3);
        gallery("/gallery/p3", 4);
        gallery("/other/page", 5);
    }

    @AfterAll
    static void tearDown() {
        server.close();
    }

    @BeforeEach
    void saveCode() throws Exception {
        saveSiteCode("^http://127\\.0\\.0\\.1:\\d+/gallery/", CODE);
        TelneVoApp.getAppConfig().setSkipPreBatchAdditionEditBox(true);
    }

    /** Saves programmable-mode code for the URL pattern in the app config, in programmers mode's list (once). */
    static void saveSiteCode(String pattern, String code) throws Exception {
        FxTestSupport.onFx(() -> {
            List<PLFCodeConfig> saved = ui.getProgrammersBatchBox().getItems2();
            if (saved.stream().noneMatch(c -> pattern.equals(c.getUrlPattern()))) {
                PLFCodeConfig config = new PLFCodeConfig();
                config.setUrlPattern(pattern);
                config.setCode(code);
                saved.add(config);
            }
            return null;
        });
    }

    static void gallery(String path, int... images) {
        StringBuilder html = new StringBuilder();
        for (int i : images) {
            html.append("<img src='/img/").append(i).append(".jpg'>");
        }
        server.page(path, html.toString());
    }

    /** The links box's search has ended with links whose sizes were probed. */
    static boolean found(LinksFindBox box) {
        return box.stopButton.isDisabled() && !box.resultItems.isEmpty()
                && box.resultItems.stream().allMatch(l -> WFDownloadItem.getNonStandardPropertyLinkSize(l) > 0);
    }

    /** Add driven on a URL: BatchAddBox gets the folder and is confirmed, then the links box gets the action. */
    static DialogDriver addSteps(File folder, Consumer<LinksFindBox> linksBox) {
        DialogDriver steps = new DialogDriver().then(BatchAddBox.class, b -> {
            b.folderField.setText(folder.getPath());
            b.btnConfirmPressed(null);
        });
        return linksBox == null ? steps : steps.then(LinksFindBox.class, linksBox);
    }

    /** Runs Add with the URL on the clipboard, the links confirmed once found; returns the new batch. */
    static WFDownloadBatch add(String url, File folder) throws Exception {
        int before = batchCount();
        run(addSteps(folder, b -> when(() -> found(b), () -> b.btnConfirmPressed(null))), url, () -> ui.btnAddPressed(null));
        return newBatch(before);
    }

    /** Puts the text on the clipboard, starts the steps and runs the handler on the FX thread; waits for the steps. */
    static void run(DialogDriver steps, String clipboard, Runnable handler) throws Exception {
        steps.run(() -> {
            MainWindowSupport.setClipboard(clipboard);
            handler.run();
        });
    }

    static int batchCount() throws Exception {
        return FxTestSupport.onFx(() -> ui.getBatches().size());
    }

    /** The batch added after there were before batches, once it is there. */
    static WFDownloadBatch newBatch(int before) throws Exception {
        await("condition", () -> batchCount() > before);
        return FxTestSupport.onFx(() -> ui.getBatches().get(before));
    }

    static void startAndWait(WFDownloadBatch batch, int successes) throws Exception {
        FxTestSupport.onFx(() -> {
            batch.startDownloads();
            return null;
        });
        await("condition", () -> batch.getSuccessCount() == successes && !batch.isRunning());
    }

    static List<String> fileNames(WFDownloadBatch batch) {
        List<String> names = new ArrayList<>();
        batch.getItems().forEach(i -> names.add(i.toString().replaceFirst(".*/", "")));
        return names;
    }

    /** Add with a supported page lists its links with sizes and makes an updatable batch that downloads them. */
    @Test
    void addFromSupportedSite() throws Exception {
        WFDownloadBatch batch = add(server.url("/gallery/a"), dir);
        assertEquals(server.url("/gallery/a"), batch.getSourcePageUrl());
        assertTrue(batch.getSourcePageLfsConfig().contains("\"siteId\":\"localgallery\""), batch.getSourcePageLfsConfig());
        List<Long> sizes = new ArrayList<>();
        batch.getItems().forEach(i -> sizes.add(i.getSize()));
        assertEquals(List.of(100L, 200L, 300L), sizes);
        startAndWait(batch, 3);
        assertEquals(300, new File(dir, "img/3.jpg").length());
    }

    /**
     * Add refusals: a page no saved code covers is refused and the generic image search is offered for it;
     * a missing page and a server that is down end the search with their reason.
     */
    @Test
    void unsupportedOrFailingPages() throws Exception {
        List<String> shown = new ArrayList<>();
        run(addSteps(dir, null)
                .then(Stage.class, s -> {
                    shown.add(DialogDriver.texts(s.getScene().getRoot()));
                    fire(s, "Try generic image search");
                })
                .then(BatchAddForImagesBox.class, b -> {
                    shown.add(b.getTitle());
                    b.cancelEdit();
                }), server.url("/other/page"), () -> ui.btnAddPressed(null));
        assertTrue(shown.get(0).contains("not supported"), shown.get(0));
        assertEquals("Manual images search", shown.get(1));

        String down;
        try (LocalServer closed = new LocalServer()) {
            down = closed.url("/gallery/a");
        }
        List<String> status = new ArrayList<>();
        for (String url : new String[]{server.url("/gallery/missing"), down}) {
            run(addSteps(dir, b -> when(() -> b.stopButton.isDisabled() && !b.findingLabel.getText().startsWith("Finding"), () -> {
                status.add(b.findingLabel.getText());
                b.btnCancelPressed(null);
            })), url, () -> ui.btnAddPressed(null));
        }
        assertEquals(List.of("Http error fetching URL. 404, the resource does not exist.",
                "Link search failed due to connection error."), status);
    }

    /** A page URL dropped on the main window opens the same link fetch as Add. */
    @Test
    void dropUrlOnWindow() throws Exception {
        int before = batchCount();
        List<String> prefilled = new ArrayList<>();
        DialogDriver steps = addSteps(dir, b -> when(() -> found(b), () -> {
            prefilled.add(b.editItem.getBatch().getUrl());
            b.btnConfirmPressed(null);
        }));
        run(steps, "", () -> {
            Dragboard board = com.sun.javafx.scene.input.DragboardHelper.createDragboard(
                    com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
            ClipboardContent c = new ClipboardContent();
            c.putUrl(server.url("/gallery/p2"));
            board.setContent(c);
            DragEvent drop = new DragEvent(DragEvent.DRAG_DROPPED, board, 5, 5, 5, 5, TransferMode.COPY, null, ui, null);
            ui.getOnDragDropped().handle(drop);
            assertTrue(drop.isDropCompleted());
        });
        assertEquals(List.of("2.jpg", "3.jpg"), fileNames(newBatch(before)));
        assertEquals(List.of(server.url("/gallery/p2")), prefilled);
    }

    /** Three page URLs searched in one run, one batch per URL, their links downloaded. */
    @Test
    void batchLinkSearchOneBatchPerUrl() throws Exception {
        int before = batchCount();
        batchLinkSearch(dir, true, b -> { }, null, "/gallery/p1", "/gallery/p2", "/gallery/p3");
        List<WFDownloadBatch> batches = FxTestSupport.onFx(() -> new ArrayList<>(ui.getBatches().subList(before, ui.getBatches().size())));
        assertEquals(3, batches.size());
        assertEquals(List.of("1.jpg"), fileNames(batches.get(0)));
        assertEquals(List.of("2.jpg", "3.jpg"), fileNames(batches.get(1)));
        assertEquals(List.of("4.jpg"), fileNames(batches.get(2)));
        assertEquals(List.of("all 1", "all 2", "all 3"), batches.stream().map(WFDownloadBatch::getBatchName).toList());
        assertEquals(server.url("/gallery/p2"), batches.get(1).getSourcePageUrl());
        assertEquals(2, batches.get(1).getSuccessCount());
        assertEquals(400, new File(dir, "127.0.0.1_img/4.jpg").length());
    }

    /**
     * Batch link search options: one batch for all URLs; an unsupported page gets the generic image search when chosen,
     * else it fails as unsupported; a missing page fails with its status and Re-run searches it again
     * once it is there; links-only mode downloads nothing and makes the batch update links only.
     */
    @Test
    void batchLinkSearchSingleBatchOptionsAndFailures() throws Exception {
        int before = batchCount();
        String[] pages = {"/gallery/p1", "/other/page", "/gallery/gone"};
        List<String> failed = batchLinkSearch(dir, false, b -> b.imageSearchRadio.setSelected(true),
                () -> gallery("/gallery/late", 4), "/gallery/p1", "/other/page", "/gallery/late");
        WFDownloadBatch batch = newBatch(before);
        assertEquals(before + 1, batchCount());
        assertEquals("all", batch.getBatchName());
        assertEquals(List.of("1.jpg", "5.jpg", "4.jpg"), fileNames(batch));
        assertEquals(3, batch.getSuccessCount());
        assertEquals(List.of(server.url("/gallery/late") + " Http error fetching URL. 404, the resource does not exist."), failed);

        File linksOnly = new File(dir, "links");
        failed = batchLinkSearch(linksOnly, false, b -> b.extractOnlyRadio.setSelected(true), null, pages);
        batch = newBatch(before + 1);
        assertEquals(List.of("1.jpg"), fileNames(batch));
        assertEquals(0, batch.getSuccessCount());
        assertFalse(new File(linksOnly, "127.0.0.1_img/1.jpg").exists());
        assertTrue(batch.getUpdaterConfig().isLinksOnlyMode());
        assertEquals(2, failed.size());
        assertTrue(failed.get(0).contains("does not belong to a supported site"), failed.get(0));
    }

    /**
     * Runs the batch link search named "all" over the pages, one batch per page or one for all; with
     * beforeRerun, that runs after the search, then Re-run. Returns the failed searches as "url reason".
     */
    private static List<String> batchLinkSearch(File folder, boolean perLink, Consumer<BatchLinkSearchInputBox> setUp,
            Runnable beforeRerun, String... pages) throws Exception {
        List<String> failed = new ArrayList<>();
        StringBuilder urls = new StringBuilder();
        for (String page : pages) {
            urls.append(server.url(page)).append('\n');
        }
        DialogDriver steps = new DialogDriver()
                .then(BatchLinkSearchInputBox.class, b -> {
                    b.linkTextArea.setText(urls.toString());
                    b.batchNameField.setText("all");
                    b.urlAddressField.setText(folder.getPath());
                    b.perLinkBatchRadio.setSelected(perLink);
                    setUp.accept(b);
                    b.btnAcceptPressed(null);
                });
        if (perLink) {
            steps.then(BatchLinkSearchMultiBatchRenamerSetterBox.class, b -> fire(b, "Accept"));
        }
        steps.then(Stage.class, s -> s.hide())
                .then(BatchLinkSearchBox.class, b -> {
                    b.getFailedLinksTable().getItems().forEach(f -> failed.add(f.getLink().getAddress() + " " + f.getReason()));
                    if (beforeRerun == null) {
                        b.btnAcceptPressed(null);
                    } else {
                        beforeRerun.run();
                        b.rerunButton.fire();
                        steps.then(Stage.class, s -> {
                            s.hide();
                            b.btnAcceptPressed(null);
                        });
                    }
                });
        run(steps, "", () -> ui.queueBatchLinkSearches(null));
        return failed;
    }

    private static SplitMenuButton updateButton() throws Exception {
        return MainWindowSupport.field(ui, "updateSplitButton");
    }

    /** Update on the batch (selected first) through the Update button; returns once the update ended. */
    private static void update(WFDownloadBatch batch) throws Exception {
        SplitMenuButton update = updateButton();
        FxTestSupport.onFx(() -> {
            ui.showBatch(batch);
            update.fire();
            return null;
        });
        await("condition", () -> !batch.isUpdating());
    }

    /** The text of the message box the menu item of the Update button shows for the batch. */
    private static String message(WFDownloadBatch batch, String item) throws Exception {
        List<String> shown = new ArrayList<>();
        MenuItem menuItem = MainWindowSupport.item(updateButton().getItems(), item);
        run(new DialogDriver().thenMessage(shown::add), "", () -> {
            ui.showBatch(batch);
            menuItem.fire();
        });
        return shown.get(0);
    }

    /**
     * After new links appear on the source page, Update adds only those and downloads them (the
     * default mode) or only adds them (links-only mode); the summary counts them.
     */
    @Test
    void updateAddsOnlyNewLinksAndSummarises() throws Exception {
        gallery("/gallery/u", 1, 2);
        WFDownloadBatch batch = add(server.url("/gallery/u"), dir);
        startAndWait(batch, 2);
        gallery("/gallery/u", 4, 5, 1, 2);
        update(batch);
        assertEquals(List.of("1.jpg", "2.jpg", "4.jpg", "5.jpg"), fileNames(batch));
        assertEquals(500, new File(dir, "img/5.jpg").length());
        awaitFx("condition", 20, () -> ui.getItemTable().getItems().size() == 4);
        String summary = message(batch, "Last update summary");
        assertTrue(summary.contains("Status:  Success\nFailed downloads: 0\nItem count before update: 2\n"
                + "Item count after update: 4\nNew items added: 2"), summary);

        batch.setBatchMode(UpdaterMode.LINK);
        gallery("/gallery/u", 3, 4, 5, 1, 2);
        update(batch);
        assertEquals(5, batch.getItems().size());
        assertFalse(new File(dir, "img/3.jpg").exists());
    }

    /**
     * Update rules: the page is read in order up to the first link whose file is already downloaded (a
     * link whose file was deleted does not stop it); a source page that fails leaves a failed
     * summary with its reason; an unsupported update URL is refused with a message.
     */
    @Test
    void updateStopsAtDownloadedLinkAndReportsFailures() throws Exception {
        gallery("/gallery/r", 1, 2);
        WFDownloadBatch batch = add(server.url("/gallery/r"), dir);
        startAndWait(batch, 2);
        assertTrue(new File(dir, "img/1.jpg").delete());
        gallery("/gallery/r", 3, 1, 4, 2, 5);
        update(batch);
        assertEquals(List.of("1.jpg", "2.jpg", "3.jpg", "4.jpg"), fileNames(batch));

        batch.setSourcePageUrl(server.url("/gallery/gone"));
        update(batch);
        String summary = message(batch, "Last update summary");
        assertTrue(summary.contains("Status: Failed\nReason: HTTP error fetching URL. Status=404"), summary);

        batch.setSourcePageUrl(server.url("/other/page"));
        assertTrue(message(batch, "Update current batch").contains("does not belong to a supported site"));
    }

    /** The update URL (with its site config) and the update behaviour are set for the selected batch. */
    @Test
    void setUpdateUrlAndUpdaterConfig() throws Exception {
        WFDownloadBatch batch = add(server.url("/gallery/p1"), dir);
        MenuItem setUrl = MainWindowSupport.item(updateButton().getItems(), "Set URL to update from");
        run(new DialogDriver().then(BatchAddBox.class, b -> {
            b.linkField.setText(server.url("/gallery/p2"));
            b.btnConfirmPressed(null);
        }), "", setUrl::fire);
        assertEquals(server.url("/gallery/p2"), batch.getSourcePageUrl());
        assertTrue(batch.getSourcePageLfsConfig().contains("localgallery"), batch.getSourcePageLfsConfig());
        MenuItem configure = MainWindowSupport.item(updateButton().getItems(), "Configure update setting");
        run(new DialogDriver().then(BatchUpdaterConfigEditorBox.class, b -> {
            ((TextField) b.getScene().getRoot().lookup(".text-field")).setText("3");
            fire(b, "Fetch new links without downloading them");
            fire(b, "Accept");
        }), "", configure::fire);
        assertEquals(3, batch.getUpdaterConfig().getItemAlreadyExistsThreshold());
        assertEquals(UpdaterMode.LINK, batch.getUpdaterConfig().getMode());
    }

    /** Fires the Refresh / Cancel Refresh entry of the items table's menu for the item; returns its label. */
    private static String refreshMenu(WFDownloadItem item) throws Exception {
        return FxTestSupport.onFx(() -> {
            TableView<WFDownloadItem> table = ui.getItemTable();
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().select(item);
            table.getContextMenu().getOnShowing().handle(null);
            MenuItem refresh = table.getContextMenu().getItems().stream().filter(i -> String.valueOf(i.getText()).contains("Refresh")).findFirst().orElseThrow();
            String text = refresh.getText();
            refresh.fire();
            return text;
        });
    }

    /**
     * Refresh re-resolves an item whose link expired to the address its source page now gives, with
     * its size; a refresh cancelled while it runs leaves the link as it was.
     */
    @Test
    void refreshReResolvesExpiredLink() throws Exception {
        server.page("/gallery/t", "<img src='/v1/t.jpg'>").put("/v1/t.jpg", "image/jpeg", new byte[70]);
        WFDownloadBatch batch = add(server.url("/gallery/t"), dir);
        server.page("/gallery/t", "<img src='/v2/t.jpg'>").put("/v2/t.jpg", "image/jpeg", new byte[77]);
        WFDownloadItem item = batch.getItems().get(0);
        TelneVoApp.getAppConfig().setInterCrawlDelay(1);
        try {
            assertEquals("Refresh", refreshMenu(item));
            assertEquals("Cancel Refresh", refreshMenu(item));
        } finally {
            TelneVoApp.getAppConfig().setInterCrawlDelay(0);
        }
        assertFalse(item.isRefreshing());
        Thread.sleep(1500);
        assertEquals(server.url("/v1/t.jpg"), item.getDownloadLink().getAddress());

        assertEquals("Refresh", refreshMenu(item));
        await("condition", () -> !item.isRefreshing());
        assertEquals(server.url("/v2/t.jpg"), item.getDownloadLink().getAddress());
        awaitFx("condition", 20, () -> item.getSize() == 77);
        startAndWait(batch, 1);
        assertEquals(77, new File(dir, "v2/t.jpg").length());
    }
}

package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.telnevo.app.ui.MainWindowSupport.click;
import static org.telnevo.app.ui.DialogDriver.find;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.ManualSearchSupport.search;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.config.ImageSearchConfig;
import org.telnevo.app.config.PLFCodeConfig;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.misc.WebBrowserDialogBox;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.utils.TextUtils;

/** The image search box against a gallery of thumbnails served on 127.0.0.1. */
class BatchAddForImagesBoxTest {

    private static final byte[] IMAGE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    @TempDir
    Path folder;

    private LocalServer server;
    private WFMainUI ui;
    private int batchesBefore;
    private CompletableFuture<Void> flow;

    @BeforeEach
    void serveGallery() throws Exception {
        server = new LocalServer();
        server.page("/gallery.html", "<a href='/full/1.jpg'><img src='/thumb/1.jpg'></a>"
                + "<a href='/view/2.html'><img src='/thumb/2.jpg'></a>"
                + "<img src='/logo.png'> <a href='/img/3'>raw image</a> <a href='/about.html'>about</a>");
        server.page("/view/2.html", "<img src='/icon.gif' width='16' height='16'><img src='/full/2.jpg' width='800' height='600'>");
        server.page("/about.html", "<a href='/about.txt'>text</a>");
        for (String path : new String[]{"/full/1.jpg", "/full/2.jpg", "/thumb/1.jpg", "/thumb/2.jpg", "/logo.png", "/icon.gif"}) {
            server.put(path, "image/jpeg", IMAGE);
        }
        server.put("/img/3", "image/png", IMAGE);
        ui = MainWindowSupport.mainUi();
        batchesBefore = FxTestSupport.onFx(() -> ui.getBatches().size());
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
        // a failed test leaves the box open
        fx(() -> {
            if (ui.getImagesBatchBox().isShowing()) {
                ui.getImagesBatchBox().cancelEdit();
            }
        });
    }

    /** The image box opened from the wizard on the page. */
    private BatchAddForImagesBox open(String path) throws Exception {
        flow = ManualSearchSupport.wizard(ui, server.url(path), folder.toString(), BatchAddWizardBox.FetchMode.IMAGE);
        BatchAddForImagesBox box = FxTestSupport.onFx(ui::getImagesBatchBox);
        FxTestSupport.awaitFx("condition", 10, box::isShowing);
        return box;
    }

    private WFDownloadBatch confirm(BatchAddForImagesBox box) throws Exception {
        MainWindowSupport.fx(box.confirmButton::fire);
        return ManualSearchSupport.batchAddedBy(ui, batchesBefore, flow);
    }

    private void cancel(BatchAddForImagesBox box) throws Exception {
        fx(box::cancelEdit);
        flow.get();
    }

    /** Quick, smart, standard and deep mode; the smart search's full-size images make a batch that downloads them. */
    @Test
    void modesFindImagesAndFullSizeImagesBehindThumbnails() throws Exception {
        BatchAddForImagesBox box = open("/gallery.html");
        // quick: the page's images and links ending in an image extension
        assertEquals(urls("/full/1.jpg", "/thumb/1.jpg", "/thumb/2.jpg", "/logo.png"), search(box));
        // standard: also links the server calls images
        click(box, "Standard");
        assertEquals(urls("/full/1.jpg", "/thumb/1.jpg", "/thumb/2.jpg", "/logo.png", "/img/3"), search(box));
        // deep: also every link of the linked pages (read in parallel, so in any order)
        click(box, "Deep");
        assertEquals(new HashSet<>(urls("/full/1.jpg", "/thumb/1.jpg", "/thumb/2.jpg", "/logo.png", "/img/3",
                "/icon.gif", "/full/2.jpg", "/about.txt")), new HashSet<>(search(box)));
        // smart: the full-size image behind each thumbnail, directly linked or on the linked page
        click(box, "Smart image search");
        assertEquals(urls("/full/1.jpg", "/full/2.jpg", "/logo.png"), search(box));

        assertEquals(List.of("1.jpg", "2.jpg", "logo.png"), ManualSearchSupport.download(confirm(box), folder));
    }

    /** JavaScript loading: images the page's script adds are found only with JavaScript loading on. */
    @Test
    void javascriptLoadingFindsScriptAddedImages() throws Exception {
        server.page("/js.html", "<div id='g'></div><img src='/logo.png'>"
                + "<script>document.getElementById('g').innerHTML = \"<img src='/full/1.jpg'>\";</script>");
        BatchAddForImagesBox box = open("/js.html");
        assertEquals(urls("/logo.png"), search(box));
        showMoreOptions(box);
        click(box, "Javascript loading required");
        assertEquals(urls("/full/1.jpg", "/logo.png"), search(box));
        cancel(box);
    }

    /** From Add: a page no site definition supports offers the generic image search, which starts a smart search by itself. */
    @Test
    void unsupportedSiteOffersGenericImageSearch() throws Exception {
        ManualSearchSupport.copy(server.url("/gallery.html"));
        flow = ManualSearchSupport.startFlow(() -> ui.miAddBatchViaLFPressed(null));
        BatchAddBox add = MainWindowSupport.showing(BatchAddBox.class, w -> true);
        fx(() -> {
            add.folderField.setText(folder.toString());
            add.saveAndClose();
        });
        click(MainWindowSupport.window("Failed. Webpage not supported"), "Try generic image search");
        BatchAddForImagesBox box = FxTestSupport.onFx(ui::getImagesBatchBox);
        FxTestSupport.awaitFx("condition", 20, () -> box.isShowing() && box.currentSearchTask == null && box.progressBar.getProgress() == 1);
        assertEquals(urls("/full/1.jpg", "/full/2.jpg", "/logo.png"),
                confirm(box).getLinks().stream().map(WebLink::getAddress).collect(Collectors.toList()));
    }

    /** Custom names (CustomNameBox): the names chosen before confirming are the names the batch saves the images under. */
    @Test
    void customNamesRenameTheDownloadedImages() throws Exception {
        BatchAddForImagesBox box = open("/gallery.html");
        assertEquals(4, search(box).size());
        MainWindowSupport.pressLater(box.customNamesButton);
        CustomNameBox names = MainWindowSupport.showing(CustomNameBox.class, w -> true);
        click(names, "Do not use custom name");
        MainWindowSupport.type(names, "holiday");
        click(names, "Numberings left");
        click(names, "Accept");
        assertEquals(List.of("01 holiday.jpg", "02 holiday.jpg", "03 holiday.jpg", "04 holiday.png"),
                ManualSearchSupport.download(confirm(box), folder));
    }

    /** Known image hosts: a linked page of a host the program has a site definition for gives that host's images. */
    @Test
    void knownHostsPullImagesFromHostPages() throws Exception {
        server.page("/hosted.html", "<a href='/host/abc'><img src='/thumb/h.jpg'></a>");
        server.page("/host/abc", "<img src='/hosted/abc.jpg'>");
        PLFCodeConfig host = new PLFCodeConfig();
        host.setUrlPattern("^http://127\\.0\\.0\\.1:\\d+/host/");
        host.setCode("fetch all images;");
        UserDefinedConfig programs = TelneVoApp.getAppConfig().getUserDefinedConfig();
        if (programs.getPlfCodeConfigs() == null) {
            programs.setPlfCodeConfigs(new ArrayList<>());
        }
        programs.getPlfCodeConfigs().add(host);
        try {
            BatchAddForImagesBox box = open("/hosted.html");
            assertEquals(urls("/thumb/h.jpg"), search(box));
            click(box, "Grab from known image hosts e.g. Imgur");
            assertEquals(urls("/thumb/h.jpg", "/hosted/abc.jpg"), search(box));
            cancel(box);
        } finally {
            programs.getPlfCodeConfigs().remove(host);
        }
    }

    /** User login: a page refused without login fails the search; cookies a page sets in the box's browser go with the next search. */
    @Test
    void loginInBrowserLetsTheSearchIn() throws Exception {
        server.page("/login.html", "<script>document.cookie = 'session=ok; path=/';</script>in");
        server.page("/members/gallery.html", "<img src='/members/1.jpg'>");
        server.requireCookie("/members/gallery.html", "session=ok");
        BatchAddForImagesBox box = open("/members/gallery.html");
        assertEquals(List.of(), search(box));
        assertEquals("Http error fetching URL. 404, the resource does not exist.", FxTestSupport.onFx(box.statusLabel::getText));

        showMoreOptions(box);
        click(box, "Login via Browser");
        WebBrowserDialogBox browser = MainWindowSupport.showing(WebBrowserDialogBox.class, w -> true);
        MainWindowSupport.type(browser, server.url("/login.html"));
        fx(() -> browser.getScene().getRoot().lookup(".text-field").fireEvent(new ActionEvent()));
        FxTestSupport.awaitFx("condition", 20, () -> CookieHandler.getDefault().get(URI.create(server.url("/")), Map.of()).toString().contains("session=ok"));
        fx(browser::close);
        assertEquals(urls("/members/1.jpg"), search(box));
        cancel(box);
        TelneVoApp.clearCookies();
    }

    /** Scrolling page: the browser scrolls the page, which adds images as it scrolls, until scrolls bring no more; the batch downloads them all. */
    @Test
    void scrollSearchCollectsImagesAddedWhileScrolling() throws Exception {
        server.page("/feed.html", "<div id='list'></div><script>var n = 0;"
                + " function more() { for (var i = 0; i < 3; i++) { var d = document.createElement('div'); d.style.height = '700px';"
                + " d.innerHTML = \"<img src='/s/\" + (++n) + \".jpg'>\"; document.getElementById('list').appendChild(d); } }"
                + " more(); window.addEventListener('scroll', function() { if (n < 9) more(); });</script>");
        for (int i = 1; i <= 9; i++) {
            server.put("/s/" + i + ".jpg", "image/jpeg", IMAGE);
        }
        CustomHandlerRegistry.getInstance().getBrowserHandler().setPageGrabDelay(500);
        BatchAddForImagesBox box = open("/feed.html");
        showMoreOptions(box);
        click(box, "Scrolling page required");
        assertEquals(urls("/s/1.jpg", "/s/2.jpg", "/s/3.jpg", "/s/4.jpg", "/s/5.jpg", "/s/6.jpg", "/s/7.jpg", "/s/8.jpg", "/s/9.jpg"),
                search(box));
        assertEquals(9, ManualSearchSupport.download(confirm(box), folder).size());
    }

    /** Save, Export, Import, Load: a setting saved from the box, exported to a .wfxi file and imported back loads as it was saved. */
    @Test
    void savedExportedAndImportedSettingLoadsBack() throws Exception {
        BatchAddForImagesBox box = open("/gallery.html");
        showMoreOptions(box);
        for (String option : List.of("Standard", "Small jumps", "Grab from known image hosts e.g. Imgur", "Scrolling page required")) {
            click(box, option);
        }
        fx(() -> ManualSearchSupport.fieldBeside(box, "Maximum number of scrolling").setText("40"));
        List<String> chosen = options(box);

        MainWindowSupport.pressLater(iconButton(box, "Save current"));
        SaveConfigBox save = MainWindowSupport.showing(SaveConfigBox.class, w -> true);
        MainWindowSupport.type(save, "my gallery");
        click(save, "Confirm");
        List<ImageSearchConfig> settings = box.getItems2();
        FxTestSupport.awaitFx("condition", 10, () -> !settings.isEmpty());
        try {
            assertEquals("my gallery", settings.get(0).getName());
            // what Export writes to the file its native (here undrivable) file chooser returns
            ConfigExport<ImageSearchConfig> export = box.newExport();
            export.setCreator("TelneVo");
            export.setType(box.getType());
            export.setItems(new ArrayList<>(settings));
            File file = folder.resolve("settings" + box.getFileExtension()).toFile();
            TextUtils.writeToFile(export, file);

            MainWindowSupport.pressLater(iconButton(box, "Import settings"));
            Stage importer = MainWindowSupport.window("Import setting from file");
            MainWindowSupport.type(importer, file.getPath());
            click(importer, "Remove all existing settings before importing");
            MainWindowSupport.pressLater(find(importer, Button.class, "Import"));
            Stage done = MainWindowSupport.window("Import successful");
            fx(() -> {
                done.hide();
                box.reset();
            });
            assertEquals(1, settings.size());
            assertNotEquals(chosen, options(box));

            MainWindowSupport.pressLater(iconButton(box, "Load a previously"));
            Stage loader = MainWindowSupport.window("Load image search setting");
            fx(() -> ((TableView<?>) loader.getScene().getRoot().lookup(".table-view")).getSelectionModel().select(0));
            click(loader, "Load");
            assertEquals(chosen, options(box));

            // saving it again with an invalid link filter regex, overwrite agreed to, fails and keeps the saved setting
            Object filter = MainWindowSupport.field(box, "linkFilterBox");
            fx(() -> {
                ((TextArea) MainWindowSupport.field(filter, "patternArea")).setText("([");
                ((ToggleButton) MainWindowSupport.field(filter, "regexToggle")).setSelected(true);
            });
            MainWindowSupport.pressLater(iconButton(box, "Save current"));
            save = MainWindowSupport.showing(SaveConfigBox.class, w -> true);
            MainWindowSupport.type(save, "my gallery");
            click(save, "Confirm");
            MainWindowSupport.press("Duplicate name detected", "Yes");
            MainWindowSupport.dismiss("Invalid input detected");
            MainWindowSupport.dismiss("Save failed");
            assertEquals(List.of("my gallery"), settings.stream().map(ImageSearchConfig::getName).collect(Collectors.toList()));
        } finally {
            settings.clear();
            cancel(box);
        }
    }

    /** The box's selected radio buttons and check boxes, then its scroll numbers. */
    private static List<String> options(BatchAddForImagesBox box) throws Exception {
        return FxTestSupport.onFx(() -> {
            List<String> shown = new ArrayList<>();
            find(box.getScene().getRoot(), Labeled.class, n -> {
                if (n instanceof Toggle && ((Toggle) n).isSelected() || n instanceof CheckBox && ((CheckBox) n).isSelected()) {
                    shown.add(n.getText());
                }
                return false;
            });
            for (String label : new String[]{"Maximum number of scrolling", "Minimum number of scrolling", "Consecutive empty scrolling threshold"}) {
                shown.add(ManualSearchSupport.fieldBeside(box, label).getText());
            }
            return shown;
        });
    }

    /** One of the box's icon buttons (Save, Load, Export, Import), by the start of its tooltip. */
    private static Button iconButton(BatchAddForImagesBox box, String tooltip) throws Exception {
        return FxTestSupport.onFx(() -> find(box.getScene().getRoot(), Button.class,
                b -> b.getTooltip() != null && b.getTooltip().getText().startsWith(tooltip)));
    }

    /** Shows the hidden options (the "Show more" toggle stays as the last test left it). */
    private static void showMoreOptions(BatchAddForImagesBox box) throws Exception {
        ToggleButton showMore = find(box, ToggleButton.class, "Show more");
        fx(() -> showMore.setSelected(true));
    }

    private List<String> urls(String... paths) {
        return Arrays.stream(paths).map(server::url).collect(Collectors.toList());
    }
}

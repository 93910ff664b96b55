/*
 * Tests the programmable-mode batch box, where link-fetch code runs against an address, using one
 * local server whose pages copy the shapes of the box's example sites plus decoy elements. The
 * server, the main window and the box are static and shared by every test. The box is opened from
 * the main window and then reused while it stays open, so configs saved or imported in one test
 * stay visible to later ones. Most checks go through run(), which sets the address and code, fires
 * Run, waits for the search task to clear and returns the found addresses as a sorted set. Other
 * tests cover confirming a batch, grammar errors, saving code for a URL pattern, and exporting,
 * importing and loading settings.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.ConfigExport;
import org.telnevo.app.config.PLFCodeConfig;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.ui.manualsearch.LinkItem;
import org.telnevo.app.ui.misc.PLFCodeGetterBox;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.linkfetcher.plf.PLFLinkFetcher;
import org.telnevo.lib.utils.TextUtils;

/** Programmable mode, opened from the main window's Tasks menu, against pages on 127.0.0.1. */
class BatchAddForProgrammersBoxTest {

    /**
     * One server for the whole class; LocalServer's constructor can throw a checked exception, so
     * it is built in the static block below and wrapped in an unchecked one.
     */
    private static final LocalServer SERVER;
    private static WFMainUI ui;
    /**
     * Kept between tests; openBox makes a new one only once this one has closed.
     */
    private static BatchAddForProgrammersBox box;

    static {
        try {
            SERVER = new LocalServer();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    static void open() throws Exception {
        // Each page holds the elements its example must find plus decoys such as logos, banners
        // and plain links that it must leave out. The view_posts pages chain 0 to 1 to 2 through
        // numeric_pages links, and the wallpaper pages chain through a paged link with a query
        // string. The book path contains spaces, which come back percent-encoded in the expected
        // links.
        SERVER.page("/animals/jackal/pictures/", "<img src='/i/jackal-1.jpg'><img src='/i/fox.png'><a href='/x.html'>x</a>")
                .page("/books/Agatha Christie/The Secret Of Chimneys/", "<a href='book.pdf'>b</a><a href='/about.html'>a</a><img src='/i/c.jpg'>")
                .page("/search/label/Burnelli", "<a href='/big/1.jpg'><img src='/thumb/1.jpg'></a><img src='/i/banner.png'>")
                .page("/view/water-rocks-arches-national-park-sunlight-reflections-51222",
                        "<div class='view-image-container'><img src='/wall/51222.jpg'></div><img src='/i/logo.png'><video src='/v/1.mp4'></video>")
                .page("/video/10768970", "<iframe src='/embed/1'></iframe><img src='/i/logo.png'>")
                .page("/pictures/view_posts/0", "<div class='img_block_big'><a href='/pictures/view_post/1'>1</a></div>"
                        + "<div class='numeric_pages'><a href='/pictures/view_posts/1'>2</a></div>")
                .page("/pictures/view_posts/1", "<div class='img_block_big'><a href='/pictures/view_post/2'>2</a></div>"
                        + "<div class='numeric_pages'><a href='/pictures/view_posts/0'>1</a><a href='/pictures/view_posts/2'>3</a></div>")
                .page("/pictures/view_posts/2", "<div class='img_block_big'><a href='/pictures/view_post/3'>3</a></div>")
                .page("/pictures/view_post/1", "<a class='download_icon' href='/img/1.png'>d</a>")
                .page("/pictures/view_post/2", "<a class='download_icon' href='/img/2.png'>d</a>")
                .page("/pictures/view_post/3", "<a class='download_icon' href='/img/3.png'>d</a>")
                .page("/viewimage/10019101", "<img class='pure-img' src='/pics/10019101.jpg'><img src='/i/logo.png'>")
                .page("/wallpapers/browse", "<div class='paper-title'><a href='/fennec-hd-wallpaper'>F</a></div>"
                        + "<div class='pagination'><a href='/wallpapers/browse/2?search=fox'>2</a></div>")
                .page("/wallpapers/browse/2", "<div class='paper-title'><a href='/arctic-hd-wallpaper'>A</a></div>")
                .page("/fennec-hd-wallpaper", "<div class='details-stats'><a href='/fennec-hd-wallpaper/1920x1080'>1920</a><a href='/tag/fox'>t</a></div>")
                .page("/arctic-hd-wallpaper", "<div class='details-stats'><a href='/arctic-hd-wallpaper/800x600'>800</a></div>")
                .page("/fennec-hd-wallpaper/1920x1080", "<div class='wallpaper-preview-buttons'><a href='/dl/fennec.jpg'>d</a></div>")
                .page("/arctic-hd-wallpaper/800x600", "<div class='wallpaper-preview-buttons'><a href='/dl/arctic.jpg'>d</a></div>")
                .page("/pictures/view_post/745010", "<a class='download_icon' href='/img/745010.png'>d</a><a href='/other'>o</a>");
        ui = MainWindowSupport.mainUi();
    }

    /** Tasks > Download/Extract links via programmable mode (unless the box is still open). */
    @BeforeEach
    void openBox() throws Exception {
        // A box still open from an earlier test is reused as it is.
        if (box != null && FxTestSupport.onFx(box::isShowing)) {
            return;
        }
        FxTestSupport.onFx(() -> {
            // Opening is queued with runLater so this onFx call returns at once; awaitFx then
            // waits until the box shows.
            Platform.runLater(() -> ui.runProgrammableMode(null));
            return null;
        });
        box = FxTestSupport.onFx(ui::getProgrammersBatchBox);
        FxTestSupport.awaitFx("condition", 15, () -> box.isShowing());
        FxTestSupport.onFx(() -> {
            // Sets an absolute download folder on each new box.
            box.folderField.setText(new File("dl").getAbsolutePath());
            return null;
        });
    }

    @AfterAll
    static void close() throws Exception {
        FxTestSupport.onFx(() -> {
            // cancelEdit is called only if a test left the box open.
            if (box.isShowing()) {
                box.cancelEdit();
            }
            return null;
        });
        SERVER.close();
    }

    /** Grammar: every example parses, and run on its page (host pointed at 127.0.0.1) it lists its links. */
    @Test
    void examplesRunOnTheirPages() throws Exception {
        // Maps each example's menu text to the paths it must find on its page; the key set is
        // compared with the menu's texts as sets, so menu order does not matter.
        Map<String, List<String>> expected = new LinkedHashMap<>();
        expected.put("Image fetch", List.of("/i/jackal-1.jpg", "/i/fox.png"));
        expected.put("Image fetch with filter", List.of("/i/jackal-1.jpg"));
        expected.put("Hyperlinks fetch", List.of("/books/Agatha%20Christie/The%20Secret%20Of%20Chimneys/book.pdf", "/about.html"));
        expected.put("Thumbnail images fetch", List.of("/thumb/1.jpg"));
        expected.put("Selective fetch via HTML", List.of("/wall/51222.jpg"));
        expected.put("Fetching link with strategy based on URL pattern", List.of("/pics/10019101.jpg"));
        expected.put("Advanced example 1", List.of("/dl/fennec.jpg", "/dl/arctic.jpg"));
        expected.put("Advanced example 2", List.of("/img/745010.png"));
        MenuButton examples = MainWindowSupport.field(box, "examplesButton");
        assertEquals(expected.keySet(), examples.getItems().stream().map(MenuItem::getText).collect(Collectors.toSet()));
        for (MenuItem item : examples.getItems()) {
            String code = FxTestSupport.onFx(() -> {
                item.fire();
                box.addressField.setText(box.addressField.getText().replaceFirst("^https?://[^/]+", SERVER.url("")));
                return box.codeEditor.getText();
            });
            // The grammar check runs before the code runs, and the item's text is the failure
            // message.
            assertTrue(PLFLinkFetcher.getGrammarErrors(code).isEmpty(), item.getText());
            // Expected paths become full server URLs in a TreeSet, the same shape run() returns.
            assertEquals(new TreeSet<>(expected.get(item.getText()).stream().map(SERVER::url).toList()), run(), item.getText());
        }
        // Log: the run's lines are in the log viewer
        assertTrue(logLines().stream().anyMatch(l -> l.contains("Fetching links from " + SERVER.url("/pictures/view_post/745010"))));
    }

    /**
     * Grammar: the variants the examples' notes suggest (not matching, thumbnail links,
     * element_attribute lists, an 'else' chain, @directive pagination over all pages,
     * @onlyMatchingUrlsAllowed), and a page that cannot be loaded.
     */
    @Test
    void exampleVariants() throws Exception {
        String jackal = "/animals/jackal/pictures/";
        // With "not matching", the filter is turned around, so only fox.png is kept.
        assertEquals(urls("/i/fox.png"), run(jackal, "fetch all images not matching #jackal#;"));
        // Thumbnail links take the link around the thumbnail image, /big/1.jpg, and not the image
        // itself; the banner has no link around it.
        assertEquals(urls("/big/1.jpg"), run("/search/label/Burnelli", "fetch all thumbnail links;"));
        // The attribute list takes every img src and video src on the page, so the logo outside
        // the container is found as well.
        assertEquals(urls("/wall/51222.jpg", "/i/logo.png", "/v/1.mp4"),
                run("/view/water-rocks-arches-national-park-sunlight-reflections-51222", "fetch all img_src, video_src;"));
        // The page has neither img.pure-img nor video, so the chain falls through both else
        // branches to the iframe.
        assertEquals(urls("/embed/1"), run("/video/10768970", "goto 'img.pure-img' fetch .attribute_src \n"
                + "else goto 'video' fetch .attribute_src \nelse goto 'iframe' fetch .attribute_src programmatically;"));
        MenuButton examples = MainWindowSupport.field(box, "examplesButton");
        String advanced2 = FxTestSupport.onFx(() -> {
            // The menu's last item is taken as Advanced example 2.
            examples.getItems().get(examples.getItems().size() - 1).fire();
            return box.codeEditor.getText();
        });
        // Following the numeric_pages links from page 0 reaches all three post pages, and each
        // gives its download_icon link.
        assertEquals(urls("/img/1.png", "/img/2.png", "/img/3.png"), run("/pictures/view_posts/0", advanced2));
        // The jackal page has none of the classes that code looks for, so nothing is found.
        assertEquals(Set.of(), run(jackal, advanced2));
        // The missing path has no page, so nothing is listed and the status must carry the 404.
        assertEquals(Set.of(), run("/missing", "fetch all images;"));
        Label status = MainWindowSupport.field(box, "statusLabel");
        assertTrue(FxTestSupport.onFx(status::getText).contains("404"), status.getText());
    }

    /** Confirm makes a batch of the links the code found; a row's raw properties can be viewed. */
    @Test
    void confirmMakesBatchOfFoundLinks() throws Exception {
        int before = FxTestSupport.onFx(() -> ui.getBatches().size());
        assertEquals(urls("/i/jackal-1.jpg"), run("/animals/jackal/pictures/", "fetch all images matching #jackal#;"));
        // A one-slot array lets the dialog callback hand back the text.
        String[] properties = new String[1];
        // The matcher hands the message window opened by the context-menu action to message(),
        // which reads its labels and hides it.
        new DialogDriver().thenMatching(MESSAGE, w -> properties[0] = message(w)).run(() -> {
            box.linkTable.getSelectionModel().select(0);
            box.linkTable.getContextMenu().getItems().stream()
                    .filter(i -> "View raw link properties".equals(i.getText())).findFirst().orElseThrow().fire();
        });
        assertTrue(properties[0].contains("address=" + SERVER.url("/i/jackal-1.jpg")), properties[0]);
        FxTestSupport.onFx(() -> {
            // the box shows unless the settings skip it
            DialogDriver.when(() -> post() != null, () -> post().saveAndClose());
            box.confirmButton.fire();
            return null;
        });
        FxTestSupport.awaitFx("condition", 15, () -> ui.getBatches().size() == before + 1);
        // The new batch is the last one in the list.
        WFDownloadBatch batch = FxTestSupport.onFx(() -> ui.getBatches().get(ui.getBatches().size() - 1));
        assertEquals(List.of(SERVER.url("/i/jackal-1.jpg")), batch.getLinks().stream().map(WebLink::getAddress).toList());
    }

    /** A syntax error shows its line in the status and the log, and lists no links. */
    @Test
    void syntaxErrorShowsItsLine() throws Exception {
        FxTestSupport.onFx(() -> {
            box.addressField.setText(SERVER.url("/animals/jackal/pictures/"));
            box.codeEditor.setText("fetch all images;\nfetch all images matching jackal;");
            return null;
        });
        assertEquals(Set.of(), run());
        Label status = MainWindowSupport.field(box, "grammarInfoLabel");
        assertTrue(FxTestSupport.onFx(status::getText).startsWith("line 2:"), status.getText());
        assertEquals(Color.RED, status.getTextFill());
        assertTrue(logLines().stream().anyMatch(l -> l.contains("Link fetch code error: line 2:")));
    }

    /** Save: code saved for a URL pattern makes the site supported, and the script getter shows it. */
    @Test
    void saveForUrlPatternMakesSiteSupported() throws Exception {
        String code = "goto 'div.view-image-container' fetch all img_src;";
        String page = SERVER.url("/view/water-rocks-arches-national-park-sunlight-reflections-51222");
        // Regex for the local host with any port, followed by /view/.
        String pattern = "127\\.0\\.0\\.1:\\d+/view/";
        // The save window is filled with a name and the URL pattern, then saved and closed.
        new DialogDriver().then(SaveConfigBox.class, w -> {
            ((TextField) MainWindowSupport.field(w, "nameField")).setText("walls");
            ((TextField) MainWindowSupport.field(w, "urlPatternField")).setText(pattern);
            w.saveAndClose();
        }).run(() -> {
            box.addressField.setText(page);
            box.codeEditor.setText(code);
            ((Button) MainWindowSupport.field(box, "saveButton")).fire();
        });
        // The saved config is found by its name in the box's list.
        PLFCodeConfig saved = box.getItems2().stream().filter(c -> "walls".equals(c.getName())).findFirst().orElseThrow();
        assertEquals(List.of(pattern, code), List.of(saved.getUrlPattern(), saved.getCode()));
        // kept in the config file the program writes on exit
        TelneVoApp.saveAppConfig();
        // Writes the app config and reads it back from disk to check that the code was kept.
        WFAppConfig reread = TextUtils.readFromFile(new File(TelneVoApp.getAppConfigPath()), WFAppConfig.class);
        assertTrue(reread.getUserDefinedConfig().getPlfCodeConfigs().stream()
                .anyMatch(c -> "walls".equals(c.getName()) && code.equals(c.getCode())));
        // the Add button's link fetcher now has a site definition for the page
        Set<String> found = DefaultLinkFetcher.createLinkFetcher().findLinks(page, new CrawlState())
                .stream().map(WebLink::getAddress).collect(Collectors.toSet());
        // A newly made link fetcher finds only the container image and not the logo, so the saved
        // code is being used for this address.
        assertEquals(Set.of(SERVER.url("/wall/51222.jpg")), found);

        // Debug > Get website script/code
        PLFCodeGetterBox getter = FxTestSupport.onFx(ui::getPlfCodeBox);
        // Slot 0 takes the code shown for the matching page, slot 1 the message shown for a page
        // with no code.
        String[] shown = new String[2];
        // Started only just before the second press, so it catches the not-found message and not
        // any earlier window.
        DialogDriver notFound = new DialogDriver().thenMatching(MESSAGE, w -> shown[1] = message(w));
        FxTestSupport.onFx(() -> {
            // Queued to run after getter.open() below has been called; it fills the URL, reads the
            // code, tries an unknown URL and closes the getter.
            Platform.runLater(() -> {
                TextArea area = MainWindowSupport.field(getter, "codeArea");
                ((TextField) MainWindowSupport.field(getter, "urlField")).setText(page);
                ((Button) MainWindowSupport.field(getter, "getCodeButton")).fire();
                shown[0] = area.getText();
                ((TextField) MainWindowSupport.field(getter, "urlField")).setText(SERVER.url("/other"));
                notFound.start();
                ((Button) MainWindowSupport.field(getter, "getCodeButton")).fire();
                ((Stage) MainWindowSupport.field(getter, "stage")).close();
            });
            getter.open();
            return null;
        });
        assertEquals("", notFound.await());
        assertEquals(code, shown[0]);
        assertTrue(shown[1].contains("No code or script found"), shown[1]);

        // saving invalid code under the same name (overwrite agreed to, if asked) fails and keeps the saved code
        new DialogDriver().then(SaveConfigBox.class, w -> {
            ((TextField) MainWindowSupport.field(w, "nameField")).setText("walls");
            w.saveAndClose();
        }).thenTitled("Link Fetch Code error", Stage::hide).thenTitled("Save failed", Stage::hide).run(() -> {
            // Registered as a condition because the duplicate-name prompt may not be shown; if it
            // is, it is answered yes.
            DialogDriver.when(() -> MainWindowSupport.titled("Duplicate name detected") != null,
                    () -> DialogDriver.yes(MainWindowSupport.titled("Duplicate name detected")));
            // The missing # delimiters make this code invalid, so the save fails and the earlier
            // code must stay the only one under this name.
            box.codeEditor.setText("fetch all images matching jackal;");
            ((Button) MainWindowSupport.field(box, "saveButton")).fire();
        });
        assertEquals(List.of(code), box.getItems2().stream().filter(c -> "walls".equals(c.getName())).map(PLFCodeConfig::getCode).toList());
    }

    /** Export/Import/Load: an exported .wfxp file dropped on the main window imports the setting; Load puts it in the editor. */
    @Test
    void exportImportRoundTrip() throws Exception {
        // A config built by hand and written the way the Export button would write it, using the
        // box's own export type and file extension.
        PLFCodeConfig config = new PLFCodeConfig();
        config.setName("exported");
        config.setUrlPattern("https?://127\\.0\\.0\\.1:\\d+/exp/");
        config.setCode("fetch all thumbnail images, thumbnail links;");
        // what ConfigExportBox's Export button writes for the chosen file
        ConfigExport<PLFCodeConfig> export = box.newExport();
        export.setCreator("TelneVo");
        export.setType(box.getType());
        export.setItems(List.of(config));
        File file = new File("settings" + box.getFileExtension());
        TextUtils.writeToFile(export, file);

        // An imported config is added at the end of the box's list.
        FxTestSupport.onFx(() -> ui.getProgrammersBatchBox().getConfigImporter().importFile(file));
        PLFCodeConfig imported = box.getItems2().get(box.getItems2().size() - 1);
        assertEquals(List.of("exported", config.getUrlPattern(), config.getCode()),
                List.of(imported.getName(), imported.getUrlPattern(), imported.getCode()));

        // a file of another kind is refused
        ConfigExport<PLFCodeConfig> other = box.newExport();
        // A different export type must make the import return false, add nothing and show a "not
        // valid" message.
        other.setType("CrawlerConfigExport");
        other.setItems(List.of(config));
        File otherFile = new File("other.wfxc");
        TextUtils.writeToFile(other, otherFile);
        int before = box.getItems2().size();
        String[] message = new String[1];
        boolean[] accepted = new boolean[1];
        new DialogDriver().thenMatching(MESSAGE, w -> message[0] = message(w))
                .run(() -> accepted[0] = box.getConfigImporter().importFile(otherFile));
        assertEquals(List.of(false, before), List.of(accepted[0], box.getItems2().size()));
        assertTrue(message[0].contains("not valid"), message[0]);

        // Load picks it into the editor
        new DialogDriver().thenMatching(w -> w instanceof Stage s && "Load crawler setting".equals(s.getTitle()), w -> {
            TableView<?> table = (TableView<?>) w.getScene().getRoot().lookup(".table-view");
            // The last row is the config imported above.
            table.getSelectionModel().select(table.getItems().size() - 1);
            DialogDriver.press(w, "Load");
        }).run(((Button) MainWindowSupport.field(box, "loadButton"))::fire);
        // Loading puts that config's code into the editor.
        assertEquals(config.getCode(), FxTestSupport.onFx(box.codeEditor::getText));
    }

    private static Set<String> run(String path, String code) throws Exception {
        FxTestSupport.onFx(() -> {
            box.addressField.setText(SERVER.url(path));
            box.codeEditor.setText(code);
            return null;
        });
        return run();
    }

    /**
     * Turns paths into full server URLs, sorted like run()'s result.
     */
    private static Set<String> urls(String... paths) {
        return Arrays.stream(paths).map(SERVER::url).collect(Collectors.toCollection(TreeSet::new));
    }

    /** Fires Run and waits for the search to end; the links listed. */
    private static Set<String> run() throws Exception {
        FxTestSupport.onFx(() -> {
            ((Button) MainWindowSupport.field(box, "runButton")).fire();
            return null;
        });
        // The search has ended once its task is null.
        FxTestSupport.awaitFx("condition", 15, () -> box.currentSearchTask == null);
        // Reads the addresses of the listed links on the FX thread.
        return FxTestSupport.onFx(() -> box.linkItems.stream().map(LinkItem::getWebLink).map(WebLink::getAddress)
                .collect(Collectors.toCollection(TreeSet::new)));
    }

    private static List<String> logLines() throws Exception {
        Thread.sleep(200); // log lines reach the list through runLater
        // The log viewer's list is reached by reflection, and List.copyOf takes a snapshot of its
        // items.
        Object viewer = MainWindowSupport.field(box, "logViewer");
        return FxTestSupport.onFx(() -> List.copyOf(((ListView<String>) viewer.getClass().getMethod("getLogList").invoke(viewer)).getItems()));
    }

    /** A message box of the program (a bare application-modal stage). */
    private static final Predicate<Window> MESSAGE = w -> w.getClass() == Stage.class
            && ((Stage) w).getModality() == Modality.APPLICATION_MODAL;

    /**
     * Returns the first open post-creation confirm box, or null if none is showing.
     */
    private static PostBatchCreationConfirmBox post() {
        return (PostBatchCreationConfirmBox) Window.getWindows().stream()
                .filter(w -> w instanceof PostBatchCreationConfirmBox && w.isShowing()).findFirst().orElse(null);
    }

    /** The message box's texts; closes it. */
    private static String message(Window w) {
        // Joins the texts of all labels in the window with newlines; the window is hidden before
        // the text is returned.
        String text = ((javafx.scene.Parent) w.getScene().getRoot()).lookupAll(".label").stream()
                .map(n -> ((Label) n).getText()).collect(Collectors.joining("\n"));
        w.hide();
        return text;
    }
}

/*
 * Drives the link fetch's helper dialogs through the main window's Add action, against the local
 * server and static helpers of LinkFetchJobsTest. Each test chains DialogDriver steps keyed by
 * dialog class, puts a page URL on the clipboard, runs Add and waits for the chain to finish. It
 * then checks values recorded inside the dialogs and the batch that was added. setUp must call
 * LinkFetchJobsTest.setUp first, because the paged pages are registered on the server that call
 * creates. App config state, such as remembered site preferences and imported cookies, outlives a
 * test unless it is reset, as the login test does in its finally block.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.LinkFetchJobsTest.addSteps;
import static org.telnevo.app.ui.LinkFetchJobsTest.batchCount;
import static org.telnevo.app.ui.LinkFetchJobsTest.fileNames;
import static org.telnevo.app.ui.LinkFetchJobsTest.found;
import static org.telnevo.app.ui.LinkFetchJobsTest.newBatch;
import static org.telnevo.app.ui.LinkFetchJobsTest.run;
import static org.telnevo.app.ui.LinkFetchJobsTest.saveSiteCode;
import static org.telnevo.app.ui.LinkFetchJobsTest.server;
import static org.telnevo.app.ui.LinkFetchJobsTest.ui;
import static org.telnevo.app.FxTestSupport.await;
import static org.telnevo.app.ui.DialogDriver.fire;
import static org.telnevo.app.ui.DialogDriver.when;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.telnevo.app.FxTestSupport;
import org.telnevo.app.TelneVoApp;

/** The helper dialogs of the link fetch: site preferences, link filter settings and the log viewer. */
class LinkFetchDialogsTest {

    /** Pages /paged/1..3, each with one image and links to all three pages in div.pages. */
    private static final String CODE = "@directive[ @id: 'localpaged' "
            + "@pagination: { mode: allPages editable filterRegex: #/paged/(\\d+)# } ]\n"
            + "fetch images, nextpage location 'div.pages';";

    /**
     * Each test gets a fresh temporary folder, which is typed into BatchAddBox as the download
     * folder.
     */
    @TempDir
    File dir;

    @BeforeAll
    static void setUp() throws Exception {
        LinkFetchJobsTest.setUp();
        // Every page links to all three pages, so following next-pages from /paged/1 reaches
        // images 1 to 3 unless a mode or range limits it.
        for (int i = 1; i <= 3; i++) {
            server.page("/paged/" + i, "<img src='/img/" + i + ".jpg'><div class='pages'>"
                    + "<a href='/paged/1'>1</a><a href='/paged/2'>2</a><a href='/paged/3'>3</a></div>");
        }
    }

    @AfterAll
    static void tearDown() {
        LinkFetchJobsTest.tearDown();
    }

    @BeforeEach
    void saveCode() throws Exception {
        // saveSiteCode adds code only when no saved entry has this pattern, so running it before
        // every test stores it once.
        saveSiteCode("^http://127\\.0\\.0\\.1:\\d+/paged/", CODE);
        // A fresh instance is used only to call its instance method, which saves the gallery code
        // and turns on skipping of the pre-addition edit box.
        new LinkFetchJobsTest().saveCode();
    }

    /** Add on path with the site preferences edited from BatchAddBox's Config button; returns the links found. */
    private List<String> addWithPreferences(String path, Consumer<PLFConfigEditBox> edit, List<String> shownMode) throws Exception {
        // newBatch waits for the batch count to pass this number and then returns the batch at
        // this index, which is the one this Add created.
        int before = batchCount();
        DialogDriver steps = new DialogDriver()
                .then(BatchAddBox.class, b -> {
                    b.folderField.setText(dir.getPath());
                    // The Config button blocks until the preferences box closes, so the
                    // PLFConfigEditBox step runs in between and confirming happens only after the
                    // edits are accepted.
                    b.configButton.fire(); // returns when the preferences box closes
                    b.btnConfirmPressed(null);
                })
                .then(PLFConfigEditBox.class, box -> {
                    // The selected radio buttons are read before edit runs, so shownMode records
                    // the mode the box opened with, which is the remembered default.
                    box.getScene().getRoot().lookupAll(".radio-button").stream()
                            .filter(r -> ((RadioButton) r).isSelected()).forEach(r -> shownMode.add(((RadioButton) r).getText()));
                    edit.accept(box);
                    fire(box, "Accept");
                })
                .then(LinksFindBox.class, b -> when(() -> found(b), () -> b.btnConfirmPressed(null)));
        run(steps, server.url(path), () -> ui.btnAddPressed(null));
        // fileNames keeps only the text after the last slash, so links compare as names such as
        // "1.jpg".
        return fileNames(newBatch(before));
    }

    /**
     * PLFConfigEditBox: the next-pages mode chosen for a site limits the pages searched and, remembered,
     * is the site's default next time; a custom page range follows only the pages in range. A site
     * without a mode, edited next, is remembered without one.
     */
    @Test
    void sitePreferencesLimitPagesAndAreRemembered() throws Exception {
        List<String> shown = new ArrayList<>();
        // With "Current page only" just /paged/1 is searched, which gives 1.jpg alone.
        assertEquals(List.of("1.jpg"), addWithPreferences("/paged/1", box -> {
            fire(box, "Current page only");
            fire(box, "Remember choices for next time");
        }, shown));
        // On the first open, the code's allPages mode is shown as the default.
        assertEquals("Current page and all next-pages", shown.get(0));
        // The remembered mode is stored under the directive id localpaged.
        assertEquals("CURRENT_PAGE", TelneVoApp.getAppConfig().getSiteConfigMap().get("localpaged").getNextPagesMode());
        List<String> links = addWithPreferences("/paged/1", box -> {
            fire(box, "Enable custom range");
            // The range field is found by its prompt text. A range of "2" plus the current page
            // searches /paged/1 and /paged/2, so 1.jpg and 2.jpg are found and page 3 is skipped.
            box.getScene().getRoot().lookupAll(".text-field").stream()
                    .filter(n -> "eg. 1-5, 8, 9, 11+".equals(((TextField) n).getPromptText()))
                    .forEach(n -> ((TextField) n).setText("2"));
        }, shown);
        // The second open shows the mode remembered by the first.
        assertEquals("Current page only", shown.get(1));
        assertEquals(List.of("1.jpg", "2.jpg"), links);

        // This code's pagination sets no mode, so remembering stores null below.
        saveSiteCode("^http://127\\.0\\.0\\.1:\\d+/ranged/", "@directive[ @id: 'localranged' "
                + "@pagination: { filterRegex: #/ranged/(\\d+)# } ]\nfetch images;");
        server.page("/ranged/1", "<img src='/img/4.jpg'>");
        assertEquals(List.of("4.jpg"), addWithPreferences("/ranged/1", box -> fire(box, "Remember choices for next time"), shown));
        assertEquals(null, TelneVoApp.getAppConfig().getSiteConfigMap().get("localranged").getNextPagesMode());
    }

    /**
     * LinkFindFilterSettingBox, LogViewerBox: filtering by URL only finds no link for a page name, by all
     * properties it finds the page's links and shows the extra columns; from the third search on the
     * log button shows that search's log, which can be copied.
     */
    @Test
    void linkFilterSettingsAndLogViewer() throws Exception {
        // In order, seen holds: rows after the URL filter, rows after the settings box, the column
        // count, and the log viewer's items as text. The await waits for all four.
        List<Object> seen = new ArrayList<>();
        // "gallery/a" occurs in the page URL but not in the image links, so filtering by URL only
        // shows 0 rows. The view-log button is awaited only after the later searches have run.
        DialogDriver steps = addSteps(dir, b -> when(() -> found(b), () -> {
            b.filterField.setText("gallery/a");
            seen.add(b.linksTable.getItems().size());
            b.filterLeftButton.fire(); // returns when the settings box closes
            seen.add(b.linksTable.getItems().size());
            seen.add(b.linksTable.getColumns().size());
            b.searchButton.fire();
            when(() -> found(b), () -> {
                b.searchButton.fire();
                when(() -> found(b) && b.cacheButtonsBox.getChildren().contains(b.viewLogButton), () -> {
                    b.viewLogButton.fire();
                    Stage viewer = (Stage) Window.getWindows().stream()
                            .filter(w -> "Log Report".equals(((Stage) w).getTitle()) && w.isShowing()).findFirst().orElseThrow();
                    fire(viewer, "Copy to clipboard");
                    fire(viewer, "Close");
                    seen.add(((ListView<?>) viewer.getScene().getRoot().lookup(".list-view")).getItems().toString());
                    b.btnCancelPressed(null);
                });
            });
        })).then(LinkFindFilterSettingBox.class, s -> {
            // Matching against all properties lets the page URL property match, giving 3 rows.
            // Showing the extra columns raises the column count to 4.
            s.urlAndPropertiesRadio.setSelected(true);
            s.showColumnsCheckBox.setSelected(true);
            s.btnAcceptPressed(null);
        });
        run(steps, server.url("/gallery/a"), () -> ui.btnAddPressed(null));
        await("condition", () -> seen.size() == 4);
        assertEquals(List.of(0, 3, 4), seen.subList(0, 3));
        String log = (String) seen.get(3);
        assertTrue(log.contains("Fetching links from " + server.url("/gallery/a")), log);
        // The clipboard text, with its CRLF line breaks turned into ", " and wrapped in brackets,
        // must equal the ListView items' toString. So the copy holds every log line, in order.
        assertEquals(log, "[" + FxTestSupport.onFx(() -> Clipboard.getSystemClipboard().getString()).replace("\r\n", ", ") + "]");
    }

    /**
     * "Help me!": a site whose code says it requires login offers help when its page is refused;
     * cookies imported from there are sent with the next search, which then finds the links.
     */
    @Test
    void loginHelpImportsCookiesForTheNextSearch() throws Exception {
        saveSiteCode("^http://127\\.0\\.0\\.1:\\d+/members/", "@directive[ @id: 'localmembers' @login: required ]\nfetch images;");
        // Without the sid=42 cookie this page answers 404, which is the status recorded first.
        server.page("/members/g", "<img src='/img/4.jpg'>").requireCookie("/members/g", "sid=42");
        List<String> status = new ArrayList<>();
        // A one-element array lets later steps reach the links box captured by this step's lambda.
        LinksFindBox[] box = new LinksFindBox[1];
        int before = batchCount();
        // Waits until the search has ended with a failure and the cache buttons box has children,
        // before Help me! is fired.
        DialogDriver steps = addSteps(dir, b -> when(() -> b.stopButton.isDisabled() && !b.findingLabel.getText().startsWith("Finding")
                && b.cacheButtonsBox.getChildren().size() > 0, () -> {
                    box[0] = b;
                    status.add(b.findingLabel.getText());
                    fire(b, "Help me!");
                }))
                .then(Stage.class, s -> fire(s, "Import cookies (Recommended)"))
                .then(ImportCookiesBox.class, b -> {
                    // A tab-separated Netscape cookie line: domain, subdomain flag, path, secure
                    // flag, expiry, name and value.
                    b.cookiesArea.setText("127.0.0.1\tFALSE\t/\tFALSE\t0\tsid\t42");
                    b.btnAcceptPressed(null);
                })
                .then(Stage.class, s -> {
                    status.add(DialogDriver.texts(s.getScene().getRoot()));
                    s.hide();
                    // Searching again from the captured box now sends the imported cookie, so
                    // 4.jpg is found.
                    box[0].searchButton.fire();
                    when(() -> found(box[0]), () -> box[0].btnConfirmPressed(null));
                });
        try {
            run(steps, server.url("/members/g"), () -> ui.btnAddPressed(null));
            assertEquals(List.of("4.jpg"), fileNames(newBatch(before)));
        } finally {
            // Cookies and their import text are cleared even if the test fails, so later tests do
            // not send sid=42.
            org.telnevo.app.utils.CookieManager2.getInstance().clearImportedCookies();
            TelneVoApp.getAppConfig().setCookiesImportText(null);
        }
        assertEquals("Http error fetching URL. 404, the resource does not exist.", status.get(0));
        assertTrue(status.get(1).contains("click \"Search\""), status.get(1));
    }
}

package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.FxTestSupport.await;
import static org.telnevo.app.ui.MainWindowSupport.fx;
import static org.telnevo.app.ui.MainWindowSupport.window;

import java.io.File;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnevo.app.LocalServer;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.PLFCodeConfig;
import org.telnevo.app.config.UserDefinedConfig;
import org.telnevo.app.objects.WFDownloadBatch;
import org.telnevo.app.utils.DefaultLinkFetcher;
import org.telnevo.lib.linkfetcher.CrawlState;
import org.telnevo.lib.linkfetcher.WebLink;
import org.telnevo.lib.utils.ConnectionSettings;

/** Imported cookies and user agent, the built-in browser's login, and a challenge page met by a link search. */
class CookiesAndCaptchaTest {

    private static final String IMAGES = "<html><body><img src='/tnet/img/1.jpg'><img src='/tnet/img/2.jpg'></body></html>";
    private static final String CHALLENGE = "<html><head><title>Just a moment...</title></head><body>"
            + "<form id='challenge-form' method='post' action='%s'><button>Verify</button></form></body></html>";
    private static LocalServer server;
    private static WFMainUI ui;
    private static PLFCodeConfig program;

    @BeforeAll
    static void setUp() throws Exception {
        ui = MainWindowSupport.mainUi();
        server = MainWindowSupport.server();
        server.put("/tnet/img/1.jpg", "image/jpeg", new byte[10]).put("/tnet/img/2.jpg", "image/jpeg", new byte[20]);
        server.put("/tnet/member/file.bin", "application/octet-stream", new byte[1234]).requireCookie("/tnet/member/file.bin", "sid=n1secret");
        server.page("/tnet/login", "<html><body><form method='post' action='/tnet/login'><input name='u' value='me'></form></body></html>")
                .setCookieOnPost("/tnet/login", "session=n2ok");
        server.page("/tnet/members/list", IMAGES).requireCookie("/tnet/members/list", "session=n2ok");
        server.page("/tnet/members/n1", IMAGES).requireCookie("/tnet/members/n1", "sid=n1secret");
        // the pass cookie set on the challenge form expires at once, so the challenge shows again after each pass
        server.page("/tnet/guarded/again", IMAGES).requireCookie("/tnet/guarded/again", "passA=s7")
                .challenge("/tnet/guarded/again", String.format(CHALLENGE, "/tnet/guarded/again"))
                .setCookieOnPost("/tnet/guarded/again", "passA=s7; Max-Age=0");
        for (String path : List.of("/tnet/guarded/list", "/tnet/guarded/other")) {
            String cookie = "pass" + path.length() + "=s7";
            server.page(path, IMAGES).requireCookie(path, cookie).challenge(path, String.format(CHALLENGE, path))
                    .setCookieOnPost(path, cookie);
        }
        fx(() -> {
            UserDefinedConfig udc = TelneVoApp.getAppConfig().getUserDefinedConfig();
            if (udc == null) {
                udc = new UserDefinedConfig();
                TelneVoApp.getAppConfig().setUserDefinedConfig(udc);
            }
            List<PLFCodeConfig> list = udc.getPlfCodeConfigs() == null ? new ArrayList<>() : new ArrayList<>(udc.getPlfCodeConfigs());
            PLFCodeConfig config = new PLFCodeConfig();
            config.setName("local members");
            config.setUrlPattern("^http://127\\.0\\.0\\.1:\\d+/tnet/(members|guarded)/");
            config.setCode("@directive[ @id: 'localmembers' ]\nfetch images;");
            list.add(config);
            udc.setPlfCodeConfigs(list);
            program = config;
        });
    }

    @AfterAll
    static void tearDown() {
        TelneVoApp.getAppConfig().getUserDefinedConfig().getPlfCodeConfigs().remove(program);
    }

    /** Dialogs another test left open would take this test's answers. */
    @BeforeEach
    void closeLeftOverDialogs() throws Exception {
        MainWindowSupport.mainUi();
        MainWindowSupport.closeDialogs();
    }

    /** The link search the links-find box runs, off the FX thread. */
    private static CompletableFuture<Collection<WebLink>> search(String path) {
        return CompletableFuture.supplyAsync(() -> DefaultLinkFetcher.createLinkFetcher().findLinks(server.url(path), new CrawlState()));
    }

    /** Downloads the cookie-guarded file into a new batch; true when it arrived whole. */
    private static boolean download() throws Exception {
        File folder = Files.createTempDirectory("n1").toFile();
        WFDownloadBatch batch = MainWindowSupport.addBatch(folder.getPath(), "/tnet/member/file.bin");
        fx(() -> {
            batch.startDownloads();
        });
        await("download ended", () -> batch.getSuccessCount() + batch.getFailedCount() == 1 && !batch.isRunning());
        return new File(folder, "file.bin").length() == 1234;
    }

    /** Runs a Tasks-menu import through ImportCookiesBox with the given box action. */
    private static void importCookies(java.util.function.Consumer<ImportCookiesBox> action, List<String> messages) throws Exception {
        DialogDriver driver = new DialogDriver().then(ImportCookiesBox.class, action);
        if (messages != null) {
            driver.thenMessage(messages::add);
        }
        driver.run(() -> ui.importBrowserCookies(null));
    }

    private static WebEngine engine(Stage stage) throws Exception {
        return fx(() -> ((WebView) stage.getScene().getRoot().lookup(".web-view")).getEngine());
    }

    private static void awaitLoaded(WebEngine engine, String path) throws Exception {
        await("page " + path, () -> {
            try {
                return fx(() -> engine.getLoadWorker().getState() == Worker.State.SUCCEEDED
                        && String.valueOf(engine.getLocation()).endsWith(path));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String userAgentOf(String request) {
        return server.requestHeaders.get(server.requests.lastIndexOf(request)).get("User-Agent").get(0);
    }

    private static long count(String request) {
        return server.requests.stream().filter(request::equals).count();
    }

    /**
     * Imported cookies.txt and user agent make the guarded download (and a link search) succeed; clearing
     * the cache keeps them, "Clear existing cookies" drops them; text in another format is refused.
     */
    @Test
    void importedCookiesOpenGuardedDownload() throws Exception {
        assertFalse(download(), "no cookie yet");
        importCookies(b -> {
            b.cookiesArea.setText("# Netscape HTTP Cookie File\n127.0.0.1\tFALSE\t/\tFALSE\t0\tsid\tn1secret\n");
            b.userAgentField.setText("TestBrowser/1.0");
            b.btnAcceptPressed(null);
        }, null);
        assertEquals("TestBrowser/1.0", TelneVoApp.getAppConfig().getCustomUserAgent());
        assertTrue(TelneVoApp.getAppConfig().getCookiesImportText().contains("sid\tn1secret"));
        assertTrue(download(), "imported cookie sent");
        assertEquals("TestBrowser/1.0", userAgentOf("GET /tnet/member/file.bin"));
        assertEquals(2, search("/tnet/members/n1").get(30, TimeUnit.SECONDS).size(), "a link search sends them too");
        assertEquals("TestBrowser/1.0", userAgentOf("GET /tnet/members/n1"));

        // Clear Links/Docs Cache and cookies drops received cookies only (importCookies itself calls it after an import)
        fx(() -> ui.miClearCachePressed(null));
        assertTrue(download(), "imported cookie kept after clearing the cache");

        List<String> messages = new ArrayList<>();
        importCookies(b -> {
            b.onClearCookies(null);
            b.cookiesArea.setText("");
            b.userAgentField.setText(" ");
            b.btnAcceptPressed(null);
        }, messages);
        assertTrue(messages.get(0).contains("Successfully removed"), messages.toString());
        assertNull(TelneVoApp.getAppConfig().getCookiesImportText());
        assertNull(TelneVoApp.getAppConfig().getCustomUserAgent());
        assertFalse(download(), "cookie cleared");

        // a text that is not Netscape cookie lines is refused with a message and the box stays open
        messages.clear();
        importCookies(b -> {
            b.cookiesArea.setText("sid=n1secret");
            b.btnAcceptPressed(null);
            assertTrue(b.isShowing());
            b.btnCancelPressed(null);
        }, messages);
        assertTrue(messages.get(0).contains("not an understood cookie format"), messages.toString());
    }

    /** Logging in through the built-in browser gives a session cookie that the next link search sends (also after a cache clear). */
    @Test
    void browserLoginCookieUsedByNextSearch() throws Exception {
        assertTrue(search("/tnet/members/list").get(30, TimeUnit.SECONDS).isEmpty(), "not logged in yet");
        fx(() -> ui.loginViaInbuiltBrowser(null));
        Stage browser = window("TelneVo App web browser");
        fx(() -> {
            TextField url = (TextField) browser.getScene().getRoot().lookup(".text-field");
            url.setText(server.url("/tnet/login"));
            url.fireEvent(new ActionEvent());
        });
        WebEngine engine = engine(browser);
        awaitLoaded(engine, "/tnet/login");
        // a cache clear while the browser is open gives the program a fresh cookie handler; the browser must use it too
        fx(() -> ui.miClearCachePressed(null));
        fx(() -> engine.executeScript("document.forms[0].submit()"));
        await("session cookie kept by the browser", () -> {
            try {
                return String.valueOf(CookieHandler.getDefault().get(URI.create(server.url("/tnet/members/list")), Map.of()))
                        .contains("session=n2ok");
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        });
        MainWindowSupport.press("TelneVo App web browser", "Close");
        await("browser closed", () -> !browser.isShowing());
        assertEquals(2, search("/tnet/members/list").get(30, TimeUnit.SECONDS).size());
    }

    /**
     * A search meeting a challenge page opens the captcha window; once its form is sent the window closes and the
     * search goes on; closing it unsolved ends the search without links, and so does a challenge page still shown
     * after three passes.
     */
    @Test
    void challengePageSolvedInCaptchaWindow() throws Exception {
        CompletableFuture<Collection<WebLink>> found = search("/tnet/guarded/list");
        Stage captcha = window("Solve this captcha");
        WebEngine engine = engine(captcha);
        awaitLoaded(engine, "/tnet/guarded/list");
        assertTrue(captcha.isShowing(), "challenge page is no pass");
        fx(() -> engine.executeScript("document.getElementById('challenge-form').submit()"));
        await("captcha window closed", () -> !captcha.isShowing());
        Collection<WebLink> links = found.get(30, TimeUnit.SECONDS);
        assertEquals(2, links.size());
        assertTrue(links.stream().anyMatch(l -> l.getAddress().endsWith("/tnet/img/2.jpg")));
        assertEquals(1, count("POST /tnet/guarded/list"));

        CompletableFuture<Collection<WebLink>> unsolved = search("/tnet/guarded/other");
        Stage again = window("Solve this captcha");
        awaitLoaded(engine(again), "/tnet/guarded/other");
        fx(() -> again.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> "Close".equals(((Button) n).getText())).findFirst().ifPresent(n -> ((Button) n).fire()));
        assertTrue(unsolved.get(30, TimeUnit.SECONDS).isEmpty());
        assertEquals(0, count("POST /tnet/guarded/other"));

        CompletableFuture<Collection<WebLink>> looping = search("/tnet/guarded/again");
        for (int pass = 0; pass < 3; pass++) {
            Stage shown = window("Solve this captcha");
            WebEngine page = engine(shown);
            awaitLoaded(page, "/tnet/guarded/again");
            await("challenge form", () -> fx(() -> (Boolean) page.executeScript("document.getElementById('challenge-form') != null")));
            fx(() -> page.executeScript("document.getElementById('challenge-form').submit()"));
            await("captcha window closed", () -> !shown.isShowing());
        }
        assertTrue(looping.get(30, TimeUnit.SECONDS).isEmpty());
        assertEquals(3, count("POST /tnet/guarded/again"));
    }

    /**
     * Debug menu switches: with GZip on, a page answered in gzip is found with its links and asked for with
     * the header (off: asked for without it); with erratic connections on, a page whose first requests are dropped
     * still loads.
     */
    @Test
    void gzipAndErraticConnectionSwitches() throws Exception {
        server.page("/tnet/members/gz", IMAGES).gzip("/tnet/members/gz");
        ConnectionSettings.enableGzipForDocs = true;
        try {
            assertEquals(2, search("/tnet/members/gz").get(30, TimeUnit.SECONDS).size());
        } finally {
            ConnectionSettings.enableGzipForDocs = false;
        }
        assertEquals(List.of("gzip"), header("GET /tnet/members/gz", "Accept-Encoding"));
        assertEquals(2, search("/tnet/members/gz").get(30, TimeUnit.SECONDS).size());
        assertNull(header("GET /tnet/members/gz", "Accept-Encoding"));

        server.page("/tnet/members/drop", IMAGES).drop("/tnet/members/drop", 2);
        ConnectionSettings.optimizeForErraticConnections = true;
        try {
            assertEquals(2, search("/tnet/members/drop").get(30, TimeUnit.SECONDS).size());
        } finally {
            ConnectionSettings.optimizeForErraticConnections = false;
        }
        assertEquals(3, count("GET /tnet/members/drop"));
    }

    private static List<String> header(String request, String name) {
        return server.requestHeaders.get(server.requests.lastIndexOf(request)).get(name);
    }
}

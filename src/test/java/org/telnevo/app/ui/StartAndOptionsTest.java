/*
 * Tests that run the application start, the Options and Help menus, the debug items and exit
 * confirmation through real JavaFX controls. They check the effects on TelneVoApp's static config,
 * library flags, caches, printed or logged output and files under the working directory's wf
 * folder. Because that config and those flags are global, each test puts back what it turns on:
 * debug mode, auto-save, the size constraint, the cache toggle and the unsaved flag. Menu items
 * are found by label and fired inside fx. Dialogs are answered by a DialogDriver, which is started
 * inside the same fx call when the handler's return value is needed.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.MainWindowSupport.fx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.web.WebView;
import javafx.stage.Popup;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.SizeConstraint;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.fetch.CrawlerHandler;
import org.telnevo.app.utils.CookieManager2;
import org.telnevo.lib.utils.ConnectionSettings;
import org.telnevo.lib.linkfetcher.customhandlers.CustomHandlerRegistry;
import org.telnevo.lib.utils.LibProperties;
import org.telnevo.lib.utils.LibrarySetup;
import org.telnevo.app.FxTestSupport;

/** Start, the Options and Help menus, and the debug items. */
class StartAndOptionsTest {

    /** A start with --debug opens the window with no error logged, writes the test lfd files and adds the Debug menu. */
    @Test
    void debugStartOpensMainWindowWithDebugMenu() throws Exception {
        // The main window is created first, so the start below runs with it already in place.
        MainWindowSupport.mainUi();
        // The file is deleted first so the later comparison proves the start wrote it again.
        new File("wf/noting.lfd").delete();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Debug mode is set before start and reset in the finally block, so a failing start cannot
        // leave it on.
        TelneVoApp.setDebugMode(true);
        Stage stage;
        try {
            // stderr is redirected to a buffer with autoflush, so everything logged during start
            // is captured before the stream is restored.
            System.setErr(new PrintStream(log, true));
            stage = fx(() -> {
                Stage s = new Stage();
                new TelneVoApp().start(s);
                return s;
            });
        } finally {
            System.setErr(err);
            TelneVoApp.setDebugMode(false);
        }
        // The captured log must contain neither "SEVERE" nor "Exception"; the log is shown as the
        // failure message.
        assertFalse(log.toString().contains("SEVERE") || log.toString().contains("Exception"), log.toString());
        assertTrue(stage.isShowing());
        assertEquals("TelneVo App", stage.getTitle());
        // The start is expected to register the crawler handler under the key "wf_crawler".
        assertTrue(CustomHandlerRegistry.getInstance().getHandler("wf_crawler") instanceof CrawlerHandler);
        // In debug mode the start writes both lfd files, and their contents must be identical.
        assertEquals(Files.readString(new File("wf/noting.lfd").toPath()), Files.readString(new File("wf/noting2.lfd").toPath()));

        WFMainUI ui = TelneVoApp.getMainUi();
        Menu options = ui.optionsMenu;
        Menu debug = (Menu) MainWindowSupport.item(options.getItems(), "Debug");
        // The assertion below requires all three flags to be on after one click each, so all three
        // start off.
        fx(() -> {
            click(MainWindowSupport.item(debug.getItems(), "Disable auto link size check"));
            click(MainWindowSupport.item(debug.getItems(), "Optimize for erratic connections"));
            click(MainWindowSupport.item(debug.getItems(), "Enable GZip encoding for all doc requests"));
        });
        assertTrue(LinksFindBox.disableSizeChecks && ConnectionSettings.optimizeForErraticConnections && ConnectionSettings.enableGzipForDocs);
        // A second click on each item turns the flags off again, so later tests run with the
        // defaults.
        fx(() -> {
            click(MainWindowSupport.item(debug.getItems(), "Disable auto link size check"));
            click(MainWindowSupport.item(debug.getItems(), "Optimize for erratic connections"));
            click(MainWindowSupport.item(debug.getItems(), "Enable GZip encoding for all doc requests"));
        });

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // stdout is captured the same way, because the memory items print their results rather
            // than showing them.
            System.setOut(new PrintStream(printed, true));
            fx(() -> {
                MainWindowSupport.item(options.getItems(), "Print app memory").fire();
                MainWindowSupport.item(options.getItems(), "Free app memory").fire();
            });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Used-Memory: ") && printed.toString().contains("System.gc() called"), printed.toString());
    }

    /** General Settings refuses a bad number, saves a changed value, and it survives a restart via wf/appConfig. */
    @Test
    void generalSettingsAreSavedAndSurviveRestart() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        AtomicReference<String> refusal = new AtomicReference<>();
        DialogDriver driver = new DialogDriver()
                .then(SettingsBox.class, b -> {
                    b.allowedSimDlsField.setText("seven");
                    b.btnSavePressed(null);
                    b.allowedSimDlsField.setText("7");
                    b.autoSaveOnExitCheck.setSelected(true);
                    b.btnSavePressed(null);
                })
                .thenMessage(refusal::set);
        driver.run(() -> MainWindowSupport.item(ui.optionsMenu.getItems(), "General Settings").fire());
        assertTrue(refusal.get().contains("is not a valid number"), refusal.get());
        assertEquals(7, TelneVoApp.getAppConfig().getAllowedNumOfConcurrentDownloads());

        TelneVoApp.saveAppConfig();
        // The saved config is JSON text; the exact key and value pair shows the new limit reached
        // the file.
        assertTrue(Files.readString(new File(TelneVoApp.getAppConfigPath()).toPath()).contains("\"allowedNumOfConcurrentDownloads\": 7"));
        // reloadAppConfig returns the config read again from disk, so these checks prove the
        // values survive a restart.
        WFAppConfig reread = TelneVoApp.reloadAppConfig();
        assertEquals(7, reread.getAllowedNumOfConcurrentDownloads());
        assertTrue(reread.isAutoSaveOnExit());
        // Auto-save is turned off so that exits in later tests do not write batch files.
        reread.setAutoSaveOnExit(false);
    }

    /** The cache toggle switches library caching and the config; Clear Cache empties the caches and received cookies. */
    @Test
    void cacheToggleAndClearCache() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        // Each cache is seeded first: the document cache, the crawler cache, and a cookie received
        // through a Set-Cookie header. The clear action then has something to empty in every one.
        LibrarySetup.DOCUMENT_CACHE.put("http://127.0.0.1/x", new org.jsoup.nodes.Document("http://127.0.0.1/x"));
        CrawlerHandler.getCache().put("http://127.0.0.1/", List.of("a"));
        CookieManager2.getInstance().put(URI.create("http://127.0.0.1/"), Map.of("Set-Cookie", List.of("sid=1")));
        assertFalse(CookieManager2.getInstance().getCookieStore().getCookies().isEmpty());

        fx(() -> MainWindowSupport.item(ui.optionsMenu.getItems(), "Clear Links/Docs Cache").fire());
        assertEquals(0, LibrarySetup.DOCUMENT_CACHE.size());
        assertTrue(CrawlerHandler.getCache().isEmpty());
        assertTrue(CookieManager2.getInstance().getCookieStore().getCookies().isEmpty());

        // Toggling flips the config flag and the library property "cache_http_documents". The
        // clear item is disabled exactly when caching is off: if before is true, after the toggle
        // caching is off and isDisable() is true.
        boolean before = TelneVoApp.getAppConfig().isCacheLinksAndDocs();
        fx(() -> click(MainWindowSupport.item(ui.optionsMenu.getItems(), "Cache Links/Docs")));
        assertEquals(!before, TelneVoApp.getAppConfig().isCacheLinksAndDocs());
        assertEquals(String.valueOf(!before), LibProperties.get("cache_http_documents"));
        assertEquals(before, ui.clearCacheItem.isDisable());
        // A second toggle restores the original caching state.
        fx(() -> click(MainWindowSupport.item(ui.optionsMenu.getItems(), "Cache Links/Docs")));
        assertEquals(before, TelneVoApp.getAppConfig().isCacheLinksAndDocs());
    }

    /** Ctrl+Shift+S does nothing without a size constraint, otherwise toggles the global one. */
    @Test
    void ctrlShiftSTogglesSizeConstraint() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        WFAppConfig config = TelneVoApp.getAppConfig();
        // No constraint value and the override off: the shortcut must then leave the override off
        // and only show a toast.
        config.setOverrideFileDownloadBySizeConstraintValue(null);
        config.setOverrideFileDownloadBySizeConstraint(false);
        // The KeyEvent arguments after the key code are shift, control, alt and meta, so this is
        // Ctrl+Shift+S pressed.
        KeyEvent ctrlShiftS = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.S, true, true, false, false);
        // copyFor retargets the event at the window node so its key handlers receive it.
        fx(() -> ui.fireEvent(ctrlShiftS.copyFor(ui, ui)));
        assertFalse(config.isOverrideFileDownloadBySizeConstraint());
        assertTrue(toasts(ui).contains("No global size constraint has been set. Will do nothing."));

        // With a default SizeConstraint set, the first press turns the override on and shows the
        // "ACTIVATED" toast; the second press turns it off.
        config.setOverrideFileDownloadBySizeConstraintValue(new SizeConstraint());
        fx(() -> ui.fireEvent(ctrlShiftS.copyFor(ui, ui)));
        assertTrue(config.isOverrideFileDownloadBySizeConstraint());
        assertTrue(toasts(ui).contains("Global file-download size constraint: ACTIVATED"));
        fx(() -> ui.fireEvent(ctrlShiftS.copyFor(ui, ui)));
        assertFalse(config.isOverrideFileDownloadBySizeConstraint());
        // The constraint value is cleared again so the shortcut starts from the same state in
        // later runs.
        config.setOverrideFileDownloadBySizeConstraintValue(null);
    }

    /** Quick Tutorial shows the help page, About shows version and licences, Contact hands the vendor page to the desktop. */
    @Test
    void helpMenuShowsTutorialAboutAndContact() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        fx(() -> MainWindowSupport.item(ui.helpMenu.getItems(), "Quick Tutorial").fire());
        Stage help = TelneVoApp.getHelpStage();
        assertTrue(help.isShowing());
        assertEquals("TelneVo App Quick Help", help.getTitle());
        WebView view = (WebView) help.getScene().getRoot().lookup(".web-view");
        // Waits until the WebView has a document whose location ends with the help page. An
        // exception during loading counts as not loaded yet, and polling goes on.
        FxTestSupport.await("condition", () -> {
            try {
                return fx(() -> view.getEngine().getDocument() != null && view.getEngine().getLocation().endsWith("wfdownloaderapp_help.html"));
            } catch (Exception e) {
                return false;
            }
        });
        // The help page's body must contain visible text.
        assertFalse(fx(() -> view.getEngine().getDocument().getElementsByTagName("body").item(0).getTextContent()).isBlank());
        fx(help::hide);

        Popup about = AboutDialog.getInstance().getPopup();
        // The About item is fired and the popup is read inside one fx call, so the dialog's texts
        // are read while it is showing.
        String text = fx(() -> {
            MainWindowSupport.item(ui.helpMenu.getItems(), "About...").fire();
            assertTrue(about.isShowing());
            return DialogDriver.texts(AboutDialog.getInstance());
        });
        String licences = fx(() -> ((javafx.scene.control.TextArea) AboutDialog.getInstance().lookup(".text-area")).getText());
        assertTrue(text.contains("App Build Version: " + TelneVoApp.appVersion), text);
        // The licence area must hold more than 100 characters, which shows the licence text was
        // loaded.
        assertTrue(licences.length() > 100, licences);
        fx(about::hide);

        java.util.logging.Logger fxUtils = java.util.logging.Logger.getLogger(org.telnevo.app.utils.FxUtils.class.getName());
        List<String> logged = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The handler formats each record with MessageFormat and its parameters, so the list holds
        // the same text a logger would print.
        java.util.logging.Handler h = new java.util.logging.Handler() {
            @Override public void publish(java.util.logging.LogRecord r) {
                logged.add(java.text.MessageFormat.format(r.getMessage(), r.getParameters() == null ? new Object[0] : r.getParameters()));
            }
            @Override public void flush() { }
            @Override public void close() { }
        };
        fxUtils.addHandler(h);
        // Whether this machine can open a browser decides which outcome is expected.
        boolean browser = java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE);
        try {
            fx(() -> MainWindowSupport.item(ui.helpMenu.getItems(), "Contact TelneVo").fire());
            // When a browser exists, the wait gives the asynchronous open time to log anything
            // before the handler is removed.
            Thread.sleep(browser ? 1500 : 0);
        } finally {
            fxUtils.removeHandler(h);
        }
        // without a desktop browser here the program says which page it could not open
        assertEquals(browser ? List.of() : List.of("No desktop browser on this platform. Cannot open " + TelneVoApp.contactUrl), logged);
    }

    /**
     * Reset Application, after Yes, empties wf/ (only a default appConfig is written again) and clears the tree.
     * Started with an app/wf folder, settings saved after the reset go to app/wf/appConfig, which the next start reads.
     */
    @Test
    void resetApplicationEmptiesWfFolder() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        // A batches folder with a file is created so the reset has more than the config to delete.
        new File("wf/batchesFolder").mkdirs();
        Files.writeString(new File("wf/batchesFolder/x.wfdb").toPath(), "x");
        // A non-default limit of 9 is saved so the reset must bring back the default.
        TelneVoApp.getAppConfig().setAllowedNumOfConcurrentDownloads(9);
        TelneVoApp.saveAppConfig();
        AtomicReference<String> done = new AtomicReference<>();
        DialogDriver driver = new DialogDriver().then(Stage.class, DialogDriver::yes).thenMessage(done::set);
        driver.run(() -> MainWindowSupport.item(ui.optionsMenu.getItems(), "Reset Application").fire());
        assertTrue(done.get().contains("Application reset was successful."), done.get());
        try (Stream<java.nio.file.Path> files = Files.list(new File("wf").toPath())) {
            // After the reset the wf folder holds only the freshly written default appConfig.
            assertEquals(List.of("appConfig"), files.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
        }
        // The limit is back to 4, the default written by the reset.
        assertEquals(4, TelneVoApp.getAppConfig().getAllowedNumOfConcurrentDownloads());
        assertTrue(ui.getBatches().isEmpty());
        assertTrue(ui.getTreeHandle().getParentBatchItem().getChildren().isEmpty());

        // With an app/wf folder present, the next start stores its config there; saving after a
        // reset must create app/wf/appConfig.
        new File("app/wf").mkdirs();
        try {
            WFMainUI appUi = fx(() -> {
                new TelneVoApp().start(new Stage());
                return TelneVoApp.getMainUi();
            });
            new DialogDriver().then(Stage.class, DialogDriver::yes).thenMessage(done::set)
                    .run(() -> MainWindowSupport.item(appUi.optionsMenu.getItems(), "Reset Application").fire());
            TelneVoApp.getAppConfig().setAllowedNumOfConcurrentDownloads(6);
            TelneVoApp.saveAppConfig();
            // The config path is shown as the failure message if the file is missing.
            assertTrue(new File("app/wf/appConfig").isFile(), TelneVoApp.getAppConfigPath());
            assertTrue(Files.readString(new File("app/wf/appConfig").toPath()).contains("\"allowedNumOfConcurrentDownloads\": 6"));
        } finally {
            // Deleting app and resetting again sends later tests back to the plain wf folder.
            FileUtils.deleteDirectory(new File("app"));
            TelneVoApp.resetApplicationData(); // back to wf/ now that app/wf is gone
        }
    }

    /** Exit is allowed when nothing changed, asks "Have you saved" otherwise, and is refused while a batch downloads. */
    @Test
    void exitConfirmationRules() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        // Auto-save is off so that an exit with unsaved changes asks instead of saving silently.
        TelneVoApp.getAppConfig().setAutoSaveOnExit(false);
        fx(() -> ui.setDirty(false));
        // With nothing unsaved, confirmExit returns true without any dialog.
        assertTrue(fx(ui::confirmExit));

        fx(() -> ui.setDirty(true));
        AtomicReference<String> asked = new AtomicReference<>();
        DialogDriver driver = new DialogDriver().then(Stage.class, s -> {
            asked.set(s.getTitle());
            // The "Confirm Exit" Stage is answered by firing its "No" button, so confirmExit must
            // return false.
            s.getScene().getRoot().lookupAll(".button").stream()
                    .filter(n -> "No".equals(((javafx.scene.control.Button) n).getText())).findFirst()
                    .map(n -> (javafx.scene.control.Button) n).orElseThrow().fire();
        });
        boolean allowed = fx(() -> {
            driver.start();
            return ui.confirmExit();
        });
        assertEquals("", driver.await());
        assertEquals("Confirm Exit", asked.get());
        assertFalse(allowed);

        // The socket is bound to an ephemeral loopback port with a backlog of 5 but never accepts
        // or answers. The download connects and then waits, so the batch stays running.
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            org.telnevo.app.objects.WFDownloadBatch batch = new org.telnevo.app.objects.WFDownloadBatch(
                    new org.telnevo.lib.ResumableBatchDownloader(System.getProperty("java.io.tmpdir") + "/tstart-exit"));
            // The current time serves as the batch id.
            batch.setId(System.currentTimeMillis());
            batch.setBatchName("S8 running");
            batch.addLinks(List.of(new org.telnevo.lib.linkfetcher.WebLink("http://127.0.0.1:" + silent.getLocalPort() + "/slow.bin")));
            // A null category puts the batch directly in the tree.
            fx(() -> ui.addBatchToCategory(null, batch, false));
            batch.startDownloads();
            FxTestSupport.await("condition", () -> batch.getDownloader().isRunning());
            AtomicReference<String> warning = new AtomicReference<>();
            DialogDriver warned = new DialogDriver().thenMessage(warning::set);
            // While a batch is downloading, confirmExit refuses the exit and shows a message that
            // contains "still downloading".
            assertFalse(fx(() -> {
                warned.start();
                return ui.confirmExit();
            }));
            assertEquals("", warned.await());
            assertTrue(warning.get().contains("still downloading"), warning.get());
            // Cancelling, closing the socket and waiting for the downloader to stop keeps the
            // download from outliving the test.
            batch.cancelDownloads();
            silent.close();
            FxTestSupport.await("condition", () -> !batch.getDownloader().isRunning());
        }
        fx(() -> ui.setDirty(false));
    }


    /** A click on a check item: it flips, then fires. */
    private static void click(MenuItem item) {
        // Throws ClassCastException if the item is not a CheckMenuItem. fire() alone does not
        // change the selection in JavaFX, so the state is flipped first, as a real click would.
        javafx.scene.control.CheckMenuItem check = (javafx.scene.control.CheckMenuItem) item;
        check.setSelected(!check.isSelected());
        check.fire();
    }

    private static List<String> toasts(WFMainUI ui) throws Exception {
        // Toasts are Labels with the "notification" style class; their texts are collected on the
        // FX thread.
        return fx(() -> ui.lookupAll(".notification").stream().map(n -> ((Label) n).getText()).collect(Collectors.toList()));
    }
}

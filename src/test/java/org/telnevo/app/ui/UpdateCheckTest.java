package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.telnevo.app.ui.MainWindowSupport.fx;

import java.io.File;
import java.util.TimerTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.config.WFProxyConfig;
import org.telnevo.app.fetch.LfdConfig;
import org.telnevo.app.ui.misc.WFScheduledTasks;
import org.telnevo.stubs.UpdateServerStandIn;
import org.telnevo.app.FxTestSupport;

/** The update check, run by the scheduled tasks, reaches the update stand-in through the program's HTTP proxy setting. */
class UpdateCheckTest {

    /** The scheduled refresh shows the newer build in the status bar and writes the newer lfd file; an older one changes nothing. */
    @Test
    void scheduledRefreshShowsNewVersionAndWritesLfd() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        WFAppConfig config = TelneVoApp.getAppConfig();
        File lfd = new File(TelneVoApp.getLfdPath());
        lfd.delete();
        HttpServer newer = UpdateServerStandIn.start(0, TelneVoApp.buildNumber + 1, 180, null);
        try {
            setHttpProxy(ui, newer.getAddress().getPort());
            config.setAutoDownloadMinorUpdates(true);
            runRefreshTask(ui);
            FxTestSupport.await("condition", () -> ui.statusBar.getChildren().contains(ui.getUpdateHyperlink()));
            assertEquals("New version available: Build " + (TelneVoApp.buildNumber + 1), fx(() -> ui.getUpdateHyperlink().getText()));
            assertEquals(180, LfdConfig.load(lfd).getVersion());
            assertEquals(180, config.getAppLfdVersion());
        } finally {
            newer.stop(0);
        }

        fx(() -> ui.statusBar.getChildren().remove(ui.getUpdateHyperlink()));
        long written = lfd.lastModified();
        HttpServer same = UpdateServerStandIn.start(0, TelneVoApp.buildNumber, 180, null);
        try {
            setHttpProxy(ui, same.getAddress().getPort());
            runRefreshTask(ui);
            Thread.sleep(300);
            assertFalse(fx(() -> ui.statusBar.getChildren().contains(ui.getUpdateHyperlink())));
            assertEquals(written, lfd.lastModified());
        } finally {
            same.stop(0);
            WFProxyConfig none = new WFProxyConfig();
            none.setProxyPolicy(WFProxyConfig.USE_SYSTEM_SETTINGS);
            config.setProxyConfig(none);
            TelneVoApp.applyProxyConfig(none);
        }
    }

    /** Options > Proxy Settings: manual HTTP proxy 127.0.0.1:port. */
    private static void setHttpProxy(WFMainUI ui, int port) throws Exception {
        DialogDriver driver = new DialogDriver().then(ProxyConfigBox.class, b -> {
            b.manualProxyRadio.fire();
            b.httpProxyField.setText("127.0.0.1");
            b.httpPortField.setText(String.valueOf(port));
            b.saveButton.fire();
        });
        driver.run(ui.proxySettingsItem::fire);
        assertEquals(String.valueOf(port), System.getProperty("http.proxyPort"));
    }

    /** What the scheduled tasks' timer runs (30 s after the start, then every 12 h), run now off the FX thread. */
    private static void runRefreshTask(WFMainUI ui) throws Exception {
        MainWindowSupport.<TimerTask>field(new WFScheduledTasks(ui), "refreshTask").run();
    }
}

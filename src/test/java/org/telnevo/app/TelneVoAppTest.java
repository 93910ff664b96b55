/*
 * Tests that the application settings and the site-definition file wf/app.lfd are stored and
 * reloaded correctly. Both tests work on the shared config object that TelneVoApp.getAppConfig
 * returns. The first test fills in credentials and cookies, saves, checks the raw file text and
 * reloads; it then damages the file and reloads again. The second test writes wf/app.lfd at
 * versions around TelneVoApp.lfdVersion and forces a fresh load each time by clearing the cached
 * config with setLfdConfig(null).
 */
package org.telnevo.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.config.WFProxyConfig;
import org.telnevo.app.fetch.ExtendedLfdConfig;
import org.telnevo.app.fetch.LfdConfig;

/** The app config file and the site-definition file wf/app.lfd. */
class TelneVoAppTest {

    /** The config with proxy credentials and cookies is written to wf/appConfig without them in plain text and read back; a damaged file falls back to a written default. */
    @Test
    void appConfigSurvivesRestartAndDamagedFileFallsBack() throws Exception {
        // The shared config is edited in place, because saveAppConfig writes whatever object
        // getAppConfig holds.
        WFAppConfig config = TelneVoApp.getAppConfig();
        WFProxyConfig proxy = new WFProxyConfig();
        proxy.setProxyPolicy(WFProxyConfig.NO_PROXY);
        proxy.setUsername("user7");
        proxy.setPassword("secret-pass-7");
        config.setProxyConfig(proxy);
        // The cookie text uses the tab-separated cookie-file layout, with the value as its last
        // field, which is why the check after reloading uses endsWith.
        config.setCookiesImportText("127.0.0.1\tFALSE\t/\tFALSE\t0\tsid\tcookie-value-7");
        config.setMaxNumberOfRetries(6);
        TelneVoApp.saveAppConfig();

        File file = new File(TelneVoApp.getAppConfigPath());
        String stored = Files.readString(file.toPath());
        // The raw file fails the test if either secret shows up as plain text; the file content is
        // the assertion message, so a failure prints what was written.
        assertFalse(stored.contains("secret-pass-7") || stored.contains("cookie-value-7"), stored);
        // Reloading reads the file again, so the assertions below prove that the stored form of
        // the password and cookie is turned back into the original strings.
        WFAppConfig reread = TelneVoApp.reloadAppConfig();
        assertEquals("secret-pass-7", reread.getProxyConfig().getPassword());
        assertEquals("user7", reread.getProxyConfig().getUsername());
        assertTrue(reread.getCookiesImportText().endsWith("cookie-value-7"));
        assertEquals(6, reread.getMaxNumberOfRetries());

        // Invalid JSON makes the reload fall back to defaults: 0 retries instead of the 6 saved
        // above, and the file is rewritten with default content.
        Files.writeString(file.toPath(), "{ not json");
        WFAppConfig fallback = TelneVoApp.reloadAppConfig();
        assertEquals(0, fallback.getMaxNumberOfRetries());
        assertTrue(Files.readString(file.toPath()).contains("\"appLfdVersion\": 173"));
    }

    /** wf/app.lfd of a newer version is used, one older than lfdVersion or damaged is deleted and the default used. */
    @Test
    void lfdFileIsLoadedOrDeletedByVersion() throws Exception {
        File file = new File(TelneVoApp.getLfdPath());
        LfdConfig newer = new LfdConfig();
        // One above lfdVersion counts as newer, so the file's own bad-site list must be what
        // getLfdConfig returns.
        newer.setVersion(TelneVoApp.lfdVersion + 1);
        newer.setBadSites("bad.example");
        LfdConfig.save(newer, file);
        // Clearing the cache makes the next getLfdConfig read the file from disk.
        TelneVoApp.setLfdConfig(null);
        assertEquals("bad.example", ((ExtendedLfdConfig) TelneVoApp.getLfdConfig()).getBadSites());
        assertTrue(file.exists());

        LfdConfig older = new LfdConfig();
        older.setVersion(TelneVoApp.lfdVersion - 1);
        older.setBadSites("old.example");
        LfdConfig.save(older, file);
        // The recorded version is first set to some other value, so the check below proves that
        // loading the default writes lfdVersion back into the app config.
        TelneVoApp.getAppConfig().setAppLfdVersion(190);
        TelneVoApp.setLfdConfig(null);
        // The default definitions contain vodlocker.com, which tells them apart from the
        // "old.example" held in the deleted file.
        assertTrue(((ExtendedLfdConfig) TelneVoApp.getLfdConfig()).getBadSites().contains("vodlocker.com"));
        assertFalse(file.exists());
        assertEquals(TelneVoApp.lfdVersion, TelneVoApp.getAppConfig().getAppLfdVersion());

        // Unparsable content is handled like an outdated file: the file is deleted and the default
        // is used.
        Files.writeString(file.toPath(), "[broken");
        TelneVoApp.setLfdConfig(null);
        assertTrue(((ExtendedLfdConfig) TelneVoApp.getLfdConfig()).getBadSites().contains("vodlocker.com"));
        assertFalse(file.exists());
        // Leaves the cache empty so that later code loads the definitions again.
        TelneVoApp.setLfdConfig(null);
    }
}

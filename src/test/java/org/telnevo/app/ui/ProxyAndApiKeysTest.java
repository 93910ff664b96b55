/*
 * Tests that the proxy settings dialog, the hidden quick-proxy menu items and the API-key section
 * of General Settings change how the program's page loader reaches the network and what gets
 * saved. A LocalProxy on the loopback address serves as the HTTP proxy and logs each request line.
 * When it has a user, it answers 407 until a matching Basic Proxy-Authorization header arrives.
 * Each test fetches an unresolvable page through PageLoader and checks the proxy's log, so a
 * request either went through the proxy or failed. Dialog answers are queued on a DialogDriver
 * before the menu action that opens the dialogs. Each test first makes sure the main window exists
 * and hides any modal dialogs left open; the proxy test puts the policy back to system settings in
 * a finally block.
 */
package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.telnevo.app.ui.MainWindowSupport.fx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.APICredentialConfig;
import org.telnevo.app.config.WFAppConfig;
import org.telnevo.app.config.WFProxyConfig;
import org.telnevo.app.ui.captcha.CaptchaDisplayer;
import org.telnevo.lib.linkfetcher.fetch.PageLoader;

/** Proxy settings, the hidden quick-proxy items and the API keys of General Settings. */
class ProxyAndApiKeysTest {

    /** Not resolvable: only a proxy can answer it (the JVM never proxies 127.0.0.1 itself). */
    private static final String PAGE = "http://example.invalid/page";

    /** An HTTP proxy on 127.0.0.1 that logs request lines; with a user it asks for Basic proxy authentication. */
    private static final class LocalProxy implements AutoCloseable {
        /**
         * One entry per connection: the request line, with " [auth]" appended when a
         * Proxy-Authorization header came. It is a CopyOnWriteArrayList because the serving thread
         * adds entries while the test thread reads and compares them.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();
        final ServerSocket socket;
        final String expectedAuth;

        /**
         * Port 0 lets the OS pick a free port, read back through port(). A fixed port such as 8080
         * throws IOException here when it is taken. A null user leaves expectedAuth null, so every
         * request is allowed.
         */
        LocalProxy(int port, String user, String password) throws IOException {
            socket = new ServerSocket();
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            // Example: user "pu" and password "pw" give "Basic cHU6cHc=", the Base64 of the UTF-8
            // bytes of "pu:pw".
            expectedAuth = user == null ? null
                    : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            // It is a daemon thread so it never keeps the JVM alive. Its loop ends once close()
            // closes the server socket and accept throws.
            Thread t = new Thread(this::serve);
            t.setDaemon(true);
            t.start();
        }

        private void serve() {
            // Each connection carries one request: the request line, then headers up to the blank
            // line, then one reply. Try-with-resources closes the socket after the reply, matching
            // the Connection: close header.
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line = in.readLine();
                    String auth = null;
                    for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) {
                        // The header name is compared in lowercase. substring(20) skips
                        // "proxy-authorization:", which is 20 characters long.
                        if (h.toLowerCase().startsWith("proxy-authorization:")) {
                            auth = h.substring(20).trim();
                        }
                    }
                    // The request is logged before the credentials are checked, so a rejected
                    // first attempt still appears without " [auth]".
                    requests.add(line + (auth == null ? "" : " [auth]"));
                    // With a user set, a missing or different header gets 407 with
                    // Proxy-Authenticate: Basic, which lets the client retry with credentials.
                    boolean allowed = expectedAuth == null || expectedAuth.equals(auth);
                    String body = allowed ? "<html><body>via proxy</body></html>" : "";
                    String head = allowed ? "HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n"
                            : "HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\n";
                    OutputStream out = s.getOutputStream();
                    // Content-Length is body.length(), which equals the byte count because the
                    // body is ASCII written as ISO-8859-1.
                    out.write((head + "Content-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body)
                            .getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (IOException e) {
                    // closed
                }
            }
        }

        /**
         * This is the bound port, needed when the proxy was created with port 0.
         */
        int port() {
            return socket.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            // Closing the server socket ends serve's loop.
            socket.close();
        }
    }

    /** Dialogs another test left open would take this test's answers. */
    @BeforeEach
    void closeLeftOverDialogs() throws Exception {
        // The main window is started first so that the app and its config exist before any dialog
        // is looked for.
        MainWindowSupport.mainUi();
        MainWindowSupport.closeDialogs();
    }

    /**
     * The host ends in .invalid, so a direct fetch fails on lookup and throws IOException. Through
     * a proxy, the full URL is sent in the request line and the proxy answers.
     */
    private static String fetchPage() throws IOException {
        return PageLoader.load(PAGE, null, false).getText();
    }

    /** Options > Proxy Settings with the box action, then the message steps. */
    private static void proxySettings(Consumer<ProxyConfigBox> action, List<String> messages) throws Exception {
        // The action runs against the ProxyConfigBox. Only when a list is given does a message
        // step follow that collects the message's text.
        WFMainUI ui = MainWindowSupport.mainUi();
        DialogDriver driver = new DialogDriver().then(ProxyConfigBox.class, action);
        if (messages != null) {
            driver.thenMessage(messages::add);
        }
        driver.run(() -> ui.miSetProxyPressed(null));
    }

    /** A manual HTTP proxy with authentication carries the program's requests; No proxy goes direct; a blank host is refused. */
    @Test
    void proxySettingsRouteRequests() throws Exception {
        // The proxy requires user "pu" with password "pw" and listens on a free port.
        try (LocalProxy proxy = new LocalProxy(0, "pu", "pw")) {
            // The box's ...Pressed handlers are called after each setSelected, since selecting
            // alone does not run them as a click would.
            proxySettings(b -> {
                b.manualProxyRadio.setSelected(true);
                b.rbManualProxyPressed(null);
                b.httpProxyField.setText("127.0.0.1");
                b.httpPortField.setText(String.valueOf(proxy.port()));
                b.authRequiredCheckBox.setSelected(true);
                b.cbRequiresAuthenticationPressed(null);
                b.usernameField.setText("pu");
                b.passwordField.setText("pw");
                b.btnSavePressed(null);
            }, null);
            assertEquals(WFProxyConfig.CUSTOM_PROXY, TelneVoApp.getAppConfig().getProxyConfig().getProxyPolicy());
            assertTrue(fetchPage().contains("via proxy"));
            // Two requests are expected: the first without credentials, answered 407, then the
            // retry carrying them.
            assertEquals(List.of("GET " + PAGE + " HTTP/1.1", "GET " + PAGE + " HTTP/1.1 [auth]"), proxy.requests);

            List<String> messages = new ArrayList<>();
            proxySettings(b -> {
                // A blank host must be refused: the box stays open, a message contains "cannot be
                // blank", and Cancel closes it.
                b.httpProxyField.setText(" ");
                b.btnSavePressed(null);
                assertTrue(b.isShowing());
                b.btnCancelPressed(null);
            }, messages);
            assertTrue(messages.get(0).contains("cannot be blank"), messages.toString());
            // The refused save leaves the previous manual proxy's port in the http.proxyPort
            // system property.
            assertEquals(String.valueOf(proxy.port()), System.getProperty("http.proxyPort"), "old settings stay");

            proxySettings(b -> {
                b.noProxyRadio.setSelected(true);
                b.rbNoProxyPressed(null);
                b.btnSavePressed(null);
            }, null);
            // With No proxy, the .invalid host is looked up directly and fails, and the proxy's
            // log stays at its two entries.
            assertThrows(IOException.class, ProxyAndApiKeysTest::fetchPage);
            assertEquals(2, proxy.requests.size());
        } finally {
            // The proxy policy is restored to system settings even on failure, so later tests
            // don't send requests to a closed proxy.
            WFProxyConfig config = TelneVoApp.getAppConfig().getProxyConfig();
            config.setProxyPolicy(WFProxyConfig.USE_SYSTEM_SETTINGS);
            fx(() -> TelneVoApp.applyProxyConfig(config));
        }
    }

    /** The hidden "Use Proxy 127.0.0.1:8080" item sends requests to that proxy; "Clear Proxy Settings" stops it. */
    @Test
    void quickProxyItems() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        LocalProxy bound;
        try {
            bound = new LocalProxy(8080, null, null);
        } catch (IOException e) {
            Assumptions.abort("port 8080 is taken");
            return;
        }
        try (LocalProxy proxy = bound) {
            fx(() -> {
                // The handler is called after selecting, as a click on the check item would do.
                ui.useProxyItem.setSelected(true);
                ui.cbSetProxyPressed(null);
            });
            assertTrue(fetchPage().contains("via proxy"));
            // This proxy has no user, so one request without credentials is enough.
            assertEquals(List.of("GET " + PAGE + " HTTP/1.1"), proxy.requests);

            // After Clear Proxy Settings the fetch goes direct and fails, and the proxy's log
            // stays at one entry.
            fx(() -> ui.clearProxyItem.fire());
            assertThrows(IOException.class, ProxyAndApiKeysTest::fetchPage);
            assertEquals(1, proxy.requests.size());

            fx(() -> {
                ui.useProxyItem.setSelected(false);
                ui.cbSetProxyPressed(null);
            });
            // Boolean.parseBoolean gives false for both "false" and an absent property.
            assertFalse(Boolean.parseBoolean(System.getProperty("http.proxySet")));
        }
    }

    /**
     * Authorize needs both values; with them it opens the sign-in window (the outside OAuth site can't be
     * reached here), whose closing is reported as a failed authorization; Clear and disable reach the saved config.
     */
    @Test
    void apiKeysAuthorizeClearDisable() throws Exception {
        WFMainUI ui = MainWindowSupport.mainUi();
        List<String> messages = new ArrayList<>();
        SettingsBox[] box = new SettingsBox[1];
        // saved through the box's save hook into scratch configs, so the program's other settings stay as they are
        WFAppConfig[] saved = {WFAppConfig.createDefault(), WFAppConfig.createDefault()};
        // The steps answer the dialogs in order. Authorize with an empty secret gives the first
        // message; with both values it opens the CaptchaDisplayer, whose Close button is fired.
        // The report window that follows is recorded, then the box clears, saves into saved[0] and
        // cancels.
        DialogDriver driver = fx(() -> new DialogDriver()
                .then(SettingsBox.class, b -> {
                    box[0] = b;
                    b.onApiKeysPressed(null);
                    b.clientIdField.setText("cid");
                    b.clientSecretField.setText("");
                    b.onAuthorizePressed(null);
                    b.clientSecretField.setText("sec");
                    b.onAuthorizePressed(null);
                })
                .thenMessage(messages::add)
                .then(CaptchaDisplayer.class, d -> {
                    messages.add(d.getTitle());
                    // lookupAll(".button") finds nodes with the button style class; the one
                    // labelled Close is fired.
                    d.getScene().getRoot().lookupAll(".button").stream()
                            .filter(n -> "Close".equals(((Button) n).getText())).findFirst().ifPresent(n -> ((Button) n).fire());
                })
                .then(javafx.stage.Stage.class, s -> {
                    // The report window's texts become messages' third entry, checked for the
                    // failed-authorization wording.
                    messages.add(DialogDriver.texts(s.getScene().getRoot()));
                    s.hide();
                    // box[0] holds the settings box kept by the first step, since this step only
                    // receives the report window.
                    box[0].onClearCredentialsPressed(null);
                    box[0].saveItem(saved[0]);
                    box[0].btnCancelPressed(null);
                })
                .start());
        fx(() -> ui.miSettingsPressed(null));
        assertEquals("", driver.await());
        assertTrue(messages.get(0).contains("Client values haven't been filled properly"), messages.toString());
        assertEquals("Authorize your client id in TelneVo App", messages.get(1));
        assertTrue(messages.get(2).contains("Authorization failed because you haven't yet authorized"), messages.toString());
        // Clearing before the save leaves no credential entry in the scratch config.
        assertTrue(saved[0].getApiCredentialsMap().isEmpty(), "cleared values are not saved");

        // In the second round, ticking disable greys out the credential fields. The values are
        // still saved, under the "deviantart.com" key, with the disabled flag set.
        driver = fx(() -> new DialogDriver().then(SettingsBox.class, b -> {
            b.clientIdField.setText("cid2");
            b.clientSecretField.setText("sec2");
            b.disableCheck.setSelected(true);
            b.onDisablePressed(null);
            assertTrue(b.apiCredentialFields.isDisabled());
            b.saveItem(saved[1]);
            b.btnCancelPressed(null);
        }).start());
        fx(() -> ui.miSettingsPressed(null));
        assertEquals("", driver.await());
        APICredentialConfig creds = saved[1].getApiCredentialsMap().get("deviantart.com");
        assertEquals("cid2", creds.getClientId());
        assertEquals("sec2", creds.getSecret());
        assertTrue(creds.isDisabled());
        // The sign-in window must no longer be showing once both rounds are done.
        assertFalse(Window.getWindows().stream().anyMatch(w -> w instanceof CaptchaDisplayer && w.isShowing()));
    }
}

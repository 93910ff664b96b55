// Stand-in for the outside library org.telnevo.lib (not served by any registry): the browser used for pages that
// need JavaScript: loads a page in a JavaFX WebView (in an off-screen window), waits the page-grab
// delay, can scroll it for more content, and returns the rendered HTML. Times are milliseconds.
// Never call it on the FX thread.
package org.telnevo.lib.linkfetcher.customhandlers;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.telnevo.lib.http.UserAgentProvider;

public class BrowserHandler {

    private volatile int connectTimeout = 60000;
    private volatile int pageGrabDelay = 3000;

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setPageGrabDelay(int pageGrabDelay) {
        this.pageGrabDelay = pageGrabDelay;
    }

    /** The page's HTML once it has loaded and the page-grab delay has passed. */
    public String loadPage(String url) throws IOException {
        Session session = open(url);
        try {
            return session.getHtml();
        } finally {
            session.close();
        }
    }

    /** Opens the page in a browser window placed off screen; close the session when done. */
    public Session open(String url) throws IOException {
        Session session = new Session();
        session.load(url);
        return session;
    }

    /** One page open in the browser. */
    public class Session {

        private Stage stage;
        private WebEngine engine;

        private void load(String url) throws IOException {
            CompletableFuture<Void> loaded = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    WebView view = new WebView();
                    engine = view.getEngine();
                    engine.setUserAgent(UserAgentProvider.getUserAgent());
                    stage = new Stage(StageStyle.UTILITY);
                    stage.setScene(new Scene(view, 1280, 900));
                    stage.setX(-20000);
                    stage.setY(-20000);
                    stage.show();
                    engine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
                        if (state == Worker.State.SUCCEEDED) {
                            loaded.complete(null);
                        } else if (state == Worker.State.FAILED) {
                            Throwable t = engine.getLoadWorker().getException();
                            loaded.completeExceptionally(new IOException("Browser failed to load " + url
                                    + (t == null ? "" : ": " + t.getMessage()), t));
                        }
                    });
                    engine.load(url);
                } catch (RuntimeException e) {
                    loaded.completeExceptionally(e);
                }
            });
            try {
                loaded.get(connectTimeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                close();
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw cause instanceof IOException ? (IOException) cause
                        : new IOException("Browser failed to load " + url + ": " + cause, cause);
            }
            pause();
        }

        /** Waits the page-grab delay so scripts can add content. */
        public void pause() {
            try {
                Thread.sleep(Math.max(0, pageGrabDelay));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Scrolls to the end of the page (a screen down with pageDown), then waits the delay. */
        public void scroll(boolean pageDown) throws IOException {
            run(e -> e.executeScript(pageDown
                    ? "window.scrollBy(0, window.innerHeight);"
                    : "window.scrollTo(0, Math.max(document.body.scrollHeight, document.documentElement.scrollHeight));"));
            pause();
        }

        public String getHtml() throws IOException {
            return String.valueOf(run(e -> e.executeScript("document.documentElement.outerHTML")));
        }

        /** The address the page ended at. */
        public String getLocation() throws IOException {
            return String.valueOf(run(WebEngine::getLocation));
        }

        private Object run(Function<WebEngine, Object> action) throws IOException {
            CompletableFuture<Object> result = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    result.complete(action.apply(engine));
                } catch (RuntimeException e) {
                    result.completeExceptionally(e);
                }
            });
            try {
                return result.get(connectTimeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                throw new IOException("Browser script failed: " + e, e);
            }
        }

        public void close() {
            Platform.runLater(() -> {
                if (engine != null) {
                    engine.load(null);
                }
                if (stage != null) {
                    stage.close();
                }
            });
        }
    }
}

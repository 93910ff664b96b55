package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.telnevo.app.FxTestSupport;
import org.telnevo.app.TelneVoApp;
import org.telnevo.app.config.CustomUrlFilter;
import org.telnevo.app.ui.BatchAddWizardBox.FetchMode;
import org.telnevo.app.ui.manualsearch.LinkItem;

/** Starts the main window once and drives the crawler boxes and their modal dialogs from the test thread. */
final class CrawlerUiSupport {

    interface FxWork {
        void run() throws Exception;
    }

    private CrawlerUiSupport() {
    }

    static synchronized WFMainUI app() throws Exception {
        if (TelneVoApp.getMainUi() == null) {
            run(() -> new TelneVoApp().start(new Stage()));
        }
        return TelneVoApp.getMainUi();
    }

    /** Opens the mode's box through WFMainUI.searchByMode, which blocks until the box closes. */
    static <B extends BatchAddForCrawlerBoxBase<?>> B open(FetchMode mode, String url, Callable<B> box) throws Exception {
        B b = fx(box);
        later(() -> app().searchByMode(mode, url, new File("save-" + mode).getAbsolutePath()));
        waitFor("box", b::isShowing);
        return b;
    }

    /** Presses Search after the setup; the paths of the links the box then lists. */
    static Set<String> search(BatchAddForCrawlerBoxBase<?> box, FxWork setup) throws Exception {
        run(() -> {
            setup.run();
            box.searchButton.fire();
        });
        waitFor("search end", () -> box.currentSearchTask == null);
        String status = fx(box.statusLabel::getText);
        assertTrue(status.endsWith("links found"), status);
        return fx(() -> paths(box.linkTable.getItems().stream().map(LinkItem::getAddress)));
    }

    static CustomUrlFilter filter(boolean exclusion, boolean regex, String pattern) {
        CustomUrlFilter filter = new CustomUrlFilter();
        filter.setExclusionMode(exclusion);
        filter.setRegexMode(regex);
        filter.setPatternsList(java.util.List.of(pattern));
        return filter;
    }

    static Set<String> paths(Stream<String> urls) {
        return urls.map(a -> a.substring(a.indexOf('/', 8))).collect(Collectors.toCollection(TreeSet::new));
    }

    static void run(FxWork work) throws Exception {
        fx(() -> {
            work.run();
            return null;
        });
    }

    /** Runs blocking work (a modal dialog) later on the FX thread. */
    static void later(FxWork work) {
        FxTestSupport.start();
        Platform.runLater(() -> {
            try {
                work.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static void press(Button button) {
        later(button::fire);
    }

    static <T> T fx(Callable<T> work) throws Exception {
        return FxTestSupport.onFx(work);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !Boolean.TRUE.equals(fx(condition)); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static Stage titled(String title) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle()))
                .map(Stage.class::cast).findFirst().orElse(null);
    }

    static Stage dialog(String title) throws Exception {
        waitFor(title, () -> titled(title) != null);
        return fx(() -> titled(title));
    }

    /** Waits for the message with the title and closes it. */
    static void dismiss(String title) throws Exception {
        run(dialog(title)::close);
    }

    static TextField field(Window window) {
        return (TextField) window.getScene().getRoot().lookup(".text-field");
    }

    static Button button(Window window, String text) {
        return window.getScene().getRoot().lookupAll(".button").stream().filter(n -> n instanceof Button && text.equals(((Button) n).getText()))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError("no button " + text));
    }
}

package org.telnevo.app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import javafx.application.Platform;

/**
 * Drives modal dialogs from inside their showAndWait loops: each step waits (polling every 50 ms,
 * at most 10 s) for a showing window of its class, then acts on it. Steps run in order. A step
 * that finds no window, or whose action throws, ends the run and closes the open modal windows.
 */
final class DialogDriver {

    private record Step(Class<? extends Window> type, Predicate<Window> test, Consumer<Window> action) { }

    private final Deque<Step> steps = new ArrayDeque<>();
    private final CountDownLatch done = new CountDownLatch(1);
    private final StringBuilder problems = new StringBuilder();
    /** Windows already handled that are still showing (e.g. a dialog whose action opened a message). */
    private final java.util.Set<Window> handled = new java.util.HashSet<>();
    private long deadline;

    @SuppressWarnings("unchecked")
    <W extends Window> DialogDriver then(Class<W> type, Consumer<W> action) {
        steps.add(new Step(type, w -> true, w -> action.accept((W) w)));
        return this;
    }

    /** The next showing modal stage with the title (e.g. a message box or a bare dialog stage). */
    DialogDriver thenTitled(String title, Consumer<Stage> action) {
        steps.add(new Step(Stage.class, w -> title.equals(((Stage) w).getTitle()), w -> action.accept((Stage) w)));
        return this;
    }

    /** The next showing window that the test accepts. */
    DialogDriver thenMatching(Predicate<Window> test, Consumer<Window> action) {
        steps.add(new Step(Window.class, test, action));
        return this;
    }

    /** The next plain message box (a bare modal Stage) is read and closed. */
    DialogDriver thenMessage(Consumer<String> text) {
        return then(Stage.class, s -> {
            text.accept(texts(s.getScene().getRoot()));
            s.hide();
        });
    }

    /** Starts polling; call on the FX thread before the handler that shows the first dialog. */
    DialogDriver start() {
        deadline = System.currentTimeMillis() + 10_000;
        poll();
        return this;
    }

    /** Waits (off the FX thread) until every step ran; returns what went wrong, empty if nothing. */
    String await() throws InterruptedException {
        done.await(40, TimeUnit.SECONDS);
        return problems.toString();
    }

    private void poll() {
        PauseTransition pause = new PauseTransition(Duration.millis(50));
        pause.setOnFinished(e -> {
            Step step = steps.peek();
            if (step == null) {
                done.countDown();
                return;
            }
            for (Window w : Window.getWindows()) {
                boolean match = step.type() == Stage.class ? w.getClass() == Stage.class && ((Stage) w).getModality() != Modality.NONE : step.type().isInstance(w);
                if (match && w.isShowing() && !handled.contains(w) && step.test().test(w)) {
                    steps.poll();
                    deadline = System.currentTimeMillis() + 10_000;
                    handled.add(w);
                    w.showingProperty().addListener((o, was, now) -> {
                        if (!now) {
                            handled.remove(w);
                        }
                    });
                    // keep polling while the action waits in a nested dialog of its own; the action
                    // runs outside the animation pulse, where showAndWait is allowed
                    poll();
                    Platform.runLater(() -> {
                        try {
                            step.action().accept(w);
                        } catch (Throwable t) {
                            t.printStackTrace();
                            abort(step.type().getSimpleName() + ": " + t);
                        }
                    });
                    return;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                StringBuilder open = new StringBuilder();
                Window.getWindows().forEach(w -> open.append(w.getClass().getSimpleName()).append(w.isShowing() ? "+ " : "- "));
                abort("no " + step.type().getSimpleName() + " shown; windows: " + open);
                return;
            }
            poll();
        });
        pause.play();
    }

    private void abort(String problem) {
        problems.append(problem).append('\n');
        steps.clear();
        for (Window w : Window.getWindows().toArray(new Window[0])) {
            if (w instanceof Stage s && s.getModality() != Modality.NONE && s.isShowing()) {
                s.hide();
            }
        }
        done.countDown();
    }

    /** Starts the steps, runs the handler on the FX thread (it may wait in the dialogs) and fails on what went wrong. */
    void run(MainWindowSupport.ThrowingRunnable handler) throws Exception {
        MainWindowSupport.fx(() -> {
            start();
            handler.run();
        });
        assertEquals("", await());
    }

    /** Runs the action on the FX thread once the condition holds (polls every 100 ms, for at most 15 s). */
    static void when(BooleanSupplier condition, Runnable action) {
        long end = System.currentTimeMillis() + 15000;
        PauseTransition pause = new PauseTransition(Duration.millis(100));
        pause.setOnFinished(e -> {
            if (condition.getAsBoolean()) {
                Platform.runLater(action); // dialogs may not be shown from an animation
            } else if (System.currentTimeMillis() < end) {
                pause.playFromStart();
            }
        });
        pause.play();
    }

    /** Fires the visible button with the text in the window. */
    static void press(Window w, String text) {
        button(w, text).fire();
    }

    static void yes(Window w) {
        press(w, "Yes");
    }

    static void no(Window w) {
        press(w, "No");
    }

    /** The visible button with the text in the window. */
    static Button button(Window w, String text) {
        for (Node n : w.getScene().getRoot().lookupAll(".button")) {
            if (n instanceof Button b && text.equals(b.getText()) && b.isVisible()) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Fires the button (or radio button, check box) with the text in the window. */
    static void fire(Window w, String text) {
        find(w.getScene().getRoot(), ButtonBase.class, b -> text.equals(b.getText())).fire();
    }

    /** The window's first visible text field. */
    static TextField field(Window w) {
        return (TextField) w.getScene().getRoot().lookupAll(".text-field").stream()
                .filter(Node::isVisible).findFirst().orElseThrow();
    }

    /** Types the text into the dialog's text field and presses the button. */
    static void answer(Window w, String text, String button) {
        field(w).setText(text);
        press(w, button);
    }

    /** The control of the type with the text in the window, or null (looked up on the FX thread). */
    static <T extends Labeled> T find(Window window, Class<T> type, String text) throws Exception {
        return MainWindowSupport.fx(() -> find(window.getScene().getRoot(), type, node -> text.equals(node.getText())));
    }

    /** The first node of the type under parent that the test accepts (on the FX thread). */
    static <T extends Node> T find(Parent parent, Class<T> type, Predicate<T> test) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            if (type.isInstance(node) && test.test(type.cast(node))) {
                return type.cast(node);
            }
            T found = node instanceof Parent ? find((Parent) node, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first node of the type under parent. */
    static <T extends Node> T find(Parent parent, Class<T> type) {
        return find(parent, type, n -> true);
    }

    /** The texts of the labeled controls under a node, one a line. */
    static String texts(Parent parent) {
        StringBuilder sb = new StringBuilder();
        for (Node n : parent.getChildrenUnmodifiable()) {
            if (n instanceof Labeled l && l.getText() != null) {
                sb.append(l.getText()).append('\n');
            }
            if (n instanceof Parent c) {
                sb.append(texts(c));
            }
        }
        return sb.toString();
    }
}

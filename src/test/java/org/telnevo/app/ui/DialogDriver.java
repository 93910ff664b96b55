package org.telnevo.app.ui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Drives modal dialogs from inside their showAndWait loops: each step waits (polling every 50 ms,
 * at most 10 s) for a showing window of its class, then acts on it. Steps run in order. A step
 * that finds no window, or whose action throws, ends the run and closes the open modal windows.
 */
final class DialogDriver {

    private record Step(Class<? extends Window> type, java.util.function.Predicate<Window> test, Consumer<Window> action) { }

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
                    javafx.application.Platform.runLater(() -> {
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

    /** Fires the visible button with the text in the window. */
    static void press(Window w, String text) {
        for (Node n : w.getScene().getRoot().lookupAll(".button")) {
            if (n instanceof javafx.scene.control.Button b && text.equals(b.getText()) && b.isVisible()) {
                b.fire();
                return;
            }
        }
        throw new AssertionError("no button " + text);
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

package org.telnevo.app;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once for the tests and runs code on its thread. */
public final class FxTestSupport {

    private static boolean started;

    private FxTestSupport() {
    }

    public static synchronized void start() {
        if (!started) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Polls the condition (on the calling thread) every 20 ms until it holds; fails after seconds. */
    public static void await(String what, long seconds, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Polls the condition for at most 20 s. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        await(what, 20, condition);
    }

    /** Polls the condition, evaluated on the FX thread, for at most seconds. */
    public static void awaitFx(String what, long seconds, Callable<Boolean> condition) throws Exception {
        await(what, seconds, () -> onFx(condition));
    }
}

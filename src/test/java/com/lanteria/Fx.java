package com.lanteria;

import java.util.ConcurrentModificationException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once for the tests and runs code on its thread.
 */
public final class Fx {

    /**
     * Guarded by the class lock in start.
     */
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        // Platform.startup may run only once per JVM and throws IllegalStateException on a second
        // call.
        if (!started) {
            CompletableFuture<Void> ready = new CompletableFuture<>();
            Platform.startup(() -> ready.complete(null));
            // Keeps the toolkit running when the last window closes between tests.
            Platform.setImplicitExit(false);
            // Waits until the JavaFX thread has run its first runnable.
            ready.join();
            started = true;
        }
    }

    /**
     * Runs the call on the JavaFX thread and waits for its result; an exception it throws is
     * thrown here.
     */
    public static <T> T call(Callable<T> call) {
        // Must not be called from the JavaFX thread: the queued call would wait behind this one
        // until the 60-second timeout.
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (Exception ex) {
            // An ExecutionException carries the call's own exception. A timeout or interrupt has
            // no cause and is wrapped itself.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            // Checked exceptions reach the caller as IllegalStateException.
            throw new IllegalStateException(cause);
        }
    }

    /**
     * A look through the program's lists on the JavaFX thread; those lists also change on the
     * database's thread, so a look that meets a change is taken again.
     */
    public static <T> T read(Callable<T> look) {
        while (true) {
            try {
                // Any other exception ends the loop. A look that always meets a change never
                // returns.
                return call(look);
            } catch (ConcurrentModificationException ex) {
                Thread.yield();
            }
        }
    }

    public static void run(Runnable run) {
        call(() -> {
            run.run();
            return null;
        });
    }

    /**
     * Waits until the condition holds, checking it on the JavaFX thread; fails after the timeout.
     */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!read(condition::getAsBoolean)) {
            // The condition is checked at least once, even with a zero timeout, and then every 50
            // ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before failing, so the caller can still see it.
                Thread.currentThread().interrupt();
                throw new AssertionError(ex);
            }
        }
    }
}

package com.lanteria.material.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.application.Platform;

/**
 * Work that runs off the JavaFX thread (onAction) and hands its result to the JavaFX thread
 * (onSucceed). Runs of one task never overlap: each waits for the one before it.
 */
public abstract class BackgroundTask<T> {

    /**
     * Starts at 0, so unless set, a run starts as soon as the thread is free.
     */
    private int debounce;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> pending;

    public abstract T onAction();

    public abstract void onSucceed(T result);

    /**
     * Milliseconds play waits before running; a new play within that time replaces the waiting
     * run, so a burst of calls runs once, with the state of the last call.
     */
    public void setDebounce(int millis) {
        debounce = millis;
    }

    /**
     * Schedules a run. If onAction throws, the error is logged and onSucceed is not called.
     */
    public synchronized void play() {
        if (executor == null) {
            // Built on the first play. One thread means runs never overlap, and as a daemon it
            // does not keep the program alive at exit.
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "background-task");
                thread.setDaemon(true);
                return thread;
            });
        }
        if (pending != null) {
            // false leaves a run that has already started to finish; only a run still waiting is
            // dropped.
            pending.cancel(false);
        }
        pending = executor.schedule(this::run, debounce, TimeUnit.MILLISECONDS);
    }

    private void run() {
        T result;
        try {
            result = onAction();
        } catch (RuntimeException ex) {
            Logger.getLogger(BackgroundTask.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        // Runs finish one after another, so their results reach onSucceed in the same order.
        Platform.runLater(() -> onSucceed(result));
    }
}

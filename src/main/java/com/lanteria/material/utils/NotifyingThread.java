package com.lanteria.material.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A thread that tells its listeners when doRun has finished, whether it ended normally or threw.
 * The listeners are called on this thread.
 */
public abstract class NotifyingThread extends Thread {

    /**
     * Copy-on-write, so listeners can be added from other threads while run() walks the list.
     */
    private final List<ThreadCompleteListener> listeners = new CopyOnWriteArrayList<>();

    public abstract void doRun();

    /**
     * A listener added after run() has finished is never called.
     */
    public void addListener(ThreadCompleteListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void run() {
        try {
            doRun();
        } finally {
            for (ThreadCompleteListener listener : listeners) {
                listener.notifyOfThreadComplete(this);
            }
        }
    }
}

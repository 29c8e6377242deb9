/*
 * Shows a notification naming a background job, scheduling the display on the JavaFX application
 * thread so callers on any thread can use it.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialNotifier;

import javafx.application.Platform;
import javafx.collections.ObservableMap;

public class BackgroundJobs {
    private static ObservableMap<String, String> backMap;

    public static void addBackgroundJob(final String id, final String name) {
        // Deferred through runLater because JavaFX UI work has to run on the FX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                new MaterialNotifier(name, MaterialNotifier.LENGTH_UNDEFINED).unhide();
            }
        });
    }

    public static void removeBackgroundJob(String id) {
    }
}

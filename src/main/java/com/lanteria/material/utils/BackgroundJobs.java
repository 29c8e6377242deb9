package com.lanteria.material.utils;

import com.lanteria.material.components.MaterialNotifier;

import javafx.application.Platform;
import javafx.collections.ObservableMap;

/**
 * Only one notifier is ever shown. The job id is ignored, so removing any job hides whichever
 * notifier is current.
 */
public class BackgroundJobs {
    private static ObservableMap<String,String> backMap;
    
    private static MaterialNotifier nots = null;
    
    /**
     * Adds a new background job, shown as a notifier that replaces the
     * previous one.
     * 
     * @param id A identifier for the job.
     * @param name Name of the job shown on the notifier.
     */
    public static void addBackgroundJob(String id, String name){
        // The work runs on the FX thread, so nots is only read or written there and calls from any
        // thread stay in order.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (nots != null){
                    nots.hide();
                }
                nots = new MaterialNotifier(name, MaterialNotifier.LENGTH_UNDEFINED);
                nots.unhide();
            }
        });
    }
    
    /**
     * Hides the notifier of the current background job.
     * 
     * @param id ID of the background job to remove.
     */
    public static void removeBackgroundJob(String id){
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The hidden notifier is kept, and a later add hides it again before replacing it.
                if (nots != null){
                    nots.hide();
                }
            }
        });
    }
}

package com.lanteria;

import com.lanteria.cmcomercial.R;

/**
 * Connects the tests to the local stand-in of the program's Firebase project, once per run.
 */
public final class StandIn {

    private static boolean connected;

    private StandIn() {
    }

    /**
     * Starts JavaFX (R builds an Image) and the Firebase app, as the program does at start.
     */
    public static synchronized void connect() {
        // Guarded by the class lock, so the Firebase app is set up at most once per run.
        if (!connected) {
            Fx.start();
            R.firebase.initialize("customuid");
            connected = true;
        }
    }
}

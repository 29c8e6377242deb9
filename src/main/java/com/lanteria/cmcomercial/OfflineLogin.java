package com.lanteria.cmcomercial;

/**
 * Sign-in without the server. No offline accounts are defined, so every sign-in goes through the
 * server.
 */
public class OfflineLogin {

    /**
     * Whether the credentials belong to an offline account; never, as there are none.
     */
    public boolean isOffline(String user, String password) {
        // The arguments are ignored, so callers always go on to the server sign-in.
        return false;
    }
}

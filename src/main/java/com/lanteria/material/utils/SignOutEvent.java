package com.lanteria.material.utils;

import javafx.event.ActionEvent;

/**
 * Fired when the sign-in page reports the end of a sign-out; success tells whether it worked.
 */
public class SignOutEvent extends ActionEvent {

    private final boolean success;

    /**
     * Uses ActionEvent's no-argument constructor, so source and target are the null placeholders.
     * success is fixed at construction.
     */
    public SignOutEvent(boolean success){
        this.success = success;
    }

    public boolean isSuccess(){
        return success;
    }

}

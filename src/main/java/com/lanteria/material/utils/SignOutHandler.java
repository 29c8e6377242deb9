package com.lanteria.material.utils;

import javafx.event.EventHandler;

/**
 * Subclasses supply the reaction to the end of a sign-out.
 */
public abstract class SignOutHandler implements EventHandler<SignOutEvent> {

    /**
     * Redeclared abstract so every subclass must supply its own handle.
     */
    @Override
    public abstract void handle(SignOutEvent e);
}

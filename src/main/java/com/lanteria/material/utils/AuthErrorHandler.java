/*
 * Abstract base that subclasses complete to react to authentication error events.
 */
package com.lanteria.material.utils;

import javafx.event.EventHandler;

public abstract class AuthErrorHandler implements EventHandler<AuthErrorEvent>{
    @Override
    public abstract void handle(AuthErrorEvent e);
}

/*
 * Abstract handler base for success events, keeping the result type T.
 */
package com.lanteria.material.utils;

import javafx.event.EventHandler;

public abstract class AuthSuccessHandler<T> implements EventHandler<AuthSuccessEvent<T>> {
    
    @Override
    public abstract void handle(AuthSuccessEvent<T> e);    
}

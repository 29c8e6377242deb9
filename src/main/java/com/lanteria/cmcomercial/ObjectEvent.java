package com.lanteria.cmcomercial;

import javafx.event.ActionEvent;

/**
 * An action event that carries the object it is about, e.g. the article chosen in a dialog.
 */
public class ObjectEvent<T> extends ActionEvent {

    /**
     * Null until setObject is called, so listeners should check it first.
     */
    private T object;

    public void setObject(T object) {
        this.object = object;
    }

    public T getObject() {
        return object;
    }
}

/*
 * Keeps an on/off state in a lazily created property and ties the icon's opacity to it, 1 when on
 * and 0.4 when off, while each action event flips the state.
 */
package com.lanteria.material.components;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;

/**
 * Icon button that switches on and off with each click; the icon is dimmed while off.
 */
public class MaterialToggleIconButton extends MaterialIconButton {

    private BooleanProperty on;

    public MaterialToggleIconButton(boolean on) {
        super("");
        setOn(on);
        addEventHandler(ActionEvent.ACTION, event -> setOn(!isOn()));
    }

    public BooleanProperty onProperty() {
        if (on == null) {
            on = new SimpleBooleanProperty(this, "on");
            on.addListener((observable, oldValue, newValue) -> getGraphic().setOpacity(newValue ? 1 : 0.4));
            // The property starts false and fires no change for that value, so the off dimming is
            // set here; setOn(true) from the constructor then raises it to 1.
            getGraphic().setOpacity(0.4);
        }
        return on;
    }

    public void setOn(boolean val) {
        onProperty().set(val);
    }

    public boolean isOn() {
        return onProperty().get();
    }
}

package com.lanteria.cmcomercial;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;

/**
 * One entry of a ranked list shown by Top5View: what is ranked and its value, already written as
 * text (e.g. "12 piezas"). The view gives the entry its position.
 */
public abstract class Top5Row {

    private IntegerProperty position;

    public abstract String getDescription();

    public abstract String getValue();

    public IntegerProperty positionProperty() {
        // Created on first use; a row whose position was never set reads 0.
        if (position == null) {
            position = new SimpleIntegerProperty(this, "position");
        }
        return position;
    }

    public void setPosition(int val) {
        positionProperty().set(val);
    }

    public int getPosition() {
        return positionProperty().get();
    }
}

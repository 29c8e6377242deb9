package com.lanteria.material.components;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.velvezo.Focus;

/**
 * Text that shows an amount as money. The text follows the value, so binding valueProperty keeps
 * it current.
 */
public class MoneyDisplayText extends MaterialDisplayText {

    private DoubleProperty value;

    public MoneyDisplayText(double value) {
        super("");
        setValue(value);
        // setValue(0) leaves the property at its initial 0, so no listener would run. The text is
        // therefore written directly here.
        setText(Focus.moneda.format(value));
    }

    public DoubleProperty valueProperty() {
        if (value == null) {
            value = new SimpleDoubleProperty(this, "value");
            value.addListener((observable, oldValue, newValue) -> setText(Focus.moneda.format(newValue.doubleValue())));
        }
        return value;
    }

    public void setValue(double val) {
        valueProperty().set(val);
    }

    public double getValue() {
        return valueProperty().get();
    }
}

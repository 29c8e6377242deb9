/*
 * Holds one history point as three JavaFX properties: a timestamp, a quantity and the previous
 * quantity. Each property is created on first access through its property method, and the plain
 * getters and setters go through that method, so an untouched value reads as zero.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;

public class HistoryTimestamp {
    private LongProperty timestamp;
    /**
     * Lazy creation means bindings made through timestampProperty() and calls to setTimestamp
     * always reach the same instance.
     */
    public LongProperty timestampProperty() {
        if(timestamp == null) {
            timestamp = new SimpleLongProperty(this, "timestamp");
        }
        return timestamp;
    }

    public void setTimestamp(long val) {
        timestampProperty().set(val);
    }

    public long getTimestamp() {
        return timestampProperty().get();
    }
    private DoubleProperty cantidad;
    public DoubleProperty cantidadProperty() {
        if(cantidad == null) {
            cantidad = new SimpleDoubleProperty(this, "cantidad");
        }
        return cantidad;
    }

    public void setCantidad(double val) {
        cantidadProperty().set(val);
    }

    public double getCantidad() {
        return cantidadProperty().get();
    }
    private DoubleProperty anterior;
    public DoubleProperty anteriorProperty() {
        if(anterior == null) {
            anterior = new SimpleDoubleProperty(this, "anterior");
        }
        return anterior;
    }

    public void setAnterior(double val) {
        anteriorProperty().set(val);
    }

    public double getAnterior() {
        return anteriorProperty().get();
    }

}

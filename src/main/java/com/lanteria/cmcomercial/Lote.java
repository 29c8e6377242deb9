/*
 * JavaFX bean for a stock lot: a quantity, an expiry month held as AuxMonth and a key. Each
 * property is created the first time it is accessed, so getters called before any setter return
 * 0.0 or null.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Lote
{
    private DoubleProperty cantidad;

    public DoubleProperty cantidadProperty()
    {
        // Created on first use, with this object as bean and "cantidad" as name.
        if(cantidad == null) cantidad = new SimpleDoubleProperty(this, "cantidad");
        return cantidad;
    }
    public void setCantidad(double val) { cantidadProperty().set(val); }
    public double getCantidad() { return cantidadProperty().get(); }

    public Lote()
    {
    }

    /**
     * Builds the month by passing the given text to AuxMonth; the key must be set separately.
     */
    public Lote(String mesa)
    {
        setMes(new AuxMonth(mesa));
    }

    private ObjectProperty<AuxMonth> mes;

    public ObjectProperty<AuxMonth> mesProperty()
    {
        // Created on first use; getMes stays null until a month is set.
        if(mes == null) mes = new SimpleObjectProperty<>(this, "mes");
        return mes;
    }
    public void setMes(AuxMonth val) { mesProperty().set(val); }
    public AuxMonth getMes() { return mesProperty().get(); }

    private StringProperty key;

    public StringProperty keyProperty()
    {
        if(key == null) key = new SimpleStringProperty(this, "key");
        return key;
    }

    public void setKey(String val)
    {
        keyProperty().set(val);
    }

    public String getKey()
    {
        return keyProperty().get();
    }
}

/*
 * Holds one discount entry as lazily created JavaFX properties: a long piece count, a double
 * price, a long timestamp and the UserSpawn it belongs to. Each property is built on the first
 * call to its accessor, so unset numbers read as 0 and an unset user reads as null.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.users.UserSpawn;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;

public class DiscountData {
    
    private LongProperty piezas;
    public LongProperty piezasProperty(){
        if(piezas==null)
            piezas = new SimpleLongProperty(this, "piezas");
        return piezas;
    }
    public void setPiezas(long val){
        piezasProperty().set(val);
    }
    public long getPiezas(){
        return piezasProperty().get();
    }
    
    
    
    
    private DoubleProperty precio;
    public DoubleProperty precioProperty(){
        if(precio==null)
            precio = new SimpleDoubleProperty(this, "precio");
        return precio;
    }
    public void setPrecio(double val){
        precioProperty().set(val);
    }
    public double getPrecio(){
        return precioProperty().get();
    }
    
    
    
    
    /**
     * Stored as a plain long; this class does not fix its unit.
     */
    private LongProperty timestamp;
    public LongProperty timestampProperty(){
        if(timestamp==null)
            timestamp = new SimpleLongProperty(this, "timestamp");
        return timestamp;
    }
    public void setTimestamp(long val){
        timestampProperty().set(val);
    }
    public long getTimestamp(){
        return timestampProperty().get();
    }
    
    
    
    
    private ObjectProperty<UserSpawn> user;
    public ObjectProperty<UserSpawn> userProperty(){
        if(user==null)
            user = new SimpleObjectProperty(this, "user");
        return user;
    }
    public void setUser(UserSpawn val){
        userProperty().set(val);
    }
    public UserSpawn getUser(){
        return userProperty().get();
    }
    
}

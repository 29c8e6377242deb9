/*
 * Holds one commission record stored under the comisiones node. Its fields are an amount, details,
 * a type, linked incoming and outgoing ids and names, a settled flag and the list of abonos made
 * against it. Every value lives in a JavaFX property created lazily on first access, so getters
 * and setters always go through the property method and never see a null property. getTotalAbonado
 * sums the abonos. updateFromFirebase copies only the abonos from an incoming copy and leaves the
 * other fields as they are.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.velvezo.MathUtils;

public class Comision extends FirebaseObject<Comision>{
    
    private StringProperty detalles;
    private DoubleProperty cantidad;
    private StringProperty salidaId;
    private StringProperty entradaId;
    private StringProperty entradaName;
    private StringProperty salidaName;
    private StringProperty tipo;
    private ObjectProperty<ArrayList<Abono>> abonos;
    private BooleanProperty liquidada;
    
    /**
     * Every property below follows this pattern: it is created on first call with this bean and
     * the field's own name, then reused. Getters called before any set return the property default
     * (null for strings, 0 for numbers, false for booleans).
     */
    public StringProperty detallesProperty(){
        if(detalles == null){
            detalles = new SimpleStringProperty(this, "detalles");
        }
        return detalles;
    }
    public void setDetalles(String val){
        detallesProperty().set(val);
    }
    public String getDetalles(){
        return detallesProperty().get();
    }
    
    public DoubleProperty cantidadProperty(){
        if(cantidad == null){
            cantidad = new SimpleDoubleProperty(this, "cantidad");
        }
        return cantidad;
    }
    public void setCantidad(double val){
        cantidadProperty().set(val);
    }
    public double getCantidad(){
        return cantidadProperty().get();
    }
    
    public StringProperty salidaIdProperty(){
        if(salidaId == null){
            salidaId = new SimpleStringProperty(this, "salidaId");
        }
        return salidaId;
    }
    public void setSalidaId(String val){
        salidaIdProperty().set(val);
    }
    public String getSalidaId(){
        return salidaIdProperty().get();
    }
    
    public StringProperty entradaIdProperty(){
        if(entradaId == null){
            entradaId = new SimpleStringProperty(this, "entradaId");
        }
        return entradaId;
    }
    public void setEntradaId(String val){
        entradaIdProperty().set(val);
    }
    public String getEntradaId(){
        return entradaIdProperty().get();
    }
    
    public StringProperty entradaNameProperty(){
        if(entradaName == null){
            entradaName = new SimpleStringProperty(this, "entradaName");
        }
        return entradaName;
    }
    public void setEntradaName(String val){
        entradaNameProperty().set(val);
    }
    public String getEntradaName(){
        return entradaNameProperty().get();
    }
    
    public StringProperty salidaNameProperty(){
        if(salidaName == null){
            salidaName = new SimpleStringProperty(this, "salidaName");
        }
        return salidaName;
    }
    public void setSalidaName(String val){
        salidaNameProperty().set(val);
    }
    public String getSalidaName(){
        return salidaNameProperty().get();
    }
    
    /**
     * Adds getCantidadAbonada of each abono and passes the sum to MathUtils.round with 2; e.g.
     * abonos of 10.25 and 5.5 give 15.75, and an empty list gives 0.
     */
    public double getTotalAbonado(){
        double suma = 0;
        for(Abono a : getAbonos()){
            suma += a.getCantidadAbonada();
        }
        return MathUtils.round(suma, 2);
    }
    
    public StringProperty tipoProperty(){
        if(tipo == null){
            tipo = new SimpleStringProperty(this, "tipo");
        }
        return tipo;
    }
    public void setTipo(String val){
        tipoProperty().set(val);
    }
    public String getTipo(){
        return tipoProperty().get();
    }
    
    public ObjectProperty<ArrayList<Abono>> abonosProperty(){
        if(abonos == null){
            abonos = new SimpleObjectProperty<>(this, "abonos");
            // The list starts empty rather than null, so getTotalAbonado and addAbono work on a
            // new Comision.
            abonos.set(new ArrayList<Abono>());
        }
        return abonos;
    }
    public void setAbonos(ArrayList<Abono> val){
        abonosProperty().set(val);
    }
    public ArrayList<Abono> getAbonos(){
        return abonosProperty().get();
    }
    
    public void addAbono(Abono abono){
        // Adds to the held list in place without calling set, so listeners on abonosProperty are
        // not notified.
        getAbonos().add(abono);
    }
    
    /**
     * Returns true to the base class's timestamp hook; ComisionTabPane orders its comisiones query
     * by the timeStamp child.
     */
    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }
    
    public BooleanProperty liquidadaProperty(){
        if(liquidada == null){
            liquidada = new SimpleBooleanProperty(this, "liquidada");
        }
        return liquidada;
    }
    public void setLiquidada(boolean val){
        liquidadaProperty().set(val);
    }
    public boolean getLiquidada(){
        return liquidadaProperty().get();
    }
    
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        // Same node that ComisionesList and ComisionTabPane query.
        return Firebase.getReference("comisiones");
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {
        
    }

    @Override
    protected void updateFromFirebase(Comision u) {
        // Only the abonos list is replaced; any other field of the incoming copy is not applied
        // here.
        setAbonos(u.getAbonos());
    }
    
}

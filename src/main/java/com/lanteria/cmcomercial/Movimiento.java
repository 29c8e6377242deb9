/*
 * Defines the movement record stored under the "movimientos" node through the shared Firebase
 * helper, with each value held in a lazily created JavaFX property. Two string fields classify a
 * movement: tipo is compared with ENTRADA or SALIDA to choose the direction, and tipoOrigen, with
 * idOrigen, names what produced it. The amount is not stored; readers such as MovimientosTable
 * derive it from balanceAnterior and balanceNuevo. The two bank properties hold Banco objects
 * whose id is copied from their key when they are set.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 *
 * El signo de los montos está determinado por el
 * campo tipo (String).
 * 
 */
public class Movimiento extends FirebaseObject<Movimiento>{
    /**
     * tipoOrigen holds one of the origin constants below, and idOrigen holds the key or text of
     * the record it came from; MovimientosTable uses both to build the row's concept and detail.
     */
    private StringProperty tipoOrigen;
    private StringProperty observaciones;
    private StringProperty idOrigen;
    /**
     * MovimientosTable compares tipo with ENTRADA and SALIDA, and compares tipoOrigen with the
     * other constants it checks.
     */
    public static String VENTA = "venta";
    public static String TRANSFERENCIA = "transfer";
    public static String COMPRA = "compra";
    public static String CANCEL_COMPRA = "cancel_compra";
    public static String CANCEL_VENTA = "cancel_venta";
    public static String CANCEL_ABONO_VENTA = "cancel_abono_venta";
    public static String CANCEL_ABONO_COMPRA = "cancel_abono_compra";
    public static String CANCEL_ABONO_FACTURA = "cancel_abono_factura";
    public static String INYECCION = "inyeccion";
    public static String RETIRO = "retiro";
    public static String VENTA_MOSTRADOR = "Venta de mostrador";
    public static String PAGO_FACTURA = "factura";
    public static String PAGO_COMISION = "comision";
    public static String PAGO_GASTO = "gasto";
    public static String AJUSTE_MANUAL = "ajuste";
    public static String AJUSTE_CORTE = "ajuste_corte";
    public static String CANCEL_GASTO = "cancel_gasto";
    public static String ENTRADA = "entrada";
    public static String SALIDA = "salida";
    private StringProperty tipo;
    private ObjectProperty<Banco> bancoOrigen;
    private ObjectProperty<Banco> banco;
    /**
     * The amount of a movement is the difference between these two balances, so both must be set
     * for the table to show a correct figure.
     */
    private DoubleProperty balanceNuevo;
    private DoubleProperty balanceAnterior;
    
    public StringProperty tipoOrigenProperty(){
        // Each property is created on first access, so every getter and setter goes through it and
        // never touches a null field; unset strings read as null and unset doubles as 0.0.
        if(tipoOrigen == null){
            tipoOrigen = new SimpleStringProperty(this,"tipoOrigen");
        }
        return tipoOrigen;
    }
    
    public void setTipoOrigen(String val){
        tipoOrigenProperty().set(val);
    }
    
    public String getTipoOrigen(){
        return tipoOrigenProperty().get();
    }

    public StringProperty observacionesProperty(){
        if(observaciones == null){
            observaciones = new SimpleStringProperty(this,"observaciones");
        }
        return observaciones;
    }
    
    public void setObservaciones(String val){
        observacionesProperty().set(val);
    }
    
    public String getObservaciones(){
        return observacionesProperty().get();
    }
    
    public StringProperty idOrigenProperty(){
        if(idOrigen == null){
            idOrigen = new SimpleStringProperty(this,"idOrigen");
        }
        return idOrigen;
    }
    
    public void setIdOrigen(String val){
        idOrigenProperty().set(val);
    }
    
    public String getIdOrigen(){
        return idOrigenProperty().get();
    }

    public StringProperty tipoProperty(){
        if(tipo == null){
            tipo = new SimpleStringProperty(this,"tipo");
        }
        return tipo;
    }
    
    /**
     * Every movement answers true here, for the base class that asks this.
     */
    @Override
    public boolean shouldIncludeTimestamp() {
    	return true;
    }
    
    public void setTipo(String tipo){
        tipoProperty().set(tipo);
    }

    public String getTipo(){
        return tipoProperty().get();
    }
    
    public ObjectProperty<Banco> bancoOrigenProperty(){
        if(bancoOrigen == null){
            bancoOrigen = new SimpleObjectProperty(this,"bancoOrigen");
        }
        return bancoOrigen;
    }
    
    public void setBancoOrigen(Banco banco){
        // The key is copied into id with no null check, so the Banco passed in must not be null.
        banco.setId(banco.getKey());
        bancoOrigenProperty().set(banco);
    }
    
    public Banco getBancoOrigen(){
        return bancoOrigenProperty().get();
    }

    public ObjectProperty<Banco> bancoProperty(){
        if(banco == null){
            banco = new SimpleObjectProperty(this,"banco");
        }
        return banco;
    }
    
    public void setBanco(Banco banco){
        // Unlike setBancoOrigen, the id is overwritten only when a key exists, so a Banco without
        // a key keeps its current id.
        if(banco.getKey() != null){
            banco.setId(banco.getKey());
        }
        bancoProperty().set(banco);
    }
    
    public Banco getBanco(){
        return bancoProperty().get();
    }
    
    public DoubleProperty balanceNuevoProperty(){
        if(balanceNuevo == null){
            balanceNuevo = new SimpleDoubleProperty(this,"balanceNuevo");
        }
        return balanceNuevo;
    }
    
    public double getBalanceNuevo(){
        return balanceNuevoProperty().get();
    }
    
    public void setBalanceNuevo(double balance){
        balanceNuevoProperty().set(balance);
    }
    
    public DoubleProperty balanceAnteriorProperty(){
        if(balanceAnterior == null){
            balanceAnterior = new SimpleDoubleProperty(this,"balanceAnterior");
        }
        return balanceAnterior;
    }
    
    public double getBalanceAnterior(){
        return balanceAnteriorProperty().get();
    }
    
    public void setBalanceAnterior(double numero){
        balanceAnteriorProperty().set(numero);
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        // Every movement instance resolves to the same "movimientos" reference.
        return Firebase.getReference("movimientos");
    }

    @Override
    protected void updateFromFirebase(Movimiento u) {
        
    }
    
    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {
        
    }
}

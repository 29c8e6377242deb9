/*
 * Models a capital account stored under the Firebase "bancos" node, with its fields exposed as
 * lazily created JavaFX properties so tables and labels can observe them. updateCapital changes an
 * account's capital through a Firebase transaction on its capital child. Only once that
 * transaction commits does it save the supplied Movimiento, with the before and after balances
 * filled in. Incoming snapshots refresh only capital and locked through updateFromFirebase.
 * Capital passes through MathUtils.round with 2 places both when it is written and when it is
 * read.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.velvezo.MathUtils;

public class Banco extends FirebaseObject<Banco> {

    private BooleanProperty locked;
    private StringProperty id;
    private StringProperty tipoPagos;
    private StringProperty nombre;
    private DoubleProperty capital;

    /**
     * Adds or subtracts the absolute amount depending on the movement type: ENTRADA adds and any
     * other type subtracts, so the sign of cantidadc is ignored. The account is looked up again by
     * name in FirebaseGlobal, so the key and the starting balance come from that instance rather
     * than from the argument.
     */
    @Exclude
    public static void updateCapital(Banco banco, Movimiento movimiento, double cantidadc){
        final double cantidad=Math.abs(cantidadc);
        Banco cuenta=FirebaseGlobal.findBancoByName(banco.getNombre());
        // Provisional previous balance taken from the cached capital; the transaction below
        // overwrites it with the value it actually reads.
        movimiento.setBalanceAnterior(cuenta.getCapital());
        DatabaseReference capitalRef = Firebase.getReference("bancos/"+cuenta.getKey()+"/capital");
        // Firebase may call doTransaction more than once, for example with a stale or null local
        // value. Each run therefore recomputes both balances from currentValue, and only the last
        // run's values remain on movimiento.
        capitalRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                Double currentValue = mutableData.getValue(Double.class);
                // A missing capital node is treated as zero, so a SALIDA of 30 stores -30.
                if (currentValue == null) {
                    movimiento.setBalanceAnterior(0);
                    if(movimiento.getTipo().equals(Movimiento.ENTRADA)){
                        movimiento.setBalanceNuevo(cantidad);
                        mutableData.setValue(cantidad);
                        return Transaction.success(mutableData);
                    }else{
                        movimiento.setBalanceNuevo(-cantidad);
                        mutableData.setValue(-cantidad);
                        return Transaction.success(mutableData);
                    }

                } else {
                    movimiento.setBalanceAnterior(currentValue);
                    // Example: a current value of 100 and cantidad 30 give 130 for ENTRADA and 70
                    // otherwise.
                    if(movimiento.getTipo().equals(Movimiento.ENTRADA)){
                        movimiento.setBalanceNuevo(currentValue+cantidad);
                        mutableData.setValue(currentValue + cantidad);
                        return Transaction.success(mutableData);
                    }else{
                        movimiento.setBalanceNuevo(currentValue-cantidad);
                        mutableData.setValue(currentValue - cantidad);
                        return Transaction.success(mutableData);
                    }
                }
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // The toast is posted with Platform.runLater because JavaFX nodes must be created
                // and shown on the JavaFX application thread.
                if (committed == false || databaseError != null) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("Hubo un error al retirar. Reinténtalo más tarde.").unhide();
                        }
                    });

                }
                // The movement is written only after the capital change commits, so a transaction
                // that does not commit leaves no movement record.
                if (committed) {
                    movimiento.setBanco(cuenta);
                    movimiento.insertToFirebase();
                }
            }
        });
    }

    /**
     * Created on first access, with false as the default.
     */
    public BooleanProperty lockedProperty() {
        if (locked == null) {
            locked = new SimpleBooleanProperty(this, "locked");
            locked.set(false);
        }

        return locked;
    }

    public void setLocked(boolean val) {
        lockedProperty().set(val);
    }

    public boolean getLocked() {
        return lockedProperty().get();
    }

    public StringProperty idProperty() {
        if (id == null) {
            id = new SimpleStringProperty(this, "id");
        }

        return id;
    }

    public void setId(String val) {
        idProperty().set(val);
    }

    public String getId() {
        return idProperty().get();
    }

    public StringProperty tipoPagosProperty() {
        if (tipoPagos == null) {
            tipoPagos = new SimpleStringProperty(this, "tipoPagos");
        }

        return tipoPagos;
    }

    public void setTipoPagos(String val) {
        tipoPagosProperty().set(val);
    }

    public String getTipoPagos() {
        return tipoPagosProperty().get();
    }

    public StringProperty nombreProperty() {
        if (nombre == null) {
            nombre = new SimpleStringProperty(this, "nombre");
        }

        return nombre;
    }

    public void setNombre(String val) {
        nombreProperty().set(val);
    }

    public String getNombre() {
        return nombreProperty().get();
    }

    public DoubleProperty capitalProperty() {
        if (capital == null) {
            capital = new SimpleDoubleProperty(this, "capital");
        }

        return capital;
    }

    /**
     * The stored value goes through MathUtils.round(val, 2), and getCapital applies the same
     * rounding when reading.
     */
    public void setCapital(double val) {
        capitalProperty().set(MathUtils.round(val, 2));
    }

    public double getCapital() {
        return MathUtils.round(capitalProperty().get(), 2);
    }


    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("bancos");
    }

    /**
     * Only capital and locked are copied from the incoming copy; nombre, tipoPagos and id keep
     * their local values.
     */
    @Override
    protected void updateFromFirebase(Banco u) {
        setCapital(u.getCapital());
        setLocked(u.getLocked());
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {

    }

}

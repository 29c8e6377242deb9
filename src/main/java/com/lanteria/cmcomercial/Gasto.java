/*
 * Represents an expense paid from a bank account, stored under the "gastos" reference with a
 * timestamp and holding the bank, concept, service type, amount and a cancellation flag with its
 * CancelData. cancelGasto is the operation with side effects: it marks the expense cancelled,
 * pushes those two fields to Firebase and records an incoming movement on the bank for the rounded
 * amount. Remote refreshes through updateFromFirebase touch only the cancellation fields, which
 * GastosList observes to redraw a card.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.velvezo.MathUtils;

public class Gasto extends FirebaseObject<Gasto>
{
    /**
     * Must be set before an expense reaches GastosList, whose fillGraphic calls getNombre on it,
     * and before cancelGasto, which passes it to Banco.updateCapital.
     */
    private ObjectProperty<Banco>   banco;

    public ObjectProperty<Banco> bancoProperty ()
    {
        if (banco == null)
            banco = new SimpleObjectProperty<>(this, "banco" );
        return banco;
    }

    public void setBanco (Banco val)
    { bancoProperty().set(val); }

    public Banco getBanco ()
    { return bancoProperty().get(); }

    private StringProperty   concepto;

    public StringProperty conceptoProperty ()
    {
        if (concepto == null)
            concepto = new SimpleStringProperty(this, "concepto" );
        return concepto;
    }

    public void setConcepto (String val)
    { conceptoProperty().set(val); }

    public String getConcepto ()
    { return conceptoProperty().get(); }

    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("gastos");
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference reference)
    { }

    /**
     * Pulls only cancelado and cancelData from u, so a cancellation made elsewhere reaches this
     * instance while the amount, bank and texts stay as first loaded.
     */
    @Override
    protected void updateFromFirebase(Gasto u) {
        setCancelado(u.getCancelado());
        setCancelData(u.getCancelData());
    }

    private DoubleProperty   pago;

    public DoubleProperty pagoProperty ()
    {
        if (pago == null)
            pago = new SimpleDoubleProperty(this, "pago" );
        return pago;
    }

    public void setPago (double val)
    { pagoProperty().set(val); }

    /**
     * Rounds to two decimals on every read while the property keeps the raw value; a stored 19.999
     * reads back as 20.0, but pagoProperty().get() still gives 19.999.
     */
    public double getPago ()
    { return MathUtils.round(pagoProperty().get(),2); }

    private StringProperty   tipoServicio;

    public StringProperty tipoServicioProperty ()
    {
        if (tipoServicio == null)
            tipoServicio = new SimpleStringProperty(this, "tipoServicio" );
        return tipoServicio;
    }

    public void setTipoServicio (String val)
    { tipoServicioProperty().set(val); }

    public String getTipoServicio ()
    { return tipoServicioProperty().get(); }

    @Exclude
    public static void cancelGasto (Gasto gasto)
    {
        gasto.setCancelado(true);
        gasto.setCancelData(new CancelData());

        // Both changed properties are queued with putUpdate before updateToFirebase so the write
        // carries the flag and its CancelData together.
        gasto.putUpdate((Property) gasto.canceladoProperty());
        gasto.putUpdate(gasto.cancelDataProperty());

        gasto.updateToFirebase();

        // Return the spent amount to the bank as an incoming movement
        Movimiento movimiento = new Movimiento();
        movimiento.setTipo(Movimiento.ENTRADA);
        movimiento.setTipoOrigen(Movimiento.CANCEL_GASTO);
        // Ties the movement back to this expense through its database key.
        movimiento.setIdOrigen(gasto.getKey());
        movimiento.setObservaciones("Cancelación - "+gasto.getConcepto());

        // Passes the rounded amount from getPago, so the bank is credited the same value the list
        // displays.
        Banco.updateCapital(gasto.getBanco(), movimiento, gasto.getPago());
    }

    /**
     * cancelGasto sets this to true; GastosList skips cancelled expenses when loading and shows
     * its Cancelado label for ones cancelled while on screen.
     */
    private BooleanProperty   cancelado;

    public BooleanProperty canceladoProperty ()
    {
        if (cancelado == null)
            cancelado = new SimpleBooleanProperty(this, "cancelado" );
        return cancelado;
    }

    public void setCancelado (boolean val)
    { canceladoProperty().set(val); }

    public boolean getCancelado ()
    { return canceladoProperty().get(); }

    private ObjectProperty<CancelData>   cancelData;

    public ObjectProperty<CancelData> cancelDataProperty ()
    {
        if (cancelData == null)
            cancelData = new SimpleObjectProperty<>(this, "cancelData" );
        return cancelData;
    }

    public void setCancelData (CancelData val)
    { cancelDataProperty().set(val); }

    public CancelData getCancelData ()
    { return cancelDataProperty().get(); }
}

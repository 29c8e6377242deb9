package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * A payment made on a sale, a purchase, an invoiced expense or a commission. It is stored inside
 * that record's "abonos" list, with the account the money went to or came from and the user who
 * registered it. A cancelled payment stays in the list: its amount moves from cantidadAbonada to
 * cantidadCancelada, so it no longer counts in the record's total paid.
 */
public class Abono extends FirebaseObject<Abono> {

    /**
     * What the payment was made on; tells the cancel methods which way the money goes back.
     */
    public static final String VENTA = "venta";
    public static final String COMPRA = "compra";
    public static final String GASTO_FACTURADO = "gasto_facturado";

    private DoubleProperty cantidadAbonada;
    private DoubleProperty cantidadCancelada;
    private BooleanProperty cancelado;
    private ObjectProperty<CancelData> cancelData;
    private ObjectProperty<Banco> banco;
    private ObjectProperty<UserSpawn> user;

    /**
     * Cancels a payment of the sale: the money leaves the payment's account again and the sale
     * owes it once more. A sale that its payments had settled ("liquidado") is open again.
     */
    @Exclude
    public static void cancelAbonoVenta(Abono abono, String tipo, Venta venta) {
        // cancel() must run first: it returns the amount before zeroing it, and that amount is
        // what returnMoney moves.
        double cantidad = cancel(abono);
        if ("liquidado".equals(venta.getOrderStatus())) {
            // Reopen before lastStatus, so the cancelled "pagada" change is skipped and the status
            // falls back to the one before it.
            reopen(venta.getStatusChanges());
            venta.setStatus(lastStatus(venta.getStatusChanges()));
            // Only a "liquidado" order goes back to "finished"; any other order status is left as
            // it is.
            venta.setOrderStatus("finished");
            venta.putUpdate(venta.statusProperty());
            venta.putUpdate(venta.statusChangesProperty());
            venta.putUpdate(venta.orderStatusProperty());
        }
        // Always queued, because the payment inside the list has changed even when the status did
        // not.
        venta.putUpdate(venta.abonosProperty());
        venta.updateToFirebase();
        returnMoney(abono, tipo, venta.getKey(), cantidad);
    }

    /**
     * Cancels a payment to the provider: the money comes back into the payment's account and the
     * purchase owes it once more. A purchase that its payments had settled is open again.
     */
    @Exclude
    public static void cancelAbonoCompra(Abono abono, String tipo, Compra compra) {
        double cantidad = cancel(abono);
        if ("liquidado".equals(compra.getOrderStatus())) {
            reopen(compra.getStatusChanges());
            compra.setStatus(lastStatus(compra.getStatusChanges()));
            compra.setOrderStatus("finished");
            compra.putUpdate(compra.statusProperty());
            compra.putUpdate(compra.statusChangesProperty());
            compra.putUpdate(compra.orderStatusProperty());
        }
        compra.putUpdate(compra.abonosProperty());
        compra.updateToFirebase();
        returnMoney(abono, tipo, compra.getKey(), cantidad);
    }

    /**
     * Cancels a payment of an invoice: the money comes back into the payment's account. The
     * changes are only queued on the invoice; the caller writes it with updateToFirebase().
     */
    @Exclude
    public static void cancelAbonoFactura(Abono abono, String tipo, Factura factura) {
        double cantidad = cancel(abono);
        // A paid invoice goes back to the open ones, unless the whole invoice is being cancelled.
        if (factura.getLiquidada() && !factura.getCancelado()) {
            factura.setLiquidada(false);
            factura.putUpdate(factura.liquidadaProperty());
        }
        factura.putUpdate(factura.abonosProperty());
        returnMoney(abono, tipo, factura.getKey(), cantidad);
    }

    /**
     * Marks the payment cancelled by the current user and returns the amount it had.
     */
    private static double cancel(Abono abono) {
        double cantidad = abono.getCantidadAbonada();
        abono.setCancelado(true);
        abono.setCancelData(new CancelData());
        abono.setCantidadCancelada(cantidad);
        abono.setCantidadAbonada(0);
        return cantidad;
    }

    /**
     * Cancels the "pagada" change, so the record reads as unpaid again.
     */
    private static void reopen(ArrayList<StatusChange> changes) {
        for (StatusChange change : changes) {
            // The match ignores case, and every "pagada" change that is not yet cancelled is
            // cancelled, not only the latest one.
            if (!change.getCancelado() && "pagada".equalsIgnoreCase(change.getStatus())) {
                change.setCancelado(true);
                change.setCancelData(new CancelData());
            }
        }
    }

    /**
     * The status of the latest change that is not cancelled.
     */
    private static String lastStatus(ArrayList<StatusChange> changes) {
        // Stays null when the list is empty or every change is cancelled, and the record's status
        // is then set to null.
        String status = null;
        for (StatusChange change : changes) {
            if (!change.getCancelado()) {
                status = change.getStatus();
            }
        }
        return status;
    }

    /**
     * Records the money going back as a movement of the payment's account and updates its
     * capital: out of the account for a sale, into it for a purchase or an invoice.
     */
    private static void returnMoney(Abono abono, String tipo, String idOrigen, double cantidad) {
        Movimiento movimiento = new Movimiento();
        if (VENTA.equals(tipo)) {
            movimiento.setTipo(Movimiento.SALIDA);
            movimiento.setTipoOrigen(Movimiento.CANCEL_ABONO_VENTA);
        } else if (COMPRA.equals(tipo)) {
            movimiento.setTipo(Movimiento.ENTRADA);
            movimiento.setTipoOrigen(Movimiento.CANCEL_ABONO_COMPRA);
        } else {
            movimiento.setTipo(Movimiento.ENTRADA);
            movimiento.setTipoOrigen(Movimiento.CANCEL_ABONO_FACTURA);
        }
        movimiento.setIdOrigen(idOrigen);
        movimiento.setObservaciones("Cancelación de abono");
        // The same amount goes in for every tipo; only the movement's type differs.
        Banco.updateCapital(abono.getBanco(), movimiento, cantidad);
    }

    public DoubleProperty cantidadAbonadaProperty() {
        if (cantidadAbonada == null) {
            cantidadAbonada = new SimpleDoubleProperty(this, "cantidadAbonada");
        }
        return cantidadAbonada;
    }

    public void setCantidadAbonada(double val) {
        cantidadAbonadaProperty().set(val);
    }

    public double getCantidadAbonada() {
        return cantidadAbonadaProperty().get();
    }

    public DoubleProperty cantidadCanceladaProperty() {
        if (cantidadCancelada == null) {
            cantidadCancelada = new SimpleDoubleProperty(this, "cantidadCancelada");
        }
        return cantidadCancelada;
    }

    public void setCantidadCancelada(double val) {
        cantidadCanceladaProperty().set(val);
    }

    public double getCantidadCancelada() {
        return cantidadCanceladaProperty().get();
    }

    public BooleanProperty canceladoProperty() {
        if (cancelado == null) {
            cancelado = new SimpleBooleanProperty(this, "cancelado");
        }
        return cancelado;
    }

    public void setCancelado(boolean val) {
        canceladoProperty().set(val);
    }

    public boolean getCancelado() {
        return canceladoProperty().get();
    }

    public ObjectProperty<CancelData> cancelDataProperty() {
        if (cancelData == null) {
            cancelData = new SimpleObjectProperty<>(this, "cancelData");
        }
        return cancelData;
    }

    public void setCancelData(CancelData val) {
        cancelDataProperty().set(val);
    }

    public CancelData getCancelData() {
        return cancelDataProperty().get();
    }

    public ObjectProperty<Banco> bancoProperty() {
        if (banco == null) {
            banco = new SimpleObjectProperty<>(this, "banco");
        }
        return banco;
    }

    public void setBanco(Banco val) {
        bancoProperty().set(val);
    }

    public Banco getBanco() {
        return bancoProperty().get();
    }

    public ObjectProperty<UserSpawn> userProperty() {
        if (user == null) {
            user = new SimpleObjectProperty<>(this, "user");
        }
        return user;
    }

    public void setUser(UserSpawn val) {
        userProperty().set(val);
    }

    /**
     * Like the sales and purchases, a payment registered without a user is attributed to the
     * current one, who is storing it.
     */
    public UserSpawn getUser() {
        // The fallback is not stored in the property, so an unset payment reads as whoever is
        // signed in at that moment.
        if (userProperty().get() != null) {
            return userProperty().get();
        }
        return FirebaseGlobal.getCurrentUser().getSpawn();
    }

    /**
     * The server's time of the first write is the payment's date.
     */
    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }

    /**
     * Stored inside another record, never in a node of its own.
     */
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return null;
    }

    @Override
    protected void updateFromFirebase(Abono u) {
        // Only the amounts and the cancel state are refreshed; banco and user keep the values this
        // object already holds.
        setCantidadAbonada(u.getCantidadAbonada());
        setCantidadCancelada(u.getCantidadCancelada());
        setCancelado(u.getCancelado());
        setCancelData(u.getCancelData());
    }

    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {
    }
}

/*
 * Represents an invoice stored under the facturas node, built from JavaFX properties created on
 * first access that Firebase reads and writes through the getters and setters. The abonos and
 * facturaSources lists start empty, so callers can add to them without null checks, and
 * updateFromFirebase copies only those two lists from incoming data. Cancelling goes through a
 * confirmation dialog. On confirmation, actualCancel marks the invoice, passes the two cancel
 * properties to putUpdate, cancels each abono that is still active, and then calls
 * updateToFirebase before the caller's handler runs.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.material.components.MaterialConfirmDialog;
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
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

import org.velvezo.MathUtils;

public class Factura extends FirebaseObject<Factura> {

    private BooleanProperty cancelado;
    private ObjectProperty<CancelData> cancelData;

    private ObjectProperty<ArrayList<Abono>> abonos;

    private BooleanProperty liquidada;

    private ObjectProperty<ArrayList<FacturaSource>> facturaSources;

    private StringProperty concepto;
    private StringProperty folio;
    private ObjectProperty<Servidor> servidor;
    private DoubleProperty pago;
    private StringProperty tipoServicio;

    public Factura() {

    }

    public BooleanProperty canceladoProperty() {
        if ( cancelado == null ) {
            cancelado = new SimpleBooleanProperty( this , "cancelado" );
        }
        return cancelado;
    }

    public void setCancelado( boolean val ) {
        canceladoProperty().set( val );
    }

    public boolean getCancelado() {
        return canceladoProperty().get();
    }

    public ObjectProperty<CancelData> cancelDataProperty() {
        if ( cancelData == null ) {
            cancelData = new SimpleObjectProperty<>( this , "cancelData" );
        }
        return cancelData;
    }

    public void setCancelData( CancelData val ) {
        cancelDataProperty().set( val );
    }

    public CancelData getCancelData() {
        return cancelDataProperty().get();
    }

    /**
     * The flags are set before they are passed to putUpdate, and updateToFirebase runs only after
     * the abono loop, so that single call comes after every abono cancellation.
     */
    @Exclude
    private static void actualCancel( Factura factura ) {
        factura.setCancelado( true );
        factura.setCancelData( new CancelData() );

        factura.putUpdate( factura.canceladoProperty() );
        factura.putUpdate( factura.cancelDataProperty() );

        // Abonos that are already cancelled are skipped, so each one goes through
        // Abono.cancelAbonoFactura at most once per call, with GASTO_FACTURADO and this factura.
        for( Abono abono : factura.getAbonos() ) {
            if ( !abono.getCancelado() ) {
                Abono.cancelAbonoFactura( abono , Abono.GASTO_FACTURADO, factura );
            }
        }

        factura.updateToFirebase();
    }

    /**
     * Only onPositiveButton changes anything; the other dialog hooks are empty. The dialog text
     * includes getConcepto(), and action must be non-null because it is called without a check.
     */
    @Exclude
    public static void cancelFactura( final Factura factura , final EventHandler<ActionEvent> action ) {
        MaterialConfirmDialog cancelDialog = new MaterialConfirmDialog("Cancelar Factura", "Se cancelará la factura seleccionada de " + factura.getConcepto() +
                ", y sus abonos. Esta acción no se podrá revertir.","Confirmar","Cerrar") {
            @Override
            public void onPositiveButton() {
                actualCancel( factura );

                // The handler receives a null event, so handlers must not read it.
                action.handle(null);

                dismiss();
            }

            @Override
            public void onDialogShown() {

            }

            @Override
            public void onDialogHidden() {

            }

            @Override
            public void onDialogKeyReleased(KeyEvent event) {

            }

            @Override
            public void onDialogKeyPressed(KeyEvent event) {

            }
        };

        cancelDialog.unhide();
    }

    /**
     * Seeds an empty list on first access, so getAbonos is non-null unless setAbonos later stores
     * null.
     */
    public ObjectProperty<ArrayList<Abono>> abonosProperty() {
        if ( abonos == null ) {
            abonos = new SimpleObjectProperty<>( this , "abonos" );
            abonos.set( new ArrayList<Abono>() );
        }

        return abonos;
    }

    public BooleanProperty liquidadaProperty() {
        if ( liquidada == null ) {
            liquidada = new SimpleBooleanProperty( this , "liquidada" );
        }

        return liquidada;
    }

    public void setLiquidada( boolean val ) {
        liquidadaProperty().set( val );
    }

    public boolean getLiquidada() {
        return liquidadaProperty().get();
    }

    /**
     * Adds up the amount of every abono, including cancelled ones, and rounds the sum to 2 places
     * with MathUtils.round. An empty list gives 0.
     */
    public double getTotalAbonado() {
        double suma = 0;

        for ( Abono abono : getAbonos() ) {
            suma += abono.getCantidadAbonada();
        }

        return MathUtils.round(suma , 2);
    }

    /**
     * Seeds an empty list on first access, like abonosProperty, so addFacturaSource works on a
     * fresh object.
     */
    public ObjectProperty<ArrayList<FacturaSource>> facturaSourcesProperty() {
        if ( facturaSources == null ) {
            facturaSources = new SimpleObjectProperty<>( this , "facturaSources" );
            facturaSources.set( new ArrayList<FacturaSource>() );
        }

        return facturaSources;
    }

    public StringProperty conceptoProperty() {
        if ( concepto == null ) {
            concepto = new SimpleStringProperty( this , "concepto" );
        }

        return concepto;
    }

    public void setConcepto( String val ) {
        conceptoProperty().set( val );
    }

    public String getConcepto() {
        return conceptoProperty().get();
    }

    public void addFacturaSource( FacturaSource f ) {
        getFacturaSources().add( f );
    }

    /**
     * Adds the source locally and then calls updateToFirebase with only the facturaSources
     * property. addFacturaSource changes the local list alone.
     */
    public void pushFacturaSource( FacturaSource f ) {
        addFacturaSource( f );
        updateToFirebase( facturaSourcesProperty() );
    }

    public void setFacturaSources( ArrayList<FacturaSource> val ) {
        facturaSourcesProperty().set( val );
    }

    public ArrayList<FacturaSource> getFacturaSources() {
        return facturaSourcesProperty().get();
    }

    public void setAbonos( ArrayList<Abono> val ) {
        abonosProperty().set( val );
    }

    public ArrayList<Abono> getAbonos() {
        return abonosProperty().get();
    }

    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("facturas");
    }

    /**
     * Copies only abonos and facturaSources; cancelado, folio, pago and the other fields keep
     * their local values. The incoming list objects are stored as they are, so both Factura
     * instances then share them.
     */
    @Override
    protected void updateFromFirebase(Factura other) {
        setAbonos( other.getAbonos() );
        setFacturaSources( other.getFacturaSources() );
    }

    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {

    }

    public StringProperty folioProperty() {
        if ( folio == null ) {
            folio = new SimpleStringProperty( this , "folio" );
        }

        return folio;
    }

    public void setFolio( String val ) {
        folioProperty().set( val );
    }

    public String getFolio() {
        return folioProperty().get();
    }

    public ObjectProperty<Servidor> servidorProperty() {
        if ( servidor == null ) {
            servidor = new SimpleObjectProperty<>( this , "servidor" );
        }

        return servidor;
    }

    public void setServidor( Servidor val ) {
        servidorProperty().set( val );
    }

    public Servidor getServidor() {
        return servidorProperty().get();
    }

    public DoubleProperty pagoProperty() {
        if ( pago == null ) {
            pago = new SimpleDoubleProperty( this , "pago" );
        }
        return pago;
    }

    public void setPago( double val ) {
        pagoProperty().set( val );
    }

    /**
     * Rounds on read only. The property keeps the unrounded value, so code bound to pagoProperty
     * sees the raw number.
     */
    public double getPago() {
        return MathUtils.round( pagoProperty().get() , 2 );
    }

    /**
     * Changes only the local list and makes no Firebase call, unlike pushFacturaSource.
     */
    public void addAbono( Abono abono ) {
        getAbonos().add( abono );
    }

    public StringProperty tipoServicioProperty() {
        if ( tipoServicio == null ) {
            tipoServicio = new SimpleStringProperty( this , "tipoServicio" );
        }

        return tipoServicio;
    }

    public void setTipoServicio( String val ) {
        tipoServicioProperty().set( val );
    }

    public String getTipoServicio() {
        return tipoServicioProperty().get();
    }

}

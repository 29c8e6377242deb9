/*
 * Collects a payment amount and a source bank account, then records that payment against one
 * commission, expense invoice, sale or purchase. Each constructor sets exactly one of the four
 * target fields and leaves the others null, and onPositiveButton picks its branch from whichever
 * is set. The bank list is filled by a Firebase query on "bancos". A valid payment adds an Abono
 * to the target, writes the changed properties, and passes a Movimiento with the amount to
 * Banco.updateCapital before closing the dialog. An invalid payment shows a toast or a field error
 * and keeps the dialog open.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class AbonoDialog extends MaterialConfirmDialog {

    /**
     * Amount entered by the user; its value is read again at each check and write in
     * onPositiveButton.
     */
    private MoneyTextField abonoField;
    /**
     * Target records: the constructor that was called sets one of these four fields, and
     * onPositiveButton tests them in the order factura, comision, compra, venta.
     */
    private Compra compra;
    private MaterialSelector<Banco> selector;
    private Venta venta;
    private Factura factura;
    private Comision comision;

    /**
     * Builds the bank selector only once, because each constructor calls this method several
     * times. Each call after the first returns the same selector and does not start another query.
     * The selector shows each bank by its name, and banks are added to it whenever the query
     * reports inserted items. A bank can only be chosen after the query has delivered some items.
     */
    private MaterialSelector<Banco> getSelector(){
        if(selector == null){
            selector = new MaterialSelector<Banco>() {
                @Override
                public String getDataString(Banco valor) {
                    return valor.getNombre();
                }
            };
            FirebaseQuery<Banco> query = new FirebaseQuery<Banco>(Banco.class) {
                @Override
                public void onItemsInserted(ArrayList<Banco> list) {
                    selector.addItems(list);
                }

                @Override
                public DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("bancos");
                }

                @Override
                public Query getQueryFilters() {
                    return null;
                }
            };
            // Starts loading the bank list into the selector built above.
            query.query();
        }
        return selector;
    }
    
    /**
     * Dialog for paying a commission, limited by the commission's cantidad. The layout is the same
     * in all four constructors: the bank selector with its label above the amount field.
     */
    public AbonoDialog(Comision comision) {
        super("Abonar a comisión", "Ingresa la cantidad que se "
                + "abonará a la comisión:", "Abonar", "Cancelar");
        this.comision = comision;
        
        abonoField = new MoneyTextField("Cantidad a abonar");
        abonoField.setFocusFormat(Focus.moneda);
        abonoField.setErrorText("Campo obligatorio");
        // Pressing Enter in the amount field runs the same validation as the Abonar button.
        abonoField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });
        
        MaterialLabel label = new MaterialLabel("Cuenta de abono");
        getSelector().setLabel(label);
        VBox selectorBox = new VBox(label, getSelector());
        selectorBox.setPadding(new Insets(6));
        abonoField.setPadding(new Insets(6));
        
        getSelector().setPrefWidth(500);
        
        setCustomContent(new VBox(selectorBox, abonoField));
        // The field starts at zero, so pressing Abonar without typing an amount reaches the zero
        // branch and shows "Campo obligatorio".
        abonoField.setText(Focus.moneda.format(0));
    }
    
    /**
     * Dialog for paying an expense invoice, limited by the invoice's pago.
     */
    public AbonoDialog(Factura factura) {
        super("Abonar a gasto", "Ingresa la cantidad que se "
                + "abonará al gasto:", "Abonar", "Cancelar");
        this.factura = factura;
        
        abonoField = new MoneyTextField("Cantidad a abonar");
        abonoField.setFocusFormat(Focus.moneda);
        abonoField.setErrorText("Campo obligatorio");
        abonoField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });
        
        MaterialLabel label = new MaterialLabel("Cuenta de abono");
        getSelector().setLabel(label);
        VBox selectorBox = new VBox(label, getSelector());
        selectorBox.setPadding(new Insets(6));
        abonoField.setPadding(new Insets(6));
        
        getSelector().setPrefWidth(500);
        
        setCustomContent(new VBox(selectorBox, abonoField));
        abonoField.setText(Focus.moneda.format(0));
    }
    
    /**
     * Dialog for a payment received on a sale, limited by the sale's totals.
     */
    public AbonoDialog(Venta venta) {
        super("Abonar a venta", "Ingresa la cantidad que se "
                + "abonará:", "Abonar", "Cancelar");
        this.venta = venta;
        
        abonoField = new MoneyTextField("Cantidad a abonar");
        abonoField.setFocusFormat(Focus.moneda);
        abonoField.setErrorText("Campo obligatorio");
        abonoField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });
        
        MaterialLabel label = new MaterialLabel("Cuenta de abono");
        getSelector().setLabel(label);
        VBox selectorBox = new VBox(label, getSelector());
        selectorBox.setPadding(new Insets(6));
        abonoField.setPadding(new Insets(6));
        
        getSelector().setPrefWidth(500);
        
        setCustomContent(new VBox(selectorBox, abonoField));
        abonoField.setText(Focus.moneda.format(0));
    }
    
    /**
     * Dialog for paying a purchase, limited by the purchase's totals.
     */
    public AbonoDialog(Compra compra) {
        super("Abonar a compra", "Ingresa la cantidad que se "
                + "abonará:", "Abonar", "Cancelar");
        this.compra = compra;
        
        abonoField = new MoneyTextField("Cantidad a abonar");
        abonoField.setFocusFormat(Focus.moneda);
        abonoField.setErrorText("Campo obligatorio");
        abonoField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });
        
        MaterialLabel label = new MaterialLabel("Cuenta de abono");
        getSelector().setLabel(label);
        VBox selectorBox = new VBox(label, getSelector());
        selectorBox.setPadding(new Insets(6));
        abonoField.setPadding(new Insets(6));
        
        getSelector().setPrefWidth(500);
        
        setCustomContent(new VBox(selectorBox, abonoField));
        abonoField.setText(Focus.moneda.format(0));
    }

    /**
     * These four hooks are left empty: the dialog does nothing extra on show, hide or key events.
     */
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

    /**
     * Runs only the branch for the target that was set. Every branch requires an amount above zero
     * and a selected bank. The dialog is dismissed only after a successful write, so the user can
     * correct a rejected amount and press Abonar again.
     */
    @Override
    public void onPositiveButton() {
        if(abonoField.getValue()>0 && getSelector().getSelectionModel().getSelectedItem()!=null){
            
            if(factura!=null){
                
                System.err.println("Total será: "+
                        (abonoField.getValue()+factura.getTotalAbonado()));
                
                // The running total is the amount already paid plus this payment, and it must not
                // exceed pago. The amount must also fit in the bank's capital. Example: pago 1000
                // and 700 already paid, so 300 is accepted (total 1000), and 301 is rejected
                // (total 1001).
                if(abonoField.getValue()+factura.getTotalAbonado()<=factura.getPago() && 
                        abonoField.getValue()<=getSelector()
                        .getSelectionModel().getSelectedItem().getCapital()){
                    
                    Abono abono = new Abono();
                    abono.setCantidadAbonada(abonoField.getValue());
                    abono.setBanco(getSelector().getSelectionModel().getSelectedItem());
                    // Only the abonos property of the invoice is written; its status is not
                    // changed here.
                    factura.addAbono(abono);
                    factura.updateToFirebase(factura.abonosProperty());
                    
                    Banco bank = getSelector().getSelectionModel().getSelectedItem();
                    Movimiento salida = new Movimiento();
                    salida.setBanco(bank);
                    salida.setTipoOrigen(Movimiento.PAGO_FACTURA);
                    salida.setTipo(Movimiento.SALIDA);
                    // The capital changes in one transaction on the server, and the movement
                    // records the balances it found there. For example, capital 500 and abono 200
                    // give anterior 500 and nuevo 300.
                    salida.setIdOrigen(factura.getKey());
                    Banco.updateCapital(bank, salida, abonoField.getValue());
                    
                    dismiss();
                    
                }else if(abonoField.getValue()+factura.getTotalAbonado()>factura.getPago()){
                    new MaterialToast("No puedes abonar una cantidad que "
                            + "sobrepase el importe de la factura", MaterialToast.LENGTH_LONG).unhide();
                }else if(abonoField.getValue()>getSelector()
                        .getSelectionModel().getSelectedItem().getCapital()){
                    new MaterialToast("La cuenta de capital seleccionada "
                            + "no cuenta con fondos suficientes", MaterialToast.LENGTH_LONG).unhide();
                }
                
            }else if(comision!=null){
                // Same two limits as for an invoice, checked against the commission's cantidad:
                // for example, cantidad 500 with 200 already paid accepts at most 300.
                if(abonoField.getValue()+comision.getTotalAbonado()<=
                        comision.getCantidad() && abonoField.getValue()<=getSelector()
                        .getSelectionModel().getSelectedItem().getCapital()){
                    
                    Abono abono = new Abono();
                    abono.setCantidadAbonada(abonoField.getValue());
                    abono.setBanco(getSelector().getSelectionModel().getSelectedItem());
                    // The new abono is added to the commission before its abonos property is
                    // written.
                    comision.addAbono(abono);
                    comision.updateToFirebase(comision.abonosProperty());
                    
                    Banco bank = getSelector().getSelectionModel().getSelectedItem();
                    Movimiento salida = new Movimiento();
                    salida.setBanco(bank);
                    salida.setTipoOrigen(Movimiento.PAGO_COMISION);
                    salida.setTipo(Movimiento.SALIDA);
                    salida.setIdOrigen(comision.getKey());
                    Banco.updateCapital(bank, salida, abonoField.getValue());
                    
                    dismiss();
                    
                }else if(abonoField.getValue()+comision.getTotalAbonado()>comision.getCantidad()){
                    new MaterialToast("No puedes abonar una cantidad que "
                            + "sobrepase el importe de la comisión", MaterialToast.LENGTH_LONG).unhide();
                }else if(abonoField.getValue()>getSelector()
                        .getSelectionModel().getSelectedItem().getCapital()){
                    new MaterialToast("La cuenta de capital seleccionada "
                            + "no cuenta con fondos suficientes", MaterialToast.LENGTH_LONG).unhide();
                }
            }else if(compra!=null){
                
                System.err.println("Total será: "+
                        (abonoField.getValue()+compra.getTotalAbonado()));
                
                // Accepted when the amount fits in the bank's capital and one of three limits
                // holds. First: a manual total above 0 that the running total does not exceed.
                // Second: no "recibida" status change, in which case no total limit applies.
                // Third: a manual total of 0 and a running total within the received ingreso's
                // importeTotal. Example: manual 0, received, importeTotal 800, 500 paid, so 300 is
                // accepted. The ingreso is only read when the first two limits fail and the manual
                // total is 0.
                if( ( ( (compra.getTotalManual()>0 &&
                        abonoField.getValue()+compra.getTotalAbonado()<=compra.getTotalManual()) ||
                        compra.getStatusChange("recibida")==null) || 
                        ( compra.getTotalManual()==0 && abonoField.getValue()+compra.getTotalAbonado()<=
                        
                        compra.getIngreso().getImporteTotal() ) ) &&
                        abonoField.getValue()<=getSelector().getSelectionModel().getSelectedItem().getCapital()){
                    Abono abono = new Abono();
                    abono.setCantidadAbonada(abonoField.getValue());
                    abono.setBanco(getSelector().getSelectionModel().getSelectedItem());
                    // isLiquidada is checked after addAbono, so it runs on the purchase including
                    // this payment. When that check is true, the order and payment statuses are
                    // also changed.
                    compra.addAbono(abono);
                    
                    if(compra.isLiquidada()){
                        compra.setOrderStatus("liquidado");
                        compra.updateStatus("pagada");
                        compra.putUpdate(compra.statusProperty());
                        compra.putUpdate(compra.statusChangesProperty());
                        compra.putUpdate(compra.orderStatusProperty());
                    }
                    
                    // The abonos property is marked with putUpdate like the status properties
                    // above, and then a single updateToFirebase call follows.
                    compra.putUpdate(compra.abonosProperty());
                    compra.updateToFirebase();
                    
                    Banco bank = getSelector().getSelectionModel().getSelectedItem();
                    Movimiento salida = new Movimiento();
                    salida.setBanco(bank);
                    salida.setTipoOrigen(Movimiento.COMPRA);
                    salida.setTipo(Movimiento.SALIDA);
                    salida.setIdOrigen(compra.getKey());
                    Banco.updateCapital(bank, salida, abonoField.getValue());
                    
                    
                    dismiss();
                    
                }else if(abonoField.getValue()+compra.getTotalAbonado()>compra.getTotalComprado()){
                    new MaterialToast("No puedes abonar una cantidad que "
                            + "sobrepase el importe total", MaterialToast.LENGTH_LONG).unhide();
                }else if(abonoField.getValue()>getSelector()
                        .getSelectionModel().getSelectedItem().getCapital()){
                    new MaterialToast("La cuenta de capital seleccionada "
                            + "no cuenta con fondos suficientes", MaterialToast.LENGTH_LONG).unhide();
                }
                
            }else if(venta!=null){
                
                // With an armado, the limit is the armado's importeTotal when the manual total is
                // 0, and the manual total otherwise. Without an armado, the payment passes if the
                // running total fits either importeTotal or the manual total. Example: no armado,
                // importeTotal 1000, 600 paid, so 400 is accepted. The bank's capital is not
                // compared here, because this money enters the bank.
                if((venta.getArmado()!=null && 
                        ( (venta.getTotalManual()==0 && 
                        abonoField.getValue()+venta.getTotalAbonado()<=
                        venta.getArmado().getImporteTotal()) ||
                        (venta.getTotalManual()>0 && 
                        abonoField.getValue()+venta.getTotalAbonado()<=
                        venta.getTotalManual()) )) || 
                        (venta.getArmado()==null && 
                        (abonoField.getValue()+venta.getTotalAbonado()<=
                        venta.getImporteTotal() || 
                        abonoField.getValue()+venta.getTotalAbonado()<=
                        venta.getTotalManual()) ) ){
                    Abono abono = new Abono();
                    abono.setCantidadAbonada(abonoField.getValue());
                    abono.setBanco(getSelector().getSelectionModel().getSelectedItem());
                    venta.addAbono(abono);
                    
                    if(venta.isLiquidada()){
                        venta.setOrderStatus("liquidado");
                        venta.updateStatus("pagada");
                        venta.putUpdate(venta.statusProperty());
                        venta.putUpdate(venta.statusChangesProperty());
                        venta.putUpdate(venta.orderStatusProperty());
                    }
                    
                    venta.putUpdate(venta.abonosProperty());
                    venta.updateToFirebase();
                    
                    Banco bank = getSelector().getSelectionModel().getSelectedItem();
                    Movimiento salida = new Movimiento();
                    salida.setBanco(bank);
                    salida.setTipoOrigen(Movimiento.VENTA);
                    // A sale payment is recorded as money entering the bank, while the other three
                    // targets record money leaving it.
                    salida.setTipo(Movimiento.ENTRADA);
                    salida.setIdOrigen(venta.getKey());
                    Banco.updateCapital(bank, salida, abonoField.getValue());
                    
                    dismiss();
                    
                }else{
                    // Every rejected sale payment shows this over-total message.
                    new MaterialToast("No puedes abonar una cantidad que "
                            + "sobrepase el importe total", MaterialToast.LENGTH_LONG).unhide();
                }
                
            }
        }else if(abonoField.getValue()==0){
            abonoField.requestFocus();
            abonoField.showError();
        }else if(getSelector().getSelectionModel().getSelectedItem()==null){
            new MaterialToast("Debes seleccionar una cuenta para el "
                    + "abono").unhide();
        }
    }


    
}

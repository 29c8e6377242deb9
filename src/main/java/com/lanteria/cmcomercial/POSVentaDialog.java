/*
 * Takes the cash payment for a list of articles and shows the total, the payment and the change
 * due. It records the sale only when the payment covers the total. The constructor wraps the
 * articles in a POSVenta and prefills the payment with the total. A listener on the payment value
 * keeps the change field current or flags the payment as short. Confirming, by button or by Enter
 * in the payment field, checks the amount again, stores the sale and closes the dialog. The new
 * sale id reaches subclasses through onSaved once POSVenta reports the sale saved.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.venta.POSVenta;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;

import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.velvezo.Focus;
import org.velvezo.MathUtils;

public abstract class POSVentaDialog extends MaterialConfirmDialog
{
    private POSVenta venta;
    private MoneyTextField pagoField;
    private MaterialEditableText total = new MaterialEditableText("Importe total");
    private MaterialEditableText cambio;

    /**
     * Receives the id that the wrapped POSVenta passes to onVentaSaved after insertVenta stores
     * the sale.
     */
    public abstract void onSaved(String ventaId);

    public POSVentaDialog(ArrayList<ArticleSale> articulos)
    {
        super("Finalizar venta", "Escribe el pago que recibiste para dar el cambio:", "Registrar", "Cancelar");
        total.setEditable(false);
        cambio = new MaterialEditableText("Cambio");
        cambio.setEditable(false);
        cambio.setText(Focus.moneda.format(0L));
        pagoField = new MoneyTextField("Pago");
        pagoField.setAlignment(Pos.CENTER_LEFT);
        venta = new POSVenta()
        {
            @Override
            public void onVentaSaved(String ventaId)
            {
                POSVentaDialog.this.onSaved(ventaId);
            }
        };
        venta.setArticles(articulos);
        setDialogWidth(500);
        total.setText(Focus.moneda.format(venta.getImporteTotal()));
        pagoField.setErrorText("Pago insuficiente");
        pagoField.setFocusFormat(Focus.moneda);
        // With the payment prefilled to the total, the change starts at zero and an immediate
        // confirm records an exact payment.
        pagoField.setValue(venta.getImporteTotal());
        pagoField.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                // The total is rounded to two decimals before the comparison. For example, a total
                // of 99.996 rounds to 100.00, so a payment of 100 passes, and the change shown is
                // 100 - 99.996 before formatting.
                if(newValue.doubleValue() >= MathUtils.round(venta.getImporteTotal(), 2))
                {
                    cambio.setText(Focus.moneda.format(newValue.doubleValue() - venta.getImporteTotal()));
                }
                else
                {
                    cambio.setText(Focus.moneda.format(0L));
                    // A short payment only shows the error here; it does not block confirming, so
                    // onPositiveButton repeats the check.
                    pagoField.showError();
                }
            }
        });
        HBox box = new HBox(new Node[]{total, pagoField, cambio});
        pagoField.setMinWidth(200);
        pagoField.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                // Enter in the payment field goes through the same check as the Registrar button.
                POSVentaDialog.this.onPositiveButton();
            }
        });
        pagoField.setPadding(new Insets(-20,32,0,32));
        box.setAlignment(Pos.BOTTOM_CENTER);
        box.setPrefWidth(500);
        setCustomContent(box);
    }


    @Override
    public void onPositiveButton()
    {
        // This repeats the listener's rounded comparison so that a short payment can never be
        // stored.
        if(pagoField.getValue() >= MathUtils.round(venta.getImporteTotal(), 2))
        {
            new MaterialToast("Guardando venta...", MaterialToast.LENGTH_UNDEFINED).unhide();
            // Pago and tipo are set before insertVenta so that both are part of the stored sale.
            venta.setPago(pagoField.getValue());
            venta.setTipo(POSVenta.TIPO_REMISION);
            venta.insertVenta();
            dismiss();
        }
        else{
            // With a short payment the dialog stays open, and focus goes back to the field that
            // needs correcting.
            pagoField.requestFocus();
            pagoField.showError();
        }
    }

    /**
     * These remaining dialog hooks are required by MaterialConfirmDialog and do nothing here.
     */
    @Override
    public void onDialogShown()
    {

    }

    @Override
    public void onDialogHidden() {}

    @Override
    public void onDialogKeyPressed(KeyEvent event) {}

    @Override
    public void onDialogKeyReleased(KeyEvent event) {}
}

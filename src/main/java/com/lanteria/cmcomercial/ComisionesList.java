/*
 * Shows commissions as a table of cards fed by a Firebase query. The constructor keeps the query
 * q. queryDate clears the table and starts a FirebaseQuery on comisiones that applies q as its
 * filters, adding inserted records and removing deleted ones by key. getLayout builds one card:
 * the time on top, the title and amount on one line, and the concept below. fillGraphic fills
 * those texts by their ids for each commission.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

public class ComisionesList extends MaterialDesignTable<Comision>{

    /**
     * Filter query handed to every FirebaseQuery built by queryDate.
     */
    private Query q;
    
    public ComisionesList(Query q){
        // q must be stored before queryDate runs, because getQueryFilters returns this field when
        // the query starts.
        this.q     = q;
        setTitle("Comisiones");
        queryDate(Dates.getToday());
    }
    
    /**
     * Hook called with the matching row just before it leaves the table; it does nothing here, so
     * subclasses can override it.
     */
    public void itemRemoved(Comision factura){
    
    }
    
    public void queryDate(Fecha date) {
        // Clearing first drops rows from any earlier query before the new one adds its own.
        removeAllItems();
        FirebaseQuery<Comision> query = new FirebaseQuery<Comision>(Comision.class) {
            @Override
            public void onItemsRemoved(ArrayList<Comision> list) {
                // Each removed record is matched to a row by key. The loop breaks right after
                // removeItem, so it stops iterating the item list it just changed and drops at
                // most one row per key.
                for (Comision f : list) {
                    for (Comision a : getItemList()) {
                        if (f.getKey().equals(a.getKey())) {
                            itemRemoved(a);
                            removeItem(a);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onItemsInserted(ArrayList<Comision> list) {
                // Inserted records go straight to addItems; no sorting is done here.
                addItems(list);
            }

            @Override
            public DatabaseReference getFirebaseReference() {
                return Firebase.getReference("comisiones");
            }

            @Override
            public Query getQueryFilters() {
                return q;
            }
        };
        // Starts listening; until this call the table stays empty after removeAllItems.
        query.query();
    }
    
    @Override
    public Property[] getObservedProperties(Comision t) {
        
        return null;
    }

    @Override
    public Node getLayout() {
        MaterialDisplayText empresaServicio = new MaterialDisplayText("");
        empresaServicio.setColorCode(MaterialColor.material.BLACK_87);
        empresaServicio.setFontSize(20);
        // Ids set on the texts let fillGraphic find them with lookup.
        empresaServicio.setId("empresa_text");
        
        MaterialDisplayText tipoServicio = new MaterialDisplayText("");
        tipoServicio.setColorCode(MaterialColor.material.GREEN);
        tipoServicio.setFontSize(17);
        tipoServicio.setId("tipo_text");
        
        MaterialDisplayText concepto = new MaterialDisplayText("");
        concepto.setColorCode(MaterialColor.material.GREEN);
        concepto.setFontSize(17);
        concepto.setId("concepto_text");
        
        MaterialDisplayText horaText = new MaterialDisplayText("");
        horaText.setColorCode(MaterialColor.material.BLACK_54);
        horaText.setFontSize(15);
        horaText.setId("hora_text");
        
        MaterialDisplayText pago = new MaterialDisplayText("");
        pago.setColorCode(MaterialColor.material.BLUE);
        pago.setFontSize(20);
        pago.setId("pago_text");
        
        MaterialDisplayText facturaId = new MaterialDisplayText("");
        facturaId.setColorCode(MaterialColor.material.INDIGO);
        facturaId.setFontSize(18);
        facturaId.setId("factura_text");
        
        MaterialDisplayText facturaLabel = new MaterialDisplayText("ID de factura:  ");
        facturaLabel.setFontSize(16);
        facturaLabel.setColorCode(MaterialColor.material.BLACK_54);
        
        MaterialDisplayText tipoLabel = new MaterialDisplayText("Tipo de servicio:  ");
        tipoLabel.setFontSize(16);
        tipoLabel.setColorCode(MaterialColor.material.BLACK_54);
        
        MaterialDisplayText conceptoLabel = new MaterialDisplayText("Concepto:  ");
        conceptoLabel.setFontSize(16);
        conceptoLabel.setColorCode(MaterialColor.material.BLACK_54);
        
        HBox span = new HBox();
        // The empty span grows to fill the width, pushing the amount to the right edge of the
        // first line.
        HBox.setHgrow(span, Priority.ALWAYS);
        
        HBox superior = new HBox(empresaServicio, span, pago);
        HBox medio    = new HBox(tipoLabel, tipoServicio);
        HBox medio2   = new HBox(conceptoLabel, concepto);
        HBox inferior = new HBox(facturaLabel, facturaId);
        
        superior.setPadding(new Insets(0,0,8,0));
        medio.setPadding(new Insets(0,0,8,0));
        medio2.setPadding(new Insets(0,0,8,0));
        HBox horaBox = new HBox(horaText);
        horaBox.setPadding(new Insets(0,0,8,0));
        
        // The card stacks the time, the title-and-amount line and the concept line.
        return new VBox(horaBox, superior, medio2);
    }

    @Override
    public void fillGraphic(Node graphic, Comision value) {
        ((MaterialDisplayText)graphic.lookup("#hora_text")).setText(value.getHour().getAndroidLikeFormat().trim()+", "+value.getDate().getFullSpanishDate());
        // The title is set only when tipo is present. With an entrada name it reads "Comisión por"
        // plus the type. Otherwise, with a salida name, it adds " de " and that name; e.g. tipo
        // "flete" and salida "Almacén" give "Comisión por flete de Almacén".
        if(value.getTipo() != null){
            if(value.getEntradaName() != null){
                ((MaterialDisplayText)graphic.lookup("#empresa_text")).setText("Comisión por "+value.getTipo());
            }
            else if(value.getSalidaName() != null){
                ((MaterialDisplayText)graphic.lookup("#empresa_text")).setText("Comisión por "+value.getTipo()+" de "+value.getSalidaName());
            }
        }
        // Details take priority for the concept; without them an entrada name gives "Entrada de
        // capital a" plus that name.
        if(value.getDetalles() != null){
            ((MaterialDisplayText)graphic.lookup("#concepto_text")).setText(value.getDetalles());
        }
        else if(value.getEntradaName() != null){
            ((MaterialDisplayText)graphic.lookup("#concepto_text")).setText("Entrada de capital a "+value.getEntradaName());
        }
        ((MaterialDisplayText)graphic.lookup("#pago_text")).setText(Focus.moneda.format(value.getCantidad()));
    }

    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
        
    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
        
    } 
    
}

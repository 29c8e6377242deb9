/*
 * Shows invoices (Factura) loaded from the "facturas" Firebase reference, narrowed by the query
 * given to the constructor. Cancelled invoices are hidden, a search text filters the rest, and the
 * newest are shown first. The constructor starts a load through queryDate, wraps the base item
 * list in a FilteredList whose predicate re-runs whenever the search property changes, and sorts
 * that by descending timestamp into the table. FirebaseQuery callbacks add to and remove from the
 * base list, and the filtered and sorted views follow. Each row is built by getLayout from
 * id-tagged texts, which fillGraphic then looks up and fills.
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

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.StringTrimmer;

public class FacturasList extends MaterialDesignTable<Factura> {

    /**
     * Filter query that getQueryFilters hands to every FirebaseQuery this list starts.
     */
    private Query q;
    /**
     * Search text read by the filter predicate; it stays null only until the constructor supplies
     * a default.
     */
    private StringProperty searchProp;



    public FacturasList(Query q){
        // Passing null makes the main constructor create its own search property.
        this(q, null);
    }

    public FacturasList(Query q, StringProperty prop){
        setSearchProperty(prop);
        // Must be set before queryDate runs, because getQueryFilters reads this field when the
        // query starts.
        this.q = q;
        setTitle("Facturas");
        queryDate(Dates.getToday());
        // Without a caller's property, a new one is made and given a non-null value, so the
        // predicate never calls toLowerCase on a null search.
        if(searchProp == null){
            StringProperty searchP = new SimpleStringProperty();
            setSearchProperty(searchP);
            searchP.set("");
        }
        //create a filtered list that wraps the item list
        FilteredList<Factura> filteredList = new FilteredList<Factura>(getItemList());
        //bind its predicate to the searchProperty
        filteredList.predicateProperty().bind(Bindings.createObjectBinding(() ->
                        (item) -> filtrarFacturas(item, searchProp.get())
                , new Observable[]{searchProp})); //when searchProperty changes it will force a re-validation
        //sorted list, newest first by timestamp
        SortedList<Factura> sortedList = new SortedList<Factura>(filteredList, (o1, o2) -> {
            // Descending order by timestamp: for timestamps 200 and 100 this returns -1, so 200 is
            // listed first.
            if (o1.getLongTimeStamp() > o2.getLongTimeStamp())
                return -1;
            else if (o1.getLongTimeStamp() == o2.getLongTimeStamp())
                return 0;
            else
                return 1;
        });
        // The table shows the sorted view, so items added to or removed from getItemList appear
        // here filtered and ordered.
        getTable().setItems(sortedList);
    }

    /**
     * Cancelled invoices never pass. Any other invoice passes if its server name contains the
     * search, ignoring case, or if its concepto contains the search after both are lowercased and
     * passed through StringTrimmer.
     */
    private boolean filtrarFacturas(Factura factura, String search){
        if(factura.getCancelado())
            return false;
        return factura.getServidor().getNombre().toLowerCase().contains(search.toLowerCase()) ||
                StringTrimmer.trim(factura.getConcepto().toLowerCase()).contains(StringTrimmer.trim(search.toLowerCase()));
    }

    /**
     * Only stores the reference. The constructor's binding listens to the property that was set
     * when it ran, so a later replacement is read by the predicate but does not by itself trigger
     * re-filtering.
     */
    public void setSearchProperty(StringProperty prop){
        this.searchProp = prop;
    }

    /**
     * Called for each invoice just before it is removed from the list; it does nothing here.
     */
    public void itemRemoved(Factura factura) {

    }

    public void queryDate(Fecha date){
        // Clears earlier results so a new query does not add to items already shown.
        removeAllItems();

        FirebaseQuery<Factura> query = new FirebaseQuery<Factura>(Factura.class) {
            @Override
            public void onItemsRemoved(ArrayList<Factura> list) {
                // For each removed invoice, the first listed invoice with the same key is removed.
                // The break ends the inner loop right after the removal, so iteration does not
                // continue over a list that has just changed.
                for(Factura f : list){
                    for(Factura a : FacturasList.this.getItemList()){
                        if(f.getKey().equals(a.getKey())){
                            FacturasList.this.itemRemoved(a);
                            FacturasList.this.removeItem(a);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onItemsInserted(ArrayList<Factura> list) {
                FacturasList.this.addItems(list);
            }

            @Override
            public DatabaseReference getFirebaseReference() {
                return Firebase.getReference("facturas");
            }

            @Override
            public Query getQueryFilters() {
                return FacturasList.this.q;
            }
        };
        // Starts the query; results arrive later through the insert and remove callbacks above.
        query.query();
    }

    @Override
    public Property[] getObservedProperties(Factura t) {
        return null;
    }

    @Override //makes the layout in which each cell in the list will be designed
    public Node getLayout() {
        // Each value text gets an id that fillGraphic looks up with "#id", so the ids here and
        // there must match exactly.
        MaterialDisplayText empresaServicio = new MaterialDisplayText("");
        empresaServicio.setColorCode(MaterialColor.material.BLACK_87);
        empresaServicio.setFontSize(20);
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

        // The span grows to take up spare width, pushing pago to the right edge of the top row.
        HBox span = new HBox();
        HBox.setHgrow(span, Priority.ALWAYS);
        HBox superior = new HBox(empresaServicio, span, pago);
        HBox medio = new HBox(tipoLabel, tipoServicio);
        HBox medio2 = new HBox(conceptoLabel, concepto);
        HBox inferior = new HBox(facturaLabel, facturaId);
        superior.setPadding(new Insets(0d, 0d, 8d, 0d));
        medio.setPadding(new Insets(0d, 0d, 8d, 0d));
        medio2.setPadding(new Insets(0d, 0d, 8d, 0d));

        HBox horaBox = new HBox(horaText);
        horaBox.setPadding(new Insets(0d, 0d, 8d, 0d));

        // Rows from top to bottom: time, company and payment, service type, concepto, invoice id.
        return new VBox(horaBox, superior, medio, medio2, inferior);
    }

    /**
     * Each lookup is cast to MaterialDisplayText. The time line joins the hour and the full
     * Spanish date, and the payment is formatted with Focus.moneda.
     */
    @Override //basically bind Nodes to the layout
    public void fillGraphic(Node graphic, Factura value) {
        ((MaterialDisplayText) graphic.lookup("#hora_text")).setText(value.getHour().getAndroidLikeFormat().trim() + ", " + value.getDate().getFullSpanishDate());
        ((MaterialDisplayText) graphic.lookup("#empresa_text")).setText(value.getServidor().getNombre());
        ((MaterialDisplayText) graphic.lookup("#tipo_text")).setText(value.getTipoServicio());
        ((MaterialDisplayText) graphic.lookup("#factura_text")).setText(value.getFolio());
        ((MaterialDisplayText) graphic.lookup("#concepto_text")).setText(value.getConcepto());
        ((MaterialDisplayText) graphic.lookup("#pago_text")).setText(Focus.moneda.format(value.getPago()));
    }

    /**
     * Row add and remove hooks are left empty; list changes arrive through the FirebaseQuery
     * callbacks instead.
     */
    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
    }
}

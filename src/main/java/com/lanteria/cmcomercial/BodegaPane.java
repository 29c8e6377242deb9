/*
 * Lists warehouses in a table titled "Almacenes" and offers a floating button that opens
 * BodegaDialog to add one. The table is first filled from the shared Bodega query list, and then a
 * listener on that list mirrors later additions and removals. Each row comes from getLayout, which
 * builds three text nodes with ids, and fillGraphic, which finds those nodes by id and writes the
 * name, a cleaned-up address and the phone. Because a new Bodega reaches this table only through
 * the shared query list, the dialog never touches the table directly.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.velvezo.StringTrimmer;

public class BodegaPane extends BorderPane {

    /**
     * The button is not added to this pane; callers get it through getFAB and place it themselves.
     */
    private MaterialFloatingButton fab = new MaterialFloatingButton("");

    public MaterialFloatingButton getFAB() {
        return fab;
    }

    public BodegaPane() {
        fab.setMaterialIcon("ic_plus");
        fab.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Each click builds a new dialog, so no input carries over from an earlier one.
                BodegaDialog dialog = new BodegaDialog();
                dialog.unhide();
            }
        });
        final MaterialDesignTable<Bodega> bodegaTable = new MaterialDesignTable<Bodega>(){

            @Override
            public Property[] getObservedProperties(Bodega bodega) {
                return new Property[] {bodega.disponibleProperty(), bodega.fisicaProperty(), bodega.nombreProperty()};
            }

            @Override
            public Node getLayout() {
                final MaterialDisplayText nombreText = new MaterialDisplayText("");
                nombreText.setId("nombre_text");
                nombreText.setColorCode(MaterialColor.material.BLACK_87);
                nombreText.setFontSize(22);
                final MaterialDisplayText addressText = new MaterialDisplayText("");
                addressText.setId("address_text");
                addressText.setFontSize(17);
                addressText.setColorCode(MaterialColor.material.BLUE);
                addressText.setPadding(new Insets(4,0,0,0));
                final MaterialDisplayText telText = new MaterialDisplayText("");
                telText.setId("tel_text");
                telText.setFontSize(16);
                telText.setColorCode(MaterialColor.material.GREEN);
                telText.setPadding(new Insets(4,0,0,0));
                return new VBox(nombreText, addressText, telText);
            }

            @Override
            public void fillGraphic(Node graphic, Bodega value) {
                ((MaterialDisplayText) graphic.lookup("#nombre_text")).setText(value.getNombre());
                MaterialDisplayText addressText = ((MaterialDisplayText) graphic.lookup("#address_text"));
                // String concatenation turns each null field into the text "null", which the next
                // steps strip out.
                addressText.setText(value.getCalle() + " #" + value.getNoExterior() + ", " + value.getColonia() + " " + value.getCP() + ", " + value.getMunicipio() + ", " + value.getEstado());
                // The replacements drop the "null" text, move a comma left over a single space and
                // merge doubled commas.
                String noNulls = addressText.getText().replace("null", "");
                String commasSet = noNulls.replace(" ,", ",");
                String commasSingled = commasSet.replace(",,", ",");
                addressText.setText(commasSingled);
                // The check runs on the text with no spaces. For example, with every address field
                // null the text becomes " #,  , , ", which loses its spaces to become "#,,,", so
                // the address line is hidden and takes no space.
                if(StringTrimmer.trim(noNulls.replace(" ","")).equals("#,,,")) {
                    addressText.setManaged(false);
                    addressText.setVisible(false);
                } else {
                    // Strips trailing commas one at a time. For example, a null estado leaves the
                    // text ending in ", ", which trims to end with ",", and that comma is then
                    // removed.
                    while(addressText.getText().trim().endsWith(","))
                        addressText.setText(addressText.getText().trim().substring(0,addressText.getText().trim().length() - 1));
                }
                // Only a null phone hides the line; any other value is shown after the "Teléfono:
                // " prefix.
                if(value.getTelefono() == null) {
                    ((MaterialDisplayText) graphic.lookup("#tel_text")).setManaged(false);
                    ((MaterialDisplayText) graphic.lookup("#tel_text")).setVisible(false);
                } else {
                    ((MaterialDisplayText) graphic.lookup("#tel_text")).setText("Teléfono: " + value.getTelefono());
                }
            }

            @Override
            public void onRowAdded(ListChangeListener.Change change, Object insertedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change change, Object removedObject) {

            }
        };
        bodegaTable.setTitle("Almacenes");

        // Items already in the list are added first, and the listener registered next covers only
        // changes made after this point.
        for(Bodega bodega : FirebaseGlobal.getBodegaQuery().getQueryList()) {
            bodegaTable.addItem(bodega);
        }

        FirebaseGlobal.getBodegaQuery().getQueryList().addListener(new ListChangeListener<Bodega>() {
            @Override
            public void onChanged(Change<? extends Bodega> c) {
                // Reads the first change step of each notification, adding new items to the table
                // and then removing the dropped ones.
                if(c.next()) {
                    if(c.wasAdded()) {
                        for(Bodega b : c.getAddedSubList()) {
                            bodegaTable.addItem(b);
                        }
                    }
                    if(c.wasRemoved()) {
                        for(Bodega b : c.getRemoved()) {
                            bodegaTable.removeItem(b);
                        }
                    }
                }
            }
        });
        // The pane shows the table's node, not the MaterialDesignTable object itself.
        setCenter(bodegaTable.getTable());
    }

}

/*
 * Builds the tab that lists service and shipping companies. The constructor wires three pieces in
 * order: a floating button that opens NewServidorDialog, a MaterialDesignTable whose rows show
 * name, email and an optional phone line, and a FirebaseQuery on "servidor" whose insert and
 * remove callbacks add rows to or drop rows from that table. The query is registered and started
 * before the table is set as the pane's root, and the table is final so the query's callbacks can
 * reach it. The key-event and onShown hooks do nothing.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.layouts.FirebaseMaterial;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

/**
 * The "Empresas de servicios" tab: lists the service and shipping companies under "servidor" as
 * they change, and its floating button adds one with NewServidorDialog.
 */
public class ServidorPane extends FirebaseMaterial {

    public ServidorPane() {
        MaterialFloatingButton floating = new MaterialFloatingButton("ic_plus");
        floating.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A new dialog is built on each press.
                new NewServidorDialog().unhide();
            }
        });
        getContentCard().setFloatingButton(floating);

        final MaterialDesignTable<Servidor> table = new MaterialDesignTable<Servidor>() {
            @Override
            public Property[] getObservedProperties(Servidor servidor) {
                // These are the same three values that fillGraphic shows; id is left out because
                // no row displays it.
                return new Property[]{servidor.nombreProperty(), servidor.emailProperty(), servidor.telefonoProperty()};
            }

            @Override
            public Node getLayout() {
                MaterialDisplayText nombreText = new MaterialDisplayText("");
                // The ids set here are the selectors fillGraphic looks up, so renaming one side
                // means renaming the other.
                nombreText.setId("nombre_text");
                nombreText.setFontSize(20);
                nombreText.setColorCode(MaterialColor.material.BLACK_87);
                MaterialDisplayText emailText = new MaterialDisplayText("");
                emailText.setId("email_text");
                emailText.setFontSize(16);
                emailText.setColorCode(MaterialColor.material.BLUE);
                MaterialDisplayText telText = new MaterialDisplayText("");
                telText.setId("tel_text");
                telText.setFontSize(16);
                telText.setColorCode(MaterialColor.material.GREEN);
                VBox box = new VBox(nombreText, emailText, telText);
                box.setPadding(new Insets(12));
                return box;
            }

            @Override
            public void fillGraphic(Node graphic, Servidor value) {
                ((MaterialDisplayText) graphic.lookup("#nombre_text")).setText(value.getNombre());
                ((MaterialDisplayText) graphic.lookup("#email_text")).setText(value.getEmail());
                // The phone is optional and stored empty when it was not given.
                MaterialDisplayText telText = (MaterialDisplayText) graphic.lookup("#tel_text");
                // Null and an empty string both count as no phone, so "" and null both hide the
                // line, while "555" shows "Teléfono: 555".
                boolean hasTel = value.getTelefono() != null && !value.getTelefono().isEmpty();
                telText.setText(hasTel ? "Teléfono: " + value.getTelefono() : "");
                // Clearing managed takes the line out of the VBox layout so no blank gap is left;
                // making it invisible alone would keep its space.
                telText.setManaged(hasTel);
                telText.setVisible(hasTel);
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
            }
        };
        table.setTitle("Empresas de servicios");

        FirebaseQuery<Servidor> query = new FirebaseQuery<Servidor>(Servidor.class) {
            @Override
            public void onItemsInserted(ArrayList<Servidor> list) {
                table.addItems(list);
            }

            @Override
            public void onItemsRemoved(ArrayList<Servidor> list) {
                // The removed objects are new copies, so they are matched by key.
                for (Servidor removed : list) {
                    // The loop stops at the first matching key, so each removed record drops at
                    // most one row, and a key that is not shown changes nothing.
                    for (Servidor shown : table.getItemList()) {
                        if (shown.getKey().equals(removed.getKey())) {
                            table.removeItem(shown);
                            break;
                        }
                    }
                }
            }

            @Override
            public DatabaseReference getFirebaseReference() {
                // This must match Servidor.retrieveFirebaseReference so the list shows the node
                // that companies are stored under.
                return Firebase.getReference("servidor");
            }

            @Override
            public Query getQueryFilters() {
                return null;
            }
        };
        // Rows appear only through onItemsInserted once query() has run; the table starts empty.
        setQuery(query);
        query.query();

        // The table's node becomes the pane's content.
        setRootComponent(table.getTable());
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onKeyPressed(KeyEvent event) {
    }
}

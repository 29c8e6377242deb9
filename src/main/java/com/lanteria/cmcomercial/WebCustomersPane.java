/*
 * Lists the customers kept under the "web-customers" Firebase database node and lets the user open
 * one in a detail card to change its price type. The constructor puts the table in the center and
 * subscribes to child events, which add, merge or remove row maps on the JavaFX thread. Clicking a
 * row stores that row's map in the clienteWeb property and swaps the center to the card. The
 * property's listener then fills the card by looking up its child nodes by id. Choosing a radio
 * button writes the price type back under the customer's uid, and clicking the card's photo swaps
 * back to the table; the table and the card are each built once and reused.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialCircleImageView;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;

/**
 * The pane only ever shows one of two views in its center: the customer table or the detail card
 * of the selected customer.
 */
public class WebCustomersPane extends BorderPane {

    /**
     * Holds the selected customer's map, which is the same object as the table row it came from;
     * it stays null until a row is clicked and is created lazily by clienteWebProperty.
     */
    private ObjectProperty<Map<String, Object>> clienteWeb;
    /**
     * The detail card, built once by getCustomerData; every later fill reaches its labels and
     * radio buttons through lookup by id on this node.
     */
    private Node dataPane;
    /**
     * Assigned by getCustomerTable, which the constructor calls before registering the Firebase
     * listener, so the listener's callbacks can use it without a null check.
     */
    private MaterialDesignTable<Map<String, Object>> table;

    /**
     * Creates the property on first call and attaches the fill listener only then, so the card is
     * filled exactly once per change of value, whichever of the three accessors runs first.
     */
    public ObjectProperty<Map<String, Object>> clienteWebProperty() {
        if (clienteWeb == null) {
            clienteWeb = new SimpleObjectProperty<>(this, "clienteWeb");
            clienteWeb.addListener(new ChangeListener<Map<String, Object>>() {
                @Override
                public void changed(ObservableValue<? extends Map<String, Object>> observable, Map<String, Object> oldValue, Map<String, Object> value) {
                    // A null value is ignored, so clearing the selection leaves the card showing
                    // the previous customer's data.
                    if (value != null) {
                        // Builds the card on first use; the lookups below depend on the ids set in
                        // getCustomerData and would return null if those ids were changed there.
                        Node graphic = getCustomerData();
                        MaterialCircleImageView photo = (MaterialCircleImageView) graphic.lookup("#photo");
                        MaterialDisplayText displayName = (MaterialDisplayText) graphic.lookup("#data");
                        MaterialDisplayText email = (MaterialDisplayText) graphic.lookup("#email");
                        MaterialDisplayText uidText = (MaterialDisplayText) graphic.lookup("#uid");
                        MaterialDisplayText registro = (MaterialDisplayText) graphic.lookup("#registro");
                        MaterialDisplayText last = (MaterialDisplayText) graphic.lookup("#last");
                        MaterialRadioButton detalleRadio = (MaterialRadioButton) graphic.lookup("#detalleRadio");
                        MaterialRadioButton mayoristaRadio = (MaterialRadioButton) graphic.lookup("#mayoristaRadio");
                        MaterialRadioButton publicRadio = (MaterialRadioButton) graphic.lookup("#publicRadio");

                        String string = "";

                        if (value.get("uid") != null) {
                            string += value.get("uid") + ", ";
                        }

                        if (value.get("displayName") != null) {
                            string += value.get("displayName") + ", ";

                        }
                        if (value.get("email") != null) {
                            string += value.get("email") + ", ";

                        }

                        // The photoURL value is passed as a URL string to Image; without one the
                        // shared default avatar is shown instead.
                        if (value.get("photoURL") != null) {
                            photo.setImage(new Image(value.get("photoURL").toString()));
                        } else {
                            photo.setImage(MaterialDesign.images.avatar);
                        }

                        // Each missing text field is shown as "-" so no label keeps text from the
                        // previously shown customer.
                        if (value.get("displayName") != null) {
                            displayName.setText(value.get("displayName").toString());
                        } else {
                            displayName.setText("-");
                        }
                        if (value.get("email") != null) {
                            email.setText(value.get("email").toString());
                        } else {
                            email.setText("-");
                        }

                        if (value.get("uid") != null) {
                            uidText.setText(value.get("uid").toString());
                        } else {
                            uidText.setText("-");
                        }

                        // The timestamp's text must parse as a long, otherwise Long.parseLong
                        // throws NumberFormatException and the rest of the fill is skipped.
                        if (value.get("timestamp") != null) {
                            Fecha reg = Fecha.fromTimestamp(Long.parseLong(value.get("timestamp").toString()));
                            registro.setText("Fecha de registro: " + reg.getHora().getAndroidLikeFormat() + ", " + reg.getFullSpanishDate());
                        } else {
                            registro.setText("Fecha de registro: -");
                        }
                        if (value.get("last-login") != null) {
                            Fecha reg = Fecha.fromTimestamp(Long.parseLong(value.get("last-login").toString()));
                            last.setText("Último inicio de sesión: " + reg.getHora().getAndroidLikeFormat() + ", " + reg.getFullSpanishDate());
                        } else {
                            last.setText("Último inicio de sesión: -");
                        }

                        // A missing tipoPrecio or "public" selects the public button, and an
                        // unrecognised value leaves the previous selection as it was. Selecting a
                        // button fires its own listener in getCustomerData. For example, opening a
                        // customer with no tipoPrecio while another button is selected writes
                        // "public" to Firebase. If the public button was already selected, no
                        // change event fires and nothing is written.
                        if (value.get("tipoPrecio") == null) {
                            publicRadio.setSelected(true);
                        } else {
                            if (value.get("tipoPrecio").toString().equals("public")) {
                                publicRadio.setSelected(true);
                            } else if (value.get("tipoPrecio").toString().equals("mayorista")) {
                                mayoristaRadio.setSelected(true);
                            } else if (value.get("tipoPrecio").toString().equals("detalle")) {
                                detalleRadio.setSelected(true);
                            }
                        }
                    }
                }
            });
        }
        return clienteWeb;
    }

    /**
     * Setting the same map instance again raises no change event, so the card is not refilled.
     */
    public void setClienteWeb(Map<String, Object> val) {
        clienteWebProperty().set(val);
    }

    public Map<String, Object> getClienteWeb() {
        return clienteWebProperty().get();
    }
    
    /**
     * Writes only the one tipoPrecio child under the selected customer's uid, so the map must hold
     * a "uid" entry. The local map is not touched here; the new value reaches it when
     * onChildChanged merges Firebase's echo of the write into the same row map.
     */
    public void updateTipoPrecio(String tipo){
        if (getClienteWeb() != null){
            Firebase.singleUpdate("/web-customers/"+getClienteWeb().get("uid").toString()+"/tipoPrecio", tipo, new FirebaseUpdateCallback() {
                @Override
                public void onUpdatedToFirebase(String key, Object object) {
                    // The toast is created through Platform.runLater so it is built on the JavaFX
                    // thread, whatever thread delivers the callback.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("¡Tipo de precio para cliente actualizado!").noSound().unhide();
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the card on the first call and returns the same node afterwards; the ids set here are
     * the contract with the lookups in the clienteWeb listener.
     */
    public Node getCustomerData() {
        if (dataPane == null) {
            MaterialCard card = new MaterialCard();
            card.setCardWidth(800);
            card.setCardHeight(600);
            card.activateShadow(1);
            MaterialCircleImageView imageView = new MaterialCircleImageView(MaterialDesign.images.avatar, 52, false);
            // Clicking the photo is the only way back from the card to the table.
            imageView.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    setCenter(getCustomerTable());
                }
            });
            imageView.setId("photo");
            MaterialDisplayText last = new MaterialDisplayText("");
            last.setId("last");
            last.setPadding(new Insets(0, 16, 0, 16));
            last.setFontSize(15);
            last.setColorCode(MaterialColor.material.INDIGO);
            last.setWrapText(true);
            MaterialDisplayText registro = new MaterialDisplayText("");
            registro.setId("registro");
            registro.setPadding(new Insets(0, 16, 0, 16));
            registro.setFontSize(15);
            registro.setColorCode(MaterialColor.material.INDIGO);
            registro.setWrapText(true);
            MaterialDisplayText uidText = new MaterialDisplayText("");
            uidText.setId("uid");
            uidText.setPadding(new Insets(0, 16, 0, 16));
            uidText.setFontSize(13);
            uidText.setColorCode(MaterialColor.material.BLUE);
            uidText.setWrapText(true);
            MaterialDisplayText data = new MaterialDisplayText("");
            data.setId("data");
            data.setPadding(new Insets(0, 16, 0, 16));
            data.setFontSize(18);
            data.setColorCode(MaterialColor.material.BLACK_87);
            data.setWrapText(true);
            MaterialDisplayText email = new MaterialDisplayText("");
            email.setId("email");
            email.setPadding(new Insets(0, 16, 0, 16));
            email.setFontSize(14);
            email.setColorCode(MaterialColor.material.BLACK_54);
            email.setWrapText(true);
            // Photo, then a column with name, uid and email, then a column with the registration
            // and last-login dates; the row layout in getCustomerTable mirrors this with the same
            // ids.
            HBox hbox = new HBox(imageView, new VBox(data, uidText, email), new VBox(registro, last));
            hbox.setAlignment(Pos.CENTER_LEFT);
            dataPane = card;
            // The group keeps at most one price button selected, so selecting one clears the other
            // two and only the newly selected button sees newValue true.
            ToggleGroup precioGroup = new ToggleGroup();
            MaterialRadioButton detalleRadio = new MaterialRadioButton("Precio de detalle");
            MaterialRadioButton mayoristaRadio = new MaterialRadioButton("Precio de mayorista");
            MaterialRadioButton publicRadio = new MaterialRadioButton("Precio público");
            detalleRadio.setId("detalleRadio");
            mayoristaRadio.setId("mayoristaRadio");
            publicRadio.setId("publicRadio");
            // The write happens only when the stored type is absent or different. That keeps the
            // programmatic selection made while filling the card from writing back a type the
            // customer already has.
            publicRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue){
                        // The two branches together mean "stored type is not exactly public", and
                        // both make the same call.
                        if (getClienteWeb() != null && getClienteWeb().get("tipoPrecio") == null){
                            updateTipoPrecio("public");
                        }else if (getClienteWeb() != null && (getClienteWeb().get("tipoPrecio") != null && !getClienteWeb().get("tipoPrecio").toString().equals("public"))){
                            updateTipoPrecio("public");
                        }
                    }
                }
            });
            // Same rule as the public button, for the "detalle" type.
            detalleRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue){
                        if (getClienteWeb() != null && getClienteWeb().get("tipoPrecio") == null){
                            updateTipoPrecio("detalle");
                        }else if (getClienteWeb() != null && (getClienteWeb().get("tipoPrecio") != null && !getClienteWeb().get("tipoPrecio").toString().equals("detalle"))){
                            updateTipoPrecio("detalle");
                        }
                    }
                }
            });
            // Same rule as the public button, for the "mayorista" type.
            mayoristaRadio.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue){
                        if (getClienteWeb() != null && getClienteWeb().get("tipoPrecio") == null){
                            updateTipoPrecio("mayorista");
                        }else if (getClienteWeb() != null && (getClienteWeb().get("tipoPrecio") != null && !getClienteWeb().get("tipoPrecio").toString().equals("mayorista"))){
                            updateTipoPrecio("mayorista");
                        }
                    }
                }
            });
            
            // Joined to the group only after the listeners are attached; every selection change
            // from here on runs through them.
            detalleRadio.setToggleGroup(precioGroup);
            publicRadio.setToggleGroup(precioGroup);
            mayoristaRadio.setToggleGroup(precioGroup);
            detalleRadio.setPadding(new Insets(12));
            mayoristaRadio.setPadding(new Insets(12));
            publicRadio.setPadding(new Insets(12));
            HBox box = new HBox(publicRadio, detalleRadio, mayoristaRadio);
            card.addComponent(hbox);
            card.addComponent(box);
        }
        return dataPane;
    }

    /**
     * Creates the table once and returns its underlying control, so the constructor and the photo
     * click show the same instance with its accumulated rows.
     */
    public Node getCustomerTable() {
        if (table == null) {
            table = new MaterialDesignTable<Map<String, Object>>() {
                @Override
                public Property[] getObservedProperties(Map<String, Object> t) {
                    return null;
                }

                @Override
                public Node getLayout() {
                    // Builds one row node; fillGraphic finds its parts again through the ids set
                    // here, which match those used by the detail card.
                    MaterialCircleImageView imageView = new MaterialCircleImageView(MaterialDesign.images.avatar, 52, false);
                    imageView.setId("photo");
                    MaterialDisplayText last = new MaterialDisplayText("");
                    last.setId("last");
                    last.setPadding(new Insets(0, 16, 0, 16));
                    last.setFontSize(15);
                    last.setColorCode(MaterialColor.material.INDIGO);
                    last.setWrapText(true);
                    MaterialDisplayText registro = new MaterialDisplayText("");
                    registro.setId("registro");
                    registro.setPadding(new Insets(0, 16, 0, 16));
                    registro.setFontSize(15);
                    registro.setColorCode(MaterialColor.material.INDIGO);
                    registro.setWrapText(true);
                    MaterialDisplayText uidText = new MaterialDisplayText("");
                    uidText.setId("uid");
                    uidText.setPadding(new Insets(0, 16, 0, 16));
                    uidText.setFontSize(13);
                    uidText.setColorCode(MaterialColor.material.BLUE);
                    uidText.setWrapText(true);
                    MaterialDisplayText data = new MaterialDisplayText("");
                    data.setId("data");
                    data.setPadding(new Insets(0, 16, 0, 16));
                    data.setFontSize(18);
                    data.setColorCode(MaterialColor.material.BLACK_87);
                    data.setWrapText(true);
                    MaterialDisplayText email = new MaterialDisplayText("");
                    email.setId("email");
                    email.setPadding(new Insets(0, 16, 0, 16));
                    email.setFontSize(14);
                    email.setColorCode(MaterialColor.material.BLACK_54);
                    email.setWrapText(true);
                    HBox row = new HBox(imageView, new VBox(data, uidText, email), new VBox(registro, last));
                    row.setAlignment(Pos.CENTER_LEFT);
                    return row;
                }

                @Override
                public void fillGraphic(Node graphic, Map<String, Object> value) {
                    // Fills a row the same way the clienteWeb listener fills the card, with the
                    // same "-" fallbacks, except that rows have no price buttons.
                    MaterialCircleImageView photo = (MaterialCircleImageView) graphic.lookup("#photo");
                    MaterialDisplayText displayName = (MaterialDisplayText) graphic.lookup("#data");
                    MaterialDisplayText email = (MaterialDisplayText) graphic.lookup("#email");
                    MaterialDisplayText uidText = (MaterialDisplayText) graphic.lookup("#uid");
                    MaterialDisplayText registro = (MaterialDisplayText) graphic.lookup("#registro");
                    MaterialDisplayText last = (MaterialDisplayText) graphic.lookup("#last");

                    String string = "";

                    if (value.get("uid") != null) {
                        string += value.get("uid") + ", ";
                    }

                    if (value.get("displayName") != null) {
                        string += value.get("displayName") + ", ";

                    }
                    if (value.get("email") != null) {
                        string += value.get("email") + ", ";

                    }

                    if (value.get("photoURL") != null) {
                        photo.setImage(new Image(value.get("photoURL").toString()));
                    } else {
                        photo.setImage(MaterialDesign.images.avatar);
                    }

                    if (value.get("displayName") != null) {
                        displayName.setText(value.get("displayName").toString());
                    } else {
                        displayName.setText("-");
                    }
                    if (value.get("email") != null) {
                        email.setText(value.get("email").toString());
                    } else {
                        email.setText("-");
                    }

                    if (value.get("uid") != null) {
                        uidText.setText(value.get("uid").toString());
                    } else {
                        uidText.setText("-");
                    }

                    // The stored timestamp text must parse as a long here as well.
                    if (value.get("timestamp") != null) {
                        Fecha reg = Fecha.fromTimestamp(Long.parseLong(value.get("timestamp").toString()));
                        registro.setText("Fecha de registro: " + reg.getHora().getAndroidLikeFormat() + ", " + reg.getFullSpanishDate());
                    } else {
                        registro.setText("Fecha de registro: -");
                    }
                    if (value.get("last-login") != null) {
                        Fecha reg = Fecha.fromTimestamp(Long.parseLong(value.get("last-login").toString()));
                        last.setText("Último inicio de sesión: " + reg.getHora().getAndroidLikeFormat() + ", " + reg.getFullSpanishDate());
                    } else {
                        last.setText("Último inicio de sesión: -");
                    }
                }

                @Override
                public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

                }

                @Override
                public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

                }

                // Passes the row's own map to the property, not a copy, so merges done later by
                // onChildChanged are visible through getClienteWeb. The card's labels are not
                // refilled by those merges.
                @Override
                public void onItemClicked(Map<String, Object> e, MouseEvent event) {
                    setClienteWeb(e);
                    showCustomerData();
                }
            };
        }
        return table.getTable();
    }

    /**
     * Shows the card as it was last filled; the selection itself must come from setClienteWeb.
     */
    public void showCustomerData() {
        setCenter(getCustomerData());
    }

    /**
     * The table must exist before the listener is registered, because every callback below reads
     * the table field.
     */
    public WebCustomersPane() {
        setPadding(new Insets(18));
        setCenter(getCustomerTable());
        // Firebase reports each existing child through onChildAdded once the listener is attached,
        // then reports later changes, so this one listener both loads and keeps the table in step.
        Firebase.getReference("web-customers").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                // Firebase callbacks may arrive off the JavaFX thread; the method reposts itself
                // with runLater and returns, so the table is only changed on the JavaFX thread.
                if (!Platform.isFxApplicationThread()) {
                    Platform.runLater(() -> onChildAdded(snapshot, previousChildName));
                    return;
                }
                // Each child of the node is expected to be an object, whose snapshot value comes
                // back as a map.
                Map<String, Object> map = (Map<String, Object>) snapshot.getValue();
                table.addItem(map);
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
                if (!Platform.isFxApplicationThread()) {
                    Platform.runLater(() -> onChildChanged(snapshot, previousChildName));
                    return;
                }
                // Finds the existing row by uid and copies the snapshot's values into that map in
                // place, instead of replacing the row, so a selected customer's map stays the same
                // object.
                Map<String, Object> map = (Map<String, Object>) snapshot.getValue();
                Map<String, Object> exist = null;
                Set<String> keys = map.keySet();
                for (Map<String, Object> m : table.getItemList()) {
                    // Every row map must hold a "uid" entry, or this comparison throws
                    // NullPointerException.
                    if (m.get("uid").equals(map.get("uid"))) {
                        exist = m;
                        break;
                    }
                }

                // A change for a uid with no row is ignored; no row is added for it.
                if (exist == null) {
                    return;
                }
                int updateCounter = 0;
                for (String key : keys) {
                    // Values are compared with !=, that is by object identity, so a new but equal
                    // object from the snapshot is still copied and counted. Keys missing from the
                    // snapshot are left in the existing map. For example, a snapshot whose
                    // tipoPrecio becomes "mayorista" copies that value, raises the counter to 1
                    // and triggers a refresh.
                    if (map.get(key) != exist.get(key)) {
                        exist.put(key, map.get(key));
                        updateCounter++;
                    }
                }
                // Refreshing only when something was copied avoids redrawing every visible row for
                // an empty merge.
                if (updateCounter > 0) {
                    table.getTable().refresh();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
                if (!Platform.isFxApplicationThread()) {
                    Platform.runLater(() -> onChildRemoved(snapshot));
                    return;
                }
                // Removes the first row whose uid matches the removed child's uid.
                Map<String, Object> map = (Map<String, Object>) snapshot.getValue();
                for (Map<String, Object> m : table.getItemList()) {
                    if (m.get("uid").equals(map.get("uid"))) {
                        table.getItemList().remove(m);
                        // Returning right after the removal stops the loop from going on over a
                        // list it has just changed, which would throw
                        // ConcurrentModificationException.
                        return;
                    }
                }
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }
}

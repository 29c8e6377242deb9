/*
 * Models one service or shipping company as four JavaFX string properties (id, nombre, email,
 * telefono) that screens can bind to, and ties the type to the "servidor" database node. Each
 * property is created lazily by its accessor, and the getters and setters go through those
 * accessors. updateFromFirebase copies the three data fields from a freshly read instance into
 * this one, so anything observing these properties sees the new values.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Service or shipping company stored under "servidor"; invoices keep a copy of it.
 */
public class Servidor extends FirebaseObject<Servidor> {

    /**
     * The property fields stay null until their xProperty accessor first runs, so other code
     * should always use the accessors rather than these fields.
     */
    private StringProperty id;
    private StringProperty nombre;
    private StringProperty email;
    private StringProperty telefono;

    public StringProperty idProperty() {
        if (id == null) {
            id = new SimpleStringProperty(this, "id");
        }
        return id;
    }

    public void setId(String val) {
        idProperty().set(val);
    }

    /**
     * The company's key under "servidor". A company read from that node has only its key, so the
     * key stands in; a copy kept inside an invoice has the id stored with it.
     */
    public String getId() {
        // Example: a record read with key K and no stored id returns K, while an invoice copy
        // whose id was set returns that id whatever its own key is.
        if (idProperty().get() == null) {
            return getKey();
        }
        return idProperty().get();
    }

    public StringProperty nombreProperty() {
        if (nombre == null) {
            nombre = new SimpleStringProperty(this, "nombre");
        }
        return nombre;
    }

    public void setNombre(String val) {
        nombreProperty().set(val);
    }

    public String getNombre() {
        return nombreProperty().get();
    }

    public StringProperty emailProperty() {
        if (email == null) {
            email = new SimpleStringProperty(this, "email");
        }
        return email;
    }

    public void setEmail(String val) {
        emailProperty().set(val);
    }

    public String getEmail() {
        return emailProperty().get();
    }

    public StringProperty telefonoProperty() {
        if (telefono == null) {
            telefono = new SimpleStringProperty(this, "telefono");
        }
        return telefono;
    }

    public void setTelefono(String val) {
        telefonoProperty().set(val);
    }

    public String getTelefono() {
        return telefonoProperty().get();
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        // ServidorPane queries this same node, so the two paths must match.
        return Firebase.getReference("servidor");
    }

    @Override
    protected void updateFromFirebase(Servidor u) {
        setNombre(u.getNombre());
        setEmail(u.getEmail());
        setTelefono(u.getTelefono());
    }

    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {
    }
}

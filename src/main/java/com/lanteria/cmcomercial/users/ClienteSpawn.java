package com.lanteria.cmcomercial.users;

import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.Direccion;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Copy of a client stored inside its sales. The id is the client's key under "customers"; the name
 * is its trade name.
 */
public class ClienteSpawn {

    private StringProperty id;
    private StringProperty name;
    private StringProperty email;
    private ObjectProperty<ArrayList<String>> emails;

    /**
     * Used by the database to read stored copies.
     */
    public ClienteSpawn() {
    }

    /**
     * emails gathers the client's addresses (billing, shipping, collections) without blanks or
     * repeats; email is the first of them, or null when the client has none.
     */
    public ClienteSpawn(Cliente cliente) {
        setId(cliente.getKey());
        setName(cliente.getNombreComercial());
        ArrayList<String> list = new ArrayList<>();
        addEmail(list, cliente.getFacturacion());
        addEmail(list, cliente.getConsignacion());
        addEmail(list, cliente.getEmailCobranza());
        setEmails(list);
        // The billing address comes first, so email is the billing e-mail whenever the client has
        // one.
        setEmail(list.isEmpty() ? null : list.get(0));
    }

    /**
     * A missing address adds nothing.
     */
    private static void addEmail(ArrayList<String> list, Direccion direccion) {
        if (direccion != null) {
            addEmail(list, direccion.getEmail());
        }
    }

    private static void addEmail(ArrayList<String> list, String email) {
        if (email != null && !email.trim().isEmpty() && !list.contains(email.trim())) {
            list.add(email.trim());
        }
    }

    public StringProperty idProperty() {
        // Each property is created on first use; the other three follow the same pattern.
        if (id == null) {
            id = new SimpleStringProperty(this, "id");
        }
        return id;
    }

    public void setId(String val) {
        idProperty().set(val);
    }

    public String getId() {
        return idProperty().get();
    }

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty(this, "name");
        }
        return name;
    }

    public void setName(String val) {
        nameProperty().set(val);
    }

    public String getName() {
        return nameProperty().get();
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

    /**
     * Starts as an empty list, so a copy stored without addresses reads as none.
     */
    public ObjectProperty<ArrayList<String>> emailsProperty() {
        if (emails == null) {
            emails = new SimpleObjectProperty<>(this, "emails");
            emails.set(new ArrayList<String>());
        }
        return emails;
    }

    public void setEmails(ArrayList<String> val) {
        emailsProperty().set(val);
    }

    public ArrayList<String> getEmails() {
        return emailsProperty().get();
    }
}

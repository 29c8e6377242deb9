package com.lanteria.cmcomercial.users;

import com.lanteria.cmcomercial.Direccion;
import com.lanteria.cmcomercial.providers.Provider;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Copy of a provider stored inside its purchases. The id is the provider's key under "providers";
 * the name is its trade name.
 */
public class ProveedorSpawn {

    private StringProperty id;
    private StringProperty name;
    private StringProperty email;

    /**
     * Used by the database to read stored copies.
     */
    public ProveedorSpawn() {
    }

    /**
     * The e-mail is the first address the provider has: billing, then reception, then
     * collections; null when it has none.
     */
    public ProveedorSpawn(Provider provider) {
        setId(provider.getKey());
        setName(provider.getNombreComercial());
        // Unlike ClienteSpawn, only a single address is kept.
        String mail = email(provider.getFacturacion());
        if (mail == null) {
            mail = email(provider.getRecepcion());
        }
        // The collections e-mail is a plain string, not an address, so it needs its own blank
        // check.
        if (mail == null && provider.getEmailCobranza() != null && !provider.getEmailCobranza().trim().isEmpty()) {
            mail = provider.getEmailCobranza().trim();
        }
        setEmail(mail);
    }

    private static String email(Direccion direccion) {
        // A null address, a null e-mail or one made only of spaces all give null, so the caller
        // moves on to the next source.
        if (direccion == null || direccion.getEmail() == null || direccion.getEmail().trim().isEmpty()) {
            return null;
        }
        // Trimmed, so surrounding spaces are never stored.
        return direccion.getEmail().trim();
    }

    public StringProperty idProperty() {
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
}

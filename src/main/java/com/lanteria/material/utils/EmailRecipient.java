/*
 * Holds three string properties, each created on first use. The getter and setter of each property
 * go through the property, so bindings and listeners see every change made with setName, setEmail
 * or setTipo.
 */
package com.lanteria.material.utils;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One address of a mailing list: who it belongs to (name and kind) and the address.
 */
public class EmailRecipient {

    /**
     * These are the two values expected in tipo; setTipo itself accepts any string.
     */
    public static final String TIPO_CLIENTE = "Cliente";
    public static final String TIPO_USUARIO = "Usuario";

    private StringProperty name;
    private StringProperty email;
    private StringProperty tipo;

    public StringProperty nameProperty() {
        // The property is created the first time it is needed, so a getter called before any
        // setter returns null from a new, empty property.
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
     * TIPO_CLIENTE or TIPO_USUARIO.
     */
    public StringProperty tipoProperty() {
        if (tipo == null) {
            tipo = new SimpleStringProperty(this, "tipo");
        }
        return tipo;
    }

    public void setTipo(String val) {
        tipoProperty().set(val);
    }

    public String getTipo() {
        return tipoProperty().get();
    }
}

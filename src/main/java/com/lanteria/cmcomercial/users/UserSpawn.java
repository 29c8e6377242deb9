package com.lanteria.cmcomercial.users;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Copy of a user stored inside the records the user made (sales, payments, status changes). The id
 * is the user's key under "users".
 */
public class UserSpawn {

    private StringProperty id;
    private StringProperty name;
    private StringProperty email;

    /**
     * Used by the database to read stored copies.
     */
    public UserSpawn() {
    }

    /**
     * The user must not be null. Its values are copied once, so later changes to the user do not
     * reach this copy.
     */
    public UserSpawn(User user) {
        setId(user.getKey());
        setName(user.getName());
        setEmail(user.getEmail());
    }

    /**
     * Each property is created on first access, so a copy read from the database with a field
     * missing returns null for it.
     */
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

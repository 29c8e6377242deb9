/*
 * Records one status change on a sale: the user who made it, a status string, optional cancel data
 * and a cancelled flag, stored as a Firebase object with a timestamp. Each property is created on
 * first access, so the getters and setters go through the property accessor and never meet a null
 * property. The class gives no database reference of its own, and a refresh from Firebase copies
 * back only the timestamp.
 */
package com.lanteria.cmcomercial.venta;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.cmcomercial.CancelData;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class StatusChange extends FirebaseObject<StatusChange> {

    private ObjectProperty<UserSpawn> user;
    private StringProperty status;
    private ObjectProperty<CancelData> cancelData;
    private BooleanProperty cancelado;

    /**
     * Returns true so a timestamp is kept, and that timestamp is the only value updateFromFirebase
     * copies.
     */
    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }

    /**
     * Created on first use with this object as bean and "user" as name, the same pattern the other
     * three properties follow.
     */
    public ObjectProperty<UserSpawn> userProperty() {
        if (user == null) {
            user = new SimpleObjectProperty<UserSpawn>(this, "user");
        }
        return user;
    }

    public void setUser(UserSpawn val) {
        userProperty().set(val);
    }

    public UserSpawn getUser() {
        return userProperty().get();
    }

    public StringProperty statusProperty() {
        if (status == null) {
            status = new SimpleStringProperty(this, "status");
        }
        return status;
    }

    public void setStatus(String val) {
        statusProperty().set(val);
    }

    public String getStatus() {
        return statusProperty().get();
    }

    /**
     * Always null: this class names no database location of its own.
     */
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return null;
    }

    @Override
    protected void updateFromFirebase(StatusChange u) {
        setTimeStamp(u.getLongTimeStamp());
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {
    }

    public ObjectProperty<CancelData> cancelDataProperty() {
        if (cancelData == null) {
            cancelData = new SimpleObjectProperty<CancelData>(this, "cancelData");
        }
        return cancelData;
    }

    public void setCancelData(CancelData val) {
        cancelDataProperty().set(val);
    }

    public CancelData getCancelData() {
        return cancelDataProperty().get();
    }

    public BooleanProperty canceladoProperty() {
        if (cancelado == null) {
            cancelado = new SimpleBooleanProperty(this, "cancelado");
        }
        return cancelado;
    }

    public void setCancelado(boolean val) {
        canceladoProperty().set(val);
    }

    /**
     * Until set, the flag reads false, the default value of SimpleBooleanProperty.
     */
    public boolean getCancelado() {
        return canceladoProperty().get();
    }
}

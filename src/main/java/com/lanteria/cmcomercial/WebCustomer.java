/*
 * A customer record kept under the "web-customers" Firebase reference, exposing its fields as
 * lazily created JavaFX properties. Each xxxProperty() method creates its property on first call,
 * and the matching getter and setter always go through it. A get before any set returns the
 * property default: null for strings, false for emailVerified and 0 for timestamp. Updates from
 * Firebase and the insertion callback do nothing here.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class WebCustomer extends FirebaseObject<WebCustomer> {

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        // The same node is used by WebCustomerWrapper, so both read and write one set of customer
        // records.
        return Firebase.getReference("web-customers");
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {

    }

    /**
     * Left empty, so a WebCustomer received from Firebase does not change the values held in this
     * instance.
     */
    @Override
    protected void updateFromFirebase(WebCustomer user) {

    }

    /**
     * Null until displayNameProperty() first runs; code in this class reaches it only through that
     * method.
     */
    private StringProperty displayName;
    public StringProperty displayNameProperty() {
        // Creating the property on first use means a customer whose display name is never touched
        // allocates no property. The bean and name passed in let listeners tell which field
        // changed.
        if (displayName == null)
            displayName = new SimpleStringProperty(this, "displayName");
        return displayName;
    }

    public void setDisplayName(String val) {
        displayNameProperty().set(val);
    }

    public String getDisplayName() {
        return displayNameProperty().get();
    }


    private StringProperty email;
    public StringProperty emailProperty() {
        if (email == null)
            email = new SimpleStringProperty(this, "email");
        return email;
    }

    public void setEmail(String val) {
        emailProperty().set(val);
    }

    public String getEmail() {
        return emailProperty().get();
    }


    /**
     * A SimpleBooleanProperty starts as false, so getEmailVerified returns false until a value is
     * set.
     */
    private BooleanProperty emailVerified;
    public BooleanProperty emailVerifiedProperty() {
        if (emailVerified == null)
            emailVerified = new SimpleBooleanProperty(this, "emailVerified");
        return emailVerified;
    }

    public void setEmailVerified(boolean val) {
        emailVerifiedProperty().set(val);
    }

    public boolean getEmailVerified() {
        return emailVerifiedProperty().get();
    }


    /**
     * The last login is kept as text, not as a number like timestamp.
     */
    private StringProperty lastLogin;
    public StringProperty lastLoginProperty() {
        if (lastLogin == null)
            lastLogin = new SimpleStringProperty(this, "lastLogin");
        return lastLogin;
    }

    public void setLastLogin(String val) {
        lastLoginProperty().set(val);
    }

    public String getLastLogin() {
        return lastLoginProperty().get();
    }


    private StringProperty photoURL;
    public StringProperty photoURLProperty() {
        if (photoURL == null)
            photoURL = new SimpleStringProperty(this, "photoURL");
        return photoURL;
    }

    public void setPhotoURL(String val) {
        photoURLProperty().set(val);
    }

    public String getPhotoURL() {
        return photoURLProperty().get();
    }


    private StringProperty uid;
    public StringProperty uidProperty() {
        if (uid == null)
            uid = new SimpleStringProperty(this, "uid");
        return uid;
    }

    public void setUid(String val) {
        uidProperty().set(val);
    }

    public String getUid() {
        return uidProperty().get();
    }


    /**
     * A SimpleLongProperty starts at 0, which getTimestamp returns until setTimestamp is called.
     */
    private LongProperty timestamp;
    public LongProperty timestampProperty() {
        if (timestamp == null)
            timestamp = new SimpleLongProperty(this, "timestamp");
        return timestamp;
    }

    public void setTimestamp(long val) {
        timestampProperty().set(val);
    }

    public long getTimestamp() {
        return timestampProperty().get();
    }


}

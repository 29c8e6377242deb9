package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.utils.Firebase;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * The program's connection to its Firebase project (settings "firebase.*"): it starts the Admin
 * SDK, follows whether the database is reachable and names the main nodes.
 */
public class FirebaseConnection {

    private BooleanProperty connected;

    /**
     * Starts the Firebase app with the service account, database and bucket of the settings;
     * database requests then run as the given uid.
     */
    public void initialize(String customUID) {
        Firebase firebase = new Firebase(R.setting("firebase.serviceAccount"), R.setting("firebase.databaseURL"),
                customUID, R.setting("firebase.storageBucket"));
        firebase.initApp();
        // A Firebase path that reports whether this client is linked to the server.
        FirebaseDatabase.getInstance().getReference(".info/connected").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                // A missing value counts as disconnected.
                setConnected(Boolean.TRUE.equals(ds.getValue(Boolean.class)));
            }

            @Override
            public void onCancelled(DatabaseError de) {
                // Only logged; connected keeps its last value.
                System.out.println("The firebase read failed: " + de.getCode());
            }
        });
    }

    /**
     * Whether the database can be reached now; it changes off the JavaFX thread.
     */
    public BooleanProperty connectedProperty() {
        if (connected == null) {
            connected = new SimpleBooleanProperty(this, "connected");
        }
        return connected;
    }

    /**
     * Only the database listener writes it, from the database's event thread, so JavaFX bindings
     * on it must move to the JavaFX thread.
     */
    private void setConnected(boolean val) {
        connectedProperty().set(val);
    }

    public boolean getConnected() {
        return connectedProperty().get();
    }

    public DatabaseReference getSaleOrderReference() {
        return Firebase.getReference("sales");
    }

    public DatabaseReference getPurchaseOrderReference() {
        return Firebase.getReference("purchases");
    }

    public DatabaseReference getArticleReference() {
        return Firebase.getReference("articles");
    }

    public DatabaseReference getUserReference() {
        return Firebase.getReference("users");
    }

    public DatabaseReference getUserProfileReference() {
        return Firebase.getReference("user-profiles");
    }
}

/*
 * Hands out sequential numeric ids from a counter node stored in the Realtime Database next to the
 * records. The counter sits at childName + "-counter" under a parent reference. retrieveNewId runs
 * a transaction on it that writes firstAutoincrement when the counter is absent and otherwise adds
 * augmentInterval. The committed value and a reference to childName are then passed to the
 * subclass's onNextRetrieved. The three properties are created lazily and can be changed between
 * calls.
 */
package com.lanteria.material.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.material.components.MaterialToast;

import javafx.application.Platform;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Permite generar un id autoincrementable para un registro nuevo (push) <br>
 * Sobreescribe el metodo {@link #onNextRetrieved(long, DatabaseReference) } para que se ejecute un
 * metodo que cree un registro nuevo con este id
 */
public abstract class FirebaseAutoincrement<T> {

    /**
     * The parent node that holds both the records child and its counter sibling.
     */
    private DatabaseReference ref;

    private StringProperty childName;
    private LongProperty augmentInterval;
    private LongProperty firstAutoincrement;

    public StringProperty childNameProperty() {
        if (childName == null) {
            childName = new SimpleStringProperty(this, "childName");
        }
        return childName;
    }

    public void setChildName(String val) {
        childNameProperty().set(val);
    }

    public String getChildName() {
        return childNameProperty().get();
    }

    /**
     * Created on first access with a default step of 1.
     */
    public LongProperty augmentIntervalProperty() {
        if (augmentInterval == null) {
            augmentInterval = new SimpleLongProperty(this, "augmentInterval");
            augmentInterval.set(1);
        }
        return augmentInterval;
    }

    public void setAugmentInterval(long val) {
        augmentIntervalProperty().set(val);
    }

    public long getAugmentInterval() {
        return augmentIntervalProperty().get();
    }

    /**
     * Splits one reference into parent and key. For example, a reference at /orders gives the root
     * as parent, childName "orders" and the counter "orders-counter".
     */
    public FirebaseAutoincrement(DatabaseReference refe) {
        this.ref = refe.getParent();
        setChildName(refe.getKey());
        setFirstAutoincrement(1);
    }

    public FirebaseAutoincrement(DatabaseReference parentRef, String name) {
        this.ref = parentRef;
        setChildName(name);
        setFirstAutoincrement(1);
    }

    /**
     * val becomes the first id handed out when no counter exists yet.
     */
    public FirebaseAutoincrement(DatabaseReference parentRef, String name, long val) {
        this.ref = parentRef;
        setChildName(name);
        setFirstAutoincrement(val);
    }

    /**
     * Se ejecuta cuando se ha encontrado el id de forma exitosa
     */
    public abstract void onNextRetrieved(long id, DatabaseReference ref);

    public LongProperty firstAutoincrementProperty() {
        if (firstAutoincrement == null) {
            firstAutoincrement = new SimpleLongProperty(this, "firstAutoincrement");
        }
        return firstAutoincrement;
    }

    public void setFirstAutoincrement(long val) {
        firstAutoincrementProperty().set(val);
    }

    public long getFirstAutoincrement() {
        return firstAutoincrementProperty().get();
    }

    /**
     * Trace: with no counter and defaults, calls yield 1, 2, 3; with first 100 and interval 10
     * they yield 100, 110, 120. The SDK reruns the transaction when the counter changes
     * concurrently, so concurrent callers each receive a distinct value.
     */
    public void retrieveNewId() {

        ref.child(getChildName() + "-counter").runTransaction(new Transaction.Handler() {

            @Override
            public Transaction.Result doTransaction(MutableData currentData) {
                // The SDK may first call this with a locally guessed null. In that case the
                // transaction retries against the server value.
                if (currentData.getValue() == null) {
                    currentData.setValue(getFirstAutoincrement());
                } else {
                    // The cast requires the counter to be stored as a whole number.
                    currentData.setValue(((Long) currentData.getValue()) + getAugmentInterval());
                }

                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError de, boolean bln, DataSnapshot snapshot) {
                // On failure onNextRetrieved is never called. The toast goes through runLater
                // because onComplete runs on an SDK thread.
                if (de != null) {
                    System.out.println("Firebase counter increment failed.");
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("Fallo de conexión, revise su conexión a internet y reintente", MaterialToast.LENGTH_LONG).unhide();
                        }
                    });

                    System.err.println(de.getMessage());
                } else {
                    System.out.println("Firebase counter increment succeeded.");

                    // The snapshot holds the committed counter value. Parsing its text avoids
                    // depending on the exact boxed numeric type.
                    onNextRetrieved(Long.parseLong(snapshot.getValue().toString()), ref.child(getChildName()));
                }
            }
        });

    }

}

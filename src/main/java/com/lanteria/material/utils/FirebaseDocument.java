/*
 * Loads one database object at a path into a JavaFX property and reports it through onDataChanged.
 * The constructor starts a single read of the reference from Firebase.getReference(path). The
 * snapshot is mapped to type, given its key, and stored with setObject, whose change listener
 * calls onDataChanged. The value is read once and not followed afterwards.
 */
package com.lanteria.material.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public abstract class FirebaseDocument<T> {

   private ObjectProperty<T> object;

    public abstract void onDataChanged(T newValue);
    
    /**
     * Created lazily; the listener reports only real changes, so setting the same object again, or
     * null over null, doesn't call onDataChanged.
     */
    public ObjectProperty<T> objectProperty() {
        if (object == null) {
            object = new SimpleObjectProperty();
            object.addListener(new ChangeListener<T>() {
                @Override
                public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                    onDataChanged(newValue);
                }
            });
        }
        return object;
    }

    public void setObject(T obj) {
        objectProperty().set(obj);
    }

    public T getObject() {
        return objectProperty().get();
    }

    public FirebaseDocument(Class<T> type, String path) {
        DatabaseReference ref = Firebase.getReference(path);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                try {
                    // getValue returns null when nothing is stored at the path. The cast and
                    // setKey then throw NullPointerException, and setObject(null) calls
                    // onDataChanged only if an object was set before.
                    T t = ds.getValue(type);
                    ((FirebaseObject) t).setKey(ds.getKey());
                    setObject(t);
                } catch (NullPointerException ex) {
                    setObject(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError de) {
            }

        });
    }
}

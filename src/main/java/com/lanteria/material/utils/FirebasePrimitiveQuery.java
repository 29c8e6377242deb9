package com.lanteria.material.utils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Follows a single value of the database, such as a setting, and reports each new value.
 */
public abstract class FirebasePrimitiveQuery<T> {

    private Class<T> type;

    public FirebasePrimitiveQuery(Class<T> type) {
        this.type = type;
    }

    /**
     * The database path of the value, e.g. "settings/turnDownTime".
     */
    public abstract String getFirebaseReference();

    /**
     * Called with the value when the query starts and on every change, off the JavaFX thread; not
     * called while the path holds nothing.
     */
    public abstract void onObjectChanged(T newObject);

    public void query() {
        // The listener is never removed. Each call to query() adds another, and each one reports
        // every change.
        Firebase.getReference(getFirebaseReference()).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot ds) {
                // Null while the path holds nothing. Such events are skipped, so a removal is
                // never reported.
                T value = ds.getValue(type);
                if (value != null) {
                    onObjectChanged(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError de) {
                System.out.println("The firebase read failed: " + de.getCode());
            }
        });
    }
}

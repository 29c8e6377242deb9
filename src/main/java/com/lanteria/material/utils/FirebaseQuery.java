package com.lanteria.material.utils;

import com.google.firebase.database.DataSnapshot;

/**
 * A FirebaseCustomQuery whose children are mapped to the type the way
 * DataSnapshot.getValue(Class) maps them (public getters and setters, @Exclude respected).
 */
public abstract class FirebaseQuery<T> extends FirebaseCustomQuery<T> {

    private Class<T> type;

    /**
     * @param type es el tipo (el T.class) del resultado del query
     */
    public FirebaseQuery(Class<T> type) {
        super(type);
        this.type = type;
    }

    @Override
    public T getCustomObject(DataSnapshot ds, String string) {
        // Null when the child holds nothing. The string argument is not used here.
        return ds.getValue(type);
    }
}

/*
 * Callback receiving the key and the object of an inserted entry.
 */
package com.lanteria.material.utils;

public interface FirebaseInsertCallback<T> {
    public void onObjectInserted(String key, T object);
}

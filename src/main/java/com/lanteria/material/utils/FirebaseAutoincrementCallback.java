/*
 * Receives the key and the saved object after an insert into Firebase.
 */
package com.lanteria.material.utils;

public interface FirebaseAutoincrementCallback<T> {

    public void onInsertedToFirebase(String customKey, T savedObj);
}

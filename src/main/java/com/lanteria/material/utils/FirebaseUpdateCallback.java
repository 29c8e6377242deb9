package com.lanteria.material.utils;

/**
 * Receives the key and the object once an update has been written.
 */
public interface FirebaseUpdateCallback {

    /**
     * object is what getObject() returned, also after a failed write.
     */
    public void onUpdatedToFirebase(String key, Object object);
}

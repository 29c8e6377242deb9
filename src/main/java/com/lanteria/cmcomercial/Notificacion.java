/*
 * Maps notification objects to the "notifications" Firebase reference. Both Firebase callbacks are
 * empty, so notifications that are loaded or inserted change no local state.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

public class Notificacion extends FirebaseObject<Notificacion>
{

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("notifications");
    }

    @Override
    protected void updateFromFirebase(Notificacion notificacion) {}

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {}
    
}

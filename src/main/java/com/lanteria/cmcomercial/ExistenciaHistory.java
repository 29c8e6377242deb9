/*
 * Binds history entries to the articleHistory node of the Firebase database through the
 * FirebaseObject base class. Its update and insert hooks are empty, so incoming data and inserts
 * change nothing in the object.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

public class ExistenciaHistory extends FirebaseObject<ExistenciaHistory>{
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("articleHistory");
    }

    @Override
    protected void updateFromFirebase(ExistenciaHistory other) {

    }

    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {

    }
}

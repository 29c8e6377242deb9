/*
 * Message record stored in Firebase under "metas", holding one text property and a timestamp.
 * updateFromFirebase refreshes the local copy from a fetched instance, copying only the message.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Meta extends FirebaseObject<Meta>
{
    private StringProperty mensaje;
    public StringProperty mensajeProperty()
    {
        if(mensaje == null) mensaje = new SimpleStringProperty(this, "mensaje");
        return mensaje;
    }

    @Override
    public boolean shouldIncludeTimestamp()
    {
        return true;
    }

    public void setMensaje(String val) { mensajeProperty().set(val); }
    public String getMensaje() { return mensajeProperty().get(); }

    @Override
    public DatabaseReference retrieveFirebaseReference()
    {
        return Firebase.getReference("metas");
    }

    @Override
    protected void updateFromFirebase(Meta u)
    {
        setMensaje(u.getMensaje());
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref)
    {

    }
}

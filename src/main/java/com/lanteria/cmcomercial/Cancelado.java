/*
 * Firebase object that carries a user snapshot. getUser returns the UserSpawn given to setUser or,
 * while none is set, the current user's spawn from FirebaseGlobal. It asks for a timestamp on
 * writes, and its update and insert hooks do nothing.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.FirebaseObject;

public class Cancelado extends FirebaseObject<Cancelado>
{
    private UserSpawn userSpawn;

    public UserSpawn getUser()
    {
        if(userSpawn!=null)
        {
            return userSpawn;
        }

        return FirebaseGlobal.getCurrentUser().getSpawn();
    }

    public void setUser(UserSpawn u)
    {
        userSpawn = u;
    }

    @Override
    public boolean shouldIncludeTimestamp()
    {
       return true;
    }

    @Override
    public DatabaseReference retrieveFirebaseReference()
    {
        return null;
    }

    @Override
    protected void updateFromFirebase(Cancelado u)
    {

    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref)
    {

    }
}

/*
 * Records who performed a cancellation and when, keeping each value in a lazily created JavaFX
 * property. Each user getter falls back to the current user from FirebaseGlobal while its property
 * is null, so an object nobody filled in reports the signed-in user. The timestamp is sent as
 * Firebase's server placeholder until a real value is set.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class CancelData
{
    private StringProperty uid;
    private StringProperty userName;
    private StringProperty userEmail;
    private LongProperty timestamp;

    public StringProperty uidProperty()
    {
        if(uid==null)
        {
            uid = new SimpleStringProperty(this,"uid");
        }
        return uid;
    }

    public void setUid(String val)
    {
        uidProperty().set(val);
    }

    public String getUid()
    {
        if(uidProperty().get()==null)
        {
            return FirebaseGlobal.getCurrentUser().getKey();
        }
        return uidProperty().get();
    }

    public StringProperty userNameProperty()
    {
        if(userName==null)
        {
            userName = new SimpleStringProperty(this,"userName");
        }
        return userName;
    }

    public void setUserName(String val)
    {
        userNameProperty().set(val);
    }

    public String getUserName()
    {
        if(userNameProperty().get()==null)
        {
            return FirebaseGlobal.getCurrentUser().getName();
        }
        return userNameProperty().get();
    }

    public StringProperty userEmailProperty()
    {
        if(userEmail==null)
        {
            userEmail = new SimpleStringProperty(this,"userEmail");
        }
        return userEmail;
    }

    public void setUserEmail(String val)
    {
        userEmailProperty().set(val);
    }

    public String getUserEmail()
    {
        if(userEmailProperty().get()==null)
        {
            return FirebaseGlobal.getCurrentUser().getEmail();
        }
        return userEmailProperty().get();
    }


    /**
     * Excluded from Firebase mapping so only getTimestamp is written; returns 0 until a timestamp
     * is set.
     */
    @Exclude
    public long getLongTimestamp()
    {
        return timestampProperty().get();
    }

    public Object getTimestamp()
    {
        // The first read at 0 stores the local clock and returns ServerValue.TIMESTAMP, so the
        // database fills in its own time. Any later read returns the stored long instead of the
        // placeholder.
        if(getLongTimestamp()==0)
        {
            setTimestamp(System.currentTimeMillis());
            return ServerValue.TIMESTAMP;
        }

        return getLongTimestamp();
    }

    public void setTimestamp(long timeStamp)
    {
        timestampProperty().set(timeStamp);
    }


    public LongProperty timestampProperty()
    {
        if(timestamp==null)
        {
            timestamp = new SimpleLongProperty(this,"timeStamp");
        }
        return timestamp;
    }
}

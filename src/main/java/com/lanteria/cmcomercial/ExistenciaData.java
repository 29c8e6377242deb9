/*
 * Holds one stock record as JavaFX properties that are created on first access and that Firebase
 * reads through the getters, while @Exclude keeps name, callbacks and lotes out of the stored
 * data. Any change to cantidad, whether through setCantidad or the property itself, runs every
 * registered ExistenciaChangeCallback with the old and new values cut to long. getTimestamp hands
 * Firebase its server-time placeholder on the first write. getUser falls back to the signed-in
 * user when no user has been set.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.UserAuth;

import java.util.ArrayList;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class ExistenciaData {

    /**
     * Kept out of Firebase serialization, so a loaded record has no name until setName is called.
     */
    @Exclude
    private StringProperty name;

    @Exclude
    private ArrayList<ExistenciaChangeCallback> callbacks;

    private LongProperty timestamp;

    private Map<String,String> timestampValue;

    private ObjectProperty<UserSpawn> user;

    private DoubleProperty cantidad;

    /**
     * A plain field with no property and no default, so getLotes returns null until setLotes is
     * called.
     */
    @Exclude
    private Map<String,Object> lotes;

    public ExistenciaData() {

    }

    @Exclude
    public StringProperty nameProperty() {
        if ( name == null ) {
            name = new SimpleStringProperty( this , "name" );
        }

        return name;
    }

    @Exclude
    public void setName( String val ) {
        nameProperty().set( val );
    }

    @Exclude
    public String getName() {
        return nameProperty().get();
    }

    /**
     * Created on first use, and duplicates are allowed, so a callback added twice is called twice
     * per change.
     */
    @Exclude
    public ArrayList<ExistenciaChangeCallback> getCallbacks() {
        if ( callbacks == null ) {
            callbacks = new ArrayList<>();
        }

        return callbacks;
    }

    @Exclude
    public void addDataUpdatedCallback( ExistenciaChangeCallback callback ) {
        getCallbacks().add(callback);
    }

    /**
     * Runs the callbacks in the order they were added, on the thread that changed cantidad. A
     * callback that adds another callback during this loop makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    @Exclude
    public void onDataUpdated( long old , long n ) {
        for ( ExistenciaChangeCallback call : getCallbacks() ) {
            call.onExistenciaUpdated( old , n );
        }
    }

    public LongProperty timestampProperty() {
        if ( timestamp == null ) {
            timestamp = new SimpleLongProperty( this , "timeStamp" );
        }

        return timestamp;
    }

    @Exclude
    public long getLongTimestamp() {
        return timestampProperty().get();
    }

    /**
     * While no time is stored (0), this stores the local clock and returns ServerValue.TIMESTAMP,
     * so the database writes its own time. Every later call returns the stored long instead. For
     * example, the first call returns the placeholder and the second returns the local millis
     * saved by the first.
     */
    public Object getTimestamp() {
        if ( getLongTimestamp() == 0 ) {
            setTimestamp( System.currentTimeMillis() );
            return ServerValue.TIMESTAMP;
        }else{
            return getLongTimestamp();
        }
    }

    public void setTimestamp( long timestamp ) {
        timestampProperty().set( timestamp );
    }

    public ObjectProperty<UserSpawn> userProperty() {
        if ( user == null ) {
            user = new SimpleObjectProperty<>( this , "user" );
        }

        return user;
    }

    public void setUser( UserSpawn val ) {
        userProperty().set( val );
    }

    /**
     * The fallback user is built through UserHelper on every call and is never stored, so
     * userProperty stays null.
     */
    public UserSpawn getUser() {
        if ( userProperty().get() != null ) {
            return userProperty().get();
        }else{
            return UserHelper.getUserSpawn( UserAuth.getCurrentUser() );
        }
    }

    public DoubleProperty cantidadProperty() {
        if ( cantidad == null ) {
            cantidad = new SimpleDoubleProperty( this , "cantidad" );
            // The listener is attached only once, when the property is first created. Both values
            // are truncated: a change from 2.9 to 5.7 reports 2 and 5, and a change from 2.1 to
            // 2.9 still fires, reporting 2 and 2.
            cantidad.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    onDataUpdated( oldValue.longValue() , newValue.longValue() );
                }
            });
        }

        return cantidad;
    }

    public void setCantidad( double val ) {
        cantidadProperty().set( val );
    }

    public double getCantidad() {
        return cantidadProperty().get();
    }

    @Exclude
    public Map<String, Object> getLotes() {
        return lotes;
    }

    @Exclude
    public void setLotes(Map<String, Object> val) {
        this.lotes = val;
    }

}

/*
 * Holds one price-list entry, an article id, an amount and a last-update timestamp, in lazily
 * created JavaFX properties exposed through plain getters and setters.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ListaPreciosRow {
    private StringProperty objectId;

    public StringProperty objectIdProperty() {
        if(objectId==null)
        {
            objectId=new SimpleStringProperty(this,"objectId");
        }

        return objectId;
    }

    public void setObjectId(String val)
    {
        objectIdProperty().set(val);
    }

    public String getObjectId()
    {
        return objectIdProperty().get();
    }

    private DoubleProperty cantidad;

    public DoubleProperty cantidadProperty() {
        if(cantidad==null)
        {
            cantidad=new SimpleDoubleProperty(this,"cantidad");
        }

        return cantidad;
    }

    public void setCantidad(double val)
    {
        cantidadProperty().set(val);
    }

    public double getCantidad()
    {
        return cantidadProperty().get();
    }


    private LongProperty lastUpdate;

    public LongProperty lastUpdateProperty() {
        if(lastUpdate==null)
        {
            lastUpdate=new SimpleLongProperty(this,"lastUpdate");
        }

        return lastUpdate;
    }

    /**
     * Excluded so that only getLastUpdate represents this field when the row is serialized.
     */
    @Exclude
    public long getLongLastUpdate()
    {
        return lastUpdateProperty().get();
    }

    // An unset timestamp is sent as the server timestamp placeholder
    public Object getLastUpdate()
    {
        // The first read also stores the local time, so a second read returns that long instead of
        // the placeholder.
        if(getLongLastUpdate()==0)
        {
            setLastUpdate(System.currentTimeMillis());
            return ServerValue.TIMESTAMP;
        }
        return getLongLastUpdate();
    }

    public void setLastUpdate(long timeStamp)
    {
        lastUpdateProperty().set(timeStamp);
    }

    /**
     * No-argument constructor, needed when Firebase builds rows from stored data.
     */
    public ListaPreciosRow()
    {

    }

    /**
     * The article id becomes the objectId, the same key ListaPrecios uses for its row maps.
     */
    public ListaPreciosRow(String articleId, double cantidad)
    {
        setObjectId(articleId);
        setCantidad(cantidad);
    }

}

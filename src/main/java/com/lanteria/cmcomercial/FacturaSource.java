/*
 * Links an invoice to one sale or purchase by id, with a total amount and a type, stored as JavaFX
 * properties created on first access. porcentaje is marked @Exclude on all three of its accessors,
 * so Firebase neither stores it nor reads it back, and it stays 0 on a loaded object until set.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.Exclude;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FacturaSource {

    /**
     * These are public and not final; the class itself never compares against them.
     */
    public static String TYPE_VENTA = "venta";
    public static String TYPE_COMPRA = "compra";

    private StringProperty id;
    private DoubleProperty porcentaje;
    private StringProperty type;
    private DoubleProperty total;


    public FacturaSource() {

    }

    /**
     * The amount argument is stored as total. type is not checked against TYPE_VENTA or
     * TYPE_COMPRA.
     */
    public FacturaSource( String id , double cantidad , String type ) {
        setId( id );
        setTotal( cantidad );
        setType( type );
    }

    public StringProperty idProperty() {
        if ( id == null ) {
            id = new SimpleStringProperty( this , "id" );
        }

        return id;
    }

    public void setId( String val ) {
        idProperty().set( val );
    }

    public String getId() {
        return idProperty().get();
    }

    /**
     * Reading this before any set gives 0, the SimpleDoubleProperty default.
     */
    @Exclude
    public DoubleProperty porcentajeProperty() {
        if ( porcentaje == null ) {
            porcentaje = new SimpleDoubleProperty( this , "porcentaje" );
        }
        return porcentaje;
    }

    @Exclude
    public void setPorcentaje( double val ) {
        porcentajeProperty().set( val );
    }

    @Exclude
    public double getPorcentaje() {
        return porcentajeProperty().get();
    }

    public StringProperty typeProperty() {
        if ( type == null ) {
            type = new SimpleStringProperty( this , "type" );
        }

        return type;
    }

    public void setType( String val ) {
        typeProperty().set( val );
    }

    public String getType() {
        return typeProperty().get();
    }

    public DoubleProperty totalProperty() {
        if ( total == null ) {
            total = new SimpleDoubleProperty( this , "total" );
        }

        return total;
    }

    public void setTotal( double val ) {
        totalProperty().set( val );
    }

    public double getTotal() {
        return totalProperty().get();
    }

}

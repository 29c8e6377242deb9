/*
 * Holds one provider record as JavaFX properties that screens can bind to, and maps it to the
 * "providers" node of the default Firebase Realtime Database through the FirebaseObject base
 * class. Every property is created lazily by its xxxProperty accessor, and the plain getter and
 * setter pairs go through that accessor, so bindings and database mapping share one instance per
 * field. When fresh data is read, updateFromFirebase copies another Provider's values into this
 * instance's properties, so anything bound to it updates in place.
 */
package com.lanteria.cmcomercial.providers;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.cmcomercial.Direccion;
import com.lanteria.cmcomercial.users.ProveedorSpawn;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Provider extends FirebaseObject<Provider>{
    /**
     * Each property field stays null until its accessor first runs, so code inside this class
     * reads fields only through the accessors.
     */
    private StringProperty usuarioId;
    private StringProperty rfc;
    private ObjectProperty<Direccion> recepcion;
    private BooleanProperty authorized;
    private ObjectProperty<Direccion> facturacion;
    private StringProperty nombreComercial;
    private StringProperty razonSocial;

    private StringProperty nombreCobranza;
    private StringProperty emailCobranza;
    private StringProperty telefonoCobranza;
    
    private DoubleProperty limiteCredito;
    /**
     * Creates the property on first call, with this object as bean and "usuarioId" as name, and
     * returns the same instance afterwards; a new Provider therefore reads null here until set.
     */
    public StringProperty usuarioIdProperty(){
        if(usuarioId == null)
            usuarioId = new SimpleStringProperty(this,  "usuarioId");
        return usuarioId;
    }
    public void setUsuarioId(String val){usuarioIdProperty().set(val);}
    public String getUsuarioId(){return usuarioIdProperty().get();}
    public StringProperty rfcProperty(){
        if(rfc == null)
            rfc = new SimpleStringProperty(this, "rfc");
        return rfc;
    }
    public void setRfc(String val){rfcProperty().set(val);}
    public String getRfc(){return rfcProperty().get();}
    
    public ObjectProperty<Direccion> recepcionProperty(){
        if(recepcion == null)
            recepcion = new SimpleObjectProperty(this, "recepcion");
        return recepcion;
    }
    public void setRecepcion(Direccion val){recepcionProperty().set(val);}
    public Direccion getRecepcion(){return recepcionProperty().get();}
    /**
     * Starts false, so a provider read without this value, or never set, counts as not authorized.
     */
    public BooleanProperty authorizedProperty(){
        if(authorized == null){
            authorized = new SimpleBooleanProperty(this, "authorized");
            authorized.set(false);
        }
        return authorized;
    }
    public void setAuthorized(boolean val){authorizedProperty().set(val);}
    /**
     * Uses a "get" prefix rather than "is", so the bean name seen by getter-based mapping stays
     * "authorized".
     */
    public boolean getAuthorized(){return authorizedProperty().get();}
    public ObjectProperty<Direccion> facturacionProperty(){
        if(facturacion == null)
            facturacion = new SimpleObjectProperty(this, "facturacion");
        return facturacion;
    }
    public void setFacturacion(Direccion val){facturacionProperty().set(val);}
    public Direccion getFacturacion(){return facturacionProperty().get();}
    public StringProperty nombreComercialProperty(){
        if(nombreComercial == null)
            nombreComercial = new SimpleStringProperty(this, "nombreComercial");
        return nombreComercial;
    }
    public void setNombreComercial(String val){nombreComercialProperty().set(val);}
    public String getNombreComercial(){return nombreComercialProperty().get();}
    public StringProperty razonSocialProperty(){
        if(razonSocial == null)
            razonSocial = new SimpleStringProperty(this, "razonSocial");
        return razonSocial;
    }
    public void setRazonSocial(String val){razonSocialProperty().set(val);}
    public String getRazonSocial(){return razonSocialProperty().get();}
    
    public StringProperty nombreCobranzaProperty(){
        if(nombreCobranza == null)
            nombreCobranza = new SimpleStringProperty(this, "nombreCobranza");
        return nombreCobranza;
    }
    public void setNombreCobranza(String val){nombreCobranzaProperty().set(val);}
    public String getNombreCobranza(){return nombreCobranzaProperty().get();}
    public StringProperty emailCobranzaProperty(){
        if(emailCobranza == null)
            emailCobranza = new SimpleStringProperty(this, "emailCobranza");
        return emailCobranza;
    }
    public void setEmailCobranza(String val){emailCobranzaProperty().set(val);}
    public String getEmailCobranza(){return emailCobranzaProperty().get();}

    public StringProperty telefonoCobranzaProperty(){
        if(telefonoCobranza == null)
            telefonoCobranza = new SimpleStringProperty(this, "telefonoCobranza");
        return telefonoCobranza;
    }
    public void setTelefonoCobranza(String val){telefonoCobranzaProperty().set(val);}
    public String getTelefonoCobranza(){return telefonoCobranzaProperty().get();}
    
    @Exclude
    public ProveedorSpawn getSpawn(){
        return new ProveedorSpawn(this);
    }
    /**
     * Starts at 0.0 until set, since the property is created without an initial value.
     */
    public DoubleProperty limiteCreditoProperty(){
        if(limiteCredito == null)
            limiteCredito = new  SimpleDoubleProperty(this, "limiteCredito");
        return limiteCredito;
    }
    public void setLimiteCredito(double val){limiteCreditoProperty().set(val);}
    public double getLimiteCredito(){return limiteCreditoProperty().get();}
    

    /**
     * All providers live under one "providers" child of the default database instance, so every
     * Provider returns the same location.
     */
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        return database.getReference("providers");
    }

    /**
     * Nothing extra happens after an insert; the id and reference are not kept on this object.
     */
    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {
    }

    /**
     * Copies nine of u's values into this object's existing properties rather than replacing them,
     * so listeners and bindings fire; the recepcion and facturacion addresses are not copied here
     * and keep their current values.
     */
    @Override
    protected void updateFromFirebase(Provider u) {
        setNombreComercial(u.getNombreComercial());
        setRazonSocial(u.getRazonSocial());
        setEmailCobranza(u.getEmailCobranza());
        setAuthorized(u.getAuthorized());
        setLimiteCredito(u.getLimiteCredito());
        setRfc(u.getRfc());
        setNombreCobranza(u.getNombreCobranza());
        setTelefonoCobranza(u.getTelefonoCobranza());
        setUsuarioId(u.getUsuarioId());
    }
}

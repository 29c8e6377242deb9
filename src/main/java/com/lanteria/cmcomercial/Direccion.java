/*
 * Holds an address and contact record as lazily created JavaFX properties, so each field can be
 * bound to or observed by UI controls. Every field follows the same pattern: a private property
 * stays null until its xxxProperty accessor first runs, which creates it with this object as bean
 * and the field name as property name. Setters and getters both go through that accessor. A getter
 * called before any set therefore creates the property and returns its default, which is null for
 * text and 0.0 for coordinates.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Direccion {
    
    /**
     * Created on the first call to razonSocialProperty rather than in a constructor, so a record
     * that never touches a field does not allocate its property.
     */
    private StringProperty razonSocial;
    public StringProperty razonSocialProperty(){
        if(razonSocial==null)
            razonSocial = new SimpleStringProperty(this, "razonSocial");
        return razonSocial;
    }
    /**
     * Setting through the accessor rather than the field keeps listeners and bindings on the
     * single property instance notified.
     */
    public void setRazonSocial(String val){
        razonSocialProperty().set(val);
    }
    public String getRazonSocial(){
        // Returns null until a value is set, because a new SimpleStringProperty holds no value.
        return razonSocialProperty().get();
    }
    
    
    
    
    private StringProperty nombre;
    public StringProperty nombreProperty(){
        if(nombre==null)
            nombre = new SimpleStringProperty(this, "nombre");
        return nombre;
    }
    public void setNombre(String val){
        nombreProperty().set(val);
    }
    public String getNombre(){
        return nombreProperty().get();
    }
    
    
    
    private StringProperty email;
    public StringProperty emailProperty(){
        if(email==null)
            email = new SimpleStringProperty(this, "email");
        return email;
    }
    public void setEmail(String val){
        emailProperty().set(val);
    }
    public String getEmail(){
        return emailProperty().get();
    }
    
    
    
    private StringProperty telefono;
    public StringProperty telefonoProperty(){
        if(telefono==null)
            telefono = new SimpleStringProperty(this, "telefono");
        return telefono;
    }
    public void setTelefono(String val){
        telefonoProperty().set(val);
    }
    public String getTelefono(){
        return telefonoProperty().get();
    }
    
    
    
    private StringProperty calle;
    public StringProperty calleProperty(){
        if(calle==null)
            calle = new SimpleStringProperty(this, "calle");
        return calle;
    }
    public void setCalle(String val){
        calleProperty().set(val);
    }
    public String getCalle(){
        return calleProperty().get();
    }
    
    
    
    private StringProperty colonia;
    public StringProperty coloniaProperty(){
        if(colonia==null)
            colonia = new SimpleStringProperty(this, "colonia");
        return colonia;
    }
    public void setColonia(String val){
        coloniaProperty().set(val);
    }
    public String getColonia(){
        return coloniaProperty().get();
    }
    
    
    
    private StringProperty cp;
    public StringProperty cpProperty(){
        if(cp==null)
            cp = new SimpleStringProperty(this, "cp");
        return cp;
    }
    /**
     * The property accessor is cpProperty, but the setter and getter are spelled setCP and getCP;
     * callers must use those exact spellings.
     */
    public void setCP(String val){
        cpProperty().set(val);
    }
    public String getCP(){
        return cpProperty().get();
    }
    
    
    
    private StringProperty numeroExterior;
    public StringProperty numeroExteriorProperty(){
        if(numeroExterior==null)
            numeroExterior = new SimpleStringProperty(this, "numeroExterior");
        return numeroExterior;
    }
    public void setNumeroExterior(String val){
        numeroExteriorProperty().set(val);
    }
    public String getNumeroExterior(){
        return numeroExteriorProperty().get();
    }
    
    
    
    /**
     * The interior number is its own text field, so an address without one leaves it null.
     */
    private StringProperty numeroInterior;
    public StringProperty numeroInteriorProperty(){
        if(numeroInterior==null)
            numeroInterior = new SimpleStringProperty(this, "numeroInterior");
        return numeroInterior;
    }
    public void setNumeroInterior(String val){
        numeroInteriorProperty().set(val);
    }
    public String getNumeroInterior(){
        return numeroInteriorProperty().get();
    }
    
    
    
    private StringProperty apellido;
    public StringProperty apellidoProperty(){
        if(apellido==null)
            apellido = new SimpleStringProperty(this, "apellido");
        return apellido;
    }
    public void setApellido(String val){
        apellidoProperty().set(val);
    }
    public String getApellido(){
        return apellidoProperty().get();
    }
    
    
    
    private StringProperty estado;
    public StringProperty estadoProperty(){
        if(estado==null)
            estado = new SimpleStringProperty(this, "estado");
        return estado;
    }
    public void setEstado(String val){
        estadoProperty().set(val);
    }
    public String getEstado(){
        return estadoProperty().get();
    }
    
    
    
    private StringProperty municipio;
    public StringProperty municipioProperty(){
        if(municipio==null)
            municipio = new SimpleStringProperty(this, "municipio");
        return municipio;
    }
    public void setMunicipio(String val){
        municipioProperty().set(val);
    }
    public String getMunicipio(){
        return municipioProperty().get();
    }
    
    
    
    /**
     * Coordinates use DoubleProperty, so an unset latitude reads as 0.0 rather than null and
     * cannot be told apart from a real zero coordinate.
     */
    private DoubleProperty Latitud;
    /**
     * The property and accessor names keep the capital L as written, so the bean property name
     * passed here is Latitud.
     */
    public DoubleProperty LatitudProperty(){
        if(Latitud==null)
            Latitud = new SimpleDoubleProperty(this, "Latitud");
        return Latitud;
    }
    public void setLatitud(double val){
        LatitudProperty().set(val);
    }
    public double getLatitud(){
        return LatitudProperty().get();
    }
    
    
    
    
    /**
     * Same pattern as Latitud; an unset longitude also reads as 0.0.
     */
    private DoubleProperty Longitud;
    public DoubleProperty LongitudProperty(){
        if(Longitud==null)
            Longitud = new SimpleDoubleProperty(this, "Longitud");
        return Longitud;
    }
    public void setLongitud(double val){
        LongitudProperty().set(val);
    }
    public double getLongitud(){
        return LongitudProperty().get();
    }
    
}

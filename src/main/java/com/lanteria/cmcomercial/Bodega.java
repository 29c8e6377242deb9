/*
 * A warehouse record kept under the "bodegas" database reference, holding a name, address, phone
 * and three stock figures. Each field is a JavaFX property that is created lazily on first access.
 * Every getter and setter goes through the property accessor, so values set through the plain
 * setters still reach any UI bound to the properties. updateFromFirebase and onObjectInserted have
 * no effect, so neither a remote update nor an insert changes this object's fields.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Bodega extends FirebaseObject<Bodega> {

    /**
     * These stay null until their accessor is first called, so other code must use the accessors
     * and never read the fields directly.
     */
    private StringProperty articleId, CP, calle, colonia, noInterior, noExterior, municipio, estado, telefono, nombre;
    /**
     * Stock figures. A newly created double property starts at 0.0, so a warehouse made only
     * through the setters in BodegaDialog keeps all three at zero.
     */
    private DoubleProperty fisica, transito, disponible;

    /**
     * Every accessor uses the same lazy pattern: create the property with this object as its bean
     * and the field name as its property name, then return the same instance on every later call.
     */
    public StringProperty articleIdProperty() {
        if (articleId == null) articleId = new SimpleStringProperty(this, "articleId");
        return articleId;
    }

    public void setArticleId(String val) {
        articleIdProperty().set(val);
    }

    public String getArticleId() {
        // Returns null while the value has never been set, because a new string property holds
        // null.
        return articleIdProperty().get();
    }

    public StringProperty CPProperty() {
        if (CP == null) CP = new SimpleStringProperty(this, "CP");
        return CP;
    }

    public void setCP(String val) {
        CPProperty().set(val);
    }

    public String getCP() {
        return CPProperty().get();
    }

    public StringProperty calleProperty() {
        if (calle == null) calle = new SimpleStringProperty(this, "calle");
        return calle;
    }

    public void setCalle(String val) {
        calleProperty().set(val);
    }

    public String getCalle() {
        return calleProperty().get();
    }

    public StringProperty coloniaProperty() {
        if (colonia == null) colonia = new SimpleStringProperty(this, "colonia");
        return colonia;
    }

    public void setColonia(String val) {
        coloniaProperty().set(val);
    }

    public String getColonia() {
        return coloniaProperty().get();
    }

    public StringProperty noInteriorProperty() {
        if (noInterior == null) noInterior = new SimpleStringProperty(this, "noInterior");
        return noInterior;
    }

    public void setNoInterior(String val) {
        noInteriorProperty().set(val);
    }

    public String getNoInterior() {
        return noInteriorProperty().get();
    }

    public StringProperty noExteriorProperty() {
        if (noExterior == null) noExterior = new SimpleStringProperty(this, "noExterior");
        return noExterior;
    }

    public void setNoExterior(String val) {
        noExteriorProperty().set(val);
    }

    public String getNoExterior() {
        return noExteriorProperty().get();
    }

    public StringProperty municipioProperty() {
        if (municipio == null) municipio = new SimpleStringProperty(this, "municipio");
        return municipio;
    }

    public void setMunicipio(String val) {
        municipioProperty().set(val);
    }

    public String getMunicipio() {
        return municipioProperty().get();
    }

    public StringProperty estadoProperty() {
        if (estado == null) estado = new SimpleStringProperty(this, "estado");
        return estado;
    }

    public void setEstado(String val) {
        estadoProperty().set(val);
    }

    public String getEstado() {
        return estadoProperty().get();
    }

    public StringProperty telefonoProperty() {
        if (telefono == null) telefono = new SimpleStringProperty(this, "telefono");
        return telefono;
    }

    public void setTelefono(String val) {
        telefonoProperty().set(val);
    }

    /**
     * Returns null when no phone was ever set, which BodegaPane uses to hide the phone line.
     */
    public String getTelefono() {
        return telefonoProperty().get();
    }

    public StringProperty nombreProperty() {
        if (nombre == null) nombre = new SimpleStringProperty(this, "nombre");
        return nombre;
    }

    public void setNombre(String val) {
        nombreProperty().set(val);
    }

    public String getNombre() {
        return nombreProperty().get();
    }

    /**
     * The double accessors follow the same lazy pattern as the string ones; their getters return
     * 0.0 before any set.
     */
    public DoubleProperty fisicaProperty() {
        if (fisica == null) fisica = new SimpleDoubleProperty(this, "fisica");
        return fisica;
    }

    public void setFisica(double val) {
        fisicaProperty().set(val);
    }

    public double getFisica() {
        return fisicaProperty().get();
    }

    public DoubleProperty transitoProperty() {
        if (transito == null) transito = new SimpleDoubleProperty(this, "transito");
        return transito;
    }

    public void setTransito(double val) {
        transitoProperty().set(val);
    }

    public double getTransito() {
        return transitoProperty().get();
    }

    public DoubleProperty disponibleProperty() {
        if (disponible == null) disponible = new SimpleDoubleProperty(this, "disponible");
        return disponible;
    }

    public void setDisponible(double val) {
        disponibleProperty().set(val);
    }

    public double getDisponible() {
        return disponibleProperty().get();
    }

    /**
     * Every Bodega reads from and writes to the same "bodegas" node, whatever its contents.
     */
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("bodegas");
    }

    /**
     * Left empty, so data arriving through this hook leaves the current properties unchanged.
     */
    @Override
    protected void updateFromFirebase(Bodega u) {

    }

    /**
     * Left empty, so the id and reference passed after an insert are not kept on this object.
     */
    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {

    }
}

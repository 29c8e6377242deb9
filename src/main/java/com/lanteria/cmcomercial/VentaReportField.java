/*
 * Describes report columns as pairs of a display name and an identifier key, each held in a JavaFX
 * string property. Six predefined instances are gathered in fields. The properties are created on
 * first access, and both the setters and the getters go through them.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VentaReportField {
    public static VentaReportField idField = new VentaReportField("ID", "id");
    public static VentaReportField vendedorField = new VentaReportField("Vendedor", "vendedor");
    public static VentaReportField idClienteField = new VentaReportField("ID Cliente", "clienteId");
    public static VentaReportField nombreClienteField = new VentaReportField("Nombre Cliente", "clienteNombre");
    public static VentaReportField importeField = new VentaReportField("Importe total", "importe");
    public static VentaReportField abonosField = new VentaReportField("Total abonado", "abonos");

    /**
     * The array lists the six predefined fields in order, from ID to "Total abonado".
     */
    public static VentaReportField[] fields = {idField, vendedorField, idClienteField, nombreClienteField, importeField, abonosField};
    private StringProperty nombre;
    private StringProperty identificador;

    /**
     * Leaves both properties uncreated. Until something is set, the getters create them on demand
     * and return null.
     */
    public VentaReportField() {

    }

    /**
     * Sets both values through the setters, which creates both properties.
     */
    public VentaReportField(String nombre, String id) {
        setNombre(nombre);
        setIdentificador(id);
    }

    /**
     * Created on first call, with this object as the bean and "nombre" as the name. Later calls
     * return the same property, so listeners stay attached.
     */
    public javafx.beans.property.StringProperty nombreProperty() {
        if (nombre == null) {
            nombre = new SimpleStringProperty(this,
                    "nombre");
        }
        return nombre;
    }

    public void setNombre(String val) {
        nombreProperty().set(val);
    }

    public String getNombre(){
        return nombreProperty().get();
    }

    /**
     * Created on first call in the same way as nombreProperty, with the name "identificador".
     */
    public javafx.beans.property.StringProperty identificadorProperty() {
        if (identificador == null) {
            identificador = new SimpleStringProperty(this,
                    "identificador");
        }
        return identificador;
    }

    public void setIdentificador(String val) {
        identificadorProperty().set(val);
    }

    public String getIdentificador(){
        return identificadorProperty().get();
    }
}

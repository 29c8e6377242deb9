/*
 * Describes a reference to an invoice document, held as JavaFX string properties created on first
 * access. The two-argument constructor stores tipo and sends data to url for TIPO_XML or to folio
 * for TIPO_FOLIO. Any other tipo is kept, but the data is dropped. pdf is set only through its own
 * setter.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FacturaRef {

    /**
     * These are public and not final, so any code can reassign them, and the constructor compares
     * against whatever values they hold when it runs.
     */
    public static String TIPO_XML = "xml";
    public static String TIPO_FOLIO = "folio";

    private StringProperty pdf;

    private StringProperty tipo;

    private StringProperty folio;
    private StringProperty url;

    public FacturaRef() {

    }

    /**
     * tipo must not be null: setTipo stores it first, and then tipo.equals throws
     * NullPointerException.
     */
    public FacturaRef( String tipo , String data ) {
        setTipo( tipo );
        if ( tipo.equals( TIPO_XML ) ) {
            setUrl( data );
        }else if ( tipo.equals( TIPO_FOLIO ) ) {
            setFolio( data );
        }
    }

    public StringProperty pdfProperty() {
        if ( pdf == null ) {
            pdf = new SimpleStringProperty( this , "pdf" );
        }

        return pdf;
    }

    public void setPdf( String val ) {
        pdfProperty().set( val );
    }

    public String getPdf() {
        return pdfProperty().get();
    }

    public StringProperty tipoProperty() {
        if ( tipo == null ) {
            tipo = new SimpleStringProperty( this , "tipo" );
        }

        return tipo;
    }

    public void setTipo( String val ) {
        tipoProperty().set( val );
    }

    public String getTipo() {
        return tipoProperty().get();
    }

    public StringProperty folioProperty() {
        if ( folio == null ) {
            folio = new SimpleStringProperty( this , "folio" );
        }

        return folio;
    }

    public void setFolio( String val ) {
        folioProperty().set( val );
    }

    public String getFolio() {
        return folioProperty().get();
    }

    public StringProperty urlProperty() {
        if ( url == null ) {
            url = new SimpleStringProperty( this , "url" );
        }

        return url;
    }

    public void setUrl( String val ) {
        urlProperty().set( val );
    }

    public String getUrl() {
        return urlProperty().get();
    }

}

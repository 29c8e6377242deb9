/*
 * Holds an observable copy of an article's selling data under the "fast-articles" database
 * reference. Each field is a JavaFX property created lazily by its accessor, so getters on a fresh
 * instance return the property defaults (null, 0.0 or false) until a setter or a copy fills them.
 * The Article constructor copies fifteen values across, while updateFromFirebase later refreshes
 * only seven of them from another FastArticle. It also reports shouldIncludeTimestamp as true to
 * its FirebaseObject base.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Extends FirebaseObject parameterized on itself, so updateFromFirebase receives another
 * FastArticle and not a generic map.
 */
public class FastArticle extends FirebaseObject<FastArticle>
{
    /**
     * Like every property field here, it stays null until its accessor is first called.
     */
    private StringProperty   keywords;
    private StringProperty   codigoEmpaque;

    /**
     * Builds the property on first call with this object as bean and "keywords" as name, then
     * returns that same instance on every later call, so listeners and bindings attached to it
     * keep working across sets.
     */
    public StringProperty keywordsProperty ()
    {
        if (keywords == null)
            keywords = new SimpleStringProperty(this, "keywords" );
        return keywords;
    }

    public void setKeywords (String val)
    { keywordsProperty().set(val); }

    public String getKeywords ()
    { return keywordsProperty().get(); }

    public StringProperty codigoEmpaqueProperty ()
    {
        if (codigoEmpaque == null)
            codigoEmpaque = new SimpleStringProperty(this, "codigoEmpaque" );
        return codigoEmpaque;
    }

    public void setCodigoEmpaque (String val)
    { codigoEmpaqueProperty().set(val); }

    public String getCodigoEmpaque ()
    { return codigoEmpaqueProperty().get(); }

    /**
     * Leaves every property unset; nothing is allocated until a getter, setter or property
     * accessor is used.
     */
    public FastArticle () {}

    /**
     * Copies values from an Article, taking precio from getPrecioMain and disponibles/existentes
     * from the singular getDisponible/getExistente. The id is not copied, so getId returns null
     * until setId or updateFromFirebase assigns one.
     */
    public FastArticle (Article art)
    {
        setDescription(art.getDescription());
        setContenido(art.getContenido());
        setCosto(art.getCosto());
        setPrecio(art.getPrecioMain());
        setDisponibles(art.getDisponible());
        setDescuentoMaximo(art.getDescuentoMaximo());
        setImageUrl(art.getImageUrl());
        setThumbUrl(art.getThumbUrl());
        setExistentes(art.getExistente());
        setPrecioPuntoVenta(art.getPrecioPuntoVenta());
        setPrecioMayorista(art.getPrecioMayorista());
        setKeywords(art.getKeywords());
        setActive(art.getActive());
        setDestacado(art.getDestacado());
        setCodigoEmpaque(art.getCodigoEmpaque());
    }

    /**
     * Reads the email of whoever is signed in through FirebaseGlobal at call time instead of a
     * stored value, so two calls can return different users if the session changes.
     */
    public String getUser()
    {
        return FirebaseGlobal.getCurrentUser().getEmail();
    }

    /**
     * Always true, so this type opts into the base class's timestamp handling.
     */
    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }

    private DoubleProperty   precioMayorista;

    public DoubleProperty precioMayoristaProperty ()
    {
        if (precioMayorista == null)
            precioMayorista = new SimpleDoubleProperty(this, "precioMayorista" );
        return precioMayorista;
    }

    public void setPrecioMayorista (double val)
    { precioMayoristaProperty().set(val); }

    public double getPrecioMayorista ()
    { return precioMayoristaProperty().get(); }

    /**
     * Defaults to false until set, which is also what the Article constructor passes when the
     * article's flag is false.
     */
    private BooleanProperty destacado;

    public BooleanProperty destacadoProperty () {
        if (destacado == null)
            destacado = new SimpleBooleanProperty(this, "destacado");
        return destacado;
    }

    public void setDestacado(boolean val) {
        destacadoProperty().set(val);
    }

    public boolean getDestacado() {
        return destacadoProperty().get();
    }

    /**
     * Defaults to false on a fresh instance; only the Article constructor or setActive change it,
     * since updateFromFirebase leaves it alone.
     */
    private BooleanProperty   active;

    public BooleanProperty activeProperty ()
    {
        if (active == null)
            active = new SimpleBooleanProperty(this, "active" );
        return active;
    }

    public void setActive (boolean val) {
        activeProperty().set(val);
    }

    public boolean getActive ()
    { return activeProperty().get(); }



    private DoubleProperty   precioPuntoVenta;

    public DoubleProperty precioPuntoVentaProperty ()
    {
        if (precioPuntoVenta == null)
            precioPuntoVenta = new SimpleDoubleProperty(this, "precioPuntoVenta" );
        return precioPuntoVenta;
    }

    public void setPrecioPuntoVenta (double val)
    { precioPuntoVentaProperty().set(val); }

    public double getPrecioPuntoVenta ()
    { return precioPuntoVentaProperty().get(); }

    private StringProperty   imageUrl;

    public StringProperty imageUrlProperty ()
    {
        if (imageUrl == null)
            imageUrl = new SimpleStringProperty(this, "imageUrl" );
        return imageUrl;
    }

    public void setImageUrl (String val)
    { imageUrlProperty().set(val); }

    public String getImageUrl ()
    { return imageUrlProperty().get(); }

    private StringProperty   thumbUrl;

    public StringProperty thumbUrlProperty ()
    {
        if (thumbUrl == null)
            thumbUrl = new SimpleStringProperty(this, "thumbUrl" );
        return thumbUrl;
    }

    public void setThumbUrl (String val)
    { thumbUrlProperty().set(val); }

    public String getThumbUrl ()
    { return thumbUrlProperty().get(); }

    private StringProperty   description;

    public StringProperty descriptionProperty ()
    {
        if (description == null)
            description = new SimpleStringProperty(this, "description" );
        return description;
    }

    public void setDescription (String val)
    { descriptionProperty().set(val); }

    public String getDescription ()
    { return descriptionProperty().get(); }

    private StringProperty   contenido;

    public StringProperty contenidoProperty ()
    {
        if (contenido == null)
            contenido = new SimpleStringProperty(this, "contenido" );
        return contenido;
    }

    public void setContenido (String val)
    { contenidoProperty().set(val); }

    public String getContenido ()
    { return contenidoProperty().get(); }

    private DoubleProperty   existentes;

    public DoubleProperty existentesProperty ()
    {
        if (existentes == null)
            existentes = new SimpleDoubleProperty(this, "existentes" );
        return existentes;
    }

    public void setExistentes (double val)
    { existentesProperty().set(val); }

    public double getExistentes ()
    { return existentesProperty().get(); }

    private DoubleProperty   disponibles;

        public DoubleProperty disponiblesProperty ()
        {
            if (disponibles == null)
                disponibles = new SimpleDoubleProperty(this, "disponibles" );
            return disponibles;
        }

        public void setDisponibles (double val)
        { disponiblesProperty().set(val); }

        public double getDisponibles ()
        { return disponiblesProperty().get(); }

    /**
     * Copied from the article's cost and refreshed by updateFromFirebase, unlike the three extra
     * price fields.
     */
    private DoubleProperty   costo;

        public DoubleProperty costoProperty ()
        {
            if (costo == null)
                costo = new SimpleDoubleProperty(this, "costo" );
            return costo;
        }

        public void setCosto (double val)
        { costoProperty().set(val); }

        public double getCosto ()
        { return costoProperty().get(); }

    private DoubleProperty   precio;

        /**
         * Its setter and getter sit further down, after the descuentoMaximo block.
         */
        public DoubleProperty precioProperty ()
        {
            if (precio == null)
                precio = new SimpleDoubleProperty(this, "precio" );
            return precio;
        }

    /**
     * Set only from the Article constructor or setDescuentoMaximo; updateFromFirebase does not
     * refresh it.
     */
    private DoubleProperty   descuentoMaximo;

    public DoubleProperty descuentoMaximoProperty ()
    {
        if (descuentoMaximo == null)
            descuentoMaximo = new SimpleDoubleProperty(this, "descuentoMaximo" );
        return descuentoMaximo;
    }

    public void setDescuentoMaximo (double val)
    { descuentoMaximoProperty().set(val); }

    public double getDescuentoMaximo ()
    { return descuentoMaximoProperty().get(); }


        /**
         * Writes into the precio property defined above; the constructor feeds it the article's
         * main price.
         */
        public void setPrecio (double val)
        { precioProperty().set(val); }

        public double getPrecio ()
        { return precioProperty().get(); }

    /**
     * Every instance returns the same "fast-articles" reference regardless of its id.
     */
    @Override
    public DatabaseReference retrieveFirebaseReference()
    {
        return Firebase.getReference("fast-articles");
    }

    @Override
    public void onObjectInserted(String id, DatabaseReference reference)
    { }

    /**
     * Copies only costo, precio, disponibles, contenido, id, existentes and description from u;
     * keywords, image and thumb URLs, the wholesale and point-of-sale prices, the discount, both
     * flags and codigoEmpaque keep their current local values.
     */
    @Override
    protected void updateFromFirebase(FastArticle u)
    {
        setCosto(u.getCosto());
        setPrecio(u.getPrecio());
        setDisponibles(u.getDisponibles());
        setContenido(u.getContenido());
        setId(u.getId());
        setExistentes(u.getExistentes());
        setDescription(u.getDescription());
    }

    /**
     * String id held as its own property; it is what updateFromFirebase copies from the incoming
     * object.
     */
    private StringProperty   id;

    public StringProperty idProperty ()
    {
        if (id == null)
            id = new SimpleStringProperty(this, "id" );
        return id;
    }

    public void setId (String val)
    { idProperty().set(val); }

    public String getId ()
    { return idProperty().get(); }
}

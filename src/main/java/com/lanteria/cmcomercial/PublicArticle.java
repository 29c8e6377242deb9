/*
 * Holds a publicly listed copy of an article as JavaFX properties, which FirebaseObject reaches
 * through the "fast-articles" database reference. The Article constructor copies the descriptive,
 * price, stock, image and flag fields. It also raises the cost by a fixed factor and fills in a
 * default category. Every property is created lazily on its first accessor call, so a fresh object
 * reports null strings, false flags and 0.0 numbers until a setter runs.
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

public class PublicArticle extends FirebaseObject<PublicArticle> {

  /**
   * Built lazily like every other property here. The bean and name passed to the constructor
   * identify it as "keywords" on this object.
   */
  private StringProperty keywords;
  public StringProperty keywordsProperty() {
    if (keywords == null) {
      keywords = new SimpleStringProperty(this, "keywords");
    }
    return keywords;
  }

  public void setKeywords(String val) {
    keywordsProperty().set(val);
  }

  public String getKeywords() {
    return keywordsProperty().get();
  }



  /**
   * Leaves every property at its default; the Article constructor is the one that copies data in.
   */
  public PublicArticle() {
  }

  public PublicArticle( Article art ) {

    setDescription(art.getDescription() );
    setContenido(art.getContenido() );
    // The article cost is multiplied by 1.025, so a cost of 200.0 is stored as 205.0.
    setCosto(art.getCosto() * 1.025 );

    // precio takes the article's main price, while precioPuntoVenta keeps its separate
    // point-of-sale price. Both are copied unchanged.
    setPrecio(art.getPrecioMain());
    setDisponibles(art.getDisponible());
    setPrecioPuntoVenta(art.getPrecioPuntoVenta());

    setImageUrl( art.getImageUrl() );
    // The thumbnail URL receives the same value as the full image URL.
    setThumbUrl( art.getImageUrl() );

    // Articles without a category are stored under category id "1" instead of null.
    if( art.getCategoriaId() != null )
      setCategoriaId(art.getCategoriaId() );
    else
      setCategoriaId("1");

    setKeywords( art.getKeywords() );

    // Carries the source article's id, so the public copy can be matched back to it.
    setId(art.getId() );

    setActive( art.getActive() );

    setDestacado( art.getDestacado() );
  }

  /**
   * Copied from Article.getDestacado(); reads false until set.
   */
  private BooleanProperty destacado;
  public BooleanProperty destacadoProperty() {
    if (destacado == null) {
      destacado = new SimpleBooleanProperty(this, "destacado");
    }
    return destacado;
  }

  public void setDestacado(boolean val) {
    destacadoProperty().set(val);
  }

  public boolean getDestacado() {
    return destacadoProperty().get();
  }
  private BooleanProperty active;
  public BooleanProperty activeProperty() {
    if (active == null) {
      active = new SimpleBooleanProperty(this, "active");
    }
    return active;
  }

  public void setActive(boolean val) {
    activeProperty().set(val);
  }

  public boolean getActive() {
    return activeProperty().get();
  }

  /**
   * Only ever filled from the article's image URL within this class.
   */
  private StringProperty thumbUrl;
  public StringProperty thumbUrlProperty() {
    if (thumbUrl == null) {
      thumbUrl = new SimpleStringProperty(this, "thumbUrl");
    }
    return thumbUrl;
  }

  public void setThumbUrl(String val) {
    thumbUrlProperty().set(val);
  }

  public String getThumbUrl() {
    return thumbUrlProperty().get();
  }


  private StringProperty imageUrl;
  public StringProperty imageUrlProperty() {
    if (imageUrl == null) {
      imageUrl = new SimpleStringProperty(this, "imageUrl");
    }
    return imageUrl;
  }

  public void setImageUrl(String val) {
    imageUrlProperty().set(val);
  }

  public String getImageUrl() {
    return imageUrlProperty().get();
  }

  /**
   * Kept apart from precio; the constructor fills each from its own Article getter.
   */
  private DoubleProperty precioPuntoVenta;
  public DoubleProperty precioPuntoVentaProperty() {
    if (precioPuntoVenta == null) {
      precioPuntoVenta = new SimpleDoubleProperty(this, "precioPuntoVenta");
    }
    return precioPuntoVenta;
  }

  public void setPrecioPuntoVenta(double val) {
    precioPuntoVentaProperty().set(val);
  }

  public double getPrecioPuntoVenta() {
    return precioPuntoVentaProperty().get();
  }



  private StringProperty categoriaId;
  public StringProperty categoriaIdProperty() {
    if (categoriaId == null) {
      categoriaId = new SimpleStringProperty(this, "categoriaId");
    }
    return categoriaId;
  }

  public void setCategoriaId(String val) {
    categoriaIdProperty().set(val);
  }

  public String getCategoriaId() {
    return categoriaIdProperty().get();
  }

  private DoubleProperty costo;
  public DoubleProperty costoProperty() {
    if (costo == null) {
      costo = new SimpleDoubleProperty(this, "costo");
    }
    return costo;
  }

  public void setCosto(double val) {
    costoProperty().set(val);
  }

  public double getCosto() {
    return costoProperty().get();
  }

  private StringProperty description;
  public StringProperty descriptionProperty() {
    if (description == null) {
      description = new SimpleStringProperty(this, "description");
    }
    return description;
  }

  public void setDescription(String val) {
    descriptionProperty().set(val);
  }

  public String getDescription() {
    return descriptionProperty().get();
  }

  private StringProperty contenido;
  public StringProperty contenidoProperty() {
    if (contenido == null) {
      contenido = new SimpleStringProperty(this, "contenido");
    }
    return contenido;
  }

  public void setContenido(String val) {
    contenidoProperty().set(val);
  }

  public String getContenido() {
    return contenidoProperty().get();
  }

  /**
   * Held as a double because it is copied straight from Article.getDisponible().
   */
  private DoubleProperty disponibles;
  public DoubleProperty disponiblesProperty() {
    if (disponibles == null) {
      disponibles = new SimpleDoubleProperty(this, "disponibles");
    }
    return disponibles;
  }

  public void setDisponibles(double val) {
    disponiblesProperty().set(val);
  }

  public double getDisponibles() {
    return disponiblesProperty().get();
  }

  private DoubleProperty precio;
  public DoubleProperty precioProperty() {
    if (precio == null) {
      precio = new SimpleDoubleProperty(this, "precio");
    }
    return precio;
  }

  public void setPrecio(double val) {
    precioProperty().set(val);
  }

  public double getPrecio() {
    return precioProperty().get();
  }



  @Override
  public boolean shouldIncludeTimestamp() {
    // Reports that no timestamp should be included for this object type.
    return false;
  }

  @Override
  public DatabaseReference retrieveFirebaseReference() {
    // Every public article is read and written under the "fast-articles" reference.
    return Firebase.getReference( "fast-articles" );
  }

  @Override
  protected void updateFromFirebase(PublicArticle u) {

  }

  @Override
  public void onObjectInserted( String id, DatabaseReference ref ) {

  }
  /**
   * Set by the constructor from the source article; null on an object built with the no-argument
   * constructor.
   */
  private StringProperty id;
  public StringProperty idProperty() {
    if (id == null) {
      id = new SimpleStringProperty(this, "id");
    }
    return id;
  }

  public void setId(String val) {
    idProperty().set(val);
  }

  public String getId() {
    return idProperty().get();
  }
}

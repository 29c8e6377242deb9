/*
 * Stores a point-of-sale sale under "pos-sales" with a "P" key prefix and a timestamp. insertVenta
 * saves it; once the insert succeeds, it subtracts stock through the article list, calls the
 * onVentaSaved hook, and prints a ticket on the JavaFX thread. The scalar fields are lazily
 * created JavaFX properties. When data comes back from Firebase, only the folio and the type are
 * copied in.
 */
package com.lanteria.cmcomercial.venta;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.Banco;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Existencia;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseAutoincrementCallback;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.velvezo.MathUtils;

public class POSVenta extends FirebaseObject<POSVenta> {
  private DoubleProperty pago;
  private ObjectProperty<Banco> banco;  
  private StringProperty folioFactura;
  
  private DoubleProperty importeTotal;
  
  private UserSpawn    userSpawn;
  public  ArrayList<ArticleSale> articles;
  
  /**
   * Each property here is built on first access, so getters and setters go through the ...Property
   * method and never meet a null field.
   */
  public DoubleProperty pagoProperty() {
    if(pago == null) pago = new SimpleDoubleProperty(this, "pago");
    return pago;
  }

  public void setPago(double val) {
    pagoProperty().set(val);
  }

  public double getPago() {
    return pagoProperty().get();
  }
  
  // Updates the stored existence of every sold article
  @Exclude
  private void updateExistences() {
	  // Every sold article is matched by id against the loaded article query; the break stops at
	  // the first match, and sales with no matching article are skipped.
	  for(ArticleSale sale : getArticles()) {
		  for(Article art : FirebaseGlobal.getArticleQuery().getQueryList()) {
			  System.out.println(art.getId() + ", " + sale.getId());
			  if(art.getId().equals(sale.getId())) {
				  art.setExistencia(getExistencia(art, sale));
				  // Only the existence property is written back, not the whole article.
				  art.updateToFirebase(art.existenciaProperty());
				  break;
			  }
		  }
      }
  }
  
  @Exclude
  private Existencia getExistencia(Article art, ArticleSale sale) {
	    //Takes the article's existence, creates one if it has none;
	    Existencia existencia = art.getExistencia();
	    if(existencia == null) existencia = new Existencia();
	    existencia.setArticleId(art.getId());
	    
	    double cantidad = sale.getCantidad();
	    
	    // Requires a bodega named Principal to be found, since its key and name are copied below.
	    Bodega principal = FirebaseGlobal.findBodegaByName("Principal");	  
	    
	    Bodega bodega = new Bodega();
	    bodega.setKey(principal.getKey());
	    bodega.setNombre(principal.getNombre());
	    bodega.setArticleId(art.getId());
	    // Available and physical amounts both take the sold quantity, e.g. selling 3 units gives
	    // an entry of 3 and 3 for Principal.
	    bodega.setDisponible(cantidad);
	    bodega.setFisica(cantidad);
	    existencia.popBodega(bodega);
	    
	    return existencia;
  }
  
  /**
   * Runs after existences are updated and receives the new key; it is empty here, so an override
   * adds behaviour.
   */
  public void onVentaSaved(String key) {
    
  }
  
  public ObjectProperty<Banco> bancoProperty() {
    if(banco == null) banco = new SimpleObjectProperty<Banco>(this, "banco");
    return banco;
  }

  public void setBanco(Banco val) {
    bancoProperty().set(val);
  }

  public Banco getBanco() {
    return (Banco) bancoProperty().get();
  }
  
  public void insertVenta() {
    saveToFirebase(new FirebaseAutoincrementCallback() {
      @Override
      public void onInsertedToFirebase( final String key, Object object ) {
    	// Stock and the hook run first, outside the runLater block; only key assignment and
    	// printing wait for the JavaFX thread.
    	POSVenta.this.updateExistences();
        POSVenta.this.onVentaSaved(key);
        
        Platform.runLater( new Runnable() {
          @Override
          public void run() {
            // The key is set on the object handed back by the callback, so the printed ticket
            // carries the assigned sale number.
            POSVenta t = (POSVenta) object;
            t.setKey(key);
            
            R.printer.printTicket( t );
            System.out.println("Printing ticket");
          }
        } );
      }
    });
  }
  
  public StringProperty folioFacturaProperty() {
	  if(folioFactura == null) folioFactura = new SimpleStringProperty(this, "folioFactura");
	  return folioFactura;
  }
  
  public void setFolioFactura(String val) {
	  folioFacturaProperty().set(val);
  }

  public String getFolioFactura() {
	  return folioFacturaProperty().get();
  }
  
  public DoubleProperty importeTotalProperty() {
	  if(importeTotal == null) {
		  importeTotal = new SimpleDoubleProperty(this, "importeTotal");
		  // A newly created property holds -1 rather than 0 until set.
		  importeTotal.set(-1);
	  }
	  return importeTotal;
  }
  
  public void setImporteTotal(double val) {
	  importeTotalProperty().set(val);
  }

  public double getImporteTotal() {
	  // The total comes from the articles, not from the importeTotal property: importes of 1.25
	  // and 2.5 give 3.75, rounded to two decimals.
	  double suma = 0;
	  for (ArticleSale a : getArticles()) {
		suma += a.getImportePrecio();  
	  }
	  return MathUtils.round(suma, 2);
  }
  
  public UserSpawn getUser() {
    // With no user set, falls back to the signed-in user's spawn.
    if ( userSpawn != null ) return userSpawn;
    return FirebaseGlobal.getCurrentUser().getSpawn();
  }
  
  public void setUser(UserSpawn u) {
	  userSpawn = u;
  }

  public void setArticles(ArrayList<ArticleSale> art) {
    articles = art;
  }
  
  public ArrayList<ArticleSale> getArticles() {
    // Created lazily, so callers like addArticle and getImporteTotal never get null.
    if(articles == null) articles = new ArrayList<ArticleSale>();
    return articles;
  }
  
  public void addArticle(ArticleSale article) {
    getArticles().add(article);
  }
  
  public static String TIPO_REMISION = "remision";
  public static String TIPO_FACTURA = "factura";
  private StringProperty tipo;
  public StringProperty tipoProperty() {
	  if(tipo == null) tipo = new SimpleStringProperty(this, "tipo");
	  return tipo;
  }

  public void setTipo(String val) {
	  tipoProperty().set(val);
  }
  public String getTipo() {
	  return tipoProperty().get();
  }
  
  @Override public boolean shouldIncludeTimestamp() {
    return true;
  }

  @Override
  public DatabaseReference retrieveFirebaseReference() {
    return Firebase.getReference( "pos-sales" );
  }

  @Exclude

  @Override
  public String getKeyPrefix() {
    return "P";
  }
  
  @Override
  public void onObjectInserted( String id, DatabaseReference ref ) {
    Platform.runLater( new Runnable() {
      @Override
      public void run() {
        // An insert under a path containing "cancelled" gets the cancelled message; the toast runs
        // via runLater because it is a UI element.
        if ( ref.getPath().toString().contains( "cancelled" ) ) {
          new MaterialToast("La venta no. " + id + " fue cancelada ").unhide();
      } else new MaterialToast( "Venta no. " + id + " registrada ").unhide();
      }
    });
    
  }

  @Override
  protected void updateFromFirebase( POSVenta u ) {
    // Only the folio and the type are refreshed; the other fields keep their local values.
    setFolioFactura( u.getFolioFactura() );
    setTipo( u.getTipo() );
  }
}

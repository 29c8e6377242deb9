/*
 * Keeps an article's stock as a Firebase-backed object: a list of per-warehouse Bodega entries
 * plus totals for physical, in-transit, available and on-sale quantities, all held as lazily
 * created JavaFX properties. When the bodegas property reports a changed list, a listener sums the
 * entries into fisica and transito and sets disponible to fisica minus the on-sale sum.
 * imposeBodega, popBodega and pushBodega edit the matching entry in place or append one, then
 * store a copy of the list. The object lives at articles/<articleId>/existencia, so articleId must
 * be set before a Firebase reference is requested, and updateFromFirebase copies a remote snapshot
 * into this instance.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Existencia extends FirebaseObject<Existencia>{

  private ObjectProperty<UserSpawn> user;
  private IntegerProperty diferenciaManual;
  private StringProperty articleId;
  private ObjectProperty<Existencia> before;
  private ObjectProperty<ArrayList<Bodega>> bodegas;
  
  public ObjectProperty<UserSpawn> userProperty(){
    if(user == null){
      user = new SimpleObjectProperty(this, "user");
    }
    return user;
  }
  
  public void setUser(UserSpawn val){
    userProperty().set(val);
  }
  
  public UserSpawn getUser(){
    return userProperty().get();
  }
  
  public IntegerProperty diferenciaManualProperty(){
    if(diferenciaManual == null){
      diferenciaManual = new SimpleIntegerProperty(this, "diferenciaManual");
    }
    return diferenciaManual;
  }
  
  public void setDiferenciaManual(int val){
    diferenciaManualProperty().set(val);
  }
  
  public int getDiferenciaManual(){
    return diferenciaManualProperty().get();
  }
  
  public StringProperty articleIdProperty(){
    if(articleId == null){
      articleId = new SimpleStringProperty(this, "articleId");
    }
    return articleId;
  }
  
  public void setArticleId(String val){
    articleIdProperty().set(val);
  }
  
  public String getArticleId(){
    return articleIdProperty().get();
  }
  
  public ObjectProperty<Existencia> beforeProperty(){
    if(before == null){
      before = new SimpleObjectProperty(this, "before");
    }
    return before;
  }
  
  public void setBefore(Existencia val){
    beforeProperty().set(val);
  }
  
  public Existencia getBefore(){
    return beforeProperty().get();
  }

  /**
   * Creates the property with an empty list before attaching the listener, so that initial list
   * triggers no recomputation and the totals keep their defaults until a different list is set.
   */
  public ObjectProperty<ArrayList<Bodega>> bodegasProperty(){
    if(bodegas == null){
      bodegas = new SimpleObjectProperty();
      bodegas.set(new ArrayList<Bodega>());
      // The listener fires only when the list object is replaced, not when the list is mutated in
      // place. The impose, pop and push methods therefore set a copy of the list afterwards.
      bodegas.addListener(new ChangeListener<ArrayList<Bodega>>() {
        @Override
        public void changed(ObservableValue<? extends ArrayList<Bodega>> observable, ArrayList<Bodega> oldValue, ArrayList<Bodega> newValue) {
          // A null list leaves all totals as they were instead of zeroing them.
          if(newValue == null)return;
          double sumaFisica = 0.0;
          long sumaDisponible = 0;
          double sumaTransito = 0.0;
          String articleId = null;
          for(Bodega b : newValue){
            // Null entries are skipped; for entries with fisica 10 and 4.5 and transito 2 and 0,
            // the listener sets fisica to 14.5 and transito to 2.
            if(b != null){
              articleId = b.getArticleId();
              sumaFisica += b.getFisica();
              sumaTransito += b.getTransito();
            }
          }
          setFisica(sumaFisica);
          Article original = null;
          if(original != null)if(original.getEnVenta() != null)if(original.getEnVenta().keySet() != null){
            Set<String> set = original.getEnVenta().keySet();
            for(String s : set){
              ArticleSale sale = original.getEnVenta().get(s);
              sumaDisponible += sale.getCantidad();
            }
          }
          setEnVenta(sumaDisponible);
          // Set after enVenta from the same local sums, so disponible equals total fisica minus
          // the on-sale count.
          setDisponible(sumaFisica - sumaDisponible);
          setTransito(sumaTransito);
        }
      });
    }
    return bodegas;
  }
  
  public ArrayList<Bodega> getBodegas(){
    return bodegasProperty().get();
  }
  
  /**
   * Recomputes fisica, enVenta and disponible from the current bodegas list whenever the observed
   * sales map changes; unlike the bodegas listener, it leaves transito alone and derives
   * disponible from the just-set fisica property.
   */
  private ChangeListener<HashMap<String, ArticleSale>> listener = new ChangeListener<HashMap<String, ArticleSale>>() {
    @Override
    public void changed(ObservableValue<? extends HashMap<String, ArticleSale>> observable, HashMap<String, ArticleSale> oldValue, HashMap<String, ArticleSale> newValue) {
      double sumaFisica = 0.0;
      long sumaDisponible = 0;
      double sumaTransito = 0.0;
      String articleId = null;
      for(Bodega b : getBodegas()){
        if(b != null){
          articleId = b.getArticleId();
          sumaFisica += b.getFisica();
          sumaTransito += b.getTransito();
        }
      }
      setFisica(sumaFisica);
      Article original = null;
      if(original != null)if(original.getEnVenta() != null)if(original.getEnVenta().keySet() != null){
        Set<String> set = original.getEnVenta().keySet();
        for(String s : set){
          ArticleSale sale = original.getEnVenta().get(s);
          sumaDisponible += sale.getCantidad();
        }
      }
      setDisponible(getFisica() - sumaDisponible);
      setEnVenta(sumaDisponible);
    }
  };
  
  @Override
  public void onObjectInserted(String firebaseUid, DatabaseReference ref) {
  }

  private DoubleProperty enVenta;
  private DoubleProperty enVentaReal;

  public DoubleProperty enVentaProperty(){
    if(enVenta == null){
      enVenta = new SimpleDoubleProperty(this, "enVenta");
    }
    return enVenta;
  }
  
  /**
   * Firebase's Exclude keeps enVenta out of serialization in both directions, so the value never
   * comes from or goes to the database.
   */
  @Exclude
  public void setEnVenta(double val){
    enVentaProperty().set(val);
  }
  
  @Exclude
  public double getEnVenta(){
    return enVentaProperty().get();
  }
  
  public DoubleProperty enVentaRealProperty(){
    if(enVentaReal == null){
      enVentaReal = new SimpleDoubleProperty(this, "enVentaReal");
    }
    return enVentaReal;
  }
  
  /**
   * No Exclude here, so enVentaReal is read from and written to the database, and the recomputing
   * listeners never touch it.
   */
  public void setEnVentaReal(double val){
    enVentaRealProperty().set(val);
  }
  
  public double getEnVentaReal(){
    return enVentaRealProperty().get();
  }
  
  public void setBodegas(ArrayList<Bodega> bodegas){
    bodegasProperty().set(bodegas);
  }
  
  /**
   * Writes directly to articles/<articleId>/existencia/<key>/bodegas under a new push-generated
   * child, without changing the local list; articleId must be set or the reference lookup returns
   * null.
   */
  public void pushBodegaFirebase(Bodega bodega){
    retrieveFirebaseReference().child(getKey()).child("bodegas").push().setValue(bodega);
  }
  
  /**
   * Overwrites fisica and disponible on the first entry whose nombre matches exactly, leaving its
   * transito as it was; with no match, the argument object itself is appended, so later edits
   * through the list also change the caller's object.
   */
  public void imposeBodega(Bodega bodega){
    boolean add = true;
    for(Bodega b : getBodegas()){
      if(b != null){
        if(b.getNombre().equals(bodega.getNombre())){
          b.setFisica(bodega.getFisica());
          b.setDisponible(bodega.getDisponible());
          add = false;
          break;
        }
      }
    }
    if(add){
      getBodegas().add(bodega);
    }
    setBodegas(new ArrayList<Bodega>(getBodegas()));
  }
  
  /**
   * Subtracts from the matching warehouse. When no warehouse has that name, the argument is
   * appended with its values negated, as taken from nothing.
   */
  public void popBodega(Bodega bodega){
    // For a stored entry with fisica 10, popping one with fisica 3 under the same nombre leaves 7;
    // the argument itself is not changed in that case.
    boolean add = true;
    for(Bodega b : getBodegas()){
      if(b != null){
        if(b.getNombre().equals(bodega.getNombre())){
          b.setFisica(b.getFisica() - bodega.getFisica());
          b.setDisponible(b.getDisponible() - bodega.getDisponible());
          add = false;
          break;
        }
      }
    }
    if(add){
      bodega.setFisica(-bodega.getFisica());
      bodega.setDisponible(-bodega.getDisponible());
      getBodegas().add(bodega);
    }
    setBodegas(new ArrayList<Bodega>(getBodegas()));
  }
  
  /**
   * Adds to the matching entry, so fisica 10 plus 3 gives 13; with no match, the argument itself
   * is appended unchanged.
   */
  public void pushBodega(Bodega bodega){
    boolean add = true;
    for(Bodega b : getBodegas()){
      if(b != null){
        if(b.getNombre().equals(bodega.getNombre())){
          b.setFisica(b.getFisica() + bodega.getFisica());
          b.setDisponible(b.getDisponible() + bodega.getDisponible());
          add = false;
          break;
        }
      }
    }
    if(add){
      getBodegas().add(bodega);
    }
    setBodegas(new ArrayList<Bodega>(getBodegas()));
  }

  private DoubleProperty fisica;

  public DoubleProperty fisicaProperty(){
    if(fisica == null){
      fisica = new SimpleDoubleProperty(this, "fisica");
    }
    return fisica;
  }
  
  public void setFisica(double val){
    fisicaProperty().set(val);
  }
  
  /**
   * Excluded getter, so fisica is not written out as a field.
   */
  @Exclude
  public double getFisica(){
    return fisicaProperty().get();
  }
  
  /**
   * Matches names case-insensitively, unlike the exact matching in imposeBodega, popBodega and
   * pushBodega; returns the first match's fisica, or 0 when none matches, so centro finds an entry
   * named Centro.
   */
  @Exclude
  public double getFisicaEnBodega (String name){
    for(Bodega b : getBodegas())if(b.getNombre().equalsIgnoreCase(name))return b.getFisica();
    return 0;
  }

  private DoubleProperty transito;

  public DoubleProperty transitoProperty(){
    if(transito == null){
      transito = new SimpleDoubleProperty(this, "transito");
    }
    return transito;
  }
  
  public void setTransito(double val){
    transitoProperty().set(val);
  }
  
  public double getTransito(){
    return transitoProperty().get();
  }

  private DoubleProperty disponible;

  public DoubleProperty disponibleProperty(){
    if(disponible == null){
      disponible = new SimpleDoubleProperty(this, "disponible");
    }
    return disponible;
  }
  
  public void setDisponible(double val){
    disponibleProperty().set(val);
  }
  
  @Exclude
  public double getDisponible(){
    return disponibleProperty().get();
  }
  
  /**
   * The path depends on articleId; with none set there is no location and null is returned.
   */
  @Override
  public DatabaseReference retrieveFirebaseReference() {
    if(getArticleId() != null){
      return Firebase.getReference("articles/" + getArticleId() + "/existencia");
    }
    return null;
  }

  @Override
  protected void updateFromFirebase(Existencia u) {
    // Copies bodegas first, then overwrites fisica, disponible and transito with the snapshot's
    // values, so the remote totals replace whatever the bodegas listener just computed.
    this.setBodegas(u.getBodegas());
    this.setFisica(u.getFisica());
    this.setDisponible(u.getDisponible());
    this.setTransito(u.getTransito());
  }
  
  
  
}

/*
 * Holds one row of article data as ten JavaFX properties (three text, six integer and one double),
 * each exposed through the usual property, getter and setter trio so tables and bindings can
 * observe it. Every property is created lazily on first access through any of its three methods,
 * with this object as the bean and the field name as the property name.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ExcelArticle {

  private StringProperty id;
  private StringProperty barras;
  private StringProperty description;
  private IntegerProperty principal;
  private IntegerProperty mexico;
  private IntegerProperty punto;
  private IntegerProperty maltrato;
  private IntegerProperty caduco;
  private IntegerProperty exhibidor;
  private DoubleProperty precio;
  
  /**
   * Created on demand; both the getter and the setter route through here, so reading an untouched
   * field allocates the property and returns its default.
   */
  public StringProperty idProperty(){
    if(id == null){
      id = new SimpleStringProperty(this, "id");
    }
    return id;
  }
  
  public void setId(String val){
    idProperty().set(val);
  }
  
  /**
   * Null until set, since a new string property starts empty.
   */
  public String getId(){
    return idProperty().get();
  }
  
  public StringProperty barrasProperty(){
    if(barras == null){
      barras = new SimpleStringProperty(this, "barras");
    }
    return barras;
  }
  
  public void setBarras(String val){
    barrasProperty().set(val);
  }
  
  public String getBarras(){
    return barrasProperty().get();
  }
  
  public StringProperty descriptionProperty(){
    if(description == null){
      description = new SimpleStringProperty(this, "description");
    }
    return description;
  }
  
  public void setDescription(String val){
    descriptionProperty().set(val);
  }
  
  public String getDescription(){
    return descriptionProperty().get();
  }
  
  /**
   * Integer properties start at 0, so getPrincipal on a fresh row reads 0 rather than signalling a
   * missing value.
   */
  public IntegerProperty principalProperty(){
    if(principal == null){
      principal = new SimpleIntegerProperty(this, "principal");
    }
    return principal;
  }
  
  public void setPrincipal(int val){
    principalProperty().set(val);
  }
  
  public int getPrincipal(){
    return principalProperty().get();
  }
  
  public IntegerProperty mexicoProperty(){
    if(mexico == null){
      mexico = new SimpleIntegerProperty(this, "mexico");
    }
    return mexico;
  }
  
  public void setMexico(int val){
    mexicoProperty().set(val);
  }
  
  public int getMexico(){
    return mexicoProperty().get();
  }
  
  public IntegerProperty puntoProperty(){
    if(punto == null){
      punto = new SimpleIntegerProperty(this, "punto");
    }
    return punto;
  }
  
  public void setPunto(int val){
    puntoProperty().set(val);
  }
  
  public int getPunto(){
    return puntoProperty().get();
  }
  
  /**
   * Same lazy pattern; the name string given to the property is what getName reports to listeners
   * that inspect it.
   */
  public IntegerProperty maltratoProperty(){
    if(maltrato == null){
      maltrato = new SimpleIntegerProperty(this, "maltrato");
    }
    return maltrato;
  }
  
  public void setMaltrato(int val){
    maltratoProperty().set(val);
  }
  
  public int getMaltrato(){
    return maltratoProperty().get();
  }
  
  public IntegerProperty caducoProperty(){
    if(caduco == null){
      caduco = new SimpleIntegerProperty(this, "caduco");
    }
    return caduco;
  }
  
  public void setCaduco(int val){
    caducoProperty().set(val);
  }
  
  public int getCaduco(){
    return caducoProperty().get();
  }
  
  public IntegerProperty exhibidorProperty(){
    if(exhibidor == null){
      exhibidor = new SimpleIntegerProperty(this, "exhibidor");
    }
    return exhibidor;
  }
  
  public void setExhibidor(int val){
    exhibidorProperty().set(val);
  }
  
  public int getExhibidor(){
    return exhibidorProperty().get();
  }
  
  /**
   * The only double-valued field; it starts at 0.0 and stores whatever value is set, without
   * rounding.
   */
  public DoubleProperty precioProperty(){
    if(precio == null){
      precio = new SimpleDoubleProperty(this, "precio");
    }
    return precio;
  }
  
  public void setPrecio(double val){
    precioProperty().set(val);
  }
  
  /**
   * Reading the price on a fresh row allocates the property and returns 0.0.
   */
  public double getPrecio(){
    return precioProperty().get();
  }
  
}

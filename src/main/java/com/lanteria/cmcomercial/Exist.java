/*
 * Pairs two double quantities, before and after, as lazily created JavaFX properties; each getter
 * or setter creates its property on first use, and an unset value reads 0.0.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class Exist {
  
  private DoubleProperty before;
  private DoubleProperty after;

  /**
   * The bean and name let listeners identify the source.
   */
  public DoubleProperty beforeProperty(){
    if(before == null){
      before = new SimpleDoubleProperty(this, "before");
    }
    return before;
  }
  
  public void setBefore(double val){
    beforeProperty().set(val);
  }
  
  public double getBefore(){
    return beforeProperty().get();
  }
  
  public DoubleProperty afterProperty(){
    if(after == null){
      after = new SimpleDoubleProperty(this, "after");
    }
    return after;
  }
  
  public void setAfter(double val){
    afterProperty().set(val);
  }
  
  public double getAfter(){
    return afterProperty().get();
  }
  
}

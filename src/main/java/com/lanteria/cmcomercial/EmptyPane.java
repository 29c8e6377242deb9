/*
 * Lays out an error state inside a plain VBox: a 96-by-96 error icon from the classpath and, for
 * the constructors that take a message, that message in wrapped BLACK_87 text at size 28 beneath
 * it, both inside an inner column that is centered and 1080 high.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;

import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class EmptyPane extends VBox {
  
  /**
   * Adds the icon straight to this box, so it sits at the box's default top-left position rather
   * than in a centered column.
   */
  public EmptyPane() {
    super();
    ColorBox cb = new ColorBox();
    cb.setColor("#FF0000");
    cb.setPrefHeight(1080);
    cb.setAlignment(Pos.CENTER);
    ImageView im = new ImageView(new Image("/com/lanteria/cmcomercial/images/ic_error.png"));
    im.setFitWidth(96);
    im.setFitHeight(96);
    getChildren().add(im);
  }
  
  public EmptyPane(String error) {
    super();
    VBox vb = new VBox();
    vb.setPrefHeight(1080);
    vb.setAlignment(Pos.CENTER);
    ImageView imView = new ImageView(new Image("/com/lanteria/cmcomercial/images/ic_error.png"));
    imView.setFitWidth(96);
    imView.setFitHeight(96);
    MaterialDisplayText mdt = new MaterialDisplayText(error);
    mdt.setColorCode(MaterialColor.material.BLACK_87);
    mdt.setFontSize(28);
    mdt.setWrapText(true);
    vb.getChildren().addAll(imView, mdt);
    getChildren().add(vb);
  }
  
  public EmptyPane(int width, String error) {
    super();
    VBox vb = new VBox();
    vb.setPrefHeight(1080);
    vb.setAlignment(Pos.CENTER);
    ImageView imView = new ImageView(new Image("/com/lanteria/cmcomercial/images/ic_error.png"));
    imView.setFitWidth(96);
    imView.setFitHeight(96);
    MaterialDisplayText mdt = new MaterialDisplayText(error);
    mdt.setColorCode(MaterialColor.material.BLACK_87);
    mdt.setFontSize(28);
    mdt.setWrapText(true);
    vb.getChildren().addAll(imView, mdt);
    getChildren().add(vb);
  }

  /**
   * Adds only an empty inner column, centered and 1080 high, with no icon or text.
   */
  public EmptyPane(int width) {
    super();
    VBox vb = new VBox();
    getChildren().add(vb);
    vb.setAlignment(Pos.CENTER);
    vb.setPrefHeight(1080);
  }
  
  
  
}

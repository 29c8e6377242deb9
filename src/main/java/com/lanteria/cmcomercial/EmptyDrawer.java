/*
 * Builds a drawer that shows an error state: a vertically centered column, 1080 high, holding a
 * 96-by-96 error icon loaded from the classpath and, when a message is given, that message below
 * it in wrapped BLACK_87 text at size 28. The four constructors differ only in whether the icon
 * and a message are shown, and in whether the drawer width is the default 500 or the caller's
 * value.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

public class EmptyDrawer extends MaterialStandardDrawer{

  /**
   * Icon only, at the default width of 500.
   */
  public EmptyDrawer() {
    super();
    setRight();
    VBox vb = new VBox();
    vb.setPrefHeight(1080);
    vb.setAlignment(Pos.CENTER);
    ImageView imView = new ImageView(new Image("/com/lanteria/cmcomercial/images/ic_error.png"));
    imView.setFitWidth(96);
    imView.setFitHeight(96);
    vb.getChildren().add(imView);
    getChildren().add(vb);
    setDrawerWidth(500);
  }

  public EmptyDrawer(String error) {
    super();
    setRight();
    VBox vb = new VBox();
    vb.setPrefHeight(1080);
    vb.setAlignment(Pos.CENTER);
    ImageView imView = new ImageView(new Image("/com/lanteria/cmcomercial/images/ic_error.png"));
    imView.setFitWidth(96);
    imView.setFitHeight(96);
    // Wrapping lets a long message break across several lines inside the drawer width instead of
    // running on one line.
    MaterialDisplayText mdt = new MaterialDisplayText(error);
    mdt.setColorCode(MaterialColor.material.BLACK_87);
    mdt.setFontSize(28);
    mdt.setWrapText(true);
    vb.getChildren().addAll(imView, mdt);
    getChildren().add(vb);
    setDrawerWidth(500);
  }
  
  public EmptyDrawer(int width, String error) {
    super();
    setRight();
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
    setDrawerWidth(width);
  }

  /**
   * Adds only an empty centered column, with no icon or text, sized to the given width.
   */
  public EmptyDrawer(int width) {
    super();
    setRight();
    VBox vb = new VBox();
    getChildren().add(vb);
    vb.setAlignment(Pos.CENTER);
    vb.setPrefHeight(1080);
    setDrawerWidth(width);
  }
  
  
  
}

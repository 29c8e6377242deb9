package com.lanteria.material.components.menu;

import com.lanteria.material.MaterialDesign;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Menu entry with an icon and a text, highlighted while the pointer is over it. What a click does
 * is set with setOnMouseClicked.
 */
public class MaterialMenuItem extends HBox {

    /**
     * @param icon an icon name for MaterialDesign.getImage ("ic_xxx" or "/name.png")
     * @param materialIcon true for the library's "ic_" icons; the name alone already tells
     *        MaterialDesign.getImage where to look
     */
    public MaterialMenuItem(String text, String icon, boolean materialIcon) {
        ImageView iconView = new ImageView(MaterialDesign.getImage(icon));
        iconView.setFitWidth(24);
        iconView.setFitHeight(24);
        // A non-square icon is fitted inside 24 by 24 instead of being stretched.
        iconView.setPreserveRatio(true);
        Label label = new Label(text);
        label.setStyle("-fx-font-size: 14px; -fx-text-fill: rgba(0,0,0,0.87);");
        getChildren().addAll(iconView, label);
        setSpacing(32);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(12, 16, 12, 16));
        setStyle("-fx-cursor: hand;");
        // Each style repeats the cursor, because setStyle replaces the whole inline style.
        hoverProperty().addListener((observable, oldValue, newValue) -> setStyle(newValue
                ? "-fx-cursor: hand; -fx-background-color: rgba(0,0,0,0.08);" : "-fx-cursor: hand;"));
    }
}

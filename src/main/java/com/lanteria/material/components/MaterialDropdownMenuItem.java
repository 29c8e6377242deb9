package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Entry of a MaterialDropdownMenu: an optional icon and a text. A click calls onItemClick and
 * then closes the menu.
 */
public abstract class MaterialDropdownMenuItem extends HBox {

    public MaterialDropdownMenuItem(String text) {
        Label label = new Label(text);
        label.setStyle("-fx-font-size: 14px; -fx-text-fill: rgba(0,0,0,0.87);");
        getChildren().add(label);
        setSpacing(16);
        setAlignment(Pos.CENTER_LEFT);
        setPadding(new Insets(10, 24, 10, 16));
        setMinHeight(40);
        setStyle("-fx-cursor: hand;");
        // Hover replaces the whole inline style. The cursor rule is repeated in both so it
        // survives, and any style a caller set is lost on the next hover change.
        hoverProperty().addListener((observable, oldValue, newValue) -> setStyle(newValue
                ? "-fx-cursor: hand; -fx-background-color: rgba(0,0,0,0.08);" : "-fx-cursor: hand;"));
    }

    /**
     * @param icon an icon name for MaterialDesign.getImage ("ic_xxx" or "/name.png")
     */
    public MaterialDropdownMenuItem(String text, String icon) {
        this(text);
        ImageView iconView = new ImageView(MaterialDesign.getImage(icon));
        iconView.setFitWidth(24);
        iconView.setFitHeight(24);
        // Keeps the icon's proportions inside the 24 by 24 box.
        iconView.setPreserveRatio(true);
        // Index 0 puts the icon before the text.
        getChildren().add(0, iconView);
    }

    /**
     * @param materialIcon true for the library's "ic_" icons; the name alone already tells
     *        MaterialDesign.getImage where to look
     */
    public MaterialDropdownMenuItem(String text, String icon, boolean materialIcon) {
        // materialIcon is not used; this behaves exactly like the two-argument constructor.
        this(text, icon);
    }

    public abstract void onItemClick();
}

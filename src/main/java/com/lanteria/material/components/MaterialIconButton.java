package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.constants.MaterialColor;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.effect.Blend;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.ColorInput;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;

/**
 * Round, borderless button that shows only an icon. Icon names are resolved by
 * MaterialDesign.getImage: "ic_xxx" for the library's icons, "/name.png" for the program's images.
 */
public class MaterialIconButton extends Button {

    private final ImageView iconView = new ImageView();
    private Color iconColor = null;
    private boolean mini = false;

    /**
     * A button without an icon until setIcon is called.
     */
    public MaterialIconButton() {
        // An empty name leaves the image unset.
        this("");
    }

    public MaterialIconButton(String icon) {
        iconView.setPreserveRatio(true);
        iconView.setSmooth(true);
        setGraphic(iconView);
        setPadding(new Insets(8));
        // buttonStyle depends on isHover, so every hover change restyles the button.
        hoverProperty().addListener((observable, oldValue, newValue) -> updateStyle());
        setIcon(icon);
        updateIconSize();
        updateStyle();
    }

    /**
     * An empty name leaves the button without an icon until one is set.
     */
    public void setIcon(String icon) {
        // icon must not be null; isEmpty is called on it.
        iconView.setImage(icon.isEmpty() ? null : MaterialDesign.getImage(icon));
    }

    public void setMaterialIcon(String icon) {
        setIcon(icon);
    }

    public void setOnClick(EventHandler<ActionEvent> handler) {
        setOnAction(handler);
    }

    public void setMini(boolean mini) {
        this.mini = mini;
        updateIconSize();
        updateStyle();
    }

    protected boolean isMini() {
        return mini;
    }

    /**
     * Paints the icon in the given color, keeping its shape.
     */
    public void setColorCode(MaterialColor color) {
        // The web code is parsed into a Color for the icon effect.
        setIconColor(Color.web(color.getStandardWebCode()));
    }

    protected void setIconColor(Color color) {
        iconColor = color;
        updateIconColor();
    }

    protected double getIconSize() {
        // For example, a mini button has an 18 px icon, and its floating form is 40 px wide.
        return mini ? 18 : 24;
    }

    /**
     * The inline style of the button; subclasses give their own background.
     */
    protected String buttonStyle() {
        return "-fx-background-color: " + (isHover() ? "rgba(0,0,0,0.08)" : "transparent")
                + "; -fx-background-radius: 100; -fx-cursor: hand;";
    }

    protected void updateStyle() {
        setStyle(buttonStyle());
    }

    private void updateIconSize() {
        iconView.setFitWidth(getIconSize());
        iconView.setFitHeight(getIconSize());
        // The colour effect is rebuilt because its ColorInput has the icon's size.
        updateIconColor();
    }

    private void updateIconColor() {
        if (iconColor == null) {
            iconView.setEffect(null);
        } else {
            // SRC_ATOP paints the color only where the icon has opaque pixels.
            iconView.setEffect(new Blend(BlendMode.SRC_ATOP, null,
                    new ColorInput(0, 0, getIconSize(), getIconSize(), iconColor)));
        }
    }
}

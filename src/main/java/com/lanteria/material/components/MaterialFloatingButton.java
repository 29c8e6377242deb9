package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.scene.paint.Color;

/**
 * Round button with a colored background and a white icon, raised by a shadow (56 px, or 40 px
 * when mini).
 */
public class MaterialFloatingButton extends MaterialIconButton {

    private String backgroundColor = "#FF4081";

    public MaterialFloatingButton(String icon) {
        super(icon);
        setIconColor(Color.WHITE);
        // Applied again here: the super constructor already called this class's buttonStyle,
        // before backgroundColor was assigned.
        updateStyle();
    }

    /**
     * Sets the background color of the button; the icon stays white.
     */
    @Override
    public void setColorCode(MaterialColor color) {
        backgroundColor = color.getStandardWebCode();
        updateStyle();
    }

    @Override
    protected String buttonStyle() {
        double size = isMini() ? 40 : 56;
        return "-fx-background-color: " + backgroundColor + "; -fx-background-radius: 100; -fx-cursor: hand;"
                + " -fx-min-width: " + size + "; -fx-min-height: " + size + ";"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), " + (isHover() ? 10 : 6) + ", 0, 0, 2);";
    }
}

package com.lanteria.material.utils;

import javafx.scene.layout.VBox;

/**
 * A VBox painted with a background color given by its web code.
 */
public class ColorBox extends VBox {

    private String colorStyle = null;

    /**
     * Replaces the color set before; the rest of the inline style is kept.
     */
    public void setColor(String webCode) {
        String style = getStyle();
        if (colorStyle != null) {
            // Only the exact text added before is removed; if the style was rewritten since, the
            // old color stays in it.
            style = style.replace(colorStyle, "");
        }
        colorStyle = "-fx-background-color: " + webCode + ";";
        // Appended last, so it wins over any earlier background color in the same style.
        setStyle(style + colorStyle);
    }
}

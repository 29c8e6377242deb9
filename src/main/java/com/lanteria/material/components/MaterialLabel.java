package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.scene.control.Label;

/**
 * Small caption placed above a field or a selector.
 */
public class MaterialLabel extends Label {

    private String actualColor = null;

    public MaterialLabel(String text) {
        super(text);
        setStyle("-fx-font-size: 12px; -fx-text-fill: rgba(0,0,0,0.54);");
    }

    public void setColor(MaterialColor color) {
        if (actualColor != null) {
            // The previous colour rule is removed first, so only the default fill and the latest
            // colour stay in the style.
            setStyle(getStyle().replace(actualColor, ""));
        }
        // Appended after the default fill, so it wins over it.
        actualColor = "-fx-text-fill: " + color.getStandardWebCode() + ";";
        setStyle(getStyle() + actualColor);
    }
}

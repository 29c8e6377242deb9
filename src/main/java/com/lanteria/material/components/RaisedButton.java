package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

/**
 * Button with a colored background and white text.
 */
public class RaisedButton extends MaterialButton {

    private String actualColor = null;

    public RaisedButton(String text) {
        super(text, RAISED);
    }

    /**
     * Sets the background color; a later call replaces the earlier one.
     */
    public void setColorCode(MaterialColor color) {
        if (actualColor != null) {
            // The earlier background declaration is removed, so repeated calls don't pile up. The
            // rest of the style is kept.
            setStyle(getStyle().replace(actualColor, ""));
        }
        actualColor = "-fx-background-color: " + color.getStandardWebCode() + ";";
        setStyle(getStyle() + actualColor);
    }
}

/*
 * A flat MaterialButton whose text color and hover background come from a MaterialColor, written
 * as inline style fragments. Each fragment is kept in a field so that exact string can be cut out
 * of the style before a new one is appended.
 */
package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

public class FlatButton extends MaterialButton {
    public FlatButton(String text) {
        super(text,FLAT);

    }

    private String actualColor = null;

    /**
     * Mouse enter adds a translucent background in the same color and mouse exit removes it; these
     * filters are registered on each call.
     */
    public void setColorCode(MaterialColor color) {
        if (actualColor != null) {
            this.setStyle(this.getStyle().replace(actualColor, ""));
        }
        actualColor = "-fx-text-fill: " + color.getStandardWebCode() + " !important;";
        this.setStyle( this.getStyle() + actualColor);
        this.addEventFilter(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                setMaterialBackground(color);
            }
        });
        this.addEventFilter(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                setMaterialBackground(null);
            }
        });
    }

    private String actualBackground = null;

    private void setMaterialBackground(MaterialColor color) {
        if (actualBackground != null) {
            this.setStyle(this.getStyle().replace(actualBackground, ""));
        }
        // Null means clear: the old fragment is removed and nothing replaces it.
        if (color == null) {
            actualBackground = null;
        }else {
            // The background uses the color's web code with "30" appended, unlike the text fill,
            // which uses the code as is.
            actualBackground = "-fx-background-color: " + color.getStandardWebCode() + "30 !important;";
            this.setStyle( this.getStyle() + actualBackground);
        }
    }
}

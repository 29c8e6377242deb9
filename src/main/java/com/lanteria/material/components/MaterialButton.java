package com.lanteria.material.components;

import javafx.scene.control.Button;

/**
 * Text button in one of two looks: FLAT (no background, colored text) or RAISED (colored
 * background, white text, shadow). The look is kept in the inline style, so subclasses can append
 * their own rules to getStyle().
 */
public class MaterialButton extends Button {

    public static final int FLAT = 0;
    public static final int RAISED = 1;

    private static final String FLAT_STYLE = "-fx-background-color: transparent; -fx-text-fill: #3F51B5; "
            + "-fx-padding: 8 16 8 16; -fx-background-radius: 2; -fx-cursor: hand;";
    private static final String RAISED_STYLE = "-fx-background-color: #3F51B5; -fx-text-fill: white; "
            + "-fx-padding: 8 16 8 16; -fx-background-radius: 2; -fx-cursor: hand; "
            + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 4, 0, 0, 1);";

    private String actualFontSize = null;

    public MaterialButton(String text) {
        this(text, FLAT);
    }

    public MaterialButton(String text, int type) {
        super(text);
        // Any type other than RAISED gives the flat look.
        setStyle(type == RAISED ? RAISED_STYLE : FLAT_STYLE);
    }

    public void setFontSize(int size) {
        // The previous size rule is removed first, so repeated calls leave only one.
        if (actualFontSize != null) {
            setStyle(getStyle().replace(actualFontSize, ""));
        }
        actualFontSize = "-fx-font-size: " + size + "px;";
        // The rule is appended last so it overrides any font size set earlier in the style. After
        // setFontSize(14) and then setFontSize(16), the style ends with "-fx-font-size: 16px;"
        // only once.
        setStyle(getStyle() + actualFontSize);
    }
}

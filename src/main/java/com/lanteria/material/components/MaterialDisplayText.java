package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.scene.control.Label;

/**
 * Text label whose size, weight and color are kept as separate parts of the inline style, so
 * setting one leaves the others as they are.
 */
public class MaterialDisplayText extends Label {

    private String actualFontSize = null;
    private String actualFontWeight = null;
    private String actualColor = null;

    public MaterialDisplayText(String text) {
        super(text);
    }

    public void setFontSize(int size) {
        // setFontSize(16) stores "-fx-font-size: 16px;", which the next call removes by exact
        // text.
        actualFontSize = replaceStyle(actualFontSize, "-fx-font-size: " + size + "px;");
    }

    /**
     * null goes back to the normal weight.
     */
    public void setFontWeight(FontWeight weight) {
        actualFontWeight = replaceStyle(actualFontWeight, weight == null ? null : "-fx-font-weight: " + weight.getCssWeight() + ";");
    }

    public void setColorCode(MaterialColor color) {
        // color must not be null; its web code is read at once.
        actualColor = replaceStyle(actualColor, "-fx-text-fill: " + color.getStandardWebCode() + ";");
    }

    /**
     * Same as setColorCode.
     */
    public void setColor(MaterialColor color) {
        setColorCode(color);
    }

    /**
     * Drops the previous rule's exact text from the inline style and appends the new one. A null
     * new rule only removes. Returns the rule to remember for the next replacement.
     */
    private String replaceStyle(String oldRule, String newRule) {
        String style = getStyle();
        if (oldRule != null) {
            style = style.replace(oldRule, "");
        }
        setStyle(newRule == null ? style : style + newRule);
        return newRule;
    }
}

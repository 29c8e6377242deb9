/*
 * A plain JavaFX RadioButton showing the given text, with nothing added.
 */
package com.lanteria.material.components;

import javafx.scene.control.RadioButton;

public class MaterialRadioButton extends RadioButton {

    public MaterialRadioButton(String text) {
        super(text);
    }
}

/*
 * A check box that takes its label text at construction.
 */
package com.lanteria.material.components;

import javafx.scene.control.CheckBox;

public class MaterialCheckBox extends CheckBox {

    public MaterialCheckBox(String text) {
        super(text);
    }
}

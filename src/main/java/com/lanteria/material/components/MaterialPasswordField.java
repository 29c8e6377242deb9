/*
 * Hands MaterialTextField a PasswordField as its control, keeping caption, error line and typing
 * rules.
 */
package com.lanteria.material.components;

import javafx.scene.control.PasswordField;

/**
 * MaterialTextField whose text is masked.
 */
public class MaterialPasswordField extends MaterialTextField {

    public MaterialPasswordField(String label) {
        super(label, new PasswordField());
    }
}

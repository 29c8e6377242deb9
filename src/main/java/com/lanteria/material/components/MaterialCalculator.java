package com.lanteria.material.components;

import javafx.scene.layout.VBox;

/**
 * Calculator panel. The program only declares a field of this type and never builds one, so it
 * has no members of its own.
 */
public class MaterialCalculator extends VBox {
}

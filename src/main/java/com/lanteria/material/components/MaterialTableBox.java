package com.lanteria.material.components;

import javafx.scene.layout.VBox;

/**
 * A vertical box to hold a table.
 */
public class MaterialTableBox extends VBox {
}

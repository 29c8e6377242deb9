/*
 * Declares a vertical box with no behaviour beyond VBox.
 */
package com.lanteria.cmcomercial;

import javafx.scene.layout.VBox;

public class StackView extends VBox {}

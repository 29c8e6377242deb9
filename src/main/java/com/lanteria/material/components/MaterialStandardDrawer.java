package com.lanteria.material.components;

import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * A white side panel of fixed width that stacks its children; a line separates it from the
 * content beside it (on its right side, or on its left once setRight is called).
 */
public class MaterialStandardDrawer extends VBox {

    public MaterialStandardDrawer() {
        // The look comes from the material-drawer style class.
        getStyleClass().add("material-drawer");
    }

    /**
     * Fixes the width of the drawer.
     */
    public void setDrawerWidth(double width) {
        // Equal min, preferred and max widths keep layouts from stretching or shrinking the
        // drawer.
        setMinWidth(width);
        setPrefWidth(width);
        setMaxWidth(width);
    }

    /**
     * Marks the drawer as placed at the right of the content.
     */
    public void setRight() {
        // Nothing removes this class, so the drawer stays on the right once set.
        getStyleClass().add("material-drawer-right");
    }

    /**
     * Shows this node alone in the drawer.
     */
    public void setNode(Node node) {
        // Any children already there are removed.
        getChildren().setAll(node);
    }
}

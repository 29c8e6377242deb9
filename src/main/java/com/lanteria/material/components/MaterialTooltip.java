/*
 * Creates a wrapping tooltip, at most 400 wide with a half-second delay, installs it on the node
 * it is given, and shows it only while the global tooltips switch is on.
 */
package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Tooltip installed on a node. It only appears while MaterialDesign.tooltipsOnProperty() is on.
 */
public class MaterialTooltip extends Tooltip {

    public MaterialTooltip(Node node) {
        this("", node);
    }

    public MaterialTooltip(String text, Node node) {
        super(text);
        setWrapText(true);
        setMaxWidth(400);
        setShowDelay(Duration.millis(500));
        Tooltip.install(node, this);
    }

    @Override
    public void show(Window owner, double anchorX, double anchorY) {
        // Read at every show, so turning tooltips off takes effect at once without uninstalling
        // anything.
        if (MaterialDesign.tooltipsOnProperty().get()) {
            super.show(owner, anchorX, anchorY);
        }
    }
}

/*
 * Static holder sharing one saved armado pane across the application.
 */
package com.lanteria.cmcomercial;

import javafx.scene.Node;

public class GlobalLayouts {
    public static Node armadoPaneSaved;
}

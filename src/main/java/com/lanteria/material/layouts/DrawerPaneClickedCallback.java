/*
 * Supplies the pane a drawer click opens; openedPane starts as null.
 */
package com.lanteria.material.layouts;

import com.lanteria.material.components.MaterialTabPane;

public abstract class DrawerPaneClickedCallback {
    
    public abstract MaterialTabPane getPaneToOpen();

    
    public MaterialTabPane openedPane = null;
}

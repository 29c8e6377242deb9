/*
 * A transparent pane whose shown and key-press hooks do nothing.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.material.components.MaterialTransparentPane;

import javafx.scene.input.KeyEvent;

public class EmptyPane extends MaterialTransparentPane {

    @Override
    public void onShown() {

    }

    @Override
    public void onKeyPressed(KeyEvent event) {

    }
}

/*
 * Puts one given node inside a MaterialDialog; every show, hide and key hook is left empty, so the
 * dialog adds no behavior of its own.
 */
package com.lanteria.material.components;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;

public class FloatingNode extends MaterialDialog {
    public FloatingNode(Node node) {
        addComponent(node);
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onDialogKeyReleased(KeyEvent keyEvent) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent keyEvent) {

    }
}

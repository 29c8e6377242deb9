package com.lanteria.material.components;

import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * Dialog whose content is built by onCreate, once, into an empty pane the first time the dialog is
 * opened. Key events inside that pane also reach onPressedKey and onReleasedKey.
 */
public abstract class MaterialStandardDialog extends MaterialDialog {

    private final VBox contentPane = new VBox();
    private boolean created = false;

    public MaterialStandardDialog() {
        // Event filters, so these calls see the keys before the focused control inside the pane
        // does.
        contentPane.addEventFilter(KeyEvent.KEY_PRESSED, event -> onPressedKey(event));
        contentPane.addEventFilter(KeyEvent.KEY_RELEASED, event -> onReleasedKey(event));
        addComponent(contentPane);
    }

    public abstract void onPressedKey(KeyEvent event);

    public abstract void onReleasedKey(KeyEvent event);

    public abstract void onCreate(Pane pane);

    @Override
    public void unhide() {
        if (!created) {
            // Set before onCreate runs, so onCreate is never called twice, not even after it
            // throws.
            created = true;
            onCreate(contentPane);
        }
        // The content is built before the dialog is shown.
        super.unhide();
    }

    /**
     * The pane given to onCreate.
     */
    protected Pane getContentPane() {
        return contentPane;
    }
}

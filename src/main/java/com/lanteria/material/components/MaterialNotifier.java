package com.lanteria.material.components;

/**
 * Message about work going on in the background, shown at the bottom-right of the main window.
 * Unlike a toast it does not replace other messages; one of LENGTH_UNDEFINED stays until hide().
 */
public class MaterialNotifier extends MaterialToast {

    public MaterialNotifier(String text, double length) {
        super(text, length);
    }

    @Override
    public void unhide() {
        // Shown through showWindow(true) in place of the toast's own showing.
        showWindow(true);
    }

    /**
     * The only way shown here to close a notifier of LENGTH_UNDEFINED.
     */
    public void hide() {
        hideWindow();
    }
}

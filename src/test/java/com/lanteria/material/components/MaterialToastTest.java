/*
 * Checks when a MaterialToast is visible by searching every showing window's scene for a label
 * with the given text. A toast with a length goes away by itself, and a LENGTH_UNDEFINED toast
 * stays until a newer toast replaces it.
 */
package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class MaterialToastTest {

    /**
     * Windows without a scene are skipped so getRoot is never called on null.
     */
    private static boolean isShown(String text) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window.getScene() != null) {
                for (Node node : window.getScene().getRoot().lookupAll(".label")) {
                    if (text.equals(((Label) node).getText())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Test
    void toastGoesAwayByItself() {
        Fx.run(() -> new MaterialToast("Guardado", 300).unhide());
        assertTrue(Fx.call(() -> isShown("Guardado")));
        // The toast lasts 300 ms; up to five seconds are allowed for it to go.
        Fx.waitFor("the toast to go away", 5000, () -> !isShown("Guardado"));
    }

    @Test
    void undefinedToastStaysUntilAnotherToastReplacesIt() throws InterruptedException {
        Fx.run(() -> new MaterialToast("Guardando...", MaterialToast.LENGTH_UNDEFINED).unhide());
        // Half a second is longer than the timed toast above lasted, and the undefined toast must
        // still be up.
        Thread.sleep(500);
        assertTrue(Fx.call(() -> isShown("Guardando...")));

        Fx.run(() -> new MaterialToast("Listo").unhide());
        // Checked at once, with no wait, so the new toast replaces the old one as soon as it is
        // shown.
        assertTrue(Fx.call(() -> isShown("Listo") && !isShown("Guardando...")));
    }
}

/*
 * Drives a MaterialConfirmDialog through its buttons and its backdrop, counting calls to its
 * positive, shown and hidden callbacks in instance fields. Each scenario builds the dialog with
 * Fx.call, opens it with unhide, and then polls with Fx.waitFor, because opening and closing may
 * finish after the call returns. The button scenario runs twice, first with no
 * MaterialDesign.primary and then with a main window set. closeMainWindow hides and clears primary
 * after each test, so one test's window does not change how the next test's dialog opens.
 */
package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.material.MaterialDesign;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MaterialConfirmDialogTest {

    /**
     * checkButtons resets these counters; the backdrop test relies on JUnit creating a fresh test
     * instance, so they start at zero there.
     */
    private int positive;
    private int shown;
    private int hidden;

    @AfterEach
    void closeMainWindow() {
        Fx.run(() -> {
            if (MaterialDesign.primary != null) {
                MaterialDesign.primary.hide();
                MaterialDesign.primary = null;
            }
        });
    }

    /**
     * Only the positive, shown and hidden callbacks are counted; the key callbacks are left empty
     * so key events do nothing.
     */
    private MaterialConfirmDialog newDialog() {
        return new MaterialConfirmDialog("Título", "Mensaje", "Aceptar", "Cancelar") {
            @Override
            public void onPositiveButton() {
                positive++;
            }

            @Override
            public void onDialogShown() {
                shown++;
            }

            @Override
            public void onDialogHidden() {
                hidden++;
            }

            @Override
            public void onDialogKeyReleased(KeyEvent event) {
            }

            @Override
            public void onDialogKeyPressed(KeyEvent event) {
            }
        };
    }

    private static void showMainWindow() {
        Fx.run(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(), 800, 600));
            stage.show();
            MaterialDesign.primary = stage;
        });
    }

    /**
     * Matches on the label text among nodes with the button style class; the AssertionError names
     * the missing button, so the test fails with a clear reason rather than a null.
     */
    private static Button button(MaterialConfirmDialog dialog, String text) {
        for (Node node : dialog.getDialogPane().lookupAll(".button")) {
            if (((Button) node).getText().equals(text)) {
                return (Button) node;
            }
        }
        throw new AssertionError("No button " + text);
    }

    /**
     * A pane not yet placed in a window has no scene, so the null check must come first or
     * getWindow would throw NullPointerException.
     */
    private static boolean isOpen(MaterialConfirmDialog dialog) {
        return dialog.getDialogPane().getScene() != null
                && dialog.getDialogPane().getScene().getWindow().isShowing();
    }

    /**
     * The click goes to the pane's parent, the area around the dialog pane, which is what a click
     * on the backdrop hits.
     */
    private static void clickBackdrop(MaterialConfirmDialog dialog) {
        Fx.run(() -> dialog.getDialogPane().getParent().fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED,
                1, 1, 1, 1, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false,
                false, false, null)));
    }

    private void checkButtons() {
        positive = 0;
        shown = 0;
        hidden = 0;
        MaterialConfirmDialog dialog = Fx.call(this::newDialog);
        Fx.run(dialog::unhide);
        // shown must be exactly 1 once the window is showing, so onDialogShown runs once per
        // opening.
        Fx.waitFor("the dialog to open", 5000, () -> isOpen(dialog));
        assertEquals(1, shown);

        Fx.run(() -> button(dialog, "Aceptar").fire());
        assertEquals(1, positive);
        // The override replaces the default positive action, so the dialog stays open and hidden
        // stays 0.
        assertTrue(Fx.call(() -> isOpen(dialog)), "the overridden positive button does not close the dialog");
        assertEquals(0, hidden);

        Fx.run(() -> button(dialog, "Cancelar").fire());
        // The negative button closes the dialog; positive stays at 1, so closing does not call the
        // positive callback again.
        Fx.waitFor("the dialog to close", 5000, () -> !isOpen(dialog));
        assertEquals(1, hidden);
        assertEquals(1, positive);
    }

    @Test
    void positiveButtonCallsBackAndNegativeButtonDismisses() {
        checkButtons();
        // Over a main window the dialog takes another kind of window.
        showMainWindow();
        // The second run resets the counters and repeats every check with a main window present.
        checkButtons();
    }

    @Test
    void clickOnBackdropDismissesUnlessHideOnClickIsOff() {
        showMainWindow();
        MaterialConfirmDialog dialog = Fx.call(this::newDialog);
        Fx.run(() -> {
            dialog.setHideOnClick(false);
            dialog.unhide();
        });
        // With hideOnClick off, the backdrop click must leave the dialog open.
        clickBackdrop(dialog);
        assertTrue(Fx.call(() -> isOpen(dialog)));

        Fx.run(() -> dialog.setHideOnClick(true));
        clickBackdrop(dialog);
        // Checked without waiting, so the close is expected as soon as the click has been handled;
        // hidden is 1 because the first click did not hide the dialog.
        assertFalse(Fx.call(() -> isOpen(dialog)));
        assertEquals(1, hidden);
    }
}

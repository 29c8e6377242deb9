package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;

import javafx.animation.PauseTransition;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

/**
 * Short message shown at the bottom of the main window that goes away by itself after its length
 * in milliseconds. Only one toast is on screen: showing a new one hides the previous one. A toast
 * of LENGTH_UNDEFINED (or any length up to 0) stays until the next toast replaces it.
 */
public class MaterialToast {

    public static final double LENGTH_SHORT = 3000;
    public static final double LENGTH_LONG = 6000;
    public static final double LENGTH_UNDEFINED = 0;

    /**
     * This is shared by all toasts: it holds the toast on screen, or null when there is none.
     */
    private static MaterialToast current;

    private final String text;
    private final double length;
    private EventHandler<WindowEvent> onToastHidden;
    private Window window;

    public MaterialToast(String text) {
        this(text, LENGTH_SHORT);
    }

    public MaterialToast(String text, double length) {
        this.text = text;
        this.length = length;
    }

    /**
     * Runs once the toast has gone, whether by itself or replaced by another one.
     */
    public void setOnToastHidden(EventHandler<WindowEvent> handler) {
        onToastHidden = handler;
    }

    /**
     * Asks for a silent toast. Toasts here make no sound, so the toast is returned unchanged; the
     * call is kept for the callers that chain it before unhide().
     */
    public MaterialToast noSound() {
        return this;
    }

    public void unhide() {
        if (current != null) {
            // Hiding the previous toast runs its onToastHidden handler before this toast shows.
            current.hideWindow();
        }
        current = this;
        // Toasts shown from here are always centred.
        showWindow(false);
    }

    /**
     * Shows the message at the bottom of the main window (or of the screen when there is none),
     * centred, or at the right when alignRight.
     */
    void showWindow(boolean alignRight) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMaxWidth(560);
        label.setPadding(new Insets(14, 24, 14, 24));
        label.setStyle("-fx-background-color: #323232; -fx-background-radius: 2; -fx-text-fill: white;"
                + " -fx-font-size: 14px;");

        Stage owner = MaterialDesign.primary;
        Rectangle2D area;
        if (owner != null && owner.isShowing()) {
            // A popup does not take the focus from the window it is shown on.
            Popup popup = new Popup();
            popup.getContent().add(label);
            window = popup;
            // The window has to be showing before its size is known. The placement below depends
            // on getWidth and getHeight.
            popup.show(owner);
            area = new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
        } else {
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            Scene scene = new Scene(label);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            stage.setAlwaysOnTop(true);
            window = stage;
            stage.show();
            // The visual bounds leave out the taskbar, so the toast sits above it.
            area = Screen.getPrimary().getVisualBounds();
        }
        // For example, with an owner 1000 wide at x 100 and a toast 400 wide, centred gives x =
        // 100 + 600 / 2 = 400. Aligned right gives x = 1100 - 400 - 24 = 676.
        window.setX(alignRight ? area.getMaxX() - window.getWidth() - 24
                : area.getMinX() + (area.getWidth() - window.getWidth()) / 2);
        window.setY(area.getMaxY() - window.getHeight() - 24);
        if (onToastHidden != null) {
            window.setOnHidden(onToastHidden);
        }
        // A length of 0 or less starts no timer.
        if (length > 0) {
            PauseTransition wait = new PauseTransition(Duration.millis(length));
            // If the toast was already replaced, this hides a window that is already hidden.
            // current is left alone because it no longer points to this toast.
            wait.setOnFinished(event -> hideWindow());
            wait.play();
        }
    }

    void hideWindow() {
        if (window != null) {
            window.hide();
        }
        // Without this check, the timer of a replaced toast would clear the slot of the newer
        // toast.
        if (current == this) {
            current = null;
        }
    }
}

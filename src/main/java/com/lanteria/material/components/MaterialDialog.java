package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Card laid over the whole main window on a dark backdrop (none after setBackdrop(false)). A click
 * on the backdrop dismisses the dialog unless setHideOnClick(false). onDialogShown and
 * onDialogHidden run each time the dialog opens and closes; key events anywhere in the dialog
 * reach onDialogKeyPressed and onDialogKeyReleased.
 * <p>
 * Over a showing main window the dialog is a popup of it, so the main window keeps the keyboard
 * focus and passes the keys on to the dialog. Without one it gets its own window over the screen.
 */
public abstract class MaterialDialog {

    /**
     * Its max size is pinned to its pref size below, so the StackPane centres it instead of
     * stretching it over the backdrop.
     */
    private final VBox card = new VBox();
    private final StackPane root = new StackPane(card);
    private boolean hideOnClick = true;
    private boolean backdrop = true;
    private Window window;

    public MaterialDialog() {
        card.setPadding(new Insets(24, 24, 8, 24));
        card.setStyle("-fx-background-color: white; -fx-background-radius: 2;");
        card.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        root.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // Only a click on the backdrop itself counts. A click on the card or anything in it
            // has another target, even when it bubbles up to root.
            if (hideOnClick && event.getTarget() == root) {
                dismiss();
            }
        });
        // Filters rather than handlers, so the callbacks see every key before a control in the
        // card can consume it.
        root.addEventFilter(KeyEvent.KEY_PRESSED, event -> onDialogKeyPressed(event));
        root.addEventFilter(KeyEvent.KEY_RELEASED, event -> onDialogKeyReleased(event));
        updateBackdrop();
    }

    public abstract void onDialogShown();

    public abstract void onDialogHidden();

    public abstract void onDialogKeyReleased(KeyEvent keyEvent);

    public abstract void onDialogKeyPressed(KeyEvent keyEvent);

    /**
     * Opens the dialog; does nothing while it is already open.
     */
    public void unhide() {
        // Without this, a second call would put root into a second window while the first still
        // holds it.
        if (window != null && window.isShowing()) {
            return;
        }
        Stage owner = MaterialDesign.primary;
        if (owner != null && owner.isShowing()) {
            Scene ownerScene = owner.getScene();
            Popup popup = new Popup();
            // Escape is left to onDialogKeyPressed, so the subclass decides whether it closes the
            // dialog.
            popup.setHideOnEscape(false);
            // Sized once, at opening. The backdrop covers the main window's content as it was
            // then, and does not follow later resizes.
            root.setPrefSize(ownerScene.getWidth(), ownerScene.getHeight());
            popup.getContent().add(root);
            window = popup;
            // Set before show, so onShown fires for this showing.
            setWindowHandlers();
            // The scene's x and y are its offset inside the window (the title bar and borders), so
            // the popup lands on the content area's top-left corner.
            popup.show(owner, owner.getX() + ownerScene.getX(), owner.getY() + ownerScene.getY());
        } else {
            Stage stage = new Stage(StageStyle.TRANSPARENT);
            // root may still carry the size an earlier popup opening gave it. Here the stage's
            // size drives the scene instead.
            root.setPrefSize(Region.USE_COMPUTED_SIZE, Region.USE_COMPUTED_SIZE);
            Scene scene = new Scene(root);
            scene.setFill(Color.TRANSPARENT);
            stage.setScene(scene);
            // Visual bounds of the primary screen, which leave out areas such as a task bar.
            stage.setX(Screen.getPrimary().getVisualBounds().getMinX());
            stage.setY(Screen.getPrimary().getVisualBounds().getMinY());
            stage.setWidth(Screen.getPrimary().getVisualBounds().getWidth());
            stage.setHeight(Screen.getPrimary().getVisualBounds().getHeight());
            window = stage;
            setWindowHandlers();
            stage.show();
        }
    }

    public void dismiss() {
        if (window != null) {
            window.hide();
        }
    }

    public void addComponent(Node node) {
        card.getChildren().add(node);
    }

    /**
     * The card that holds the dialog's content.
     */
    public VBox getDialogPane() {
        return card;
    }

    public void setDialogWidth(double width) {
        card.setPrefWidth(width);
    }

    public void setDialogHeight(double height) {
        card.setPrefHeight(height);
    }

    public void setCardPadding(Insets padding) {
        card.setPadding(padding);
    }

    public void setHideOnClick(boolean hideOnClick) {
        this.hideOnClick = hideOnClick;
    }

    public void setBackdrop(boolean backdrop) {
        this.backdrop = backdrop;
        updateBackdrop();
    }

    private void setWindowHandlers() {
        window.setOnShown(event -> onDialogShown());
        window.setOnHidden(event -> {
            // Frees the content for the next window, which unhide creates anew.
            if (window instanceof Popup) {
                ((Popup) window).getContent().clear();
            } else {
                ((Stage) window).getScene().setRoot(new StackPane());
            }
            onDialogHidden();
        });
    }

    private void updateBackdrop() {
        // Half-transparent black, or nothing. A backdrop click still dismisses when it is
        // transparent, since root keeps receiving the clicks.
        root.setStyle("-fx-background-color: " + (backdrop ? "rgba(0,0,0,0.5)" : "transparent") + ";");
    }
}

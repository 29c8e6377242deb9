package com.lanteria.material.components;

import com.lanteria.material.MaterialDesign;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Popup menu shown either at a node's place (over its top-left corner, or just below it), on the
 * node's window, or at a point of the screen. A click outside closes it. Items run their click,
 * then close it; nodes added with addNodeAsItem are closed from the caller's code with hideMenu.
 */
public class MaterialDropdownMenu extends Popup {

    private final VBox itemsBox = new VBox();
    private Region anchor;
    private boolean coverAnchor = true;
    private double screenX;
    private double screenY;
    private String backgroundColor = "white";
    private MaterialDatePicker picker;

    /**
     * Shared setup. The public constructors choose between an anchor and a screen point.
     */
    private MaterialDropdownMenu() {
        itemsBox.setPadding(new Insets(8, 0, 8, 0));
        // Default minimum width. setDropdownWidth replaces it.
        itemsBox.setMinWidth(160);
        updateStyle();
        getContent().add(itemsBox);
        // Closes on a click outside the menu.
        setAutoHide(true);
        setHideOnEscape(true);
    }

    public MaterialDropdownMenu(Region anchor) {
        this();
        this.anchor = anchor;
    }

    /**
     * @param width width of the menu
     * @param coverAnchor true to open over the node's top-left corner, false to open below it
     */
    public MaterialDropdownMenu(Region anchor, int width, boolean coverAnchor) {
        this(anchor);
        this.coverAnchor = coverAnchor;
        setDropdownWidth(width);
    }

    /**
     * A menu whose top-left corner is at this point of the screen.
     */
    public MaterialDropdownMenu(double screenX, double screenY) {
        this();
        this.screenX = screenX;
        this.screenY = screenY;
    }

    public void addItem(MaterialDropdownMenuItem item) {
        item.setOnMouseClicked(event -> {
            item.onItemClick();
            hideMenu();
        });
        itemsBox.getChildren().add(item);
    }

    public void addNodeAsItem(Node node) {
        itemsBox.getChildren().add(node);
    }

    /**
     * The item or node at this position, in the order they were added.
     */
    public Node getItemAt(int index) {
        return itemsBox.getChildren().get(index);
    }

    public void unhide() {
        if (anchor != null) {
            // Screen coordinates of the anchor. The anchor must be in a showing window, or
            // localToScreen returns null.
            Bounds bounds = anchor.localToScreen(anchor.getBoundsInLocal());
            // Shown on the anchor's window, so that it stays open when a layout pass takes the
            // anchor out of the scene (a grid re-indexing its cells).
            show(anchor.getScene().getWindow(), bounds.getMinX(), coverAnchor ? bounds.getMinY() : bounds.getMaxY());
        } else {
            // A menu built from a point has no anchor, so it opens on the focused window.
            show(ownerWindow(), screenX, screenY);
        }
    }

    public void hideMenu() {
        hide();
    }

    public void setDropdownWidth(int width) {
        itemsBox.setPrefWidth(width);
        // The minimum is set too, so widths under the default 160 take effect. For example, 120
        // gives a 120 px menu, not 160.
        itemsBox.setMinWidth(width);
    }

    public void setDropdownHeight(int height) {
        itemsBox.setPrefHeight(height);
    }

    public void setDropdownMaxHeight(int height) {
        itemsBox.setMaxHeight(height);
    }

    public void setDropdownPadding(Insets padding) {
        itemsBox.setPadding(padding);
    }

    public void setBackgroundColor(MaterialColor color) {
        backgroundColor = color.getStandardWebCode();
        updateStyle();
    }

    /**
     * The date picker this menu holds, when it is a floating calendar.
     */
    public MaterialDatePicker getPicker() {
        return picker;
    }

    protected void setPicker(MaterialDatePicker picker) {
        this.picker = picker;
    }

    private void updateStyle() {
        itemsBox.setStyle("-fx-background-color: " + backgroundColor + "; -fx-background-radius: 2;"
                + " -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 8, 0, 0, 2);");
    }

    /**
     * The focused window (a dialog's own window, when there is no main window), or else the main
     * window.
     */
    private static Window ownerWindow() {
        for (Window window : Window.getWindows()) {
            // Only Stages count, so popups, this menu among them, are skipped even when focused.
            if (window instanceof Stage && window.isFocused()) {
                return window;
            }
        }
        // May be null when no stage is focused and there is no main window.
        return MaterialDesign.primary;
    }
}

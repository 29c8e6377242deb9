package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * A tab of a MaterialTabs: a text underlined while the tab is selected. A click selects it, unless
 * the click handler is replaced with setOnMouseClicked; selecting it, even when it already was,
 * fires its action.
 */
public class MaterialTab extends VBox {

    private final Label label;
    private final Region indicator = new Region();
    private boolean selected = false;
    /**
     * Becomes the tab's whole inline style while pressed; empty otherwise.
     */
    private String rippleStyle = "";

    /**
     * The tabs this tab was added to.
     */
    MaterialTabs tabs;

    public MaterialTab(String text) {
        this(text, false);
    }

    /**
     * @param fill true to let the tab grow to share the width of its tabs
     */
    public MaterialTab(String text, boolean fill) {
        label = new Label(text);
        label.setPadding(new Insets(12, 16, 10, 16));
        label.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        // The underline keeps its 2 px while unselected, only transparent, so the tab's height
        // does not change on selection.
        indicator.setMinHeight(2);
        indicator.setPrefHeight(2);
        getChildren().addAll(label, indicator);
        setAlignment(Pos.CENTER);
        setCursor(Cursor.HAND);
        if (fill) {
            setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(this, Priority.ALWAYS);
        }
        // Set with setOnMouseClicked so a caller can replace it; the press handlers below are
        // added and remain.
        setOnMouseClicked(event -> select());
        addEventHandler(MouseEvent.MOUSE_PRESSED, event -> setRipple(true));
        addEventHandler(MouseEvent.MOUSE_RELEASED, event -> setRipple(false));
        updateStyle();
    }

    /**
     * Text color while not selected.
     */
    public MaterialColor getToolbarColor() {
        return MaterialColor.material.BLACK_54;
    }

    /**
     * Text and underline color while selected.
     */
    public MaterialColor getToolbarSelectedColor() {
        return MaterialColor.material.INDIGO;
    }

    /**
     * Background color while pressed.
     */
    public Color getToolbarRippleColor() {
        // Adds the alpha byte 30 hex, 48 of 255, about 0.19 opacity; the web code must be of the
        // #RRGGBB form.
        return Color.web(getToolbarSelectedColor().getStandardWebCode() + "30");
    }

    /**
     * Selects this tab, unselecting the others of its tabs, and fires its action.
     */
    public void select() {
        // Without tabs, only this tab's own state changes.
        if (tabs != null) {
            tabs.setSelectedTab(this);
        } else {
            setSelected(true);
        }
        // Fired even when the tab was already selected; MaterialTabPane uses that to call
        // onPressedTwice.
        fireEvent(new ActionEvent());
    }

    public boolean isSelected() {
        return selected;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
        updateStyle();
    }

    public void setOnAction(EventHandler<ActionEvent> handler) {
        // Replaces a handler set earlier this way; handlers added with addEventHandler, as
        // MaterialTabPane does, are kept.
        setEventHandler(ActionEvent.ACTION, handler);
    }

    private void setRipple(boolean pressed) {
        Color c = getToolbarRippleColor();
        // For example, #102030 with alpha 30 gives rgba(16,32,48,0.19).
        rippleStyle = pressed ? String.format("-fx-background-color: rgba(%d,%d,%d,%.2f);",
                (int) (c.getRed() * 255), (int) (c.getGreen() * 255), (int) (c.getBlue() * 255), c.getOpacity()) : "";
        updateStyle();
    }

    private void updateStyle() {
        MaterialColor color = selected ? getToolbarSelectedColor() : getToolbarColor();
        label.setTextFill(Color.web(color.getStandardWebCode()));
        indicator.setStyle("-fx-background-color: " + (selected ? color.getStandardWebCode() : "transparent") + ";");
        // Overwrites any other inline style of the tab.
        setStyle(rippleStyle);
    }
}

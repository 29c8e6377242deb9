/*
 * Lays out one row: the title at the left, a spacer that takes the spare width, then the caller's
 * nodes, the clock and the two window buttons. The buttons act on the Stage that holds the bar's
 * scene. setColors restyles the background, the title, the clock and both buttons together, so
 * they always share one scheme.
 */
package com.lanteria.material.layouts;

import com.lanteria.material.DigitalClock;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

/**
 * The thin bar above a layout's toolbar: the window title, the elements added to its right, the
 * hour and the buttons that minimize and maximize the window. Its text is white on a dark tint
 * until setWhite.
 */
public class MaterialStatusBar extends HBox {

    private final Label titleLabel = new Label();
    private final HBox rightBox = new HBox(8);
    private final DigitalClock clock = new DigitalClock();
    private final Button minimizeButton = new Button("\u2013");
    private final Button maximizeButton = new Button("\u25A1");

    public MaterialStatusBar() {
        HBox span = new HBox();
        // The empty span grows to fill the row, which keeps the title at the left and pushes
        // rightBox, the clock and the buttons to the right edge.
        HBox.setHgrow(span, Priority.ALWAYS);
        rightBox.setAlignment(Pos.CENTER_RIGHT);
        // The window is looked up when the button is clicked, so the bar can be built before it is
        // placed in a scene.
        minimizeButton.setOnAction(event -> ((Stage) getScene().getWindow()).setIconified(true));
        maximizeButton.setOnAction(event -> {
            Stage stage = (Stage) getScene().getWindow();
            // This toggles the window: a maximized window is restored, and any other window is
            // maximized.
            stage.setMaximized(!stage.isMaximized());
        });
        getChildren().addAll(titleLabel, span, rightBox, clock, minimizeButton, maximizeButton);
        setAlignment(Pos.CENTER_LEFT);
        setSpacing(8);
        setPadding(new Insets(2, 8, 2, 16));
        // By default a translucent black is drawn over whatever is painted behind the bar, and the
        // text is white.
        setColors("rgba(0,0,0,0.2)", MaterialColor.material.WHITE);
    }

    /**
     * Dark text on white.
     */
    public void setWhite() {
        setColors("white", MaterialColor.material.BLACK_54);
    }

    private void setColors(String background, MaterialColor text) {
        setStyle("-fx-background-color: " + background + ";");
        titleLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: " + text.getStandardWebCode() + ";");
        clock.setColorCode(text);
        // Both buttons share one style string so they match; the transparent background leaves
        // only the glyph in the text color.
        String buttonStyle = "-fx-background-color: transparent; -fx-padding: 0 6 0 6; -fx-text-fill: " + text.getStandardWebCode() + ";";
        minimizeButton.setStyle(buttonStyle);
        maximizeButton.setStyle(buttonStyle);
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public void addElementToRight(Node node) {
        rightBox.getChildren().add(node);
    }

    public void hideMinimizeButtons() {
        hide(minimizeButton);
        hide(maximizeButton);
    }

    public void hideHour() {
        hide(clock);
    }

    /**
     * Making the node unmanaged as well as invisible means the hidden node leaves no gap in the
     * row's layout.
     */
    private static void hide(Node node) {
        node.setVisible(false);
        node.setManaged(false);
    }
}

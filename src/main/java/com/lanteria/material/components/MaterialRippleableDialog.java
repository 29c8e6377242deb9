package com.lanteria.material.components;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Borderless dialog that can cover itself with a colored ripple spreading from a point, and then
 * show a node over the ripple.
 */
public abstract class MaterialRippleableDialog extends MaterialStandardDialog {

    private final Pane rippleContainer = new Pane();

    public MaterialRippleableDialog() {
        // The ripple layer starts at the card's top-left, so the card has no padding that would
        // leave a strip uncovered.
        setCardPadding(Insets.EMPTY);
        VBox card = getDialogPane();
        // The ripple layer lies over the whole card; it is left out of the card's layout and
        // sized here to the card.
        Rectangle clip = new Rectangle();
        // The circle grows past the card's edges; the clip keeps it from being drawn outside.
        rippleContainer.setClip(clip);
        // Unmanaged, so the card's VBox does not stack it under the content; it stays at the
        // card's origin.
        rippleContainer.setManaged(false);
        // At rest it lets clicks through to the dialog's controls.
        rippleContainer.setMouseTransparent(true);
        card.widthProperty().addListener((observable, oldValue, newValue) -> {
            rippleContainer.resize(newValue.doubleValue(), card.getHeight());
            clip.setWidth(newValue.doubleValue());
        });
        card.heightProperty().addListener((observable, oldValue, newValue) -> {
            rippleContainer.resize(card.getWidth(), newValue.doubleValue());
            clip.setHeight(newValue.doubleValue());
        });
        // Added last, so it is drawn above the content.
        card.getChildren().add(rippleContainer);
    }

    public void addNode(Node node) {
        getContentPane().getChildren().add(node);
    }

    public void activateShadow() {
        getDialogPane().setEffect(new DropShadow(24, 0, 8, Color.rgb(0, 0, 0, 0.4)));
    }

    /**
     * Converts a point of the scene to the coordinates playRipple takes.
     */
    public Point2D getSceneToLocalRippleContainer(double x, double y) {
        return rippleContainer.sceneToLocal(x, y);
    }

    /**
     * Spreads a circle of the color from (x, y) until it covers the dialog, then shows the node
     * centred over it and calls onFinished. While the ripple is shown the dialog's controls take
     * no clicks.
     *
     * @param removeOnFinished whether the ripple and the node go away once onFinished has run
     */
    public void playRipple(double x, double y, Color color, EventHandler<ActionEvent> onFinished, Node node,
            boolean removeOnFinished) {
        double width = rippleContainer.getWidth();
        double height = rippleContainer.getHeight();
        // Distance to the farthest corner, so the circle ends up covering the whole dialog.
        // Example: 400 by 300 from (100, 50) gives hypot(300, 250), about 390.5.
        double radius = Math.hypot(Math.max(x, width - x), Math.max(y, height - y));
        Circle circle = new Circle(x, y, 0, color);
        StackPane nodeBox = new StackPane(node);
        // As large as the layer, so the StackPane centres the node over the dialog.
        nodeBox.setPrefSize(width, height);
        nodeBox.setOpacity(0);
        rippleContainer.getChildren().addAll(circle, nodeBox);
        // From here the layer takes the clicks, so the dialog's controls cannot be used during the
        // ripple.
        rippleContainer.setMouseTransparent(false);

        // The circle grows for 600 ms while the node stays invisible, then the node fades in until
        // 900 ms.
        Timeline spread = new Timeline(
                new KeyFrame(Duration.millis(600), new KeyValue(circle.radiusProperty(), radius),
                        new KeyValue(nodeBox.opacityProperty(), 0)),
                new KeyFrame(Duration.millis(900), new KeyValue(nodeBox.opacityProperty(), 1)));
        // onFinished runs before the removal. With removeOnFinished false the ripple and node stay
        // and the layer keeps blocking clicks.
        spread.setOnFinished(event -> {
            onFinished.handle(event);
            if (removeOnFinished) {
                rippleContainer.getChildren().removeAll(circle, nodeBox);
                rippleContainer.setMouseTransparent(true);
            }
        });
        spread.play();
    }

    /**
     * Width of the dialog's card.
     */
    public double getWidth() {
        // The card's width, not that of the dialog window.
        return getDialogPane().getWidth();
    }
}

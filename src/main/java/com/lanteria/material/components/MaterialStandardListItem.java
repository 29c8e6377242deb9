package com.lanteria.material.components;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * The container of one item of a MaterialFlowList: it holds the node built for the item and shows
 * a ripple where it is pressed.
 */
public class MaterialStandardListItem<T> extends StackPane {

    private boolean rippleActive = true;

    MaterialStandardListItem() {
        addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
            if (rippleActive) {
                // The event's coordinates are local to this item, where the circle is drawn.
                ripple(event.getX(), event.getY());
            }
        });
    }

    void setContent(Node content) {
        getChildren().setAll(content);
    }

    void setRippleActive(boolean active) {
        this.rippleActive = active;
    }

    /**
     * No more ripples on press, e.g. for items that hold fields.
     */
    public void removeRipple() {
        setRippleActive(false);
    }

    /**
     * A shaded circle that grows from the pressed point over the item and fades out.
     */
    private void ripple(double x, double y) {
        Circle circle = new Circle(x, y, 0, Color.rgb(0, 0, 0, 0.12));
        // Unmanaged, so the StackPane leaves the circle at the pressed point instead of centring
        // it.
        circle.setManaged(false);
        // The circle takes no clicks away from the content.
        circle.setMouseTransparent(true);
        // Sized at the time of the press; the clip does not follow a resize during the animation.
        circle.setClip(new Rectangle(getWidth(), getHeight()));
        getChildren().add(circle);
        // The radius reaches the longer side: 300 for an item of 300 by 48.
        Timeline grow = new Timeline(new KeyFrame(Duration.millis(450),
                new KeyValue(circle.radiusProperty(), Math.max(getWidth(), getHeight())),
                new KeyValue(circle.opacityProperty(), 0)));
        // Removed at the end, so repeated presses do not pile up circles.
        grow.setOnFinished(event -> getChildren().remove(circle));
        grow.play();
    }
}

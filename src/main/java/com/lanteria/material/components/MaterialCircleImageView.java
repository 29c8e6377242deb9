package com.lanteria.material.components;

import javafx.geometry.Rectangle2D;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

/**
 * An image cut to a circle of the given diameter. The largest centred square of the image is what
 * shows, so photos of any shape fill the circle undistorted.
 */
public class MaterialCircleImageView extends ImageView {

    public MaterialCircleImageView(Image image, int size, boolean shadow) {
        setFitWidth(size);
        setFitHeight(size);
        setSmooth(true);
        // For size 48 the clip is centred at (24, 24) with radius 24.
        setClip(new Circle(size / 2.0, size / 2.0, size / 2.0));
        // The listener is added before setImage, so the first image is cropped too.
        imageProperty().addListener((observable, oldValue, newValue) -> cropToSquare(newValue));
        setImage(image);
        if (shadow) {
            setEffect(new DropShadow(6, Color.rgb(0, 0, 0, 0.3)));
        }
    }

    private void cropToSquare(Image image) {
        // Without an image, or while it has no size yet, the whole image is shown.
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            setViewport(null);
        } else {
            double side = Math.min(image.getWidth(), image.getHeight());
            // A 300 × 200 image gives side 200 and viewport (50, 0, 200, 200).
            setViewport(new Rectangle2D((image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side));
        }
    }
}

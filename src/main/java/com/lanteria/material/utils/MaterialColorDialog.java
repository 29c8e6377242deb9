/*
 * Builds a dialog of a wrapped grey message above a wrapping grid of round 40-pixel swatches, one
 * per palette color in the order getColors gives them. A click on a swatch passes its color to the
 * subclass and then dismisses the dialog. The shown and key hooks are left empty.
 */
package com.lanteria.material.utils;

import com.lanteria.material.components.MaterialDialog;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;

/**
 * Dialog that shows a message over the palette's colors; clicking one calls onColorClicked with
 * it and closes the dialog.
 */
public abstract class MaterialColorDialog extends MaterialDialog {

    public MaterialColorDialog(String message) {
        Label messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-font-size: 15px; -fx-text-fill: rgba(0,0,0,0.54);");
        messageLabel.setPadding(new Insets(0, 0, 16, 0));
        addComponent(messageLabel);

        FlowPane colors = new FlowPane(8, 8);
        colors.setPadding(new Insets(0, 0, 16, 0));
        for (MaterialColor color : MaterialColor.material.getColors()) {
            StackPane swatch = new StackPane();
            swatch.setPrefSize(40, 40);
            swatch.setCursor(Cursor.HAND);
            // A radius of 20, half the 40-pixel size, makes the swatch a circle filled with the
            // color's web code.
            swatch.setStyle("-fx-background-radius: 20; -fx-background-color: " + color.getStandardWebCode() + ";");
            swatch.setOnMouseClicked(event -> {
                // onColorClicked runs before dismiss, so an exception thrown there leaves the
                // dialog open.
                onColorClicked(color);
                dismiss();
            });
            colors.getChildren().add(swatch);
        }
        addComponent(colors);
        setDialogWidth(360);
    }

    public abstract void onColorClicked(MaterialColor color);

    @Override
    public void onDialogShown() {
    }

    @Override
    public void onDialogKeyReleased(KeyEvent keyEvent) {
    }

    @Override
    public void onDialogKeyPressed(KeyEvent keyEvent) {
    }
}

package com.lanteria.material.components;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * Dialog with a title, a message, an optional custom content and up to two buttons. The positive
 * button calls onPositiveButton and the negative one onNegativeButton; by default both dismiss the
 * dialog. Without button texts the dialog has no buttons (for example, a progress message).
 */
public abstract class MaterialConfirmDialog extends MaterialDialog {

    private final Label titleLabel;
    private final Label messageLabel;
    private final StackPane contentBox = new StackPane();

    public MaterialConfirmDialog(String title, String message) {
        this(title, message, null, null);
    }

    public MaterialConfirmDialog(String title, String message, String positiveButton) {
        this(title, message, positiveButton, null);
    }

    public MaterialConfirmDialog(String title, String message, String positiveButton, String negativeButton) {
        titleLabel = new Label(title);
        titleLabel.setWrapText(true);
        titleLabel.setStyle("-fx-font-size: 20px; -fx-text-fill: rgba(0,0,0,0.87);");
        titleLabel.setPadding(new Insets(0, 0, 20, 0));
        addComponent(titleLabel);

        messageLabel = new Label();
        messageLabel.setWrapText(true);
        messageLabel.setStyle("-fx-font-size: 15px; -fx-text-fill: rgba(0,0,0,0.54);");
        messageLabel.setPadding(new Insets(0, 0, 8, 0));
        // The message must not be null, since setMessage calls isEmpty on it.
        setMessage(message);
        addComponent(messageLabel);
        contentBox.setAlignment(Pos.CENTER_LEFT);
        addComponent(contentBox);

        HBox buttonBox = new HBox(8);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.setPadding(new Insets(16, 0, 0, 0));
        // The negative button is added first, so the positive one sits at the far right.
        if (negativeButton != null) {
            MaterialButton negative = new MaterialButton(negativeButton);
            negative.setOnAction(event -> onNegativeButton());
            buttonBox.getChildren().add(negative);
        }
        if (positiveButton != null) {
            MaterialButton positive = new MaterialButton(positiveButton);
            positive.setOnAction(event -> onPositiveButton());
            buttonBox.getChildren().add(positive);
        }
        // With no button texts, the button row is left out and takes no room.
        if (!buttonBox.getChildren().isEmpty()) {
            addComponent(buttonBox);
        }
        setDialogWidth(400);
    }

    public void onPositiveButton() {
        dismiss();
    }

    public void onNegativeButton() {
        dismiss();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * An empty message takes no room.
     */
    public void setMessage(String message) {
        messageLabel.setText(message);
        messageLabel.setManaged(!message.isEmpty());
        messageLabel.setVisible(!message.isEmpty());
    }

    /**
     * Puts the node between the message and the buttons, replacing any earlier one.
     */
    public void setCustomContent(Node node) {
        // setAll keeps at most one custom node.
        contentBox.getChildren().setAll(node);
    }
}

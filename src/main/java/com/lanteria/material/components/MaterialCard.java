package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * A white card that stacks its components vertically. The card itself (getCoreVisibleCard) sits as
 * the first child of getCoreStackCard, which sits in this pane; the padding of this pane is the
 * space around the card.
 */
public class MaterialCard extends StackPane {

    private final VBox coreVisibleCard = new VBox();

    private final StackPane coreStackCard = new StackPane(coreVisibleCard);

    public MaterialCard() {
        coreVisibleCard.getStyleClass().add("material-card");
        // The corners have a radius of 2. setBackgroundStandardColor replaces this background with
        // the same radius.
        coreVisibleCard.setBackground(new Background(new BackgroundFill(Color.WHITE, new CornerRadii(2), Insets.EMPTY)));
        getChildren().add(coreStackCard);
    }

    public VBox getCoreVisibleCard() {
        return coreVisibleCard;
    }

    public Pane getCoreStackCard() {
        return coreStackCard;
    }

    public void addComponent(Node node) {
        coreVisibleCard.getChildren().add(node);
    }

    public void removeAllComponents() {
        coreVisibleCard.getChildren().clear();
    }

    public void setBackgroundStandardColor(MaterialColor color) {
        coreVisibleCard.setBackground(new Background(new BackgroundFill(Color.web(color.getStandardWebCode()), new CornerRadii(2), Insets.EMPTY)));
    }

    private MaterialFloatingButton floatingButton;

    /**
     * Shows the button over the lower right corner of the card. A tab pane that takes the button to
     * show it elsewhere takes it out of the card.
     */
    public void setFloatingButton(MaterialFloatingButton button) {
        // Only one floating button is kept; null just removes the current one.
        if (floatingButton != null) {
            coreStackCard.getChildren().remove(floatingButton);
        }
        floatingButton = button;
        if (button != null) {
            StackPane.setAlignment(button, Pos.BOTTOM_RIGHT);
            StackPane.setMargin(button, new Insets(24));
            // It is added after the card, so the StackPane draws it on top.
            coreStackCard.getChildren().add(button);
        }
    }

    public MaterialFloatingButton getFloatingButton() {
        return floatingButton;
    }

    public void setCardPadding(Insets padding) {
        coreVisibleCard.setPadding(padding);
    }

    private DoubleProperty cardWidth;

    /**
     * Preferred and maximum width of the card; until set, the card takes the width of its content
     * and may grow.
     */
    public DoubleProperty cardWidthProperty() {
        if (cardWidth == null) {
            cardWidth = new SimpleDoubleProperty(this, "cardWidth", Region.USE_COMPUTED_SIZE);
            // From here on, the VBox's preferred and maximum widths are bound, and setting them
            // directly throws. Width changes then have to go through this property.
            coreVisibleCard.prefWidthProperty().bind(cardWidth);
            coreVisibleCard.maxWidthProperty().bind(cardWidth);
        }
        return cardWidth;
    }

    public void setCardWidth(double val) {
        cardWidthProperty().set(val);
    }

    public double getCardWidth() {
        return cardWidthProperty().get();
    }

    /**
     * Preferred and maximum height of the card.
     */
    public void setCardHeight(double height) {
        // Unlike the width, the height is not bound and can still be set on the card directly.
        coreVisibleCard.setPrefHeight(height);
        coreVisibleCard.setMaxHeight(height);
    }

    /**
     * A shadow under the card, deeper for higher levels; 0 takes it away.
     */
    public void activateShadow(int level) {
        setZ(level);
    }

    public void setZ(int level) {
        // Zero or a negative level takes the shadow away.
        if (level <= 0) {
            coreVisibleCard.setEffect(null);
        } else {
            // The blur radius is 3 + 3 × level and the downward offset is the level: level 2 gives
            // radius 9 and offset 2.
            coreVisibleCard.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(0, 0, 0, 0.3), 3 + 3 * level, 0, 0, level));
        }
    }
}

package com.lanteria.material.components;

import com.lanteria.material.layouts.MaterialPane;

import javafx.scene.input.KeyEvent;

/**
 * A MaterialPane whose content card is see-through, so its components lie on the background.
 */
public abstract class MaterialTransparentPane extends MaterialPane {

    public MaterialTransparentPane() {
        getContentCard().getStyleClass().add("full-transparent-container");
        getCoreSmartCard().getStyleClass().add("full-transparent-container");
        // The core card must already have a child at this point, or get(0) throws.
        getCoreSmartCard().getChildren().get(0).getStyleClass().add("full-transparent-container");
    }

    /**
     * The body is empty: key presses do nothing in this pane.
     */
    @Override
    public void onKeyPressed(KeyEvent event) {
    }
}

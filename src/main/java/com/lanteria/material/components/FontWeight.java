package com.lanteria.material.components;

/**
 * Text weights of the library's texts.
 */
public enum FontWeight {

    MEDIUM("500"),
    BOLD("700"),
    BLACK("900");

    /**
     * These are kept as strings so they can be put straight into an inline style.
     */
    private final String cssWeight;

    FontWeight(String cssWeight) {
        this.cssWeight = cssWeight;
    }

    /**
     * The value for "-fx-font-weight".
     */
    public String getCssWeight() {
        return cssWeight;
    }
}

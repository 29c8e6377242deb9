package com.lanteria.material.components;

import java.util.ArrayList;

import javafx.scene.layout.VBox;

/**
 * A caption above a MaterialSelector. The selector shows items with getItemString and hands the
 * selection to onItemSelectedChange; the items returned by getItemList at construction are put in
 * it (null puts none).
 */
public abstract class MaterialFullSelector<T> extends VBox {

    private final MaterialSelector<T> selector;

    public MaterialFullSelector(String label) {
        MaterialLabel materialLabel = new MaterialLabel(label);
        // Forwards the selector's callbacks to this class's abstract methods.
        selector = new MaterialSelector<T>(materialLabel) {
            @Override
            public String getDataString(T valor) {
                return getItemString(valor);
            }

            @Override
            public void onSelectionChange(T valor) {
                onItemSelectedChange(valor);
            }
        };
        getChildren().addAll(materialLabel, selector);
        // Called from the constructor, before a subclass's own field initializers run.
        // Implementations must not rely on those fields.
        ArrayList<T> items = getItemList();
        if (items != null) {
            selector.getItems().addAll(items);
        }
    }

    public MaterialSelector<T> getSelector() {
        return selector;
    }

    public abstract String getItemString(T val);

    public abstract void onItemSelectedChange(T val);

    public abstract ArrayList<T> getItemList();
}

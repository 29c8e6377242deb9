package com.lanteria.material.components;

import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;
import java.util.Collection;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.util.StringConverter;

/**
 * Combo box whose items are shown with getDataString and whose selection is handed to
 * onSelectionChange. Items come from getValues at construction and from addItem/addItems or
 * getItems later.
 * <p>
 * onSelectionChange is not called when the selection is cleared; it receives null only when a
 * null item of the list is picked.
 */
public class MaterialSelector<T> extends ComboBox<T> {

    private MaterialLabel label;

    public MaterialSelector() {
        // The list cells and the cell showing the chosen value both take their text from
        // getDataString.
        setCellFactory(listView -> new SelectorCell());
        setButtonCell(new SelectorCell());
        // Used for a value that is not in the item list.
        setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                // A null value shows as empty text instead of "null".
                return object == null ? "" : getDataString(object);
            }

            @Override
            public T fromString(String string) {
                // Text is never turned back into an item.
                return null;
            }
        });
        getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Clearing the selection gives null with index -1 and is skipped; a null item at a
            // valid index still passes.
            if (newValue != null || getSelectionModel().getSelectedIndex() >= 0) {
                onSelectionChange(newValue);
            }
        });
        // The caption, when there is one, is highlighted while the selector has the focus.
        focusedProperty().addListener((observable, oldValue, focused) -> {
            if (label != null) {
                label.setColor(focused ? MaterialColor.material.INDIGO : MaterialColor.material.BLACK_54);
            }
        });
        // Called from this constructor, so an override runs before the subclass's own fields are
        // set and must not rely on them.
        ArrayList<T> values = getValues();
        if (values != null) {
            getItems().addAll(values);
        }
    }

    public MaterialSelector(MaterialLabel label) {
        this();
        // The label is read when the focus changes, so setting it after this() is enough.
        setLabel(label);
    }

    public void setLabel(MaterialLabel label) {
        this.label = label;
    }

    public void addItem(T item) {
        getItems().add(item);
    }

    public void addItems(Collection<? extends T> items) {
        getItems().addAll(items);
    }

    /**
     * The text shown for an item. String.valueOf unless overridden.
     */
    public String getDataString(T valor) {
        return String.valueOf(valor);
    }

    /**
     * Called with each newly selected item. Does nothing unless overridden.
     */
    public void onSelectionChange(T valor) {
    }

    /**
     * Items to start with, read once by the constructor; null for none.
     */
    public ArrayList<T> getValues() {
        return null;
    }

    private class SelectorCell extends ListCell<T> {
        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // Empty cells get no text, so a reused cell does not keep the text of an item it
            // showed before.
            setText(empty ? null : getDataString(item));
        }
    }
}

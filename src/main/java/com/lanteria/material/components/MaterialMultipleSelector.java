package com.lanteria.material.components;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Chooses several items. The "Agregar" menu offers the items of getMyItems that are not chosen
 * yet, read each time it opens; chosen items are shown as chips that can be removed.
 * getItemList holds the chosen items, and updateProperty changes whenever they change.
 */
public abstract class MaterialMultipleSelector<T> extends VBox {

    private final ObservableList<T> itemList = FXCollections.observableArrayList();
    private final FlowPane chips = new FlowPane(8, 8);
    private IntegerProperty update;

    public MaterialMultipleSelector(String label) {
        MenuButton addButton = new MenuButton("Agregar");
        addButton.setOnShowing(event -> {
            // Rebuilt on every opening, so the menu follows the current getMyItems and never
            // offers an item already chosen.
            addButton.getItems().clear();
            for (T item : getMyItems()) {
                // contains compares with equals, so an item equal to a chosen one is not offered
                // either.
                if (!itemList.contains(item)) {
                    MenuItem menuItem = new MenuItem(getItemTextString(item));
                    menuItem.setOnAction(action -> itemList.add(item));
                    addButton.getItems().add(menuItem);
                }
            }
        });
        // Each change, including a removal, rebuilds every chip and raises the counter once; an
        // addAll of several items counts as one change.
        itemList.addListener((ListChangeListener<T>) change -> {
            showChips();
            // Goes through updateProperty so the property exists even if nobody asked for it yet.
            updateProperty().set(updateProperty().get() + 1);
        });
        HBox.setHgrow(chips, Priority.ALWAYS);
        HBox row = new HBox(8, addButton, chips);
        row.setAlignment(Pos.CENTER_LEFT);
        getChildren().addAll(new MaterialLabel(label), row);
        setPadding(new Insets(8));
    }

    /**
     * Items that can be chosen.
     */
    public abstract List<T> getMyItems();

    public abstract String getItemTextString(T item);

    public ObservableList<T> getItemList() {
        return itemList;
    }

    /**
     * Counts the changes of the chosen items, so bindings can depend on it.
     */
    public IntegerProperty updateProperty() {
        // Created on first use; it starts at 0.
        if (update == null) {
            update = new SimpleIntegerProperty(this, "update");
        }
        return update;
    }

    private void showChips() {
        // The chips are built again from scratch, so they always match itemList in order.
        chips.getChildren().clear();
        for (T item : itemList) {
            MaterialIconButton removeButton = new MaterialIconButton("ic_close");
            removeButton.setMini(true);
            // Removes the first item equal to this one.
            removeButton.setOnAction(event -> itemList.remove(item));
            HBox chip = new HBox(new Label(getItemTextString(item)), removeButton);
            chip.setAlignment(Pos.CENTER_LEFT);
            chip.setPadding(new Insets(0, 0, 0, 12));
            chip.setStyle("-fx-background-color: #E0E0E0; -fx-background-radius: 16;");
            chips.getChildren().add(chip);
        }
    }
}

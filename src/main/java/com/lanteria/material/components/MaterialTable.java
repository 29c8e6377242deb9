package com.lanteria.material.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

/**
 * A TableView over an item list. The table shows the item list unless a caller gives the table
 * another view of it (filtered, sorted) through getTable().setItems; additions and removals always
 * go to the item list, and each one is reported through onRowAdded / onRowRemoved.
 */
public abstract class MaterialTable<T> extends StackPane {

    private final TableView<T> table = new TableView<>();

    private ObservableList<T> itemList;

    /**
     * Reports every added and removed item of the item list. Sorting (a permutation) and extractor
     * updates report nothing.
     */
    private final ListChangeListener<T> rowListener = new ListChangeListener<T>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends T> c) {
            while (c.next()) {
                // A sort only reorders and an update changes no membership, so neither is
                // reported.
                if (c.wasPermutated() || c.wasUpdated()) {
                    continue;
                }
                // Copied first, so a callback that changes the list does not break the loops.
                for (T removed : new ArrayList<T>(c.getRemoved())) {
                    // A replacement is reported as its removals first, then its additions.
                    onRowRemoved(c, removed);
                }
                for (T added : new ArrayList<T>(c.getAddedSubList())) {
                    onRowAdded(c, added);
                }
            }
        }
    };

    public MaterialTable() {
        // MaterialDesignTable and MaterialCardTable report clicks from their own cell graphics, so
        // only the other tables report them from the rows.
        if (!(this instanceof MaterialDesignTable || this instanceof MaterialCardTable)) {
            table.setRowFactory(view -> {
                TableRow<T> row = new TableRow<>();
                row.setOnMouseClicked(event -> {
                    // Empty rows below the last item report no click.
                    if (!row.isEmpty()) {
                        onItemClicked(row.getItem(), event);
                    }
                });
                return row;
            });
        }
        // The item list is never null after construction.
        setItemList(FXCollections.observableArrayList());
        getChildren().add(table);
    }

    public TableView<T> getTable() {
        return table;
    }

    public void onItemClicked(T item, MouseEvent event) {
        //use at wish
    }

    public abstract void onRowAdded(ListChangeListener.Change c, Object addedObject);

    public abstract void onRowRemoved(ListChangeListener.Change c, Object removedObject);

    public ObservableList<T> getItemList() {
        return itemList;
    }

    /**
     * The given list becomes the item list and is what the table shows from now on.
     */
    public void setItemList(ObservableList<T> list) {
        if (itemList != null) {
            // Changes of the old list are no longer reported; the old list itself is left as it
            // is.
            itemList.removeListener(rowListener);
        }
        itemList = list;
        // Items already in the new list are not reported as added.
        itemList.addListener(rowListener);
        // Replaces any view given earlier through getTable().setItems.
        table.setItems(itemList);
    }

    /**
     * A copy of the item list, so callers may remove items while they go through it.
     */
    public List<T> getAllItems() {
        return new ArrayList<>(itemList);
    }

    public void addItem(T item) {
        itemList.add(item);
    }

    public void addItems(Collection<? extends T> items) {
        itemList.addAll(items);
    }

    public void removeItem(T item) {
        itemList.remove(item);
    }

    public void removeAllItems() {
        itemList.clear();
    }

    public T getSelectedItem() {
        return table.getSelectionModel().getSelectedItem();
    }

    /**
     * -1 when nothing is selected.
     */
    public int getSelectedIndex() {
        return table.getSelectionModel().getSelectedIndex();
    }

    /**
     * Selects the next row shown, or the first one when nothing is selected; the last row stays
     * selected.
     */
    public void selectDown() {
        // With no selection the index is -1, so this gives 0, the first row. Indices are those of
        // the rows shown, not of the item list.
        int next = getSelectedIndex() + 1;
        // On an empty table, 0 < 0 fails and nothing is selected.
        if (next < table.getItems().size()) {
            table.getSelectionModel().select(next);
            table.scrollTo(next);
        }
    }

    /**
     * Selects the previous row shown; the first row, or no selection, stays as it is.
     */
    public void selectUp() {
        // With no selection this gives -2 and nothing changes.
        int previous = getSelectedIndex() - 1;
        if (previous >= 0) {
            table.getSelectionModel().select(previous);
            table.scrollTo(previous);
        }
    }

    /**
     * Blue selection bar.
     */
    public void setBlue() {
        // Appended, so earlier inline style stays.
        table.setStyle(table.getStyle() + "-fx-selection-bar: #2196F3; -fx-selection-bar-non-focused: #64B5F6;");
    }

    /**
     * Taller rows, each set apart like a card.
     */
    public void setCardSpaced() {
        // Every row is 56 px high.
        table.setFixedCellSize(56);
    }
}

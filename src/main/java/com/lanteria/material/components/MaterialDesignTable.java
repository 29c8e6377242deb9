/*
 * A MaterialTable with a single unsortable column that draws each row item in a VBox styled as a
 * special card, with the table styled as guidelines. Subclasses supply the inner layout, fill it
 * for each item, and list properties whose changes refresh the table and then call onRefreshed.
 * Clicks on a row graphic send the table's selected item to onItemClicked or onDoubleClickedItem,
 * depending on click count. The shared listener and click filter are removed before each add, so a
 * reused cell registers them once.
 */
package com.lanteria.material.components;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public abstract class MaterialDesignTable<T> extends MaterialTable<T> {


    public MaterialDesignTable() {
        initAll();
        this.getTable().getStyleClass().add("guidelines");
    }

    /**
     * Passes the listener straight to the selection model, so it fires on every selection change,
     * including a change to null.
     */
    public void addSelectedItemChangeListener(ChangeListener<T> listener) {
        this.getTable().getSelectionModel().selectedItemProperty().addListener(listener);
    }

    public void onDoubleClickedItem(T t, MouseEvent tMouseEvent) {
        //use at wish
    }


    /**
     * Column 0 is the one added by initAll in the constructor.
     */
    public void setTitle(String title) {
        ((TableColumn) this.getTable().getColumns().get(0)).setText(title);
    }

    private EventHandler<MouseEvent> mouseEvent;

    /**
     * Shared by every cell; clicks with no selected item, or with a count other than 1 or 2, are
     * ignored.
     */
    private EventHandler<MouseEvent> mouseEvent() {
        if (mouseEvent == null) {
            mouseEvent = new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (MaterialDesignTable.this.getTable().getSelectionModel() != null) {
                        if (MaterialDesignTable.this.getTable().getSelectionModel().getSelectedItem() != null) {
                            if (event.getClickCount() == 1) {
                                MaterialDesignTable.this.onItemClicked((T) MaterialDesignTable.this.getTable().getSelectionModel().getSelectedItem(), event);
                            } else if (event.getClickCount() == 2) {
                                MaterialDesignTable.this.onDoubleClickedItem((T) MaterialDesignTable.this.getTable().getSelectionModel().getSelectedItem(), event);
                            }
                        }
                    }
                }
            };
        }
        return mouseEvent;
    }

    private ChangeListener changeListener;

    private ChangeListener changeListener() {
        if (changeListener == null) {
            changeListener = new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    // onRefreshed runs after the refresh request, once per observed property
                    // change.
                    getTable().refresh();
                    onRefreshed();
                }
            };

        }

        return changeListener;
    }

    public void onRefreshed()
    {
        //use at will
    }

    public abstract Property[] getObservedProperties(T t);

    public abstract Node getLayout();

    private VBox card;

    /**
     * Each cell gets its own VBox; the card field is overwritten and keeps only the last one
     * built.
     */
    private Node getCustomGraphic() {
        card = new VBox();
        card.setId("the_card");
        card.getStyleClass().add("special-card");
        card.setPadding(new Insets(8, 12, 8, 12)); //top right bottom left
        card.getChildren().add(getLayout());

        return card;
    }

    public abstract void fillGraphic(Node n, T t);

    private void initAll() {
        TableColumn<T, T> parentColumn = new TableColumn<T, T>("");
        parentColumn.setSortable(false);

        this.getTable().widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The column takes 94% of the table width: a width of 500 gives 470.
                parentColumn.setPrefWidth(newValue.doubleValue() - (newValue.doubleValue() * 0.06));
            }
        });

        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<T>(cellData.getValue()));


        // each cell shows the whole row item as a custom graphic
        parentColumn.setCellFactory(column -> {

            return new TableCell<T, T>() {
                private Node graphic = getCustomGraphic();

                {
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }

                @Override
                public void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);
                    // Only a null item clears the graphic; otherwise fillGraphic rewrites the
                    // cell's existing VBox for the new item.
                    if (item == null) {
                        setGraphic(null);
                    } else {
                        Property[] arreglo = getObservedProperties(item);
                        if (arreglo != null) {
                            for (Property prop : arreglo) {
                                // Removing first keeps the one shared listener from being added
                                // twice to a property when a cell is updated again with the same
                                // item.
                                prop.removeListener(changeListener());
                                prop.addListener(changeListener());
                            }
                        }
                        fillGraphic(graphic, item);
                        graphic.removeEventFilter(MouseEvent.MOUSE_CLICKED, mouseEvent());
                        graphic.addEventFilter(MouseEvent.MOUSE_CLICKED, mouseEvent());
                        setGraphic(graphic);
                    }
                }
            };
        });

        this.getTable().getColumns().add(parentColumn);
    }


}

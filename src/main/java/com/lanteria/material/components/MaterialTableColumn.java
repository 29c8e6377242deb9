package com.lanteria.material.components;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * A table column. It extends the raw TableColumn, so cell and value factories of any row and value
 * types can be given to it and it can be added to any table.
 */
public class MaterialTableColumn<S, T> extends TableColumn {

    public MaterialTableColumn(String title) {
        // Without a value factory the cells stay empty.
        super(title);
    }

    /**
     * A column of the given width whose cells show the named property of each row item, read as
     * PropertyValueFactory reads it (nameProperty() or getName()).
     */
    public MaterialTableColumn(String title, int width, String property) {
        super(title);
        setPrefWidth(width);
        // The property is looked up when cells are filled; a name that the row type does not have
        // leaves the cells empty instead of raising an error.
        setCellValueFactory(new PropertyValueFactory(property));
    }
}

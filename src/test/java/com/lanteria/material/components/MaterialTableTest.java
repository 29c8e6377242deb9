/*
 * Checks MaterialTable: a column reading a property by name, sorting, following a list given to
 * setItemList, the add and remove callbacks, and row clicks reaching onItemClicked once with the
 * row's item. It also checks MaterialDesignTable, whose clicks come from the card graphic in its
 * cells. show puts a table in a real Stage and forces CSS and layout, so row cells exist before
 * the test looks them up.
 */
package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MaterialTableTest {

    /** Row items with a JavaFX-style getter for PropertyValueFactory. */
    public static class Row {
        /**
         * The column built with "name" reads this through getName.
         */
        private final String name;

        Row(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // The event strings such as "click b" are built from this text.
            return name;
        }
    }

    private static class RecordingTable extends MaterialTable<Row> {
        final List<String> events = new ArrayList<>();

        @Override
        public void onItemClicked(Row item, MouseEvent event) {
            events.add("click " + item);
        }

        @Override
        public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
            events.add("added " + addedObject);
        }

        @Override
        public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
            events.add("removed " + removedObject);
        }
    }

    /**
     * A single primary-button click at (5, 5).
     */
    private static MouseEvent click(Node target) {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    /**
     * Without applyCss and layout the table's row cells would not exist when lookupAll runs; the
     * cast means node must be a Parent.
     */
    private static void show(Node node) {
        Stage stage = new Stage();
        stage.setScene(new Scene(new javafx.scene.layout.StackPane(node), 400, 300));
        stage.show();
        node.applyCss();
        ((javafx.scene.Parent) node).layout();
    }

    @Test
    void showsSortsAndFollowsTheGivenList() {
        List<String> result = Fx.call(() -> {
            RecordingTable table = new RecordingTable();
            MaterialTableColumn<Row, String> column = new MaterialTableColumn<>("Nombre", 100, "name");
            table.getTable().getColumns().add(column);
            Row b = new Row("b");
            ObservableList<Row> list = FXCollections.observableArrayList(b, new Row("c"), new Row("a"));
            // The table follows this same list, so removing b from it further down shows in the
            // table.
            table.setItemList(list);

            // Sorting by name turns b, c, a into a, b, c; getCellData(0) then reads "a" from the
            // sorted view.
            table.getTable().getSortOrder().add(column);
            List<String> out = new ArrayList<>();
            out.add(names(table.getTable().getItems()) + " " + column.getCellData(0));

            // addItem logs "added d" and removing b from the list logs "removed b"; the items
            // given to setItemList log nothing.
            table.addItem(new Row("d"));
            list.remove(b);
            out.add(names(table.getTable().getItems()));
            out.add(String.join(",", table.events));
            return out;
        });
        assertEquals(Arrays.asList("a,b,c a", "a,c,d", "added d,removed b"), result);
    }

    @Test
    void aClickReachesOnItemClickedWithTheRowItemOnce() {
        List<String> result = Fx.call(() -> {
            RecordingTable table = new RecordingTable();
            table.getTable().getColumns().add(new MaterialTableColumn<Row, String>("Nombre", 100, "name"));
            table.addItem(new Row("a"));
            table.addItem(new Row("b"));
            show(table);
            // Only the row at index 1 and empty rows get a click, yet one "click b" is expected,
            // so empty rows report nothing.
            for (Node n : table.getTable().lookupAll(".table-row-cell")) {
                TableRow<?> row = (TableRow<?>) n;
                if (row.getIndex() == 1 || row.isEmpty()) {
                    Event.fireEvent(row, click(row));
                }
            }

            // A design table reports clicks from its cell graphics only, not from the rows too.
            List<String> designClicks = new ArrayList<>();
            MaterialDesignTable<Row> design = new MaterialDesignTable<Row>() {
                @Override
                public void onItemClicked(Row item, MouseEvent event) {
                    designClicks.add("click " + item);
                }

                @Override
                public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
                }

                @Override
                public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
                }

                // Returning null here must be accepted by the design table.
                @Override
                public Property[] getObservedProperties(Row row) {
                    return null;
                }

                @Override
                public Node getLayout() {
                    Label label = new Label();
                    label.setId("name");
                    return label;
                }

                @Override
                public void fillGraphic(Node n, Row row) {
                    ((Label) n.lookup("#name")).setText(row.getName());
                }
            };
            design.addItem(new Row("x"));
            show(design);
            // Row 0 is selected before its card is clicked.
            design.getTable().getSelectionModel().select(0);
            Node card = design.getTable().lookup("#the_card");
            Event.fireEvent(card, click(card));

            List<String> out = new ArrayList<>(table.events);
            out.addAll(designClicks);
            return out;
        });
        // "added a" and "added b" come from addItem and "click b" from the row; there is no "added
        // x" because the design table's onRowAdded is empty, and "click x" comes from the card.
        assertEquals(Arrays.asList("added a", "added b", "click b", "click x"), result);
    }

    private static String names(List<Row> rows) {
        List<String> names = new ArrayList<>();
        for (Row r : rows) {
            names.add(r.getName());
        }
        return String.join(",", names);
    }
}

package com.lanteria.cmcomercial;

import com.google.firebase.database.Query;
import com.lanteria.Fx;
import com.lanteria.material.components.MaterialDatePicker;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Window;

import org.junit.jupiter.api.Assertions;
import org.velvezo.Fecha;

/**
 * The steps a user takes in the dialogs, menus and lists of the money screens.
 */
final class MoneyScreens {

    private MoneyScreens() {
    }

    /**
     * The content of the showing window (dialog, menu) that holds this label text.
     */
    static Parent window(String text) {
        Parent[] found = new Parent[1];
        Fx.waitFor("a window with " + text, 30000, () -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene() != null && App.findAll(window.getScene().getRoot(), Label.class)
                        .stream().anyMatch(label -> text.equals(label.getText()))) {
                    found[0] = window.getScene().getRoot();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Types the text in the field with this caption.
     */
    static void type(Parent root, String caption, String text) {
        Fx.run(() -> App.findAll(root, MaterialTextField.class).stream()
                .filter(field -> caption.equals(field.getLabel().getText())).findFirst()
                .orElseThrow(() -> new AssertionError("No field " + caption)).setText(text));
    }

    /**
     * Whether the field with this caption shows its error line.
     */
    static boolean showsError(Parent root, String caption) {
        return Fx.call(() -> App.findAll(root, MaterialTextField.class).stream()
                .filter(field -> caption.equals(field.getLabel().getText())).findFirst().get()
                .getChildrenUnmodifiable().stream().anyMatch(child -> child instanceof Label
                        && !(child instanceof MaterialLabel) && child.isVisible()));
    }

    /**
     * Waits until a selector of the root offers an item that matches, and picks it.
     */
    @SuppressWarnings("unchecked")
    static void pick(Parent root, Predicate<Object> which) {
        Fx.waitFor("the item in a selector", 30000, () -> {
            for (ComboBox<Object> box : (List<ComboBox<Object>>) (List<?>) App.findAll(root, ComboBox.class)) {
                for (Object item : box.getItems()) {
                    if (which.test(item)) {
                        box.getSelectionModel().select(item);
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * Picks the item in the index-th selector of the root, once it offers it.
     */
    @SuppressWarnings("unchecked")
    static void pick(Parent root, int index, Predicate<Object> which) {
        Fx.waitFor("the item in selector " + index, 30000, () -> {
            ComboBox<Object> box = App.findAll(root, ComboBox.class).get(index);
            for (Object item : box.getItems()) {
                if (which.test(item)) {
                    box.getSelectionModel().select(item);
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Opens the calendar of the date selector and picks the date in it.
     */
    static void pickDate(MaterialDateSelector selector, Fecha date) {
        Fx.run(() -> App.findAll(selector, MaterialIconButton.class).get(0).fire());
        MaterialDatePicker[] picker = new MaterialDatePicker[1];
        Fx.waitFor("the calendar", 30000, () -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene() != null
                        && !App.findAll(window.getScene().getRoot(), MaterialDatePicker.class).isEmpty()) {
                    picker[0] = App.findAll(window.getScene().getRoot(), MaterialDatePicker.class).get(0);
                    return true;
                }
            }
            return false;
        });
        Fx.run(() -> {
            picker[0].setSelectedFecha(date);
            picker[0].getScene().getWindow().hide();
        });
    }

    /**
     * The program's copy of the account.
     */
    static Banco known(String key) {
        for (Object banco : FirebaseGlobal.getBancoQuery().getQueryList().toArray()) {
            if (key.equals(((Banco) banco).getKey())) {
                return (Banco) banco;
            }
        }
        return null;
    }

    /**
     * Another computer sets the account's capital on the server, and the button is pressed before
     * this program's copy has heard of it.
     */
    static void pressBeforeTheCapitalArrives(Banco banco, double capital, Parent root, String button) {
        Fx.run(() -> {
            try {
                Firebase.getReference("bancos/" + banco.getKey() + "/capital").setValueAsync(capital).get(60, TimeUnit.SECONDS);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            App.button(root, button).fire();
        });
    }

    static Predicate<Object> account(Banco banco) {
        return item -> item instanceof Banco && banco.getKey().equals(((Banco) item).getKey());
    }

    /**
     * Clicks the row of the item as a user does: selects it and clicks what the row shows.
     */
    @SuppressWarnings("unchecked")
    static void clickRow(TableView<?> table, Object item) {
        show(table, item);
        Fx.run(() -> {
            ((TableView<Object>) table).getSelectionModel().select(item);
            TableRow<?> row = row(table, item);
            TableCell<?, ?> cell = App.findAll(row, TableCell.class).get(0);
            App.click(cell.getGraphic() != null ? cell.getGraphic() : row);
        });
    }

    /**
     * Clicks the row of the item in the list of the root that holds it.
     */
    static void clickRow(Parent root, Object item) {
        clickRow(Fx.call(() -> App.findAll(root, TableView.class).stream()
                .filter(table -> table.getItems().contains(item)).findFirst().get()), item);
    }

    /**
     * Scrolls the list to the item and waits until its row is drawn.
     */
    static void show(TableView<?> table, Object item) {
        Fx.waitFor("the row in the list", 30000, () -> table.getItems().contains(item));
        // Again while the list grows under it.
        Fx.waitFor("the row on screen", 30000, () -> {
            if (row(table, item) != null) {
                return true;
            }
            table.scrollTo(table.getItems().indexOf(item));
            table.layout();
            return row(table, item) != null;
        });
    }

    /**
     * The first item of a list of the root that passes the test, once one is listed.
     */
    @SuppressWarnings("unchecked")
    static <T> T listed(Parent root, Class<T> type, Predicate<T> which) {
        Object[] found = new Object[2];
        Fx.waitFor("the " + type.getSimpleName() + " in the list", 30000, () -> {
            for (TableView<?> table : App.findAll(root, TableView.class)) {
                for (Object item : table.getItems()) {
                    if (type.isInstance(item) && which.test((T) item)) {
                        found[0] = item;
                        found[1] = table;
                        return true;
                    }
                }
            }
            return false;
        });
        show((TableView<?>) found[1], found[0]);
        return (T) found[0];
    }

    /**
     * The drawn row of the item, with the buttons it shows.
     */
    static Parent row(Parent root, Object item) {
        TableView<?> table = Fx.call(() -> App.findAll(root, TableView.class).stream()
                .filter(t -> t.getItems().contains(item)).findFirst().get());
        show(table, item);
        return Fx.call(() -> row(table, item));
    }

    /**
     * The row drawn now for the item (a refresh draws new rows), or null; on the JavaFX thread.
     */
    static Parent drawn(Parent root, Object item) {
        for (TableView<?> table : App.findAll(root, TableView.class)) {
            if (row(table, item) != null) {
                return row(table, item);
            }
        }
        return null;
    }

    private static TableRow<?> row(TableView<?> table, Object item) {
        for (TableRow<?> row : App.findAll(table, TableRow.class)) {
            if (row.getItem() == item && !App.findAll(row, TableCell.class).isEmpty()) {
                return row;
            }
        }
        return null;
    }

    /**
     * Clicks the entry of the showing menu with this text.
     */
    static void choose(String text) {
        Fx.waitFor("the menu entry " + text, 30000, () -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene() != null) {
                    for (MaterialDropdownMenuItem item : App.findAll(window.getScene().getRoot(), MaterialDropdownMenuItem.class)) {
                        if (App.findAll(item, Label.class).stream().anyMatch(label -> text.equals(label.getText()))) {
                            App.click(item);
                            return true;
                        }
                    }
                }
            }
            return false;
        });
    }

    /**
     * The record at the path, once it exists.
     */
    static Map<?, ?> record(String path) throws Exception {
        return (Map<?, ?>) StandInData.when(Firebase.getReference(path), value -> value != null);
    }

    /**
     * The only movement of this kind recorded for this origin (sale, invoice, expense...), once it
     * is; numbered origins of different kinds share their keys.
     */
    static Map<?, ?> movement(String idOrigen, String tipoOrigen) throws Exception {
        Query query = Firebase.getReference("movimientos").orderByChild("idOrigen").equalTo(idOrigen);
        Predicate<Object> ofKind = m -> tipoOrigen.equals(((Map<?, ?>) m).get("tipoOrigen"));
        Object[] found = map(StandInData.when(query, value -> map(value).values().stream().anyMatch(ofKind))).values().stream()
                .filter(ofKind).toArray();
        Assertions.assertEquals(1, found.length, () -> tipoOrigen + " movements of " + idOrigen + ": " + Arrays.toString(found));
        return (Map<?, ?>) found[0];
    }

    /**
     * The children of a node by key; the database gives children with numbered keys as a list.
     */
    static Map<?, ?> map(Object value) {
        if (value instanceof List) {
            Map<String, Object> children = new LinkedHashMap<>();
            for (int i = 0; i < ((List<?>) value).size(); i++) {
                if (((List<?>) value).get(i) != null) {
                    children.put(String.valueOf(i), ((List<?>) value).get(i));
                }
            }
            return children;
        }
        return value == null ? Map.of() : (Map<?, ?>) value;
    }

    /**
     * Fails with the exceptions thrown on the JavaFX thread after the first ones.
     */
    static void noErrorsSince(int first) {
        Assertions.assertEquals(first, App.ERRORS.size(), () -> "Exceptions: " + App.ERRORS.subList(first, App.ERRORS.size()));
    }

    static double number(Object value) {
        return ((Number) value).doubleValue();
    }
}

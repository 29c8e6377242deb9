/*
 * Checks that MaterialSelector and MaterialFullSelector build their items from overridden methods
 * and pass each new selection to their callback, but do not pass a cleared selection.
 */
package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanteria.Fx;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MaterialSelectorTest {

    @Test
    void selectorHandsTheSelectedItemToItsOverride() {
        Fx.run(() -> {
            List<String[]> selected = new ArrayList<>();
            // Each value is a key and label pair, and getDataString shows the label.
            MaterialSelector<String[]> selector = new MaterialSelector<String[]>(new MaterialLabel("Rango")) {
                @Override
                public ArrayList<String[]> getValues() {
                    ArrayList<String[]> values = new ArrayList<>();
                    values.add(new String[]{"0", "Este mes"});
                    values.add(new String[]{"1", "Los últimos 30 días"});
                    return values;
                }

                @Override
                public String getDataString(String[] valor) {
                    return valor[1];
                }

                @Override
                public void onSelectionChange(String[] valor) {
                    selected.add(valor);
                }
            };
            selector.getSelectionModel().select(1);
            assertEquals(1, selected.size());
            // assertSame proves the callback gets the very array held in the items, not a copy.
            assertSame(selector.getItems().get(1), selected.get(0));

            // Clearing the selection is not a selection.
            selector.getSelectionModel().clearSelection();
            // No second call means onSelectionChange is not handed a null when the selection is
            // cleared.
            assertEquals(1, selected.size());
        });
    }

    @Test
    void fullSelectorStartsWithItsItemListAndReportsSelections() {
        Fx.run(() -> {
            List<String> selected = new ArrayList<>();
            MaterialFullSelector<String> selector = new MaterialFullSelector<String>("Almacén") {
                @Override
                public String getItemString(String val) {
                    // Only the displayed text is upper-cased; the callback below still receives
                    // "sucursal" as given.
                    return val.toUpperCase();
                }

                @Override
                public void onItemSelectedChange(String val) {
                    selected.add(val);
                }

                @Override
                public ArrayList<String> getItemList() {
                    ArrayList<String> list = new ArrayList<>();
                    list.add("principal");
                    list.add("sucursal");
                    return list;
                }
            };
            // The list from getItemList is already in place right after construction, before any
            // selection.
            assertEquals(2, selector.getSelector().getItems().size());
            selector.getSelector().getSelectionModel().select(1);
            assertEquals(List.of("sucursal"), selected);
        });
    }
}

/*
 * Shows a list of sales in a dialog, sorted by the number in each key with the highest first;
 * clicking a sale opens its tab in the main layout and closes the dialog. The sorted view wraps
 * the caller's list, so the table follows later changes to that list, and the close button only
 * dismisses.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialConfirmDialog;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class VentaListDialog extends MaterialConfirmDialog  {

    private SortedList<Venta> sortedList;

    public VentaListDialog(String text, ObservableList<Venta> lista) {
        super("Lista de ventas", text, "Cerrar");

        // Compares the number left after stripping every "V" from the key, largest first: for V12
        // and V9, 12 < 9 is false and the two differ, so the result is -1 and V12 comes before V9.
        // A key with any other non-digit character makes parseLong throw.
        sortedList = new SortedList<>(lista, (o1, o2) -> {
            return (Long.parseLong(o1.getKey().replace("V", "")) < Long.parseLong(o2.getKey().replace("V", ""))) ?
                    1
                    :
                    (Long.parseLong(o1.getKey().replace("V", "")) == Long.parseLong(o2.getKey().replace("V", ""))) ? 0 : -1;
        });

        VentasList visibleList = new VentasList() {
            @Override
            public void onItemVentaClicked(Venta v, MouseEvent event) {
                // The tab id is the fixed "Ventas::::" prefix plus the sale key, for example
                // "Ventas::::V12".
                Start.ACTUAL_BIG_LAYOUT.showTab("Ventas::::"+v.getKey());
                VentaListDialog.this.dismiss();
            }

        };
        visibleList.getTable().setItems(sortedList);
        setCustomContent(visibleList.getTable());

        setDialogWidth(800);
        setDialogHeight(700);
        visibleList.getTable().setPrefHeight(1080);
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onPositiveButton() {
        dismiss();

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }
}

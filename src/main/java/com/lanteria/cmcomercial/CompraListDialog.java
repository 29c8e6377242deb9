/*
 * Dialog listing a given set of purchases, newest key first, through a SortedList view over the
 * caller's list, so later changes to that list show in the table. Clicking an order opens its tab
 * in the main layout and closes the dialog; the single "Cerrar" button only dismisses.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.material.components.MaterialConfirmDialog;

import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

public class CompraListDialog extends MaterialConfirmDialog {
    
    private SortedList<Compra> sortedList;

    public CompraListDialog( String message, ObservableList<Compra> lista ) {
        super("Lista de compras", message, "Cerrar");
        
        // Descending by numeric key: "C20" sorts before "C7". Every key must parse as a long once
        // its 'C' characters are removed.
        sortedList = new SortedList<>( lista, (o1, o2) -> Long.parseLong( o1.getKey().replace("C", "")) < Long.parseLong( o2.getKey().replace("C", "")) ? 1 : (Long.parseLong( o1.getKey().replace("C", "")) ==  Long.parseLong( o2.getKey().replace("C", "")) ? 0 : -1) );

        ComprasList visibleList = new ComprasList() {
            @Override
            public void onCompraItemClicked( Compra v, MouseEvent event) {
                // The tab id is "Compras::::" followed by the order key.
                Start.ACTUAL_BIG_LAYOUT.showTab("Compras::::"+v.getKey());
                CompraListDialog.this.dismiss();
            }
        }; 
        visibleList.getTable().setItems( sortedList );
        
        this.setCustomContent( visibleList.getTable() );
                
        this.setDialogWidth(800);
        this.setDialogHeight(700);
        
        visibleList.getTable().setPrefHeight( 1080 );

    }
    
    @Override
    public void onDialogShown() { 
    }
    @Override
    public void onDialogHidden() { 
    }
    @Override
    public void onDialogKeyReleased(KeyEvent event) { }
    @Override
    public void onDialogKeyPressed(KeyEvent event) { }
    @Override
    public void onPositiveButton() {
        this.dismiss();
    }

}

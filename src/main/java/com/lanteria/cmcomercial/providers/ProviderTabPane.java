/*
 * Builds the "Proveedores" section: one tab holding the provider list, plus a floating plus button
 * that opens the dialog for adding a provider.
 */
package com.lanteria.cmcomercial.providers;

import com.lanteria.cmcomercial.NewProviderDialog;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialTabPane;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class ProviderTabPane extends MaterialTabPane{
    public ProviderTabPane(){
        setTitle("Proveedores");
        setIcon("/providers.png");
        ProveedorListPane listPane = new ProveedorListPane();
        MaterialFloatingButton fab = new MaterialFloatingButton("ic_plus");
        fab.setOnClick(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                // Each click builds a new dialog and shows it.
                new NewProviderDialog().unhide();
            }
        });
        addTab("Proveedores", listPane, fab);
    }

    /**
     * Showing the pane triggers no refresh.
     */
    @Override
    public void onPaneShown() {
        
    }
}

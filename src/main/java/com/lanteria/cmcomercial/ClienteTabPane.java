/*
 * Builds the client section as three tabs: clients whose authorized child is true, clients whose
 * authorized child is false, and web customers. The authorized tab gets a button that opens a
 * new-client dialog. The pending tab gets a green button that asks to confirm authorizing the
 * client currently picked in that list. Confirming sets the client's authorized flag and passes
 * that property to updateToFirebase.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

import org.velvezo.Focus;

public class ClienteTabPane extends MaterialTabPane{

    private NewClientePane clientePane;
    
    public ClienteTabPane() {
        setTitle("Clientes");
        setIcon("/customers.png");
        
        // The same node and ordering serve both lists; they differ only by equalTo(true) or
        // equalTo(false).
        ClienteListPane listPane = new ClienteListPane(Firebase.getReference("customers").orderByChild("authorized").equalTo(true), true);
        ClienteListPane needPane = new ClienteListPane(Firebase.getReference("customers").orderByChild("authorized").equalTo(false), false);
        WebCustomersPane webPane = new WebCustomersPane();
        
        MaterialFloatingButton fab = new MaterialFloatingButton("ic_plus");
        fab.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                new NewClienteDialog().unhide();
            }
        });
        
        MaterialFloatingButton authFab = new MaterialFloatingButton("ic_plus");
        authFab.setIcon("/verified.png");
        authFab.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // getActual is read at click time, so the dialog acts on whatever client is picked
                // in the pending list at that moment.
                showAuthDialog(needPane.getActual());
            }
        });
        authFab.setColorCode(MaterialColor.material.GREEN);
        
        // Each of the first two tabs carries its own floating button; the web tab has none.
        addTab("Clientes autorizados", listPane, fab);
        addTab("Por autorizar", needPane, authFab);
        addTab("Clientes Web", webPane);

    }
    
    private void showAuthDialog(Cliente cliente){
        // Null means nothing is picked in the pending list, which leads only to a toast.
        if(cliente != null){
            MaterialConfirmDialog confirmDialog = new MaterialConfirmDialog("Autorizar Cliente", "¿Estás seguro de autorizar al cliente "+cliente.getNombreComercial()+"?", "Autorizar", "Cancelar") {
                @Override
                public void onDialogShown() {
                    
                }

                @Override
                public void onPositiveButton() {
                    // The flag is set locally before updateToFirebase is called, so the property
                    // it receives already holds true.
                    cliente.setAuthorized(true);
                    cliente.updateToFirebase(cliente.authorizedProperty());
                    new MaterialToast("¡Cliente "+cliente.getNombreComercial()+" autorizado!").unhide();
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
            };
            MaterialDisplayText text = new MaterialDisplayText("");
            text.setFontWeight(FontWeight.MEDIUM);
            text.setColorCode(MaterialColor.material.INDIGO);
            // A limit above zero is shown formatted with Focus.moneda; a zero or negative limit
            // gets the no-limit message instead.
            if(cliente.getLimiteCredito() > 0){
                text.setText("El límite de crédito de este cliente es de " + Focus.moneda.format(cliente.getLimiteCredito()));
            } else {
                text.setText("No se le ha definido ningún límite de crédito a este cliente");
            }
            text.setWrapText(true);
            text.setFontSize(15);
            confirmDialog.setCustomContent(text);
            confirmDialog.unhide();
        } else {
            new MaterialToast("No has seleccionado ningún cliente").unhide();
        }
    }
    
    @Override
    public void onPaneShown() {
        if(clientePane != null){
            clientePane.centerMap();
        }
    }
    
}

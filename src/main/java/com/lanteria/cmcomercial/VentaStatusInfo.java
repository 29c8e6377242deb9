/*
 * Shows the action available for a sale's current status and moves the status forward after
 * confirmation. reload clears the box and adds a panel chosen by the lower-cased status: a
 * received sale gets an authorize button, an authorized one a packing-confirmation button, and
 * assembled or shipped sales an empty panel. Each button opens a confirm dialog. Its positive
 * action changes the status, sends the changed properties through updateToFirebase, then calls
 * reload so the panel matches the new status.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class VentaStatusInfo extends VBox {

    private Venta venta;

    /**
     * Needs a non-null sale with a non-null status, because reload calls toLowerCase on it right
     * away.
     */
    public VentaStatusInfo(Venta venta) {
        this.venta = venta;
        setPadding(new Insets(16));
        reload();
    }

    /**
     * Any status outside the four cases, such as 'impresa', leaves the box empty after clearing.
     */
    private void reload() {
        getChildren().clear();
        switch (venta.getStatus().toLowerCase()) {
            case "autorizada":
                getChildren().add(getAutorizadaBox(venta));
                break;
            case "armada":
                getChildren().add(getEmpaquetadaBox(venta));
                break;
            case "enviada":
                getChildren().add(getEnviadaBox(venta));
                break;
            case "recibida":
                getChildren().add(getLevantadaBox(venta));
                break;
        }

    }

    /**
     * Panel for a 'recibida' sale: one green button that opens the authorization dialog.
     */
    private VBox getLevantadaBox(Venta venta) {
        VBox box = new VBox();

        RaisedButton authButton = new RaisedButton("Autorizar orden");
        authButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                authorizeDialog();
            }
        });

        authButton.setColorCode(MaterialColor.material.GREEN);

        box.getChildren().add(authButton);
        return box;
    }

    private void authorizeDialog() {
        // The message reads the client's name through venta.getCliente(), so the sale needs a
        // client by the time this dialog opens.
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de venta", "¿Estás seguro de autorizar la orden de venta del cliente " + venta.getCliente().getName() + "?", "Autorizar", "Cancelar") {
            @Override
            public void onDialogShown() {

            }

            @Override
            public void onPositiveButton() {
                // Uses setStatus rather than updateStatus and sends only the status property;
                // reload then finds 'autorizada' and shows the packing-confirmation panel.
                venta.setStatus("autorizada");
                venta.updateToFirebase(venta.statusProperty());
                reload();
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
        dialog.unhide();
    }


    /**
     * Confirms packing; its positive action moves an authorized sale to 'armada'.
     */
    private void confirmDialog() {
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Confirmar empaquetado", "¿Ha sido realizado el empaquetado del producto? Compare utilizando la sección de artículos. Confirme hasta que esté completamente seguro, una vez confirmado, se restará la cantidad de los productos del inventario.", "Confirmar", "Cancelar") {
            @Override
            public void onDialogShown() {

            }

            @Override
            public void onPositiveButton() {
                // updateStatus comes first, then status and statusChanges are sent in that order,
                // and reload swaps in the empty 'armada' panel.
                venta.updateStatus("armada");
                venta.updateToFirebase(venta.statusProperty());
                venta.updateToFirebase(venta.statusChangesProperty());
                reload();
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

        dialog.unhide();

    }

    /**
     * Shipped sales get an empty panel, with no action offered here.
     */
    private VBox getEnviadaBox(Venta venta) {
        VBox box = new VBox();

        return box;
    }

    /**
     * Panel for an authorized sale: an orange button leading to the packing confirmation.
     */
    private VBox getAutorizadaBox(Venta venta) {
        VBox box = new VBox();
        RaisedButton authButton = new RaisedButton("Confirmar empaquetado");
        authButton.setColorCode(MaterialColor.material.ORANGE);

        authButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                confirmDialog();
            }
        });

        box.getChildren().add(authButton);
        return box;
    }

    /**
     * Assembled sales also get an empty panel.
     */
    private VBox getEmpaquetadaBox(Venta venta) {
        VBox box = new VBox();
        return box;
    }
}

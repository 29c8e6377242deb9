/*
 * Dialog that creates a new capital account: the user types a name and picks the payment form with
 * two radio buttons, and confirming inserts a Banco into Firebase and closes the dialog.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialTextField;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class BancoDialog extends MaterialConfirmDialog {
    private MaterialRadioButton transfer;
    private MaterialRadioButton efectivo;
    public BancoDialog(){
        super("Agregar cuenta de capital",
                "Escribe el nombre y selecciona el forma de los pagos que se manejarán en la cuenta:",
                "Agregar", "Cancelar");

        nombreField=new MaterialTextField("Nombre");
        // Pressing Enter in the name field runs the same validation and insert as the confirm
        // button.
        nombreField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });
        transfer=new MaterialRadioButton("Transferencias");
        efectivo=new MaterialRadioButton("Efectivo");
        ToggleGroup group=new ToggleGroup();
        // Transfer is preselected and both buttons share one ToggleGroup, so exactly one payment
        // form is chosen when the dialog opens.
        transfer.setSelected(true);
        transfer.setToggleGroup(group);
        efectivo.setToggleGroup(group);
        setCustomContent(new VBox(new Node[]{nombreField,new HBox(new Node[]{transfer, efectivo})}));

    }

    private MaterialTextField nombreField ;



    @Override
    public void onDialogShown() {

    }

    @Override
    public void onPositiveButton() {
        // A name that is empty after trimming shows an error and keeps the dialog open, and
        // nothing is inserted.
        if(nombreField.getTrimmedText().equals("")){
            nombreField.setErrorText("Nombre obligatorio");
            nombreField.requestFocus();
            nombreField.showError();
        }else{
            Banco bodega=new Banco();
            bodega.setNombre(nombreField.getTrimmedText());
            if(transfer.isSelected()){
                bodega.setTipoPagos("transferencias");
            }else if(efectivo.isSelected()){
                bodega.setTipoPagos("efectivo");
            }
            // The trimmed name and payment form are stored while capital is left unset, and the
            // dialog closes right after the insert call.
            bodega.insertToFirebase();
            dismiss();
        }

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

/*
 * Registers a new provider from a dialog whose content holds only the commercial-name field,
 * though four more fields are configured with limits and allowed characters. Confirming, by the
 * button or by the name field's action event, runs onPositiveButton. That method rejects a blank
 * trimmed name with a toast and otherwise inserts a Provider carrying just that name into Firebase
 * and closes the dialog.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class NewProviderDialog extends MaterialConfirmDialog
{
    
    private MaterialTextField nombreField = new MaterialTextField("Nombre comecial");
    private MaterialTextField contactoField;
    private MaterialTextField dirField;
    private MaterialTextField emailField;
    private MaterialTextField telField;
    
    public NewProviderDialog() {
        super("Agregar proveedor", "Llena los campos requeridos para dar de alta un nuevo proveedor:", "Agregar", "Cancelar");
        
        nombreField.setLimite(500);
        nombreField.allowSpace();
        nombreField.setPadding(new Insets(8));
        
        contactoField = new MaterialTextField("Nombre del Contacto");
        contactoField.setLimite(300);
        contactoField.allowSpace();
        contactoField.setPadding(new Insets(8));
        
        dirField = new MaterialTextField("Dirección");
        dirField.setLimite(400);
        // The address accepts the widest character set of these fields, since addresses mix
        // separators and punctuation with words.
        dirField.setPadding(new Insets(8));
        dirField.allowSpace();
        dirField.allowBottomLine();
        dirField.allowComma();
        dirField.allowDiagonal();
        dirField.allowMiddleLine();
        dirField.allowDot();
        
        emailField = new MaterialTextField("Email");
        emailField.setLimite(300);
        emailField.allowSpace();
        emailField.allowArroba();
        emailField.allowDot();
        emailField.allowMiddleLine();
        emailField.allowBottomLine();
        emailField.setPadding(new Insets(8));
        
        telField = new MaterialTextField("Teléfono");
        telField.setLimite(300);
        telField.allowBottomLine();
        telField.allowMiddleLine();
        // Phone input locks letters while still permitting the extra characters allowed around it.
        telField.lockLetters();
        telField.setPadding(new Insets(8));
        telField.allowSpace();
        
        // The name field's action submits through the same validation path as the positive button,
        // so both routes share the empty-name check.
        nombreField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });
        
        setDialogWidth(500);
        
        // only the commercial name field is shown
        setCustomContent(new VBox(nombreField));
    }
    
    @Override
    public void onPositiveButton() {
        
        // Only the name is validated and saved. A name of just spaces trims to "" and takes the
        // toast branch, leaving the dialog open.
        if (!nombreField.getTrimmedText().equals(""))
        {
            Provider cliente = new Provider();
        
            cliente.setNombreComercial(nombreField.getTrimmedText());

            // The dialog closes right after the insert call is issued, without waiting on any
            // result here.
            cliente.insertToFirebase();
            dismiss();
        }
        else new MaterialToast("Debes llenar todos los campos").unhide();
    }

    @Override
    public void onDialogShown() {}

    @Override
    public void onDialogHidden() {}

    @Override
    public void onDialogKeyReleased(KeyEvent event) {}

    @Override
    public void onDialogKeyPressed(KeyEvent event) {}
    
}

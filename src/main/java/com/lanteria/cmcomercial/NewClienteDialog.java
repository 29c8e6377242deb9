/*
 * Shows a confirmation dialog that creates a client from a single name. The constructor configures
 * the text fields, and only the name field is placed in the dialog content. When the positive
 * button is pressed, a non-blank trimmed name becomes a new Cliente, marked authorized and tied to
 * the current user's key, which is inserted to Firebase before the dialog closes. A blank name
 * shows a toast and leaves the dialog open.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class NewClienteDialog extends MaterialConfirmDialog{
    
    private MaterialTextField nombreField = new MaterialTextField("Nombre");
    private MaterialTextField dirField;
    private MaterialTextField emailField;
    private MaterialTextField telField;
    
    public NewClienteDialog() {
        super("Agregar cliente","Llena los campos requeridos para dar de alta un nuevo cliente:","Agregar","Cancelar");
        // The name field holds up to 300 characters, with spaces allowed.
        nombreField.setLimite(300);
        nombreField.allowSpace();
        nombreField.setPadding(new Insets(8));
        
        dirField = new MaterialTextField("Dirección");
        dirField.setLimite(400);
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
        telField.lockLetters();
        telField.setPadding(new Insets(8));
        telField.allowSpace();
        
        setDialogWidth(500);
        // The content holds only nombreField, the one value onPositiveButton reads.
        setCustomContent(new VBox(
                nombreField
                ));
    }
    
    @Override
    public void onPositiveButton() {
        // Because the trimmed text is checked, a name of only spaces counts as empty and is
        // rejected.
        if(!nombreField.getTrimmedText().equals("")){
            final Cliente cliente = new Cliente();
            cliente.setNombreComercial(nombreField.getTrimmedText());
            cliente.setAuthorized(true);
            // This step needs a logged-in current user, because its key is stored on the client.
            cliente.setUsuarioId(FirebaseGlobal.getCurrentUser().getKey());
            cliente.insertToFirebase();
            // dismiss runs only on the success path, so after the toast the user can correct the
            // name and try again.
            dismiss();
        } else {
            new MaterialToast("Debes llenar todos los campos").unhide();
        }
    }

    @Override
    public void onDialogShown() {
        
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

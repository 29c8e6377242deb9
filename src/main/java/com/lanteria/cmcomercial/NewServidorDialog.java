/*
 * Creates a service company (Servidor) from name, email and phone fields and inserts it into
 * Firebase. Name and email are required, while phone is optional and saved as whatever trimmed
 * text it holds, possibly empty. When a check fails the dialog stays open, focusing the first
 * missing required field and showing its preset error text.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;

import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class NewServidorDialog extends MaterialConfirmDialog
{
    
    private MaterialTextField nombreField = new MaterialTextField("Nombre");
    private MaterialTextField emailField;
    private MaterialTextField telField;
    
    public NewServidorDialog() {
        super("Nueva empresa de servicios", "Ingresa los campos necesarios para agregar una nueva empresa prestadora de servicios:", "Agregar", "Cancelar");
     
        nombreField.allowSpace();
        nombreField.allowDot();
        nombreField.allowComma();
        nombreField.setLimite(200);
        
        emailField = new MaterialTextField("Email");
        // Email accepts any character, so this dialog does no format check and only tests it for
        // emptiness on submit.
        emailField.allowEverything();
        emailField.setLimite(128);
        
        telField = new MaterialTextField("Teléfono");
        telField.lockLetters();
        telField.allowMiddleLine();
        telField.allowBottomLine();
        
        emailField.setPadding(new Insets(6));
        nombreField.setPadding(new Insets(6));
        telField.setPadding(new Insets(6));
        
        // These are the error texts shown by the showError calls in onPositiveButton.
        nombreField.setErrorText("Nombre obligatorio");
        emailField.setErrorText("Email obligatorio");
        
        setCustomContent(new VBox(nombreField, emailField, telField));
    }
    
    @Override
    public void onPositiveButton() {
        
        if (!nombreField.getTrimmedText().isEmpty() && !emailField.getTrimmedText().isEmpty())
        {
            String nombre = nombreField.getTrimmedText();
            String email = emailField.getTrimmedText();
            String tel = telField.getTrimmedText();
        
            Servidor servidor = new Servidor();
            servidor.setNombre(nombre);
            servidor.setEmail(email);
            servidor.setTelefono(tel);
        
            servidor.insertToFirebase();
        
            dismiss();
        }
        else if (nombreField.getTrimmedText().isEmpty())
        {
            nombreField.requestFocus();
            nombreField.showError();
        }
        else if (emailField.getTrimmedText().isEmpty())
        {
            emailField.requestFocus();
            emailField.showError();
        }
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

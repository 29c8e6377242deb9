/*
 * Collects a name, email, password and confirmation for a new account. The positive button checks
 * the fields, asks the auth service to create the account, and on success stores a User record
 * keyed by the new uid and sends a verification email. Field-level rules live in the hasError
 * overrides. getNewUser combines them with a duplicate-email lookup through the UserQuery and
 * marks the first failing field. Pressing Enter in the name field moves to the email field, and
 * Enter in the email field submits.
 */
package com.lanteria.cmcomercial.users;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialPasswordField;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.AuthError;
import com.lanteria.material.utils.AuthErrorEvent;
import com.lanteria.material.utils.AuthErrorHandler;
import com.lanteria.material.utils.AuthSuccessEvent;
import com.lanteria.material.utils.AuthSuccessHandler;
import com.lanteria.material.utils.UserAuth;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.velvezo.StringTrimmer;

public class NewUserDialog extends MaterialConfirmDialog {

    private MaterialTextField nombreField;
    private MaterialTextField emailField;
    private MaterialPasswordField passwordField;
    private MaterialPasswordField confirmField;
    private UserQuery query;


    public NewUserDialog(UserQuery query) {
        super("Agregar usuario", "Escribe el nombre y el correo electrónico del usuario:", "Agregar", "Cancelar");
        this.query = query;
        // Reports an error when the text is empty after trimming.
        nombreField = new MaterialTextField("Nombre") {
            @Override
            public boolean hasError() {
                if (getText().trim().isEmpty())
                    return true;
                else
                    return false;
            }
        };
        // Only requires non-blank text containing "@", so "a@" passes.
        emailField = new MaterialTextField("Correo electrónico") {
            @Override
            public boolean hasError() {
                if (getText().trim().isEmpty() || !getText().trim().contains("@"))
                    return true;
                else
                    return false;
            }
        };
        nombreField.allowSpace();
        nombreField.setLimite(255);
        emailField.allowDot();
        emailField.setLimite(108);
        emailField.allowBottomLine();
        emailField.allowArroba();
        emailField.allowMiddleLine();
        passwordField = new com.lanteria.material.components.MaterialPasswordField("Contraseña");
        confirmField = new com.lanteria.material.components.MaterialPasswordField("Confirmación");
        passwordField.allowDot();
        confirmField.allowDot();
        confirmField.setLimite(100);
        passwordField.setLimite(100);
        nombreField.setPadding(new Insets(0, 0, 12, 0));
        // Selecting the email text lets the user type over it straight away.
        nombreField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                emailField.requestFocus();
                emailField.textField().selectAll();
            }
        });
        emailField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });

        setCustomContent(new VBox(nombreField, emailField, passwordField, confirmField));
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    private boolean existsUserWithEmail(String email) {
        // Any non-null result from the query counts as an existing user. The lookup uses the exact
        // string it is given.
        return query.queryUserWithEmail(email) != null;
    }

    /**
     * Returns a User only when the name is valid, the email is valid and the email is not already
     * registered. Otherwise it reports the first failure in that order, focuses and selects that
     * field, and returns null. The duplicate lookup can run twice on the failure path.
     */
    private User getNewUser() {
        if (!nombreField.hasError() && !emailField.hasError() && !existsUserWithEmail( emailField.getText().trim() )) {
            User usuario = new User();
            usuario.setName(StringTrimmer.trim(nombreField.getText()));
            usuario.setEmail(StringTrimmer.trim(emailField.getText().toLowerCase()));
            return usuario;
        } else {
            if (nombreField.hasError()) {
                nombreField.setErrorText("Escribe un nombre");
                nombreField.requestFocus();
                nombreField.showError();
                nombreField.textField().selectAll();
            } else if (emailField.hasError()) {
                emailField.setErrorText("Escribe un email válido");
                emailField.requestFocus();
                emailField.showError();
                emailField.textField().selectAll();
            } else if( existsUserWithEmail(emailField.getTrimmedText()) ) {
                emailField.setErrorText("Email ya existente");
                emailField.requestFocus();
                emailField.showError();
                emailField.textField().selectAll();
            }
        }
        return null;
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }

    @Override
    public void onPositiveButton() {
        // The passwords must be at least six characters and equal. For example "abc123" twice
        // passes, but "abc12" or a mismatch shows the toast and returns. The "@" test here uses
        // the untrimmed email text.
        if(nombreField.getTrimmedText().equals("")||!emailField.getText().contains("@")||passwordField.getText().length() < 6||confirmField.getText().length() < 6||!confirmField.getText().equals(passwordField.getText())){
            new MaterialToast("Revisa los campos. Las contraseñas deben coincidir").unhide();
            return;
        }else {
            // Final copies let the success handler, which runs later, use the values as they were
            // when the request was sent.
            final String usuario = emailField.getText();
            final String nombre = nombreField.getText();
            final String pass = passwordField.getText();
            // On success the user record is keyed by the new account's uid, saved, and a
            // verification email is sent.
            UserAuth.createUser(nombre, emailField.getText(), passwordField.getText(), new AuthSuccessHandler<com.lanteria.material.utils.User>() {
                @Override
                public void handle(AuthSuccessEvent<com.lanteria.material.utils.User> event) {
                    // The stored record is keyed by the auth uid and keeps the email as typed,
                    // without lower-casing.
                    if (event != null) {
                        dismiss();
                        System.out.println(event.getResult().getUid() + " llave");
                        User u = new User();
                        u.setName(nombre);
                        u.setKey(event.getResult().getUid());
                        u.setEmail(usuario);
                        u.insertToFirebase();
                        System.out.println("Mail sent to email");
                        UserAuth.sendVerificationEmail();
                    }
                }},
                    new AuthErrorHandler() {
                        @Override
                        public void handle(AuthErrorEvent event) {
                            // INVALID_EMAIL gets a specific message. Other auth errors show a
                            // generic one.
                            if(event.getError().equals(AuthError.INVALID_EMAIL)){
                                new MaterialToast("El email ingresado no tiene un formato válido").unhide();
                            } else {
                                new MaterialToast("No se pudo crear la cuenta").unhide();
                            }

                        }
                    });
        }
        // Runs after the request is sent. A valid form dismisses the dialog, otherwise a second
        // toast appears.
        User user = getNewUser();
        if (user != null) {
            dismiss();
        } else {
            new MaterialToast("Revisa los campos").unhide();
        }
    }
}

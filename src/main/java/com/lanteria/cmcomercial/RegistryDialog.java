/*
 * Registration dialog that collects a name, email, password and confirmation, then creates the
 * account through UserAuth. On a successful result it marks itself confirmed and dismisses. It
 * then stores the user's name and email through CMUserController under the returned uid and
 * requests a verification email. Whenever it hides, it shows again the LoginDialog it was built
 * with, if there is one.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.users.CMUserController;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialPasswordField;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.AuthError;
import com.lanteria.material.utils.AuthErrorEvent;
import com.lanteria.material.utils.AuthErrorHandler;
import com.lanteria.material.utils.AuthSuccessEvent;
import com.lanteria.material.utils.AuthSuccessHandler;
import com.lanteria.material.utils.User;
import com.lanteria.material.utils.UserAuth;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class RegistryDialog extends MaterialConfirmDialog {


    /**
     * Only nameField is created here; userField is assigned in the constructor.
     */
    private MaterialTextField userField, nameField = new MaterialTextField("Nombre");

    private MaterialPasswordField passwordField,confirmField;

    /**
     * Login dialog shown again when this dialog hides; null when built with the no-argument
     * constructor.
     */
    private LoginDialog d;

    /**
     * Set to true only inside the success callback of createUser.
     */
    private boolean confirmed;

    public RegistryDialog() {
        this(null);
    }

    public RegistryDialog(LoginDialog d) {
        super("Reg\u00EDstrate", "Llena los campos requeridos y conf\u00EDrmalos:", "Registrar", "Cancelar");

        // Each allow call widens the characters a field accepts. The email field gets the same
        // calls except allowSpace, and the password fields only allowDot.
        nameField.allowSpace();
        nameField.allowArroba();
        nameField.allowDot();
        nameField.allowDiagonal();
        nameField.allowMiddleLine();
        nameField.allowBottomLine();


        userField = new MaterialTextField("Email");
        this.d = d;
        confirmed = false;
        setDialogWidth(300);
        userField.allowArroba();
        userField.allowDot();
        userField.allowDiagonal();
        userField.allowMiddleLine();
        userField.allowBottomLine();

        passwordField = new MaterialPasswordField("Contrase\u00F1a");
        passwordField.allowDot();

        confirmField = new MaterialPasswordField("Confirma la contrase\u00F1a");
        confirmField.allowDot();

        nameField.setPadding(new Insets(8,0,8,0));
        userField.setPadding(new Insets(8,0,8,0));
        passwordField.setPadding(new Insets(8,0,8,0));
        confirmField.setPadding(new Insets(8,0,8,0));

        setCustomContent(new VBox(nameField,userField,passwordField,confirmField));
    }



    @Override
    public void onPositiveButton() {

        // Local checks: non-blank name, an "@" in the email, both passwords at least six
        // characters, and identical. For example, "abc123" twice passes, while "abc12" fails on
        // length.
        if (!nameField.getTrimmedText().equals("") && userField.getText().contains("@")
                && passwordField.getText().length() >= 6 && confirmField.getText().length() >= 6
                && confirmField.getText().equals(passwordField.getText())) {

            String user = userField.getText();
            String nombre = nameField.getText();
            String password = passwordField.getText();

            UserAuth.createUser(nombre,userField.getText(), passwordField.getText(), new AuthSuccessHandler<User>() {
                @Override
                public void handle(AuthSuccessEvent<User> event) {

                    // A null event is ignored and the dialog stays open.
                    if (event != null) {
                        confirmed = true;
                        dismiss();
                        System.out.println(event.getResult().getUid()+" llave");
                        // The profile is saved with the field texts as they read when the callback
                        // runs.
                        CMUserController.saveUser(event.getResult().getUid(), nameField.getText(), userField.getText());

                        UserAuth.sendVerificationEmail();
                    }
                }
            }, new AuthErrorHandler() {
                @Override
                public void handle(AuthErrorEvent event) {

                    // Only INVALID_EMAIL gets a response: the email field shows an error, takes
                    // focus with its text selected, and a toast explains the problem.
                    if (event.getError().equals(AuthError.INVALID_EMAIL)) {
                        userField.setErrorText("El email no es v\u00E1lido");
                        userField.showError();
                        userField.textField().requestFocus(); userField.textField().selectAll();
                        new MaterialToast("El email ingresado no tiene un formato v\u00E1lido").unhide();
                    }
                }
            });
        } else {
            new MaterialToast("Revisa los campos. Las contrase\u00F1as deben coincidir").unhide();
        }

    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {
        // Runs after either a successful registration or a cancel, so the login dialog comes back
        // in both cases.
        if (d != null) d.unhide();
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }

}

/*
 * Shows a confirm dialog for one user. In it an admin picks the user's access profile from the
 * profiles loaded by FirebaseGlobal's profile query and sets two Android permission flags. On
 * confirm, the choices are copied into the User, the three properties are registered with
 * putUpdate, and they are written with one updateToFirebase call. An optional lock button skips
 * that path: it writes a null access profile name straight to Firebase and closes the dialog,
 * leaving the flags as they were. The selector and both flag checkboxes start from the user's
 * current values, so confirming without edits writes the same values back.
 */
package com.lanteria.cmcomercial.users;

import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.RaisedButton;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class UserAccessDialog extends MaterialConfirmDialog {
    public UserAccessDialog(User user, boolean lockAccessButton) {
        super("Cambiar perfil de acceso", "Escoge el nuevo nivel de acceso para " + user.getName() + ":", "Cambiar", "Cancelar");
        MaterialLabel profileLabel = new MaterialLabel("Perfil de acceso");
        // Each profile appears in the selector under its name; the item itself is the UserProfile
        // object, which onPositiveButton reads back.
        profileSelector = new MaterialSelector<UserProfile>(profileLabel) {
            @Override
            public String getDataString(UserProfile valor) {
                return valor.getName();
            }
        };
        for (UserProfile profile : FirebaseGlobal.getUserProfileQuery().getQueryList()) {
            profileSelector.addItem(profile);
        }
        // Preselects the user's current profile object so the dialog opens on the existing level.
        profileSelector.getSelectionModel().select(user.getAccessProfile());
        profileSelector.setPrefWidth(500);
        this.user = user;
        articulosCheck = new MaterialCheckBox("Artículos");
        usuariosCheck = new MaterialCheckBox("Usuarios");
        VBox aBox = new VBox(articulosCheck);
        aBox.setPadding(new Insets(8));
        VBox uBox = new VBox(usuariosCheck);
        uBox.setPadding(new Insets(8));
        RaisedButton button  = new RaisedButton("Bloquear acceso");
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Writes only the accessProfileName field, with null, directly to Firebase,
                // without changing the flags. In a UserList built with allowNull false, this null
                // name makes the list remove the user's card.
                user.updateToFirebase("accessProfileName", null);
                dismiss();
            }
        });
        VBox c = new VBox();
        VBox caja = new VBox(profileLabel, profileSelector);
        caja.setPadding(new Insets(0, 0, 8, 0));
        VBox cd =  new VBox(caja);
        editPriceAndroid = new MaterialCheckBox("Puede editar precios en Android");
        editPriceAndroid.setSelected(user.getCanEditPrice());
        cd.getChildren().add(editPriceAndroid);
        editPriceAndroid.setPadding(new Insets(8));
        editPriceAndroid.setWrapText(true);

        seeCustomersAndroid = new MaterialCheckBox("Puede ver todos los clientes en Android");
        seeCustomersAndroid.setSelected(user.getSeeAllCustomers());
        cd.getChildren().add(seeCustomersAndroid);
        seeCustomersAndroid.setPadding(new Insets(8));
        seeCustomersAndroid.setWrapText(true);
        // The lock button is added only when the caller asks for it; UserList passes true only for
        // lists that hide users without a profile.
        if (lockAccessButton) {
            c.getChildren().add(button);
            cd.getChildren().add(c);
        }
        setCustomContent(cd);
    }

    /**
     * Joins the two checkbox states into one string: both checked gives "articulos,usuarios", only
     * Artículos gives "articulos," with its trailing comma, and none gives an empty string.
     */
    private String getAccessString() {
        String s = "";
        if (articulosCheck.isSelected()) s+="articulos,";
        if (usuariosCheck.isSelected()) s+="usuarios";
        return s;
    }

    // PRIVATE COMPONENTS
    private MaterialCheckBox articulosCheck, usuariosCheck;
    private MaterialSelector<UserProfile> profileSelector;
    private User user;
    private MaterialCheckBox editPriceAndroid;
    private MaterialCheckBox seeCustomersAndroid;

    // OVERRIDE METHODS
    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onPositiveButton() {
        // With no selection, getSelectedItem() returns null and the access profile name stays
        // null, so a locked user remains locked.
        UserProfile selected = profileSelector.getSelectionModel().getSelectedItem();
        // The setters must run before the putUpdate calls below, so that the registered properties
        // carry the dialog's new values when updateToFirebase is called.
        user.setAccessProfileName(selected == null ? null : selected.getName());
        user.setCanEditPrice(editPriceAndroid.isSelected());
        user.setSeeAllCustomers(seeCustomersAndroid.isSelected());
        user.putUpdate(user.accessProfileNameProperty());
        user.putUpdate(user.seeAllCustomersProperty());
        user.putUpdate(user.canEditPriceProperty());
        user.updateToFirebase();
        dismiss();
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }
}

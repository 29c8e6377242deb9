/*
 * Creates a new user access profile or edits an existing one. A profile has a name, a color and a
 * set of UserAccess entries chosen from a two-level checkbox tree built from
 * UserAccess.PARENT_ARRAY and each parent's children. Passing an existing profile pre-fills the
 * fields, changes the title and button label, and makes the save update that profile's name, color
 * and access list instead of inserting a new one. The chosen color lives in the actualColor
 * property, whose listener restyles the swatch and label.
 */
package com.lanteria.cmcomercial.users;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.CheckBoxTreeView;
import com.lanteria.material.utils.MaterialColorDialog;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.cell.CheckBoxTreeCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class NewUserProfileDialog extends MaterialConfirmDialog {

    private MaterialTextField name;
    private MaterialDisplayText colorText;
    private final CheckBoxTreeView<UserAccess> treeView;

    private ObjectProperty<MaterialColor> actualColor;

    /**
     * Defaults to BLUE on first access. The constructor reads it to style the swatch before any
     * color has been picked.
     */
    public ObjectProperty<MaterialColor> actualColorProperty() {
        if (actualColor == null) {
            actualColor = new SimpleObjectProperty<>(this, "actualColor");
            actualColor.set(MaterialColor.material.BLUE);
        }
        return actualColor;
    }

    public void setActualColor(MaterialColor color) {
        actualColorProperty().set(color);
    }

    public MaterialColor getActualColor() {
        return actualColorProperty().get();
    }


    /**
     * Gives the anonymous color dialog a reference to this dialog, because this inside it refers
     * to the anonymous class.
     */
    private MaterialConfirmDialog getActualDialog() {
        return this;
    }


    public NewUserProfileDialog() {
        this(null);
    }

    private UserProfile existing;

    public NewUserProfileDialog(UserProfile existing) {
        // The button label is chosen from the argument because super must run before the field is
        // assigned.
        super("Agregar perfil", "Escriba el nombre del perfil de acceso de usuario y seleccione las funciones a las que puede acceder:", existing!=null?"Guardar":"Agregar", "Cancelar");
        setDialogWidth(420);
        this.existing = existing;
        if(existing != null)
            setTitle("Editar perfil");

        colorText = new MaterialDisplayText("Color");
        colorText.setFontWeight(FontWeight.MEDIUM);
        colorText.setFontSize(16);
        colorText.setPadding(new Insets(12));
        final StackPane colorStack = new StackPane();
        colorStack.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                // Picking a color updates actualColor, and the listener restyles the swatch. When
                // the color dialog hides, this dialog is shown again.
                new MaterialColorDialog("Escoge un color para el perfil del usuario:"){
                    @Override
                    public void onColorClicked(MaterialColor color) {
                        setActualColor(color);
                    }

                    @Override
                    public void onDialogHidden() {
                        getActualDialog().unhide();
                    }
                }.unhide();
            }
        });
        colorStack.setMinWidth(200);
        colorStack.setMaxWidth(200);
        colorStack.setMaxHeight(24);
        colorStack.setMinHeight(24);
        // The style is appended to the current style string. Later declarations of the same CSS
        // property win, so the newest background color applies; the listener appends again on each
        // change.
        colorStack.setStyle(colorStack.getStyle() + "-fx-background-radius: 4px;-fx-background-color:" + getActualColor().getStandardWebCode() + ";");
        colorText.setColorCode(getActualColor());
        actualColorProperty().addListener(new ChangeListener<MaterialColor>() {
            @Override
            public void changed(ObservableValue<? extends MaterialColor> observable, MaterialColor oldValue, MaterialColor newValue) {
                colorStack.setStyle(colorStack.getStyle() + "-fx-background-radius: 4px;-fx-background-color:" + getActualColor().getStandardWebCode() + ";");
                colorText.setColorCode(getActualColor());
            }
        });
        HBox colorBox = new HBox(colorText, colorStack);
        colorBox.setAlignment(Pos.CENTER);
        colorBox.setPadding(new Insets(8));

        name = new MaterialTextField("Nombre");
        name.allowSpace();
        name.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                onPositiveButton();
            }
        });

        // The root is hidden later by setShowRoot(false). Under it there is one item per parent
        // entry and one per child, so the tree has exactly two levels.
        CheckBoxTreeItem<UserAccess> permisos = new CheckBoxTreeItem<>(UserAccess.TOP_PARENT);
        for (UserAccess acceso : UserAccess.PARENT_ARRAY) {
            CheckBoxTreeItem<UserAccess> aux = new CheckBoxTreeItem<>(acceso);
            permisos.getChildren().add(aux);
            for (UserAccess a : acceso.getChildren()) {
                CheckBoxTreeItem<UserAccess> auxa = new CheckBoxTreeItem<>(a);
                aux.getChildren().add(auxa);
            }
        }
        // setActualColor fires the listener, so the swatch shows the profile's color. Parents are
        // set before their children, and a CheckBoxTreeItem parent propagates its state down, so
        // each child's own setSelected call decides its final state.
        if (existing != null) {
            name.setText(existing.getName());
            setActualColor(MaterialColor.material.getColorWithStandardCode( existing.getColorCode()));
            for (int i = 0; i < permisos.getChildren().size(); i++) {
                final CheckBoxTreeItem<UserAccess> ch = (CheckBoxTreeItem<UserAccess>) permisos.getChildren().get(i);
                ch.setSelected(existing.hasPath(ch.getValue().getPath()));
                for (int z = 0; z < ch.getChildren().size(); z++) {
                    final CheckBoxTreeItem<UserAccess> bt = (CheckBoxTreeItem<UserAccess>) ch.getChildren().get(z);
                    bt.setSelected(existing.hasPath(bt.getValue().getPath()));
                }
            }
        }

        treeView = new CheckBoxTreeView<>();
        treeView.setShowRoot(false);
        treeView.getStyleClass().add("myTree");
        treeView.setRoot(permisos);
        // Cells show the access description instead of the item's toString text.
        treeView.setCellFactory(view -> new CheckBoxTreeCell<UserAccess>() {
            @Override
            public void updateItem(UserAccess item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(item.getDescription());
                }
            }
        });

        treeView.setPadding(new Insets(16, 0, 0, 0));
        treeView.setMaxHeight(220);

        setCustomContent(new VBox(name, colorBox, treeView));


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

    @Override
    public void onPositiveButton() {
        // A blank trimmed name shows an error and keeps the dialog open.
        if (!name.getTrimmedText().equals("")) {
            if (existing == null) {
                UserProfile profile = new UserProfile();
                profile.setName(name.getTrimmedText());
                for (UserAccess u : treeView.getCheckedItems())
                    profile.addAccess(u);
                profile.setColorCode( getActualColor().getStandardWebCode());
                profile.insertToFirebase();
            } else {
                existing.setName(name.getTrimmedText());
                // The list is replaced by an empty one before the checked items are added, so
                // unchecked accesses are dropped rather than merged.
                existing.setAccessList(new ArrayList<UserAccess>());
                for (UserAccess u : treeView.getCheckedItems())
                    existing.addAccess(u);
                existing.setColorCode( getActualColor().getStandardWebCode());
                // The existing profile is saved as three separate updates, for name, color and the
                // "accessList" key. New profiles are written with a single insert.
                existing.updateToFirebase(existing.nameProperty());
                existing.updateToFirebase(existing.colorCodeProperty());
                existing.updateToFirebase("accessList", existing.getAccessList());
            }
            dismiss();
        } else {
            name.setErrorText("Escriba un nombre");
            name.requestFocus();
            name.showError();
        }
    }
}

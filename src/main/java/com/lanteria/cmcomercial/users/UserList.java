/*
 * Lists users from a Firebase query as cards in a flow list. Each card shows the user's name,
 * email, profile color and this month's sales against the monthly quota, plus a menu to edit
 * permissions, rename, set the quota or delete. A UserQuery created by the constructor calls back
 * into the list with inserted and removed users, which become addItem and removeItem calls. When
 * allowNull is false, only users with a non-null access profile name are shown, and a listener on
 * each user adds or removes the card as that name changes. Each card registers listeners on the
 * user's properties, so its labels, progress bar and color follow later changes. The rename and
 * quota dialogs write back through the User; renaming also updates the Firebase Auth display name.
 */
package com.lanteria.cmcomercial.users;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserRecord;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialStandardListItem;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

public class UserList extends MaterialFlowList<User> {
    /**
     * Kept from the constructor; after the query is started it is not read again.
     */
    private Query filters;
    public UserList() {
        super(new StackPane());
        setPrefWidth(2000);
        // DatabaseReference extends Query, so a null argument resolves to the more specific
        // testUsers(DatabaseReference) overload, which lists every user without filtering by
        // profile.
        testUsers(null);
    }

    /**
     * When false, users without an access profile name are hidden. The value also decides whether
     * UserAccessDialog offers its lock button, which receives !allowNull.
     */
    private boolean allowNull = true;
    private UserQuery query;
    public UserList(Query filters) {
        this(filters, true);
    }

    public UserList(Query filters, boolean nulo) {
        super(new StackPane());
        allowNull = nulo;
        this.filters = filters;
        testUsers(filters);
    }

    public UserList(DatabaseReference ref){
        super(new StackPane());
        testUsers(ref);
    }

    public UserQuery getUserQuery() { return query; }

    /**
     * Starts a UserQuery on the given query; its two callbacks are the only way users enter or
     * leave this list.
     */
    private void testUsers(Query q) {
        query = new UserQuery(q) {
            @Override
            public void onItemsInserted(ArrayList<User> list) {
                for (User u : list) {
                    if (!allowNull) {
                        // The listener below is attached even when the user is not shown yet, so a
                        // user who later receives a profile name is added.
                        if (u.getAccessProfileName() != null) addItem(u);
                        u.accessProfileNameProperty().addListener(new ChangeListener<String>() {
                            @Override
                            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                                // Runs only on transitions to or from null: null to "Ventas" adds
                                // the card, "Ventas" to "Admin" changes nothing, and "Admin" to
                                // null removes it. Platform.runLater moves the list change onto
                                // the JavaFX application thread.
                                if (newValue == null) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeItem(u);
                                        }
                                    });
                                } else if (oldValue == null) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            addItem(u);
                                        }
                                    });
                                }
                            }
                        });
                    } else addItem(u);
                }
            }

            @Override
            public void onItemsRemoved(ArrayList<User> list) {
                for (User u : list) {
                    // Compares users by key, so a removal works even when the User in the removed
                    // list is a different object from the one shown. Only the first card with that
                    // key is removed.
                    for (int i = 0; i < getItemCount(); i++) {
                        User a = getItem(i);
                        if (a.getKey().equals(u.getKey())) {
                            removeItem(a);
                            break;
                        }
                    }
                }
            }
        };
        query.query();
    }

    /**
     * Variant for a DatabaseReference: every inserted user is added, with no profile filter and no
     * name listener.
     */
    private void testUsers(DatabaseReference ref) {
        query = new UserQuery(ref) {
            @Override
            public void onItemsInserted(ArrayList<User> list) {
                for (User u : list) {
                    addItem(u);
                }
            }

            @Override
            public void onItemsRemoved(ArrayList<User> list) {
                for (User u : list) {
                    for (int i = 0; i < getItemCount(); i++) {
                        User a = getItem(i);
                        if (a.getKey().equals(u.getKey())) {
                            removeItem(a);
                            break;
                        }
                    }
                }
            }
        };
        query.query();
    }

    @Override
    public void onItemClick(User item, MouseEvent event) {

    }

    @Override
    public Node itemConverter(User item, MaterialStandardListItem<User> itemContainer) {
        // Returns no node; asCard() returns true, and cardConverter builds the card content.
        return null;
    }

    @Override
    public void cardConverter(MaterialCard card, User user, MaterialStandardListItem<User> itemContainer) {
        card.setCardPadding(new Insets(0));
        HBox superBox = new HBox();
        VBox cardBox = new VBox();

        MaterialDisplayText name = new MaterialDisplayText(user.getName());
        // Keeps the card's name text in step with later renames, including those made through the
        // rename dialog.
        user.nameProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                name.setText(newValue);
            }
        });
        name.setFontSize(17);
        name.setColorCode(MaterialColor.material.BLACK_87);
        MaterialDisplayText email = new MaterialDisplayText(user.getEmail());
        email.setFontSize(14);
        email.setColorCode(MaterialColor.material.BLACK_54);
        name.setPadding(new Insets(0,0,8,0));
        VBox infoBox = new VBox(name, email);
        cardBox.getChildren().add(infoBox);
        cardBox.setPadding(new Insets(16));
        // A narrow colored strip on the card's left edge shows the profile color; its tooltip
        // shows the profile name.
        ColorBox colorBox = new ColorBox();
        MaterialTooltip colorTooltip = new MaterialTooltip(colorBox);
        colorBox.setMinWidth(30);

        MaterialProgressBar bar = new MaterialProgressBar();
        bar.setDeter();
        MaterialDisplayText ventaTotal = new MaterialDisplayText("");
        ventaTotal.setFontSize(15);
        ventaTotal.setColorCode(MaterialColor.material.BLACK_54);
        // The sales are read as nested maps: the user's sales map, keyed by the current year as a
        // string, then the month as a string, then "total" parsed as a double. The progress is
        // total divided by the month's quota; for example, 1500 against a quota of 3000 gives 0.5.
        // A zero quota gives an infinite or NaN ratio, but the block below then hides the bar.
        try {
            double total = 0.0;
            Map<String, Object> yearMap = (Map<String, Object>) user.getSales().get(Dates.getToday().getYear() + "");
            Map<String, Object> monthMap = (Map<String, Object>) yearMap.get(Dates.getToday().getMonth() + "");
            total = Double.parseDouble(monthMap.get("total").toString());
            bar.setProgress(total / user.getCuotaForThisMonth());
            ventaTotal.setText(Focus.moneda.format(total) + " de " + Focus.moneda.format(user.getCuotaForThisMonth()));
        } catch (NullPointerException ex) {
            System.err.println("HASHMAP WAS NULL");
            bar.setProgress(0.0);
            ventaTotal.setText(Focus.moneda.format(0)+ " de " + Focus.moneda.format(user.getCuotaForThisMonth()));
        } catch (ClassCastException ex) {
            // the year's sales may arrive as a list indexed by month instead of a map
            ArrayList wrongList = (ArrayList) user.getSales().get(Dates.getToday().getYear() + "");
            // List indexes become string keys and null slots are skipped. For example, a list
            // whose only non-null entry is at index 3 becomes a map with key "3", which is found
            // by the same month string as in the map layout.
            Map<String, Object> mapa = new HashMap<>();
            for (int i = 0; i < wrongList.size(); i++) {
                if (wrongList.get(i) != null) mapa.put(i+"", wrongList.get(i));
            }
            double total = 0.0;
            Map<String, Object> monthMap = (Map<String, Object>) mapa.get(Dates.getToday().getMonth() + "");
            // A month with no entry leaves the total at 0 instead of throwing.
            if (monthMap != null) total = Double.parseDouble(monthMap.get("total").toString());
            bar.setProgress(total / user.getCuotaForThisMonth());
            ventaTotal.setText(Focus.moneda.format(total) + " de " + Focus.moneda.format(user.getCuotaForThisMonth()));
        }
        cardBox.getChildren().addAll(bar, ventaTotal);
        // A zero quota hides both the bar and the text; setManaged(false) also drops them from
        // layout, so the card does not reserve space for them.
        if (user.getCuotaForThisMonth() == 0.0) {
            bar.setManaged(false);
            ventaTotal.setManaged(false);
            bar.setVisible(false);
            ventaTotal.setVisible(false);
        } else {
            bar.setManaged(true);
            ventaTotal.setManaged(true);
            bar.setVisible(true);
            ventaTotal.setVisible(true);
        }

        // Recomputes the same figures whenever the sales change, reading the year through
        // GlobalData.yearMap. Only NullPointerException is handled here, with zero as the
        // fallback.
        user.salesProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                try {
                    double total = 0.0;
                    Map<String, Object> yearMap = GlobalData.yearMap(user.getSales(), Dates.getToday().getYear());
                    Map<String, Object> monthMap = (Map<String, Object>) yearMap.get(Dates.getToday().getMonth() + "");
                    total = Double.parseDouble(monthMap.get("total").toString());
                    bar.setProgress(total / user.getCuotaForThisMonth());
                    ventaTotal.setText(Focus.moneda.format(total) + " de " + Focus.moneda.format(user.getCuotaForThisMonth()));
                } catch (NullPointerException ex) {
                    System.err.println("HASHMAP WAS NULL");
                    bar.setProgress(0.0);
                    ventaTotal.setText(Focus.moneda.format(0)+ " de " + Focus.moneda.format(user.getCuotaForThisMonth()));
                }
                if (user.getCuotaForThisMonth() == 0.0) {
                    bar.setManaged(false);
                    ventaTotal.setManaged(false);
                    bar.setVisible(false);
                    ventaTotal.setVisible(false);
                } else {
                    bar.setManaged(true);
                    ventaTotal.setManaged(true);
                    bar.setVisible(true);
                    ventaTotal.setVisible(true);
                }
            }
        });
        // Does the same when the quotas change, so quota edits that reach cuotasProperty update
        // the bar and its visibility.
        user.cuotasProperty().addListener(new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                try {
                    double total = 0.0;
                    Map<String, Object> yearMap = GlobalData.yearMap(user.getSales(), Dates.getToday().getYear());
                    Map<String, Object> monthMap = (Map<String, Object>) yearMap.get(Dates.getToday().getMonth() + "");
                    total = Double.parseDouble(monthMap.get("total").toString());
                    bar.setProgress(total / user.getCuotaForThisMonth());
                    ventaTotal.setText(Focus.moneda.format(total) + " de " + Focus.moneda.format(user.getCuotaForThisMonth()));
                } catch (NullPointerException ex) {
                    System.err.println("HASHMAP WAS NULL");
                    bar.setProgress(0.0);
                    ventaTotal.setText(Focus.moneda.format(0)+ " de " + Focus.moneda.format(user.getCuotaForThisMonth()));
                }
                if (user.getCuotaForThisMonth() == 0.0) {
                    bar.setManaged(false);
                    ventaTotal.setManaged(false);
                    bar.setVisible(false);
                    ventaTotal.setVisible(false);
                } else {
                    bar.setManaged(true);
                    ventaTotal.setManaged(true);
                    bar.setVisible(true);
                    ventaTotal.setVisible(true);
                }
            }
        });
        // A user without a profile raises NullPointerException here; the strip then keeps its
        // default color and the tooltip stays empty.
        try {
            colorBox.setColor(user.getAccessProfile().getColorCode());
            colorTooltip.setText(user.getAccessProfileName());
        } catch (NullPointerException e) {}
        // Updates the strip and tooltip only when the new name is not null. A user losing a
        // profile keeps the last color shown on this card.
        user.accessProfileNameProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                if (user.getAccessProfileName() != null) {
                    colorBox.setColor(user.getAccessProfile().getColorCode());
                    colorTooltip.setText(user.getAccessProfileName());
                }
            }
        });
        // Binds to the profile object current when the card is built. Renaming that profile
        // rewrites this user's accessProfileName in Firebase while the user still belongs to it.
        // Each card built for the user adds its own listener.
        try {
            user.getAccessProfile().nameProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // Follows a rename only while the user still holds the old name. If profile
                    // "Ventas" becomes "Comercial", a user named under "Ventas" is rewritten to
                    // "Comercial", but a user who has since moved to "Admin" is left alone.
                    if (oldValue == null || !oldValue.equals(user.getAccessProfileName())) return;
                    colorTooltip.setText(newValue);
                    user.setAccessProfileName(newValue);
                    user.updateToFirebase(user.accessProfileNameProperty());
                }
            });
            user.getAccessProfile().colorCodeProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // Ignores color changes from this profile once the user's current profile is a
                    // different object or none.
                    if (user.getAccessProfile() == null || user.getAccessProfile().colorCodeProperty() != observable) return;
                    colorBox.setColor(newValue);
                }
            });
        } catch (NullPointerException e) {}
        colorBox.setPrefWidth(30);
        superBox.getChildren().add(colorBox);
        superBox.getChildren().add(cardBox);
        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);
        superBox.getChildren().add(spanBox);
        MaterialIconButton editButton = new MaterialIconButton("ic_more_vert");
        editButton.setColorCode(MaterialColor.material.BLACK_54);
        editButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The menu and its items are rebuilt on every click, so the quota entry reflects
                // the profile held at that moment.
                MaterialDropdownMenu menu = new MaterialDropdownMenu(editButton);
                // accessFunction and deleteFunction are tied to their menu items through setNode,
                // under the paths "user/access" and "user/delete".
                AppFunction accessFunction = new AppFunction("user/access") {
                    @Override
                    public void function() {
                        new UserAccessDialog(user, !allowNull).unhide();
                    }
                };
                MaterialDropdownMenuItem permisosItem = new MaterialDropdownMenuItem("Editar permisos", "ic_edit", true) {
                    @Override
                    public void onItemClick() {
                        new UserAccessDialog(user, !allowNull).unhide();
                    }
                };
                MaterialDropdownMenuItem nombreItem = new MaterialDropdownMenuItem("Cambiar nombre", "ic_edit", true) {
                    @Override
                    public void onItemClick() {
                        showCambiarNombreDialog(user);
                    }
                };
                // The profile is checked for null before hasPath. The quota entry appears only for
                // profiles with the "android/vendedor" path, above the rename entry.
                if (user.getAccessProfile() != null) {
                    if (user.getAccessProfile().hasPath("android/vendedor")) {
                        MaterialDropdownMenuItem cuotaItem = new MaterialDropdownMenuItem("Definir cuota", "ic_edit", true) {
                            @Override
                            public void onItemClick() {
                                showCambiarCuotaDialog(user);
                            }
                        };
                        menu.addItem(cuotaItem);
                    }
                }
                // Items appear in this order: quota (when present), rename, permissions, delete.
                menu.addItem(nombreItem);
                accessFunction.setNode(permisosItem);
                menu.addItem(permisosItem);
                AppFunction deleteFunction = new AppFunction("user/delete") {
                    @Override
                    public void function() {

                    }
                };
                MaterialDropdownMenuItem deleteItem = new MaterialDropdownMenuItem("Eliminar", "ic_delete", true) {
                    @Override
                    public void onItemClick() {
                        MaterialConfirmDialog confirmDelete = new MaterialConfirmDialog("Eliminar usuario", "¿Está seguro de eliminar al usuario " + user.getName() + "?", "Eliminar", "Cancelar") {
                            // Set only by the positive button, so the success toast appears only
                            // after a confirmed delete and not whenever the dialog is hidden.
                            private boolean deleted = false;
                            @Override
                            public void onPositiveButton() {
                                deleted = true;
                                // The card is not removed here; users leave the list through the
                                // query's onItemsRemoved callback.
                                user.deleteInFirebase();
                                dismiss();
                            }

                            @Override
                            public void onDialogShown() {

                            }

                            @Override
                            public void onDialogHidden() {
                                if (deleted) new MaterialToast("Usuario eliminado con éxito.").unhide();
                            }

                            @Override
                            public void onDialogKeyReleased(KeyEvent event) {

                            }

                            @Override
                            public void onDialogKeyPressed(KeyEvent event) {

                            }
                        };
                        confirmDelete.unhide();
                    }
                };
                deleteFunction.setNode(deleteItem);
                menu.addItem(deleteItem);
                menu.unhide();
            }
        });
        superBox.setAlignment(Pos.CENTER);
        superBox.setPadding(new Insets(0, 16, 0, 0));
        superBox.getChildren().add(editButton);
        card.addComponent(superBox);
        card.setCardWidth(400);
    }

    @Override
    public void onCardAttached(MaterialStandardListItem<User> itemContainer) {
        itemContainer.removeRipple();
    }

    @Override
    public boolean asCard() {
        return true;
    }



    private void showCambiarNombreDialog(User usuario) {
        MaterialTextField nombreField = new MaterialTextField("Nombre de usuario") {
            @Override
            public boolean hasError() {
                // A name that is empty after trimming counts as an error, so the field cannot be
                // cleared.
                if (getTrimmedText().equals("")) return true;
                return false;
            }
        };
        nombreField.setErrorText("Escribe un nombre");
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar nombre", "Escribe un nombre nuevo para el usuario", "Cambiar", "Cancelar") {
            @Override
            public void onDialogShown() {

            }

            @Override
            public void onPositiveButton() {
                if (!nombreField.hasError()) {
                    // The user's key is used as the Auth uid. The database write and dismiss below
                    // run right away without waiting for this update, and an Auth failure is only
                    // printed.
                    UserRecord.UpdateRequest request = new UserRecord.UpdateRequest(usuario.getKey())
                            .setDisplayName(nombreField.getTrimmedText());
                    FirebaseAuth.getInstance().updateUser(request)
                            .addOnSuccessListener(userRecord -> {
                                System.out.println("Successfully updated user: " + userRecord.getUid());
                            })
                            .addOnFailureListener(e -> {
                                System.err.println("Error updating user: " + e.getMessage());
                            });
                    usuario.setName(nombreField.getTrimmedText());
                    usuario.updateToFirebase(usuario.nameProperty());
                    dismiss();
                } else {
                    nombreField.requestFocus();
                    nombreField.showError();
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
        };
        nombreField.allowDot();
        nombreField.allowSpace();
        nombreField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Pressing Enter in the field runs the same check and save as the Cambiar button.
                dialog.onPositiveButton();
            }
        });
        dialog.setCustomContent(nombreField);
        dialog.unhide();
    }
    private void showCambiarCuotaDialog(User usuario) {
        // Despite its name, this field holds the quota amount. It starts at getCuota() and is
        // refilled whenever the month selection changes.
        MoneyTextField nombreField = new MoneyTextField("Cuota");
        nombreField.setFocusFormat(Focus.moneda);
        nombreField.setText(Focus.moneda.format(usuario.getCuota()));
        MaterialLabel label = new MaterialLabel("Mes");
        MaterialSelector<Fecha> dateSelector = new MaterialSelector<Fecha>(label) {
            @Override
            public String getDataString(Fecha valor) {
                return valor.getMonthSpanishName() + " " + valor.getYear();
            }

            @Override
            public void onSelectionChange(Fecha valor) {
                // Choosing a month shows that month's stored quota, so the field always reflects
                // the month that will be written.
                nombreField.setText(Focus.moneda.format(usuario.getCuotaForMonth(valor.getMonth(), valor.getYear())));
            }
        };
        // Offers the current month plus the next twelve, 13 entries in all; the selection starts
        // at the current month.
        Fecha date = Dates.getToday();
        dateSelector.addItem(date);
        for (int i = 0; i < 12; i++) {
            date = date.getNextMonth();
            dateSelector.addItem(date);
        }
        dateSelector.getSelectionModel().select(0);
        dateSelector.setPrefWidth(500);
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar cuota", "Escribe una nueva cuota para el vendedor:", "Cambiar", "Cancelar") {
            @Override
            public void onDialogShown() {

            }

            @Override
            public void onPositiveButton() {
                // Writes the field's value as the quota for the selected month and year; the field
                // is not validated before saving.
                Fecha mes = dateSelector.getSelectionModel().getSelectedItem();
                usuario.setCuotaForMonth(mes.getMonth(), mes.getYear(), nombreField.getValue());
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
        // Allows a decimal point so quotas can include cents.
        nombreField.allowDot();
        nombreField.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dialog.onPositiveButton();
            }
        });
        dialog.setCustomContent(new VBox(label, dateSelector, nombreField));
        dialog.unhide();
    }
}

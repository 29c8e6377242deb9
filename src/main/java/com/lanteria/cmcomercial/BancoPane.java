/*
 * Screen for capital accounts: a card table lists the unlocked accounts from FirebaseGlobal, and
 * clicking one puts it into the banco property. That property drives a side drawer showing the
 * account's name, an editable capital and the movements within a date range. A selection change
 * rebuilds the movements query filtered by the account key, moves the shared capital listener to
 * the new account and rebinds the name label. Buttons open dialogs to add accounts, withdraw,
 * deposit and transfer, and an export button sends the current query list with the chosen dates.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCardTable;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.layouts.FirebaseMaterial;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;
import com.lanteria.material.utils.ItemComparator;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

public class BancoPane extends FirebaseMaterial {
    private MaterialFloatingButton fab;

    public MaterialFloatingButton getFAB(){
        return this.fab;
    }

    private FirebaseQuery<Movimiento> query;
    private MaterialDateSelector stDate;
    private MaterialDateSelector enDate;

    /**
     * Replaces the movements query. The previous query is killed and the table cleared, so rows
     * from another account or date range do not linger. The new query reads movimientos whose
     * banco/id equals the selected account key, and it starts only when an account is selected.
     * The call made while the drawer is built, before stDate and enDate exist, therefore never
     * delivers items.
     */
    private FirebaseQuery initQuery() {
        if (query != null) {
            query.kill();
        }
        movimientosTable.getItemList().clear();
        query = new FirebaseQuery<Movimiento>(Movimiento.class) {
            @Override
            public DatabaseReference getFirebaseReference() {
                return Firebase.getReference("movimientos");
            }

            @Override
            public void onItemsInserted(ArrayList<Movimiento> list) {
                Fecha st=stDate.getActual();
                Fecha en=enDate.getActual();
                for (Movimiento mo : list) {

                    // The equals checks make both ends of the range count, whatever isAfter and
                    // isBefore return on equal dates. Example: with the start on the 1st of the
                    // month and the end today, movements dated on either of those days are
                    // included.
                    if ((mo.getDate().isAfter(st) && mo.getDate().isBefore(en)) || mo.getDate().equals(st) || mo.getDate().equals(en)) {
                        movimientosTable.addItem(mo);
                    }

                }
            }

            @Override
            public void onItemsRemoved(ArrayList<Movimiento> list) {
                for (Movimiento mov : list) {
                    // Removal matches rows by Firebase key rather than by object identity, and
                    // stops at the first match for each removed item.
                    for (Movimiento m : movimientosTable.getAllItems()) {
                        if (mov.getKey().equals(m.getKey())) {
                            movimientosTable.removeItem(m);
                            break;
                        }
                    }
                }
            }

            @Override
            public Query getQueryFilters() {
                // With no account selected the filter is null, and initQuery also skips query() in
                // that case.
                if (getBanco() != null) {
                    return Firebase.getReference("movimientos").orderByChild("banco/id").equalTo(getBanco().getKey());
                }
                return null;
            }
        };
        if (getBanco() != null) {
            query.query();
        }
        return query;
    }

   /**
    * Orders movements by their keys parsed as ints, largest first, so keys 15 and 12 sort as 15,
    * 12. Any key that is not an integer string makes Integer.parseInt throw.
    */
   Comparator<Movimiento> movComparator = new Comparator<Movimiento>() {
            @Override
            public int compare(Movimiento o1, Movimiento o2) {
                return Integer.parseInt(o2.getKey()) - Integer.parseInt(o1.getKey());
            }
   };

    private MovimientosTable movimientosTable;
    private MaterialEditableText capitalText;
    private MaterialDisplayText bancoText;
    private ObjectProperty<Banco> banco;
    private MaterialCardTable<Banco> bodegaTable;

    /**
     * Builds the drawer content. It runs from the constructor before any account is selected, so
     * the getBanco null checks leave the labels empty. movimientosTable must be created before
     * initQuery, which clears it.
     */
    private VBox getEstadoLayout() {
        VBox box = new VBox();
        box.setPadding(new Insets(16));
        bancoText = new MaterialDisplayText("");
        if (getBanco() != null) {
            bancoText.setText(getBanco().getNombre());
        }
        box.getChildren().add(bancoText);
        bancoText.setFontSize(20);
        bancoText.setFontWeight(FontWeight.MEDIUM);
        bancoText.setColorCode(MaterialColor.material.INDIGO);

        capitalText = new MaterialEditableText("Capital") {
            @Override
            public void onSave(String newValue) {
                // Saves only when the parsed amount differs from the current capital; an equal
                // value only shows a toast.
                if (MoneyTextField.currencyToDouble(newValue) != getBanco().getCapital()) {
                    Movimiento mov = new Movimiento();
                    mov.setBalanceAnterior(getBanco().getCapital());
                    mov.setBalanceNuevo(MoneyTextField.currencyToDouble(newValue));
                    mov.setBanco(getBanco());
                    // The movement type follows the direction of the edit: changing 500 to 450
                    // records a SALIDA with anterior 500 and nuevo 450, and any increase records
                    // an ENTRADA.
                    if (mov.getBalanceNuevo() > mov.getBalanceAnterior()) {
                        mov.setTipo(Movimiento.ENTRADA);
                    } else {
                        mov.setTipo(Movimiento.SALIDA);
                    }
                    mov.setTipoOrigen(Movimiento.AJUSTE_MANUAL);
                    // The origin id is the first space-separated word of the current user's name,
                    // so a two-word name keeps only the first word.
                    mov.setIdOrigen(FirebaseGlobal.getCurrentUser().getName().split(" ")[0]);
                    mov.insertToFirebase();
                    // The movement is inserted before the new capital is written, and the write is
                    // given capitalProperty alone.
                    getBanco().setCapital(MoneyTextField.currencyToDouble(newValue));
                    getBanco().updateToFirebase(getBanco().capitalProperty());
                } else {
                    new MaterialToast("No cambiaste la cantidad").unhide();
                }
            }
        };
        // The capital edit button is handed to an AppFunction keyed "bancos/edit"; the add and
        // transfer controls below are handled the same way with their own keys.
        AppFunction edit=new AppFunction("bancos/edit");
        edit.setNode(capitalText.getActionButton());
        capitalText.onlyDecimals();
        capitalText.setTextFormat(Focus.moneda);
        if (getBanco() != null) {
            capitalText.setText(getBanco().getCapital() + "");
        }

        movimientosTable = new MovimientosTable();
        movimientosTable.getTable().setPrefHeight(1080);
        movimientosTable.getTable().setPadding(new Insets(12));

        query= initQuery();
        box.getChildren().add(capitalText);
        box.getChildren().add(movimientosTable);
        RaisedButton button=new RaisedButton("Exportar a excel");
        // The start date defaults to the first day of the current month. Changing either date
        // calls initQuery, which clears the table and reloads movements for the new range.
        stDate=new MaterialDateSelector(new Fecha(1, Dates.getToday().getMonth(), Dates.getToday().getYear())){
            @Override
            public void onDateChanged(Fecha fecha) {
                initQuery();
            }
        };
        enDate=new MaterialDateSelector(){
            @Override
            public void onDateChanged(Fecha fecha) {
                initQuery();
            }
        };
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Export needs a selected account, and it passes the current query's list, both
                // selected dates and the account.
                if(getBanco()!=null) {
                    R.reports.saveMovimientos(query.getQueryList(), stDate.getActual(), enDate.getActual(), getBanco());
                }else{
                    new MaterialToast("Selecciona un banco primero").unhide();
                }
            }
        });
        box.getChildren().add(new HBox(new VBox(stDate, enDate), button));
        return box;
    }

    public ObjectProperty<Banco> bancoProperty() {
        if (banco == null) {
            banco = new SimpleObjectProperty(this, "banco");
        }

        return banco;
    }

    public void setBanco(Banco banco) {
        bancoProperty().set(banco);
    }

    public Banco getBanco() {
        return bancoProperty().get();
    }

    /**
     * A single listener instance is shared across accounts so that the selection listener can
     * detach it from the old account with removeListener. It follows capital changes, such as
     * those applied by updateFromFirebase, and posts the text update to the JavaFX thread with
     * Platform.runLater.
     */
    private ChangeListener<Number> capitalListener = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, final Number newValue) {
            if(capitalText!=null) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        capitalText.setText(newValue + "");
                    }
                });
            }
        }
    };
    public BancoPane(){
        MaterialStandardDrawer drawer=new MaterialStandardDrawer();
        drawer.setDrawerWidth(860);
        BorderPane drawerPane=new BorderPane();
        drawer.getChildren().add(drawerPane);
        // getEstadoLayout must run before the selection listener below is added, because that
        // listener uses bancoText, capitalText and movimientosTable.
        drawerPane.setCenter(getEstadoLayout());

        bancoProperty().addListener(new ChangeListener<Banco>() {
            @Override
            public void changed(ObservableValue<? extends Banco> observable, Banco oldValue, Banco newValue) {
                // Detaching from the previous account stops its later capital and name changes
                // from overwriting the fields of the new selection.
                if(oldValue!=null){
                    bancoText.textProperty().unbind();
                    movimientosTable.getItemList().clear();
                    oldValue.capitalProperty().removeListener(capitalListener);
                }
                if(newValue!=null){
                    // The query is rebuilt so the table refills with the new account's movements.
                    // The capital text is set once here and then kept in step by capitalListener.
                    initQuery();
                    bancoText.textProperty().bind(newValue.nombreProperty());
                    System.out.println("Milo changed the bank! New bank is "+newValue.getNombre());
                    capitalText.setText(""+newValue.getCapital());
                    newValue.capitalProperty().addListener(capitalListener);
                }else{
                    // Clearing the selection blanks the capital field; the table was already
                    // cleared in the old-account branch.
                    capitalText.setText("");
                }
            }
        });
        fab= new MaterialFloatingButton("");
        fab.setMaterialIcon("ic_plus");
        // The floating button opens BancoDialog. It is also registered under "bancos/add" and
        // placed on the content card, so BancoTabPane can show it with the tab.
        fab.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                new BancoDialog().unhide();
            }
        });
        new AppFunction("bancos/add").setNode(fab);
        this.getContentCard().setFloatingButton(fab);


        bodegaTable = new MaterialCardTable<Banco>() {

            // Each row reports its account's lockedProperty as the observed property.
            @Override
            public Property[] getObservedProperties(Banco t) {
                return new Property[]{t.lockedProperty()};
            }

            @Override
            public Node getLayout() {

                MaterialDisplayText nombreText = new MaterialDisplayText("");
                nombreText.setId("nombre_text");
                nombreText.setColorCode(MaterialColor.material.BLACK_87);
                nombreText.setFontSize(21);
                MaterialDisplayText addressText = new MaterialDisplayText("");
                addressText.setId("address_text");
                addressText.setFontSize(18);
                addressText.setColorCode(MaterialColor.material.GREEN);
                addressText.setPadding(new Insets(4,0,0,0));

                MaterialDisplayText lockedText = new MaterialDisplayText("");
                lockedText.setId("locked_text");
                lockedText.setFontSize(14);
                lockedText.setColorCode(MaterialColor.material.RED);
                HBox ssBox = new HBox();
                HBox.setHgrow(ssBox, Priority.ALWAYS);

                RaisedButton retiroButton = new RaisedButton("Retirar");
                retiroButton.setId("retiro_button");
                retiroButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // The account comes from the button's userData, which fillGraphic sets for
                        // each row; without it only a toast is shown.
                        if(retiroButton.getUserData()!=null) {
                            new RetirementDialog((Banco) retiroButton.getUserData()).unhide();
                        }else{
                            new MaterialToast("Hubo un error, reinténtalo").unhide();
                        }
                    }
                });

                RaisedButton depositarButton = new RaisedButton("Depositar");
                depositarButton.setId("deposito_button");
                depositarButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        if(depositarButton.getUserData()!=null) {
                            new DepositDialog((Banco) depositarButton.getUserData()).unhide();
                        }else{
                            new MaterialToast("Hubo un error, reinténtalo").unhide();
                        }
                    }
                });
                return new HBox(new VBox(nombreText, addressText),
                        ssBox,
                        lockedText,
                        new VBox(retiroButton, depositarButton));

            }

            // Fills a row template for one account: both buttons receive the account as userData,
            // and the name falls back to the Firebase key when it is null.
            @Override
            public void fillGraphic(Node graphic, Banco value) {
                ((RaisedButton) graphic.lookup("#retiro_button")).setUserData(value);
                ((RaisedButton) graphic.lookup("#deposito_button")).setUserData(value);
                if (value.getNombre() != null) {
                    ((MaterialDisplayText) graphic.lookup("#nombre_text")).setText(value.getNombre());
                } else {
                    ((MaterialDisplayText) graphic.lookup("#nombre_text")).setText(value.getKey());
                }
                // The payment form is shown with its first letter upper-cased and the rest
                // lower-cased, so "transferencias" becomes "Transferencias". An account without a
                // payment form is labelled as a seller account.
                if (value.getTipoPagos() != null) {
                    ((MaterialDisplayText) graphic.lookup("#address_text")).setText(value.getTipoPagos().substring(0, 1).toUpperCase() + value.getTipoPagos().substring(1).toLowerCase());
                }  else {
                    ((MaterialDisplayText) graphic.lookup("#address_text")).setText("Cuenta de vendedor");
                }
            }

            @Override
            public void onItemClicked(Banco e, MouseEvent event) {
                // Selecting a row sets the banco property, which triggers the selection listener
                // registered in the constructor.
                setBanco(e);
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }
        };
        bodegaTable.getTable().setPrefHeight(1080);

        // The table list is bound to the global account query and includes only accounts whose
        // locked flag is false.
        FirebaseGlobal.getBancoQuery().bindConditionalObservableList(bodegaTable.getItemList(), new ItemComparator<Banco>() {
            @Override
            public boolean includeItem(Banco item) {
                return !item.getLocked();
            }
        });

        BorderPane bPane = new BorderPane();
        bodegaTable.setTitle("Cuentas de capital");

        RaisedButton transferButton = new RaisedButton("Transferir");
        transferButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                new TransferDialog().unhide();
            }
        });
        AppFunction transferFunction=new AppFunction("bancos/transfer");
        transferFunction.setNode(transferButton);
        HBox optionsPane = new HBox(transferButton);
        bPane.setTop(optionsPane);
        bPane.setCenter(bodegaTable);
        bPane.setPadding(new Insets(16));
        // The detail drawer sits to the right of the account list.
        bPane.setRight(drawer);
        this.setRootComponent(bPane);

    }


    @Override
    public void onShown() {

    }

    @Override
    public void onKeyPressed(KeyEvent event) {

    }
}

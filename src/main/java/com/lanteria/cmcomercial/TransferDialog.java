/*
 * Lets the user move money between two bank accounts loaded from the Firebase "bancos" node, and
 * records the transfer. The constructor builds the form and wires listeners so that any change to
 * the amount, the commission or the commission type reruns updateMontos. It also starts a
 * FirebaseQuery that fills both account selectors with the same list. updateMontos and
 * calcComision derive the outgoing and incoming amounts from the shared properties restar and
 * tipoComision. On confirmation, onPositiveButton validates the choice, updates both capitals,
 * saves an incoming and then an outgoing Movimiento, and adds a Comision record when a commission
 * was entered.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextArea;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseAutoincrementCallback;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.velvezo.Focus;
import org.velvezo.MathUtils;

public class TransferDialog extends MaterialConfirmDialog {

    /**
     * Kept as a field so onDialogHidden can stop the listener it starts in the constructor.
     */
    private FirebaseQuery<Banco> query;
    /**
     * Origin account selector; each Banco is shown by its nombre.
     */
    private MaterialSelector<Banco> bancoSelector1 = new MaterialSelector<Banco>() {
        @Override
        public String getDataString(Banco valor) {
            return valor.getNombre();
        }
    };

    /**
     * Destination account selector; it is filled with the same list as the origin selector.
     */
    private MaterialSelector<Banco> bancoSelector2 = new MaterialSelector<Banco>() {
        @Override
        public String getDataString(Banco valor) {
            return valor.getNombre();
        }
    };

    private MoneyTextField cantidad;
    private MoneyTextField comision;
    private MaterialEditableText cantidadReal;
    private MaterialEditableText cantidadSaliente;
    private MaterialCheckBox minusCheckBox;
    private MaterialCheckBox pagarCheckBox;
    private MaterialTextArea textArea;

    /**
     * When true, updateMontos subtracts the commission from the incoming amount. It is created
     * lazily with a default of true, and the constructor also sets it to true.
     */
    private BooleanProperty restar;

    public BooleanProperty restarProperty() {
        if(restar == null) {
            restar = new SimpleBooleanProperty(this, "restar");
            restar.set(true);
        }
        return restar;
    }

    public void setRestar(boolean val) {restarProperty().set(val);}

    public boolean getRestar() {return restarProperty().get();}

    /**
     * Net amount credited to the destination account. Only updateMontos writes it, and
     * onPositiveButton reads it for the incoming balance. It stays 0 until the first
     * recalculation.
     */
    private DoubleProperty cantidadEntrante;

    public DoubleProperty cantidadEntranteProperty() {
        if(cantidadEntrante == null) {
            cantidadEntrante = new SimpleDoubleProperty(this, "cantidadEntrante");
        }
        return cantidadEntrante;
    }

    public void setCantidadEntrante(double val) {cantidadEntranteProperty().set(val);}

    public double getCantidadEntrante() {return cantidadEntranteProperty().get();}

    /**
     * Recomputes both read-only displays. Outgoing is always the gross amount; incoming is the
     * gross amount minus the commission when restar is set.
     */
    private void updateMontos() {
        double cantidadDouble = cantidad.getValue();
        // Starts equal to the gross amount; the commission, if any, is subtracted below.
        double cantidadEntranteDouble = cantidad.getValue();
        // the incoming amount is reduced by the commission when restar is set
        if(getRestar()) {
            // A percentage commission is rounded to two decimals before it is subtracted, and a
            // fixed commission is used as entered. For example, 1000 at 2.5 gives 25.0 and an
            // incoming amount of 975.0; a fixed 30 gives 970.0.
            if(getTipoComision().equals(PORCENTAJE)) {
                cantidadEntranteDouble -= (MathUtils.round(calcComision(), 2));
            } else {
                cantidadEntranteDouble -= comision.getValue();
            }
        }

        cantidadSaliente.setText(cantidadDouble + "");
        setCantidadEntrante(cantidadEntranteDouble);
        // The display is read back from the property, so it matches exactly what onPositiveButton
        // later credits.
        cantidadReal.setText(getCantidadEntrante() + "");
    }

    /**
     * When true, the commission is recorded as already paid from the origin account. This dialog
     * only ever sets it to true, and its checkbox is disabled.
     */
    private BooleanProperty pagar;

    public BooleanProperty pagarProperty() {
        if(pagar == null) {
            pagar = new SimpleBooleanProperty(this, "pagar");
            pagar.set(true);
        }
        return pagar;
    }

    public void setPagar(boolean val) {pagarProperty().set(val);}

    public boolean getPagar() {return pagarProperty().get();}

    /**
     * Builds the form and registers the listeners, then starts loading accounts from Firebase.
     */
    public TransferDialog() {
        super("Transferencia entre cuentas", "Llena los campos indicados para realizar una transferencia entre cuentas:", "Transferir", "Cancelar");

        MaterialLabel label1 = new MaterialLabel("Cuenta de origen");
        MaterialLabel label2 = new MaterialLabel("Cuenta de destino");

        cantidad = new MoneyTextField("Cantidad a transferir");
        comision = new MoneyTextField("Comisi\u00f3n por movimiento");
        // Set before the tipoComision listener is attached further down, so no recalculation runs
        // yet. A recalculation here would reach cantidadSaliente and cantidadReal before they are
        // created.
        setTipoComision(PORCENTAJE);
        minusCheckBox = new MaterialCheckBox("Restar comisi\u00f3n del monto");
        pagarCheckBox = new MaterialCheckBox("Registrar pago de comisi\u00f3n en autom\u00e1tico");
        pagarCheckBox.setDisable(true);
        setPagar(true);
        setRestar(true);
        cantidadSaliente = new MaterialEditableText("Monto saliente");
        // Read-only outputs that only updateMontos fills after this initial placeholder text.
        cantidadSaliente.setEditable(false);
        cantidadSaliente.setTextFormat(Focus.moneda);
        cantidadSaliente.setText("$ 0.00");
        cantidadSaliente.setPadding(new Insets(12));
        cantidadReal = new MaterialEditableText("Monto entrante");
        cantidadReal.setEditable(false);
        cantidadReal.setTextFormat(Focus.moneda);
        cantidadReal.setText("$ 0.00");
        cantidadReal.setPadding(new Insets(12));
        VBox box1 = new VBox(label1, bancoSelector1);
        VBox box2 = new VBox(label2, bancoSelector2);
        bancoSelector1.setPrefWidth(500);
        bancoSelector2.setPrefWidth(500);
        bancoSelector1.setLabel(label1);
        bancoSelector2.setLabel(label2);
        setDialogWidth(600);
        box1.setPadding(new Insets(4));
        box2.setPadding(new Insets(4));
        HBox principal = new HBox(box1, box2);
        cantidad.setFocusFormat(Focus.moneda);
        cantidad.setPadding(new Insets(12));
        comision.setFocusFormat(Focus.porcentaje);
        comision.setPadding(new Insets(12));
        ToggleButton toggleMonto = new ToggleButton("Monto");
        ToggleButton togglePorcentaje = new ToggleButton("Porcentaje");
        togglePorcentaje.setUserData("porcentaje");
        toggleMonto.setUserData("monto");

        ToggleGroup group = new ToggleGroup();
        toggleMonto.setToggleGroup(group);
        togglePorcentaje.setToggleGroup(group);
        togglePorcentaje.setSelected(true);
        // Switches the commission field between percent and money formatting according to the
        // toggle's user data. The new toggle is null when the group ends with nothing selected.
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov,
                                Toggle toggle, Toggle new_toggle) {
                if (new_toggle == null){
                    System.out.println("null toggle");
                } else if(new_toggle.getUserData().toString().equals("porcentaje")) {
                    comision.setFocusFormat(Focus.porcentaje);

                } else{
                    comision.setFocusFormat(Focus.moneda);
                }
            }
        });

        cantidad.setPrefWidth(300);
        comision.setPrefWidth(250);

        MaterialTabs toggleTabs = new MaterialTabs(true);
        MaterialTab tabMonto = new MaterialTab("Monto", true) {
            @Override
            public MaterialColor getToolbarColor() {
                return MaterialColor.material.GREY;
            }

            @Override
            public Color getToolbarRippleColor() {
                return Color.web(MaterialColor.material.CYAN.getStandardWebCode() + "40");
            }

            @Override
            public MaterialColor getToolbarSelectedColor() {
                return MaterialColor.material.CYAN;
            }
        };

        MaterialTab tabPorcentaje = new MaterialTab("Porcentaje", true) {
            @Override
            public MaterialColor getToolbarColor() {
                return MaterialColor.material.GREY;
            }

            @Override
            public Color getToolbarRippleColor() {
                return Color.web(MaterialColor.material.CYAN.getStandardWebCode() + "40");
            }

            @Override
            public MaterialColor getToolbarSelectedColor() {
                return MaterialColor.material.CYAN;
            }
        };
        toggleTabs.addTab(tabPorcentaje);
        toggleTabs.addTab(tabMonto);

        // The tab handlers change only the input format, not tipoComision, so they do not trigger
        // updateMontos.
        tabMonto.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                comision.setFocusFormat(Focus.moneda);
            }
        });

        tabPorcentaje.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                comision.setFocusFormat(Focus.porcentaje);
            }
        });
        // Preselects the percentage tab to match the PORCENTAJE type set earlier.
        tabPorcentaje.select();


        MaterialIconButton editButton = new MaterialIconButton("ic_edit");
        new MaterialTooltip("Cambiar tipo de comisi\u00f3n", editButton);

        editButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A fresh menu, anchored to the edit button, is built on every click.
                MaterialDropdownMenu menu = new MaterialDropdownMenu(editButton);
                menu.addItem(new MaterialDropdownMenuItem("Porcentaje") {
                    @Override
                    public void onItemClick() {
                        // Changing the type here goes through the tipoComision listener, which
                        // reformats the field and recomputes the amounts.
                        setTipoComision(PORCENTAJE);
                    }
                });

                menu.addItem(new MaterialDropdownMenuItem("Monto") {
                    @Override
                    public void onItemClick() {
                        setTipoComision(MONTO);
                    }
                });

                menu.unhide();
            }
        });
        editButton.setColorCode(MaterialColor.material.CYAN);

        tipoComisionProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String val) {
                // Only "porcentaje" and "monto" are ever set in this class. Choosing the type
                // already in effect fires no change, so nothing is recomputed.
                switch(val) {
                    case "porcentaje":
                        comision.setFocusFormat(Focus.porcentaje);
                        break;
                    case "monto":
                        comision.setFocusFormat(Focus.moneda);
                        break;
                }

                updateMontos();
            }
        });

        // Any edit to the amount or the commission value immediately refreshes the outgoing and
        // incoming displays.
        cantidad.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateMontos();
            }
        });

        comision.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateMontos();
            }
        });

        HBox bBox = new HBox(cantidad, comision, editButton);
        bBox.setAlignment(Pos.CENTER);

        HBox ccBox = new HBox(cantidadSaliente, cantidadReal);
        ccBox.setAlignment(Pos.CENTER);

        VBox np = new VBox(principal, bBox, ccBox);

        np.setAlignment(Pos.CENTER);
        cantidad.setAlignment(Pos.CENTER_LEFT);
        comision.setAlignment(Pos.CENTER_LEFT);

        textArea = new MaterialTextArea("Observaciones");
        textArea.allowComma();
        textArea.allowDiagonal();
        textArea.allowDot();
        textArea.allowMiddleLine();
        textArea.allowMoney();
        textArea.allowPercentage();
        textArea.allowSpace();
        textArea.setPrefWidth(500);
        textArea.setLimite(100);
        MaterialCheckBox observaciones = new MaterialCheckBox("Agregar observaciones");
        np.getChildren().add(observaciones);
        np.getChildren().add(textArea);
        // Binding managed as well as visible makes the unchecked text area take no layout space.
        textArea.managedProperty().bind(observaciones.selectedProperty());
        textArea.visibleProperty().bind(observaciones.selectedProperty());
        setCustomContent(np);

        query = new FirebaseQuery<Banco>(Banco.class) {
            @Override
            public DatabaseReference getFirebaseReference() {
                return Firebase.getReference("bancos");
            }

            @Override
            public Query getQueryFilters() {
                return null;
            }

            @Override
            public void onItemsInserted(ArrayList<Banco> list) {
                // Both selectors receive the same inserted accounts, so any account can act as
                // origin or destination.
                bancoSelector1.addItems(list);
                bancoSelector2.addItems(list);
            }

            @Override
            public void onItemsRemoved(ArrayList<Banco> list) {

            }
        };

        // Starts listening on "bancos"; onDialogHidden kills this query.
        query.query();

    }

    /**
     * Validates in three stages, each with its own toast: fields filled, distinct accounts, and
     * sufficient funds. It then applies the transfer and closes the dialog.
     */
    @Override
    public void onPositiveButton() {
        // A zero or negative amount is rejected along with missing selections.
        if(bancoSelector1.getSelectionModel().getSelectedItem() != null && bancoSelector2.getSelectionModel().getSelectedItem() != null && cantidad.getValue() > 0) {
            // Accounts are compared by Firebase key rather than by object identity.
            if(!bancoSelector1.getSelectionModel().getSelectedItem().getKey().equals(bancoSelector2.getSelectionModel().getSelectedItem().getKey())) {
                Banco banco = bancoSelector2.getSelectionModel().getSelectedItem();
                Banco origen = bancoSelector1.getSelectionModel().getSelectedItem();
                // Only the gross amount is checked against the origin capital; the commission is
                // not added on top.
                if(origen.getCapital() >= cantidad.getValue()) {
                    Movimiento salida = new Movimiento();
                    salida.setBanco(bancoSelector1.getSelectionModel().getSelectedItem());
                    salida.setTipoOrigen(Movimiento.TRANSFERENCIA);
                    salida.setTipo(Movimiento.SALIDA);
                    // Both balances are computed from the capitals before setCapital changes them
                    // below. Reversing the order would record the post-transfer capital as the
                    // previous balance.
                    salida.setBalanceAnterior(origen.getCapital());
                    salida.setBalanceNuevo(origen.getCapital() - cantidad.getValue());
                    // Each movement's idOrigen holds the key of the other account in the transfer.
                    salida.setIdOrigen(bancoSelector2.getSelectionModel().getSelectedItem().getKey());
                    salida.setObservaciones(textArea.getText());

                    Movimiento mov = new Movimiento();
                    mov.setBanco(bancoSelector2.getSelectionModel().getSelectedItem());
                    mov.setTipoOrigen(Movimiento.TRANSFERENCIA);
                    mov.setTipo(Movimiento.ENTRADA);
                    mov.setBalanceAnterior(banco.getCapital());
                    // The destination gains the net amount. For example, a capital of 200 with
                    // 1000 sent at 2.5 percent becomes 1175.0, while the origin at 5000 drops to
                    // 4000.
                    mov.setBalanceNuevo(banco.getCapital() + getCantidadEntrante());
                    mov.setIdOrigen(bancoSelector1.getSelectionModel().getSelectedItem().getKey());
                    mov.setObservaciones(textArea.getText());

                    origen.setCapital(origen.getCapital() - cantidad.getValue());
                    banco.setCapital(banco.getCapital() + getCantidadEntrante());

                    // Only the capital property of each account is pushed to Firebase.
                    origen.updateToFirebase(origen.capitalProperty());
                    banco.updateToFirebase(banco.capitalProperty());

                    // With a zero commission, no Comision record is created.
                    if(comision.getValue() > 0) {
                        // The incoming movement is saved first and the outgoing one inside its
                        // callback. The Comision is built only once both generated keys exist.
                        mov.saveToFirebase(new FirebaseAutoincrementCallback<Movimiento>() {
                            @Override
                            public void onInsertedToFirebase(String keyEntrada, Movimiento object) {
                                salida.saveToFirebase(new FirebaseAutoincrementCallback<Movimiento>() {
                                    @Override
                                    public void onInsertedToFirebase(String keySalida, Movimiento object) {
                                        Comision com1 = new Comision();
                                        com1.setSalidaId(keySalida);
                                        com1.setTipo("transferencia");
                                        com1.setSalidaName(salida.getBanco().getNombre());
                                        com1.setEntradaId(keyEntrada);
                                        com1.setEntradaName(mov.getBanco().getNombre());
                                        // The commission is recomputed from the current field
                                        // values when this callback runs, and is rounded to two
                                        // decimals like the displayed deduction.
                                        double comi = calcComision();
                                        comi = MathUtils.round(comi, 2);
                                        com1.setCantidad(comi);
                                        // A single Abono for the full commission, charged to the
                                        // origin account, is attached, and the commission is
                                        // marked liquidada.
                                        if(getPagar()) {
                                            Abono ab = new Abono();
                                            ab.setBanco(bancoSelector1.getSelectionModel().getSelectedItem());
                                            ab.setCantidadAbonada(comi);
                                            ab.setUser(FirebaseGlobal.getCurrentUser().getSpawn());
                                            com1.addAbono(ab);
                                            com1.setLiquidada(true);
                                        }
                                        com1.insertToFirebase();
                                    }
                                });
                            }
                        });
                    } else {
                        // Same save order as above, but the generated keys are not needed because
                        // no commission record follows.
                        mov.saveToFirebase(new FirebaseAutoincrementCallback<Movimiento>() {
                            @Override
                            public void onInsertedToFirebase(String key, Movimiento object) {
                                salida.saveToFirebase(new FirebaseAutoincrementCallback<Movimiento>() {
                                    @Override
                                    public void onInsertedToFirebase(String key, Movimiento object) {

                                    }
                                });
                            }
                        });
                    }


                    // Closes the dialog right away, without waiting for the Firebase saves to
                    // finish.
                    dismiss();
                } else {
                    // Each failure only shows a toast and leaves the dialog open for correction.
                    new MaterialToast("No hay fondos suficientes en la cuenta de origen").unhide();
                }
            } else {
                new MaterialToast("Las cuentas de origen y de destino deben ser distintas").unhide();
            }
        } else {
            new MaterialToast("Debes llenar todos los campos").unhide();
        }
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {
        // The null check covers a hide before the query was created.
        if(query != null) query.kill();
    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }

    /**
     * Holds "porcentaje" or "monto" and has no default of its own. updateMontos and calcComision
     * call equals on it, so the constructor sets it before either can run.
     */
    private StringProperty tipoComision;

    public StringProperty tipoComisionProperty() {
        if(tipoComision == null) {
            tipoComision = new SimpleStringProperty(this, "tipoComision");
        }
        return tipoComision;
    }

    public void setTipoComision(String val) {tipoComisionProperty().set(val);}

    public String getTipoComision() {return tipoComisionProperty().get();}

    private static final String PORCENTAJE = "porcentaje";
    private static final String MONTO = "monto";

    /**
     * Percentage mode takes that share of the gross amount; otherwise the entered value is the
     * commission. For example, 1000 with 2.5 gives 25.0 in percentage mode and 2.5 in monto mode.
     */
    private double calcComision() {
        if(getTipoComision().equals(PORCENTAJE)) {
            return cantidad.getValue() * (comision.getValue()/100.0);
        } else return comision.getValue();
    }
}

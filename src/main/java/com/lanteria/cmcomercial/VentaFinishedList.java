/*
 * Shows, in a padded vertical panel, sale orders that have the status changes "armada" and
 * "enviada", have no "cancelada", and are not both "entregada" and "pagada", together with a
 * running total still to collect. Orders reach masterData through the shared sale query's
 * conditional binding. A SortedList shown by the table orders them, and each row is drawn from the
 * table's getLayout template and filled by fillGraphic. A selector swaps the active comparator
 * through actualComparatorProperty, which re-sorts that SortedList in place. Row clicks, selection
 * and removals are handed to subclasses through onVentaClicked, setActualVenta and onVentaRemoved.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.Comparador;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.FirebaseQuery;
import com.lanteria.material.utils.ItemComparator;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.Hora;

public abstract class VentaFinishedList extends VBox {

    /**
     * Created at the start of the constructor; the comparator and refresh listeners dereference
     * it, so they only work once it exists.
     */
    private MaterialDesignTable<Venta> ordenesTable;
    // Descending by the numeric part of the key
    private Comparator<Venta> idComparator = new Comparator<Venta>() {
        @Override
        public int compare(Venta o1, Venta o2) {
            // Strips every "V" and parses the rest as a long, so "V12" against "V7" compares 12
            // with 7, returns -1 and puts V12 first; a key still non-numeric after stripping makes
            // Long.parseLong throw NumberFormatException.
            return (Long.parseLong(o1.getKey().replace("V", "")) < Long.parseLong(o2.getKey().replace("V", ""))) ? 1 : (Long.parseLong(o1.getKey().replace("V", "")) == Long.parseLong(o2.getKey().replace("V", "")) ? 0 : -1);
        }
    };
    /**
     * Orders by getDifference ascending, so with differences -3, 0 and 5 the order overdue by
     * three days comes first and the one due in five days comes last; fillGraphic shows the same
     * value as the due text.
     */
    private Comparator<Venta> diasComparator = new Comparator<Venta>() {
        @Override
        public int compare(Venta o1, Venta o2) {
            return (o1.getDifference() < o2.getDifference()) ? -1 : (o1.getDifference() == o2.getDifference() ? 0 : 1);
        }
    };
    /**
     * Created lazily by actualComparatorProperty and starts as diasComparator, the same order the
     * SortedList is built with in the constructor.
     */
    private ObjectProperty<Comparator<Venta>> actualComparator;
    /**
     * Holds the one shared instance returned by changeListener(); it is kept raw so it can be
     * attached to any Venta status property.
     */
    private ChangeListener changeListener;

    public ObjectProperty<Comparator<Venta>> actualComparatorProperty() {
        // The initial value is set before the listener is attached, so creating the property does
        // not re-sort anything.
        if (actualComparator == null) {
            actualComparator = new SimpleObjectProperty<>(this,
                    "actualComparator");
            actualComparator.set(diasComparator);
            // A new comparator becomes the comparator of the SortedList given to setItems, which
            // resorts the rows. Setting the same comparator
            // again fires no change, so no resort happens.
            actualComparator.addListener(new ChangeListener<Comparator<Venta>>() {

                @Override
                public void changed(ObservableValue<? extends Comparator<Venta>> observable, Comparator<Venta> oldValue, Comparator<Venta> newValue) {
                    // A null comparator is ignored, and the table keeps its last order.
                    if (newValue != null) {
                        ObservableList<Venta> items = ordenesTable.getTable().getItems();
                        // The constructor installs a SortedList, so this branch is the one
                        // normally taken; the else branch sorts a plain list in place instead.
                        if (items instanceof SortedList) {
                            ((SortedList<Venta>) items).setComparator(newValue);
                        } else {
                            FXCollections.sort(items, newValue);
                        }
                    }
                }
            });
        }
        return actualComparator;
    }

    public void setActualComparator(Comparator<Venta> val) {
        actualComparatorProperty().set(val);
    }

    public Comparator<Venta> getActualComparator() {
        return (Comparator<Venta>) actualComparatorProperty().get();
    }

    /**
     * Returns one lazily created listener that refreshes the whole table; because it is always the
     * same instance, cells can remove and re-add it on a status property without stacking
     * duplicates.
     */
    final ChangeListener changeListener() {
        if (changeListener == null) {
            changeListener = new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    ordenesTable.getTable().refresh();
                }
            };
        }
        return changeListener;
    }

    /**
     * Receives every row click forwarded by the table's onItemClicked.
     */
    public abstract void onVentaClicked(Venta venta, MouseEvent event);

    /**
     * Builds a new handler on each call; it works on whatever drawer setActualVenta last stored,
     * and shows a toast instead of a dialog when none is set.
     */
    public EventHandler<ActionEvent> getVerifiedAction() {
        return new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (getActualVenta() != null) {
                    MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de venta", "¿Estás seguro de autorizar la orden de venta del cliente " + getActualVenta().getVenta().getCliente().getName() +"?", "Autorizar", "Cancelar") {
                        @Override
                        public void onPositiveButton() {
                            // Confirming writes the status "autorizada", pushes only that status
                            // property to Firebase, then clears the selection so a second click
                            // has nothing to authorise.
                            getActualVenta().getVenta().setStatus("autorizada");
                            getActualVenta().getVenta().updateToFirebase(getActualVenta().getVenta().statusProperty());
                            setActualVenta(null);
                            dismiss();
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
                    };
                    dialog.unhide();
                } else {
                    new MaterialToast("Selecciona la orden de venta que quieres autorizar").unhide();
                }
            }
        };
    }

    /**
     * Hook called with the table's own Venta just before the query removes it from the table; the
     * default does nothing.
     */
    public void onVentaRemoved(Venta e) {

    }

    /**
     * Currently selected order drawer; null means nothing is selected, which the authorise action
     * checks.
     */
    private VentaAbonoDrawer ventaDrawer;

    public void setActualVenta(VentaAbonoDrawer v) {
        ventaDrawer = v;
    }

    public VentaAbonoDrawer getActualVenta() {
        return ventaDrawer;
    }

    /**
     * Builds the table and its row template, wires the filtered and sorted data into it, then lays
     * out the reload button, the table and the total to collect, from top to bottom.
     */
    public VentaFinishedList() {

        // Clicks go to onVentaClicked, rows are drawn from getLayout and filled by fillGraphic.
        ordenesTable = new MaterialDesignTable<Venta>() {
            @Override
            public void onItemClicked(Venta v, MouseEvent event) {
                onVentaClicked(v, event);
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }

            @Override
            public Property[] getObservedProperties(Venta t) {
                return new Property[]{t.statusProperty(), t.abonosProperty()};
            }

            @Override
            public Node getLayout() {
                ArrayList<String> arreglo = new ArrayList<>();
                arreglo.add("autorizada");
                arreglo.add("armada");
                arreglo.add("enviada");
                arreglo.add("entregada");

                // Each node that fillGraphic fills gets an id here and is found there with
                // lookup("#id"); an id changed on one side only makes lookup return null and the
                // cast or call fail.
                MaterialDisplayText idLabel = new MaterialDisplayText("");
                idLabel.setFontSize(17);
                idLabel.setId("idLabel");
                idLabel.setMinWidth(75);

                // Spacer with Hgrow ALWAYS takes the free width, so restanField sits at the right
                // edge of the second row.
                HBox spanBox = new HBox();
                HBox.setHgrow(spanBox, Priority.ALWAYS);

                SliderProgress slider = new SliderProgress(350, arreglo) {
                    @Override
                    public void onValueChanged(Number oldValue, Number newValue) {
                        if (!isValueChanging()) {
                            setValue((int) newValue.doubleValue());
                        }
                    }
                };
                slider.setId("slider");
                slider.setMaxValue(3);
                slider.setBlockIncrement(1);
                slider.setMinValue(0);
                slider.get().setDisable(true);
                slider.get().setShowTickLabels(false);
                slider.get().setShowTickMarks(false);
                slider.get().setMajorTickUnit(1);
                slider.get().setMinorTickCount(1);
                slider.setPrefWidth(800);
                slider.get().setSnapToTicks(true);

                MaterialDisplayText nameLabel = new MaterialDisplayText("");
                nameLabel.setFontSize(19);
                nameLabel.setId("nameLabel");
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);

                MaterialDisplayText parentLabel = new MaterialDisplayText("");
                parentLabel.setFontSize(16);
                parentLabel.setId("parentLabel");
                parentLabel.setColorCode(MaterialColor.material.BLACK_54);

                VentaStatusBox stat = new VentaStatusBox(true);

                MaterialDisplayText usuarioText = new MaterialDisplayText("");
                usuarioText.setId("user_text");
                usuarioText.setFontSize(15);
                usuarioText.setColorCode(MaterialColor.material.BLACK_87);

                MaterialIconButton usuarioButton = new MaterialIconButton();
                usuarioButton.setIcon("/providers.png");
                usuarioButton.setColorCode(MaterialColor.material.INDIGO);

                MaterialTooltip u = new MaterialTooltip("Vendedor", usuarioButton);

                HBox userBox = new HBox(usuarioButton, usuarioText);
                userBox.setPadding(new Insets(0, 0, 0, 12));
                userBox.setAlignment(Pos.CENTER_LEFT);

                MaterialProgressBar balanceBar = new MaterialProgressBar();
                balanceBar.setDeter();
                balanceBar.setId("balance_bar");

                MaterialDisplayText restanField = new MaterialDisplayText("");
                restanField.setId("rest_field");
                restanField.setFontSize(16);
                restanField.setColorCode(MaterialColor.material.INDIGO);

                // Same spacing rule for the first row: it pushes parentLabel, the due text, to the
                // right edge.
                HBox spanBox2 = new HBox();
                HBox.setHgrow(spanBox2, Priority.ALWAYS);

                // Two rows: id, client name, spacer and due text on top; status box, seller,
                // spacer and amount left below; the balance bar goes underneath in the returned
                // VBox.
                VBox c = new VBox(new HBox(idLabel, nameLabel, spanBox2, parentLabel), new HBox(stat, userBox, spanBox, restanField));
                stat.setId("status_box");
                c.setMinWidth(200);

                return new VBox(c, balanceBar);
            }

            @Override
            public void fillGraphic(Node graphic, Venta venta) {
                MaterialDisplayText rest = (MaterialDisplayText) graphic.lookup("#rest_field");
                MaterialProgressBar bar = (MaterialProgressBar) graphic.lookup("#balance_bar");
                bar.setProgress(venta.getProgressPercentage());
                double r = venta.getPagoFaltante();
                // The amount left shows only when it is positive, there is no "cancelada" change,
                // and there is an armado or a manual total above zero; 150 owed on an order with
                // an armado shows "Por cobrar: " plus 150 formatted by Focus.moneda, while 0 or a
                // cancelled order leaves the text empty, clearing leftovers from a reused row.
                if (r > 0 && venta.getStatusChange("cancelada") == null && (venta.getArmado() != null || venta.getTotalManual() > 0)) {
                    rest.setText("Por cobrar: " + Focus.moneda.format(r));
                } else {
                    rest.setText("");
                }
                MaterialDisplayText nameLabel = (MaterialDisplayText) graphic.lookup("#nameLabel");
                ((VentaStatusBox) graphic.lookup("#status_box")).setVenta(venta);
                ((MaterialDisplayText) graphic.lookup("#user_text")).setText(venta.getUser().getName());
                MaterialDisplayText idLabel = (MaterialDisplayText) graphic.lookup("#idLabel");
                idLabel.setText(venta.getKey());
                MaterialDisplayText parentLabel = (MaterialDisplayText) graphic.lookup("#parentLabel");
                // Sets blank text, not the previous name, when there is no client or name, because
                // the row node is refilled for other orders.
                if (venta.getCliente() != null && venta.getCliente().getName() != null) {
                    nameLabel.setText(venta.getCliente().getName());
                } else {
                    nameLabel.setText("");
                }

                int difference = venta.getDifference();

                // Positive days count down, negative days are shown as an absolute value, and zero
                // means today: 5 gives "Vence en 5 días" and -3 gives "Venció hace 3 días".
                if (difference > 0) {
                    parentLabel.setText("Vence en " + difference + " días");
                } else if (difference < 0) {
                    parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) + " días");
                } else {
                    parentLabel.setText("Vence hoy");
                }
                // The colour comes from the order itself, apart from which text was chosen above.
                parentLabel.setColorCode(venta.getColorCode());
            }
        };
        // PropertyValueFactory reads the named property reflectively from each row item, through a
        // keyProperty() method or a getKey() getter.
        MaterialTableColumn<Article, String> idOrden = new MaterialTableColumn<>("ID");
        idOrden.setMinWidth(56);
        idOrden.setCellValueFactory(new PropertyValueFactory<>("key"));

        MaterialTableColumn<Article, ClienteSpawn> clienteOrden = new MaterialTableColumn<>("Cliente");
        clienteOrden.setMinWidth(250);
        clienteOrden.setCellValueFactory(new PropertyValueFactory<>("cliente"));

        clienteOrden.setCellFactory(column -> new TableCell<Article, ClienteSpawn>() {
            @Override
            protected void updateItem(ClienteSpawn item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused, so an empty or null item must clear the text, or a previous
                // row's value would stay visible.
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(item.getName());
                }
            }
        });

        MaterialTableColumn<Article, Integer> diasOrden = new MaterialTableColumn<>("Crédito");
        diasOrden.setMinWidth(60);
        diasOrden.setCellValueFactory(new PropertyValueFactory<>("dias"));

        diasOrden.setCellFactory(column -> new TableCell<Article, Integer>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    // An Integer 30 renders as "30 días".
                    setText((item) + " días");
                }
            }
        });

        MaterialTableColumn<Article, Fecha> fechaColumn = new MaterialTableColumn<Article, Fecha>("Fecha");
        fechaColumn.setMinWidth(300);
        fechaColumn.setCellValueFactory(new PropertyValueFactory<>("date"));

        MaterialTableColumn<Article, Hora> horaColumn = new MaterialTableColumn<Article, Hora>("Hora");
        horaColumn.setMinWidth(120);
        horaColumn.setCellValueFactory(new PropertyValueFactory<>("hour"));

        fechaColumn.setCellFactory(column -> new TableCell<Article, Fecha>() {
            @Override
            protected void updateItem(Fecha item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(item.getFullSpanishDate());
                }
            }
        });

        horaColumn.setCellFactory(column -> new TableCell<Article, Hora>() {
            @Override
            protected void updateItem(Hora item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                } else {
                    setText(item.getFirebaseCompatibleMillisTime());
                }
            }
        });

        TableColumn<Venta, Venta> parentColumn = new TableColumn<>("Órdenes de venta");
        // Passes the whole row object as the cell value so the cell can read several fields of one
        // Venta.
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));

        parentColumn.setCellFactory(column -> new TableCell<Venta, Venta>() {
            // The graphic is built once per cell in the initializer and only refilled in
            // updateItem.
            private VBox graphic = new VBox();
            private MaterialDisplayText nameLabel;
            private MaterialDisplayText parentLabel;
            SliderProgress slider;

            {
                ArrayList arreglo = new ArrayList<>();
                arreglo.add("levantada");
                arreglo.add("autorizada");
                arreglo.add("empaquetada");
                arreglo.add("enviada");

                // Four labels on a 0 to 3 range with step 1 give one position per label; the
                // slider is disabled, so it only moves when updateItem sets it.
                slider = new SliderProgress(350, arreglo) {
                    @Override
                    public void onValueChanged(Number oldValue, Number newValue) {
                        // Once a change is no longer in progress, the value is truncated to an
                        // integer, so 2.6 settles at 2.
                        if (!slider.isValueChanging()) {
                            slider.setValue((int) newValue.doubleValue());
                        }
                    }
                };
                slider.setMaxValue(3);
                slider.setBlockIncrement(1);
                slider.setMinValue(0);
                slider.get().setDisable(true);
                slider.get().setShowTickLabels(false);
                slider.get().setShowTickMarks(false);
                slider.get().setMajorTickUnit(1);
                slider.get().setMinorTickCount(1);
                slider.setPrefWidth(300);
                slider.get().setSnapToTicks(true);

                nameLabel = new MaterialDisplayText("");
                nameLabel.setFontSize(19);
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);

                parentLabel = new MaterialDisplayText("");
                parentLabel.setFontSize(16);
                parentLabel.setColorCode(MaterialColor.material.BLACK_54);

                VBox c = new VBox(new VBox(nameLabel, parentLabel));
                c.setPrefWidth(300);

                graphic.getChildren().addAll(new HBox(c, slider));
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

            }

            private final Label createLabel(String color) {
                Label label = new Label();
                VBox.setVgrow(label, Priority.ALWAYS);
                label.setMaxWidth(Double.MAX_VALUE);
                label.setAlignment(Pos.CENTER);
                return label;
            }

            @Override
            public void updateItem(Venta venta, boolean empty) {
                // A null item drops the graphic, so a reused cell shows nothing.
                if (venta == null) {
                    setGraphic(null);
                } else {
                    nameLabel.setText(venta.getCliente().getName());
                    slider.setValue(venta.getStatus());
                    // Removing before adding keeps exactly one refresh listener on this status
                    // property even when the cell is updated again for the same Venta; a status
                    // change then refreshes the whole table.
                    venta.statusProperty().removeListener(changeListener());
                    venta.statusProperty().addListener(changeListener());
                    int difference = venta.getDifference();

                    if (difference > 0) {
                        parentLabel.setText("Vence en " + difference + " días");
                    } else if (difference < 0) {
                        parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) + " días");
                    } else {
                        parentLabel.setText("Vence hoy");
                    }
                    parentLabel.setColorCode(venta.getColorCode());
                    setGraphic(graphic);
                }
            }
        });

        ordenesTable.getTable().getItems().addListener(new ListChangeListener<Venta>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends Venta> c) {
                if (c.next()) {
                    if (c.wasAdded()) {

                    }
                }
            }
        });

        // Query on the sale order reference, limited to children whose orderStatus equals
        // "finished".
        FirebaseQuery<Venta> statusChangeQuery = new FirebaseQuery<Venta>(Venta.class) {

            @Override
            public void onItemsRemoved(ArrayList<Venta> list) {
                // Matches removed items to table rows by key rather than by identity; for each
                // removed item only the first row with that key is removed, and onVentaRemoved
                // receives it before removal.
                for (Venta v : list) {
                    for (Venta a : ordenesTable.getItemList()) {
                        if (a.getKey().equals(v.getKey())) {
                            onVentaRemoved(a);
                            ordenesTable.removeItem(a);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onItemsInserted(ArrayList<Venta> list) {
                // All inserted items are passed to the table in one call.
                ordenesTable.addItems(list);
            }

            @Override
            public DatabaseReference getFirebaseReference() {
                return R.firebase.getSaleOrderReference();
            }

            @Override
            public Query getQueryFilters() {
                return R.firebase.getSaleOrderReference().orderByChild("orderStatus").equalTo("finished");
            }

        };
        // Filled by the bound sale query; the table only sees it through sortedList.
        ObservableList<Venta> masterData = FXCollections.observableArrayList();

        // Uses the same ascending getDifference order as diasComparator, matching the comparator
        // property's initial value.
        SortedList<Venta> sortedList = new SortedList<>(masterData, (o1, o2) -> (o1.getDifference() < o2.getDifference()) ? -1 : (o1.getDifference() == o2.getDifference() ? 0 : 1));
        MaterialDisplayText totalCobrar = new MaterialDisplayText("$ 0.00");
        totalCobrar.setFontSize(25);
        totalCobrar.setColorCode(MaterialColor.material.BLACK_87);
        totalCobrar.setFontWeight(FontWeight.MEDIUM);
        // Any change to the shown list schedules a recompute of the total.
        sortedList.addListener(new ListChangeListener<Venta>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends Venta> c) {
                // runLater defers the sum until after the current change has been processed; each
                // change schedules its own full pass.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        double suma = 0;
                        // Sums getPagoFaltante over every row shown; for example, 100 and 250.5
                        // give 350.5, formatted with Focus.moneda.
                        for (Venta venta : sortedList) {
                            suma += venta.getPagoFaltante();
                        }
                        totalCobrar.setText(Focus.moneda.format(suma));
                    }
                });
            }
        });

        FirebaseGlobal.getVentaQuery().<Venta> bindConditionalObservableList(masterData, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                // Delivered but unpaid stays, delivered and paid drops out, and paid but
                // undelivered stays, as long as "enviada" and "armada" are present and "cancelada"
                // is absent.
                return (item.getStatusChange("enviada") != null && item.getStatusChange("armada") != null && ((item.getStatusChange("entregada") == null) || (item.getStatusChange("pagada") == null)) && item.getStatusChange("cancelada") == null);
            }
        });

        // Installing the SortedList here is what lets the comparator listener take its
        // setComparator branch.
        ordenesTable.getTable().setItems(sortedList);
        ordenesTable.setPrefHeight(1080);
        parentColumn.setPrefWidth(500);
        setPadding(new Insets(24));

        MaterialLabel ordenDe = new MaterialLabel("Orden");
        MaterialSelector<Comparador> selectorComp = new MaterialSelector<Comparador>() {
            @Override
            public String getDataString(Comparador valor) {
                return valor.getDisplayName();
            }

            // Only a non-null ascending comparator is applied; choosing an entry without one
            // leaves the order unchanged.
            @Override
            public void onSelectionChange(Comparador valor) {
                if (valor.getAscendingComparator() != null) {
                    setActualComparator(valor.getAscendingComparator());
                }
            }

            @Override
            public ArrayList<Comparador> getValues() {
                // Offers two choices, days to due date with diasComparator and order id with
                // idComparator; both are built with null as their last argument.
                ArrayList<Comparador> list = new ArrayList<>();
                Comparador comp = new Comparador("Días de vencimiento", "vencimiento", diasComparator, null);
                Comparador idComp = new Comparador("Id de orden", "id", idComparator, null);
                list.add(comp);
                list.add(idComp);
                return list;
            }
        };
        selectorComp.setPrefWidth(350);

        ordenesTable.setTitle("Ventas");

        RaisedButton recargarButton = new RaisedButton("Recargar");
        recargarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (masterData != null) {
                    // Reload repeats the binding's filter; the two must stay identical, or a
                    // reload would show a different set of orders than the initial binding.
                    FirebaseGlobal.getVentaQuery().<Venta> reloadConditionalList(masterData, new ItemComparator<Venta>() {
                        @Override
                        public boolean includeItem(Venta item) {
                            return (item.getStatusChange("enviada") != null && item.getStatusChange("armada") != null && ((item.getStatusChange("entregada") == null) || (item.getStatusChange("pagada") == null)) && item.getStatusChange("cancelada") == null);
                        }
                    });
                }
            }
        });

        // Children stack top to bottom: reload button, table, then the total row.
        getChildren().addAll(recargarButton);

        getChildren().addAll(ordenesTable);

        MaterialDisplayText porCobrar = new MaterialDisplayText("Por cobrar");
        porCobrar.setColorCode(MaterialColor.material.INDIGO);
        porCobrar.setFontSize(15);

        // Spacer pushes the "Por cobrar" label and total to the right edge.
        HBox spp = new HBox();
        HBox.setHgrow(spp, Priority.ALWAYS);

        getChildren().add(new HBox(spp, new VBox(porCobrar, totalCobrar)));

    }

}

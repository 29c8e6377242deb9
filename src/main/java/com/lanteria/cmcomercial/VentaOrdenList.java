/*
 * Shows open sale orders in a MaterialDesignTable, with a "Limpiar lista" button above it. The
 * constructor sets up columns and a Firebase query whose insert and remove callbacks edit the
 * table's item list. It also binds masterData to a shared conditional query that keeps only sales
 * with no "enviada" or "cancelada" status change. The table displays masterData through a
 * SortedList that puts the highest key number first. Subclasses must handle clicks in
 * onVentaClicked and may override onVentaRemoved. The VentaDrawer stored with setActualVenta is
 * the sale that the handler from getVerifiedAction authorizes.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.cmcomercial.venta.VentaDrawer;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.FirebaseQuery;
import com.lanteria.material.utils.ItemComparator;

import java.util.ArrayList;

import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.velvezo.Fecha;
import org.velvezo.Hora;
import org.velvezo.StringTrimmer;

public abstract class VentaOrdenList extends VBox {
    /**
     * Table whose rows are built by getLayout and then filled by fillGraphic. Row clicks are
     * passed on to the abstract onVentaClicked.
     */
    private MaterialDesignTable <Venta> ordenesTable = new MaterialDesignTable<Venta>() {

        @Override
        public void onItemClicked(Venta v, MouseEvent event) {
            onVentaClicked(v, event);
        }

        // Row add and remove notifications are taken and ignored.
        @Override
        public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

        }

        @Override
        public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

        }

        // Hands the table the sale's status and attention properties. These are the two values
        // fillGraphic reflects that can change after a row is drawn.
        @Override
        public Property[] getObservedProperties(Venta t) {
            return new Property[]{t.statusProperty(), t.requiresAttentionProperty()};
        }

        // Builds one empty row. The ids set here ("idLabel", "nameLabel", "required",
        // "status_box", "user_text") are what fillGraphic looks up. If an id is renamed, lookup
        // returns null and the cast or the setter that follows fails.
        @Override
        public Node getLayout() {
            ArrayList <String> arreglo = new ArrayList <>();
            arreglo.add("autorizada");
            arreglo.add("armada");
            arreglo.add("enviada");
            arreglo.add("entregada");

            MaterialDisplayText idLabel = new MaterialDisplayText("");
            idLabel.setFontSize(17);
            idLabel.setId("idLabel");

            HBox spanBox = new HBox();
            HBox.setHgrow(spanBox, Priority.ALWAYS);

            MaterialDisplayText nameLabel = new MaterialDisplayText("");
            nameLabel.setFontSize(19);
            nameLabel.setId("nameLabel");
            nameLabel.setColorCode(MaterialColor.material.BLACK_87);


            MaterialDisplayText parentLabel = new MaterialDisplayText("");
            parentLabel.setFontSize(16);
            parentLabel.setId("parentLabel");
            parentLabel.setColorCode(MaterialColor.material.BLACK_54);

            idLabel.setMinWidth(56);

            HBox sss = new HBox();
            HBox.setHgrow(sss, Priority.ALWAYS);

            MaterialDisplayText required = new MaterialDisplayText("Requiere autorización");
            required.setFontSize(16);
            required.setId("required");
            required.setFontWeight(FontWeight.BOLD);
            required.setColorCode(MaterialColor.material.RED);

            // The top line holds the id, the client name, a growing spacer and the red "Requiere
            // autorización" flag, which the spacer pushes to the right edge.
            VBox c = new VBox(new HBox(idLabel, nameLabel, sss, required));
            c.setMinWidth(200);

            // Status box, built with true, that fillGraphic later points at the row's sale.
            VentaStatusBox box = new VentaStatusBox(true);
            box.setId("status_box");

            MaterialDisplayText usuarioText = new MaterialDisplayText("");
            usuarioText.setId("user_text");
            usuarioText.setFontSize(15);
            usuarioText.setColorCode(MaterialColor.material.BLACK_87);

            MaterialIconButton usuarioButton = new MaterialIconButton();
            usuarioButton.setIcon("/providers.png");
            usuarioButton.setColorCode(MaterialColor.material.INDIGO);

            // Attaches the "Vendedor" tooltip to the icon button.
            new MaterialTooltip("Vendedor", usuarioButton);

            HBox userBox = new HBox(usuarioButton, usuarioText);
            userBox.setPadding(new Insets(0, 0, 0, 12));
            userBox.setAlignment(Pos.CENTER_LEFT);


            MaterialDisplayText ddd = new MaterialDisplayText("");
            ddd.setId("detalle");
            ddd.setFontSize(13);
            ddd.setFontWeight(FontWeight.MEDIUM);
            ddd.setColorCode(MaterialColor.material.WHITE);

            ColorBox detalle = new ColorBox();
            detalle.setId("detalle_box");
            detalle.getChildren().add(ddd);
            detalle.setColor("#3F51B5");
            detalle.setAlignment(Pos.CENTER);
            detalle.setPadding(new Insets(4));
            detalle.setPrefWidth(80);


            // The returned tree has two lines: the top line built above, then the status box and
            // seller box followed by a spacer that grows.
            return new VBox(c, new HBox(box, userBox, spanBox));
        }

        @Override
        public void fillGraphic(Node graphic, Venta venta) {
            // lookup searches by id inside this row's graphic, so each row finds its own nodes.
            MaterialDisplayText req = ((MaterialDisplayText) graphic.lookup("#required"));

            // The flag shows only when the sale needs attention and has no "cancelada" status
            // change recorded. Setting managed to false as well as hiding it frees its space in
            // the HBox.
            if (venta.getRequiresAttention() && venta.getStatusChange("cancelada") == null) {
                req.setManaged(true);
                req.setVisible(true);
            } else {
                req.setManaged(false);
                req.setVisible(false);
            }

            ((VentaStatusBox) graphic.lookup("#status_box")).setVenta(venta);
            ((MaterialDisplayText) graphic.lookup("#user_text")).setText(venta.getUser().getName());

            MaterialDisplayText nameLabel = ((MaterialDisplayText) graphic.lookup("#nameLabel"));
            MaterialDisplayText idLabel = ((MaterialDisplayText) graphic.lookup("#idLabel"));
            // The raw key, for example "V12", is shown as the id.
            idLabel.setText(venta.getKey());

            // A missing client or client name shows an empty string, so a name from an earlier
            // sale never stays on a reused row.
            if (venta.getCliente() != null && venta.getCliente().getName() != null)
                nameLabel.setText(venta.getCliente().getName());
            else
                nameLabel.setText("");
        }
    };
    /**
     * Filled by the shared venta query binding. It is the source of the sorted list that the table
     * shows.
     */
    private ObservableList<Venta> masterData;

    /**
     * Called with the table's copy of a sale just before that copy is removed from the table. It
     * does nothing unless a subclass overrides it.
     */
    public void onVentaRemoved(Venta e) {

    }

    /**
     * Created lazily and shared by every VentaOrdenCell. Each cell removes and re-adds this exact
     * object, so it must never be replaced once created.
     */
    private ChangeListener changeListener;

    final ChangeListener changeListener() {
        if (changeListener == null) {
            changeListener = new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    // Any observed change redraws every visible row of the table.
                    ordenesTable.getTable().refresh();
                }
            };
        }

        return changeListener;
    }

    abstract public void onVentaClicked(Venta v, MouseEvent evt);
    /**
     * Each call returns a new handler. With no sale selected it shows a toast. Otherwise it asks
     * for confirmation, and on confirm it sets the status to "autorizada", writes only the status
     * property to Firebase, clears the selection and closes the dialog.
     */
    public EventHandler <ActionEvent> getVerifiedAction() {
        return new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (getActualVenta() != null) {
                    // The message reads the client name, so the selected sale must have a client.
                    MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de venta", "¿Estás seguro de autorizar la orden de venta del cliente " + getActualVenta().getVenta().getCliente().getName() + "?", "Autorizar", "Cancelar") {
                        @Override
                        public void onPositiveButton() {
                            getActualVenta().getVenta().setStatus("autorizada");
                            getActualVenta().getVenta().updateToFirebase(getActualVenta().getVenta().statusProperty());
                            // Clearing the selection means that pressing the action again shows
                            // the toast until another sale is chosen.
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
                    (new MaterialToast("Selecciona la orden de venta que quieres autorizar")).unhide();
                }
            }
        };
    }

    /**
     * The currently selected sale. It is written from outside through setActualVenta and read by
     * the authorize handler.
     */
    private VentaDrawer ventaDrawer;

    public void setActualVenta(VentaDrawer v) {
        ventaDrawer = v;
    }

    public VentaDrawer getActualVenta() {
        return ventaDrawer;
    }

    /**
     * Assigned only by setupDescriptionFilter.
     */
    private SortedList<Venta> sortedData;

    public VentaOrdenList() {
        ordenesTable.setTitle("Ventas");

        MaterialTableColumn idOrden = new MaterialTableColumn<Venta, String>("ID");
        idOrden.setMinWidth(70);
        // PropertyValueFactory finds the value by reflection, from a keyProperty() method or a
        // getKey() getter on Venta.
        idOrden.setCellValueFactory(new PropertyValueFactory<Venta, String>("key"));

        final MaterialTableColumn clienteOrden = new MaterialTableColumn<Venta, ClienteSpawn>("Cliente");
        clienteOrden.setMinWidth(250);
        clienteOrden.setCellValueFactory(new PropertyValueFactory<Venta, ClienteSpawn>("cliente"));

        // Shows the client's name, or nothing for empty rows or rows without a client.
        clienteOrden.setCellFactory(column -> {
            return new TableCell<Article, ClienteSpawn>() {
                @Override protected void updateItem(ClienteSpawn item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        setText(item.getName());
                    } else {
                        setText(null);
                    }
                }
            };
        });


        final MaterialTableColumn diasOrden = new MaterialTableColumn<Venta, Integer>("Crédito");
        diasOrden.setMinWidth(60);
        diasOrden.setCellValueFactory(new PropertyValueFactory<Venta, Integer>("dias"));

        // Adds the unit to the credit days, for example 30 becomes "30 días".
        diasOrden.setCellFactory(column -> {
            return new TableCell<Article, Integer>() {
                @Override protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        setText(item + " días");
                    } else {
                        setText(null);
                    }
                }
            };
        });

        final MaterialTableColumn fechaColumn = new MaterialTableColumn<Venta, Fecha>("Fecha");
        fechaColumn.setMinWidth(300);
        fechaColumn.setCellValueFactory(new PropertyValueFactory<Venta, Fecha>("date"));

        final MaterialTableColumn horaColumn = new MaterialTableColumn<Venta, Hora>("Hora");
        horaColumn.setMinWidth(120);
        horaColumn.setCellValueFactory(new PropertyValueFactory<Venta, Hora>("hour"));

        fechaColumn.setCellFactory(column -> {
            return new TableCell<Article, Fecha>() {
                @Override protected void updateItem(Fecha item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        // Shows the date as getFullSpanishDate() returns it.
                        setText(item.getFullSpanishDate());
                    } else {
                        setText(null);
                    }
                }
            };
        });

        horaColumn.setCellFactory(column -> {
            return new TableCell<Article, Hora>() {
                @Override protected void updateItem(Hora item, boolean empty) {
                    super.updateItem(item, empty);

                    if (item != null && !empty) {
                        // Shows the hour as getFirebaseCompatibleMillisTime() returns it.
                        setText(item.getFirebaseCompatibleMillisTime());
                    } else {
                        setText(null);
                    }
                }
            };
        });

        TableColumn<Venta, Venta> parentColumn = new TableColumn<>("Órdenes de venta");
        // Wraps the row's own Venta, so VentaOrdenCell receives the whole sale instead of a single
        // field.
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        // Each cell is handed this list so it can attach the shared changeListener().
        parentColumn.setCellFactory(column -> new VentaOrdenCell(this));

        // The query object is not stored. The table is kept in step only through its callbacks.
        new FirebaseQuery<Venta>(Venta.class) {
            @Override
            public void onItemsRemoved(ArrayList<Venta> list) {
                // Removed sales are matched to table entries by key. Only the first match is
                // handled, and onVentaRemoved sees it before it is removed.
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
                // Inserted sales are added to the table as they arrive, with no check for
                // duplicate keys.
                ordenesTable.addItems(list);
            }

            @Override
            public DatabaseReference getFirebaseReference() {
                return R.firebase.getSaleOrderReference();
            }

            @Override
            public Query getQueryFilters() {
                // Sale orders are filtered to those whose orderStatus child equals null.
                return R.firebase.getSaleOrderReference().orderByChild("orderStatus").equalTo(null);
            }
        };

        masterData = FXCollections.observableArrayList();
        // Newest first: descending by the numeric part of the "V..." key
        final SortedList<Venta> sortedList = new SortedList<>(masterData, (o1, o2) -> {
            // Strips "V" and compares the numbers, returning 1 when o1 is smaller. For example, V7
            // against V12 gives 1, so V12 sorts first. A key whose remainder is not a number
            // throws NumberFormatException inside the sort.
            return Long.parseLong(o1.getKey().replace("V", "")) < Long.parseLong(o2.getKey().replace("V", "")) ? 1: Long.parseLong(o1.getKey().replace("V", "")) == Long.parseLong(o2.getKey().replace("V", "")) ? 0: -1;
        }); FirebaseGlobal.getVentaQuery().bindConditionalObservableList(masterData, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                // A sale stays in masterData only while it has no "enviada" and no "cancelada"
                // status change.
                return item.getStatusChange("enviada") == null && item.getStatusChange("cancelada") == null;
            }
        });

        // The table shows the key-sorted view of masterData. That view's order is fixed by its own
        // comparator and not by the table's column sorting.
        ordenesTable.getTable().setItems(sortedList);

        ordenesTable.setPrefHeight(1080);

        parentColumn.setPrefWidth(500);

        setPadding(new Insets(24));

        RaisedButton recargarButton = new RaisedButton("Limpiar lista");
        // Reloads masterData using the same rule as the binding. Both predicates must be kept the
        // same, or reloading would change which sales are listed.
        recargarButton.setOnAction(new EventHandler <ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (masterData != null) {
                    FirebaseGlobal.getVentaQuery().reloadConditionalList(masterData, new ItemComparator<Venta>() {
                        @Override
                        public boolean includeItem(Venta item) {
                            return item.getStatusChange("enviada") == null && item.getStatusChange("cancelada") == null;
                        }
                    });
                }
            }
        });

        // Added first, so the button sits above the table in this VBox.
        getChildren().addAll(recargarButton);

        getChildren().addAll(ordenesTable);
    }

    /**
     * Filters the table's item list by the text typed in the field and makes the filtered view the
     * table's items. An empty or blank entry shows every sale.
     */
    private void setupDescriptionFilter(MaterialTextField nombreField) {
        final FilteredList <Venta> filteredData = new FilteredList<>(ordenesTable.getItemList(), p -> true);


        nombreField.textField().textProperty().addListener(new ChangeListener <String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                filteredData.setPredicate(info -> {
                    if (newValue == null || newValue.trim().isEmpty()) {
                        return true;
                    }

                    // Matches case-insensitively on the trimmed text against the client name, then
                    // against the status.
                    if (info.getCliente().getName().toLowerCase().contains(StringTrimmer.trim(newValue).toLowerCase())) {
                        return true;
                    }

                    if (info.getStatus().toLowerCase().contains(StringTrimmer.trim(newValue).toLowerCase())) {
                        return true;
                    }

                    // If neither matches, whole-number text matches sales whose getDifference
                    // equals it: "5" matches a sale due in 5 days. Text that is not a number
                    // matches nothing more.
                    try {
                        int id = Integer.parseInt(StringTrimmer.trim(newValue));
                        if (id == info.getDifference())
                            return true;

                        return false;
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                });
            }
        });

        sortedData = new SortedList <>(filteredData);

        // Binding to the table's comparator lets column-header sorting reorder the filtered view.
        sortedData.comparatorProperty().bind(ordenesTable.getTable().comparatorProperty());

        // Replaces the key-sorted list as the table's items, so the constructor's order no longer
        // applies.
        ordenesTable.getTable().setItems(sortedData);
    }
}

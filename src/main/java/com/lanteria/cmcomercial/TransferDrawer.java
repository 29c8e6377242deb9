/*
 * Builds a side drawer for moving articles from one warehouse (Bodega) to another and recording
 * the move. The constructor assembles two warehouse selectors fed by the shared warehouse query, a
 * table of ArticleSale rows whose summed cost total is bound to a header label, and a save button
 * that validates the input and opens a confirmation dialog. Confirming calls saveData, which
 * checks origin stock, snapshots the before-stock of both warehouses, decrements the origin, and
 * increments the destination only after that decrement reports success. finishTransfer then
 * records after-stock, stores an ArticleTransfer and empties the list. Passing an existing
 * ArticleTransfer to the constructor hides the options button, the row menu and the save button,
 * and shows the transfer's key instead.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.velvezo.Focus;

/**
 * The articleTransfer argument selects the mode: null gives an editable drawer for a new transfer,
 * non-null gives a display of an existing one. The empty public hooks further down can be
 * overridden by subclasses to react to cancel and other events.
 */
public class TransferDrawer extends MaterialStandardDrawer {

    private FirebaseQuery<Provider> query;
    /**
     * Starts as a formatted zero, but the constructor binds its text to the running cost total, so
     * this initial text is replaced before the drawer is shown.
     */
    private MaterialDisplayText sumaData = new MaterialDisplayText("Total: " + Focus.moneda.format(0L));
    /**
     * One listener instance is shared by every table cell, so cells can remove it and add it again
     * without registering it twice on the same property. Any change it observes refreshes the
     * whole table, so every visible cell re-renders its quantity and cost text.
     */
    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            transferTable.getTable().refresh();
        }
    };
    private MaterialFullSelector<Bodega> almacenOrigenSelector;
    private MaterialFullSelector<Bodega> almacenDestinoSelector;
    private MaterialTextField filterText;
    private MaterialTable<ArticleSale> transferTable;
    private BorderPane mainPane;
    private MaterialTabs tabs;
    private MaterialTab generalTab;
    private MaterialTab statusTab;
    private MaterialTab articulosTab;
    /**
     * Null while a new transfer is being edited. When set, it decides which controls are hidden,
     * and it blocks the row menu in onItemClicked.
     */
    private ArticleTransfer articleTransfer;
    /**
     * Stock snapshot keyed by article id, holding before and after quantities for the origin and
     * destination warehouses. fillExist writes it before inventory is touched, finishTransfer
     * completes it, and emptyExist clears it on finish or on error.
     */
    private HashMap<String, BodegaExist> existData;

    private RaisedButton selectCustomerButton;
    private RaisedButton notaButton;

    /**
     * Opens the drawer in edit mode for a new transfer.
     */
    public TransferDrawer() {
        this(null);
    }

    /**
     * Builds the whole UI in one pass: table and columns, header with selectors and total, the
     * save flow, and then mode-dependent visibility and placement.
     */
    public TransferDrawer(ArticleTransfer transfer) {
        articleTransfer = transfer;
        transferTable = new MaterialTable<ArticleSale>() {

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }

            // Row clicks open a context menu with remove and change-cost actions.
            @Override
            public void onItemClicked(ArticleSale e, MouseEvent event) {
                // The menu appears only in edit mode, only for a real row, and only on the primary
                // mouse button, so a saved transfer shown by this drawer cannot be altered from
                // the table.
                if (articleTransfer == null && e != null && event.getButton().equals(MouseButton.PRIMARY)) {
                    MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
                    menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true) {
                        @Override
                        public void onItemClick() {
                            // Removing the row changes the item list, and the total binding below
                            // depends on that list, so the header total drops by that row's cost
                            // amount.
                            transferTable.removeItem(e);
                        }
                    });
                    menu.addItem(new MaterialDropdownMenuItem("Cambiar costo") {
                        @Override
                        public void onItemClick() {
                            MoneyTextField costoField = new MoneyTextField("Costo nuevo");
                            MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar costo", "Escribe el nuevo costo del artículo:", "Cambiar", "Cancelar") {
                                @Override
                                public void onDialogShown() {

                                }

                                @Override
                                public void onDialogHidden() {

                                }

                                @Override
                                public void onPositiveButton() {
                                    // costo is one of the extractor properties of the item list,
                                    // so this change also recomputes the header total. The cells
                                    // do not listen to costo, which is why the table is refreshed
                                    // by hand on the next line.
                                    e.setCosto(costoField.getValue());
                                    transferTable.getTable().refresh();
                                    dismiss();
                                }

                                @Override
                                public void onDialogKeyPressed(KeyEvent event) {

                                }

                                @Override
                                public void onDialogKeyReleased(KeyEvent event) {

                                }
                            };
                            // Pressing Enter in the cost field behaves like the Cambiar button, so
                            // the value is applied and the dialog closes.
                            costoField.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    dialog.onPositiveButton();
                                }
                            });
                            dialog.setCustomContent(costoField);
                            dialog.unhide();
                        }
                    });
                    menu.unhide();
                }
            }
        };

        // The extractor makes the list fire update changes whenever a row's cantidad or costo
        // property changes, not only on add and remove. That is what lets the total binding react
        // to in-place edits.
        transferTable.setItemList(FXCollections.observableArrayList(item -> new Observable[]{((ArticleSale) item).cantidadProperty(), ((ArticleSale) item).costoProperty()}));
        // Sums getImporteCostoCantidad over all rows and recomputes on every list change. For
        // example, rows worth 150.0 and 49.5 give 199.5, and an empty list gives 0.
        DoubleBinding binding = Bindings.createDoubleBinding(() -> {
            return transferTable.getItemList().stream().collect(Collectors.summingDouble(ArticleSale::getImporteCostoCantidad));
        }, transferTable.getItemList());
        transferTable.getTable().setPrefHeight(1080);
        // Formats the total with the currency prefix and two decimals with grouping, so 1234.5
        // shows as the prefix followed by 1,234.50 in a locale that groups with commas.
        sumaData.textProperty().bind(Bindings.format(R.MONEDA + " %,.2f", binding));
        // Quantity column reading the cantidad property and drawing it in teal 18px text. Empty
        // cells get no text.
        MaterialTableColumn cantidadColumn = new MaterialTableColumn<>("Cantidad");
        cantidadColumn.setPrefWidth(85);
        cantidadColumn.setCellValueFactory(new PropertyValueFactory("cantidad"));
        cantidadColumn.setCellFactory(column -> {
            return new TableCell<Article, Long>() {

                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:18px;");
                        setText(item + " ");
                    } else {
                        setText(null);
                    }
                }
            };
        });

        // Passes the whole row object into the cell through a read-only wrapper, so updateItem can
        // read the quantity and unit together.
        TableColumn<ArticleSale, ArticleSale> qColumn = new TableColumn("Artículo");
        qColumn.setPrefWidth(85);
        qColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue()));
        qColumn.setCellFactory(column -> new TableCell<ArticleSale, ArticleSale>() {

            private VBox graphic = new VBox();
            private MaterialDisplayText nameLabel = new MaterialDisplayText("");

            {
                nameLabel.setWrapText(true);
                nameLabel.setFontSize(18);
                nameLabel.setColorCode(MaterialColor.material.TEAL);
                graphic.getChildren().addAll(nameLabel);
                // GRAPHIC_ONLY makes the cell draw just the VBox graphic and ignore any text.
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
            public void updateItem(ArticleSale article, boolean empty) {
                super.updateItem(article, empty);
                // Clearing the graphic for empty rows matters because cells are reused, and a
                // recycled cell would otherwise keep showing the previous article.
                if (article == null) {
                    setGraphic(null);
                } else {
                    // Removing before adding keeps the shared listener registered once per
                    // property, even when the same article is bound to a cell repeatedly.
                    article.cantidadProperty().removeListener(changeListener);
                    article.cantidadProperty().addListener(changeListener);

                    // Pluralizes the unit by appending s when the quantity is above one. A
                    // quantity of 3 with unit caja gives cajas, while 1 or 0 keeps caja.
                    if (article.getCantidad() > 1) {
                        nameLabel.setText(Focus.entero.format(article.getCantidad()) + " " + article.getTipoUnidad() + "s");
                    } else {
                        nameLabel.setText(Focus.entero.format(article.getCantidad()) + " " + article.getTipoUnidad());
                    }
                    setGraphic(graphic);
                }
            }
        });
        
        // Main article column showing description and content, unit cost, and total cost for the
        // row.
        TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn("Artículo");
        parentColumn.setPrefWidth(370);
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue()));
        parentColumn.setCellFactory(column -> new TableCell<ArticleSale, ArticleSale>() {

            private VBox graphic = new VBox();
            private MaterialDisplayText nameLabel = new MaterialDisplayText("");
            private MaterialDisplayText parentLabel;
            private MaterialDisplayText unitLabel;

            {
                nameLabel.setFontSize(19);
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);

                parentLabel = new MaterialDisplayText("");
                parentLabel.setFontSize(16);
                parentLabel.setColorCode(MaterialColor.material.INDIGO);
                unitLabel = new MaterialDisplayText("");
                unitLabel.setFontSize(16);
                unitLabel.setColorCode(MaterialColor.material.BLACK_54);
                graphic.getChildren().addAll(nameLabel, unitLabel, parentLabel);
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
            public void updateItem(ArticleSale article, boolean empty) {
                super.updateItem(article, empty);
                if (article == null) {
                    setGraphic(null);
                } else {
                    // Re-registers the shared refresh listener on description and precio, so edits
                    // to either property redraw the table.
                    article.descriptionProperty().removeListener(changeListener);
                    article.precioProperty().removeListener(changeListener);
                    article.descriptionProperty().addListener(changeListener);
                    article.precioProperty().addListener(changeListener);

                    // The description is followed by c/ and the article's contenido value.
                    nameLabel.setText(article.getDescription() + " c/" + article.getContenido());

                    unitLabel.setText("Costo unitario: " + Focus.moneda.format(article.getCosto()));
                    // Uses getImporteCosto, which is a different getter from the
                    // getImporteCostoCantidad used by the header total.
                    parentLabel.setText("Importe costo: " + Focus.moneda.format(article.getImporteCosto()));
                    setGraphic(graphic);
                }
            }
        });

        // Only these two columns are attached, so the table shows quantity-with-unit and article
        // details.
        transferTable.getTable().getColumns().addAll(qColumn, parentColumn);
        // Header block with the two warehouse selectors, the key or options controls, the close
        // button and the running total.
        ColorBox selectorBox = new ColorBox();
        selectorBox.setMinHeight(136);

        MaterialIconButton cancelButton = new MaterialIconButton("ic_close");
        cancelButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The list is emptied before the onCancelled hook runs, so an override already
                // sees an empty table.
                transferTable.removeAllItems();
                onCancelled();
            }
        });
        cancelButton.setColorCode(MaterialColor.material.INDIGO);

        MaterialIconButton optionsButton = new MaterialIconButton("ic_more_vert");
        optionsButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The menu is anchored to the options button. Its only action empties the list,
                // which resets the total to zero through the binding.
                MaterialDropdownMenu menu = new MaterialDropdownMenu(optionsButton);
                menu.addItem(new MaterialDropdownMenuItem("Limpiar lista", "ic_delete", true) {
                    @Override
                    public void onItemClick() {
                        transferTable.removeAllItems();
                    }
                });
                menu.unhide();
            }
        });

        // Edit icon that is not managed in view mode, so it takes no layout space there.
        MaterialIconButton iconButton = new MaterialIconButton("ic_edit");
        if (articleTransfer != null) {
            iconButton.setManaged(false);
            iconButton.setVisible(false);
        }

        // Choosing a warehouse writes straight into almacenOrigen. The save path and the stock
        // snapshot read that property rather than the selector.
        almacenOrigenSelector = new MaterialFullSelector<Bodega>("Almacén de origen") {
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(Bodega val) {
                setAlmacenOrigen(val);
            }

            // The selector's choices do not come from this method. They come from binding its
            // items to the shared warehouse query a few lines below.
            @Override
            public ArrayList<Bodega> getItemList() {
                return null;
            }
        };

        almacenDestinoSelector = new MaterialFullSelector<Bodega>("Almacén de destino") {
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(Bodega val) {
                // Stores the chosen destination in almacenDestino, which saveData, fillExist and
                // finishTransfer read.
                setAlmacenDestino(val);
            }

            @Override
            public ArrayList<Bodega> getItemList() {
                ArrayList<Bodega> bods = new ArrayList<>();
                return bods;
            }
        };
        optionsButton.setColorCode(MaterialColor.material.INDIGO);
        // Both selectors are bound to the same warehouse query, so they always offer the same set
        // of warehouses.
        FirebaseGlobal.getBodegaQuery().bindObservableList(almacenOrigenSelector.getSelector().getItems());
        FirebaseGlobal.getBodegaQuery().bindObservableList(almacenDestinoSelector.getSelector().getItems());
        almacenOrigenSelector.getSelector().setPrefWidth(500);
        almacenDestinoSelector.getSelector().setPrefWidth(500);
        // An empty box that grows horizontally and pushes the key label and the buttons to the
        // right edge of the header row.
        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);
        MaterialDisplayText idField = new MaterialDisplayText("");
        // In view mode the header shows the existing transfer's key in large light-blue text.
        if (articleTransfer != null) {
            idField.setText(articleTransfer.getKey());
            idField.setColorCode(new MaterialColor("#BBDEFB"));
            idField.setFontWeight(FontWeight.MEDIUM);
            idField.setPadding(new Insets(0, 12, 0, 0));
            idField.setFontSize(22);
        }

        VBox cBox = new VBox();
        cBox.getChildren().addAll(new HBox(new VBox(almacenOrigenSelector, almacenDestinoSelector), spanBox, idField, optionsButton, cancelButton));
        cBox.setPadding(new Insets(12));
        selectorBox.getChildren().add(cBox);
        HBox spanc = new HBox(sumaData);
        spanc.setPadding(new Insets(0, 0, 0, 16));
        sumaData.setFontWeight(FontWeight.MEDIUM);
        // The total text uses the amber color code from the material palette.
        MaterialColor coloar = new MaterialColor(MaterialColor.material.AMBER.getSmallestWebCode());
        sumaData.setColorCode(coloar);
        selectorBox.getChildren().add(spanc);
        selectorBox.setColor(MaterialColor.material.GREY.getSmallestWebCode());

        // Edit mode shows the options button and hides the key, while view mode does the reverse.
        // setManaged(false) also removes the hidden control from layout.
        if (articleTransfer != null) {
            optionsButton.setManaged(false);
            optionsButton.setVisible(false);
        } else {
            idField.setManaged(false);
            idField.setVisible(false);
        }

        transferTable.setPrefHeight(1080);
        mainPane = new BorderPane();
        setRight();

        // The table is wrapped with padding. It is placed in mainPane only in edit mode, further
        // down.
        VBox articleTransferBox = new VBox(transferTable);
        articleTransferBox.setPadding(new Insets(16));

        VBox box = new VBox();
        box.getChildren().addAll(selectorBox, mainPane);
        MaterialFloatingButton saveButton = new MaterialFloatingButton("ic_save");
        // Save flow: check that both warehouses are chosen, check that the list is not empty, then
        // ask for confirmation before any inventory change.
        saveButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Without both warehouses the dialog is never built, which also keeps the
                // getNombre calls below from running on a missing selection.
                if (getAlmacenOrigen() == null

                        || getAlmacenDestino() == null) {
                    new MaterialToast("Debes seleccionar los almacenes de origen y de destino antes.", 8000).unhide();
                    return;
                }
                // An empty list only produces a toast, so saveData is reached only with at least
                // one row.
                if (getTransferTable().getItemList().size() > 0) {

                    MaterialTextField dias = new MaterialTextField("Días de crédito");
                    dias.setPadding(new Insets(8));
                    dias.lockLetters();
                    MaterialSelector<Bodega> almacenesSelector = new MaterialSelector<Bodega>() {
                        @Override
                        public String getDataString(Bodega valor) {
                            return valor.getNombre();
                        }
                    };
                    MaterialLabel labelAlmacen = new MaterialLabel("Bodega que recibirá");
                    almacenesSelector.setLabel(labelAlmacen);
                    // Seeds the receiving-warehouse selector with the warehouses already loaded in
                    // the query list.
                    for (Bodega bodega : FirebaseGlobal.bodegaQuery.getQueryList()) {
                        almacenesSelector.addItem(bodega);
                    }

                    VBox selectorVBox = new VBox(labelAlmacen, almacenesSelector);
                    almacenesSelector.setPrefWidth(500);
                    selectorVBox.setPadding(new Insets(8));
                    // Appends warehouses that arrive later. Each notification is handled only
                    // through its first sub-change, and only added entries are copied.
                    FirebaseGlobal.getBodegaQuery().getQueryList().addListener(new ListChangeListener<Bodega>() {
                        @Override
                        public void onChanged(Change<? extends Bodega> c) {
                            if (c.next()) {
                                if (c.wasAdded()) {
                                    for (Bodega bod : c.getAddedSubList()) {
                                        almacenesSelector.addItem(bod);
                                    }
                                }
                            }
                        }
                    });
                    // Preselects the first warehouse when any are loaded, so the selector does not
                    // start empty.
                    if (almacenesSelector.getItems().size() > 0) {
                        almacenesSelector.getSelectionModel().select(0);
                    }

                    // F and R share one toggle group, so selecting one clears the other. F starts
                    // selected.
                    MaterialRadioButton facturaButton = new MaterialRadioButton("F");
                    MaterialRadioButton remisionButton = new MaterialRadioButton("R");
                    ToggleGroup group = new ToggleGroup();
                    facturaButton.setToggleGroup(group);
                    remisionButton.setToggleGroup(group);
                    facturaButton.setPadding(new Insets(0, 8, 0, 0));
                    facturaButton.setSelected(true);
                    remisionButton.setPadding(new Insets(0, 0, 0, 8));
                    HBox cajaRadio = new HBox(facturaButton, remisionButton);
                    cajaRadio.setAlignment(Pos.CENTER);
                    cajaRadio.setPadding(new Insets(8));
                    MaterialConfirmDialog dialog = new MaterialConfirmDialog("Registrar transferencia", "Confirma los artículos a transferir antes de continuar. ¿Estás seguro de registrar la transferencia?", "Registrar", "Cancelar") {
                        @Override
                        public void onDialogShown() {

                        }

                        @Override
                        public void onDialogHidden() {

                        }

                        @Override
                        public void onPositiveButton() {
                            // When the connection check fails, the dialog stays open and only a
                            // toast is shown, so the user can retry after reconnecting.
                            if (R.firebase.getConnected()) {
                                saveData();
                                // dismiss runs as soon as saveData returns, including when
                                // saveData stopped early because stock was short.
                                dismiss();
                            } else {
                                new MaterialToast("No hay conexión con el servidor. Inténtalo más tarde.", MaterialToast.LENGTH_LONG).unhide();
                            }
                        }

                        @Override
                        public void onDialogKeyPressed(KeyEvent event
                        ) {

                        }

                        @Override
                        public void onDialogKeyReleased(KeyEvent event
                        ) {

                        }
                    };
                    dias.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // Enter in the days field triggers the same confirm path as the
                            // Registrar button.
                            dialog.onPositiveButton();
                        }
                    });
                    // Safe to dereference here because the earlier check returned when either
                    // warehouse was null.
                    MaterialDisplayText almacenOrigenText = new MaterialDisplayText("Origen: " + getAlmacenOrigen().getNombre());
                    MaterialDisplayText almacenDestinoText = new MaterialDisplayText("Destino: " + getAlmacenDestino().getNombre());
                    almacenOrigenText.setPadding(new Insets(4));
                    almacenDestinoText.setPadding(new Insets(4));
                    almacenOrigenText.setColorCode(MaterialColor.material.INDIGO);
                    almacenOrigenText.setFontSize(15);
                    almacenOrigenText.setFontWeight(FontWeight.MEDIUM);
                    almacenDestinoText.setColorCode(MaterialColor.material.INDIGO);
                    almacenDestinoText.setFontSize(15);
                    almacenDestinoText.setFontWeight(FontWeight.MEDIUM);
                    // The confirmation dialog's body lists only the origin and destination names,
                    // so the user can check the direction before confirming.
                    dialog.setCustomContent(new VBox(almacenOrigenText, almacenDestinoText));
                    dialog.unhide();
                } else {
                    new MaterialToast("No ha agregado ningún artículo a la articleTransfer").unhide();
                }
            }
        });
        // Only edit mode gets the table and the floating save button. View mode leaves mainPane's
        // center and bottom empty.
        if (articleTransfer == null) {
            mainPane.setCenter(articleTransferBox);
            VBox saveBox = new VBox(saveButton);
            saveBox.setPadding(new Insets(12));
            saveBox.setAlignment(Pos.CENTER);
            mainPane.setBottom(saveBox);
        }
        getChildren().add(box);
        // Fixes the drawer's width at 510.
        setDrawerWidth(510);
    }

    public ArticleTransfer getArticleTransfer() {
        return articleTransfer;
    }

    public MaterialTable<ArticleSale> getTransferTable() {
        return transferTable;
    }

    /**
     * Empty hook. A subclass can override it.
     */
    public void whenClienteNull() {

    }

    /**
     * Called by the close button after the list is cleared. It does nothing here, so the subclass
     * decides what closing means.
     */
    public void onCancelled() {

    }

    /**
     * Empty hook, meant to be overridden by a subclass.
     */
    public void onFABClicked() {

    }

    /**
     * Builds a different column set: ID, description, a short C. quantity column, importe, and a
     * two-line article column. Of these it attaches only the quantity and article columns to the
     * table.
     */
    private void initColumns() {
        MaterialTableColumn idColumn = new MaterialTableColumn<>("ID");
        idColumn.setMinWidth(70);
        idColumn.setCellValueFactory(new PropertyValueFactory("id"));

        MaterialTableColumn nameColumn = new MaterialTableColumn<>("Descripción");
        nameColumn.setPrefWidth(470);
        nameColumn.setCellValueFactory(new PropertyValueFactory("description"));

        MaterialTableColumn cantidadColumn = new MaterialTableColumn<>("C.");
        cantidadColumn.setPrefWidth(60);

        cantidadColumn.setCellValueFactory(new PropertyValueFactory("cantidad"));

        MaterialTableColumn importeColumn = new MaterialTableColumn<>("Importe");
        importeColumn.setMinWidth(100);
        importeColumn.setCellValueFactory(new PropertyValueFactory("importe"));

        // The ID is shown in indigo 15px text. Empty cells are left blank.
        idColumn.setCellFactory(column -> {
            return new TableCell<Article, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setStyle("-fx-text-fill: " + MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:15px;");
                        setText(item);
                    } else {
                        setText(null);
                    }
                }
            };
        });
        nameColumn.setCellFactory(column -> {
            return new TableCell<Article, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setStyle("-fx-font-size:17px;");
                        setText(item);
                    } else {
                        setText(null);
                    }
                }
            };
        });
        cantidadColumn.setCellFactory(column -> {
            return new TableCell<Article, Long>() {

                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:16px;");
                        setText(item + "");
                    } else {
                        setText(null);
                    }
                }
            };
        });
        // Formats importe with the shared money formatter and leaves empty cells blank.
        importeColumn.setCellFactory(column -> {
            return new TableCell<Article, Double>() {

                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setText(Focus.moneda.format(item));
                    } else {
                        setText(null);
                    }
                }
            };
        });
        TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn("Artículo");
        parentColumn.setPrefWidth(370);
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue()));
        // Two-line article cell with the description and the cost amount. It re-registers the
        // shared refresh listener on description and precio, just as the constructor's column
        // does.
        parentColumn.setCellFactory(column -> new TableCell<ArticleSale, ArticleSale>() {

            private VBox graphic = new VBox();
            private MaterialDisplayText nameLabel = new MaterialDisplayText("");
            private MaterialDisplayText parentLabel;

            {
                nameLabel.setFontSize(19);
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);

                parentLabel = new MaterialDisplayText("");
                parentLabel.setFontSize(16);
                parentLabel.setColorCode(MaterialColor.material.BLACK_54);
                graphic.getChildren().addAll(nameLabel, parentLabel);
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
            public void updateItem(ArticleSale article, boolean empty) {
                super.updateItem(article, empty);
                if (article == null) {
                    setGraphic(null);
                } else {
                    article.descriptionProperty().removeListener(changeListener);
                    article.precioProperty().removeListener(changeListener);
                    article.descriptionProperty().addListener(changeListener);
                    article.precioProperty().addListener(changeListener);

                    nameLabel.setText(article.getDescription());
                    parentLabel.setText("Importe costo: " + Focus.moneda.format(article.getImporteCosto()));
                    setGraphic(graphic);
                }
            }
        });
        transferTable.getTable().getColumns().addAll(cantidadColumn, parentColumn);
    }

    /**
     * Creates the snapshot map on first use, so callers never see null.
     */
    private HashMap<String, BodegaExist> getExistData() {
        if (existData == null) {
            existData = new HashMap();
        }
        return existData;
    }

    /**
     * Rebuilds the snapshot from scratch. For each row it looks up the stored Article by id and
     * records the current stock of the origin and destination as before values.
     */
    private void fillExist() {
        getExistData().clear();
        for (int i = 0; i < getTransferTable().getItemList().size(); i++) {
            ArticleSale sale = getTransferTable().getItemList().get(i);
            final Article article = FirebaseGlobal.findArticle(sale.getId());
            BodegaExist exist = new BodegaExist();
            Exist origen = new Exist();
            // Stock is looked up by the warehouse name in lower case, so a warehouse named Centro
            // is read under centro. finishTransfer uses the same key form.
            origen.setBefore(article.getExistenciaBodegaDouble(getAlmacenOrigen().getNombre().toLowerCase()));
            exist.addBodega(getAlmacenOrigen(), origen);
            Exist destino = new Exist();
            destino.setBefore(article.getExistenciaBodegaDouble(getAlmacenDestino().getNombre().toLowerCase()));
            exist.addBodega(getAlmacenDestino(), destino);

            // Keyed by the Article's id. If the same article appears in two rows, the second pass
            // replaces the first entry.
            getExistData().put(article.getId(), exist);
        }
    }

    /**
     * Drops the snapshot, so a failed transfer leaves no partial before and after data behind.
     */
    private void emptyExist() {
        getExistData().clear();
    }

    /**
     * Runs the transfer in a fixed order: stock check, before-snapshot, origin decrement,
     * destination increment, then finishTransfer. Each step after the check starts only from the
     * previous step's success.
     */
    private void saveData() {
        //verificar existencias
        for (ArticleSale s : getTransferTable().getItemList()) {
            final Article orig = FirebaseGlobal.findArticle(s.getId());
            final double existD = orig.getExistenciaBodegaDouble(getAlmacenOrigen().getNombre().toLowerCase());
            if (existD < s.getCantidad()) {
                System.err.println("Article: " + orig.getFullDescription() + " not enough: " + existD);
                new MaterialToast("Sólo hay " + Focus.entero.format(existD) + " piezas de " + orig.getFullDescription() + " en el almacén " + getAlmacenOrigen().getNombre(), 15000).unhide();
                return;
            }
        }

        // The snapshot has to be taken before the decrement starts, otherwise the before values
        // would already include this transfer.
        fillExist();
        // The same live list is handed to both inventory calls and is later read by
        // finishTransfer, so it must not change while the transfer runs.
        ObservableList<ArticleSale> items = getTransferTable().getItemList();
        // A flag whose change from false to true starts the second step. Because it starts false,
        // the first set(true) fires the listener below.
        final BooleanProperty succ = new SimpleBooleanProperty();
        succ.set(false);

        // The destination increment is chained to the origin's success through this listener, so
        // the destination gains stock only once the origin has been reduced.
        succ.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    // Runs on whichever thread delivered the decrement's success callback.
                    InventoryUpdater.incrementInventory(items, getAlmacenDestino(), new InventoryUpdateCallback() {
                        @Override
                        public void onSuccess() {
                            // The toast and finishTransfer touch UI state and the table, so they
                            // are moved onto the JavaFX application thread.
                            javafx.application.Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    new MaterialToast("¡Inventario actualizado con éxito!").unhide();
                                    finishTransfer();
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            // Clears the snapshot, and then the error toast is queued on the FX
                            // thread. LENGTH_UNDEFINED is the toast length used for both errors.
                            emptyExist();
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    new MaterialToast("¡Hubo un error! Revisa tu conexión y reinténtalo más tarde. ERR_CODE: 9301", MaterialToast.LENGTH_UNDEFINED).unhide();
                                }
                            });
                        }
                    });
                }
            }
        });

        // The first inventory step. Only its onSuccess sets the flag, so an error here prevents
        // the increment and finishTransfer from running.
        InventoryUpdater.decrementInventory(items, getAlmacenOrigen(), new InventoryUpdateCallback() {
            @Override
            public void onSuccess() {
                succ.set(true);
            }

            @Override
            public void onError() {
                emptyExist();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("¡Hubo un error! El almacén de origen no tiene suficientes piezas para realizar la transferencia. ERR_CODE: 8201", MaterialToast.LENGTH_UNDEFINED).unhide();
                    }
                });
            }
        });
    }

    /**
     * Completes each snapshot entry with after values read from the stored Article, attaches each
     * row with its entry to a new ArticleTransfer, stores it, then clears the snapshot and the
     * list.
     */
    private void finishTransfer() {
        ArticleTransfer transfer = new ArticleTransfer();
        for (int i = 0; i < getTransferTable().getItemList().size(); i++) {
            ArticleSale sale = getTransferTable().getItemList().get(i);
            final Article article = FirebaseGlobal.findArticle(sale.getId());
            // Relies on fillExist having created an entry for this article id. emptyExist before
            // this point would leave nothing to read.
            BodegaExist bode = getExistData().get(article.getId());
            // After values are read with the same lower-case name key that fillExist used for the
            // before values.
            bode.getBodega(getAlmacenOrigen()).setAfter(article.getExistenciaBodegaDouble(getAlmacenOrigen().getNombre().toLowerCase()));
            bode.getBodega(getAlmacenDestino()).setAfter(article.getExistenciaBodegaDouble(getAlmacenDestino().getNombre().toLowerCase()));

            transfer.addArticle(sale, bode);
        }

        transfer.setAlmacenDestino(getAlmacenDestino());
        transfer.setAlmacenOrigen(getAlmacenOrigen());
        // The transfer record is stored only after both inventory steps have reported success.
        transfer.insertToFirebase();
        emptyExist();
        // Clearing the list also resets the bound header total to zero.
        clearList();
        new MaterialToast("¡Transferencia registrada!").unhide();
    }

    private void clearList() {
        getTransferTable().getItemList().clear();
    }

    /**
     * Selected origin warehouse, created lazily by almacenOrigenProperty.
     */
    private ObjectProperty<Bodega> almacenOrigen;

    /**
     * Creates the property on first access with this drawer as bean and almacenOrigen as its name,
     * so getters and setters work before anything binds to it.
     */
    public ObjectProperty<Bodega> almacenOrigenProperty() {
        if (almacenOrigen == null) {
            almacenOrigen = new SimpleObjectProperty(this, "almacenOrigen");
        }
        return almacenOrigen;
    }

    public void setAlmacenOrigen(Bodega val) {
        almacenOrigenProperty().set(val);
    }

    public Bodega getAlmacenOrigen() {
        // The cast is needed because the property was created from the raw SimpleObjectProperty
        // type. The value is null until a warehouse is chosen.
        return (Bodega) almacenOrigenProperty().get();
    }
    /**
     * Selected destination warehouse, created lazily in the same way as the origin.
     */
    private ObjectProperty<Bodega> almacenDestino;

    public ObjectProperty<Bodega> almacenDestinoProperty() {
        if (almacenDestino == null) {
            almacenDestino = new SimpleObjectProperty(this, "almacenDestino");
        }
        return almacenDestino;
    }

    public void setAlmacenDestino(Bodega val) {
        almacenDestinoProperty().set(val);
    }

    public Bodega getAlmacenDestino() {
        // Returns null until a destination is chosen, and the save handler checks for that before
        // building the confirmation dialog.
        return (Bodega) almacenDestinoProperty().get();
    }
}

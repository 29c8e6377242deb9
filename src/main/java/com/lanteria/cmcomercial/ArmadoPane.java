/*
 * Shows a screen for recording an Armado for the given Venta. A warehouse selector sits above a
 * table with one row per article of the Venta, and floating cancel and approve buttons are layered
 * over both. Each row shows the requested pieces and the stock in the selected warehouse, and
 * binds a numeric field to the article's custom quantity. Approving copies those quantities into
 * each sale, asks for confirmation, has InventoryUpdater decrement stock in the chosen warehouse
 * and, on success, stores an Armado on the Venta and sets its status to "armada". Cancelling, or
 * hiding the final progress dialog, restores the parent BorderPane's previous view and stops
 * listening to the shared warehouse list.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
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
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

/**
 * The StackPane holds two layers: rootBox with the selector and table below, and aprobarBox with
 * the action buttons above it.
 */
public class ArmadoPane extends StackPane {

    /**
     * The selected warehouse decides the stock figures shown, the field validation and which
     * inventory is decremented, so most row code reads its name.
     */
    private MaterialSelector<Bodega> selector;
    /**
     * save, finishVenta and the row graphics all read quantities directly from this table's item
     * list.
     */
    private MaterialDesignTable<ArticleSale> newList;

    private VBox rootBox;

    /**
     * Copies warehouses added to the shared bodega query list into the selector. Only the first
     * change batch returned by next() is examined, and removals are not mirrored. It is registered
     * in the constructor and removed in resetLayout.
     */
    private ListChangeListener bodegaListener = new ListChangeListener<Bodega>() {
        @Override
        public void onChanged(Change<? extends Bodega> c) {
            if (c.next() && c.wasAdded()) {
                for (Bodega bodega : c.getAddedSubList()) {
                    selector.addItem(bodega);
                }
            }
        }
    };

    /**
     * Builds an Existencia from one sale. It starts from the article's own Existencia or a new one
     * and stamps the article id. Then, for each warehouse in the sale's cantidadesVendidas, it
     * passes popBodega a fresh Bodega whose disponible and fisica both equal the sold quantity.
     * Example: a sale with 3 in one warehouse and 5 in another yields two Bodega entries, 3/3 and
     * 5/5.
     */
    private Existencia getExistencia(Article art, ArticleSale sale) {
        Existencia existencia = art.getExistencia();
        if (existencia == null) {
            existencia = new Existencia();
        }
        existencia.setArticleId(art.getId());
        Set<Bodega> keySet = sale.getCantidadesVendidas().keySet();
        for (Bodega keyBodega : keySet) {
            double cantidad = sale.getCantidadesVendidas().get(keyBodega);
            // A new Bodega is built instead of calling setters on the map key, so the key object
            // is not altered with this article's figures.
            Bodega bodega = new Bodega();
            bodega.setKey(keyBodega.getKey());
            bodega.setNombre(keyBodega.getNombre());
            bodega.setArticleId(art.getId());
            bodega.setDisponible(cantidad);
            bodega.setFisica(cantidad);
            existencia.popBodega(bodega);
        }
        return existencia;
    }

    /**
     * Moves each row's typed quantity into the sale's cantidad and totals the rows. Only a
     * positive total opens the confirmation dialog, which performs the inventory update. Example:
     * rows with 0 and 2 pieces total 2 and the dialog appears; all zeros show the "at least one
     * product" toast instead.
     */
    private void save() {
        // Warning placed inside the confirmation dialog: inventory changes take effect
        // immediately.
        MaterialDisplayText texto = new MaterialDisplayText("La existencia en inventario se acualizará al instante.");
        texto.setColorCode(MaterialColor.material.RED);
        texto.setWrapText(true);
        texto.setFontSize(17);
        texto.setFontWeight(FontWeight.MEDIUM);
        long sumaGlobal = 0;


        for (int i = 0; i < newList.getItemList().size(); i++) {
            ArticleSale sale = newList.getItemList().get(i);
            // finishVenta and refixInventory read getCantidad(), so this copy must happen before
            // either runs.
            sale.setCantidad(sale.getCustomCantidad());
            FirebaseGlobal.findArticle(sale.getId());
            sale.getArticleSale();
            long sumaRecibida = sale.getCantidad();
            sumaGlobal += sumaRecibida;
        }

        // The total is a plain signed sum, so a negative entry in one row can offset a positive
        // entry in another.
        if (sumaGlobal > 0) {
            MaterialConfirmDialog confirmDialog = new MaterialConfirmDialog("Confirmar armado", "¿Deseas registrar el armado de esta orden de venta?", "Confirmar", "Cancelar") {
                @Override
                public void onDialogShown() {
                }

                @Override
                public void onPositiveButton() {
                    // Connection is checked again because time can pass between the approve click
                    // and the confirmation.
                    if (R.firebase.getConnected()) {
                        BooleanProperty fullyDone = new SimpleBooleanProperty();
                        BooleanProperty wasError = new SimpleBooleanProperty();
                        BooleanProperty wasSuccess = new SimpleBooleanProperty();

                        wasError.addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                if (newValue) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            new MaterialToast("¡Hubo un error! Revisa las cantidades ingresadas y reinténtalo").unhide();
                                        }
                                    });
                                    System.err.println("Error while updating inventory!!!");
                                }
                            }
                        });
                        wasSuccess.addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                if (newValue) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            new MaterialToast("¡Éxito actualizando el inventario!").unhide();
                                        }
                                    });
                                    System.err.println("Every inventory was saved!!!");
                                }
                            }
                        });

                        fullyDone.addListener(new ChangeListener<Boolean>() {
                            @Override
                            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                if (newValue) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                            }
                        });

                        // The updater receives a separate list object holding the same rows, not
                        // the table's own item list.
                        ObservableList<ArticleSale> myList = FXCollections.observableArrayList();

                        // The warehouse is captured once, so the decrement and finishVenta use the
                        // same one even if the selector changes before the callback arrives.
                        final Bodega bodega = selector.getSelectionModel().getSelectedItem();

                        for (int i = 0; i < newList.getItemList().size(); i++) {
                            ArticleSale sale = newList.getItemList().get(i);
                            myList.add(sale);
                        }

                        // Only onSuccess leads to finishVenta, which writes the Armado and the
                        // status. On error nothing is written to the Venta, and a retry toast is
                        // shown on the FX thread.
                        InventoryUpdater.decrementInventory(myList, bodega, new InventoryUpdateCallback() {
                            @Override
                            public void onSuccess() {
                                finishVenta(bodega);
                            }

                            @Override
                            public void onError() {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        new MaterialToast("Hubo un error. Reinténtalo más tarde.").unhide();
                                    }
                                });
                            }
                        });

                        // The dialog closes right after the update starts. The outcome is reported
                        // later through toasts and finishVenta's progress dialog.
                        dismiss();
                    } else {
                        new MaterialToast("No hay conexión con el servidor. Inténtalo más tarde.", MaterialToast.LENGTH_LONG).unhide();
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
            confirmDialog.setCustomContent(texto);
            confirmDialog.unhide();
        } else {
            new MaterialToast("No puedes armar sin incluir al menos un producto").unhide();
        }
    }

    /**
     * Assumes the parent is a BorderPane whose left slot holds the previous view. That node is
     * moved to the center, which replaces this pane, and made managed and visible again. Nothing
     * happens while the pane has no parent.
     */
    private void resetLayout() {
        if (getParent() != null) {
            // The listener is detached first so the pane, once removed, no longer adds warehouses
            // to its selector.
            FirebaseGlobal.getBodegaQuery().getQueryList().removeListener(bodegaListener);
            // Left is cleared before the center is set, so the same node is not placed in two
            // slots of the BorderPane at once.
            Node node = ((BorderPane) getParent()).getLeft();
            ((BorderPane) getParent()).setLeft(null);
            ((BorderPane) getParent()).setCenter(node);
            node.setManaged(true);
            node.setVisible(true);
        }
    }

    /**
     * Adds stock back by running the decrement transaction with a negated quantity. Returning 4
     * pieces passes -4, so a stored value of 10 becomes 14. No error or success flags are passed,
     * and the non-negative check cannot stop an increment on a non-negative stock.
     */
    private void incrementInventory(Article article, int quantity, Bodega bodega, final TransactionSuccessCallback<Article> callback) {
        decrementInventory(null, null, article, -quantity, bodega, callback);
    }

    /**
     * Atomically subtracts quantity from the Firebase counter at article-inventory/<article
     * id>/<warehouse name>/cantidad. The returned property turns true once the transaction
     * completes, whether or not it committed. When non-null, error or success is set to true and
     * callback receives the commit result. A zero quantity skips the database and reports success
     * at once.
     */
    private BooleanProperty decrementInventory(final BooleanProperty error, final BooleanProperty success, final Article article, final int quantity, Bodega bodega, final TransactionSuccessCallback<Article> callback) {
        final BooleanProperty doneProperty = new SimpleBooleanProperty();
        doneProperty.set(false);

        if (quantity != 0) {
            // The warehouse segment comes from its display name, lower-cased and trimmed, so names
            // differing only in case or outer spaces address the same node.
            DatabaseReference inventoryRef = Firebase.getReference("article-inventory/" + article.getId() + "/" + bodega.getNombre().toLowerCase().trim() + "/cantidad");
            System.out.println("REF: " + inventoryRef.toString());

            inventoryRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    System.err.println("Transaction: " + article.getId());
                    // Firebase may call doTransaction more than once, retrying when the server
                    // value differs from the one used. A missing value aborts rather than being
                    // treated as zero.
                    Integer currentValue = mutableData.getValue(Integer.class);
                    if (currentValue == null) {
                        return Transaction.abort();
                    }

                    // Stock may not go below zero. With 10 stored, a quantity of 3 writes 7, while
                    // 12 aborts and leaves 10.
                    if (currentValue - quantity >= 0) {
                        mutableData.setValue(currentValue - quantity);
                        System.err.println("Mutable: " + mutableData.getValue().toString());
                        return Transaction.success(mutableData);
                    } else {
                        return Transaction.abort();
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot datasnapshot) {
                    // onComplete may run off the FX thread, so listeners on these properties must
                    // hand any UI work to Platform.runLater.
                    doneProperty.set(true);
                    System.err.println("Commited: " + commited);
                    // Not committed covers both an abort from doTransaction and a database error.
                    if (!commited) {
                        if (callback != null) {
                            callback.onTransactionComplete(article, false);
                        }
                        if (error != null) {
                            error.set(true);
                        }
                    } else {
                        if (success != null) {
                            success.set(true);
                        }
                        if (callback != null) {
                            callback.onTransactionComplete(article, true);
                        }
                    }
                }
            });
        } else {
            // A zero quantity needs no write, so it counts as done and successful immediately.
            doneProperty.set(true);
            if (success != null) {
                success.set(true);
            }
        }
        return doneProperty;
    }

    /**
     * The Venta being assembled. Its key links the Armado and each article's enVenta entry, and
     * finishVenta writes the result back to it.
     */
    private Venta venta;

    /**
     * Builds both layers and fills the selector with the warehouses already loaded, then follows
     * later additions. Next it loads the Venta's articles into the table. Finally it selects the
     * first warehouse, if any, because row graphics and field validation read the selected
     * warehouse's name.
     */
    public ArmadoPane(Venta venta) {
        this.venta = venta;
        rootBox = new VBox();
        rootBox.setPrefHeight(1080);

        getChildren().add(rootBox);

        MaterialFloatingButton aprobarButton = new MaterialFloatingButton("");
        aprobarButton.setIcon("/verified.png");
        aprobarButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The offline case is handled here, with a long toast, before any quantities are
                // copied.
                if (R.firebase.getConnected()) {
                    save();
                } else {
                    new MaterialToast("No tienes conexión a internet. Reestablece tu conexión y reinténtalo.", MaterialToast.LENGTH_LONG).unhide();
                }
            }
        });

        MaterialFloatingButton cancelarButton = new MaterialFloatingButton("ic_remove");
        cancelarButton.setColorCode(MaterialColor.material.RED);
        cancelarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                resetLayout();
            }
        });

        HBox cancelarBox = new HBox(cancelarButton);
        cancelarBox.setPadding(new Insets(0, 0, 8, 0));

        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);
        // Cancel sits above approve in a bottom-right column; the growing spanBox pushes that
        // column to the right edge.
        VBox actionsBox = new VBox(cancelarBox, aprobarButton);
        actionsBox.setAlignment(Pos.BOTTOM_RIGHT);
        HBox aprobarBox = new HBox(spanBox, actionsBox);
        aprobarBox.setAlignment(Pos.BOTTOM_RIGHT);
        aprobarBox.setPrefHeight(1080);
        // Picking is off for the overlay and its spacer, so clicks on their empty areas reach the
        // selector and table underneath.
        aprobarBox.setPickOnBounds(false);
        spanBox.setPickOnBounds(false);

        getChildren().add(aprobarBox);

        aprobarBox.setPadding(new Insets(16));

        selector = new MaterialSelector<Bodega>() {
            @Override
            public String getDataString(Bodega valor) {
                return valor.getNombre();
            }
        };
        selector.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Bodega>() {
            @Override
            public void changed(ObservableValue<? extends Bodega> observable, Bodega oldValue, Bodega newValue) {
                // Existences depend on the selected warehouse, so redraw the rows
                if (newList != null) {
                    newList.getTable().refresh();
                }

            }
        });
        // Warehouses loaded before this pane existed are added here, because bodegaListener only
        // reacts to later additions.
        for (Bodega bodega : FirebaseGlobal.bodegaQuery.getQueryList()) {
            selector.addItem(bodega);
        }
        FirebaseGlobal.getBodegaQuery().getQueryList().addListener(bodegaListener);
        MaterialLabel selectorLabel = new MaterialLabel("Cambiar almacén a todos los artículos");
        selector.setPrefWidth(500);
        selector.setLabel(selectorLabel);
        VBox selectorBox = new VBox(selectorLabel, selector);
        selectorBox.setPadding(new Insets(16, 16, 0, 16));
        rootBox.getChildren().add(selectorBox);

        // getLayout builds each row graphic and fillGraphic fills it per item. fillGraphic finds
        // the pieces by the ids set in getLayout, so those ids must match.
        newList = new MaterialDesignTable<ArticleSale>() {

            @Override
            public Property[] getObservedProperties(ArticleSale t) {
                return null;
            }

            @Override
            public void onRowAdded(ListChangeListener.Change change, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change change, Object removedObject) {

            }

            @Override
            public Node getLayout() {
                MaterialDisplayText text = new MaterialDisplayText("");
                text.setFontSize(20);
                text.setColorCode(MaterialColor.material.TEAL);
                text.setFontWeight(FontWeight.MEDIUM);
                text.setWrapText(true);

                MaterialDisplayText text2 = new MaterialDisplayText("");
                text2.setFontSize(18);
                MaterialDisplayText text3 = new MaterialDisplayText("");
                text3.setColorCode(MaterialColor.material.CYAN);
                text3.setFontSize(18);
                text2.setColorCode(MaterialColor.material.CYAN);

                text.setId("primary_text");
                text3.setId("terciary_text");
                text2.setId("secondary_text");

                text.setPadding(new Insets(0, 0, 8, 0));

                MaterialDisplayText label2 = new MaterialDisplayText("Precio:");
                label2.setFontSize(15);
                label2.setColorCode(MaterialColor.material.BLACK_54);
                label2.setPadding(new Insets(0, 4, 0, 0));

                MaterialDisplayText id = new MaterialDisplayText("");
                id.setId("id_text");
                id.setColorCode(MaterialColor.material.GREEN);
                id.setFontSize(19);

                HBox spanBox = new HBox();
                HBox.setHgrow(spanBox, Priority.ALWAYS);

                MaterialDisplayText labelDisponibles = new MaterialDisplayText("Piezas solicitadas:");
                labelDisponibles.setFontSize(15);
                MaterialDisplayText textDisponibles = new MaterialDisplayText("");
                textDisponibles.setFontSize(18);
                textDisponibles.setColorCode(MaterialColor.material.CYAN);
                textDisponibles.setId("disponibles_text");
                labelDisponibles.setColorCode(MaterialColor.material.BLACK_54);

                labelDisponibles.setPadding(new Insets(0, 4, 0, 8));

                MaterialDisplayText labelExistentes = new MaterialDisplayText("Piezas existentes:");
                labelExistentes.setFontSize(15);
                labelExistentes.setColorCode(MaterialColor.material.BLACK_54);
                labelExistentes.setPadding(new Insets(0, 4, 0, 8));

                MaterialDisplayText textExistentes = new MaterialDisplayText("");
                textExistentes.setFontSize(18);
                textExistentes.setColorCode(MaterialColor.material.INDIGO);
                textExistentes.setId("existentes_text");

                VBox box = new VBox(new HBox(label2, text2), new HBox(labelDisponibles, textDisponibles), new HBox(labelExistentes, textExistentes));

                new MaterialFloatingButton("ic_plus");

                HBox spanBox2 = new HBox();
                HBox.setHgrow(spanBox2, Priority.ALWAYS);

                // Flags the field when the entered pieces exceed the article's stock in the
                // selected warehouse. With 5 on hand, 5 is accepted and 6 is flagged. The row's
                // ArticleSale comes from userData, which fillGraphic sets; without it the value is
                // never flagged.
                final MoneyTextField field = new MoneyTextField("Piezas armadas") {
                    @Override
                    public boolean onError(String valor) {
                        ArticleSale value = (ArticleSale) getUserData();
                        if (value != null) {
                            return FirebaseGlobal.findArticle(value.getId()).getExistenciaBodegaDouble(selector.getSelectionModel().getSelectedItem().getNombre()) >= currencyToDouble(valor) ? false : true;
                        } else {
                            System.err.println("Article is null for this ArmadoPane row");
                        }
                        return false;
                    }
                };
                field.setFocusFormat(Focus.entero);
                field.setErrorText("Revisa las piezas");
                field.setId("recibidas_field");
                field.lockLetters();
                // The field starts at 0, so an untouched row adds nothing to save's total.
                field.setText(Focus.entero.format((long) 0));

                final LoteField loteField = new LoteField();
                loteField.setId("lote_field");

                final MaterialCheckBox usaLoteBox = new MaterialCheckBox("Agregar lote");

                final VBox loteBox = new VBox();

                // Ticking the box inserts this row's loteField into loteBox, and unticking removes
                // it, so the lot entry takes space only when wanted.
                usaLoteBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        if (newValue) {
                            loteBox.getChildren().add(loteField);
                        } else {
                            loteBox.getChildren().remove(loteField);
                        }
                    }
                });

                // Top line holds the title and the lot checkbox. The second line holds price,
                // requested pieces and stock, then the lot box and the pieces field at the right.
                VBox piezasBox = new VBox(new HBox(text, spanBox, usaLoteBox), new HBox(box, spanBox2, loteBox, field));
                return piezasBox;
            }

            // The title joins the description with the optional contenido and, when a lote is set,
            // its key and month in Spanish. disponibles shows the requested quantity, and
            // existentes shows the stock in the selected warehouse.
            @Override
            public void fillGraphic(Node graphic, ArticleSale value) {
                ((MaterialDisplayText) graphic.lookup("#primary_text")).setText(value.getDescription() + ((value.getContenido() != null) ? " " + value.getContenido() : "") + ((value.getLote() != null) ? " " + value.getLote().getKey() + " " + value.getLote().getMes().toSpanishString() : ""));
                ((MaterialDisplayText) graphic.lookup("#secondary_text")).setText(Focus.moneda.format(value.getPrecio()));
                ((MaterialDisplayText) graphic.lookup("#disponibles_text")).setText(Focus.entero.format(value.getCantidad()));
                ((MaterialDisplayText) graphic.lookup("#existentes_text")).setText(Focus.entero.format(FirebaseGlobal.findArticle(value.getId()).getExistenciaBodegaDouble(selector.getSelectionModel().getSelectedItem().getNombre())));
                // The field's userData holds the sale it is currently bound to. It lets onError
                // find the article and lets this method undo the previous binding.
                MoneyTextField vendidasField = (MoneyTextField) graphic.lookup("#recibidas_field");
                ArticleSale before = null;
                if (vendidasField.getUserData() != null) {
                    before = (ArticleSale) vendidasField.getUserData();
                }
                vendidasField.setUserData(value);
                // The same graphic can be filled again with a different item, so the binding to
                // the previous sale is removed first. Otherwise typing would also keep changing
                // the old sale's customCantidad.
                if (before != null) {
                    vendidasField.valueProperty().unbindBidirectional((Property) before.customCantidadProperty());
                }
                vendidasField.valueProperty().bindBidirectional((Property) value.customCantidadProperty());
            }
        };

        rootBox.getChildren().add(newList);
        newList.getTable().setPrefHeight(1080);

        newList.addItems(venta.getArticles());

        // Selecting after the rows are added fires the selection listener, which refreshes them to
        // show that warehouse's stock.
        if (selector.getItems().size() > 0) {
            selector.getSelectionModel().select(0);
        }
    }

    /**
     * Pairs one sale with its done, error and success flags; refixInventory reads the error flag
     * to decide which sales to give back.
     */
    private class ArticleArmado {

        private BooleanProperty done;
        private BooleanProperty error;
        private BooleanProperty success;
        private ArticleSale sale;

        public ArticleArmado(ArticleSale article, BooleanProperty prop, BooleanProperty error, BooleanProperty success) {
            this.done = prop;
            this.error = error;
            this.success = success;
            this.sale = article;
        }

        public ArticleSale getSale() {
            return sale;
        }

        public BooleanProperty successProperty() {
            return success;
        }

        public BooleanProperty errorProperty() {
            return error;
        }

        public BooleanProperty doneProperty() {
            return done;
        }
    }

    /**
     * Gives stock back for each entry whose error flag is false, adding its cantidad, truncated to
     * int, to the warehouse selected at call time. Entries flagged as errors are skipped;
     * decrementInventory sets error only when a transaction did not commit.
     */
    private void refixInventory(ObservableList<ArticleArmado> list) {
        for (ArticleArmado armado : list) {
            if (!armado.errorProperty().get()) {
                ArticleSale sale = armado.getSale();
                incrementInventory(FirebaseGlobal.findArticle(sale.getId()), (int) sale.getCantidad(), (Bodega) selector.getSelectionModel().getSelectedItem(), null);
            }
        }
    }

    /**
     * Builds an Armado tied to the warehouse and the Venta, with one ArticleSale per table row
     * carrying its lote, assembled quantity and the article's key. Each article's enVenta entry
     * for this Venta is then closed and the article saved. The Venta receives the Armado and
     * status "armada", its changed properties are passed to putUpdate, and updateToFirebase runs
     * on the FX thread behind a progress dialog.
     */
    private void finishVenta(Bodega bodega) {
        System.out.println("ARMADO: finishing");
        final Armado ingreso = new Armado();
        ingreso.setBodegaId(bodega.getKey());
        ingreso.setBodegaName(bodega.getNombre());
        ingreso.setVentaId(venta.getKey());

        for (int i = 0; i < newList.getItemList().size(); i++) {
            ArticleSale sale = newList.getItemList().get(i);
            Article original = FirebaseGlobal.findArticle(sale.getId());
            ArticleSale toIngreso = sale.getArticleSale();
            toIngreso.setLote(sale.getLote());
            long sumaRecibida = sale.getCantidad();
            toIngreso.setCantidad(sumaRecibida);
            // The id is set to the article's key, which the second loop uses to look the article
            // up again.
            toIngreso.setId(original.getKey());
            ingreso.addArticle(toIngreso);
        }

        for (int i = 0; i < ingreso.getArticles().size(); i++) {
            ArticleSale compraArticle = (ArticleSale) ingreso.getArticles().get(i);
            Article original = FirebaseGlobal.findArticle(compraArticle.getId());
            updateEnVenta(original, compraArticle);
            original.updateToFirebase();
        }
        System.out.println("Setting armado to venta");
        venta.setArmado(ingreso);
        venta.updateStatus("armada");
        // Each of the three properties changed above is passed to putUpdate before
        // updateToFirebase is called below.
        venta.putUpdate(venta.armadoProperty());
        venta.putUpdate((Property) venta.statusProperty());
        venta.putUpdate(venta.statusChangesProperty());
        // UI work is posted to the FX thread because this method is reached from the inventory
        // update callback, which may run elsewhere.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                final MaterialConfirmDialog dialog = new MaterialConfirmDialog("Registrando armado", "Por favor, espera mientras se registra el armado...") {

                    @Override
                    public void onDialogShown() {

                    }

                    @Override
                    public void onDialogHidden() {
                        resetLayout();
                    }

                    @Override
                    public void onDialogKeyReleased(KeyEvent event) {
                    }

                    @Override
                    public void onDialogKeyPressed(KeyEvent event) {

                    }
                };
                // Clicking cannot close the progress dialog; it closes through dismiss() in the
                // update callback, and hiding it then triggers resetLayout.
                dialog.setHideOnClick(false);
                MaterialProgressBar bar = new MaterialProgressBar();

                dialog.setCustomContent(bar);
                dialog.unhide();

                venta.updateToFirebase(new FirebaseUpdateCallback() {
                    @Override
                    public void onUpdatedToFirebase(final String key, Object object) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("DROWZEE: " + key);
                                dialog.dismiss();
                                new MaterialToast("La venta " + key + " se ha armado").unhide();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Finds the article's enVenta entry keyed by this Venta's key. When the entry exists, it is
     * marked finished with the text "true", given the assembled quantity and stamped with the
     * current time. putUpdate on enVentaProperty runs whether or not the entry was found.
     */
    private void updateEnVenta(Article art, ArticleSale s) {
        ArticleSale enCompra = (ArticleSale) art.getEnVenta().get(venta.getKey());
        if (enCompra != null) {
            enCompra.setMovimientoFinalizado("true");
            enCompra.setCantidadArmada(s.getCantidad());
            enCompra.setVentaTimestamp(System.currentTimeMillis());
        }
        art.putUpdate(art.enVentaProperty());
    }

    /**
     * Builds one removable line of pieces: an integer field starting at 0, a label and a close
     * button. The close button removes the line only when its parent has more than one child, so
     * the last line stays and a toast explains why.
     */
    private HBox getExtraPiezasLine() {
        MaterialLabel label = new MaterialLabel("");

        VBox labelBox = new VBox(label);
        labelBox.setPadding(new Insets(0, 16, 0, 16));

        final MoneyTextField field = new MoneyTextField("Piezas");
        field.setPadding(new Insets(4, 0, 0, 0));
        field.setFocusFormat(Focus.entero);
        field.setId("recibidas_field");
        field.lockLetters();
        field.setText(Focus.entero.format((long) 0));

        MaterialIconButton iconMinus = new MaterialIconButton("ic_close");
        iconMinus.setColorCode(MaterialColor.material.WHITE);
        iconMinus.setMini(true);

        final HBox lineBox = new HBox(field, labelBox, iconMinus);

        iconMinus.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (lineBox.getParent() != null) {
                    Pane par = (Pane) lineBox.getParent();
                    if (par.getChildren().size() > 1) {
                        // The line is removed by its index in the parent's children.
                        int index = par.getChildren().indexOf(lineBox);
                        par.getChildren().remove(index);
                    } else {
                        new MaterialToast("Debes ingresar al menos una línea de piezas").unhide();
                    }
                }
            }
        });
        return lineBox;
    }

    /**
     * Returns a container of piece lines that starts with one line; its id, piezas_container, lets
     * callers look it up.
     */
    private VBox getNewPiezasContainer() {
        VBox box = new VBox();
        box.setId("piezas_container");
        box.getChildren().add(getExtraPiezasLine());
        return box;
    }
}

/*
 * Builds the sales screen as four tabs: orders in process, sent orders, a new-order tab and the
 * order history. Each list is paired with a SaleDrawer that shows the clicked sale. The new-order
 * tab combines an ArticleSearchTable with a VentaDrawer that holds the chosen client and the lines
 * being sold. Lines come from the table's enter action, or from the global article dialog that the
 * add button or the space key opens. The save button checks the client and lines, asks for credit
 * days and invoice type, builds a Venta, saves it to Firebase and clears the drawer, while
 * showSale jumps to the history tab filtered to one sale.
 */
package com.lanteria.cmcomercial.venta;

import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.ObjectEvent;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.VentaAbonoDrawer;
import com.lanteria.cmcomercial.VentaFinishedList;
import com.lanteria.cmcomercial.VentaHistoryList;
import com.lanteria.cmcomercial.VentaOrdenList;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleCostoDialog;
import com.lanteria.cmcomercial.articles.ArticleDialog;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.articles.ArticleSearchTable;
import com.lanteria.material.components.FlatButton;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.FirebaseAutoincrementCallback;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SaleTabPane extends MaterialTabPane {

    /**
     * Drawers for the in-process, sent and history tabs; each one shows the sale last clicked in
     * its list.
     */
    private SaleDrawer drawerInfo;
    private SaleDrawer enviadosInfo;
    private SaleDrawer historialInfo;
    /**
     * Holds the client and article lines of the order being built; its ventaTable is read by the
     * save button, the enter handler and showSearchDialog.
     */
    private VentaDrawer drawer;
    private VentaAbonoDrawer drawerAbono;

    /**
     * Assigned in the constructor and kept as a field because showSale uses it later, which is why
     * showSale checks it for null.
     */
    private VentaHistoryList historialList;
    private BorderPane ventaBorderPane;

    /**
     * Looks the sale up by id, shows it in the history drawer, filters the history list to that
     * id, selects tab index 3 (the fourth tab added, the history) and sets the list's start date
     * from getYesterday of the sale's date.
     */
    public void showSale(String idVenta) {
        if (historialList != null) {
            System.err.println("Showing venta!");
            Venta v = FirebaseGlobal.findVenta(idVenta);
            historialInfo.setVenta(v);
            historialList.overrideFilterField(idVenta);
            getTabs().getTabAt(3).select();
            historialList.setStartDate(v.getDate().getYesterday());
        } else {
            System.err.println("Historial list is still null");
        }
    }

    /**
     * Builds a drawer for one sale with a fixed width of 500; getVentaAbonoInfo below does the
     * same with a VentaAbonoDrawer.
     */
    private VentaDrawer getVentaInfo(Venta v) {
        VentaDrawer d = new VentaDrawer(v);
        d.setDrawerWidth(500);
        return d;
    }

    private VentaAbonoDrawer getVentaAbonoInfo(Venta v) {
        VentaAbonoDrawer d = new VentaAbonoDrawer(v);
        d.setDrawerWidth(500);
        return d;
    }

    public SaleTabPane() {
        setTitle("Ventas");
        setIcon("/ventas.png");

        // Overridden so that the drawer's no-client case selects tab 0, the orders in process.
        drawer = new VentaDrawer() {
            @Override
            public void whenClienteNull() {
                SaleTabPane.this.getTabs().getTabAt(0).select();
            }
        };
        FlatButton addButton = new FlatButton("Agregar Artículo");
        addButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                showSearchDialog();
            }
        });

        MaterialFloatingButton saveButton = new MaterialFloatingButton("ic_save");
        saveButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Both conditions are tested together so that one toast names the first problem: a
                // missing client is reported before an empty article list.
                if (drawer.getVentaTable().getItemList().size() <= 0 || drawer.getSelectedCliente() == null) {
                    if (drawer.getSelectedCliente() == null) {
                        new MaterialToast("No ha seleccionado un cliente para la orden de venta").unhide();
                    } else {
                        new MaterialToast("No ha agregado ningún artículo a la venta").unhide();
                    }
                } else {
                    // The dialog and its fields are created anew on each click, so credit days and
                    // the F/R choice never carry over from an earlier save.
                    MaterialTextField dias = new MaterialTextField("Días de crédito");
                    MaterialRadioButton facturaButton = new MaterialRadioButton("F");
                    MaterialRadioButton remisionButton = new MaterialRadioButton("R");
                    ToggleGroup group = new ToggleGroup();
                    facturaButton.setToggleGroup(group);
                    remisionButton.setToggleGroup(group);
                    facturaButton.setPadding(new Insets(0, 8, 0, 0));
                    // Factura is preselected, so a type is chosen unless the user changes it.
                    facturaButton.setSelected(true);
                    remisionButton.setPadding(new Insets(0, 0, 0, 8));
                    HBox cajaRadio = new HBox(facturaButton, remisionButton);
                    cajaRadio.setAlignment(Pos.CENTER);
                    cajaRadio.setPadding(new Insets(8));
                    dias.setPadding(new Insets(8));
                    // The trimmed text is later passed to Integer.parseInt, which accepts only an
                    // optional sign and digits; for example "30" gives 30 credit days.
                    dias.lockLetters();
                    MaterialConfirmDialog dialog = new MaterialConfirmDialog("Registrar orden de venta",
                            "Ingresa los días de crédito tras el envío del lote:", "Registrar", "Cancelar") {
                        @Override
                        public void onPositiveButton() {
                            Cliente selectedCliente = drawer.getSelectedCliente();
                            // The client is read again here because it may have changed while the
                            // dialog was open; an empty days field is refused with a toast naming
                            // the client's trade name.
                            if (selectedCliente != null && !dias.getTrimmedText().equals("")) {
                                final Venta venta = new Venta();
                                // The sale stores the client's getSpawn value rather than the
                                // Cliente itself.
                                venta.setCliente(selectedCliente.getSpawn());

                                if (facturaButton.isSelected()) {
                                    venta.setTipo(Venta.TIPO_FACTURA);
                                } else if (remisionButton.isSelected()) {
                                    venta.setTipo(Venta.TIPO_REMISION);
                                }
                                venta.setDias(Integer.parseInt(dias.getTrimmedText()));
                                // Every line in the drawer's table is added to the sale, in table
                                // order.
                                for (int i = 0; i < drawer.getVentaTable().getItemList().size(); i++) {
                                    ArticleSale a = drawer.getVentaTable().getItemList().get(i);
                                    venta.addArticle(a);
                                }
                                // The callback runs once the new key exists. For each sold article
                                // it finds the stored Article by id, records the line under the
                                // key with addEnventa and writes back only its enVenta property.
                                // Then it queues the PDF report with Platform.runLater, so the
                                // report runs on the JavaFX thread whatever thread the callback
                                // arrives on.
                                venta.saveToFirebase(true, new FirebaseAutoincrementCallback<Venta>() {
                                    @Override
                                    public void onInsertedToFirebase(String key, Venta venta) {
                                        System.err.println("SAVED TO FIREBASE SUCCESS!");
                                        System.out.println("Key " + key);
                                        for (ArticleSale a : venta.getArticles()) {
                                            Article o = FirebaseGlobal.findArticle(a.getId());
                                            o.addEnventa(key, a);
                                            System.out.println("Original " + o.getKey());
                                            o.updateToFirebase(o.enVentaProperty());
                                        }

                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                R.reports.printRealVentaReport(venta, R.reports.PDF, true);
                                            }
                                        });
                                    }
                                });
                                System.err.println("CALLED SAVE TO FIREBASE!!! FROM VENTA SALTETABPANE.JAVA LINE 227");
                                // The drawer is cleared and the dialog dismissed right after the
                                // save starts, without waiting for the callback, so the form is
                                // empty for the next order while the save finishes.
                                drawer.setSelectedCliente(null);
                                drawer.getVentaTable().removeAllItems();
                                dismiss();
                            } else if (selectedCliente == null) {
                                new MaterialToast("No ha seleccionado un cliente para la orden de venta").unhide();
                            } else {
                                new MaterialToast("Escribe los días de crédito para la orden de venta del cliente "
                                        + selectedCliente.getNombreComercial() + ":").unhide();
                            }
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
                    // Pressing Enter in the days field runs the same path as the Registrar button.
                    dias.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            dialog.onPositiveButton();
                        }
                    });
                    // The radio row sits above the days field in the dialog body.
                    dialog.setCustomContent(new VBox(cajaRadio, dias));
                    dialog.unhide();
                }
            }
        });

        final BorderPane aprobadosPane = new BorderPane();
        aprobadosPane.setPadding(new Insets(16));
        // Each SaleDrawer is built with the pane that holds it and then placed on that pane's
        // right side.
        drawerInfo = new SaleDrawer(aprobadosPane);
        ventaBorderPane = new BorderPane();

        final BorderPane historialPane = new BorderPane();
        enviadosInfo = new SaleDrawer(ventaBorderPane);
        historialInfo = new SaleDrawer(historialPane);

        ventaBorderPane.setRight(enviadosInfo);
        aprobadosPane.setRight(drawerInfo);

        // Removing the sale the drawer shows clears the drawer; sales are matched by key, not by
        // object identity.
        VentaOrdenList aprobadosList = new VentaOrdenList() {
            @Override
            public void onVentaClicked(Venta v, MouseEvent event) {
                drawerInfo.setVenta(v);
            }

            @Override
            public void onVentaRemoved(Venta v) {
                if (drawerInfo.getVenta() != null) {
                    if (v.getKey().equals(drawerInfo.getVenta().getKey())) {
                        drawerInfo.setVenta(null);
                    }
                }
            }
        };
        VentaFinishedList porRevisarList = new VentaFinishedList() {
            @Override
            public void onVentaClicked(Venta v, MouseEvent event) {
                enviadosInfo.setVenta(v);
            }

            @Override
            public void onVentaRemoved(Venta v) {
                // Unlike the in-process list, this handler also accepts a null removed sale and
                // then does nothing.
                if (v != null && enviadosInfo.getVenta() != null) {
                    if (v.getKey().equals(enviadosInfo.getVenta().getKey())) {
                        enviadosInfo.setVenta(null);
                    }
                }
            }
        };
        ventaBorderPane.setPadding(new Insets(16));
        ventaBorderPane.setCenter(porRevisarList);
        historialPane.setPadding(new Insets(16));
        historialPane.setRight(historialInfo);

        // Only the click is overridden here, so this class does not clear the history drawer when
        // a sale leaves the list.
        historialList = new VentaHistoryList() {
            @Override
            public void onVentaClicked(Venta v, MouseEvent event) {
                historialInfo.setVenta(v);
            }

        };
        historialPane.setCenter(historialList);
        aprobadosPane.setCenter(aprobadosList);
        // The order of addTab sets the indexes used elsewhere: 0 in process, 1 sent, 2 new order
        // (carrying the save button), 3 history.
        addTab("Órdenes en proceso", aprobadosPane);
        addTab("Órdenes enviadas", ventaBorderPane);
        final BorderPane newOrderPane = new BorderPane();
        final ArticleSearchTable table = new ArticleSearchTable();
        table.setOnEnter(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The event must be an ObjectEvent carrying an ArticleSale; the stored Article
                // with the same id supplies the available stock.
                ArticleSale art = (ArticleSale) ((ObjectEvent) event).getObject();
                Article orig = FirebaseGlobal.findArticle(art.getId());
                // Stock is checked twice, first for the entered amount alone and then, if the
                // article is already listed, for the sum; with 10 available, 4 listed and 7
                // entered, 7 passes but 11 fails and the line stays at 4.
                if (art.getCantidad() <= orig.getExistencia().getDisponible()) {
                    boolean add = true;
                    for (ArticleSale a : drawer.getVentaTable().getItemList()) {
                        // Ids match ignoring case; a match merges into the existing line instead
                        // of adding a second row, and add is cleared even when the merge is
                        // refused.
                        if (a.getId().equalsIgnoreCase(art.getId())) {
                            if (a.getCantidad() + art.getCantidad() <= orig.getExistencia().getDisponible()) {
                                a.setCantidad(a.getCantidad() + art.getCantidad());
                            } else {
                                new MaterialToast("No hay suficientes disponibles").unhide();
                            }
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        drawer.getVentaTable().addItem(art);
                    }
                } else {
                    new MaterialToast("No hay suficientes disponibles").unhide();
                }

            }
        });
        newOrderPane.setCenter(table);
        newOrderPane.setRight(drawer);
        addTab("Nueva nota", newOrderPane, saveButton);
        addTab("Historial de órdenes", historialPane);
        // A client must be chosen before the new order tab can be opened
        getTabs().getTabAt(2).setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The search field is focused on every click of this tab, before the client check.
                table.focusSearchField();
                // Clicking while another tab is selected and no client is chosen reselects that
                // tab and opens the client menu; choosing from the menu then opens the new-order
                // tab and focuses the search.
                if (getTabs().getSelectedTabIndex() != 2 && drawer.getSelectedCliente() == null) {
                    getTabs().getTabAt(getTabs().getSelectedTabIndex()).select();
                    MaterialDropdownMenu selectDialog = drawer.getSelectClienteDialog(getTabs().getTabAt(2), new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            getTabs().getTabAt(2).select();
                            table.focusSearchField();
                        }
                    });
                    selectDialog.unhide();
                } else {
                    getTabs().getTabAt(2).select();
                }

            }
        });

    }

    @Override
    public EventHandler<KeyEvent> getWhenKeyPressed() {
        return new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Space pressed anywhere in this pane opens the article search dialog.
                if (event.getCode().equals(KeyCode.SPACE)) {
                    showSearchDialog();
                }
            }
        };
    }

    @Override
    public void onPaneShown() {
    }

    /**
     * Opens the shared article picker; the chosen article is turned into an ArticleSale and, if it
     * is not already in the table, goes through ArticleCostoDialog, whose onArticleSet adds it.
     */
    private void showSearchDialog() {
        ArticleDialog.getGlobalArticleDialog(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                Article selected = (Article) ((ObjectEvent) event).getObject();
                ArticleSale onSale = selected.getArticleSale();
                // Membership is tested with the items list's contains, that is ArticleSale.equals;
                // unlike the enter handler, a repeat is refused rather than merged.
                if (!drawer.getVentaTable().getTable().getItems().contains(onSale)) {
                    ArticleCostoDialog dialog = new ArticleCostoDialog(onSale) {
                        @Override
                        public void onArticleSet(ArticleSale set) {
                            drawer.getVentaTable().addItem(set);
                        }
                    };
                    dialog.unhide();
                } else {
                    new MaterialToast("El artículo ya está en la lista").unhide();
                }
            }
        }).unhide();
    }
}

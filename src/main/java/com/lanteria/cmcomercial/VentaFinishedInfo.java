/*
 * Builds a JavaFX detail pane for one sale (Venta) and redraws it from that sale's data whenever
 * reload runs. The constructor stores the sale and a central VBox, then calls reload. reload
 * clears the VBox and rebuilds each section, including margin, status box, seller, invoice folio,
 * transport, payment balance and the payment table, and then sets a bottom action bar. The confirm
 * dialogs write status changes back through updateToFirebase and call reload again so the pane
 * shows the new stage. Listeners on the sale's payment and status-change properties keep the
 * balance, the table and the action buttons current between reloads.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Focus;

/**
 * BorderPane whose center is rootBox and whose bottom slot is reused during reload: first for a
 * single confirm button, then for the final action bar.
 */
public class VentaFinishedInfo extends BorderPane {

    /**
     * Sale shown by this pane, set once in the constructor; reload and both dialogs read it and
     * write to it.
     */
    private Venta venta;
    /**
     * Container that reload empties and refills, so it must exist before the first reload call.
     */
    private VBox rootBox;
    /**
     * Payment table, created anew on each reload before initColumns runs, which is why initColumns
     * can't be called on its own beforehand.
     */
    private MaterialTable<Abono> ventaTable;


    private ChangeListener changeListener = new ChangeListener() {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            ventaTable.getTable().refresh();
        }
    };

    /**
     * Outer pane supplied by the caller; the product return button swaps its center, and does
     * nothing when this is null.
     */
    private BorderPane borderPane;

    /**
     * Builds the cell factories and adds the columns to ventaTable, so reload must create
     * ventaTable before calling this.
     */
    private void initColumns(){
        // Columna de cantidad
        MaterialTableColumn idColumn = new MaterialTableColumn("Cantidad");
        idColumn.setMinWidth(100);

        // PropertyValueFactory finds the cantidadAbonada property or getter on each row object by
        // reflection, giving the paid amount of one payment.
        idColumn.setCellValueFactory(new PropertyValueFactory("cantidadAbonada"));
        idColumn.setCellFactory(column -> {
            return new TableCell<Article, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused while scrolling, so an empty or null slot must clear its
                    // text or it would keep the amount of a row shown earlier.
                    if (item != null && !empty) {
                        setStyle("-fx-text-fill: "+ MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:18px;");
                        // Focus.moneda formats the double as a currency string for display; the
                        // raw number is not shown.
                        setText(Focus.moneda.format(item));
                    } else {
                        setText(null);
                    }
                }
            };
        });

        // Columna de descripción
        MaterialTableColumn nameColumn = new MaterialTableColumn("Descripción");
        nameColumn.setPrefWidth(400);

        nameColumn.setCellValueFactory(new PropertyValueFactory("description"));

        // Columna de cantidad
        MaterialTableColumn cantidadColumn = new MaterialTableColumn("C.");
        cantidadColumn.setPrefWidth(60);

        cantidadColumn.setCellValueFactory(new PropertyValueFactory("cantidad"));
        // Columna de importe
        MaterialTableColumn importeColumn = new MaterialTableColumn("Importe");
        importeColumn.setMinWidth(100);
        importeColumn.setCellValueFactory(new PropertyValueFactory("importe"));
        // Columna de cantidad
        idColumn.setCellFactory(column->{
            return new TableCell<Article, Double>() {
                @Override
                protected void updateItem(Double item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setStyle("-fx-text-fill: "+ MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:18px;");
                        setText(Focus.moneda.format(item));
                    } else {
                        setText(null);
                    }
                }
            };
        });
        // Columna de descripción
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
        // Columna de cantidad
        cantidadColumn.setCellFactory(column->{
            return new TableCell<Article, Long>() {
                @Override
                protected void updateItem(Long item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item != null && !empty) {
                        setStyle("-fx-text-fill: "+ MaterialColor.material.TEAL.getStandardWebCode()+"; -fx-font-size:16px;");
                        setText(item+"");
                    } else {
                        setText(null);
                    }
                }
            };
        });
        // Columna de importe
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
        // Date column whose cell shows two stacked lines, the full date of the payment and its
        // hour.
        TableColumn<Abono, Abono> parentColumn = new TableColumn<>("Fecha");
        parentColumn.setPrefWidth(300);
        // The cell value is the whole Abono row wrapped in a read-only property, so the cell can
        // read both its date and its hour from one object.
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        parentColumn.setCellFactory(column -> new TableCell<Abono, Abono>() {
            // Layout
            private VBox graphic = new VBox();
            private MaterialDisplayText nameLabel = new MaterialDisplayText("");
            private MaterialDisplayText parentLabel;
            {
                nameLabel.setFontSize(16);
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                parentLabel = new MaterialDisplayText("");
                parentLabel.setFontSize(16);
                parentLabel.setColorCode(MaterialColor.material.BLUE);
                graphic.getChildren().addAll(nameLabel, parentLabel);
                // GRAPHIC_ONLY makes the cell draw just the VBox and ignore any text set on the
                // cell.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            private final Label createLabel(String color) {
                Label label = new Label();
                VBox.setVgrow(label, Priority.ALWAYS);
                label.setMaxWidth(Double.MAX_VALUE);
                label.setAlignment(Pos.CENTER);
                return label;
            }



            @Override public void updateItem(Abono article, boolean empty) {
                super.updateItem(article, empty);

                // A null row, as in the filler rows below the data, drops the graphic so no stale
                // date from a reused cell stays visible.
                if (article == null) {
                    setGraphic(null);
                } else {
                    nameLabel.setText(article.getDate().getFullSpanishDate());
                    parentLabel.setText(article.getHour().getAndroidLikeFormat());

                    setGraphic(graphic);
                }
            }
        });

        // The table gets the paid amount column followed by the date column, in that left-to-right
        // order.
        ventaTable.getTable().getColumns().addAll(idColumn, parentColumn);


    }

    /**
     * Rebuilds the whole view from the current state of venta; it is called by the constructor and
     * after each confirm or delivery dialog saves.
     */
    private void reload() {
        // Clearing first keeps repeated reloads from stacking a second copy of each section under
        // the first.
        rootBox.getChildren().clear();
        MaterialDisplayText totalLabel = new MaterialDisplayText("Total");
        MaterialDisplayText total = new MaterialDisplayText("");
        total.setFontSize(22);
        total.setText(Focus.moneda.format(venta.getImporteTotal()));
        total.setColorCode(MaterialColor.material.BLACK_87);
        MaterialDisplayText fechaLabel = new MaterialDisplayText("Creada");
        MaterialDisplayText hora = new MaterialDisplayText(venta.getHour().getAndroidLikeFormat());
        MaterialDisplayText fecha = new MaterialDisplayText(venta.getDate().getFullSpanishDate());
        MaterialDisplayText fullDate = new MaterialDisplayText(hora.getText().trim()+", "+ fecha.getText().trim());
        if (venta.getDate().equals(Dates.getToday())) {
            fecha.setText("Hoy");
        } else if (venta.getDate().equals(Dates.getToday().getYesterday())) {
            fecha.setText("Ayer");
        }
        hora.setFontSize(17);
        fecha.setFontSize(17);

        hora.setColorCode(MaterialColor.material.GREEN);
        fecha.setColorCode(MaterialColor.material.GREEN);
        MaterialDisplayText fechaLabel2 = new MaterialDisplayText(venta.getDias()+" días de crédito");
        MaterialDisplayText vence = new MaterialDisplayText("Vence en "+venta.getDifference()+" días");
        if (venta.getDifference() < 0) {
            if (venta.getDifference() == -1) {
                vence.setText("Venció hace "+Focus.entero.format(Math.abs(venta.getDifference()))+" día");
            } else {
                vence.setText("Venció hace "+Focus.entero.format(Math.abs(venta.getDifference()))+" días");
            }

        } else if (venta.getDifference() == 0) {
            vence.setText("Vence hoy");
        } else if (venta.getDifference() == 1) {
            vence.setText("Vence en mañana");
        }
        totalLabel.setPadding(new Insets(0, 12, 0, 0));
        HBox temp = new HBox(fechaLabel, fullDate);
        fechaLabel.setPadding(new Insets(0, 12, 0, 0));
        fullDate.setFontSize(18);
        fullDate.setColorCode(MaterialColor.material.BLACK_54);
        // Margen
        MaterialDisplayText margenText = new MaterialDisplayText("");
        // Margin is derived from the assembled order: price is its total amount, cost is the sum
        // of unit cost times quantity of each article.
        double precioTotal = 0;
        double costoTotal = 0;
        precioTotal = venta.getArmado().getImporteTotal();
        // Example: two articles costing 40 each plus one costing 20 give a cost of 2*40 + 1*20 =
        // 100.
        for (ArticleSale sale: venta.getArmado().getArticles()){
            costoTotal = costoTotal + (sale.getCosto() * sale.getCantidad());
        }

        // The margin is price over cost as a percentage minus 100; with a price of 150 and a cost
        // of 100 it is 150/100*100 - 100 = 50, formatted by Focus.porcentaje.
        margenText.setText(Focus.porcentaje.format(((precioTotal/costoTotal)*100)-100));
        margenText.setColorCode(MaterialColor.material.BLACK_87);
        margenText.setFontSize(16);
        MaterialIconButton margenButton = new MaterialIconButton();
        margenButton.setIcon("/ic_ganancia.png");
        margenButton.setColorCode(MaterialColor.material.GREEN);
        new MaterialTooltip("Margen de ganancia", margenButton);
        HBox margenBox = new HBox(margenButton, margenText);
        margenBox.setAlignment(Pos.CENTER_LEFT);
        // The margin row goes first, so it is the top row of the pane.
        rootBox.getChildren().addAll(margenBox);

        // The status summary comes from VentaStatusBox, built for this sale with the flag set to
        // false.
        rootBox.getChildren().addAll(new VentaStatusBox(false, venta));
        // Más información sobre el usuario que realizó la venta
        // Título
        MaterialDisplayText usuarioLabel = new MaterialDisplayText("Vendedor");
        usuarioLabel.setPadding(new Insets(0, 12, 0, 0));
        // Información del nombre del usuario
        MaterialDisplayText usuarioText = new MaterialDisplayText(venta.getUser().getName());
        MaterialIconButton usuarioButton = new MaterialIconButton();
        usuarioButton.setIcon("/providers.png");
        usuarioButton.setColorCode(MaterialColor.material.INDIGO);
        new MaterialTooltip("Vendedor", usuarioButton);
        HBox userBox = new HBox(usuarioButton, usuarioText);
        userBox.setAlignment(Pos.CENTER_LEFT);
        rootBox.getChildren().addAll(userBox);
        usuarioText.setColorCode(MaterialColor.material.BLACK_54);
        // Información opcional del estado de la venta.
        // Armada
        try {
            // If the sale has no "armada" status change, getStatusChange yields null and the
            // chained getLongTimeStamp call throws, so control moves to the catch block; any other
            // NullPointerException raised in this block takes the same path.
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Armada");
            armadaLabel.setPadding(new Insets(0, 12, 0, 0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            // Dates.timeAgo turns the stored timestamp into a relative time text, while the
            // tooltip set next gives the exact hour and full date.
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("armada").getLongTimeStamp()));
            MaterialTooltip tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("armada").getHour().getAndroidLikeFormat().trim()+"\n"+
                    venta.getStatusChange("armada").getDate().getFullSpanishDate());
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            HBox armadaBox = new HBox(armadaLabel, armadaText);
        } catch (NullPointerException ex) {
            // Aún no hay cambio a "armada": se ofrece confirmar el armado
            RaisedButton authButton = new RaisedButton("Confirmar armado");
            // The button opens authorizeDialog, which records the "armada" stage and then rebuilds
            // this pane.
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    authorizeDialog();
                }
            });

            // The confirm button is offered only while the sale's status is "autorizada", compared
            // ignoring case; for other statuses it is built but never placed.
            if (venta.getStatus().equalsIgnoreCase("autorizada")) {
                // The bottom slot of a BorderPane holds a single node. The action bar set at the
                // end of reload takes this confirm button in.
                setBottom(authButton);
            }
            authButton.setColorCode(MaterialColor.material.INDIGO);
        }
        // Enviada
        try {
            // Shipping section; it reads the "enviada" status change, and a missing change leads
            // to the catch block in the same way as the section above.
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Enviada");
            MaterialDisplayText facturaLabel = new MaterialDisplayText("Factura interna");
            // The label reads "Remisión" when the sale type equals TIPO_REMISION and "Factura
            // interna" otherwise.
            if (!venta.getTipo().equals(Venta.TIPO_FACTURA) && venta.getTipo().equals(Venta.TIPO_REMISION)) {
                facturaLabel.setText("Remisión");
            }
            // Folio stored by processDialog when the shipment was confirmed.
            MaterialDisplayText facturaText = new MaterialDisplayText(venta.getFolioFactura());
            facturaText.setFontSize(18);
            facturaText.setColorCode(MaterialColor.material.INDIGO);
            armadaLabel.setPadding(new Insets(0, 12, 0, 0));
            facturaLabel.setPadding(new Insets(0, 12, 0, 0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("enviada").getLongTimeStamp()));
            MaterialTooltip tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("enviada").getHour().getAndroidLikeFormat().trim()+"\n"+
                    venta.getStatusChange("enviada").getDate().getFullSpanishDate());
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            HBox armadaBox = new HBox(armadaLabel, armadaText);
            HBox folioBox = new HBox(facturaLabel, facturaText);
            // The folio row is added here, after the seller row.
            rootBox.getChildren().add(folioBox);
        } catch (NullPointerException ex) {
            // Aún no hay cambio a "enviada": se ofrece confirmar el envío
            RaisedButton authButton = new RaisedButton("Confirmar envío");
            // The button opens processDialog, which asks for the invoice folio before marking the
            // sale as shipped.
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    processDialog();
                }
            });

            // Offered only while the status is "armada", ignoring case; this replaces any bottom
            // node set by the section above.
            if (venta.getStatus().equalsIgnoreCase("armada")) {
                setBottom(authButton);
            }
            authButton.setColorCode(MaterialColor.material.BLUE);
        }
        // Transporte de la venta entregada
        try {
            // Transport row, shown only when the status is exactly "entregada"; this check is
            // case-sensitive, unlike the ignore-case checks around it.
            if (venta.getStatus().equals("entregada")) {
                MaterialDisplayText facturaLabel = new MaterialDisplayText("Transporte ");

                MaterialDisplayText empresaLabel = new MaterialDisplayText("");
                empresaLabel.setFontSize(18);
                empresaLabel.setColorCode(MaterialColor.material.BLACK_87);
                empresaLabel.setPadding(new Insets(0, 12, 0, 0));
                // With a transport invoice the row shows the carrier's name and the folio joined
                // by " - "; without one, the delivery type picks a fixed text for "bodega" or
                // "interno" and leaves it empty for any other type.
                if (venta.getFacturaTransporte() != null) {
                    empresaLabel.setText(venta.getFacturaTransporte().getServidor().getNombre()+" - "+venta.getFacturaTransporte().getFolio());
                } else {
                    if (venta.getTipoEnvio().equals("bodega")) {
                        empresaLabel.setText("Recogido en bodega");
                    } else if (venta.getTipoEnvio().equals("interno")) {
                        empresaLabel.setText("Envío interno");
                    }
                }

                HBox armadaBox = new HBox(facturaLabel, empresaLabel);
                // A NullPointerException anywhere in this block is caught and ignored, so the
                // transport row is simply left out of the pane.
                rootBox.getChildren().add(armadaBox);
            }

        } catch (NullPointerException ex) {
        }
        // Entregada
        try {
            MaterialDisplayText armadaLabel = new MaterialDisplayText("Entregada");
            armadaLabel.setPadding(new Insets(0, 12, 0, 0));
            MaterialDisplayText armadaText = new MaterialDisplayText("");
            armadaText.setText(Dates.timeAgo(venta.getStatusChange("entregada").getLongTimeStamp()));
            MaterialTooltip tooltip = new MaterialTooltip(armadaText);
            tooltip.setText(venta.getStatusChange("entregada").getHour().getAndroidLikeFormat().trim()+"\n"+
                    venta.getStatusChange("entregada").getDate().getFullSpanishDate());
            armadaText.setFontSize(18);
            armadaText.setColorCode(MaterialColor.material.BLACK_54);
            HBox armadaBox = new HBox(armadaLabel, armadaText);
        } catch (NullPointerException ex) {
            // Reached when the sale has no "entregada" status change yet.
            RaisedButton authButton = new RaisedButton("Confirmar entrega");
            authButton.setColorCode(MaterialColor.material.INDIGO);
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                }
            });
            // Placed only while the status is "enviada", ignoring case; because the join before
            // the final setBottom covers only "autorizada" and "armada", the action bar then takes
            // the bottom slot and its own delivery button is shown instead.
            if (venta.getStatus().equalsIgnoreCase("enviada")) {
                setBottom(authButton);
            }

        }
        // Información que se obtiene de los abonos de la venta y el estado de la misma
        // Barra de título que indica el balance de la venta
        MaterialDisplayText saldoLabel = new MaterialDisplayText("Balance");
        MaterialIconButton iconSaldo = new MaterialIconButton();
        iconSaldo.setIcon("/ic_money.png");
        iconSaldo.setColorCode(MaterialColor.material.GREEN);
        saldoLabel.setMinWidth(100);
        saldoLabel.setPadding(new Insets(0, 12, 0, 0));
        // Paid amount over the assembled total, each formatted as currency; for example, 250 paid
        // of 1000 reads as 250 "de" 1000.
        MaterialDisplayText armadaText = new MaterialDisplayText(Focus.moneda.format(venta.getTotalAbonado())+" de "+Focus.moneda.format(venta.getArmado().getImporteTotal()));
        // Percentage paid, worked the same way: 250/1000*100 = 25.
        MaterialDisplayText porcentajeText = new MaterialDisplayText(Focus.porcentaje.format((venta.getTotalAbonado()/venta.getArmado().getImporteTotal())*100));
        MaterialProgressBar balanceBar = new MaterialProgressBar();
        porcentajeText.setFontSize(19);
        balanceBar.setDeter();
        porcentajeText.setColorCode(MaterialColor.material.BLACK_87);
        // Added before the first setProgress call, so the initial value can trigger this check as
        // well as later updates, provided the call changes the progress.
        balanceBar.progressProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                System.out.println("Total venta actual: "+newValue.doubleValue());
                // The check compares the paid amount and the assembled total at currency
                // precision, so it holds only when they match to the cent. Payments above the
                // total do not match.
                if (Focus.moneda.format(venta.getTotalAbonado()).equals(Focus.moneda.format(venta.getArmado().getImporteTotal()))) {
                    // Marks the order as paid in full and pushes only the order status property to
                    // Firebase.
                    venta.setOrderStatus("liquidado");
                    venta.updateToFirebase(venta.orderStatusProperty());
                }
            }
        });

        // Progress is the paid fraction, in the range 0 to 1 while payments stay within the total;
        // 250 of 1000 gives 0.25.
        balanceBar.setProgress((venta.getTotalAbonado()/venta.getArmado().getImporteTotal()));
        // Recomputes the amount text, the percentage and the bar whenever the sale's payment list
        // changes.
        venta.abonosProperty().addListener(new ChangeListener<ArrayList<Abono>>() {
            @Override
            public void changed(ObservableValue<? extends ArrayList<Abono>> observable, ArrayList<Abono> oldValue, ArrayList<Abono> newValue) {
                // Platform.runLater runs the label and bar updates on the JavaFX application
                // thread, whichever thread fires the change; a bar update may in turn trigger the
                // paid-in-full check above.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        armadaText.setText(Focus.moneda.format(venta.getTotalAbonado())+" de "+Focus.moneda.format(venta.getArmado().getImporteTotal()));
                        porcentajeText.setText(Focus.porcentaje.format((venta.getTotalAbonado()/venta.getArmado().getImporteTotal())*100));
                        balanceBar.setProgress((venta.getTotalAbonado()/venta.getArmado().getImporteTotal()));
                    }
                });

            }
        });
        armadaText.setFontSize(16);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);
        // Empty growing spacer that pushes the percentage to the right edge of the row, with the
        // amount text on the left.
        HBox xs = new HBox();
        HBox.setHgrow(xs, Priority.ALWAYS);
        HBox moneyBox = new HBox(armadaText, xs, porcentajeText);
        HBox armadaBox = new HBox(iconSaldo, new VBox(balanceBar, moneyBox));
        rootBox.getChildren().add(armadaBox);
        // A new table is built on each reload, since the earlier one was removed from rootBox by
        // clear.
        ventaTable = new MaterialTable<Abono>() {
            @Override
            public void onItemClicked(Abono e, MouseEvent event) {
                if (venta == null && e != null && event.getButton().equals(MouseButton.PRIMARY)) {
                }
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }
        };

        // Añadimos las columnas
        initColumns();
        // Initial rows come from the sale's current payment list, added after the columns exist.
        ventaTable.addItems(venta.getAbonos());
        // On every change of the payment list the table drops all rows and adds the new list, so
        // it always mirrors the latest list rather than merging the two.
        venta.abonosProperty().addListener(new ChangeListener<ArrayList<Abono>>() {
            @Override
            public void changed(ObservableValue<? extends ArrayList<Abono>> observable, ArrayList<Abono> oldValue, ArrayList<Abono> newValue) {
                ventaTable.removeAllItems();
                ventaTable.addItems(newValue);
            }
        });
        // The large preferred height lets the table take the remaining vertical space of the pane.
        ventaTable.setPrefHeight(1080);
        rootBox.getChildren().add(ventaTable);
        // Botones de acción
        RaisedButton entregaButton = new RaisedButton("Confirmar entrega");
        // Opens the delivery dialog for this sale; once it reports a save, onSaved rebuilds this
        // pane through the outer instance.
        entregaButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                new VentaEntregaDialog(venta) {
                    @Override
                    public void onSaved() {
                        VentaFinishedInfo.this.reload();
                    }
                }.unhide();
            }
        });
        entregaButton.setColorCode(MaterialColor.material.INDIGO);
        RaisedButton reingresoButton = new RaisedButton("Reingreso de producto");
        reingresoButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Replaces the caller's central content with the product return pane for this
                // sale.
                if (borderPane != null) {
                    borderPane.setCenter(new ReingresoPane(venta));
                }
            }
        });
        reingresoButton.setColorCode(MaterialColor.material.RED);
        // Unmanaged and hidden, the return button takes no space in the bar until the sale reaches
        // "entregada".
        reingresoButton.setManaged(false);
        reingresoButton.setVisible(false);
        RaisedButton authButton = new RaisedButton("Abonar");
        authButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The payment dialog does not call reload; new payments reach the view through the
                // listeners on the payment list.
                new AbonoDialog(venta).unhide();
            }
        });
        // Growing spacer that keeps the delivery and return buttons on the left and "Abonar" on
        // the right.
        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);
        HBox b = new HBox(entregaButton, reingresoButton, spanBox,authButton);
        // While the pane is open, a new status change can hide the delivery button once an
        // "entregada" change exists and can show the return button once the status is "entregada";
        // neither step is ever reversed here.
        venta.statusChangesProperty().addListener(new ChangeListener<ArrayList<StatusChange>>() {
            @Override
            public void changed(ObservableValue<? extends ArrayList<StatusChange>> observable, ArrayList<StatusChange> oldValue, ArrayList<StatusChange> newValue) {
                if (venta.getStatusChange("entregada") != null) {
                    entregaButton.setManaged(false);
                    entregaButton.setVisible(false);
                }
                if (venta.getStatus().equals("entregada")) {
                    reingresoButton.setManaged(true);
                    reingresoButton.setVisible(true);
                }
            }
        });
        // The same two checks run once right away, so the buttons match the sale's state at the
        // moment the pane is built.
        if (venta.getStatusChange("entregada") != null) {
            entregaButton.setManaged(false);
            entregaButton.setVisible(false);
        }
        if (venta.getStatus().equals("entregada")) {
            reingresoButton.setManaged(true);
            reingresoButton.setVisible(true);
        }
        b.setAlignment(Pos.CENTER_RIGHT);
        // While the sale is "autorizada" or "armada", the confirm button set above joins the
        // action bar, so it is offered beside the payment button.
        if ((venta.getStatus().equalsIgnoreCase("autorizada") || venta.getStatus().equalsIgnoreCase("armada")) && getBottom() instanceof RaisedButton) {
            // Index 0 puts the confirm button at the far left of the bar; the instanceof check
            // skips the case where the bottom still holds the bar from an earlier reload.
            b.getChildren().add(0, getBottom());
        }
        // The action bar takes the bottom slot, replacing any confirm button that was not moved
        // into it.
        setBottom(b);
        authButton.setColorCode(MaterialColor.material.INDIGO);
        setPadding(new Insets(16));
    }


    /**
     * The order of steps matters: rootBox must exist and venta must be set before reload reads
     * them.
     */
    public VentaFinishedInfo(Venta venta, BorderPane borderPane) {

        rootBox = new VBox();
        setCenter(rootBox);
        this.venta = venta;
        this.borderPane = borderPane;
        reload();
    }

    /**
     * Muestra el cuadro de diálogo para ingresar el folio de la factura y marcar como enviada la orden de venta
     */
    private void processDialog() {
        // The text field is placed inside the confirm dialog as its custom content.
        MaterialTextField folioText = new MaterialTextField("Folio de factura interna");
        folioText.allowEverything();
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Envío de orden", "Ingrese el folio de la factura interna de la orden que se envió al cliente " + venta.getCliente().getName() + ":", "Confirmar", "Cancelar") {
            @Override
            public void onPositiveButton() {
                // An empty or whitespace-only folio is rejected with a toast, and the dialog stays
                // open for another try.
                if (!folioText.getTrimmedText().equals("")) {
                    // The folio is saved first, then the status moves to "enviada", and each
                    // changed property is pushed to Firebase on its own, including the
                    // status-change list.
                    venta.setFolioFactura(folioText.getTrimmedText());
                    venta.updateToFirebase(venta.folioFacturaProperty());
                    venta.updateStatus("enviada");
                    venta.updateToFirebase(venta.statusProperty());
                    venta.updateToFirebase(venta.statusChangesProperty());
                    // Marks the sale as finished and pushes that flag after the status push.
                    venta.setFinished(true);
                    venta.updateToFirebase(venta.finishedProperty());
                    new MaterialToast("Envío registrado").unhide();
                    dismiss();
                    // Rebuilding after dismiss makes the shipping section show the new folio and
                    // removes the confirm button.
                    reload();
                } else {
                    new MaterialToast("Debes ingresar un folio de factura").unhide();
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
        dialog.setCustomContent(folioText);
        // Pressing Enter in the field runs the same confirm path as the positive button, including
        // the empty-folio check.
        folioText.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                dialog.onPositiveButton();
            }
        });
        dialog.unhide();
    }

    /**
     * Muestra el cuadro de diálogo para confirmar el armado de la orden de venta
     */
    private void authorizeDialog() {
        // A plain yes/no dialog; only the positive button changes the sale.
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Armado de orden de venta", "¿Se ha armado en el almacén la orden de venta para el cliente " + venta.getCliente().getName() + "?", "Confirmar", "Cancelar") {
            @Override
            public void onPositiveButton() {

                // updateStatus sets the status to "armada", and the status and its change list are
                // then pushed to Firebase as two separate updates.
                venta.updateStatus("armada");
                venta.updateToFirebase(venta.statusProperty());
                venta.updateToFirebase(venta.statusChangesProperty());
                new MaterialToast("Orden de venta armada").unhide();
                dismiss();
                // Rebuilding shows the "armada" stage and, with the status now "armada", offers
                // the shipping confirmation.
                reload();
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
    }
}

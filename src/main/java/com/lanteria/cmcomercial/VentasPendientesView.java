/*
 * Shows a "Pendientes" card with counts of sales and purchases that need action, such as overdue,
 * waiting to be printed, assembled, sent or delivered, or purchases not yet received. Each count
 * is backed by a live ObservableList that a FirebaseGlobal query keeps filled, using an
 * ItemComparator whose includeItem decides membership for each record. getNewDisplayText and
 * getNewComprasDisplayText turn a list into a label, refresh it on the JavaFX thread when items
 * are added or removed, and open a dialog over the same live list when clicked. All lists are
 * created and bound once, in the constructor.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ItemComparator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;

public class VentasPendientesView extends BorderPane {

    public VentasPendientesView() {

        this.setPadding(new Insets(16));
        // Título de la sección de pendientes
        MaterialDisplayText resCompras = new MaterialDisplayText("Pendientes");
        this.setTop(resCompras);
        resCompras.setColorCode(MaterialColor.material.BLACK_87);
        resCompras.setFontWeight(FontWeight.MEDIUM);
        resCompras.setFontSize(17);
        this.setTop(resCompras);

        VBox center = new VBox();
        center.getStyleClass().add("material-nice-card");
        center.setPadding(new Insets(12));
        // The range 1 to 10000000 days overdue takes in every sale that is at least one day past
        // due.
        center.getChildren().add(getNewDisplayText("Ventas vencidas",MaterialColor.material.RED,getVentasVencidas(1,10000000)));

        // Each label uses the same getVentasPor list builder, changing only the status it checks
        // for, so each stage's rule lives in one place.
        center.getChildren().add(getNewDisplayText("Ventas por imprimir",MaterialColor.material.RED,getVentasPor("impresa")));
        center.getChildren().add(getNewDisplayText("Ventas por armar",MaterialColor.material.RED,getVentasPor("armada")));
        center.getChildren().add(getNewDisplayText("Ventas por enviar",MaterialColor.material.RED,getVentasPor("enviada")));
        center.getChildren().add(getNewDisplayText("Ventas por entregar",MaterialColor.material.ORANGE,getVentasPor("entregada")));

        // Purchases use their own builders because their rules depend on "recibida" and on
        // liquidation, not on the sales stages.
        center.getChildren().add(getNewComprasDisplayText("Compras vencidas",MaterialColor.material.RED,getComprasVencidas(1,10000000)));
        center.getChildren().add(getNewComprasDisplayText("Compras por ingresar",MaterialColor.material.ORANGE,getComprasPor("ingresada")));

        this.setCenter(center);
    }

    /**
     * The label starts as the current size plus the lowercased caption, for example 3 items and
     * "Ventas vencidas" give "3 ventas vencidas".
     */
    private MaterialDisplayText getNewDisplayText(String text,MaterialColor color,ObservableList<Venta> lista) {
        MaterialDisplayText te = new MaterialDisplayText(lista.size() + " " + text.toLowerCase());
        lista.addListener(new ListChangeListener<Venta>() {
            @Override
            public void onChanged(Change<? extends Venta> c) {
                // Only the first part of each change is checked; an add or remove there schedules
                // the refresh, and the count is read again from the list, not from the change.
                if (c.next()) {
                    if (c.wasAdded() || c.wasRemoved()) {
                        // runLater posts the update to the JavaFX Application Thread, where scene
                        // nodes must be changed. lista.size() is read when the update runs, so it
                        // shows the size at that moment.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                te.setText(lista.size() + " " + text.toLowerCase());
                            }
                        });
                    }
                }
            }
        });
        te.getStyleClass().add("material-text-hover-selection");
        te.setPadding(new Insets(2));

        te.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // The dialog title counts the list at click time. The dialog gets the live list
                // itself, so it keeps changing while it is open.
                new VentaListDialog(lista.size() + " " + text.toLowerCase(), lista).unhide();
            }
        });
        te.setFontSize(16);
        te.setColorCode(color);
        return te;
    }

    /**
     * Holds sales that are sent, unpaid and not cancelled, whose due-day difference is exactly
     * zero.
     */
    private ObservableList<Venta> getVencenHoy() {
        ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta)item;
                if (venta.getStatusChange("pagada") == null && venta.getStatusChange("enviada") != null && venta.getStatusChange("cancelada") == null) {
                    return item.getDifference() == 0;
                }
                return false;
            }
        });

        return list;
    }

    /**
     * Same eligibility as the overdue list, but only positive differences count, within diasUno
     * and diasDos inclusive. For example, with 1 and 7, a sale due in 3 days is included, and one
     * due today or overdue is not.
     */
    private ObservableList<Venta> getVentasPorVencer(int diasUno,int diasDos) {
        ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta)item;
                if (venta.getStatusChange("pagada") == null && venta.getStatusChange("enviada") != null && venta.getStatusChange("cancelada") == null) {
                    int difference = item.getDifference();
                    if (difference > 0) {
                        int diff = Math.abs(difference);
                        return diff >= diasUno && diff <= diasDos;
                    }
                    else if (difference < 0) {
                        return false;
                    }
                    else {
                        return false;
                    }
                }
                return false;
            }
        });

        return list;
    }

    /**
     * Only negative differences count, and their size must fall between diasUno and diasDos
     * inclusive. For example, a difference of -5 gives 5 and is listed for the range 1 to
     * 10000000; a difference of 0 is not listed.
     */
    private ObservableList<Venta> getVentasVencidas(int diasUno,int diasDos) {
        ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta)item;
                if (venta.getStatusChange("pagada") == null && venta.getStatusChange("enviada") != null && venta.getStatusChange("cancelada") == null) {
                    int difference = item.getDifference();
                    if (difference > 0) {
                        return false;
                    }
                    else if (difference < 0) {
                        int diff = Math.abs(difference);
                        return diff >= diasUno && diff <= diasDos;
                    }
                    else {
                        return false;
                    }
                }
                return false;
            }
        });

        return list;
    }

    /**
     * A purchase counts as overdue only if it is received, unpaid, not cancelled and not
     * liquidated, and then the same negative-difference range test as for sales applies.
     */
    private ObservableList<Compra> getComprasVencidas(int diasUno,int diasDos) {
        ObservableList<Compra> list = FXCollections.observableArrayList();
        FirebaseGlobal.getCompraMultipleQuery().bindConditionalObservableList(list, new ItemComparator<Compra>() {
            @Override
            public boolean includeItem(Compra item) {
                Compra venta = (Compra) item;
                if (venta.getStatusChange("pagada") == null && venta.getStatusChange("recibida") != null && venta.getStatusChange("cancelada") == null) {
                    if (!venta.isLiquidada()) {
                        int difference = item.getDifference();
                        if (difference > 0) {
                            return false;
                        }
                        else if (difference < 0) {
                            int diff = Math.abs(difference);
                            return diff >= diasUno && diff <= diasDos;
                        }
                        else {
                            return false;
                        }
                    }
                    return false;

                }
                return false;
            }
        });

        return list;
    }

    /**
     * The status names the stage a sale is waiting for. Each rule lists a sale that still lacks
     * that stage after the earlier stage (or the sale date) moved forward by getTomorrow, is
     * before today, and that is not cancelled. An unknown status string matches nothing, so the
     * list stays empty.
     */
    public ObservableList<Venta> getVentasPor(String status) {
        ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {

                if (status.equals("impresa")) {
                    // Waiting to be printed means neither printed nor assembled, measured from the
                    // sale's own date.
                    if (item.getStatusChange("armada") == null && item.getStatusChange("impresa") == null && item.getDate().getTomorrow().isBefore(Dates.getToday())
                            && item.getStatusChange("cancelada") == null) {
                        return true;
                    }
                }
                else if (status.equals("enviada")) {
                    // Waiting to be sent is measured from the date of the "armada" change, which
                    // must exist for the date check.
                    if (item.getStatusChange("armada") != null && item.getStatusChange("enviada") == null &&
                            item.getStatusChange("armada").getDate().getTomorrow().isBefore(Dates.getToday()) && item.getStatusChange("cancelada") == null) {
                        return true;
                    }
                }
                else if (status.equals("armada")) {
                    // Waiting to be assembled needs an "impresa" change to measure from, and no
                    // "armada" change yet.
                    if (item.getStatusChange("armada") == null && item.getStatusChange("impresa") != null &&
                            item.getStatusChange("impresa").getDate().getTomorrow().isBefore(Dates.getToday()) && item.getStatusChange("cancelada") == null) {
                        return true;
                    }
                }
                else if (status.equals("entregada")) {
                    // Delivery is measured from the "enviada" change with three getTomorrow steps
                    // instead of one, so it gets a longer margin than the other stages.
                    if (item.getStatusChange("enviada") != null && item.getStatusChange("entregada") == null &&
                            item.getStatusChange("enviada").getDate().getTomorrow().getTomorrow().getTomorrow().isBefore(Dates.getToday()) && item.getStatusChange("cancelada") == null) {
                        return true;
                    }
                }

                return false;
            }
        });

        return list;
    }

    /**
     * Only "ingresada" has a rule: a purchase with no "recibida" and no "cancelada" change. There
     * is no date limit, so a purchase is listed as soon as it exists.
     */
    private ObservableList<Compra> getComprasPor(String status) {
        ObservableList<Compra> list = FXCollections.observableArrayList();
        FirebaseGlobal.getCompraMultipleQuery().bindConditionalObservableList(list, new ItemComparator<Compra>() {
            @Override
            public boolean includeItem(Compra item) {

                if (status.equals("ingresada")) {
                    if (item.getStatusChange("recibida") == null && item.getStatusChange("cancelada") == null) {
                        return true;
                    }
                }

                return false;
            }
        });

        return list;
    }

    /**
     * Same label, refresh and click behaviour as getNewDisplayText, typed for purchases and
     * opening a CompraListDialog.
     */
    private MaterialDisplayText getNewComprasDisplayText(String text,MaterialColor color,ObservableList<Compra> lista) {
        MaterialDisplayText te = new MaterialDisplayText(lista.size() + " " + text.toLowerCase());
        lista.addListener(new ListChangeListener<Compra>() {
            @Override
            public void onChanged(Change<? extends Compra> c) {
                if (c.next()) {
                    if (c.wasAdded() || c.wasRemoved()) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                te.setText(lista.size() + " " + text.toLowerCase());
                            }
                        });
                    }
                }
            }
        });
        te.getStyleClass().add("material-text-hover-selection");
        te.setPadding(new Insets(2));

        te.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                new CompraListDialog(lista.size() + " " + text.toLowerCase(), lista).unhide();
            }
        });
        te.setFontSize(16);
        te.setColorCode(color);
        return te;
    }
}

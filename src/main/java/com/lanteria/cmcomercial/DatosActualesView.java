/*
 * Shows a card counting the sales and the purchases dated within a range, excluding cancelled
 * ones, under an "Entradas y salidas" header. Each count comes from a filtered list bound to a
 * global Firebase query, and a listener rewrites the label on the JavaFX thread when items are
 * added or removed. reload rebuilds the card for new dates, and the constructor calls it once.
 * Further helpers build filtered lists of sales and purchases by due window or by a stalled
 * workflow step, all by testing status changes such as "pagada", "enviada" and "cancelada".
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
import org.velvezo.Fecha;

public class DatosActualesView extends BorderPane {



    /**
     * Each call builds a new card and new bound lists and replaces the previous center; the click
     * handlers passed here do nothing.
     */
    public void reload(Fecha ini, Fecha fin){

        VBox center = new VBox();
        center.getStyleClass().add("material-nice-card");
        center.setPadding(new Insets(12));
        center.getChildren().add(getNewDisplayText("Ventas", MaterialColor.material.BLUE, getVentasBetweenDates(ini, fin), new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            }
        }));
        center.getChildren().add(getNewDisplayText("Compras", MaterialColor.material.BLUE, getComprasBetweenDates(ini, fin), new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
            }
        }));
        setCenter(center);

    }

    public DatosActualesView(Fecha ini, Fecha fin) {

        setPadding(new Insets(16));
        MaterialDisplayText resCompras = new MaterialDisplayText("Entradas y salidas");
        resCompras.setColorCode(MaterialColor.material.BLACK_87);
        resCompras.setFontWeight(FontWeight.MEDIUM);
        resCompras.setFontSize(17);
        setTop(resCompras);
        // The header is set once here; only the center changes on later reloads.
        reload(ini, fin);

    }

    /**
     * The label starts as the list size plus the lowercased name, so 3 items under "Ventas" show
     * "3 ventas". The text is updated through runLater so that changes arriving on another thread
     * reach the label on the JavaFX thread, and the size is read when the runnable runs.
     */
    private MaterialDisplayText getNewDisplayText(final String text, MaterialColor color, final ObservableList lista, EventHandler<MouseEvent> onMouseClicked) {
        final MaterialDisplayText te = new MaterialDisplayText(lista.size() + " " + text.toLowerCase());
        lista.addListener(new ListChangeListener() {
            @Override
            public void onChanged(Change c) {
                // Only the first sub-change decides whether to refresh; the new text then uses the
                // size of the whole list.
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

        te.setOnMouseClicked(onMouseClicked);
        te.setFontSize(16);
        te.setColorCode(color);
        return te;
    }

    /**
     * Keeps sales that are sent, not paid and not cancelled, and whose getDifference is exactly
     * zero.
     */
    private ObservableList<Venta> getVencenHoy() {
        final ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta) item;
                // Nested ifs mean every status check must pass before the difference is looked at;
                // any failed check falls through to false.
                if (venta.getStatusChange("pagada") == null)
                    if (venta.getStatusChange("enviada") != null)
                        if (venta.getStatusChange("cancelada") == null)
                            return item.getDifference() == 0;
                return false;
            }
        });
        return list;
    }


    /**
     * Keeps sent, unpaid, uncancelled sales whose positive difference lies between diasUno and
     * diasDos inclusive; with 1 and 7, a difference of 3 is kept and differences of 0, 8 or -2 are
     * not.
     */
    private ObservableList<Venta> getVentasPorVencer(final int diasUno, final int diasDos) {
        final ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta) item;
                if (venta.getStatusChange("pagada") == null)
                    if (venta.getStatusChange("enviada") != null)
                        if (venta.getStatusChange("cancelada") == null) {
                            int difference = item.getDifference();
                            if (difference > 0) {
                                difference = Math.abs(difference);
                                if (difference >= diasUno && difference <= diasDos) {
                                    return true;
                                }
                            } else if (difference < 0) {
                                return false;
                            }
                        }


                return false;
            }
        });
        return list;
    }

    /**
     * Mirror of getVentasPorVencer for negative differences: the absolute value must fall in the
     * range, so with 1 and 30 a difference of -5 is kept while +5 and 0 are dropped.
     */
    private ObservableList<Venta> getVentasVencidas(final int diasUno, final int diasDos) {
        final ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta) item;
                if (venta.getStatusChange("pagada") == null)
                    if (venta.getStatusChange("enviada") != null)
                        if (venta.getStatusChange("cancelada") == null) {
                            int difference = item.getDifference();
                            if (difference > 0) {
                                return false;
                            } else if (difference < 0) {
                                difference = Math.abs(difference);
                                if (difference >= diasUno && difference <= diasDos) {
                                    return true;
                                }
                            }
                        }
                return false;
            }
        });
        return list;
    }

    /**
     * Same window test as getVentasVencidas but for purchases, which need a "recibida" status
     * change in place of "enviada".
     */
    private ObservableList<Compra> getComprasVencidas(final int diasUno, final int diasDos) {
        final ObservableList<Compra> list = FXCollections.observableArrayList();
        FirebaseGlobal.getCompraMultipleQuery().bindConditionalObservableList(list, new ItemComparator<Compra>() {
            @Override
            public boolean includeItem(Compra item) {
                Compra venta = (Compra) item;
                if (venta.getStatusChange("pagada") == null)
                    if (venta.getStatusChange("recibida") != null)
                        if (venta.getStatusChange("cancelada") == null) {
                            int difference = item.getDifference();
                            if (difference > 0) {
                                return false;
                            } else if (difference < 0) {
                                difference = Math.abs(difference);
                                if (difference >= diasUno && difference <= diasDos) {
                                    return true;
                                }
                            }
                        }
                return false;
            }
        });
        return list;
    }


    /**
     * Keeps uncancelled sales stalled before the given step: for "impresa", neither printed nor
     * assembled a day past the sale date; for "armada", printed but not assembled a day past
     * printing; for "enviada", assembled but not sent a day past assembly; for "entregada", sent
     * but not delivered three days past sending. Any other status keeps nothing.
     */
    public ObservableList<Venta> getVentasPor(final String status) {
        final ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {

                if (status.equals("impresa")) {
                    if (item.getStatusChange("armada") == null)
                        if (item.getStatusChange("impresa") == null)
                            if (item.getDate().getTomorrow().isBefore(Dates.getToday()))
                                if (item.getStatusChange("cancelada") == null)
                                    return true;
                } else if (status.equals("enviada")) {
                    if (item.getStatusChange("armada") != null)
                        if (item.getStatusChange("enviada") == null)
                            if (item.getStatusChange("armada").getDate().getTomorrow().isBefore(Dates.getToday()))
                                if (item.getStatusChange("cancelada") == null)
                                    return true;
                } else if (status.equals("armada")) {
                    if (item.getStatusChange("armada") == null)
                        if (item.getStatusChange("impresa") != null)
                            if (item.getStatusChange("impresa").getDate().getTomorrow().isBefore(Dates.getToday()))
                                if (item.getStatusChange("cancelada") == null)
                                    return true;
                } else if (status.equals("entregada")) {
                    if (item.getStatusChange("enviada") != null)
                        if (item.getStatusChange("entregada") == null)
                            if (item.getStatusChange("enviada").getDate().getTomorrow().getTomorrow().getTomorrow().isBefore(Dates.getToday()))
                                if (item.getStatusChange("cancelada") == null)
                                    return true;
                }
                return false;
            }
        });
        return list;
    }
    @SuppressWarnings("unchecked")
    private ObservableList<Compra> getComprasPor(final String status) {
        final ObservableList<Compra> list = FXCollections.observableArrayList();
        FirebaseGlobal.getCompraMultipleQuery().bindConditionalObservableList(list, new ItemComparator<Compra>() {
            @Override
            public boolean includeItem(Compra item) {

                if (status.equals("ingresada")) {
                    if (item.getStatusChange("recibida") == null)
                        if (item.getStatusChange("cancelada") == null)
                            return true;
                }
                return false;
            }
        });
        return list;
    }

    /**
     * Builds the same self-updating label as getNewDisplayText, with a typed listener and no click
     * handler.
     */
    private MaterialDisplayText getNewComprasDisplayText(final String text, MaterialColor color, final ObservableList<Compra> lista) {
        final MaterialDisplayText te = new MaterialDisplayText(lista.size() + " " + text.toLowerCase());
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
        te.setFontSize(16);
        te.setColorCode(color);
        return te;
    }


    /**
     * The lower bound is inclusive at inicio's timestamp, and the upper bound is the exclusive
     * timestamp of the day after fin, so items later on fin itself still count; the list comes
     * back already bound to the query.
     */
    public ObservableList<Venta> getVentasBetweenDates(final Fecha inicio, final Fecha fin) {
        return FirebaseGlobal.getVentaQuery().getBindedConditionalObservableList(new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                if (item.getLongTimeStamp() >= inicio.getTimestamp())
                    if (item.getLongTimeStamp() < fin.getTomorrow().getTimestamp())
                        if (item.getStatusChange("cancelada") == null)
                            return true;
                return false;
            }
        });
    }

    /**
     * Same range and cancellation test for purchases, on the multiple-purchase query.
     */
    @SuppressWarnings("unchecked")
    public ObservableList<Compra> getComprasBetweenDates(final Fecha inicio, final Fecha fin) {
        return FirebaseGlobal.getCompraMultipleQuery().getBindedConditionalObservableList(new ItemComparator<Compra>() {
            @Override
            public boolean includeItem(Compra item) {
                if (item.getLongTimeStamp() >= inicio.getTimestamp())
                    if (item.getLongTimeStamp() < fin.getTomorrow().getTimestamp())
                        if (item.getStatusChange("cancelada") == null)
                            return true;
                return false;
            }
        });
    }

}

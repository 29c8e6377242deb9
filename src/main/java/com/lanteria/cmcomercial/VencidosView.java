/*
 * Shows a card of due-date counts for sales, each line backed by its own list of Venta that the
 * shared sale query keeps filtered. Each bucket only takes sales that have an "enviada" status
 * change and no "pagada" or "cancelada" one. It then places them by the sign and size of
 * getDifference: negative values count as past due, zero as due today, and positive values as
 * still to come. Each line's text follows its list's size, and clicking a line opens a
 * VentaListDialog on that list.
 */
package com.lanteria.cmcomercial;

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

public class VencidosView extends BorderPane {

    public VencidosView() {
        this.setPadding(new Insets(16));
        MaterialDisplayText resCompras = new MaterialDisplayText("Resumen de ventas");
        this.setTop(resCompras);
        resCompras.setColorCode(MaterialColor.material.BLACK_87);
        resCompras.setFontWeight(FontWeight.MEDIUM);
        resCompras.setFontSize(17);
        this.setTop(resCompras);
        VBox center = new VBox();
        center.getStyleClass().add("material-nice-card");
        center.setPadding(new Insets(12));
        // Overdue ranges are inclusive and compare the absolute difference. A difference of -45
        // lands in this line (31 to 10000000), while -30 lands in the next one (1 to 30).
        center.getChildren().add(getNewDisplayText("Vencidas hace más de 30 días", MaterialColor.material.RED, getVentasVencidas(31, 10000000)));
        center.getChildren().add(getNewDisplayText("Vencidas en los últimos 30 días", MaterialColor.material.RED, getVentasVencidas(1, 30)));
        center.getChildren().add(getNewDisplayText("Vencen hoy", MaterialColor.material.BLACK_87, getVencenHoy()));
        // Upcoming ranges work the same way on positive differences: 5 falls in 1 to 5, 6 in 6 to
        // 10, and 16 or more in the last line.
        center.getChildren().add(getNewDisplayText("Vencen en 1 a 5 días", MaterialColor.material.ORANGE, getVentasPorVencer(1, 5)));
        center.getChildren().add(getNewDisplayText("Vencen en 6 a 10 días", MaterialColor.material.INDIGO, getVentasPorVencer(6, 10)));
        center.getChildren().add(getNewDisplayText("Vencen en 11 a 15 días", MaterialColor.material.INDIGO, getVentasPorVencer(11, 15)));
        center.getChildren().add(getNewDisplayText("Vencen en más de 15 días", MaterialColor.material.INDIGO, getVentasPorVencer(16, 10000000)));

        setCenter(center);
    }

    /**
     * The text is the list size followed by the lowercased label, so a size of 3 with "Vencen hoy"
     * reads "3 vencen hoy".
     */
    private MaterialDisplayText getNewDisplayText(String text, MaterialColor color, ObservableList<Venta> lista) {
        MaterialDisplayText te = new MaterialDisplayText(lista.size() + " " + text.toLowerCase());
        // Refreshes the count when the bound list gains or loses items, checking only the first
        // step of each change event. Platform.runLater makes the text update run on the JavaFX
        // application thread, whichever thread fires the change.
        lista.addListener(new ListChangeListener<Venta>() {
            @Override
            public void onChanged(Change<? extends Venta> c) {
                if (c.next()) {
                    if (c.wasAdded() || c.wasRemoved()) {
                        Platform.runLater(new Runnable() {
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
        // The dialog title uses the count at click time, and the dialog receives the bound list
        // itself.
        te.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                new VentaListDialog(lista.size() + " " + text.toLowerCase(), lista).unhide();
            }
        });
        te.setFontSize(16);
        te.setColorCode(color);
        return te;
    }

    /**
     * Binds a new list to the sale query so it holds exactly the sales that includeItem accepts.
     * Here that means the shared status rule plus a difference of exactly 0.
     */
    private ObservableList<Venta> getVencenHoy() {
        ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta) item;
                if (venta.getStatusChange("pagada") == null && venta.getStatusChange("enviada") != null && venta.getStatusChange("cancelada") == null) {
                    return item.getDifference() == 0;
                }
                return false;
            }
        });
        return list;
    }

    private ObservableList<Venta> getVentasPorVencer(int diasUno, int diasDos) {
        ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta) item;
                if (venta.getStatusChange("pagada") == null && venta.getStatusChange("enviada") != null && venta.getStatusChange("cancelada") == null) {
                    // Only positive differences can match, so the absolute value equals the
                    // difference. Both ends are inclusive, so 6 passes 6 to 10 but not 1 to 5, and
                    // zero or negative values return false.
                    int difference = item.getDifference();
                    if (difference > 0) {
                        int diff = Math.abs(difference);
                        if (diff >= diasUno && diff <= diasDos) {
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

    private ObservableList<Venta> getVentasVencidas(int diasUno, int diasDos) {
        ObservableList<Venta> list = FXCollections.observableArrayList();
        FirebaseGlobal.getVentaQuery().bindConditionalObservableList(list, new ItemComparator<Venta>() {
            @Override
            public boolean includeItem(Venta item) {
                Venta venta = (Venta) item;
                if (venta.getStatusChange("pagada") == null && venta.getStatusChange("enviada") != null && venta.getStatusChange("cancelada") == null) {
                    // Mirrors getVentasPorVencer for the overdue side: only negative differences
                    // can match, compared by absolute value, so -1 passes 1 to 30.
                    int difference = item.getDifference();
                    if (difference > 0) {
                        return false;
                    } else if (difference < 0) {
                        int diff = Math.abs(difference);
                        if (diff >= diasUno && diff <= diasDos) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return list;
    }

}

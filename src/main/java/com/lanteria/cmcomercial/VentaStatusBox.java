/*
 * Shows a sale's most advanced status as one row with an icon and a label, and clicking the icon
 * opens a dropdown with a row for each stage. setVenta stores the sale, registers a listener on
 * its status-change list and calls loadLayout. loadLayout runs on the JavaFX thread, picks the
 * status to show by a fixed priority and sets up the icon button. Each set* method fills a
 * StatusRow: full mode shows elapsed time via Dates.timeAgo, simple mode a fixed word, and the
 * tooltip shows hour and date. Every filler reads the shared venta field, so setVenta must run
 * before any of them.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.layout.HBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;

public class VentaStatusBox extends HBox {

    /**
     * Sale being displayed; it is null until setVenta runs, and every filler method dereferences
     * it.
     */
    private Venta venta;

    /**
     * Fills a row for the shipped stage. When getStatusChange returns null, the dereference throws
     * NullPointerException in both modes, because the tooltip line runs regardless of simple; the
     * dropdown relies on this to leave the stage out.
     */
    private void setEnviado(StatusRow mainRow) {
        mainRow.setIcon("/ic_sent.png", new MaterialColor("#F4511E"));
        mainRow.setIconTooltip("Fecha de envío");
        if (!simple)
            mainRow.setLabel(Dates.timeAgo(venta.getStatusChange("enviada").getLongTimeStamp()));
        else mainRow.setLabel("Enviada");
        // Tooltip holds two lines: the trimmed hour first, then the full Spanish date.
        mainRow.setLabelTooltip(venta.getStatusChange("enviada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("enviada").getDate().getFullSpanishDate());
    }

    private void setArmado(StatusRow mainRow) {
        mainRow.setIcon("/ic_armada.png", new MaterialColor("#FF5722"));
        mainRow.setIconTooltip("Fecha de armado");
        if (!simple)
            mainRow.setLabel(Dates.timeAgo(venta.getStatusChange("armada").getLongTimeStamp()));
        else mainRow.setLabel("Armada");
        mainRow.setLabelTooltip(venta.getStatusChange("armada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("armada").getDate().getFullSpanishDate());
    }

    private void setCancelado(StatusRow mainRow) {
        mainRow.setIcon("/ic_backspace_white_48dp.png", MaterialColor.material.RED);
        mainRow.setIconTooltip("Fecha de cancelación");
        if (!simple)
            mainRow.setLabel(Dates.timeAgo(venta.getStatusChange("cancelada").getLongTimeStamp()));
        else mainRow.setLabel("Cancelada");
        mainRow.setLabelTooltip(venta.getStatusChange("cancelada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("cancelada").getDate().getFullSpanishDate());
    }

    private void setPagado(StatusRow mainRow) {
        mainRow.setIcon("/ic_total.png", MaterialColor.material.GREEN);
        mainRow.setIconTooltip("Fecha de liquidación");
        if (!simple)
            mainRow.setLabel(Dates.timeAgo(venta.getStatusChange("pagada").getLongTimeStamp()));
        else mainRow.setLabel("Liquidada");

        // A paid change flagged as cancelled is raised as NullPointerException, so the dropdown's
        // catch skips it just like a missing stage; the icon and label are already set when this
        // throws.
        if (!venta.getStatusChange("pagada").getCancelado()) {
            mainRow.setLabelTooltip(venta.getStatusChange("pagada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("pagada").getDate().getFullSpanishDate());

        } else {
            throw new NullPointerException("Pagado status is cancelled");
        }
    }

    private void setImpreso(StatusRow mainRow) {
        mainRow.setIcon("/ic_print.png", new MaterialColor("#FF7043"));
        mainRow.setIconTooltip("Fecha de impresión");
        if (!simple)
            mainRow.setLabel(Dates.timeAgo(venta.getStatusChange("impresa").getLongTimeStamp()));
        else mainRow.setLabel("Impresa");
        mainRow.setLabelTooltip(venta.getStatusChange("impresa").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("impresa").getDate().getFullSpanishDate());
    }

    /**
     * This state has no status-change entry and is read from the sale's ingreso record, converted
     * through Fecha.fromTimestamp for the tooltip. getNew has no case for it, so it only ever
     * appears as the main row.
     */
    private void setRetornado(StatusRow mainRow) {
        mainRow.setIcon("/ic_retornado.png", MaterialColor.material.RED);
        mainRow.setIconTooltip("Fecha de retorno");
        if (!simple)
            mainRow.setLabel(Dates.timeAgo(venta.getIngreso().getLongTimeStamp()));
        else mainRow.setLabel("Retornada");
        mainRow.setLabelTooltip(Fecha.fromTimestamp(venta.getIngreso().getLongTimeStamp()).getHora().getAndroidLikeFormat().trim() + "\n" + Fecha.fromTimestamp(venta.getIngreso().getLongTimeStamp()).getFullSpanishDate());
    }

    private void setEntregado(StatusRow mainRow) {
        mainRow.setIcon("/ic_entregada.png", new MaterialColor("#E64A19"));
        mainRow.setIconTooltip("Fecha de entrega");
        if (!simple)
            mainRow.setLabel(Dates.timeAgo(venta.getStatusChange("entregada").getLongTimeStamp()));
        else mainRow.setLabel("Entregada");
        mainRow.setLabelTooltip(venta.getStatusChange("entregada").getHour().getAndroidLikeFormat().trim() + "\n" + venta.getStatusChange("entregada").getDate().getFullSpanishDate());
    }

    /**
     * Builds a separate row for the dropdown from a status key. A key outside the seven cases
     * returns an empty StatusRow, and exceptions from the fillers reach the caller.
     */
    private StatusRow getNew(String labelNew) {
        StatusRow row = new StatusRow();
        switch (labelNew) {
            case "cancelada":
                setCancelado(row);
                break;
            case "pagada":
                setPagado(row);
                break;
            case "entregada":
                setEntregado(row);
                break;
            case "enviada":
                setEnviado(row);
                break;
            case "armada":
                setArmado(row);
                break;
            case "impresa":
                setImpreso(row);
                break;
            case "autorizada":
                setAutorizado(row);
                break;
        }
        return row;
    }

    /**
     * Reads the sale's own timestamp, hour and date instead of a status change, so the
     * missing-stage NullPointerException path does not apply to this item.
     */
    private void setAutorizado(StatusRow mainRow) {
        mainRow.setIcon("/ic_creada.png", new MaterialColor("#FF8A65"));
        mainRow.setIconTooltip("Fecha de creación");
        if (!simple)
            mainRow.setLabel(Dates.timeAgo(venta.getLongTimeStamp()));
        else mainRow.setLabel("Autorizada");
        mainRow.setLabelTooltip(venta.getHour().getAndroidLikeFormat().trim() + "\n" + venta.getDate().getFullSpanishDate());
    }

    /**
     * Wrapped in Platform.runLater so refreshes started by the status-change listener reach
     * mainRow on the JavaFX application thread.
     */
    private void loadLayout() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Checks run in priority order: a return wins, then cancelled, paid, delivered,
                // shipped, assembled and printed, with authorized as the fallback. For example, a
                // sale holding both 'impresa' and 'enviada' changes shows the shipped row, because
                // 'enviada' is tested first.
                if (venta.getIngreso() != null) {
                    setRetornado(mainRow);
                } else if (venta.getStatusChange("cancelada") != null) {
                    setCancelado(mainRow);
                } else if (venta.getStatusChange("pagada") != null) {
                    setPagado(mainRow);
                } else if (venta.getStatusChange("entregada") != null) {
                    setEntregado(mainRow);
                } else if (venta.getStatusChange("enviada") != null) {
                    setEnviado(mainRow);
                } else if (venta.getStatusChange("armada") != null) {
                    setArmado(mainRow);
                } else if (venta.getStatusChange("impresa") != null) {
                    setImpreso(mainRow);
                } else {
                    setAutorizado(mainRow);
                }

                // The handler builds a new menu on every click from the sale's state at that
                // moment, not from the state when the layout was loaded.
                mainRow.getIconButton().setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        MaterialDropdownMenu menu = new MaterialDropdownMenu(mainRow.getIconButton());
                        // Each item gets its own try, so a stage that throws NullPointerException
                        // (absent, or a cancelled payment) is skipped without losing the others;
                        // items run from creation to cancellation.
                        try {
                            menu.addNodeAsItem(getNew("autorizada"));
                        }catch (NullPointerException e){}
                        try {
                            menu.addNodeAsItem(getNew("impresa"));
                        }catch (NullPointerException e){}
                        try {
                            menu.addNodeAsItem(getNew("armada"));
                        }catch (NullPointerException e){}
                        try {
                            menu.addNodeAsItem(getNew("enviada"));
                        }catch (NullPointerException e){}
                        try {
                            menu.addNodeAsItem(getNew("entregada"));
                        }catch (NullPointerException e){}
                        try {
                            menu.addNodeAsItem(getNew("pagada"));
                        }catch (NullPointerException e){}
                        try {
                            menu.addNodeAsItem(getNew("cancelada"));
                        }catch (NullPointerException e){}
                        menu.unhide();
                    }
                });
            }
        }
        );
    }

    /**
     * Declare components
     */
    private boolean simple = false;
    /**
     * The single row shown in the box; init creates it and every loadLayout pass reuses it.
     */
    private StatusRow mainRow;

    /**
     * Defaults to full mode, with relative-time labels.
     */
    public VentaStatusBox() {
        this(false);
    }

    public VentaStatusBox(boolean simple) {
        this.simple = simple;
        init();
    }

    private void init() {
        mainRow = new StatusRow();
        getChildren().add(mainRow);
    }

    /**
     * Each call adds a listener to the given sale's status-change property, so any change to that
     * list re-runs loadLayout; the final call draws the row immediately.
     */
    public void setVenta(Venta venta) {
        this.venta = venta;
        venta.statusChangesProperty().addListener(new ChangeListener<ArrayList<StatusChange>>() {
            @Override
            public void changed(ObservableValue<? extends ArrayList<StatusChange>> observable, ArrayList<StatusChange> oldValue, ArrayList<StatusChange> newValue) {
                loadLayout();
            }
        });
        setAlignment(Pos.CENTER_LEFT);
        loadLayout();
    }

    /**
     * Order matters: init must create mainRow before setVenta schedules loadLayout, which writes
     * into it.
     */
    public VentaStatusBox(boolean simple, Venta venta) {
        this.simple = simple;
        init();
        setVenta(venta);
    }
}

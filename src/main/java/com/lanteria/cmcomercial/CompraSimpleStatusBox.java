/*
 * Shows a purchase order's most recent status as an icon button and a label inside this horizontal
 * box, and lists the order's full status history in a dropdown when that button is clicked.
 * setCompra stores the order, listens to its status-change list and calls loadLayout, which clears
 * the box on the JavaFX thread. loadLayout then calls one set* method for the furthest status
 * reached and attaches the click handler to the button that method stored in the shared
 * armadoButton field. On each click the handler builds rows with the getNew* methods and adds one
 * row per status that can be built.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;

import org.velvezo.Dates;

/**
 * The box is empty until an order is supplied, either through the one-argument constructor or
 * through setCompra.
 */
public class CompraSimpleStatusBox extends HBox {
    /**
     * The button for the current status, shared between the set* methods and loadLayout. Each set*
     * method reassigns it, and loadLayout reads it afterwards to attach the history menu, so a
     * set* method that skipped the assignment would leave the handler on a stale button or on
     * null.
     */
    private MaterialIconButton armadoButton;
    /**
     * The order being displayed. Every private method reads it, so it must be set before
     * loadLayout runs.
     */
    private Compra compra;

    /**
     * Leaves compra null. This is harmless only because nothing renders until setCompra is called.
     */
    public CompraSimpleStatusBox()
    {

    }

    /**
     * Builds a detached history row for the "procesada" change. If the order has no such change,
     * getStatusChange returns null, as the null checks in loadLayout show, and the chained call
     * throws NullPointerException. The menu handler relies on that exception to leave the row out.
     */
    private HBox getNewProcesado()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        // The row shows relative elapsed time; the exact moment goes in the tooltip.
        armadaText.setText(
                Dates.timeAgo(
                        compra.getStatusChange("procesada")
                                .getLongTimeStamp()
                )
        );
        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        // Tooltip text is the trimmed hour, a newline, then the full date, so it shows as two
        // lines.
        tooltip.setText(compra.getStatusChange("procesada").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("procesada").getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        // A local variable that shadows the field. Building history rows therefore never replaces
        // the button that owns the click handler.
        MaterialIconButton armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de solicitud");
        armadoButton.setIcon("/ic_sent.png");
        armadoButton.setColorCode(MaterialColor.material.ORANGE);

        HBox b = new HBox(
                armadoButton,
                armadaText
        );

        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }

    /**
     * Shows "procesada" as the current status by adding the button and label straight into this
     * box. It also stores the button in the field for loadLayout.
     */
    private void setProcesado()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        armadaText.setText("Procesada");
        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        tooltip.setText(compra.getStatusChange("procesada").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("procesada").getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        // Assigned to the field rather than a local, because loadLayout attaches the history
        // handler to this exact instance after the method returns.
        armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de solicitud");
        armadoButton.setIcon("/ic_sent.png");
        // Deep orange marks the current-status button, while history rows use plain orange.
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        getChildren().addAll(
                armadoButton,
                armadaText
        );

    }

    /**
     * Same pattern as getNewProcesado, keyed on "autorizada". It throws when the order has not
     * been authorized, and the menu then skips this row.
     */
    private HBox getNewAutorizado()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        armadaText.setText(
                Dates.timeAgo(
                        compra.getStatusChange("autorizada")
                                .getLongTimeStamp()
                )
        );
        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        tooltip.setText(compra.getStatusChange("autorizada").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("autorizada").getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de autorización");
        armadoButton.setIcon("/verified.png");
        armadoButton.setColorCode(MaterialColor.material.ORANGE);

        HBox b =  new HBox(
                armadoButton,
                armadaText
        );

        b.setAlignment(Pos.CENTER_LEFT);

        return b;
    }

    /**
     * Current-status view for "autorizada". It adds directly to this box and stores the button for
     * the click handler.
     */
    private void setAutorizado()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        armadaText.setText("Autorizada");
        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        tooltip.setText(compra.getStatusChange("autorizada").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("autorizada").getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de autorización");
        armadoButton.setIcon("/verified.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        getChildren().addAll(
                armadoButton,
                armadaText
        );

    }

    /**
     * History row for "recibida". It throws before adding anything when the order has no such
     * change, and the menu then skips the row.
     */
    private HBox getNewRecibido()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        armadaText.setText(
                Dates.timeAgo(
                        compra.getStatusChange("recibida")
                                .getLongTimeStamp()
                )
        );
        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        tooltip.setText(compra.getStatusChange("recibida").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("recibida").getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de ingreso");
        armadoButton.setIcon("/ic_received.png");
        armadoButton.setColorCode(MaterialColor.material.ORANGE);

        getChildren().addAll(
                armadoButton,
                armadaText
        );


        HBox b = new HBox(
                armadoButton,
                armadaText
        );

        b.setAlignment(Pos.CENTER_LEFT);

        return b;
    }

    /**
     * Current-status view for "recibida", which loadLayout checks first. It adds directly to this
     * box and stores the button in the field.
     */
    private void setRecibido()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        armadaText.setText("Recibida");
        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        tooltip.setText(compra.getStatusChange("recibida").getHour().getAndroidLikeFormat().trim() + "\n" + compra.getStatusChange("recibida").getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de ingreso");
        armadoButton.setIcon("/ic_received.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        getChildren().addAll(
                armadoButton,
                armadaText
        );
    }

    /**
     * History row for the order's creation. It reads the order's own timestamp, hour and date
     * instead of looking up a status change, so it has no missing-status lookup to throw on.
     */
    private HBox getNewLevantado()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        armadaText.setText(
                Dates.timeAgo(
                        compra.getLongTimeStamp()
                )
        );

        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        tooltip.setText(compra.getHour().getAndroidLikeFormat().trim() + "\n" + compra.getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de creación de la orden");
        armadoButton.setIcon("/ic_creada.png");
        armadoButton.setColorCode(MaterialColor.material.ORANGE);

        HBox b = new HBox(
                armadoButton,
                armadaText
        );

        b.setAlignment(Pos.CENTER_LEFT);

        return b;
    }

    private HBox getLevantado()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        armadaText.setText(
                Dates.timeAgo(
                        compra.getLongTimeStamp()
                )
        );

        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        tooltip.setText(compra.getHour().getAndroidLikeFormat().trim() + "\n" + compra.getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de creación de la orden");
        armadoButton.setIcon("/ic_creada.png");
        armadoButton.setColorCode(MaterialColor.material.ORANGE);

        HBox b = new HBox(
                armadoButton,
                armadaText
        );

        b.setAlignment(Pos.CENTER_LEFT);

        return b;
    }

    /**
     * Fallback current-status view used when no authorization, processing or receipt has been
     * recorded. Unlike the other set* methods, it wraps the pair in an inner left-aligned box
     * before adding it.
     */
    private void setLevantado()
    {
        MaterialDisplayText armadaText = new MaterialDisplayText("");
        armadaText.setText("Levantada");

        MaterialTooltip tooltip = new MaterialTooltip(armadaText);
        tooltip.setText(compra.getHour().getAndroidLikeFormat().trim() + "\n" + compra.getDate().getFullSpanishDate());

        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton = new MaterialIconButton();
        MaterialTooltip armadoTooltip = new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de creación de la orden");
        armadoButton.setIcon("/ic_creada.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        HBox b = new HBox(
                armadoButton,
                armadaText
        );

        b.setAlignment(Pos.CENTER_LEFT);

        getChildren().addAll(
                b
        );
    }

    // Rebuilds the box for the latest reached status; the button shows the full history
    private void loadLayout()
    {
        // Posts the rebuild to the JavaFX Application Thread. The scene graph must only be changed
        // there, and the status-list listener may fire from whichever thread updates the order.
        Platform.runLater(new Runnable() {
            @Override
            public void run()
            {
                // Clearing first makes each rebuild replace the previous status view instead of
                // appending a second one.
                getChildren().clear();
                // Statuses are checked from furthest to earliest: recibida, then procesada, then
                // autorizada. The first one present wins, so an order with both "autorizada" and
                // "recibida" shows "Recibida".
                if (compra.getStatusChange("recibida") != null)
                {
                    setRecibido();
                }else{
                    if (compra.getStatusChange("procesada") != null)
                    {
                        setProcesado();
                    }else{
                        if (compra.getStatusChange("autorizada") != null)
                        {
                            setAutorizado();
                        }else {
                            // No tracked status change was found, so the order is shown as just
                            // created.
                            setLevantado();
                        }
                    }
                }

                // Attached after the branch because the chosen set* method has just replaced
                // armadoButton. Attaching it earlier would bind the handler to the old button.
                armadoButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event)
                    {
                        // A fresh menu is built on every click, so it reflects the status changes
                        // present at that moment rather than those present when the layout was
                        // built.
                        MaterialDropdownMenu menu = new MaterialDropdownMenu(armadoButton);

                        // Rows are added in chronological order: creation, authorization,
                        // processing, receipt. Each add is wrapped on its own so that one missing
                        // status only drops its own row.
                        try{
                            menu.addNodeAsItem(
                                    getNewLevantado()
                            );
                        }catch (NullPointerException e)
                        {

                        }

                        try{
                            menu.addNodeAsItem(
                                    getNewAutorizado()
                            );
                        }catch (NullPointerException e)
                        {

                        }

                        try{
                            menu.addNodeAsItem(
                                    getNewProcesado()
                            );
                        }catch (NullPointerException e)
                        {

                        }

                        try{
                            menu.addNodeAsItem(
                                    getNewRecibido()
                            );
                        }catch (NullPointerException e)
                        {

                        }

                        // Opens the menu anchored to the current-status button after all available
                        // rows have been added.
                        menu.unhide();
                    }
                });
            }
        });
    }

    /**
     * Stores the order, registers the listener and renders the first layout. A null order throws
     * at the listener registration.
     */
    public void setCompra(Compra compra)
    {
        this.compra = compra;
        // Any replacement of the status-change list triggers a full rebuild through loadLayout.
        // The box therefore follows the order's status without being called again.
        compra.statusChangesProperty().addListener(new ChangeListener<ArrayList<StatusChange>>() {
            @Override
            public void changed(ObservableValue<? extends ArrayList<StatusChange>> observable, ArrayList<StatusChange> oldValue, ArrayList<StatusChange> newValue) {
                loadLayout();
            }
        });
        // Keeps the button and label vertically centred and packed to the left.
        setAlignment(Pos.CENTER_LEFT);
        // Renders immediately, because the listener only reacts to later changes.
        loadLayout();
    }

    /**
     * Convenience constructor that runs setCompra, so the box is populated as soon as it is
     * created.
     */
    public CompraSimpleStatusBox(Compra venta) {
        setCompra(venta);
    }

}

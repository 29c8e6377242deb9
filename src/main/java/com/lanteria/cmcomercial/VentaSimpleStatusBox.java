/*
 * Shows the most advanced status of a sale as one icon button beside a label, and offers a
 * dropdown with the full status history. setVenta stores the sale, subscribes to its status-change
 * list and calls loadLayout. loadLayout rebuilds the children on the JavaFX thread through one of
 * the set* methods, chosen by a fixed priority. Each set* method stores its icon button in the
 * shared armadoButton field, and loadLayout then attaches a click handler to that button. The
 * handler fills a dropdown menu from the getNew* builders, one row per status the sale has
 * reached.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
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
import javafx.scene.layout.HBox;

import org.velvezo.Dates;

/**
 * The box's children are always rebuilt from scratch, so no node created here survives a status
 * change.
 */
public class VentaSimpleStatusBox extends HBox{

    /**
     * Holds the button of the status currently shown. Each set* method replaces it during a
     * rebuild, and loadLayout relies on that assignment to know which button gets the dropdown
     * handler.
     */
    private MaterialIconButton armadoButton;

    /**
     * Stays null until setVenta runs, and every builder below dereferences it, so none of them may
     * run before a sale is set.
     */
    private Venta venta;

    /**
     * Builds a standalone row for the dropdown: a green total icon and the relative time since the
     * "pagada" change. It uses a local button, so the shared field is untouched. When the sale has
     * no such change, getStatusChange returns null and the first call throws, which the menu
     * handler relies on to leave the row out.
     */
    private HBox getNewPagado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText(Dates.timeAgo(venta.getStatusChange("pagada").getLongTimeStamp()));
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        // The tooltip text is the trimmed hour, a line break, then the full date, all read from
        // the same status change.
        tooltip.setText(venta.getStatusChange("pagada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("pagada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de liquidación");
        armadoButton.setIcon("/ic_total.png");
        armadoButton.setColorCode(MaterialColor.material.GREEN);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }

    /**
     * The status with the second-highest priority in loadLayout. The label is the fixed word
     * "Pagada", and the moment of payment appears only in the tooltip, unlike the dropdown row,
     * which shows the relative time.
     */
    private void setPagado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText("Pagada");
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("pagada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("pagada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        // This assigns the field rather than a local, which is what lets loadLayout attach the
        // dropdown handler to this button after the branch chain.
        armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de liquidación");
        armadoButton.setIcon("/ic_total.png");
        armadoButton.setColorCode(MaterialColor.material.GREEN);

        // The two nodes go straight into this box, which loadLayout has just cleared.
        getChildren().addAll(armadoButton,armadaText);
    }

    /**
     * The dropdown row for the "enviada" change, with a sent icon in deep orange. It throws
     * NullPointerException when the sale has no such change.
     */
    private HBox getNewEnviado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText(Dates.timeAgo(venta.getStatusChange("enviada").getLongTimeStamp()));
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("enviada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("enviada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de envío");
        armadoButton.setIcon("/ic_sent.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }

    /**
     * Chosen when the sale is neither cancelled, paid nor delivered but has an "enviada" change.
     * It shows the fixed label "Enviada" and stores its button in the shared field.
     */
    private void setEnviado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText("Enviada");
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("enviada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("enviada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de envío");
        armadoButton.setIcon("/ic_sent.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        getChildren().addAll(armadoButton,armadaText);
    }

    /**
     * The dropdown row for the "armada" change. It follows the same pattern as the other getNew*
     * methods and fails in the same way when the change is absent.
     */
    private HBox getNewArmado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText(Dates.timeAgo(venta.getStatusChange("armada").getLongTimeStamp()));
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("armada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("armada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de armado");
        armadoButton.setIcon("/ic_armada.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }
    /**
     * The fifth branch of loadLayout, reached only when no cancelled, paid, delivered or sent
     * change exists.
     */
    private void setArmado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText("Armada");
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("armada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("armada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de armado");
        armadoButton.setIcon("/ic_armada.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        getChildren().addAll(armadoButton,armadaText);
    }

    /**
     * The dropdown row for the "entregada" change, built from the same timestamp, tooltip and icon
     * steps as the other rows.
     */
    private HBox getNewEntregado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText(Dates.timeAgo(venta.getStatusChange("entregada").getLongTimeStamp()));
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("entregada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("entregada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de entrega");
        armadoButton.setIcon("/ic_entregada.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        getChildren().addAll(armadoButton,armadaText);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }
    /**
     * The third branch in priority. A delivered sale shows "Entregada" even if it was also sent,
     * armed or printed.
     */
    private void setEntregado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText("Entregada");
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("entregada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("entregada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de entrega");
        armadoButton.setIcon("/ic_entregada.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        getChildren().addAll(armadoButton,armadaText);
    }
    /**
     * Unlike the other rows, this one reads the sale's own timestamp, hour and date instead of a
     * status change, so no status entry needs to exist for it to build.
     */
    private HBox getNewAutorizado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText(Dates.timeAgo(venta.getLongTimeStamp()));
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getHour().getAndroidLikeFormat().trim()+"\n"+venta.getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de creación de la orden");
        armadoButton.setIcon("/ic_creada.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }
    /**
     * Builds the same row as getNewAutorizado, but stores its button in the shared field instead
     * of a local.
     */
    private HBox getAutorizado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText(Dates.timeAgo(venta.getLongTimeStamp()));
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getHour().getAndroidLikeFormat().trim()+"\n"+venta.getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de creación de la orden");
        armadoButton.setIcon("/ic_creada.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }

    /**
     * The dropdown row for the "cancelada" change, marked with a red backspace icon.
     */
    private HBox getNewCancelado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText(Dates.timeAgo(venta.getStatusChange("cancelada").getLongTimeStamp()));
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("cancelada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("cancelada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de cancelación");
        armadoButton.setIcon("/ic_backspace_white_48dp.png");
        armadoButton.setColorCode(MaterialColor.material.RED);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }

    /**
     * Checked first in loadLayout, so a cancelled sale always shows "Cancelada", whatever other
     * changes it has.
     */
    private void setCancelado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText("Cancelada");
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("cancelada").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("cancelada").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de cancelación");
        armadoButton.setIcon("/ic_backspace_white_48dp.png");
        armadoButton.setColorCode(MaterialColor.material.RED);

        getChildren().addAll(armadoButton,armadaText);
    }

    /**
     * The dropdown row for the "impresa" change, with a print icon.
     */
    private HBox getNewImpreso(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText(Dates.timeAgo(venta.getStatusChange("impresa").getLongTimeStamp()));
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("impresa").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("impresa").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        MaterialIconButton armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de impresión");
        armadoButton.setIcon("/ic_print.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }

    /**
     * The lowest-priority named status. It is shown only when "impresa" is the sole change
     * present.
     */
    private void setImpreso(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText("Impresa");
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getStatusChange("impresa").getHour().getAndroidLikeFormat().trim()+"\n"+venta.getStatusChange("impresa").getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de impresión");
        armadoButton.setIcon("/ic_print.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        getChildren().addAll(armadoButton,armadaText);
    }

    /**
     * The fallback when none of the six named changes exists. Its tooltip uses the sale's own hour
     * and date. Unlike the other set* methods, it wraps the pair in a left-aligned HBox before
     * adding it.
     */
    private void setAutorizado(){
        MaterialDisplayText armadaText=new MaterialDisplayText("");
        armadaText.setText("Autorizada");
        MaterialTooltip tooltip=new MaterialTooltip(armadaText);
        tooltip.setText(venta.getHour().getAndroidLikeFormat().trim()+"\n"+venta.getDate().getFullSpanishDate());
        armadaText.setFontSize(18);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        armadoButton =new MaterialIconButton();
        MaterialTooltip armadoTooltip =new MaterialTooltip(armadoButton);
        armadoTooltip.setText("Fecha de creación de la orden");
        armadoButton.setIcon("/ic_creada.png");
        armadoButton.setColorCode(MaterialColor.material.DEEP_ORANGE);

        HBox b=new HBox(armadoButton,armadaText);
        b.setAlignment(Pos.CENTER_LEFT);
        getChildren().add(b);
    }

    /**
     * Rebuilds the whole box from the sale's current status changes. It runs once from setVenta
     * and again every time the status list property changes.
     */
    private void loadLayout(){
        // Deferring to the JavaFX application thread keeps the scene-graph edits on that thread
        // even when the property fires from elsewhere. It also means the rebuild happens after the
        // caller returns.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Without clearing, each rebuild would append a second button and label next to
                // the previous ones.
                getChildren().clear();

                // The first non-null change wins. For a sale with "impresa" and "armada" changes
                // only, the cancelada, pagada, entregada and enviada checks fail, so setArmado
                // runs and the box shows "Armada".
                if(venta.getStatusChange("cancelada")!=null) {
                    setCancelado();
                }else if(venta.getStatusChange("pagada")!=null){
                    setPagado();
                }else if(venta.getStatusChange("entregada")!=null){
                    setEntregado();
                }else if(venta.getStatusChange("enviada")!=null){
                    setEnviado();
                }else if(venta.getStatusChange("armada")!=null){
                    setArmado();
                }else if(venta.getStatusChange("impresa")!=null){
                    setImpreso();
                } else{
                    setAutorizado();
                }
                // Every branch above assigns armadoButton, so the field is non-null here. It
                // belongs to the freshly built button, not one from an earlier rebuild.
                armadoButton.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        // A new menu is built on every click, so the rows always reflect the
                        // change list at that moment.
                        MaterialDropdownMenu menu=new MaterialDropdownMenu(armadoButton);
                        // statuses the sale has not reached yet throw NullPointerException and are skipped
                        try{
                            // Rows are added in this fixed order: creation, print, armed, sent,
                            // delivered, paid, cancelled. This differs from the priority order
                            // used to pick the label. For the printed-and-armed example, the menu
                            // lists creation, print and armed.
                            menu.addNodeAsItem(getNewAutorizado());
                        }catch(NullPointerException ex){

                        }
                        try{
                            menu.addNodeAsItem(getNewImpreso());
                        }catch(NullPointerException ex){

                        }
                        try{
                            menu.addNodeAsItem(getNewArmado());
                        }catch(NullPointerException ex){

                        }
                        try{
                            menu.addNodeAsItem(getNewEnviado());
                        }catch(NullPointerException ex){

                        }
                        try{
                            menu.addNodeAsItem(getNewEntregado());
                        }catch(NullPointerException ex){

                        }
                        try{
                            menu.addNodeAsItem(getNewPagado());
                        }catch(NullPointerException ex){

                        }
                        try{
                            menu.addNodeAsItem(getNewCancelado());
                        }catch(NullPointerException ex){

                        }
                        // The menu is shown only after all reachable rows have been added.
                        menu.unhide();
                    }
                });
            }
        });
    }

    /**
     * Leaves the sale unset. Nothing is drawn and no listener is attached until setVenta is
     * called.
     */
    public VentaSimpleStatusBox() {
    }

    /**
     * The box keeps a reference to the given sale, not a snapshot, so later status changes on it
     * redraw this box.
     */
    public void setVenta(Venta venta) {
        this.venta = venta;
        // Any replacement of the status-change list triggers a full rebuild through loadLayout.
        venta.statusChangesProperty().addListener(new ChangeListener<ArrayList<StatusChange>>() {
            @Override
            public void changed(ObservableValue<? extends ArrayList<StatusChange>> observable, ArrayList<StatusChange> oldValue, ArrayList<StatusChange> newValue) {
                loadLayout();
            }
        });
        // The alignment is set before the first loadLayout so the initial children are laid out
        // left-aligned and centred vertically.
        setAlignment(Pos.CENTER_LEFT);
        // The first render is explicit because the listener only fires on later changes, not for
        // the list the sale already holds.
        loadLayout();
    }

    /**
     * Equivalent to the no-argument constructor followed by setVenta, so the box subscribes and
     * renders right away.
     */
    public VentaSimpleStatusBox(Venta venta) {
        setVenta(venta);
    }
}

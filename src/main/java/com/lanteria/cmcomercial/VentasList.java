/*
 * An abstract table of sales (Venta) in which getLayout builds one row graphic whose text, status,
 * balance and warning nodes are tagged with ids, and fillGraphic looks those ids up to write one
 * sale's data into them. Each id passed to setId in getLayout must match a lookup in fillGraphic,
 * because Node.lookup returns null when no node has the id and the following call would then throw
 * a NullPointerException. Row clicks from the base table are passed on to onItemVentaClicked,
 * which subclasses supply. getObservedProperties gives the base table each sale's status,
 * requires-attention and abonos properties.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;

public abstract class VentasList extends MaterialDesignTable<Venta> {

    /**
     * Subclasses decide here what a click on a sale row does; onItemClicked forwards every row
     * click to it with the same event.
     */
    public abstract void onItemVentaClicked(Venta venta,MouseEvent event);

    public VentasList(){
        super();
        this.setTitle("Ventas");
    }

    @Override
    public void onItemClicked(Venta v, MouseEvent event) {
        // Pure delegation, so the base table's click handling stays in one place and subclasses
        // only deal with the typed sale.
        onItemVentaClicked(v,event);
    }

    /**
     * Adding a row needs no extra work in this table, so the hook is left empty.
     */
    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

    }

    @Override
    public Property[] getObservedProperties(Venta t) {
        // The properties are returned in a fixed order: status, requires attention, then abonos.
        return new Property[]{t.statusProperty(), t.requiresAttentionProperty(), t.abonosProperty()};
    }

    /**
     * Regresa un nuevo contenedor configurado con el layout completo a desplegar
     */
    @Override
    public Node getLayout() {

        ArrayList<String> arreglo = new ArrayList<>();
        arreglo.add("autorizada");
        arreglo.add("armada");
        arreglo.add("enviada");
        arreglo.add("entregada");

        // Starts empty; fillGraphic writes the sale key here through the "idLabel" id.
        MaterialDisplayText idLabel = new MaterialDisplayText("");
        idLabel.setFontSize(17);
        idLabel.setId("idLabel");

        // Given Priority.ALWAYS so it takes the spare width of its HBox and pushes the nodes after
        // it to the right.
        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);

        MaterialDisplayText nameLabel = new MaterialDisplayText("");
        nameLabel.setFontSize(19);
        nameLabel.setId("nameLabel");
        nameLabel.setColorCode(MaterialColor.material.BLACK_87);

        MaterialDisplayText parentLabel = new MaterialDisplayText("");
        parentLabel.setFontSize(16);
        parentLabel.setId("parentLabel");
        parentLabel.setColorCode(MaterialColor.material.BLACK_54);

        // Un minimo para el ID
        idLabel.setMinWidth(56);
        // Growing spacer between the client name and the authorization warning, so the warning and
        // the due-days text sit toward the right edge of the first row.
        HBox sss = new HBox();
        HBox.setHgrow(sss, Priority.ALWAYS);
        // fillGraphic shows or hides this warning per sale and also drops it from layout, so a
        // hidden warning takes no space.
        MaterialDisplayText required = new MaterialDisplayText("Requiere autorización");
        required.setFontSize(16);
        required.setId("required");
        required.setFontWeight(FontWeight.BOLD);
        required.setColorCode(MaterialColor.material.RED);

        // The first row holds, in order: key, client name, spacer, warning, spacer, due-days text.
        VBox c = new VBox(new HBox(
                idLabel,
                nameLabel,
                sss,
                required,
                spanBox,
                parentLabel
        ));

        c.setMinWidth(200);

        // fillGraphic gives this box the sale through setVenta, after finding it by the
        // "status_box" id.
        VentaStatusBox box = new VentaStatusBox(true);
        box.setId("status_box");

        // Filled by fillGraphic with the invoice or delivery-note type; the 8-pixel padding
        // separates it from the status box.
        MaterialDisplayText tipoText = new MaterialDisplayText("");
        tipoText.setId("tipo_text");
        tipoText.setFontSize(15);
        tipoText.setColorCode(MaterialColor.material.CYAN);
        tipoText.setPadding(new Insets(8));

        MaterialDisplayText usuarioText = new MaterialDisplayText("");
        usuarioText.setId("user_text");
        usuarioText.setFontSize(15);
        usuarioText.setColorCode(MaterialColor.material.BLACK_87);

        // This icon button labels the seller name beside it; no click handler is set on it here.
        MaterialIconButton usuarioButton = new MaterialIconButton();
        usuarioButton.setIcon("/providers.png");
        usuarioButton.setColorCode(MaterialColor.material.INDIGO);

        // The tooltip is created for usuarioButton and the instance is not kept in any field.
        new MaterialTooltip("Vendedor", usuarioButton);

        HBox userBox = new HBox(usuarioButton, usuarioText);
        userBox.setPadding(new Insets(0, 0, 0, 12));
        userBox.setAlignment(Pos.CENTER_LEFT);

        // Set to determinate mode so fillGraphic can show the sale's paid fraction through
        // setProgress.
        MaterialProgressBar balanceBar = new MaterialProgressBar();
        balanceBar.setDeter();
        balanceBar.setId("balance_bar");

        MaterialDisplayText fechaArmado = new MaterialDisplayText("");
        fechaArmado.setId("fecha_armado");
        fechaArmado.setFontSize(15);
        fechaArmado.setPadding(new Insets(0, 12, 0, 0));
        fechaArmado.setColorCode(MaterialColor.material.TEAL);

        // Shows the amount still to be collected, or nothing, as decided in fillGraphic.
        MaterialDisplayText restanField = new MaterialDisplayText("");
        restanField.setId("rest_field");
        restanField.setFontSize(16);
        restanField.setColorCode(MaterialColor.material.INDIGO);

        // The second row: type, status box, seller, spacer, assembly date, amount due; it sits
        // under the first row.
        VBox b = new VBox(
                c,
                new HBox(
                        tipoText,
                        box,
                        userBox,
                        spanBox,
                        fechaArmado,
                        restanField
                )
        );

        // The progress bar goes under both text rows and spans the full width of the cell.
        return new VBox(
                b,
                balanceBar
        );

    }

    /**
     * Llena el contenedor con los datos de la venta a desplegar
     */
    @Override
    public void fillGraphic(Node graphic, Venta venta) {
        // Muestra los días faltantes


        MaterialDisplayText parentLabel = (MaterialDisplayText) graphic.lookup("#parentLabel");
        // A positive value means days left before the due date, a negative one means days overdue.
        // For example, -3 gives "Venció hace 3 días", 5 gives "Vence en 5 días" and 0 gives "Vence
        // hoy".
        int difference = venta.getDifference();

        if (difference > 0) {
            parentLabel.setText("Vence en " + difference + " días");
        }
        else if (difference < 0) {
            parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) + " días");
        }
        else {
            parentLabel.setText("Vence hoy");
        }

        // These checks run after the text is set and may clear it. The due-days text stays only
        // for a sale that has an "enviada" change and neither a "pagada" nor a "cancelada" change.
        if (venta.getStatusChange("pagada") != null) {
            parentLabel.setText(""); // No mostrar ninguno
        }
        else if (venta.getStatusChange("enviada") == null) {
            parentLabel.setText(""); // No para las no enviadas
        }
        else if (venta.getStatusChange("cancelada") != null) {
            parentLabel.setText(""); // No para cancelados
        }

        // The colour is applied even when the text was cleared above.
        parentLabel.setColorCode(venta.getColorCode());

        MaterialDisplayText fa = (MaterialDisplayText) graphic.lookup("#fecha_armado");
        // Both checks are needed because the date shown comes from the timestamp of the "armada"
        // status change, and the text is cleared when either one is missing.
        if (venta.getArmado() != null && venta.getStatusChange("armada") != null) {
            fa.setText(Fecha.fromTimestamp(venta.getStatusChange("armada").getLongTimeStamp()).getSpanishTextDate("-", 3));
        }
        else {
            fa.setText("");
        }

        MaterialDisplayText rest = (MaterialDisplayText) graphic.lookup("#rest_field");

        MaterialProgressBar bar = (MaterialProgressBar) graphic.lookup("#balance_bar");
        // Always updated, including for cancelled or paid sales.
        bar.setProgress(venta.getProgressPercentage());

        // The pending amount is shown only when it is above zero, the sale is not cancelled, and
        // it has an armado or a manual total above zero. For example, 1500 pending with no armado
        // and a manual total of 0 leaves the field blank.
        double r = venta.getPagoFaltante();

        boolean mostrar = true;

        if (r > 0) {
            if (venta.getStatusChange("cancelada") != null) {
                mostrar = false; // No mostrar para las canceladas
            }
            else if (venta.getArmado() == null && venta.getTotalManual() <= 0) {
                mostrar = false; // No vamos a mostrar adeudo si no están armadas las ventas
            }

            if (mostrar) {
                rest.setText("Por cobrar: " + Focus.moneda.format(r));
            }
            else {
                rest.setText("");
            }

        } else {
            rest.setText("");
        }

        // Si requiere autorización, deshabilitado o prendido
        MaterialDisplayText req = (MaterialDisplayText) graphic.lookup("#required");

        // A cancelled sale never shows the warning, even when it is flagged as requiring
        // attention. setManaged(false) removes the label from layout so the spacers close the gap,
        // rather than leaving an empty space.
        if (venta.getRequiresAttention() && venta.getStatusChange("cancelada") == null) {
            // Lo ponemos
            req.setManaged(true);
            req.setVisible(true);
        }
        else {
            req.setManaged(false);
            req.setVisible(false);
        }


        ((VentaStatusBox) graphic.lookup("#status_box")).setVenta(venta);
        ((MaterialDisplayText) graphic.lookup("#user_text")).setText(venta.getUser().getName());

        MaterialDisplayText tipoText = (MaterialDisplayText) graphic.lookup("#tipo_text");

        // A null type shows "Sin tipo". A factura shows its folio when present. A non-null type
        // matching neither constant leaves the text as it was.
        if (venta.getTipo() != null) {
            if (venta.getTipo().equals(Venta.TIPO_FACTURA)) {
                if (venta.getFolioFactura() != null) {
                    tipoText.setText("Factura " + venta.getFolioFactura());
                }
                else {
                    tipoText.setText("Factura");
                }

            }
            else if (venta.getTipo().equals(Venta.TIPO_REMISION)) {
                tipoText.setText("Remisión");
            }
        }
        else {
            tipoText.setText("Sin tipo");
        }

        MaterialDisplayText nameLabel = (MaterialDisplayText) graphic.lookup("#nameLabel");
        MaterialDisplayText idLabel = (MaterialDisplayText) graphic.lookup("#idLabel");
        // The key is written with no null check on the sale.
        idLabel.setText(venta.getKey());

        // The name is left blank when there is no client or the client has no name, so that
        // earlier text is not carried over.
        if (venta.getCliente() != null && venta.getCliente().getName() != null) {
            nameLabel.setText(venta.getCliente().getName());
        }
        else {
            nameLabel.setText("");
        }
    }

}

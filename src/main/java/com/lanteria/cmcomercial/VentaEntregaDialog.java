/*
 * Shows a dialog for confirming that a sale has been delivered to the customer. The user picks a
 * shipping type, optionally an invoice, and observations or tracking codes, and on confirm these
 * are written onto the given Venta and sent to Firebase. The shipping-type selector does two jobs:
 * its choice switches which inputs are shown, and its index picks the stored shipping type, so the
 * order of its items and the switch in onPositiveButton must match. getSelector builds a transport
 * selector once, filled live by a Firebase query on the "servidor" node.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTextArea;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.StringTokenizer;

import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class VentaEntregaDialog extends MaterialConfirmDialog {
    /**
     * The sale being confirmed; onPositiveButton changes its fields and pushes them to Firebase.
     */
    public Venta venta;
    private MaterialSelector<Servidor> selector;
    private VBox caja;
    private FacturasList lista;
    /**
     * Items are added in a fixed order (external company, internal transport, warehouse pickup,
     * Estafeta), and onPositiveButton relies on those indices 0 to 3.
     */
    MaterialSelector<String> tipoSelector;
    private MaterialTextArea observacionesText;

    /**
     * Builds the selector, its query and its box only on the first call, guarded by the null
     * check; later calls return the cached box.
     */
    private VBox getSelector() {
        if (selector == null) {
            MaterialLabel servidorLabel = new MaterialLabel("Transporte");
            selector = new MaterialSelector<Servidor>(servidorLabel) {
                @Override
                public String getDataString(Servidor valor) {
                    return valor.getNombre();
                }
            };
            selector.setPrefWidth(500);
            FirebaseQuery<Servidor> query = new FirebaseQuery<Servidor>(Servidor.class) {
                @Override
                public void onItemsRemoved(ArrayList<Servidor> list) {
                    // Matches removed items by key rather than by object identity, and breaks
                    // right after removing so the list being looped over is not iterated again
                    // after it changes.
                    for (Servidor f : list) {
                        for (Servidor a : selector.getItems()) {
                            if (f.getKey().equals(a.getKey())) {
                                selector.getItems().remove(a);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onItemsInserted(ArrayList<Servidor> list) {
                    // Each batch of servers arriving from the query is appended to the selector as
                    // it comes in.
                    selector.addItems(list);
                }

                @Override
                public DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("servidor");
                }

                @Override
                public Query getQueryFilters() {
                    return null;
                }
            };
            // Starts the query once; the selector then fills and empties through the insert and
            // remove callbacks.
            query.query();
            caja = new VBox(servidorLabel, selector);

        }
        return caja;
    }

    public VentaEntregaDialog(Venta venta) {
        super("Confirmar entrega a cliente", "Ingresa los campos siguientes para confirmar la entrega de la venta:", "Confirmar", "Cancelar");
        MaterialLabel tipoLab = new MaterialLabel("Tipo de envío");
        setDialogWidth(950);

        this.venta = venta;

        MaterialTextField facturaText = new MaterialTextField("Folio de factura");

        getSelector().setPadding(new Insets(8));

        lista = new FacturasList(null);
        VBox facturaBox = new VBox(lista);
        lista.getTable().setPrefHeight(250);
        facturaText.setPadding(new Insets(8));
        observacionesText = new MaterialTextArea("Observaciones");

        tipoSelector = new MaterialSelector<String>(tipoLab) {
            @Override
            public void onSelectionChange(String valor) {
                // setManaged(false) also drops the invoice box from layout, so the HBox gives its
                // space to the text area instead of leaving a gap; setVisible alone would only
                // hide it.
                if (valor.equals("Envío por empresa externa")) {
                    facturaBox.setManaged(true);
                    facturaBox.setVisible(true);
                    observacionesText.setLabelText("Observaciones");
                } else if (valor.equals("Estafeta")) {
                    observacionesText.setLabelText("Códigos de rastreo");
                    facturaBox.setManaged(false);
                    facturaBox.setVisible(false);
                } else {
                    observacionesText.setLabelText("Observaciones");
                    facturaBox.setManaged(false);
                    facturaBox.setVisible(false);
                }
            }
        };
        tipoSelector.addItem("Envío por empresa externa");
        tipoSelector.addItem("Transporte interno");
        tipoSelector.addItem("Recogido en bodega");
        tipoSelector.addItem("Estafeta");
        // Index 0 is the external-company type, the only one that shows the invoice box.
        tipoSelector.getSelectionModel().select(0);
        tipoSelector.setPrefWidth(500);
        VBox tipoBox = new VBox(tipoLab, tipoSelector);
        observacionesText.allowComma();
        observacionesText.allowSpace();
        observacionesText.textArea().setWrapText(true);
        tipoBox.setPadding(new Insets(8));
        facturaBox.setMinWidth(400);
        observacionesText.setLimite(2000);

        setCustomContent(new VBox(tipoBox, new HBox(facturaBox, observacionesText)));
    }

    /**
     * Empty overrides satisfy the base dialog's hooks; no action is needed on show, hide or key
     * events.
     */
    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onPositiveButton() {
        // Index 0 needs a selected invoice; without one a toast is shown and the method returns,
        // so nothing is saved and the dialog stays open.
        if (tipoSelector.getSelectionModel().getSelectedIndex() == 0) {
            if (lista.getSelectedItem() == null) {
                new MaterialToast("Debes seleccionar una factura").unhide();
                return;
            }
            venta.setFacturaTransporte(lista.getSelectedItem());
            venta.putUpdate(venta.facturaTransporteProperty());
            // Links the invoice back to this sale with the sale key, its assembled total and the
            // sale type.
            lista.getSelectedItem().pushFacturaSource(new FacturaSource(venta.getKey(), venta.getArmado().getImporteTotal(), FacturaSource.TYPE_VENTA));
        }

        // Blank or whitespace-only text skips both the tracking codes and the observations.
        if (!observacionesText.getText().trim().equals("")) {

            if (tipoSelector.getSelectionModel().getSelectedItem().equals("Estafeta")) {
                // StringTokenizer treats each character of the separator as a delimiter and skips
                // empty tokens, so blank lines add nothing. Each code is trimmed and has its inner
                // spaces removed, for example " AB 12 " becomes "AB12".
                StringTokenizer tokenizer = new StringTokenizer(observacionesText.getText(), System.getProperty("line.separator"));
                while (tokenizer.hasMoreTokens())
                    venta.addRastreos(tokenizer.nextToken().trim().replace(" ", ""));
            } else {
                venta.setObservacionesTransporte(observacionesText.getTrimmedText());
                venta.putUpdate(venta.observacionesTransporteProperty());
            }
        }

        // Maps the selector index to the stored type. Index 3 stores the literal "Estafeta", which
        // matches the item text tested above.
        switch (tipoSelector.getSelectionModel().getSelectedIndex()) {
            case 0:
                venta.setTipoEnvio(Venta.EXTERNO);
                break;
            case 1:
                venta.setTipoEnvio(Venta.INTERNO);
                break;
            case 2:
                venta.setTipoEnvio(Venta.BODEGA);
                break;
            case 3:
                venta.setTipoEnvio("Estafeta");
                break;
        }

        System.err.println("Tipo de envío: " + venta.getTipoEnvio());

        // The status is set first, then every changed property is registered with putUpdate before
        // the single updateToFirebase call.
        venta.updateStatus("entregada");

        venta.putUpdate(venta.tipoEnvioProperty());
        venta.putUpdate(venta.statusProperty());
        venta.putUpdate(venta.statusChangesProperty());

        venta.updateToFirebase();
        // Runs the save hook before the dialog closes.
        onSaved();
        dismiss();
    }

    /**
     * Does nothing by default; callers can override it to react after the sale is saved.
     */
    public void onSaved() {

    }

    @Override
    public void onDialogKeyReleased(KeyEvent keyEvent) {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent keyEvent) {

    }
}

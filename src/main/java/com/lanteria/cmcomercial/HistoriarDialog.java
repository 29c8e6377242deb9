/*
 * Dialog that records one inventory history entry for an article from a typed timestamp, physical
 * stock and real for-sale amount. On confirm it builds an Existencia holding a single "Principal"
 * Bodega, inserts it under a path keyed by the article id and the typed timestamp, then closes and
 * shows a toast.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class HistoriarDialog extends MaterialConfirmDialog {

    private String articleId;
    private MaterialTextField timestamp = new MaterialTextField("Timestamp");
    private MaterialTextField cantidad;
    private MaterialTextField enVenta;

    public HistoriarDialog(String articleId) {
        super("Agregar historial", "Ingresa la timestamp, el enVenta y la existencia física: ", "Agregar", "Cancelar");
        // Prefilled default that the user can overwrite before confirming.
        timestamp.setText("1491932641000");
        this.articleId = articleId;
        cantidad = new MaterialTextField("Existencia física");
        enVenta = new MaterialTextField("En venta real");
        setCustomContent(new VBox(new Node[]{timestamp, cantidad, enVenta}));
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onPositiveButton() {
        Existencia existencia = new Existencia();
        existencia.setArticleId(articleId);
        Bodega bodega = new Bodega();
        bodega.setKey("1");
        bodega.setNombre("Principal");
        // The "Existencia física" field feeds both disponible and fisica; a non-numeric entry
        // throws here before anything is written, so the dialog stays open.
        bodega.setDisponible(Double.parseDouble(cantidad.getTrimmedText()));
        bodega.setFisica(Double.parseDouble(cantidad.getTrimmedText()));
        bodega.setArticleId(articleId);
        existencia.pushBodega(bodega);
        existencia.setTimeStamp(Long.parseLong(timestamp.getTrimmedText()));
        existencia.setEnVentaReal(Double.parseDouble(enVenta.getTrimmedText()));
        // The path uses the same trimmed timestamp text parsed above, so the record's key and its
        // stored timestamp match.
        existencia.insertToPath("articleHistory/inventory/" + articleId + "/" + timestamp.getTrimmedText());
        dismiss();
        new MaterialToast("Agregado con éxito").unhide();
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

}

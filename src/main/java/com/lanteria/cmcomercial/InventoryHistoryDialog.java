/*
 * Dialog that shows an article's inventory history as a table of Existencia rows, each giving the
 * physical piece count and the time and date of the change. getLayout builds a row with two text
 * nodes tagged by id, and fillGraphic finds them by those ids and writes one Existencia into them.
 * The only button, "Cerrar", dismisses the dialog.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;

public class InventoryHistoryDialog extends MaterialConfirmDialog {

    public InventoryHistoryDialog(Article art){
        // The message embeds the article's description and contenido, both read when the dialog is
        // built.
        super("Historial de inventario vía servidor", "Este es el historial del inventario generado en automático por el servidor " +
                        "cada vez que se detecta un cambio para el artículo " + art.getDescription() + " " + art.getContenido() + ":",
                "Cerrar");

        setDialogWidth(650);

        MaterialDesignTable<Existencia> cambios = new MaterialDesignTable<Existencia>() {
            @Override
            public Property[] getObservedProperties(Existencia t) {
                return null;
            }

            @Override
            public Node getLayout() {
                HBox box = new HBox();
                box.setPadding(new Insets(8));

                MaterialDisplayText piezasText = new MaterialDisplayText("");
                piezasText.setFontSize(18);
                piezasText.setColorCode(MaterialColor.material.INDIGO);
                piezasText.setMinWidth(120);
                // This id must match the "#piezas_text" lookup in fillGraphic; renaming one
                // without the other makes lookup return null.
                piezasText.setId("piezas_text");
                box.getChildren().add(piezasText);

                MaterialDisplayText fechaText = new MaterialDisplayText("");
                fechaText.setFontSize(15);
                fechaText.setColorCode(MaterialColor.material.BLACK_87);
                fechaText.setId("fecha_text");
                box.getChildren().add(fechaText);

                return box;
            }

            @Override
            public void fillGraphic(Node graphic, Existencia value) {
                // The casts assume the graphic came from getLayout above, since both nodes are
                // found by the ids set there.
                MaterialDisplayText f = (MaterialDisplayText)graphic.lookup("#fecha_text");
                MaterialDisplayText p = (MaterialDisplayText)graphic.lookup("#piezas_text");

                // Exact comparison picks the singular only for a count of exactly 1; any other
                // value, including 0, reads as plural.
                if(value.getFisica() == 1){
                    p.setText(Focus.entero.format(value.getFisica()) + " pieza");
                }else{
                    p.setText(Focus.entero.format(value.getFisica()) + " piezas");
                }

                Fecha da = Fecha.fromTimestamp(value.getLongTimeStamp());
                // Shows the time first, then the full Spanish date, both from the row's stored
                // timestamp.
                f.setText(da.getHora().getFirebaseCompatibleMillisTime() + ", " + da.getFullSpanishDate());
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }
        };

        cambios.setTitle("Historial de inventario");

        setCustomContent(cambios);
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onPositiveButton() {
        dismiss();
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

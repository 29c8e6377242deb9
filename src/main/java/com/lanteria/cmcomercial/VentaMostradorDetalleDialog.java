/*
 * Builds a read-only dialog for one counter sale. It shows a header with the sale key, the
 * formatted total and the sale time taken from the stored timestamp, followed by a table with one
 * row per sold article. Each row is created by getLayout and filled by fillGraphic, which finds
 * the labels again by their ids, so both methods must use the same ids. The only button closes the
 * dialog.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.ArticleSale;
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
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;

public class VentaMostradorDetalleDialog extends MaterialConfirmDialog {

    public VentaMostradorDetalleDialog(VentaMostrador mostrador) {
        super("Venta de Mostrador "+mostrador.getKey(), "Estos son los detalles de la venta de mostrador "+mostrador.getKey()+": ", "Cerrar");
        setDialogWidth(670);

        // The total comes from VentaMostrador.getTotal, the sum of final unit price times
        // quantity, so it equals the sum of the Importe values in the rows.
        MaterialDisplayText totalText = new MaterialDisplayText("Total: "+ Focus.moneda.format(mostrador.getTotal()));
        totalText.setFontSize(18);
        totalText.setColorCode(MaterialColor.material.BLACK_87);

        // Builds the date line from the sale's stored timestamp: the trimmed time text, a comma,
        // then the full Spanish date.
        Fecha fecha = Fecha.fromTimestamp(mostrador.getLongTimeStamp());
        MaterialDisplayText fechaText = new MaterialDisplayText(fecha.getHora().getAndroidLikeFormat().trim()+", "+fecha.getFullSpanishDate());
        fechaText.setFontSize(18);
        fechaText.setColorCode(MaterialColor.material.BLACK_54);


        MaterialDesignTable<ArticleSale> table = new MaterialDesignTable<ArticleSale>() {
            @Override
            public Property[] getObservedProperties(ArticleSale t) {
                return null;
            }

            // Creates an empty row template: the quantity sits in a fixed 80-wide column on the
            // left, and the description sits above the unit price and amount pair.
            @Override
            public Node getLayout() {
                MaterialDisplayText cantidadText = new MaterialDisplayText("");
                cantidadText.setId("cantidad_text");
                MaterialDisplayText articleText = new MaterialDisplayText("");
                articleText.setId("article_text");
                articleText.setFontSize(18);
                articleText.setColorCode(MaterialColor.material.BLACK_87);

                cantidadText.setPrefWidth(80);

                MaterialDisplayText precioUnitario = new MaterialDisplayText("");
                precioUnitario.setFontSize(16);
                precioUnitario.setColorCode(MaterialColor.material.TEAL);
                precioUnitario.setId("precio_unitario");
                MaterialDisplayText importeTotal = new MaterialDisplayText("");
                importeTotal.setFontSize(16);
                importeTotal.setColorCode(MaterialColor.material.INDIGO);
                precioUnitario.setPadding(new Insets(8));
                importeTotal.setPadding(new Insets(8));
                importeTotal.setId("importe_total");


                return new HBox(cantidadText, new VBox(articleText,
                        new HBox(precioUnitario, importeTotal)));
            }

            // Looks up each label by the id set in getLayout; if an id is renamed in only one
            // place, lookup returns null and the setText call fails.
            @Override
            public void fillGraphic(Node graphic, ArticleSale value) {
                MaterialDisplayText cantidadText = (MaterialDisplayText) graphic.lookup("#cantidad_text");
                cantidadText.setText(Focus.entero.format(value.getCantidad())+"");

                MaterialDisplayText articleText = (MaterialDisplayText) graphic.lookup("#article_text");
                // Appends the contenido after a space when it is present and a lone space
                // otherwise, so "Agua" with contenido "1L" shows "Agua 1L".
                articleText.setText(value.getDescription()+ (value.getContenido() != null ? " "+value.getContenido() : " "));

                MaterialDisplayText precioUnitario = (MaterialDisplayText) graphic.lookup("#precio_unitario");
                precioUnitario.setText("Unitario: "+Focus.moneda.format(value.getPrecioUnitarioFinal()));
                MaterialDisplayText importeTotal = (MaterialDisplayText) graphic.lookup("#importe_total");
                // The row amount is final unit price times quantity; 3 units at 10.00 show an
                // Importe of 30.00 in the moneda format.
                importeTotal.setText("Importe: "+Focus.moneda.format(value.getPrecioUnitarioFinal()*value.getCantidad()));
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }
        };
        // Rows are added once, when the dialog is built, in the order of the sale's article list.
        table.addItems(mostrador.getArticles());

        setCustomContent(new VBox(totalText, fechaText, table));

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

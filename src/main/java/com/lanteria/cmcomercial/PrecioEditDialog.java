/*
 * Edits an article's cost and its markup percentages and prices for retail, point of sale and
 * wholesale. If a warehouse is chosen, it can also adjust the stock held in that warehouse. Each
 * price field and percentage field recomputes its partner when saved: percentage p on cost c gives
 * price c*(100+p)/100, and price q gives percentage (q/c-1)*100. On confirm, the values are copied
 * into the article and each is queued with putUpdate before a single updateToFirebase call. When a
 * warehouse is selected, an adjustment record is written first and then the article's stock is
 * replaced.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MoneyTextField;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class PrecioEditDialog extends MaterialConfirmDialog
{
    private MaterialEditableText existenciaText;
    private MaterialEditableText costoText;
    private MaterialEditableText porcentajeText;
    private MaterialEditableText precioText;
    private MaterialEditableText precioMayoristaText;
    private MaterialEditableText porcentajeMayoristaText;
    private MaterialEditableText porcentajePVText;
    private MaterialEditableText precioPVText;
    /**
     * The warehouse whose stock the existencia field shows and the confirm step adjusts. With no
     * selection, the stock is left untouched.
     */
    private MaterialSelector<Bodega> selectorBodega;
    /**
     * The article being edited. onPositiveButton calls its setters directly.
     */
    private Article article;

    public PrecioEditDialog(Article article)
    {
        super("Editar costos", "Cambia los datos que consideres necesarios:", "Guardar", "Cancelar");
        MaterialLabel selectorLabel = new MaterialLabel("Almacén por definir");
        this.article = article;
        selectorBodega = new MaterialSelector<Bodega>(selectorLabel) {
            @Override
            public String getDataString(Bodega valor) {
                return valor.getNombre();
            }

            @Override
            public void onSelectionChange(Bodega valor) {

                // existenciaText is assigned only after this selector is built and filled, so this
                // check covers any selection change that fires before then.
                if(existenciaText != null)
                {
                    try {
                        existenciaText.setText(Focus.entero.format(article.getBodegaWithName(valor.getNombre()).getFisica()));
                    } catch (NullPointerException ex)
                    {
                        existenciaText.setText("0");
                    }
                }
            }
        };
        selectorBodega.setPrefWidth(500);
        // Warehouses already in the shared query list are added now, and the listener below
        // appends ones that arrive later.
        for (Bodega b: FirebaseGlobal.getBodegaQuery().getQueryList()) {
            selectorBodega.addItem(b);
        }
        FirebaseGlobal.getBodegaQuery().getQueryList().addListener(new ListChangeListener<Bodega>()
        {
            @Override
            public void onChanged(Change<? extends Bodega> c)
            {
                // Only additions in the first change of each notification are appended to the
                // selector.
                if(c.next() && c.wasAdded())
                {
                    for (Bodega b: c.getAddedSubList())
                    {
                        selectorBodega.addItem(b);
                    }
                }
            }

        });
        existenciaText = new MaterialEditableText("Existencia")
        {
            @Override
            public void onSave(String newValue)
            {
            }
        };
        selectorBodega.setPrefWidth(250);
        existenciaText.onlyNumbers();
        existenciaText.setTextFormat(Focus.entero);

        costoText = new MaterialEditableText("Costo")
        {
            @Override
            public void onSave(String newValue)
            {
                // Recomputes the retail price from the new cost and the current markup. Cost 80
                // with porcentaje 25 gives 80*125/100 = 100.
                double precio = (Double.parseDouble(newValue) * ((Double.parseDouble(porcentajeText.getText()) + 100)/100));
                precioText.setText(precio+"");
            }
        };
        existenciaText.setPadding(new Insets(8,0,0,0));
        costoText.setEditable(false);
        costoText.onlyDecimals();
        costoText.setTextFormat(Focus.moneda);

        precioText = new MaterialEditableText("Precio al detalle")
        {
            @Override
            public void onSave(String newValue)
            {
                // Back-calculates the markup from the retail price. A price of 100 on a cost of 80
                // gives (100/80-1)*100 = 25. A cost of 0 makes the division yield Infinity.
                double porcentaje = ((Double.parseDouble(newValue)/Double.parseDouble(costoText.getText())) - 1)*100;
                porcentajeText.setText(porcentaje + "");
            }
        };
        precioText.onlyDecimals();
        precioText.setTextFormat(Focus.moneda);

        precioPVText = new MaterialEditableText("Precio base PV")
        {
            @Override
            public void onSave(String newValue)
            {
                // Uses the same back-calculation as the retail price, but fills the point-of-sale
                // percentage.
                double porcentaje = ((Double.parseDouble(newValue)/Double.parseDouble(costoText.getText())) - 1)*100;
                porcentajePVText.setText(porcentaje + "");
            }
        };
        precioPVText.onlyDecimals();
        precioPVText.setTextFormat(Focus.moneda);

        precioMayoristaText = new MaterialEditableText("Precio al mayoreo")
        {
            @Override
            public void onSave(String newValue)
            {
                // Uses the same back-calculation again, this time for the wholesale percentage.
                double porcentaje = ((Double.parseDouble(newValue)/Double.parseDouble(costoText.getText())) - 1)*100;
                porcentajeMayoristaText.setText(porcentaje + "");
            }
        };
        precioMayoristaText.onlyDecimals();
        precioMayoristaText.setTextFormat(Focus.moneda);

        porcentajeText = new MaterialEditableText("Porcentaje")
        {
            @Override
            public void onSave(String newValue)
            {
                // Price from cost and the new markup. Percentage 40 on cost 50 gives 50*140/100 =
                // 70.
                double precio = (Double.parseDouble(costoText.getText()) * ((Double.parseDouble(newValue) + 100)/100));
                precioText.setText(precio+"");
            }
        };
        porcentajeText.onlyDecimals();
        porcentajeText.setTextFormat(Focus.porcentaje);

        porcentajePVText = new MaterialEditableText("Porcentaje PV")
        {
            @Override
            public void onSave(String newValue)
            {
                // Same formula, producing the point-of-sale price.
                double precio = (Double.parseDouble(costoText.getText()) * ((Double.parseDouble(newValue) + 100)/100));
                precioPVText.setText(precio+"");
            }
        };
        porcentajePVText.onlyDecimals();
        porcentajePVText.setTextFormat(Focus.porcentaje);

        porcentajeMayoristaText = new MaterialEditableText("Porcentaje al mayoreo")
        {
            @Override
            public void onSave(String newValue)
            {
                // Same formula, producing the wholesale price.
                double precio = (Double.parseDouble(costoText.getText()) * ((Double.parseDouble(newValue) + 100)/100));
                precioMayoristaText.setText(precio+"");
            }
        };
        porcentajeMayoristaText.onlyDecimals();
        porcentajeMayoristaText.setTextFormat(Focus.porcentaje);

        // Stock reads 0 until a warehouse selection fills it in.
        existenciaText.setText("0");
        // Values go in as raw numbers through string concatenation; each field's text format
        // handles the display.
        costoText.setText(article.getCosto()+"");
        porcentajeText.setText(article.getPorcentaje()+"");
        porcentajePVText.setText(article.getPorcentajePuntoVenta()+"");
        precioPVText.setText(article.getPrecioPuntoVenta()+"");
        porcentajeMayoristaText.setText(article.getPorcentajeMayorista()+"");
        precioMayoristaText.setText(article.getPrecioMayorista()+"");

        precioText.setPrefWidth(200);
        precioText.setMaxWidth(200);
        porcentajeText.setPrefWidth(200);
        porcentajeText.setMaxWidth(200);

        precioMayoristaText.setPrefWidth(200);
        precioMayoristaText.setMaxWidth(200);
        porcentajeMayoristaText.setPrefWidth(200);
        porcentajeMayoristaText.setMaxWidth(200);

        precioPVText.setPrefWidth(200);
        precioPVText.setMaxWidth(200);
        porcentajePVText.setPrefWidth(200);
        porcentajePVText.setMaxWidth(200);

        VBox precioPVBox = new VBox(new Node[]{porcentajePVText, precioPVText});

        // The warehouse selector and stock field are not part of the layout
        VBox box = new VBox(new Node[]{costoText, new HBox(new Node[]{precioPVBox})});
        setDialogWidth(650);
        setCustomContent(box);

    }

    @Override
    public void onPositiveButton()
    {
        // currencyToDouble turns each field's text back into a double, including the text of the
        // percentage fields.
        article.setCosto(MoneyTextField.currencyToDouble(costoText.getText()));
        article.setPorcentaje(MoneyTextField.currencyToDouble(porcentajeText.getText()));
        article.setPorcentajeMayorista(MoneyTextField.currencyToDouble(porcentajeMayoristaText.getText()));
        article.setPrecioMayorista(MoneyTextField.currencyToDouble(precioMayoristaText.getText()));
        article.setPrecioPuntoVenta(MoneyTextField.currencyToDouble(precioPVText.getText()));
        article.setPorcentajePuntoVenta(MoneyTextField.currencyToDouble(porcentajePVText.getText()));
        // The stock adjustment runs only with a selected warehouse, because getExistencia reads
        // that selection.
        if(selectorBodega.getSelectionModel().getSelectedItem() != null)
        {
            // The current physical stock is read first, because getExistencia below imposes the
            // typed count on the Existencia the article returns.
            int existenciaActual = (int) article.getExistencia().getFisica();
            System.out.println("INICIO EX: " + existenciaActual);
            Existencia manual = getExistencia(article, (long) MoneyTextField.currencyToDouble(existenciaText.getText()));
            System.out.println("MANUAL EX: " + manual.getFisica());
            // Typed 12 against a current 10 gives +2. The casts drop any fraction, so 12.7 counts
            // as 12.
            int diferenciaManual = (int) MoneyTextField.currencyToDouble(existenciaText.getText()) - existenciaActual;
            manual.setDiferenciaManual(diferenciaManual);
            System.out.println("DIFER EX: " + diferenciaManual);
            manual.setEnVentaReal(article.getEnVentaSuma());
            if (FirebaseGlobal.getCurrentUser() != null) {
                manual.setUser(FirebaseGlobal.getCurrentUser().getSpawn());
            }
            manual.setTimeStamp(System.currentTimeMillis());
            // Each save writes a separate record under articleAjustes/<article id>/<timestamp>, so
            // earlier adjustments stay in place.
            manual.insertToPath("articleAjustes/" + article.getId() + "/" + manual.getLongTimeStamp());
            // A second Existencia with the same typed count becomes the article's stock and is
            // queued as its own update.
            Existencia exist = getExistencia(article, (long) MoneyTextField.currencyToDouble(existenciaText.getText()));
            article.setExistencia(exist);
            article.putUpdate(article.existenciaProperty());
        }

        // The raw Property casts let each typed property go through putUpdate. updateToFirebase is
        // called once, after all of them are queued.
        article.putUpdate((Property) article.costoProperty());
        article.putUpdate((Property) article.porcentajeProperty());
        article.putUpdate((Property) article.precioMayoristaProperty());
        article.putUpdate((Property) article.precioPuntoVentaProperty());
        article.putUpdate((Property) article.porcentajePuntoVentaProperty());
        article.putUpdate((Property) article.porcentajeMayoristaProperty());
        article.updateToFirebase();
        dismiss();
    }

    @Override
    public void onDialogShown() {

    }

    @Override
    public void onDialogHidden() {

    }

    @Override
    public void onDialogKeyPressed(KeyEvent event) {

    }

    @Override
    public void onDialogKeyReleased(KeyEvent event) {

    }

    /**
     * Builds the stock record for the selected warehouse. It takes the article's Existencia, or a
     * new one when that is null, and tags it with the article id. It then imposes a fresh Bodega
     * that copies the selected warehouse's key and name, with both available and physical set to
     * cantidad. A warehouse must be selected.
     */
    public Existencia getExistencia(Article art, long cantidad)
    {
        Existencia existencia = art.getExistencia();
        if(existencia == null)
        {
            existencia = new Existencia();
        }
        existencia.setArticleId(art.getId());
        Bodega bodega = new Bodega();
        bodega.setArticleId(art.getId());
        Bodega actual = selectorBodega.getSelectionModel().getSelectedItem();
        bodega.setKey(actual.getKey());
        bodega.setNombre(actual.getNombre());
        bodega.setDisponible(cantidad);
        bodega.setFisica(cantidad);
        existencia.imposeBodega(bodega);
        return existencia;
    }
}

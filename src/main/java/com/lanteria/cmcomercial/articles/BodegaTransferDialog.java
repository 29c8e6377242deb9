/*
 * Shows a confirm dialog that moves whole pieces of one article from one warehouse to another and
 * saves the new stock to Firebase. Choosing a warehouse in either selector resets the amount to
 * zero and loads that warehouse's physical stock into cantidadA or cantidadB. A listener on the
 * amount field then previews both resulting counts and caps the amount at the origin stock. On
 * confirm the choices are checked, both warehouses are replaced in the article's existencia with
 * recomputed counts, and the article is written, with the dialog closing once the write reports
 * back.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class BodegaTransferDialog extends MaterialConfirmDialog {

    /**
     * Physical stock of the article in the chosen origin warehouse, or 0 when the article has no
     * record there; created lazily on first access.
     */
    private DoubleProperty cantidadA;

    public DoubleProperty cantidadAProperty() {
        if(cantidadA==null)
        {
            cantidadA=new SimpleDoubleProperty(this,"cantidadA");
        }

        return cantidadA;
    }

    public void setCantidadA(double val)
    {
        cantidadAProperty().set(val);
    }

    public double getCantidadA()
    {
        return cantidadAProperty().get();
    }

    /**
     * Same as cantidadA but for the chosen destination warehouse.
     */
    private DoubleProperty cantidadB;

    public DoubleProperty cantidadBProperty() {
        if(cantidadB==null)
        {
            cantidadB=new SimpleDoubleProperty(this,"cantidadB");
        }

        return cantidadB;
    }

    public void setCantidadB(double val)
    {
        cantidadBProperty().set(val);
    }

    public double getCantidadB()
    {
        return cantidadBProperty().get();
    }

    private MoneyTextField quantity;
    private MaterialFullSelector<Bodega> aSelector;
    private MaterialFullSelector<Bodega> bSelector;
    private Article article;
    public BodegaTransferDialog(Article article)
    {
        super("Transferencia de inventario", "Define la cantidad de piezas a transferir del artículo "+article.getDescription()+" "+article.getContenido()+" y los almacenes de origen y de destino:", "Transferir", "Cancelar");
        this.article=article;
        final MaterialEditableText aQuantity=new MaterialEditableText("Piezas en ");
        aQuantity.setEditable(false);
        final MaterialEditableText bQuantity=new MaterialEditableText("Piezas en ");
        bQuantity.setEditable(false);

        quantity=new MoneyTextField("Piezas a transferir");

        aQuantity.setPrefWidth(230);
        bQuantity.setPrefWidth(230);
        quantity.setPrefWidth(230);

        quantity.setFocusFormat(Focus.entero);

        aSelector=new MaterialFullSelector<Bodega>("Almacén de origen") {
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(Bodega val) {
                // Resetting the amount keeps the preview from carrying over a quantity chosen
                // against the previous warehouse's stock.
                quantity.setText("0");

                aQuantity.getLabelDisplay().setText("Piezas en "+val.getNombre());

                // The article's own stock record is found by warehouse name; a warehouse with no
                // record for this article counts as 0 pieces.
                Bodega artA=    article.getBodegaWithName(val.getNombre());

                if(artA!=null)
                {
                    setCantidadA(artA.getFisica());
                    aQuantity.setText(Focus.entero.format(artA.getFisica())+" piezas");
                }
                else
                {
                    setCantidadA(0);
                    aQuantity.setText("0 piezas");
                }
            }

            @Override
            public ArrayList getItemList() {
                return null;
            }
        };

        bSelector=new MaterialFullSelector<Bodega>("Almacén de destino") {
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(Bodega val) {
                quantity.setText("0");

                bQuantity.getLabelDisplay().setText("Piezas en "+val.getNombre());

                // Same lookup as for the origin; a missing record means the destination starts
                // from 0.
                Bodega artB=    article.getBodegaWithName(val.getNombre());

                if(artB!=null)
                {
                    setCantidadB(artB.getFisica());
                    bQuantity.setText(Focus.entero.format(artB.getFisica())+" piezas");
                }
                else
                {
                    setCantidadB(0);
                    bQuantity.setText("0 piezas");
                }
            }

            @Override
            public ArrayList getItemList() {
                return null;
            }
        };

        aSelector.setPadding(new Insets(12));
        bSelector.setPadding(new Insets(12));

        aSelector.getSelector().setPrefWidth(500);
        bSelector.getSelector().setPrefWidth(500);

        // Both selectors are filled from the same warehouse query.
        FirebaseGlobal.getBodegaQuery().bindObservableList(aSelector.getSelector().getItems());
        FirebaseGlobal.getBodegaQuery().bindObservableList(bSelector.getSelector().getItems());

        quantity.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Example: origin holds 10 and destination 3; typing 4 previews 6 and 7; typing 15
                // exceeds 10, so the field is reset to 10 and the preview shows 0 and 13.
                if(newValue.doubleValue()>getCantidadA())
                {
                    quantity.setText(Focus.entero.format(getCantidadA())+"");
                    aQuantity.setText("0 piezas");
                    bQuantity.setText(Focus.entero.format(getCantidadA()+getCantidadB())+" piezas");
                }
                else{
                    aQuantity.setText(Focus.entero.format(getCantidadA()-newValue.doubleValue())+" piezas");
                    bQuantity.setText(Focus.entero.format(getCantidadB()+newValue.doubleValue())+" piezas");
                }
            }
        });

        // Preselects the first and second warehouses, so origin and destination start out
        // different.
        aSelector.getSelector().getSelectionModel().select(0);
        bSelector.getSelector().getSelectionModel().select(1);

        quantity.setAlignment(Pos.CENTER_LEFT);

        setDialogWidth(750);
        quantity.setPadding(new Insets(12));

        setCustomContent(new VBox(new HBox(aSelector, bSelector), new HBox(aQuantity, quantity, bQuantity)));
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
     * Set once a transfer is sent, so later presses of the positive button only show a wait toast
     * and never write a second time.
     */
    private boolean done=false;

    @Override
    public void onPositiveButton() {

        if(done)
        {
            new MaterialToast("Espera un momento, por favor...").unhide();
            return;
        }

        Bodega origenSelected=aSelector.getSelector().getSelectionModel().getSelectedItem();
        Bodega destinoSelected=bSelector.getSelector().getSelectionModel().getSelectedItem();

        // Both warehouses must be chosen before any stock is computed.
        if(origenSelected==null || destinoSelected==null)
        {
            new MaterialToast("Selecciona el almacén de origen y el de destino", MaterialToast.LENGTH_LONG).unhide();
            return;
        }


        // Warehouses are compared by name, the same key used to look up stock in the article.
        if(origenSelected.getNombre().equals(destinoSelected.getNombre()))
        {
            new MaterialToast("El almacén de origen debe ser diferente al de destino", MaterialToast.LENGTH_LONG).unhide();
            return;
        }

        // A zero amount is refused.
        if(quantity.getValue()==0)
        {
            new MaterialToast("Debes transferir al menos una pieza", MaterialToast.LENGTH_LONG).unhide();
            return;
        }

        done=true;

        // The new records hold absolute counts: with 10 at origin, 3 at destination and 4 moved,
        // origin becomes 6 and destination 7, and available is set equal to physical in each.
        Bodega origen=new Bodega();
        origen.setNombre(origenSelected.getNombre());
        origen.setFisica(getCantidadA()-quantity.getValue());
        origen.setDisponible(origen.getFisica());

        Bodega destino=new Bodega();
        destino.setNombre(destinoSelected.getNombre());
        destino.setFisica(getCantidadB()+quantity.getValue());
        destino.setDisponible(destino.getFisica());

        article.getExistencia().imposeBodega(origen);
        article.getExistencia().imposeBodega(destino);

        // Only existencia is queued with putUpdate before the write.
        article.putUpdate(article.existenciaProperty());
        article.updateToFirebase(new FirebaseUpdateCallback() {
            @Override
            public void onUpdatedToFirebase(String key, Object object) {
                // The toast and dismiss go through Platform.runLater because the completion
                // callback is not guaranteed to run on the FX thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("¡Inventario actualizado!").unhide();
                        dismiss();
                    }
                });
            }
        });

        // Shown as soon as the write is started, before it completes.
        new MaterialToast("Guardando cambios...").noSound().unhide();
    }
}

/*
 * Registers the return of a venta's articles into a chosen bodega. The constructor lays out a
 * bodega selector, a card per article of the venta's armado with a "Piezas retornadas" field, and
 * cancel and approve floating buttons. Each card's field writes the typed quantity into its
 * ArticleSale as cantidadRecibida, capped at the delivered quantity. Approving checks that a
 * bodega is selected and that the total is above zero, then reingresar passes the list to
 * InventoryUpdater, and on success finishReingreso attaches an Ingreso to the compra and uploads
 * it behind a progress dialog. save, with getExistencia and updateCosto, is a second path that
 * writes existencia and weighted costs per article itself before attaching the Ingreso.
 * resetLayout hands the parent BorderPane's left node back to its center.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialStandardListItem;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class ReingresoPane extends StackPane {
    private VBox rootBox;
    /**
     * Cards mutate these ArticleSale items through their text listeners, and every later pass
     * reads cantidadRecibida from here by index.
     */
    private MaterialFlowList<ArticleSale> flowList;
    /**
     * The bodega chosen here is read at save or approve time by getExistencia and reingresar;
     * neither checks for null, so the approve handler guards it first.
     */
    private MaterialSelector<Bodega> selector;
    /**
     * The venta this pane was built for; its key links each Ingreso and it receives the Ingreso on
     * completion.
     */
    private Venta compra;

    /**
     * Reuses the article's Existencia or creates one, then pushes a fresh Bodega for the selected
     * warehouse whose disponible and fisica both equal the received quantity, e.g. 5 received into
     * "Centro" pushes a Centro entry with 5 and 5.
     */
    private Existencia getExistencia(Article art, ArticleSale sale){
        Existencia existencia = art.getExistencia();

        if (existencia == null) existencia = new Existencia();

        existencia.setArticleId(art.getId());

        Bodega bodega = new Bodega();
        bodega.setArticleId(art.getId());
        Bodega actual = selector.getSelectionModel().getSelectedItem();
        bodega.setKey(actual.getKey());
        bodega.setNombre(actual.getNombre());
        bodega.setDisponible(sale.getCantidadRecibida());
        bodega.setFisica(sale.getCantidadRecibida());

        existencia.pushBodega(bodega);

        return existencia;
    }

    /**
     * Intenta almacenar de alguna manera todo el input
     * de la ventana
     */
    private void save(){

        // Ingreso
        Ingreso ingreso = new Ingreso();
        // The Ingreso is keyed to the compra so it can be stored on it at the end of save.
        ingreso.setCompraId(compra.getKey());

        // Each received quantity is truncated to long before summing, so cards of 0.4 and 0.5 add
        // up to 0 and the save is refused with a toast before anything is written.
        long sumaCheck = 0;
        for (int i = 0; i < flowList.getItemCount(); i++) {
            ArticleSale sale = flowList.getItem(i);
            sumaCheck += (long) sale.getCantidadRecibida();
        }

        if (sumaCheck == 0){
            new MaterialToast("No puedes reingresar productos sin un sólo artículo").unhide();
            return;
        }

        System.out.println("NOT RETURNED");

        for (int i = 0; i < flowList.getItemCount(); i++) {
            ArticleSale sale = flowList.getItem(i);

            // The matching global article supplies the key stored as the ingreso line's id.
            Article original = FirebaseGlobal.findArticle(sale.getId());

            //Crea la venta definitiva
            ArticleSale toIngreso = sale.getArticleSale();
            // The line's cantidad becomes the returned quantity, truncated, e.g. 3.7 becomes 3.
            toIngreso.setCantidad((long) sale.getCantidadRecibida());
            toIngreso.setId(original.getKey());
            ingreso.addArticle(toIngreso);

            //recalcula la existencia

            for (Article art : FirebaseGlobal.getArticleQuery().getQueryList()) {
                System.out.println(art.getId() + ", "+ sale.getId());
                // Linear scan by id; the break means only the first matching article in the query
                // list gets its existencia updated.
                if (art.getId().equals(sale.getId())){


                    // The new existencia is set locally, then only existenciaProperty is sent to
                    // Firebase.
                    art.setExistencia(getExistencia(art, sale));
                    art.updateToFirebase(art.existenciaProperty());

                    System.err.println(art.getDescription() + " had its existence updated");
                    break;
                }
            }
        }

        //Compara los precios de cada articulo
        for (int i = 0; i < ingreso.getArticles().size(); i++) {
            // Runs after every existencia has been updated, over the lines already collected in
            // the Ingreso.
            ArticleSale compraArticle = ingreso.getArticles().get(i);
            Article original = FirebaseGlobal.findArticle(compraArticle.getId());

            // Exact double comparison: any difference triggers a weighted average using the
            // returned quantity as weight.
            if (compraArticle.getCosto() != original.getCosto())
                // Aplica el costo de nuevo
                updateCosto(original, compraArticle.getCosto(), compraArticle.getCantidad());
        }

        // ingresoProperty is registered with putUpdate before updateToFirebase is called for the
        // compra.
        compra.setIngreso(ingreso);
        //Envia a Firebase
        compra.putUpdate(compra.ingresoProperty());
        compra.updateToFirebase();

        // Returning the parent's previous view happens before the toast, whatever the upload
        // outcome.
        resetLayout();

        new MaterialToast("Reingreso realizado").unhide();
    }

    /**
     * Looks up this compra's entry in the article's enCompra map by compra key and marks it
     * finalized with the string "true"; enCompraProperty is queued even when no entry was found.
     */
    private void updateEnCompra(Article art){
        ArticleSale enCompra = ((ArticleSale)art.getEnCompra().get(compra.getKey()));
        if (enCompra != null) enCompra.setMovimientoFinalizado("true");

        art.putUpdate(art.enCompraProperty());
    }

    /**
     * Weighted average of old and new cost by quantity, e.g. old cost 10 with 20 available plus 10
     * at 16 gives (160 + 200) / 30 = 12; with newCantidad 0 the result stays at the old cost as
     * long as disponible is non-zero.
     */
    private void updateCosto(Article art, double newCosto, double newCantidad){
        double oldCosto = art.getCosto();
        double oldCantidad = art.getDisponible();

        //Le aplica el promedio ponderado
        double nuevoCostoFinal = (newCantidad * newCosto + oldCosto * oldCantidad) / (oldCantidad + newCantidad);

        art.setCosto(nuevoCostoFinal);
        art.putUpdate((Property) art.costoProperty());
    }

    /**
     * Copies each card's received quantity into cantidad, truncated to long, and sends the whole
     * list, zero-quantity cards included, with the selected bodega to incrementInventory.
     */
    private void reingresar() {

        ArrayList<ArticleSale> li = new ArrayList<>();

        for (int i = 0; i < flowList.getItemCount(); i++) {
            flowList.getItem(i).setCantidad((long) flowList.getItem(i).getCantidadRecibida());
            li.add(flowList.getItem(i));
        }

        // UI work in both callbacks is wrapped in Platform.runLater so it runs on the JavaFX
        // thread whichever thread calls back; finishReingreso does its own runLater.
        InventoryUpdater.incrementInventory(li, selector.getSelectionModel().getSelectedItem(), new InventoryUpdateCallback() {
            @Override
            public void onSuccess() {
                finishReingreso();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialToast("¡Inventario actualizado con éxito!").unhide();
                    }
                });
            }

            @Override
            public void onError() {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // The error toast uses a 9000 duration argument so the connection hint
                        // stays up longer than the success toast.
                        new MaterialToast("Error al reingresar. Revisa tu conexión y reinténtalo más tarde.", 9000).unhide();
                    }
                });
            }
        });
    }

    /**
     * Records the Ingreso on the compra only, without touching existencia or costs, by rebuilding
     * one line per card exactly as save does.
     */
    private void finishReingreso(){
        System.out.println("REINGRESO: finishing");
        Ingreso ingreso = new Ingreso();
        ingreso.setCompraId(compra.getKey());

        for (int i = 0; i < flowList.getItemCount(); i++) {
            ArticleSale sale = flowList.getItem(i);

            Article original = FirebaseGlobal.findArticle(sale.getId());

            //Crea la venta definitiva
            ArticleSale toIngreso = sale.getArticleSale();
            // Same truncation as reingresar, so this matches the cantidad already set there.
            long sumaRecibida = (long) sale.getCantidadRecibida();
            toIngreso.setCantidad(sumaRecibida);
            toIngreso.setId(original.getKey());
            ingreso.addArticle(toIngreso);

        }

        System.out.println("Setting ingreso to venta");
        // Ingreso is set and registered on the FX-independent side; the actual upload waits for
        // the runLater block below so the dialog is shown first.
        compra.setIngreso(ingreso);
        compra.putUpdate(compra.ingresoProperty());
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                MaterialConfirmDialog dialog = new MaterialConfirmDialog("Registrando ingreso", "Por favor, espera mientras se registra el ingreso...") {
                    @Override
                    public void onDialogShown() {

                    }

                    @Override
                    public void onDialogHidden() {
                        resetLayout();
                    }

                    @Override
                    public void onDialogKeyReleased(KeyEvent event) {

                    }

                    @Override
                    public void onDialogKeyPressed(KeyEvent event) {

                    }
                };
                // Clicks cannot hide the dialog while the upload runs; it closes only through
                // dismiss in the upload callback, and hiding it triggers resetLayout.
                dialog.setHideOnClick(false);
                MaterialProgressBar bar = new MaterialProgressBar();
                dialog.setCustomContent(bar);
                dialog.unhide();

                // On upload completion the dialog is dismissed and the compra key is shown, both
                // back on the JavaFX thread.
                compra.updateToFirebase(new FirebaseUpdateCallback() {
                    @Override
                    public void onUpdatedToFirebase(String key, Object object) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("DROWZEE: "+ key);
                                dialog.dismiss();
                                new MaterialToast("Retorno de la venta "+ key + " registrado").unhide();
                            }
                        });

                    }
                });
            }
        });

    }

    /**
     * Buttons are built before selector and flowList are assigned; their handlers only read those
     * fields on click, after construction has finished.
     */
    public ReingresoPane(Venta venta){
        compra = venta;
        rootBox = new VBox();
        rootBox.setPrefHeight(1080);
        getChildren().add(rootBox);

        //Cancelar compra, aprobar la compra, validar información y definir la tabla a mostrar
        MaterialFloatingButton aprobarButton = new MaterialFloatingButton("");
        aprobarButton.setIcon("/verified.png");
        aprobarButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                // A missing bodega is rejected here, before getExistencia or reingresar would
                // dereference it.
                if (selector.getSelectionModel().getSelectedItem() == null){
                    new MaterialToast("Selecciona una bodega para el reingreso").unhide();
                }
                else {
                    // Same truncated sum as in save, e.g. a single card with 0.5 sums to 0 and is
                    // refused.
                    long sumaCheck = 0;
                    for (int i = 0; i < flowList.getItemCount(); i++) {
                        ArticleSale sale = flowList.getItem(i);
                        sumaCheck += (long) sale.getCantidadRecibida();
                    }

                    if (sumaCheck == 0){
                        new MaterialToast("Debes reingresar al menos un artículo").unhide();
                        return;
                    }

                    reingresar();
                }
            }
        });

        // Cancelling writes nothing and just restores the previous view.
        MaterialFloatingButton cancelarButton = new MaterialFloatingButton("ic_remove");
        cancelarButton.setColorCode(MaterialColor.material.RED);
        cancelarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                resetLayout();
            }
        });

        HBox cancelarBox = new HBox(cancelarButton);
        cancelarBox.setPadding(new Insets(0, 0, 8, 0));

        // spanBox grows to fill the row, pushing the button column to the right edge.
        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);
        VBox c = new VBox(cancelarBox, aprobarButton);
        c.setAlignment(Pos.BOTTOM_RIGHT);
        HBox aprobarBox = new HBox(spanBox, c);
        aprobarBox.setAlignment(Pos.BOTTOM_RIGHT);
        aprobarBox.setPrefHeight(1080);

        // With pickOnBounds false, clicks on empty parts of this full-height overlay fall through
        // to rootBox beneath it in the StackPane, so the selector and cards stay usable.
        aprobarBox.setPickOnBounds(false);
        spanBox.setPickOnBounds(false);
        getChildren().add(aprobarBox);

        aprobarBox.setPadding(new Insets(16));

        //Selector de bodega
        selector = new MaterialSelector<Bodega>() {
            @Override
            public String getDataString(Bodega valor) {
                // The selector displays each bodega by its nombre.
                return valor.getNombre();
            }
        };

        // Seeded with the bodegas already loaded.
        for (Bodega bodega : FirebaseGlobal.bodegaQuery.getQueryList()) {
            selector.addItem(bodega);
        }

        //Event listener para mostrar cambios en el query en la lista
        FirebaseGlobal.getBodegaQuery().getQueryList().addListener(new ListChangeListener<Bodega>() {
            @Override
            public void onChanged(Change<? extends Bodega> c) {
                // Only additions in the query list are mirrored; removed bodegas stay in the
                // selector.
                if (c.next()){
                    if (c.wasAdded()){
                        for (Bodega bod : c.getAddedSubList())
                            selector.addItem(bod);
                    }
                }
            }
        });

        MaterialLabel l = new MaterialLabel("Almacén");
        selector.setPrefWidth(500);
        selector.setLabel(l);
        VBox s = new VBox(l, selector);
        s.setPadding(new Insets(16,16 ,0 ,16));

        rootBox.getChildren().add(s);

        //Card editor para editar las piezas entregadas, items que lo contienen se definen más abajo
        flowList = new MaterialFlowList<ArticleSale>(new StackPane()) {
            @Override
            public void cardConverter(MaterialCard card, ArticleSale value, MaterialStandardListItem<ArticleSale> itemContainer) {
                card.setCardPadding(new Insets(16));
                card.setCardWidth(400);
                MaterialDisplayText text = new MaterialDisplayText("");
                text.setFontSize(20);
                text.setColorCode(MaterialColor.material.TEAL);
                text.setFontWeight(FontWeight.MEDIUM);

                MaterialDisplayText text2 = new MaterialDisplayText("");
                text2.setFontSize(18);

                MaterialDisplayText text3 = new MaterialDisplayText("");
                text3.setColorCode(MaterialColor.material.CYAN);
                text3.setFontSize(18);

                text2.setColorCode(MaterialColor.material.CYAN);

                text.setId("primary_text");
                text3.setId("terciary_text");
                text2.setId("secondary_text");

                text.setPadding(new Insets(0,0, 8, 0));

                MaterialDisplayText label2 = new MaterialDisplayText("Costo:");
                label2.setFontSize(15);
                label2.setColorCode(MaterialColor.material.BLACK_54);
                label2.setPadding(new Insets(0, 4, 0, 0));
                MaterialDisplayText id = new MaterialDisplayText("");
                id.setId("id_text");
                id.setColorCode(MaterialColor.material.GREEN);
                id.setFontSize(19);
                HBox spanBox = new HBox();
                HBox.setHgrow(spanBox, Priority.ALWAYS);

                MaterialDisplayText labelDisponibles = new MaterialDisplayText("Piezas entregadas:");
                labelDisponibles.setFontSize(15);
                MaterialDisplayText textDisponibles = new MaterialDisplayText("");
                textDisponibles.setFontSize(18);
                textDisponibles.setColorCode(MaterialColor.material.CYAN);
                textDisponibles.setId("disponibles_text");

                labelDisponibles.setColorCode(MaterialColor.material.BLACK_54);
                labelDisponibles.setPadding(new Insets(0, 4, 0, 8));

                HBox box = new HBox(label2, text2, labelDisponibles, textDisponibles);
                MaterialTextField field = new MaterialTextField("Piezas retornadas");
                field.setId("recibidas_field");
                field.lockLetters();
                // The field starts at a formatted 0, matching a card that has returned nothing
                // yet.
                field.setText(Focus.entero.format(0));

                card.addComponent(new VBox(new HBox(text, spanBox), box, field));

                final MaterialCard graphic = card;

                ((MaterialDisplayText)graphic.lookup("#primary_text")).setText(value.getDescription());
                ((MaterialDisplayText)graphic.lookup("#secondary_text")).setText(Focus.moneda.format(value.getCosto()));

                ((MaterialDisplayText)graphic.lookup("#disponibles_text")).setText(Focus.entero.format(value.getCantidad()));
                MaterialTextField f = (MaterialTextField) graphic.lookup("#recibidas_field");

                // Each edit re-parses the text: above the delivered amount it rewrites the field
                // to that amount, which fires this listener again with a value that passes, e.g.
                // cantidad 5 and typing 7 ends with 5 stored; unparseable text such as an empty
                // field is ignored, so the last valid value stays in cantidadRecibida.
                f.textField().textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observableValue, String s, String new_val) {
                        try {
                            if (Double.parseDouble(new_val) > value.getCantidad()){
                                f.setText(value.getCantidad() + "");
                            } else {
                                value.setCantidadRecibida(Double.parseDouble(new_val));
                            }
                        } catch (NumberFormatException nfe){

                        }
                        catch (NullPointerException npe){

                        }
                    }
                });
            }

            @Override
            public boolean asCard() {
                return true;
            }

            @Override
            public void onItemClick(ArticleSale item, MouseEvent e) {
            }

            @Override
            public void onCardAttached(MaterialStandardListItem<ArticleSale> itemContainer) {
                // The ripple is removed from each card's container when it is attached.
                itemContainer.removeRipple();
            }

            @Override
            public Node itemConverter(ArticleSale item, MaterialStandardListItem<ArticleSale> itemContainer) {
                return null;
            }



        };

        // The flow list is shown through its sized pane, which fills the rest of rootBox under the
        // selector.
        Pane perfect = flowList.getPerfectSizeFlowListPane();


        rootBox.getChildren().add(perfect);
        perfect.setPrefHeight(1080);
        // Cards come from the venta's armado article list.
        flowList.addItems(venta.getArmado().getArticles());

    }

    /**
     * Expects the parent to be a BorderPane; its left node moves into the center, replacing
     * whatever was there, and is made managed and visible again. With no parent nothing happens.
     */
    public void resetLayout(){
        if (getParent() != null){
            Node node = ((BorderPane)getParent()).getLeft();
            ((BorderPane)getParent()).setLeft(null);
            ((BorderPane)getParent()).setCenter(node);
            node.setManaged(true);
            node.setVisible(true);
        }

    }
}

/*
 * A JavaFX pane for moving article stock from one warehouse (Bodega) to another. The user picks a
 * source and a destination in two selectors, which write into the almacenOrigen and almacenDestino
 * properties. addTransferArticle then puts articles into flowList, where each one is drawn as a
 * card with an editable quantity and the projected stock for both warehouses. The approve button
 * runs save, then a confirmation dialog, then saveData, which writes the new per-warehouse
 * physical stock of each article to Firebase, inserts an ArticleTransfer record and clears the
 * list. flowList is only assigned in the constructor, and cards and saves dereference both
 * warehouse properties, so both must be set before articles are added.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialStandardListItem;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.util.ArrayList;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

/**
 * A StackPane with two layers: rootBox holds the selectors and the article list, and aprobarBox
 * lies over it with the action buttons pinned to the bottom right.
 */
public class BodegaTransferPane extends StackPane {
    /**
     * Created lazily by almacenDestinoProperty, so it can be null until that method is first
     * called; read and write it only through the accessors.
     */
    private ObjectProperty<Bodega> almacenDestino;
    private ObjectProperty<Bodega> almacenOrigen;

    private VBox rootBox = new VBox();
    /**
     * Builds the property on first use, with this pane as bean and "almacenDestino" as name, so
     * the getter and setter never see a null property.
     */
    public ObjectProperty<Bodega> almacenDestinoProperty() {
        if (almacenDestino==null)
            almacenDestino = new SimpleObjectProperty(this, "almacenDestino");
        return almacenDestino;
    }
    public void setAlmacenDestino(Bodega val) {almacenDestinoProperty().set(val);}
    public Bodega getAlmacenDestino() {return almacenDestinoProperty().get();}

    /**
     * Same lazy creation as almacenDestinoProperty; the selectors' onItemSelectedChange and the
     * constructor's default selection write into it.
     */
    public ObjectProperty<Bodega> almacenOrigenProperty() {
        if (almacenOrigen==null)
            almacenOrigen = new SimpleObjectProperty(this, "almacenOrigen");
        return almacenOrigen;
    }
    public void setAlmacenOrigen(Bodega val) {almacenOrigenProperty().set(val);}
    public Bodega getAlmacenOrigen() {return almacenOrigenProperty().get();}




    /**
     * Returns the article's own Existencia, or a new one when it has none, after pushing one
     * Bodega per warehouse in the sale's sold quantities, with both available and physical counts
     * set to the quantity sold there.
     */
    private Existencia getExistencia(Article art, ArticleSale sale) {
        Existencia existencia = art.getExistencia();
        if (existencia==null)
            existencia = new Existencia();
        existencia.setArticleId(art.getId());

        Set<Bodega> keySet = sale.getCantidadesVendidas().keySet();
        for (Bodega almacen:keySet) {
            double cantidad = sale.getCantidadesVendidas().get(almacen);

            // A fresh Bodega is built rather than reusing the map key, so only the key, name,
            // article id and the two counts are carried over.
            Bodega bodega = new Bodega();
            bodega.setKey(almacen.getKey());
            bodega.setNombre(almacen.getNombre());
            bodega.setArticleId(art.getId());
            bodega.setDisponible(cantidad);
            bodega.setFisica(cantidad);

            existencia.popBodega(bodega);
        }

        return existencia;
    }
    /**
     * Called only after a confirmed save, so the next transfer starts from an empty list.
     */
    private void clearList() {
        flowList.clear();
    }
    /**
     * Validates before anything is written: first the two warehouses must differ, then the sum of
     * all quantities must be positive, and only then the confirmation dialog opens. For example,
     * items with 3 and 0 pieces sum to 3 and open the dialog, while all zeros show the "at least
     * one product" toast. Both warehouse properties must be set, since their names are read
     * directly.
     */
    private void save() {
        MaterialDisplayText texto = new MaterialDisplayText(
                "La existencia en inventario se acualizará al instante.");
        texto.setColorCode(MaterialColor.material.RED);
        texto.setWrapText(true);
        texto.setFontSize(17);
        texto.setFontWeight(FontWeight.MEDIUM);

        // Warehouses are compared by name, so two distinct Bodega objects with the same name count
        // as the same warehouse.
        if (getAlmacenOrigen().getNombre().equals(getAlmacenDestino().getNombre())) {
            new MaterialToast("El almacén de origen y el de destino deben ser distintos").unhide();
            return;
        }

        // Quantities are summed as long; a total of zero means nothing would move.
        long sumaGlobal = 0;
        for (int i=0;i<flowList.getItemCount();i++) {
            ArticleSale sale = flowList.getItem(i);
            sumaGlobal+=sale.getCantidadTransferida();
        }

        if (sumaGlobal>0) {
            MaterialConfirmDialog dialog;

            dialog = new MaterialConfirmDialog("Confirmar transferencia",
                    "Revisa las cantidadades a transferir. ¿Estás seguro de actualizar el inventario con las piezas indicadas? Esto no será fácil de deshacer.", "Confirmar", "Cancelar") {
                @Override
                public void onPositiveButton() {
                    // The connection is checked again when the user confirms, because the dialog
                    // can stay open for a while after the button's own check. When offline, the
                    // dialog is not dismissed, so the user can retry.
                    if (R.firebase.getConnected()) {
                        // saveData reads the items from flowList, so it must run before clearList
                        // empties the list.
                        saveData();
                        clearList();

                        dismiss();
                    }
                    else {
                        new MaterialToast("No hay conexión con el servidor. Inténtalo más tarde.", MaterialToast.LENGTH_LONG).unhide();
                    }
                }
                @Override
                public void onDialogShown() {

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
            };

            // The red warning text built at the top of save is shown as the dialog's body.
            dialog.setCustomContent(texto);
            dialog.unhide();



        }
        else {
            new MaterialToast("No puedes armar sin incluir al menos un producto").unhide();
        }
    }

    /**
     * For each item with a positive quantity, looks up the Article, caps the amount at the
     * source's current physical stock, and imposes the new counts on both warehouses before
     * sending the existencia field. For example, a request of 5 pieces with 3 in the source and 10
     * in the destination moves 3, leaving source 0 and destination 13.
     */
    private void saveData() {
        ArticleTransfer transfer = new ArticleTransfer();
        for (int i=0;i<flowList.getItemCount();i++) {
            ArticleSale sale = flowList.getItem(i);

            if (sale.getCantidadTransferida()>0) {
                final Article article = FirebaseGlobal.findArticle(sale.getId());
                // Stock is read again here rather than trusted from the card, since it may have
                // changed after the amount was typed; the cast to long drops any fraction.
                long cantidad = Math.min(sale.getCantidadTransferida(), (long)article.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre()));
                // An item whose source stock has dropped to zero is skipped and nothing is sent
                // for it.
                if (cantidad<=0)
                    continue;

                // Stock left in the source warehouse after the transfer
                Bodega origen = new Bodega();
                origen.setNombre(getAlmacenOrigen().getNombre());
                origen.setFisica(article.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre())-cantidad);
                // Available stock is set equal to the new physical stock for the source.
                origen.setDisponible(origen.getFisica());

                // Stock in the destination warehouse after the transfer
                Bodega destino = new Bodega();
                destino.setNombre(getAlmacenDestino().getNombre());
                // The destination total is computed from the stock read before either imposeBodega
                // call, just like the source total.
                destino.setFisica(article.getExistencia().getFisicaEnBodega(getAlmacenDestino().getNombre())+cantidad);
                destino.setDisponible(destino.getFisica());

                article.getExistencia().imposeBodega(origen);
                article.getExistencia().imposeBodega(destino);

                // Marks the existencia property for the update, then sends it. The callback only
                // logs the article id, which Platform.runLater queues on the JavaFX application
                // thread.
                article.putUpdate(article.existenciaProperty());
                article.updateToFirebase(new FirebaseUpdateCallback() {
                    @Override
                    public void onUpdatedToFirebase(String key, Object object) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("Updated inventory: "+article.getId());
                            }
                        });
                    }
                });


                // After sending, the moved amount is stored locally as the manual difference, cast
                // to int.
                Existencia ext = article.getExistencia();
                ext.setDiferenciaManual((int)cantidad);
            }
        }

        // The transfer record gets both warehouses and is inserted once per save, after the loop,
        // no matter how many articles were written.
        transfer.setAlmacenDestino(getAlmacenDestino());
        transfer.setAlmacenOrigen(getAlmacenOrigen());

        transfer.insertToFirebase();

        new MaterialToast("¡Transferencia registrada!").unhide();
    }




    /**
     * Builds both layers, sets the default warehouses and creates flowList, which
     * addTransferArticle and the save path depend on.
     */
    public BodegaTransferPane() {

        // rootBox and aprobarBox share a preferred height of 1080, so the button layer covers the
        // same area as the content below it.
        rootBox.setPrefHeight(1080);
        getChildren().add(rootBox);


        final MaterialFloatingButton aprobarButton = new MaterialFloatingButton("");
        aprobarButton.setIcon("/verified.png");
        // The approve button checks the connection before save; onPositiveButton checks it again
        // on confirm.
        aprobarButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (R.firebase.getConnected())
                    save();
                else {
                    new MaterialToast("No tienes conexión a internet. Reestablece tu conexión y reinténtalo.", MaterialToast.LENGTH_LONG).unhide();
                }
            }
        });


        MaterialFloatingButton cancelarButton = new MaterialFloatingButton("ic_remove");
        cancelarButton.setColorCode(MaterialColor.material.RED);
        cancelarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
            }
        });

        HBox cancelarBox = new HBox(cancelarButton);
        cancelarBox.setPadding(new Insets(0,0,8,0));


        HBox spanBox = new HBox();
        // spanBox grows to fill the row, pushing accionesBox to the right edge.
        HBox.setHgrow(spanBox, Priority.ALWAYS);


        // Cancel sits above approve in a column anchored at the bottom right, with 8 px of padding
        // under it.
        VBox accionesBox = new VBox(cancelarBox, aprobarButton);
        accionesBox.setAlignment(Pos.BOTTOM_RIGHT);

        HBox aprobarBox = new HBox(spanBox, accionesBox);
        aprobarBox.setAlignment(Pos.BOTTOM_RIGHT);
        aprobarBox.setPrefHeight(1080);
        // With pickOnBounds off, empty parts of the overlay and its spacer let clicks through to
        // the list beneath.
        aprobarBox.setPickOnBounds(false);

        spanBox.setPickOnBounds(false);
        getChildren().add(aprobarBox);



        aprobarBox.setPadding(new Insets(16));

        final MaterialFullSelector<Bodega> origenSelector;
        final MaterialFullSelector<Bodega> destinoSelector;

        // Both selectors list every warehouse from the global Bodega query, copied into a new
        // ArrayList on each call. They show each warehouse by name and push the selection into the
        // matching pane property.
        origenSelector = new MaterialFullSelector<Bodega>("Almacén de origen") {
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }
            @Override
            public void onItemSelectedChange(Bodega val) {
                setAlmacenOrigen(val);
            }

            @Override
            public ArrayList<Bodega> getItemList() {
                ArrayList<Bodega> lista = new ArrayList<>();
                for (Bodega b:FirebaseGlobal.getBodegaQuery().getQueryList()) {
                    lista.add(b);
                }
                return lista;
            }
        };

        destinoSelector = new MaterialFullSelector<Bodega>("Almacén de destino") {
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }
            @Override
            public void onItemSelectedChange(Bodega val) {
                setAlmacenDestino(val);
            }

            @Override
            public ArrayList<Bodega> getItemList() {
                ArrayList<Bodega> lista = new ArrayList<>();
                for (Bodega b:FirebaseGlobal.getBodegaQuery().getQueryList()) {
                    lista.add(b);
                }
                return lista;
            }
        };

        origenSelector.setPadding(new Insets(16));

        destinoSelector.setPadding(new Insets(16));

        origenSelector.getSelector().setPrefWidth(500);
        destinoSelector.getSelector().setPrefWidth(500);

        HBox selectorsBox = new HBox(origenSelector, destinoSelector);
        selectorsBox.setAlignment(Pos.CENTER);



        // Default to the first warehouse as source and the second as destination
        if (origenSelector.getItemList().size()>=1) {
            // Selecting index 0 in the control and setting the property keeps the two in agreement
            // at startup.
            origenSelector.getSelector().getSelectionModel().select(0);
            setAlmacenOrigen(origenSelector.getSelector().getItems().get(0));
        }

        // The destination defaults to the second warehouse only when there are at least two. With
        // fewer, almacenDestino stays null until the user picks one.
        if (destinoSelector.getItemList().size()>=2) {
            destinoSelector.getSelector().getSelectionModel().select(1);
            setAlmacenDestino(destinoSelector.getSelector().getItems().get(1));
        }



        rootBox.getChildren().add(selectorsBox);



        // Each ArticleSale is drawn by cardConverter as a 400 px card with texts, stock
        // projections and a quantity field, all wired to the sale and to both selectors.
        flowList = new MaterialFlowList<ArticleSale>(new StackPane()) {
            @Override
            public void cardConverter(MaterialCard card, final ArticleSale value, MaterialStandardListItem<ArticleSale> itemContainer) {

                card.setCardPadding(new Insets(16));
                card.setCardWidth(400);

                final MaterialDisplayText text = new MaterialDisplayText("");
                text.setFontSize(20);
                text.setColorCode(MaterialColor.material.TEAL);
                text.setFontWeight(FontWeight.MEDIUM);

                final MaterialDisplayText text2 = new MaterialDisplayText("");
                text2.setFontSize(18);

                final MaterialDisplayText text3 = new MaterialDisplayText("");
                text3.setColorCode(MaterialColor.material.CYAN);
                text3.setFontSize(18);
                text2.setColorCode(MaterialColor.material.CYAN);

                // These ids let the lookups further down find the nodes inside the card.
                text.setId("primary_text");
                text3.setId("terciary_text");

                text2.setId("secondary_text");


                MaterialDisplayText label2 = new MaterialDisplayText("Costo:");
                label2.setFontSize(15);
                label2.setColorCode(MaterialColor.material.BLACK_54);
                label2.setPadding(new Insets(0,4,0,0));

                text.setPadding(new Insets(0,0,8,0));



                final MaterialDisplayText id = new MaterialDisplayText("");
                id.setId("id_text");
                id.setColorCode(MaterialColor.material.GREEN);
                id.setFontSize(19);


                HBox spanBox = new HBox();
                HBox.setHgrow(spanBox, Priority.ALWAYS);

                final MaterialDisplayText labelDisponibles = new MaterialDisplayText("Capacidad en P.V.:");
                labelDisponibles.setFontSize(15);

                final MaterialDisplayText textDisponibles = new MaterialDisplayText("");
                textDisponibles.setFontSize(18);
                textDisponibles.setColorCode(MaterialColor.material.CYAN);
                textDisponibles.setId("disponibles_text");

                labelDisponibles.setColorCode(MaterialColor.material.BLACK_54);
                labelDisponibles.setPadding(new Insets(0,4,0,8));




                // The Article is looked up by the sale's id; every stock figure on the card comes
                // from its Existencia.
                final Article article = FirebaseGlobal.findArticle(value.getId());


                // Labels take the warehouse names at the moment the card is built, so both
                // properties must be set by then.
                final MaterialDisplayText labelOrigen = new MaterialDisplayText(getAlmacenOrigen().getNombre()+":");
                labelOrigen.setFontSize(15);

                final MaterialDisplayText textOrigen = new MaterialDisplayText("");
                textOrigen.setFontSize(18);
                textOrigen.setText(Focus.entero.format(article.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre()))+" piezas");
                textOrigen.setColorCode(MaterialColor.material.CYAN);
                textOrigen.setId("origen_text");

                labelOrigen.setColorCode(MaterialColor.material.BLACK_54);
                labelOrigen.setPadding(new Insets(0,4,0,8));




                final MaterialDisplayText labelDestino = new MaterialDisplayText(getAlmacenDestino().getNombre()+":");
                labelDestino.setFontSize(15);

                final MaterialDisplayText textDestino = new MaterialDisplayText("");
                textDestino.setText(Focus.entero.format(article.getExistencia().getFisicaEnBodega(getAlmacenDestino().getNombre()))+" piezas");
                textDestino.setFontSize(18);
                textDestino.setColorCode(MaterialColor.material.CYAN);
                textDestino.setId("destino_text");

                labelDestino.setColorCode(MaterialColor.material.BLACK_54);
                labelDestino.setPadding(new Insets(0,4,0,8));




                final MaterialDisplayText modDestino = new MaterialDisplayText("");
                // The projection adds the quantity to the destination's current stock, while
                // modOrigen subtracts it from the source. For example, with destination 10, source
                // 7 and quantity 3, the card shows "↑ 13" and "↓ 4".
                modDestino.setText("↑ "+Focus.entero.format(article.getExistencia().getFisicaEnBodega(getAlmacenDestino().getNombre())+value.getCantidadTransferida()));
                modDestino.setFontSize(18);
                modDestino.setPadding(new Insets(0,0,0,16));
                modDestino.setColorCode(MaterialColor.material.GREEN);




                final MaterialDisplayText modOrigen = new MaterialDisplayText("");
                modOrigen.setText("↓ "+Focus.entero.format(article.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre())-value.getCantidadTransferida()));
                modOrigen.setFontSize(18);
                modOrigen.setPadding(new Insets(0,0,0,16));
                modOrigen.setColorCode(MaterialColor.material.RED);


                // The container starts with one quantity line whose field has the id
                // transferidas_field, which the lookup below relies on.
                final VBox piezasContainer = getNewPiezasContainer(value);

                final HBox box = new HBox(labelDisponibles, textDisponibles);


                final MaterialFloatingButton moreButton = new MaterialFloatingButton("ic_plus");
                moreButton.setMini(true);
                moreButton.setColorCode(MaterialColor.material.GREEN);

                HBox spanBox2 = new HBox();
                HBox.setHgrow(spanBox2, Priority.ALWAYS);



                moreButton.setOnClick(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        piezasContainer.getChildren().add(getExtraPiezasLine(value));
                    }
                });





                VBox origenBox = new VBox(labelOrigen, new HBox(textOrigen, modOrigen));
                VBox destinoBox = new VBox(labelDestino, new HBox(textDestino, modDestino));
                // The order sets the layout: description, point-of-sale capacity, source stock,
                // destination stock, then the quantity lines.
                card.addComponent(new VBox(new HBox(text, spanBox), box, origenBox, destinoBox, piezasContainer, new HBox(spanBox2)));

                // The lookups run after addComponent, because they search the nodes already placed
                // inside the card.
                final MaterialCard graphic = card;
                ((MaterialDisplayText) graphic.lookup("#primary_text")).setText(value.getDescription());
                ((MaterialDisplayText) graphic.lookup("#disponibles_text")).setText(value.getCapacidadPuntoVenta()+" piezas");



                // lookup returns the first node with this id, which is the field from
                // getNewPiezasContainer.
                final MaterialTextField vendidasField = (MaterialTextField) graphic.lookup("#transferidas_field");
                vendidasField.setText(value.getCantidadTransferida() + "");


                // Caps the typed amount at the physical stock of the source warehouse
                final ChangeListener<String> vendidasListener = new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        // A null value is ignored and blank text sets the quantity to 0. For
                        // example, with 8 pieces in the source, typing 12 stores 8 and rewrites
                        // the field to "8", while typing 5 stores 5.
                        if (newValue != null && !newValue.trim().equals("")) {
                            // currencyToDouble parses the text, and the cast drops any decimals.
                            long val = (long)MoneyTextField.currencyToDouble(newValue.trim());

                            if (val>article.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre())) {
                                // Setting the quantity also fires the property listener below,
                                // which rewrites the field and both projections.
                                value.setCantidadTransferida((long)article.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre()));
                                vendidasField.setText(value.getCantidadTransferida() + "");
                            }
                            else {
                                value.setCantidadTransferida((long) val);
                            }

                        } else if (newValue != null && newValue.trim().equals("")) {
                            value.setCantidadTransferida((long) 0);
                        }
                    }
                };

                vendidasField.textField().textProperty().addListener(vendidasListener);

                // Keeps the field and the projections in step whenever the quantity changes from
                // anywhere, for example when addTransferArticle adds one more piece.
                value.cantidadTransferidaProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                        // Detach the text listener while syncing the field to avoid a feedback loop
                        vendidasField.textField().textProperty().removeListener(vendidasListener);
                        vendidasField.setText(newValue.longValue() + "");
                        vendidasField.textField().textProperty().addListener(vendidasListener);


                        // Both projections are recomputed from the stock of the warehouses
                        // selected at that moment, plus or minus the new quantity.
                        modDestino.setText("↑ "+Focus.entero.format(article.getExistencia().getFisicaEnBodega(getAlmacenDestino().getNombre())+newValue.longValue()));
                        modOrigen.setText("↓ "+Focus.entero.format(article.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre())-newValue.longValue()));
                    }
                });


                // When the source changes, this card's label and stock figure switch to the new
                // warehouse by name, so already listed cards stay current.
                origenSelector.getSelector().getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Bodega>() {
                    @Override
                    public void changed(ObservableValue<? extends Bodega> observable, Bodega oldValue, Bodega newValue) {
                        labelOrigen.setText(newValue.getNombre()+":");
                        textOrigen.setText(Focus.entero.format(article.getExistencia().getFisicaEnBodega(newValue.getNombre()))+" piezas");
                        modOrigen.setText("↓ "+Focus.entero.format(article.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre())-value.getCantidadTransferida()));
                    }
                });


                // The same refresh for the destination: label, current stock and projected total.
                destinoSelector.getSelector().getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Bodega>() {
                    @Override
                    public void changed(ObservableValue<? extends Bodega> observable, Bodega oldValue, Bodega newValue) {
                        labelDestino.setText(newValue.getNombre()+":");
                        textDestino.setText(Focus.entero.format(article.getExistencia().getFisicaEnBodega(newValue.getNombre()))+" piezas");
                        modDestino.setText("↑ "+Focus.entero.format(article.getExistencia().getFisicaEnBodega(getAlmacenDestino().getNombre())+value.getCantidadTransferida()));
                    }
                });
            }
            @Override
            public void onCardAttached(MaterialStandardListItem<ArticleSale> itemContainer) {
                // Cards show no ripple, and onItemClick does nothing, so cards act only through
                // their fields and buttons.
                itemContainer.removeRipple();
            }
            @Override
            public boolean asCard() {
                return true;
            }
            // Returns null; with asCard returning true, items are drawn through cardConverter.
            @Override
            public Node itemConverter(ArticleSale item, MaterialStandardListItem<ArticleSale> itemContainer) {
                return null;
            }
            @Override
            public void onItemClick(ArticleSale item, MouseEvent event) {

            }
        };


        // The list's sized pane is placed under the selectors and stretched to the same 1080
        // preferred height.
        Pane perfectPane = flowList.getPerfectSizeFlowListPane();
        rootBox.getChildren().add(perfectPane);
        perfectPane.setPrefHeight(1080);
    }
    /**
     * Declared after the constructor but assigned inside it; it is null until construction
     * finishes.
     */
    private MaterialFlowList<ArticleSale> flowList;



    /**
     * Adds an article to the transfer or raises the quantity of one already listed, never beyond
     * the source warehouse's physical stock. For example, with 2 pieces in the source and 2
     * already listed, the increase to 3 is refused with a toast.
     */
    public void addTransferArticle(final ArticleSale sale) {

        final Article art = FirebaseGlobal.findArticle(sale.getId());


        // Already listed: add one more piece if the source warehouse has stock
        for (int i=0;i<flowList.size();i++) {
            // Articles are matched by id, so a different ArticleSale object with the same id still
            // counts as already listed.
            if (flowList.getItem(i).getId().equals(sale.getId())) {
                long transferida = flowList.getItem(i).getCantidadTransferida();
                transferida++;

                if (transferida<=art.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre()))
                    flowList.getItem(i).setCantidadTransferida(transferida);
                else {
                    new MaterialToast("No hay más piezas para transferir").unhide();
                }
                // The search stops at the first match whether or not the increase was allowed, so
                // the new sale is never added a second time.
                return;
            }
        }

        if (art.getExistencia().getFisicaEnBodega(getAlmacenOrigen().getNombre())>0) {
            // The incoming sale object itself is stored in the list with a quantity of 1.
            sale.setCantidadTransferida(1);
            flowList.addItem(sale);
        }
        else {
            // The content text is added to the message only when it is not null.
            new MaterialToast("No hay piezas de "+sale.getDescription()+" "+((sale.getContenido()!=null)?sale.getContenido():"")+" en el almacén de origen: "+getAlmacenOrigen().getNombre()).unhide();
        }
    }

    /**
     * One line of a card: a 400 px numeric field whose letter input is locked, starting at a
     * formatted zero, plus a close button. The close button removes the whole article from
     * flowList, not just this line.
     */
    private HBox getExtraPiezasLine(final ArticleSale sale) {

        MaterialTextField field = new MaterialTextField("Piezas");
        field.setPrefWidth(400);
        field.setPadding(new Insets(4,0,0,0));

        // Every line gets the same id, so a lookup on the card resolves to the first line.
        field.setId("transferidas_field");
        field.lockLetters();
        field.setText(Focus.entero.format(0)+"");



        final MaterialIconButton iconMinus = new MaterialIconButton("ic_close");
        iconMinus.setColorCode(MaterialColor.material.RED);
        iconMinus.setMini(true);


        HBox lineBox = new HBox(field, iconMinus);




        iconMinus.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                    flowList.removeItem(sale);
            }
        });

        return lineBox;
    }

    /**
     * Returns the vertical container that holds a card's quantity lines, starting with exactly
     * one.
     */
    private VBox getNewPiezasContainer(final ArticleSale sale) {
        VBox box = new VBox();
        box.setId("piezas_container");
        box.getChildren().add(getExtraPiezasLine(sale));
        return box;
    }

}

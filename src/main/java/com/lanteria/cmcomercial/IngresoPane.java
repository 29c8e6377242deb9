/*
 * Records the receipt of a purchase (Compra). It shows each purchased ArticleSale as a card where
 * the user types the pieces received, and a selector picks the Bodega that takes them. Pressing
 * the approve button checks that at least one piece was received, asks for confirmation and calls
 * attemptSave. That method passes the received quantities to InventoryUpdater.incrementInventory,
 * and on success finishCompra records an Ingreso on the Compra, recalculates article costs, marks
 * the purchase finished and writes it to Firebase. The shared saved flag blocks a second
 * submission, and the failure paths of attemptSave clear it again. Finishing or cancelling calls
 * resetLayout, which moves the parent BorderPane's left node into its center.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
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
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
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

public class IngresoPane extends StackPane{
    /**
     * Vertical column holding the bodega selector and the card list; it is the lower layer of this
     * StackPane, under the floating-button overlay that the constructor adds next.
     */
    private VBox rootBox;

    /**
     * Returns the article's Existencia, or a new one when the article has none, with one more
     * Bodega entry pushed for the warehouse now selected. That entry's disponible and fisica are
     * both the pieces received in this sale. A bodega must be selected, otherwise actual is null
     * and reading its key fails.
     */
    private Existencia getExistencia(Article art, ArticleSale sale){
        Existencia existencia = art.getExistencia();
        if(existencia == null)
            existencia = new Existencia();
        // The article id is set even on an existing Existencia, so a freshly created one is tied
        // to the article as well.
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
     * Set when a save starts. save and attemptSave both show a toast and return while it is true,
     * so a second press does not submit the purchase twice. attemptSave clears it on its failure
     * paths so the user can retry.
     */
    private boolean saved = false;

    /**
     * Warehouse picker; its selected Bodega is the destination read by getExistencia,
     * updateInventory, refixInventory and attemptSave.
     */
    private MaterialSelector<Bodega> selector;
    /**
     * Purchase being received; finishCompra and save change it in memory and queue each changed
     * property with putUpdate before writing it.
     */
    private Compra compra;
    /**
     * Cards for the purchase's articles; each ArticleSale's cantidadRecibida follows its "Piezas
     * recibidas" field through the listener attached in cardConverter.
     */
    private MaterialFlowList<ArticleSale> flowList;

    /**
     * Runs from attemptSave's success callback, after the inventory increment, with the warehouse
     * captured when the save began. It builds the Ingreso and adjusts each article's cost and
     * enCompra entry. Then it marks the Compra received and writes it. The dialog and the write
     * are posted with Platform.runLater, so the UI is built on the JavaFX thread whatever thread
     * called this.
     */
    private void finishCompra(Bodega bodega){
        System.out.println("INGRESO: finishing");
        Ingreso ingreso = new Ingreso();
        ingreso.setBodegaId(bodega.getKey());
        ingreso.setBodegaName(bodega.getNombre());
        ingreso.setCompraId(compra.getKey());

        for(int i = 0; i < flowList.getItemCount(); i++){
            ArticleSale sale = flowList.getItem(i);
            // A matching article must exist: original.getKey() is read without a null check, and
            // its key then replaces the id on the copy, so the Ingreso refers to articles by key.
            Article original = FirebaseGlobal.findArticle(sale.getId());

            ArticleSale toIngreso = sale.getArticleSale();
            // The cast truncates toward zero, so 2.7 typed pieces are recorded as 2.
            long sumaRecibida = (long) sale.getCantidadRecibida();

            toIngreso.setCantidad(sumaRecibida);
            toIngreso.setId(original.getKey());
            ingreso.addArticle(toIngreso);
        }

        // Second pass over the entries just added. Each entry carries the received quantity, so
        // updateCosto weights the new cost by pieces actually received.
        for(int i = 0; i < ingreso.getArticles().size(); i++){
            ArticleSale compraArticle = ingreso.getArticles().get(i);
            Article original = FirebaseGlobal.findArticle(compraArticle.getId());

            System.out.println("Comprado costo: " + compraArticle.getCosto() + ", anterior costo: " + original.getCosto());
            // Exact double comparison: any difference triggers the weighted recalculation, while
            // an equal cost leaves the article's cost untouched.
            if(compraArticle.getCosto() != original.getCosto())
                updateCosto(original, compraArticle.getCosto(), compraArticle.getCantidad());

            updateEnCompra(original);
            // Writes the article after its enCompra update, and its cost update when there was
            // one, has been queued.
            original.updateToFirebase();
        }

        System.out.println("Setting ingreso to venta");
        // These changes stay in memory, and each changed property is queued with putUpdate;
        // nothing reaches Firebase until updateToFirebase runs inside the runLater block below.
        this.compra.setIngreso(ingreso);
        this.compra.setFinished(true);
        compra.setOrderStatus("finished");
        compra.updateStatus("recibida");
        compra.putUpdate(compra.orderStatusProperty());
        compra.putUpdate(compra.finishedProperty());
        compra.updateStatus("recibida");

        compra.putUpdate(compra.ingresoProperty());
        compra.putUpdate(compra.statusProperty());
        compra.putUpdate(compra.statusChangesProperty());

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Progress dialog shown while the Compra is written. Its onDialogHidden calls
                // resetLayout, so the screen closes only when the Firebase callback dismisses the
                // dialog.
                MaterialConfirmDialog dialog = new MaterialConfirmDialog("Registrando ingreso", "Por favor, espera mientras se registra el ingreso...")
                {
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
                // The user cannot close the dialog by clicking, so it stays until the write
                // completes.
                dialog.setHideOnClick(false);

                MaterialProgressBar bar = new MaterialProgressBar();
                dialog.setCustomContent(bar);
                dialog.unhide();

                // The completion callback hops back onto the JavaFX thread before dismissing the
                // dialog and showing a toast with the written key.
                compra.updateToFirebase(new FirebaseUpdateCallback() {
                    @Override
                    public void onUpdatedToFirebase(String key, Object object) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                System.out.println("DROWZEE: " + key);
                                dialog.dismiss();

                                new MaterialToast("La compra " + key + " se ha ingresado").unhide();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Alternative save path that sets each article's Existencia directly instead of going through
     * InventoryUpdater, and can store the invoice folio. It refuses a receipt whose received
     * pieces sum to zero. Otherwise it copies each card's sale into the Ingreso with its received
     * quantity, adjusts the article's cost, enCompra and Existencia, and writes the article. Last,
     * it marks the Compra received, writes it without waiting for a callback, and closes the
     * screen.
     */
    private void save(String folioFactura){
        if(saved){
            new MaterialToast("Ya presionaste el botón").unhide();
            return;
        }
        saved = true;

        Ingreso ingreso = new Ingreso();
        ingreso.setCompraId(compra.getKey());

        // Total of truncated received quantities. For example, fields of 0.5 and 0.9 each truncate
        // to 0, the total is 0 and the purchase is refused.
        long sumaCheck = 0;
        for(int i = 0; i < flowList.getItemCount(); i++){
            ArticleSale sale = flowList.getItem(i);
            sumaCheck += (long) sale.getCantidadRecibida();
        }
        if(sumaCheck == 0){
            new MaterialToast("No puedes ingresar una compra sin un sólo artículo").unhide();
            return;
        }

        System.out.println("NOT RETURNED");
        for(int i = 0; i < flowList.getItemCount(); i++){
            ArticleSale sale = flowList.getItem(i);
            Article original = FirebaseGlobal.findArticle(sale.getId());

            ArticleSale toIngreso = sale.getArticleSale();
            toIngreso.setCantidad((long) sale.getCantidadRecibida());
            toIngreso.setId(original.getKey());
            ingreso.addArticle(toIngreso);

            // Here updateCosto is weighted by sale.getCantidad(), the quantity held on the card's
            // sale, whereas finishCompra passes the received quantity.
            if(sale.getCosto() != original.getCosto())
                updateCosto(original, sale.getCosto(), sale.getCantidad());

            updateEnCompra(original);
            original.setExistencia(getExistencia(original, sale));
            original.putUpdate(original.existenciaProperty());
            original.updateToFirebase();
        }

        compra.setIngreso(ingreso);
        compra.setFinished(true);
        compra.setOrderStatus("finished");
        // A null folio leaves the Compra's folioFactura as it was and queues no update for it.
        if(folioFactura != null){
            compra.setFolioFactura(folioFactura);
            compra.putUpdate(compra.folioFacturaProperty());
        }
        compra.updateStatus("recibida");
        compra.putUpdate(compra.orderStatusProperty());
        compra.putUpdate(compra.ingresoProperty());
        compra.putUpdate(compra.finishedProperty());
        compra.putUpdate(compra.statusProperty());
        compra.putUpdate(compra.statusChangesProperty());
        compra.updateToFirebase();

        resetLayout();

        new MaterialToast("Ingreso realizado").unhide();
    }

    /**
     * Reverses an increment by running augmentInventory with the negated quantity, so 5 pieces
     * becomes -5. No error or success properties are passed, so only the callback learns the
     * outcome, and the callback may be null.
     */
    private void downInventory(Article article, int quantity, Bodega bodega, TransactionSuccessCallback<Article> callback)
    {
        augmentInventory(null, null, article, -quantity, bodega, callback);
    }

    /**
     * Adds quantity to the counter at article-inventory/<article id>/<bodega name>/cantidad inside
     * a Firebase transaction, so a concurrent change is retried against the latest value instead
     * of being overwritten. The returned doneProperty turns true when the transaction completes,
     * committed or not. error, success and callback are each optional and are touched only when
     * non-null.
     */
    private BooleanProperty augmentInventory(BooleanProperty error, BooleanProperty success, Article article, int quantity, Bodega bodega, TransactionSuccessCallback<Article> callback)
    {
        BooleanProperty doneProperty = new SimpleBooleanProperty();
        doneProperty.set(false);

        if(quantity != 0) {
            // The path uses the warehouse name lowercased and trimmed, not its key, so two bodegas
            // whose names differ only in case or surrounding spaces share one counter.
            DatabaseReference inventoryRef = Firebase.getReference("article-inventory/" + article.getId() + "/" + bodega.getNombre().toLowerCase().trim() + "/cantidad");
            System.out.println("REF: " + inventoryRef.toString());
            inventoryRef.runTransaction(new Transaction.Handler() {
                                            @Override
                                            public Transaction.Result doTransaction(MutableData mutableData) {
                                                System.err.println("Transaction: " + article.getId());
                                                Integer currentValue = mutableData.getValue(Integer.class);
                                                // A missing node reads as null and starts at
                                                // quantity: receiving 4 into an empty warehouse
                                                // writes 4, while 10 already stored plus 4 writes
                                                // 14.
                                                if (currentValue == null) {
                                                    mutableData.setValue(quantity);
                                                    System.err.println("Initializing: " + mutableData.getValue().toString());
                                                    return Transaction.success(mutableData);
                                                }
                                                mutableData.setValue(currentValue + quantity);
                                                System.err.println("Mutable: " + mutableData.getValue().toString());
                                                return Transaction.success(mutableData);
                                            }

                                            @Override
                                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                                doneProperty.set(true);
                                                System.err.println("Commited: " +committed);
                                                if (!committed) {
                                                    if(callback!= null)
                                                    callback.onTransactionComplete(article, false);

                                                    if(error!=null)
                                                    error.set(true);
                                                }
                                                else{
                                                    if(success!=null)
                                                    success.set(true);
                                                    if(callback!=null)
                                                    callback.onTransactionComplete(article, true);
                                                }
                                            }
                                        }
            );
        }
        else{
            // A zero quantity needs no write: it counts as done and successful at once, and the
            // callback is not invoked.
            doneProperty.set(true);
            if(success!=null)
                success.set(true);
        }

        return doneProperty;
    }

    /**
     * Pairs one card's sale with the done, error and success flags of its inventory transaction,
     * so refixInventory can tell which increments to undo.
     */
    private class ArticleIngreso{
        private BooleanProperty done;
        private BooleanProperty error;
        private BooleanProperty success;
        private ArticleSale sale;

        public ArticleIngreso(ArticleSale article, BooleanProperty prop, BooleanProperty error, BooleanProperty success){
            this.done = prop;
            this.error = error;
            this.success = success;
            sale = article;
        }

        public ArticleSale getSale(){
            return sale;
        }

        public BooleanProperty successProperty(){
            return this.success;
        }
        public BooleanProperty errorProperty(){
            return this.error;
        }
        public BooleanProperty doneProperty(){
            return this.done;
        }
    }

    /**
     * Starts one augmentInventory transaction per card, adding its truncated received quantity to
     * the selected warehouse. It returns at once with one ArticleIngreso per card, whose flags
     * fill in as each transaction completes. The transactions run concurrently, so getting the
     * list back does not mean anything has been written yet.
     */
    private ObservableList<ArticleIngreso> updateInventory() throws NullPointerException {
        ObservableList<ArticleIngreso> done = FXCollections.observableArrayList();
        for(int i = 0; i < flowList.getItemCount(); i++){
            BooleanProperty error = new SimpleBooleanProperty();
            BooleanProperty success = new SimpleBooleanProperty();

            ArticleSale sale = flowList.getItem(i);
            // findArticle must find the article: a null result reaches augmentInventory, which
            // reads its id to build the path.
            Article original = FirebaseGlobal.findArticle(sale.getId());
            done.add(new ArticleIngreso(sale,
                    augmentInventory(error, success, original, (int) sale.getCantidadRecibida(), selector.getSelectionModel().getSelectedItem(),
                    new TransactionSuccessCallback<Article>() {
                        @Override
                        public void onTransactionComplete(Article objectArticle, boolean success) {
                            if(!success){
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        System.err.println("Null exception when saving inventory!");
                                    }
                                });

                            }
                            else{
                                System.err.println("INVENTORY SUCCESS: " + objectArticle.getId());
                            }
                        }
                    }), error, success));
        }

        return done;
    }

    /**
     * Undoes increments by calling downInventory for each entry whose error flag is not set. It
     * uses the warehouse selected when this runs and the card's current received quantity. An
     * entry whose transaction is still running also has its error flag unset, so it is reversed
     * too.
     */
    private void refixInventory(ObservableList<ArticleIngreso> list){
        for(ArticleIngreso armado : list){
            if(!armado.errorProperty().get()){
                ArticleSale sale = armado.getSale();
                downInventory(FirebaseGlobal.findArticle(sale.getId()), (int) sale.getCantidadRecibida(), (Bodega) selector.getSelectionModel().getSelectedItem(), null);
            }
        }
    }

    /**
     * Closes this screen by putting the parent's left node into the parent's center slot. The
     * parent must be a BorderPane with a left node. With no parent the method returns without
     * doing anything.
     */
    private void resetLayout(){
        if(getParent() == null)
            return;

        Node node = ((BorderPane) getParent()).getLeft();
        ((BorderPane) getParent()).setLeft(null);
        ((BorderPane) getParent()).setCenter(node);
        // Making the node managed and visible again lets it take layout space and be drawn in the
        // center.
        node.setManaged(true);
        node.setVisible(true);
    }

    /**
     * Sets movimientoFinalizado to "true" on this purchase's entry in the article's enCompra
     * collection, found by the Compra key, and queues the enCompra property. When the article has
     * no entry for that key, the property is still queued unchanged.
     */
    private void updateEnCompra(Article art)
    {
        ArticleSale enCompra = art.getEnCompra().get(compra.getKey());
        if(enCompra != null)
            enCompra.setMovimientoFinalizado("true");

        art.putUpdate(art.enCompraProperty());
    }

    // Weighted average between the stock already on hand and the newly received units
    private void updateCosto(Article art, double newCosto, double newCantidad)
    {
        double oldCosto = art.getCosto();
        // Stock before this receipt: the four named warehouses summed, minus getEnVentaSuma, minus
        // the new units, which are taken as already counted in those warehouses. Example: stocks
        // of 20, 5, 0 and 5 with 0 en venta and 10 received give 30 - 0 - 10 = 20.
        double oldCantidad = art.getExistenciaBodegaDouble("punto de venta") + art.getExistenciaBodegaDouble("méxico") + art.getExistenciaBodegaDouble("principal") + art.getExistenciaBodegaDouble("exhibidor") - art.getEnVentaSuma() - newCantidad;
        // Clamped to 0 so the old cost never gets a negative weight; with no old stock the result
        // is simply the new cost.
        if(oldCantidad < 0)
            oldCantidad = 0;
        // Zero old stock and zero new units would make the divisor zero, so the cost is left
        // unchanged.
        if(oldCantidad + newCantidad == 0)
            return;

        System.out.println("Old cantidad: " + oldCantidad + ", old costo: " + oldCosto);
        System.out.println("New cantidad: " + newCantidad + ", new costo: " + newCosto);

        // Example: an old cost of 10 on 20 pieces and 10 new pieces at 14 give (10*14 + 10*20) /
        // 30 = 340/30, about 11.33.
        double nuevoCostoFinal = ((newCantidad * newCosto) + (oldCosto * oldCantidad)) / (oldCantidad + newCantidad);
        art.setCosto(nuevoCostoFinal);
        art.putUpdate(art.costoProperty());

        System.out.println("Calculated costo: " + art.getCosto() + ", viejo costo: " + oldCosto);
    }

    /**
     * Main save path, reached from the confirm dialog. When R.firebase.getConnected() is true, it
     * copies each card's received quantity into its cantidad and passes the list and the selected
     * warehouse to InventoryUpdater.incrementInventory. On success the flow continues in
     * finishCompra; on failure saved is cleared on the JavaFX thread so the button can be pressed
     * again.
     */
    private void attemptSave(){
        if(saved){
            new MaterialToast("Ya presionaste el botón").unhide();
            return;
        }
        saved = true;
        if (R.firebase.getConnected()) {

            // The three flags start false. Their listeners clear saved and toast when the error
            // flag turns true, and toast when the success flag turns true.
            BooleanProperty fullyDone = new SimpleBooleanProperty();
            BooleanProperty wasError = new SimpleBooleanProperty();
            BooleanProperty wasSuccess = new SimpleBooleanProperty();

            wasError.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                saved = false;
                                new MaterialToast("¡Hubo un error! Reciba las cantidades ingresadas y reinténtalo").unhide();
                            }
                        });

                        System.err.println("Error while updating inventory!!!");
                    }
                }
            });

            wasSuccess.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                new MaterialToast("¡Éxito actualizando el inventario!").unhide();
                            }
                        });
                        System.err.println("Every inventory was saved!!!");
                    }
                }
            });

            fullyDone.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                }
            });

            ObservableList<ArticleSale> myList = FXCollections.observableArrayList();

            // The warehouse is captured now, so changing the selector while the update runs does
            // not change where finishCompra records the ingreso.
            final Bodega bode = selector.getSelectionModel().getSelectedItem();
            for (int i = 0; i < flowList.getItemCount(); i++) {
                ArticleSale sale = flowList.getItem(i);
                // This overwrites the requested quantity with the truncated received one: 12
                // requested and 9.6 received leaves cantidad at 9.
                sale.setCantidad((long) sale.getCantidadRecibida());
                myList.add(sale);
            }

            InventoryUpdater.incrementInventory(myList, bode, new InventoryUpdateCallback() {
                @Override
                public void onSuccess() {
                    finishCompra(bode);
                }

                @Override
                public void onError() {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            saved = false;
                            new MaterialToast("Hubo un error. Reinténtalo más tarde.").unhide();
                        }
                    });
                }
            });

        }
        else {
            // Without a connection the flag is cleared at once, so the user can try again later.
            saved = false;
            new MaterialToast("No hay conexión con el servidor. Inténtalo más tarde.", MaterialToast.LENGTH_LONG).unhide();
        }
    }

    /**
     * Builds two stacked layers: rootBox with the warehouse selector and the card list, and above
     * it aprobarBox with the cancel and approve buttons in the bottom-right corner. The selector
     * is filled from FirebaseGlobal's bodega list and preselects the purchase's bodega. The list
     * is filled with the purchase's articles.
     */
    public IngresoPane(Compra venta){
        super();
        compra = venta;
        rootBox = new VBox();
        rootBox.setPrefHeight(1080);
        getChildren().add(rootBox);

        MaterialFloatingButton aprobarButton = new MaterialFloatingButton("");
        aprobarButton.setIcon("/verified.png");
        aprobarButton.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Sum of received pieces, each truncated toward zero; it only serves to refuse an
                // empty receipt before the confirm dialog opens.
                long sumaGlobal = 0;
                for(int i = 0; i < flowList.getItemCount(); i++){
                    ArticleSale sale = flowList.getItem(i);
                    long sumaRecibida = (long) sale.getCantidadRecibida();
                    sumaGlobal += sumaRecibida;
                }

                if(sumaGlobal <= 0){
                    new MaterialToast("Debes recibir al menos un artículo").unhide();
                    return;
                }

                MaterialConfirmDialog dialog = new MaterialConfirmDialog("Confirmar ingreso", "¿Estás seguro de ingresar la compra " + compra.getKey() + "?", "Ingresar", "Cancelar") {
                    @Override
                    public void onPositiveButton() {
                        // Both branches call attemptSave and close the dialog, so the purchase
                        // type does not change the flow.
                        if(compra.getTipo().equals(Compra.TIPO_FACTURA)){
                            attemptSave();
                            dismiss();
                            return;
                        }
                        else{
                            attemptSave();
                            dismiss();
                            return;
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
                dialog.unhide();
            }
        });

        MaterialFloatingButton cancelarButton = new MaterialFloatingButton("ic_remove");
        cancelarButton.setColorCode(MaterialColor.material.RED);
        cancelarButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Cancelling closes the screen without saving anything to Firebase.
                resetLayout();
            }
        });

        HBox cancelarBox = new HBox(cancelarButton);
        cancelarBox.setPadding(new Insets(0, 0, 8, 0));

        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);

        VBox c = new VBox(cancelarBox, aprobarButton);
        c.setAlignment(Pos.BOTTOM_RIGHT);

        HBox aprobarBox = new HBox(spanBox, c);
        aprobarBox.setAlignment(Pos.BOTTOM_RIGHT);
        aprobarBox.setPrefHeight(1080);
        // The overlay and its spacer ignore clicks on empty areas, so clicks away from the buttons
        // reach the selector and cards underneath.
        aprobarBox.setPickOnBounds(false);
        spanBox.setPickOnBounds(false);
        getChildren().add(aprobarBox);

        aprobarBox.setPadding(new Insets(16));

        selector = new MaterialSelector<Bodega>() {
            @Override
            public String getDataString(Bodega valor) {
                return valor.getNombre();
            }
        };

        // Adds every bodega already loaded and selects the one whose key equals the purchase's
        // bodegaId; with a null bodegaId nothing is preselected and the user must choose.
        for(Bodega bodega : FirebaseGlobal.bodegaQuery.getQueryList()){
            selector.addItem(bodega);
            if(compra.getBodegaId() != null && bodega.getKey().equals(compra.getBodegaId())){
                selector.getSelectionModel().select(bodega);
            }
        }

        // Bodegas loaded later are added as well, and the matching one is selected in a later
        // runLater pulse. next() is called once, so only the first change record of each
        // notification is read.
        FirebaseGlobal.getBodegaQuery().getQueryList().addListener(new ListChangeListener<Bodega>() {
            @Override
            public void onChanged(Change<? extends Bodega> c) {
                if(c.next()) {
                    if (c.wasAdded()) {
                        for (final Bodega bod : c.getAddedSubList()) {
                            selector.addItem(bod);
                            if(compra.getBodegaId() != null && bod.getKey().equals(compra.getBodegaId())){

                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        selector.getSelectionModel().select(bod);
                                    }
                                });

                            }
                        }
                    }
                }
            }
        });

        MaterialLabel label = new MaterialLabel("Almacén");
        selector.setPrefWidth(500);
        selector.setLabel(label);
        VBox selectorBox = new VBox(label, selector);
        selectorBox.setPadding(new Insets(16, 16, 0, 16));
        rootBox.getChildren().add(selectorBox);

        MaterialTextField field = new MaterialTextField("Folio de factura");
        MaterialTextField field2 = new MaterialTextField("Folio de remisión");

        if(compra.getTipo().equals(Compra.TIPO_FACTURA)) {
        }

        flowList = new MaterialFlowList<ArticleSale>(new StackPane()) {
            @Override
            public void cardConverter(MaterialCard card, final ArticleSale value, MaterialStandardListItem<ArticleSale> itemContainer) {
                MaterialDisplayText text = new MaterialDisplayText("");
                text.setFontSize(20);
                text.setColorCode(MaterialColor.material.TEAL);
                text.setWrapText(true);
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
                text.setPadding(new Insets(0, 0, 8, 0));

                MaterialDisplayText label = new MaterialDisplayText("Costo:");
                label.setFontSize(15);
                label.setColorCode(MaterialColor.material.BLACK_54);
                label.setPadding(new Insets(0, 4, 0, 0));

                MaterialDisplayText id = new MaterialDisplayText("");
                id.setId("id_text");
                id.setColorCode(MaterialColor.material.GREEN);
                id.setFontSize(19);

                HBox spanBox = new HBox();
                HBox.setHgrow(spanBox, Priority.ALWAYS);

                MaterialDisplayText labelDisponibles = new MaterialDisplayText("Piezas solicitadas:");
                labelDisponibles.setFontSize(15);

                MaterialDisplayText textDisponibles = new MaterialDisplayText("");
                textDisponibles.setFontSize(18);
                textDisponibles.setColorCode(MaterialColor.material.CYAN);
                textDisponibles.setId("disponibles_text");

                labelDisponibles.setColorCode(MaterialColor.material.BLACK_54);
                labelDisponibles.setPadding(new Insets(0, 4, 0, 8));
                HBox box = new HBox(label, text2, labelDisponibles, textDisponibles);

                MaterialTextField field = new MaterialTextField("Piezas recibidas");
                field.setId("recibidas_field");
                field.lockLetters();
                // The field starts at the formatted zero, so an untouched card counts as nothing
                // received.
                field.setText(Focus.entero.format(0));

                card.setCardPadding(new Insets(16));
                card.setCardWidth(400);
                card.addComponent(new VBox(new HBox(text, spanBox), box, field));

                MaterialCard graphic = card;
                MaterialDisplayText mainText = (MaterialDisplayText) graphic.lookup("#primary_text");

                // The title is the description, followed by the contenido and, for a lot, its key
                // and month in Spanish, each only when present.
                mainText.setText(value.getDescription() + (value.getContenido() != null ? (" " + value.getContenido()) : "") + (value.getLote() != null ? (" " + value.getLote().getKey() + " " + value.getLote().getMes().toSpanishString()) : ""));
                MaterialDisplayText secondaryText = (MaterialDisplayText) graphic.lookup("#secondary_text");
                secondaryText.setText(Focus.moneda.format(value.getCosto()));
                MaterialDisplayText disponiblesText = (MaterialDisplayText) graphic.lookup("#disponibles_text");
                disponiblesText.setText(Focus.entero.format(value.getCantidad()));

                ((MaterialTextField) graphic.lookup("#recibidas_field")).textField().textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        try {
                            // Every edit is parsed into cantidadRecibida. Text that does not
                            // parse, such as an empty field, is ignored and the previous value
                            // stays: deleting the "5" in a field leaves 5 received.
                            value.setCantidadRecibida(Double.parseDouble(newValue));
                        }
                        catch(NumberFormatException | NullPointerException nfe){

                        }
                    }
                });
            }

            @Override
            public boolean asCard() {
                return true;
            }

            // Clicking anywhere on a card focuses its received field and selects its text, so
            // typing replaces the value instead of adding to it.
            @Override
            public void onItemContainerClick(MaterialStandardListItem<ArticleSale> itemBox, MouseEvent event) {
                ((MaterialTextField) itemBox.lookup("#recibidas_field")).requestFocus();
                ((MaterialTextField) itemBox.lookup("#recibidas_field")).textField().selectAll();
            }

            @Override
            public void onItemClick(ArticleSale item, MouseEvent mouseEvent) {

            }

            @Override
            public Node itemConverter(ArticleSale item, MaterialStandardListItem<ArticleSale> itemContainer) {
                return null;
            }
        };
        flowList.setRippleActive(false);

        Pane perfectPane = flowList.getPerfectSizeFlowListPane();
        rootBox.getChildren().add(perfectPane);
        flowList.setReplaceAnimation(false);
        perfectPane.setPrefHeight(1080);
        // The purchase's articles become the cards, after the list pane has been added to rootBox.
        flowList.addItems(venta.getArticles());

    }
}

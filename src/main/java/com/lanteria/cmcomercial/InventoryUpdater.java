/*
 * Applies sale quantities to per-bodega stock counts in the Firebase Realtime Database, one
 * transaction per sold article. Counts live at article-inventory/{article id}/{bodega}/cantidad,
 * or at lotes/{lote key}/cantidad under the same bodega node when a sale names a lote.
 * incrementInventory and decrementInventory first check the connection and that each article
 * exists. They then start one increment or decrement per sale and fold each item's done, success
 * and error flags into JavaFX bindings. When all items are done, the InventoryUpdateCallback gets
 * onSuccess if every item succeeded; otherwise refixInventory runs the opposite operation on the
 * items that did not fail, and the callback gets onError.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.Firebase;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Each instance addresses one article's stock in one bodega; the static batch methods create a
 * fresh instance for every sale.
 */
public class InventoryUpdater {
    /**
     * Supplies the id used in every database path; its id and description also appear in the log
     * lines.
     */
    private Article article;
    /**
     * Used as a path segment after toLowerCase().trim() at each use, so "Centro " and "centro"
     * address the same node.
     */
    private String bodega;
    public static final int SUCCESS = 2, UNDONE = 1, ERROR = -1;

    public InventoryUpdater(Article article, String bodega) {
        this.article = article;
        this.bodega = bodega;
    }

    /**
     * Overwrites the base cantidad with setValue, not a transaction, so whatever concurrent
     * updates wrote is replaced and lote counts are not touched; the listener receives the write's
     * outcome.
     */
    public void set(int quantity, DatabaseReference.CompletionListener listener) {
        DatabaseReference inventoryRef = Firebase.getReference("article-inventory/"+article.getId()+"/"+bodega.toLowerCase().trim()+"/cantidad");
        inventoryRef.setValue(quantity, listener);
    }

    /**
     * Adds each sale's cantidad to the bodega's stock and reports through callb once every
     * transaction has finished; callb may be null.
     */
    public static void incrementInventory(List<ArticleSale> lista, Bodega bodega, InventoryUpdateCallback callb) {
        // When not connected, no transaction is started and callb is never called; only the toast
        // is shown.
        if(R.firebase.getConnected()) {
            // Aggregate flags, bound to the per-item bindings at the end of the try block; the
            // callbacks read them only through the two checkers built from them.
            BooleanProperty fullyDone = new SimpleBooleanProperty();
            BooleanProperty wasError = new SimpleBooleanProperty();
            BooleanProperty wasSuccess = new SimpleBooleanProperty();

            // The OR of the error flags can turn true before the other items finish, so this log
            // may appear early; the callback itself waits for fullyDone.
            wasError.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (newValue) {

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {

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

            try {
                // Throws before any transaction starts, so a missing article leaves all stock
                // untouched. The catch also receives any other NullPointerException from this
                // block, for example the one raised when lista is null.
                requireArticles(lista);
                // Transactions start here, so a quantity of zero can already have set its done and
                // success flags before any binding below exists.
                ObservableList<ArticleUpdater> list = actualIncrement(lista, bodega);
                BooleanBinding done = null, success = null, error = null;

                // With an empty list all three stay null and nothing is bound, so fullyDone stays
                // false, neither checker turns true, and callb is not called.
                if (list.size() > 0) {
                    // The constant true seeds the chain. For items A, B and C the result is ((true
                    // and A) and B) and C, which is true only once all three are done.
                    BooleanBinding all = new SimpleBooleanProperty(true).and(list.get(0).doneProperty());

                    for (int i = 1; i < list.size(); i++) {
                        all = all.and(list.get(i).doneProperty());
                    }

                    done = all;

                    all = new SimpleBooleanProperty(true).and(list.get(0).successProperty());

                    for (int i = 1; i < list.size(); i++) {
                        all = all.and(list.get(i).successProperty());
                    }

                    success = all;

                    // The constant false seeds an OR chain, which is true as soon as any single
                    // item sets its error flag.
                    BooleanBinding any = new SimpleBooleanProperty(false).or(list.get(0).errorProperty());

                    for (int i = 1; i < list.size(); i++) {
                        any = any.or(list.get(i).errorProperty());
                    }

                    error = any;
                }

                // The per-item flags are only ever set to true, so this binding changes once at
                // most, from false to true, when all items are done and all succeeded.
                BooleanBinding successChecker = fullyDone.and(wasSuccess);
                successChecker.addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        if (callb != null) {
                            callb.onSuccess();
                        }
                    }
                });

                // Each item sets exactly one of error or success before done. Once fullyDone is
                // true, exactly one of this checker and successChecker is true.
                BooleanBinding errorChecker = fullyDone.and(wasError);
                errorChecker.addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        // false makes refixInventory decrement, taking back the increments that
                        // committed. Items whose error flag is set are skipped because their
                        // transaction did not commit.
                        refixInventory(list, bodega, false);

                        System.err.println("Refixing cancel the VENTA");

                        if (callb != null) {
                            callb.onError();
                        }
                    }
                });
                // Registered before the bindings below, so the done flags hold the checkers even
                // when the last transaction completes immediately.
                keepUntilDone(list, successChecker, errorChecker);

                // error and success are bound before fullyDone. When the flags are already final,
                // as with two sales of cantidad 0, fullyDone turns true last, and successChecker
                // fires onSuccess before this method returns.
                if (error != null) {
                    wasError.bind(error);
                }

                if (success != null) {
                    wasSuccess.bind(success);
                }

                if (done != null) {
                    fullyDone.bind(done);
                }
            } catch (NullPointerException ex) {
                // When the exception comes from requireArticles, no transaction was started, so
                // onError needs no revert.
                System.out.println("EXCEPTION: " + ex.getMessage());
                if (callb != null) {
                    callb.onError();
                }
            }
        }else{
            // Shown instead of the callback; the caller gets no error signal in this case.
            new MaterialToast("No hay conexión con el servidor. Inténtalo más tarde.", MaterialToast.LENGTH_LONG).unhide();
        }
    }

    /**
     * Mirrors incrementInventory with subtraction. A decrement fails when the stock would drop
     * below zero, and on failure the committed decrements are added back.
     */
    public static void decrementInventory(List<ArticleSale> lista, Bodega bodega, InventoryUpdateCallback callb) {
        if(R.firebase.getConnected()){
            BooleanProperty fullyDone = new SimpleBooleanProperty();
            BooleanProperty wasError = new SimpleBooleanProperty();
            BooleanProperty wasSuccess = new SimpleBooleanProperty();

            wasError.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue){

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });

                        System.err.println("Error while updating inventory!!!");
                    }
                }
            });

            wasSuccess.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue){
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });

                        System.err.println("Every inventory was saved!!!");
                    }
                }
            });

            fullyDone.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue){
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                }
            });

            try{
                // Every article is checked before any stock is taken, so one unknown article stops
                // the whole sale.
                requireArticles(lista);
                ObservableList<ArticleUpdater> list = actualDecrement(lista, bodega);
                BooleanBinding done = null, success = null, error = null;

                // Same aggregation as in incrementInventory: done and success are ANDed, and error
                // is ORed over all items.
                if(list.size() > 0){
                    BooleanBinding all = new SimpleBooleanProperty(true).and(list.get(0).doneProperty());

                    for(int i = 1; i < list.size(); i++){
                        all = all.and(list.get(i).doneProperty());
                    }

                    done = all;

                    all = new SimpleBooleanProperty(true).and(list.get(0).successProperty());

                    for(int i = 1; i < list.size(); i++){
                        all = all.and(list.get(i).successProperty());
                    }

                    success = all;

                    BooleanBinding any = new SimpleBooleanProperty(false).or(list.get(0).errorProperty());

                    for(int i = 1; i < list.size(); i++){
                        any = any.or(list.get(i).errorProperty());
                    }

                    error = any;
                }

                BooleanBinding successChecker = fullyDone.and(wasSuccess);
                successChecker.addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        if(callb != null){
                            callb.onSuccess();
                        }
                    }
                });

                BooleanBinding errorChecker = fullyDone.and(wasError);
                errorChecker.addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        // true makes refixInventory add back stock taken by decrements that
                        // committed. Example: two sales of 3 and 6 against stocks of 5 and 5. The
                        // first commits 2 and the second aborts, so 3 is added back and the first
                        // stock returns to 5.
                        refixInventory(list, bodega, true);

                        if(callb != null){
                            callb.onError();
                        }
                    }
                });
                keepUntilDone(list, successChecker, errorChecker);

                if(error != null){
                    wasError.bind(error);
                }

                if(success != null){
                    wasSuccess.bind(success);
                }

                if(done != null){
                    fullyDone.bind(done);
                }
            }catch(NullPointerException ex){
                System.out.println("EXCEPTION: "+ex.getMessage());
                if(callb != null){
                    callb.onError();
                }
            }
        }else{
            new MaterialToast("No hay conexión con el servidor. Inténtalo más tarde.", MaterialToast.LENGTH_LONG).unhide();
        }
    }

    /**
     * Starts one increment per sale, in list order, and returns its flags as ArticleUpdaters. The
     * quantity is getCantidad() cast to int.
     */
    private static ObservableList<ArticleUpdater> actualIncrement(List<ArticleSale> list, Bodega bodega){
        ObservableList<ArticleUpdater> done = FXCollections.observableArrayList();
        for(int i = 0; i < list.size(); i++){
            BooleanProperty error = new SimpleBooleanProperty();
            BooleanProperty success = new SimpleBooleanProperty();
            ArticleSale sale = list.get(i);

            // Null for an unknown article; requireArticles lets that pass only for zero
            // quantities, and increment with quantity 0 never reads article.
            Article original = FirebaseGlobal.findArticle(sale.getId());

            // The bodega name is lowercased here and trimmed inside increment. increment sets the
            // error and success flags passed in, and returns the done flag.
            BooleanProperty updater = new InventoryUpdater(original, bodega.getNombre().toLowerCase()).increment(sale.getLote(), error, success, (int)sale.getCantidad(), new TransactionSuccessCallback<Article>() {
                @Override
                public void onTransactionComplete(Article object, boolean success) {
                    if(!success){
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                System.err.println("Null exception when saving inventory!");
                            }
                        });

                    }else{
                        System.err.println("INVENTORY SUCCESS: "+object.getId());
                    }
                }
            });

            // Pairs the sale with its flags so the aggregation and refixInventory can read them
            // per item.
            done.add(new ArticleUpdater(sale, updater, error, success));
        }

        return done;
    }

    /**
     * Mirror of actualIncrement that subtracts each sale's quantity instead.
     */
    private static ObservableList<ArticleUpdater> actualDecrement(List<ArticleSale> list, Bodega bodega){
        ObservableList<ArticleUpdater> done = FXCollections.observableArrayList();
        for(int i = 0; i < list.size(); i++){
            BooleanProperty error = new SimpleBooleanProperty();
            BooleanProperty success = new SimpleBooleanProperty();
            ArticleSale sale = list.get(i);

            Article original = FirebaseGlobal.findArticle(sale.getId());

            BooleanProperty updater = new InventoryUpdater(original, bodega.getNombre().toLowerCase()).decrement(sale.getLote(), error, success, (int)sale.getCantidad(), new TransactionSuccessCallback<Article>() {
                @Override
                public void onTransactionComplete(Article object, boolean success) {
                    if(!success){
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                System.err.println("Null exception when saving inventory!");
                            }
                        });

                    }else{
                        System.err.println("INVENTORY SUCCESS: "+object.getId());
                    }
                }
            });

            done.add(new ArticleUpdater(sale, updater, error, success));
        }

        return done;
    }

    /**
     * Addresses the base cantidad, with no lote.
     */
    public BooleanProperty decrement(BooleanProperty error, BooleanProperty success, int quantity, TransactionSuccessCallback callback) {
        return decrement(null, error, success, quantity, callback);
    }

    /**
     * Returns a done flag that turns true after the transaction's completion has set error or
     * success, or at once when quantity is 0. error, success and callback may each be null.
     */
    public BooleanProperty decrement(Lote lote, BooleanProperty error, BooleanProperty success, int quantity, TransactionSuccessCallback callback) {
        BooleanProperty doneProperty = new SimpleBooleanProperty();
        doneProperty.set(false);

        // A zero quantity makes no database call and does not invoke callback.
        if(quantity != 0) {
            DatabaseReference inventoryRef = Firebase.getReference("article-inventory/" + article.getId() + "/" + bodega.toLowerCase().trim() + "/cantidad");

            // Example: with a lote, the count moves to .../{bodega}/lotes/{key}/cantidad, and the
            // month is written to .../lotes/{key}/mes. That write is separate from the
            // transaction, so it happens even when the decrement aborts.
            if(lote != null){
                inventoryRef = inventoryRef.getParent().child("lotes").child(lote.getKey()).child("cantidad");
                inventoryRef.getParent().child("mes").setValueAsync(lote.getMes().toSpanishString());
            }
            System.out.println("REF: "+inventoryRef.toString());

            // Decrements are checked inside the transaction so that concurrent sales cannot push
            // the stock below zero. If the node is missing or the result would be negative,
            // nothing is written and the decrement fails. For example, stock 5 with quantity 3
            // commits 2, while stock 5 with quantity 6 aborts.
            inventoryRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    System.err.println("Transaction: "+article.getId());

                    Integer currentValue = mutableData.getValue(Integer.class);
                    if (currentValue == null) {
                        // The value may just not be cached yet; the server value is retried.
                        return Transaction.success(mutableData);
                    } else {
                        if (currentValue - quantity >= 0) {
                            mutableData.setValue(currentValue - quantity);

                            System.err.println("Mutable: " + mutableData.getValue().toString());
                            return Transaction.success(mutableData);
                        } else {
                            return Transaction.abort();
                        }
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // doneProperty is set after error or success, so the aggregate checkers only
                    // become true once the last flag of the last item is in. A commit that left the
                    // node empty wrote nothing and counts as a failure.
                    System.err.println("Commited: " + committed);

                    if (!committed || dataSnapshot.getValue() == null) {
                        if (callback != null) {
                            callback.onTransactionComplete(article, false);
                        }

                        if (error != null) {
                            error.set(true);
                        }
                    } else {
                        if (success != null) {
                            success.set(true);
                        }

                        if (callback != null) {
                            callback.onTransactionComplete(article, true);
                        }
                    }

                    doneProperty.set(true);
                }
            });
        }else{
            // done is set before success here, but both are set before the flag is returned, so
            // every observer sees both as true.
            doneProperty.set(true);

            if(success != null){
                success.set(true);
            }
        }

        return doneProperty;
    }

    /**
     * Bindings are only weakly listened to, so the checkers would be collected once the caller
     * returns; the done flags, which the transactions keep until they end, keep them as well.
     */
    private static void keepUntilDone(ObservableList<ArticleUpdater> list, BooleanBinding... checkers) {
        // Each done flag keeps the checkers array reachable through this listener until the flag
        // itself is released.
        for (ArticleUpdater up : list) {
            up.doneProperty().addListener(observable -> {
                for (BooleanBinding checker : checkers) {
                    // Reading each checker revalidates it, so the next invalidation of its inputs
                    // is reported again and its change listener runs.
                    checker.get();
                }
            });
        }
    }

    /**
     * Checks only sales whose int quantity is not zero. The first unknown id throws, and its id is
     * in the message.
     */
    private static void requireArticles(List<ArticleSale> lista) {
        for (ArticleSale sale : lista) {
            if ((int) sale.getCantidad() != 0 && FirebaseGlobal.findArticle(sale.getId()) == null) {
                throw new NullPointerException("Article not found: " + sale.getId());
            }
        }
    }

    // Reverts the updates that did not fail
    private static void refixInventory(ObservableList<ArticleUpdater> list, Bodega bodega, boolean increment){
        // Each item without an error flag is reversed, including those still pending. Null flags
        // and a null callback mean the outcome of a revert is neither tracked nor reported.
        for(ArticleUpdater up : list){
            if(!up.errorProperty().get()){
                ArticleSale sale = up.getSale();
                if(increment) {
                    // The sale itself serves as the Article; its getId() is the id the forward
                    // pass looked up, so the same node is addressed. A zero quantity makes this
                    // call a no-op.
                    new InventoryUpdater(sale, bodega.getNombre().toLowerCase()).increment(sale.getLote(), null, null, (int) sale.getCantidad(), null);
                }else{
                    new InventoryUpdater(sale, bodega.getNombre().toLowerCase()).decrement(sale.getLote(), null, null, (int)sale.getCantidad(), null);
                }
            }
        }
    }

    /**
     * Addresses the base cantidad, with no lote.
     */
    public BooleanProperty increment(BooleanProperty error, BooleanProperty success, int quantity, TransactionSuccessCallback callback) {
        return increment(null, error, success, quantity, callback);
    }

    /**
     * Same flag contract as decrement. An increment never aborts inside the transaction, so it
     * fails only when the transaction does not commit.
     */
    public BooleanProperty increment(Lote lote, BooleanProperty error, BooleanProperty success, int quantity, TransactionSuccessCallback callback) {
        BooleanProperty doneProperty = new SimpleBooleanProperty();
        doneProperty.set(false);

        if(quantity != 0) {
            DatabaseReference inventoryRef = Firebase.getReference("article-inventory/" + article.getId() + "/" + bodega.toLowerCase().trim() + "/cantidad");

            if(lote != null){
                inventoryRef = inventoryRef.getParent().child("lotes").child(lote.getKey()).child("cantidad");
                inventoryRef.getParent().child("mes").setValueAsync(lote.getMes().toSpanishString());
            }
            System.out.println("Increment REF: "+inventoryRef.toString());

            inventoryRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    System.err.println("Transaction: " + article.getId());

                    Integer currentValue = mutableData.getValue(Integer.class);
                    // A missing node is created with the quantity. Example: no node and quantity 4
                    // gives 4, while a stored 10 becomes 14.
                    if (currentValue == null) {
                        mutableData.setValue(quantity);

                        System.err.println("Set value " + quantity + " to " + article.getDescription());

                        return Transaction.success(mutableData);
                    } else {
                        mutableData.setValue(currentValue + quantity);

                        System.err.println("Incremented value " + quantity + " to " + article.getDescription());
                        System.err.println("Mutable: " + mutableData.getValue().toString());
                        return Transaction.success(mutableData);

                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    // Same ordering as in decrement: exactly one of error or success is set,
                    // depending on whether the transaction committed, then done.
                    System.err.println("Commited: " + committed);

                    // doTransaction always writes a number for a non-zero quantity, so committed
                    // alone decides between error and success.
                    if (!committed) {
                        if (callback != null) {
                            callback.onTransactionComplete(article, false);
                        }

                        if (error != null) {
                            error.set(true);
                        }
                    } else {
                        if (success != null) {
                            success.set(true);
                        }

                        if (callback != null) {
                            callback.onTransactionComplete(article, true);
                        }
                    }

                    doneProperty.set(true);
                }
            });
        }else{
            // As in decrement, a zero quantity succeeds at once without a database call or a
            // callback.
            doneProperty.set(true);

            if(success != null){
                success.set(true);
            }
        }

        return doneProperty;
    }
}

/*
 * Wraps a Firebase Realtime Database read as a JavaFX observable list of T, kept in step with
 * later child events. query() attaches a child listener to either the Query from getQueryFilters()
 * or the plain reference. It then does a single-value read that fills the query list and sets
 * queryLoaded, which hides the progress bar. After that, child events add items, update them in
 * place or remove them, matching by key. mainListener relays every list change to
 * onItemsInserted/onItemsRemoved, which mirror it into a bound MaterialFlowList. Subclasses supply
 * the reference, optional filters and the snapshot-to-T conversion, and T must be a FirebaseObject
 * because keys are read through casts.
 */
package com.lanteria.material.utils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.material.components.MaterialFlowList;
import com.lanteria.material.components.MaterialProgressBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public abstract class FirebaseCustomQuery<T> {

    private MaterialProgressBar bar;
    private BooleanProperty queryLoaded;
    private ObservableList<T> queryList;
    /**
     * Only one flow list is held; binding another replaces it, and onItemsInserted/onItemsRemoved
     * do nothing while it is null.
     */
    private MaterialFlowList<T> bindedList;
    private ObservableList<ArrayList<T>> bindedArrayList;

    public ObservableList getBindedConditionalObservableList(ItemComparator<T> comparator) {
        ObservableList<T> liss = FXCollections.observableArrayList();
        // A fresh empty list goes to ObservableMerge.bindConditional together with the query list
        // and comparator, and whatever that call returns is passed back.
        return ObservableMerge.bindConditional(liss, getQueryList(), comparator);
    }

    public MaterialProgressBar getProgressBar() {
        if (bar == null) {
            bar = new MaterialProgressBar();
            // Starts visible; the queryLoaded listener hides it once the initial read finishes and
            // shows it again when query() resets the flag.
            bar.setVisible(true);
        }
        return bar;
    }

    /**
     * [true] El query se ha cargado completamente al ListView o FlowList
     */
    public BooleanProperty queryLoadedProperty() {
        if (queryLoaded == null) {
            queryLoaded = new SimpleBooleanProperty(this, "queryLoaded");
            queryLoaded.set(false);
            // The listener fires only on real changes, so a repeated false, like the set(false)
            // above, leaves the bar alone.
            queryLoaded.addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    try {
                        // An ExceptionInInitializerError raised while reaching or changing the bar
                        // is swallowed, so the flag change itself still goes through.
                        getProgressBar().setVisible(!newValue);
                    } catch (ExceptionInInitializerError e) {

                    }
                }
            });
        }
        return queryLoaded;
    }

    public boolean getQueryLoaded() {
        return queryLoadedProperty().get();
    }

    /**
     * Private, so only query() and its initial-read callbacks move the flag.
     */
    private void setQueryLoaded(boolean loaded) {
        queryLoadedProperty().set(loaded);
    }

    /**
     * Lista observable donde se guardan los objetos del Firebase Query
     *
     * @return The ObservableList of your query result type
     */
    public ObservableList<T> getQueryList() {
        if (queryList == null) {
            queryList = FXCollections.observableArrayList();
        }
        return queryList;
    }

    private ListChangeListener<ArrayList<T>> bindedArrayListListener = new ListChangeListener<ArrayList<T>>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends ArrayList<T>> c) {
            // Each ArrayList added to the bound list is given the query items present at that
            // moment, appended after whatever it already holds.
            if (c.next()) {
                if (c.wasAdded()) {
                    for (ArrayList<T> l : c.getAddedSubList()) {
                        for (int i = 0; i < getQueryList().size(); i++) {
                            l.add(getQueryList().get(i));
                        }
                    }
                }
                if (c.wasRemoved()) {
                }
            }
        }
    };

    public ObservableList<ArrayList<T>> getBindedArrayList() {
        if (bindedArrayList == null) {
            bindedArrayList = FXCollections.observableArrayList();
            // query() detaches and re-attaches this listener through kill(), so it stays
            // registered exactly once.
            bindedArrayList.addListener(bindedArrayListListener);
        }
        return bindedArrayList;
    }

    /**
     * Si escribir, borrar, etc, un ArrayList
     *
     * @param list The ArrayList binded
     */
    public void bindArrayList(ArrayList<T> list) {
        getBindedArrayList().add(list);
    }

    public ObservableList bindConditionalObservableList(ObservableList<T> list, ItemComparator<T> comparator) {
        return ObservableMerge.bindConditional(list, getQueryList(), comparator);
    }

    /**
     * Unir dos listas completas de el mismo tipo
     *
     * @param list La lista (preferentemente vacia) para unirla con [DatabaseList]
     * @return Retorno la [list] despues de ser unida
     */
    public ObservableList bindObservableList(ObservableList<T> list) {
        return ObservableMerge.merge(list, getQueryList());
    }

    /**
     * Unir una lista visual MaterialFlowList a este query
     *
     * @param lista
     */
    public void bindMaterialFlowList(MaterialFlowList<T> lista) {
        bindedList = lista;
        // Copies only the items already loaded; later additions reach the flow list through
        // mainListener and onItemsInserted.
        for (int i = 0; i < getQueryList().size(); i++) {
            bindedList.addItem(getQueryList().get(i));
        }
    }

    /**
     * En cada cambio de la lista del query, este listener avisa a
     * onItemsInserted / onItemsRemoved en el hilo de JavaFX
     */
    private ListChangeListener<T> mainListener = new ListChangeListener<T>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends T> c) {
            // Only the first sub-change of each Change is read; removals are queued before
            // additions, so replacing one item yields onItemsRemoved and then onItemsInserted, in
            // that order.
            if (c.next()) {
                if (c.wasRemoved()) {
                    // The items are copied into a new list that the deferred handler can keep
                    // using after this callback returns.
                    final ArrayList<T> data = new ArrayList<>();
                    for (T d : c.getRemoved()) {
                        data.add(d);
                    }
                    // Platform.runLater throws IllegalStateException when the JavaFX toolkit is
                    // not running, and the handler is then called directly on the current thread.
                    try {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                onItemsRemoved(data);
                            }
                        });
                    } catch (IllegalStateException ex) {
                        onItemsRemoved(data);
                    }
                }
                if (c.wasAdded()) {
                    final ArrayList<T> data = new ArrayList<>();
                    for (T d : c.getAddedSubList()) {
                        data.add(d);
                    }
                    try {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                onItemsInserted(data);
                            }
                        });
                    } catch (IllegalStateException ex) {
                        // Same fallback as for removals: without a running toolkit the insert
                        // handler runs synchronously.
                        onItemsInserted(data);
                    }
                }
            }
        }
    };
    /**
     * Used here only in the error messages printed when a snapshot can't be converted.
     */
    private Class<T> type;

    /**
     * El constructor normal
     *
     * @param type es el tipo (el T.class) del resultado del query
     */
    public FirebaseCustomQuery(Class<T> type) {
        this.type = type;
    }
    
    /**
     * Default handler run by mainListener: appends each inserted item to the bound flow list, in
     * the order the change reported them.
     */
    public void onItemsInserted(ArrayList<T> list) {
        if (bindedList != null) {
            for (T u : list) {
                bindedList.addItem(u);
            }
        }
    }

    /**
     * For each removed item, the first flow list entry with an equal key is removed. Example:
     * removing the item keyed "a" scans the flow list until the entry keyed "a", removes it and
     * stops.
     */
    public void onItemsRemoved(ArrayList<T> list) {
        if (bindedList != null) {
            for (T u : list) {
                for (int i = 0; i < bindedList.getItemCount(); i++) {
                    T a = bindedList.getItem(i);
                    if (((FirebaseObject) a).getKey().equals(((FirebaseObject) u).getKey())) {
                        bindedList.removeItem(a);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds an item from one child snapshot; the second argument is the previous sibling's key
     * from child events, and null from the initial read and from removals. The key is set from the
     * snapshot afterwards.
     */
    public abstract T getCustomObject(DataSnapshot ds, String string);

    /**
     * El constructor con listener
     *
     * @param type es el tipo (el T.class) del resultado del query
     * @param listener Este es el listener que se ejecuta cada onAdded (el que
     * usas en un arrayList) y se anade a la [QueryList]
     */
    public FirebaseCustomQuery(Class<T> type, ListChangeListener<T> listener) {
        this.type = type;
        getQueryList().addListener(listener);
    }

    /**
     * Called on the FX thread after an existing item has been updated from a changed child; it
     * does nothing unless overridden.
     */
    public void onItemChanged(T item) {

    }

    /**
     * getFirebaseReference() es el Firebase.getReference del que obtengo el path
     *
     * @return The reference
     */
    public abstract DatabaseReference getFirebaseReference();

    public void reload() {
        // Clearing before kill() lets mainListener still report the removals, so the bound flow
        // list is emptied too.
        getQueryList().clear();
        kill();
        query();
    }

    /**
     * Si es necesario y cuando es necesario asegurarte que deja de estar
     * escuchando el firebase
     */
    public void kill() {
        // JavaFX ignores removal of a listener that was never added, so kill() can run before the
        // first query().
        getQueryList().removeListener(mainListener);
        getBindedArrayList().removeListener(bindedArrayListListener);
        // q and ref are only set by query(), so before that there are no child listeners to
        // detach.
        if (q != null) {
            q.removeEventListener(firstChildEventListener);
        }
        if (ref != null) {
            ref.removeEventListener(secondChildEventListener);
        }
    }

    /**
     * Ejemplo:
     * getFirebaseReference().orderByChild("caption").startAt("fish").endAt("fish\uf8ff"); retornas
     * el Query, con el orderByChild dope
     *
     * @return El query
     */
    public abstract Query getQueryFilters();
    /**
     * Listens on the unfiltered reference when getQueryFilters() returns null. Every event is
     * ignored until the initial single-value read has finished, because Firebase also replays
     * existing children through onChildAdded and they would otherwise be added twice.
     */
    private ChildEventListener secondChildEventListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot ds, String string) {
            if (getQueryLoaded()) {
                try {
                    T t;
                    t = getCustomObject(ds, string);
                    ((FirebaseObject) t).setKey(ds.getKey());
                    getQueryList().add(t);
                } catch (IllegalArgumentException ex) {
                    System.err.println("DEBUGTAG " + type.getName());
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onChildChanged(DataSnapshot ds, String string) {
            // Updates the existing item in place rather than replacing it, so references held
            // elsewhere stay current; on the FX thread, as the screens show its properties. The
            // lists filtered from this one test it again.
            if (getQueryLoaded()) {
                T t = getCustomObject(ds, string);
                ((FirebaseObject) t).setKey(ds.getKey());
                for (T i : getQueryList()) {
                    if (((FirebaseObject) i).getKey().equals(((FirebaseObject) t).getKey())) {
                        Platform.runLater(() -> {
                            ((FirebaseObject) i).updateFromFirebase(t);
                            onItemChanged((T) i);
                            ObservableMerge.changed(getQueryList(), i);
                        });
                        break;
                    }
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot ds) {
            if (getQueryLoaded()) {
                // The removed child is converted only to read its key. The first item with that
                // key is removed, and the break ends the loop right after it modifies the list it
                // iterates.
                T t = getCustomObject(ds, null);
                ((FirebaseObject) t).setKey(ds.getKey());
                for (T i : getQueryList()) {
                    if (((FirebaseObject) i).getKey().equals(((FirebaseObject) t).getKey())) {
                        getQueryList().remove(i);
                        break;
                    }
                }
            }
        }

        // Order changes are not applied; items keep the order in which they were added.
        @Override
        public void onChildMoved(DataSnapshot ds, String string) {

        }

        @Override
        public void onCancelled(DatabaseError de) {
            System.out.println("The firebase read failed: " + de.getCode());
        }
    };
    /**
     * Handles the same events for the Query returned by getQueryFilters(), gated on queryLoaded in
     * the same way.
     */
    private ChildEventListener firstChildEventListener = new ChildEventListener() {

        @Override
        public void onChildAdded(DataSnapshot ds, String string) {
            if (getQueryLoaded()) {
                T t = getCustomObject(ds, string);
                ((FirebaseObject) t).setKey(ds.getKey());
                getQueryList().add(t);
                System.out.println(t.getClass().toString());
            }
        }

        @Override
        public void onChildChanged(DataSnapshot ds, String string) {
            // Same in-place, FX-thread update as the unfiltered listener's onChildChanged.
            if (getQueryLoaded()) {
                T t = getCustomObject(ds, string);
                ((FirebaseObject) t).setKey(ds.getKey());
                for (T i : getQueryList()) {
                    if (((FirebaseObject) i).getKey().equals(((FirebaseObject) t).getKey())) {
                        Platform.runLater(() -> {
                            ((FirebaseObject) i).updateFromFirebase(t);
                            onItemChanged((T) i);
                            ObservableMerge.changed(getQueryList(), i);
                        });
                        break;
                    }
                }
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot ds) {
            if (getQueryLoaded()) {
                T t = getCustomObject(ds, null);
                ((FirebaseObject) t).setKey(ds.getKey());
                for (T i : getQueryList()) {
                    if (((FirebaseObject) i).getKey().equals(((FirebaseObject) t).getKey())) {
                        getQueryList().remove(i);
                        break;
                    }
                }
            }
        }

        @Override
        public void onChildMoved(DataSnapshot ds, String string) {
        }

        @Override
        public void onCancelled(DatabaseError de) {
            System.out.println("The firebase read failed: " + de.getCode());
        }
    };
    /**
     * Both are set by query() and used by kill() to detach the child listeners.
     */
    private Query q;
    private DatabaseReference ref;

    /**
     * Dispatch the firebase query
     */
    public void query() {
        // kill() runs first so no list or database listener is registered twice across repeated
        // query() calls; resetting the flag then shows the progress bar.
        kill();
        setQueryLoaded(false);
        getQueryList().addListener(mainListener);
        getBindedArrayList().addListener(bindedArrayListListener);
        ref = getFirebaseReference();
        // A non-null filter query takes precedence; ref is stored in either case.
        if (getQueryFilters() != null) {
            q = getQueryFilters();
            q.addChildEventListener(firstChildEventListener);
            // The single-value read delivers the current children once. Each is converted and
            // added, firing mainListener per item, and only then is queryLoaded set, which hides
            // the bar and opens the child listeners. Example: three children give three add
            // changes, three queued onItemsInserted calls and "3 loaded rows, in list: 3" on an
            // empty list.
            q.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot ds) {
                    Iterable<DataSnapshot> users = ds
                            .getChildren();
                    users.forEach(new Consumer<DataSnapshot>() {

                        @Override
                        public void accept(DataSnapshot ds) {
                            T t = getCustomObject(ds, null);
                            ((FirebaseObject) t).setKey(ds.getKey());
                            getQueryList().add(t);
                        }
                    });
                    long numChildren = ds.getChildrenCount();
                    setQueryLoaded(true);
                    System.out.println(numChildren + " loaded rows, in list: " + getQueryList().size());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println("The firebase read failed: "
                            + databaseError.getCode());
                }
            });

        } else {
            ref.addChildEventListener(secondChildEventListener);
            ref.addListenerForSingleValueEvent(
                    new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot ds) {
                    Iterable<DataSnapshot> users = ds.getChildren();
                    users.forEach(new Consumer<DataSnapshot>() {

                        @Override
                        public void accept(DataSnapshot ds) {
                            // A child that fails conversion is logged with its raw value and
                            // skipped, so the remaining children still load.
                            try {
                                T t = getCustomObject(ds, null);
                                ((FirebaseObject) t).setKey(ds.getKey());
                                getQueryList().add(t);
                            } catch (IllegalArgumentException ex) {
                                System.err.println("DEBUGTAG " + type.getName());
                                System.out.println(ds.getValue());
                                ex.printStackTrace();
                            }
                        }
                    });
                    long numChildren = ds.getChildrenCount();
                    setQueryLoaded(true);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println("The firebase read failed: "
                            + databaseError.getCode());
                }
            });

        }
    }

    /**
     * Metodo simple para reconstruir la ObservableList condicionalmente
     */
    public ObservableList reloadConditionalList(ObservableList<T> list, ItemComparator<T> comparator) {
        // Delegates to ObservableMerge.reloadConditional with the query list as source and returns
        // its result.
        return ObservableMerge.reloadConditional(list, getQueryList(), comparator);
    }
}

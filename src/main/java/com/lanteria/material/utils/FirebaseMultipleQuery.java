/*
 * query() stops the earlier children, clears the merged list and builds one FirebaseQuery per
 * reference, pairing reference i with filter i. partListener copies each child's changes into
 * getQueryList(). mainListener watches that merged list and passes each batch to onItemsInserted
 * and onItemsRemoved. loadedListener recomputes loadedAll whenever a child's loaded flag changes.
 * kill() detaches all three listeners before the children are dropped, so old children stop
 * feeding the merged list.
 */
package com.lanteria.material.utils;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * One live list fed by several references (or queries), e.g. "sales" and "sales-cancelled": a
 * FirebaseQuery follows each of them and their items are gathered in {@link #getQueryList()}.
 */
public abstract class FirebaseMultipleQuery<T> {

    /**
     * This type is passed to each child FirebaseQuery that query() builds.
     */
    private Class<T> type;
    private ObservableList<T> queryList;
    private BooleanProperty loadedAll;
    /**
     * Holds the children of the current query() run; kill empties it.
     */
    private ArrayList<FirebaseQuery<T>> queries = new ArrayList<>();

    /**
     * @param type es el tipo (el T.class) del resultado de los queries
     */
    public FirebaseMultipleQuery(Class<T> type) {
        this.type = type;
    }

    /**
     * The references read whole when getQueryFilters() returns null.
     */
    public abstract DatabaseReference[] getFirebaseReferences();

    /**
     * One query per reference, in the same order, or null to read the references whole.
     */
    public abstract Query[] getQueryFilters();

    public void onItemsInserted(ArrayList<T> list) {
    }

    public void onItemsRemoved(ArrayList<T> list) {
    }

    /**
     * Items of every reference together.
     */
    public ObservableList<T> getQueryList() {
        if (queryList == null) {
            queryList = FXCollections.observableArrayList();
        }
        return queryList;
    }

    /**
     * [true] every reference has been read completely.
     */
    public BooleanProperty loadedAllProperty() {
        if (loadedAll == null) {
            loadedAll = new SimpleBooleanProperty(this, "loadedAll");
        }
        return loadedAll;
    }

    public boolean getLoadedAll() {
        return loadedAllProperty().get();
    }

    private void setLoadedAll(boolean val) {
        loadedAllProperty().set(val);
    }

    /**
     * Copies each change of one reference's list into the common list; runs on the database
     * thread, as the reference's list changes there.
     */
    private ListChangeListener<T> partListener = new ListChangeListener<T>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends T> c) {
            while (c.next()) {
                if (c.wasRemoved()) {
                    // The removed items are copied before the merged list is changed. removeAll
                    // drops every element of the merged list that is equal to one of them, not
                    // just one occurrence.
                    getQueryList().removeAll(new ArrayList<T>(c.getRemoved()));
                }
                if (c.wasAdded()) {
                    // Added items go at the end of the merged list wherever they sit in the
                    // child's list, so the merged order is the order in which items arrive.
                    getQueryList().addAll(new ArrayList<T>(c.getAddedSubList()));
                }
            }
        }
    };

    /**
     * Tells onItemsInserted / onItemsRemoved on the JavaFX thread.
     */
    private ListChangeListener<T> mainListener = new ListChangeListener<T>() {
        @Override
        public void onChanged(ListChangeListener.Change<? extends T> c) {
            // All the parts of one change event are gathered, so each event causes at most one
            // onItemsRemoved call and one onItemsInserted call.
            final ArrayList<T> removed = new ArrayList<>();
            final ArrayList<T> added = new ArrayList<>();
            while (c.next()) {
                removed.addAll(c.getRemoved());
                added.addAll(c.getAddedSubList());
            }
            // Within one batch, removals are reported before insertions.
            runOnFxThread(new Runnable() {
                @Override
                public void run() {
                    if (!removed.isEmpty()) {
                        onItemsRemoved(removed);
                    }
                    if (!added.isEmpty()) {
                        onItemsInserted(added);
                    }
                }
            });
        }
    };

    private ChangeListener<Boolean> loadedListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
            // loadedAll becomes true only when every child reports loaded; any unloaded child sets
            // it back to false. With no references, no child ever fires, so the flag stays at the
            // false set in query().
            for (FirebaseQuery<T> q : queries) {
                if (!q.getQueryLoaded()) {
                    setLoadedAll(false);
                    return;
                }
            }
            setLoadedAll(true);
        }
    };

    /**
     * Starts following every reference; a second call starts again from an empty list.
     */
    public void query() {
        // Stops and detaches the children of an earlier call, so they no longer write into the
        // merged list.
        kill();
        // mainListener was removed by kill, so clearing the old items here does not report them to
        // onItemsRemoved.
        getQueryList().clear();
        setLoadedAll(false);
        getQueryList().addListener(mainListener);
        final DatabaseReference[] references = getFirebaseReferences();
        final Query[] filters = getQueryFilters();
        // When filters is not null, it must have at least as many elements as references, because
        // it is indexed with the same i.
        for (int i = 0; i < references.length; i++) {
            final DatabaseReference reference = references[i];
            final Query filter = filters == null ? null : filters[i];
            FirebaseQuery<T> q = new FirebaseQuery<T>(type) {
                @Override
                public DatabaseReference getFirebaseReference() {
                    return reference;
                }

                @Override
                public Query getQueryFilters() {
                    return filter;
                }
            };
            q.getQueryList().addListener(partListener);
            // Besides the list listener, ObservableMerge also connects the child's list to the
            // merged list.
            ObservableMerge.onChanged(q.getQueryList(), item -> ObservableMerge.changed(getQueryList(), item));
            q.queryLoadedProperty().addListener(loadedListener);
            queries.add(q);
        }
        // Children are started only after all of them are built and added to queries, so
        // loadedListener always checks the full set and cannot report "all loaded" while some
        // references are still missing from the list.
        for (FirebaseQuery<T> q : queries) {
            q.query();
        }
    }

    private void kill() {
        getQueryList().removeListener(mainListener);
        for (FirebaseQuery<T> q : queries) {
            q.kill();
            q.getQueryList().removeListener(partListener);
            q.queryLoadedProperty().removeListener(loadedListener);
        }
        queries.clear();
    }

    /**
     * Returns a new list, filled through ObservableMerge.bindConditional with the merged list as
     * its source.
     */
    public ObservableList getBindedConditionalObservableList(ItemComparator<T> comparator) {
        ObservableList<T> liss = FXCollections.observableArrayList();
        return ObservableMerge.bindConditional(liss, getQueryList(), comparator);
    }

    public ObservableList bindConditionalObservableList(ObservableList<T> list, ItemComparator<T> comparator) {
        return ObservableMerge.bindConditional(list, getQueryList(), comparator);
    }

    public ObservableList bindObservableList(ObservableList<T> list) {
        return ObservableMerge.merge(list, getQueryList());
    }

    public ObservableList reloadConditionalList(ObservableList<T> list, ItemComparator<T> comparator) {
        return ObservableMerge.reloadConditional(list, getQueryList(), comparator);
    }

    /**
     * Platform.runLater throws IllegalStateException when the JavaFX toolkit is not running; in
     * that case the callbacks run at once on the calling thread.
     */
    private static void runOnFxThread(Runnable action) {
        try {
            Platform.runLater(action);
        } catch (IllegalStateException ex) {
            action.run();
        }
    }
}

/*
 * Tracks one observable list on behalf of a LoadObject aggregate: its item count, the sum of
 * getItemMoneda over its items, and a loaded flag supplied by the caller. setList swaps the
 * watched list and sets the count at once. The change listener recomputes the count and the sum on
 * the FX thread after each add or remove, and reload recomputes the sum immediately.
 * LoadObject.addSource listens to these three properties to build its own totals.
 */
package com.lanteria.cmcomercial;

import java.util.ConcurrentModificationException;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public class LoadSource<T>{
    private DoubleProperty totalMoneda;
    public DoubleProperty totalMonedaProperty() {
        if (totalMoneda == null) {
            totalMoneda = new SimpleDoubleProperty(this, "totalMoneda");
        }
        return totalMoneda;
    }
    public void setTotalMoneda(double val) {
        totalMonedaProperty().set(val);
    }
    public double getTotalMoneda() {
        return totalMonedaProperty().get();
    }
    /**
     * Same recompute as LoadObject's list listener, but with no percentage average.
     */
    private ListChangeListener changeListener = new ListChangeListener() {
        @Override
        public void onChanged(final Change c) {
            if (c.next()) {
                if (c.wasAdded() || c.wasRemoved()) {
                    Platform.runLater(new Runnable() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void run() {
                            setItemCounter(c.getList().size());

                            // A concurrent modification during the loop drops this pass and leaves
                            // the previous sum in place.
                            try {
                                double suma = 0;
                                for (Object o : c.getList()) {
                                    suma += getItemMoneda((T) o);
                                }
                                setTotalMoneda(suma);
                            } catch (ConcurrentModificationException ex) {
                            }

                        }
                    });
                }
            }
        }
    };
    private ObservableList list;
    /**
     * setList does not compute the sum, so totalMoneda stays 0 after construction until the first
     * add, remove or reload.
     */
    public LoadSource(BooleanProperty prop, ObservableList list) {
        setLoaded(prop);
        setList(list);
    }
    /**
     * Returns 0 here, so the sum stays 0 unless a subclass overrides it.
     */
    public double getItemMoneda(T obj) {
        return 0;
    }


    public void setList(ObservableList list) {

        if (this.list != null) {
            this.list.removeListener(changeListener);
        }

        this.list = list;

        if (list != null) {
            list.addListener(changeListener);
            setItemCounter(list.size());
        } else {
            // A null list resets only the count; totalMoneda keeps its last value.
            setItemCounter(0);
        }

    }
    public ObservableList getList() {
        return list;
    }
    /**
     * Must be non-null once the source is added to a LoadObject, which reads it on every change.
     */
    private BooleanProperty loaded;
    public void setLoaded(BooleanProperty prop) {
        this.loaded = prop;
    }
    public BooleanProperty getLoaded() {
        return loaded;
    }
    public boolean shouldCountItem(T item) {
        return true;
    }

    private IntegerProperty itemCounter;
    public IntegerProperty itemCounterProperty() {
        if (itemCounter == null) {
            itemCounter = new SimpleIntegerProperty(this, "itemCounter");
        }
        return itemCounter;
    }
    public void setItemCounter(int val) {
        itemCounterProperty().set(val);
    }
    public int getItemCounter() {
        return itemCounterProperty().get();
    }

    /**
     * The only path that sets totalMoneda synchronously, right after switching lists.
     */
    public void reload(ObservableList newList) {
        setList(newList);
        double suma = 0;
        for (Object o : getList()) {
            suma += getItemMoneda((T) o);
        }
        setTotalMoneda(suma);
    }
}

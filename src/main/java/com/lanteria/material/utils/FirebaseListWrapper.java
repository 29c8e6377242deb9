/*
 * Keeps an ArrayList and an observable copy of it in step, and writes the whole ArrayList to
 * getDatabaseReference() whenever the observable copy gains or loses items. addItem and removeItem
 * change both lists, the plain one first, so the write that the change triggers already sees the
 * new contents.
 */
package com.lanteria.material.utils;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

public abstract class FirebaseListWrapper<T> {

    private ArrayList<T> lista;
    private ObservableList<T> observableList;

    public FirebaseListWrapper(final ArrayList<T> lista) {
        this.lista = lista;

        // Filled before the listener is attached, so the initial copy does not trigger a write.
        getObservableList().addAll(lista);

        getObservableList().addListener(new ListChangeListener<T>() {
            @Override
            public void onChanged(ListChangeListener.Change<? extends T> c) {
                if (c.next()) {
                    if (c.wasAdded() || c.wasRemoved()) {
                        getDatabaseReference().setValue(lista);
                    }
                }
            }
        });

    }

    public void addItem(T item) {
        lista.add(item);
        // The hook runs after the item is in lista but before the observable add that causes the
        // database write.
        onItemAdded(item, lista);
        getObservableList().add(item);
    }

    public void removeItem(T item) {
        lista.remove(item);
        // If the item isn't present, remove fires no change and nothing is written.
        getObservableList().remove(item);
    }

    public abstract void onItemAdded(T item, ArrayList<T> newList);

    public abstract DatabaseReference getDatabaseReference();

    @Exclude
    public ObservableList<T> getObservableList() {
        if (observableList == null) {
            observableList = FXCollections.observableArrayList();
        }
        return observableList;
    }
}

/*
 * Filters a full source list into a displayed observable list, using a search term and an optional
 * extra string, with the match test left to subclasses. A query comes either from text changes in
 * a bound search field or from a change of the extra string property. Each query runs
 * searchFunction over listaFull and replaces the contents of lista in place. compare and the extra
 * string are shared state read by every run, so changing one reruns the filter with the last value
 * of the other.
 */
package com.lanteria.material.components;

import com.lanteria.material.utils.BackgroundTask;

import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;

public abstract class DataFiltering<T> {

    private String compare;
    private BackgroundTask<ArrayList<T>> queryService;
    private ObservableList<T> lista;
    private DataFilteringCallback<T> callback;
    private ObservableList<T> listaFull;

    /**
     * Used when no extra string is set.
     *
     * @param debounceValue search keyword to filter with
     * @param t             data object, usually contains some string attributes
     * @return returns if the t object matches the given search term
     */
    public abstract boolean filterObject(String debounceValue, T t);

    /**
     * Used when the extra string is non-null; unless overridden it returns false, so every item is
     * filtered out while an extra string is set.
     */
    public boolean filterObject(String debounceValue, String extraString, T t) {
        return false;
    }

    /**
     * Chooses the overload by whether extraString is null: with "a" only the three-argument
     * filterObject decides, and with null only the two-argument one. Matches keep their source
     * order.
     */
    private ArrayList<T> searchFunction(String debounceValue, String extraString, ObservableList<T> fakeList) {
        ArrayList<T> lista = new ArrayList<>();
        for (T t : fakeList) {
            if (extraString == null) {
                if (filterObject(debounceValue, t)) {
                    lista.add(t);
                }
            } else {
                if (filterObject(debounceValue, extraString, t)) {
                    lista.add(t);
                }
            }
        }
        return lista;
    }


    /**
     * Runs synchronously on the caller's thread; lista is cleared only after the new matches are
     * computed, and the callback is not invoked on this path.
     */
    private void playService() {
        ArrayList<T> nuevos = searchFunction(compare, getExtraString(), listaFull);
        lista.clear();
        lista.addAll(nuevos);
    }

    public DataFiltering(ObservableList<T> lista, DataFilteringCallback<T> callback, ObservableList<T> listaFull) {
        this.lista = lista;
        this.listaFull = listaFull;
        this.callback = callback;
        queryService = new BackgroundTask<ArrayList<T>>() {
            @Override
            public ArrayList<T> onAction() {
                // With neither a search term nor an extra string set, the task yields an empty
                // list instead of filtering.
                if (compare == null && getExtraString() == null) {
                    return new ArrayList<>();
                }
                ArrayList<T> nuevos = searchFunction(compare, getExtraString(), listaFull);
                return nuevos;
            }

            @Override
            public void onSucceed(ArrayList<T> data) {
                if (data != null) {
                    lista.clear();
                    lista.addAll(data);
                    if (callback != null) {
                        callback.onSearchResolved(data);
                    }
                }
            }
        };
        queryService.setDebounce(250);
    }

    public void query(String se) {
        this.setCompare(se);
        playService();
    }

    /**
     * Reruns with the last search term, which stays null until query(String) has been called, so
     * filterObject must accept a null term.
     */
    public void query() {
        playService();
    }

    private void setCompare(String s) {
        this.compare = s;
    }


    private StringProperty extraString;

    /**
     * Created on first use, so the listener that reruns the query on every change exists only
     * after this method, setExtraString or getExtraString has run.
     */
    public StringProperty extraStringProperty() {
        if (extraString == null) {
            extraString = new SimpleStringProperty(this, "extraString");
            extraString.addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    query();
                }
            });
        }
        return extraString;
    }

    public void setExtraString(String val) {
        extraStringProperty().set(val
        );
    }

    public String getExtraString() {
        return extraStringProperty().get();
    }

    public void queryExtraString(String extra) {
        setExtraString(extra);

    }


    private MaterialTextField searchField;

    public void setSearchField(MaterialTextField searchField) {
        this.searchField = searchField;
        searchField.textField().textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                query(newValue);
            }
        });
    }
}

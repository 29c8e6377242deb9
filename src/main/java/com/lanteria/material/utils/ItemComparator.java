package com.lanteria.material.utils;

/**
 * Decides which items of a source list a bound list keeps (see ObservableMerge).
 */
public interface ItemComparator<T> {

    /**
     * True keeps the item. It is asked again when the item changes in place and
     * ObservableMerge.changed is called.
     */
    boolean includeItem(T item);
}

package com.lanteria.material.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Keeps a target list in step with a source list, such as the list of a FirebaseCustomQuery.
 * The target is filled at once on the calling thread; later additions and removals in the source
 * are applied on the JavaFX thread, since the source usually changes on a database thread while
 * the target feeds a view. Items changed in place are not re-checked: reloadConditional does that.
 */
public class ObservableMerge {

    /**
     * Adds every item of source to target and keeps following source.
     */
    public static <T> ObservableList<T> merge(ObservableList<T> target, ObservableList<T> source) {
        return bindConditional(target, source, item -> true);
    }

    /**
     * Adds the items of source that the comparator includes to target, and from then on adds
     * included items as they arrive in source and removes items that leave it.
     */
    public static <T> ObservableList<T> bindConditional(ObservableList<T> target, ObservableList<T> source, ItemComparator<T> comparator) {
        target.addAll(filter(source, comparator));
        source.addListener((ListChangeListener<T>) change -> {
            List<T> removed = new ArrayList<>();
            List<T> added = new ArrayList<>();
            while (change.next()) {
                removed.addAll(change.getRemoved());
                added.addAll(change.getAddedSubList());
            }
            runOnFxThread(() -> {
                for (T item : removed) {
                    removeSame(target, item);
                }
                target.addAll(filter(added, comparator));
            });
        });
        return target;
    }

    /**
     * Replaces the contents of target with the items of source that the comparator includes now.
     * No listener is added.
     */
    public static <T> ObservableList<T> reloadConditional(ObservableList<T> target, ObservableList<T> source, ItemComparator<T> comparator) {
        target.setAll(filter(source, comparator));
        return target;
    }

    private static <T> List<T> filter(List<T> items, ItemComparator<T> comparator) {
        List<T> included = new ArrayList<>();
        for (T item : new ArrayList<>(items)) {
            if (comparator.includeItem(item)) {
                included.add(item);
            }
        }
        return included;
    }

    /**
     * Removes that very instance, not an equal one, since the target may hold another copy.
     */
    private static <T> void removeSame(List<T> target, T item) {
        for (Iterator<T> it = target.iterator(); it.hasNext();) {
            if (it.next() == item) {
                it.remove();
                return;
            }
        }
    }

    private static void runOnFxThread(Runnable action) {
        if (Platform.isFxApplicationThread()) {
            action.run();
            return;
        }
        try {
            Platform.runLater(action);
        } catch (IllegalStateException ex) {
            // The JavaFX toolkit is not running (no window yet), so there is no view to protect.
            action.run();
        }
    }
}

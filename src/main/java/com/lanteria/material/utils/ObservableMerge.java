package com.lanteria.material.utils;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * Keeps a target list in step with a source list, such as the list of a FirebaseCustomQuery.
 * The target is filled at once on the calling thread; later additions and removals in the source
 * are applied on the JavaFX thread, since the source usually changes on a database thread while
 * the target feeds a view. An item changed in place is tested again when changed() tells of it.
 */
public class ObservableMerge {

    /**
     * What follows the items changed in place in each source list, told by changed().
     */
    private static final Map<ObservableList<?>, List<Consumer<Object>>> FOLLOWERS = new IdentityHashMap<>();

    /**
     * Calls the follower with each item of source that changed() tells of.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> void onChanged(ObservableList<T> source, Consumer<T> follower) {
        // Entries are never removed, so each bound source keeps its followers and targets
        // reachable.
        FOLLOWERS.computeIfAbsent(source, list -> new ArrayList<>()).add((Consumer<Object>) follower);
    }

    /**
     * Tells that this item of source changed in place, so that the lists bound to source test it
     * again.
     */
    public static <T> void changed(ObservableList<T> source, T item) {
        List<Consumer<Object>> followers;
        synchronized (ObservableMerge.class) {
            // Copied under the lock and run outside it, so followers don't hold the lock and
            // onChanged may be called meanwhile.
            followers = new ArrayList<>(FOLLOWERS.getOrDefault(source, List.of()));
        }
        for (Consumer<Object> follower : followers) {
            follower.accept(item);
        }
    }

    /**
     * Adds every item of source to target and keeps following source.
     */
    public static <T> ObservableList<T> merge(ObservableList<T> target, ObservableList<T> source) {
        return bindConditional(target, source, item -> true);
    }

    /**
     * Adds the items of source that the comparator includes to target, and from then on adds
     * included items as they arrive in source and removes items that leave it; an item changed in
     * place enters or leaves target as the comparator includes it now.
     */
    public static <T> ObservableList<T> bindConditional(ObservableList<T> target, ObservableList<T> source, ItemComparator<T> comparator) {
        // Followed before it is read, so that nothing the database thread adds meanwhile is lost;
        // what it adds is then taken once.
        source.addListener((ListChangeListener<T>) change -> {
            // Read here on the source's thread, since the change can't be read after this listener
            // returns.
            List<T> removed = new ArrayList<>();
            List<T> added = new ArrayList<>();
            while (change.next()) {
                removed.addAll(change.getRemoved());
                added.addAll(change.getAddedSubList());
            }
            runOnFxThread(() -> {
                // Removals go first, so an item removed and added in one change ends up in target.
                for (T item : removed) {
                    removeSame(target, item);
                }
                for (T item : filter(added, comparator)) {
                    // Checked by identity, so an item already added by the initial fill or by
                    // changed() is not added twice.
                    if (target.stream().noneMatch(held -> held == item)) {
                        target.add(item);
                    }
                }
            });
        });
        onChanged(source, item -> runOnFxThread(() -> {
            // Identity, not equals, so an equal but distinct item in target does not count.
            boolean held = target.stream().anyMatch(same -> same == item);
            if (comparator.includeItem(item) && !held) {
                target.add(item);
            } else if (!comparator.includeItem(item) && held) {
                removeSame(target, item);
            }
        }));
        // Filled directly, not on the JavaFX thread. The caller must be on a thread that may
        // change target.
        target.addAll(filter(source, comparator));
        return target;
    }

    /**
     * Replaces the contents of target with the items of source that the comparator includes now.
     * No listener is added.
     */
    public static <T> ObservableList<T> reloadConditional(ObservableList<T> target, ObservableList<T> source, ItemComparator<T> comparator) {
        // Runs on the calling thread.
        target.setAll(filter(source, comparator));
        return target;
    }

    private static <T> List<T> filter(List<T> items, ItemComparator<T> comparator) {
        List<T> included = new ArrayList<>();
        for (T item : copy(items)) {
            if (comparator.includeItem(item)) {
                included.add(item);
            }
        }
        return included;
    }

    /**
     * The items as they are now; a copy met by a change of the database thread is taken again.
     */
    private static <T> List<T> copy(List<T> items) {
        while (true) {
            try {
                return new ArrayList<>(items);
            } catch (ConcurrentModificationException ex) {
                // Retried until a copy succeeds. It keeps looping for as long as the source keeps
                // changing.
                Thread.yield();
            }
        }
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
            // runLater throws IllegalStateException when the toolkit is not initialized.
            Platform.runLater(action);
        } catch (IllegalStateException ex) {
            // The JavaFX toolkit is not running (no window yet), so there is no view to protect.
            action.run();
        }
    }
}

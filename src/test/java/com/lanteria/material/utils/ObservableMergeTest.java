/*
 * Checks ObservableMerge, which keeps a target list in step with a source list. bindConditional
 * copies the source items the ItemComparator accepts and then follows later adds and removes,
 * including ones made off the JavaFX thread. reloadConditional rebuilds with a new comparator, and
 * merge removes from the target the same instance the source lost. Binding runs through Fx.run,
 * and the target is checked with waitFor because changes reach it later.
 */
package com.lanteria.material.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import org.junit.jupiter.api.Test;

class ObservableMergeTest {

    @Test
    void boundListFollowsSourceThroughFilter() {
        Fx.start();
        ObservableList<String> source = FXCollections.observableArrayList("a1", "b1", "a2");
        ObservableList<String> target = FXCollections.observableArrayList();
        // The comparator acts as a filter here: a true result keeps the item in the target.
        ItemComparator<String> onlyA = item -> item.startsWith("a");

        Fx.run(() -> ObservableMerge.bindConditional(target, source, onlyA));
        assertEquals(Arrays.asList("a1", "a2"), target);

        // The database changes the source off the JavaFX thread.
        source.addAll("b2", "a3");
        source.remove("a1");
        // "b2" is filtered out, "a3" is added and "a1" is removed, leaving "a2" then "a3" in
        // source order.
        Fx.waitFor("the bound list", 5000, () -> target.equals(Arrays.asList("a2", "a3")));

        // A reload rebuilds from the source with the comparator given now.
        List<String> all = Fx.call(() -> ObservableMerge.reloadConditional(target, source, item -> true));
        // With an accept-all comparator the reload returns the whole source, b1 and b2 included,
        // in source order.
        assertEquals(Arrays.asList("b1", "a2", "b2", "a3"), all);
    }

    @Test
    void mergeRemovesTheSameInstance() {
        Fx.start();
        // new String gives two equal but distinct objects, so the test can tell removal by
        // identity from removal by equals.
        String first = new String("x");
        String second = new String("x");
        ObservableList<String> source = FXCollections.observableArrayList(first);
        ObservableList<String> target = FXCollections.observableArrayList(second);

        Fx.run(() -> ObservableMerge.merge(target, source));
        source.remove(0);
        // target keeps second: the source losing first does not take out an equal item that is a
        // different instance.
        Fx.waitFor("the removal", 5000, () -> target.size() == 1 && target.get(0) == second);
    }

    @Test
    @SuppressWarnings("unchecked")
    void anItemTheDatabaseAddsWhileTheListIsReadIsTakenOnce() {
        Fx.start();
        ObservableList<String>[] source = new ObservableList[1];
        // The database thread adds an item while the screen is copying the list.
        source[0] = FXCollections.observableList(new ArrayList<>(Arrays.asList("a1", "a2")) {
            private boolean added;

            @Override
            public String get(int index) {
                if (!added) {
                    added = true;
                    Thread database = new Thread(() -> source[0].add("a3"));
                    database.start();
                    try {
                        database.join();
                    } catch (InterruptedException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
                return super.get(index);
            }
        });
        ObservableList<String> target = FXCollections.observableArrayList();

        Fx.run(() -> ObservableMerge.bindConditional(target, source[0], item -> true));
        // A second, empty run on the JavaFX thread lets any update that the add posted there run
        // before the check.
        Fx.run(() -> { });
        // "a3" must appear exactly once, not from both the copy and the change notice.
        assertEquals(Arrays.asList("a1", "a2", "a3"), Fx.call(() -> new ArrayList<>(target)));
    }
}

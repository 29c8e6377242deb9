/*
 * Checks how MaterialFlowList adds, removes and clears item nodes, and how it routes clicks, once
 * in card mode and once in plain mode. The Recording subclass writes each callback into events,
 * and texts reads the #text label from each child container. The results of both runs are gathered
 * in one list and compared in a single assertion.
 */
package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.Test;

class MaterialFlowListTest {

    /**
     * The card flag is what asCard returns; cardConverter builds card mode's content and
     * itemConverter builds plain mode's. Both label the item with id "text", so texts and the
     * callbacks can find it in either mode.
     */
    private static class Recording extends MaterialFlowList<String> {
        final List<String> events = new ArrayList<>();
        final boolean card;

        Recording(boolean card) {
            super(new StackPane());
            this.card = card;
        }

        @Override
        public void onItemClick(String item, MouseEvent event) {
            events.add("click " + item);
        }

        @Override
        public void onItemContainerClick(MaterialStandardListItem<String> itemContainer, MouseEvent event) {
            events.add("container " + ((Label) itemContainer.lookup("#text")).getText());
        }

        @Override
        public boolean asCard() {
            return card;
        }

        @Override
        public void cardConverter(MaterialCard card, String item, MaterialStandardListItem<String> itemContainer) {
            Label label = new Label(item);
            label.setId("text");
            card.addComponent(label);
        }

        @Override
        public void onCardAttached(MaterialStandardListItem<String> itemContainer) {
            events.add("attached " + ((Label) itemContainer.lookup("#text")).getText());
        }

        @Override
        public Node itemConverter(String item, MaterialStandardListItem<String> itemContainer) {
            Label label = new Label(item);
            label.setId("text");
            return label;
        }
    }

    /**
     * Assumes one child container per item, in item order, each holding a #text label.
     */
    private static String texts(MaterialFlowList<String> list) {
        List<String> texts = new ArrayList<>();
        for (Node container : list.getChildren()) {
            texts.add(((Label) container.lookup("#text")).getText());
        }
        return String.join(",", texts);
    }

    @Test
    void addsAndRemovesItemNodes() {
        List<String> result = Fx.call(() -> {
            List<String> out = new ArrayList<>();
            for (boolean card : new boolean[]{true, false}) {
                Recording list = new Recording(card);
                list.addItems(Arrays.asList("a", "b", "c"));
                list.removeItem("b");
                // Trace: "a,b,c" less "b" gives "a,c", a count of 2, and getItem(1) is "c".
                out.add(texts(list) + " " + list.getItemCount() + " " + list.getItem(1));

                // After the removal the second child is c's container; a click logs the container
                // callback first and then the item click.
                Node second = list.getChildren().get(1);
                Event.fireEvent(second, new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, false, null));
                // clear empties both the children and the items, giving "0 0". Only card mode logs
                // "attached" entries, and removing an item logs nothing.
                list.clear();
                out.add(String.join(",", list.events) + " " + list.getChildren().size() + " " + list.getItemCount());
            }
            return out;
        });
        assertEquals(Arrays.asList(
                "a,c 2 c", "attached a,attached b,attached c,container c,click c 0 0",
                "a,c 2 c", "container c,click c 0 0"), result);
    }
}

/*
 * Checks MaterialTabPane and the MaterialTabs under it. Adding tabs makes the content area show
 * the selected tab's content plus its optional floating button, and MaterialPane content hears
 * about this through onShown, onHidden and onPressedTwice. The second test checks that select
 * fires a tab's action each time, even on the tab already selected, and that replacing a tab's
 * mouse-click handler stops clicks from selecting it.
 */
package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.material.layouts.MaterialPane;

import javafx.event.Event;
import javafx.scene.Parent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

class MaterialTabPaneTest {

    /**
     * Calls are appended to one string so their order shows in the assertions.
     */
    static class RecordingPane extends MaterialPane {
        String calls = "";

        @Override
        public void onShown() {
            calls += "shown ";
        }

        @Override
        public void onHidden() {
            calls += "hidden ";
        }

        @Override
        public void onPressedTwice() {
            calls += "twice ";
        }

        @Override
        public void onKeyPressed(KeyEvent ke) {
        }
    }

    /**
     * A synthetic single primary-button click fired straight at the tab, with no window needed.
     */
    private static void click(MaterialTab tab) {
        Event.fireEvent(tab, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    @Test
    void eachTabShowsItsContentAndButtonAndTellsMaterialPanes() {
        Fx.run(() -> {
            MaterialTabPane tabPane = new MaterialTabPane() {
                @Override
                public void onPaneShown() {
                }
            };
            RecordingPane first = new RecordingPane();
            BorderPane second = new BorderPane();
            MaterialFloatingButton button = new MaterialFloatingButton("ic_plus");
            tabPane.addTab("Uno", first);
            tabPane.addTab("Dos", second, button);

            // The parent of the first content is the area that holds the selected tab's nodes; it
            // is kept to watch its children change.
            Parent shown = first.getParent();
            assertEquals(0, tabPane.getTabs().getSelectedTabIndex());
            // The first tab added is selected at once, and its MaterialPane is told once that it
            // is shown.
            assertEquals("shown ", first.calls);
            // One child only, because the first tab has no floating button.
            assertEquals(1, shown.getChildrenUnmodifiable().size());

            click(tabPane.getTabs().getTabAt(1));
            assertEquals(1, tabPane.getTabs().getSelectedTabIndex());
            // The second tab brings its content and its button, so the area holds two children.
            assertEquals(2, shown.getChildrenUnmodifiable().size());
            assertTrue(shown.getChildrenUnmodifiable().contains(second));
            assertTrue(shown.getChildrenUnmodifiable().contains(button));
            assertEquals("shown hidden ", first.calls);

            click(tabPane.getTabs().getTabAt(0));
            // A second click on the tab that is already selected reaches onPressedTwice rather
            // than onShown again, giving "shown hidden shown twice ".
            click(tabPane.getTabs().getTabAt(0));
            assertEquals("shown hidden shown twice ", first.calls);
            // Leaving the second tab takes its button out of the area.
            assertFalse(shown.getChildrenUnmodifiable().contains(button));
        });
    }

    @Test
    void selectingATabFiresItsActionUnlessTheClickHandlerWasReplaced() {
        Fx.run(() -> {
            MaterialTabs tabs = new MaterialTabs();
            tabs.addTab("General");
            tabs.addTab("Abonos");
            int[] actions = new int[2];
            tabs.getTabAt(0).setOnAction(event -> actions[0]++);
            tabs.getTabAt(1).setOnAction(event -> actions[1]++);
            // No tab is selected until one is chosen, so the index starts at -1.
            assertEquals(-1, tabs.getSelectedTabIndex());

            tabs.getTabAt(0).select();
            tabs.getTabAt(0).select();
            // Selecting a tab that is already selected still fires its action, so the count
            // reaches 2.
            assertEquals(2, actions[0]);

            click(tabs.getTabAt(1));
            assertTrue(tabs.getTabAt(1).isSelected());
            assertFalse(tabs.getTabAt(0).isSelected());
            assertEquals(1, actions[1]);

            // The new click handler replaces whatever selected the tab on click, so this click
            // leaves index 1 selected and actions[0] at 2.
            tabs.getTabAt(0).setOnMouseClicked(event -> { });
            click(tabs.getTabAt(0));
            assertEquals(1, tabs.getSelectedTabIndex());
            assertEquals(2, actions[0]);
        });
    }
}

/*
 * Checks how MaterialEditableLayout opens drawer entries into its center Pane. An entry is either
 * a pane added directly or a title whose DrawerPaneClickedCallback supplies the pane. Clicking the
 * entry's node or calling showTab replaces the center's children with that pane and calls its
 * onPaneShown. showTab can carry a parameter after "::::", which getLastParameter keeps until a
 * drawer entry is clicked.
 */
package com.lanteria.material.layouts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanteria.Fx;
import com.lanteria.material.components.MaterialTabPane;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

class MaterialEditableLayoutTest {

    /**
     * Counts onPaneShown calls, so the tests can tell each opening apart even when the same pane
     * instance is shown again.
     */
    static class CountingPane extends MaterialTabPane {
        int shown = 0;

        CountingPane(String title) {
            setTitle(title);
            setIcon("ic_close");
        }

        @Override
        public void onPaneShown() {
            shown++;
        }
    }

    /**
     * Builds its pane once, like the program's callbacks, and counts how often it is asked.
     */
    static class CountingCallback extends DrawerPaneClickedCallback {
        int built = 0;
        int asked = 0;

        /**
         * Caches the pane in openedPane: built counts constructions and asked counts every call,
         * so two clicks should give built 1 and asked 2.
         */
        @Override
        public MaterialTabPane getPaneToOpen() {
            asked++;
            if (openedPane == null) {
                built++;
                openedPane = new CountingPane("Ventas");
            }
            return openedPane;
        }
    }

    /**
     * The anonymous subclass only supplies an empty onMenuButtonPressed; fixedDrawer is passed
     * straight to the constructor.
     */
    private static MaterialEditableLayout newLayout(boolean fixedDrawer) {
        return new MaterialEditableLayout(fixedDrawer) {
            @Override
            public void onMenuButtonPressed(Button button) {
            }
        };
    }

    private static void click(Node node) {
        // Fires a single primary-button click directly at the node, so the entry's click handler
        // runs without a window or a real mouse.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /**
     * The center is cast to Pane because the tests read the opened pane from its children.
     */
    private static Pane content(MaterialEditableLayout layout) {
        return (Pane) layout.getCenter();
    }

    @Test
    void callbackEntryOpensItsPaneOnceAndAsksTheCallbackOnEveryOpening() {
        Fx.run(() -> {
            MaterialEditableLayout layout = newLayout(true);
            CountingCallback callback = new CountingCallback();
            layout.addPaneWithCallback("Ventas", "ic_close", callback);
            Node entry = layout.getDrawerItemNode("Ventas");

            click(entry);
            // Only the callback sets openedPane, so it is non-null here only if the click asked
            // the callback for the pane.
            CountingPane pane = (CountingPane) callback.openedPane;
            assertEquals(1, content(layout).getChildren().size());
            assertSame(pane, content(layout).getChildren().get(0));
            assertEquals(1, pane.shown);

            click(entry);
            assertEquals(1, callback.built);
            assertEquals(2, callback.asked);
            // After the second opening the center still holds one child, the same pane, so opening
            // replaces the content rather than adding to it.
            assertEquals(1, content(layout).getChildren().size());
            assertSame(pane, content(layout).getChildren().get(0));
            assertEquals(2, pane.shown);
        });
    }

    @Test
    void showTabOpensTheEntryWithItsParameterUntilAnEntryIsClicked() {
        Fx.run(() -> {
            MaterialEditableLayout layout = newLayout(false);
            CountingPane inicio = new CountingPane("Inicio");
            layout.addDrawerPane(inicio);
            CountingCallback callback = new CountingCallback();
            layout.addPaneWithCallback("Ventas", "ic_close", callback);

            layout.showTab("Inicio");
            assertSame(inicio, content(layout).getChildren().get(0));
            // A plain title carries no parameter, so getLastParameter stays null.
            assertNull(layout.getLastParameter());

            // "Ventas::::V12" splits into the title "Ventas" and the parameter "V12"; the callback
            // entry then opens as a click would open it.
            layout.showTab("Ventas::::V12");
            assertEquals("V12", layout.getLastParameter());
            assertSame(callback.openedPane, content(layout).getChildren().get(0));

            click(layout.getDrawerItemNode("Inicio"));
            assertNull(layout.getLastParameter());
            assertSame(inicio, content(layout).getChildren().get(0));
            // inicio was shown once by showTab and once by this click, hence 2.
            assertEquals(2, inicio.shown);

            // Titles must match exactly.
            assertNull(layout.getDrawerItemNode("inicio"));
            // An unknown title leaves the current pane in place.
            layout.showTab("Compras");
            assertSame(inicio, content(layout).getChildren().get(0));
        });
    }
}

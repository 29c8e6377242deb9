package com.lanteria.material.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;

import java.util.ArrayList;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * Checks when a dropdown menu closes: after an entry's click, and not when its anchor leaves the
 * scene.
 */
class MaterialDropdownMenuTest {

    /**
     * An entry may ask, in its click, to be told when the menu has closed (as "Importar de
     * Excel" does before opening its file dialog): the menu closes after the click.
     */
    @Test
    void anEntryClickRunsBeforeTheMenuClosesSoItCanWaitForTheClose() {
        List<String> steps = new ArrayList<>();
        Fx.run(() -> {
            StackPane anchor = new StackPane();
            Stage stage = new Stage();
            stage.setScene(new Scene(anchor, 200, 100));
            stage.show();
            MaterialDropdownMenu menu = new MaterialDropdownMenu(anchor);
            MaterialDropdownMenuItem item = new MaterialDropdownMenuItem("Importar") {
                @Override
                public void onItemClick() {
                    steps.add("click");
                    // The handler is set inside the click. If the menu had closed before the click
                    // ran, "closed" would never be recorded.
                    menu.setOnHidden(event -> steps.add("closed"));
                }
            };
            menu.addItem(item);
            menu.unhide();
            Event.fireEvent(item, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            // The menu is already closed within the same JavaFX run as the click.
            assertFalse(menu.isShowing());
            stage.hide();
        });
        // Read after Fx.run returns; the click is recorded before the close.
        assertEquals(List.of("click", "closed"), steps);
    }

    /**
     * A grid that re-indexes its cells takes the card a menu is anchored on out of the scene
     * right after the click: the menu stays open.
     */
    @Test
    void aMenuStaysOpenWhenItsAnchorLeavesTheScene() {
        Fx.run(() -> {
            StackPane card = new StackPane();
            StackPane root = new StackPane(card);
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 200, 100));
            stage.show();
            MaterialDropdownMenu menu = new MaterialDropdownMenu(card);
            menu.addNodeAsItem(new Label("Cantidad"));
            menu.unhide();
            // Clearing the root takes the anchor card out of the scene.
            root.getChildren().clear();
            assertTrue(menu.isShowing());
            // The menu is closed by hand, because losing its anchor does not close it.
            menu.hideMenu();
            stage.hide();
        });
    }
}

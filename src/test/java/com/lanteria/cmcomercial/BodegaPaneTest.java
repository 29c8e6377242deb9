/*
 * Drives the warehouses tab of the article screen through its widgets and checks both the table
 * and the database. One screen and tab, opened before all tests, are shared through the static
 * fields. One test waits for a known warehouse, then scrolls to it so its address and phone are
 * drawn. The other submits the add dialog empty, checks the required-name error, fills and submits
 * it, then looks up the stored record by name and waits for its row.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.utils.Firebase;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Almacenes tab: the warehouses and a new one.
 */
class BodegaPaneTest {

    /**
     * Set once in openAlmacenes, with the pane taken from tab index 1 of this tab pane; both tests
     * use them and never replace them.
     */
    private static MaterialTabPane articulos;
    private static BodegaPane pane;

    @BeforeAll
    static void openAlmacenes() {
        articulos = ArticleScreen.open();
        pane = ArticleScreen.tab(articulos, 1, BodegaPane.class);
    }

    @Test
    void theWarehousesAreListedWithTheirAddressAndPhone() {
        TableView<Bodega> table = Fx.call(() -> App.findAll(pane, TableView.class).get(0));
        // The table fills in the background, so the record must exist before scrolling to it.
        // Off-screen rows have no cells, so its address and phone only appear as text after the
        // scroll.
        Fx.waitFor("the main warehouse listed", 30000, () -> FirebaseGlobal.findBodegaByName("Principal") != null);
        Fx.run(() -> table.scrollTo(FirebaseGlobal.findBodegaByName("Principal")));
        Fx.waitFor("the main warehouse", 30000, () -> App.shows("Principal")
                && App.shows("Av. Juárez #100, Centro 44100, Guadalajara, Jalisco") && App.shows("Teléfono: 3300000000"));
    }

    @Test
    void aNewWarehouseNeedsANameAndIsStoredAndListed() throws Exception {
        String nombre = StandInData.unique("Bodega ");
        // Of the floating buttons in the tab pane, the one with the same parent as the warehouse
        // pane is taken as this tab's add button.
        Fx.run(() -> App.findAll(articulos, MaterialFloatingButton.class).stream()
                .filter(button -> button.getParent() == pane.getParent()).findFirst().get().fire());
        Parent dialog = ArticleScreen.window("Agregar almacén");

        Fx.run(() -> App.button(dialog, "Agregar").fire());
        assertTrue(Fx.call(() -> App.shows("Escribe los campos requeridos para agregar el almacén:")
                && ArticleScreen.field(dialog, "Nombre").getChildrenUnmodifiable().stream().anyMatch(node -> node instanceof Label
                        && "Nombre obligatorio".equals(((Label) node).getText()) && node.isVisible())));

        Fx.run(() -> {
            ArticleScreen.field(dialog, "Nombre").setText(nombre);
            ArticleScreen.field(dialog, "Calle").setText("Hidalgo");
            ArticleScreen.field(dialog, "No. Exterior").setText("5");
            ArticleScreen.field(dialog, "Teléfono").setText("3312345678");
            App.button(dialog, "Agregar").fire();
        });
        Fx.waitFor("the dialog closed", 30000, () -> !App.shows("Agregar almacén"));

        // The query by the unique name returns a map keyed by record key, so exactly one entry
        // means the dialog stored the warehouse once.
        Map<String, Map<String, Object>> stored = (Map<String, Map<String, Object>>) StandInData.when(
                Firebase.getReference("bodegas").orderByChild("nombre").equalTo(nombre), v -> v != null);
        assertEquals(1, stored.size(), () -> "Stored: " + stored);
        assertEquals("Hidalgo", stored.values().iterator().next().get("calle"));
        TableView<Bodega> table = Fx.call(() -> App.findAll(pane, TableView.class).get(0));
        Fx.waitFor("the new warehouse listed", 30000, () -> table.getItems().stream().anyMatch(b -> nombre.equals(b.getNombre())));
        Fx.run(() -> table.scrollTo(table.getItems().stream().filter(b -> nombre.equals(b.getNombre())).findFirst().get()));
        Fx.waitFor("its address", 30000, () -> App.shows("Hidalgo #5") && App.shows("Teléfono: 3312345678"));
    }
}

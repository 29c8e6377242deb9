/*
 * Checks the article screen's price-list tab. Setup opens the tab once into a static pane. One
 * test polls for an existing list with its type label. The other walks the add dialog: it first
 * submits an empty name to see the refusal, then fills a unique name and picks the purchase-cost
 * type. It then looks the new list up in listas-precios by its nombre child.
 */
package com.lanteria.cmcomercial.articles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.utils.Firebase;

import java.util.Map;

import javafx.scene.Parent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Listas de precios tab: the price lists and a new one.
 */
class ListasPaneTest {

    private static ListasPane pane;

    @BeforeAll
    static void openListas() {
        MaterialTabPane articulos = ArticleScreen.open();
        // Index 2 is the price-list tab.
        pane = ArticleScreen.tab(articulos, 2, ListasPane.class);
    }

    @Test
    void theListsAreShownWithTheirType() {
        // Passes only when the type label and this string both show within 30 seconds.
        Fx.waitFor("the sale price list", 30000, () -> App.shows("Precios de venta") && App.shows("-NcauF06v06G7AQRcmmG"));
    }

    @Test
    void aNewListNeedsANameAndIsStoredWithItsType() throws Exception {
        String nombre = StandInData.unique("Costos ");
        // The pane's first floating button opens the Agregar Lista de Precios dialog.
        Fx.run(() -> App.findAll(pane, MaterialFloatingButton.class).get(0).fire());
        Parent dialog = ArticleScreen.window("Agregar Lista de Precios");

        Fx.run(() -> App.button(dialog, "Agregar").fire());
        assertTrue(Fx.call(() -> App.shows("Debes escribir un nombre para la lista")));

        Fx.run(() -> {
            ArticleScreen.field(dialog, "Nombre/Etiqueta").setText(nombre);
            App.findAll(dialog, MaterialRadioButton.class).stream().filter(radio -> radio.getText().equals("Costos de compra"))
                    .findFirst().get().setSelected(true);
            App.button(dialog, "Agregar").fire();
        });

        // Queries listas-precios by nombre, polling until the result is non-null. Exactly one
        // match shows that the unique name was stored once, and its tipo must hold the constant
        // for the radio chosen.
        Map<String, Map<String, Object>> stored = (Map<String, Map<String, Object>>) StandInData.when(
                Firebase.getReference("listas-precios").orderByChild("nombre").equalTo(nombre), v -> v != null);
        assertEquals(1, stored.size(), () -> "Stored: " + stored);
        assertEquals(ListaPrecios.TIPO_COSTO_COMPRA, stored.values().iterator().next().get("tipo"));
        Fx.waitFor("the confirmation", 30000, () -> App.shows("Lista de precios '" + nombre + "' registrada con éxito"));
        Fx.waitFor("the new list listed", 30000, () -> App.shows(nombre) && App.shows("Costos de compra"));
    }
}

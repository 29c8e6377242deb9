/*
 * Drives the purchase mode of the Artículos screen through its UI and checks what gets stored. The
 * test opens the "Acciones" menu, picks "Comprar", searches for an article and adds 3 pieces to
 * the drawer set as the list's right node. It then chooses a provider and registers the order with
 * a warehouse, the "R" type and 45 credit days. Next it checks the order stored under
 * "purchases/<key>", the article's "enCompra" entry, that the drawer is removed, and that
 * App.ERRORS stayed empty. The two helpers find nodes by button text across showing windows, or by
 * identity of a card's user data.
 */
package com.lanteria.cmcomercial.venta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleListPane;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.compra.Compras;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * The purchase drawer of the Artículos screen's "Comprar" mode.
 */
class CompraDrawerTest {

    /**
     * The button with this text in a showing window.
     */
    private static Button button(String text) {
        // Walks a copy of the window list, so a popup opening or closing during the walk does not
        // change the list being iterated.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            // Hidden windows and windows without a scene are skipped. The first matching button
            // wins, and null means none is showing yet, which is why callers poll it inside
            // Fx.waitFor.
            if (window.isShowing() && window.getScene() != null) {
                for (Button button : App.findAll(window.getScene().getRoot(), Button.class)) {
                    if (text.equals(button.getText())) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches a card by reference equality of its user data with the article, not by equals. It
     * returns null while the search results have not rendered the card.
     */
    private static StackPane card(ArticleListPane list, Article article) {
        for (StackPane pane : App.findAll(list, StackPane.class)) {
            if (pane.getUserData() == article) {
                return pane;
            }
        }
        return null;
    }

    @Test
    void anOrderIsRegisteredFromThePurchaseModeOfTheArticles() throws Exception {
        Node articulos = App.openPane("Artículos");
        Provider provider = Compras.provider();
        Article article = Compras.article(8);
        Bodega bodega = Compras.bodega();
        // The Artículos pane is expected to hold its ArticleListPane as the first one found. The
        // list is the anchor for every later lookup.
        ArticleListPane list = Fx.call(() -> App.findAll(articulos, ArticleListPane.class).get(0));

        Fx.run(() -> App.button(list, "Acciones").fire());
        // The actions appear in a separate window, so "Comprar" is looked up across all showing
        // windows until it exists.
        Fx.waitFor("the actions", 30000, () -> button("Comprar") != null);
        Fx.run(() -> button("Comprar").fire());
        CompraDrawer drawer = Fx.call(() -> (CompraDrawer) list.getRight());
        Fx.run(() -> {
            Compras.field(list, "Buscar artículo").setText(article.getDescription());
            // Setting the text alone does not search. The ActionEvent on the inner text field
            // submits it, as Enter would.
            Compras.field(list, "Buscar artículo").textField().fireEvent(new ActionEvent());
        });
        // The card and its floating button can appear at different moments. Both are required
        // before firing, or get(0) below would fail.
        Fx.waitFor("the article's card", 30000, () -> card(list, article) != null
                && !App.findAll(card(list, article), MaterialFloatingButton.class).isEmpty());
        Fx.run(() -> App.findAll(card(list, article), MaterialFloatingButton.class).get(0).fire());
        Parent cantidad = Compras.waitWindow("Ingresa la cantidad de piezas que se solicitarán en la compra:");
        Fx.run(() -> {
            Compras.field(cantidad, "Cantidad a comprar").setText("3");
            App.button(cantidad, "Listo").fire();
        });
        // The quantity of 3 entered in the dialog produced exactly one line in the drawer's table.
        assertEquals(1, (int) Fx.call(() -> drawer.getArticlesTable().getItemList().size()));

        // The provider comes from the edit icon.
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).get(0).fire());
        Parent selector = Compras.waitWindow("Selección de Proveedor");
        Fx.run(() -> {
            Compras.field(selector, "Busca un proveedor").setText(provider.getNombreComercial());
            Compras.press("Selección de Proveedor", "Seleccionar");
        });
        // With a line and a provider set, the drawer's first floating button opens the
        // registration dialog.
        Fx.run(() -> App.findAll(drawer, MaterialFloatingButton.class).get(0).fire());
        Parent registrar = Compras.waitWindow("Registrar orden de compra");
        Fx.run(() -> {
            App.findAll(registrar, MaterialSelector.class).get(0).getSelectionModel().select(bodega);
            // Selecting the radio labelled "R" is what the stored "tipo" is later compared to
            // Compra.TIPO_REMISION for.
            App.findAll(registrar, MaterialRadioButton.class).stream().filter(r -> "R".equals(r.getText())).findFirst().get().setSelected(true);
            Compras.field(registrar, "Días de crédito").setText("45");
            Compras.press("Registrar orden de compra", "Registrar");
        });

        // Polls the live purchase query until an order of this provider appears. The null check
        // skips orders without a provider.
        Fx.waitFor("the order stored", 30000, () -> FirebaseGlobal.getCompraMultipleQuery().getQueryList().stream()
                .anyMatch(c -> c.getProveedor() != null && provider.getKey().equals(c.getProveedor().getId())));
        Compra compra = Fx.call(() -> FirebaseGlobal.getCompraMultipleQuery().getQueryList().stream()
                .filter(c -> provider.getKey().equals(c.getProveedor().getId())).findFirst().get());
        // Reads the raw stored map rather than the Compra object, so field names and stored types
        // are checked as written.
        Map<?, ?> stored = (Map<?, ?>) StandInData.read(Firebase.getReference("purchases/" + compra.getKey()));
        assertEquals(Compra.TIPO_REMISION, stored.get("tipo"));
        // Stored numbers are compared through Number.longValue, so a Long or a Double both pass as
        // 45.
        assertEquals(45L, ((Number) stored.get("dias")).longValue());
        assertEquals(bodega.getKey(), stored.get("bodegaId"));
        List<?> lines = (List<?>) stored.get("articles");
        assertEquals(article.getKey(), ((Map<?, ?>) lines.get(0)).get("id"));
        assertEquals(3L, ((Number) ((Map<?, ?>) lines.get(0)).get("cantidad")).longValue());
        // The article records the order under its "enCompra" node keyed by the order key, with the
        // same 3 pieces.
        assertEquals(3L, ((Number) StandInData.readWhen("articles/" + article.getKey() + "/enCompra/" + compra.getKey() + "/cantidad", 3)).longValue());
        // Registered, the screen leaves the purchase mode.
        assertNull(Fx.call(list::getRight));
        // The message supplier only builds the error text when the assertion fails.
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }
}

/*
 * Drives the inventory screen's "Transferir" mode end to end. The class setup stores two articles
 * with stock in an origin warehouse, opens the list in transfer mode filtered to them and selects
 * origin and destination in the drawer. Each test adds quantities through a card's button and the
 * quantity window, registers through the drawer's button and the confirmation, and checks the
 * quantities stored under article-inventory. The static fields are shared by both tests, and the
 * refusal test empties the drawer's table at its end.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleListPane;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * "Transferir": moving pieces of articles from one warehouse to another.
 */
class TransferDrawerTest {

    private static Bodega origen;
    private static Bodega destino;
    /**
     * Keys returned by ArticleData.store, used as the article ids in the stored inventory paths.
     */
    private static String moved;
    private static String scarce;
    private static ArticleListPane list;

    @BeforeAll
    static void openTransferMode() throws Exception {
        origen = ArticleData.bodega("Origen");
        destino = ArticleData.bodega("Destino");
        // One unique prefix for both articles, so the search below narrows the list to just these
        // two cards.
        String name = StandInData.unique("Transferible ");
        // Starts with 8 pieces in the origin and 1 in the destination, so moving 3 should leave 5
        // and 4.
        moved = ArticleData.store(name + " movido", 10, false, origen.getNombre(), 8, destino.getNombre(), 1);
        // Only 2 pieces in the origin, so asking for 3 must be refused.
        scarce = ArticleData.store(name + " escaso", 10, false, origen.getNombre(), 2);
        list = ArticleScreen.inventario();
        ArticleScreen.mode(list, "Transferir");
        ArticleScreen.search(list, name);
        // The warehouse selectors live in the scene graph, so they are set on the JavaFX thread.
        Fx.run(() -> {
            TransferDrawer drawer = drawer();
            ArticleScreen.<Bodega>selector(drawer, "Almacén de origen").getSelector().getSelectionModel().select(origen);
            ArticleScreen.<Bodega>selector(drawer, "Almacén de destino").getSelector().getSelectionModel().select(destino);
        });
    }

    /**
     * On the JavaFX thread.
     */
    private static TransferDrawer drawer() {
        // Once transfer mode is on, the drawer is the list's right node.
        return (TransferDrawer) list.getRight();
    }

    /**
     * The card's transfer button, the quantity typed and "Listo".
     */
    private static void add(Article article, int cantidad) {
        Pane card = ArticleScreen.card(list, article);
        // The card's first floating button opens the quantity window, which is then found by its
        // prompt.
        Fx.run(() -> App.findAll(card, MaterialFloatingButton.class).get(0).fire());
        Parent menu = ArticleScreen.window("Ingresa la cantidad de piezas por transferir:");
        Fx.run(() -> {
            App.findAll(menu, MoneyTextField.class).get(0).setText(String.valueOf(cantidad));
            App.button(menu, "Listo").fire();
        });
    }

    /**
     * The drawer's save button, then "Registrar" in the confirmation.
     */
    private static void register() {
        Fx.run(() -> App.findAll(drawer(), MaterialFloatingButton.class).get(0).fire());
        ArticleScreen.choose("Registrar");
    }

    private static Object cantidad(String id, Bodega bodega, Object expected) throws Exception {
        // The warehouse node uses the lower-cased name, e.g. "Origen" gives ".../origen/cantidad".
        return StandInData.readWhen("article-inventory/" + id + "/" + bodega.getNombre().toLowerCase() + "/cantidad", expected);
    }

    @Test
    void registeringATransferMovesThePiecesAndRecordsIt() throws Exception {
        Article article = ArticleData.inProgram(moved, origen.getNombre(), 8);
        add(article, 2);
        add(article, 1);
        // Adding the same article twice merges into one row: 2 + 1 gives a quantity of 3.
        ArticleSale row = Fx.call(() -> drawer().getTransferTable().getItemList().get(0));
        assertEquals(1, Fx.call(() -> drawer().getTransferTable().getItemList().size()));
        assertEquals(3, row.getCantidad());

        // The cards show the stock: the program changes it on the JavaFX thread.
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // Records, for every change of the article's stock map, whether that change ran on the
        // JavaFX thread.
        Fx.run(() -> article.getExistenciaData().addListener((MapChangeListener<String, ExistenciaData>) change ->
                onFxThread.add(Platform.isFxApplicationThread())));

        register();

        // Origin 8 − 3 = 5 and destination 1 + 3 = 4 in the stored data.
        assertEquals(5, ((Number) cantidad(moved, origen, 5)).intValue());
        assertEquals(4, ((Number) cantidad(moved, destino, 4)).intValue());
        // The in-memory article must also reach the new stock, not only the stored data.
        Fx.waitFor("the new stock in the program", 30000, () -> article.getExistenciaBodegaDouble(origen.getNombre()) == 5
                && article.getExistenciaBodegaDouble(destino.getNombre()) == 4);
        // At least one change must have arrived, and none of them off the JavaFX thread.
        assertTrue(!onFxThread.isEmpty() && !onFxThread.contains(false), () -> "On the JavaFX thread: " + onFxThread);
        Fx.waitFor("the list emptied", 30000, () -> drawer().getTransferTable().getItemList().isEmpty());
        // The record is stored under the next number of its counter, after the list is cleared.
        Map<String, Object> transfers = (Map<String, Object>) StandInData.when(Firebase.getReference("article-transfers")
                .orderByChild("almacenDestino/nombre").equalTo(destino.getNombre()), value -> value != null);
        assertEquals(1, transfers.size(), () -> "Transfers: " + transfers);
        assertTrue(transfers.values().iterator().next().toString().contains(moved), () -> "Transfer: " + transfers);
    }

    @Test
    void moreThanTheOriginHoldsIsRefusedAndNothingMoves() throws Exception {
        Article article = ArticleData.inProgram(scarce, origen.getNombre(), 2);
        add(article, 3);

        register();

        // The message names the 2 pieces the origin holds, the article's full description and the
        // origin.
        Fx.waitFor("the refusal", 30000, () -> App.shows("Sólo hay 2 piezas de " + article.getFullDescription()
                + " en el almacén " + origen.getNombre()));
        assertEquals(2, ((Number) cantidad(scarce, origen, 2)).intValue());
        // No inventory node may have been created for the destination.
        assertEquals(null, StandInData.read(Firebase.getReference("article-inventory/" + scarce + "/"
                + destino.getNombre().toLowerCase())));
        // Clears the leftover row so the shared drawer holds nothing afterwards.
        Fx.run(() -> drawer().getTransferTable().removeAllItems());
    }
}

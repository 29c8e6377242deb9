/*
 * JUnit 5 tests of the Inventario pane. They cover searching, the four filter boxes, sorting, the
 * warehouse and price list chosen, the view toggle, the new-article dialog, stock added from an
 * article's detail and the Excel stock import. The setup stores three articles, opens the pane
 * once and fetches the program's own Article objects, and every test shares that one pane. The
 * helpers read the grid's visible list, set the filter boxes, pick a warehouse and pick a sort
 * field. Tests that change filters, warehouse, price list or the stored default undo it in finally
 * blocks, because later tests read the same pane and settings.
 */
package com.lanteria.cmcomercial.articles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleData;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.ArticleSimpleList;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.ExcelArticle;
import com.lanteria.cmcomercial.ExistenciaData;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velvezo.Focus;

/**
 * The Inventario tab: searching, filtering, sorting, the warehouse and price list shown, the view,
 * new articles and the stock import.
 */
class ArticleListPaneTest {

    /**
     * Unique word placed in the descriptions of Zeta and Alfa only, so searching it narrows the
     * grid to those two; the imported article's description lacks it and stays out of those
     * searches.
     */
    private static String word;
    /**
     * Warehouse "Almacen", which holds Alfa's and the imported article's stock; in the default
     * warehouse those cards show "0".
     */
    private static Bodega otro;
    private static Article zeta;
    private static Article alfa;
    private static Article importado;
    private static ArticleListPane list;

    @BeforeAll
    static void openInventario() throws Exception {
        // The warehouse must exist before Alfa and the imported article are stored under its name.
        otro = ArticleData.bodega("Almacen");
        word = StandInData.unique("Inv");
        // Judging by the filter assertions below, Zeta counts as in stock and not wholesale, and
        // Alfa as wholesale with no stock in the default warehouse.
        String zetaId = ArticleData.store("Zeta " + word, 80, false, "principal", 5);
        String alfaId = ArticleData.store("Alfa " + word, 20, true, otro.getNombre(), 2);
        String importadoId = ArticleData.store(StandInData.unique("Importado "), 20, true, otro.getNombre(), 3);
        // The screen is opened after the data is stored; the Article objects are then fetched with
        // the same warehouse and count each was stored with.
        list = ArticleScreen.inventario();
        zeta = ArticleData.inProgram(zetaId, "principal", 5);
        alfa = ArticleData.inProgram(alfaId, otro.getNombre(), 2);
        importado = ArticleData.inProgram(importadoId, otro.getNombre(), 3);
    }

    private static List<Article> shown() {
        // The grid's public list is copied into a new ArrayList, so the result is a snapshot that
        // later filtering or sorting can't change.
        return Fx.call(() -> new ArrayList<>(ArticleScreen.grid(list).getPublicList()));
    }

    /**
     * Each check box in the pane ends up selected only if its text is among the given ones.
     * Passing one name leaves just that filter on, and passing all four turns every filter back
     * on.
     */
    private static void onlyChecked(String... texts) {
        Fx.run(() -> {
            for (MaterialCheckBox box : App.findAll(list, MaterialCheckBox.class)) {
                box.setSelected(Arrays.asList(texts).contains(box.getText()));
            }
        });
    }

    private static void almacen(Bodega bodega) {
        // Changes the warehouse whose stock the cards show and the availability filters use.
        Fx.run(() -> ArticleScreen.<Bodega>selector(list, "Almacén").getSelector().getSelectionModel().select(bodega));
    }

    @Test
    void searchingByDescriptionShowsTheMatchesAndTheXShowsAllAgain() {
        // The word is upper-cased, so both articles are found only if the search ignores case;
        // Alfa comes before Zeta in the expected order.
        ArticleScreen.search(list, word.toUpperCase());
        assertEquals(Arrays.asList(alfa, zeta), shown());
        // The result line counts the matches and repeats the search text.
        assertTrue(Fx.call(() -> App.shows("2 artículos resultantes para " + word.toUpperCase())));

        // The first icon button in the grid's top bar is the X that clears the search.
        Fx.run(() -> App.findAll(ArticleScreen.grid(list).getTop(), MaterialIconButton.class).get(0).fire());

        int all = shown().size();
        // With the search cleared, the imported article is shown too, so more than two articles
        // appear.
        assertTrue(all > 2);
        // Without a search the result line has no "para ..." part.
        assertTrue(Fx.call(() -> App.shows(all + " artículos")));
    }

    @Test
    void theFiltersShowTheArticlesWithOrWithoutStockAndWholesale() {
        ArticleScreen.search(list, word);
        try {
            // In the default warehouse Zeta has 5 pieces and Alfa 0, so only Zeta is available.
            onlyChecked("Disponibles");
            assertEquals(Arrays.asList(zeta), shown());
            onlyChecked("No disponibles");
            assertEquals(Arrays.asList(alfa), shown());
            onlyChecked("Mayoristas");
            assertEquals(Arrays.asList(alfa), shown());
            onlyChecked("No mayoristas");
            assertEquals(Arrays.asList(zeta), shown());
        } finally {
            // Every box is turned back on even if an assertion failed, so other tests see the
            // unfiltered list.
            onlyChecked("Disponibles", "No disponibles", "Mayoristas", "No mayoristas");
        }
    }

    /**
     * Picks the field of "Orden" with this name, and gives its selector.
     */
    @SuppressWarnings("unchecked")
    private static MaterialSelector<Comparador> sortBy(String name) {
        // Selectors with no items are skipped before get(0) is read. The first selector whose
        // first item is a Comparador is taken as "Orden", and get() throws if there is none.
        MaterialSelector<Comparador> orden = Fx.call(() -> App.findAll(list, MaterialSelector.class).stream()
                .filter(selector -> !selector.getItems().isEmpty() && selector.getItems().get(0) instanceof Comparador)
                .findFirst().get());
        // Picks the entry whose display name equals the given name exactly; an unknown name
        // throws.
        Fx.run(() -> orden.getSelectionModel().select(orden.getItems().stream()
                .filter(c -> c.getDisplayName().equals(name)).findFirst().get()));
        return orden;
    }

    @Test
    void theOrderFollowsTheChosenFieldAndFlipsWithItsButton() {
        ArticleScreen.search(list, word);
        MaterialSelector<Comparador> orden = sortBy("Descripción");
        // Ascending by description puts "Alfa ..." before "Zeta ...".
        assertEquals(Arrays.asList(alfa, zeta), shown());

        // The direction button is the first icon button two levels above the selector; one press
        // reverses the order.
        Fx.run(() -> App.findAll(orden.getParent().getParent(), MaterialIconButton.class).get(0).fire());
        assertEquals(Arrays.asList(zeta, alfa), shown());

        // A second press restores ascending order.
        Fx.run(() -> App.findAll(orden.getParent().getParent(), MaterialIconButton.class).get(0).fire());
        assertEquals(Arrays.asList(alfa, zeta), shown());
    }

    /**
     * The stock the card of the article shows under "Existentes".
     */
    private static String existentes(Article article) {
        // The card is looked up first, and only the text read happens inside the call.
        Pane card = ArticleScreen.card(list, article);
        return Fx.call(() -> existentes(card));
    }

    /**
     * On the JavaFX thread.
     */
    private static String existentes(Pane card) {
        // The stock is the display text at column 2, row 1 of a GridPane inside the card; get()
        // throws if no text sits there.
        return App.findAll(card, MaterialDisplayText.class).stream()
                .filter(text -> text.getParent() instanceof GridPane && GridPane.getColumnIndex(text) == 2
                        && GridPane.getRowIndex(text) == 1).findFirst().get().getText();
    }

    @Test
    void theCardsAndTheFiltersFollowTheChosenWarehouse() {
        ArticleScreen.search(list, word);
        // Alfa's 2 pieces are stored in the other warehouse, so the default warehouse shows "0".
        assertEquals("0", existentes(alfa));
        try {
            almacen(otro);
            // The same card now reads Alfa's stock in the chosen warehouse.
            assertEquals("2", existentes(alfa));
            onlyChecked("Disponibles");
            // Availability follows the chosen warehouse: Alfa has 2 there and Zeta none, so only
            // Alfa passes "Disponibles".
            assertEquals(Arrays.asList(alfa), shown());
        } finally {
            onlyChecked("Disponibles", "No disponibles", "Mayoristas", "No mayoristas");
            // Restores the default warehouse so the other tests see Zeta's 5 and Alfa's 0.
            almacen(FirebaseGlobal.findBodegaByName("Principal"));
        }
        assertEquals("5", existentes(zeta));
    }

    @Test
    void theChosenPriceListIsShownAndKeptAsTheDefault() throws Exception {
        // The current default list id is kept so the finally block can select that list again.
        String before = (String) StandInData.read(Firebase.getReference("settings/defaultListId"));
        // A new sale-price list whose only row gives Zeta a price of 99.5.
        ListaPrecios lista = new ListaPrecios(StandInData.unique("Lista "), ListaPrecios.TIPO_PRECIO_VENTA);
        StandInData.insert(lista);
        Fx.run(() -> lista.executeRowUpdate(new ListaPreciosRow(zeta.getKey(), 99.5)));
        ArticleScreen.search(list, word);
        try {
            // The list can be selected only once the program has loaded it; the wait gives up
            // after 30000 ms.
            Fx.waitFor("the new list", 30000, () -> FirebaseGlobal.findLista(lista.getKey()) != null);
            Fx.run(() -> ArticleScreen.<ListaPrecios>selector(list, "Lista de precios").getSelector().getSelectionModel()
                    .select(FirebaseGlobal.findLista(lista.getKey())));

            // Choosing a list stores its key as settings/defaultListId.
            assertEquals(lista.getKey(), StandInData.readWhen("settings/defaultListId", lista.getKey()));
            Pane card = ArticleScreen.card(list, zeta);
            // The card shows 99.5 formatted as money, so the price is read from the chosen list.
            Fx.waitFor("the list price on the card", 30000, () -> App.findAll(card, MaterialDisplayText.class).stream()
                    .anyMatch(text -> text.getText().equals(Focus.moneda.format(99.5))));
            // The card also names the list its price comes from.
            assertTrue(Fx.call(() -> App.findAll(card, MaterialDisplayText.class).stream()
                    .anyMatch(text -> text.getText().equals(lista.getNombre()))));
        } finally {
            // Selecting the previous list again also stores its id back as the default, which the
            // next line reads.
            Fx.run(() -> ArticleScreen.<ListaPrecios>selector(list, "Lista de precios").getSelector().getSelectionModel()
                    .select(FirebaseGlobal.findLista(before)));
            StandInData.readWhen("settings/defaultListId", before);
        }
    }

    @Test
    void changingTheViewSwitchesBetweenCardsAndAPlainList() {
        Fx.run(() -> App.button(list, "Cambiar vista").fire());
        // The first press replaces the card grid with the plain list.
        assertTrue(Fx.call(() -> ArticleScreen.grid(list).getCenter() instanceof ArticleSimpleList));
        Fx.run(() -> App.button(list, "Cambiar vista").fire());
        // A second press brings the card grid back.
        assertTrue(Fx.call(() -> ArticleScreen.grid(list).getCenter() instanceof org.controlsfx.control.GridView));
    }

    /**
     * Opens "Nuevo artículo" and gives the dialog.
     */
    private static Parent newArticleDialog() {
        // The dialog is looked up by its title, "Agregar artículo".
        Fx.run(() -> App.button(list, "Nuevo artículo").fire());
        return ArticleScreen.window("Agregar artículo");
    }

    /**
     * Fills the dialog with this description, adds the article and gives it once the program
     * lists it.
     */
    private static Article add(Parent dialog, String description) {
        // Costo and Contenido are always 50 and "caja c/6", which the storage test checks.
        Fx.run(() -> {
            ArticleScreen.field(dialog, "Descripción").setText(description);
            ArticleScreen.field(dialog, "Costo").setText("50");
            ArticleScreen.field(dialog, "Contenido").setText("caja c/6");
            App.button(dialog, "Agregar").fire();
        });
        // The dialog closes only when the article was accepted, so this wait fails if the input
        // was rejected.
        Fx.waitFor("the dialog closed", 30000, () -> !App.shows("Agregar artículo"));
        // The article is searched by description in the program's article query; the description
        // must be unique for the right article to come back.
        Fx.waitFor("the new article in the list", 30000, () -> FirebaseGlobal.getArticleQuery().getQueryList().stream()
                .anyMatch(a -> description.equals(a.getDescription())));
        return Fx.read(() -> FirebaseGlobal.getArticleQuery().getQueryList().stream()
                .filter(a -> description.equals(a.getDescription())).findFirst().get());
    }

    @Test
    void aNewArticleNeedsADescriptionAndIsStored() throws Exception {
        String description = StandInData.unique("Nuevo ");
        Parent dialog = newArticleDialog();
        // Only a cost is typed, so pressing Agregar must be refused for the missing description.
        Fx.run(() -> ArticleScreen.field(dialog, "Costo").setText("50"));
        Fx.run(() -> App.button(dialog, "Agregar").fire());
        assertTrue(Fx.call(() -> App.shows("Escribe una descripción")));

        // The refused dialog stays open and is reused by add; the stored record is then read under
        // articles/ plus the new id.
        Map<String, Object> article = (Map<String, Object>) StandInData.read(
                Firebase.getReference("articles/" + add(dialog, description).getId()));
        assertEquals(description, article.get("description"));
        // The cost is stored as a number, compared here as a double within 0.001.
        assertEquals(50, ((Number) article.get("costo")).doubleValue(), 0.001);
        assertEquals("caja c/6", article.get("contenido"));
        // A new article is stored as active.
        assertEquals(true, article.get("active"));
    }

    @Test
    void newArticlesTakeTheNextNumbersAndSortById() {
        String numbered = StandInData.unique("Numerado");
        Article first = add(newArticleDialog(), "B " + numbered);
        Article second = add(newArticleDialog(), "A " + numbered);
        // Ids are consecutive numbers: if the first gets 41, the second gets 42.
        assertEquals(Integer.parseInt(first.getId()) + 1, Integer.parseInt(second.getId()));

        ArticleScreen.search(list, numbered);
        // The default order puts "A ..." (the second article) before "B ..." (the first).
        assertEquals(Arrays.asList(second, first), shown());
        sortBy("Id");
        // Sorting by Id reverses that, because the first article has the lower id.
        assertEquals(Arrays.asList(first, second), shown());
    }

    @Test
    void anArticleCreatedAfterSignInShowsTheStockGivenToIt() {
        // A fresh article starts with no stock.
        String description = StandInData.unique("Con existencia ");
        Article nuevo = add(newArticleDialog(), description);
        ArticleScreen.search(list, description);
        Pane card = ArticleScreen.card(list, nuevo);
        // The card's first floating button opens the article's detail in the pane's centre.
        Fx.run(() -> App.findAll(card, MaterialFloatingButton.class).get(0).fire());
        ArticleInfoPane info = Fx.call(() -> {
            // CSS is applied so the newly shown nodes have their skins and children before the
            // lookup.
            list.applyCss();
            return App.findAll(list.getCenter(), ArticleInfoPane.class).get(0);
        });

        Fx.run(() -> App.button(info, "Agregar existencia").fire());
        // The stock dialog is found by its instruction text.
        Parent dialog = ArticleScreen.window("Selecciona la bodega y escribe la cantidad para definir la existencia.");
        Fx.run(() -> {
            // 7 pieces in Principal.
            ArticleScreen.field(dialog, "Piezas").setText("7");
            ArticleScreen.<Bodega>selector(dialog, "Almacén").getSelector().getSelectionModel()
                    .select(FirebaseGlobal.findBodegaByName("Principal"));
            App.button(dialog, "Agregar").fire();
        });
        // The detail table lists stock by lower-case warehouse name, so the row must read
        // "principal" with 7.
        Fx.waitFor("the stock in the detail", 30000, () -> App.findAll(info, MaterialTable.class).get(0).getItemList().stream()
                .anyMatch(row -> "principal".equals(((ExistenciaData) row).getName()) && ((ExistenciaData) row).getCantidad() == 7));
        Fx.run(() -> {
            // The stock dialog stays open after Agregar and must be cancelled; the detail is then
            // closed to return to the cards.
            App.button(dialog, "Cancelar").fire();
            info.onBackClicked(null);
        });
        // The card reads the stock again on each poll until it shows the new 7.
        Fx.waitFor("the stock on the card", 30000, () -> "7".equals(existentes(card)));
    }

    @Test
    void theStockImportedFromExcelReplacesTheArticleStock() throws Exception {
        // The Excel row sets 7 pieces in principal and 1 in México for the imported article, whose
        // earlier 3 pieces were in the other warehouse.
        ExcelArticle row = new ExcelArticle();
        row.setId(importado.getId());
        row.setPrincipal(7);
        row.setMexico(1);
        Fx.run(() -> list.updateNewExistencias(Arrays.asList(row)));

        // Inventory is stored per article, then under the lower-case warehouse name with a
        // cantidad value.
        String path = "article-inventory/" + importado.getId() + "/";
        assertEquals(7, ((Number) StandInData.readWhen(path + "principal/cantidad", 7)).intValue());
        assertEquals(1, ((Number) StandInData.readWhen(path + "méxico/cantidad", 1)).intValue());
        // Exhibidor, left unset in the row, is written as 0.
        assertEquals(0, ((Number) StandInData.readWhen(path + "exhibidor/cantidad", 0)).intValue());
        // The old warehouse entry is removed, so the import replaces the stock instead of merging
        // with it.
        assertEquals(null, StandInData.read(Firebase.getReference(path + otro.getNombre().toLowerCase())));
    }
}

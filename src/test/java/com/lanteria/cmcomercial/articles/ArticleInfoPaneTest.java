/*
 * Tests an article's card and detail pane in the Inventario screen against articles written
 * straight to Firebase. A setup that runs once stores two categories, three articles and two past
 * sales. It then opens Inventario and filters the list to this run's unique word. The tests share
 * the static list and articles, and each test first opens a card or a detail. After each test, the
 * detail is closed again, so the next test starts from the filtered list. Checks read the stored
 * Firebase values through StandInData.
 */
package com.lanteria.cmcomercial.articles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleData;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Categoria;
import com.lanteria.cmcomercial.ExistenciaData;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velvezo.Focus;

/**
 * An article's card and its detail pane: editing, deactivating, prices, stock, category, sales.
 */
class ArticleInfoPaneTest {

    /**
     * A unique word in every description, so the search shows only this run's articles.
     */
    private static String word;
    private static Bodega otro;
    private static Categoria categoria;
    private static Article detalle;
    private static Article precios;
    private static Article desechable;
    private static ArticleListPane list;

    @BeforeAll
    static void openInventario() throws Exception {
        word = StandInData.unique("Info");
        otro = ArticleData.bodega("Ajuste");
        // An article without category takes the first one listed when it is opened: another
        // category comes before this one.
        for (String prefix : new String[] {"B", "C"}) {
            // The loop runs twice, and categoria keeps the second category inserted, the one whose
            // key starts with "C".
            categoria = new Categoria();
            categoria.setKey(StandInData.unique(prefix));
            categoria.setId(categoria.getKey());
            categoria.setName(StandInData.unique("Categoría "));
            StandInData.insert(categoria);
        }
        String detalleId = ArticleData.store("Detalle " + word, 40, true, "principal", 6, otro.getNombre(), 3);
        long day = TimeUnit.DAYS.toMillis(1);
        long now = System.currentTimeMillis();
        // Two sales of the detail article: 14 pieces one day ago and 7 pieces twenty days ago. The
        // averages and the sale order in the sales test come from these.
        Firebase.getReference("articles/" + detalleId + "/enVenta").setValueAsync(Map.of(
                "V12", Map.of("cantidad", 14, "cantidadArmada", 14, "ventaTimestamp", now - day),
                "V3", Map.of("cantidad", 7, "cantidadArmada", 7, "ventaTimestamp", now - 20 * day))).get(60, TimeUnit.SECONDS);
        String preciosId = ArticleData.store("Precios " + word, 80, true, "principal", 1);
        String desechableId = ArticleData.store("Desechable " + word, 10, true, "principal", 1);
        list = ArticleScreen.inventario();
        detalle = ArticleData.inProgram(detalleId, otro.getNombre(), 3);
        precios = ArticleData.inProgram(preciosId, "principal", 1);
        desechable = ArticleData.inProgram(desechableId, "principal", 1);
        // Waits until the program's category list holds the new category, so the detail's selector
        // can find it.
        Fx.waitFor("the category", 60000, () -> FirebaseGlobal.getCategoriaQuery().getQueryList().stream()
                .anyMatch(c -> categoria.getKey().equals(c.getKey())));
        ArticleScreen.search(list, word);
    }

    @AfterEach
    void backToTheList() {
        Fx.run(() -> {
            // Fires the detail's first icon button, which goes back to the list, and does so only
            // when a detail is open; the list needs nothing.
            if (!App.findAll(list.getCenter(), ArticleInfoPane.class).isEmpty()) {
                App.findAll(list.getCenter(), MaterialIconButton.class).get(0).fire();
            }
        });
    }

    /**
     * The card's button at that position: search, edit, deactivate, options.
     */
    private static void cardButton(Article article, int index) {
        Pane card = ArticleScreen.card(list, article);
        // get(index) throws when the card has fewer floating buttons.
        Fx.run(() -> App.findAll(card, MaterialFloatingButton.class).get(index).fire());
    }

    private static ArticleInfoPane info(Article article) {
        cardButton(article, 0);
        // The detail replaces the list's centre content, so it is looked up there after the search
        // button fires.
        return Fx.call(() -> App.findAll(list.getCenter(), ArticleInfoPane.class).get(0));
    }

    /**
     * Edits the text in place as a user does: its edit button, the new text, its save button.
     */
    private static void edit(Parent root, String caption, String text) {
        Fx.run(() -> {
            MaterialEditableText editable = App.findAll(root, MaterialEditableText.class).stream()
                    .filter(e -> caption.equals(e.getLabelDisplay().getText())).findFirst().get();
            editable.getActionButton().fire();
            App.findAll(editable, MaterialTextField.class).get(0).setText(text);
            editable.getActionButton().fire();
        });
    }

    private static Object stored(Article article, String child, Object expected) throws Exception {
        // Reads the value at articles/<id>/<child> through readWhen, passing the expected value.
        return StandInData.readWhen("articles/" + article.getId() + "/" + child, expected);
    }

    @Test
    void theSearchButtonOfACardOpensItsDetailAndBackReturnsToTheList() {
        ArticleInfoPane info = info(detalle);
        assertTrue(Fx.call(() -> App.findAll(info, MaterialDisplayText.class).stream()
                .anyMatch(text -> detalle.getDescription().equals(text.getText()))));

        Fx.run(() -> App.findAll(info, MaterialIconButton.class).get(0).fire());
        assertTrue(Fx.call(() -> App.findAll(list.getCenter(), ArticleInfoPane.class).isEmpty()));
    }

    @Test
    void editingTheInformationFromTheCardStoresIt() throws Exception {
        cardButton(precios, 1);
        Parent dialog = ArticleScreen.window("Editar artículo");
        Fx.run(() -> {
            ArticleScreen.field(dialog, "Contenido").setText("bolsa c/10");
            ArticleScreen.field(dialog, "Costo").setText("45");
            App.button(dialog, "Guardar").fire();
        });

        assertEquals("bolsa c/10", stored(precios, "contenido", "bolsa c/10"));
        // Numbers are compared as doubles, so a whole number stored as an integer still matches.
        assertEquals(45, ((Number) stored(precios, "costo", 45)).doubleValue(), 0.001);
        // The description is not touched in the dialog, and it must still be stored unchanged
        // after the save.
        assertEquals(precios.getDescription(), stored(precios, "description", precios.getDescription()));
    }

    @Test
    void deactivatingFromTheCardTakesTheArticleOutOfTheList() throws Exception {
        cardButton(desechable, 2);
        ArticleScreen.choose("Desactivar");

        assertEquals(false, stored(desechable, "active", false));
        Fx.waitFor("the card gone", 30000, () -> !ArticleScreen.grid(list).getPublicList().contains(desechable));
        // The search stays as it was.
        assertTrue(Fx.call(() -> ArticleScreen.grid(list).getPublicList().stream().allMatch(a -> a.getDescription().contains(word))));
    }

    @Test
    void theDetailDeactivatesAndReactivatesTheArticle() throws Exception {
        ArticleInfoPane info = info(detalle);
        // The second icon button deactivates an active article; on an inactive one it opens the
        // "Reactivar artículo" dialog.
        Fx.run(() -> App.findAll(info, MaterialIconButton.class).get(1).fire());
        ArticleScreen.choose("Desactivar");
        assertEquals(false, stored(detalle, "active", false));

        Fx.run(() -> App.findAll(info, MaterialIconButton.class).get(1).fire());
        ArticleScreen.window("Reactivar artículo");
        ArticleScreen.choose("Reactivar");
        assertEquals(true, stored(detalle, "active", true));
    }

    private static GridPane prices(Article article) {
        Pane card = ArticleScreen.card(list, article);
        return Fx.call(() -> App.findAll(card, GridPane.class).get(0));
    }

    private static MaterialDisplayText at(GridPane grid, int column, int row) {
        // Only texts that are direct children of the grid count, matched by their column and row
        // indexes; get() throws when that cell has no text.
        return Fx.call(() -> App.findAll(grid, MaterialDisplayText.class).stream()
                .filter(text -> text.getParent() == grid && GridPane.getColumnIndex(text) == column && GridPane.getRowIndex(text) == row)
                .findFirst().get());
    }

    /**
     * Clicks the price at that place of the article's card and gives the field of the menu it
     * opens. A change of price draws the cards anew: a click on a card drawn before is repeated on
     * the one shown then.
     */
    private static MaterialTextField editPrice(Article article, int column, int row, String caption) throws InterruptedException {
        // Tries again for up to 30 seconds; on every try it looks up the card and the cell afresh,
        // because cards are redrawn after a price change.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            MaterialDisplayText price = at(prices(article), column, row);
            Fx.run(() -> App.click(price));
            MaterialTextField field = Fx.call(() -> ArticleScreen.shownField(caption));
            if (field != null) {
                return field;
            }
            assertTrue(System.currentTimeMillis() < end, "No field " + caption);
            Thread.sleep(200);
        }
    }

    @Test
    void clickingTheCardPricesEditsTheListPriceAndThePointOfSalePrice() throws Exception {
        ListaPrecios lista = Fx.call(() -> ArticleScreen.grid(list).getLista());

        // Column 1 of row 3 holds the price of the current price list, and the menu field is
        // captioned with that list's name.
        MaterialTextField listField = editPrice(precios, 1, 3, lista.getNombre());
        Fx.run(() -> {
            MaterialTextField field = listField;
            field.setText("150");
            // The ActionEvent submits the field the way pressing Enter would.
            field.textField().fireEvent(new javafx.event.ActionEvent());
        });
        Object cantidad = StandInData.readWhen("listas-precios/" + lista.getKey() + "/lista/" + precios.getKey() + "/cantidad", 150);
        assertEquals(150, ((Number) cantidad).doubleValue(), 0.001);
        Fx.waitFor("the confirmation", 30000, () -> App.shows("¡El precio de la lista '" + lista.getNombre() + "' se actualizó!"));

        // Column 0 of row 3 holds the point-of-sale price.
        MaterialTextField pvField = editPrice(precios, 0, 3, "Punto de Venta");
        Fx.run(() -> {
            MaterialTextField field = pvField;
            field.setText("99.9");
            field.textField().fireEvent(new javafx.event.ActionEvent());
        });
        assertEquals(99.9, ((Number) stored(precios, "precioPuntoVenta", 99.9)).doubleValue(), 0.001);
        Fx.waitFor("the confirmation", 30000, () -> App.shows("¡El precio base del Punto de Venta se actualizó!"));
        // Polls every 100 ms, looking the card up again each time, until the cell shows 99.9
        // formatted as money, for at most 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; !Focus.moneda.format(99.9).equals(Fx.call(at(prices(precios), 0, 3)::getText));
                Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "No new price on the card");
        }
    }

    @Test
    void editingThePricesRecomputesThePointOfSalePriceFromThePercentage() throws Exception {
        ArticleInfoPane info = info(precios);
        Fx.run(() -> App.findAll(info, MaterialIconButton.class).get(2).fire());
        ArticleScreen.choose("Editar precios");
        Parent dialog = ArticleScreen.window("Editar costos");
        // The cost is read when the test runs, because another test may already have changed it; a
        // cost of 45, for example, gives 56.25 at 25 percent.
        double costo = precios.getCosto();

        edit(dialog, "Porcentaje PV", "25");
        assertEquals(costo * 1.25, Double.parseDouble(Fx.call(() -> App.findAll(dialog, MaterialEditableText.class).stream()
                .filter(e -> "Precio base PV".equals(e.getLabelDisplay().getText())).findFirst().get().getText())), 0.001);
        Fx.run(() -> App.button(dialog, "Guardar").fire());

        assertEquals(costo * 1.25, ((Number) stored(precios, "precioPuntoVenta", costo * 1.25)).doubleValue(), 0.001);
        assertEquals(25, ((Number) stored(precios, "porcentajePuntoVenta", 25)).doubleValue(), 0.001);
    }

    @Test
    void volumePricesOfThePointOfSaleAreAddedAndRemoved() throws Exception {
        ArticleInfoPane info = info(precios);
        Fx.run(() -> App.findAll(info, MaterialIconButton.class).get(2).fire());
        ArticleScreen.choose("Precios PV");
        Parent dialog = ArticleScreen.window("Precios del Punto de Venta");
        // The volume price is stored under its piece count, so 12 pieces go to the child named 12.
        String path = "articles-PV/" + precios.getId() + "/12";

        Fx.run(() -> {
            ArticleScreen.field(dialog, "Piezas").setText("0");
            App.button(dialog, "Agregar").fire();
        });
        // Zero pieces are refused with a notice, and nothing is written.
        assertTrue(Fx.call(() -> App.shows("Debes ingresar valores mayores que cero")));

        Fx.run(() -> {
            ArticleScreen.field(dialog, "Piezas").setText("12");
            ArticleScreen.field(dialog, "Precio unitario").setText("9.5");
            App.button(dialog, "Agregar").fire();
        });
        assertEquals(9.5, ((Number) StandInData.readWhen(path + "/precio", 9.5)).doubleValue(), 0.001);
        Fx.waitFor("the confirmation", 30000, () -> App.shows("Guardado exitoso"));
        MaterialTable<?> table = Fx.call(() -> App.findAll(dialog, MaterialTable.class).get(0));
        Fx.waitFor("the row", 30000, () -> App.findAll(table, TableRow.class).stream().anyMatch(row -> !row.isEmpty()));

        // Clicking a filled row removes its price; the path must then read as null.
        Fx.run(() -> App.click(App.findAll(table, TableRow.class).stream().filter(row -> !row.isEmpty()).findFirst().get()));
        assertEquals(null, StandInData.readWhen(path, null));
        Fx.waitFor("the confirmation", 30000, () -> App.shows("Precio removido con éxito"));
        Fx.waitFor("the row gone", 30000, () -> table.getItemList().isEmpty());
        Fx.run(() -> App.button(dialog, "Cerrar").fire());
    }

    @Test
    void theSalesLinkListsTheSalesNewestFirstAndTheDaysUseTheSalesOfThePeriod() {
        ArticleInfoPane info = info(detalle);
        // Both sales, 21 pieces in all, give this average: 21 divided by 28 is 0.75.
        assertTrue(Fx.call(() -> App.shows("Venta diaria promedio: 0.75")));

        edit(info, "Días", "7");
        // With seven days, only the sale from one day ago counts: 14 divided by 7 is 2.
        assertTrue(Fx.call(() -> App.shows("Venta diaria promedio: 2")));

        Fx.run(() -> App.findAll(info, Hyperlink.class).get(0).fire());
        Parent dialog = ArticleScreen.window("Ventas con este artículo");
        List<String> ventas = Fx.call(() -> ((TableView<ArticleSale>) App.findAll(dialog, TableView.class).get(0))
                .getItems().stream().map(ArticleSale::getVentaId).collect(Collectors.toList()));
        // V12, the sale from one day ago, comes before V3, the sale from twenty days ago.
        assertEquals(List.of("V12", "V3"), ventas);
        Fx.run(() -> App.button(dialog, "Cerrar").fire());
    }

    @Test
    void theCategoryKeywordsAndDiscountGroupAreStored() throws Exception {
        ArticleInfoPane info = info(detalle);
        // The notice shows at once, and may give way to a later one.
        assertTrue(Fx.call(() -> {
            MaterialSelector<Categoria> selector = App.findAll(info, MaterialSelector.class).get(0);
            selector.getSelectionModel().select(selector.getItems().stream()
                    .filter(c -> categoria.getKey().equals(c.getKey())).findFirst().get());
            return App.shows("La categoría se actualizó con éxito");
        }));
        assertEquals(categoria.getId(), stored(detalle, "categoriaId", categoria.getId()));

        edit(info, "Palabras clave", "martillo clavo");
        assertEquals("martillo clavo", stored(detalle, "keywords", "martillo clavo"));

        edit(info, "Grupo de descuento", " herramienta ");
        // The surrounding spaces are trimmed before the group is stored.
        assertEquals("herramienta", stored(detalle, "articleGroup", "herramienta"));
        // A blank group is not stored.
        edit(info, "Grupo de descuento", " ");
        // Gives any write from the blank entry time to arrive before the stored value is checked
        // again.
        Thread.sleep(2000);
        assertEquals("herramienta", stored(detalle, "articleGroup", "herramienta"));
    }

    /**
     * On the JavaFX thread.
     */
    private static ExistenciaData row(ArticleInfoPane info, String bodega) {
        // Matches the warehouse name without regard to case, because the stored path uses the
        // lower-case name; it returns null when no row has that name.
        return ((MaterialTable<ExistenciaData>) App.findAll(info, MaterialTable.class).get(0)).getItemList()
                .stream().filter(data -> bodega.equalsIgnoreCase(data.getName())).findFirst().orElse(null);
    }

    @Test
    void addingStockSetsTheWarehouseCountAndClickingARowAdjustsIt() throws Exception {
        Bodega nueva = ArticleData.bodega("Existencia");
        // The count is stored under the warehouse name in lower case.
        String path = "article-inventory/" + detalle.getId() + "/" + nueva.getNombre().toLowerCase() + "/cantidad";
        ArticleInfoPane info = info(detalle);

        Fx.run(() -> App.button(info, "Agregar existencia").fire());
        Parent dialog = ArticleScreen.window("Selecciona la bodega y escribe la cantidad para definir la existencia.");
        Fx.run(() -> {
            ArticleScreen.field(dialog, "Piezas").setText("9");
            App.button(dialog, "Agregar").fire();
        });
        // Adding with no warehouse chosen is refused with a notice.
        assertTrue(Fx.call(() -> App.shows("Selecciona un almacén primero")));
        Fx.run(() -> {
            ArticleScreen.<Bodega>selector(dialog, "Almacén").getSelector().getSelectionModel().select(nueva);
            App.button(dialog, "Agregar").fire();
        });
        assertEquals(9, ((Number) StandInData.readWhen(path, 9)).intValue());
        Fx.waitFor("the confirmation", 30000, () -> App.shows("Existencia actualizada con éxito"));
        Fx.waitFor("the new warehouse in the detail", 30000, () -> row(info, nueva.getNombre()) != null
                && row(info, nueva.getNombre()).getCantidad() == 9);
        // The dialog stays open after a successful add, so the test closes it.
        Fx.run(() -> App.button(dialog, "Cancelar").fire());

        Fx.run(() -> App.click(App.findAll(info, TableRow.class).stream()
                .filter(tableRow -> tableRow.getItem() == row(info, nueva.getNombre())).findFirst().get()));
        MaterialTextField countField = ArticleScreen.menuField(nueva.getNombre().toLowerCase());
        Fx.run(() -> {
            MaterialTextField field = countField;
            field.setText("4");
            field.textField().fireEvent(new javafx.event.ActionEvent());
        });
        assertEquals(4, ((Number) StandInData.readWhen(path, 4)).intValue());
        Map<String, Map<String, Object>> ajustes = (Map<String, Map<String, Object>>) StandInData.when(
                Firebase.getReference("ajustes-inventario").orderByChild("bodegaName").equalTo(nueva.getNombre()), v -> v != null);
        // Only the change from 9 to 4 must be logged, so exactly one adjustment exists for this
        // warehouse; adding stock through the dialog logged none.
        assertEquals(1, ajustes.size(), () -> "Ajustes: " + ajustes);
        Map<String, Object> ajuste = ajustes.values().iterator().next();
        assertEquals(9, ((Number) ajuste.get("anterior")).intValue());
        assertEquals(4, ((Number) ajuste.get("cantidad")).intValue());
        assertEquals(detalle.getId(), ((Map<String, Object>) ajuste.get("article")).get("id"));
        // The detail's table must catch up with the stored count of 4.
        Fx.waitFor("the adjusted count in the detail", 30000, () -> row(info, nueva.getNombre()).getCantidad() == 4);
    }
}

package com.lanteria.cmcomercial.compra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.CompraHistoryList;
import com.lanteria.cmcomercial.CompraOrdenList;
import com.lanteria.cmcomercial.ComprasList;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.PurchaseDrawer;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.Start;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.cmcomercial.venta.CompraDrawer;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableRow;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Compras screen: its order lists, the new order of the "Nueva nota" tab and the note-only
 * purchase.
 */
class PurchaseTabPaneTest {

    private static PurchaseTabPane pane;

    @BeforeAll
    static void open() {
        // Opened once by its menu name and cast to the screen's pane type; every test uses this
        // instance.
        pane = (PurchaseTabPane) App.openPane("Compras");
    }

    /**
     * The drawer is a private field of the pane, so it is read by reflection. If the field is
     * renamed, this fails with NoSuchFieldException.
     */
    private static CompraDrawer drawer() throws Exception {
        Field field = PurchaseTabPane.class.getDeclaredField("drawer");
        field.setAccessible(true);
        return (CompraDrawer) field.get(pane);
    }

    private static void key(Node node, KeyCode code) {
        // Dispatches a KEY_PRESSED event with empty character and text and no modifiers straight
        // to the node, where the screen's key handlers receive it.
        Event.fireEvent(node, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
    }

    /**
     * Space, the article search, then the quantity dialog, as the Nueva nota tab does.
     */
    private static void addWithSpace(Article article, int cantidad) {
        // Space on the pane opens the article search window.
        Fx.run(() -> key(pane, KeyCode.SPACE));
        Parent search = Compras.waitWindow("Descripción del producto");
        Fx.run(() -> Compras.field(search, "Descripción del producto").setText(article.getDescription()));
        // The description filter must narrow the table to exactly one row, which the unique
        // description ensures, so that selecting index 0 and pressing Enter picks this article.
        Fx.waitFor("the article found", 30000, () -> {
            MaterialTable<?> table = App.findAll(search, MaterialTable.class).get(0);
            return table.getTable().getItems().size() == 1;
        });
        Fx.run(() -> {
            MaterialTable<?> table = App.findAll(search, MaterialTable.class).get(0);
            table.getTable().getSelectionModel().select(0);
            key(Compras.field(search, "Descripción del producto").textField(), KeyCode.ENTER);
        });
        // The quantity dialog counts as ready only once the window titled Vender artículo holds a
        // MoneyTextField.
        Fx.waitFor("the quantity dialog", 30000, () -> Compras.window("Vender artículo") != null
                && !App.findAll(Compras.window("Vender artículo"), MoneyTextField.class).isEmpty());
        Fx.run(() -> {
            // Setting the quantity and pressing Agregar in the same FX call adds the line to the
            // drawer's table.
            Compras.field(Compras.window("Vender artículo"), "Cantidad").setText(String.valueOf(cantidad));
            Compras.press("Vender artículo", "Agregar");
        });
    }

    @Test
    void anOrderRegisteredOnTheNewNoteTabIsListedInProcessForItsWarehouse() throws Exception {
        Provider provider = Compras.provider();
        Article tornillo = Compras.article(12.5);
        Article taquete = Compras.article(3);
        Bodega bodega = Compras.bodega();
        CompraDrawer drawer = drawer();

        addWithSpace(tornillo, 4);
        addWithSpace(taquete, 10);
        assertEquals(2, (int) Fx.call(() -> drawer.getArticlesTable().getItemList().size()));
        // The drawer's edit icon picks the provider.
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).get(0).fire());
        Parent selector = Compras.waitWindow("Selección de Proveedor");
        // The unique commercial name filters the selector, so Seleccionar takes this provider, as
        // the next assertion checks.
        Fx.run(() -> Compras.field(selector, "Busca un proveedor").setText(provider.getNombreComercial()));
        Fx.run(() -> Compras.press("Selección de Proveedor", "Seleccionar"));
        assertEquals(provider.getKey(), Fx.call(() -> drawer.getSelectedProveedor().getKey()));

        // Tab 2 is the Nueva nota tab, whose save button registers the order.
        Fx.run(() -> App.click(pane.getTabs().getTabAt(2)));
        // The save button is the pane's first floating button that is not one of the drawer's own.
        MaterialFloatingButton save = Fx.call(() -> App.findAll(pane, MaterialFloatingButton.class).stream()
                .filter(b -> App.findAll(drawer, MaterialFloatingButton.class).indexOf(b) < 0).findFirst().get());
        Fx.run(save::fire);
        Parent registrar = Compras.waitWindow("Registrar orden de compra");
        Fx.run(() -> {
            // The window's first MaterialSelector is the warehouse choice. Credit days of 30 are
            // typed in the same FX call before Registrar.
            App.findAll(registrar, MaterialSelector.class).get(0).getSelectionModel().select(bodega);
            Compras.field(registrar, "Días de crédito").setText("30");
            Compras.press("Registrar orden de compra", "Registrar");
        });

        // Polls the program's purchase query until an order of this provider appears. The provider
        // is new, so the first match is this order.
        Fx.waitFor("the order in process", 30000, () -> FirebaseGlobal.getCompraMultipleQuery().getQueryList().stream()
                .anyMatch(c -> c.getProveedor() != null && provider.getKey().equals(c.getProveedor().getId())));
        Compra compra = Fx.call(() -> FirebaseGlobal.getCompraMultipleQuery().getQueryList().stream()
                .filter(c -> provider.getKey().equals(c.getProveedor().getId())).findFirst().get());
        // Order keys are C followed by digits.
        assertTrue(compra.getKey().matches("C\\d+"), compra.getKey());
        Map<?, ?> stored = (Map<?, ?>) StandInData.read(Firebase.getReference("purchases/" + compra.getKey()));
        assertEquals(bodega.getKey(), stored.get("bodegaId"));
        assertEquals(Compra.TIPO_FACTURA, stored.get("tipo"));
        assertEquals(30L, ((Number) stored.get("dias")).longValue());
        // 80.0 is 4 × 12.5 + 10 × 3 = 50 + 30, the two lines at their articles' costs.
        assertEquals(80.0, compra.getImporteTotal(), 0.001);
        // The article records the ordered quantity under enCompra, keyed by the order's key.
        Object enCompra = StandInData.readWhen("articles/" + tornillo.getKey() + "/enCompra/" + compra.getKey() + "/cantidad", 4);
        assertEquals(4L, ((Number) enCompra).longValue());
        // The order's PDF is written under documentos with the key in its name. After the file
        // exists, a half-second pause comes before its text is read.
        File pdf = new File("documentos", "orden_compra_" + compra.getKey() + ".pdf");
        Fx.waitFor("the order's PDF", 30000, pdf::exists);
        Thread.sleep(500);
        String text;
        try (InputStream in = new FileInputStream(pdf)) {
            text = ArticleScreen.pdfText(in);
        }
        assertTrue(text.contains("Orden de compra " + compra.getKey()) && text.contains(tornillo.getDescription()), text);
        // The form is empty again and the screen back on the orders in process, which list it.
        assertEquals(0, (int) Fx.call(() -> drawer.getArticlesTable().getItemList().size()));
        // The order must appear in the first table of some CompraOrdenList on the pane.
        Fx.waitFor("the order in the list in process", 30000, () -> App.findAll(pane, CompraOrdenList.class).stream()
                .anyMatch(list -> App.findAll(list, MaterialTable.class).get(0).getItemList().stream()
                        .anyMatch(c -> compra.getKey().equals(((Compra) c).getKey()))));
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    /**
     * The provider picked with the drawer's edit icon, the only way this drawer has (the tab's
     * dropdown only offers "Nueva nota"); then the Nueva nota tab opens.
     */
    private static void pickProvider(CompraDrawer drawer, Provider provider) {
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).get(0).fire());
        Parent selector = Compras.waitWindow("Selección de Proveedor");
        Fx.run(() -> Compras.field(selector, "Busca un proveedor").setText(provider.getNombreComercial()));
        Fx.run(() -> Compras.press("Selección de Proveedor", "Seleccionar"));
        Fx.run(() -> App.click(pane.getTabs().getTabAt(2)));
    }

    private static void clickLine(CompraDrawer drawer, ArticleSale line) {
        // Rows are matched by identity with the line object and only once rendered. Clicking the
        // row opens the line's menu with Cambiar costo and Remover.
        Fx.waitFor("the line's row", 30000, () -> App.findAll(drawer, TableRow.class).stream().anyMatch(r -> r.getItem() == line));
        Fx.run(() -> App.click(App.findAll(drawer, TableRow.class).stream().filter(r -> r.getItem() == line).findFirst().get()));
    }

    @Test
    void theNewOrderDrawerRemovesALineChangesItsCostAndClearsTheList() throws Exception {
        CompraDrawer drawer = drawer();
        Article tornillo = Compras.article(12.5);
        Article taquete = Compras.article(3);
        pickProvider(drawer, Compras.provider());
        // Without articles there is nothing to register.
        MaterialFloatingButton save = Fx.call(() -> App.findAll(pane, MaterialFloatingButton.class).stream()
                .filter(b -> App.findAll(drawer, MaterialFloatingButton.class).indexOf(b) < 0).findFirst().get());
        // Saving with no lines is refused with a message.
        Fx.run(save::fire);
        Fx.waitFor("the empty-list refusal", 30000, () -> App.shows("No ha agregado ningún artículo a la venta"));

        addWithSpace(tornillo, 4);
        addWithSpace(taquete, 10);
        List<ArticleSale> lines = Fx.call(() -> new ArrayList<>(drawer.getArticlesTable().getItemList()));
        // 4 × 12.5 + 10 × 3 = 80.00, shown with the currency prefix.
        assertTrue(Fx.call(() -> App.shows(R.MONEDA + " 80.00")));

        clickLine(drawer, lines.get(0));
        Fx.run(() -> Compras.clickItem("Cambiar costo"));
        Parent costo = Compras.waitWindow("Escribe el nuevo costo del artículo:");
        Fx.run(() -> {
            Compras.field(costo, "Costo nuevo").setText("20");
            Compras.press("Escribe el nuevo costo del artículo:", "Cambiar");
        });
        // The new cost is written into the drawer's line object itself, and the total becomes 4 ×
        // 20 + 10 × 3 = 80 + 30 = 110.00.
        assertEquals(20, lines.get(0).getCosto(), 0.001);
        Fx.waitFor("the new total", 30000, () -> App.shows(R.MONEDA + " 110.00"));

        clickLine(drawer, lines.get(1));
        Fx.run(() -> Compras.clickItem("Remover"));
        // Remover leaves only the first line, still the same object.
        assertEquals(List.of(lines.get(0)), Fx.call(() -> new ArrayList<>(drawer.getArticlesTable().getItemList())));

        // A registration needs the days of credit.
        Fx.run(save::fire);
        Compras.waitWindow("Registrar orden de compra");
        // Registrar without days of credit asks for them, naming the selected provider. Cancelar
        // then closes the window.
        Fx.run(() -> Compras.press("Registrar orden de compra", "Registrar"));
        Fx.waitFor("the missing days", 30000, () -> App.shows("Escribe los días de crédito para la orden de compra al proveedor "
                + drawer.getSelectedProveedor().getNombreComercial() + ":"));
        Fx.run(() -> Compras.press("Registrar orden de compra", "Cancelar"));

        // Among the drawer's icon buttons that are in a scene, the second opens the menu with
        // Limpiar lista. The first is the provider edit icon.
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).stream().filter(b -> b.getScene() != null).skip(1).findFirst().get().fire());
        Fx.run(() -> Compras.clickItem("Limpiar lista"));
        assertEquals(0, (int) Fx.call(() -> drawer.getArticlesTable().getItemList().size()));
        // The X drops the provider too, and the screen goes back to the orders in process.
        addWithSpace(taquete, 1);
        // The third shown icon button is the X. It drops the lines and the provider and returns
        // the screen to tab 0, as the three assertions check.
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).stream().filter(b -> b.getScene() != null).skip(2).findFirst().get().fire());
        assertEquals(null, Fx.call(drawer::getSelectedProveedor));
        assertEquals(0, (int) Fx.call(() -> drawer.getArticlesTable().getItemList().size()));
        assertEquals(0, (int) Fx.call(() -> pane.getTabs().getSelectedTabIndex()));
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    @Test
    void aNoteOnlyPurchaseIsRegisteredForTheProviderPickedOnTheTabAndOpensFromTheDashboard() throws Exception {
        Provider provider = Compras.provider();
        // With the screen on tab 0, clicking tab 2 opens the Buscar proveedor menu. The assertions
        // below require the tab to stay at 0 and the menu to have no Listo button.
        Fx.run(() -> App.click(pane.getTabs().getTabAt(0)));
        Fx.run(() -> App.click(pane.getTabs().getTabAt(2)));
        Parent menu = Compras.waitWindow("Buscar proveedor");
        // Only a note can be made from here, and the screen stays where it was.
        assertEquals(0, (int) Fx.call(() -> pane.getTabs().getSelectedTabIndex()));
        assertTrue(Fx.call(() -> App.findAll(menu, Button.class).stream().noneMatch(b -> "Listo".equals(b.getText()))));
        Fx.run(() -> {
            Compras.field(menu, "Buscar proveedor").setText(provider.getNombreComercial());
            // The provider is selected in the menu's table by key after the name filter is typed,
            // then Nueva nota opens the note form.
            MaterialTable<Provider> proveedores = App.findAll(menu, MaterialTable.class).get(0);
            proveedores.getTable().getSelectionModel().select(proveedores.getItemList().stream()
                    .filter(p -> provider.getKey().equals(p.getKey())).findFirst().get());
            App.button(menu, "Nueva nota").fire();
        });
        Parent nota = Compras.waitWindow("Agregar nota de compra");
        // An empty form is refused. With 2.5 days the form is refused again as a days error; with
        // 30 days and the R radio it is stored, and the stored tipo then reads TIPO_REMISION.
        Fx.run(() -> Compras.press("Agregar nota de compra", "Agregar"));
        Fx.waitFor("the empty fields", 30000, () -> App.shows("Debes llenar todos los campos"));
        Fx.run(() -> {
            Compras.field(nota, "Total").setText("1500");
            Compras.field(nota, "Días de crédito restantes").setText("2.5");
            Compras.press("Agregar nota de compra", "Agregar");
        });
        Fx.waitFor("the wrong days", 30000, () -> App.shows("Error en el campo de días de crédito"));
        Fx.run(() -> {
            Compras.field(nota, "Días de crédito restantes").setText("30");
            App.findAll(nota, MaterialRadioButton.class).stream().filter(r -> "R".equals(r.getText())).findFirst().get().setSelected(true);
            Compras.press("Agregar nota de compra", "Agregar");
        });

        Fx.waitFor("the note stored", 30000, () -> FirebaseGlobal.getCompraMultipleQuery().getQueryList().stream()
                .anyMatch(c -> c.getProveedor() != null && provider.getKey().equals(c.getProveedor().getId())));
        Compra compra = Fx.call(() -> FirebaseGlobal.getCompraMultipleQuery().getQueryList().stream()
                .filter(c -> provider.getKey().equals(c.getProveedor().getId())).findFirst().get());
        // A note is stored already received and finished, with totalManual holding the typed total
        // and three entries in statusChanges.
        Map<?, ?> stored = (Map<?, ?>) StandInData.read(Firebase.getReference("purchases/" + compra.getKey()));
        assertEquals(1500.0, ((Number) stored.get("totalManual")).doubleValue(), 0.001);
        assertEquals(Compra.TIPO_REMISION, stored.get("tipo"));
        assertEquals(30L, ((Number) stored.get("dias")).longValue());
        assertEquals("recibida", stored.get("status"));
        assertEquals("finished", stored.get("orderStatus"));
        assertEquals(3, ((List<?>) stored.get("statusChanges")).size());
        // The provider was for this note only.
        assertEquals(null, Fx.call(() -> drawer().getSelectedProveedor()));
        // Numbered as the orders are, it opens from the dashboard's lists, which only pass on
        // purchase numbers ("C...").
        assertTrue(compra.getKey().matches("C\\d+"), compra.getKey());
        // Opening the tab by the name, four colons and the key selects tab 3. It puts the key into
        // the history filter and loads the purchase into the PurchaseDrawer beside that list.
        Fx.run(() -> Start.ACTUAL_BIG_LAYOUT.showTab("Compras::::" + compra.getKey()));
        assertEquals(3, (int) Fx.call(() -> pane.getTabs().getSelectedTabIndex()));
        CompraHistoryList history = Fx.call(() -> App.findAll(pane, CompraHistoryList.class).get(0));
        assertEquals(compra.getKey(), Fx.call(() -> Compras.field(history, "Filtra por proveedor, usuario o ID").getText()));
        assertEquals(compra.getKey(), Fx.call(() -> App.findAll(history.getParent(), PurchaseDrawer.class).get(0).getCompra().getKey()));
        // The filtered history list must come to include the purchase.
        Fx.waitFor("the purchase listed", 30000, () -> App.findAll(history, ComprasList.class).get(0)
                .getTable().getItems().stream().anyMatch(c -> compra.getKey().equals(c.getKey())));
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

}

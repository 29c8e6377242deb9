/*
 * Drives the Ventas SaleTabPane through its own JavaFX controls after App.signIn, in three tests:
 * one sale from order to assembly, shipment and two payments; one note registered from the tab's
 * client dropdown; and the checks and edits on an order before it is registered. Each test makes
 * uniquely named clients and articles through the fixtures, so runs do not collide with data
 * already stored. Controls are found by type, by index or by lookup id, and all UI work goes
 * through Fx.run or Fx.call. Stored values are checked with StandInData.readWhen and Fx.waitFor,
 * given the expected value, rather than read once. Each test notes App.ERRORS.size() first and
 * ends with noErrorsSince, so errors left by earlier tests are not counted against it.
 */
package com.lanteria.cmcomercial.venta;

import static com.lanteria.cmcomercial.venta.VentaFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.ArmadoPane;
import com.lanteria.cmcomercial.Banco;
import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.VentaFinishedList;
import com.lanteria.cmcomercial.VentaOrdenList;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.articles.ArticleSearchTable;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.event.Event;
import javafx.scene.control.Labeled;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Ventas screen: a new order in the "Nueva nota" tab, a note, and a sale's whole life.
 */
class SaleTabPaneTest {

    /**
     * Runs once for the class, before any test opens a pane, since every test reads and writes
     * server data.
     */
    @BeforeAll
    static void signIn() {
        App.signIn();
    }

    /**
     * The first stream only decides that a matching sale exists, with up to 30000 passed as the
     * wait limit. The second stream, run through Fx.call, returns that sale. A sale matches when
     * its client's id equals the Cliente's key. Both streams read the same query list.
     */
    private static Venta saleOf(Cliente cliente) {
        Fx.waitFor("the sale of " + cliente.getNombreComercial(), 30000, () -> FirebaseGlobal.getVentaQuery().getQueryList().stream()
                .anyMatch(v -> v.getCliente() != null && cliente.getKey().equals(v.getCliente().getId())));
        return Fx.call(() -> FirebaseGlobal.getVentaQuery().getQueryList().stream()
                .filter(v -> cliente.getKey().equals(v.getCliente().getId())).findFirst().get());
    }

    /**
     * Adds an article from the search table of the "Nueva nota" tab, as its "+" and "Agregar" do.
     */
    private static void add(SaleTabPane pane, Article article, String cantidad) {
        // The first ArticleSearchTable under the pane is taken, which is the one in the "Nueva
        // nota" tab.
        ArticleSearchTable table = Fx.call(() -> App.findAll(pane, ArticleSearchTable.class).get(0));
        // Typing the description filters the table, and the "+" button only appears once a
        // matching row is shown.
        Fx.run(() -> App.findAll(table, MaterialTextField.class).get(0).setText(article.getDescription()));
        // applyCss and layout run before lookup, because a row's "+" is not in the scene graph
        // until the table has been laid out.
        Fx.waitFor("the article in the search table", 30000, () -> {
            table.applyCss();
            table.layout();
            Node plus = table.lookup("#plus_button");
            return plus != null && plus.isVisible();
        });
        // The looked-up node is cast to MaterialIconButton, so the "#plus_button" id must stay on
        // that button type.
        Fx.run(() -> ((MaterialIconButton) table.lookup("#plus_button")).fire());
        // The "Descuento" window must be open before its "Cantidad" field is filled and "Agregar"
        // is pressed.
        Parent menu = window("Descuento");
        Fx.run(() -> field(menu, "Cantidad").setText(cantidad));
        Fx.run(() -> App.button(menu, "Agregar").fire());
    }

    @Test
    void aSaleIsOrderedWithTwoArticlesAssembledShippedAndPaidInTwoPayments() throws Exception {
        // Errors logged before this point belong to other tests and are not checked here.
        int errors = App.ERRORS.size();
        Cliente cliente = cliente(StandInData.unique("Ferretería "));
        // The fourth argument is the stock checked below: 10 tubes less the 3 sold leaves 7, and 8
        // elbows less the 4 sold leaves 4.
        Article tubo = article(StandInData.unique("Tubo "), 100, 60, 10);
        Article codo = article(StandInData.unique("Codo "), 25, 10, 8);
        SaleTabPane pane = pane();

        // The order tab, reached as the dropdown's "Nueva orden" would select it; the client comes
        // from the edit icon.
        Fx.run(() -> pane.getTabs().getTabAt(2).select());
        // The drawer's first icon button opens "Selección de Cliente".
        VentaDrawer drawer = Fx.call(() -> App.findAll(pane, VentaDrawer.class).get(0));
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).get(0).fire());
        Parent selector = window("Selección de Cliente");
        Fx.run(() -> App.findAll(selector, MaterialTextField.class).get(0).setText(cliente.getNombreComercial()));
        // "Seleccionar" is fired again on every check until the drawer holds this very Cliente
        // instance, because the filtered list may not yet show the client when the text is set.
        Fx.waitFor("the client picked", 30000, () -> {
            App.button(selector, "Seleccionar").fire();
            return drawer.getSelectedCliente() == cliente;
        });

        add(pane, tubo, "3");
        add(pane, codo, "4");
        // Two articles give two lines, so each add call must land in its own line.
        Fx.waitFor("two lines", 30000, () -> drawer.getVentaTable().getItemList().size() == 2);

        // Only a visible floating button with a parent is the one that opens "Registrar orden de
        // venta". The other floating buttons in the pane are skipped.
        Fx.run(() -> App.findAll(pane, MaterialFloatingButton.class).stream()
                .filter(b -> b.getParent() != null && b.isVisible()).findFirst().get().fire());
        Parent registrar = window("Registrar orden de venta");
        // The first text field of the dialog gets 30. The assertions below do not check it.
        Fx.run(() -> App.findAll(registrar, MaterialTextField.class).get(0).setText("30"));
        press("Registrar orden de venta", "Registrar");

        Venta venta = saleOf(cliente);
        String path = "sales/" + venta.getKey();
        // Keys are "V" followed by digits. The lists sort by that number.
        assertTrue(venta.getKey().matches("V\\d+"), venta.getKey());
        // The total is 3 × 100 + 4 × 25 = 400.
        assertEquals(400.0, ((Number) StandInData.readWhen(path + "/importeTotal", 400)).doubleValue(), 0.001);
        assertEquals(2, ((List<?>) StandInData.read(Firebase.getReference(path + "/articles"))).size());
        // Registering reserves the tubes under the article's enVenta entry for this sale, keyed by
        // the sale's key.
        assertNotNull(StandInData.readWhen("articles/" + tubo.getKey() + "/enVenta/" + venta.getKey() + "/cantidad", 3));
        File pdf = new File("documentos/orden_venta_" + venta.getKey() + ".pdf");
        // The PDF is checked only once it has bytes, and its text must hold the sale key and both
        // descriptions.
        Fx.waitFor("the order as PDF", 30000, () -> pdf.length() > 0);
        String texto;
        try (InputStream in = new FileInputStream(pdf)) {
            texto = ArticleScreen.pdfText(in);
        }
        assertTrue(texto.contains(venta.getKey()) && texto.contains(tubo.getDescription()) && texto.contains(codo.getDescription()), texto);

        // Assembled from the in-process list: the stock leaves the warehouse.
        SaleDrawer sale = open(pane, 0, venta);
        Fx.run(() -> App.button(sale, "Registrar armado").fire());
        // The assembly pane opens inside the SaleTabPane, not in the SaleDrawer, so it is searched
        // for from the pane.
        ArmadoPane armado = Fx.call(() -> App.findAll(pane, ArmadoPane.class).get(0));
        // From the warehouse that holds the stock, as the user picks it.
        Fx.run(() -> App.findAll(armado, MaterialSelector.class).stream()
                .filter(almacenes -> almacenes.getItems().contains(FirebaseGlobal.findBodegaByName(BODEGA)))
                .findFirst().get().getSelectionModel().select(FirebaseGlobal.findBodegaByName(BODEGA)));
        // Every ArticleSale of the sale must have its "#recibidas_field" drawn, identified by its
        // user data, before the quantities are filled.
        Fx.waitFor("both lines drawn", 30000, () -> {
            armado.applyCss();
            armado.layout();
            return armado.lookupAll("#recibidas_field").stream().map(Node::getUserData).collect(Collectors.toSet())
                    .containsAll(venta.getArticles());
        });
        // Each field gets the line's full quantity, 3 and 4, so the whole order is assembled. The
        // second floating button then asks for confirmation.
        Fx.run(() -> {
            for (Node field : armado.lookupAll("#recibidas_field")) {
                MoneyTextField piezas = (MoneyTextField) field;
                piezas.setText(String.valueOf(((ArticleSale) piezas.getUserData()).getCantidad()));
            }
            App.findAll(armado, MaterialFloatingButton.class).get(1).fire();
        });
        press("Confirmar armado", "Confirmar");
        assertEquals("armada", StandInData.readWhen(path + "/status", "armada"));
        // Stock for BODEGA drops from 10 to 7 for tubes, and from 8 to 4 for elbows.
        assertEquals(7L, StandInData.readWhen("article-inventory/" + tubo.getKey() + "/" + BODEGA + "/cantidad", 7));
        assertEquals(4L, StandInData.readWhen("article-inventory/" + codo.getKey() + "/" + BODEGA + "/cantidad", 4));
        assertEquals(400.0, ((Number) StandInData.readWhen(path + "/armado/importeTotal", 400)).doubleValue(), 0.001);

        // The shipment button is only looked for after assembly, since it appears only once the
        // sale is "armada".
        Fx.waitFor("the shipment button", 30000, () -> App.findAll(sale, javafx.scene.control.Button.class).stream()
                .anyMatch(b -> "Confirmar envío".equals(b.getText())));
        Fx.run(() -> App.button(sale, "Confirmar envío").fire());
        press("Envío de orden", "Confirmar");
        // Shipping sets orderStatus to "finished". The status field keeps "armada" until payment.
        assertEquals("finished", StandInData.readWhen(path + "/orderStatus", "finished"));
        // A sent order leaves the in-process list when it is cleared, and joins the sent list when
        // that one is reloaded.
        VentaOrdenList enProceso = Fx.call(() -> App.findAll(pane, VentaOrdenList.class).get(0));
        Fx.run(() -> App.button(enProceso, "Limpiar lista").fire());
        // After "Limpiar lista" the shipped sale must be gone from the in-process table.
        assertTrue(Fx.call(() -> App.findAll(enProceso, MaterialDesignTable.class).get(0).getTable().getItems().contains(venta)) == false);
        Fx.run(() -> pane.getTabs().getTabAt(1).select());
        VentaFinishedList enviadas = Fx.call(() -> App.findAll(pane, VentaFinishedList.class).get(0));
        // The sent list needs "Recargar" before the sale shows there and can be opened from tab 1.
        Fx.run(() -> App.button(enviadas, "Recargar").fire());

        // Paid in two payments from the sent list: what is owed falls by each, the account grows.
        Banco banco = StandInData.insertBank(1000);
        // The bank starts with capital 1000, so each payment can be traced as a rise in that
        // capital.
        SaleDrawer enviada = open(pane, 1, venta);
        // Nothing has been paid yet, so the whole 400 is owed.
        Fx.waitFor("400 owed", 30000, () -> venta.getPagoFaltante() == 400);
        abonar(enviada, banco, "150");
        Fx.waitFor("the dialog closed", 30000, () -> closed("Abonar a venta"));
        assertEquals(150.0, ((Number) StandInData.readWhen(path + "/abonos/0/cantidadAbonada", 150)).doubleValue(), 0.001);
        // A payment of 150 raises the capital from 1000 to 1150 and lowers the amount owed from
        // 400 to 250.
        assertEquals(1150.0, ((Number) StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 1150)).doubleValue(), 0.001);
        Fx.waitFor("250 owed", 30000, () -> venta.getPagoFaltante() == 250);
        abonar(enviada, banco, "250");
        Fx.waitFor("the dialog closed", 30000, () -> closed("Abonar a venta"));
        // The second payment of 250 brings the capital to 1400 and pays off the rest.
        assertEquals(1400.0, ((Number) StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 1400)).doubleValue(), 0.001);
        // Once the total is paid, orderStatus becomes "liquidado" and status becomes "pagada".
        assertEquals("liquidado", StandInData.readWhen(path + "/orderStatus", "liquidado"));
        assertEquals("pagada", StandInData.readWhen(path + "/status", "pagada"));
        Fx.waitFor("nothing owed", 30000, () -> venta.getPagoFaltante() == 0 && venta.getTotalAbonado() == 400);
        noErrorsSince(errors);
    }

    @Test
    void aNoteIsRegisteredForTheClientPickedOnTheTabWithItsTotalAndStatusOnly() throws Exception {
        // Clicking tab 2 opens the "Buscar cliente" dropdown while tab 0 stays selected, as the
        // next assertion shows.
        int errors = App.ERRORS.size();
        Cliente cliente = cliente(StandInData.unique("Abarrotes "));
        SaleTabPane pane = pane();

        // The tab does not open without a client: its dropdown offers the clients and a note.
        Fx.run(() -> App.click(pane.getTabs().getTabAt(2)));
        Parent menu = window("Buscar cliente");
        assertEquals(0, Fx.call(() -> pane.getTabs().getSelectedTabIndex()));
        Fx.run(() -> App.findAll(menu, MaterialTextField.class).get(0).setText(cliente.getNombreComercial()));
        // The table's generic type is unchecked, because the fixture returns the raw MaterialTable
        // class.
        MaterialTable<Cliente> clientes = first(menu, MaterialTable.class);
        Fx.waitFor("the client in the dropdown", 30000, () -> clientes.getItemList().stream()
                .anyMatch(c -> c.getKey().equals(cliente.getKey())));
        // Selecting the client and firing "Nueva nota" happen in one FX call, so the button sees
        // the selection.
        Fx.run(() -> {
            clientes.getTable().getSelectionModel().select(cliente);
            App.button(menu, "Nueva nota").fire();
        });

        Parent nota = window("Agregar nota de venta");
        press("Agregar nota de venta", "Agregar");
        assertTrue(Fx.call(() -> App.shows("Debes llenar todos los campos")));
        // Choosing "Enviada" is what stores two status changes, "armada" then "enviada". The "R"
        // radio stores Venta.TIPO_REMISION.
        Fx.run(() -> {
            field(nota, "Total").setText("1500");
            field(nota, "Días de crédito restantes").setText("15");
            MaterialSelector<String> status = App.findAll(nota, MaterialSelector.class).get(0);
            status.getSelectionModel().select("Enviada");
            App.findAll(nota, RadioButton.class).stream().filter(r -> r.getText().equals("R")).findFirst().get().setSelected(true);
        });
        press("Agregar nota de venta", "Agregar");

        Venta venta = saleOf(cliente);
        // Numbered like every sale, as the lists sort them by that number.
        assertTrue(venta.getKey().matches("V\\d+"), venta.getKey());
        String path = "sales/" + venta.getKey();
        // A note keeps its total in totalManual, not in importeTotal, and has no article lines.
        assertEquals(1500.0, ((Number) StandInData.readWhen(path + "/totalManual", 1500)).doubleValue(), 0.001);
        assertEquals(Venta.TIPO_REMISION, StandInData.readWhen(path + "/tipo", Venta.TIPO_REMISION));
        assertEquals(15L, StandInData.readWhen(path + "/dias", 15));
        assertEquals("finished", StandInData.readWhen(path + "/orderStatus", "finished"));
        // The index order matters: "armada" is at 0 and "enviada" is at 1.
        assertEquals("enviada", StandInData.readWhen(path + "/statusChanges/1/status", "enviada"));
        assertEquals("armada", StandInData.readWhen(path + "/statusChanges/0/status", "armada"));
        // Closing the note lets go of the client.
        Fx.waitFor("the note closed", 30000, () -> closed("Agregar nota de venta"));
        Fx.run(() -> pane.getTabs().getTabAt(1).select());
        // The sent list shows the note without a "Recargar", unlike the order in the first test.
        Fx.waitFor("the note among the sent orders", 30000, () -> App.findAll(App.findAll(pane, VentaFinishedList.class).get(0),
                MaterialDesignTable.class).get(0).getTable().getItems().stream().anyMatch(v -> ((Venta) v).getKey().equals(venta.getKey())));
        noErrorsSince(errors);
    }

    @Test
    void theOrderInTheMakingIsCheckedEditedAndClearedBeforeItIsRegistered() throws Exception {
        // Tubes start with a stock of 5, which the quantity checks below depend on.
        int errors = App.ERRORS.size();
        Cliente cliente = cliente(StandInData.unique("Tlapalería "));
        Article tubo = article(StandInData.unique("Tubo "), 100, 60, 5);
        Article codo = article(StandInData.unique("Codo "), 25, 10, 8);
        SaleTabPane pane = pane();
        Fx.run(() -> pane.getTabs().getTabAt(2).select());
        VentaDrawer drawer = Fx.call(() -> App.findAll(pane, VentaDrawer.class).get(0));
        // The register button is the floating button that is not inside the drawer.
        MaterialFloatingButton registrar = Fx.call(() -> App.findAll(pane, MaterialFloatingButton.class).stream()
                .filter(b -> App.findAll(drawer, MaterialFloatingButton.class).contains(b) == false).findFirst().get());

        // Registering needs a client, then an article.
        Fx.run(registrar::fire);
        // With neither a client nor an article, the client is checked first.
        assertTrue(Fx.call(() -> App.shows("No ha seleccionado un cliente para la orden de venta")));
        Fx.run(() -> drawer.setSelectedCliente(cliente));
        // With a client but no lines, the article check is next.
        Fx.run(registrar::fire);
        assertTrue(Fx.call(() -> App.shows("No ha agregado ningún artículo a la venta")));

        // No more than the available stock goes in one line.
        add(pane, tubo, "6");
        // Asking for 6 when 5 are in stock is refused.
        Fx.waitFor("the refusal", 30000, () -> App.shows("No hay suficientes disponibles"));
        // The first 3 go in. A second 3 would make 6, over the stock of 5, and the final 2 brings
        // the line to exactly 5. Lines for the same article merge into one.
        add(pane, tubo, "3");
        add(pane, tubo, "3");
        add(pane, tubo, "2");
        Fx.waitFor("five tubes in one line", 30000, () -> drawer.getVentaTable().getItemList().size() == 1
                && drawer.getVentaTable().getItemList().get(0).getCantidad() == 5);

        // The space bar opens the article search and its price dialog.
        Fx.run(() -> Event.fireEvent(pane, new KeyEvent(KeyEvent.KEY_PRESSED, " ", " ", KeyCode.SPACE, false, false, false, false)));
        // The space bar on the pane opens the "Descripción del producto" search.
        Parent search = window("Descripción del producto");
        Fx.run(() -> field(search, "Descripción del producto").setText(codo.getDescription()));
        Fx.waitFor("the article found", 30000, () -> App.findAll(search, MaterialTable.class).stream()
                .anyMatch(t -> t.getTable().getItems().size() == 1 && t.getTable().getItems().get(0) == codo));
        // DOWN then ENTER on the search field picks the single found row and opens "Vender
        // artículo".
        Fx.run(() -> {
            TextField text = field(search, "Descripción del producto").textField();
            Event.fireEvent(text, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DOWN, false, false, false, false));
            Event.fireEvent(text, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        Parent vender = window("Vender artículo");
        Fx.run(() -> field(vender, "Cantidad").setText("2"));
        press("Vender artículo", "Agregar");
        Fx.waitFor("the second line", 30000, () -> drawer.getVentaTable().getItemList().size() == 2);

        // A line's price is changed, then the line is removed, from its menu.
        ArticleSale linea = Fx.call(() -> drawer.getVentaTable().getItemList().stream()
                .filter(a -> a.getId().equals(codo.getKey())).findFirst().get());
        clickRow(drawer.getVentaTable(), linea);
        clickItem("Cambiar precio");
        Parent precio = window("Cambiar precio");
        Fx.run(() -> field(precio, "Precio nuevo").setText("30"));
        press("Cambiar precio", "Cambiar");
        // The new price is set on the same ArticleSale object that the table holds.
        assertEquals(30, Fx.call(linea::getPrecio), 0.001);
        // 5 tubes at 100 plus 2 elbows at 30 make 560, shown as R.MONEDA and the amount with
        // thousands separators and two decimals.
        String total = R.MONEDA + " " + String.format("%,.2f", 560.0);
        Fx.waitFor("the total " + total, 30000, () -> App.findAll(drawer, Labeled.class).stream().anyMatch(l -> total.equals(l.getText())));
        // The row's menu is opened again for each action, since it closes after "Cambiar precio".
        clickRow(drawer.getVentaTable(), linea);
        clickItem("Remover");
        assertEquals(1, (int) Fx.call(() -> drawer.getVentaTable().getItemList().size()));

        // "Limpiar lista" empties the order; X lets the client go and leaves the tab.
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).get(1).fire());
        // The drawer's second icon button opens the menu that holds "Limpiar lista".
        clickItem("Limpiar lista");
        assertEquals(0, (int) Fx.call(() -> drawer.getVentaTable().getItemList().size()));
        // The third icon button clears the client and sends the pane back to tab 0.
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).get(2).fire());
        assertEquals(null, Fx.call(drawer::getSelectedCliente));
        assertEquals(0, (int) Fx.call(() -> pane.getTabs().getSelectedTabIndex()));
        noErrorsSince(errors);
    }
}

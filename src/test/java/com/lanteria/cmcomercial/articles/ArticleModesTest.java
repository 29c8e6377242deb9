/*
 * JUnit 5 tests of the three card actions of Inventario: "Comprar", "Vender" and "Cotizar". The
 * setup stores two articles with a shared unique word, one with 10 pieces and one with none in
 * principal, opens the pane once and searches for that word, so every test sees only those two
 * cards. Choosing a mode puts a drawer in the pane's right slot. The add helper presses a card's
 * mode button and answers its quantity prompt. Each test leaves the mode in a finally block,
 * through setMode or the quote drawer's close button, so the next test starts in normal mode with
 * nothing on the right.
 */
package com.lanteria.cmcomercial.articles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleData;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.venta.CompraDrawer;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.cmcomercial.venta.VentaDrawer;
import com.lanteria.cmcomercial.venta.VentaFixtures;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.utils.EmailRecipient;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Background;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "Acciones" of Inventario: buying, selling and quoting from the article cards.
 */
class ArticleModesTest {

    /**
     * Unique word in both descriptions; the search made in setup keeps the grid on these two
     * articles.
     */
    private static String word;
    private static Article barato;
    private static Article agotado;
    private static ArticleListPane list;

    @BeforeAll
    static void openInventario() throws Exception {
        word = StandInData.unique("Modo");
        // The second value is the cost that "Aplicar %" works from: 80 here and 50 for Agotado,
        // which give 100 and 62.5 at 25 %.
        String baratoId = ArticleData.store("Barato " + word, 80, true, "principal", 10);
        // With 0 pieces this article is left out of the mailed quote.
        String agotadoId = ArticleData.store("Agotado " + word, 50, true, "principal", 0);
        list = ArticleScreen.inventario();
        barato = ArticleData.inProgram(baratoId, "principal", 10);
        agotado = ArticleData.inProgram(agotadoId, "principal", 0);
        // The search is made only once, so no test may clear it.
        ArticleScreen.search(list, word);
    }

    /**
     * The card's mode button, the quantity typed (nothing when null) and "Listo".
     */
    private static void add(Article article, String prompt, String cantidad) throws InterruptedException {
        // Right after a change of mode the grid may still show the card of the mode before, whose
        // button opens another prompt: that one is closed and the button of the card shown then is
        // pressed again.
        long end = System.currentTimeMillis() + 30000;
        // Tries until the expected prompt is showing, failing after 30000 ms.
        while (true) {
            Pane card = ArticleScreen.card(list, article);
            // The card's first floating button is its mode button; the card is looked up again on
            // each pass because the grid may have replaced it.
            Fx.run(() -> App.findAll(card, MaterialFloatingButton.class).get(0).fire());
            if (Fx.call(() -> App.shows(prompt))) {
                break;
            }
            // The window list is copied before the dropdown menus are hidden, because hiding a
            // window removes it from Window.getWindows while the stream runs over it.
            Fx.run(() -> new ArrayList<>(Window.getWindows()).stream().filter(window -> window instanceof MaterialDropdownMenu)
                    .forEach(Window::hide));
            assertTrue(System.currentTimeMillis() < end, "No prompt " + prompt);
            // Waits 200 ms between tries so the grid can settle.
            Thread.sleep(200);
        }
        Parent menu = ArticleScreen.window(prompt);
        Fx.run(() -> {
            // With a null quantity the field is left as it is; the buying test relies on that
            // counting as one piece.
            if (cantidad != null) {
                App.findAll(menu, MoneyTextField.class).get(0).setText(cantidad);
            }
            App.button(menu, "Listo").fire();
        });
    }

    private static Node right() {
        // The drawer of the current mode, or null in normal mode.
        return Fx.call(() -> list.getRight());
    }

    @Test
    void buyingPutsTheCardQuantitiesInThePurchaseDrawer() throws Exception {
        ArticleScreen.mode(list, "Comprar");
        // Buying puts a purchase drawer on the right.
        assertTrue(right() instanceof CompraDrawer);
        assertTrue(Fx.call(() -> App.shows("Compra de artículos")));
        CompraDrawer drawer = (CompraDrawer) right();
        try {
            add(barato, "Ingresa la cantidad de piezas que se solicitarán en la compra:", "4");
            // An empty quantity is one piece.
            add(barato, "Ingresa la cantidad de piezas que se solicitarán en la compra:", null);
            add(agotado, "Ingresa la cantidad de piezas que se solicitarán en la compra:", "2");

            List<ArticleSale> rows = Fx.call(() -> drawer.getArticlesTable().getItemList());
            // Two articles give two rows, in the order they were first added.
            assertEquals(2, rows.size());
            assertEquals(barato.getId(), rows.get(0).getId());
            assertEquals(5, rows.get(0).getCantidad());
            assertEquals(2, rows.get(1).getCantidad());
        } finally {
            Fx.run(() -> {
                drawer.getArticlesTable().removeAllItems();
                // The rows are cleared before normal mode is set back, and the right slot must
                // then be empty.
                list.setMode(ArticleListPane.MODE_NORMAL);
            });
        }
        assertNull(right());
    }

    @Test
    void sellingPutsTheCardQuantitiesInTheSaleDrawerAndRegistersTheOrder() throws Exception {
        Cliente cliente = VentaFixtures.cliente(StandInData.unique("Cliente "));
        ArticleScreen.mode(list, "Vender");
        assertTrue(right() instanceof VentaDrawer);
        VentaDrawer drawer = (VentaDrawer) right();
        try {
            add(barato, "Ingresa la cantidad de piezas que se venderán:", "3");
            // 3 and then 2 pieces of the same article merge into one row of 5.
            add(barato, "Ingresa la cantidad de piezas que se venderán:", "2");

            List<ArticleSale> rows = Fx.call(() -> drawer.getVentaTable().getItemList());
            assertEquals(1, rows.size());
            assertEquals(5, rows.get(0).getCantidad());

            // The client comes from the edit icon; the drawer's own save button registers.
            Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).get(0).fire());
            Parent selector = ArticleScreen.window("Selección de Cliente");
            Fx.run(() -> App.findAll(selector, MaterialTextField.class).get(0).setText(cliente.getNombreComercial()));
            // Seleccionar is pressed on every poll until the drawer holds that same Cliente
            // object; the comparison is by identity.
            Fx.waitFor("the client picked", 30000, () -> {
                App.button(selector, "Seleccionar").fire();
                return drawer.getSelectedCliente() == cliente;
            });
            // The first visible floating button of the drawer is the save button that opens the
            // order dialog.
            Fx.run(() -> App.findAll(drawer, MaterialFloatingButton.class).stream().filter(Node::isVisible).findFirst().get().fire());
            Parent registrar = ArticleScreen.window("Registrar orden de venta");
            Fx.run(() -> {
                // Radio "R" gives a sale of type Venta.TIPO_REMISION, and the first text field
                // holds the days, 15.
                App.findAll(registrar, MaterialRadioButton.class).stream().filter(r -> "R".equals(r.getText())).findFirst().get().setSelected(true);
                App.findAll(registrar, MaterialTextField.class).get(0).setText("15");
                App.button(registrar, "Registrar").fire();
            });
            // Waits for a stored sale whose client id is the fixture client's key, and then takes
            // that sale's key.
            Fx.waitFor("the sale stored", 30000, () -> FirebaseGlobal.getVentaQuery().getQueryList().stream()
                    .anyMatch(v -> v.getCliente() != null && cliente.getKey().equals(v.getCliente().getId())));
            String key = Fx.call(() -> FirebaseGlobal.getVentaQuery().getQueryList().stream()
                    .filter(v -> cliente.getKey().equals(v.getCliente().getId())).findFirst().get().getKey());
            Map<?, ?> stored = (Map<?, ?>) StandInData.read(Firebase.getReference("sales/" + key));
            // Sale keys are "V" followed by digits.
            assertTrue(key.matches("V\\d+"), key);
            assertEquals(Venta.TIPO_REMISION, stored.get("tipo"));
            assertEquals(15L, ((Number) stored.get("dias")).longValue());
            // The first stored article line keeps the merged 5 pieces.
            assertEquals(5L, ((Number) ((Map<?, ?>) ((List<?>) stored.get("articles")).get(0)).get("cantidad")).longValue());
            // The article record also lists the sale under enVenta with the same quantity.
            assertEquals(5L, ((Number) StandInData.readWhen("articles/" + barato.getKey() + "/enVenta/" + key + "/cantidad", 5)).longValue());
            // Registering empties the drawer's table and its chosen client.
            assertTrue(Fx.call(() -> drawer.getVentaTable().getItemList().isEmpty() && drawer.getSelectedCliente() == null));
        } finally {
            Fx.run(() -> {
                // Clears the rows too when an assertion failed before registering.
                drawer.getVentaTable().getItemList().clear();
                list.setMode(ArticleListPane.MODE_NORMAL);
            });
        }
    }

    private static MaterialStandardDrawer quote() {
        ArticleScreen.mode(list, "Cotizar");
        // Quoting puts a MaterialStandardDrawer on the right.
        return Fx.call(() -> (MaterialStandardDrawer) list.getRight());
    }

    private static void closeQuote(MaterialStandardDrawer drawer) {
        // The close control is the first icon button that is not a floating button; closing leaves
        // quote mode, so the right slot becomes empty.
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).stream()
                .filter(button -> !(button instanceof MaterialFloatingButton)).findFirst().get().fire());
        assertNull(right());
    }

    @Test
    void quotePricesComeFromAPriceListOrFromTheCostAndAPercentage() {
        // A sale-price list giving only Barato a price of 123.5.
        ListaPrecios lista = new ListaPrecios(StandInData.unique("Cotizable "), ListaPrecios.TIPO_PRECIO_VENTA);
        StandInData.insert(lista);
        Fx.run(() -> lista.executeRowUpdate(new ListaPreciosRow(barato.getKey(), 123.5)));
        // Waits up to 60000 ms until the loaded list already returns that price for Barato.
        Fx.waitFor("the list with its price", 60000, () -> FirebaseGlobal.findLista(lista.getKey()) != null
                && FirebaseGlobal.findLista(lista.getKey()).getCantidad(barato) == 123.5);
        MaterialStandardDrawer drawer = quote();

        Fx.run(() -> ArticleScreen.<ListaPrecios>selector(drawer, "Poner precios").getSelector().getSelectionModel()
                .select(FirebaseGlobal.findLista(lista.getKey())));
        // Choosing the list under "Poner precios" sets quote prices from it; Agotado has no row
        // and gets 0.
        assertEquals(123.5, barato.getPrecioCotizacion(), 0.001);
        assertEquals(0, agotado.getPrecioCotizacion(), 0.001);

        Fx.run(() -> {
            ArticleScreen.field(drawer, "Porcentaje").setText("25");
            App.button(drawer, "Aplicar %").fire();
        });
        // The percentage replaces list prices with cost plus 25 %: 80 × 1.25 = 100 and 50 × 1.25 =
        // 62.5.
        assertEquals(100, barato.getPrecioCotizacion(), 0.001);
        assertEquals(62.5, agotado.getPrecioCotizacion(), 0.001);
        closeQuote(drawer);
    }

    private static Color background(Article article) {
        Pane card = ArticleScreen.card(list, article);
        Background background = Fx.call(card::getBackground);
        // The card's colour is the first fill of its background.
        return (Color) background.getFills().get(0).getFill();
    }

    @Test
    void theLampHighlightsAQuotedArticleAndTheXLeavesItOut() {
        MaterialStandardDrawer drawer = quote();
        Pane card = ArticleScreen.card(list, barato);
        // In quote mode a card has at least two floating buttons: the lamp first and the X second.
        List<MaterialFloatingButton> buttons = Fx.call(() -> App.findAll(card, MaterialFloatingButton.class));

        Fx.run(() -> buttons.get(0).fire());
        // The lamp highlights the article and turns its card amber, #FFC107.
        assertTrue(barato.getHighlight());
        assertEquals(Color.web("#FFC107"), background(barato));
        Fx.run(() -> buttons.get(1).fire());
        // The X marks the article as not quoted and turns the card red, #F44336; a second press
        // removes the mark.
        assertTrue(barato.getNoCotizar());
        assertEquals(Color.web("#F44336"), background(barato));
        Fx.run(() -> buttons.get(1).fire());
        assertFalse(barato.getNoCotizar());

        // Leaving the mode clears the marks.
        closeQuote(drawer);
        assertFalse(barato.getHighlight());
        // After the drawer is closed the highlight is off and the card is white again.
        assertEquals(Color.web("#FFFFFF"), background(barato));
    }

    @SuppressWarnings("unchecked")
    private static List<String> recipients(MaterialStandardDrawer drawer) {
        // The emails of the first MaterialDesignTable in the drawer, in table order.
        return Fx.call(() -> ((MaterialDesignTable<EmailRecipient>) App.findAll(drawer, MaterialDesignTable.class).get(0))
                .getItemList().stream().map(EmailRecipient::getEmail).collect(Collectors.toList()));
    }

    private static RaisedButton buttonBeside(Node root, String caption, String text) {
        Node selector = ArticleScreen.selector(root, caption);
        // The button is looked for among the nodes that share the labelled selector's parent,
        // matched by its text.
        return App.findAll(selector.getParent(), RaisedButton.class).stream().filter(button -> text.equals(button.getText()))
                .findFirst().get();
    }

    @Test
    void theRecipientListTakesSellersClientsAndTypedAddressesOnce() throws Exception {
        Cliente cliente = new Cliente();
        cliente.setNombreComercial(StandInData.unique("Ferretería "));
        cliente.setEmailCobranza(StandInData.unique("cobranza") + "@correo.example");
        StandInData.insert(cliente);
        Fx.waitFor("the client", 60000, () -> FirebaseGlobal.findCliente(cliente.getKey()) != null);
        MaterialStandardDrawer drawer = quote();
        try {
            String typed = StandInData.unique("compras") + "@correo.example";
            // The same address is typed and submitted twice; the second submission must be refused
            // with a message.
            Fx.run(() -> {
                ArticleScreen.field(drawer, "Email").setText(typed);
                ArticleScreen.field(drawer, "Email").textField().fireEvent(new javafx.event.ActionEvent());
                ArticleScreen.field(drawer, "Email").setText(typed);
                ArticleScreen.field(drawer, "Email").textField().fireEvent(new javafx.event.ActionEvent());
            });
            assertTrue(Fx.call(() -> App.shows("El correo ingresado ya está en la lista")));

            Fx.run(() -> {
                // The signed-in user is chosen as seller and added twice; the second add is
                // refused.
                ArticleScreen.selector(drawer, "Vendedores").getSelector().getSelectionModel()
                        .select(FirebaseGlobal.getUserQuery().getQueryList().stream()
                                .filter(user -> App.EMAIL.equals(user.getEmail())).findFirst().get());
                buttonBeside(drawer, "Vendedores", "Agregar").fire();
                buttonBeside(drawer, "Vendedores", "Agregar").fire();
            });
            assertTrue(Fx.call(() -> App.shows("El vendedor seleccionado ya se agregó")));

            Fx.run(() -> {
                App.findAll(drawer, RaisedButton.class).stream().filter(button -> button.getText().equals("Todos"))
                        .reduce((a, b) -> b).get().fire();
                App.findAll(drawer, RaisedButton.class).stream().filter(button -> button.getText().equals("Todos"))
                        .reduce((a, b) -> b).get().fire();
            });
            List<String> emails = recipients(drawer);
            // The list keeps insertion order: the typed address first, then the seller.
            assertEquals(typed, emails.get(0));
            assertEquals(App.EMAIL, emails.get(1));
            // The client's billing email appears exactly once, and no address appears twice.
            assertEquals(1, emails.stream().filter(cliente.getEmailCobranza()::equals).count(), () -> "Emails: " + emails);
            assertEquals(emails.size(), emails.stream().distinct().count(), () -> "Emails: " + emails);

            Fx.run(() -> App.button(drawer, "Limpiar lista").fire());
            // "Limpiar lista" empties the recipient table.
            assertTrue(recipients(drawer).isEmpty());
        } finally {
            closeQuote(drawer);
        }
    }

    @Test
    void theQuoteIsMailedWithTheArticlesInStockThatHaveAPrice() throws Exception {
        MaterialStandardDrawer drawer = quote();
        String to = StandInData.unique("cliente") + "@correo.example";
        try {
            Fx.run(() -> {
                // Prices are set from cost plus 25 %, and every check box in the drawer is cleared
                // before the single recipient is added.
                ArticleScreen.field(drawer, "Porcentaje").setText("25");
                App.button(drawer, "Aplicar %").fire();
                for (MaterialCheckBox box : App.findAll(drawer, MaterialCheckBox.class)) {
                    box.setSelected(false);
                }
                ArticleScreen.field(drawer, "Email").setText(to);
                ArticleScreen.field(drawer, "Email").textField().fireEvent(new javafx.event.ActionEvent());
                // The drawer's first floating button sends the quote.
                App.findAll(drawer, MaterialFloatingButton.class).get(0).fire();
            });

            // The text of the PDF mailed to that address.
            String pdf = ArticleScreen.mailedPdf(to);
            // Barato, with stock and a price, is quoted, while Agotado, with 0 pieces, is left
            // out.
            assertTrue(pdf.contains(barato.getDescription()), pdf);
            assertFalse(pdf.contains(agotado.getDescription()), pdf);
            // The toast reports one recipient.
            Fx.waitFor("the toast", 60000, () -> App.shows("¡La cotización se envió con éxito a los 1 destinatarios!"));
        } finally {
            // Empties the recipients even when the send failed, and then leaves quote mode.
            Fx.run(() -> App.button(drawer, "Limpiar lista").fire());
            closeQuote(drawer);
        }
    }
}

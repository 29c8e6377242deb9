/*
 * Drives the Compras screen through the drawer of one purchase: each test stores its own provider,
 * articles, warehouses, banks and purchases through helper classes, opens the purchase's row in a
 * list tab, and works the drawer's buttons, menus and dialogs on the FX thread. The results are
 * then checked by polling database paths until they hold the expected values, since the program
 * writes them some time after a click. One PurchaseTabPane is opened before all tests and shared
 * by them, so each test finds its purchase by key rather than by position. Every test ends by
 * asserting that App.ERRORS stayed empty.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.storage.Bucket;
import com.google.firebase.cloud.StorageClient;
import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.compra.CompraFinishedList;
import com.lanteria.cmcomercial.compra.Compras;
import com.lanteria.cmcomercial.compra.PurchaseTabPane;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextArea;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableRow;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Focus;

/**
 * The drawer of one purchase on the Compras screen: its status steps, the receipt into a
 * warehouse, payments, invoices and the cancel.
 */
class PurchaseDrawerTest {

    /**
     * Shared by every test and never reset, so lists may also hold purchases left by earlier
     * tests.
     */
    private static PurchaseTabPane pane;

    @BeforeAll
    static void open() {
        // Runs once before any test; the cast assumes App.openPane returns the Compras pane as a
        // PurchaseTabPane.
        pane = (PurchaseTabPane) App.openPane("Compras");
    }

    /**
     * Shows the tab and clicks the purchase's row in its list; gives the drawer beside it.
     */
    private static PurchaseDrawer open(int tab, Class<? extends Parent> listType, Compra compra) {
        // The tab is shown first so that its list is in the pane when row searches it.
        Fx.run(() -> App.click(pane.getTabs().getTabAt(tab)));
        // The list may not hold the purchase yet when the tab shows, so this polls row for up to
        // 30000 ms.
        Fx.waitFor("the purchase " + compra.getKey() + " listed", 30000, () -> row(listType, compra) != null);
        return Fx.call(() -> {
            // Only the first list of that type and the first table inside it are used for the
            // click.
            Parent list = App.findAll(pane, listType).get(0);
            MaterialDesignTable<Compra> table = App.findAll(list, MaterialDesignTable.class).get(0);
            // The user scrolls to it first.
            table.getTable().scrollTo(row(listType, compra));
            // row is called again here so that the click acts on the item the table holds now, not
            // on a copy seen earlier.
            Compras.clickRow(table, row(listType, compra));
            // The drawer is looked up in the list's parent, beside the list rather than inside it.
            return App.findAll(list.getParent(), PurchaseDrawer.class).get(0);
        });
    }

    /**
     * Scans every list of the type and every table in it, matching by key because the table's item
     * can be a different Compra object than the one the test made. It returns the table's own
     * item, or null when no row has the key. The cast assumes each table item is a Compra.
     */
    private static Compra row(Class<? extends Parent> listType, Compra compra) {
        for (Parent list : App.findAll(pane, listType)) {
            for (MaterialDesignTable<?> table : App.findAll(list, MaterialDesignTable.class)) {
                for (Object item : table.getTable().getItems()) {
                    if (compra.getKey().equals(((Compra) item).getKey())) {
                        return (Compra) item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Waits for a button whose text equals the given one and that is attached to a scene, then
     * fetches it through App.button on the FX thread.
     */
    private static Button shown(Parent root, String text) {
        // getScene() != null skips buttons that exist in the tree but are not shown.
        Fx.waitFor("the button " + text, 30000, () -> App.findAll(root, Button.class).stream()
                .anyMatch(b -> text.equals(b.getText()) && b.getScene() != null));
        return Fx.call(() -> App.button(root, text));
    }

    /**
     * Reads the child once without waiting; the tests use it after a readWhen on the same purchase
     * has already seen the change, or to check that nothing was written.
     */
    private static Object stored(Compra compra, String child) throws Exception {
        return StandInData.read(Firebase.getReference("purchases/" + compra.getKey() + "/" + child));
    }

    /**
     * The drawer of the purchase on "Órdenes recibidas", listed with "Recargar".
     */
    private static PurchaseDrawer openReceived(Compra compra) {
        // Tab 1 holds the CompraFinishedList.
        Fx.run(() -> App.click(pane.getTabs().getTabAt(1)));
        // Recargar relists from FirebaseGlobal, so it is pressed only once that shared list knows
        // the key.
        Fx.waitFor("the purchase in the shared list", 30000, () -> FirebaseGlobal.findCompra(compra.getKey()) != null);
        // Recargar is fired on the first finished list in the pane.
        Fx.run(() -> App.button(App.findAll(pane, CompraFinishedList.class).get(0), "Recargar").fire());
        return open(1, CompraFinishedList.class, compra);
    }

    /**
     * "Abonar" with this account and amount; the dialog is left as the program leaves it.
     */
    private static void abonar(PurchaseDrawer drawer, Banco banco, double cantidad) {
        tab(drawer, 1);
        Fx.run(shown(drawer, "Abonar")::fire);
        // Waits for the dialog by its title and gives its root.
        Parent dialog = Compras.waitWindow("Abonar a compra");
        MaterialSelector<Banco> cuentas = Fx.call(() -> App.findAll(dialog, MaterialSelector.class).get(0));
        // The account selector fills later than the dialog shows, so this waits until the bank
        // appears, matched by key.
        Fx.waitFor("the account in the dialog", 30000, () -> cuentas.getItems().stream().anyMatch(b -> banco.getKey().equals(b.getKey())));
        Fx.run(() -> {
            // Selects the selector's own Banco object with that key, since the test's object need
            // not be an item of the list.
            cuentas.getSelectionModel().select(cuentas.getItems().stream().filter(b -> banco.getKey().equals(b.getKey())).findFirst().get());
            // The amount is written as String.valueOf gives it, for example 40 as "40.0".
            Compras.field(dialog, "Cantidad a abonar").setText(String.valueOf(cantidad));
            // Only Abonar is pressed; when the program refuses, the dialog stays open and the
            // caller closes it with Cancelar.
            Compras.press("Abonar a compra", "Abonar");
        });
    }

    /**
     * Polls the bank's capital through StandInData.readWhen with the expected value and turns
     * whatever Number comes back into a double, so 460 stored as a whole number compares with
     * 460.0.
     */
    private static double capital(Banco banco, double expected) throws Exception {
        return ((Number) StandInData.readWhen("bancos/" + banco.getKey() + "/capital", expected)).doubleValue();
    }

    /**
     * Shows the drawer's tab ("General" 0, "Abonos" 1).
     */
    private static void tab(PurchaseDrawer drawer, int tab) {
        // Selects the tab directly on the first MaterialTabs of the drawer.
        Fx.run(() -> App.findAll(drawer, MaterialTabs.class).get(0).getTabAt(tab).select());
    }

    /**
     * Opens the drawer's menu (the icon of its header) and clicks the entry.
     */
    private static void menu(PurchaseDrawer drawer, String entry) {
        // The header's menu button is taken as the first MaterialIconButton inside the drawer's
        // first ColorBox.
        Fx.run(() -> App.findAll(App.findAll(drawer, ColorBox.class).get(0),
                MaterialIconButton.class).get(0).fire());
        // Picks the entry by its text in the menu just opened.
        Fx.run(() -> Compras.clickItem(entry));
    }

    /**
     * Walks one order through authorize, request and receipt, then checks stock, statuses, the
     * receipt record, the article's cost and the balance shown.
     */
    @Test
    void anOrderIsAuthorizedRequestedAndReceivedIntoTheWarehouseItNames() throws Exception {
        // Two warehouses are made so the test can check that the pieces go only to the one the
        // order names.
        Provider provider = Compras.provider();
        Article article = Compras.article(10);
        Bodega bodega = Compras.bodega();
        Bodega otra = Compras.bodega();
        // The named warehouse starts with 5 pieces; the write is awaited for up to 60 seconds
        // before the order is made.
        Firebase.getReference(Compras.stockPath(article, bodega)).setValueAsync(5).get(60, TimeUnit.SECONDS);
        // The provider's price went up: the line costs 12.
        ArticleSale linea = Fx.call(article::getArticleSale);
        linea.setCosto(12);
        // Six pieces at 12 each give the total of 72 that the received list shows as its balance.
        Compra compra = Compras.order(provider, bodega, linea, 6);

        PurchaseDrawer drawer = open(0, CompraOrdenList.class, compra);
        tab(drawer, 0);
        // Each step is followed by a read of the status, so the next button is fired only after
        // the previous step is stored.
        Fx.run(shown(drawer, "Autorizar orden")::fire);
        Fx.run(() -> Compras.press("Autorizar orden de compra", "Autorizar"));
        assertEquals("autorizada", StandInData.readWhen("purchases/" + compra.getKey() + "/status", "autorizada"));
        Fx.run(shown(drawer, "Solicitud de orden")::fire);
        Fx.run(() -> Compras.press("Orden de compra procesada", "Sí"));
        assertEquals("procesada", StandInData.readWhen("purchases/" + compra.getKey() + "/status", "procesada"));

        // Receiving opens an IngresoPane in the purchase pane, not in the drawer.
        Fx.run(shown(drawer, "Ingreso de orden")::fire);
        IngresoPane ingreso = Fx.call(() -> App.findAll(pane, IngresoPane.class).get(0));
        // The pane's fields appear after it shows, so the test waits for one before pressing
        // anything.
        Fx.waitFor("the received-pieces field", 30000, () -> !App.findAll(ingreso, MaterialTextField.class).isEmpty());
        // Nothing received is refused.
        Fx.run(() -> {
            // The last floating button of the pane is the one that submits the receipt.
            List<MaterialFloatingButton> buttons = App.findAll(ingreso, MaterialFloatingButton.class);
            buttons.get(buttons.size() - 1).fire();
        });
        // With no pieces entered, the program shows this message and does not submit.
        Fx.waitFor("the refusal", 30000, () -> App.shows("Debes recibir al menos un artículo"));
        Fx.run(() -> {
            // The warehouse the order names is preselected.
            assertEquals(bodega.getKey(), ((Bodega) App.findAll(ingreso, MaterialSelector.class).get(0).getValue()).getKey());
            // All six ordered pieces are received.
            Compras.field(ingreso, "Piezas recibidas").setText("6");
            List<MaterialFloatingButton> buttons = App.findAll(ingreso, MaterialFloatingButton.class);
            buttons.get(buttons.size() - 1).fire();
        });
        // The receipt asks for confirmation before it writes.
        Fx.run(() -> Compras.press("Confirmar ingreso", "Ingresar"));
        // Memory may be collected at any time while the stock is being updated.
        System.gc();

        // The 5 pieces already stored plus the 6 received give 11.
        Object cantidad = StandInData.readWhen(Compras.stockPath(article, bodega), 11);
        assertEquals(11L, ((Number) cantidad).longValue());
        // The other warehouse gets no stock entry at all.
        assertNull(Compras.stock(article, otra));
        assertEquals("recibida", StandInData.readWhen("purchases/" + compra.getKey() + "/status", "recibida"));
        // After receipt, orderStatus is finished while status is recibida.
        assertEquals("finished", stored(compra, "orderStatus"));
        // The receipt record keeps the warehouse key and, per article, the pieces received, here 6
        // for the single line.
        Map<?, ?> recibido = (Map<?, ?>) stored(compra, "ingreso");
        assertEquals(bodega.getKey(), recibido.get("bodegaId"));
        assertEquals(6L, ((Number) ((Map<?, ?>) ((List<?>) recibido.get("articles")).get(0)).get("cantidad")).longValue());
        // movimientoFinalizado is stored as the text "true", not as a boolean.
        assertEquals("true", StandInData.readWhen("articles/" + article.getKey() + "/enCompra/" + compra.getKey() + "/movimientoFinalizado", "true"));
        // With no stock counted before, the article now costs what was paid.
        assertEquals(12, ((Number) StandInData.readWhen("articles/" + article.getKey() + "/costo", 12)).doubleValue(), 0.001);

        // Received, it leaves the orders in process; "Recargar" lists it with the received ones,
        // with its balance to pay.
        Fx.waitFor("the order out of the orders in process", 30000, () -> row(CompraOrdenList.class, compra) == null);
        // The received purchase is looked for on the finished list, after Recargar relists it.
        Fx.run(() -> App.click(pane.getTabs().getTabAt(1)));
        Fx.run(() -> App.button(App.findAll(pane, CompraFinishedList.class).get(0), "Recargar").fire());
        PurchaseDrawer recibida = open(1, CompraFinishedList.class, compra);
        // 6 pieces × 12 = 72 still to pay, as no payment was made.
        Fx.waitFor("its balance", 30000, () -> App.shows("Por pagar: " + Focus.moneda.format(72)));
        // The drawer opened from the finished list holds this same purchase by key.
        assertTrue(Fx.call(() -> recibida.getCompra() != null && compra.getKey().equals(recibida.getCompra().getKey())));
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    /**
     * Covers the payment dialog's refusals, a payment and its cancel, a settling payment and the
     * cancel of that one, each checked against the bank's capital.
     */
    @Test
    void paymentsToTheProviderLeaveTheAccountAndACancelledOneComesBack() throws Exception {
        Provider provider = Compras.provider();
        Article article = Compras.article(10);
        Bodega bodega = Compras.bodega();
        // This bank has 500 for the payments; the one below has only 20, to trigger the refusal
        // for missing funds.
        Banco banco = StandInData.insertBank(500);
        Banco corta = StandInData.insertBank(20);
        // Six pieces at 10 give the total of 60 that the Abonos tab shows.
        Compra compra = Compras.received(provider, bodega, article, 6);
        PurchaseDrawer drawer = openReceived(compra);
        String path = "purchases/" + compra.getKey();

        // More than the purchase's total, or than the account has, is refused.
        abonar(drawer, banco, 70);
        Fx.waitFor("the refusal over the total", 30000, () -> App.shows("No puedes abonar una cantidad que sobrepase el importe total"));
        Fx.run(() -> Compras.press("Abonar a compra", "Cancelar"));
        // 30 fits the total but is more than the 20 this account holds.
        abonar(drawer, corta, 30);
        Fx.waitFor("the refusal over the capital", 30000, () -> App.shows("La cuenta de capital seleccionada no cuenta con fondos suficientes"));
        Fx.run(() -> Compras.press("Abonar a compra", "Cancelar"));
        // After both refusals nothing has been written under abonos.
        assertNull(stored(compra, "abonos"));

        // A valid payment of 40 is stored as the first entry, abonos/0.
        abonar(drawer, banco, 40);
        assertEquals(40.0, ((Number) StandInData.readWhen(path + "/abonos/0/cantidadAbonada", 40)).doubleValue(), 0.001);
        // 500 − 40 = 460.
        assertEquals(460, capital(banco, 460), 0.001);
        // The money movement is found by idOrigen equal to the purchase key; the test waits until
        // the query gives any result.
        Map<?, ?> movimientos = (Map<?, ?>) StandInData.when(Firebase.getReference("movimientos").orderByChild("idOrigen").equalTo(compra.getKey()),
                v -> v != null);
        // Only one movement is expected for this purchase, so the first value is taken.
        Map<?, ?> salida = (Map<?, ?>) movimientos.values().iterator().next();
        assertEquals(Movimiento.SALIDA, salida.get("tipo"));
        assertEquals(Movimiento.COMPRA, salida.get("tipoOrigen"));
        // The Abonos tab shows the balance and the payment.
        Fx.waitFor("the balance", 30000, () -> App.shows(Focus.moneda.format(40) + " de " + Focus.moneda.format(60)));

        // Cancelling it from its row puts the money back.
        cancelPayment(drawer, abono -> true);
        // Cancelling marks the payment cancelado rather than removing it, so it stays at index 0.
        assertEquals(true, StandInData.readWhen(path + "/abonos/0/cancelado", true));
        // 460 + 40 = 500 once the payment is cancelled.
        assertEquals(500, capital(banco, 500), 0.001);

        // Paying the whole total settles it; a balance left open needs a note to be marked paid.
        abonar(drawer, banco, 60);
        // A payment of 60 covers the whole total of 60, so the order is liquidado.
        assertEquals("liquidado", StandInData.readWhen(path + "/orderStatus", "liquidado"));
        assertEquals("pagada", stored(compra, "status"));
        // 500 − 60 = 440.
        assertEquals(440, capital(banco, 440), 0.001);
        // Cancelling the payment that settled it opens it again.
        cancelPayment(drawer, abono -> !abono.getCancelado());
        // Cancelling the settling payment brings orderStatus back to finished and status back to
        // recibida.
        assertEquals("finished", StandInData.readWhen(path + "/orderStatus", "finished"));
        assertEquals("recibida", stored(compra, "status"));
        // 440 + 60 = 500.
        assertEquals(500, capital(banco, 500), 0.001);
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    /**
     * Picks "Cancelar abono" on the row of the purchase's payment that passes the test, once the
     * program holds that payment as the database gave it back (first as written here, then as the
     * server confirms it: a while unchanged).
     */
    private static void cancelPayment(PurchaseDrawer drawer, Predicate<Abono> which) {
        // seen[0] holds the last matching payment object found, seen[1] the time it was first
        // seen.
        Object[] seen = {null, 0L};
        Fx.waitFor("the payment's row", 30000, () -> {
            // A row counts only when its item is an Abono that passes the test and is, by
            // identity, one of the payments the drawer's Compra holds.
            Object now = App.findAll(drawer, TableRow.class).stream().map(TableRow::getItem)
                    .filter(item -> item instanceof Abono && which.test((Abono) item)
                            && drawer.getCompra().getAbonos().stream().anyMatch(abono -> abono == item))
                    .findFirst().orElse(null);
            // Any change of the object, or no match, restarts the clock.
            if (now == null || now != seen[0]) {
                seen[0] = now;
                seen[1] = System.currentTimeMillis();
                return false;
            }
            // The same object for more than 2000 ms is taken as settled.
            return System.currentTimeMillis() - (long) seen[1] > 2000;
        });
        Fx.run(() -> {
            // Clicks the row holding exactly that object, then picks the entry from the menu that
            // opens.
            App.click(App.findAll(drawer, TableRow.class).stream().filter(row -> row.getItem() == seen[0]).findFirst().get());
            Compras.clickItem("Cancelar abono");
        });
    }

    /**
     * A received purchase with nothing paid can be marked paid only once the note field is filled.
     */
    @Test
    void aPurchaseWithABalanceIsMarkedPaidOnlyWithANote() throws Exception {
        Compra compra = Compras.received(Compras.provider(), Compras.bodega(), Compras.article(10), 3);
        PurchaseDrawer drawer = openReceived(compra);
        tab(drawer, 1);
        // The button is on the Abonos tab, selected just above.
        Fx.run(shown(drawer, "Marcar como pagada")::fire);
        Compras.waitWindow("Marcar como pagada");
        // Pressing without a note shows the error and leaves the status unchanged.
        Fx.run(() -> Compras.press("Marcar como pagada", "Estoy seguro"));
        Fx.waitFor("the missing note", 30000, () -> App.shows("El campo de observaciones es obligatorio"));
        assertEquals("recibida", stored(compra, "status"));

        Fx.run(() -> {
            // The note is the first MaterialTextArea of the dialog still open after the refusal.
            MaterialTextArea nota = App.findAll(Compras.window("Marcar como pagada"),
                    MaterialTextArea.class).get(0);
            nota.setText("Descuento por pronto pago");
            Compras.press("Marcar como pagada", "Estoy seguro");
        });
        String path = "purchases/" + compra.getKey();
        // With the note, status becomes pagada, orderStatus liquidado, and the note is kept in its
        // own child.
        assertEquals("pagada", StandInData.readWhen(path + "/status", "pagada"));
        assertEquals("liquidado", stored(compra, "orderStatus"));
        assertEquals("Descuento por pronto pago", stored(compra, "observacionesLiquidacionManual"));
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    /**
     * Cancelling a received purchase first fails with a warehouse lacking the pieces, then
     * succeeds with the order's warehouse, returning the stored payment to the chosen account.
     */
    @Test
    void aCancelledPurchaseTakesItsPiecesOutOfTheChosenWarehouseAndCanRecoverItsPayments() throws Exception {
        Article article = Compras.article(10);
        Bodega bodega = Compras.bodega();
        Bodega vacia = Compras.bodega();
        Banco banco = StandInData.insertBank(100);
        // The warehouse holds 10 pieces; the check after the refused cancel shows the received
        // purchase leaves it at 10.
        Firebase.getReference(Compras.stockPath(article, bodega)).setValueAsync(10).get(60, TimeUnit.SECONDS);
        Compra compra = Compras.received(Compras.provider(), bodega, article, 6);
        PurchaseDrawer drawer = openReceived(compra);
        // The payment of 40 is added to the model and written directly, not through the dialog, so
        // the bank keeps its 100 until it is recovered.
        Fx.run(() -> {
            Abono abono = new Abono();
            abono.setCantidadAbonada(40);
            abono.setBanco(banco);
            drawer.getCompra().addAbono(abono);
            drawer.getCompra().updateToFirebase(drawer.getCompra().abonosProperty());
        });
        // Waits until the payment is stored before cancelling.
        StandInData.readWhen("purchases/" + compra.getKey() + "/abonos/0/cantidadAbonada", 40);

        // A warehouse without those pieces can't give them back.
        menu(drawer, "Cancelar orden");
        // In this dialog the first selector is the warehouse and the second the account.
        Parent dialog = Compras.waitWindow("Cancelar compra");
        Fx.run(() -> {
            // The empty warehouse has none of the 6 pieces, so the cancel is refused.
            App.findAll(dialog, MaterialSelector.class).get(0).getSelectionModel().select(vacia);
            Compras.press("Cancelar compra", "Confirmar cancelación");
        });
        Fx.waitFor("the refusal", 30000, () -> App.shows("¡Hubo un error! El almacén que seleccionaste no tiene suficiente piezas para cancelar la orden."));
        assertEquals("recibida", stored(compra, "status"));
        // The refused cancel leaves both the status and the stock untouched.
        assertEquals(10L, ((Number) Compras.stock(article, bodega)).longValue());

        menu(drawer, "Cancelar orden");
        Parent again = Compras.waitWindow("Cancelar compra");
        // The account selector fills later, so the test waits for the bank by key.
        MaterialSelector<Banco> cuentas = Fx.call(() -> App.findAll(again, MaterialSelector.class).get(1));
        Fx.waitFor("the account in the dialog", 30000, () -> cuentas.getItems().stream().anyMatch(b -> banco.getKey().equals(b.getKey())));
        Fx.run(() -> {
            App.findAll(again, MaterialSelector.class).get(0).getSelectionModel().select(bodega);
            // Recuperar abonos makes the cancel send the payments back to the chosen account.
            App.findAll(again, MaterialRadioButton.class).stream()
                    .filter(r -> "Recuperar abonos".equals(r.getText())).findFirst().get().setSelected(true);
            cuentas.getSelectionModel().select(cuentas.getItems().stream().filter(b -> banco.getKey().equals(b.getKey())).findFirst().get());
            Compras.press("Cancelar compra", "Confirmar cancelación");
        });
        System.gc();

        // A cancelled purchase moves under purchases-cancelled and its old path is removed.
        String cancelled = "purchases-cancelled/" + compra.getKey();
        assertEquals("cancelada", StandInData.readWhen(cancelled + "/status", "cancelada"));
        assertNull(StandInData.readWhen("purchases/" + compra.getKey(), null));
        // 10 − 6 = 4 pieces left after the cancel takes out what was received.
        assertEquals(4L, ((Number) StandInData.readWhen(Compras.stockPath(article, bodega), 4)).longValue());
        // 100 + 40 = 140 once the payment is recovered.
        assertEquals(140, capital(banco, 140), 0.001);
        Map<?, ?> movimientos = (Map<?, ?>) StandInData.when(Firebase.getReference("movimientos").orderByChild("idOrigen").equalTo(compra.getKey()),
                v -> v != null);
        Map<?, ?> entrada = (Map<?, ?>) movimientos.values().iterator().next();
        // The cancel records an incoming movement whose origin is the purchase's cancel.
        assertEquals(Movimiento.ENTRADA, entrada.get("tipo"));
        assertEquals(Movimiento.CANCEL_COMPRA, entrada.get("tipoOrigen"));
        assertEquals("true", StandInData.readWhen("articles/" + article.getKey() + "/enCompra/" + compra.getKey() + "/movimientoFinalizado", "true"));
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    /**
     * A received purchase has passed four steps, and the status icon's menu lists each of them in
     * order.
     */
    @Test
    void theStatusIconListsEveryStepThePurchaseReached() throws Exception {
        Compra compra = Compras.received(Compras.provider(), Compras.bodega(), Compras.article(10), 1);
        PurchaseDrawer drawer = openReceived(compra);
        tab(drawer, 0);
        CompraStatusBox box = Fx.call(() -> App.findAll(drawer, CompraStatusBox.class).get(0));
        // The icon's action is set after the row shows, so the test waits for both.
        Fx.waitFor("the status shown", 30000, () -> !App.findAll(box, StatusRow.class).isEmpty()
                && App.findAll(box, StatusRow.class).get(0).getIconButton().getOnAction() != null);
        Fx.run(() -> App.findAll(box, StatusRow.class).get(0).getIconButton().fire());
        List<String> steps = Fx.call(() -> {
            List<String> tips = new ArrayList<>();
            // Windows are copied first because hiding one changes the list being iterated.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                // Only the dropdown menu that is showing is read; it is hidden afterwards so it
                // does not stay open.
                if (window.isShowing() && window instanceof MaterialDropdownMenu) {
                    for (StatusRow row : App.findAll(window.getScene().getRoot(), StatusRow.class)) {
                        // Tooltip.install keeps the tooltip in the node's properties under this
                        // key, which is where the text is read from.
                        tips.add(((Tooltip) row.getIconButton().getProperties().get("javafx.scene.control.Tooltip")).getText());
                    }
                    window.hide();
                }
            }
            return tips;
        });
        // The steps come in the order creation, authorization, request, receipt.
        assertEquals(List.of("Fecha de creación", "Fecha de autorización", "Fecha de solicitud", "Fecha de ingreso"), steps);
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    @Test
    void theOrderIsPrintedAndExportedAsPdf(@TempDir Path dir) throws Exception {
        // Four pieces at 12.5 give the total of 50 checked in the exported PDF.
        Compra compra = Compras.order(Compras.provider(), Compras.bodega(), Compras.article(12.5), 4);
        PurchaseDrawer drawer = open(0, CompraOrdenList.class, compra);
        Path printer = ReportsTest.standInData("printer");
        // Files already in the printer folder are noted so only new ones are examined.
        Set<Path> before = ReportsTest.files(printer);

        // The menu entry is picked by its exact text.
        menu(drawer, "Imprimr");
        Path[] printed = new Path[1];
        Fx.waitFor("the printed order", 90000, () -> {
            try {
                for (Path file : ReportsTest.files(printer)) {
                    // Only new, non-empty PDF files are read, and one counts only if its text
                    // names this order.
                    if (!before.contains(file) && file.toString().endsWith(".pdf") && Files.size(file) > 0) {
                        try (InputStream in = Files.newInputStream(file)) {
                            // A file still being written can fail to parse; that failure is
                            // ignored and the next poll tries again.
                            if (ArticleScreen.pdfText(in).contains("Orden de compra " + compra.getKey())) {
                                printed[0] = file;
                            }
                        } catch (Exception ex) {
                            // Still being written.
                        }
                    }
                }
            } catch (Exception ex) {
                // The lambda cannot throw checked exceptions, so a failure listing the folder is
                // rethrown unchecked.
                throw new IllegalStateException(ex);
            }
            return printed[0] != null;
        });

        // "Exportar PDF" writes where the user chooses; here, a file of the test's own.
        File pdf = dir.resolve("orden.pdf").toFile();
        // saveFile is overridden so no file chooser opens; it checks the suggested name and
        // returns the temporary file.
        Fx.run(() -> new Reports() {
            @Override
            public File saveFile(String key, String defaultName, String title) {
                assertEquals("orden_compra_" + compra.getKey() + ".pdf", defaultName);
                return pdf;
            }
        }.printRealCompraReport(drawer.getCompra(), Reports.PDF, false));
        String text;
        try (InputStream in = new FileInputStream(pdf)) {
            text = ArticleScreen.pdfText(in);
        }
        assertTrue(text.contains("Orden de compra " + compra.getKey()), text);
        // 12.5 × 4 = 50.
        assertTrue(text.contains("Total: " + Focus.moneda.format(50)), text);
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    /**
     * A folio is added from the factura row's menu, its link offers uploads while files are
     * missing, and stored files are then downloaded to the working folder.
     */
    @Test
    void anInvoiceFolioIsAddedAndItsFilesComeFromStorage() throws Exception {
        Compra compra = Compras.received(Compras.provider(), Compras.bodega(), Compras.article(10), 1);
        PurchaseDrawer drawer = openReceived(compra);
        tab(drawer, 0);
        // The folio is made distinct per run from the clock, for example A-4271.
        String folio = "A-" + (System.nanoTime() % 100000);
        String path = "purchases/" + compra.getKey();

        // The factura row's plus button.
        Fx.run(() -> App.findAll(drawer, MaterialIconButton.class).stream()
                .filter(b -> b.getScene() != null && b.isVisible() && b.getParent() != null
                        && b.getParent().getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof FlowPane))
                .reduce((a, b) -> b).get().fire());
        // The plus button found just above opens a menu with this entry.
        Fx.run(() -> Compras.clickItem("Agregar folio"));
        Parent field = Compras.waitWindow("Folio de factura");
        Fx.run(() -> {
            Compras.field(field, "Folio de factura").setText(folio);
            // An ActionEvent on the inner text field submits the folio as pressing Enter would.
            Compras.field(field, "Folio de factura").textField().fireEvent(new ActionEvent());
        });
        // The folio is stored both as the purchase's folioFactura and as a key of facturaMap.
        assertEquals(folio, StandInData.readWhen(path + "/folioFactura", folio));
        assertEquals(folio, StandInData.readWhen(path + "/facturaMap/" + folio + "/folio", folio));

        // Its link offers the uploads while the files are missing.
        Fx.waitFor("the folio's link", 30000, () -> App.findAll(drawer, Hyperlink.class).stream().anyMatch(h -> folio.equals(h.getText())));
        // The folio's link is the Hyperlink whose text is the folio.
        Fx.run(() -> App.findAll(drawer, Hyperlink.class).stream().filter(h -> folio.equals(h.getText())).findFirst().get().fire());
        assertTrue(Fx.call(() -> App.shows("Subir XML") && App.shows("Subir PDF")));
        // The upload menu is closed through the window that holds the Subir XML entry.
        Fx.run(() -> Compras.window("Subir XML").getScene().getWindow().hide());

        // Files stored as the uploads store them are downloaded into the working folder.
        byte[] xml = ("<cfdi:Comprobante serie=\"A\" folio=\"" + folio + "\"/>").getBytes("UTF-8");
        byte[] factura = "%PDF-1.4 factura".getBytes("UTF-8");
        // Files are put in the default Cloud Storage bucket under the purchase's path.
        Bucket bucket = StorageClient.getInstance().bucket();
        String xmlLink = bucket.create(path + "/facturas/" + folio + ".xml", xml, "text/xml").getMediaLink();
        String pdfLink = bucket.create(path + "/facturas/" + folio + ".pdf", factura, "application/pdf").getMediaLink();
        // The files' media links are written where the uploads write them: url for the XML, pdf
        // for the PDF.
        Firebase.getReference(path + "/facturaMap/" + folio + "/url").setValueAsync(xmlLink).get(60, TimeUnit.SECONDS);
        Firebase.getReference(path + "/facturaMap/" + folio + "/pdf").setValueAsync(pdfLink).get(60, TimeUnit.SECONDS);
        // The PDF link is written last, so once the drawer's model has it both files are known.
        Fx.waitFor("the files known", 30000, () -> drawer.getCompra().getFacturaMap().get(folio) != null
                && drawer.getCompra().getFacturaMap().get(folio).getPdf() != null);
        // The working folder is listed before downloading so the new files can be told apart.
        Set<Path> before = ReportsTest.files(Paths.get(""));
        for (String entry : new String[]{"Bajar XML", "Bajar PDF"}) {
            // The link menu closes after each pick, so it is opened again for the second entry.
            Fx.run(() -> App.findAll(drawer, Hyperlink.class).stream().filter(h -> folio.equals(h.getText())).findFirst().get().fire());
            Fx.run(() -> Compras.clickItem(entry));
        }
        Set<Path> bajados = ReportsTest.files(Paths.get(""));
        bajados.removeAll(before);
        // Exactly two files must be new, one per download.
        assertEquals(2, bajados.size(), bajados::toString);
        for (Path file : bajados) {
            assertTrue(file.getFileName().toString().startsWith(folio + "-"), file.toString());
            // Each file must hold the same bytes that were stored, chosen by its extension.
            assertTrue(Arrays.equals(file.toString().endsWith(".xml") ? xml : factura, Files.readAllBytes(file)), file.toString());
        }
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    /**
     * A note with a manual total can be paid up to that total and no further.
     */
    @Test
    void aNoteIsPaidUpToItsTotal() throws Exception {
        Compra nota = new Compra();
        nota.setProveedor(Compras.provider().getSpawn());
        // The total is set by hand to 1500 rather than computed from article lines.
        nota.setTotalManual(1500);
        nota.setTipo(Compra.TIPO_FACTURA);
        nota.setDias(30);
        Fx.run(() -> {
            // As "Nueva nota" stores a received note.
            nota.updateStatus("autorizada");
            nota.updateStatus("procesada");
            nota.setOrderStatus("finished");
            nota.updateStatus("recibida");
            nota.setFinished(true);
            nota.insertToFirebase();
        });
        // The key is known only once the insert has run.
        Fx.waitFor("the note stored", 30000, () -> nota.getKey() != null);
        StandInData.readWhen("purchases/" + nota.getKey() + "/status", "recibida");
        Banco banco = StandInData.insertBank(5000);
        PurchaseDrawer drawer = openReceived(nota);

        // 2000 is more than the note's total of 1500.
        abonar(drawer, banco, 2000);
        Fx.waitFor("the refusal over the note's total", 30000, () -> App.shows("No puedes abonar una cantidad que sobrepase el importe total"));
        Fx.run(() -> Compras.press("Abonar a compra", "Cancelar"));
        // Paying exactly 1500 settles the note.
        abonar(drawer, banco, 1500);
        assertEquals("liquidado", StandInData.readWhen("purchases/" + nota.getKey() + "/orderStatus", "liquidado"));
        // 5000 − 1500 = 3500.
        assertEquals(3500, capital(banco, 3500), 0.001);
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }
}

/*
 * Exercises the billed-expenses pane, a tab pane whose tabs these tests use as open invoices (0),
 * paid history (1) and service companies (2). Tests insert companies and invoices straight into
 * the database with company and invoice, or enter them through the dialog behind the current tab's
 * floating button. They then find them with listed and open their detail with open, which waits
 * for the Órdenes ligadas heading. Payments go through payDialog and pay against bank accounts,
 * and checks read the invoice record, the account capital and its movements. The pane is shared
 * across tests, so the search is cleared and refused dialogs are closed before moving on.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.utils.Firebase;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Gastos facturados: the service companies, registering an invoice, its payments, its linked
 * orders and its cancelling.
 */
class FacturasTest {

    /**
     * Shared by all tests, so the selected tab and the search text carry over from one test to the
     * next.
     */
    private static MaterialTabPane pane;

    @BeforeAll
    static void open() {
        pane = (MaterialTabPane) App.openPane("Gastos facturados");
    }

    /**
     * Goes through Fx.run because selecting a tab changes the scene graph.
     */
    private static void tab(int index) {
        Fx.run(() -> pane.getTabs().getTabAt(index).select());
    }

    /**
     * The floating button opens the dialog of whichever tab is selected, so callers select the tab
     * first and pass the title they expect.
     */
    private static Parent dialogOfTab(String title) {
        Fx.run(() -> App.findAll(pane, MaterialFloatingButton.class).get(0).fire());
        return MoneyScreens.window(title);
    }

    /**
     * Inserted directly with a unique name so that dialogs and lists can match it by name.
     */
    private static Servidor company() {
        Servidor servidor = new Servidor();
        servidor.setNombre(StandInData.unique("Paquetería "));
        servidor.setEmail("envios@paqueteria.example");
        StandInData.insert(servidor);
        return servidor;
    }

    /**
     * Built but not inserted, so callers can add sources or payments before inserting it.
     */
    private static Factura invoice(Servidor servidor, double pago) {
        Factura factura = new Factura();
        factura.setServidor(servidor);
        factura.setTipoServicio("Logístico");
        factura.setConcepto(StandInData.unique("Envío "));
        factura.setFolio(StandInData.unique("F-"));
        factura.setPago(pago);
        return factura;
    }

    private static Factura listed(String concepto) {
        return MoneyScreens.listed(pane, Factura.class, factura -> concepto.equals(factura.getConcepto()));
    }

    /**
     * Unlike listed, this does not wait, and it returns null when no list holds the invoice.
     * Callers run it on the JavaFX thread inside Fx.call or waitFor, and poll it to see an invoice
     * disappear.
     */
    private static Factura shown(String concepto) {
        for (TableView<?> table : App.findAll(pane, TableView.class)) {
            for (Object item : table.getItems()) {
                if (item instanceof Factura && concepto.equals(((Factura) item).getConcepto())) {
                    return (Factura) item;
                }
            }
        }
        return null;
    }

    /**
     * Clicking a row opens its detail, and the Órdenes ligadas heading shows that the detail is
     * drawn.
     */
    private static void open(Factura factura) {
        MoneyScreens.clickRow(pane, factura);
        Fx.waitFor("the invoice's payments", 30000, () -> App.shows("Órdenes ligadas"));
    }

    /**
     * A new open invoice of this amount, opened from the list.
     */
    private static Factura opened(double pago) throws Exception {
        Factura nueva = invoice(company(), pago);
        StandInData.insert(nueva);
        // Goes to the open tab before searching, since a previous test may have left another tab
        // selected.
        tab(0);
        Factura factura = listed(nueva.getConcepto());
        open(factura);
        return factura;
    }

    /**
     * Selects the tab of the invoice's pane with this title.
     */
    private static void select(String title) {
        // Runs on the JavaFX thread through the caller's Fx.run; get() fails if no tab has this
        // title.
        App.findAll(pane, MaterialTab.class).stream()
                .filter(t -> App.findAll(t, Label.class).stream().anyMatch(l -> title.equals(l.getText())))
                .findFirst().get().select();
    }

    private static void pay(Banco banco, String cantidad) {
        Parent dialog = payDialog(banco, cantidad);
        Fx.run(() -> App.button(dialog, "Abonar").fire());
    }

    private static Parent payDialog(Banco banco, String cantidad) {
        // The pane's Abonar button opens the payment dialog for the opened invoice; the dialog's
        // own Abonar button is not pressed here.
        Fx.run(() -> App.button(pane, "Abonar").fire());
        Parent dialog = MoneyScreens.window("Abonar a gasto");
        MoneyScreens.pick(dialog, MoneyScreens.account(banco));
        MoneyScreens.type(dialog, "Cantidad a abonar", cantidad);
        return dialog;
    }

    private static void close(Parent dialog) {
        // Hiding a refused dialog keeps window() from returning it when the next payment dialog,
        // which has the same title, is looked up.
        Fx.run(() -> dialog.getScene().getWindow().hide());
    }

    @Test
    void serviceCompaniesAreAddedInTheirTabAndNeedANameAndAnEmail() throws Exception {
        tab(2);
        String nombre = StandInData.unique("Mensajería ");
        Parent dialog = dialogOfTab("Nueva empresa de servicios");
        MoneyScreens.type(dialog, "Email", "contacto@mensajeria.example");
        Fx.run(() -> App.button(dialog, "Agregar").fire());
        // With only an email given, Agregar flags Nombre. The next round empties the email and
        // flags that field instead.
        assertTrue(MoneyScreens.showsError(dialog, "Nombre"));
        MoneyScreens.type(dialog, "Nombre", nombre);
        MoneyScreens.type(dialog, "Email", "");
        Fx.run(() -> App.button(dialog, "Agregar").fire());
        assertTrue(MoneyScreens.showsError(dialog, "Email"));
        MoneyScreens.type(dialog, "Email", "contacto@mensajeria.example");
        MoneyScreens.type(dialog, "Teléfono", "555-1234");
        Fx.run(() -> App.button(dialog, "Agregar").fire());

        // The company is stored under servidor. The answer is keyed by record, so its first value
        // is the new company.
        Map<?, ?> records = (Map<?, ?>) StandInData.when(Firebase.getReference("servidor").orderByChild("nombre").equalTo(nombre),
                value -> value != null);
        Map<?, ?> record = (Map<?, ?>) records.values().iterator().next();
        assertEquals("contacto@mensajeria.example", record.get("email"));
        assertEquals("555-1234", record.get("telefono"));
        MoneyScreens.listed(pane, Servidor.class, s -> nombre.equals(s.getNombre()));
        assertTrue(Fx.call(() -> App.shows(nombre) && App.shows("Teléfono: 555-1234")));
    }

    @Test
    void anInvoiceIsRegisteredForACompanyAndFoundInTheOpenList() throws Exception {
        Servidor servidor = company();
        String concepto = StandInData.unique("Flete ");
        String folio = StandInData.unique("A-");
        tab(0);
        Parent dialog = dialogOfTab("Nueva factura de servicios");
        // The company selector offers Servidor objects, matched here by their unique name.
        MoneyScreens.pick(dialog, item -> item instanceof Servidor && servidor.getNombre().equals(((Servidor) item).getNombre()));
        MoneyScreens.type(dialog, "Concepto", concepto);
        MoneyScreens.type(dialog, "Cantidad", "1160");
        Fx.run(() -> App.button(dialog, "Agregar").fire());
        // Everything but the folio is filled, so only the Folio field shows an error.
        assertTrue(MoneyScreens.showsError(dialog, "Folio"));
        MoneyScreens.type(dialog, "Folio", folio);
        Fx.run(() -> App.button(dialog, "Agregar").fire());

        Map<?, ?> records = (Map<?, ?>) StandInData.when(Firebase.getReference("facturas").orderByChild("folio").equalTo(folio),
                value -> value != null);
        Map<?, ?> record = (Map<?, ?>) records.values().iterator().next();
        assertEquals(concepto, record.get("concepto"));
        // The record carries the type "Logístico" and liquidada false, although the dialog was
        // given neither.
        assertEquals("Logístico", record.get("tipoServicio"));
        assertEquals(1160, MoneyScreens.number(record.get("pago")), 0.001);
        assertEquals(false, record.get("liquidada"));
        // The invoice keeps its company as a nested record whose id is the company's key.
        assertEquals(servidor.getKey(), ((Map<?, ?>) record.get("servidor")).get("id"));

        // "Búsqueda de Factura" finds it by the company's name and leaves out the others.
        listed(concepto);
        // The name typed in upper case still finds the invoice.
        MoneyScreens.type(pane, "Búsqueda de Factura", servidor.getNombre().toUpperCase());
        assertTrue(Fx.call(() -> shown(concepto) != null));
        MoneyScreens.type(pane, "Búsqueda de Factura", "no existe " + folio);
        assertTrue(Fx.call(() -> shown(concepto) == null));
        // Clearing the search restores the full list for later tests on the shared pane.
        MoneyScreens.type(pane, "Búsqueda de Factura", "");
    }

    @Test
    void paymentsSettleAnInvoiceAndACancelledPaymentReopensIt() throws Exception {
        int errors = App.ERRORS.size();
        Banco banco = StandInData.insertBank(1000);
        // An account holding 100, too little for the 300 payment tried below.
        Banco vacia = StandInData.insertBank(100);
        Factura factura = opened(500);

        pay(banco, "200");
        // 1000 - 200 = 800, after which the pane shows 200 of 500.
        assertEquals(800, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 800)), 0.001);
        Map<?, ?> salida = MoneyScreens.movement(factura.getKey(), Movimiento.PAGO_FACTURA);
        assertEquals(Movimiento.SALIDA, salida.get("tipo"));
        assertEquals(1000, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        Fx.waitFor("the payment in the pane", 30000, () -> App.shows("$200.00 de $500.00"));

        pay(banco, "400");
        // 200 paid + 400 = 600 exceeds the 500 invoice, so the payment is refused and the dialog
        // is left open; it is closed next.
        Fx.waitFor("the refusal", 30000, () -> App.shows("No puedes abonar una cantidad que sobrepase el importe de la factura"));
        close(MoneyScreens.window("Abonar a gasto"));
        pay(vacia, "300");
        // 300 fits the 300 still owed, but the account holds only 100, so the funds notice
        // appears.
        Fx.waitFor("the funds notice", 30000, () -> App.shows("La cuenta de capital seleccionada no cuenta con fondos suficientes"));
        close(MoneyScreens.window("Abonar a gasto"));

        // Paid in full, it is marked paid and moves to the history.
        pay(banco, "300");
        // 200 + 300 = 500 settles the invoice, and the capital falls to 800 - 300 = 500.
        assertEquals(true, StandInData.readWhen("facturas/" + factura.getKey() + "/liquidada", true));
        assertEquals(500, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 500)), 0.001);
        Fx.waitFor("the invoice out of the open list", 30000, () -> shown(factura.getConcepto()) == null);
        tab(1);
        // The settled invoice has left the open list and is found in the history tab.
        Factura pagada = listed(factura.getConcepto());
        open(pagada);

        // "Cancelar abono" on the first payment gives its money back and reopens the invoice.
        MaterialTable<?> abonos = Fx.call(() -> App.findAll(pane, MaterialTable.class).stream()
                .filter(t -> !t.getItemList().isEmpty() && t.getItemList().get(0) instanceof Abono).findFirst().get());
        // The payments table is the one whose first item is an Abono; its first row is the 200
        // payment.
        MoneyScreens.clickRow(abonos.getTable(), Fx.call(() -> abonos.getItemList().get(0)));
        MoneyScreens.choose("Cancelar abono");
        assertEquals(true, StandInData.readWhen("facturas/" + factura.getKey() + "/abonos/0/cancelado", true));
        // abonos/0 is the first payment, keyed by its position in the list.
        Object cancelada = StandInData.readWhen("facturas/" + factura.getKey() + "/abonos/0/cantidadCancelada", 200);
        assertEquals(200, MoneyScreens.number(cancelada), 0.001);
        assertEquals(false, StandInData.readWhen("facturas/" + factura.getKey() + "/liquidada", false));
        // The capital is 500 + 200 = 700 once the cancelled payment returns. With only 300 of 500
        // now paid, liquidada is false again.
        assertEquals(700, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 700)), 0.001);
        Map<?, ?> devuelto = MoneyScreens.movement(factura.getKey(), Movimiento.CANCEL_ABONO_FACTURA);
        assertEquals(Movimiento.ENTRADA, devuelto.get("tipo"));
        tab(0);
        // The reopened invoice is listed again in the open tab.
        listed(factura.getConcepto());
        MoneyScreens.noErrorsSince(errors);
    }

    @Test
    void aPaymentIsTakenFromTheCapitalTheServerHolds() throws Exception {
        Banco banco = StandInData.insertBank(1000);
        Factura factura = opened(500);
        // The server capital is set to 700 while the local copy still holds 1000. The movement
        // starting at 700 and the capital of 700 - 200 = 500 show that the payment uses the
        // server's capital.
        MoneyScreens.pressBeforeTheCapitalArrives(banco, 700, payDialog(banco, "200"), "Abonar");

        Map<?, ?> salida = MoneyScreens.movement(factura.getKey(), Movimiento.PAGO_FACTURA);
        assertEquals(700, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        assertEquals(500, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 500)), 0.001);
    }

    @Test
    void cancellingAnInvoiceCancelsItsPaymentsAndItsLinkedOrdersShowTheirShares() throws Exception {
        int errors = App.ERRORS.size();
        // Starting at 0, the account's capital after cancelling equals exactly what the cancelled
        // payments return.
        Banco banco = StandInData.insertBank(0);
        Factura nueva = invoice(company(), 50);
        // Two sale orders of 30 and 70 are linked to an invoice of 50.
        nueva.addFacturaSource(new FacturaSource("V30", 30, FacturaSource.TYPE_VENTA));
        nueva.addFacturaSource(new FacturaSource("V70", 70, FacturaSource.TYPE_VENTA));
        Abono abono = new Abono();
        abono.setBanco(banco);
        abono.setCantidadAbonada(20);
        nueva.addAbono(abono);
        StandInData.insert(nueva);
        tab(0);
        Factura factura = listed(nueva.getConcepto());
        open(factura);

        // The detail's tabs are picked by their label text through select, not by index.
        Fx.run(() -> select("Órdenes ligadas"));
        // The shipping costs 50% of the orders; each order is its share of their sum.
        assertTrue(Fx.call(() -> App.shows("50%")));
        List<FacturaSource> sources = factura.getFacturaSources();
        // Shares on the listed copy: 30 / (30 + 70) = 30% and 70 / 100 = 70%, while 50 / 100 = 50%
        // is the invoice's share checked above.
        assertEquals(30, sources.get(0).getPorcentaje(), 0.001);
        assertEquals(70, sources.get(1).getPorcentaje(), 0.001);
        Fx.waitFor("the orders' shares", 30000, () -> App.shows("V30") && App.shows("30%") && App.shows("70%"));

        Fx.run(() -> select("Abonos"));
        Fx.run(() -> App.button(pane, "Cancelar").fire());
        // Cancelar on the Abonos tab asks for confirmation in a "Cancelar Factura" dialog.
        Parent confirm = MoneyScreens.window("Cancelar Factura");
        Fx.run(() -> App.button(confirm, "Confirmar").fire());
        String path = "facturas/" + factura.getKey();
        assertEquals(true, StandInData.readWhen(path + "/cancelado", true));
        assertTrue(MoneyScreens.record(path).get("cancelData") instanceof Map);
        // Cancelling the invoice also cancels its one payment and returns it to the account: 0 +
        // 20 = 20.
        assertEquals(true, StandInData.readWhen(path + "/abonos/0/cancelado", true));
        assertEquals(20, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 20)), 0.001);
        Fx.waitFor("the notice", 30000, () -> App.shows("Gasto facturado cancelado"));
        Fx.waitFor("the invoice out of the list", 30000, () -> shown(factura.getConcepto()) == null);
        // The detail closes once the invoice is gone, so its Órdenes ligadas heading no longer
        // shows.
        assertFalse(Fx.call(() -> App.shows("Órdenes ligadas")));
        MoneyScreens.noErrorsSince(errors);
    }
}

/*
 * Checks that cancelling a payment undoes it on a sale or an invoice, both in the objects and in
 * the database. Each test makes its own bank account and record under unique keys and runs the
 * cancel on the JavaFX thread. It then asserts the in-memory fields and the values read back from
 * database paths.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.utils.Firebase;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AbonoTest {

    /**
     * Runs once for the class, because every test writes to the database and needs a signed-in
     * session first.
     */
    @BeforeAll
    static void signIn() {
        StandInData.signIn();
    }

    private static Abono abono(double cantidad, Banco banco) {
        Abono abono = new Abono();
        abono.setCantidadAbonada(cantidad);
        abono.setBanco(banco);
        return abono;
    }

    private static StatusChange change(String status) {
        StatusChange change = new StatusChange();
        change.setStatus(status);
        return change;
    }

    @Test
    void cancellingAPaymentOfASaleMakesItOwedAgainAndTakesTheMoneyBack() throws Exception {
        // The account starts at 500, and cancelling the 1000 payment takes it out again, so the
        // expected capital is 500 - 1000 = -500.
        Banco banco = StandInData.insertBank(500);
        Venta venta = new Venta();
        // Numbered and with a client, as the sales lists of the program expect every sale.
        venta.setKey("V" + System.nanoTime());
        venta.setCliente(new ClienteSpawn());
        venta.getCliente().setId(StandInData.unique("C"));
        venta.getCliente().setName(StandInData.unique("Cliente "));
        venta.setTotalManual(1000);
        Abono pago = abono(1000, banco);
        venta.addAbono(pago);
        // The single 1000 payment covers the 1000 total, so nothing is owed before the cancel.
        assertEquals(0, venta.getPagoFaltante(), 0.001);
        // Settled by its payments, as AbonoDialog leaves it.
        venta.getStatusChanges().add(change("enviada"));
        venta.getStatusChanges().add(change("pagada"));
        venta.setStatus("pagada");
        venta.setOrderStatus("liquidado");
        StandInData.insert(venta);

        // Fx.run returns only after the cancel has run on the JavaFX thread, so the in-memory
        // asserts below see its result.
        Fx.run(() -> Abono.cancelAbonoVenta(pago, Abono.VENTA, venta));

        assertTrue(pago.getCancelado());
        assertEquals(1000, pago.getCantidadCancelada(), 0.001);
        assertEquals(1000, venta.getPagoFaltante(), 0.001);
        assertNull(venta.getStatusChange("pagada"));
        assertEquals("enviada", venta.getStatus());
        assertEquals("finished", venta.getOrderStatus());

        String path = "sales/" + venta.getKey();
        // The second argument of readWhen is the value expected at that path. Index 0 is the only
        // payment, and index 1 is the "pagada" change added second.
        assertEquals("finished", StandInData.readWhen(path + "/orderStatus", "finished"));
        assertEquals(true, StandInData.readWhen(path + "/abonos/0/cancelado", true));
        assertEquals(true, StandInData.readWhen(path + "/statusChanges/1/cancelado", true));
        // A sale's payment leaves the account again.
        Object capital = StandInData.readWhen("bancos/" + banco.getKey() + "/capital", -500);
        assertEquals(-500, ((Number) capital).doubleValue(), 0.001);
        // Exactly one movement may point back at this sale through idOrigen, and it must be an
        // outgoing one of the cancel type.
        Map<?, ?> movimientos = (Map<?, ?>) StandInData.when(
                Firebase.getReference("movimientos").orderByChild("idOrigen").equalTo(venta.getKey()), v -> v != null);
        assertEquals(1, movimientos.size());
        Map<?, ?> movimiento = (Map<?, ?>) movimientos.values().iterator().next();
        assertEquals(Movimiento.SALIDA, movimiento.get("tipo"));
        assertEquals(Movimiento.CANCEL_ABONO_VENTA, movimiento.get("tipoOrigen"));
    }

    @Test
    void cancellingAPaymentOfAnInvoicePutsTheMoneyBackAndReopensOnlyAnInvoiceStillInForce() throws Exception {
        // The account starts at 100, and cancelling the 200 payment puts it back: 100 + 200 = 300.
        Banco banco = StandInData.insertBank(100);
        Factura factura = new Factura();
        factura.setKey(StandInData.unique("F"));
        factura.setPago(200);
        factura.setLiquidada(true);
        Abono pago = abono(200, banco);
        factura.addAbono(pago);

        Fx.run(() -> Abono.cancelAbonoFactura(pago, Abono.GASTO_FACTURADO, factura));

        assertEquals(0, factura.getTotalAbonado(), 0.001);
        // With its only payment cancelled the invoice has 0 of 200 paid, so it is no longer
        // settled.
        assertFalse(factura.getLiquidada());
        Object capital = StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 300);
        assertEquals(300, ((Number) capital).doubleValue(), 0.001);

        // Cancelling the whole invoice cancels its payments; it stays among the paid ones.
        Factura cancelada = new Factura();
        cancelada.setKey(StandInData.unique("F"));
        cancelada.setLiquidada(true);
        cancelada.setCancelado(true);
        Abono otro = abono(50, banco);
        cancelada.addAbono(otro);
        // On an invoice already cancelled, the payment is still cancelled, but the settled flag
        // stays true.
        Fx.run(() -> Abono.cancelAbonoFactura(otro, Abono.GASTO_FACTURADO, cancelada));
        assertTrue(otro.getCancelado());
        assertTrue(cancelada.getLiquidada());
    }
}

/*
 * Exercises the commissions pane: paying a new commission from a chosen bank account, the refusals
 * for a missing account, a blank detail and too little money, and partial payments on an owed
 * commission until it is settled. The pane is opened once and shared, and every test uses a
 * uniquely named detail and a fresh account so that rows left by earlier tests don't match.
 * payDialog opens the payment dialog from the floating button. Its longer form also fills the
 * dialog without pressing Pagar, so a test can press the button directly or through
 * pressBeforeTheCapitalArrives. Results are checked in the commission record, the account capital
 * and the single movement each payment leaves.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.utils.Firebase;

import java.util.List;
import java.util.Map;

import javafx.scene.Parent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Comisiones: paying a commission, the list, and the payments of one commission.
 */
class ComisionesTest {

    private static Parent pane;

    @BeforeAll
    static void open() {
        pane = (Parent) App.openPane("Comisiones");
    }

    /**
     * Waits for the commission with this detail in any of the pane's lists and scrolls its row
     * into view, so the row can then be clicked.
     */
    private static Comision listed(String detalles) {
        return MoneyScreens.listed(pane, Comision.class, comision -> detalles.equals(comision.getDetalles()));
    }

    private static Parent payDialog() {
        Fx.run(() -> App.findAll(pane, MaterialFloatingButton.class).get(0).fire());
        return MoneyScreens.window("Pagar comisión");
    }

    /**
     * Leaves Pagar unpressed so the caller decides when it is pressed, and against which server
     * capital.
     */
    private static Parent payDialog(Banco banco, String detalle, String cantidad) {
        Parent dialog = payDialog();
        MoneyScreens.type(dialog, "Detalle", detalle);
        MoneyScreens.pick(dialog, MoneyScreens.account(banco));
        MoneyScreens.type(dialog, "Cantidad", cantidad);
        return dialog;
    }

    @Test
    void payingACommissionRecordsItSettledAndTakesTheMoneyFromTheAccount() throws Exception {
        int errors = App.ERRORS.size();
        Banco banco = StandInData.insertBank(1000);
        String detalle = StandInData.unique("SPEI proveedor ");
        Parent dialog = payDialog(banco, detalle, "250");
        Fx.run(() -> App.button(dialog, "Pagar").fire());

        Comision comision = listed(detalle);
        Map<?, ?> record = MoneyScreens.record("comisiones/" + comision.getKey());
        // The test never picks a type, yet the record holds "SPEI".
        assertEquals("SPEI", record.get("tipo"));
        assertEquals(250, MoneyScreens.number(record.get("cantidad")), 0.001);
        // One payment of the full 250 settles the commission, so liquidada is true and the abonos
        // list holds that payment as its first entry.
        assertEquals(true, record.get("liquidada"));
        // salidaId holds the key of the account the money came from.
        assertEquals(banco.getKey(), record.get("salidaId"));
        assertEquals(250, MoneyScreens.number(((Map<?, ?>) ((List<?>) record.get("abonos")).get(0)).get("cantidadAbonada")), 0.001);
        assertEquals(750, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 750)), 0.001);
        Map<?, ?> salida = MoneyScreens.movement(comision.getKey(), Movimiento.PAGO_COMISION);
        assertEquals(Movimiento.SALIDA, salida.get("tipo"));
        assertEquals(1000, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        assertEquals(750, MoneyScreens.number(salida.get("balanceNuevo")), 0.001);

        // Opened from the list, a settled commission takes no more payments.
        MoneyScreens.clickRow(pane, comision);
        // The detail reads amount paid of total; 250 of 250 means nothing is owed.
        assertTrue(Fx.call(() -> App.shows("$250.00 de $250.00")));
        Fx.run(() -> App.button(pane, "Abonar").fire());
        Fx.waitFor("the notice", 30000, () -> App.shows("Esta cuenta ya fue liquidada"));
        MoneyScreens.noErrorsSince(errors);
    }

    @Test
    void aPaymentIsTakenFromTheCapitalTheServerHolds() throws Exception {
        Banco banco = StandInData.insertBank(1000);
        String detalle = StandInData.unique("SPEI banco ");
        Parent dialog = payDialog(banco, detalle, "250");
        // The server capital becomes 600 just before Pagar, while the local copy still has 1000.
        // The movement starting at 600 and the capital of 600 - 250 = 350 show that the payment
        // reads the server's value.
        MoneyScreens.pressBeforeTheCapitalArrives(banco, 600, dialog, "Pagar");

        Map<?, ?> salida = MoneyScreens.movement(listed(detalle).getKey(), Movimiento.PAGO_COMISION);
        assertEquals(600, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        assertEquals(350, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 350)), 0.001);
    }

    @Test
    void aPaymentNeedsAnAccountADetailAndTheFunds() throws Exception {
        Banco banco = StandInData.insertBank(100);
        String detalle = StandInData.unique("Sin fondos ");
        Parent dialog = payDialog();
        MoneyScreens.type(dialog, "Detalle", detalle);
        MoneyScreens.type(dialog, "Cantidad", "100.01");
        // With no account picked, the account notice comes first, before the detail and funds
        // checks.
        Fx.run(() -> App.button(dialog, "Pagar").fire());
        Fx.waitFor("the account notice", 30000, () -> App.shows("Seleccione una cuenta de capital"));

        MoneyScreens.pick(dialog, MoneyScreens.account(banco));
        // A single space counts as an empty detail and brings up the field's error line.
        MoneyScreens.type(dialog, "Detalle", " ");
        Fx.run(() -> App.button(dialog, "Pagar").fire());
        assertTrue(MoneyScreens.showsError(dialog, "Detalle"));

        MoneyScreens.type(dialog, "Detalle", detalle);
        Fx.run(() -> App.button(dialog, "Pagar").fire());
        Fx.waitFor("the funds notice", 30000, () -> App.shows("No hay fondos suficientes en la cuenta de " + banco.getNombre()));
        // A refused payment leaves the dialog open and the capital at 100. The dialog is hidden at
        // the end so window() in later tests doesn't find it.
        assertTrue(Fx.call(() -> dialog.getScene().getWindow().isShowing()));
        assertEquals(100, MoneyScreens.number(StandInData.read(Firebase.getReference("bancos/" + banco.getKey() + "/capital"))), 0.001);
        Fx.run(() -> dialog.getScene().getWindow().hide());
    }

    @Test
    void paymentsToAnOwedCommissionStopAtItsAmountAndSettleIt() throws Exception {
        int errors = App.ERRORS.size();
        Banco banco = StandInData.insertBank(1000);
        // Built and inserted directly with no payments, so the list shows it as owing 300.
        Comision debida = new Comision();
        debida.setTipo("SPEI");
        debida.setDetalles(StandInData.unique("Comisión debida "));
        debida.setSalidaName(banco.getNombre());
        debida.setCantidad(300);
        StandInData.insert(debida);
        Comision comision = listed(debida.getDetalles());
        MoneyScreens.clickRow(pane, comision);

        Fx.run(() -> App.button(pane, "Abonar").fire());
        Parent dialog = MoneyScreens.window("Abonar a comisión");
        MoneyScreens.pick(dialog, MoneyScreens.account(banco));
        MoneyScreens.type(dialog, "Cantidad a abonar", "100");
        Fx.run(() -> App.button(dialog, "Abonar").fire());
        // First payment: 1000 - 100 = 900, after which the pane reads 100 of 300.
        assertEquals(900, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 900)), 0.001);
        Map<?, ?> salida = MoneyScreens.movement(comision.getKey(), Movimiento.PAGO_COMISION);
        assertEquals(1000, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        assertEquals(900, MoneyScreens.number(salida.get("balanceNuevo")), 0.001);
        Fx.waitFor("the payment in the pane", 30000, () -> App.shows("$100.00 de $300.00"));

        Fx.run(() -> App.button(pane, "Abonar").fire());
        Parent again = MoneyScreens.window("Abonar a comisión");
        MoneyScreens.pick(again, MoneyScreens.account(banco));
        MoneyScreens.type(again, "Cantidad a abonar", "250");
        Fx.run(() -> App.button(again, "Abonar").fire());
        // 100 already paid + 250 = 350 exceeds the 300 owed, so the payment is refused and the
        // dialog stays open for the next amount.
        Fx.waitFor("the refusal", 30000, () -> App.shows("No puedes abonar una cantidad que sobrepase el importe de la comisión"));

        MoneyScreens.type(again, "Cantidad a abonar", "200");
        // 100 + 200 = 300 meets the amount exactly. This settles the commission with two payments
        // and leaves 900 - 200 = 700 in the account.
        Fx.run(() -> App.button(again, "Abonar").fire());
        assertEquals(true, StandInData.readWhen("comisiones/" + comision.getKey() + "/liquidada", true));
        assertEquals(2, ((List<?>) MoneyScreens.record("comisiones/" + comision.getKey()).get("abonos")).size());
        assertEquals(700, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 700)), 0.001);
        // A root that no longer has a scene counts as closed, along with one whose window is
        // hidden.
        assertFalse(Fx.call(() -> again.getScene() != null && again.getScene().getWindow().isShowing()));
        MoneyScreens.noErrorsSince(errors);
    }
}

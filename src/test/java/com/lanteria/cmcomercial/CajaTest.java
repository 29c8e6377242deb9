/*
 * Drives the petty-cash pane through its dialogs and checks both the screen and the database
 * records the program leaves behind. The pane is opened once before all tests and shared by them,
 * so each test works on its own uniquely named concept and a fresh bank account rather than on a
 * clean screen. Expenses go in through filled, which opens the new-expense dialog from the pane's
 * floating button and fills it, and expense, which also presses Registrar. recorded then waits for
 * the matching node under gastos. Money checks compare the account's capital and the single
 * movement an expense produced against amounts traced from the starting capital.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.database.Query;
import com.lanteria.Fx;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.utils.Firebase;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velvezo.Dates;

/**
 * Caja chica: registering an expense, the list for a date range, and cancelling an expense.
 */
class CajaTest {

    /**
     * Shared by every test, so anything a test leaves on it, such as a changed date range, is seen
     * by the tests that run after it.
     */
    private static Parent pane;

    @BeforeAll
    static void open() {
        pane = (Parent) App.openPane("Caja chica");
    }

    /**
     * Registers the expense through the "Nuevo gasto de caja chica" dialog, which stays open.
     */
    private static Parent expense(Banco banco, String concepto, String cantidad) {
        Parent dialog = filled(banco, concepto, cantidad);
        Fx.run(() -> App.button(dialog, "Registrar").fire());
        return dialog;
    }

    /**
     * Opens a fresh dialog each time and fills it without pressing anything, so callers choose how
     * to submit it. With a null bank the account selector is left empty, which
     * anExpenseNeedsAnAccountAndTheFunds uses to reach the missing-account notice. The type pick
     * waits until some selector of the dialog offers "Gastos de ventas".
     */
    private static Parent filled(Banco banco, String concepto, String cantidad) {
        Fx.run(() -> App.findAll(pane, MaterialFloatingButton.class).get(0).fire());
        Parent dialog = MoneyScreens.window("Nuevo gasto de caja chica");
        MoneyScreens.pick(dialog, "Gastos de ventas"::equals);
        MoneyScreens.type(dialog, "Concepto", concepto);
        if (banco != null) {
            MoneyScreens.pick(dialog, MoneyScreens.account(banco));
        }
        MoneyScreens.type(dialog, "Cantidad", cantidad);
        return dialog;
    }

    /**
     * Waits until at least one gasto carries this concepto. map turns a list-shaped answer into
     * key-to-record form, so the first key of the result is a record's database key.
     */
    private static Map<?, ?> recorded(String concepto) throws Exception {
        Query query = Firebase.getReference("gastos").orderByChild("concepto").equalTo(concepto);
        return MoneyScreens.map(StandInData.when(query, value -> value != null));
    }

    @Test
    void anExpenseIsTakenFromTheAccountAndListedInItsDateRange() throws Exception {
        // Baseline count of JavaFX-thread exceptions, compared at the end by noErrorsSince so that
        // only exceptions raised during this test fail it.
        int errors = App.ERRORS.size();
        Banco banco = StandInData.insertBank(1000);
        String concepto = StandInData.unique("Papelería ");
        expense(banco, concepto, "150");

        Map<?, ?> records = recorded(concepto);
        String key = (String) records.keySet().iterator().next();
        Map<?, ?> record = (Map<?, ?>) records.get(key);
        assertEquals("Gastos de ventas", record.get("tipoServicio"));
        assertEquals(150, MoneyScreens.number(record.get("pago")), 0.001);
        assertEquals(banco.getNombre(), ((Map<?, ?>) record.get("banco")).get("nombre"));
        // The expected capital is 1000 - 150 = 850 once the expense is taken from the account.
        assertEquals(850, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 850)), 0.001);
        // movement fails unless exactly one PAGO_GASTO movement exists for this key, so a double
        // charge would fail here.
        Map<?, ?> salida = MoneyScreens.movement(key, Movimiento.PAGO_GASTO);
        assertEquals(Movimiento.SALIDA, salida.get("tipo"));
        assertEquals(1000, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        assertEquals(850, MoneyScreens.number(salida.get("balanceNuevo")), 0.001);

        MoneyScreens.listed(pane, Gasto.class, gasto -> key.equals(gasto.getKey()));
        assertTrue(Fx.call(() -> App.shows(concepto)));
        // A range that ends yesterday leaves it out; one that ends today has it again.
        MaterialDateSelector hasta = Fx.call(() -> App.findAll(pane, MaterialDateSelector.class).get(1));
        // As these calls use them, the pane's first date selector is the start of the range and
        // the second is its end.
        MaterialDateSelector desde = Fx.call(() -> App.findAll(pane, MaterialDateSelector.class).get(0));
        // A start 40 days back keeps the expense, made today, inside the range on that side, so
        // only the end date decides whether it is listed.
        MoneyScreens.pickDate(desde, Dates.getToday().minusDays(40));
        MoneyScreens.pickDate(hasta, Dates.getToday().minusDays(1));
        // The noneMatch check below does not wait for anything, so a fixed pause gives the list
        // time to reload for the new range.
        Thread.sleep(3000);
        assertTrue(Fx.call(() -> App.findAll(pane, TableView.class).stream()
                .noneMatch(t -> t.getItems().stream().anyMatch(g -> g instanceof Gasto && key.equals(((Gasto) g).getKey())))));
        MoneyScreens.pickDate(hasta, Dates.getToday());
        MoneyScreens.listed(pane, Gasto.class, gasto -> key.equals(gasto.getKey()));
        MoneyScreens.noErrorsSince(errors);
    }

    @Test
    void anExpenseIsTakenFromTheCapitalTheServerHolds() throws Exception {
        Banco banco = StandInData.insertBank(1000);
        String concepto = StandInData.unique("Mensajería ");
        // The server's capital becomes 400 inside the same JavaFX task that presses Registrar, so
        // the program's local copy still holds 1000 when the expense is taken.
        MoneyScreens.pressBeforeTheCapitalArrives(banco, 400, filled(banco, concepto, "150"), "Registrar");

        String key = (String) recorded(concepto).keySet().iterator().next();
        Map<?, ?> salida = MoneyScreens.movement(key, Movimiento.PAGO_GASTO);
        // balanceAnterior is 400, not 1000, and the capital ends at 400 - 150 = 250, so the charge
        // starts from the server's value.
        assertEquals(400, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        assertEquals(250, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 250)), 0.001);
    }

    @Test
    void anExpenseNeedsAnAccountAndTheFunds() throws Exception {
        Banco banco = StandInData.insertBank(100);
        String concepto = StandInData.unique("Sin cuenta ");
        // No bank is picked, so Registrar stops at the missing-account notice while the dialog
        // stays open for the next attempt.
        Parent dialog = expense(null, concepto, "50");
        Fx.waitFor("the account notice", 30000, () -> App.shows("Seleccione una cuenta de capital"));
        MoneyScreens.pick(dialog, MoneyScreens.account(banco));
        // 100.01 is one cent more than the 100 in the account, the smallest amount over the
        // balance, and it is refused.
        MoneyScreens.type(dialog, "Cantidad", "100.01");
        Fx.run(() -> App.button(dialog, "Registrar").fire());
        Fx.waitFor("the funds notice", 30000, () -> App.shows("No hay fondos suficientes en la cuenta de " + banco.getNombre()));
        // Hiding the dialog keeps window() from finding it in later tests, since window() searches
        // every showing window by its label text.
        Fx.run(() -> dialog.getScene().getWindow().hide());
        // Nothing was written: no gasto has this concepto, and the capital is still 100.
        assertEquals(null, StandInData.read(Firebase.getReference("gastos").orderByChild("concepto").equalTo(concepto)));
        assertEquals(100, MoneyScreens.number(StandInData.read(Firebase.getReference("bancos/" + banco.getKey() + "/capital"))), 0.001);
    }

    @Test
    void cancellingAnExpenseGivesTheMoneyBackOnce() throws Exception {
        int errors = App.ERRORS.size();
        Banco banco = StandInData.insertBank(500);
        String concepto = StandInData.unique("Taxi ");
        expense(banco, concepto, "120");
        // 500 - 120 = 380 once the expense is registered.
        assertEquals(380, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 380)), 0.001);
        Gasto gasto = MoneyScreens.listed(pane, Gasto.class, g -> concepto.equals(g.getConcepto()));

        Parent row = MoneyScreens.row(pane, gasto);
        // The row's first icon button opens its actions menu, from which "Cancelar gasto" is then
        // chosen.
        Fx.run(() -> App.findAll(row, MaterialIconButton.class).get(0).fire());
        MoneyScreens.choose("Cancelar gasto");
        String path = "gastos/" + gasto.getKey();
        assertEquals(true, StandInData.readWhen(path + "/cancelado", true));
        assertTrue(MoneyScreens.record(path).get("cancelData") instanceof Map);
        // The capital returns to 380 + 120 = 500. movement's exactly-one check on CANCEL_GASTO
        // makes sure the refund is recorded only once.
        assertEquals(500, MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 500)), 0.001);
        Map<?, ?> entrada = MoneyScreens.movement(gasto.getKey(), Movimiento.CANCEL_GASTO);
        assertEquals(Movimiento.ENTRADA, entrada.get("tipo"));
        assertEquals(380, MoneyScreens.number(entrada.get("balanceAnterior")), 0.001);
        assertEquals(500, MoneyScreens.number(entrada.get("balanceNuevo")), 0.001);
        // drawn is called again on each poll because the refresh after cancelling draws new rows,
        // and an earlier row object would be stale.
        Fx.waitFor("the row marked cancelled", 30000, () -> MoneyScreens.drawn(pane, gasto) != null
                && App.findAll(MoneyScreens.drawn(pane, gasto), Labeled.class).stream()
                        .anyMatch(l -> "Cancelado".equals(l.getText()) && l.isVisible()));

        // A cancelled expense offers nothing more.
        Parent cancelado = MoneyScreens.row(pane, gasto);
        // On a cancelled expense, the same button now raises a notice instead of opening the menu.
        Fx.run(() -> App.findAll(cancelado, MaterialIconButton.class).get(0).fire());
        Fx.waitFor("the notice", 30000, () -> App.shows("No hay acciones que puedas realizar sobre este gasto"));
        MoneyScreens.noErrorsSince(errors);
    }
}

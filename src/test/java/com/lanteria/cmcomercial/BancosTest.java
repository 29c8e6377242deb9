/*
 * Drives the Cuentas de capital pane, opened once and shared by every test, through its dialogs
 * against accounts that each test inserts with StandInData.insertBank. It then checks the database
 * directly: the account's capital at bancos/<key>/capital, and the records in movimientos and
 * comisiones. Two kinds of wait are used. A database read is taken once it reaches the expected
 * value or count, and the program's own copy of an account is awaited before a dialog opens,
 * because the dialogs start from that copy. Tests that read App.ERRORS take its size first and
 * check that nothing was added since.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.database.Query;
import com.lanteria.Fx;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.TableView;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Dates;

/**
 * Cuentas de capital: creating an account, deposits, withdrawals, transfers, the movements of an
 * account, the manual capital adjustment and the export of the movements.
 */
class BancosTest {

    /**
     * Shared by all tests; each test inserts fresh accounts, so tests never see each other's
     * capital or movements.
     */
    private static Parent pane;

    @TempDir
    Path dir;

    @BeforeAll
    static void open() {
        pane = (Parent) App.openPane("Cuentas de capital");
    }

    private static Query movementsOf(Banco banco) {
        // Movements store their account under banco/id, so the query matches the account's key
        // there.
        return Firebase.getReference("movimientos").orderByChild("banco/id").equalTo(banco.getKey());
    }

    /**
     * The movements of the account once there are so many, oldest first.
     */
    private static List<Map<?, ?>> movements(Banco banco, int count) throws Exception {
        List<Map<?, ?>> list = new ArrayList<>();
        // StandInData.when gives the query's value once the predicate holds, here once at least
        // count movements are stored.
        Object value = StandInData.when(movementsOf(banco), v -> MoneyScreens.map(v).size() >= count);
        MoneyScreens.map(value).values().forEach(m -> list.add((Map<?, ?>) m));
        // Sorting by timeStamp ascending puts the oldest movement at index 0, so a deposit
        // followed by a withdrawal reads as get(0) then get(1).
        list.sort((a, b) -> Long.compare(((Number) a.get("timeStamp")).longValue(), ((Number) b.get("timeStamp")).longValue()));
        return list;
    }

    private static double capital(Banco banco, double expected) throws Exception {
        // readWhen is given the expected capital, so the read follows a database write that may
        // land after the dialog closes.
        return MoneyScreens.number(StandInData.readWhen("bancos/" + banco.getKey() + "/capital", expected));
    }

    /**
     * Waits until the program's copy of the account has the capital, as the dialogs read it.
     */
    private static void known(Banco banco, double capital) {
        // Exact double equality holds here because every capital in these tests is a whole number
        // set by the test or reached by whole-number steps.
        Fx.waitFor("the account's capital", 30000, () -> MoneyScreens.known(banco.getKey()).getCapital() == capital);
    }

    private static Parent rowDialog(Banco banco, String button, String title) {
        // Finds the program's own Banco with the same key, not the inserted object, because the
        // row is looked up by the listed item.
        Banco listed = MoneyScreens.listed(pane, Banco.class, b -> banco.getKey().equals(b.getKey()));
        Parent row = MoneyScreens.row(pane, listed);
        Fx.run(() -> App.button(row, button).fire());
        return MoneyScreens.window(title);
    }

    private static Parent transferDialog() {
        Fx.run(() -> App.button(pane, "Transferir").fire());
        return MoneyScreens.window("Transferencia entre cuentas");
    }

    private static void transfer(Parent dialog, Banco origen, Banco destino, String cantidad) {
        // Selector 0 is the origin account and selector 1 the destination.
        MoneyScreens.pick(dialog, 0, MoneyScreens.account(origen));
        MoneyScreens.pick(dialog, 1, MoneyScreens.account(destino));
        MoneyScreens.type(dialog, "Cantidad a transferir", cantidad);
        Fx.run(() -> App.button(dialog, "Transferir").fire());
    }

    @Test
    void anAccountIsCreatedWithANameAndListed() throws Exception {
        String nombre = StandInData.unique("Caja ");
        // The first floating button on the pane opens the dialog that adds an account.
        Fx.run(() -> App.findAll(pane, MaterialFloatingButton.class).get(0).fire());
        Parent dialog = MoneyScreens.window("Agregar cuenta de capital");
        // Pressing Agregar with the name still empty must flag the Nombre field.
        Fx.run(() -> App.button(dialog, "Agregar").fire());
        assertTrue(MoneyScreens.showsError(dialog, "Nombre"));
        MoneyScreens.type(dialog, "Nombre", nombre);
        Fx.run(() -> App.findAll(dialog, MaterialRadioButton.class).stream().filter(r -> "Efectivo".equals(r.getText()))
                .findFirst().get().setSelected(true));
        Fx.run(() -> App.button(dialog, "Agregar").fire());

        Query query = Firebase.getReference("bancos").orderByChild("nombre").equalTo(nombre);
        Map<?, ?> records = (Map<?, ?>) StandInData.when(query, v -> v != null);
        Map<?, ?> record = (Map<?, ?>) records.values().iterator().next();
        // Choosing the Efectivo radio is stored as tipoPagos "efectivo". A new account starts with
        // capital 0 and unlocked.
        assertEquals("efectivo", record.get("tipoPagos"));
        assertEquals(0, MoneyScreens.number(record.get("capital")), 0.001);
        assertEquals(false, record.get("locked"));
        MoneyScreens.listed(pane, Banco.class, b -> nombre.equals(b.getNombre()));
        assertTrue(Fx.call(() -> App.shows(nombre) && App.shows("Efectivo")));
    }

    @Test
    void depositsAndWithdrawalsMoveTheCapitalAndAreRecorded() throws Exception {
        Banco banco = StandInData.insertBank(100);
        Parent deposito = rowDialog(banco, "Depositar", "Depósito de efectivo");
        MoneyScreens.type(deposito, "Concepto", "Aportación");
        Fx.run(() -> App.button(deposito, "Depositar").fire());
        // Depositing with no amount is refused with the $0.00 notice.
        Fx.waitFor("the amount notice", 30000, () -> App.shows("No puedes depositar $ 0.00"));
        MoneyScreens.type(deposito, "Cantidad", "50");
        // A concept of a single space counts as no concept.
        MoneyScreens.type(deposito, "Concepto", " ");
        Fx.run(() -> App.button(deposito, "Depositar").fire());
        Fx.waitFor("the concept notice", 30000, () -> App.shows("Debes escribir un concepto"));
        MoneyScreens.type(deposito, "Concepto", "Aportación");
        Fx.run(() -> App.button(deposito, "Depositar").fire());
        // 100 + 50 = 150; the movement records both sides of that step.
        assertEquals(150, capital(banco, 150), 0.001);
        Map<?, ?> entrada = movements(banco, 1).get(0);
        assertEquals(Movimiento.ENTRADA, entrada.get("tipo"));
        assertEquals(Movimiento.INYECCION, entrada.get("tipoOrigen"));
        assertEquals("Aportación", entrada.get("observaciones"));
        assertEquals(100, MoneyScreens.number(entrada.get("balanceAnterior")), 0.001);
        assertEquals(150, MoneyScreens.number(entrada.get("balanceNuevo")), 0.001);

        // More than the capital is refused and leaves no movement.
        known(banco, 150);
        Parent retiro = rowDialog(banco, "Retirar", "Retiro de efectivo");
        // 150.01 is one cent over the 150 capital.
        MoneyScreens.type(retiro, "Cantidad", "150.01");
        MoneyScreens.type(retiro, "Concepto", "Retiro grande");
        Fx.run(() -> App.button(retiro, "Retirar").fire());
        Fx.waitFor("the refusal", 30000, () -> App.shows("Hubo un error al retirar. Quizás la cuenta no tiene suficiente saldo."));
        assertEquals(150, capital(banco, 150), 0.001);

        Parent otro = rowDialog(banco, "Retirar", "Retiro de efectivo");
        MoneyScreens.type(otro, "Cantidad", "30");
        MoneyScreens.type(otro, "Concepto", "Viáticos");
        Fx.run(() -> App.button(otro, "Retirar").fire());
        // 150 − 30 = 120; the withdrawal is the second movement by time, after the deposit.
        assertEquals(120, capital(banco, 120), 0.001);
        List<Map<?, ?>> todos = movements(banco, 2);
        assertEquals(2, todos.size());
        Map<?, ?> salida = todos.get(1);
        assertEquals(Movimiento.SALIDA, salida.get("tipo"));
        assertEquals(Movimiento.RETIRO, salida.get("tipoOrigen"));
        assertEquals("Viáticos", salida.get("observaciones"));
        assertEquals(150, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        assertEquals(120, MoneyScreens.number(salida.get("balanceNuevo")), 0.001);
    }

    @Test
    void aMovementRecordsTheCapitalItChangedNotTheOneItsDialogOpenedWith() throws Exception {
        // Another computer moves the capital while each dialog is open.
        Banco banco = StandInData.insertBank(100);
        Parent deposito = rowDialog(banco, "Depositar", "Depósito de efectivo");
        // The deposit dialog was opened while the capital was 100; it is moved to 300 before
        // anything is typed.
        Firebase.getReference("bancos/" + banco.getKey() + "/capital").setValueAsync(300).get(60, TimeUnit.SECONDS);
        known(banco, 300);
        MoneyScreens.type(deposito, "Cantidad", "50");
        MoneyScreens.type(deposito, "Concepto", "Aportación");
        Fx.run(() -> App.button(deposito, "Depositar").fire());
        assertEquals(350, capital(banco, 350), 0.001);
        Map<?, ?> entrada = movements(banco, 1).get(0);
        // The movement starts from the 300 the deposit changed, not the 100 its dialog opened
        // with: 300 + 50 = 350.
        assertEquals(300, MoneyScreens.number(entrada.get("balanceAnterior")), 0.001);
        assertEquals(350, MoneyScreens.number(entrada.get("balanceNuevo")), 0.001);

        // Waiting for 350 first makes the withdrawal dialog open on the current capital before it
        // is moved again to 500.
        known(banco, 350);
        Parent retiro = rowDialog(banco, "Retirar", "Retiro de efectivo");
        Firebase.getReference("bancos/" + banco.getKey() + "/capital").setValueAsync(500).get(60, TimeUnit.SECONDS);
        known(banco, 500);
        MoneyScreens.type(retiro, "Cantidad", "30");
        MoneyScreens.type(retiro, "Concepto", "Viáticos");
        Fx.run(() -> App.button(retiro, "Retirar").fire());
        assertEquals(470, capital(banco, 470), 0.001);
        Map<?, ?> salida = movements(banco, 2).get(1);
        // 500 − 30 = 470, with balanceAnterior taken from 500.
        assertEquals(500, MoneyScreens.number(salida.get("balanceAnterior")), 0.001);
        assertEquals(470, MoneyScreens.number(salida.get("balanceNuevo")), 0.001);
    }

    @Test
    void aTransferMovesBothCapitalsAndRecordsAMovementOnEach() throws Exception {
        Banco origen = StandInData.insertBank(1000);
        Banco destino = StandInData.insertBank(200);
        transfer(transferDialog(), origen, destino, "300");

        // Origin 1000 − 300 = 700 and destination 200 + 300 = 500.
        assertEquals(700, capital(origen, 700), 0.001);
        assertEquals(500, capital(destino, 500), 0.001);
        List<Map<?, ?>> salidas = movements(origen, 1);
        assertEquals(1, salidas.size());
        assertEquals(Movimiento.SALIDA, salidas.get(0).get("tipo"));
        assertEquals(Movimiento.TRANSFERENCIA, salidas.get(0).get("tipoOrigen"));
        // On each side, idOrigen holds the key of the other account in the transfer.
        assertEquals(destino.getKey(), salidas.get(0).get("idOrigen"));
        assertEquals(1000, MoneyScreens.number(salidas.get(0).get("balanceAnterior")), 0.001);
        assertEquals(700, MoneyScreens.number(salidas.get(0).get("balanceNuevo")), 0.001);
        List<Map<?, ?>> entradas = movements(destino, 1);
        assertEquals(1, entradas.size());
        assertEquals(Movimiento.ENTRADA, entradas.get(0).get("tipo"));
        assertEquals(origen.getKey(), entradas.get(0).get("idOrigen"));
        assertEquals(200, MoneyScreens.number(entradas.get(0).get("balanceAnterior")), 0.001);
        assertEquals(500, MoneyScreens.number(entradas.get(0).get("balanceNuevo")), 0.001);
    }

    @Test
    void aTransferFeeIsKeptOutOfTheIncomingAmountAndRecordedAsACommission() throws Exception {
        Banco origen = StandInData.insertBank(2000);
        Banco destino = StandInData.insertBank(0);
        Parent dialog = transferDialog();
        // A fee typed before the accounts is read as a percentage here.
        MoneyScreens.type(dialog, "Comisión por movimiento", "2.5");
        transfer(dialog, origen, destino, "1000");
        // Origin 2000 − 1000 = 1000. The destination gets 1000 less the fee of 2.5% × 1000 = 25,
        // so 0 + 975 = 975.
        assertEquals(1000, capital(origen, 1000), 0.001);
        assertEquals(975, capital(destino, 975), 0.001);
        // The commission is found by the destination account's name in entradaName.
        Query comisiones = Firebase.getReference("comisiones").orderByChild("entradaName").equalTo(destino.getNombre());
        Map<?, ?> found = (Map<?, ?>) StandInData.when(comisiones, v -> v != null);
        Map<?, ?> comision = (Map<?, ?>) found.values().iterator().next();
        assertEquals("transferencia", comision.get("tipo"));
        assertEquals(origen.getNombre(), comision.get("salidaName"));
        assertEquals(25, MoneyScreens.number(comision.get("cantidad")), 0.001);
        assertEquals(true, comision.get("liquidada"));
        // The commission is recorded as paid, with a single first payment of the full 25.
        assertEquals(25, MoneyScreens.number(((Map<?, ?>) ((List<?>) comision.get("abonos")).get(0)).get("cantidadAbonada")), 0.001);

        // The fee as an amount ("Cambiar tipo de comisión" → "Monto").
        Parent otro = transferDialog();
        // The fee-type toggle is the icon button whose parent holds exactly two text fields.
        Fx.run(() -> App.findAll(otro, MaterialIconButton.class).stream().filter(b -> b.getParent() != null
                && App.findAll(b.getParent(), MaterialTextField.class).size() == 2).findFirst().get().fire());
        MoneyScreens.choose("Monto");
        MoneyScreens.type(otro, "Comisión por movimiento", "10");
        transfer(otro, origen, destino, "100");
        assertEquals(900, capital(origen, 900), 0.001);
        // Origin 1000 − 100 = 900. The destination gets 100 less a flat 10, so 975 + 90 = 1065.
        assertEquals(1065, capital(destino, 1065), 0.001);
        // The destination now has two commissions, the 25 from before and the new 10.
        Map<?, ?> both = (Map<?, ?>) StandInData.when(comisiones, v -> v != null && ((Map<?, ?>) v).size() == 2);
        assertTrue(both.values().stream().anyMatch(c -> MoneyScreens.number(((Map<?, ?>) c).get("cantidad")) == 10));
    }

    @Test
    void aTransferNeedsTwoAccountsAnAmountAndTheFunds() throws Exception {
        Banco origen = StandInData.insertBank(100);
        Banco destino = StandInData.insertBank(0);
        Parent dialog = transferDialog();
        MoneyScreens.pick(dialog, 0, MoneyScreens.account(origen));
        // Only the origin is picked, so the dialog must ask for all the fields.
        Fx.run(() -> App.button(dialog, "Transferir").fire());
        Fx.waitFor("the fields notice", 30000, () -> App.shows("Debes llenar todos los campos"));
        // The same account as origin and destination is refused.
        transfer(dialog, origen, origen, "50");
        Fx.waitFor("the accounts notice", 30000, () -> App.shows("Las cuentas de origen y de destino deben ser distintas"));
        // 100.01 is one cent more than the origin holds.
        transfer(dialog, origen, destino, "100.01");
        Fx.waitFor("the funds notice", 30000, () -> App.shows("No hay fondos suficientes en la cuenta de origen"));
        assertTrue(Fx.call(() -> dialog.getScene().getWindow().isShowing()));
        Fx.run(() -> dialog.getScene().getWindow().hide());
        assertEquals(100, capital(origen, 100), 0.001);
        // None of the three refused attempts may write a movement, so the query has no value at
        // all.
        assertEquals(null, StandInData.read(movementsOf(origen)));
    }

    @Test
    void anAccountShowsItsMovementsOfTheDateRangeAndExportsThem() throws Exception {
        int errors = App.ERRORS.size();
        Banco banco = StandInData.insertBank(250);
        String viejo = StandInData.unique("Depósito viejo ");
        String nuevo = StandInData.unique("Depósito de hoy ");
        // Inserted directly so one movement can sit 40 days in the past; 40 days × 24 h × 3600 s ×
        // 1000 ms.
        movement(banco, viejo, 0, 100, System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        movement(banco, nuevo, 100, 250, System.currentTimeMillis());
        // Waits until both movements are stored before the account's row is opened.
        movements(banco, 2);

        MoneyScreens.clickRow(pane, MoneyScreens.listed(pane, Banco.class, b -> banco.getKey().equals(b.getKey())));
        MoneyScreens.listed(pane, Movimiento.class, m -> nuevo.equals(m.getObservaciones()));
        // The shown amount is the difference 250 − 100 = 150.
        assertTrue(Fx.call(() -> App.shows(nuevo) && App.shows("+ $150.00")));
        assertTrue(Fx.call(() -> App.findAll(pane, TableView.class).stream()
                .noneMatch(t -> t.getItems().stream()
                        .anyMatch(m -> m instanceof Movimiento && viejo.equals(((Movimiento) m).getObservaciones())))));
        BancoPane bancoPane = Fx.call(() -> App.findAll(pane, BancoPane.class).get(0));
        MaterialDateSelector desde = Fx.call(() -> App.findAll(bancoPane, MaterialDateSelector.class).get(0));
        // Sixty days back brings the 40-day-old movement into the range.
        MoneyScreens.pickDate(desde, Dates.getToday().minusDays(60));
        MoneyScreens.listed(pane, Movimiento.class, m -> viejo.equals(m.getObservaciones()));

        // "Exportar a excel" hands the account's movements and the range to the report, which
        // writes the file the user chose.
        File file = dir.resolve("movimientos.xlsx").toFile();
        // BancoPane's movement query and end date are private, so they are read by reflection.
        FirebaseQuery<Movimiento> query = field(bancoPane, "query");
        MaterialDateSelector hasta = field(bancoPane, "enDate");
        // A Reports whose saveFile returns the temporary file, so no file chooser opens.
        Fx.run(() -> new Reports() {
            @Override
            public File saveFile(String key, String defaultName, String title) {
                return file;
            }
        }.saveMovimientos(query.getQueryList(), desde.getActual(), hasta.getActual(), bancoPane.getBanco()));
        List<String> texts = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            // Every cell of the first sheet is read as text, so the check does not depend on
            // column positions.
            for (Row row : book.getSheetAt(0)) {
                for (Cell cell : row) {
                    texts.add(cell.toString());
                }
            }
        }
        assertTrue(texts.contains(viejo) && texts.contains(nuevo), texts::toString);
        assertTrue(texts.stream().anyMatch(t -> t.contains(banco.getNombre())), texts::toString);
        MoneyScreens.noErrorsSince(errors);
    }

    @Test
    void editingTheCapitalRecordsAManualAdjustment() throws Exception {
        int errors = App.ERRORS.size();
        Banco banco = StandInData.insertBank(500);
        MoneyScreens.clickRow(pane, MoneyScreens.listed(pane, Banco.class, b -> banco.getKey().equals(b.getKey())));
        MaterialEditableText capital = Fx.call(() -> App.findAll(pane, MaterialEditableText.class).stream()
                .filter(t -> "Capital".equals(t.getLabelDisplay().getText())).findFirst().get());
        // Saving the same 500 must be refused with a notice and change nothing.
        edit(capital, "500");
        Fx.waitFor("the notice", 30000, () -> App.shows("No cambiaste la cantidad"));
        edit(capital, "450");

        assertEquals(450, capital(banco, 450), 0.001);
        Map<?, ?> ajuste = movements(banco, 1).get(0);
        assertEquals(Movimiento.AJUSTE_MANUAL, ajuste.get("tipoOrigen"));
        // Lowering 500 to 450 is recorded as an outgoing manual adjustment.
        assertEquals(Movimiento.SALIDA, ajuste.get("tipo"));
        assertEquals(500, MoneyScreens.number(ajuste.get("balanceAnterior")), 0.001);
        assertEquals(450, MoneyScreens.number(ajuste.get("balanceNuevo")), 0.001);
        // idOrigen holds only the first word of the signed-in user's name.
        assertEquals(FirebaseGlobal.getCurrentUser().getName().split(" ")[0], ajuste.get("idOrigen"));
        MoneyScreens.noErrorsSince(errors);
    }

    /**
     * The edit button, the new text, then the save button.
     */
    private static void edit(MaterialEditableText text, String value) {
        // All three steps run in one JavaFX call. The first press opens editing, the text goes
        // into the first inner text field, and the second press saves it.
        Fx.run(() -> {
            text.getActionButton().fire();
            App.findAll(text, MaterialTextField.class).get(0).setText(value);
            text.getActionButton().fire();
        });
    }

    private static void movement(Banco banco, String observaciones, double anterior, double nuevo, long time) {
        // An incoming injection, built directly so its balances and time can be chosen freely.
        Movimiento movimiento = new Movimiento();
        movimiento.setBanco(banco);
        movimiento.setTipo(Movimiento.ENTRADA);
        movimiento.setTipoOrigen(Movimiento.INYECCION);
        movimiento.setObservaciones(observaciones);
        movimiento.setBalanceAnterior(anterior);
        movimiento.setBalanceNuevo(nuevo);
        movimiento.setTimeStamp(time);
        StandInData.insert(movimiento);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so a field inherited from a
        // superclass would not be found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Unchecked cast to whatever type the caller assigns the result to; a wrong type fails
        // with ClassCastException at the assignment.
        return (T) field.get(owner);
    }
}

/*
 * Tests the Punto de Venta screen against counter sales written straight to mostrador in the shape
 * another client uses: the day list and its total, a sale's detail dialog, and the cash cut
 * exported to a spreadsheet. Each test writes its data first, then opens the pane and drives it
 * through date picker, row and window lookups. Sales land on a random past day so that the list
 * and total hold only the test's own sales. The cut test filters its spreadsheet rows down to the
 * ids it wrote.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.Fx;
import com.lanteria.material.components.MaterialDatePicker;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadLocalRandom;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Fecha;
import org.velvezo.Focus;

/**
 * Punto de Venta: the day list of the counter sales another client writes to "mostrador", a
 * sale's detail, and the cash cut.
 */
public class PuntoVentaTest {

    /**
     * A fresh folder for each test; the cut test saves its spreadsheet here.
     */
    @TempDir
    Path dir;

    /**
     * Runs once before all tests of the class, since every test reads and writes the server.
     */
    @BeforeAll
    static void signIn() {
        App.signIn();
    }

    /**
     * A day of the past nobody else writes sales for, so that its list and total are the test's.
     */
    private static Fecha unusedDay() {
        // One of 10000 days counted from 1 January 1990; for example, a draw of 400 gives 5
        // February 1991. Fecha takes day, month and year in that order.
        LocalDate day = LocalDate.of(1990, 1, 1).plusDays(ThreadLocalRandom.current().nextInt(10000));
        return new Fecha(day.getDayOfMonth(), day.getMonthValue(), day.getYear());
    }

    private static Map<String, Object> article(String description, long cantidad, double precioFinal) {
        Map<String, Object> article = new HashMap<>();
        article.put("id", StandInData.unique("A"));
        article.put("description", description);
        article.put("contenido", "caja c/100");
        article.put("cantidad", cantidad);
        // The counter price is set 2 above the final unit price. The amounts the tests expect are
        // cantidad times precioUnitarioFinal, so they would differ if the screen used the other
        // price.
        article.put("precioPuntoVenta", precioFinal + 2);
        article.put("precioUnitarioFinal", precioFinal);
        return article;
    }

    /**
     * Stores a counter sale the way the other client does, and gives its key.
     */
    @SafeVarargs
    private static String writeSale(long timeStamp, Map<String, Object>... articles) throws Exception {
        Map<String, Object> user = new HashMap<>();
        user.put("id", "cajera-1");
        user.put("name", "Cajera Prueba");
        Map<String, Object> sale = new HashMap<>();
        sale.put("timeStamp", timeStamp);
        sale.put("random", StandInData.unique(""));
        sale.put("pago", 500);
        sale.put("user", user);
        sale.put("articles", List.of(articles));
        // push makes a new key, and blocking on the write puts the sale on the server before the
        // screen is opened or asked about it.
        DatabaseReference ref = Firebase.getReference("mostrador").push();
        ref.setValueAsync(sale).get();
        return ref.getKey();
    }

    private static PuntoVenta openPuntoVenta() {
        Node pane = App.openPane("Punto de Venta");
        return Fx.call(() -> App.findAll(pane, PuntoVenta.class).get(0));
    }

    /**
     * Opens the date selector's calendar and picks the day, as its day buttons do.
     */
    private static void pickDay(PuntoVenta pv, Fecha day) {
        Fx.run(() -> App.findAll(App.findAll(pv, MaterialDateSelector.class).get(0), MaterialIconButton.class).get(0).fire());
        // picker returns null until a showing window holds a date picker, so this polls until the
        // calendar opens.
        Fx.waitFor("the calendar", 30000, () -> picker() != null);
        Fx.run(() -> {
            MaterialDatePicker picker = picker();
            picker.setSelectedFecha(day);
            // A click elsewhere closes the calendar if picking left it open.
            picker.getScene().getWindow().hide();
        });
    }

    private static MaterialDatePicker picker() {
        // Copies the window list before scanning, so windows that open or close meanwhile don't
        // change the list being walked.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null) {
                List<MaterialDatePicker> found = App.findAll(window.getScene().getRoot(), MaterialDatePicker.class);
                if (!found.isEmpty()) {
                    return found.get(0);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static TableView<VentaMostrador> table(PuntoVenta pv) {
        return App.findAll(pv, TableView.class).get(0);
    }

    private static Set<String> shownKeys(PuntoVenta pv) {
        // A sorted set, so the tests compare the shown keys without regard to row order.
        Set<String> keys = new TreeSet<>();
        for (VentaMostrador venta : table(pv).getItems()) {
            keys.add(venta.getKey());
        }
        return keys;
    }

    private static String dayTotal(double total) {
        // Formats like the day total label, with grouping and two decimals in the default locale;
        // 37.5 gives R.MONEDA followed by " 37.50".
        return String.format(R.MONEDA + " %,.2f", total);
    }

    @Test
    public void theDayListShowsThatDaysSalesAndTheirTotal() throws Exception {
        Fecha day = unusedDay();
        long midnight = day.getTimestamp();
        long nextMidnight = day.getTomorrow().getTimestamp();
        // Four sales around the day's edges: at midnight and one millisecond before the next
        // midnight (both in the day), at the next midnight (next day), and one millisecond before
        // midnight (previous day).
        String first = writeSale(midnight, article("Tornillo", 2, 10), article("Tuerca", 1, 5.5));
        String last = writeSale(nextMidnight - 1, article("Clavo", 3, 4));
        String nextDay = writeSale(nextMidnight, article("Taquete", 1, 7));
        writeSale(midnight - 1, article("Rondana", 1, 9));
        PuntoVenta pv = openPuntoVenta();

        pickDay(pv, day);
        Fx.waitFor("the day's sales", 30000, () -> shownKeys(pv).equals(new TreeSet<>(Set.of(first, last))));
        // The day total is 2×10 + 1×5.5 = 25.5 for the first sale plus 3×4 = 12 for the last,
        // which makes 37.5.
        Fx.waitFor("the day total", 30000, () -> App.shows(dayTotal(25.5 + 12)));

        // A sale the other client writes while the day is shown joins the list and the total.
        String later = writeSale(midnight + 3600000, article("Pija", 10, 1.25));
        Fx.waitFor("the new sale", 30000, () -> shownKeys(pv).contains(later));
        // 10 × 1.25 adds 12.5, so the total becomes 50.
        Fx.waitFor("the new day total", 30000, () -> App.shows(dayTotal(25.5 + 12 + 12.5)));

        // A sale stamped at midnight belongs to the next day; the other day's sales go.
        pickDay(pv, day.getTomorrow());
        Fx.waitFor("the next day's sales", 30000, () -> shownKeys(pv).equals(Set.of(nextDay)));
        Fx.waitFor("the next day's total", 30000, () -> App.shows(dayTotal(7)));
        // Any exception logged so far fails here, including ones from earlier tests.
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    @Test
    public void clickingASaleShowsItsDetail() throws Exception {
        Fecha day = unusedDay();
        // Ten hours after the day's midnight, well inside the day.
        String key = writeSale(day.getTimestamp() + 10 * 3600000, article("Tornillo", 2, 10), article("Tuerca", 1, 5.5));
        PuntoVenta pv = openPuntoVenta();
        pickDay(pv, day);
        Fx.waitFor("the sale's row", 30000, () -> cellOf(pv, key) != null);

        Fx.run(() -> {
            TableCell<?, ?> cell = cellOf(pv, key);
            // Pressing the row selects it; the click then opens the selected sale.
            Point2D at = cell.localToScene(5, 5);
            // A synthetic primary-button press with no modifier keys and stillSincePress set,
            // fired at a point 5,5 inside the cell.
            Event.fireEvent(cell, new MouseEvent(MouseEvent.MOUSE_PRESSED, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, false, false, true, null));
            App.click(cell.getGraphic());
        });

        Fx.waitFor("the detail", 30000, () -> App.shows("Venta de Mostrador " + key));
        // The total is 2 × 10 + 1 × 5.5 = 25.5, written in the program's money format.
        assertTrue(Fx.call(() -> App.shows("Total: " + Focus.moneda.format(25.5))));
        assertTrue(Fx.call(() -> App.shows("Tornillo caja c/100") && App.shows("Importe: " + Focus.moneda.format(20))
                && App.shows("Tuerca caja c/100") && App.shows("Importe: " + Focus.moneda.format(5.5))));
        Fx.run(() -> closeButton().fire());
        Fx.waitFor("the detail to close", 30000, () -> !App.shows("Venta de Mostrador " + key));
    }

    /**
     * The cell drawing the sale's row.
     */
    private static TableCell<?, ?> cellOf(PuntoVenta pv, String key) {
        // Only visible rows holding this sale count, and only a cell with a graphic is returned.
        // The result is null until the row is drawn, which the caller's wait polls for.
        for (Node node : table(pv).lookupAll(".table-row-cell")) {
            TableRow<?> row = (TableRow<?>) node;
            if (row.isVisible() && row.getItem() instanceof VentaMostrador && key.equals(((VentaMostrador) row.getItem()).getKey())) {
                for (Node cell : row.lookupAll(".table-cell")) {
                    if (((TableCell<?, ?>) cell).getGraphic() != null) {
                        return (TableCell<?, ?>) cell;
                    }
                }
            }
        }
        return null;
    }

    private static Button closeButton() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null) {
                for (Button button : App.findAll(window.getScene().getRoot(), Button.class)) {
                    if ("Cerrar".equals(button.getText())) {
                        return button;
                    }
                }
            }
        }
        // No showing window has a Cerrar button, so the detail never opened or has already closed.
        throw new AssertionError("No Cerrar button");
    }

    private static Banco puntoDeVentaBank() {
        // Creates the Punto de Venta account only when the program's list lacks it, then waits
        // until the program sees it and returns the program's copy.
        if (Fx.read(() -> FirebaseGlobal.findBancoByName("Punto de Venta")) == null) {
            Banco banco = new Banco();
            banco.setNombre("Punto de Venta");
            StandInData.insert(banco);
        }
        Fx.waitFor("the Punto de Venta account", 30000, () -> FirebaseGlobal.findBancoByName("Punto de Venta") != null);
        return Fx.read(() -> FirebaseGlobal.findBancoByName("Punto de Venta"));
    }

    private static void writeMovimiento(String tipo, String origen, String idOrigen, Banco banco, double antes, double despues,
            long timeStamp) throws Exception {
        // A movement on the account from balance antes to despues, of the given type and origin,
        // inserted through StandInData.
        Movimiento movimiento = new Movimiento();
        movimiento.setTipo(tipo);
        movimiento.setTipoOrigen(origen);
        movimiento.setIdOrigen(idOrigen);
        movimiento.setBanco(banco);
        movimiento.setBalanceAnterior(antes);
        movimiento.setBalanceNuevo(despues);
        movimiento.setTimeStamp(timeStamp);
        StandInData.insert(movimiento);
    }

    @Test
    public void theCutTakesTheCounterMovementsSinceTheLastCut() throws Exception {
        Banco pv = puntoDeVentaBank();
        Banco other = StandInData.insertBank(1000);
        long now = System.currentTimeMillis();
        String before = StandInData.unique("antes ");
        // Timeline before now: this movement at −60 s and the last cut at −30 s. Then come the
        // sale (100 to 125), an adjustment (125 to 150) and a withdrawal (150 to 100), plus one
        // movement on another account at −10 s.
        writeMovimiento(Movimiento.ENTRADA, Movimiento.AJUSTE_MANUAL, before, pv, 0, 100, now - 60000);
        Corte corte = new Corte();
        corte.setTimeStamp(now - 30000);
        Firebase.getReference("cortes-mostrador").push().setValueAsync(corte).get();
        String sale = writeSale(now - 20000, article("Tornillo", 2, 10), article("Tuerca", 1, 5));
        writeMovimiento(Movimiento.ENTRADA, Movimiento.VENTA_MOSTRADOR, sale, pv, 100, 125, now - 20000);
        String ajuste = StandInData.unique("Admin ");
        writeMovimiento(Movimiento.ENTRADA, Movimiento.AJUSTE_MANUAL, ajuste, pv, 125, 150, now - 15000);
        String retiro = StandInData.unique("R");
        writeMovimiento(Movimiento.SALIDA, Movimiento.RETIRO, retiro, pv, 150, 100, now - 10000);
        String otherBank = StandInData.unique("otra ");
        writeMovimiento(Movimiento.ENTRADA, Movimiento.AJUSTE_MANUAL, otherBank, other, 1000, 1100, now - 10000);

        File file = dir.resolve("corte.xlsx").toFile();
        // generateCorte runs through Fx.run; App.saveAs then answers the Guardar corte dialog with
        // the file in the temp folder.
        Fx.run(CorteController::generateCorte);
        App.saveAs("Guardar corte", file);
        // Waits up to 60000 for both the success notice and a non-empty file.
        Fx.waitFor("the saved cut", 60000, () -> App.shows("¡Corte guardado!") && file.length() > 0);

        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            Sheet sheet = book.getSheetAt(0);
            DataFormatter text = new DataFormatter();
            Map<String, Integer> column = new HashMap<>();
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // The first row holding an Origen cell is taken as the header, mapping each
                    // title to its column index; column.isEmpty() keeps later rows from replacing
                    // it.
                    if (column.isEmpty() && "Origen".equals(text.formatCellValue(cell))) {
                        for (Cell header : row) {
                            column.put(text.formatCellValue(header), header.getColumnIndex());
                        }
                    }
                }
                // Only rows after the header that have an Id cell are read. The header's own Id
                // text matches none of the test's ids, and the filter drops any other movements in
                // the cut.
                if (!column.isEmpty() && row.getCell(column.get("Id")) != null) {
                    String id = text.formatCellValue(row.getCell(column.get("Id")));
                    if (Set.of(before, sale, ajuste, retiro, otherBank).contains(id)) {
                        // One line per row as Origen | Id | Concepto | previous balance | total |
                        // new balance, with numbers as doubles such as 100.0.
                        rows.add(text.formatCellValue(row.getCell(column.get("Origen"))) + " | " + id + " | "
                                + text.formatCellValue(row.getCell(column.get("Concepto"))) + " | "
                                + row.getCell(column.get("Saldo anterior")).getNumericCellValue() + " | "
                                + row.getCell(column.get("Total")).getNumericCellValue() + " | "
                                + row.getCell(column.get("Saldo nuevo")).getNumericCellValue());
                    }
                }
            }
        }
        // The sale is broken down by article; the movement before the last cut and the other
        // account's one are left out.
        assertEquals(List.of(
                "Mostrador | " + sale + " | 2 Tornillo caja c/100 | 100.0 | 20.0 | 120.0",
                "Mostrador | " + sale + " | 1 Tuerca caja c/100 | 120.0 | 5.0 | 125.0",
                "Ajuste | " + ajuste + " | Ajuste manual por " + ajuste + " | 125.0 | 25.0 | 150.0",
                "Retiro | " + retiro + " | - | 150.0 | -50.0 | 100.0"), rows);
    }
}

/*
 * Exercises the sales history tab of SaleTabPane against two sales of one unique client: one only
 * ordered, the other assembled, sent, invoiced and paid 100. The class setup stores them and a
 * second seller with no sales, opens the fourth tab, takes its VentaHistoryList and filters it to
 * that client. Several tests set that filter again, since all share these statics. Helpers drive
 * the real controls (text filter, status and date-type selectors, a date selector's calendar, the
 * report menus) and read back the table, written spreadsheets and chart windows. Most tests end
 * with noErrorsSince, so exceptions on the FX thread fail them.
 */
package com.lanteria.cmcomercial;

import static com.lanteria.cmcomercial.venta.VentaFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.venta.SaleTabPane;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialDatePicker;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialMultipleSelector;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.utils.ExcelFile;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.chart.XYChart;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Hora;

/**
 * The "Historial de órdenes" tab: its filters, its reports and charts, and its repair of the
 * articles' sales.
 */
class VentaHistoryListTest {

    /**
     * Fresh directory for each test's spreadsheet files.
     */
    @TempDir
    Path dir;

    private static Cliente cliente;
    private static Article tubo;
    /**
     * Assembled, sent and overdue, with a folio and a payment of 100.
     */
    private static Venta enviada;
    /**
     * Only ordered.
     */
    private static Venta pedida;
    private static SaleTabPane pane;
    /**
     * Key of the second seller, who has no sales; used to check the seller filter.
     */
    private static String otro;
    /**
     * The history list inside the shared pane, found once in setup and used by every helper.
     */
    private static VentaHistoryList history;

    @BeforeAll
    static void sales() throws Exception {
        App.signIn();
        cliente = cliente(StandInData.unique("Vidrios "));
        tubo = article(StandInData.unique("Tubo "), 100, 60, 20);
        Banco banco = StandInData.insertBank(0);

        // Three pieces of the article, matching the three assembled below.
        Venta a = venta(cliente, line(tubo, 3));
        a.setDias(0);
        a.setFolioFactura(StandInData.unique("F-"));
        Armado armado = new Armado();
        armado.addArticle(line(tubo, 3));
        a.setArmado(armado);
        Abono abono = new Abono();
        abono.setCantidadAbonada(100);
        abono.setBanco(banco);
        a.addAbono(abono);
        // The status changes run on the FX thread, "armada" before "enviada"; the "armada"
        // change's timestamp is checked later by the repair test.
        Fx.run(() -> {
            a.updateStatus("armada");
            a.updateStatus("enviada");
        });
        enviada = stored(a);
        pedida = stored(venta(cliente, line(tubo, 1)));

        // A second seller.
        otro = StandInData.unique("u");
        java.util.Map<String, Object> usuario = new java.util.HashMap<>();
        usuario.put("name", "Vendedor " + otro);
        usuario.put("email", otro + "@cmcomercial.example");
        // Writes the user record straight to the database and blocks up to 30 s; the program's
        // user list then has to pick it up.
        com.lanteria.material.utils.Firebase.getReference("users/" + otro).setValueAsync(usuario).get(30, java.util.concurrent.TimeUnit.SECONDS);
        Fx.waitFor("the seller in the list", 30000, () -> found(() -> FirebaseGlobal.findUserById(otro)) != null);

        pane = pane();
        // Tab index 3, the fourth tab, holds the history list.
        Fx.run(() -> pane.getTabs().getTabAt(3).select());
        history = Fx.call(() -> App.findAll(pane, VentaHistoryList.class).get(0));
        filter("c:" + cliente.getNombreComercial());
    }

    private static void filter(String text) {
        // The text goes into the field found by its prompt; a "c:" prefix is used here for the
        // client's commercial name.
        Fx.run(() -> field(history, "Filtra por cliente, vendedor o ID").setText(text));
    }

    /**
     * The keys of the two sales that the list shows.
     */
    private static Set<String> shown() {
        // Other sales in the shared data are dropped, so comparisons only see the two fixture
        // sales.
        return Fx.call(() -> shownList().stream().map(Venta::getKey)
                .filter(k -> k.equals(enviada.getKey()) || k.equals(pedida.getKey())).collect(Collectors.toSet()));
    }

    private static List<Venta> shownList() {
        // The first design table in the history; its items are copied so the caller gets a
        // snapshot.
        MaterialDesignTable<Venta> table = App.findAll(history, MaterialDesignTable.class).get(0);
        return new ArrayList<>(table.getTable().getItems());
    }

    private static Set<String> keys(Venta... ventas) {
        Set<String> keys = new HashSet<>();
        for (Venta v : ventas) {
            keys.add(v.getKey());
        }
        return keys;
    }

    /**
     * Picks the day in the calendar of the date selector, as a click on it does.
     */
    private static void pick(int selector, Fecha fecha) {
        MaterialDateSelector sel = Fx.call(() -> App.findAll(history, MaterialDateSelector.class).get(selector));
        // The selector's first icon button opens its dropdown calendar.
        Fx.run(() -> App.findAll(sel, MaterialIconButton.class).get(0).fire());
        Fx.run(() -> {
            // Windows are copied before the loop because hiding one changes the live window list.
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof MaterialDropdownMenu && w.isShowing() && ((MaterialDropdownMenu) w).getPicker() != null) {
                    MaterialDatePicker picker = ((MaterialDropdownMenu) w).getPicker();
                    picker.selectedFechaProperty().set(fecha);
                    w.hide();
                    return;
                }
            }
            // Reached only when no showing dropdown has a date picker.
            throw new AssertionError("No calendar");
        });
    }

    private static void status(String texto) {
        Fx.run(() -> {
            MaterialSelector<String[]> estados = App.findAll(history, MaterialSelector.class).stream()
                    .filter(s -> !s.getItems().isEmpty() && ((String[]) s.getItems().get(0))[0].equals("Todos los estados")).findFirst().get();
            estados.getSelectionModel().select(estados.getItems().stream().filter(s -> s[0].equals(texto)).findFirst().get());
        });
    }

    private static void dateType(String texto) {
        Fx.run(() -> {
            // The date-type selector is recognised the same way, by its first item "Fecha de
            // creación".
            MaterialSelector<String[]> tipos = App.findAll(history, MaterialSelector.class).stream()
                    .filter(s -> !s.getItems().isEmpty() && ((String[]) s.getItems().get(0))[0].equals("Fecha de creación")).findFirst().get();
            tipos.getSelectionModel().select(tipos.getItems().stream().filter(s -> s[0].equals(texto)).findFirst().get());
        });
    }

    @Test
    void theHistoryIsFilteredByTextStatusDateTypeDatesAndUsers() {
        int errors = App.ERRORS.size();
        assertEquals(keys(enviada, pedida), shown());

        // Only the assembled-and-sent sale has the "Enviadas" status.
        status("Enviadas");
        assertEquals(keys(enviada), shown());
        status("Todos los estados");

        // Only that sale has an assembly date and payments, so the two other date types show it
        // alone.
        dateType("Fecha de armado");
        assertEquals(keys(enviada), shown());
        dateType("Fecha de abonos");
        assertEquals(keys(enviada), shown());
        dateType("Fecha de creación");

        // From tomorrow on, nothing of today is left; back to today, both are.
        pick(0, Dates.getToday().getTomorrow());
        assertEquals(keys(), shown());
        pick(0, Dates.getToday());
        assertEquals(keys(enviada, pedida), shown());

        // Only the chosen sellers' sales.
        MaterialMultipleSelector<User> usuarios = Fx.call(() -> App.findAll(history, MaterialMultipleSelector.class).get(0));
        // With only the second seller chosen, none of the client's sales match; adding the
        // signed-in seller, who made both, brings them back.
        Fx.run(() -> usuarios.getItemList().add(found(() -> FirebaseGlobal.findUserById(otro))));
        assertEquals(keys(), shown());
        Fx.run(() -> usuarios.getItemList().add(found(FirebaseGlobal::getCurrentUser)));
        assertEquals(keys(enviada, pedida), shown());
        Fx.run(() -> usuarios.getItemList().clear());

        // A plain text is a client's name or a sale's key.
        filter(pedida.getKey());
        assertEquals(keys(pedida), shown());
        // Restores the client filter the other tests expect.
        filter("c:" + cliente.getNombreComercial());
        noErrorsSince(errors);
    }

    /**
     * The texts of the first sheet's cells, row by row.
     */
    private static List<List<String>> rows(File file) throws Exception {
        // Cells are read with toString, so numeric cells come out as e.g. "3.0".
        List<List<String>> rows = new ArrayList<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = book.getSheetAt(0);
            for (Row row : sheet) {
                List<String> cells = new ArrayList<>();
                for (Cell cell : row) {
                    cells.add(cell.toString());
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    private static List<String> row(List<List<String>> rows, String first) {
        // Matches only on the first cell and fails with all the rows when none matches.
        return rows.stream().filter(r -> r.get(0).equals(first)).findFirst().orElseThrow(() -> new AssertionError("No row " + first + " in " + rows));
    }

    private static boolean hasRow(List<List<String>> rows, String first) {
        // Matches the text in any cell of a row, unlike row, which checks only the first cell.
        return rows.stream().anyMatch(r -> r.contains(first));
    }

    @Test
    void theReportsAreWrittenFromTheSalesTheHistoryShows() throws Exception {
        int errors = App.ERRORS.size();
        // Only the two fixture sales, in the order the table shows them.
        List<Venta> ventas = Fx.call(() -> shownList().stream()
                .filter(v -> keys(enviada, pedida).contains(v.getKey())).collect(Collectors.toList()));
        assertEquals(2, ventas.size());
        File general = dir.resolve("general.xlsx").toFile();
        File cobranza = dir.resolve("cobranza.xlsx").toFile();
        File porCobrar = dir.resolve("por_cobrar.xlsx").toFile();
        File abonos = dir.resolve("abonos.xlsx").toFile();
        File facturas = dir.resolve("facturas.xlsx").toFile();
        File vencidas = dir.resolve("vencidas.xlsx").toFile();
        File articulos = dir.resolve("articulos.xlsx").toFile();
        File iva = dir.resolve("iva.xlsx").toFile();
        File kardex = dir.resolve("kardex.xlsx").toFile();
        File inventario = dir.resolve("inventario.xlsx").toFile();
        // Every report is written in one FX call; checked exceptions are wrapped so they surface
        // as a failure.
        Fx.run(() -> {
            try {
                ReportsTest.reportsTo(general).saveVentasReporte(ventas, true);
                ReportsTest.reportsTo(cobranza).saveVentasReporte(ventas, false);
                ReportsTest.reportsTo(porCobrar).saveVentasPorCobrarReporte(ventas, false);
                ReportsTest.reportsTo(abonos).saveAbonosReporteVentas(ventas);
                ReportsTest.reportsTo(facturas).saveAbonosReporteFacturas(ventas);
                ReportsTest.reportsTo(vencidas).saveVencidasReporte(ventas, false, null, true, true);
                ReportsTest.reportsTo(articulos).printFacturasSumArticles(ventas, "hoy");
                ReportsTest.reportsTo(iva).printFacturasSumIVAArticles(ventas, Dates.getToday(), Dates.getToday());
                ReportsTest.reportsTo(kardex).printArticleVentasKardex(ventas);
                // The dates as the dialog of "Entradas y salidas" gives them, with their hours.
                Fecha desde = Dates.getToday().getYesterday();
                desde.setHora(new Hora(0, 0, 0));
                Fecha hasta = Dates.getToday();
                hasta.setHora(new Hora(Dates.getNowTime().getHora(), Dates.getNowTime().getMinuto(), 0));
                ReportsTest.reportsTo(inventario).generateAndPrintInventarioKardex(desde, hasta);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        String a = enviada.getKey();
        String b = pedida.getKey();
        // The general, collection and receivable reports list both sales.
        assertTrue(hasRow(rows(general), a) && hasRow(rows(general), b), () -> "general " + a + " " + b);
        assertTrue(hasRow(rows(cobranza), a) && hasRow(rows(cobranza), b), "cobranza");
        assertTrue(hasRow(rows(porCobrar), a) && hasRow(rows(porCobrar), b), "por cobrar");
        // The payment, invoice and overdue reports list only the sale with the payment of 100 and
        // the folio.
        assertTrue(hasRow(rows(abonos), a) && !hasRow(rows(abonos), b), "abonos");
        assertTrue(hasRow(rows(facturas), a) && !hasRow(rows(facturas), b), "facturas");
        assertTrue(hasRow(rows(vencidas), a) && !hasRow(rows(vencidas), b), "vencidas");
        // Articles of the invoiced sales only; what was paid on them; every sale's pieces.
        assertEquals("3.0", row(rows(articulos), tubo.getKey()).get(2));
        // The 100 paid on the invoiced sale.
        assertEquals("100.0", row(rows(iva), tubo.getKey()).get(2));
        // The kardex counts every sale: 3 + 1 = 4 pieces, amounting to 400.
        assertEquals(List.of("4.0", "400.0"), row(rows(kardex), tubo.getKey()).subList(2, 4));
        // The third row of the inventory kardex starts with its title.
        assertTrue(rows(inventario).get(2).get(0).startsWith("Entradas y salidas del"));

        // "Vencidas por vendedor": the seller's overdue sales, sent by mail.
        File propias = dir.resolve("vencidas_vendedor.xlsx").toFile();
        User vendedor = found(FirebaseGlobal::getCurrentUser);
        ExcelFile excel = Fx.call(() -> ReportsTest.reportsTo(propias).saveVencidasReporte(ventas, false, vendedor, true, true));
        assertTrue(hasRow(rows(propias), a));
        // The mail folder is "data/mail" beside the file named by the jdk.net.hosts.file system
        // property.
        Path mail = java.nio.file.Paths.get(System.getProperty("jdk.net.hosts.file")).getParent().resolve("data").resolve("mail");
        // Files already there are ignored, so only a mail written by this send can match.
        Set<Path> before = Files.list(mail).collect(Collectors.toSet());
        // A unique recipient, so an older mail never matches.
        String to = "cobranza" + StandInData.unique("") + "@correo.example";
        Fx.run(() -> new EmailVencidas(to, excel.getFile()).sendEmail());
        Fx.waitFor("the mail with the report", 60000, () -> {
            try {
                return Files.list(mail).filter(f -> !before.contains(f)).anyMatch(f -> {
                    try {
                        // A file that can't be read counts as no match, and the wait goes on.
                        return new String(Files.readAllBytes(f), "UTF-8").contains(to);
                    } catch (Exception ex) {
                        return false;
                    }
                });
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        noErrorsSince(errors);
    }

    /**
     * Opens the "Reportes globales" (0) or "Reportes específicos" (1) menu.
     */
    private static void reportes(int which) {
        Fx.run(() -> {
            // The filter field's parent is the row holding the report menu buttons.
            Node row = field(history, "Filtra por cliente, vendedor o ID").getParent();
            // Only icon buttons that are direct children of that row count; which skips to the
            // first or second.
            App.findAll(row, MaterialIconButton.class).stream().filter(b -> b.getParent() == row).skip(which).findFirst().get().fire();
        });
    }

    private static Stage chart(String title) {
        // Waits for a showing Stage whose title starts with the given text, then returns that
        // Stage.
        Fx.waitFor("the chart " + title, 30000, () -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage && w.isShowing() && ((Stage) w).getTitle() != null && ((Stage) w).getTitle().startsWith(title)));
        return Fx.call(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && ((Stage) w).getTitle() != null && ((Stage) w).getTitle().startsWith(title))
                .findFirst().get());
    }

    /**
     * Sums the y values at x over every series of every chart in the window; 0 when none match.
     */
    private static double point(Stage stage, Object x) {
        return Fx.call(() -> {
            double suma = 0;
            for (XYChart<?, ?> chart : App.findAll(stage.getScene().getRoot(), XYChart.class)) {
                for (XYChart.Series<?, ?> series : chart.getData()) {
                    for (XYChart.Data<?, ?> data : series.getData()) {
                        if (x.equals(data.getXValue())) {
                            suma += ((Number) data.getYValue()).doubleValue();
                        }
                    }
                }
            }
            return suma;
        });
    }

    @Test
    void theChartsShowTheAmountsAndCountsOfTheShownSalesByDay() {
        int errors = App.ERRORS.size();
        filter("c:" + cliente.getNombreComercial());
        // The x key to match: today's timestamp plus 19 hours in milliseconds (68,400,000,
        // computed as an int).
        long hoy = Dates.getToday().getTimestamp() + 1000 * 60 * 60 * 19;

        reportes(0);
        clickItem("Gráfica de importe/día");
        Stage importe = chart("Importe por día");
        // Both sales together amount to 400.
        assertEquals(400.0, point(importe, hoy), 0.001);
        Fx.run(importe::close);

        reportes(0);
        clickItem("Gráfica de cantidad/día");
        Stage cantidad = chart("Cantidad de ventas por día");
        // Two sales today.
        assertEquals(2.0, point(cantidad, hoy), 0.001);
        Fx.run(cantidad::close);

        reportes(0);
        clickItem("Importes por día/vendedor");
        Stage vendedores = chart("Importes por día y vendedor");
        assertEquals(400.0, point(vendedores, hoy), 0.001);
        Fx.run(vendedores::close);

        reportes(0);
        clickItem("Por vendedor, sin admin");
        // Only checks that the window opens, then closes it.
        Fx.run(chart("Importes por vendedor, sin administradores")::close);
        noErrorsSince(errors);
    }

    @Test
    void aChartOverTwoMonthsGivesEachDayItsOwnPoint() {
        Fecha fin = Dates.getToday();
        // From 40 days back to today inclusive makes 41 days.
        Fecha inicio = fin.minusDays(40);
        VentasImporteChart chart = Fx.call(() -> new VentasImporteChart(FXCollections.observableArrayList(), inicio, fin, ""));
        for (Runnable build : List.<Runnable>of(chart::initCantidadChart, chart::initImporteChart)) {
            Fx.run(build);
            // Counts the distinct x values of the first series; each chart kind must have 41, one
            // per day, even with no sales.
            int days = Fx.call(() -> ((XYChart<?, ?>) App.findAll(chart, XYChart.class).get(0)).getData().get(0).getData().stream()
                    .map(XYChart.Data::getXValue).collect(Collectors.toSet()).size());
            assertEquals(41, days);
        }
    }

    @Test
    void fixingEnVentaMarksTheAssembledPiecesOfTheShownSalesInTheirArticles() throws Exception {
        int errors = App.ERRORS.size();
        filter("c:" + cliente.getNombreComercial());
        ArticleSale enVenta = line(tubo, 3);
        Fx.run(() -> {
            // Adds an "en venta" entry of 3 pieces under the sent sale's key and stores the
            // article's enVenta field.
            tubo.addEnventa(enviada.getKey(), enVenta);
            tubo.updateToFirebase(tubo.enVentaProperty());
        });
        String path = "articles/" + tubo.getKey() + "/enVenta/" + enviada.getKey();
        // The entry must be stored before the repair runs.
        assertEquals(3L, StandInData.readWhen(path + "/cantidad", 3));

        reportes(1);
        clickItem("Arreglar En Ventas");

        // The repair marks the movement finished, sets the assembled quantity to 3 and stamps the
        // time of the "armada" change.
        assertEquals("true", StandInData.readWhen(path + "/movimientoFinalizado", "true"));
        assertEquals(3L, StandInData.readWhen(path + "/cantidadArmada", 3));
        assertEquals(enviada.getStatusChange("armada").getLongTimeStamp(),
                ((Number) StandInData.readWhen(path + "/ventaTimestamp", enviada.getStatusChange("armada").getLongTimeStamp())).longValue());
        noErrorsSince(errors);
    }
}

/*
 * Drives the Inicio dashboard's StatsView. Tests insert sales and purchases with chosen
 * timestamps, credit days and status changes through StandInData, wait until FirebaseGlobal has
 * them, then open the list behind a count on a card and check whether the record is in it.
 * Clicking a listed row must open Ventas or Compras on the history tab, filtered by the record's
 * key. The last test uses a random day between 1990 and 2009 for its records, then checks the
 * day's counts, the chart's bars, the image export and the top-articles list. The stats view is
 * found once and shared by every test.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.compra.PurchaseTabPane;
import com.lanteria.cmcomercial.users.ProveedorSpawn;
import com.lanteria.cmcomercial.venta.SaleTabPane;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.cmcomercial.venta.VentaFixtures;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.utils.Firebase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velvezo.Dates;
import org.velvezo.Fecha;

/**
 * The Inicio dashboard: the due-date summaries and the pending work with their lists and the jump
 * to Ventas and Compras, the counts of a date range and the top articles of that range.
 */
class InicioTest {

    /**
     * The content of the first ScrollPane under Inicio, set once in open.
     */
    private static StatsView stats;

    @BeforeAll
    static void open() {
        Node inicio = App.openPane("Inicio");
        stats = Fx.call(() -> (StatsView) App.findAll(inicio, ScrollPane.class).get(0).getContent());
    }

    /**
     * A key as the program numbers them ("V" or "C" and digits), far above the ones it gives out, so
     * the record heads the lists, newest first.
     */
    private static String key(String prefix) {
        // Twelve zero-padded digits below 10^12 follow the prefix and "9"; for example, a random
        // 42 with prefix "V" gives "V9000000000042".
        return prefix + "9" + String.format("%012d", ThreadLocalRandom.current().nextLong(1000000000000L));
    }

    /**
     * Noon of the day so many days before today.
     */
    private static long daysAgo(int days) {
        // 12 × 3600000 ms is 12 hours after the timestamp of the day; daysAgo(0) is today's noon.
        return Dates.getToday().minusDays(days).getTimestamp() + 12 * 3600000L;
    }

    private static StatusChange change(String status, int daysAgo) {
        StatusChange change = new StatusChange();
        change.setStatus(status);
        change.setTimeStamp(daysAgo(daysAgo));
        return change;
    }

    /**
     * A sale made so many days ago with its credit days and status changes (each "status:days
     * ago"), once the program's sale list has it.
     */
    private static Venta sale(long timeStamp, int dias, Armado armado, String... changes) {
        // Each change is split on ':' into a status and a day count, so "enviada:45" becomes
        // enviada at noon 45 days ago. The sale returned is the instance FirebaseGlobal holds, not
        // the one built, so later contains and identity checks match the program's objects.
        Venta venta = VentaFixtures.venta(cliente());
        venta.setKey(key("V"));
        venta.setTimeStamp(timeStamp);
        venta.setDias(dias);
        venta.setUser(FirebaseGlobal.getCurrentUser().getSpawn());
        venta.setArmado(armado);
        for (String status : changes) {
            venta.getStatusChanges().add(change(status.split(":")[0], Integer.parseInt(status.split(":")[1])));
        }
        StandInData.insert(venta);
        Fx.waitFor("the sale in the list", 30000, () -> FirebaseGlobal.findVenta(venta.getKey()) != null);
        return FirebaseGlobal.findVenta(venta.getKey());
    }

    /**
     * Made on first use and shared by every sale of all tests.
     */
    private static Cliente cliente;

    private static Cliente cliente() {
        if (cliente == null) {
            cliente = VentaFixtures.cliente(StandInData.unique("Cliente Inicio "));
        }
        return cliente;
    }

    private static Compra purchase(long timeStamp, int dias, String... changes) {
        // A factura with a total of 500 and a provider spawn with a unique id; changes use the
        // same "status:days" form as sale, and FirebaseGlobal's instance is returned.
        Compra compra = new Compra();
        compra.setKey(key("C"));
        compra.setTimeStamp(timeStamp);
        compra.setDias(dias);
        compra.setTotalManual(500);
        compra.setTipo(Compra.TIPO_FACTURA);
        compra.setUser(FirebaseGlobal.getCurrentUser().getSpawn());
        ProveedorSpawn proveedor = new ProveedorSpawn();
        proveedor.setId(StandInData.unique("PR"));
        proveedor.setName("Proveedor Inicio");
        compra.setProveedor(proveedor);
        for (String status : changes) {
            compra.getStatusChanges().add(change(status.split(":")[0], Integer.parseInt(status.split(":")[1])));
        }
        StandInData.insert(compra);
        Fx.waitFor("the purchase in the list", 30000, () -> FirebaseGlobal.findCompra(compra.getKey()) != null);
        return FirebaseGlobal.findCompra(compra.getKey());
    }

    /**
     * Clicks the count that ends with the caption in the card of this title and gives the table of
     * the list it opens, once the count shows the list's size. The program's lists follow its
     * records as they load, so the records made before are already sorted in.
     */
    private static TableView<?> openList(String card, String caption) {
        // The card is the MaterialDisplayText whose text equals the title; the count is the first
        // text under its parent matching digits, a space and the caption, with the caption used
        // inside the regex.
        MaterialDisplayText count = Fx.call(() -> {
            for (MaterialDisplayText title : App.findAll(stats, MaterialDisplayText.class)) {
                if (card.equals(title.getText())) {
                    return App.findAll(title.getParent(), MaterialDisplayText.class).stream()
                            .filter(text -> text.getText().matches("\\d+ " + caption)).findFirst().get();
                }
            }
            throw new AssertionError("No card " + card);
        });
        // Each try clicks the count and accepts only when the dialog's table size matches the
        // count; for "2 ventas vencidas" the table must hold 2 items. Otherwise the dialog is
        // closed and the next poll clicks again.
        Fx.waitFor("the count of " + caption, 30000, () -> {
            App.click(count);
            TableView<?> table = dialogTable(count.getText());
            if (table != null && count.getText().equals(table.getItems().size() + " " + caption)) {
                return true;
            }
            closeDialog();
            return false;
        });
        // Looked up again on the FX thread, since the table inside the polling lambda is not kept.
        return Fx.call(() -> dialogTable(count.getText()));
    }

    /**
     * Whether the list behind the count holds the record; the list is closed again.
     */
    private static boolean lists(String card, String caption, Object record) {
        TableView<?> table = openList(card, caption);
        // contains compares with equals, on the FX thread; the dialog is closed before returning,
        // so the next openList starts without a list open.
        boolean listed = Fx.call(() -> table.getItems().contains(record));
        Fx.run(InicioTest::closeDialog);
        return listed;
    }

    private static TableView<?> dialogTable(String message) {
        // Iterates a copy, because windows open and close while the program runs; a window
        // qualifies when it shows a Label reading exactly the message, and its first TableView is
        // returned, or null when none qualifies.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null && App.findAll(window.getScene().getRoot(), Label.class)
                    .stream().anyMatch(label -> message.equals(label.getText()))) {
                List<TableView> tables = App.findAll(window.getScene().getRoot(), TableView.class);
                if (!tables.isEmpty()) {
                    return tables.get(0);
                }
            }
        }
        return null;
    }

    private static void closeDialog() {
        // Fires "Cerrar" in every showing window that has a label starting with "Lista de ", so
        // more than one open list is closed at once.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null && App.findAll(window.getScene().getRoot(), Label.class)
                    .stream().anyMatch(label -> label.getText().startsWith("Lista de "))) {
                App.button(window.getScene().getRoot(), "Cerrar").fire();
            }
        }
    }

    /**
     * Clicks the record's row as a user does: selects it and clicks what the row shows.
     */
    @SuppressWarnings("unchecked")
    private static void clickRow(TableView<?> table, Object record) {
        // Selecting, scrolling to the record's index and laying out the table gets the table to
        // build a row for it.
        Fx.run(() -> {
            ((TableView<Object>) table).getSelectionModel().select(record);
            table.scrollTo(table.getItems().indexOf(record));
            table.layout();
        });
        // Rows are matched by identity with the record; the test clicks the graphic of the row's
        // first cell.
        Fx.waitFor("the row on screen", 30000, () -> App.findAll(table, TableRow.class).stream()
                .anyMatch(row -> row.getItem() == record));
        Fx.run(() -> {
            TableRow<?> row = App.findAll(table, TableRow.class).stream().filter(r -> r.getItem() == record).findFirst().get();
            App.click(App.findAll(row, TableCell.class).get(0).getGraphic());
        });
    }

    /**
     * The screen the drawer shows now, once it is of this type, on its history tab filtered by
     * the key.
     */
    private static void showsInHistory(Class<? extends MaterialTabPane> type, String key) {
        Fx.waitFor(type.getSimpleName() + " on " + key, 30000, () -> {
            // The first child of the center of Start.ACTUAL_BIG_LAYOUT must be of the given type,
            // with tab index 3 selected and some TextField holding exactly the key.
            Node pane = ((Parent) Start.ACTUAL_BIG_LAYOUT.getCenter()).getChildrenUnmodifiable().get(0);
            return type.isInstance(pane) && ((MaterialTabPane) pane).getTabs().getSelectedTabIndex() == 3
                    && App.findAll(pane, TextField.class).stream().anyMatch(field -> key.equals(field.getText()));
        });
        // Neither list dialog may still be showing after the jump.
        assertFalse(Fx.call(() -> App.shows("Lista de ventas") || App.shows("Lista de compras")), "The list stays open");
    }

    @Test
    void overdueAndDueSoonSalesAreSortedByDueDateAndOpenInVentas() {
        // Sent 45 days ago with 10 days of credit: overdue by 35 days. Sent today with 3: due in 3.
        Venta overdue = sale(daysAgo(46), 10, null, "enviada:45");
        Venta dueSoon = sale(daysAgo(1), 3, null, "enviada:0");
        // Same as the overdue sale, but marked pagada 2 days ago.
        Venta paid = sale(daysAgo(46), 10, null, "enviada:45", "pagada:2");

        assertTrue(lists("Resumen de ventas", "vencidas hace más de 30 días", overdue));
        assertFalse(lists("Resumen de ventas", "vencidas hace más de 30 días", dueSoon));
        assertFalse(lists("Resumen de ventas", "vencidas hace más de 30 días", paid), "A paid sale is not due");
        // 35 days overdue is beyond the last-30-days band, so the overdue sale is in only one of
        // the two bands.
        assertFalse(lists("Resumen de ventas", "vencidas en los últimos 30 días", overdue));
        assertTrue(lists("Resumen de ventas", "vencen en 1 a 5 días", dueSoon));
        // The same sale is also counted under Pendientes.
        assertTrue(lists("Pendientes", "ventas vencidas", overdue));

        // The list is opened again, because lists closes it after each check.
        clickRow(openList("Resumen de ventas", "vencidas hace más de 30 días"), overdue);
        showsInHistory(SaleTabPane.class, overdue.getKey());
    }

    @Test
    void dueSoonAndNotReceivedPurchasesAreListedAndOpenInCompras() {
        // Received 2 days ago with 5 days of credit: due in 3 days.
        Compra dueSoon = purchase(daysAgo(3), 5, "recibida:2");
        // No status change at all, so this purchase was never received and waits to be entered.
        Compra waiting = purchase(daysAgo(3), 5);

        assertTrue(lists("Pendientes", "compras por ingresar", waiting));
        assertFalse(lists("Pendientes", "compras por ingresar", dueSoon));

        clickRow(openList("Resumen de compras", "vencen en 1 a 5 días"), dueSoon);
        showsInHistory(PurchaseTabPane.class, dueSoon.getKey());
    }

    @Test
    void pendingWorkListsTheSalesStuckAtEachStep() {
        // The expected list follows each sale's last step: no status means por imprimir, impresa
        // means por armar, armada means por enviar and enviada means por entregar.
        Venta toPrint = sale(daysAgo(3), 30, null);
        Venta toAssemble = sale(daysAgo(4), 30, null, "impresa:3");
        Venta toSend = sale(daysAgo(4), 30, null, "impresa:3", "armada:3");
        Venta toDeliver = sale(daysAgo(6), 30, null, "impresa:6", "armada:6", "enviada:5");
        Venta newToday = sale(daysAgo(0), 30, null);

        assertTrue(lists("Pendientes", "ventas por imprimir", toPrint));
        // The sale of today differs from toPrint only in its age.
        assertFalse(lists("Pendientes", "ventas por imprimir", newToday), "A sale of today is not late");
        assertTrue(lists("Pendientes", "ventas por armar", toAssemble));
        // A sale not yet printed is not listed as waiting to be assembled.
        assertFalse(lists("Pendientes", "ventas por armar", toPrint));
        assertTrue(lists("Pendientes", "ventas por enviar", toSend));
        assertTrue(lists("Pendientes", "ventas por entregar", toDeliver));
        // A sale not yet sent is not listed as waiting to be delivered.
        assertFalse(lists("Pendientes", "ventas por entregar", toSend));
    }

    @Test
    void aSaleSentElsewhereLeavesTheSalesToSend() throws Exception {
        Venta toSend = sale(daysAgo(4), 30, null, "impresa:3", "armada:3");
        assertTrue(lists("Pendientes", "ventas por enviar", toSend));

        // Sent from another workstation: the database changes, this program only hears of it.
        Firebase.getReference("sales/" + toSend.getKey()).updateChildrenAsync(Map.of("status", "enviada",
                "statusChanges/2", Map.of("status", "enviada", "timeStamp", daysAgo(0)))).get();
        // Polls the program's own instance until its status changes include enviada, that is,
        // until the change made in the database has reached the program.
        Fx.waitFor("the sale sent", 30000, () -> toSend.getStatusChange("enviada") != null);
        assertFalse(lists("Pendientes", "ventas por enviar", toSend));
    }

    @Test
    void aDateRangeCountsItsOrdersAndRanksTheArticlesSold() throws Exception {
        // A day of long ago that only this test fills.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The day of month is 1 to 28 (nextInt(28) gives 0 to 27), so every month has it; the year
        // is 1990 to 2009.
        Fecha day = new Fecha(1 + random.nextInt(28), 1 + random.nextInt(12), 1990 + random.nextInt(20));
        long noon = day.getTimestamp() + 12 * 3600000L;
        Article tornillo = VentaFixtures.article(StandInData.unique("Tornillo "), 10, 5, 100);
        Article tuerca = VentaFixtures.article(StandInData.unique("Tuerca "), 10, 5, 100);
        // Tornillo is sold 5 + 3 = 8 across two assembled sales and tuerca 2; the cancelled sale
        // has no lines.
        sale(noon, 30, armado(VentaFixtures.line(tornillo, 5), VentaFixtures.line(tuerca, 2)), "armada:0");
        sale(noon, 30, armado(VentaFixtures.line(tornillo, 3)), "armada:0");
        sale(noon, 30, null, "cancelada:0");
        purchase(noon, 30);

        // The final date first, as a range that ends before it starts holds nothing.
        List<MaterialDateSelector> dates = Fx.call(() -> App.findAll(stats, MaterialDateSelector.class));
        Fx.run(() -> dates.get(1).setActual(day));
        Fx.run(() -> dates.get(0).setActual(day));

        // The center must be filled, and two texts must read "2 ventas" and "1 compras"; the
        // cancelled sale is left out of the count.
        Fx.waitFor("the counts of the day", 30000, () -> App.findAll(stats, DatosActualesView.class).get(0).getCenter() != null
                && App.findAll(App.findAll(stats, DatosActualesView.class).get(0), MaterialDisplayText.class).stream()
                        .map(Label::getText).filter(text -> text.equals("2 ventas") || text.equals("1 compras")).count() == 2);
        Fx.waitFor("the chart of the day", 30000, () -> App.findAll(stats, BarChart.class).size() == 1);
        List<String> bars = Fx.call(() -> {
            List<String> found = new ArrayList<>();
            // Each bar's Y value is the article description and its X value the quantity,
            // collected as "description=quantity" in the chart's order.
            for (XYChart.Data<?, ?> bar : ((BarChart<?, ?>) App.findAll(stats, BarChart.class).get(0)).getData().get(0).getData()) {
                found.add(bar.getYValue() + "=" + bar.getXValue());
            }
            return found;
        });
        // Ranked by quantity: tornillo with 8 before tuerca with 2.
        assertEquals(List.of(tornillo.getDescription() + "=8", tuerca.getDescription() + "=2"), bars);

        // "Exportar como imagen": the user types the file's path in the save dialog.
        File png = Files.createTempDirectory("grafica").resolve("top.png").toFile();
        // Fired without waiting, so App.saveAs can answer the save dialog that the button opens.
        Platform.runLater(() -> App.findAll(stats, RaisedButton.class).stream()
                .filter(button -> "Exportar como imagen".equals(button.getText())).findFirst().get().fire());
        App.saveAs("Guardar gr", png);
        // Waits until the file has bytes; the size check then requires a picture larger than 100
        // by 100 pixels.
        Fx.waitFor("the chart as an image", 30000, () -> png.length() > 0);
        BufferedImage image = ImageIO.read(png);
        assertTrue(image.getWidth() > 100 && image.getHeight() > 100, image.getWidth() + "x" + image.getHeight());

        Fx.run(() -> App.findAll(stats, RaisedButton.class).stream().filter(button -> "Ver lista".equals(button.getText()))
                .findFirst().get().fire());
        // The list's title carries the start and end dates of the range; both are the chosen day,
        // formatted with getSpanishTextDate("-", 3).
        TableView<?> table = Fx.call(() -> dialogTable("Lista de artículos con más ventas del "
                + day.getSpanishTextDate("-", 3) + " al " + day.getSpanishTextDate("-", 3)));
        List<String> rows = Fx.call(() -> {
            List<String> found = new ArrayList<>();
            for (Object item : table.getItems()) {
                found.add(((ArticleSale) item).getKey() + "=" + ((ArticleSale) item).getCantidad());
            }
            return found;
        });
        // The same ranking as the chart, by article key and quantity.
        assertEquals(List.of(tornillo.getKey() + "=8", tuerca.getKey() + "=2"), rows);
        Fx.run(() -> App.button(table.getScene().getRoot(), "Cerrar").fire());
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    private static Armado armado(ArticleSale... lines) {
        // The lines are added in the order given.
        Armado armado = new Armado();
        for (ArticleSale line : lines) {
            armado.addArticle(line);
        }
        return armado;
    }
}

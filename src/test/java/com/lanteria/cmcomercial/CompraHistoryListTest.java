/*
 * Drives the purchase history tab of the Compras pane through its own controls, then checks which
 * purchases the list shows and what the exported reports contain. The history view is looked up
 * once before all tests, and every helper reads from it. shown gives the table's items, and
 * shownOf narrows them to the keys of the given purchases, so records of other tests don't affect
 * the checks. choose and filter change the selectors and the text field. Each test makes its own
 * provider, article and purchases, narrows the list with a provider filter and waits for them
 * before checking. Each test ends by requiring App.ERRORS to be empty.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.compra.Compras;
import com.lanteria.cmcomercial.compra.PurchaseTabPane;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialMultipleSelector;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.UserAuth;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Dates;

/**
 * The purchase history ("Historial de órdenes"): its filters and the reports of what it shows.
 */
class CompraHistoryListTest {

    /**
     * Static and set once in open, so whatever one test leaves selected or typed is still set when
     * the next test runs.
     */
    private static CompraHistoryList history;

    /**
     * JUnit gives each test its own temporary directory, where the report files are written.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void open() {
        // Opens Compras, selects the tab at index 3 on the FX thread, then keeps the first
        // CompraHistoryList found under the pane.
        PurchaseTabPane pane = (PurchaseTabPane) App.openPane("Compras");
        Fx.run(() -> App.click(pane.getTabs().getTabAt(3)));
        history = Fx.call(() -> App.findAll(pane, CompraHistoryList.class).get(0));
    }

    private static ObservableList<Compra> shown() {
        // The items of the first ComprasList inside the history, read from the table itself, so
        // they reflect what is listed at the moment of the call.
        return App.findAll(history, ComprasList.class).get(0).getTable().getItems();
    }

    /**
     * The keys of the listed purchases among these.
     */
    private static Set<String> shownOf(Compra... compras) {
        // A TreeSet, so two results compare equal whatever the listing order and a key listed
        // twice counts once; for a list [remision, other, factura] and arguments (factura,
        // remision) it gives both keys.
        Set<String> keys = new TreeSet<>();
        for (Compra shown : shown()) {
            for (Compra compra : compras) {
                if (compra.getKey().equals(shown.getKey())) {
                    keys.add(compra.getKey());
                }
            }
        }
        return keys;
    }

    /**
     * The due-date line of the purchase's row.
     */
    private static String dueText(Compra compra) {
        // A row is the cell whose graphic has an #idLabel reading the purchase key; its
        // #parentLabel holds the due line, and cells without a graphic or without that label are
        // skipped.
        for (TableCell<?, ?> cell : App.findAll(history, TableCell.class)) {
            if (cell.getGraphic() != null && cell.getGraphic().lookup("#idLabel") != null
                    && compra.getKey().equals(((Label) cell.getGraphic().lookup("#idLabel")).getText())) {
                return ((Label) cell.getGraphic().lookup("#parentLabel")).getText();
            }
        }
        // Never equal to an expected due text, so a waitFor on it keeps polling until the row
        // appears.
        return "no row";
    }

    /**
     * The expected side of the comparisons with shownOf; keys() with no arguments is the empty
     * set, meaning none of the test's purchases is listed.
     */
    private static Set<String> keys(Compra... compras) {
        Set<String> keys = new TreeSet<>();
        for (Compra compra : compras) {
            keys.add(compra.getKey());
        }
        return keys;
    }

    /**
     * Picks the entry of the selector whose first value (what it shows) is this.
     */
    private static void choose(String entry) {
        Fx.run(() -> {
            // The first selector holding an item that is a String[] whose element 0 equals the
            // entry gets it selected, and the search stops there; items of other types are
            // ignored.
            for (MaterialSelector<?> selector : App.findAll(history, MaterialSelector.class)) {
                for (Object item : selector.getItems()) {
                    if (item instanceof String[] && entry.equals(((String[]) item)[0])) {
                        ((MaterialSelector<Object>) selector).getSelectionModel().select(item);
                        return;
                    }
                }
            }
            // Reached only when no selector of the history has the entry, so a renamed entry fails
            // the test instead of leaving the old selection.
            throw new AssertionError("No entry " + entry);
        });
    }

    private static void filter(String text) {
        // The field is found by this text through Compras.field; setting its text runs on the FX
        // thread.
        Fx.run(() -> Compras.field(history, "Filtra por proveedor, usuario o ID").setText(text));
    }

    @Test
    void theHistoryFiltersByDatesDateTypeKindTextAndUsers() throws Exception {
        // Both purchases share this provider, bodega and article, so one provider filter lists
        // both; only the factura goes through Compras.received.
        Provider provider = Compras.provider();
        Article article = Compras.article(10);
        Bodega bodega = Compras.bodega();
        Banco banco = StandInData.insertBank(1000);
        Compra factura = Compras.received(provider, bodega, article, 2);
        Compra remision = Compras.order(Compra.TIPO_REMISION, provider, bodega, article, 1);
        // A payment of 5 from the new bank is added to the factura, and only its abonos property
        // is written to the database.
        Fx.run(() -> {
            Abono abono = new Abono();
            abono.setCantidadAbonada(5);
            abono.setBanco(banco);
            factura.addAbono(abono);
            factura.updateToFirebase(factura.abonosProperty());
        });
        // Checks the amount stored at abonos/0 of the factura before filtering; the "Fecha de
        // abonos" check below depends on the factura having this payment.
        StandInData.readWhen("purchases/" + factura.getKey() + "/abonos/0/cantidadAbonada", 5);

        // "p:" followed by the provider's nombre comercial, which both purchases share.
        filter("p:" + provider.getNombreComercial());
        // Polled for up to 30000 ms, since the list fills as the program reads the purchases.
        Fx.waitFor("both purchases listed", 30000, () -> shownOf(factura, remision).equals(keys(factura, remision)));

        // A received purchase's row tells when it is due; one not received yet, nothing.
        Fx.waitFor("the due date of the received one", 30000, () -> dueText(factura).equals("Vence en 15 días"));
        // Distinct from "no row": the remision has a row, and its due line is empty.
        assertEquals("", Fx.call(() -> dueText(remision)));

        // Remisiones leaves only the remision and Facturas only the factura.
        choose("Remisiones");
        assertEquals(keys(remision), Fx.call(() -> shownOf(factura, remision)));
        choose("Facturas");
        assertEquals(keys(factura), Fx.call(() -> shownOf(factura, remision)));
        // Resets the kind, so the date-type checks below see both purchases.
        choose("Ambos");

        // The date type: only what reached that step, on the dates of the range.
        choose("Fecha de ingreso");
        assertEquals(keys(factura), Fx.call(() -> shownOf(factura, remision)));
        choose("Fecha de abonos");
        // Only the factura has a payment, dated within the range.
        assertEquals(keys(factura), Fx.call(() -> shownOf(factura, remision)));
        choose("Fecha de creación");
        // Both were created today, so both fall in the range; this date type stays selected for
        // the rest of the test.
        assertEquals(keys(factura, remision), Fx.call(() -> shownOf(factura, remision)));
        List<MaterialDateSelector> dates = Fx.call(() -> App.findAll(history, MaterialDateSelector.class));
        // The first date selector is the start of the range; a start of tomorrow leaves today
        // outside it, and putting today back lists both again.
        Fx.run(() -> dates.get(0).setActual(Dates.getToday().getTomorrow()));
        assertEquals(keys(), Fx.call(() -> shownOf(factura, remision)));
        Fx.run(() -> dates.get(0).setActual(Dates.getToday()));
        assertEquals(keys(factura, remision), Fx.call(() -> shownOf(factura, remision)));

        // Another user's purchases only.
        String uid = StandInData.unique("u");
        Map<String, Object> otro = new HashMap<>();
        otro.put("name", "Otro comprador");
        otro.put("email", uid + "@cmcomercial.example");
        Firebase.getReference("users/" + uid).setValueAsync(otro).get(60, TimeUnit.SECONDS);
        // The selector takes User objects, so the test waits until FirebaseGlobal can return the
        // new one.
        Fx.waitFor("the other user", 30000, () -> FirebaseGlobal.findUserById(uid) != null);
        MaterialMultipleSelector<User> users = Fx.call(() -> App.findAll(history, MaterialMultipleSelector.class).get(0));
        // The selector's item list is the set of chosen users; with only the other user chosen,
        // neither purchase is listed.
        Fx.run(() -> users.getItemList().add(FirebaseGlobal.findUserById(uid)));
        assertEquals(keys(), Fx.call(() -> shownOf(factura, remision)));
        // With just the signed-in user chosen, the assertion expects both purchases again.
        Fx.run(() -> users.getItemList().setAll(FirebaseGlobal.findUserById(UserAuth.getCurrentUser().getUid())));
        assertEquals(keys(factura, remision), Fx.call(() -> shownOf(factura, remision)));
        // Leaves no user chosen for what follows.
        Fx.run(() -> users.getItemList().clear());

        // A free text finds a purchase by its key.
        filter(remision.getKey());
        assertTrue(Fx.call(() -> shownOf(factura, remision)).contains(remision.getKey()));
        // App.ERRORS gathers exceptions the program raised while the test ran.
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    /**
     * POI throws IllegalStateException when a numeric or formula cell is read as a string, so such
     * cells give null and row and column skip them instead of failing.
     */
    private static String text(Cell cell) {
        try {
            return cell.getStringCellValue();
        } catch (IllegalStateException ex) {
            return null;
        }
    }

    /**
     * The first row whose cell in column 0 reads exactly the key; null when none does, and the
     * assertion that follows then fails on getCell.
     */
    private static Row row(Sheet sheet, String first) {
        for (Row row : sheet) {
            Cell cell = row.getCell(0);
            if (cell != null && first.equals(text(cell))) {
                return row;
            }
        }
        return null;
    }

    /**
     * The column of this title in the header row (the first row of several cells).
     */
    private static int column(Sheet sheet, String title) {
        // Rows with fewer than two physical cells, such as a lone title line above the header, are
        // skipped; the first matching cell of the remaining rows wins.
        for (Row row : sheet) {
            if (row.getPhysicalNumberOfCells() < 2) {
                continue;
            }
            for (Cell cell : row) {
                if (title.equals(text(cell))) {
                    return cell.getColumnIndex();
                }
            }
        }
        throw new AssertionError("No column " + title);
    }

    @Test
    void theReportsOfTheMenuCoverThePurchasesShown() throws Exception {
        // The article is made taxable and only its iva property is written, so the IVA report has
        // an amount to split.
        Provider provider = Compras.provider();
        Article article = Compras.article(100);
        Fx.run(() -> {
            article.setIva(true);
            article.updateToFirebase(article.ivaProperty());
        });
        Banco banco = StandInData.insertBank(1000);
        // Received with quantity 2; the compras report below expects an Importe of 200.
        Compra compra = Compras.received(provider, Compras.bodega(), article, 2);
        // A payment of 116: the Por pagar check expects 200 − 116 = 84, and the IVA check expects
        // the 116 to split into 100 plus 16.
        Fx.run(() -> {
            Abono abono = new Abono();
            abono.setCantidadAbonada(116);
            abono.setBanco(banco);
            compra.addAbono(abono);
            compra.updateToFirebase(compra.abonosProperty());
        });
        StandInData.readWhen("purchases/" + compra.getKey() + "/abonos/0/cantidadAbonada", 116);
        filter("p:" + provider.getNombreComercial());
        // Waits until the listed copy shows the payment in getTotalAbonado, so the reports read
        // the paid state and not an earlier one.
        Fx.waitFor("the purchase and its payment listed", 30000, () -> shown().stream()
                .anyMatch(c -> compra.getKey().equals(c.getKey()) && c.getTotalAbonado() == 116));

        // The menu is there for a user with the kardex permission.
        Fx.run(() -> ((MaterialIconButton) Compras.field(history, "Filtra por proveedor, usuario o ID").getParent()
                .getChildrenUnmodifiable().get(1)).fire());
        for (String entry : new String[]{"IVA de abonos a artículos", "Reporte de compras", "Reporte de abonos"}) {
            // App.shows must find each entry on screen; the entry text doubles as the failure
            // message.
            assertTrue(Fx.call(() -> App.shows(entry)), entry);
        }
        // Hides the window holding the "Reporte de compras" entry, closing the menu; the reports
        // are then written straight to files.
        Fx.run(() -> Compras.window("Reporte de compras").getScene().getWindow().hide());

        // Each report goes to its own file in the test's temporary directory.
        File compras = dir.resolve("compras.xlsx").toFile();
        File abonos = dir.resolve("abonos.xlsx").toFile();
        File iva = dir.resolve("iva.xlsx").toFile();
        List<MaterialDateSelector> dates = Fx.call(() -> App.findAll(history, MaterialDateSelector.class));
        // All three reports run on the FX thread over the same shown list. The two save methods
        // can throw IOException, which is wrapped because the lambda can't throw checked
        // exceptions.
        Fx.run(() -> {
            try {
                ReportsTest.reportsTo(compras).saveComprasReporte(shown(), true);
                ReportsTest.reportsTo(abonos).saveAbonosReporte(shown());
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
            // The IVA report takes the range from the two date selectors: start first, end second.
            ReportsTest.reportsTo(iva).printComprasFacturasSumIVAArticles(shown(), dates.get(0).getActual(), dates.get(1).getActual());
        });

        // try-with-resources closes each workbook. Values are found by the key in column 0 and by
        // header title, so the order of the report's columns doesn't matter.
        try (XSSFWorkbook book = new XSSFWorkbook(compras)) {
            Sheet sheet = book.getSheetAt(0);
            Row row = row(sheet, compra.getKey());
            assertEquals(provider.getNombreComercial(), row.getCell(column(sheet, "Proveedor")).getStringCellValue());
            assertEquals(200, row.getCell(column(sheet, "Importe")).getNumericCellValue(), 0.001);
            assertEquals(84, row.getCell(column(sheet, "Por pagar")).getNumericCellValue(), 0.001);
        }
        try (XSSFWorkbook book = new XSSFWorkbook(abonos)) {
            Sheet sheet = book.getSheetAt(0);
            Row row = row(sheet, compra.getKey());
            assertEquals(banco.getNombre(), row.getCell(column(sheet, "Cuenta")).getStringCellValue());
            assertEquals(116, row.getCell(column(sheet, "Abono")).getNumericCellValue(), 0.001);
        }
        try (XSSFWorkbook book = new XSSFWorkbook(iva)) {
            Sheet sheet = book.getSheetAt(0);
            // This report is keyed by the article, not the purchase.
            Row row = row(sheet, article.getKey());
            assertEquals(116, row.getCell(column(sheet, "Abonado")).getNumericCellValue(), 0.001);
            assertEquals(16, row.getCell(column(sheet, "IVA")).getNumericCellValue(), 0.001);
        }
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }
}

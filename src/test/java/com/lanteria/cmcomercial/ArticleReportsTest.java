/*
 * Stores one article with 10 pieces in principal and 2 in méxico, signs in and waits until the
 * program holds it. It then lowers principal to 5 and waits for the stock history to show both
 * amounts. Each test writes one report into its own temporary folder through ReportsTest.reportsTo
 * or the kárdex dialogs. It reads the workbook back as displayed text and checks the article's row
 * against that stock: 5 and 2, 7 in all.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleListPane;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Dates;

/**
 * The files the article reports write once their "save as" dialog gives the place: the
 * administration menu of Inventario and the kárdex of an article card.
 */
class ArticleReportsTest {

    /**
     * Set once before all tests and shared by them; after setup it stands at 5 in principal and 2
     * in méxico.
     */
    private static Article article;

    @TempDir
    Path dir;

    @BeforeAll
    static void storeAnArticleAndChangeItsStock() throws Exception {
        // The arguments are cost 12.5, wholesale true, and then warehouse and piece pairs;
        // ArticleData lowercases the warehouse names but keeps the accent in "méxico".
        String id = ArticleData.store(StandInData.unique("Reportado "), 12.5, true, "principal", 10, "méxico", 2);
        App.signIn();
        // Waiting for the first amount before changing it makes the drop from 10 to 5 a second
        // history entry, which the count of 2 below relies on.
        article = ArticleData.inProgram(id, "principal", 10);
        // Sold elsewhere: the shop's server writes each change in the stock history.
        Firebase.getReference("article-inventory/" + id + "/principal/cantidad").setValueAsync(5).get(60, TimeUnit.SECONDS);
        Fx.waitFor("the stock history", 60000, () -> article.getArticleHistory() != null
                && article.getArticleHistory().getAlmacen("principal") != null
                && article.getArticleHistory().getAlmacen("principal").getHistoryCount() == 2);
    }

    /**
     * DataFormatter gives each cell as the sheet displays it, so a numeric 5 compares as "5" and
     * not "5.0".
     */
    private static List<List<String>> rows(File file) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            for (Row row : book.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                row.forEach(cell -> cells.add(formatter.formatCellValue(cell)));
                rows.add(cells);
            }
        }
        return rows;
    }

    private static List<String> row(List<List<String>> rows, String first) {
        // Empty rows are skipped before cell 0 is read; when nothing matches, the error lists
        // every row so the failing sheet can be seen.
        return rows.stream().filter(row -> !row.isEmpty() && row.get(0).equals(first)).findFirst()
                .orElseThrow(() -> new AssertionError("No row " + first + " in " + rows));
    }

    private File file(String name) {
        return dir.resolve(name).toFile();
    }

    @Test
    void theCurrentInventoryHasTheStockOfEachWarehouseInTheColumnsTheStockImportReads() throws Exception {
        Fx.run(() -> ReportsTest.reportsTo(file("inventario.xlsx")).saveAllArticlesInventory());

        List<List<String>> rows = rows(file("inventario.xlsx"));
        // The inventory header spells the warehouse "mexico" without the accent, even though the
        // data key keeps it.
        assertEquals(Arrays.asList("id", "barras", "descripcion", "principal", "mexico", "punto de venta", "exhibidor",
                "caduco", "maltratado"), rows.get(0));
        List<String> row = row(rows, article.getId());
        // Columns 2 to 5 are the description, principal 5, méxico 2 and punto de venta 0, a
        // warehouse this article has no stock in.
        assertEquals(Arrays.asList(article.getDescription(), "5", "2", "0"), Arrays.asList(row.get(2), row.get(3), row.get(4), row.get(5)));
    }

    @Test
    void theInventoryWithCostValuesTheStockOfAllWarehouses() throws Exception {
        Fx.run(() -> ReportsTest.reportsTo(file("costo.xlsx")).saveAllArticlesCostInventory());

        List<String> row = row(rows(file("costo.xlsx")), article.getId());
        // 5 + 2 = 7 pieces in all warehouses; at cost 12.5 their value is 7 × 12.5 = 87.5.
        assertEquals("7", row.get(2));
        assertTrue(row.get(3).contains("12.5") && row.get(4).contains("87.5"), () -> "Row: " + row);
    }

    @Test
    void theWholesaleDaysLeaveTheDaysEmptyWithoutSales() throws Exception {
        Fx.run(() -> ReportsTest.reportsTo(file("dias.xlsx")).saveAllArticlesDiasInventory());

        List<String> row = row(rows(file("dias.xlsx")), article.getId());
        // Columns 2 and 3 are the 7 pieces and 0. With no sales, the days cell is either not
        // written at all or left empty.
        assertEquals(Arrays.asList("7", "0"), row.subList(2, 4));
        assertTrue(row.size() == 4 || row.get(4).isEmpty(), () -> "Row: " + row);
    }

    @Test
    void theRandomCheckListsDifferentActiveArticles() throws Exception {
        Fx.run(() -> ReportsTest.reportsTo(file("chequeo.xlsx")).saveArticleRandomCodes(15));

        // The first four rows of the check sheet come before the article IDs, so they are skipped.
        List<String> ids = rows(file("chequeo.xlsx")).stream().skip(4).map(row -> row.get(0)).collect(Collectors.toList());
        long activos = Fx.call(() -> FirebaseGlobal.getArticleQuery().getQueryList().stream().filter(Article::getActive).count());
        // Asking for 15 articles lists fewer only when there are fewer active ones.
        assertEquals(Math.min(15, activos), ids.size());
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertTrue(ids.stream().allMatch(id -> FirebaseGlobal.findArticle(id).getActive()));
    }

    @Test
    void theKardexOfTheCardGivesTheStockAtTheStartAndEndOfThePeriod() throws Exception {
        ArticleListPane list = ArticleScreen.inventario();
        ArticleScreen.search(list, article.getDescription());
        Pane card = ArticleScreen.card(list, article);
        // The fourth floating button on the card opens the menu that holds the kárdex entry.
        Fx.run(() -> App.findAll(card, MaterialFloatingButton.class).get(3).fire());
        ArticleScreen.choose("Kárdex de entradas y salidas");
        // From yesterday at 00:00, as the dialog starts, to tomorrow.
        Parent dialog = ArticleScreen.window("Selección de fecha inicial");
        Fx.run(() -> App.findAll(dialog, MaterialDateSelector.class).stream()
                .filter(date -> App.holds(date, "Fecha final")).findFirst().get().setActual(Dates.getToday().plusDays(1)));
        // Queued with runLater rather than through Fx, so this thread does not wait on the button
        // and can go on to answer the save dialog that follows.
        Platform.runLater(() -> App.button(dialog, "Listo").fire());
        App.saveAs("Guardar k", file("kardex.xlsx"));
        // The file is written after the save dialog closes, so its length is polled until the
        // kárdex lands.
        Fx.waitFor("the kárdex", 30000, () -> file("kardex.xlsx").length() > 0);

        List<List<String>> rows = rows(file("kardex.xlsx"));
        // The article was stored after the period's start, so both warehouses start at 0. Each
        // ends at its current stock: 5 in principal and 2 in méxico.
        assertEquals(Arrays.asList("0", "5", "5"), row(rows, "principal").subList(1, 4));
        assertEquals(Arrays.asList("0", "2", "2"), row(rows, "méxico").subList(1, 4));
    }
}

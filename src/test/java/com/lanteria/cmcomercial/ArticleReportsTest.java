package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.utils.Firebase;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Hora;

/**
 * The files the article reports write once their "save as" dialog gives the place: the
 * administration menu of Inventario and the kárdex of an article card.
 */
class ArticleReportsTest {

    private static Article article;

    @TempDir
    Path dir;

    @BeforeAll
    static void storeAnArticleWithItsStockHistory() throws Exception {
        String id = ArticleData.store(StandInData.unique("Reportado "), 12.5, true, "principal", 5, "méxico", 2);
        long day = TimeUnit.DAYS.toMillis(1);
        long now = System.currentTimeMillis();
        Firebase.getReference("history/inventory/" + id + "/principal").setValueAsync(Map.of(
                "a", Map.of("cantidad", 10, "timestamp", now - 3 * day),
                "b", Map.of("anterior", 10, "cantidad", 4, "timestamp", now - day / 2))).get(60, TimeUnit.SECONDS);
        App.signIn();
        article = ArticleData.inProgram(id, "principal", 5);
        Fx.waitFor("the stock history", 60000, () -> article.getArticleHistory() != null
                && article.getArticleHistory().getAlmacen("principal") != null);
    }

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
        assertEquals(Arrays.asList("id", "barras", "descripcion", "principal", "mexico", "punto de venta", "exhibidor",
                "caduco", "maltratado"), rows.get(0));
        List<String> row = row(rows, article.getId());
        assertEquals(Arrays.asList(article.getDescription(), "5", "2", "0"), Arrays.asList(row.get(2), row.get(3), row.get(4), row.get(5)));
    }

    @Test
    void theInventoryWithCostValuesTheStockOfAllWarehouses() throws Exception {
        Fx.run(() -> ReportsTest.reportsTo(file("costo.xlsx")).saveAllArticlesCostInventory());

        List<String> row = row(rows(file("costo.xlsx")), article.getId());
        assertEquals("7", row.get(2));
        assertTrue(row.get(3).contains("12.5") && row.get(4).contains("87.5"), () -> "Row: " + row);
    }

    @Test
    void theWholesaleDaysLeaveTheDaysEmptyWithoutSales() throws Exception {
        Fx.run(() -> ReportsTest.reportsTo(file("dias.xlsx")).saveAllArticlesDiasInventory());

        List<String> row = row(rows(file("dias.xlsx")), article.getId());
        assertEquals(Arrays.asList("7", "0"), row.subList(2, 4));
        assertTrue(row.size() == 4 || row.get(4).isEmpty(), () -> "Row: " + row);
    }

    @Test
    void theRandomCheckListsDifferentActiveArticles() throws Exception {
        Fx.run(() -> ReportsTest.reportsTo(file("chequeo.xlsx")).saveArticleRandomCodes(15));

        List<String> ids = rows(file("chequeo.xlsx")).stream().skip(4).map(row -> row.get(0)).collect(Collectors.toList());
        long activos = Fx.call(() -> FirebaseGlobal.getArticleQuery().getQueryList().stream().filter(Article::getActive).count());
        assertEquals(Math.min(15, activos), ids.size());
        assertEquals(ids.size(), new HashSet<>(ids).size());
        assertTrue(ids.stream().allMatch(id -> FirebaseGlobal.findArticle(id).getActive()));
    }

    @Test
    void theKardexGivesTheStockAtTheStartAndEndOfThePeriod() throws Exception {
        // As the kárdex dialog gives them: from 00:00 two days ago to the current minute.
        Fecha inicio = Dates.getToday().getYesterday().getYesterday();
        inicio.setHora(new Hora(0, 0, 0));
        Fecha fin = Dates.getToday();
        fin.setHora(Dates.getNowTime());

        Fx.run(() -> ReportsTest.reportsTo(file("kardex.xlsx")).generateAndPrintArticleKardex(article, inicio, fin));

        List<String> row = row(rows(file("kardex.xlsx")), "principal");
        assertEquals(Arrays.asList("10", "4", "-6"), row.subList(1, 4));
        assertEquals(Arrays.asList("0", "0", "0"), row(rows(file("kardex.xlsx")), "méxico").subList(1, 4));
    }
}

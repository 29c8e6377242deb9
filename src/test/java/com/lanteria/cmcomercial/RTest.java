/*
 * Tests two parts of R: importing a price list from an Excel workbook, where only rows whose ID
 * matches a known article are taken, and the barcode upper margin kept in a settings file in the
 * working folder.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ListaPrecios;
import com.lanteria.material.files.FieldsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RTest {

    @Test
    void importsThePricesOfKnownArticlesFromAnExcelFile(@TempDir Path dir) throws Exception {
        // The import reads and writes the database, so the test signs in first.
        StandInData.signIn();
        // An article's ID is its key.
        String id = ArticleData.newId();
        Map<String, Object> stored = new HashMap<>();
        stored.put("description", "Artículo de prueba");
        // The article is written directly, then the test waits for FirebaseGlobal to list it.
        R.firebase.getArticleReference().child(id).setValueAsync(stored).get();
        Fx.waitFor("the article in the list", 30000, () -> FirebaseGlobal.findArticle(id) != null);
        Article article = Fx.read(() -> FirebaseGlobal.findArticle(id));

        File file = dir.resolve("precios.xlsx").toFile();
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            Row header = sheet.createRow(0);
            header.createCell(0).setCellValue("ID");
            header.createCell(1).setCellValue("Precio");
            Row known = sheet.createRow(1);
            // The ID cell holds the key as a number, so the key from newId must parse as a double.
            known.createCell(0).setCellValue(Double.parseDouble(id));
            known.createCell(1).setCellValue(125.5);
            // A row with an unknown ID must be skipped, not counted.
            Row unknown = sheet.createRow(2);
            unknown.createCell(0).setCellValue("no-existe");
            unknown.createCell(1).setCellValue(10);
            book.write(out);
        }
        ListaPrecios lista = new ListaPrecios("Prueba", ListaPrecios.TIPO_PRECIO_VENTA);
        // A unique key keeps this list apart from others in the database.
        lista.setKey(StandInData.unique("L"));

        int imported = Fx.call(() -> R.importListaFromExcel(lista, file));

        // Only the known article's row is counted.
        assertEquals(1, imported);
        assertEquals(125.5, lista.getLista().get(article.getKey()).getCantidad(), 0.001);
        assertNull(lista.getLista().get("no-existe"));
        // The price is also written to the database under the list's key and the article's key.
        Object cantidad = StandInData.readWhen("listas-precios/" + lista.getKey() + "/lista/" + article.getKey() + "/cantidad", 125.5);
        assertEquals(125.5, ((Number) cantidad).doubleValue(), 0.001);
    }

    @Test
    void keepsTheBarcodeMarginInTheWorkingFolder() throws Exception {
        // Fx.start runs first because R is used without the pane tests' setup.
        Fx.start();
        // With no settings file, the margin reads 0.
        new File("settings").delete();
        assertEquals(0, R.getBarcodeUpperMargin(), 0.001);
        R.setBarcodeUpperMargin(12.5);
        assertEquals(12.5, R.getBarcodeUpperMargin(), 0.001);
        // The value is kept as the text 12.5 under barcodeUpperMargin.
        assertEquals("12.5", new FieldsFile("settings").getValue("barcodeUpperMargin"));
    }
}

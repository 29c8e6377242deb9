/*
 * Checks the sales reports end to end: sales are built in memory, written to a spreadsheet or PDF
 * through Reports, then read back to check cells, totals and text. The spreadsheet checks expect
 * the header row at index 3, the sales from index 4 and the total right after them, with columns
 * looked up by header text. Reports that would ask for a file are given a fixed one through
 * reportsTo and run through Fx.run. The PDF and mail tests first export their .jasper template to
 * the working folder, as the program does at start.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.files.ExportFile;


import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;


import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Focus;

class ReportsTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        // R builds an Image, which needs the toolkit.
        Fx.start();
    }

    /**
     * Eight hex characters from a random UUID with its hyphens removed, so sale keys and mail
     * addresses differ on every run.
     */
    private static String unique() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }

    /**
     * Contenido is always "caja c/12", so the PDF test can expect the description and contenido
     * joined, as in "Tornillo caja c/12".
     */
    private static ArticleSale article(String key, String description, double precio, long cantidad) {
        ArticleSale article = new ArticleSale();
        article.setKey(key);
        article.setDescription(description);
        article.setContenido("caja c/12");
        article.setPrecio(precio);
        article.setCantidad(cantidad);
        return article;
    }

    /**
     * One sale stamped with the current time: its client is "Ferretería " plus the key (checked in
     * the sales report), its seller is u1, and it has a single article "12" Tornillo. Its amount
     * is precio times cantidad, for example 100 × 2 = 200.
     */
    private static Venta venta(String key, double precio, long cantidad) {
        Venta venta = new Venta();
        venta.setKey(key);
        venta.setTimeStamp(System.currentTimeMillis());
        ClienteSpawn cliente = new ClienteSpawn();
        cliente.setName("Ferretería " + key);
        venta.setCliente(cliente);
        UserSpawn vendedor = new UserSpawn();
        vendedor.setId("u1");
        vendedor.setName("Ana Vendedora");
        venta.setUser(vendedor);
        venta.addArticle(article("12", "Tornillo", precio, cantidad));
        return venta;
    }

    /**
     * The reports of the menus, written to a file of the test's own where the program would ask
     * for one.
     */
    static Reports reportsTo(File file) {
        // An anonymous subclass whose saveFile returns the given file for any key, default name
        // and title, so no chooser is shown.
        return new Reports() {
            @Override
            public File saveFile(String key, String defaultName, String title) {
                return file;
            }
        };
    }

    /**
     * A folder of the stand-in's data, found beside the hosts file the test JVM is given.
     */
    static Path standInData(String name) {
        // Takes the folder of the file named by the jdk.net.hosts.file property and resolves
        // data/name under it. Paths.get throws NullPointerException if the property is not set.
        return Paths.get(System.getProperty("jdk.net.hosts.file")).getParent().resolve("data").resolve(name);
    }

    static Set<Path> files(Path folder) throws Exception {
        // A missing folder, or a path that is not a folder, gives an empty mutable set instead of
        // letting Files.list throw.
        if (!Files.isDirectory(folder)) {
            return new HashSet<>();
        }
        // The directory stream is closed by try-with-resources.
        try (Stream<Path> list = Files.list(folder)) {
            return list.collect(Collectors.toSet());
        }
    }

    @Test
    void salesReportHasARowPerSaleAndTheTotalOfTheirAmounts() throws Exception {
        File file = dir.resolve("ventas.xlsx").toFile();
        new Reports().writeVentas(List.of(venta("V101", 100, 2), venta("V102", 50.5, 1)), true, "Ventas", file, true).save();

        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            Sheet sheet = book.getSheetAt(0);
            int importe = column(sheet, "Importe");
            // Row 4 is the first sale and row 5 the second, with the key in column 0 and the
            // client name in column 2.
            assertEquals("V101", sheet.getRow(4).getCell(0).getStringCellValue());
            assertEquals("Ferretería V102", sheet.getRow(5).getCell(2).getStringCellValue());
            // The amount is stored as a plain number: 100 × 2 = 200.
            assertEquals(200, sheet.getRow(4).getCell(importe).getNumericCellValue(), 0.001);
            FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
            // The total row holds a formula, so it must be evaluated rather than read: 200 + 50.5
            // × 1 = 250.5.
            assertEquals(250.5, evaluator.evaluate(sheet.getRow(6).getCell(importe)).getNumberValue(), 0.001);
        }
    }

    /**
     * The position of the column with this header in the report's header row.
     */
    private static int column(Sheet sheet, String header) {
        // Scans the header row from cell 0 up to getLastCellNum(), which is one past the last
        // index, and matches the exact text.
        Row row = sheet.getRow(3);
        for (int i = 0; i < row.getLastCellNum(); i++) {
            if (row.getCell(i).getStringCellValue().equals(header)) {
                return i;
            }
        }
        // Fails the test by naming the header that was not found.
        throw new AssertionError("No column " + header);
    }

    @Test
    void eachInvoiceOfASaleIsListedOnce() throws Exception {
        File file = dir.resolve("facturas.xlsx").toFile();
        Venta venta = venta("V103", 10, 1);
        // The folio text already lists B-202 and A-101. The map adds A-101 again and C-303, so the
        // expected "B-202, A-101, C-303" keeps the folio order, does not repeat A-101 and appends
        // C-303.
        venta.setFolioFactura("B-202, A-101");
        venta.getFacturaMap().put("A-101", new FacturaRef(FacturaRef.TIPO_FOLIO, "A-101"));
        venta.getFacturaMap().put("C-303", new FacturaRef(FacturaRef.TIPO_FOLIO, "C-303"));
        new Reports().writeVentas(List.of(venta), true, "Ventas", file, true).save();

        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals("B-202, A-101, C-303", sheet.getRow(4).getCell(column(sheet, "Factura")).getStringCellValue());
        }
    }

    @Test
    void theSalesKardexCostsEachLineAtItsCostTimesItsPieces() throws Exception {
        File file = dir.resolve("kardex.xlsx").toFile();
        // Price 20, 10 pieces, cost 10 and discount 5. The expected Costo is 10 × 10 = 100, so
        // neither the price nor the discount enters the cost column.
        Venta venta = venta("V104", 20, 10);
        venta.getArticles().get(0).setCosto(10);
        venta.getArticles().get(0).setDescuento(5);
        Fx.run(() -> reportsTo(file).printArticleVentasKardex(List.of(venta)));

        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            Sheet sheet = book.getSheetAt(0);
            assertEquals(100, sheet.getRow(4).getCell(column(sheet, "Costo")).getNumericCellValue(), 0.001);
        }
    }

    @Test
    void saleOrderBecomesAPdfWithTheSaleNumberAndTotal() throws Exception {
        // As the program does at start.
        ExportFile.exportOverwriteFile("/com/lanteria/cmcomercial/files/orden_venta.jasper", "orden_venta.jasper", null);
        // Price 1234.5 for 3 pieces gives the total 3703.5, which is compared in the Focus.moneda
        // format.
        Venta venta = venta("V" + unique(), 1234.5, 3);
        Reports reports = new Reports();

        // fillVenta builds the document and writeDocumento writes it as orden.pdf. Its text is
        // then pulled out with ArticleScreen.pdfText.
        File pdf = reports.writeDocumento(reports.fillVenta(venta), "orden.pdf");

        String text;
        try (InputStream in = new FileInputStream(pdf)) {
            text = ArticleScreen.pdfText(in);
        }
        assertTrue(text.contains("Orden de venta " + venta.getKey()), text);
        assertTrue(text.contains("Total: " + Focus.moneda.format(3703.5)), text);
        assertTrue(text.contains("Tornillo caja c/12"), text);
    }

    @Test
    void aQuoteSentByMailReachesTheMailServerWithItsPdfAttached() throws Exception {
        ExportFile.exportOverwriteFile("/com/lanteria/cmcomercial/files/cotizacion_real.jasper", "cotizacion_real.jasper", null);
        Cotizacion cotizacion = new Cotizacion();
        cotizacion.addArticle(article("31", "Martillo de uña", 189.9, 1));
        // A fresh address on each run lets mailedPdf find only this test's mail.
        String to = "compras" + unique() + "@correo.example";

        Fx.run(() -> new Reports().sendCotizacion(cotizacion, to));

        // A null result counts as no PDF attached.
        String pdf = ArticleScreen.mailedPdf(to);
        assertNotNull(pdf, "no PDF attached");
        assertTrue(pdf.contains("Martillo de uña") && pdf.contains(Focus.moneda.format(189.9)), pdf);
    }
}

/*
 * Prints one sale's ticket through R.printer on the JavaFX thread, then checks the PDF that
 * appears in the printer's folder. The test lists that folder before printing and then polls until
 * a new, non-empty PDF shows up. It extracts the text of page one with OpenPDF and looks for the
 * sale's ID, the article line, the amounts, the cashier and the ticket code.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.barcode.TicketController;
import com.lanteria.cmcomercial.venta.POSVenta;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TicketPrinterTest {

    @BeforeAll
    static void signIn() {
        // The ticket names the signed-in user.
        StandInData.signIn();
    }

    @Test
    void aPrintedTicketLandsAsAPdfOfThePrinter() throws Exception {
        Path printed = ReportsTest.standInData("printer");
        // Files that are already in the folder are excluded, so a PDF left by an earlier run
        // cannot satisfy the wait.
        Set<Path> before = ReportsTest.files(printed);
        POSVenta venta = new POSVenta();
        // The key is "P" followed by at most five digits from the clock, so it parses back into an
        // int for the ticket code; for example, "P4217" gives 4217.
        venta.setKey("P" + (System.currentTimeMillis() % 100000));
        venta.setTimeStamp(System.currentTimeMillis());
        // Paying 200 for one article at 145 gives the Total $145.00 and the Cambio $55.00 that are
        // checked below.
        venta.setPago(200);
        ArticleSale article = new ArticleSale();
        article.setDescription("Pinzas");
        article.setContenido("8 pulgadas");
        article.setPrecio(145);
        article.setCantidad(1);
        venta.addArticle(article);

        Fx.run(() -> R.printer.printTicket(venta));

        // A one-slot array lets the polling lambda hand the file it found back to the test.
        Path[] pdf = new Path[1];
        Fx.waitFor("the ticket's PDF", 60000, () -> {
            try {
                for (Path file : ReportsTest.files(printed)) {
                    // A PDF whose size is still zero is not taken.
                    if (!before.contains(file) && file.toString().endsWith(".pdf") && Files.size(file) > 0) {
                        pdf[0] = file;
                    }
                }
            } catch (Exception ex) {
                // Files.size can throw a checked exception, and this rethrows it unchecked from
                // inside the condition lambda.
                throw new IllegalStateException(ex);
            }
            return pdf[0] != null;
        });
        PdfReader reader = new PdfReader(Files.newInputStream(pdf[0]));
        String ticket = new PdfTextExtractor(reader).getTextFromPage(1);
        reader.close();
        int number = Integer.parseInt(venta.getKey().substring(1));
        for (String line : new String[] {"ID: " + venta.getKey(), "Pinzas 8 pulgadas", "Total: $145.00", "Pago: $200.00",
            "Cambio: $55.00", "Le atendió: Administrador", TicketController.getTicketCode(number)}) {
            assertTrue(ticket.contains(line), () -> line + " not in the ticket:\n" + ticket);
        }
    }
}

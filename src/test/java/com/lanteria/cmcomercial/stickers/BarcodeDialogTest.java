/*
 * Exercises the barcode sticker dialog opened from the inventory's Administración menu.
 * openTheStickers stores two articles sharing one search word, gives only the screw a
 * codigoEmpaque, filters the inventory to them and opens the dialog once. Every test then shares
 * the static list, dialog and rows table, and clear presses Limpiar before each test so the queue
 * starts empty. The queue is read through queued, which renders each ArticleSale as id, x and
 * quantity, and printed sheets are found as PaperBox nodes in any showing window. The print test
 * looks for a new PDF in the printer folder next to the file named by jdk.net.hosts.file.
 */
package com.lanteria.cmcomercial.stickers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleData;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.BarcodeItem;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.PaperBox;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleListPane;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTextField;

import com.lowagie.text.pdf.PdfReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Barcode stickers: queuing articles, arranging the sheet and printing it.
 */
class BarcodeDialogTest {

    /**
     * Packaging code stored only on the screw, so scanning it must queue that article and no
     * other.
     */
    private static String codigo;
    private static Article clavo;
    private static Article tornillo;
    private static ArticleListPane list;
    private static Parent dialog;
    /**
     * The dialog's queue table; queued() and rightClick() both read its item list.
     */
    private static MaterialTable<ArticleSale> rows;

    @BeforeAll
    static void openTheStickers() throws Exception {
        // Both article names contain this word, so one search shows just their two cards.
        String word = StandInData.unique("Etiqueta");
        codigo = StandInData.unique("75010");
        String clavoId = ArticleData.store("Clavo " + word, 10, false, "principal", 1);
        // The map adds codigoEmpaque to the stored article alongside the usual fields.
        String tornilloId = ArticleData.store(Map.of("codigoEmpaque", codigo), "Tornillo " + word, 10, false, "principal", 1);
        list = ArticleScreen.inventario();
        // The articles as the program holds them, used to find their cards and to compare ids.
        clavo = ArticleData.inProgram(clavoId, "principal", 1);
        tornillo = ArticleData.inProgram(tornilloId, "principal", 1);
        ArticleScreen.search(list, word);
        Fx.run(() -> ArticleScreen.tooltipped(list, "Administración").fire());
        ArticleScreen.choose("Imprimir códigos");
        dialog = ArticleScreen.window("Imprimir Códigos");
        rows = Fx.call(() -> App.findAll(dialog, MaterialTable.class).get(0));
    }

    @BeforeEach
    void clear() {
        // The dialog stays open across tests, so each one begins by emptying the queue.
        Fx.run(() -> App.button(dialog, "Limpiar").fire());
    }

    private static List<String> queued() {
        // A row of article A with quantity 2 reads "Ax2"; order follows the table's item list.
        return Fx.call(() -> rows.getItemList().stream().map(sale -> sale.getId() + "x" + sale.getCantidad())
                .collect(Collectors.toList()));
    }

    @Test
    void cardClicksScansAndRangesQueueTheArticles() {
        Pane card = ArticleScreen.card(list, clavo);
        Fx.run(() -> App.click(card));
        // A second click on the same card raises that row's quantity instead of adding a row,
        // hence the single x2 entry.
        Fx.run(() -> App.click(card));
        assertEquals(List.of(clavo.getId() + "x2"), queued());

        Fx.run(() -> {
            MaterialTextField scan = ArticleScreen.field(dialog, "Barcode scan");
            scan.setText(codigo);
            // Firing ActionEvent on the inner text field acts as the Enter a scanner sends.
            scan.textField().fireEvent(new javafx.event.ActionEvent());
            scan.setText("no-existe");
            scan.textField().fireEvent(new javafx.event.ActionEvent());
        });
        // The unknown code shows the error and leaves the queue unchanged, as the next assertion
        // checks.
        assertTrue(Fx.call(() -> App.shows("Error! Article not found!")));
        assertEquals(List.of(clavo.getId() + "x2", tornillo.getId() + "x1"), queued());

        Fx.run(() -> {
            App.button(dialog, "Limpiar").fire();
            // With Inicio 1 and Length 2, Agregar queues the articles at positions 1 and 2 of the
            // article query list, which is why subList(1, 3) is compared, each with quantity 1.
            ArticleScreen.field(dialog, "Inicio").setText("1");
            ArticleScreen.field(dialog, "Length").setText("2");
            App.button(dialog, "Agregar").fire();
        });
        List<Article> all = Fx.call(() -> FirebaseGlobal.getArticleQuery().getQueryList().subList(1, 3));
        assertEquals(all.stream().map(a -> a.getId() + "x1").collect(Collectors.toList()), queued());
    }

    @Test
    void queuedRowsChangeTheirQuantityOrLeave() {
        Pane card = ArticleScreen.card(list, clavo);
        Fx.run(() -> App.click(card));
        // Table rows render after the click, so the wait ends once a row actually shows a queued
        // item.
        Fx.waitFor("the row", 30000, () -> App.findAll(rows, TableRow.class).stream()
                .anyMatch(row -> row.getItem() != null && rows.getItemList().contains(row.getItem())));
        // The right click opens the row's menu holding the Cantidad field.
        rightClick();
        MaterialTextField cantidad = ArticleScreen.menuField("Cantidad");
        Fx.run(() -> {
            cantidad.setText("6");
            cantidad.textField().fireEvent(new javafx.event.ActionEvent());
        });
        // Entering 6 replaces the quantity rather than adding to it: the row reads x6, not x7.
        assertEquals(List.of(clavo.getId() + "x6"), queued());

        rightClick();
        // Quitar removes the row, leaving an empty queue.
        ArticleScreen.choose("Quitar");
        assertEquals(List.of(), queued());

    }

    /**
     * Fires a click straight at the first rendered row that holds a queued item, with the
     * secondary button as the clicked button and as the only button held down, one click, no
     * modifiers, no popup-trigger flag and no pick result.
     */
    private static void rightClick() {
        Fx.run(() -> {
            TableRow<?> row = App.findAll(rows, TableRow.class).stream()
                    .filter(r -> r.getItem() != null && rows.getItemList().contains(r.getItem())).findFirst().get();
            Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, false, null));
        });
    }

    @Test
    void theTopMarginIsKeptForTheNextSheets() {
        // R.getBarcodeUpperMargin is expected to follow the spinner at once, with no save step.
        double before = R.getBarcodeUpperMargin();
        Fx.run(() -> App.findAll(dialog, Spinner.class).get(0).increment(3));
        // The expectation floors the earlier value: a margin of 2.5 moved up three steps should
        // read 5.
        assertEquals(Math.floor(before) + 3, R.getBarcodeUpperMargin(), 0.001);
        // Moving the spinner back keeps the margin the other tests start from.
        Fx.run(() -> App.findAll(dialog, Spinner.class).get(0).decrement(3));
    }

    private static List<PaperBox> sheets() {
        // A sheet is found in any showing window; the list empties once the print window closes.
        return Window.getWindows().stream().filter(Window::isShowing)
                .flatMap(window -> App.findAll(window.getScene().getRoot(), PaperBox.class).stream()).collect(Collectors.toList());
    }

    @Test
    void theSheetStartsAtTheChosenRowAndColumn() {
        Pane card = ArticleScreen.card(list, clavo);
        Fx.run(() -> App.click(card));
        List<MaterialSelector<Integer>> selectors = Fx.call(() -> (List) App.findAll(dialog, MaterialSelector.class));
        // The two selectors are told apart by their item counts: 10 for the row and 3 for the
        // column.
        MaterialSelector<Integer> fila = selectors.stream().filter(s -> s.getItems().size() == 10).findFirst().get();
        MaterialSelector<Integer> columna = selectors.stream().filter(s -> s.getItems().size() == 3).findFirst().get();
        try {
            // Choosing the place and pressing Imprimir in one call lets the sheet be read before
            // it goes away.
            PaperBox sheet = Fx.call(() -> {
                fila.getSelectionModel().select(Integer.valueOf(2));
                columna.getSelectionModel().select(Integer.valueOf(3));
                App.button(dialog, "Imprimir").fire();
                return sheets().get(0);
            });
            // Second row, third column: the five places before it stay blank.
            assertEquals(List.of(false, false, false, false, false, true),
                    Fx.call(() -> App.findAll(sheet, BarcodeItem.class).stream().map(Node::isVisible).collect(Collectors.toList())));
            // Waiting for the sheet to close keeps the next test from picking up this sheet.
            Fx.waitFor("the sheet printed", 90000, () -> sheets().isEmpty());
        } finally {
            Fx.run(() -> {
                // Back to the first row and column so later prints start from the first place.
                fila.getSelectionModel().select(Integer.valueOf(1));
                columna.getSelectionModel().select(Integer.valueOf(1));
            });
        }
    }

    @Test
    void theQueuedStickersArePrinted() throws Exception {
        // The printer output folder lies under data, beside the file named by the
        // jdk.net.hosts.file property.
        Path printed = Paths.get(System.getProperty("jdk.net.hosts.file")).getParent().resolve("data").resolve("printer");
        // The files already there are remembered so that only the new job's PDF is taken.
        Set<Path> before = files(printed);
        Pane card = ArticleScreen.card(list, clavo);
        Fx.run(() -> App.click(card));
        Pane other = ArticleScreen.card(list, tornillo);
        Fx.run(() -> {
            App.click(other);
            App.click(other);
            // The top margin is raised by five steps for this print and lowered again after it.
            App.findAll(dialog, Spinner.class).get(0).increment(5);
        });

        // Each row gives as many labels as its quantity, on a sheet moved down by the top margin.
        double margin = R.getBarcodeUpperMargin();
        PaperBox sheet = Fx.call(() -> {
            App.button(dialog, "Imprimir").fire();
            return sheets().get(0);
        });
        Fx.run(() -> App.findAll(dialog, Spinner.class).get(0).decrement(5));
        // Three labels: one for the nail clicked once and two for the screw clicked twice.
        assertEquals(3, Fx.call(() -> App.findAll(sheet, BarcodeItem.class).size()));
        // The top padding is 24 plus the margin: with a margin of 5 it reads 29.
        assertEquals(24 + margin, sheet.getPadding().getTop(), 0.001);

        Path[] pdf = new Path[1];
        // A new, non-empty file with JavaFX_Print_Job in its name counts as the job; the
        // one-element array lets the lambda hand it out.
        Fx.waitFor("the stickers' PDF", 90000, () -> {
            for (Path file : files(printed)) {
                if (!before.contains(file) && file.toString().contains("JavaFX_Print_Job") && file.toFile().length() > 0) {
                    pdf[0] = file;
                }
            }
            return pdf[0] != null;
        });
        // The sheet is printed as drawn, at the size of the page it lays the stickers on.
        Thread.sleep(2000);
        PdfReader reader = new PdfReader(Files.newInputStream(pdf[0]));
        // The first page's width and height are compared with a tolerance of one unit.
        assertEquals(595, reader.getPageSize(1).getWidth(), 1);
        assertEquals(842, reader.getPageSize(1).getHeight(), 1);
        reader.close();
    }

    /**
     * Any failure to list, for example a folder not made yet, yields an empty set, so the wait
     * just polls again.
     */
    private static Set<Path> files(Path folder) {
        try (Stream<Path> list = Files.list(folder)) {
            return list.collect(Collectors.toSet());
        } catch (Exception ex) {
            return new HashSet<>();
        }
    }
}

/*
 * Builds screens and dialogs that no other screen opens, each created on the JavaFX thread through
 * Fx.call, shows them in their own Stage and checks a few shown values or stored records. Each
 * test signs in first and notes how many entries App.ERRORS holds. Afterwards every stage opened
 * by show is closed, and the entries added since must be none, so an exception on the FX thread
 * fails a test even when its assertions passed. Data comes from freshly stored, uniquely named
 * records.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleCardTable;
import com.lanteria.cmcomercial.articles.ArticleList;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.stickers.BarcodePane;
import com.lanteria.cmcomercial.users.NewUserDialog;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The screens nothing in the program opens: each builds, shows and fills from the signed-in
 * program's data without an error.
 */
public class UnreferencedScreensTest {

    /**
     * Stages opened by show during the current test; closeAndCheck closes them all.
     */
    private final List<Stage> stages = new ArrayList<>();
    /**
     * Size of App.ERRORS at the start of the test; only entries after this index are checked.
     */
    private int errors;

    @BeforeEach
    public void signIn() {
        App.signIn();
        errors = App.ERRORS.size();
    }

    @AfterEach
    public void closeAndCheck() {
        Fx.run(() -> stages.forEach(Stage::close));
        // The sublist from the saved size to the end holds exactly the errors raised during this
        // test.
        assertEquals(List.of(), App.ERRORS.subList(errors, App.ERRORS.size()), "exceptions on the FX thread");
    }

    /**
     * Wraps the node in a 1200×800 window on the FX thread and returns the same node, so a call
     * can be written inline around Fx.call.
     */
    private <T extends Node> T show(T node) {
        Fx.run(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StackPane(node), 1200, 800));
            stage.show();
            stages.add(stage);
        });
        return node;
    }

    private static Article article() {
        Article article = new Article();
        article.setDescription(StandInData.unique("Taladro "));
        article.setContenido("pieza");
        article.setCosto(350);
        StandInData.insert(article);
        // Waits until the program's global article list holds the new key, then returns the
        // instance found there, not the local object.
        Fx.waitFor("the article in the list", 30000, () -> FirebaseGlobal.findArticle(article.getKey()) != null);
        return Fx.read(() -> FirebaseGlobal.findArticle(article.getKey()));
    }

    private static List<String> texts(Node root) {
        return Fx.call(() -> App.findAll(root, MaterialDisplayText.class).stream().map(MaterialDisplayText::getText).toList());
    }

    @Test
    public void dashboardsShowTheLoadedData() {
        OverviewPane overview = show(Fx.call(OverviewPane::new));
        Fx.waitFor("the sales chart", 30000, () -> !App.findAll(overview, VentasImporteChart.class).isEmpty());
        LoadingModule loading = show(Fx.call(LoadingModule::new));
        // The greeting regex accepts any of the three times of day before ", Administrador".
        assertTrue(texts(loading).stream().anyMatch(t -> t.matches("Buen(os días|as tardes|as noches), Administrador")), () -> texts(loading).toString());
        assertTrue(texts(loading).stream().anyMatch(t -> t.endsWith(" artículos")), () -> texts(loading).toString());
        show(Fx.call(PrincipalPane::new));

        Top5View top = show(Fx.call(Top5View::new));
        Fx.run(() -> {
            // The third row reuses position 2 and the expected list shows only "Desarmador" there,
            // so a later row at a position replaces the earlier one.
            top.addRow(row("Martillo", "12 piezas"), 1);
            top.addRow(row("Pinzas", "7 piezas"), 2);
            top.addRow(row("Desarmador", "9 piezas"), 2);
        });
        // Each row shows as three text fields: position, description and value.
        List<String> shown = Fx.call(() -> App.findAll(top, MaterialTextField.class).stream().map(MaterialTextField::getText).toList());
        assertEquals(List.of("1", "Martillo", "12 piezas", "2", "Desarmador", "9 piezas"), shown);
    }

    private static Top5Row row(String description, String value) {
        return new Top5Row() {
            @Override
            public String getDescription() {
                return description;
            }

            @Override
            public String getValue() {
                return value;
            }
        };
    }

    @Test
    public void articleListsLoadAndSearch() throws Exception {
        Article article = article();
        // The query matches the unique description, so exactly one item must load.
        ArticleList list = Fx.call(() -> new ArticleList(R.firebase.getArticleReference().orderByChild("description").equalTo(article.getDescription())));
        Fx.waitFor("the filtered article", 30000, () -> list.getItemList().size() == 1);

        ArticleCardTable cards = Fx.call(ArticleCardTable::new);
        // searchArticle is only called after the card table's query has finished loading.
        Fx.waitFor("the articles", 30000, () -> cards.getArticleQuery().getQueryLoaded());
        CompletableFuture<List<Article>> found = new CompletableFuture<>();
        // The upper-cased description must still find the article, and the result must be only its
        // key.
        Fx.run(() -> cards.searchArticle(article.getDescription().toUpperCase(), found::complete,
                new ArrayList<>(List.of("disponible", "no_disponible"))));
        assertEquals(List.of(article.getKey()), found.get(60, TimeUnit.SECONDS).stream().map(Article::getKey).toList());

        // Scanning an article the origin warehouse holds none of refuses it.
        TransferenciaPane transfer = show(Fx.call(TransferenciaPane::new));
        Fx.run(() -> {
            PuntoVentaArticleList scanner = App.findAll(transfer, PuntoVentaArticleList.class).get(0);
            scanner.getFilterField().setText(article.getDescription());
            scanner.getFilterField().textField().fireEvent(new ActionEvent());
        });
        Fx.waitFor("the refusal", 30000, () -> App.shows("No hay piezas de " + article.getDescription() + " pieza en el almacén de origen: "
                + FirebaseGlobal.getBodegaQuery().getQueryList().get(0).getNombre()));

        show(Fx.call(CotizacionPane::new));
        ArticleSale sale = new ArticleSale();
        sale.setCosto(100);
        sale.setPrecio(150);
        CotizacionFields cotizacion = show(Fx.call(() -> new CotizacionFields(sale)));
        List<MoneyTextField> fields = Fx.call(() -> App.findAll(cotizacion, MoneyTextField.class));
        // With a cost of 100, a price of 120 gives a 20 percent margin on the sale.
        Fx.run(() -> fields.get(1).setText("120"));
        assertEquals(20, sale.getPorcentaje(), 0.001);
        // Typing -10 in the first field brings the price to 90 from the cost of 100.
        Fx.run(() -> fields.get(0).setText("-10"));
        assertEquals(90, sale.getPrecio(), 0.001);
    }

    @Test
    public void posSaleGivesChangeAndIsSaved() throws Exception {
        Article article = article();
        ArticleSale sale = article.getArticleSale();
        sale.setPrecio(153.5);
        sale.setCantidad(2);
        // Completed with the sale's key when the dialog reports it saved, so the test can wait up
        // to 60 s for it.
        CompletableFuture<String> saved = new CompletableFuture<>();
        POSVentaDialog dialog = Fx.call(() -> new POSVentaDialog(new ArrayList<>(List.of(sale))) {
            @Override
            public void onSaved(String ventaId) {
                saved.complete(ventaId);
            }
        });
        Fx.run(dialog::unhide);
        List<MaterialEditableText> totals = Fx.call(() -> App.findAll(dialog.getDialogPane(), MaterialEditableText.class));
        MoneyTextField pago = Fx.call(() -> App.findAll(dialog.getDialogPane(), MoneyTextField.class).get(0));
        // Total of 2 × 153.5 = 307, shown in the first editable text.
        assertEquals("$307.00", Fx.call(() -> totals.get(0).getText()));
        Fx.run(() -> pago.setText("500"));
        // Paying 500 gives 500 − 307 = 193 in the second.
        assertEquals("$193.00", Fx.call(() -> totals.get(1).getText()));

        Fx.run(dialog::onPositiveButton);
        String key = saved.get(60, TimeUnit.SECONDS);
        // The stored payment is read back under pos-sales with the key from onSaved.
        assertEquals(500.0, ((Number) StandInData.readWhen("pos-sales/" + key + "/pago", 500)).doubleValue());
        // It had no stock in the main warehouse, so the pieces sold leave it short.
        Object bodegas = StandInData.when(Firebase.getReference("articles/" + article.getKey() + "/existencia/bodegas"), v -> v != null);
        // The stored warehouses form a list; the entry named "Principal" is picked from it.
        Map<?, ?> principal = (Map<?, ?>) ((List<?>) bodegas).stream().filter(b -> "Principal".equals(((Map<?, ?>) b).get("nombre"))).findFirst().get();
        // 0 pieces minus the 2 sold gives −2.
        assertEquals(-2.0, ((Number) principal.get("fisica")).doubleValue());
    }

    @Test
    public void aNewUserGetsItsRecordUnderTheNewAccount() throws Exception {
        // A unique address, so a user record from an earlier run is never matched.
        String email = StandInData.unique("vendedor") + "@cmcomercial.example";
        NewUserDialog dialog = Fx.call(() -> new NewUserDialog(FirebaseGlobal.getUserQuery()));
        Fx.run(() -> {
            dialog.unhide();
            // The four fields in order are name, email, password and its repetition.
            List<MaterialTextField> fields = App.findAll(dialog.getDialogPane(), MaterialTextField.class);
            fields.get(0).setText("Vendedor Nuevo");
            fields.get(1).setText(email);
            fields.get(2).setText("clave123");
            fields.get(3).setText("clave123");
            dialog.onPositiveButton();
        });
        // The record appears asynchronously once the account exists, so the test waits up to 60 s
        // for it by email.
        Fx.waitFor("the user record", 60000, () -> FirebaseGlobal.getUserQuery().queryUserWithEmail(email) != null);
        User user = Fx.call(() -> FirebaseGlobal.getUserQuery().queryUserWithEmail(email));
        // The name is stored under the new user's key in users.
        assertEquals("Vendedor Nuevo", StandInData.read(Firebase.getReference("users/" + user.getKey() + "/name")));
    }

    @Test
    public void otherScreensBuild() {
        show(Fx.call(SignInView::new));
        show(Fx.call(BarcodePane::new));
        show(Fx.call(ReportBuilder::new));
        // The click handler is left empty; only building and showing the list is checked.
        show(Fx.call(() -> new CompraHistorialList() {
            @Override
            public void onCompraClicked(Compra v, MouseEvent event) {
            }
        }));
        Fx.run(() -> {
            // Each dialog is shown and dismissed within the same FX call; only errors during
            // building and showing count.
            for (MaterialConfirmDialog dialog : List.of(new NewServidorDialog(), new HistoriarDialog(StandInData.unique("A")))) {
                dialog.unhide();
                dialog.dismiss();
            }
        });
    }
}

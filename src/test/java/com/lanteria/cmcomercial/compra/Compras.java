package com.lanteria.cmcomercial.compra;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.Ingreso;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseAutoincrementCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * Records of the purchase tests on the stand-in database, and the user's ways through the windows
 * the purchase screens open (dialogs and menus are popups of the main window).
 */
public final class Compras {

    /**
     * Only static helpers; no instances.
     */
    private Compras() {
    }

    /**
     * A provider of its own, once the program's provider list has it.
     */
    public static Provider provider() {
        // A unique name keeps the provider search and the key matches in the tests down to this
        // one provider.
        Provider provider = new Provider();
        provider.setNombreComercial(StandInData.unique("Proveedor "));
        provider.setRazonSocial(provider.getNombreComercial() + " SA de CV");
        StandInData.insert(provider);
        Fx.waitFor("the provider in the list", 30000, () -> FirebaseGlobal.getProviderQuery().getQueryList().stream()
                .anyMatch(p -> provider.getKey().equals(p.getKey())));
        // Returns the program's own instance, found by key, so later selections and comparisons
        // use the object the screens hold.
        return Fx.call(() -> FirebaseGlobal.getProviderQuery().getQueryList().stream()
                .filter(p -> provider.getKey().equals(p.getKey())).findFirst().get());
    }

    /**
     * An article of its own with this cost, once the program's article list has it.
     */
    public static Article article(double costo) {
        Article article = new Article();
        // A unique description makes the article search find exactly one row, which addWithSpace
        // waits for.
        article.setDescription(StandInData.unique("Tornillo "));
        article.setContenido("caja c/100");
        article.setTipoUnidad("caja");
        article.setCosto(costo);
        StandInData.insert(article);
        Fx.waitFor("the article in the list", 30000, () -> FirebaseGlobal.findArticle(article.getKey()) != null);
        // As with the provider, this gives the instance from the program's list rather than the
        // inserted one.
        return Fx.read(() -> FirebaseGlobal.findArticle(article.getKey()));
    }

    /**
     * A warehouse of its own, once the program's warehouse list has it.
     */
    public static Bodega bodega() {
        Bodega bodega = new Bodega();
        bodega.setNombre(StandInData.unique("Bodega "));
        StandInData.insert(bodega);
        Fx.waitFor("the warehouse in the list", 30000, () -> FirebaseGlobal.findBodegaByName(bodega.getNombre()) != null);
        // The lookup is by name, so the unique name keeps it unambiguous.
        return Fx.read(() -> FirebaseGlobal.findBodegaByName(bodega.getNombre()));
    }

    /**
     * A purchase order as "Registrar orden de compra" stores it, for the articles with these
     * quantities.
     */
    public static Compra order(Provider provider, Bodega bodega, Object... articlesAndQuantities) throws Exception {
        return order(Compra.TIPO_FACTURA, provider, bodega, articlesAndQuantities);
    }

    /**
     * The varargs alternate an Article (or a ready ArticleSale) and an Integer quantity. An odd
     * count throws on the missing quantity, and a non-Integer quantity throws ClassCastException.
     */
    public static Compra order(String tipo, Provider provider, Bodega bodega, Object... articlesAndQuantities) throws Exception {
        Compra compra = new Compra();
        compra.setProveedor(provider.getSpawn());
        compra.setDias(15);
        compra.setTipo(tipo);
        compra.setBodega(bodega);
        compra.setBodegaId(bodega.getKey());
        for (int i = 0; i < articlesAndQuantities.length; i += 2) {
            // A line given as is (e.g. with its cost changed), or the article's own line.
            ArticleSale sale = articlesAndQuantities[i] instanceof ArticleSale ? (ArticleSale) articlesAndQuantities[i]
                    : ((Article) articlesAndQuantities[i]).getArticleSale();
            sale.setCantidad((Integer) articlesAndQuantities[i + 1]);
            compra.addArticle(sale);
        }
        // The key arrives only in the insert callback. The future lets this thread wait for it;
        // get throws TimeoutException after 60 seconds.
        CompletableFuture<String> key = new CompletableFuture<>();
        Fx.run(() -> compra.saveToFirebase(true, new FirebaseAutoincrementCallback<Compra>() {
            @Override
            public void onInsertedToFirebase(String k, Compra object) {
                // Each article of the order records its line under the new order key in enCompra,
                // and only that property is written back.
                for (ArticleSale as : object.getArticles()) {
                    Article article = FirebaseGlobal.findArticle(as.getId());
                    article.addEncompra(k, as);
                    article.updateToFirebase(article.enCompraProperty());
                }
                key.complete(k);
            }
        }));
        key.get(60, TimeUnit.SECONDS);
        return compra;
    }

    /**
     * A purchase registered for the article and received into the warehouse, as the receipt
     * leaves it: its lines in an ingreso, "recibida" after the earlier steps, in the received
     * orders.
     */
    public static Compra received(Provider provider, Bodega bodega, Article article, int cantidad) throws Exception {
        Compra compra = new Compra();
        compra.setProveedor(provider.getSpawn());
        compra.setDias(15);
        compra.setTipo(Compra.TIPO_FACTURA);
        compra.setBodegaId(bodega.getKey());
        ArticleSale sale = article.getArticleSale();
        sale.setCantidad(cantidad);
        compra.addArticle(sale);
        Ingreso ingreso = new Ingreso();
        ingreso.setBodegaId(bodega.getKey());
        ingreso.setBodegaName(bodega.getNombre());
        ingreso.addArticle(sale.getArticleSale());
        ingreso.getArticles().get(0).setCantidad(cantidad);
        compra.setIngreso(ingreso);
        Fx.run(() -> {
            // Runs on the FX thread in this order, so the purchase carries the same status
            // sequence a purchase received through the screens has.
            compra.updateStatus("autorizada");
            compra.updateStatus("procesada");
            compra.updateStatus("recibida");
        });
        compra.setOrderStatus("finished");
        compra.setFinished(true);
        CompletableFuture<String> key = new CompletableFuture<>();
        Fx.run(() -> compra.saveToFirebase(true, new FirebaseAutoincrementCallback<Compra>() {
            @Override
            public void onInsertedToFirebase(String k, Compra object) {
                // The line comes from the saved object, so the enCompra entry holds what was
                // stored under key k.
                article.addEncompra(k, object.getArticles().get(0));
                article.updateToFirebase(article.enCompraProperty());
                key.complete(k);
            }
        }));
        key.get(60, TimeUnit.SECONDS);
        return compra;
    }

    /**
     * The stock count of the article in the warehouse, as the inventory keeps it (null: none).
     */
    public static Object stock(Article article, Bodega bodega) throws Exception {
        // Null when the inventory holds no count for this article in this warehouse.
        return StandInData.read(Firebase.getReference(stockPath(article, bodega)));
    }

    public static String stockPath(Article article, Bodega bodega) {
        // The warehouse part is the name in lower case and trimmed, e.g. " Bodega 7 " gives
        // "article-inventory/ID/bodega 7/cantidad".
        return "article-inventory/" + article.getId() + "/" + bodega.getNombre().toLowerCase().trim() + "/cantidad";
    }

    /**
     * The root of the showing window (dialog, menu, toast) that holds this text, or null.
     */
    public static Parent window(String text) {
        // Iterates over a copy, because the window list changes whenever a popup opens or closes.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            // Only whole-label text matches, and the first showing window that matches wins.
            if (window.isShowing() && window.getScene() != null && holds(window.getScene().getRoot(), text)) {
                return window.getScene().getRoot();
            }
        }
        return null;
    }

    /**
     * Waits for the window with this text and gives its root.
     */
    public static Parent waitWindow(String text) {
        Fx.waitFor("a window with \"" + text + "\"", 30000, () -> window(text) != null);
        // Reads again on the FX thread. This can still be null if the window closed after the
        // wait.
        return Fx.call(() -> window(text));
    }

    private static boolean holds(Node node, String text) {
        return App.findAll(node, Label.class).stream().anyMatch(label -> text.equals(label.getText()));
    }

    /**
     * Presses the button of the window that holds the title (call on the FX thread).
     */
    public static void press(String title, String button) {
        App.button(window(title), button).fire();
    }

    /**
     * Clicks the entry of a showing menu (call on the FX thread).
     */
    public static void clickItem(String text) {
        // Only entries of showing windows count. The first entry holding the text is clicked,
        // otherwise the AssertionError fails the test.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null) {
                for (MaterialDropdownMenuItem item : App.findAll(window.getScene().getRoot(), MaterialDropdownMenuItem.class)) {
                    if (holds(item, text)) {
                        App.click(item);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("No menu entry " + text);
    }

    /**
     * The text field under this caption.
     */
    public static MaterialTextField field(Node root, String caption) {
        for (MaterialTextField field : App.findAll(root, MaterialTextField.class)) {
            // The caption must equal the field's label text exactly. The first match is returned.
            if (caption.equals(field.getLabel().getText())) {
                return field;
            }
        }
        throw new AssertionError("No field " + caption);
    }

    /**
     * Selects the row and clicks it, as a click on a row of the program's tables does.
     */
    public static <T> void clickRow(MaterialTable<T> table, T row) {
        // Selects the row first so handlers that read the selection see it. The event is a
        // synthesized primary-button click with a click count of 1, the primary button down and no
        // popup trigger.
        table.getTable().getSelectionModel().select(row);
        table.onItemClicked(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    public static <T> List<T> all(Node root, Class<T> type) {
        return App.findAll(root, type);
    }
}

package com.lanteria.cmcomercial.venta;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleData;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.Start;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.Banco;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

/**
 * Records of the sales tests on the database stand-in (clients, articles with stock, sales) and
 * the ways to reach the popups and dialogs the program opens.
 */
public final class VentaFixtures {

    /**
     * The warehouse of the stand-in's seed data.
     */
    public static final String BODEGA = "principal";

    /**
     * Static helpers only; never instantiated.
     */
    private VentaFixtures() {
    }

    /**
     * An authorized client, once the program's client list has it.
     */
    public static Cliente cliente(String nombre) {
        Cliente cliente = new Cliente();
        cliente.setNombreComercial(nombre);
        cliente.setAuthorized(true);
        // unique keeps each client's address apart from other tests and runs; lowercasing makes
        // the whole address lowercase.
        cliente.setEmailCobranza(StandInData.unique("cobranza.").toLowerCase() + "@cliente.example");
        StandInData.insert(cliente);
        // The client list fills in on the database's thread, so the look is repeated through found
        // for up to 30 s.
        Fx.waitFor("the client in the list", 30000, () -> found(() -> FirebaseGlobal.findCliente(cliente.getKey())) != null);
        return found(() -> FirebaseGlobal.findCliente(cliente.getKey()));
    }

    /**
     * An article with its price in the default list and its stock in the seed warehouse, both as
     * the article's existencia and as the inventory counter, once the program's list has it.
     */
    public static Article article(String descripcion, double precio, double costo, int stock) throws Exception {
        // The price row and the stock counter are written before the article itself, and each
        // write is awaited for up to 60 s. That way the waits below can see both values.
        String key = ArticleData.newId();
        Map<String, Object> fila = new HashMap<>();
        fila.put("objectId", key);
        // In a price list row the price is kept under "cantidad".
        fila.put("cantidad", precio);
        fila.put("lastUpdate", System.currentTimeMillis());
        Firebase.getReference("listas-precios/" + FirebaseGlobal.settings.getDefaultListId() + "/lista/" + key)
                .setValueAsync(fila).get(60, TimeUnit.SECONDS);
        Firebase.getReference("article-inventory/" + key + "/" + BODEGA + "/cantidad").setValueAsync(stock).get(60, TimeUnit.SECONDS);
        Article article = new Article();
        article.setKey(key);
        article.setDescription(descripcion);
        article.setContenido("pieza");
        article.setTipoUnidad("pieza");
        article.setCosto(costo);
        Bodega bodega = new Bodega();
        // The program's seed warehouse record is never changed. A new Bodega takes its key and
        // name, and the article id and stock are set only on the copy.
        Bodega principal = FirebaseGlobal.findBodegaByName(BODEGA);
        bodega.setKey(principal.getKey());
        bodega.setNombre(principal.getNombre());
        bodega.setArticleId(key);
        bodega.setFisica(stock);
        bodega.setDisponible(stock);
        ArrayList<Bodega> bodegas = new ArrayList<>();
        bodegas.add(bodega);
        article.getExistencia().setArticleId(key);
        article.getExistencia().bodegasProperty().set(bodegas);
        // insertToFirebase is called on the JavaFX thread.
        Fx.run(() -> article.insertToFirebase(true));
        // An exact comparison is enough here, since the price read back is the same double written
        // into the row.
        Fx.waitFor("the article in the list", 30000, () -> article(key) != null && article(key).getPrecioMain() == precio);
        Fx.waitFor("the article's stock", 30000, () -> article(key).getExistenciaBodegaDouble(BODEGA) == stock);
        return article(key);
    }

    /**
     * The program's article of that key.
     */
    public static Article article(String key) {
        return found(() -> FirebaseGlobal.findArticle(key));
    }

    /**
     * What a look through the program's lists finds; they also change on the database's thread,
     * so a look that meets a change is taken again.
     */
    public static <T> T found(Supplier<T> look) {
        // Retries forever, as long as each look meets a ConcurrentModificationException. Any other
        // exception reaches the caller.
        while (true) {
            try {
                return look.get();
            } catch (ConcurrentModificationException ex) {
                Thread.yield();
            }
        }
    }

    /**
     * A line of a sale as the search table makes it.
     */
    public static ArticleSale line(Article article, long cantidad) {
        return Fx.call(() -> {
            // The quantity is set after the search table's line is made, on the JavaFX thread.
            ArticleSale sale = article.getArticleSale();
            sale.setCantidad(cantidad);
            return sale;
        });
    }

    /**
     * A sale stored as the program stores it, once the program's sale list has it.
     */
    public static Venta stored(Venta venta) {
        // The callback is not used; the wait on the program's sale list below is what tells when
        // saving is done.
        Fx.run(() -> venta.saveToFirebase(true, (key, v) -> { }));
        // The key is checked for null first, since the wait may start before the sale has one.
        Fx.waitFor("the sale in the list", 30000, () -> venta.getKey() != null && found(() -> FirebaseGlobal.findVenta(venta.getKey())) != null);
        return found(() -> FirebaseGlobal.findVenta(venta.getKey()));
    }

    /**
     * A new sale of the client with these lines, not stored yet.
     */
    public static Venta venta(Cliente cliente, ArticleSale... lines) {
        Venta venta = new Venta();
        venta.setCliente(cliente.getSpawn());
        // Every fixture sale is a factura with 30 days.
        venta.setTipo(Venta.TIPO_FACTURA);
        venta.setDias(30);
        for (ArticleSale line : lines) {
            venta.addArticle(line);
        }
        return venta;
    }

    // ---------------------------------------------------------------------------------------
    // The Ventas screen

    /**
     * The Ventas screen on its first tab, with no order in the making.
     */
    public static SaleTabPane pane() {
        SaleTabPane pane = (SaleTabPane) App.openPane("Ventas");
        Fx.run(() -> {
            // Tab 2 is shown before the first VentaDrawer under the pane is looked up. Clearing
            // its client drops any order in the making, and then the screen goes back to tab 0.
            pane.getTabs().getTabAt(2).select();
            App.findAll(pane, VentaDrawer.class).get(0).setSelectedCliente(null);
            pane.getTabs().getTabAt(0).select();
        });
        return pane;
    }

    /**
     * Clicks the sale in the list of that tab (0 in process, 1 sent, 3 history) and gives the
     * drawer that shows it.
     */
    public static SaleDrawer open(SaleTabPane pane, int tab, Venta venta) {
        Fx.run(() -> pane.getTabs().getTabAt(tab).select());
        // Only the drawer of the shown tab is in a scene. Its parent BorderPane holds that tab's
        // list in the center and the drawer on the right.
        BorderPane border = Fx.call(() -> (BorderPane) App.findAll(pane, SaleDrawer.class).stream()
                .filter(d -> d.getScene() != null).findFirst().get().getParent());
        Fx.waitFor("the sale in the list", 30000, () -> table(border.getCenter(), venta) != null);
        // The table of a tab just selected may show its rows a pulse later; the card is clicked
        // once it is there.
        Fx.waitFor("the sale's card", 30000, () -> {
            MaterialDesignTable<Venta> table = table(border.getCenter(), venta);
            // Rows are matched by key, not by instance.
            Venta row = table.getTable().getItems().stream().filter(v -> v.getKey().equals(venta.getKey())).findFirst().get();
            table.getTable().getSelectionModel().select(row);
            table.getTable().scrollTo(row);
            // The CSS and layout passes create the cells now, so the card can be looked up before
            // the next pulse.
            table.getTable().applyCss();
            table.getTable().layout();
            return table.getTable().lookup("#the_card") != null;
        });
        Fx.run(() -> App.click(table(border.getCenter(), venta).getTable().lookup("#the_card")));
        // The drawer is already the BorderPane's right side; the wait below is for it to show this
        // sale.
        SaleDrawer drawer = (SaleDrawer) border.getRight();
        Fx.waitFor("the sale in the drawer", 30000, () -> drawer.getVenta() != null && drawer.getVenta().getKey().equals(venta.getKey()));
        // The drawer is always returned showing its General tab.
        tab(drawer, "General");
        return drawer;
    }

    /**
     * The list of sales under root that shows this one, or null.
     */
    public static MaterialDesignTable<Venta> table(Node root, Venta venta) {
        // Returns the first table holding a sale with the same key. The unchecked cast holds
        // because that table contains a Venta.
        for (MaterialDesignTable<?> table : App.findAll(root, MaterialDesignTable.class)) {
            for (Object item : table.getTable().getItems()) {
                if (item instanceof Venta && ((Venta) item).getKey().equals(venta.getKey())) {
                    return (MaterialDesignTable<Venta>) table;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the row of the item in a plain table.
     */
    public static <T> void clickRow(MaterialTable<T> table, T item) {
        clickRow(table.getTable(), item);
    }

    public static <T> void clickRow(TableView<T> table, T item) {
        Fx.run(() -> {
            table.scrollTo(item);
            table.applyCss();
            table.layout();
            // Only rows that have been laid out exist, so the item is scrolled to first. Rows are
            // matched by identity, not by equals.
            for (Node node : table.lookupAll(".table-row-cell")) {
                if (((TableRow<?>) node).getItem() == item) {
                    App.click(node);
                    return;
                }
            }
            throw new AssertionError("No row for " + item);
        });
    }

    /**
     * Shows the drawer's tab with this title.
     */
    public static void tab(SaleDrawer drawer, String title) {
        Fx.run(() -> App.click(App.findAll(drawer, MaterialTab.class).stream()
                .filter(t -> App.findAll(t, Label.class).get(0).getText().equals(title)).findFirst().get()));
    }

    /**
     * Pays from the drawer's "Abonos" tab with its "Abonar" dialog.
     */
    public static void abonar(SaleDrawer drawer, Banco banco, String cantidad) {
        tab(drawer, "Abonos");
        Fx.run(() -> App.button(drawer, "Abonar").fire());
        Parent dialog = window("Abonar a venta");
        MaterialSelector<Banco> cuentas = first(dialog, MaterialSelector.class);
        // The accounts may reach the selector after the dialog has opened.
        Fx.waitFor("the account in the dialog", 30000, () -> cuentas.getItems().stream().anyMatch(b -> b.getKey().equals(banco.getKey())));
        Fx.run(() -> {
            cuentas.getSelectionModel().select(cuentas.getItems().stream().filter(b -> b.getKey().equals(banco.getKey())).findFirst().get());
            App.findAll(dialog, MoneyTextField.class).get(0).setText(cantidad);
            App.button(dialog, "Abonar").fire();
        });
    }

    /**
     * Fails with the exceptions thrown on the JavaFX thread since that many were counted.
     */
    public static void noErrorsSince(int count) {
        // count is the size of App.ERRORS taken before the step. Only the exceptions added after
        // that are reported.
        List<Throwable> since = new ArrayList<>(App.ERRORS.subList(count, App.ERRORS.size()));
        if (!since.isEmpty()) {
            throw new AssertionError("Exceptions: " + since);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Popups and dialogs

    /**
     * The root of the showing popup or dialog that holds this text (its title, a menu's entry).
     */
    public static Parent window(String text) {
        Fx.waitFor("a window with " + text, 30000, () -> find(text) != null);
        return Fx.call(() -> find(text));
    }

    /**
     * The popups and dialogs, newest first; not the main window behind them.
     */
    private static Parent find(String text) {
        // The list is reversed so windows later in it are tried first. The main window is dropped
        // so it never matches.
        List<Window> windows = new ArrayList<>(Window.getWindows());
        Collections.reverse(windows);
        windows.remove(Start.ACTUAL_BIG_LAYOUT.getScene().getWindow());
        for (Window window : windows) {
            // Hidden windows and windows with no scene are skipped.
            if (window.isShowing() && window.getScene() != null && App.holds(window.getScene().getRoot(), text)) {
                return window.getScene().getRoot();
            }
        }
        return null;
    }

    /**
     * Clicks the entry of a showing menu.
     */
    public static void clickItem(String text) {
        Parent root = window(text);
        Fx.run(() -> {
            for (MaterialDropdownMenuItem item : App.findAll(root, MaterialDropdownMenuItem.class)) {
                for (Label label : App.findAll(item, Label.class)) {
                    // The entry must match the text exactly; the first matching entry is clicked.
                    if (label.getText().equals(text)) {
                        App.click(item);
                        return;
                    }
                }
            }
            throw new AssertionError("No menu entry " + text);
        });
    }

    /**
     * Presses the button of the showing dialog titled so.
     */
    public static void press(String title, String button) {
        Parent root = window(title);
        Fx.run(() -> App.button(root, button).fire());
    }

    /**
     * The entries of the showing menu that holds this one.
     */
    public static List<String> items(String text) {
        Parent root = window(text);
        return Fx.call(() -> {
            List<String> texts = new ArrayList<>();
            for (MaterialDropdownMenuItem item : App.findAll(root, MaterialDropdownMenuItem.class)) {
                // Only the first Label of each entry is taken as its text.
                texts.add(App.findAll(item, Label.class).get(0).getText());
            }
            return texts;
        });
    }

    /**
     * No showing window holds this text; to be asked on the JavaFX thread (in Fx.waitFor).
     */
    public static boolean closed(String text) {
        // Not wrapped in Fx.call, because Fx.waitFor already runs it on the JavaFX thread.
        return find(text) == null;
    }

    /**
     * The text field with this caption; to be asked on the JavaFX thread.
     */
    public static MaterialTextField field(Parent root, String caption) {
        for (MaterialTextField field : App.findAll(root, MaterialTextField.class)) {
            // Written caption-first so a field whose label has null text does not throw.
            if (caption.equals(field.getLabel().getText())) {
                return field;
            }
        }
        throw new AssertionError("No field " + caption);
    }

    /**
     * Throws IndexOutOfBoundsException if root holds no node of that type.
     */
    public static <T extends Node> T first(Parent root, Class<T> type) {
        return Fx.call(() -> App.findAll(root, type).get(0));
    }
}

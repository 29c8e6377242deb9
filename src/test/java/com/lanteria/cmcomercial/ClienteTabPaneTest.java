/*
 * Runs the Clientes screen as a user would and checks both the widgets and the database records
 * the program writes. Tests store clients directly through StandInData.insert, wait for the
 * program to load them, then reach them through the list pane's search box, its table rows and the
 * drawer on its right. The helpers below find widgets by label text, click rows, edit drawer
 * fields and read the map's web page. Only the map test has an order, so it runs before the rest;
 * the others have none.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.cmcomercial.venta.VentaFixtures;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;
import com.lynden.gmapsfx.GoogleMapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.stage.Window;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The "Clientes" screen as a user runs it: the new-client dialog, the search and sort of the
 * lists, the authorization of pending clients, and the client's drawer with its map and data.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ClienteTabPaneTest {

    @Test
    @Order(1)
    public void theMapShowsTheClientsShippingLocation() throws Exception {
        // The located client gets coordinates on its shipping address; the unlocated one has no
        // shipping address at all.
        Cliente located = insert(true, c -> {
            Direccion d = new Direccion();
            d.setLatitud(19.432608);
            d.setLongitud(-99.133209);
            c.setConsignacion(d);
        });
        Cliente unlocated = insert(true, c -> { });
        // The map's page calls the program back once the Maps script is in; garbage collections
        // while it loads must not lose that call.
        Thread collector = new Thread(() -> {
            try {
                while (true) {
                    System.gc();
                    Thread.sleep(20);
                }
            } catch (InterruptedException ex) {
            }
        });
        // The collector is started before the list and map are opened, so collections keep running
        // while the map loads.
        collector.start();
        ClienteListPane list = list(open("Clientes autorizados"));
        drawerTab(list, "Mapa");
        GoogleMapView view = Fx.call(() -> App.findAll(list, GoogleMapView.class).get(0));
        // The interrupt in finally stops the collector even when the wait times out: it breaks the
        // thread's sleep and ends its loop.
        try {
            Fx.waitFor("the map", 30000, () -> mapText(view).contains("zoom 16"));
        } finally {
            collector.interrupt();
        }

        select(list, located.getNombreComercial());
        Fx.waitFor("the map centred on the client", 30000, () -> mapText(view).contains("19.432608, -99.133209"));
        // The marker's distance from the centre may be off by up to 3 pixels, but a missing or
        // extra marker gives -1 or less and fails.
        assertEquals(0, marker(view), 3, "one marker, at the centre");

        // "Abrir en Google Maps" hands the address to the desktop's browser, which can't be
        // checked here; without a shipping address it says so instead.
        select(list, unlocated.getNombreComercial());
        // No shown markers makes the script return -1 - 0, that is -1.
        assertEquals(-1, marker(view), "no marker");
        Fx.run(() -> App.button(list, "Abrir en Google Maps").fire());
        Fx.waitFor("the no-address toast", 30000, () -> App.shows("Este cliente no tiene ninguna dirección de Google Maps asignada"));
    }

    @Test
    public void aNewClientIsStoredAuthorizedWithItsSellerAndFoundByNameOrSeller() throws Exception {
        Node pane = open("Clientes autorizados");
        String name = StandInData.unique("Cliente Nuevo ");
        Fx.run(() -> App.find(MaterialFloatingButton.class).fire());
        // Submitting with the name empty must be refused with the toast before the real name is
        // typed.
        Fx.run(() -> App.button(window("Agregar cliente"), "Agregar").fire());
        Fx.waitFor("the empty-name toast", 30000, () -> App.shows("Debes llenar todos los campos"));
        Fx.run(() -> {
            // The name is padded with spaces, yet clientNamed queries the bare name, so the record
            // is found only if the spaces were stripped before storing.
            App.findAll(window("Agregar cliente"), TextField.class).get(0).setText(" " + name + " ");
            App.button(window("Agregar cliente"), "Agregar").fire();
        });
        Map<String, Object> record = clientNamed(name);
        assertEquals(true, record.get("authorized"));
        assertEquals(FirebaseGlobal.getCurrentUser().getKey(), record.get("usuarioId"), "the seller who created it");
        assertFalse(Fx.call(() -> App.shows("Agregar cliente")));

        ClienteListPane list = list(pane);
        // Searching with the upper-case name must still list exactly this client.
        search(list, name.toUpperCase());
        Fx.waitFor("the client found by name", 30000, () -> names(list).equals(List.of(name)));
        // The "v: " prefix searches by seller name; the trailing space must not stop the match.
        search(list, "v: " + FirebaseGlobal.getCurrentUser().getName() + " ");
        Fx.waitFor("the client found by seller", 30000, () -> names(list).contains(name));
        // A unique seller name belongs to no client, so the list must be empty straight away.
        search(list, "v: " + StandInData.unique("nadie"));
        assertTrue(names(list).isEmpty());
    }

    @Test
    public void clientsAreSortedByIdNameTotalSoldAndBalance() throws Exception {
        String prefix = StandInData.unique("Orden ");
        // Created in the order c, a, b, so the order by name differs from the order by creation.
        Cliente first = insert(true, c -> c.setNombreComercial(prefix + " c"));
        Cliente second = insert(true, c -> c.setNombreComercial(prefix + " a"));
        Cliente third = insert(true, c -> c.setNombreComercial(prefix + " b"));
        // The third client has 1000 sold and marked paid, the second 300 sold and unpaid, the
        // first nothing. By total sold that gives third, second, first; by balance the second,
        // owing 300, comes first.
        Venta paid = VentaFixtures.venta(third);
        paid.setTotalManual(1000);
        StatusChange pagada = new StatusChange();
        pagada.setStatus("pagada");
        paid.getStatusChanges().add(pagada);
        VentaFixtures.stored(paid);
        Venta owed = VentaFixtures.venta(second);
        owed.setTotalManual(300);
        VentaFixtures.stored(owed);

        ClienteListPane list = list(open("Clientes autorizados"));
        search(list, prefix);
        Fx.waitFor("the three clients", 30000, () -> names(list).size() == 3);
        // The search keeps only the three clients with this prefix, so each order is checked on
        // exactly them.
        sortBy(list, "Descripción");
        assertEquals(List.of(prefix + " a", prefix + " b", prefix + " c"), names(list));
        sortBy(list, "Id");
        assertEquals(List.of(first.getNombreComercial(), second.getNombreComercial(), third.getNombreComercial()), names(list), "oldest first");
        sortBy(list, "Totales");
        assertEquals(List.of(third.getNombreComercial(), second.getNombreComercial(), first.getNombreComercial()), names(list), "most sold first");
        sortBy(list, "Saldos");
        assertEquals(List.of(second.getNombreComercial(), third.getNombreComercial(), first.getNombreComercial()), names(list), "most owed first");
    }

    @Test
    public void aPendingClientIsAuthorizedFromItsTab() throws Exception {
        // A 5000 credit limit is shown as $5,000.00 in the confirmation text checked below.
        Cliente cliente = insert(false, c -> c.setLimiteCredito(5000));
        Node pane = open("Por autorizar");
        ClienteListPane pending = list(pane);
        // With nothing selected, the authorize button must only show a toast.
        Fx.run(() -> App.find(MaterialFloatingButton.class).fire());
        Fx.waitFor("the no-selection toast", 30000, () -> App.shows("No has seleccionado ningún cliente"));

        select(pending, cliente.getNombreComercial());
        Fx.run(() -> App.find(MaterialFloatingButton.class).fire());
        Fx.waitFor("the confirmation with the credit limit", 30000, () -> App.shows("El límite de crédito de este cliente es de $5,000.00"));
        Fx.run(() -> App.button(window("Autorizar Cliente"), "Autorizar").fire());

        assertEquals(true, StandInData.readWhen("customers/" + cliente.getKey() + "/authorized", true));
        // The authorized client must leave the pending list, and the pane's current client must be
        // cleared with it.
        Fx.waitFor("the client to leave the pending list", 30000, () -> names(pending).isEmpty() && pending.getActual() == null);
        ClienteListPane authorized = list(open("Clientes autorizados"));
        search(authorized, cliente.getNombreComercial());
        Fx.waitFor("the client in the authorized list", 30000, () -> names(authorized).size() == 1);
    }

    @Test
    public void mainDataIsSavedAndAWrongRfcOrLimitIsRefused() throws Exception {
        Cliente cliente = insert(true, c -> { });
        ClienteListPane list = list(open("Clientes autorizados"));
        select(list, cliente.getNombreComercial());
        String path = "customers/" + cliente.getKey() + "/";

        String renamed = cliente.getNombreComercial() + " nuevo";
        assertTrue(edit(list, "Datos principales", "Nombre comercial", renamed));
        assertTrue(edit(list, "Datos principales", "Razón social", "Comercial del Bajio SA de CV"));
        assertTrue(edit(list, "Datos principales", "Límite de crédito", "2500.5"));
        // The refused RFC differs from the accepted one only in its last character.
        assertFalse(edit(list, "Datos principales", "RFC", "GODE561231GR9"), "a wrong check digit");
        assertTrue(edit(list, "Datos principales", "RFC", "GODE561231GR8"));
        // After this refusal the stored limit must still be 2500.5, as checked below.
        assertFalse(edit(list, "Datos principales", "Límite de crédito", "1.2.3"), "an amount that does not parse");

        assertEquals(renamed, StandInData.readWhen(path + "nombreComercial", renamed));
        assertEquals("Comercial del Bajio SA de CV", StandInData.readWhen(path + "razonSocial", "Comercial del Bajio SA de CV"));
        assertEquals("GODE561231GR8", StandInData.readWhen(path + "rfc", "GODE561231GR8"));
        // The limit is stored as a number, so it is compared as a double rather than as text.
        assertEquals(2500.5, ((Number) StandInData.read(Firebase.getReference(path + "limiteCredito"))).doubleValue());
        // The drawer header is expected to show the renamed client.
        assertTrue(Fx.call(() -> App.shows(renamed)), "the drawer's header follows the name");
    }

    @Test
    public void shippingBillingAndCollectionDataAreSaved() throws Exception {
        Cliente cliente = insert(true, c -> { });
        ClienteListPane list = list(open("Clientes autorizados"));
        select(list, cliente.getNombreComercial());
        String path = "customers/" + cliente.getKey() + "/";

        // Each field of an address saves the whole address. At a person's pace, the next field is
        // edited once the last one is stored, so that the stored address has reached the screen.
        assertTrue(edit(list, "Dirección de consignación", "Calle", "Av. Constituyentes"));
        assertEquals("Av. Constituyentes", StandInData.readWhen(path + "consignacion/calle", "Av. Constituyentes"));
        assertTrue(edit(list, "Dirección de consignación", "C.P.", "76000"));
        assertEquals("76000", StandInData.readWhen(path + "consignacion/cp", "76000"));
        assertTrue(edit(list, "Dirección de consignación", "Email", "envios@cliente.example"));
        assertEquals("envios@cliente.example", StandInData.readWhen(path + "consignacion/email", "envios@cliente.example"));
        // Each field saves the whole address, so the street and postcode are read again after the
        // email is stored, to check that later saves did not overwrite them.
        assertEquals("Av. Constituyentes", StandInData.read(Firebase.getReference(path + "consignacion/calle")));
        assertEquals("76000", StandInData.read(Firebase.getReference(path + "consignacion/cp")));
        assertTrue(edit(list, "Datos de facturación", "Razón social", "Cliente SA"));
        assertEquals("Cliente SA", StandInData.readWhen(path + "facturacion/razonSocial", "Cliente SA"));
        assertTrue(edit(list, "Datos de facturación", "Municipio", "Querétaro"));
        assertEquals("Querétaro", StandInData.readWhen(path + "facturacion/municipio", "Querétaro"));
        assertEquals("Cliente SA", StandInData.read(Firebase.getReference(path + "facturacion/razonSocial")));
        assertTrue(edit(list, "Datos de cobranza", "Nombre", "Ana Pérez"));
        assertTrue(edit(list, "Datos de cobranza", "Teléfono", "442 123 4567"));
        assertTrue(edit(list, "Datos de cobranza", "Email", "pagos@cliente.example"));

        // The collection fields are stored at the client's top level, not in a nested record.
        assertEquals("pagos@cliente.example", StandInData.readWhen(path + "emailCobranza", "pagos@cliente.example"));
        assertEquals("Ana Pérez", StandInData.read(Firebase.getReference(path + "nombreCobranza")));
        assertEquals("442 123 4567", StandInData.read(Firebase.getReference(path + "telefonoCobranza")));
    }

    @Test
    public void aClientIsDeletedFromItsDrawerMenu() throws Exception {
        Cliente cliente = insert(true, c -> { });
        ClienteListPane list = list(open("Clientes autorizados"));
        select(list, cliente.getNombreComercial());
        // The drawer's icon buttons include each editable field's action button, whose grandparent
        // is the MaterialEditableText; skipping those leaves the menu button.
        Fx.run(() -> App.findAll(list.getRight(), MaterialIconButton.class).stream()
                .filter(b -> !(b.getParent().getParent() instanceof MaterialEditableText)).findFirst().get().fire());
        // The menu is a separate window, found by its item text; its first item is clicked.
        Fx.run(() -> App.click(App.findAll(window("Eliminar cliente"), MaterialDropdownMenuItem.class).get(0)));
        Fx.waitFor("the confirmation", 30000, () -> App.shows("¿Está seguro de eliminar al cliente " + cliente.getNombreComercial() + "?"));
        Fx.run(() -> App.button(window("Confirmar eliminación"), "Eliminar").fire());

        // Reading the record with null as the expected value waits for the record to be removed.
        assertNull(StandInData.readWhen("customers/" + cliente.getKey(), null));
        Fx.waitFor("the row and the drawer to go", 30000, () -> names(list).isEmpty() && !list.getRight().isVisible());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * Opens the Clientes screen on this tab, once its lists have loaded.
     */
    static Node open(String tab) throws Exception {
        // Each tab is matched by the text of its first Label; a tab name with no match leaves the
        // selection as it is.
        Node pane = App.openPane("Clientes");
        Fx.run(() -> {
            for (MaterialTab t : App.findAll(pane, MaterialTab.class)) {
                if (App.findAll(t, Label.class).get(0).getText().equals(tab)) {
                    t.select();
                }
            }
        });
        // A search filters the rows already listed, and rows loaded after it are added unfiltered,
        // so a user searches a list that has loaded. The lists fill from the database's thread; a
        // read asked for after them is answered once they have handed on all their rows.
        StandInData.read(Firebase.getReference("customers"));
        return pane;
    }

    /**
     * Takes the first ClienteListPane found under the pane.
     */
    static ClienteListPane list(Node pane) {
        return Fx.call(() -> App.findAll(pane, ClienteListPane.class).get(0));
    }

    /**
     * A client stored as the other sources of clients do, and read back by the program's lists.
     */
    static Cliente insert(boolean authorized, Consumer<Cliente> setup) {
        // Signs in before writing, so the program is running as a user when the record arrives.
        App.signIn();
        Cliente cliente = new Cliente();
        cliente.setNombreComercial(StandInData.unique("Cliente "));
        cliente.setAuthorized(authorized);
        // Setup runs after the defaults, so it may replace the unique name, as the sort test does.
        setup.accept(cliente);
        StandInData.insert(cliente);
        // Waiting on the key read back after insert ensures the program's own copy holds the
        // client before any list or drawer is searched.
        Fx.waitFor("the client in the program", 30000, () -> FirebaseGlobal.findCliente(cliente.getKey()) != null);
        return cliente;
    }

    static void search(ClienteListPane list, String text) {
        // The search box is taken to be the first MaterialTextField in the list pane's top area.
        Fx.run(() -> App.findAll(list.getTop(), MaterialTextField.class).get(0).setText(text));
    }

    @SuppressWarnings("unchecked")
    static void sortBy(ClienteListPane list, String order) {
        Fx.run(() -> {
            MaterialFullSelector<?> selector = App.findAll(list.getTop(), MaterialFullSelector.class).get(0);
            // Clearing the selection first makes selecting the order a change even when it is
            // already chosen, so the list sorts again.
            selector.getSelector().getSelectionModel().clearSelection();
            ((MaterialFullSelector<String>) selector).getSelector().getSelectionModel().select(order);
        });
    }

    /**
     * Returns the names in the table's current row order, which is what the sort and search checks
     * compare.
     */
    static List<String> names(ClienteListPane list) {
        List<String> names = new ArrayList<>();
        for (Object item : table(list).getItems()) {
            names.add(((Cliente) item).getNombreComercial());
        }
        return names;
    }

    static TableView<?> table(Parent list) {
        // Expects the list pane to be a BorderPane whose centre is the table; any other layout
        // throws ClassCastException.
        return (TableView<?>) ((javafx.scene.layout.BorderPane) list).getCenter();
    }

    /**
     * Searches the client by name and clicks its row, as a user does; waits for its drawer.
     */
    static void select(ClienteListPane list, String name) {
        search(list, name);
        // Names are unique, so the search must leave exactly this one row before row 0 is clicked.
        Fx.waitFor("the client's row", 30000, () -> names(list).equals(List.of(name)));
        clickRow(table(list), 0);
        Fx.waitFor("the client's drawer", 30000, () -> list.getActual() != null
                && name.equals(list.getActual().getNombreComercial()) && list.getRight().isVisible());
    }

    public static void clickRow(TableView<?> table, int index) {
        Fx.run(() -> {
            // Table rows only get cells once they are scrolled into view, so the row is scrolled
            // to and selected before its cell is awaited.
            table.scrollTo(index);
            table.getSelectionModel().select(index);
        });
        Fx.waitFor("row " + index + " on screen", 30000, () -> cell(table, index) != null);
        // The click goes to the cell's graphic, as a user's click would.
        Fx.run(() -> App.click(cell(table, index).getGraphic()));
    }

    /**
     * Cells are reused across rows, so a cell counts only if its current index matches, it has a
     * graphic and it is visible. Returns null until one does.
     */
    private static TableCell<?, ?> cell(TableView<?> table, int index) {
        for (TableCell<?, ?> cell : App.findAll(table, TableCell.class)) {
            if (cell.getIndex() == index && cell.getGraphic() != null && cell.isVisible()) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Every tab whose first Label matches the name is selected; an unknown name does nothing.
     */
    public static void drawerTab(Parent list, String name) {
        Fx.run(() -> {
            for (MaterialTab tab : App.findAll(list, MaterialTab.class)) {
                if (App.findAll(tab, Label.class).get(0).getText().equals(name)) {
                    tab.select();
                }
            }
        });
    }

    /**
     * Opens the drawer's "Datos" tab, edits the field of the section as a user does (edit, type,
     * save) and says whether the field took the text.
     */
    public static boolean edit(Parent list, String section, String label, String text) {
        // All work runs inside a single Fx.call, so the field is edited, saved and checked in one
        // go.
        drawerTab(list, "Datos");
        return Fx.call(() -> {
            for (TitledPane titled : App.findAll(list, Accordion.class).get(0).getPanes()) {
                // A section's content may be wrapped in a ScrollPane; the fields are searched
                // inside it.
                Node content = titled.getContent() instanceof ScrollPane ? ((ScrollPane) titled.getContent()).getContent() : titled.getContent();
                if (titled.getText().equals(section)) {
                    for (MaterialEditableText field : App.findAll(content, MaterialEditableText.class)) {
                        if (field.getLabelDisplay().getText().equals(label)) {
                            // The first press of the action button starts editing and the second
                            // saves. If the field's text then differs from the one typed, the edit
                            // was refused.
                            field.getActionButton().fire();
                            App.findAll(field, MaterialTextField.class).get(0).setText(text);
                            field.getActionButton().fire();
                            boolean saved = text.equals(field.getText());
                            if (!saved) {
                                // Escape cancels the refused edit, so the field is not left in
                                // edit mode for the next call.
                                App.findAll(field, MaterialTextField.class).get(0).textField()
                                        .fireEvent(new javafx.scene.input.KeyEvent(javafx.scene.input.KeyEvent.KEY_PRESSED, "", "",
                                                javafx.scene.input.KeyCode.ESCAPE, false, false, false, false));
                            }
                            return saved;
                        }
                    }
                }
            }
            // Reached only when no section and label pair matched.
            throw new AssertionError("No field " + label + " in " + section);
        });
    }

    /**
     * The root of the showing window (dialog, menu) that holds this text.
     */
    public static Parent window(String text) {
        // Loops over a copy of the window list, so windows opening or closing during the loop do
        // not disturb it. The first showing window with a Label of exactly this text wins.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w.getScene() != null) {
                for (Label label : App.findAll(w.getScene().getRoot(), Label.class)) {
                    if (text.equals(label.getText())) {
                        return w.getScene().getRoot();
                    }
                }
            }
        }
        throw new AssertionError("No window shows " + text);
    }

    static String mapText(GoogleMapView view) {
        // Returns the page's visible text, or an empty string while the page has no body yet.
        Object text = view.getWebview().getEngine().executeScript("document.body ? document.body.textContent : ''");
        return String.valueOf(text);
    }

    /**
     * How far the only marker shown is from the map's centre, in pixels; -1 without markers, less
     * with several.
     */
    static double marker(GoogleMapView view) {
        // With exactly one shown marker, returns the horizontal plus vertical distance between its
        // centre and its parent's centre. A marker centred at x 105 in a parent centred at x 100,
        // at the same height, gives 5. Otherwise returns -1 minus the count: 0 markers give -1, 2
        // give -3.
        return Fx.call(() -> ((Number) view.getWebview().getEngine().executeScript(
                "(function () { var shown = Array.prototype.filter.call(document.getElementsByClassName('standin-marker'),"
                + " function (m) { return m.style.display !== 'none'; });"
                + " if (shown.length !== 1) { return -1 - shown.length; }"
                + " var m = shown[0].getBoundingClientRect(), d = shown[0].parentNode.getBoundingClientRect();"
                + " return Math.abs(m.left + m.right - d.left - d.right) / 2 + Math.abs(m.top + m.bottom - d.top - d.bottom) / 2; })()")).doubleValue());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> clientNamed(String name) throws Exception {
        // Polls every 100 ms for up to 30 seconds; a query with no match reads as null.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            Map<String, Object> all = (Map<String, Object>) StandInData.read(Firebase.getReference("customers").orderByChild("nombreComercial").equalTo(name));
            if (all != null) {
                // The result is keyed by record key, so the first value is the client's record.
                return (Map<String, Object>) all.values().iterator().next();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No client " + name + " in the database");
    }
}

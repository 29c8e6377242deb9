/*
 * Drives the Usuarios pane through its Activos, Inactivos and Perfiles tabs and checks both the
 * widgets and the stored records. Helpers find a window by a visible label, a field by its
 * caption, a card by a displayed text (climbing to the nearest ancestor that holds an icon button)
 * and a menu entry in any showing window; menu and menuEntries press the card's button inside the
 * wait because a card may be rebuilt while the test runs. Writes are confirmed with
 * StandInData.readWhen or pathsWhen, keys come from the FirebaseGlobal queries, and the last test
 * starts a Workstation signed in as another user to watch what a profile change does there.
 */
package com.lanteria.cmcomercial.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.auth.FirebaseAuth;
import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.cmcomercial.venta.VentaFixtures;
import com.lanteria.cmcomercial.Workstation;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.AuthErrorEvent;
import com.lanteria.material.utils.AuthErrorHandler;
import com.lanteria.material.utils.AuthSuccessEvent;
import com.lanteria.material.utils.AuthSuccessHandler;
import com.lanteria.material.utils.CheckBoxTreeView;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.UserAuth;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.velvezo.Dates;
import org.velvezo.Focus;

/**
 * Usuarios: the user cards and their menu, the monthly quotas, the registry of a new user and the
 * access profiles, down to what a profile lets its user see on the user's own computer.
 */
class UserTabPaneTest {

    /**
     * Opened once in open() and shared by every test; showTab brings it back to the front.
     */
    private static UserTabPane pane;

    /**
     * Currency format used to build the expected "sold de quota" texts exactly as the cards show
     * them.
     */
    private static final java.text.NumberFormat moneda = Focus.moneda;

    /**
     * Working folder handed to the Workstation in the last test.
     */
    @TempDir
    Path folder;

    @BeforeAll
    static void open() {
        pane = (UserTabPane) App.openPane("Usuarios");
    }

    // ---------------------------------------------------------------------------------------
    // A user's steps

    private static void showTab(int index) {
        // Reopening first makes the pane the one on screen even if another test left a different
        // screen open.
        App.openPane("Usuarios");
        Fx.run(() -> pane.getTabs().getTabAt(index).select());
    }

    /**
     * Tab positions inside the pane, passed to showTab.
     */
    private static final int ACTIVOS = 0;
    private static final int INACTIVOS = 1;
    private static final int PERFILES = 2;

    /**
     * The root of the showing window that holds this label text.
     */
    private static Parent window(String text) {
        // One-element array so the lambda can hand out the root it finds.
        Parent[] found = new Parent[1];
        Fx.waitFor("a window with " + text, 30000, () -> {
            // The window list is copied so that windows opening or closing during the scan don't
            // disturb the loop.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene() != null && App.findAll(window.getScene().getRoot(), Label.class)
                        .stream().anyMatch(label -> label.isVisible() && text.equals(label.getText()))) {
                    found[0] = window.getScene().getRoot();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static MaterialTextField field(Parent root, String caption) {
        // Fails with an AssertionError naming the caption when no field carries it.
        return App.findAll(root, MaterialTextField.class).stream().filter(field -> caption.equals(field.getLabel().getText()))
                .findFirst().orElseThrow(() -> new AssertionError("No field " + caption));
    }

    private static boolean showsError(MaterialTextField field, String error) {
        // The error counts only when a visible label under the field reads exactly this text.
        return App.findAll(field, Label.class).stream().anyMatch(label -> label.isVisible() && error.equals(label.getText()));
    }

    private static void fab() {
        // Each tab has its own floating button, so the first visible one belongs to the shown tab.
        Fx.run(() -> App.findAll(pane, MaterialFloatingButton.class).stream().filter(Node::isVisible).findFirst().get().fire());
    }

    /**
     * The card in the shown tab whose label reads this text (a user's e-mail, a profile's name),
     * or null.
     */
    private static Parent findCard(String text) {
        for (MaterialDisplayText label : App.findAll(pane, MaterialDisplayText.class)) {
            if (text.equals(label.getText())) {
                Parent card = label.getParent();
                // Climbs from the label until an ancestor contains an icon button; that ancestor
                // is the card with its menu button.
                while (App.findAll(card, MaterialIconButton.class).isEmpty()) {
                    card = card.getParent();
                }
                return card;
            }
        }
        return null;
    }

    private static Parent card(String text) {
        // The card is looked up again after the wait because the one seen during the wait may be
        // replaced.
        Fx.waitFor("the card of " + text, 30000, () -> findCard(text) != null);
        return Fx.call(() -> findCard(text));
    }

    private static boolean hasCard(String text) {
        return findCard(text) != null;
    }

    /**
     * Opens the menu of the user's card and clicks the entry. The card on screen is the one
     * pressed: a list may show a user's card anew when the record changes.
     */
    private static void menu(String email, String entry) {
        try {
            Fx.waitFor("the entry " + entry + " of " + email, 30000, () -> {
                // The button is pressed only while no entry shows, so an open menu isn't toggled
                // shut, and the card is looked up anew on every poll.
                if (menuEntry(entry) == null && findCard(email) != null) {
                    App.findAll(findCard(email), MaterialIconButton.class).get(0).fire();
                }
                return menuEntry(entry) != null;
            });
        } catch (AssertionError timedOut) {
            // The exceptions the program recorded are appended to the timeout message to tell why
            // the menu never showed.
            throw new AssertionError(timedOut.getMessage() + "; exceptions: " + App.ERRORS, timedOut);
        }
        // The entry is clicked only after the wait has found it.
        Fx.run(() -> App.click(menuEntry(entry)));
    }

    private static MaterialDropdownMenuItem menuEntry(String entry) {
        // Menus open as their own popup windows, so every showing window is searched, not just the
        // pane.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null) {
                for (MaterialDropdownMenuItem item : App.findAll(window.getScene().getRoot(), MaterialDropdownMenuItem.class)) {
                    if (item.isVisible() && App.findAll(item, Label.class).stream().anyMatch(label -> entry.equals(label.getText()))) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    private static List<String> menuEntries(String email) {
        Fx.waitFor("the menu of " + email, 30000, () -> {
            // Cambiar nombre serves as the marker that the user's menu is open.
            if (menuEntry("Cambiar nombre") == null && findCard(email) != null) {
                App.findAll(findCard(email), MaterialIconButton.class).get(0).fire();
            }
            return menuEntry("Cambiar nombre") != null;
        });
        return Fx.call(() -> {
            List<String> entries = new ArrayList<>();
            // The entries are the items under the marker's parent; hidden ones are left out, so a
            // seller's card gives four entries in menu order.
            for (MaterialDropdownMenuItem item : App.findAll(menuEntry("Cambiar nombre").getParent(), MaterialDropdownMenuItem.class)) {
                if (item.isVisible()) {
                    entries.add(App.findAll(item, Label.class).get(0).getText());
                }
            }
            // Hiding the popup lets the next menu() call open it afresh.
            menuEntry("Cambiar nombre").getScene().getWindow().hide();
            return entries;
        });
    }

    /**
     * Names the profile and checks the permissions of the tree whose descriptions are given,
     * unchecking the others, in the profile dialog that shows.
     */
    @SuppressWarnings("unchecked")
    private static void fillProfile(Parent dialog, String name, String... permissions) {
        // Only top-level items are set; their CheckBoxTreeItem children follow, so checking
        // "Aplicación android" stores both android and android/vendedor, as the assertions on the
        // stored accessList expect.
        Fx.run(() -> {
            field(dialog, "Nombre").setText(name);
            CheckBoxTreeView<UserAccess> tree = App.findAll(dialog, CheckBoxTreeView.class).get(0);
            for (TreeItem<UserAccess> parent : tree.getRoot().getChildren()) {
                ((CheckBoxTreeItem<UserAccess>) parent).setSelected(List.of(permissions).contains(parent.getValue().getDescription()));
            }
        });
    }

    private static List<String> paths(Object accessList) {
        List<String> paths = new ArrayList<>();
        for (Object access : (List<?>) accessList) {
            // Each stored access is a map whose path entry names the permission.
            paths.add((String) ((Map<?, ?>) access).get("path"));
        }
        return paths;
    }

    /**
     * The permission paths stored at the path once they are the expected ones, or the last read.
     */
    private static List<String> pathsWhen(String path, List<String> expected) throws Exception {
        // Polls every 100 ms for up to 30 seconds and returns the last read anyway, so a failing
        // assertEquals shows what was stored.
        long end = System.currentTimeMillis() + 30000;
        List<String> paths = paths(StandInData.read(Firebase.getReference(path)));
        while (!paths.equals(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            paths = paths(StandInData.read(Firebase.getReference(path)));
        }
        return paths;
    }

    /**
     * The key of the stored profile with this name, once it is stored.
     */
    private static String profileKey(String name) {
        // Waits until the profile query holds a profile with this name, then returns its key.
        Fx.waitFor("the profile " + name, 30000, () -> FirebaseGlobal.getUserProfileQuery().getProfileFromName(name) != null);
        return FirebaseGlobal.getUserProfileQuery().getProfileFromName(name).getKey();
    }

    private static String userKey(String email) {
        Fx.waitFor("the user " + email, 30000, () -> FirebaseGlobal.getUserQuery().getQueryList().stream()
                .anyMatch(user -> email.equals(user.getEmail())));
        // The key of the first user in the query with this e-mail; userKey also waits for that
        // user to appear.
        return FirebaseGlobal.getUserQuery().getQueryList().stream().filter(user -> email.equals(user.getEmail())).findFirst().get().getKey();
    }

    private static String month() {
        // The year/month segment under which the current month's cuota and total are stored.
        return Dates.getToday().getYear() + "/" + Dates.getToday().getMonth();
    }

    // ---------------------------------------------------------------------------------------

    @Test
    void theGlobalQuotaOfTheMonthIsSetAndShownAgainstTheMonthsSales() throws Exception {
        showTab(ACTIVOS);
        String path = "cuotasGlobal/" + month() + "/cuota";
        // The current value is kept so the finally block can put it back.
        Object before = StandInData.read(Firebase.getReference(path));
        // The quota field is found by its caption, which names the current month and year.
        String caption = "Cuota para " + Dates.getToday().getMonthSpanishName() + " de " + Dates.getToday().getYear();
        MaterialEditableText quota = Fx.call(() -> App.findAll(pane, MaterialEditableText.class).stream()
                .filter(text -> caption.equals(text.getLabelDisplay().getText())).findFirst().get());
        double sales = FirebaseGlobal.getGlobalData().getSaleForThisMonth();
        double cuota = 98765.5;
        try {
            Fx.run(() -> {
                // The first press opens the field for editing and the second saves the typed
                // value.
                quota.getActionButton().fire();
                // The grouped text "98,765.50" is expected to be stored as the number 98765.5.
                App.findAll(quota, MaterialTextField.class).get(0).setText("98,765.50");
                quota.getActionButton().fire();
            });
            assertEquals(cuota, ((Number) StandInData.readWhen(path, cuota)).doubleValue(), 0.001);
            // The global progress reads the month's sales, "de", then the new quota, both in
            // currency format.
            String progress = moneda.format(sales) + " de " + moneda.format(cuota);
            Fx.waitFor("the progress against the quota", 30000, () -> App.findAll(pane, MaterialDisplayText.class).stream()
                    .anyMatch(text -> progress.equals(text.getText())));
        } finally {
            // Restores the earlier quota even when an assertion fails.
            Firebase.getReference(path).setValueAsync(before).get(60, TimeUnit.SECONDS);
        }
    }

    /**
     * Whether a label under the node reads this text.
     */
    private static boolean reads(Node root, String text) {
        // A null root counts as not reading the text, since findCard may still be null while a
        // wait polls.
        return root != null && App.findAll(root, MaterialDisplayText.class).stream().anyMatch(label -> text.equals(label.getText()));
    }

    /**
     * A sale of the seller for that amount, stored as the program stores it.
     */
    private static Venta sale(User seller, double total) {
        Venta venta = VentaFixtures.venta(VentaFixtures.cliente(StandInData.unique("Cliente ")));
        // The seller is attached through getSpawn so the sale counts toward that user's month.
        venta.setUser(seller.getSpawn());
        venta.setTotalManual(total);
        return VentaFixtures.stored(venta);
    }

    @Test
    void aSaleOfThisMonthCountsOnItsSellersCardAndOnTheGlobalProgress() throws Exception {
        showTab(ACTIVOS);
        User seller = FirebaseGlobal.getCurrentUser();
        // The totals before the sale are read so the expected texts depend only on this sale of
        // 1234.5.
        double sold = Fx.call(seller::getSaleForThisMonth);
        double soldByAll = Fx.call(() -> FirebaseGlobal.getGlobalData().getSaleForThisMonth());
        sale(seller, 1234.5);

        String card = moneda.format(sold + 1234.5) + " de " + moneda.format(seller.getCuotaForThisMonth());
        // The seller's card must show the month's sales raised by 1234.5 against the seller's
        // quota.
        Fx.waitFor("the sale on the seller's card", 30000, () -> reads(findCard(App.EMAIL), card));
        String global = moneda.format(soldByAll + 1234.5) + " de " + moneda.format(FirebaseGlobal.getGlobalData().getCuotaForThisMonth());
        Fx.waitFor("the sale in the global progress", 30000, () -> reads(pane, global));
    }

    @Test
    void aSellersCardFollowsANewSaleWhenTheYearsSalesComeBackAsAList() throws Exception {
        showTab(ACTIVOS);
        User seller = FirebaseGlobal.getCurrentUser();
        // The 10 accounts for the sale stored after the loop, which lands in the current month.
        double sold = Fx.call(seller::getSaleForThisMonth) + 10;
        // A sale in each earlier month of the year: months 1 to this one come back as a list.
        for (int month = 1; month < Dates.getToday().getMonth(); month++) {
            // Each earlier month gets a sale whose timeStamp is moved to the 15th of that month,
            // so the year's sales fill months 1 to now and come back as a list; in January the
            // loop doesn't run.
            String key = sale(seller, 10).getKey();
            long time = LocalDate.of(Dates.getToday().getYear(), month, 15).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            Firebase.getReference("sales/" + key + "/timeStamp").setValueAsync(time).get(60, TimeUnit.SECONDS);
        }
        sale(seller, 10);
        // The wait holds until the year's sales are a List and this month's total includes the
        // sale of 10.
        Fx.waitFor("the year's sales as a list", 30000, () -> seller.getSales().get(Dates.getToday().getYear() + "") instanceof List
                && seller.getSaleForThisMonth() == sold);

        // Errors are counted before the new sale so noErrorsSince checks only what the list-shaped
        // year causes.
        int errors = App.ERRORS.size();
        sale(seller, 256);
        String card = moneda.format(sold + 256) + " de " + moneda.format(seller.getCuotaForThisMonth());
        // A sale of 256 must raise the card's text by that amount.
        Fx.waitFor("the new sale on the seller's card", 30000, () -> reads(findCard(App.EMAIL), card));
        VentaFixtures.noErrorsSince(errors);
    }

    @Test
    void aRegisteredUserGetsAProfileAQuotaANewNameAndIsDeleted() throws Exception {
        // A profile for sellers, made with the Perfiles button.
        String profile = StandInData.unique("Vendedores ");
        // The profile dialog is opened with the floating button of the Perfiles tab.
        showTab(PERFILES);
        fab();
        Parent profileDialog = window("Agregar perfil");
        fillProfile(profileDialog, profile, "Aplicación android", "Módulo de clientes");
        Fx.run(() -> App.button(profileDialog, "Agregar").fire());
        String profileKey = profileKey(profile);
        Map<?, ?> stored = (Map<?, ?>) StandInData.read(Firebase.getReference("user-profiles/" + profileKey));
        assertEquals(profile, stored.get("name"));
        // "Aplicación android" checks android and android/vendedor, and "Módulo de clientes"
        // checks clientes.
        assertEquals(List.of("android", "android/vendedor", "clientes"), paths(stored.get("accessList")));
        // The new profile must also show as a card in Perfiles.
        card(profile);

        // The registry refuses passwords that differ, then makes the account and its record.
        String email = StandInData.unique("vendedor.").toLowerCase() + "@cmcomercial.example";
        showTab(ACTIVOS);
        fab();
        Parent registry = window("Regístrate");
        Fx.run(() -> {
            field(registry, "Nombre").setText("Vendedor Nuevo");
            field(registry, "Email").setText(email);
            field(registry, "Contraseña").setText("clave123");
            field(registry, "Confirma la contraseña").setText("clave124");
            App.button(registry, "Registrar").fire();
        });
        // Differing passwords are refused at once, before any account is made.
        assertTrue(Fx.call(() -> App.shows("Revisa los campos. Las contraseñas deben coincidir")));
        Fx.run(() -> {
            field(registry, "Confirma la contraseña").setText("clave123");
            App.button(registry, "Registrar").fire();
        });
        // Waits for the user's record in the user query and takes its key as uid.
        String uid = userKey(email);
        assertEquals("Vendedor Nuevo", StandInData.readWhen("users/" + uid + "/name", "Vendedor Nuevo"));
        Fx.waitFor("the registry's confirmation", 30000, () -> App.shows("Usuario Vendedor Nuevo agregado con éxito"));
        // The verification requests are logged one JSON object per line in
        // data/verification-emails.jsonl beside the hosts file.
        Path requests = Paths.get(System.getProperty("jdk.net.hosts.file")).resolveSibling("data/verification-emails.jsonl");
        Fx.waitFor("the verification e-mail", 30000, () -> {
            try {
                // A request counts when one line holds the VERIFY_EMAIL type, the quoted e-mail
                // and the new uid.
                return Files.readAllLines(requests).stream().anyMatch(line -> line.contains("\"VERIFY_EMAIL\"")
                        && line.contains("\"" + email + "\"") && line.contains(uid));
            } catch (java.io.IOException ex) {
                // A log not written yet counts as no request, so the wait keeps polling.
                return false;
            }
        });

        // Without a profile the user waits in Inactivos; the permissions dialog gives one.
        showTab(INACTIVOS);
        // The new user has no profile yet, so its card is looked for in Inactivos.
        menu(email, "Editar permisos");
        Parent access = window("Cambiar perfil de acceso");
        Fx.run(() -> {
            MaterialSelector<UserProfile> profiles = App.findAll(access, MaterialSelector.class).get(0);
            // The profile is chosen as the object the profile query holds under that name.
            profiles.getSelectionModel().select(FirebaseGlobal.getUserProfileQuery().getProfileFromName(profile));
            App.findAll(access, MaterialCheckBox.class).stream().filter(box -> box.getText().equals("Puede editar precios en Android"))
                    .findFirst().get().setSelected(true);
            App.button(access, "Cambiar").fire();
        });
        assertEquals(profile, StandInData.readWhen("users/" + uid + "/accessProfileName", profile));
        assertEquals(true, StandInData.readWhen("users/" + uid + "/canEditPrice", true));
        // Once a profile is set, the card leaves Inactivos.
        Fx.waitFor("the user to leave Inactivos", 30000, () -> !hasCard(email));

        // A seller's card offers the monthly quota; the card shows the month's sales against it.
        showTab(ACTIVOS);
        // A seller's menu offers Definir cuota first, then the three common entries.
        assertEquals(List.of("Definir cuota", "Cambiar nombre", "Editar permisos", "Eliminar"), menuEntries(email));
        menu(email, "Definir cuota");
        Parent quota = window("Cambiar cuota");
        Fx.run(() -> {
            field(quota, "Cuota").setText("1500");
            App.button(quota, "Cambiar").fire();
        });
        assertEquals(1500.0, ((Number) StandInData.readWhen("users/" + uid + "/cuotas/" + month() + "/cuota", 1500)).doubleValue(), 0.001);
        // Writing the month's sales total directly: 375 against a quota of 1500 should read "375
        // de 1500" in currency format with progress 0.25.
        Firebase.getReference("users/" + uid + "/sales/" + month() + "/total").setValueAsync(375).get(60, TimeUnit.SECONDS);
        Parent card = card(email);
        Fx.waitFor("the sales against the quota", 30000, () -> App.findAll(card, MaterialDisplayText.class).stream()
                .anyMatch(text -> text.isVisible() && (moneda.format(375) + " de " + moneda.format(1500)).equals(text.getText()))
                && App.findAll(card, MaterialProgressBar.class).get(0).getProgress() == 0.25);

        // Renaming the profile renames it for its users; its permissions are what is checked now.
        String renamed = profile + " B";
        showTab(PERFILES);
        Parent profileCard = card(profile);
        Fx.run(() -> App.findAll(profileCard, MaterialIconButton.class).get(0).fire());
        Parent editDialog = window("Editar perfil");
        // Only "Aplicación android" stays checked, dropping the clients module.
        fillProfile(editDialog, renamed, "Aplicación android");
        Fx.run(() -> App.button(editDialog, "Guardar").fire());
        assertEquals(renamed, StandInData.readWhen("user-profiles/" + profileKey + "/name", renamed));
        assertEquals(List.of("android", "android/vendedor"), pathsWhen("user-profiles/" + profileKey + "/accessList",
                List.of("android", "android/vendedor")));
        // Renaming the profile must also rename it in the user's accessProfileName.
        assertEquals(renamed, StandInData.readWhen("users/" + uid + "/accessProfileName", renamed));

        // A new name, in the sign-in account too; an empty one is refused.
        showTab(ACTIVOS);
        menu(email, "Cambiar nombre");
        Parent rename = window("Cambiar nombre");
        Fx.run(() -> {
            // A name of only spaces must be refused with the field's error.
            field(rename, "Nombre de usuario").setText("  ");
            App.button(rename, "Cambiar").fire();
        });
        assertTrue(Fx.call(() -> showsError(field(rename, "Nombre de usuario"), "Escribe un nombre")));
        Fx.run(() -> {
            field(rename, "Nombre de usuario").setText("Vendedora Estrella");
            App.button(rename, "Cambiar").fire();
        });
        assertEquals("Vendedora Estrella", StandInData.readWhen("users/" + uid + "/name", "Vendedora Estrella"));
        // The sign-in display name is polled every 200 ms for up to 30 seconds, then asserted.
        long end = System.currentTimeMillis() + 30000;
        while (!"Vendedora Estrella".equals(FirebaseAuth.getInstance().getUserAsync(uid).get().getDisplayName())
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("Vendedora Estrella", FirebaseAuth.getInstance().getUserAsync(uid).get().getDisplayName());

        // Deleting takes the record away, not the sign-in account.
        menu(email, "Eliminar");
        Parent delete = window("Eliminar usuario");
        Fx.run(() -> App.button(delete, "Eliminar").fire());
        assertNull(StandInData.readWhen("users/" + uid, null));
        Fx.waitFor("the card to go", 30000, () -> !hasCard(email));
        Fx.waitFor("the notice", 30000, () -> App.shows("Usuario eliminado con éxito."));
        // The sign-in account keeps its e-mail after the record is deleted.
        assertEquals(email, FirebaseAuth.getInstance().getUserAsync(uid).get().getEmail());
    }

    @Test
    void aPermissionTakenFromAProfileHidesItsControlOnTheUsersComputerAndBlockingEndsItsSession() throws Exception {
        // A profile for invoices, the point of sale, clients and users (only to delete them), and a
        // user of it.
        String profile = StandInData.unique("Facturación ");
        // The profile is built in code and inserted straight into the data, without the dialog.
        UserProfile facturacion = new UserProfile();
        facturacion.setName(profile);
        facturacion.setColorCode("#009688");
        facturacion.addAccess(UserAccess.FACTURAS);
        facturacion.addAccess(UserAccess.FACTURAS_ACCESS);
        facturacion.addAccess(UserAccess.POS);
        facturacion.addAccess(UserAccess.POS_ACCESS);
        facturacion.addAccess(UserAccess.CLIENTES);
        facturacion.addAccess(UserAccess.USER);
        facturacion.addAccess(UserAccess.USER_DELETE);
        StandInData.insert(facturacion);
        profileKey(profile);
        String email = StandInData.unique("facturas.").toLowerCase() + "@cmcomercial.example";
        CompletableFuture<String> account = new CompletableFuture<>();
        // The account is made through UserAuth; success passes its uid to the future, and an error
        // completes it with an AssertionError, which get rethrows.
        Fx.run(() -> UserAuth.createUser("Auxiliar de facturas", email, "clave123", new AuthSuccessHandler<com.lanteria.material.utils.User>() {
            @Override
            public void handle(AuthSuccessEvent<com.lanteria.material.utils.User> event) {
                account.complete(event.getResult().getUid());
            }
        }, new AuthErrorHandler() {
            @Override
            public void handle(AuthErrorEvent event) {
                account.completeExceptionally(new AssertionError(event.getError()));
            }
        }));
        String uid = account.get(60, TimeUnit.SECONDS);
        User user = new User();
        user.setName("Auxiliar de facturas");
        user.setEmail(email);
        user.setAccessProfileName(profile);
        // The user's record is written under its uid with the profile's name, making it an active
        // user.
        Fx.run(() -> user.insertToPath("/users/" + uid));
        userKey(email);

        // The exits recorded so far, to prove at the end that blocking another user doesn't end
        // this program.
        int exits = App.EXITS.size();
        // A second program signed in as the new user, whose reports this test awaits.
        Workstation station = Workstation.start(folder, "station", email, "clave123");
        try {
            // On the other computer the users menu offers only Cambiar nombre and Eliminar, and
            // registering is hidden.
            assertEquals("USERS MENU Cambiar nombre,Eliminar REGISTER hidden", station.await("the users screen",
                    report -> report.startsWith("USERS")));
            String drawer = station.await("the user's drawer", report -> report.startsWith("DRAWER"));
            // The drawer lists exactly the modules the profile grants.
            assertTrue(drawer.contains("Gastos facturados") && drawer.contains("Punto de Venta") && drawer.contains("Clientes")
                    && !drawer.contains("Ventas") && !drawer.contains("Metas"), drawer);

            // The administrator takes the invoices and the point of sale out of the profile.
            showTab(PERFILES);
            Parent profileCard = card(profile);
            Fx.run(() -> App.findAll(profileCard, MaterialIconButton.class).get(0).fire());
            Parent editDialog = window("Editar perfil");
            // Keeping only the clients module takes away invoices and the point of sale.
            fillProfile(editDialog, profile, "Módulo de clientes");
            Fx.run(() -> App.button(editDialog, "Guardar").fire());
            // Waits for a later drawer report without the invoices; that same report must lack the
            // point of sale too.
            String hidden = station.await("the invoices hidden", report -> report.startsWith("DRAWER") && !report.contains("Gastos facturados"));
            assertTrue(hidden.contains("Clientes") && !hidden.contains("Punto de Venta"), hidden);

            // Then blocks the user: the user's program says so and ends.
            showTab(ACTIVOS);
            menu(email, "Editar permisos");
            Parent access = window("Cambiar perfil de acceso");
            // Bloquear acceso removes the user's profile name.
            Fx.run(() -> App.button(access, "Bloquear acceso").fire());
            assertNull(StandInData.readWhen("users/" + uid + "/accessProfileName", null));
            station.await("the lost access", report -> report.equals("TOLD Has perdido acceso al sistema..."));
            // After the notice the other program ends with status 0 within 60.
            assertEquals(Integer.valueOf(0), station.exitStatus(60));
            Fx.waitFor("the user to leave Activos", 30000, () -> !hasCard(email));
            showTab(INACTIVOS);
            // With no profile the user's card shows in Inactivos.
            card(email);
        } finally {
            // The second program is stopped even when an assertion fails.
            station.stop();
        }
        assertEquals(exits, App.EXITS.size(), "Blocking another user ends this program");
    }
}

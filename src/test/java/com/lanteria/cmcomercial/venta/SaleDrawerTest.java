/*
 * Exercises the sale drawer opened from the Ventas lists, one scenario per test. Each test stores
 * a fresh sale through the fixtures, opens its drawer and acts through buttons, menus and dialogs.
 * It then checks the stored nodes read back from the database, files that appear in folders
 * derived from the "jdk.net.hosts.file" property, and messages shown on screen. Most tests note
 * App.ERRORS.size() at the start and end with noErrorsSince, so only exceptions raised during that
 * test fail it. UI work runs through Fx.run and Fx.call. Asynchronous results are awaited with
 * Fx.waitFor or StandInData.readWhen.
 */
package com.lanteria.cmcomercial.venta;

import static com.lanteria.cmcomercial.venta.VentaFixtures.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.Abono;
import com.lanteria.cmcomercial.Armado;
import com.lanteria.cmcomercial.Banco;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.Factura;
import com.lanteria.cmcomercial.FacturaRef;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.ReingresoPane;
import com.lanteria.cmcomercial.Servidor;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.StatusRow;
import com.lanteria.cmcomercial.VentaStatusBox;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.UserAccess;
import com.lanteria.cmcomercial.users.UserProfile;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTextArea;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;

import com.google.cloud.storage.Bucket;
import com.google.firebase.cloud.StorageClient;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.velvezo.Focus;

/**
 * The drawer of a sale, opened from the lists of the Ventas screen: its menu, its status actions,
 * its payments, its invoices and its tracking codes.
 */
class SaleDrawerTest {

    @BeforeAll
    static void signIn() {
        // Signs in once for the whole class. Every test relies on this session, including the
        // current user's access profile.
        App.signIn();
    }

    /**
     * A sale of a new client with these lines, stored; assembled into the seed warehouse when
     * asked.
     */
    private static Venta sale(boolean armada, ArticleSale... lines) {
        // The client gets a name from StandInData.unique, so sales of different tests do not share
        // a client.
        Venta venta = venta(cliente(StandInData.unique("Cliente ")), lines);
        if (armada) {
            Armado armado = new Armado();
            // The assembly is placed in the warehouse named BODEGA. The cancel and return tests
            // later expect stock to come back under that same name.
            Bodega principal = FirebaseGlobal.findBodegaByName(BODEGA);
            armado.setBodegaId(principal.getKey());
            armado.setBodegaName(principal.getNombre());
            for (ArticleSale line : lines) {
                // Each line is rebuilt from its article with the same quantity. The id is then
                // copied explicitly, so the assembly's line keeps the sale line's id.
                ArticleSale copia = line(article(line.getId()), line.getCantidad());
                copia.setId(line.getId());
                armado.addArticle(copia);
            }
            venta.setArmado(armado);
            // The status change runs on the FX thread, after the Armado has been attached to the
            // sale.
            Fx.run(() -> venta.updateStatus("armada"));
        }
        return venta;
    }

    private static SaleDrawer open(Venta venta) {
        return VentaFixtures.open(pane(), 3, stored(venta));
    }

    private static Object read(String path) throws Exception {
        return StandInData.read(Firebase.getReference(path));
    }

    /**
     * Opens the menu of the drawer's header, the last button of the row with the sale's key.
     */
    private static void menu(SaleDrawer drawer) {
        Fx.run(() -> {
            // The header row is the parent of the display text showing the sale's key. Its last
            // child is taken as the menu button. If the key is not shown, findFirst().get()
            // throws.
            List<Node> fila = App.findAll(drawer, MaterialDisplayText.class).stream()
                    .filter(t -> drawer.getVenta().getKey().equals(t.getText())).findFirst().get().getParent().getChildrenUnmodifiable();
            ((MaterialIconButton) fila.get(fila.size() - 1)).fire();
        });
    }

    /**
     * The new file of the folder that passes the check, once there is one.
     */
    private static Path arrived(Path folder, Set<Path> before, String what, java.util.function.Predicate<Path> check) {
        // A one-element array lets the polling lambda hand the found path back out.
        Path[] found = new Path[1];
        // Each poll, for up to 60 seconds, lists the folder again and keeps the first file that
        // was not in the earlier snapshot and passes the check.
        Fx.waitFor(what, 60000, () -> {
            try (java.util.stream.Stream<Path> files = Files.list(folder)) {
                files.filter(f -> !before.contains(f)).filter(check).findFirst().ifPresent(f -> found[0] = f);
            } catch (Exception ex) {
                // The lambda cannot throw the checked IOException of Files.list, so it is wrapped.
                throw new IllegalStateException(ex);
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Set<Path> files(Path folder) throws Exception {
        // The folder is created first, so the snapshot works even before any file was written
        // there.
        Files.createDirectories(folder);
        try (java.util.stream.Stream<Path> files = Files.list(folder)) {
            return files.collect(java.util.stream.Collectors.toSet());
        }
    }

    private static Path standIn(String name) {
        // The folder sits in "data/<name>", next to the file named by the "jdk.net.hosts.file"
        // system property.
        return java.nio.file.Paths.get(System.getProperty("jdk.net.hosts.file")).getParent().resolve("data").resolve(name);
    }

    private static String pdfText(Path pdf) throws Exception {
        try (InputStream in = Files.newInputStream(pdf)) {
            return ArticleScreen.pdfText(in);
        }
    }

    @Test
    void theOrderIsPrintedAndSentByMailFromTheDrawersMenu() throws Exception {
        // Later, noErrorsSince(errors) only considers exceptions added after this count.
        int errors = App.ERRORS.size();
        Article martillo = article(StandInData.unique("Martillo "), 150, 90, 10);
        Venta venta = sale(false, line(martillo, 2));
        SaleDrawer drawer = open(venta);

        menu(drawer);
        // The header menu lists exactly these labels, in this order, for an open sale that is not
        // assembled.
        assertEquals(List.of("Imprimr", "Exportar PDF", "Enviar PDF", "Cancelar venta"), items("Imprimr"));
        Path printer = standIn("printer");
        // The snapshot is taken before printing, so arrived() only accepts a file produced by this
        // click.
        Set<Path> printed = files(printer);
        clickItem("Imprimr");
        Path pdf = arrived(printer, printed, "the printed order", f -> {
            try {
                // A PDF that contains the sale key identifies this order's printout among other
                // new files. Any read failure, for example on a file still being written, counts
                // as not arrived yet.
                return f.toString().endsWith(".pdf") && Files.size(f) > 0 && pdfText(f).contains(venta.getKey());
            } catch (Exception ex) {
                return false;
            }
        });
        assertTrue(pdfText(pdf).contains(martillo.getDescription()));

        // The address comes from the client; one without "@" is refused.
        menu(drawer);
        clickItem("Enviar PDF");
        Parent dialog = window("Enviar detalle de orden");
        String email = Fx.call(() -> field(dialog, "Email").getText());
        Cliente cliente = found(() -> FirebaseGlobal.findCliente(venta.getCliente().getId()));
        // The dialog is pre-filled with the client's "emailCobranza", read back from the global
        // client list.
        assertEquals(cliente.getEmailCobranza(), email);
        Fx.run(() -> field(dialog, "Email").setText("cobranza"));
        press("Enviar detalle de orden", "Enviar");
        // "cobranza" has no "@", so sending is refused with this message and no mail is expected.
        Fx.waitFor("the refusal", 30000, () -> App.shows("Escribe una dirección de correo válida"));
        Path mail = standIn("mail");
        // The mail folder is snapshotted only after the refused attempt and before the valid one,
        // so the next new .eml belongs to this send.
        Set<Path> sent = files(mail);
        Fx.run(() -> field(dialog, "Email").setText(email));
        press("Enviar detalle de orden", "Enviar");
        Path eml = arrived(mail, sent, "the mail with the order", f -> {
            try {
                return f.toString().endsWith(".eml") && new String(Files.readAllBytes(f), "UTF-8").contains(email);
            } catch (Exception ex) {
                return false;
            }
        });
        // The .eml is parsed with JavaMail. Its content is taken to be multipart, holding the body
        // and the attachment.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), Files.newInputStream(eml));
        Multipart parts = (Multipart) message.getContent();
        boolean attached = false;
        for (int i = 0; i < parts.getCount(); i++) {
            // The attachment is named "orden_venta_<key>.pdf". The |= keeps the flag true once any
            // part matches.
            attached |= ("orden_venta_" + venta.getKey() + ".pdf").equals(parts.getBodyPart(i).getFileName());
        }
        assertTrue(attached, "the order's PDF is attached");
        noErrorsSince(errors);
    }

    @Test
    void cancellingAnAssembledSaleReturnsItsStockAndMovesItToTheCancelledOnes() throws Exception {
        int errors = App.ERRORS.size();
        Article taladro = article(StandInData.unique("Taladro "), 900, 600, 10);
        Venta venta = sale(true, line(taladro, 3));
        SaleDrawer drawer = open(venta);
        Fx.run(() -> taladro.addEnventa(venta.getKey(), venta.getArticles().get(0)));
        Fx.run(() -> taladro.updateToFirebase(taladro.enVentaProperty()));

        menu(drawer);
        clickItem("Cancelar venta");
        Parent dialog = window("Confirmar cancelación");
        Fx.run(() -> {
            // The warehouse is chosen by name, ignoring case, so the cancelled pieces return to
            // BODEGA.
            MaterialSelector<Bodega> almacen = App.findAll(dialog, MaterialSelector.class).get(0);
            almacen.getSelectionModel().select(almacen.getItems().stream()
                    .filter(b -> b.getNombre().equalsIgnoreCase(BODEGA)).findFirst().get());
        });
        press("Confirmar cancelación", "Confirmar cancelación");

        // After the 3 assembled pieces come back, the article's count under BODEGA is expected to
        // read 13.
        assertEquals(13L, StandInData.readWhen("article-inventory/" + taladro.getKey() + "/" + BODEGA + "/cantidad", 13));
        assertEquals("cancelada", StandInData.readWhen("sales-cancelled/" + venta.getKey() + "/status", "cancelada"));
        // The sale moves rather than being copied: it appears under "sales-cancelled" and its node
        // under "sales" reads back as null.
        assertEquals(null, read("sales/" + venta.getKey()));
        // "movimientoFinalizado" is compared as the string "true", not as a boolean.
        assertEquals("true", StandInData.readWhen("articles/" + taladro.getKey() + "/enVenta/" + venta.getKey() + "/movimientoFinalizado", "true"));

        // A cancelled sale is neither printed nor cancelled again.
        Fx.waitFor("the cancelled sale in the list", 30000, () -> found(() -> FirebaseGlobal.findVenta(venta.getKey())) != null
                && found(() -> FirebaseGlobal.findVenta(venta.getKey())).getStatusChange("cancelada") != null);
        Venta cancelada = Fx.call(() -> found(() -> FirebaseGlobal.findVenta(venta.getKey())));
        SaleDrawer again = VentaFixtures.open(pane(), 3, cancelada);
        menu(again);
        // For a cancelled sale, printing and cancelling are gone; only export and send remain.
        assertEquals(List.of("Exportar PDF", "Enviar PDF"), items("Exportar PDF"));
        noErrorsSince(errors);
    }

    @Test
    void withoutTheRightToCancelTheMenuHidesCancellingAndKeepsSending() throws Exception {
        SaleDrawer drawer = open(sale(false, line(article(StandInData.unique("Lija "), 30, 20, 10), 1)));
        UserProfile perfil = Fx.call(() -> FirebaseGlobal.getUserProfileQuery()
                .getProfileFromName(FirebaseGlobal.getCurrentUser().getAccessProfileName()));
        // The cancel right is found in the current user's profile by its path, compared to
        // UserAccess.VENTAS_CANCELAR.
        UserAccess cancelar = Fx.call(() -> perfil.getAccessList().stream()
                .filter(a -> a.getPath().equals(UserAccess.VENTAS_CANCELAR.getPath())).findFirst().get());
        Fx.run(() -> perfil.getAccessList().remove(cancelar));
        // The finally block puts the right back even if an assertion fails, because the profile is
        // shared by the later tests in this JVM.
        try {
            menu(drawer);
            // The menu window is found even though "Cancelar venta" is hidden in it. The test then
            // compares only the visible items' first labels.
            Parent menu = window("Cancelar venta");
            List<String> shown = Fx.call(() -> App.findAll(menu, MaterialDropdownMenuItem.class).stream().filter(Node::isVisible)
                    .map(item -> App.findAll(item, Label.class).get(0).getText()).collect(Collectors.toList()));
            assertEquals(List.of("Imprimr", "Exportar PDF", "Enviar PDF"), shown);
        } finally {
            Fx.run(() -> perfil.getAccessList().add(cancelar));
        }
    }

    @Test
    void aDiscountedSaleIsAuthorizedBeforeItCanBeAssembled() throws Exception {
        int errors = App.ERRORS.size();
        Venta venta = sale(false, line(article(StandInData.unique("Pinza "), 80, 50, 10), 1));
        // Flagging the sale as needing attention before opening it makes the drawer offer
        // "Autorizar venta" instead of the assembly.
        venta.setRequiresAttention(true);
        SaleDrawer drawer = open(venta);

        Fx.run(() -> App.button(drawer, "Autorizar venta").fire());
        press("Autorizar venta", "Autorizar");

        String path = "sales/" + venta.getKey();
        assertEquals(false, StandInData.readWhen(path + "/requiresAttention", false));
        // Authorizing records "atendida" as the first status change and clears
        // "requiresAttention". After that, "Registrar armado" appears.
        assertEquals("atendida", StandInData.readWhen(path + "/statusChanges/0/status", "atendida"));
        Fx.waitFor("the assembly button", 30000, () -> App.findAll(drawer, javafx.scene.control.Button.class).stream()
                .anyMatch(b -> "Registrar armado".equals(b.getText())));
        noErrorsSince(errors);
    }

    @Test
    void theLinesOfASaleNotAssembledYetAreRepricedAndRemoved() throws Exception {
        int errors = App.ERRORS.size();
        Article broca = article(StandInData.unique("Broca "), 40, 20, 10);
        Article lija = article(StandInData.unique("Lija "), 12, 6, 10);
        Venta venta = sale(false, line(broca, 2), line(lija, 5));
        SaleDrawer drawer = open(venta);
        String path = "sales/" + venta.getKey() + "/articles";

        ArticleSale primera = Fx.call(() -> drawer.getVentaTable().getItemList().get(0));
        // clickRow opens the row's context menu, whose "Cambiar precio" item asks for the new
        // price.
        clickRow(drawer.getVentaTable(), primera);
        clickItem("Cambiar precio");
        Parent precio = window("Escribe el nuevo precio del artículo:");
        Fx.run(() -> field(precio, "Precio nuevo").setText("45"));
        press("Escribe el nuevo precio del artículo:", "Cambiar");
        // The price of the first stored line becomes 45, compared within 0.001.
        assertEquals(45.0, ((Number) StandInData.readWhen(path + "/0/precio", 45)).doubleValue(), 0.001);

        ArticleSale segunda = Fx.call(() -> drawer.getVentaTable().getItemList().get(1));
        clickRow(drawer.getVentaTable(), segunda);
        clickItem("Remover");
        // Removing the second row leaves the stored "articles" list with one element. The test
        // polls until that holds.
        Fx.waitFor("one line left", 30000, () -> {
            try {
                return ((List<?>) read(path)).size() == 1;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        noErrorsSince(errors);
    }

    @Test
    void aShippedSaleIsDeliveredWithTheTransportInvoiceOrWithItsTrackingCodes() throws Exception {
        int errors = App.ERRORS.size();
        Article cable = article(StandInData.unique("Cable "), 300, 200, 20);
        Venta externa = sale(true, line(cable, 2));
        // The sale must be "enviada" before the drawer offers "Confirmar entrega".
        Fx.run(() -> externa.updateStatus("enviada"));
        SaleDrawer drawer = open(externa);

        Servidor servidor = new Servidor();
        servidor.setNombre(StandInData.unique("Fletes "));
        Factura factura = new Factura();
        factura.setKey(StandInData.unique("F"));
        factura.setServidor(servidor);
        factura.setConcepto("Flete");
        factura.setFolio(StandInData.unique("FT-"));
        factura.setPago(120);
        // A transport invoice of the fleet service is stored directly, so it can be listed in the
        // delivery dialog.
        StandInData.insert(factura);

        Fx.run(() -> App.button(drawer, "Confirmar entrega").fire());
        Parent dialog = window("Confirmar entrega a cliente");
        // Confirming before an invoice is selected is refused with "Debes seleccionar una
        // factura", and the dialog stays open.
        press("Confirmar entrega a cliente", "Confirmar");
        Fx.waitFor("the refusal", 30000, () -> App.shows("Debes seleccionar una factura"));
        MaterialDesignTable<Factura> facturas = first(dialog, MaterialDesignTable.class);
        // The dialog loads its invoices asynchronously, so the test waits until the stored one is
        // among the rows before selecting it.
        Fx.waitFor("the invoice in the dialog", 30000, () -> facturas.getTable().getItems().stream().anyMatch(f -> f.getKey().equals(factura.getKey())));
        Fx.run(() -> {
            facturas.getTable().getSelectionModel().select(facturas.getTable().getItems().stream()
                    .filter(f -> f.getKey().equals(factura.getKey())).findFirst().get());
            App.findAll(dialog, MaterialTextArea.class).get(0).setText("Caja sellada");
        });
        press("Confirmar entrega a cliente", "Confirmar");

        String path = "sales/" + externa.getKey();
        assertEquals("entregada", StandInData.readWhen(path + "/status", "entregada"));
        // Delivering with an invoice stores the shipping type Venta.EXTERNO, the notes and the
        // invoice's folio on the sale.
        assertEquals(Venta.EXTERNO, read(path + "/tipoEnvio"));
        assertEquals("Caja sellada", read(path + "/observacionesTransporte"));
        assertEquals(factura.getFolio(), read(path + "/facturaTransporte/folio"));
        assertEquals(externa.getKey(), StandInData.readWhen("facturas/" + factura.getKey() + "/facturaSources/0/id", externa.getKey()));
        // The invoice lists the sale as its first source, with a total of 600.0, which is 2 pieces
        // times the 300 passed first to article().
        assertEquals(600.0, ((Number) read("facturas/" + factura.getKey() + "/facturaSources/0/total")).doubleValue(), 0.001);

        // By Estafeta the text holds one tracking code a line, each registered with the service.
        Venta estafeta = sale(true, line(cable, 1));
        Fx.run(() -> estafeta.updateStatus("enviada"));
        SaleDrawer otro = open(estafeta);
        String uno = code();
        String dos = code();
        Fx.run(() -> App.button(otro, "Confirmar entrega").fire());
        Parent segundo = window("Confirmar entrega a cliente");
        Fx.run(() -> {
            MaterialSelector<String> tipo = App.findAll(segundo, MaterialSelector.class).stream()
                    .filter(s -> s.getItems().contains("Estafeta")).findFirst().get();
            tipo.getSelectionModel().select("Estafeta");
            // The second code is typed with a space after its fifth character and the text ends in
            // a newline. Since exactly the two exact codes are stored, the space is dropped and
            // the blank line ignored.
            App.findAll(segundo, MaterialTextArea.class).get(0).setText(uno + "\n" + dos.substring(0, 5) + " " + dos.substring(5) + "\n");
        });
        press("Confirmar entrega a cliente", "Confirmar");
        String rutas = "sales/" + estafeta.getKey();
        assertEquals("entregada", StandInData.readWhen(rutas + "/status", "entregada"));
        assertEquals("Estafeta", read(rutas + "/tipoEnvio"));
        Map<?, ?> rastreos = (Map<?, ?>) read(rutas + "/rastreos");
        assertTrue(rastreos.values().contains(uno) && rastreos.values().contains(dos) && rastreos.size() == 2, String.valueOf(rastreos));
        assertTrue(Files.exists(standIn("tracking").resolve("estafeta").resolve(dos + ".json")));
        noErrorsSince(errors);
    }

    private static String code() {
        // Builds "E" plus nine zero-padded digits, 10 characters in all; for example, nextInt
        // returning 42 gives "E000000042".
        return "E" + String.format("%09d", new Random().nextInt(1000000000));
    }

    @Test
    void aReturnOfADeliveredSalePutsThePiecesBackIntoTheChosenWarehouse() throws Exception {
        int errors = App.ERRORS.size();
        Article foco = article(StandInData.unique("Foco "), 30, 15, 10);
        Venta venta = sale(true, line(foco, 4));
        Fx.run(() -> {
            // The sale goes through "enviada" to "entregada", so the drawer offers "Retorno de
            // producto".
            venta.updateStatus("enviada");
            venta.updateStatus("entregada");
        });
        SaleDrawer drawer = open(venta);

        Fx.run(() -> App.button(drawer, "Retorno de producto").fire());
        ReingresoPane retorno = Fx.call(() -> App.findAll(drawer.getParent(), ReingresoPane.class).get(0));
        // The second floating button of the pane is the approve action. It is reused for all three
        // attempts.
        MaterialFloatingButton aprobar = Fx.call(() -> App.findAll(retorno, MaterialFloatingButton.class).get(1));
        Fx.run(aprobar::fire);
        // A first approval without a warehouse is refused. A second one with a warehouse but no
        // pieces is refused too.
        assertTrue(Fx.call(() -> App.shows("Selecciona una bodega para el reingreso")));
        Fx.run(() -> {
            MaterialSelector<Bodega> almacen = App.findAll(retorno, MaterialSelector.class).get(0);
            almacen.getSelectionModel().select(almacen.getItems().stream()
                    .filter(b -> b.getNombre().equalsIgnoreCase(BODEGA)).findFirst().get());
            aprobar.fire();
        });
        assertTrue(Fx.call(() -> App.shows("Debes reingresar al menos un artículo")));
        Fx.run(() -> {
            // More than delivered comes back as what was delivered.
            field(retorno, "Piezas retornadas").setText("9");
            // A returned count above the 4 delivered pieces is reduced to 4 in the field itself.
            assertEquals("4", field(retorno, "Piezas retornadas").getText());
            field(retorno, "Piezas retornadas").setText("3");
            aprobar.fire();
        });

        String path = "sales/" + venta.getKey();
        assertEquals(3L, StandInData.readWhen(path + "/ingreso/articles/0/cantidad", 3));
        // The 3 returned pieces bring the article's BODEGA count to 13.
        assertEquals(13L, StandInData.readWhen("article-inventory/" + foco.getKey() + "/" + BODEGA + "/cantidad", 13));
        Fx.waitFor("the drawer back", 30000, () -> App.findAll(drawer.getParent(), ReingresoPane.class).isEmpty());
        // What is owed drops by the returned pieces' price; the "Retorno" tab lists them.
        assertEquals(30.0, Fx.call(() -> drawer.getVenta().getTotalReal()), 0.001);
        tab(drawer, "Retorno");
        // The "Retorno" tab shows the 90 of the returned pieces, both alone and as "Importe
        // precio".
        Fx.waitFor("the credit note", 30000, () -> App.shows(Focus.moneda.format(90)) && App.shows("Importe precio: " + Focus.moneda.format(90)));
        noErrorsSince(errors);
    }

    @Test
    void paymentsAreRefusedOverTheTotalCancelledAndTheSaleMarkedPaidWithANote() throws Exception {
        int errors = App.ERRORS.size();
        // The bank starts with 500 of capital. Each accepted payment adds to it, and cancelling
        // takes the amount off again.
        Banco banco = StandInData.insertBank(500);
        Venta venta = venta(cliente(StandInData.unique("Cliente ")));
        // The manual total of 1000 is the limit payments are checked against.
        venta.setTotalManual(1000);
        Fx.run(() -> {
            venta.updateStatus("armada");
            venta.updateStatus("enviada");
        });
        SaleDrawer drawer = open(venta);
        String path = "sales/" + venta.getKey();
        String capital = "bancos/" + banco.getKey() + "/capital";

        // 1200 exceeds the 1000 total and is refused. "Cancelar" then closes that dialog before
        // the next payment.
        abonar(drawer, banco, "1200");
        Fx.waitFor("the refusal", 30000, () -> App.shows("No puedes abonar una cantidad que sobrepase el importe total"));
        press("Abonar a venta", "Cancelar");
        abonar(drawer, banco, "300");
        // The accepted 300 raises the bank's capital from 500 to 800.
        assertEquals(800.0, ((Number) StandInData.readWhen(capital, 800)).doubleValue(), 0.001);
        String balance = Focus.moneda.format(300) + " de " + Focus.moneda.format(1000);
        Fx.waitFor("the balance " + balance, 30000, () -> App.shows(balance));

        // The payment is cancelled from its row: the money leaves the account again.
        TableView<Abono> abonos = Fx.call(() -> App.findAll(drawer, TableView.class).stream()
                .filter(t -> t.getItems().size() == 1 && t.getItems().get(0) instanceof Abono).findFirst().get());
        // The payment comes back from the database (first as written here, then as the server
        // confirms it); once it has stayed the same a while, the row shows it for good.
        Object[] visto = {null, 0L};
        Fx.waitFor("the payment's row", 30000, () -> {
            abonos.applyCss();
            abonos.layout();
            // The table item must be the very object at the head of the sale's payments, and a
            // rendered row must show it. Otherwise clicking the row could act on a replaced item.
            Object actual = abonos.getItems().size() == 1 && abonos.getItems().get(0) == drawer.getVenta().getAbonos().get(0)
                    && abonos.lookupAll(".table-row-cell").stream().anyMatch(r -> ((javafx.scene.control.TableRow<?>) r).getItem() == abonos.getItems().get(0))
                    ? abonos.getItems().get(0) : null;
            if (actual == null || actual != visto[0]) {
                visto[0] = actual;
                visto[1] = System.currentTimeMillis();
                return false;
            }
            return System.currentTimeMillis() - (long) visto[1] > 2000;
        });
        clickRow(abonos, Fx.call(() -> abonos.getItems().get(0)));
        clickItem("Cancelar abono");
        // Cancelling marks the stored payment "cancelado", returns the capital to 500 and leaves
        // the full 1000 owed.
        assertEquals(true, StandInData.readWhen(path + "/abonos/0/cancelado", true));
        assertEquals(500.0, ((Number) StandInData.readWhen(capital, 500)).doubleValue(), 0.001);
        Fx.waitFor("all owed again", 30000, () -> drawer.getVenta().getPagoFaltante() == 1000);

        // Marked paid with a balance left only with a note, which the tab then shows.
        Fx.run(() -> App.button(drawer, "Marcar como pagada").fire());
        // With a balance left, marking the sale paid without notes is refused, and the dialog
        // stays open for the text.
        press("Marcar como pagada", "Estoy seguro");
        Fx.waitFor("the refusal", 30000, () -> App.shows("El campo de observaciones es obligatorio"));
        Parent dialog = window("Marcar como pagada");
        Fx.run(() -> App.findAll(dialog, MaterialTextArea.class).get(0).setText("Pagó en especie"));
        press("Marcar como pagada", "Estoy seguro");
        // The manual settlement stores "liquidada" in orderStatus, "pagada" in status and the
        // typed note.
        assertEquals("liquidada", StandInData.readWhen(path + "/orderStatus", "liquidada"));
        assertEquals("pagada", read(path + "/status"));
        assertEquals("Pagó en especie", read(path + "/observacionesLiquidacionManual"));
        noErrorsSince(errors);
    }

    @Test
    void anInvoiceFolioIsAddedByHandAndAStoredInvoiceIsDownloaded() throws Exception {
        int errors = App.ERRORS.size();
        Venta venta = sale(false, line(article(StandInData.unique("Pala "), 200, 120, 10), 1));
        SaleDrawer drawer = open(venta);
        String path = "sales/" + venta.getKey();

        // The "+" beside the folios.
        Fx.run(() -> {
            // The folios sit in the first FlowPane. The last child of its parent is the "+" button
            // that opens "Agregar folio".
            List<Node> fila = App.findAll(drawer, javafx.scene.layout.FlowPane.class).get(0).getParent().getChildrenUnmodifiable();
            ((MaterialIconButton) fila.get(fila.size() - 1)).fire();
        });
        clickItem("Agregar folio");
        Parent folio = window("Folio de factura");
        Fx.run(() -> {
            field(folio, "Folio de factura").setText("A-15");
            // The ActionEvent on the inner text field submits the folio, as Enter would.
            field(folio, "Folio de factura").textField().fireEvent(new ActionEvent());
        });
        assertEquals("A-15", StandInData.readWhen(path + "/folioFactura", "A-15"));
        // A folio typed by hand is stored in "folioFactura" and as a "facturaMap" entry of type
        // "folio".
        assertEquals("folio", StandInData.readWhen(path + "/facturaMap/A-15/tipo", "folio"));

        // A folio without files offers to upload them.
        Fx.waitFor("the folio's link", 30000, () -> App.findAll(drawer, Hyperlink.class).stream().anyMatch(h -> h.getText().equals("A-15")));
        Fx.run(() -> App.findAll(drawer, Hyperlink.class).stream().filter(h -> h.getText().equals("A-15")).findFirst().get().fire());
        // A folio without files offers only uploads. The menu's window is then hidden so the later
        // lookups start clean.
        assertEquals(List.of("Subir XML", "Subir PDF"), items("Subir XML"));
        Parent enlace = window("Subir XML");
        Fx.run(() -> enlace.getScene().getWindow().hide());

        // An invoice whose XML and PDF are in Storage is downloaded to the working folder.
        String xml = "<cfdi:Comprobante Serie=\"B\" Folio=\"7\" Total=\"200.00\"/>";
        Bucket bucket = StorageClient.getInstance().bucket();
        // The XML and the PDF are written to the Storage bucket under the sale's "facturas"
        // folder. Their media links become the reference's URLs.
        String url = bucket.create("sales/" + venta.getKey() + "/facturas/B-7.xml", xml.getBytes("UTF-8"), "text/xml").getMediaLink();
        String pdf = bucket.create("sales/" + venta.getKey() + "/facturas/B-7.pdf", "%PDF-1.4 B-7".getBytes("UTF-8"), "application/pdf").getMediaLink();
        FacturaRef ref = new FacturaRef();
        ref.setFolio("B-7");
        ref.setTipo(FacturaRef.TIPO_XML);
        ref.setUrl(url);
        ref.setPdf(pdf);
        // The reference is written straight to the database, and the write is awaited for up to 60
        // seconds. The drawer must pick it up by itself and show a "B-7" link.
        Firebase.getReference(path + "/facturaMap/B-7").setValueAsync(ref).get(60, TimeUnit.SECONDS);
        Fx.waitFor("the invoice's link", 30000, () -> App.findAll(drawer, Hyperlink.class).stream().anyMatch(h -> h.getText().equals("B-7")));
        // Each pair is a menu label, the file extension and the expected content. Each download
        // must create a new file in the working folder named "B-7-…" with exactly the uploaded
        // bytes.
        for (String[] bajar : new String[][] {{"Bajar XML", ".xml", xml}, {"Bajar PDF", ".pdf", "%PDF-1.4 B-7"}}) {
            // A fresh snapshot is taken in each pass, so the PDF pass does not accept the XML
            // downloaded before it.
            Set<Path> antes = files(Paths.get("."));
            Fx.run(() -> App.findAll(drawer, Hyperlink.class).stream().filter(h -> h.getText().equals("B-7")).findFirst().get().fire());
            assertEquals(List.of("Bajar XML", "Bajar PDF"), items("Bajar XML"));
            clickItem(bajar[0]);
            Path bajado = arrived(Paths.get("."), antes, "the downloaded " + bajar[1], f -> f.getFileName().toString().startsWith("B-7-")
                    && f.toString().endsWith(bajar[1]));
            assertEquals(bajar[2], new String(Files.readAllBytes(bajado), "UTF-8"));
        }
        noErrorsSince(errors);
    }

    @Test
    void aSaleShippedByEstafetaGetsTrackingCodesFollowedAndCopied() throws Exception {
        int errors = App.ERRORS.size();
        Venta venta = sale(true, line(article(StandInData.unique("Malla "), 500, 300, 10), 1));
        SaleDrawer drawer = open(venta);
        String codigo = code();

        // Shipped by Estafeta.
        Fx.run(() -> App.button(drawer, "Confirmar envío").fire());
        Parent envio = window("Envío de orden");
        // Ticking the dialog's first checkbox ships by Estafeta, as the stored "tipoEnvio" then
        // shows.
        Fx.run(() -> App.findAll(envio, javafx.scene.control.CheckBox.class).get(0).setSelected(true));
        press("Envío de orden", "Confirmar");
        assertEquals("Estafeta", StandInData.readWhen("sales/" + venta.getKey() + "/tipoEnvio", "Estafeta"));
        assertEquals("enviada", read("sales/" + venta.getKey() + "/status"));
        // The transport is shown only once the display text's grandparent is visible, so the test
        // waits for that.
        Fx.waitFor("the transport shown", 30000, () -> App.findAll(drawer, MaterialDisplayText.class).stream()
                .anyMatch(t -> "Estafeta".equals(t.getText()) && t.getParent().getParent().isVisible()));

        // The transport's icon button is the one whose siblings contain the "Estafeta" text.
        MaterialIconButton transporte = Fx.call(() -> App.findAll(drawer, MaterialIconButton.class).stream()
                .filter(b -> b.getParent() != null && b.getParent().getChildrenUnmodifiable().stream()
                        .anyMatch(n -> App.findAll(n, MaterialDisplayText.class).stream().anyMatch(t -> "Estafeta".equals(t.getText()))))
                .findFirst().get());
        Fx.run(transporte::fire);
        Parent menu = window("Código de rastreo");
        Fx.run(() -> {
            field(menu, "Código de rastreo").setText("123");
            field(menu, "Código de rastreo").textField().fireEvent(new ActionEvent());
        });
        // "123" is refused with the 10-digit message, and nothing is stored.
        assertTrue(Fx.call(() -> App.shows("El código de rastreo debe ser de 10 dígitos")));
        Fx.run(() -> {
            // Spaces around a valid code are accepted, and the code is stored as generated,
            // without them.
            field(menu, "Código de rastreo").setText(" " + codigo + " ");
            field(menu, "Código de rastreo").textField().fireEvent(new ActionEvent());
        });
        Fx.waitFor("the code stored", 30000, () -> {
            try {
                Object rastreos = read("sales/" + venta.getKey() + "/rastreos");
                return rastreos instanceof Map && ((Map<?, ?>) rastreos).containsValue(codigo);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertTrue(Files.exists(standIn("tracking").resolve("estafeta").resolve(codigo + ".json")));

        // Its status is asked to the tracking service; a click copies it.
        Fx.waitFor("the code's status", 30000, () -> {
            // Each code has a status node with the id "status_<code>". It reads "Pendiente" once
            // the tracking service has answered.
            Node status = drawer.lookup("#status_" + codigo);
            return status != null && "Pendiente".equals(((MaterialDisplayText) status).getText());
        });
        Fx.run(() -> App.click(App.findAll(drawer, MaterialDisplayText.class).stream()
                .filter(t -> codigo.equals(t.getText())).findFirst().get()));
        assertEquals(codigo, Fx.call(() -> Clipboard.getSystemClipboard().getString()));
        assertTrue(Fx.call(() -> App.shows("Código de rastreo " + codigo + " copiado al portapapeles")));
        // Clicking the transport name is checked only by the error count below.
        Fx.run(() -> App.click(App.findAll(drawer, MaterialDisplayText.class).stream()
                .filter(t -> "Estafeta".equals(t.getText())).findFirst().get()));
        noErrorsSince(errors);
    }

    @Test
    void theStatusIconListsEveryStageTheSaleWentThrough() throws Exception {
        int errors = App.ERRORS.size();
        Venta venta = sale(true, line(article(StandInData.unique("Cinta "), 20, 10, 10), 1));
        Fx.run(() -> venta.updateStatus("enviada"));
        SaleDrawer drawer = open(venta);

        VentaStatusBox status = Fx.call(() -> App.findAll(drawer, VentaStatusBox.class).get(0));
        // The first row's icon gets its action only once the stage is shown, so firing before that
        // would do nothing.
        Fx.waitFor("the stage shown", 30000, () -> App.findAll(status, StatusRow.class).get(0).getIconButton().getOnAction() != null);
        Fx.run(() -> App.findAll(status, StatusRow.class).get(0).getIconButton().fire());
        // The stages open in a Popup. It is told apart from other showing windows by containing
        // StatusRow nodes.
        Parent menu = Fx.call(() -> {
            for (javafx.stage.Window w : javafx.stage.Window.getWindows()) {
                if (w.isShowing() && w instanceof javafx.stage.Popup && !App.findAll(w.getScene().getRoot(), StatusRow.class).isEmpty()) {
                    return w.getScene().getRoot();
                }
            }
            return null;
        });
        assertNotNull(menu);
        // Created, assembled and sent; not delivered, paid or cancelled.
        assertEquals(3, (int) Fx.call(() -> App.findAll(menu, StatusRow.class).size()));
        // Each listed stage has its texts filled; none is null.
        assertFalse(Fx.call(() -> App.findAll(menu, MaterialDisplayText.class).stream().anyMatch(t -> t.getText() == null)));
        noErrorsSince(errors);
    }
}

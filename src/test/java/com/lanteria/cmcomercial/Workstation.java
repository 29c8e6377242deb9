/*
 * Runs a second copy of the program in a separate JVM and working folder, and collects what it
 * prints. The test side uses start to launch the process with the same class path, -D options and
 * --add-opens options. A daemon thread then appends every output line to a shared list, and await
 * and printed search that list. The child side is main, which runs either device or station. Those
 * methods drive the program's windows on the JavaFX thread and report what they find through say,
 * as lines prefixed "@@ ". station never returns, so that process ends only when the program exits
 * or when stop kills it.
 */
package com.lanteria.cmcomercial;

import com.lanteria.Fx;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.files.FieldsFile;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Another computer running the program in a working folder of its own: a process that the tests
 * start and that reports, in lines starting with "@@ ", what its user sees. Unlike the tests' own
 * program, it really ends when the program ends it.
 */
public final class Workstation {

    /**
     * These are the drawer entries whose visibility station checks, in this order; the order fixes
     * the order of names in each DRAWER report.
     */
    private static final String[] PANES = {"Inicio", "Artículos", "Punto de Venta", "Ventas", "Compras", "Clientes",
        "Proveedores", "Comisiones", "Gastos facturados", "Caja chica", "Cuentas de capital", "Metas", "Usuarios",
        "Configuración"};

    private final Process process;
    /**
     * The reader thread appends to this list while the test thread iterates it, and a
     * copy-on-write list lets both happen without a ConcurrentModificationException.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    private Workstation(Process process) {
        this.process = process;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ex) {
                // A read failure is recorded as a report, so it shows in the tail of any failed
                // await.
                lines.add("@@ READ " + ex);
            }
        });
        // As a daemon thread, the reader does not keep the test JVM alive after the tests finish.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts the program in the folder: "device" as Start.start does, or "station e-mail password"
     * signed in with that account.
     */
    public static Workstation start(Path folder, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String option : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Only system properties and module openings are passed on; all other options of this
            // JVM, heap size included, are dropped.
            if (option.startsWith("-D") || option.startsWith("--add-opens")) {
                command.add(option);
            }
        }
        // Several programs run on the machine at once: this one keeps to a modest heap.
        command.add("-Xmx1g");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Workstation.class.getName());
        command.addAll(Arrays.asList(args));
        // Errors are merged into the same stream, so the child's stack traces land in lines as
        // well and show in a failure's tail.
        return new Workstation(new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start());
    }

    /**
     * The first report that matches, waiting for it.
     */
    public String await(String what, Predicate<String> report) throws InterruptedException {
        // Polls every 200 ms for up to 180 seconds; a match returns the report without its "@@ "
        // prefix.
        long end = System.currentTimeMillis() + 180000;
        while (System.currentTimeMillis() < end) {
            for (String line : lines) {
                if (line.startsWith("@@ ") && report.test(line.substring(3))) {
                    return line.substring(3);
                }
            }
            // When the process has ended, the list is checked again, because lines read after the
            // scan above may match; if one does, the loop goes round and returns it. If none does,
            // the wait ends early and the failure carries the last 40 lines.
            if (!process.isAlive() && lines.stream().noneMatch(line -> line.startsWith("@@ ") && report.test(line.substring(3)))) {
                Thread.sleep(500);
                break;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The other computer never showed " + what + ":\n" + String.join("\n", tail()));
    }

    /**
     * Whether the program printed this line (its own messages included).
     */
    public boolean printed(String line) {
        // This is an exact, whole-line match that includes lines without the "@@ " prefix, such as
        // the program's own output.
        return lines.contains(line);
    }

    private List<String> tail() {
        return lines.subList(Math.max(0, lines.size() - 40), lines.size());
    }

    /**
     * The exit status once the process has ended, or null if it still runs after the wait.
     */
    public Integer exitStatus(long seconds) throws InterruptedException {
        // Returns null when the process is still running after the timeout, and its exit code
        // otherwise.
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : null;
    }

    public void stop() {
        process.destroyForcibly();
    }

    // ---------------------------------------------------------------------------------------
    // The other computer's side

    public static void main(String[] args) throws Exception {
        // The tests' program refuses System.exit; this computer's program may end its process.
        Class.forName(App.class.getName());
        // App is loaded, and its static initialization runs, before the security manager is
        // cleared, so clearing it comes last.
        System.setSecurityManager(null);
        // args[0] chooses the mode; in every mode other than device, args[1] and args[2] must be
        // the e-mail and the password.
        if (args[0].equals("device")) {
            device();
        } else {
            station(args[1], args[2]);
        }
    }

    private static void say(String report) {
        System.out.println("@@ " + report);
        // The output is flushed at once, so the test side sees each report without waiting for a
        // buffer to fill.
        System.out.flush();
    }

    /**
     * The program started as Start.start starts it. Where the authorization code is still asked
     * for, a wrong code is typed, then the prompt is closed.
     */
    private static void device() throws Exception {
        Fx.start();
        Fx.run(() -> new Start().start(new Stage()));
        say("STARTED");
        // The prompt is found by its label text, in any window that is showing.
        Fx.waitFor("the authorization prompt", 60000, () -> window("Autorizar aplicación") != null);
        Parent prompt = Fx.call(() -> window("Autorizar aplicación"));
        Fx.run(() -> {
            // The first text field takes the code; the code is then refused, and the test waits
            // for the visible "Código incorrecto" label.
            App.findAll(prompt, TextField.class).get(0).setText("ZZ99ZZ99");
            App.button(prompt, "Continuar").fire();
        });
        Fx.waitFor("the refusal", 30000, () -> App.findAll(prompt, Label.class).stream()
                .anyMatch(label -> label.isVisible() && "Código incorrecto".equals(label.getText())));
        // Reports whether any window that is showing holds a LoginLayout once the code has been
        // refused.
        say("REFUSED main window " + (Fx.call(() -> Window.getWindows().stream()
                .anyMatch(window -> window.isShowing() && window.getScene() != null
                        && !App.findAll(window.getScene().getRoot(), LoginLayout.class).isEmpty())) ? "shown" : "not shown"));
        Fx.run(() -> App.button(prompt, "Cerrar").fire());
        // Waits 30 seconds after the prompt closes; STILL RUNNING is printed only if the program
        // has not ended the process by then.
        Thread.sleep(30000);
        say("STILL RUNNING");
    }

    /**
     * Opens Usuarios and tells whether its registry button shows and what the menu of the user's
     * own card offers.
     */
    private static String usersScreen(String email) {
        Parent users = Fx.call(() -> {
            App.click(Start.ACTUAL_BIG_LAYOUT.getDrawerItemNode("Usuarios"));
            // The screen is taken as the first child of the drawer layout's centre.
            return (Parent) ((Parent) Start.ACTUAL_BIG_LAYOUT.getCenter()).getChildrenUnmodifiable().get(0);
        });
        Fx.waitFor("the user's card", 60000, () -> App.findAll(users, MaterialDisplayText.class).stream()
                .anyMatch(text -> email.equals(text.getText())));
        return Fx.call(() -> {
            Parent card = App.findAll(users, MaterialDisplayText.class).stream().filter(text -> email.equals(text.getText()))
                    .findFirst().get().getParent();
            // Walks up from the e-mail text until it reaches an ancestor that holds an icon
            // button; that ancestor is treated as the user's card.
            while (App.findAll(card, MaterialIconButton.class).isEmpty()) {
                card = card.getParent();
            }
            App.findAll(card, MaterialIconButton.class).get(0).fire();
            List<String> entries = new ArrayList<>();
            // Every window that is showing is searched for visible dropdown items, because the
            // menu opens in a window of its own. Each entry's first label is collected, and its
            // window is hidden so the menu does not stay open.
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene() != null) {
                    for (MaterialDropdownMenuItem item : App.findAll(window.getScene().getRoot(), MaterialDropdownMenuItem.class)) {
                        if (item.isVisible()) {
                            entries.add(App.findAll(item, Label.class).get(0).getText());
                            window.hide();
                        }
                    }
                }
            }
            boolean register = App.findAll(users, MaterialFloatingButton.class).stream().anyMatch(Node::isVisible);
            // For example, this gives "MENU Editar,Eliminar REGISTER hidden", with the entries
            // joined by commas.
            return "MENU " + String.join(",", entries) + " REGISTER " + (register ? "shown" : "hidden");
        });
    }

    private static Parent window(String text) {
        // Iterates over a copy of the window list, so windows that open or close during the scan
        // do not disturb the loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null && App.findAll(window.getScene().getRoot(), Label.class)
                    .stream().anyMatch(label -> text.equals(label.getText()))) {
                return window.getScene().getRoot();
            }
        }
        // null means no window showing yet has a label with exactly this text, and callers poll on
        // that.
        return null;
    }

    /**
     * Signs in with the account, reports the window and its startup files, then the drawer entries
     * the user can see whenever they change, and what the program tells the user, until it ends.
     */
    private static void station(String email, String password) throws Exception {
        App.open();
        App.typeLogin(email, password);
        // Waits for the drawer layout to exist and to be the centre of the primary stage's root,
        // so the later lookups in that layout find it.
        Fx.waitFor("the main layout", 120000, () -> Start.ACTUAL_BIG_LAYOUT != null
                && ((BorderPane) MaterialDesign.primary.getScene().getRoot()).getCenter() == Start.ACTUAL_BIG_LAYOUT);
        // Nothing is reported until the program's Firebase queries have loaded, so the drawer and
        // the users screen reflect the account's data.
        Fx.waitFor("the data", 120000, () -> FirebaseGlobal.queriesLoadedProperty().get());
        say("TITLE " + Fx.call(() -> MaterialDesign.primary.getTitle()));
        say("TEST MODE " + (Fx.call(() -> App.shows("MODO DE PRUEBAS ACTIVADO")) ? "shown" : "not shown"));
        say("ONINIT showNew=" + new FieldsFile("onInit").getValue("showNew"));
        for (String report : new String[]{"orden_compra.jasper", "cotizacion_real.jasper", "orden_venta.jasper"}) {
            try (InputStream in = Start.class.getResourceAsStream("/com/lanteria/cmcomercial/files/" + report)) {
                // Compares each report template in the program's resources, byte for byte, with
                // the file of that name in the process's working folder.
                say("TEMPLATE " + report + " " + (Arrays.equals(in.readAllBytes(), Files.readAllBytes(Paths.get(report)))
                        ? "copied" : "differs"));
            }
        }
        // The users screen is opened only when its drawer entry is visible to this account.
        if (Fx.call(() -> Start.ACTUAL_BIG_LAYOUT.getDrawerItemNode("Usuarios").isVisible())) {
            say("USERS " + usersScreen(email));
        }
        // drawer starts as null, so the first pass always reports the drawer; after that, a report
        // is made only when the visible set changes.
        String drawer = null;
        boolean told = false;
        // The loop never ends on its own; the process stops only when the program exits or the
        // test kills it.
        while (true) {
            String now = Fx.call(() -> {
                List<String> visible = new ArrayList<>();
                for (String pane : PANES) {
                    if (Start.ACTUAL_BIG_LAYOUT.getDrawerItemNode(pane) != null
                            && Start.ACTUAL_BIG_LAYOUT.getDrawerItemNode(pane).isVisible()) {
                        visible.add(pane);
                    }
                }
                return String.join(",", visible);
            });
            if (!now.equals(drawer)) {
                drawer = now;
                say("DRAWER " + drawer);
            }
            // The lost-access notice is reported only once, however long it stays on screen.
            if (!told && Fx.call(() -> App.shows("Has perdido acceso al sistema..."))) {
                told = true;
                say("TOLD Has perdido acceso al sistema...");
            }
            Thread.sleep(200);
        }
    }
}

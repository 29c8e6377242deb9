/*
 * Drives the whole desktop program for UI tests. open runs the program's setup once on the JavaFX
 * thread and waits for the sign-in screen. signIn logs in through typeLogin and waits for the main
 * layout and its data. The remaining helpers walk the scene graph to click and check. A static
 * block refuses System.exit from program code and records it in EXITS. Uncaught JavaFX-thread
 * errors collect in ERRORS.
 */
package com.lanteria.cmcomercial;

import com.lanteria.Fx;
import com.lanteria.StandIn;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.layouts.MaterialEditableLayout;
import com.lanteria.material.utils.UserAuth;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The program started behind the device authorization: what Start.start does before it, then what
 * its onSuccess does (initApp), once per test run; and the user's ways through it.
 */
public final class App {

    /**
     * signIn always logs in with these, so they must match an account in the database the tests
     * connect to.
     */
    public static final String EMAIL = "admin@cmcomercial.example";
    public static final String PASSWORD = "admin123";

    /**
     * Null until open builds the window, which is how open knows setup is still needed; the same
     * stage then serves the whole run.
     */
    private static Stage stage;

    /**
     * Exceptions thrown on the JavaFX thread since the program was opened.
     */
    public static final List<Throwable> ERRORS = new ArrayList<>();

    /**
     * The status of each System.exit the program asked for; the exit itself is refused, so that
     * the tests go on.
     */
    public static final List<Integer> EXITS = new CopyOnWriteArrayList<>();

    static {
        // Every permission is granted, so only checkExit can refuse anything.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkPermission(Permission permission, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // An exit is refused when some frame on the stack belongs to a com.lanteria. class
                // other than App. Prefix matching also excludes App$1, this manager's own frame,
                // which would otherwise refuse every exit. Exits from the test runner pass.
                for (StackTraceElement caller : new Throwable().getStackTrace()) {
                    if (caller.getClassName().startsWith("com.lanteria.") && !caller.getClassName().startsWith(App.class.getName())) {
                        EXITS.add(status);
                        throw new SecurityException("System.exit(" + status + ") refused in tests");
                    }
                }
            }
        });
    }

    private App() {
    }

    /**
     * The main window, on the sign-in screen until someone signs in.
     */
    public static synchronized Stage open() {
        if (stage == null) {
            StandIn.connect();
            Fx.run(() -> {
                // Set on the JavaFX thread itself so that later event errors land in ERRORS.
                // SecurityException is skipped because a refused exit throws it.
                Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> {
                    if (!(error instanceof SecurityException)) {
                        ERRORS.add(error);
                        error.printStackTrace();
                    }
                });
                Start start = new Start();
                setStartInstance(start);
                MaterialDesign.initSystemProperties();
                MaterialDesign.setToggleFullScreen(false);
                MaterialDesign.setShadowsOn(true);
                MaterialDesign.setAnimationType(20);
                MaterialDesign.setTooltipsOn(true);
                UserAuth.setup(R.FIREBASE_CONFIG);
                MaterialDesign.setPrimaryColorCode(MaterialColor.material.WHITE);
                FirebaseGlobal.getUserQuery();
                Updater.checkAndUpdate();
                Updater.setupUpdateNotifier();
                R.setApplicationClass(start);
                stage = new Stage();
                start.initApp(stage);
            });
            // Waits for the LoginLayout, an enabled password field and a loaded UserAuth script,
            // so typing right after cannot hit a half-ready form; it fails after 60 seconds.
            Fx.waitFor("the sign-in screen", 60000, () -> stage.isShowing() && find(LoginLayout.class) != null
                    && !find(PasswordField.class).isDisabled() && UserAuth.getScriptLoaded());
        }
        return stage;
    }

    /**
     * Start.start keeps itself for openFileInExplorer; so does this start.
     */
    private static void setStartInstance(Start start) {
        try {
            // The field is private, hence setAccessible; if the field is renamed, this fails with
            // IllegalStateException.
            Field field = Start.class.getDeclaredField("start");
            field.setAccessible(true);
            field.set(null, start);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Types the e-mail and password on the sign-in screen and presses "Acceder".
     */
    public static void typeLogin(String email, String password) {
        open();
        typeLogin(Fx.call(() -> find(LoginLayout.class)), email, password);
    }

    public static void typeLogin(LoginLayout login, String email, String password) {
        Fx.run(() -> {
            // The password field gets the password and every other text field gets the e-mail, so
            // the form is expected to hold just these two.
            for (TextField field : findAll(login, TextField.class)) {
                field.setText(field instanceof PasswordField ? password : email);
            }
            button(login, "Acceder").fire();
        });
    }

    /**
     * Signs in with the stand-in's account and waits for the main layout.
     */
    public static synchronized MaterialEditableLayout signIn() {
        // Sign-in is skipped while a main layout exists and the window still shows, so tests share
        // one session.
        if (Start.ACTUAL_BIG_LAYOUT == null || !Fx.call(() -> stage.isShowing())) {
            typeLogin(EMAIL, PASSWORD);
            // The layout must be the centre of the root BorderPane, not merely created.
            Fx.waitFor("the main layout", 60000, () -> Start.ACTUAL_BIG_LAYOUT != null
                    && ((BorderPane) stage.getScene().getRoot()).getCenter() == Start.ACTUAL_BIG_LAYOUT);
            // Waits until FirebaseGlobal reports its queries loaded, so tests can read the data
            // right away.
            Fx.waitFor("the data", 60000, () -> FirebaseGlobal.queriesLoadedProperty().get());
        }
        return Start.ACTUAL_BIG_LAYOUT;
    }

    /**
     * Clicks the drawer entry with this title and gives the pane it opened.
     */
    public static Node openPane(String title) {
        MaterialEditableLayout layout = signIn();
        return Fx.call(() -> {
            click(layout.getDrawerItemNode(title));
            // Read in the same JavaFX call as the click, so no other event runs between them.
            return ((Parent) layout.getCenter()).getChildrenUnmodifiable().get(0);
        });
    }

    public static void click(Node node) {
        // A single primary-button click at 0,0, with primaryButtonDown and synthesized true and
        // stillSincePress false.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /**
     * Whether a showing window holds this text (a toast, a dialog, a label of a pane).
     */
    public static boolean shows(String text) {
        // Walks a copy of the window list, because a window opening or closing during the search
        // would change the live list.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            if (window.isShowing() && window.getScene() != null && holds(window.getScene().getRoot(), text)) {
                return true;
            }
        }
        return false;
    }

    public static boolean holds(Node node, String text) {
        // Matches whole text exactly, on Labeled and Text nodes only; a text split across nodes is
        // not found.
        if (node instanceof Labeled && text.equals(((Labeled) node).getText())
                || node instanceof Text && text.equals(((Text) node).getText())) {
            return true;
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                if (holds(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> T find(Class<T> type) {
        // Depth-first search in child order, returning the first match or null. It must run on the
        // JavaFX thread after open, while stage is set.
        List<T> found = findAll(stage.getScene().getRoot(), type);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T> List<T> findAll(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T> void collect(Node node, Class<T> type, List<T> found) {
        // A node is added before its children, so a matching container precedes matches inside it.
        if (type.isInstance(node)) {
            found.add(type.cast(node));
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, type, found);
            }
        }
    }

    /**
     * Types the file's path in the desktop's save dialog whose title starts with these words, and
     * saves, as the user does (the keys go to the screen through xdotool).
     */
    public static void saveAs(String title, File file) throws Exception {
        // --sync waits for a window whose name matches and focuses it, and the pause gives the
        // dialog time to take keys. ctrl+a selects any name already in the field, so the typed
        // path replaces it.
        xdotool("search", "--sync", "--name", title, "windowfocus", "--sync");
        Thread.sleep(500);
        xdotool("key", "ctrl+a");
        xdotool("type", file.getPath());
        xdotool("key", "Return");
    }

    private static void xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(args));
        // Only the 60-second limit is checked here, and xdotool's output goes to the test console.
        if (!new ProcessBuilder(command).inheritIO().start().waitFor(60, TimeUnit.SECONDS)) {
            throw new AssertionError("xdotool " + command + " did not end");
        }
    }

    /**
     * Returns the first button in depth-first order whose text equals this text exactly; no match
     * fails the test.
     */
    public static Button button(Node root, String text) {
        for (Button button : findAll(root, Button.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("No button " + text);
    }
}

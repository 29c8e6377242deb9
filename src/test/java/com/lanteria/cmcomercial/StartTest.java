/*
 * Ordered tests that share one running program: a wrong password, an account with no access
 * profile, a full sign-in that opens every drawer pane, and a sign-out followed by a new sign-in
 * so later tests still have a user. The order matters: the first two expect
 * Start.ACTUAL_BIG_LAYOUT to still be null, meaning no main window has been built. Program exits
 * are observed as new entries in App.EXITS. Auth callbacks are bridged to CompletableFutures, with
 * failOn turning an auth error into a failed wait.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.menu.MaterialMenuItem;
import com.lanteria.material.layouts.MaterialEditableLayout;
import com.lanteria.material.utils.AuthErrorEvent;
import com.lanteria.material.utils.AuthErrorHandler;
import com.lanteria.material.utils.AuthSuccessEvent;
import com.lanteria.material.utils.AuthSuccessHandler;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.User;
import com.lanteria.material.utils.UserAuth;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.layout.Pane;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The start behind the device authorization: sign-in, the data load, the main window and its
 * drawer, sign-out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class StartTest {

    @Test
    @Order(1)
    public void aWrongPasswordIsShownOnTheSignInScreen() {
        // Types into the program's own sign-in screen.
        App.typeLogin(App.EMAIL, "not-the-password");
        Fx.waitFor("the wrong-password error", 30000, () -> App.shows("Contraseña incorrecta"));
        // No main window may have been built after a refused password.
        assertEquals(null, Start.ACTUAL_BIG_LAYOUT);
    }

    @Test
    @Order(2)
    public void anAccountWithoutAccessProfileIsRefused() throws Exception {
        App.open();
        // nanoTime makes the address new on every run.
        String email = "sin.perfil." + System.nanoTime() + "@cmcomercial.example";
        CompletableFuture<String> uid = new CompletableFuture<>();
        // The new account's uid arrives through the success handler. On an auth error, failOn
        // completes the future exceptionally, so uid.get throws an ExecutionException instead of
        // waiting out its 60 s.
        Fx.run(() -> UserAuth.createUser("Sin perfil", email, "clave123", new AuthSuccessHandler<User>() {
            @Override
            public void handle(AuthSuccessEvent<User> event) {
                uid.complete(event.getResult().getUid());
            }
        }, failOn(uid)));
        // The user record has only a name and e-mail, with no access profile.
        Map<String, Object> record = new HashMap<>();
        record.put("name", "Sin perfil");
        record.put("email", email);
        Firebase.getReference("users/" + uid.get(60, TimeUnit.SECONDS)).setValueAsync(record).get(30, TimeUnit.SECONDS);
        // getNow(null) is safe here because uid.get already completed above.
        Fx.waitFor("the record in the user list", 30000, () -> FirebaseGlobal.findUserById(uid.getNow(null)) != null);

        // Exits counted before the refusal, so only the exit it causes is awaited.
        int exits = App.EXITS.size();
        // A sign-in screen of its own: the refusal leaves its form locked until the program ends.
        LoginLayout login = Fx.call(() -> new LoginLayout() {
            @Override
            public Pane onLoggedIn(User user) {
                return null;
            }
        });
        App.typeLogin(login, email, "clave123");
        // The refusal message includes a line break and must match exactly.
        Fx.waitFor("the refusal", 30000, () -> App.shows("No tienes permitido acceder al sistema.\nEsta ventana se cerrará."));
        Fx.waitFor("the program's exit", 30000, () -> App.EXITS.size() > exits);
        assertEquals(null, Start.ACTUAL_BIG_LAYOUT);
    }

    @Test
    @Order(3)
    public void signingInOpensTheMainWindowWithEveryPane() {
        // App.signIn returns the main layout whose drawer is checked below.
        MaterialEditableLayout layout = App.signIn();
        assertTrue(Fx.call(() -> App.shows("Administrador - " + App.EMAIL)));
        assertTrue(Fx.call(() -> R.firebase.getConnected()));
        // Every one of these 14 drawer titles must have an item, and each must open a
        // MaterialTabPane.
        String[] titles = {"Inicio", "Artículos", "Punto de Venta", "Ventas", "Compras", "Clientes", "Proveedores",
            "Comisiones", "Gastos facturados", "Caja chica", "Cuentas de capital", "Metas", "Usuarios", "Configuración"};
        for (String title : titles) {
            assertNotNull(Fx.call(() -> layout.getDrawerItemNode(title)), title);
            Object pane = App.openPane(title);
            assertTrue(pane instanceof MaterialTabPane, title);
            Fx.run(() -> { });
        }
        // App.ERRORS collects exceptions raised while the panes opened; the message is built only
        // if the check fails.
        assertTrue(App.ERRORS.isEmpty(), () -> "Exceptions: " + App.ERRORS);
    }

    @Test
    @Order(4)
    public void signingOutEndsTheSession() throws Exception {
        App.signIn();
        int exits = App.EXITS.size();
        // Clicks the drawer menu item containing the label "Cerrar sesión". get() throws if there
        // is no such item.
        Fx.run(() -> App.click(App.findAll(Start.ACTUAL_BIG_LAYOUT.getDrawer(), MaterialMenuItem.class).stream()
                .filter(item -> App.findAll(item, javafx.scene.control.Label.class).stream()
                        .anyMatch(label -> label.getText().equals("Cerrar sesión"))).findFirst().get()));
        // The sign-out clears the current user, and then the program exits.
        Fx.waitFor("the sign-out", 30000, () -> UserAuth.getCurrentUser() == null);
        Fx.waitFor("the program's exit", 30000, () -> App.EXITS.size() > exits);
        // Later tests run on the same program: sign in again as the program does.
        CompletableFuture<Object> back = new CompletableFuture<>();
        // Signs back in with the test account; a failed sign-in fails the test through failOn.
        Fx.run(() -> UserAuth.loginUser(App.EMAIL, App.PASSWORD, new AuthSuccessHandler<User>() {
            @Override
            public void handle(AuthSuccessEvent<User> event) {
                back.complete(event.getResult());
            }
        }, failOn(back)));
        assertFalse(back.get(60, TimeUnit.SECONDS) == null);
    }

    /**
     * Completes the future with an AssertionError carrying the auth error, so a waiting get fails
     * at once with that cause.
     */
    private static AuthErrorHandler failOn(CompletableFuture<?> future) {
        return new AuthErrorHandler() {
            @Override
            public void handle(AuthErrorEvent event) {
                future.completeExceptionally(new AssertionError(event.getError()));
            }
        };
    }
}

/*
 * Checks sign-in through UserAuth, which runs the sign-in page in a web engine. loadPage copies
 * the page into .web, sets up UserAuth with a JavaScript config, starts the engine on the JavaFX
 * thread, and waits until the scripts report loaded; only then is loginUser called. A successful
 * login hands a User to the success handler and sets the current user. A failed one hands over an
 * AuthErrorEvent whose AuthError names the cause.
 */
package com.lanteria.material.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Signs in through the sign-in page against the stand-in's seed account.
 */
class UserAuthTest {

    private static final String SEED_UID = "rtsg54kSP8FOINPYafixVDoV2F60";
    private static final String SEED_EMAIL = "admin@cmcomercial.example";

    /**
     * Runs once for the class, so both tests share one loaded page and engine.
     */
    @BeforeAll
    static void loadPage() throws Exception {
        // The page the program copies to its working folder at start.
        try (InputStream in = UserAuthTest.class.getResourceAsStream("/com/lanteria/cmcomercial/files/web/index.html")) {
            Files.createDirectories(Path.of(".web"));
            Files.copy(in, Path.of(".web/index.html"), StandardCopyOption.REPLACE_EXISTING);
        }
        UserAuth.setup(FirebaseConfig.getJavascriptConfig("cmcomercial-tienda", "cmcomercial-web-key", "100000000001"));
        Fx.run(UserAuth::initEngine);
        // Allows up to 60 seconds, since loginUser is only called after the page's scripts have
        // loaded.
        Fx.waitFor("the sign-in scripts", 60000, UserAuth::getScriptLoaded);
    }

    @Test
    void loginSetsTheCurrentUser() {
        AtomicReference<User> result = new AtomicReference<>();
        // The error handler is null because only success is awaited here; a failure would show as
        // the 30-second wait timing out.
        Fx.run(() -> UserAuth.loginUser(SEED_EMAIL, "admin123", new AuthSuccessHandler<User>() {
            @Override
            public void handle(AuthSuccessEvent<User> e) {
                result.set(e.getResult());
            }
        }, null));
        Fx.waitFor("the sign-in", 30000, () -> result.get() != null);
        assertEquals(SEED_UID, result.get().getUid());
        // The current user is read on the JavaFX thread through Fx.call, and it must match the
        // user given to the handler.
        assertEquals(SEED_UID, Fx.call(() -> UserAuth.getCurrentUser().getUid()));
        assertEquals(SEED_EMAIL, Fx.call(() -> UserAuth.getCurrentUser().getEmail()));
    }

    @Test
    void failedLoginsEndInTheMappedErrors() {
        assertEquals(AuthError.WRONG_PASSWORD, failedLogin(SEED_EMAIL, "wrong-password"));
        // An unknown address gives USER_NOT_FOUND, while the known address with a wrong password
        // gives WRONG_PASSWORD.
        assertEquals(AuthError.USER_NOT_FOUND, failedLogin("nadie@cmcomercial.example", "admin123"));
    }

    /**
     * Passes no success handler and returns the error carried by the first failure event.
     */
    private static AuthError failedLogin(String email, String password) {
        AtomicReference<AuthErrorEvent> error = new AtomicReference<>();
        Fx.run(() -> UserAuth.loginUser(email, password, null, new AuthErrorHandler() {
            @Override
            public void handle(AuthErrorEvent e) {
                error.set(e);
            }
        }));
        Fx.waitFor("the sign-in error", 30000, () -> error.get() != null);
        return error.get().getError();
    }
}

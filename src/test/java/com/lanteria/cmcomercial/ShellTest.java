/*
 * Tests the window around the screens. Some tests drive a LoginLayout or the signed-in main window
 * inside this JVM through the App helpers. Others start separate programs with Workstation in a
 * temporary folder and check their exit status and the lines they print. Before such a start,
 * FieldsFile writes the .hashes or testing files that the program reads from that folder.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.database.FirebaseDatabase;
import com.lanteria.Fx;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.utils.User;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's window around the screens: the sign-in form's checks, the device authorization
 * prompt, what a start sets up in its working folder, the connection indicator and the exit after
 * idle time. (StartTest takes the sign-in, the drawer and the sign-out.)
 */
class ShellTest {

    /**
     * A new empty folder for each test, used as the started program's working folder.
     */
    @TempDir
    Path folder;

    /**
     * Only a visible label with exactly this text counts.
     */
    private static boolean showsLabel(Node root, String text) {
        return App.findAll(root, Label.class).stream().anyMatch(label -> label.isVisible() && text.equals(label.getText()));
    }

    /**
     * Usable means every text field is enabled and the Acceder button is enabled.
     */
    private static boolean formUsable(Node login) {
        return App.findAll(login, TextField.class).stream().noneMatch(Node::isDisabled) && !App.button(login, "Acceder").isDisabled();
    }

    @Test
    void anEmptyFieldIsPointedOutAndTheFormStaysUsable() {
        App.open();
        // A sign-in screen built in the test, with onLoggedIn returning null.
        LoginLayout login = Fx.call(() -> new LoginLayout() {
            @Override
            public Pane onLoggedIn(User user) {
                return null;
            }
        });
        // Waits until the form is usable before typing, for up to 30 s.
        Fx.waitFor("the form", 30000, () -> formUsable(login));

        // An e-mail of only spaces is treated as empty.
        App.typeLogin(login, "   ", "clave123");
        assertTrue(Fx.call(() -> showsLabel(login, "Escribe un correo")));
        assertTrue(Fx.call(() -> formUsable(login)), "The form is locked after a missing e-mail");

        // A valid e-mail with an empty password checks the second message.
        App.typeLogin(login, App.EMAIL, "");
        assertTrue(Fx.call(() -> showsLabel(login, "Escribe tu contraseña")));
        assertTrue(Fx.call(() -> formUsable(login)), "The form is locked after a missing password");
    }

    @Test
    void aWrongAuthorizationCodeIsRefusedAndTheProgramStaysClosed() throws Exception {
        // A device whose code is still awaited; its hash comes from no code at all.
        FieldsFile hashes = new FieldsFile(folder.resolve(".hashes").toString());
        // A random long key and a 32-hex-character hash put the device in the awaiting-code state.
        hashes.setValue("longKey", UUID.randomUUID().toString());
        hashes.setValue("hash", UUID.randomUUID().toString().replace("-", ""));

        // Started without credentials, so the program stops at the authorization prompt.
        Workstation device = Workstation.start(folder, "device");
        try {
            // await returns the first printed report that matches, and it must say the main window
            // was not shown.
            assertEquals("REFUSED main window not shown", device.await("the refused code", report -> report.startsWith("REFUSED")));
            // Closing the prompt ends the program.
            assertEquals(Integer.valueOf(0), device.exitStatus(60));
            assertFalse(device.printed("@@ STILL RUNNING"));
        } finally {
            device.stop();
        }
        // The refused run leaves the code it was given stored as shortKey.
        assertEquals("ZZ99ZZ99", hashes.getValue("shortKey"));

        // With the wrong code stored, the next start ends at once, without a prompt.
        Workstation again = Workstation.start(folder, "device");
        try {
            // The second start must end with status 0, print the wrong-code message and never
            // print "@@ STARTED".
            assertEquals(Integer.valueOf(0), again.exitStatus(120));
            assertTrue(again.printed("Código de verificación incorrecto"));
            assertFalse(again.printed("@@ STARTED"));
        } finally {
            again.stop();
        }
    }

    @Test
    void anotherComputerStartsInTestModeWithItsTemplatesAndFirstRunPassed() throws Exception {
        // Setting on=true in the testing file makes the program report test mode.
        new FieldsFile(folder.resolve("testing").toString()).setValue("on", "true");
        // An old orden_venta.jasper is written first; its "copied" report shows that an existing
        // template is replaced.
        Files.write(folder.resolve("orden_venta.jasper"), "plantilla vieja".getBytes());

        Workstation station = Workstation.start(folder, "station", App.EMAIL, App.PASSWORD);
        try {
            // The title is the company name followed by the running version.
            assertEquals("TITLE " + R.COMPANY_NAME + " " + Updater.versionActual, station.await("the title", report -> report.startsWith("TITLE")));
            assertEquals("TEST MODE shown", station.await("the test mode", report -> report.startsWith("TEST MODE")));
            // showNew=false means the first-run screen is skipped.
            assertEquals("ONINIT showNew=false", station.await("the first-run flag", report -> report.startsWith("ONINIT")));
            for (String template : List.of("orden_compra.jasper", "cotizacion_real.jasper", "orden_venta.jasper")) {
                assertEquals("TEMPLATE " + template + " copied", station.await(template, report -> report.startsWith("TEMPLATE " + template)));
            }
        } finally {
            station.stop();
        }
    }

    /**
     * Finds the toolbar icon button whose tooltip, kept in the node's properties under that key,
     * reads either Conectado or Sin conexión.
     */
    private static MaterialIconButton connectionButton() {
        for (MaterialIconButton button : App.findAll(Start.ACTUAL_BIG_LAYOUT.getToolbar(), MaterialIconButton.class)) {
            Tooltip tooltip = (Tooltip) button.getProperties().get("javafx.scene.control.Tooltip");
            if (tooltip != null && (tooltip.getText().equals("Conectado") || tooltip.getText().equals("Sin conexión"))) {
                return button;
            }
        }
        throw new AssertionError("No connection indicator");
    }

    /**
     * The indicator's current tooltip text.
     */
    private static String connection() {
        return ((Tooltip) connectionButton().getProperties().get("javafx.scene.control.Tooltip")).getText();
    }

    @Test
    void losingTheDatabaseShowsTheOfflineNoticeUntilItIsBack() {
        App.signIn();
        assertEquals("Conectado", Fx.call(ShellTest::connection));
        try {
            // goOffline cuts the whole database instance. The finally block brings it back online
            // even if the wait fails.
            FirebaseDatabase.getInstance().goOffline();
            Fx.waitFor("the offline notice", 30000, () -> App.shows("Sin conexión a internet") && connection().equals("Sin conexión"));
        } finally {
            FirebaseDatabase.getInstance().goOnline();
        }
        // Back online, both the notice and the tooltip must return to their connected state.
        Fx.waitFor("the notice to go", 30000, () -> !App.shows("Sin conexión a internet") && connection().equals("Conectado"));
    }

    @Test
    void theProgramEndsAfterTheIdleTimeOfTheSettings() throws Exception {
        App.signIn();
        int idle = FirebaseGlobal.settings.getTurnDownTime();
        // The exit count before the test, so only a later exit is counted.
        int exits = App.EXITS.size();
        try {
            // Another computer sets a new idle time: this program takes it.
            com.lanteria.material.utils.Firebase.getReference("settings/turnDownTime").setValueAsync(idle + 1).get();
            Fx.waitFor("the new idle time", 30000, () -> FirebaseGlobal.settings.getTurnDownTime() == idle + 1);
            // Only here, two seconds without input end the program.
            Fx.run(() -> FirebaseGlobal.settings.setTurnDownTime(2));
            Fx.waitFor("the exit", 30000, () -> App.EXITS.size() > exits);
        } finally {
            // Restores the settings first, then the database value.
            Fx.run(() -> FirebaseGlobal.settings.setTurnDownTime(idle));
            com.lanteria.material.utils.Firebase.getReference("settings/turnDownTime").setValueAsync(idle).get();
        }
        // The exit recorded after the count must have status 0.
        assertEquals(0, (int) App.EXITS.get(exits));
    }
}

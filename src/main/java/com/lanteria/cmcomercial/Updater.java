package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialToast;

import javafx.scene.input.KeyEvent;

/**
 * The program's version and its update checks. No update source is configured, so the running
 * version is always the latest one and the checks find nothing to install.
 */
public class Updater {

    /**
     * The running version, shown in the window title.
     */
    public static final String versionActual = "1.0";

    /**
     * Run at start, before the main window: would install a newer version; there is none to
     * compare with.
     */
    public static void checkAndUpdate() {
    }

    /**
     * Run at start: would watch for versions published while the program is open; there is no
     * source to watch.
     */
    public static void setupUpdateNotifier() {
    }

    /**
     * Run when the main window is shown: would tell about a newer version; with no update source
     * there is none. With notifyIfCurrent the user is told that the version is current.
     */
    public static void checkForUpdates(boolean notifyIfCurrent) {
        // Without notifyIfCurrent the check stays silent, since there is never a newer version to
        // report.
        if (notifyIfCurrent) {
            new MaterialToast("Tienes la versión más reciente (" + versionActual + ")").unhide();
        }
    }

    /**
     * Shows what this version brings; LoginDialog opens it the first time the program starts.
     */
    public static void openNewsDialog() {
        // The four handlers are left empty because the dialog only shows text and closes with its
        // one button.
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Novedades de la versión " + versionActual,
                "Bienvenido a " + R.COMPANY_NAME + ". Desde el menú lateral puedes administrar artículos, "
                + "ventas, compras, clientes, proveedores, gastos, cuentas de capital, metas y usuarios.",
                "Aceptar") {
            @Override
            public void onDialogShown() {
            }

            @Override
            public void onDialogHidden() {
            }

            @Override
            public void onDialogKeyReleased(KeyEvent keyEvent) {
            }

            @Override
            public void onDialogKeyPressed(KeyEvent keyEvent) {
            }
        };
        dialog.unhide();
    }
}

/*
 * Opens the Configuración pane, checks that its fields show the values held in
 * FirebaseGlobal.settings, then presses Guardar with rejected input and with valid input. It
 * checks the on-screen errors, the confirmation notice and the values in the database. Fields are
 * found by their caption, and an error counts as any visible Label inside the field other than
 * that caption. The finally block puts back the idle time in the database and both values in the
 * settings, so later tests see what they had.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.articles.ListaPrecios;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;

import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import org.junit.jupiter.api.Test;

/**
 * Configuración: the shop-wide settings it shows, checks and saves.
 */
class SettingsTabPaneTest {

    /**
     * The captions must match the labels exactly, because field() compares them with equals.
     */
    private static final String IDLE = "Segundos de inactividad antes de cerrar el programa";
    private static final String PROFIT = "Porcentaje de ganancia";

    /**
     * The first text field whose label equals the caption. get() throws NoSuchElementException if
     * none does.
     */
    private static MaterialTextField field(Pane pane, String caption) {
        return App.findAll(pane, MaterialTextField.class).stream()
                .filter(field -> caption.equals(field.getLabel().getText())).findFirst().get();
    }

    private static boolean showsError(MaterialTextField field) {
        return App.findAll(field, Label.class).stream().anyMatch(label -> label != field.getLabel() && label.isVisible());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSettingsInForceAreShownCheckedAndSaved() throws Exception {
        Pane pane = (Pane) App.openPane("Configuración");
        // The values in force are read before any edit, both to compare with and to restore in
        // finally.
        int idle = FirebaseGlobal.settings.getTurnDownTime();
        double profit = FirebaseGlobal.settings.getProfitPercentage();
        String lista = FirebaseGlobal.settings.getDefaultListId();
        // Fields show String.valueOf of the stored value, so a percentage of 30 shows as "30.0".
        assertEquals(String.valueOf(idle), Fx.call(() -> field(pane, IDLE).getText()));
        assertEquals(String.valueOf(profit), Fx.call(() -> field(pane, PROFIT).getText()));
        // The first selector in the pane is taken as the price list, and its selected list must be
        // the default one.
        assertEquals(lista, Fx.call(() -> ((MaterialSelector<ListaPrecios>) App.findAll(pane, MaterialSelector.class).get(0))
                .getSelectionModel().getSelectedItem().getKey()));
        try {
            // No idle time, then a percentage that is no number: nothing is written.
            Fx.run(() -> {
                // An idle time of 0 is refused.
                field(pane, IDLE).setText("0");
                App.button(pane, "Guardar").fire();
            });
            assertTrue(Fx.call(() -> showsError(field(pane, IDLE))));
            Fx.run(() -> {
                // The idle time is now valid, so only the malformed percentage "3.5.1" can block
                // the save.
                field(pane, IDLE).setText(String.valueOf(idle + 1));
                field(pane, PROFIT).setText("3.5.1");
                App.button(pane, "Guardar").fire();
            });
            assertTrue(Fx.call(() -> showsError(field(pane, PROFIT))));
            assertFalse(Fx.call(() -> App.shows("Configuración guardada")));
            // The database still has the old idle time: the valid idle from this attempt was not
            // written because the percentage failed.
            assertEquals(idle, ((Number) StandInData.read(Firebase.getReference("settings/turnDownTime"))).intValue());

            // The percentage goes to the settings, which store each change themselves; the other
            // programs running store again what they receive, so the stored value is theirs too.
            double saved = Fx.call(() -> {
                // The result is read from the settings right after the click, in the same Fx.call.
                field(pane, PROFIT).setText(String.valueOf(profit + 1.5));
                App.button(pane, "Guardar").fire();
                return FirebaseGlobal.settings.getProfitPercentage();
            });
            assertEquals(profit + 1.5, saved, 0.001);
            assertTrue(Fx.call(() -> App.shows("Configuración guardada")));
            // readWhen polls for up to 30 s, because the database write arrives after the click.
            assertEquals(idle + 1, ((Number) StandInData.readWhen("settings/turnDownTime", idle + 1)).intValue());
            assertEquals(idle + 1, FirebaseGlobal.settings.getTurnDownTime());
            // The default list is untouched by a save that did not change it.
            assertEquals(lista, StandInData.read(Firebase.getReference("settings/defaultListId")));

            // Changed on another computer, the value shows when the window is opened again.
            Firebase.getReference("settings/turnDownTime").setValueAsync(idle + 7).get();
            Fx.waitFor("the other computer's idle time", 30000, () -> FirebaseGlobal.settings.getTurnDownTime() == idle + 7);
            // Switching to Inicio and back must refresh the values; the check still reads the pane
            // obtained at the start.
            App.openPane("Inicio");
            App.openPane("Configuración");
            assertEquals(String.valueOf(idle + 7), Fx.call(() -> field(pane, IDLE).getText()));
        } finally {
            // The database is restored first, then the settings, even when an assertion above
            // fails.
            Firebase.getReference("settings/turnDownTime").setValueAsync(idle).get();
            Fx.run(() -> {
                FirebaseGlobal.settings.setTurnDownTime(idle);
                FirebaseGlobal.settings.setProfitPercentage(profit);
            });
        }
    }
}

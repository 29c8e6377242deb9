/*
 * Walks a weekly goal through the Metas screen. The add dialog first refuses a blank message, then
 * stores a padded one, which the test finds under metas by its message. The test then sees the
 * goal listed as just made and deletes it from its row. Finally it checks that the record and the
 * row are gone with no new exceptions.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.firebase.database.Query;
import com.lanteria.Fx;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.utils.Firebase;

import java.util.Map;

import javafx.scene.Parent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.Test;

/**
 * Metas: adding a weekly goal, the list with its age, and deleting it.
 */
class MetasTest {

    @Test
    void aGoalIsAddedListedWithItsAgeAndDeleted() throws Exception {
        // Exceptions already logged before this test; only ones logged after this point fail the
        // check at the end.
        int errors = App.ERRORS.size();
        Parent pane = (Parent) App.openPane("Metas");
        String mensaje = StandInData.unique("Vender 50 cajas esta semana ");
        Fx.run(() -> App.findAll(pane, MaterialFloatingButton.class).get(0).fire());
        Parent dialog = MoneyScreens.window("Nuevo objetivo");
        Fx.run(() -> App.findAll(dialog, TextArea.class).get(0).setText("  "));
        Fx.run(() -> App.button(dialog, "Agregar").fire());
        Fx.waitFor("the empty notice", 30000, () -> App.shows("No puedes agregar un objetivo vacío"));
        // A trailing space is typed, but the query below looks for the message without it, so the
        // stored text must be trimmed.
        Fx.run(() -> App.findAll(dialog, TextArea.class).get(0).setText(mensaje + " "));
        Fx.run(() -> App.button(dialog, "Agregar").fire());

        Query query = Firebase.getReference("metas").orderByChild("mensaje").equalTo(mensaje);
        Map<?, ?> records = (Map<?, ?>) StandInData.when(query, v -> v != null);
        // The message is unique, so the first key among the matching records is the goal just
        // added.
        String key = (String) records.keySet().iterator().next();
        assertTrue(((Map<?, ?>) records.get(key)).get("timeStamp") instanceof Number);
        Meta meta = MoneyScreens.listed(pane, Meta.class, m -> key.equals(m.getKey()));
        Parent row = MoneyScreens.row(pane, meta);
        assertTrue(Fx.call(() -> App.shows(mensaje) && App.findAll(row, javafx.scene.control.Label.class).stream()
                .anyMatch(l -> "Hace un momento".equals(l.getText()))));

        Fx.run(() -> App.findAll(row, MaterialIconButton.class).get(0).fire());
        assertEquals(null, StandInData.when(Firebase.getReference("metas/" + key), v -> v == null));
        Fx.waitFor("the goal out of the list", 30000, () -> App.findAll(pane, TableView.class).stream()
                .noneMatch(t -> t.getItems().contains(meta)));
        MoneyScreens.noErrorsSince(errors);
    }
}

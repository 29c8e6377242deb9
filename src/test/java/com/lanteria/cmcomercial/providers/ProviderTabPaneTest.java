/*
 * Drives the provider screen end to end through its widgets and then checks the stored record. The
 * test opens the pane, adds a provider from the dialog, edits fields in the drawer and deletes the
 * provider through the drawer's menu. The helpers table and row find a provider's row by its
 * nombreComercial in the list's central TableView, and the waits poll row until the list catches
 * up with each write. The size of App.ERRORS is taken at the start so the last assertion looks
 * only at errors raised during this test.
 */
package com.lanteria.cmcomercial.providers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ClienteTabPaneTest;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * The "Proveedores" screen as a user runs it: the new-provider dialog, the list and the provider's
 * drawer with its data and its delete menu.
 */
public class ProviderTabPaneTest {

    @Test
    public void aProviderIsCreatedEditedAndDeleted() throws Exception {
        Node pane = App.openPane("Proveedores");
        // The list pane itself is kept so the drawer state (getActual, getRight) can be read
        // straight from it later.
        ProveedorListPane list = Fx.call(() -> App.findAll(pane, ProveedorListPane.class).get(0));
        // Earlier tests may have left entries in App.ERRORS, so only the entries added after this
        // size are compared at the end.
        int errors = Fx.call(App.ERRORS::size);
        String name = StandInData.unique("Proveedor ");
        Fx.run(() -> App.find(MaterialFloatingButton.class).fire());
        // Pressing Agregar while the name is still empty must be refused with the toast before a
        // valid name is tried.
        Fx.run(() -> App.button(ClienteTabPaneTest.window("Agregar proveedor"), "Agregar").fire());
        Fx.waitFor("the empty-name toast", 30000, () -> App.shows("Debes llenar todos los campos"));
        // Enter in the name field adds it as the button does.
        Fx.run(() -> {
            TextField field = App.findAll(ClienteTabPaneTest.window("Agregar proveedor"), TextField.class).get(0);
            // The surrounding spaces are deliberate: row() and the stored nombreComercial are
            // compared with the bare name, so the dialog is expected to trim what it stores.
            field.setText("  " + name + " ");
            field.fireEvent(new javafx.event.ActionEvent());
        });
        Fx.waitFor("the dialog to close", 30000, () -> !App.shows("Agregar proveedor"));
        Fx.waitFor("the provider's row", 30000, () -> row(list, name) >= 0);
        // The row's item gives the database key, so every later read goes straight to
        // providers/<key>/.
        Provider provider = Fx.call(() -> (Provider) table(list).getItems().get(row(list, name)));
        String path = "providers/" + provider.getKey() + "/";
        // readWhen is given the expected value, so the dialog's write has time to arrive before
        // the comparison.
        assertEquals(name, StandInData.readWhen(path + "nombreComercial", name));

        // The drawer counts as open only when it is visible and its current provider is this very
        // object.
        ClienteTabPaneTest.clickRow(table(list), Fx.call(() -> row(list, name)));
        Fx.waitFor("the provider's drawer", 30000, () -> list.getActual() == provider && list.getRight().isVisible());
        assertTrue(ClienteTabPaneTest.edit(list, "Datos principales", "Razón social", "Distribuidora del Centro SA"));
        // edit returns false when the field refuses the value; the RFC differing only in its last
        // character must be refused and the next one accepted.
        assertFalse(ClienteTabPaneTest.edit(list, "Datos principales", "RFC", "SAT970701NN4"), "a wrong check digit");
        assertTrue(ClienteTabPaneTest.edit(list, "Datos principales", "RFC", "SAT970701NN3"));
        assertTrue(ClienteTabPaneTest.edit(list, "Dirección de recepción", "Calle", "Bodega 4"));
        assertTrue(ClienteTabPaneTest.edit(list, "Dirección de facturación", "Email", "facturas@proveedor.example"));
        assertTrue(ClienteTabPaneTest.edit(list, "Datos de cobranza", "Teléfono", "55 1234 5678"));
        // The trade name is changed last; from here on the row is looked up under the new name.
        assertTrue(ClienteTabPaneTest.edit(list, "Datos principales", "Nombre comercial", name + " nuevo"));

        assertEquals(name + " nuevo", StandInData.readWhen(path + "nombreComercial", name + " nuevo"));
        // The earlier fields are read only once: by the time the renamed trade name is stored,
        // these edits are expected to be stored too.
        assertEquals("Distribuidora del Centro SA", StandInData.read(Firebase.getReference(path + "razonSocial")));
        assertEquals("SAT970701NN3", StandInData.read(Firebase.getReference(path + "rfc")));
        assertEquals("Bodega 4", StandInData.read(Firebase.getReference(path + "recepcion/calle")));
        assertEquals("facturas@proveedor.example", StandInData.read(Firebase.getReference(path + "facturacion/email")));
        assertEquals("55 1234 5678", StandInData.read(Firebase.getReference(path + "telefonoCobranza")));
        Fx.waitFor("the renamed row", 30000, () -> row(list, name + " nuevo") >= 0);

        // Icon buttons inside MaterialEditableText fields (their grandparent) are skipped, leaving
        // the drawer's menu button as the first one.
        Fx.run(() -> App.findAll(list.getRight(), MaterialIconButton.class).stream()
                .filter(b -> !(b.getParent().getParent() instanceof MaterialEditableText)).findFirst().get().fire());
        Fx.run(() -> App.click(App.findAll(ClienteTabPaneTest.window("Eliminar cliente"), MaterialDropdownMenuItem.class).get(0)));
        // The confirmation must name the provider by its new trade name.
        Fx.waitFor("the confirmation", 30000, () -> App.shows("¿Está seguro de eliminar al proveedor " + name + " nuevo?"));
        Fx.run(() -> App.button(ClienteTabPaneTest.window("Confirmar eliminación"), "Eliminar").fire());
        // Null as the expected value waits until the whole provider node has been removed.
        assertNull(StandInData.readWhen("providers/" + provider.getKey(), null));
        Fx.waitFor("the row to go", 30000, () -> row(list, name + " nuevo") < 0);
        // The sublist is copied inside the call so that the compared list no longer depends on
        // App.ERRORS afterwards.
        assertEquals(List.of(), Fx.call(() -> new ArrayList<>(App.ERRORS.subList(errors, App.ERRORS.size()))));
    }

    static TableView<?> table(ProveedorListPane list) {
        // The cast relies on the list pane holding its table as its center node.
        return (TableView<?>) list.getCenter();
    }

    /**
     * Linear scan returning the first index whose provider has exactly this trade name, or -1;
     * each item is cast to Provider.
     */
    static int row(ProveedorListPane list, String name) {
        List<?> items = table(list).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(((Provider) items.get(i)).getNombreComercial())) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Tests VentaCancelDialog on its own, with a sale built in memory that has 1000 in total and one
 * payment of 300 from one bank. paidSale fills in the radio buttons and bank selector that the
 * dialog reads from the Venta. dialog builds the confirm box and a hidden progress pane around it.
 * Recovering the payments is refused while the bank holds less than 300, and otherwise takes 300
 * from its capital. Leaving the payments alone cancels the sale without touching the bank. Either
 * way the sale is copied under "sales-cancelled".
 */
package com.lanteria.cmcomercial.venta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.Abono;
import com.lanteria.cmcomercial.Banco;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.utils.Firebase;

import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class VentaCancelDialogTest {

    /**
     * Signs in once, because cancelling writes to "bancos" and "sales-cancelled" on the server.
     */
    @BeforeAll
    static void signIn() {
        StandInData.signIn();
    }

    /**
     * A sale with 300 paid and the choices Venta.cancelTheVenta puts in the dialog.
     */
    private static Venta paidSale(Banco banco, boolean recover) {
        Venta venta = new Venta();
        // Numbered and with a client, as the sales lists of the program expect every sale.
        venta.setKey("V" + System.nanoTime());
        // getCliente() is used right after this, so the client must be set before its id and name.
        venta.setCliente(new ClienteSpawn());
        venta.getCliente().setId(StandInData.unique("C"));
        venta.getCliente().setName(StandInData.unique("Cliente "));
        // With a total of 1000 and a payment of 300, there is 300 to give back on cancelling.
        venta.setTotalManual(1000);
        Abono abono = new Abono();
        abono.setCantidadAbonada(300);
        abono.setBanco(banco);
        venta.addAbono(abono);
        // The controls are made on the FX thread. Both radios share one ToggleGroup, so selecting
        // one deselects the other.
        Fx.run(() -> {
            ToggleGroup group = new ToggleGroup();
            MaterialRadioButton ignore = new MaterialRadioButton("No hacer nada");
            ignore.setToggleGroup(group);
            // The dialog reads buttonPay to decide whether payments are recovered.
            venta.buttonPay = new MaterialRadioButton("Recuperar abonos");
            venta.buttonPay.setToggleGroup(group);
            (recover ? venta.buttonPay : ignore).setSelected(true);
            // The selector holds only this bank and has it selected, so the payment returns to the
            // same account.
            venta.bancoSelector = new MaterialSelector<>();
            venta.bancoSelector.addItem(banco);
            venta.bancoSelector.getSelectionModel().select(banco);
        });
        return venta;
    }

    private static VentaCancelDialog dialog(Venta venta) {
        return Fx.call(() -> {
            // Hidden until saving, as Venta.cancelTheVenta builds it.
            StackPane progressPane = new StackPane();
            progressPane.setVisible(false);
            progressPane.setManaged(false);
            VBox confirmBox = new VBox(new Label("Almacén"), progressPane);
            Bodega bodega = new Bodega();
            bodega.setNombre("Principal");
            // The SimpleBooleanProperty passed here is what the tests read back as dialog.saving.
            return new VentaCancelDialog(venta, "Cancelar venta", "", "Confirmar cancelación", "Cerrar",
                    new SimpleBooleanProperty(), confirmBox, progressPane, new SimpleObjectProperty<>(bodega));
        });
    }

    @Test
    void recoveringThePaymentsNeedsTheFundsAndTakesThemFromTheAccount() throws Exception {
        Banco banco = StandInData.insertBank(100);
        Venta venta = paidSale(banco, true);
        VentaCancelDialog dialog = dialog(venta);

        // Recovering 300 from a capital of 100 cannot go ahead.
        Fx.run(dialog::onPositiveButton);
        // 300 cannot be given back from an account with 100: nothing happens.
        assertNull(venta.getStatusChange("cancelada"));
        // A refused cancel leaves no "cancelada" status, no saving flag and a hidden progress
        // pane.
        assertFalse(dialog.saving.get());
        assertFalse(dialog.progressPane.isVisible());

        // The account gets the funds, on the server and in the dialog's copy.
        Firebase.getReference("bancos/" + banco.getKey() + "/capital").setValueAsync(1000).get(60, TimeUnit.SECONDS);
        // The check reads the Banco object in memory, so both the server value and the object are
        // raised to 1000.
        Fx.run(() -> banco.setCapital(1000));
        Fx.run(dialog::onPositiveButton);
        assertNotNull(venta.getStatusChange("cancelada"));
        // 1000 less the 300 given back leaves 700.
        Object capital = StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 700);
        assertEquals(700, ((Number) capital).doubleValue(), 0.001);
        Object moved = StandInData.readWhen("sales-cancelled/" + venta.getKey() + "/totalManual", 1000);
        assertEquals(1000, ((Number) moved).doubleValue(), 0.001);
    }

    @Test
    void withoutRecoveringThePaymentsTheAccountIsLeftAlone() throws Exception {
        Banco banco = StandInData.insertBank(100);
        Venta venta = paidSale(banco, false);

        // With "No hacer nada" selected, the capital of 100 never blocks the cancel.
        Fx.run(dialog(venta)::onPositiveButton);

        assertNotNull(venta.getStatusChange("cancelada"));
        Object moved = StandInData.readWhen("sales-cancelled/" + venta.getKey() + "/totalManual", 1000);
        assertEquals(1000, ((Number) moved).doubleValue(), 0.001);
        // The capital stays at 100 because nothing is taken back.
        assertEquals(100, ((Number) StandInData.readWhen("bancos/" + banco.getKey() + "/capital", 100)).doubleValue(), 0.001);
    }
}

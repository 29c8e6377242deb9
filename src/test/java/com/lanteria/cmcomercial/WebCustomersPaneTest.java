/*
 * Drives the "Clientes Web" pane against customers written straight to the web-customers node. Two
 * customers are written first, one without a stored price type and one with "detalle". The first
 * is opened from the table: the test checks its card, the "public" default that gets stored for
 * it, and a switch to mayorista through its radio button. The test then goes back and opens the
 * second customer, whose stored type must come up selected. The errors the program logged during
 * the run are counted before and after, and no new error may appear.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteria.Fx;
import com.lanteria.material.components.MaterialCircleImageView;
import com.lanteria.material.utils.Firebase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/**
 * The "Clientes Web" tab: the web shop's customers and the price type each one buys at.
 */
public class WebCustomersPaneTest {

    @Test
    public void aWebCustomerIsOpenedAndItsPriceTypeSet() throws Exception {
        // Records how many errors were logged before the test, so only errors added during the
        // test are checked at the end.
        int errors = Fx.call(App.ERRORS::size);
        Map<String, Object> plain = customer(null);
        Map<String, Object> detalle = customer("detalle");
        Node tab = ClienteTabPaneTest.open("Clientes Web");
        WebCustomersPane pane = Fx.call(() -> App.findAll(tab, WebCustomersPane.class).get(0));

        open(pane, plain);
        Fx.waitFor("the customer's card", 30000, () -> App.shows(plain.get("displayName").toString()) && App.shows(plain.get("email").toString())
                && App.shows("Fecha de registro: " + org.velvezo.Fecha.fromTimestamp(1500000000000L).getHora().getAndroidLikeFormat()
                        + ", " + org.velvezo.Fecha.fromTimestamp(1500000000000L).getFullSpanishDate()));
        String path = "web-customers/" + plain.get("uid") + "/tipoPrecio";
        assertEquals("public", StandInData.readWhen(path, "public"), "a customer without a price type is shown, and stored, as público");
        Fx.run(() -> radio(pane, "Precio de mayorista").fire());
        assertEquals("mayorista", StandInData.readWhen(path, "mayorista"));
        Fx.waitFor("the toast", 30000, () -> App.shows("¡Tipo de precio para cliente actualizado!"));

        // The first circle image on the pane is clicked before the second customer is opened; open
        // then waits for the table to be back in the centre.
        Fx.run(() -> App.click(App.findAll(pane, MaterialCircleImageView.class).get(0)));
        open(pane, detalle);
        Fx.waitFor("the stored price type", 30000, () -> radio(pane, "Precio de detalle").isSelected());
        assertEquals("detalle", StandInData.read(Firebase.getReference("web-customers/" + detalle.get("uid") + "/tipoPrecio")));
        // The new errors are copied on the JavaFX thread, so the list is not read while that
        // thread is changing it.
        assertEquals(List.of(), Fx.call(() -> new ArrayList<>(App.ERRORS.subList(errors, App.ERRORS.size()))));
    }

    /**
     * A customer as the web shop stores it on sign-up.
     */
    static Map<String, Object> customer(String tipoPrecio) throws Exception {
        // Signs in first, so the write to Firebase below is made with an account.
        App.signIn();
        // A unique uid keeps runs apart, and the e-mail is built from that uid.
        String uid = StandInData.unique("web");
        Map<String, Object> record = new HashMap<>();
        record.put("uid", uid);
        record.put("displayName", StandInData.unique("Cliente web "));
        record.put("email", uid + "@correo.example");
        // A fixed sign-up timestamp lets the test build the exact "Fecha de registro" text it
        // expects.
        record.put("timestamp", 1500000000000L);
        record.put("last-login", 1600000000000L);
        if (tipoPrecio != null) {
            record.put("tipoPrecio", tipoPrecio);
        }
        // Blocks until the write completes, for at most 60 seconds; a timeout raises an exception
        // and fails the test.
        Firebase.getReference("web-customers/" + uid).setValueAsync(record).get(60, TimeUnit.SECONDS);
        return record;
    }

    /**
     * Clicks the customer's row in the table.
     */
    static void open(WebCustomersPane pane, Map<String, Object> customer) {
        // Waits until the centre is a TableView again, which also covers coming back from a
        // customer's card.
        Fx.waitFor("the table", 30000, () -> pane.getCenter() instanceof TableView);
        TableView<?> table = (TableView<?>) Fx.call(pane::getCenter);
        Fx.waitFor("the customer's row", 30000, () -> index(table, customer) >= 0);
        // The row index is computed again on the JavaFX thread at click time, instead of reusing
        // the value from the wait.
        ClienteTabPaneTest.clickRow(table, Fx.call(() -> index(table, customer)));
        // The pane's customer must carry this customer's uid, so a card still showing the previous
        // customer does not count.
        Fx.waitFor("the customer's card", 30000, () -> pane.getClienteWeb() != null && customer.get("uid").equals(pane.getClienteWeb().get("uid")));
    }

    /**
     * Scans the rows in order and compares each row's uid as a Map entry; it returns -1 when the
     * customer is not listed yet, and the caller keeps polling on that.
     */
    static int index(TableView<?> table, Map<String, Object> customer) {
        for (int i = 0; i < table.getItems().size(); i++) {
            if (customer.get("uid").equals(((Map<?, ?>) table.getItems().get(i)).get("uid"))) {
                return i;
            }
        }
        return -1;
    }

    static RadioButton radio(WebCustomersPane pane, String text) {
        // findFirst().get() throws when no radio button carries that exact text.
        return App.findAll(pane, RadioButton.class).stream().filter(r -> r.getText().equals(text)).findFirst().get();
    }
}

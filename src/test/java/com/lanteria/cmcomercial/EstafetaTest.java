/*
 * Checks the Estafeta helpers: a number the service has never seen gives null from getTracking and
 * getSpanishStatus. After postRastreo registers it, the same number has tracking whose last
 * checkpoint tag is "Pending", shown as "Pendiente". The calls must come in this order.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class EstafetaTest {

    @Test
    void aPostedNumberIsFoundAgainAsPending() {
        // The current time in milliseconds makes the number new on each run, so the null checks
        // hold.
        String number = "EST" + System.currentTimeMillis();

        // A number nobody registered: the service refuses it and the helpers give null.
        assertNull(Estafeta.getTracking(number));
        assertNull(Estafeta.getSpanishStatus(number));

        Estafeta.postRastreo(number);

        assertNotNull(Estafeta.getTracking(number));
        assertEquals("Pending", Estafeta.getLastCheckpoint(number).getTag());
        assertEquals("Pendiente", Estafeta.getSpanishStatus(number));
    }
}

/*
 * Checks the shared Focus formats. moneda shows a currency sign, grouping and two decimals, and
 * parses with or without the sign. porcentaje takes the percent value itself rather than a
 * fraction, and entero rounds to a grouped whole number. generico writes plain digits and granel
 * keeps decimals.
 */
package org.velvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import org.junit.jupiter.api.Test;

class FocusTest {

    @Test
    void moneyShowsPesosAndReadsTypedAmounts() throws ParseException {
        assertEquals("$1,234.50", Focus.moneda.format(1234.5));
        assertEquals("-$0.75", Focus.moneda.format(-0.75));
        assertEquals(1234.5, Focus.moneda.parse("1,234.50").doubleValue());
        assertEquals(1234.5, Focus.moneda.parse("$1,234.50").doubleValue());
        assertThrows(ParseException.class, () -> Focus.moneda.parse("abc"));
    }

    @Test
    void percentageTakesThePercentItself() throws ParseException {
        assertEquals("30%", Focus.porcentaje.format(30));
        // 12.345 shows as 12.35, so the two-decimal rounding goes up on this value.
        assertEquals("12.35%", Focus.porcentaje.format(12.345));
        assertEquals(12.5, Focus.porcentaje.parse("12.5").doubleValue());
        assertEquals(10, Focus.porcentaje.parse("10%").doubleValue());
    }

    @Test
    void countsRead() {
        // 1234.5 shows as "1,235": the integer format rounds the half up and groups thousands.
        assertEquals("1,235", Focus.entero.format(1234.5));
        // BarcodeDialog reads the shown quantity back with Long.parseLong.
        assertEquals(1500, Long.parseLong(Focus.generico.format(1500)));
        assertEquals("2.5", Focus.granel.format(2.5));
    }
}

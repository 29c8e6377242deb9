/*
 * Checks that MathUtils.round rounds half away from zero on the written decimal, so -2.345 gives
 * -2.35, and that roundToHalf moves 10.26 to the nearest half, 10.5.
 */
package org.velvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MathUtilsTest {

    @Test
    void roundsHalfUpOnTheDecimalValue() {
        // 1.005 is stored as 1.00499999...; totals must still round to 1.01.
        assertEquals(1.01, MathUtils.round(1.005, 2));
        assertEquals(-2.35, MathUtils.round(-2.345, 2));
        assertEquals(10.5, Operaciones.roundToHalf(10.26));
    }
}

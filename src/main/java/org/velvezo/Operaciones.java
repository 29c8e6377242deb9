package org.velvezo;

public class Operaciones {

    /**
     * Rounds to the nearest multiple of 0.5, for example 10.26 gives 10.5 and 10.2 gives 10.0.
     */
    public static double roundToHalf(double value) {
        // Math.round takes halves toward positive infinity, so 10.25 gives 10.5 but -10.25 gives
        // -10.0.
        return Math.round(value * 2) / 2.0;
    }
}

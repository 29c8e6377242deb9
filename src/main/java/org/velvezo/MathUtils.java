package org.velvezo;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {

    /**
     * Rounds half up on the decimal form of the value, so 1.005 gives 1.01 with 2 places. NaN and
     * infinities are returned unchanged.
     */
    public static double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        // BigDecimal.valueOf goes through Double.toString, so 1.005 is taken as 1.005. The binary
        // value just below it would round to 1.0.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}

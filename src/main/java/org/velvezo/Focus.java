package org.velvezo;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Shared number formats with Mexican presentation: "," groups thousands and "." marks decimals.
 * They are plain DecimalFormat instances and, like any DecimalFormat, not safe for concurrent use.
 */
public class Focus {

    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.forLanguageTag("es-MX"));

    static {
        // Static initialisers run in source order, so this runs before the formats below are
        // built. Formats declared above this block would be built from the unadjusted symbols.
        SYMBOLS.setDecimalSeparator('.');
        SYMBOLS.setGroupingSeparator(',');
        SYMBOLS.setMinusSign('-');
    }

    /**
     * Money with two decimals, "$1,234.50"; parse also takes the amount without "$".
     */
    public static final DecimalFormat moneda = new SymbolFormat("$#,##0.00");
    /**
     * Whole numbers with thousands separators, "1,234".
     */
    public static final DecimalFormat entero = create("#,##0");
    /**
     * Takes the percentage itself (30 for 30%), up to two decimals, "30%" or "12.5%"; parse also
     * takes the number without "%".
     */
    public static final DecimalFormat porcentaje = new SymbolFormat("#,##0.##'%'");
    /**
     * Up to two decimals and no grouping, "1234" or "2.35", so whole amounts read back with
     * Long.parseLong.
     */
    public static final DecimalFormat generico = create("0.##");
    /**
     * Bulk quantities (kilograms) with up to three decimals, "2.5" or "1,250.125".
     */
    public static final DecimalFormat granel = create("#,##0.###");

    private static DecimalFormat create(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, SYMBOLS);
        // DecimalFormat rounds HALF_EVEN by default. With HALF_UP, 0.125 in generico gives "0.13"
        // rather than "0.12".
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    /**
     * A format with a currency or percent sign whose parse falls back to the bare number when the
     * sign was not typed.
     */
    private static class SymbolFormat extends DecimalFormat {

        /**
         * Built from the same SYMBOLS, so it reads "1,234.5" the same way its owner does.
         */
        private final DecimalFormat plain = create("#,##0.###");

        SymbolFormat(String pattern) {
            super(pattern, SYMBOLS);
            setRoundingMode(RoundingMode.HALF_UP);
        }

        /**
         * DecimalFormat.parse(String) goes through this method, so the one-argument parse also
         * gets the fallback.
         */
        @Override
        public Number parse(String text, ParsePosition pos) {
            int start = pos.getIndex();
            Number number = super.parse(text, pos);
            if (number == null) {
                // A failed parse leaves the index at the start and sets an error index. Both are
                // reset so the fallback starts clean and its success reads as normal.
                pos.setIndex(start);
                pos.setErrorIndex(-1);
                number = plain.parse(text, pos);
            }
            return number;
        }
    }
}

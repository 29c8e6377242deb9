package com.lanteria.cmcomercial;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a Mexican RFC: 3 letters (companies) or 4 (people), a date as YYMMDD, a two-character
 * homoclave and the check digit the SAT computes from the first characters.
 */
public class RFCValidator {

    /**
     * The last character is the check digit: a digit, or "A" for the value 10.
     */
    private static final Pattern FORMAT = Pattern.compile("([A-ZÑ&]{3,4})(\\d{2})(\\d{2})(\\d{2})([A-Z\\d]{2})([A\\d])");
    /**
     * Each character's value is its index: '0' is 0, 'A' 10, '&' 24, ' ' 37, 'Ñ' 38.
     */
    private static final String DIGIT_VALUES = "0123456789ABCDEFGHIJKLMN&OPQRSTUVWXYZ Ñ";
    /**
     * RFCs the SAT gives to the general public and to foreigners; they have no real date or
     * check digit.
     */
    private static final String[] GENERIC = {"XAXX010101000", "XEXX010101000"};

    /**
     * Letters may be typed in lower case; surrounding spaces are ignored.
     */
    public boolean validate(String rfc) {
        // A null rfc throws NullPointerException.
        String text = rfc.trim().toUpperCase();
        for (String generic : GENERIC) {
            // The generic RFCs are checked first because their date and check digit would fail the
            // general check.
            if (generic.equals(text)) {
                return true;
            }
        }
        Matcher m = FORMAT.matcher(text);
        if (!m.matches()) {
            return false;
        }
        try {
            // Two-digit years: 2000 + YY is a leap year exactly when 1900 + YY is, except 00.
            LocalDate.of(2000 + Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
        } catch (DateTimeException ex) {
            return false;
        }
        return text.charAt(text.length() - 1) == checkDigit(text.substring(0, text.length() - 1));
    }

    /**
     * Company RFCs are padded with a leading space to the 12 characters of a person's.
     */
    private static char checkDigit(String base) {
        // A company RFC has 11 characters before the check digit and a person's has 12.
        String padded = base.length() == 11 ? " " + base : base;
        int sum = 0;
        for (int i = 0; i < padded.length(); i++) {
            // Weights run from 13 on the first character down to 2 on the twelfth.
            sum += DIGIT_VALUES.indexOf(padded.charAt(i)) * (13 - i);
        }
        // A sum divisible by 11 gives 11, written '0'; a remainder of 1 gives 10, written 'A'.
        int digit = 11 - sum % 11;
        if (digit == 11) {
            return '0';
        } else if (digit == 10) {
            return 'A';
        }
        return (char) ('0' + digit);
    }
}

package com.lanteria.material.utils;

public class StringUtils {

    /**
     * Upper-cases the first character and leaves the rest as it is; an empty text stays empty.
     */
    public static String firstLetterCapital(String text) {
        // A null text throws NullPointerException. The empty check keeps substring(0, 1) from
        // failing on "".
        if (text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }
}

package org.velvezo;

import java.text.Normalizer;

public class StringTrimmer {

    /**
     * Removes leading and trailing whitespace and collapses inner runs of whitespace to one
     * space, so "  agua   mineral " gives "agua mineral".
     */
    public static String trim(String text) {
        // Both steps see only ASCII whitespace, so a non-breaking space is neither trimmed nor
        // collapsed.
        return text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Strips accents and other combining marks, so "Jabón" gives "Jabon" and "ñ" gives "n".
     */
    public static String removeDiacritics(String text) {
        // NFD first splits each letter from its marks. Letters with no decomposition, such as "ø",
        // stay as they are.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}

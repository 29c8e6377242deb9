/*
 * Checks that RFCValidator.validate accepts four well-formed RFCs, including one with surrounding
 * spaces and lowercase letters, and rejects altered, shortened or empty ones.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RFCValidatorTest {

    private final RFCValidator validator = new RFCValidator();

    @Test
    void acceptsCompanyPersonAndGenericRfcs() {
        assertTrue(validator.validate("SAT970701NN3"));
        assertTrue(validator.validate("GODE561231GR8"));
        // Surrounding spaces and lowercase letters are accepted.
        assertTrue(validator.validate(" wmt970714r10 "));
        assertTrue(validator.validate("XAXX010101000"));
    }

    @Test
    void rejectsWrongCheckDigitDateOrShape() {
        // Differs from the accepted one above only in its last character.
        assertFalse(validator.validate("GODE561231GR9"));
        assertFalse(validator.validate("GODE561331GR8"));
        assertFalse(validator.validate("GODE5612GR8"));
        assertFalse(validator.validate(""));
    }
}

/*
 * Checks that getColorWithStandardCode maps a hex code back to the very palette constant holding
 * it, and gives null for a code that no constant holds.
 */
package com.lanteria.material.constants;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class MaterialColorTest {

    @Test
    void aStoredCodeGivesBackItsPaletteColor() {
        assertSame(MaterialColor.material.INDIGO, MaterialColor.material.getColorWithStandardCode("#3f51b5"));
        assertNull(MaterialColor.material.getColorWithStandardCode("#123456"));
    }
}

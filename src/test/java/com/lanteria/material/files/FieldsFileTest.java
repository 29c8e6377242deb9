/*
 * Checks FieldsFile, a key-value store kept in a file under a name. Values written through one
 * instance are read by later instances with the same name, and rewriting a key replaces its value.
 * When the file is missing, the one-argument getValue throws. Each test uses its own name and
 * deletes the file afterwards.
 */
package com.lanteria.material.files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FieldsFileTest {

    /**
     * The nanoTime suffix keeps this test instance's file apart from files left by other tests or
     * runs.
     */
    private final String name = "fields-test-" + System.nanoTime();

    @AfterEach
    void removeFile() {
        new FieldsFile(name).delete();
    }

    @Test
    void missingFileThrowsOnReadButGivesDefaults() throws FileNotFoundException {
        FieldsFile file = new FieldsFile(name);
        assertFalse(file.exists());
        // Start's "testing" check counts on this exception when the file is absent.
        assertThrows(FileNotFoundException.class, () -> file.getValue("on"));
        // The two-argument form returns the given default instead of throwing when the file is
        // absent.
        assertEquals("home", file.getValue("backup_dir", "home"));
    }

    @Test
    void valuesSurviveNewInstancesAndRewrites() throws FileNotFoundException {
        // Each write goes through a new instance, so the reads below must come from the file, not
        // one object's memory. "a=b" checks that an equals sign inside a value is kept whole.
        new FieldsFile(name).setValue("longKey", "a=b");
        new FieldsFile(name).setValue("hash", "123");
        new FieldsFile(name).setValue("hash", "456");

        FieldsFile file = new FieldsFile(name);
        assertTrue(file.exists());
        assertEquals("a=b", file.getValue("longKey"));
        assertEquals("456", file.getValue("hash"));
        // A key never written gives null from the one-argument form; it does not throw once the
        // file exists.
        assertNull(file.getValue("shortKey"));
        assertEquals("false", file.getValue("showNew", "false"));

        file.delete();
        assertFalse(new FieldsFile(name).exists());
    }
}

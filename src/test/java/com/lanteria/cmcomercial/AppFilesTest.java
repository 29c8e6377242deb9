/*
 * Checks that AppFiles.initialize writes the bundled sign-in page to .web/index.html in the
 * working folder, replacing an older file. It also checks that doneProperty is false before the
 * call and true after it. The written page must equal the resource's text.
 */
package com.lanteria.cmcomercial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AppFilesTest {

    @Test
    void putsTheSignInPageInTheWorkingFolderBeforeReportingDone() throws Exception {
        File page = new File(".web/index.html");
        // An older copy is replaced.
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "vieja".getBytes());
        AppFiles files = new AppFiles();
        assertFalse(files.doneProperty().get());

        // The asserts follow the call directly, so initialize must finish writing and set done
        // before it returns.
        files.initialize();

        assertTrue(files.doneProperty().get());
        try (InputStream in = AppFiles.class.getResourceAsStream("/com/lanteria/cmcomercial/files/web/index.html")) {
            assertEquals(new String(in.readAllBytes()), new String(Files.readAllBytes(page.toPath())));
        }
    }
}

package com.lanteria.material.files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExportFile {

    /**
     * Copies a classpath resource to a file named target, replacing any file already there. The
     * file goes into directory, or into the working folder when directory is null. A failure is
     * logged, not thrown.
     */
    public static void exportOverwriteFile(String resource, String target, File directory) {
        File destination = new File(directory, target);
        // A resource name without a leading slash is looked up relative to this class's package.
        try (InputStream in = ExportFile.class.getResourceAsStream(resource)) {
            if (in == null) {
                Logger.getLogger(ExportFile.class.getName()).log(Level.WARNING, "Recurso no encontrado: {0}", resource);
                return;
            }
            // If the directory does not exist, this fails with an IOException that is logged
            // below. The directory is not created.
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            Logger.getLogger(ExportFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sets the hidden attribute on Windows; on other systems nothing is done.
     */
    public static void hideWindowsFile(File file) {
        // os.name starts with "Windows" on every Windows system. Lower-casing both sides makes the
        // check ignore case.
        if (!System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            return;
        }
        try {
            // The dos view may be missing elsewhere, which is why only Windows gets this far.
            Files.setAttribute(file.toPath(), "dos:hidden", true);
        } catch (IOException ex) {
            Logger.getLogger(ExportFile.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}

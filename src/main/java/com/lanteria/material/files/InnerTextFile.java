package com.lanteria.material.files;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * A UTF-8 text resource on the classpath, named by its absolute path such as "/com/x/file.css".
 */
public class InnerTextFile {

    private final String resource;

    public InnerTextFile(String resource) {
        this.resource = resource;
    }

    /**
     * Reads the whole resource; a missing resource throws UncheckedIOException.
     */
    public String getText() {
        // The name is resolved through this class: a leading "/" starts at the classpath root, and
        // a name without it is looked up under this class's package.
        try (InputStream in = InnerTextFile.class.getResourceAsStream(resource)) {
            // A missing resource comes back as null rather than an exception, so it is turned into
            // FileNotFoundException and wrapped like any other read error.
            if (in == null) {
                throw new FileNotFoundException(resource);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}

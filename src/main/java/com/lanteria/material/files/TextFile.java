package com.lanteria.material.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/**
 * A UTF-8 text file on disk, relative paths being taken from the working folder.
 */
public class TextFile {

    private final String fileName;

    public TextFile(String fileName) {
        this.fileName = fileName;
    }

    /**
     * All lines without their line endings; an unreadable file throws UncheckedIOException.
     */
    public ArrayList<String> getLines() {
        try {
            // Line endings are dropped. Bytes that are not valid UTF-8 raise an IOException, so
            // they are wrapped too. The copy gives each caller a list of its own to change.
            return new ArrayList<>(Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}

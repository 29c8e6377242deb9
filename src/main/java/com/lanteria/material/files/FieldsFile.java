package com.lanteria.material.files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small settings file in the working folder holding one "key=value" per line. Nothing is
 * cached: every read and write goes to the file.
 */
public class FieldsFile {

    private final File file;

    public FieldsFile(String name) {
        // The name is relative to the working folder, which is resolved each time the file is
        // used.
        file = new File(name);
    }

    public boolean exists() {
        return file.exists();
    }

    public void delete() {
        // The result is ignored, so a file that cannot be deleted stays without any notice.
        file.delete();
    }

    /**
     * The value stored under key, or null when the key is absent. A file that does not exist
     * throws FileNotFoundException.
     */
    public String getValue(String key) throws FileNotFoundException {
        return read().get(key);
    }

    /**
     * Like getValue(key), but gives defaultValue when the key is absent or the file does not
     * exist yet.
     */
    public String getValue(String key, String defaultValue) throws FileNotFoundException {
        // Checking first makes a missing file give the default instead of throwing.
        if (!file.exists()) {
            return defaultValue;
        }
        String value = read().get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Stores the value under key, replacing an earlier one, and creates the file if needed.
     */
    public void setValue(String key, String value) throws FileNotFoundException {
        Map<String, String> fields = file.exists() ? read() : new LinkedHashMap<>();
        // Keys keep their order from the file, and a new key goes last.
        fields.put(key, value);
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            // Values are written as they are. A value with a line break splits into extra lines,
            // and a key containing "=" is read back cut at its first "=".
            lines.add(field.getKey() + "=" + field.getValue());
        }
        try {
            // Files.write opens an existing file without recreating it, so it also writes into a
            // file hidden on Windows, where a FileOutputStream is refused.
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            // Every I/O failure surfaces as FileNotFoundException, with the original exception
            // kept as its cause.
            throw notFound(ex);
        }
    }

    private Map<String, String> read() throws FileNotFoundException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int equals = line.indexOf('=');
                // Lines without "=" or with an empty key are skipped. Keys and values are trimmed,
                // so " a = 1 " reads as "a" with value "1". A repeated key keeps its last value,
                // in the position where it first appeared.
                if (equals > 0) {
                    fields.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
            }
        } catch (IOException ex) {
            throw notFound(ex);
        }
        return fields;
    }

    private FileNotFoundException notFound(IOException cause) {
        FileNotFoundException ex = new FileNotFoundException(file.getPath() + ": " + cause.getMessage());
        ex.initCause(cause);
        return ex;
    }
}

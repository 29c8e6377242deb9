package com.lanteria.easyxml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element read from an XML file with its attributes.
 */
public class XMLTag {

    /**
     * A LinkedHashMap keeps the file's attribute order, so the case-insensitive search returns the
     * first match in that order.
     */
    private final Map<String, Attribute> attributes = new LinkedHashMap<>();

    XMLTag() {
    }

    void putAttribute(String name, String value) {
        // A repeated name replaces the earlier value.
        attributes.put(name, new Attribute(value));
    }

    /**
     * The attribute with that name, matched without regard to case so that both "folio" (CFDI
     * 3.2) and "Folio" (CFDI 3.3 and later) are found; null when the tag lacks it.
     */
    public Attribute getAttribute(String name) {
        // An exact match is tried first, and the scan runs only when that fails.
        Attribute attribute = attributes.get(name);
        if (attribute == null) {
            for (Map.Entry<String, Attribute> entry : attributes.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name)) {
                    return entry.getValue();
                }
            }
        }
        return attribute;
    }

    public static class Attribute {

        private final String value;

        Attribute(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}

/*
 * Checks XMLReader.readSingleTag on a small CFDI file written to a temporary file as UTF-8. The
 * reader hands the named tag to a callback, and the test waits on a CompletableFuture for it
 * before checking how attribute lookups behave. A second test checks that a path to a file that
 * does not exist makes the call throw IOException.
 */
package com.lanteria.easyxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class XMLReaderTest {

    @Test
    void readsComprobanteAttributesWhateverTheirCase() throws Exception {
        File xml = File.createTempFile("cfdi", ".xml");
        xml.deleteOnExit();
        Files.write(xml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<cfdi:Comprobante xmlns:cfdi=\"http://www.sat.gob.mx/cfd/4\" Version=\"4.0\" Serie=\"A\" Folio=\"127\" Total=\"1160.00\">\n"
                + "  <cfdi:Emisor Rfc=\"SAT970701NN3\" Nombre=\"Tienda Ñandú\"/>\n"
                + "</cfdi:Comprobante>\n").getBytes(StandardCharsets.UTF_8));

        // The callback may run later or on another thread, so the future carries the tag back; the
        // ten-second limit on get turns a callback that never comes into a TimeoutException
        // instead of a hung test.
        CompletableFuture<XMLTag> read = new CompletableFuture<>();
        XMLReader.readSingleTag(xml.getAbsolutePath(), "cfdi:Comprobante", read::complete);
        XMLTag tag = read.get(10, TimeUnit.SECONDS);

        // The drawers ask for "serie" and "folio"; CFDI 3.3 and 4.0 write them capitalised.
        assertEquals("A-127", tag.getAttribute("serie").getValue() + "-" + tag.getAttribute("folio").getValue());
        // Rfc is written on the child Emisor, not on Comprobante, so a lookup on the tag that was
        // read gives null.
        assertNull(tag.getAttribute("Rfc"));
    }

    @Test
    void missingFileThrows() {
        // System.nanoTime in the name keeps the path from matching any file that already exists.
        assertThrows(IOException.class, () -> XMLReader.readSingleTag("no-such-" + System.nanoTime() + ".xml", "cfdi:Comprobante", tag -> { }));
    }
}

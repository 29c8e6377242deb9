package com.lanteria.easyxml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads elements out of XML files such as CFDI invoices.
 */
public class XMLReader {

    public interface SingleTagReadCallback {

        void onSingleRead(XMLTag tag);
    }

    /**
     * Finds the first element named tagName, written with its prefix as in the file (for example
     * "cfdi:Comprobante"), and hands it to the callback. The file is opened here, so a missing
     * file throws at once; it is then read on a background thread, and the callback runs on that
     * thread. A file without the element never calls back; a malformed one is logged.
     */
    public static void readSingleTag(String path, String tagName, SingleTagReadCallback callback) throws IOException {
        // The reader thread's try-with-resources closes this stream, including when the parse
        // stops at a match.
        InputStream in = new FileInputStream(path);
        Thread reader = new Thread(() -> {
            try (InputStream input = in) {
                SAXParserFactory.newInstance().newSAXParser().parse(input, new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                        // The qualified name is compared exactly, prefix and case included, so
                        // "cfdi:Comprobante" does not match an element written under another
                        // prefix.
                        if (qName.equals(tagName)) {
                            XMLTag tag = new XMLTag();
                            for (int i = 0; i < attributes.getLength(); i++) {
                                // Attribute names keep any prefix they carry in the file.
                                tag.putAttribute(attributes.getQName(i), attributes.getValue(i));
                            }
                            // Throwing is how a SAX parse is stopped early, so no later element is
                            // read.
                            throw new TagFound(tag);
                        }
                    }
                });
            } catch (TagFound found) {
                callback.onSingleRead(found.tag);
            } catch (SAXException | ParserConfigurationException | IOException ex) {
                Logger.getLogger(XMLReader.class.getName()).log(Level.SEVERE, "No se pudo leer " + path, ex);
            }
        }, "xml-reader");
        // As a daemon thread it does not keep the JVM running after the program exits.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Stops the parse at the first match.
     */
    private static class TagFound extends SAXException {

        private final XMLTag tag;

        TagFound(XMLTag tag) {
            this.tag = tag;
        }
    }
}

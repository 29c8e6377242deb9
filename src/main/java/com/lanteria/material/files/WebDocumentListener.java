package com.lanteria.material.files;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.web.WebEngine;
import org.w3c.dom.Document;

/**
 * Makes the page behind each new document of a WebEngine transparent, so a page whose body is
 * transparent shows what lies under its WebView.
 */
public class WebDocumentListener implements ChangeListener<Document> {

    private final WebEngine engine;

    public WebDocumentListener(WebEngine engine) {
        this.engine = engine;
    }

    /**
     * The engine keeps its page private, so it is reached by reflection; this works while JavaFX
     * runs from the class path. On failure the page keeps its white background.
     */
    @Override
    public void changed(ObservableValue<? extends Document> observable, Document oldValue, Document newValue) {
        try {
            // "page" is private to WebEngine, so it is looked up by name on that class.
            Field pageField = WebEngine.class.getDeclaredField("page");
            // When JavaFX runs as a module this throws InaccessibleObjectException, a
            // RuntimeException, which is caught below.
            pageField.setAccessible(true);
            Object page = pageField.get(engine);
            // The page's class is not visible at compile time, so the method is found on its
            // runtime class.
            page.getClass().getMethod("setBackgroundColor", int.class).invoke(page, 0);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            // The failure is kept at FINE and not rethrown, so the document still loads.
            Logger.getLogger(WebDocumentListener.class.getName()).log(Level.FINE, "Fondo de página no transparente", ex);
        }
    }
}

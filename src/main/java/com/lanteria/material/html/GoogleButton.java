/*
 * A StackPane wraps a WebView that renders a Google-styled link button from inline HTML. Once the
 * page load succeeds, a listener injects the buttons.css stylesheet into the head and hooks the
 * link's click to the handler given to setOnClick. The handler field is read at click time, so
 * setOnClick works before or after the load. A WebDocumentListener is also attached to the
 * engine's document property.
 */
package com.lanteria.material.html;

import com.lanteria.material.files.InnerTextFile;
import com.lanteria.material.files.WebDocumentListener;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class GoogleButton extends StackPane{
        
    
    public GoogleButton(){
        init(null);
    }
    public GoogleButton(String text){
        init(text);
    }
        
    /**
     * Sets only the WebView's maximum width, replacing the 160 cap from init.
     */
    public void exactWidth(double width){
        gButton.setMaxWidth(width);
    }
    public void exactHeight(double height){
        gButton.setMaxHeight(height);
    }
    /**
     * Null until setOnClick is called; clicks with no handler do nothing.
     */
    private EventHandler<ActionEvent> event = null;
    public void setOnClick(EventHandler<ActionEvent> event){
        this.event = event;
    }
    private void init(String text){
        gButton = new WebView();
        getChildren().add(gButton);
        gButton.setMaxHeight(60);
        gButton.setMaxWidth(160);
        WebEngine buttonEngine = gButton.getEngine();
        buttonEngine.getLoadWorker()
            .stateProperty()
            .addListener((ChangeListener<Worker.State>) (final ObservableValue<? extends Worker.State> obs, final Worker.State oldState, final Worker.State newState) -> {
            
                // Other states are ignored; only a finished load has the head and the link
                // element.
                if (newState==Worker.State.SUCCEEDED) {
                
                    Document doc = buttonEngine.getDocument();
                    Element styleNode = doc.createElement("style");
                    // The stylesheet is read from the classpath resource and becomes the text of a
                    // new style element appended to the first head element.
                    Text styleContent = doc.createTextNode(new InnerTextFile("/com/lanteria/material/resources/css_normal/buttons.css").getText());
                    styleNode.appendChild(styleContent);
                    doc.getDocumentElement().getElementsByTagName("head")
                        .item(0).appendChild(styleNode);
                    
                    // The handler gets null instead of an ActionEvent, so code passed to
                    // setOnClick must not use its argument.
                    EventListener listener = new EventListener() {
                        @Override
                        public void handleEvent(Event ev) {
                            if(event != null)
                                event.handle(null);
                        }
                    };
                    
                    
                    // "aether" is the id of the anchor in the markup below. The cast to
                    // EventTarget lets a DOM click listener be added.
                    Element el = doc.getElementById("aether"); 
                    ((EventTarget) el).addEventListener("click", listener, false); 
                }
                    
            });
        // A null label falls back to "Google", which is what the no-argument constructor shows.
        String texto = text;
        if(texto  == null)
            texto = "Google";
        
        
        buttonEngine.documentProperty().addListener(new WebDocumentListener(buttonEngine));
    
        // The body is transparent with hidden overflow, so only the anchor shows. The label is
        // placed into the markup as given.
        buttonEngine.loadContent("<body style='overflow: hidden; background: rgba(0,0,0,0); text-align:center;'><a id='aether' style='padding: 0 !important;' class=\"sc-btn sc--flat sc--google-plus\">\n"
+ "  <span class=\"sc-icon\">\n"
+ "      <svg viewBox=\"0 0 33 33\" width=\"25\" height=\"25\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><g><path d=\"M 17.471,2c0,0-6.28,0-8.373,0C 5.344,2, 1.811,4.844, 1.811,8.138c0,3.366, 2.559,6.083, 6.378,6.083 c 0.266,0, 0.524-0.005, 0.776-0.024c-0.248,0.475-0.425,1.009-0.425,1.564c0,0.936, 0.503,1.694, 1.14,2.313 c-0.481,0-0.945,0.014-1.452,0.014C 3.579,18.089,0,21.050,0,24.121c0,3.024, 3.923,4.916, 8.573,4.916 c 5.301,0, 8.228-3.008, 8.228-6.032c0-2.425-0.716-3.877-2.928-5.442c-0.757-0.536-2.204-1.839-2.204-2.604 c0-0.897, 0.256-1.34, 1.607-2.395c 1.385-1.082, 2.365-2.603, 2.365-4.372c0-2.106-0.938-4.159-2.699-4.837l 2.655,0 L 17.471,2z M 14.546,22.483c 0.066,0.28, 0.103,0.569, 0.103,0.863c0,2.444-1.575,4.353-6.093,4.353 c-3.214,0-5.535-2.034-5.535-4.478c0-2.395, 2.879-4.389, 6.093-4.354c 0.75,0.008, 1.449,0.129, 2.083,0.334 C 12.942,20.415, 14.193,21.101, 14.546,22.483z M 9.401,13.368c-2.157-0.065-4.207-2.413-4.58-5.246 c-0.372-2.833, 1.074-5.001, 3.231-4.937c 2.157,0.065, 4.207,2.338, 4.58,5.171 C 13.004,11.189, 11.557,13.433, 9.401,13.368zM 26,8L 26,2L 24,2L 24,8L 18,8L 18,10L 24,10L 24,16L 26,16L 26,10L 32,10L 32,8 z\"></path></g></svg>\n"
+ "  </span>\n"
+ "  <span class=\"unselectable sc-text\">\n"
+ "      "+texto+"\n"
+ "  </span>\n"
+ "</a></body>");
        
    }
    
    private WebView gButton;
}

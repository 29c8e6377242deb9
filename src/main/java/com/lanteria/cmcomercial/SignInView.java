/*
 * Builds a sign-in pane that loads a local HTML page into a WebView and drives that page's
 * JavaScript login functions from JavaFX controls. The constructor starts loading
 * ".web/index.html", and a load-state listener waits for the page to succeed. It then exposes a
 * JavaBridge to the page, routes page popups into dialogs and sets the scriptLoaded flag. The
 * password field's action and the Google button both check that flag. They call loginUser or
 * loginGoogle in the page only when it is set, and show a toast otherwise.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialStandardDialog;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTransparentPane;
import com.lanteria.material.html.GoogleButton;
import com.lanteria.material.utils.JavaBridge;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

public class SignInView extends MaterialTransparentPane {

    /**
     * Becomes true only after the page has loaded and the bridge and popup handler are installed;
     * it stays false until then.
     */
    private BooleanProperty scriptLoaded;

    /**
     * Creates the property lazily with false on first use, so getScriptLoaded answers false even
     * before any load has finished.
     */
    private BooleanProperty scriptLoadedProperty() {
        if (scriptLoaded == null){
            scriptLoaded = new SimpleBooleanProperty(this, "scriptLoaded");
            scriptLoaded.set(false);
        }
        return(scriptLoaded);
    }

    private void setScriptLoaded(boolean val){
        scriptLoadedProperty().set(val);
    }

    public boolean getScriptLoaded(){
        return(scriptLoadedProperty().get());
    }

    WebEngine buttonEngine;

    // Escapes a value so it can be placed inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes must be doubled first; otherwise the backslashes added for quotes and line
        // breaks would be doubled again. Example: O'Neil becomes O\'Neil. A null value becomes the
        // text "null" through String.valueOf.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public SignInView() {
        WebView browser = new WebView();
        WebEngine webEngine = browser.getEngine();

        MaterialTextField u = new MaterialTextField("User");
        u.allowArroba();
        u.allowDot();

        MaterialTextField p = new MaterialTextField("Password");

        webEngine.setJavaScriptEnabled(true);
        // Only the SUCCEEDED state does any work, so failed or cancelled loads leave scriptLoaded
        // false and every login attempt shows the toast.
        webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                if (newValue == Worker.State.SUCCEEDED) {
                    // Now do something with the page's js
                    JSObject window =
                            (JSObject) webEngine.executeScript("window");
                    JavaBridge bridge = new JavaBridge();
                    // Page scripts can reach the bridge's public methods as window.java.
                    window.setMember("java", bridge);

                    // Each popup request from the page gets a fresh WebView shown inside a new
                    // dialog. Returning its engine lets WebKit load the popup there instead of
                    // blocking it.
                    webEngine.setCreatePopupHandler(pop -> {
                        System.out.println("Soy el popup");
                        WebView wv2 = new WebView();
                        MaterialStandardDialog d = new MaterialStandardDialog() {
                            @Override
                            public void onPressedKey(KeyEvent event) {

                            }

                            @Override
                            public void onReleasedKey(KeyEvent event) {

                            }

                            @Override
                            public void onCreate(Pane pane) {
                                pane.getChildren().add(wv2);
                            }

                            @Override
                            public void onDialogShown() {

                            }

                            @Override
                            public void onDialogHidden() {

                            }

                            @Override
                            public void onDialogKeyReleased(KeyEvent event) {

                            }

                            @Override
                            public void onDialogKeyPressed(KeyEvent event) {

                            }
                        };
                        d.unhide();
                        return wv2.getEngine();
                    });

                    // Set last, so a login call can only run once the bridge and popup handler are
                    // already in place.
                    setScriptLoaded(true);
                }
            }
        });

        // The relative path is resolved against the process working directory, not against the
        // class location.
        File f = new File(".web/index.html");
        webEngine.load(f.toURI().toString());

        p.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (getScriptLoaded()) {
                    // Builds a call such as loginUser('ana','O\'Neil'), with both values escaped
                    // so quotes in the input cannot end the string literal.
                    webEngine.executeScript("loginUser('" + escapeJs(u.getText()) + "','" + escapeJs(p.getText()) + "')");
                } else {
                    new MaterialToast("La conexión se está estableciendo. Intenta más tarde.").unhide();
                }
            }
        });

        GoogleButton ca = new GoogleButton();

        ca.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (getScriptLoaded()) {
                    System.out.println("Genial");
                    // Same flag check as the password action, so a click before the page is ready
                    // only shows the toast.
                    webEngine.executeScript("loginGoogle()");
                } else {
                    new MaterialToast("La conexión se está estableciendo. Intenta más tarde.").unhide();
                }
            }
        });

        // Stacks the user field, Google button, password field and then the browser itself, so the
        // loaded page is visible below the controls.
        VBox c = new VBox(u, ca, p, browser);

        setRootComponent(c);
    }



    @Override
    public void onShown() {

    }

    @Override
    public void onKeyPressed(KeyEvent event) {

    }
}

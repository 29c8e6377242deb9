/*
 * Drives Firebase sign-in from Java through a hidden JavaFX WebEngine. initEngine loads a local
 * page. Once the page has loaded, it puts Java bridge objects on the JS window, runs the config,
 * Firebase init and bridge scripts, and only then sets scriptLoaded. The public calls (create,
 * login, sign out, rename, verification mail) each run a JS function, passing escaped string
 * arguments where there are any. Until that flag is true they only show a toast. Results come back
 * as changes to the properties of one shared AuthBridge; listeners turn them into User objects for
 * the caller's handlers. Login and sign-out handlers live in static fields that each new call
 * replaces.
 */
package com.lanteria.material.utils;

import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.files.InnerTextFile;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.WindowEvent;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuth {    
    
    /**
     * False until initEngine has run all three startup scripts without a JSException; every public
     * JS call checks it first.
     */
    private static BooleanProperty scriptLoaded;
    
    public static BooleanProperty scriptLoadedProperty(){
        // Created lazily so the getters never see null; it starts as false.
        if(UserAuth.scriptLoaded == null){
            UserAuth.scriptLoaded = new SimpleBooleanProperty(UserAuth.class, "scriptLoaded");
            UserAuth.scriptLoaded.set(false);
        }
        return UserAuth.scriptLoaded;
    }
    
    private static void setScriptLoaded(boolean value){
        UserAuth.scriptLoadedProperty().set(value);
    }
    
    public static boolean getScriptLoaded(){
        return UserAuth.scriptLoadedProperty().get();
    }
    
    /**
     * Escapa un texto para insertarlo dentro de una cadena JS entre comillas simples
     */
    private static String escapeJS(String value){
        if(value == null){
            return "null";
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not doubled again: O'Brien becomes O\'Brien and a\b becomes a\\b. A null value
        // becomes the four letters null, so inside the quotes JS receives the text 'null', not a
        // null value.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * Set once by initEngine; scripts are sent through it only after scriptLoaded is true.
     */
    private static WebEngine webEngine; //Permite la interacción con los Scripts de JS cargados
    public static void createUser(String nombre, String email, String password, AuthSuccessHandler onSuccess, AuthErrorHandler onError){
        if(UserAuth.getScriptLoaded()){
            AuthBridge auth = UserAuth.getNewAuthBridge();
            // A one-element array lets the success listener, built first, remove the error
            // listener that is only created afterwards; the slot is filled before createUser is
            // sent to the page.
            final ChangeListener<AuthErrorEvent>[] errorListener = new ChangeListener[1];
            final ChangeListener<AuthSuccessEvent> successListener = new ChangeListener<AuthSuccessEvent>() {
                @Override
                public void changed(ObservableValue<? extends AuthSuccessEvent> observable, AuthSuccessEvent oldValue, AuthSuccessEvent newValue) {
                    if(newValue != null){
                        try {
                            System.out.println(newValue.getMessage());
                            // A key missing from the JSON makes get throw JSONException, which is
                            // only logged. In that case setResult is skipped, yet the listeners
                            // are still removed and onSuccess still runs.
                            JSONObject userJSON = new JSONObject(newValue.getMessage());
                            User usuario = new User();
                            if(nombre != null){
                                // The requested name is sent to the account with a separate
                                // updateUser script and is also used locally instead of the
                                // returned displayName.
                                UserAuth.updateName(nombre);
                            }
                            Object email = userJSON.get("email");
                            Object name = userJSON.get("displayName");
                            if(nombre != null){
                                name = nombre;
                            }
                            Object id = userJSON.get("id");
                            
                            if (email != null){
                                usuario.setEmail(email.toString());
                            }
                            if (name != null){
                                usuario.setDisplayName(name.toString());
                            }
                            if(id != null){
                                usuario.setUid(id.toString());
                            }
                            
                            // Unlike login, account creation does not set the current user; the
                            // User reaches the caller only through the event.
                            newValue.setResult(usuario);
                        }catch (JSONException ex) {
                            System.err.println(ex.getMessage());
                        }
                        // This listener answers one account creation only.
                        observable.removeListener(this);
                        auth.authErrorProperty().removeListener(errorListener[0]);
                        onSuccess.handle(newValue);
                    }
                }
            };
            // Each of the two listeners removes itself and the other on the first non-null event,
            // so one createUser call reports one outcome.
            auth.authSuccessProperty().addListener(successListener);
            errorListener[0] = new ChangeListener<AuthErrorEvent>() {
                @Override
                public void changed(ObservableValue<? extends AuthErrorEvent> observable, AuthErrorEvent oldValue, AuthErrorEvent newValue) {
                    if(newValue != null){
                        observable.removeListener(this);
                        auth.authSuccessProperty().removeListener(successListener);
                        onError.handle(newValue);
                    }
                }
            };
            auth.authErrorProperty().addListener(errorListener[0]);
            // Creating an account is no sign-in of this program: the listeners of the earlier
            // login stay out of it.
            auth.authSuccessProperty().removeListener(loginSuccessListener);
            auth.authErrorProperty().removeListener(loginErrorListener);
            // After this call the login listeners stay detached until loginUser adds them again.
            UserAuth.webEngine.executeScript("createUser('"+ escapeJS(email) + "','" + escapeJS(password) + "')");
        }else{
            // Nothing is queued while the page scripts load: the request is dropped and only a
            // toast is shown.
            new MaterialToast("La conexión se está estableciendo. Espera un momento, por favor.").unhide();
        }
    }
    
    public static ObjectProperty<User> user;
    /**
     * Reading the public field directly gives null until this accessor has been called once.
     */
    public static ObjectProperty<User> userProperty(){
        if(UserAuth.user == null){
            UserAuth.user = new SimpleObjectProperty<>(UserAuth.class,"user");
        }
        return UserAuth.user;
    }
    
    public static void setCurrentUser(User user){
        UserAuth.userProperty().set(user);
    }
    
    public static User getCurrentUser(){
        return UserAuth.userProperty().get();
    }
    
    private static SignOutHandler onSignOutSuccess;    
    /**
     * Stays attached to the shared AuthBridge between calls. Every change clears the current user,
     * even a change to null or one that arrives while no handler is set.
     */
    private static ChangeListener<SignOutEvent> onSignOutListener = new ChangeListener<SignOutEvent>() {
        @Override
        public void changed(ObservableValue<? extends SignOutEvent> observable, SignOutEvent oldValue, SignOutEvent newValue) {
            if(newValue != null && onSignOutSuccess != null){
                onSignOutSuccess.handle(newValue);
            }
            UserAuth.setCurrentUser(null);
        }
    };
    
    public static void signOut(SignOutHandler onSuccess){
        if(UserAuth.getScriptLoaded()){
            // The handler is stored even when null, so a later event reaches no handler. The
            // listener is only attached when a handler is given, and removing it before adding
            // keeps it attached once.
            UserAuth.onSignOutSuccess = onSuccess;
            if(onSuccess != null){
                UserAuth.getNewAuthBridge().signOutProperty().removeListener(UserAuth.onSignOutListener);
                UserAuth.getNewAuthBridge().signOutProperty().addListener(UserAuth.onSignOutListener);
            }
            UserAuth.webEngine.executeScript("signOut()");
        }else{
            new MaterialToast("La conexión se está estableciendo. Espera un momento, por favor.").unhide();
        }
    }
    
    /**
     * Actualiza el nombre del usuario actual
     * @param newName 
     */
    public static void updateName(String newName){
        if(UserAuth.getScriptLoaded()){
            // Only the page's account is renamed; the current User object stays as it is.
            UserAuth.webEngine.executeScript("updateUser('"+escapeJS(newName)+"')");
        }else{
            new MaterialToast("La conexión se está estableciendo. Espera un momento, por favor.").unhide();
        }
    }
    
    /**
     * Login callbacks are static, so a second loginUser call replaces them and an earlier pending
     * login reports to the newer handlers.
     */
    private static AuthSuccessHandler<User> onSuccess;
    private static AuthErrorHandler onError;
    private static ChangeListener<AuthSuccessEvent> loginSuccessListener = new ChangeListener<AuthSuccessEvent>() {
        @Override
        public void changed(ObservableValue<? extends AuthSuccessEvent> observable, AuthSuccessEvent oldValue, AuthSuccessEvent newValue) {
            if(newValue != null){
                // A message equal to create is ignored entirely: no user is set and no handler
                // runs.
                if(!newValue.getMessage().equals("create")){
                    try{
                        JSONObject userJSON = new JSONObject(newValue.getMessage());
                        User usuario = new User();
                        
                        Object email = userJSON.get("email");
                        Object name = userJSON.get("displayName");
                        Object id = userJSON.get("id");
                        System.out.println("Logged manually!");
                        if (email != null){
                            usuario.setEmail(email.toString());
                        }
                        if (name != null){
                            usuario.setDisplayName(name.toString());
                        }
                        if(id != null){
                            usuario.setUid(id.toString());
                        }
                        // This listener stays attached, so every successful login message replaces
                        // the current user.
                        UserAuth.setCurrentUser(usuario);
                        newValue.setResult(usuario);
                    }catch (JSONException ex) {
                        System.err.println(ex.getMessage());
                    }
                    // Runs even when parsing failed; the event then carries no result from this
                    // listener.
                    if(UserAuth.onSuccess != null){
                        UserAuth.onSuccess.handle(newValue);
                    }
                }
            }
        }
    };
    
    private static ChangeListener<AuthErrorEvent> loginErrorListener = new ChangeListener<AuthErrorEvent>() {
        @Override
        public void changed(ObservableValue<? extends AuthErrorEvent> observable, AuthErrorEvent oldValue, AuthErrorEvent newValue) {
            if(newValue != null){
                if(UserAuth.onError != null) UserAuth.onError.handle(newValue);
            }
        }
    };
    
    /**
     * Iniciar Sesión con correo y contraseña
     * @param email
     * @param password
     * @param onSuccess
     * @param onError
     */
    public static void loginUser(String email, String password, AuthSuccessHandler<User> onSuccess, AuthErrorHandler onError){
        if(UserAuth.getScriptLoaded()){
            UserAuth.onSuccess = onSuccess;
            UserAuth.onError = onError;
            AuthBridge auth = UserAuth.getNewAuthBridge();
            // The same AuthBridge comes back on every call, so removing before adding keeps each
            // listener attached only once however often login runs.
            auth.authSuccessProperty().removeListener(loginSuccessListener);
            auth.authSuccessProperty().addListener(loginSuccessListener);
            auth.authErrorProperty().removeListener(loginErrorListener);
            auth.authErrorProperty().addListener(loginErrorListener);
            UserAuth.webEngine.executeScript("loginUser('"+ escapeJS(email) + "','" + escapeJS(password) + "')");
        }else{
            new MaterialToast("La conexión se está estableciendo. Espera un momento, por favor.").unhide();
        }
    }
    
    private static JavaBridge bridge;
    private static AuthBridge authBridge;
    private static JSObject window; //para alterar el objeto window en JS
    
    /**
     * Builds the bridge on first use only and afterwards returns the same instance, exposed to JS
     * as javaAuth. UserAuth.window must already be set, which holds once the load handler in
     * initEngine has run.
     */
    private static AuthBridge getNewAuthBridge(){
        if(UserAuth.authBridge == null){
            UserAuth.authBridge = new AuthBridge();
            UserAuth.window.removeMember("javaAuth");
            UserAuth.window.setMember("javaAuth", UserAuth.authBridge);
        }
        return UserAuth.authBridge;
    }
    
    /**
     * Envía un correo de verificación
     * @param message 
     */
    public static void sendVerificationEmail(final String message){
        // Passes the text to the page's send function; the form without arguments calls sendEmail
        // instead.
        if(UserAuth.getScriptLoaded()){
            UserAuth.webEngine.executeScript("send('"+escapeJS(message)+"')");
        }else{
            new MaterialToast("La conexión se está estableciendo. Espera un momento, por favor.").unhide();
        }
    }
    
    public static void sendVerificationEmail(){
        if(UserAuth.getScriptLoaded()){
            UserAuth.webEngine.executeScript("sendEmail()");
        }else{
            new MaterialToast("La conexión se está estableciendo. Espera un momento, por favor.").unhide();
        }
    }
        
    private static String config;

    /**
     * Keeps the script that declares the page's Firebase configuration (var config = {...}); it
     * runs in the page before initFirebase.js.
     */
    public static void setup(String config){
        // Read only inside the load handler of initEngine, so it must be set before the page
        // finishes loading.
        UserAuth.config = config;
    }

    /**
     * Both script texts are read once, when the class is initialized.
     */
    public static String bridgeJS = new InnerTextFile("/com/lanteria/material/resources/initBridge.js").getText();
    public static String initJS = new InnerTextFile("/com/lanteria/material/resources/initFirebase.js").getText();
    
    /**
     * Inicializa el motor web para interactuar con firebase
     */
    static public void initEngine(){
        // Runs only once; later calls neither create a new engine nor reload the page.
        if(UserAuth.webEngine == null){
            // The WebView is never shown; it only supplies an engine that can run the page
            // scripts.
            WebView browser = new WebView();
            UserAuth.webEngine = browser.getEngine();
            UserAuth.webEngine.setJavaScriptEnabled(true);

            UserAuth.webEngine.getLoadWorker().stateProperty().addListener(new ChangeListener<Worker.State>() {
                @Override public void changed(final ObservableValue<? extends Worker.State> observable, final Worker.State oldValue, final Worker.State newValue) {

                if (newValue == Worker.State.SUCCEEDED) {
                    try {
                        // The window must be fetched before getNewAuthBridge, which writes
                        // javaAuth onto it. Both bridges are placed before any script runs so the
                        // scripts can reach them.
                        UserAuth.window = (JSObject) UserAuth.webEngine.executeScript("window");
                        UserAuth.bridge = new JavaBridge();
                        UserAuth.getNewAuthBridge();
                        UserAuth.window.setMember("java", UserAuth.bridge);
                        
                        UserAuth.webEngine.executeScript(UserAuth.config);
                        UserAuth.webEngine.executeScript(initJS);
                        UserAuth.webEngine.executeScript(bridgeJS);
                        // Reached only when all three scripts ran; a JSException in any of them
                        // leaves the flag false, and every later call only shows the toast.
                        UserAuth.setScriptLoaded(true);
                        
                    }catch (JSException ex) {
                        System.err.println(ex.getMessage());
                        // This case is reported as a failed server connection and ends the program
                        // when the long toast hides; other script errors are only logged.
                        if(ex.getMessage().contains("Can't find variable")){
                            MaterialToast fallo = new MaterialToast("Falló la conexión al servidor.\nComprueba tu acceso a internet.", MaterialToast.LENGTH_LONG);
                            fallo.setOnToastHidden(new EventHandler<WindowEvent>() {
                                @Override
                                public void handle(WindowEvent event) {
                                    System.exit(0);
                                }
                            });
                            fallo.unhide();
                        }
                    }
                }

                }
 
            });
            // The relative path resolves against the working directory, so the page is looked up
            // in a .web folder there.
            File file = new File(".web/index.html");
            UserAuth.webEngine.load(file.toURI().toString());
        }
    }
    
}

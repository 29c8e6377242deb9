/*
 * Receives sign-in, sign-out and error callbacks as plain strings, updates the current user
 * through UserAuth, and publishes each outcome as a new event object in a JavaFX property that
 * listeners observe. The instance properties are created lazily on first access, while lastSuccess
 * is static and so shared by every bridge. Because each call builds a fresh event object, setting
 * it always counts as a change and notifies listeners.
 */
package com.lanteria.material.utils;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthBridge {
    
    /**
     * ObjectProperty of authentication success
     */
    public ObjectProperty<AuthSuccessEvent> authSuccess;
    
    /**
     * ObjectProperty of authentication error
     */
    private ObjectProperty<AuthErrorEvent> authError;
    private ObjectProperty<SignOutEvent> signOut;
    public static ObjectProperty<AuthSuccessEvent> lastSuccess;

    /**
     * Created on first call with this bridge as bean; reading the public field directly before any
     * call gives null.
     */
    public ObjectProperty<AuthSuccessEvent> authSuccessProperty(){
        if (authSuccess==null){
            authSuccess = new SimpleObjectProperty<>(this, "authSuccess");
        }
        return authSuccess;
    }
    
    
    public ObjectProperty<AuthErrorEvent> authErrorProperty(){
        if (authError==null){
            authError = new SimpleObjectProperty<>(this, "authError");
        }
        return authError;
    }
    
    public ObjectProperty<SignOutEvent> signOutProperty(){
        if (signOut==null){
            signOut = new SimpleObjectProperty<>(this, "signOut");
        }
        return signOut;
    }
    
    /**
     * Only the exact string "true" marks success; any other value gives false. The event fires
     * before the current user is cleared, so signOut listeners still see the old user.
     */
    public void onsignout(String success){
        SignOutEvent e = new SignOutEvent(success.equals("true"));
        signOutProperty().set(e);
        UserAuth.setCurrentUser(null);
    }
    
    public static ObjectProperty<AuthSuccessEvent> lastSuccessProperty(){
        if (lastSuccess==null){
            lastSuccess = new SimpleObjectProperty<>();
        }
        return lastSuccess;
    }
    
    /**
    * Method executed when signing in, sets the current user from the given
    * JSON data and fires the success event.
    * 
    * @param userJSON User JSON data.
    */
    public void onsignin(String userJSON){
        JSONObject userObject = null;
        // Malformed JSON ends the method silently: no user is set and no event fires.
        try{
            userObject = new JSONObject(userJSON);
        } catch (JSONException EX){
            return;
        }
        User usuario = new User();
        Object email, name, id;
        email = userObject.opt("email");
        name = userObject.opt("displayName");
        id = userObject.opt("id");
        System.out.println("Auto logged in!");
        // Email and displayName are copied only when present and not JSON null; e.g. {"id":7}
        // yields a user whose only set field is uid "7".
        if (email != null && email != JSONObject.NULL){
            usuario.setEmail(email.toString());
        }
        if (name != null && name != JSONObject.NULL){
            usuario.setDisplayName(name.toString());
        }
        if (id != null){
            usuario.setUid(id.toString());
        }
        // The user is set before the events fire so listeners read the new user, and lastSuccess
        // is updated before authSuccess so authSuccess listeners already find it there.
        UserAuth.setCurrentUser(usuario);
        AuthSuccessEvent e = new AuthSuccessEvent(userJSON);
        lastSuccessProperty().set(e);
        authSuccessProperty().set(e);
    }
    
    public void success(String message){
        AuthSuccessEvent e = new AuthSuccessEvent(message);
        authSuccessProperty().set(e);
    }
    
    public void error(String code, String message){
        AuthErrorEvent e = new AuthErrorEvent();
        e.setErrorCode(code);
        e.setErrorMessage(message);
        authErrorProperty().set(e);
    }
    
}

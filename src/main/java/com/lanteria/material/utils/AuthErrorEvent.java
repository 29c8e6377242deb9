/*
 * Carries an error's raw code and message plus the AuthError constant resolved from that code.
 */
package com.lanteria.material.utils;

import javafx.event.ActionEvent;

public class AuthErrorEvent extends ActionEvent{
    private AuthError error;
    private String errorCode;
    private String errorMessage;
    
    public AuthError getError(){
        return this.error;
    }
    
    private void setError(AuthError err){
        this.error = err;
    }
    
    /**
     * Also resolves error, so getError stays consistent with the code; getError returns null until
     * this is called.
     */
    public void setErrorCode(String err){
        this.errorCode = err;
        setError(AuthError.getErrorObject(err));
    }
    
    public String getErrorCode(){
        return this.errorCode;
    }
    
    public void setErrorMessage(String err){
        this.errorMessage = err;
    }
    
    public String getErrorMessage(){
        return this.errorMessage;
    }
}

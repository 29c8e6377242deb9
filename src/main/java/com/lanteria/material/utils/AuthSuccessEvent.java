/*
 * Success event with a message fixed at construction and an optional generic result that stays
 * null until setResult is called.
 */
package com.lanteria.material.utils;

import javafx.event.ActionEvent;

public class AuthSuccessEvent<T> extends ActionEvent {
    
    private T result;
    private String message;
    
    public AuthSuccessEvent(String message){
        this.setMessage(message);
    }
    
    public void setResult(T result){
        this.result = result;
    }
    
    public T getResult(){
        return this.result;
    }
    
    private void setMessage(String m){
        this.message = m;
    }
    
    public String getMessage(){
        return this.message;
    }
    
}

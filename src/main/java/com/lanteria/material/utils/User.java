package com.lanteria.material.utils;

/**
 * The signed-in user of the sign-in service: its uid, e-mail and display name.
 */
public class User {

    /**
     * All three stay null until set, and nothing here checks their form.
     */
    private String uid;
    private String email;
    private String displayName;

    public void setUid(String uid){
        this.uid = uid;
    }

    public String getUid(){
        return this.uid;
    }

    public void setEmail(String email){
        this.email = email;
    }

    public String getEmail(){
        return this.email;
    }

    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    public String getDisplayName(){
        return this.displayName;
    }

}

/*
 * Maps authentication error code strings to shared constant objects, with UNKNOWN_ERROR as the
 * fallback for any code not in the lookup list.
 */
package com.lanteria.material.utils;

/**
 * Authentication error codes
 */
public class AuthError {
    //Instances
    public static AuthError WRONG_PASSWORD = new AuthError("auth/wrong-password");
    public static AuthError TOO_MANY_REQUESTS = new AuthError("auth/too-many-requests");
    public static AuthError USER_NOT_FOUND = new AuthError("auth/user-not-found");
    public static AuthError INVALID_EMAIL = new AuthError("auth/invalid-email");
    public static AuthError NETWORK_REQUEST_FAILED = new AuthError("auth/network-request-failed");
    public static AuthError UNKNOWN_ERROR = new AuthError("java/unknown-error");
    
    /**
     * Two errors are equal when their code strings match.
     */
    @Override
    public boolean equals(Object object){
        AuthError comparison = (AuthError)object;
        return comparison.getCode().equals(this.getCode());
    }
    
    /**
     * Must stay declared after the constants, because static fields initialise in textual order
     * and an earlier array would hold nulls. UNKNOWN_ERROR is left out, so it is reached only as
     * the fallback.
     */
    private static AuthError[] errorList = {
        WRONG_PASSWORD,
        TOO_MANY_REQUESTS,
        USER_NOT_FOUND,
        INVALID_EMAIL,
        NETWORK_REQUEST_FAILED
    };
    
    /**
     * Linear scan by code; e.g. "auth/invalid-email" gives INVALID_EMAIL, while "auth/foo" or null
     * gives UNKNOWN_ERROR.
     */
    public static AuthError getErrorObject(String errorString){
        for (int i = 0; i < errorList.length; i++){
            if (errorList[i].getCode().equals(errorString)){
                return errorList[i];
            }
        }
        return UNKNOWN_ERROR;
    }
    
    private String code;
    
    private AuthError(String code){
        this.setCode(code);
    }
    
    public String getCode(){
        return this.code;
    }
    
    private void setCode(String code){
        this.code = code;
    }
    
}

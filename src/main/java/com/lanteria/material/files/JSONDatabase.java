/*
 * The constructor takes a file name but keeps no state.
 */
package com.lanteria.material.files;

public class JSONDatabase {
    
    
    public JSONDatabase(String fileName){
        
    }
}

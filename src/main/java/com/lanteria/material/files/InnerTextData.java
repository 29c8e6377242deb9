/*
 * Holds string fields in a hash map keyed by field name. addField overwrites an existing key,
 * getValue returns null for an absent one, and getMap returns the live map itself.
 */
package com.lanteria.material.files;

import java.util.HashMap;
import java.util.Map;

public class InnerTextData {

    private Map<String,String> data = new HashMap<>();
    
    public InnerTextData(){
    
    }
    public InnerTextData(String field, String dat){
        this();
        addField(field, dat);
    }
    
    public void addField(String field, String dat){
        data.put(field, dat);
    }
    public String getValue(String field){
        return data.get(field);
    }
    public Map<String,String> getMap(){
        return data;
    }
}

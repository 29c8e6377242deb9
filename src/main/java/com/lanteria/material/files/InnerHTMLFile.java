/*
 * Fills "[[key]]" placeholders in the text from InnerTextFile with values stored through putField.
 * The replacement runs again on every getText call.
 */
package com.lanteria.material.files;

import java.util.HashMap;
import java.util.Set;

public class InnerHTMLFile extends InnerTextFile {

    private HashMap<String,String> fieldMap;
    
    public InnerHTMLFile(String file) {
        super(file);
    }
    
    private HashMap<String,String> getFieldMap(){
        if(fieldMap == null)
            fieldMap = new HashMap<String,String>();
        return fieldMap;
    }
    
    public void putField(String key, String value){
        getFieldMap().put(key, value);
    }
    
    @Override
    public String getText() {
        String texto = super.getText();
        Set<String> set = getFieldMap().keySet();
        for(String key : set){
            // Each key replaces every occurrence of its placeholder, e.g. key "n" with value "5"
            // turns "a[[n]]b" into "a5b". A null value makes String.replace throw a
            // NullPointerException.
            texto = texto.replace("[["+key+"]]", getFieldMap().get(key));
        }
        return texto;
    }
}

/*
 * A Material that carries one FirebaseQuery, set through the constructor or setQuery and read by
 * getQuery. The query stays null if it is never set.
 */
package com.lanteria.material.layouts;

import com.lanteria.material.utils.FirebaseQuery;

public abstract class FirebaseMaterial extends Material {
    
    private FirebaseQuery q;
    
    public FirebaseMaterial(){
        
    }
    
    public void setQuery(FirebaseQuery q){
        this.q = q;
    }
    
    public FirebaseQuery getQuery(){
        return q;
    }
    public FirebaseMaterial(FirebaseQuery query){
        setQuery(query);
    }
}

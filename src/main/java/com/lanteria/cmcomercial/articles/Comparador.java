/*
 * Holds one named sort option: a display name, a code name, and a pair of comparators for
 * ascending and descending order.
 */
package com.lanteria.cmcomercial.articles;

import java.util.Comparator;

public class Comparador{
    /**
     * Raw Comparator types, so callers apply them to any element type without generic checks.
     */
    private Comparator comparatorDescending, comparatorAscending;
    private String displayName, codeName;
    public Comparador(String display,String code, Comparator compAscending, Comparator compDescending){
        setDisplayName(display);
        setCodeName(code);
        this.comparatorAscending = compAscending;
        this.comparatorDescending = compDescending;
    }
    public Comparator getDescendingComparator(){
        return comparatorDescending;
    }
    public Comparator getAscendingComparator(){
        return comparatorAscending;
    }
    /**
     * Setters are private, so the names are fixed at construction.
     */
    private void setDisplayName(String name){
        this.displayName = name;
    }
    public String getDisplayName(){
        return this.displayName;
    }
    private void setCodeName(String name){
        this.codeName = name;
    }
    public String getCodeName(){
        return this.codeName;
    }
}

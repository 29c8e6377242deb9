/*
 * Declares a public class that has no fields and no methods.
 */
package com.lanteria.cmcomercial;

public class AnotherThread {
    
}

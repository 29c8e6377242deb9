/*
 * Callback pair for a lookup that finds a match or none.
 */
package com.lanteria.cmcomercial;

public interface QueryCallback {

    void onNotFound();
    void onMatched();
}

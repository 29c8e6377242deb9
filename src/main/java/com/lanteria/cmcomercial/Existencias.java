/*
 * Groups two static quantity queries, each keyed by a reference id and a Bodega and returning a
 * double.
 */
package com.lanteria.cmcomercial;

public class Existencias {

    public static double getExistencia( String refID, Bodega bodega ) {
        return 0;
    }

    public static double getDisponible( String refID, Bodega bodega ) {
        return 0;
    }

}

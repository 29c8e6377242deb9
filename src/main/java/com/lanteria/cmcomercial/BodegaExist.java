/*
 * Maps warehouse names, lower-cased, to Exist values, so a lookup ignores case; a null name
 * throws.
 */
package com.lanteria.cmcomercial;

import java.util.HashMap;

public class BodegaExist extends HashMap<String, Exist> {
    public void addBodega(Bodega bodega, Exist exist) {
        put(bodega.getNombre().toLowerCase(), exist);
    }

    public Exist getBodega(Bodega bodega) {
        return get(bodega.getNombre().toLowerCase());
    }
}

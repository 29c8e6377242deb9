/*
 * Receives the old and new amounts, cut to long, each time an ExistenciaData's cantidad changes.
 */
package com.lanteria.cmcomercial;

public interface ExistenciaChangeCallback {

    void onExistenciaUpdated( long oldValue , long newValue );

}

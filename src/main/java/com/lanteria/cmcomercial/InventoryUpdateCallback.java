/*
 * Callback reporting whether an inventory update succeeded or failed.
 */
package com.lanteria.cmcomercial;

public interface InventoryUpdateCallback {
    void onSuccess();
    void onError();
}

/*
 * Receives a sale's translated shipment status, which may be null.
 */
package com.lanteria.cmcomercial;

public interface EstafetaCallback {
  public void onStatusRetrieved(String status, String ventaId);
}

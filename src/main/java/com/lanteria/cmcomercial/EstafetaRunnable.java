/*
 * Runs one status lookup, stores the result for getStatus, and passes it with the sale id to an
 * optional callback.
 */
package com.lanteria.cmcomercial;

public class EstafetaRunnable implements Runnable{
  
  private String rastreo;
  private String status;
  private String ventaId;
  private EstafetaCallback callback;
  
  public EstafetaRunnable(String ventaId, String rastreo, EstafetaCallback callback){
    this.rastreo = rastreo;
    this.callback = callback;
    this.ventaId = ventaId;
  }

  public String getStatus() {
    return status;
  }
  
  public String getVentaId() {
    return ventaId;
  }

  @Override
  public void run() {
    // The callback runs on the thread executing run, after status is stored.
    status = Estafeta.getSpanishStatus(rastreo);
    if(callback != null){
      callback.onStatusRetrieved(status, ventaId);
    }
  }
  
}

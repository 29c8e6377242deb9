/*
 * Point-of-sale tab pane with a single "Lista de ventas" tab; showing the pane triggers nothing.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialTabPane;

public class POSTabPane extends MaterialTabPane {

  public POSTabPane() {
    setTitle("Punto de venta");
    setIcon("/check-48.png");

    addTab("Lista de ventas", new PuntoVenta());

  }

  @Override
  public void onPaneShown() {

  }

}

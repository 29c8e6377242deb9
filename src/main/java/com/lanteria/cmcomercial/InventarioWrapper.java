/*
 * Builds inventory views of a Compra or Venta by taking their Ingreso and Armado and stamping them
 * with the source's key, and wraps a stock adjustment directly. The Compra or Venta itself is kept
 * as an auxiliary reference. A null Compra or Venta leaves every field null.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.venta.Venta;

public class InventarioWrapper {

    private Armado armado;
    private Ingreso ingreso;
    private Compra compra;
    private Venta venta;
    private Existencia ajuste;

    public Venta getAuxVenta(){
        return venta;
    }

    public Compra getAuxCompra(){
        return compra;
    }

    public Armado getArmado() {
        return armado;
    }

    public Ingreso getIngreso() {
        return ingreso;
    }

    public Existencia getAjuste(){
        return ajuste;
    }

    public InventarioWrapper(Existencia ajuste){
        this.ajuste = ajuste;
    }

    public InventarioWrapper(Compra compra){
        if(compra != null) {
            this.compra = compra;
            this.ingreso = compra.getIngreso();
            if (ingreso != null) {
                this.ingreso.setOrigenId(compra.getKey());
                // The ingreso is dated by the purchase's "recibida" status change, replacing its
                // own timestamp.
                this.ingreso.setTimeStamp(compra.getStatusChange("recibida").getLongTimeStamp());
            }
        }
    }

    public InventarioWrapper(Venta venta){
        if(venta != null) {
            this.venta = venta;
            this.ingreso = venta.getIngreso();
            this.armado = venta.getArmado();
            // A sale's ingreso keeps its own timestamp; only the armado is re-dated, from the
            // "armada" status change.
            if(ingreso != null) this.ingreso.setOrigenId(venta.getKey());
            if(armado != null){
                this.armado.setOrigenId(venta.getKey());
                this.armado.setTimeStamp(venta.getStatusChange("armada").getLongTimeStamp());
            }
        }
    }

}

/*
 * Represents one inventory movement: an armado, an ingreso or a manual stock adjustment
 * (Existencia), chosen by the constructor used. An armado or ingreso can be marked cancelled, and
 * an armado can carry the ingreso recorded before it. getTimeStamp and getId pick their source by
 * kind, checking armado, then ingreso, then adjustment.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

public class InventarioObject {

    private Armado armado;
    private Ingreso ingreso;
    private boolean armadoCancelado = false,
                    ingresoCancelado = false;
    /**
     * Set only by the armado constructor and returned by getArmadoIngreso.
     */
    private Ingreso beforeIngreso;
    private Existencia ajuste;

    public Ingreso getArmadoIngreso() {
        return beforeIngreso;
    }

    public boolean isArmadoCancelled() {
        return armadoCancelado;
    }

    public boolean isIngresoCancelled() {
        return ingresoCancelado;
    }

    public InventarioObject(Existencia ajuste){
        this.ajuste = ajuste;
    }

    public InventarioObject(Armado armado, boolean cancel, Ingreso beforeIngreso){
        this.armado = armado;
        this.armadoCancelado = cancel;
        this.beforeIngreso = beforeIngreso;
    }

    public InventarioObject(Ingreso ingreso, boolean cancel){
        this.ingreso = ingreso;
        this.ingresoCancelado = cancel;
    }

    public boolean isArmado(){
        return armado != null;
    }

    public boolean isIngreso(){
        return ingreso != null;
    }

    public boolean isAjuste(){
        return ajuste != null;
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

    private LongProperty canceladoTimestamp;
    public LongProperty canceladoTimestampProperty() {
        if(canceladoTimestamp == null) {
            canceladoTimestamp = new SimpleLongProperty(this, "canceladoTimestamp");
        }
        return canceladoTimestamp;
    }

    public void setCanceladoTimestamp(long val) {
        canceladoTimestampProperty().set(val);
    }

    public long getCanceladoTimestamp() {
        return canceladoTimestampProperty().get();
    }

    public long getTimeStamp(){
        // A non-zero cancel time overrides the movement's own timestamp, so a cancelled entry is
        // dated when it was cancelled; with nothing wrapped and no cancel time the result is 0.
        if(getCanceladoTimestamp() == 0) {
            if (isArmado()) {
                return armado.getLongTimeStamp();
            } else if (isIngreso()) {
                return ingreso.getLongTimeStamp();
            } else if (isAjuste()) {
                return ajuste.getLongTimeStamp();
            } else {
                return 0;
            }
        }else{
            return getCanceladoTimestamp();
        }
    }

    public String getId(){
        if(isArmado()){
            return armado.getOrigenId();
        }else if(isIngreso()){
            return ingreso.getOrigenId();
        }else if(isAjuste()){
            // Adjustments carry no origin id, so one is built from article and time: article "X7"
            // at 1500 gives "A-X7-1500".
            return "A-" + ajuste.getArticleId() + "-" + ajuste.getLongTimeStamp();
        }else{
            return "nulo";
        }
    }

}

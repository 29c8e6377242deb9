/*
 * Adapts one Factura, Comision or Gasto into a single row shape for an expense list, so callers
 * read type, id, description, amounts and date without checking which kind they hold. Each
 * constructor sets exactly one of the three fields and leaves the others null, and every getter
 * branches on whichever is non-null. With none set, each getter returns a neutral fallback: an
 * empty string, "-", zero or today's date.
 */
package com.lanteria.cmcomercial;

import org.velvezo.Dates;
import org.velvezo.Fecha;

public class GastosWrapper {
    private Factura factura;
    private Comision comision;
    private Gasto gasto;

    public GastosWrapper(Factura factura){
        this.factura = factura;
    }

    public GastosWrapper(Comision comision){
        this.comision = comision;
    }

    public GastosWrapper(Gasto gasto){
        this.gasto = gasto;
    }

    /**
     * getTipo checks comision before gasto while the other getters check gasto first; the order
     * would only matter if more than one field were set, which no constructor does.
     */
    public String getTipo(){
        if(factura != null){
            return "Gasto facturado";
        }else if(comision != null){
            return "Comisión";
        }else if(gasto != null){
            return "Caja chica";
        }else{
            return "";
        }
    }

    public String getId(){
        if(factura != null){
            return factura.getKey();
        }else if(gasto != null){
            return gasto.getKey();
        }else if(comision != null){
            return comision.getKey();
        }else{
            return "";
        }
    }

    public String getFolio(){
        // A factura without a folio falls through to the other branches, which are null here, and
        // yields "-"; folio "F10" with concepto "Luz" gives "F10 - Luz".
        if(factura != null && factura.getFolio() != null) {
            String ret = factura.getFolio();
            if(factura.getConcepto() != null){
                ret += " - " + factura.getConcepto();
            }
            return ret;
        }else if(gasto != null && gasto.getConcepto() != null){
            return gasto.getConcepto();
        }else if(comision != null && comision.getSalidaName() != null){
            if(comision.getEntradaName() != null){
                return comision.getSalidaName() + " a " + comision.getEntradaName();
            }else {
                return comision.getSalidaName();
            }
        }else{
            return "-";
        }
    }

    public double getTotal(){
        if(factura != null){
            return factura.getPago();
        }else if(gasto != null){
            return gasto.getPago();
        }else if(comision != null){
            return comision.getCantidad();
        } else{
            return 0;
        }
    }

    public double getAbonado(){
        if(factura != null){
            return factura.getTotalAbonado();
        }else if(gasto != null){
            // A caja chica gasto reports its pago as both total and abonado, so it always shows as
            // fully paid.
            return gasto.getPago();
        }else if(comision != null){
            return comision.getTotalAbonado();
        } else{
            return 0;
        }
    }

    public Fecha getFecha(){
        if(factura != null){
            return Fecha.fromTimestamp(factura.getLongTimeStamp());
        }else if(gasto != null){
            return Fecha.fromTimestamp(gasto.getLongTimeStamp());
        }else if(comision != null){
            return Fecha.fromTimestamp(comision.getLongTimeStamp());
        } else{
            return Dates.getToday();
        }
    }

    public long getTimestamp(){
        if(factura != null){
            return factura.getLongTimeStamp();
        }else if(gasto != null){
            return gasto.getLongTimeStamp();
        }else if(comision != null){
            return comision.getLongTimeStamp();
        } else{
            return 0;
        }
    }
}

/*
 * Renders each Movimiento as a card-style row in a MaterialDesignTable. getLayout builds one
 * template per row with four text labels tagged by id, and fillGraphic finds those labels by id
 * and fills them. The detail text comes from matching tipoOrigen and then searching the cached
 * query lists in FirebaseGlobal for the record whose key equals idOrigen. The amount and its
 * colour come from tipo and the two balances. Each time a row is added, the whole item list is
 * re-sorted by numeric key in descending order.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.StringUtils;

import java.util.Comparator;

import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;

public class MovimientosTable extends MaterialDesignTable<Movimiento>{

    @Override
    public Node getLayout() {
        // Layout: concepto above detalle on the left, a growing spacer, monto on the right, and
        // fecha on its own line below.
        VBox c = new VBox();
        c.setPadding(new Insets(12));

        MaterialDisplayText concepto = new MaterialDisplayText("");
        MaterialDisplayText detalle = new MaterialDisplayText("");
        // These ids are the lookup keys used in fillGraphic, so renaming one here means renaming
        // it there too.
        detalle.setId("detalle_text");
        detalle.setFontSize(13);
        detalle.setColorCode(MaterialColor.material.BLUE);
        detalle.setWrapText(true);
        concepto.setId("concepto_text");
        concepto.setColorCode(MaterialColor.material.BLACK_87);
        concepto.setFontSize(16);
        MaterialDisplayText monto = new MaterialDisplayText("");
        monto.setId("monto_text");
        MaterialDisplayText fecha = new MaterialDisplayText("");
        fecha.setId("fecha_text");
        fecha.setFontSize(14);
        fecha.setColorCode(MaterialColor.material.BLACK_54);
        monto.setFontSize(16);
        monto.setFontWeight(FontWeight.MEDIUM);
        
        HBox span = new HBox();
        // The spacer takes all spare width, which pushes monto to the right edge of the row.
        HBox.setHgrow(span, Priority.ALWAYS);
        c.getChildren().addAll(
                new HBox(new VBox(concepto,detalle),span,monto)
                ,fecha);
        return c;
    }

    @Override
    public void fillGraphic(Node graphic, Movimiento value) {
        MaterialDisplayText concepto = (MaterialDisplayText) graphic.lookup("#concepto_text");
        MaterialDisplayText detalle = (MaterialDisplayText) graphic.lookup("#detalle_text");
        // folio keeps "-" when a gasto, factura, comisión, venta or compra branch finds no record
        // whose key matches idOrigen.
        String folio = "-";
        Movimiento mov = value;
        // Each branch calls equals on tipoOrigen, so fillGraphic expects tipoOrigen to be set on
        // every movement.
        if(mov.getTipoOrigen().equals(Movimiento.PAGO_GASTO)){
            // The cached list is scanned to the end with no break, so if more than one record
            // matched, the last one would set folio.
            for (Gasto gasto : FirebaseGlobal.getCajaChicaQuery().getQueryList()) {
                if(gasto.getKey().equals(mov.getIdOrigen())){
                    folio = gasto.getTipoServicio()+" - "+gasto.getConcepto();
                }
            }
        }else if(mov.getTipoOrigen().equals(Movimiento.PAGO_FACTURA)){
            for (Factura factura : FirebaseGlobal.getFacturaQuery().getQueryList()) {
                if(factura.getKey().equals(mov.getIdOrigen())){
                    folio = factura.getTipoServicio()
                            +" - "+factura.getConcepto()
                            +" - "+factura.getFolio()
                            +": "+factura.getServidor().getNombre();
                }
            }
        }else if(mov.getTipoOrigen().equals(Movimiento.PAGO_COMISION)){
            for (Comision comision : FirebaseGlobal.getComisionQuery().getQueryList()) {
                if(comision.getKey().equals(mov.getIdOrigen())){
                    
                	// folio is built piece by piece: entradaName "Caja", salidaName "Banco" and
                	// detalles "pago" give "Entrada a: Caja - Salida de: Banco - pago".
                	if(comision.getEntradaName() != null){
                		folio = "Entrada a: "+comision.getEntradaName();
                	}
                	
                	if(comision.getSalidaName() != null){
                		folio += " - Salida de: " + comision.getSalidaName();
                	}
                	
                    if(comision.getDetalles() != null){
                        folio += " - " + comision.getDetalles();
                    }
                }
            }
        } else if(mov.getTipoOrigen().equals(Movimiento.VENTA)){
        	for (Venta venta : FirebaseGlobal.getVentaQuery().getQueryList()) {
				// Venta and compra keys are matched ignoring case, unlike the other lookups in
				// this method.
				if(venta.getKey().equalsIgnoreCase(mov.getIdOrigen())){
					// The assignment runs only after the whole concatenation succeeds, so a
					// missing cliente or user ends in the catch and folio stays at its earlier
					// value.
					try {
						folio = "Abono a venta - " 
								+ "Cliente: "
								+ venta.getCliente().getName()
								+ " - "
								+ "Vendedor: "
								+ venta.getUser().getName();
					
					} catch (NullPointerException e) {}
					
				}
			}
        }else if(mov.getTipoOrigen().equals(Movimiento.COMPRA)){
        	for (Compra compra : FirebaseGlobal.getCompraMultipleQuery().getQueryList()) {
				if(compra.getKey().equalsIgnoreCase(mov.getIdOrigen())){
					try {
						folio = "Abono a compra - " 
								+ "Proveedor: "
								+ compra.getProveedor().getName()
								+ " - "
								+ "Usuario: "
								+ compra.getUser().getName();
					
					} catch (NullPointerException e) {}
					
				}
			}
        }else if(mov.getTipoOrigen().equals(Movimiento.AJUSTE_MANUAL)){
        	// Both adjustment kinds use idOrigen as free text appended to a fixed label, with no
        	// lookup.
        	folio = "Ajuste manual por "+mov.getIdOrigen();
        }else if(mov.getTipoOrigen().equals(Movimiento.AJUSTE_CORTE)){
            folio = "Ajuste de corte "+mov.getIdOrigen();
        }else if(mov.getTipoOrigen().equals(Movimiento.TRANSFERENCIA)){
            // For a transfer, idOrigen is the key of the other bank. bank stays "" when no key
            // matches, which gives "Transferencia a " with nothing after it.
            String bank = "";
            for (Banco sc : FirebaseGlobal.getBancoQuery().getQueryList()) {
                if(sc.getKey().equals(mov.getIdOrigen())){
                    bank = sc.getNombre();
                    break;
                }
            }
            
            // An ENTRADA reads "desde"; any other tipo reads "a".
            if(mov.getTipo().equals(Movimiento.ENTRADA)){
                folio = "Transferencia desde "+bank;
            }else{
                folio = "Transferencia a "+bank;
            }
            
            if(mov.getObservaciones() != null){
                folio += " - "+mov.getObservaciones();
            }
        }else if(mov.getTipoOrigen().equals(Movimiento.RETIRO)){
    		// Retiro, inyección and any origin not listed above show only the observaciones text,
    		// which may be null.
    		folio = mov.getObservaciones();
        }else if(mov.getTipoOrigen().equals(Movimiento.INYECCION)){
    		folio = mov.getObservaciones();
        }else{
        	
        	folio = mov.getObservaciones();

        	
        }
        detalle.setText(folio);
        MaterialDisplayText monto = (MaterialDisplayText) graphic.lookup("#monto_text");
        MaterialDisplayText fecha = (MaterialDisplayText) graphic.lookup("#fecha_text");
        // The sign follows tipo, not the balances: a SALIDA from 500 to 350 shows "- 150" in red,
        // and an ENTRADA from 350 to 500 shows "+ 150" in green. A tipo that is neither leaves the
        // amount label as it was.
        if(value.getTipo().equals(Movimiento.SALIDA)){
            monto.setColorCode(MaterialColor.material.RED);
            monto.setText("- "+Focus.moneda.format(value.getBalanceAnterior() - value.getBalanceNuevo()));
        }else if(value.getTipo().equals(Movimiento.ENTRADA)){
            monto.setColorCode(MaterialColor.material.GREEN);
            monto.setText("+ "+Focus.moneda.format(value.getBalanceNuevo() - value.getBalanceAnterior()));
        }
        // The date line is the hour, then the full Spanish date built from the long timestamp.
        fecha.setText(value.getHora()+", "+Fecha.fromTimestamp(value.getLongTimeStamp()).getFullSpanishDate());
        
        // The concepto line repeats the bank lookup from the detail branch above, with the same
        // "desde" or "a" choice.
        if(value.getTipoOrigen().equals(Movimiento.TRANSFERENCIA)){
        	String banco = "";
        	 for (Banco sc : FirebaseGlobal.getBancoQuery().getQueryList()) {
                 if(sc.getKey().equals(value.getIdOrigen())){
                     banco = sc.getNombre();
                     break;
                 }
             }
        	 
        	 if(value.getTipo().equals(Movimiento.ENTRADA)){
        		 concepto.setText("Transferencia desde "+banco);
        	 }else{
        		 concepto.setText("Transferencia a "+banco);
        	 }
        }else{
        	// Cancellations are labelled with their kind plus idOrigen, with no lookup.
        	if(value.getTipoOrigen().equals(Movimiento.CANCEL_COMPRA)){
            concepto.setText("Cancelación de compra "+value.getIdOrigen());
	        }else if(value.getTipoOrigen().equals(Movimiento.CANCEL_VENTA)){
	            concepto.setText("Cancelación de venta "+value.getIdOrigen());
	        }else if(value.getTipoOrigen().equals(Movimiento.CANCEL_ABONO_VENTA)){
	            concepto.setText("Cancelación de abono a venta "+value.getIdOrigen());
	        }else if(value.getTipoOrigen().equals(Movimiento.CANCEL_ABONO_COMPRA)){
	            concepto.setText("Cancelación de abono a compra "+value.getIdOrigen());
	        }else if(value.getTipoOrigen().equals(Movimiento.CANCEL_ABONO_FACTURA)){
	            concepto.setText("Cancelación de abono a la factura "+value.getIdOrigen());
	        }else if(value.getTipoOrigen().equals(Movimiento.CANCEL_GASTO)){
	            concepto.setText("Cancelación de gasto "+value.getIdOrigen());
	        }else if(value.getIdOrigen() != null){
	            concepto.setText(StringUtils.firstLetterCapital(value.getTipoOrigen())+" "+value.getIdOrigen());
	        }else{
	            concepto.setText(StringUtils.firstLetterCapital(value.getTipoOrigen()));
	        	
	        }
        }
    }

    @Override
    public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
    	// The full list is re-sorted on every addition, so the order holds however rows arrive.
    	FXCollections.sort(getItemList(), movComparator);
    }

    @Override
    public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
        
    }
    
    /**
     * The comparator orders rows by key parsed as an int, highest first: keys "12" and "7" give 7
     * - 12 = -5, so "12" comes first. Every key must therefore be an integer string, or parseInt
     * throws NumberFormatException.
     */
    private Comparator<Movimiento> movComparator = new Comparator<Movimiento>() {

    	@Override
    	public int compare(Movimiento o1, Movimiento o2) {
    		return Integer.parseInt(o2.getKey()) - Integer.parseInt(o1.getKey()); 
        }
    };

    @Override
    public Property[] getObservedProperties(Movimiento t) {
        return null;
    }

}

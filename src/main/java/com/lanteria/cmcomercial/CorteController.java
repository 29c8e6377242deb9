/*
 * Produces a cash-cut spreadsheet for the bank named "Punto de Venta". generateCorte chains
 * asynchronous steps through callbacks. It loads the latest saved cut, then loads the movements
 * since that cut and keeps those of the bank. It then splits each counter-sale movement into one
 * movement per sold article and sorts everything by time. Last, it writes an Excel file on the
 * JavaFX application thread. saveCorte looks up readable concepts in the global sale, purchase,
 * expense, invoice, commission and bank queries, so their data must already be loaded for concepts
 * to be filled in.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.ExcelFile;
import com.lanteria.material.utils.ExcelStyle;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;
import com.lanteria.material.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.velvezo.Dates;
import org.velvezo.Fecha;

public class CorteController {
	
	/**
	 * Loads counter sales from "mostrador" since the given cut. Non-sale movements are kept
	 * unchanged. Each VENTA_MOSTRADOR movement is replaced by one ENTRADA per article of the sale
	 * whose key equals its idOrigen. A sale movement with no matching sale contributes nothing.
	 */
	private static void fixMovimientos(Corte corte, List<Movimiento> movimientos, MovimientosCallback call) {
		System.err.println("Will fix movimientos!!!");
		FirebaseQuery<VentaMostrador> ventasQuery = new FirebaseQuery<VentaMostrador>(VentaMostrador.class){
			@Override
			public DatabaseReference getFirebaseReference() {
				return Firebase.getReference("mostrador");
			}

			@Override
			public Query getQueryFilters() {
				if(corte != null)
				return Firebase.getReference("mostrador").orderByChild("timeStamp").startAt(corte.getLongTimeStamp());
				return null;
			}
		};
		ventasQuery.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				ArrayList<Movimiento> global = new ArrayList<>();
				ArrayList<Movimiento> noVentas = new ArrayList<>();
				ArrayList<Movimiento> ventas = new ArrayList<>();
				for(Movimiento m: movimientos){
					if(m.getTipoOrigen().equals(Movimiento.VENTA_MOSTRADOR)){
						VentaMostrador coinc = null;
						for(VentaMostrador vm: ventasQuery.getQueryList()){
							if(vm.getKey().equals(m.getIdOrigen())){
								coinc = vm;
								break;
							}
						}
						if(coinc != null){
							// Balances chain from the original movement's starting balance. For
							// example, starting at 100 with articles 2 × 15 and 1 × 20 yields
							// 100→130 and 130→150, both with the original timestamp.
							double balanceBefore = m.getBalanceAnterior();
							for(ArticleSale art: coinc.getArticles()){
								Movimiento mo = new Movimiento();
					        	mo.setIdOrigen(coinc.getKey());
					        	mo.setTipo(Movimiento.ENTRADA);
					        	mo.setTipoOrigen(Movimiento.VENTA_MOSTRADOR);
					        	mo.setBalanceAnterior(balanceBefore);
					        	mo.setBalanceNuevo(balanceBefore + art.getPrecioUnitarioFinal() * art.getCantidad());
					        	mo.setTimeStamp(m.getLongTimeStamp());
					        	mo.setObservaciones((int)art.getCantidad() + " " + art.getDescription() + (art.getContenido() != null ? " " + art.getContenido(): ""));
					        	balanceBefore = mo.getBalanceNuevo();
					        	ventas.add(mo);
							}
						}
					}else{
						noVentas.add(m);
					}
				}
				for(Movimiento movimiento: noVentas){
					global.add(movimiento);
				}
				for(Movimiento movimiento: ventas){
					global.add(movimiento);
				}
				System.err.println("NEarly there to corte! " + global.size());
				// Collections.sort is stable, so movements with equal timestamps keep their
				// insertion order: non-sale movements first, then each sale's article entries in
				// article order.
				Collections.sort(global, new Comparator<Movimiento>() {

					@Override
					public int compare(Movimiento o1, Movimiento o2) {
						if(o1.getLongTimeStamp() > o2.getLongTimeStamp())
							return 1;
						else if(o1.getLongTimeStamp() == o2.getLongTimeStamp())
							return 0;
						else
							return -1;
					}
				});
				call.onMovimientosLoaded(global);
			}
		});
		ventasQuery.query();
	}
	
	/**
	 * Passes the latest saved cut, or null when none exists, to the callback. On cancellation it
	 * only logs, so the callback never runs and generateCorte stops.
	 */
	public static void queryLastCorte(CorteCallback call){
		// limitToLast(1) gives the parent snapshot; the last cut is its only child.
		Firebase.getReference("cortes-mostrador").limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				Corte corte = null;
				for(DataSnapshot child: snapshot.getChildren())
					corte = child.getValue(Corte.class);
				if(corte != null){
					call.onCorteLoaded(corte);
				}else{
					System.err.println("No cortes exist yet!");
					call.onCorteLoaded(null);
				}
			}
			
			@Override
			public void onCancelled(DatabaseError error) {
				System.err.println("Error loading last corte");
			}
		});
	}
	
	/**
	 * Loads movements whose timestamp is at or after the last cut's, since startAt is inclusive.
	 * It keeps only those whose bank id equals the key of the bank named "Punto de Venta". If that
	 * bank is not found, the callback gets an empty list. Without a previous cut, no filter query
	 * is supplied.
	 */
	private static void queryMovimientos(Corte corte, MovimientosCallback call){
		Banco mostrador = FirebaseGlobal.findBancoByName("Punto de Venta");
		FirebaseQuery<Movimiento> capitalQuery = new FirebaseQuery<Movimiento>(Movimiento.class) {
			
			@Override
			public DatabaseReference getFirebaseReference() {
				return Firebase.getReference("movimientos");
			}

			@Override
			public Query getQueryFilters() {
				if(corte != null)
				return Firebase.getReference("movimientos").orderByChild("timeStamp").startAt(corte.getLongTimeStamp());
				return null;
			}
		};
		capitalQuery.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
			
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Acts only when the loaded flag turns true.
				if(newValue){
					ArrayList<Movimiento> movs = new ArrayList<>();
					if(mostrador != null)
					System.err.println("Movimientos queried success corte!!! " + mostrador.getKey() + " Punto de Venta");
					else
					System.err.println("Mostrador banco is null");
					System.err.println(capitalQuery.getQueryList().size());
					for(Movimiento m: capitalQuery.getQueryList()){
						if(m.getBanco() != null && mostrador != null)
							System.err.println(m.getBanco().getId() + ": " + mostrador.getKey());
						if(mostrador != null && m.getBanco() != null && m.getBanco().getId() != null && m.getBanco().getId().equals(mostrador.getKey())){
							System.err.println("Movimiento equals yes!!!");
							movs.add(m);
						}
					}
					call.onMovimientosLoaded(movs);
				}
			}
		});
		capitalQuery.query();
	}
	
	/**
	 * Builds one list per column, with one entry per movement at the same index in each list, and
	 * then writes them as an Excel table.
	 */
	public static void saveCorte(ArrayList<Movimiento> movs, double ini, double fin){
		ArrayList<String> tipos = new ArrayList<>();
		ArrayList<String> origenes = new ArrayList<>();
		ArrayList<String> ids = new ArrayList<>();
		ArrayList<String> folios = new ArrayList<>();
		ArrayList<Double> totales = new ArrayList<>();
		ArrayList<Double> abonos = new ArrayList<>();
		ArrayList<Double> nuevos = new ArrayList<>();
		ArrayList<String> fechas = new ArrayList<>();
		for(Movimiento mov: movs){
			tipos.add(mov.getTipo());
			if(mov.getTipoOrigen().equals(Movimiento.VENTA_MOSTRADOR))
				origenes.add("Mostrador");
			else
				origenes.add(StringUtils.firstLetterCapital(mov.getTipoOrigen()));
			ids.add(mov.getIdOrigen());
			String folio = "-";
			// The concept defaults to "-" and is looked up by idOrigen in the matching global
			// query. For expenses, invoices and commissions the scan does not stop at a match, so
			// the last matching entry wins.
			if(mov.getTipoOrigen().equals(Movimiento.VENTA_MOSTRADOR))
				folio = mov.getObservaciones();
			else if(mov.getTipoOrigen().equals(Movimiento.PAGO_GASTO)){
				for(Gasto gasto: FirebaseGlobal.getCajaChicaQuery().getQueryList()){
					if(gasto.getKey().equals(mov.getIdOrigen())){
						folio = gasto.getTipoServicio() + " - " + gasto.getConcepto();
					}
				}
			}else if(mov.getTipoOrigen().equals(Movimiento.PAGO_FACTURA)){
				for(Factura factura: FirebaseGlobal.getFacturaQuery().getQueryList()){
					if(factura.getKey().equals(mov.getIdOrigen())){
						folio = factura.getTipoServicio() + " - " + factura.getConcepto() + " - " + factura.getFolio() + ": " + factura.getServidor().getNombre();
					}
				}
			}else if(mov.getTipoOrigen().equals(Movimiento.PAGO_COMISION)){
				for(Comision comision: FirebaseGlobal.getComisionQuery().getQueryList()){
					if(comision.getKey().equals(mov.getIdOrigen())){
						// Later parts are appended to whatever came before. For example, a
						// commission with only a salida name yields "- - Salida de: X".
						if(comision.getEntradaName() != null)
							folio = "Entrada a: " + comision.getEntradaName();
						if(comision.getSalidaName() != null)
							folio += " - Salida de: " + comision.getSalidaName();
						if(comision.getDetalles() != null)
							folio += " - " + comision.getDetalles();
					}
				}
			}else if(mov.getTipoOrigen().equals(Movimiento.VENTA)){
				for(Venta venta: FirebaseGlobal.getVentaQuery().getQueryList()){
					if(venta.getKey().equalsIgnoreCase(mov.getIdOrigen())){
						// A missing client, provider or user throws NullPointerException, which is
						// swallowed, and the concept keeps its previous value.
						try{
							folio = "Abono a venta - Cliente: " + venta.getCliente().getName() + " - Vendedor: " + venta.getUser().getName();
						}catch(NullPointerException e){}
						
					}
				}
			}else if(mov.getTipoOrigen().equals(Movimiento.COMPRA)){
				for(Compra compra: FirebaseGlobal.getCompraMultipleQuery().getQueryList()){
					if(compra.getKey().equalsIgnoreCase(mov.getIdOrigen())){
						try{
							folio = "Abono a compra - Proveedor: " + compra.getProveedor().getName() + " - Usuario: " + compra.getUser().getName();
						}catch(NullPointerException e){};
					}
				}
			}else if(mov.getTipoOrigen().equals(Movimiento.AJUSTE_MANUAL)){
				folio = "Ajuste manual por " + mov.getIdOrigen();
			}else if(mov.getTipoOrigen().equals(Movimiento.TRANSFERENCIA)){
				// If no bank matches, the name stays empty. ENTRADA reads as a transfer from that
				// bank; any other type reads as a transfer to it.
				String bank = "";
				for(Banco banco: FirebaseGlobal.getBancoQuery().getQueryList()){
					if(banco.getKey().equals(mov.getIdOrigen())){
						bank = banco.getNombre();
						break;
					}
				}
				if(mov.getTipo().equals(Movimiento.ENTRADA)){
					folio = "Transferencia desde " + bank;
				}else{
					folio = "Transferencia a " + bank;
				}
				if(mov.getObservaciones() != null)
					folio += " - " + mov.getObservaciones();
			}
			folios.add(folio);
			// Both branches equal nuevo − anterior, giving a signed change. An exit from 500 to
			// 420 gives −80, and an entry from 420 to 500 gives 80; other types record 0.
			if(mov.getTipo().equals(Movimiento.ENTRADA))
				totales.add(mov.getBalanceNuevo() - mov.getBalanceAnterior());
			else if(mov.getTipo().equals(Movimiento.SALIDA))
				totales.add(-(mov.getBalanceAnterior() - mov.getBalanceNuevo()));
			else
				totales.add(0.0);
			abonos.add(mov.getBalanceAnterior());
			nuevos.add(mov.getBalanceNuevo());
			Fecha fecha = Fecha.fromTimestamp(mov.getLongTimeStamp());
			fechas.add(fecha.getHora().getFirebaseCompatibleMillisTime() + ", " + fecha.getFullSpanishDate());
		}
		// The file name is "corte_", today's inverted English date, a dash, Dates.getNow() with
		// colons removed, and ".xlsx".
		ExcelFile excel = new ExcelFile(R.reports.saveFile("last_corte", "corte_" + Dates.getToday().getEnglishInvertedDate() + "-" + Dates.getNow().replace(":", "") + ".xlsx", "Guardar corte"), "Corte");
		excel.setTableVerticalOffset(2);
		excel.writeCurrentDate(1);
		excel.writeText(2, "Corte de punto de venta");
		
		ExcelStyle currencyStyle = excel.newExcelStyle();
		currencyStyle.setCurrency();
		
		// The width calls below address columns by this insertion order, indices 0–6. Concepto and
		// Fecha get the widest columns.
		excel.addColumn("Origen", null, origenes);
		excel.addColumn("Id", null, ids);
		excel.addColumn("Concepto", null, folios);
		excel.addColumn("Saldo anterior", null, abonos, currencyStyle);
		excel.addColumn("Total", null, totales, currencyStyle, true);
		excel.addColumn("Saldo nuevo", null, nuevos, currencyStyle);
		excel.addColumn("Fecha", null, fechas);

		excel.setColumnWidth(0, 3*1000);
		excel.setColumnWidth(1, 3*1000);
		excel.setColumnWidth(2, 15*1000);
		excel.setColumnWidth(3, 3*1000);
		excel.setColumnWidth(4, 3*1000);
		excel.setColumnWidth(5, 3*1000);
		excel.setColumnWidth(6, 12*1000);

		excel.save();
		new MaterialToast("¡Corte guardado!").unhide();
	}
	
	public static void generateCorte(){
		// The balances go into final property holders because the anonymous callbacks cannot
		// assign local variables. Both stay 0 when there are no movements.
		final DoubleProperty iniProperty = new SimpleDoubleProperty();
		final DoubleProperty finProperty = new SimpleDoubleProperty();
		queryLastCorte(new CorteCallback() {
			
			@Override
			public void onCorteLoaded(Corte corte) {
				queryMovimientos(corte, new MovimientosCallback() {
					
					@Override
					public void onMovimientosLoaded(ArrayList<Movimiento> movimientos) {
						if(movimientos.size() > 0){
							// The initial balance is the first movement's starting balance and the
							// final one is the last movement's new balance. Both are taken from
							// the bank's movements before the per-article split and sort.
							iniProperty.set(movimientos.get(0).getBalanceAnterior());
							finProperty.set(movimientos.get(movimientos.size() - 1).getBalanceNuevo());
						}else{
							System.err.println("No hay movimientos en la lista");
						}
						System.err.println("Fixing movements!!");
						fixMovimientos(corte, movimientos, new MovimientosCallback() {
							
							@Override
							public void onMovimientosLoaded(ArrayList<Movimiento> mo) {
								System.err.println("Saving corte!!!");
								// Saving runs on the JavaFX application thread, where the toast is
								// shown.
								Platform.runLater(new Runnable() {
									
									@Override
									public void run() {
										saveCorte(mo, iniProperty.get(), finProperty.get());
									}
								});
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Receives the movements produced by one step of the chain.
	 */
	private interface MovimientosCallback{
		void onMovimientosLoaded(ArrayList<Movimiento> movimientos);
	}
	
	/**
	 * Receives the latest cut, or null if none exists.
	 */
	private interface CorteCallback{
		void onCorteLoaded(Corte corte);
	}

}

/*
 * Builds the home tab of a JavaFX dashboard: a time-of-day greeting, a section of counters for
 * overdue or stalled sales, and a section of sales, purchase and operating-expense totals limited
 * to a date range. Each counter is a LoadObject bound to a filtered observable list from a
 * FirebaseGlobal query. The expense total gets its figures from three LoadSource objects (petty
 * cash, invoices, commissions). The two date selectors call reloadAll, which rebuilds the
 * date-ranged lists from their current values. The expense counter's menu either opens a table
 * dialog or writes an Excel file; both merge the three expense kinds into GastosWrapper rows
 * sorted by timestamp.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ExcelFile;
import com.lanteria.material.utils.ExcelStyle;
import com.lanteria.material.utils.ItemComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

/**
 * All setup happens once in the constructor; onShown and onPaneShown are empty, so showing the tab
 * again does not rebuild anything.
 */
public class LoadingModule extends MaterialTabPane {
    
    /**
     * Kept as fields because reloadAll swaps their lists and the sales menu reads ventasTotales'
     * current list. The counters for pending sales are locals because they are never reloaded.
     */
    private LoadObject ventasTotales, comprasTotales;
    private MaterialDateSelector inicio, fin;
    /**
     * The three sources feed gastosTotales. They are fields so reloadAll can give each one a new
     * filtered list.
     */
    private LoadSource<Gasto> cajaSource;
    private LoadSource<Factura> facturasSource;
    private LoadSource<Comision> comisionesSource;

    /**
     * The result of the first getCompraMultipleQuery call is discarded; comprasTotales calls it
     * again later.
     */
    public LoadingModule() { FirebaseGlobal.getCompraMultipleQuery();
        BorderPane root = new BorderPane();
        
        MaterialDisplayText helloText = new MaterialDisplayText("");
        
        // The greeting windows are 3–11 for morning, 12–18 for afternoon, and 19–2 for night. For
        // example, hora 2 fails the first two tests and matches hora < 3 in the third.
        int hora = Dates.getNowTime().getHora();
        
        if(hora >= 3 && hora < 12){
            // split(" ")[0] keeps only the first word of the user's name, so "Ana María López"
            // gives "Ana".
            helloText.setText("Buenos días, " + FirebaseGlobal.getCurrentUser().getName().split(" ")[0] + "");
        } else if (hora >= 12 && hora < 19){
            try {
                helloText.setText("Buenas tardes, " + FirebaseGlobal.getCurrentUser().getName().split(" ")[0] + "");
            } catch (NullPointerException ex){
                System.err.println("User not set yet for greetings!");
            }
        } else if (hora >= 19 || hora < 3){
            helloText.setText("Buenas noches, " + FirebaseGlobal.getCurrentUser().getName().split(" ")[0] + "");

        }
        helloText.setPadding(new Insets(24, 72, 16, 72));
        
        helloText.setFontSize(35);
        helloText.setFontWeight(FontWeight.MEDIUM);
        helloText.setColorCode(MaterialColor.material.INDIGO);
        
        setRootComponent(root);
        setTitle("Inicio");
        setIcon("/ic_home.png");
        
        LoadingList list = new LoadingList();
        LoadingList timeList = new LoadingList();
        
        // This counter uses the whole article list with no date filter, so later date changes do
        // not affect it.
        LoadObject articles = new LoadObject<>("artículos", FirebaseGlobal.getArticleQuery().queryLoadedProperty(), FirebaseGlobal.getArticleQuery().getQueryList());
        articles.setTooltipMessage("Esta es la cantidad total de distintos artículos catalogados en el sistema. No hay que confundir con el inventario en existencias.");
        
        MaterialDisplayText margenText = new MaterialDisplayText("Vacío");
        margenText.setId("margen_text");
        margenText.setFontSize(18);
        margenText.setColorCode(MaterialColor.material.ORANGE);

        // The filter keeps sales from the timestamp of day 1 of the current month up to, but not
        // including, tomorrow's timestamp, and drops any sale with a "cancelada" status change.
        // Both bounds are recomputed from Dates.getToday() each time an item is tested. This
        // window matches the initial values of inicio and fin, so the first display agrees with
        // the selectors.
        ventasTotales = new LoadObject("ventas", FirebaseGlobal.getVentaQuery().loadedAllProperty(), FirebaseGlobal.getVentaQuery().getBindedConditionalObservableList(new ItemComparator<Venta>() {
            
            @Override
            public boolean includeItem(Venta item) {
                if(item.getLongTimeStamp() >= getFirstDateOfMonth(Dates.getToday()).getTimestamp() && item.getLongTimeStamp() < Dates.getToday().getTomorrow().getTimestamp() && item.getStatusChange("cancelada") == null){
                    return true;
                } else {
                    return false;
                }
            }
        })){
            
            // The overrides switch on the money and percentage figures and feed them each sale's
            // getTotalVendido and getMargen. The casts assume every list element is a Venta.
            @Override
            public boolean getShowMoneda(){
                return true;
            }
            
            @Override
            public boolean getShowPorcentaje(){
                return true;
            }
            
            @Override
            public double getItemPorcentaje(Object obj){
                Venta v = (Venta)obj; return v.getMargen();
            }
            
            @Override
            public double getItemMoneda(Object obj){
                Venta v = (Venta)obj; return v.getTotalVendido();
            }

            @Override
            public Node getCustomNode() {
                return null;
            }
        };
        
        ventasTotales.setShowMoreButton(true);
        
        // The dropdown is anchored to the button that raised the event, so the source must be a
        // MaterialIconButton or the cast fails. Margin and profit are recomputed on each click
        // from ventasTotales' current list, so they follow the latest reloadAll.
        ventasTotales.setMoreButtonAction(new EventHandler<ActionEvent>() {
            
            @Override
            public void handle(ActionEvent event) {
                MaterialDropdownMenu menu = new MaterialDropdownMenu((MaterialIconButton) event.getSource());
                
                MaterialDisplayText gastosText = new MaterialDisplayText("Utilidad");
                gastosText.setWrapText(true);
                gastosText.setFontSize(16);
                gastosText.setPadding(new Insets(8));
                
                menu.addNodeAsItem(gastosText);
                
                MaterialDisplayText margen = new MaterialDisplayText("");
                margen.setPadding(new Insets(12));
                margen.setFontSize(18);
                margen.setColorCode(MaterialColor.material.BLACK_87);
                margen.setText(Focus.porcentaje.format(calcVentasMargen(ventasTotales)));
                
                MaterialDisplayText utilidad = new MaterialDisplayText("");
                utilidad.setPadding(new Insets(12));
                utilidad.setFontSize(18);
                utilidad.setText(Focus.moneda.format(calcVentasUtilidad(ventasTotales)));
                utilidad.setColorCode(MaterialColor.material.BLACK_87);
                
                menu.addNodeAsItem(margen);
                menu.addNodeAsItem(utilidad);
                
                menu.unhide();
            }
        });
        ventasTotales.setTooltipMessage("Esta es la cantidad total de ventas dentro del rango de fechas seleccionado. Por defecto, se carga sólo el mes actual desde el primer día. El monto suma el importe total de la venta, no lo cobrado. Incluye las Notas de Venta con un margen del 0%");
        
        // This counter has no query of its own; its values come only from the three sources added
        // below.
        LoadObject gastosTotales = new LoadObject("gastos operativos"){
            
            @Override
            public boolean getShowMoneda(){
                return true;
            }
        };

        // It uses the same current-month window and cancellation rule as ventasTotales. Only money
        // is shown, taken per purchase from getTotalComprado, so getItemPorcentaje's fixed 0.00 is
        // not displayed.
        comprasTotales = new LoadObject("compras", FirebaseGlobal.getCompraMultipleQuery().loadedAllProperty(), FirebaseGlobal.getCompraMultipleQuery().getBindedConditionalObservableList(new ItemComparator<Compra>() {
            
            @Override
            public boolean includeItem(Compra item) {
                if(item.getLongTimeStamp() >= getFirstDateOfMonth(Dates.getToday()).getTimestamp() && item.getLongTimeStamp() < Dates.getToday().getTomorrow().getTimestamp() && item.getStatusChange("cancelada") == null){
                    return true;
                } else {
                    return false;
                }
            }
        })){
            @Override
            public boolean getShowMoneda(){
                return true;
            }
            
            @Override
            public boolean getShowPorcentaje(){
                return false;
            }
            
            @Override
            public double getItemPorcentaje(Object obj){
                return 0.00;
            }
            
            @Override
            public double getItemMoneda(Object obj){
                Compra v = (Compra)obj; return v.getTotalComprado();
            }
        };
        comprasTotales.setTooltipMessage("Esta es la cantidad total de compras dentro del rango de fechas seleccionado. Por defecto, se carga sólo el mes actual desde el primer día. El monto suma el importe total de la compra. Incluye las Notas de Compra registradas.");

        gastosTotales.setTooltipMessage("Es la suma de los gastos operativos (Caja Chica, Gastos Facturados y Comisiones) registrados durante todo el periodo dentro del rango de fechas. Por defecto, carga el mes actual desde el primer día.");
        
        // It uses the same date window as the sales, with no cancellation check. Each petty-cash
        // expense contributes getPago.
        cajaSource = new LoadSource<Gasto>(FirebaseGlobal.getCajaChicaQuery().queryLoadedProperty(), FirebaseGlobal.getCajaChicaQuery().getBindedConditionalObservableList(new ItemComparator<Gasto>() {

            @Override
            public boolean includeItem(Gasto item) {
                if(item.getLongTimeStamp() >= getFirstDateOfMonth(Dates.getToday()).getTimestamp() && item.getLongTimeStamp() < Dates.getToday().getTomorrow().getTimestamp()){
                    return true;
                } else {
                    return false;
                }
            }
        })){
            @Override
            public double getItemMoneda(Gasto gasto){
                return gasto.getPago();
            }
        };
        
        // Each commission contributes getCantidad over the current-month window.
        comisionesSource = new LoadSource<Comision>(FirebaseGlobal.getComisionQuery().queryLoadedProperty(), FirebaseGlobal.getComisionQuery().getBindedConditionalObservableList(new ItemComparator<Comision>() {

            @Override
            public boolean includeItem(Comision item) {
                if(item.getLongTimeStamp() >= getFirstDateOfMonth(Dates.getToday()).getTimestamp() && item.getLongTimeStamp() < Dates.getToday().getTomorrow().getTimestamp()){
                    return true;
                } else {
                    return false;
                }
            }
        })){
            @Override
            public double getItemMoneda(Comision com){
                return com.getCantidad();
            }
        };

        // Each invoice contributes getTotalAbonado, the amount paid on it, not its total.
        facturasSource = new LoadSource<Factura>(FirebaseGlobal.getFacturaQuery().queryLoadedProperty(), FirebaseGlobal.getFacturaQuery().getBindedConditionalObservableList(new ItemComparator<Factura>() {

            @Override
            public boolean includeItem(Factura item) {
                if(item.getLongTimeStamp() >= getFirstDateOfMonth(Dates.getToday()).getTimestamp() && item.getLongTimeStamp() < Dates.getToday().getTomorrow().getTimestamp()){
                    return true;
                } else {
                    return false;
                }
            }
        })){
            @Override
            public double getItemMoneda(Factura obj){
                return obj.getTotalAbonado();
            }
        };

        // The order of addSource here does not affect the export or dialog order, which both sort
        // by timestamp.
        gastosTotales.addSource(cajaSource); gastosTotales.addSource(comisionesSource);
        gastosTotales.addSource(facturasSource);
        
        // Both menu entries read inicio and fin when clicked, so the list and the export cover the
        // range shown at that moment.
        gastosTotales.setMoreButtonAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                MaterialDropdownMenu menu = new MaterialDropdownMenu((MaterialIconButton) event.getSource());
                
                MaterialDisplayText gastosText = new MaterialDisplayText("Gastos operativos");
                gastosText.setWrapText(true);
                gastosText.setFontSize(16);
                gastosText.setPadding(new Insets(8));
                
                menu.addNodeAsItem(gastosText);
                
                menu.addItem(new MaterialDropdownMenuItem("Ver lista"){
                    
                    @Override
                    public void onItemClick(){
                        showGastosDialog();
                    }
                });
                
                menu.addItem(new MaterialDropdownMenuItem("Exportar a Excel"){
                    
                    @Override
                    public void onItemClick(){
                        exportGastosExcel();
                    }
                });
                
                menu.unhide();
            }
        });
        gastosTotales.setShowMoreButton(true);
        gastosTotales.setColor(MaterialColor.material.ORANGE);
        
        // Unlike the date-ranged counters, this binds into a new empty list with
        // bindConditionalObservableList and is never touched by reloadAll. A sale counts when
        // getDifference is negative, it has been sent, and it is neither paid nor cancelled. Its
        // money figure is the amount still owed (getPagoFaltante).
        LoadObject ventasVencidas = new LoadObject("ventas vencidas", FirebaseGlobal.getVentaQuery().loadedAllProperty(),  FirebaseGlobal.getVentaQuery().bindConditionalObservableList(FXCollections.<Venta>observableArrayList(), new ItemComparator<Venta>() {

            @Override
            public boolean includeItem(Venta item) {
                if(item.getDifference() < 0 && item.getStatusChange("enviada") != null && item.getStatusChange("pagada") == null && item.getStatusChange("cancelada") == null){
                    return true;
                } else {
                    return false;
                }
            }
        })) {
            @Override
            public double getItemMoneda(Object obj){
                Venta venta = (Venta)obj; return venta.getPagoFaltante();
            }
        };
        ventasVencidas.setTooltipMessage("Estas son las ventas que no han sido liquidadas hasta ahora y aún están activas dentro del sistema. Aquí se excluyen todas las ventas canceladas.");
        ventasVencidas.setShowMoneda(true);
        
        // The && order makes getStatusChange("armada").getDate() run only after the null check.
        // The sale's armada date plus one day must be before today; for example, armed on the 10th
        // gives the 11th, which is before today only from the 12th on.
        LoadObject ventasEnviar = new LoadObject<Venta>("ventas por enviar", FirebaseGlobal.getVentaQuery().loadedAllProperty(),  FirebaseGlobal.getVentaQuery().bindConditionalObservableList(FXCollections.<Venta>observableArrayList(), new ItemComparator<Venta>() {

            @Override
            public boolean includeItem(Venta item) {
                
                if(item.getStatusChange("armada") != null && item.getStatusChange("enviada") == null && item.getStatusChange("armada").getDate().getTomorrow().isBefore(Dates.getToday()) && item.getStatusChange("cancelada") == null){
                    return true;
                } else {
                    return false;
                }
            }
        }));
        ventasEnviar.setTooltipMessage("Estas ventas llevan al menos dos días armadas y siguen sin enviarse.");
        
        // This counter uses the sale's own date, not a status date. A sale created on the 10th
        // with no "impresa" or "armada" status appears from the 12th on.
        LoadObject ventasImprimir = new LoadObject<Venta>("ventas por imprimir", FirebaseGlobal.getVentaQuery().loadedAllProperty(),  FirebaseGlobal.getVentaQuery().bindConditionalObservableList(FXCollections.<Venta>observableArrayList(), new ItemComparator<Venta>() {

            @Override
            public boolean includeItem(Venta item) {
                if(item.getStatusChange("armada") == null && item.getStatusChange("impresa") == null && item.getDate().getTomorrow().isBefore(Dates.getToday()) && item.getStatusChange("cancelada") == null){
                    return true;
                } else {
                    return false;
                }
            }
        }));
        ventasImprimir.setTooltipMessage("Estas ventas se levantaron al menos hace dos días y aún no se imprimen.");
        
        // The sale must be printed but not yet armed, and the print date plus one day must be
        // before today. For example, printed on the 5th, it is listed from the 7th.
        LoadObject ventasArmar = new LoadObject<Venta>("ventas por armar", FirebaseGlobal.getVentaQuery().loadedAllProperty(),  FirebaseGlobal.getVentaQuery().bindConditionalObservableList(FXCollections.<Venta>observableArrayList(), new ItemComparator<Venta>() {

            @Override
            public boolean includeItem(Venta item) {
                if(item.getStatusChange("armada") == null && item.getStatusChange("impresa") != null && item.getStatusChange("impresa").getDate().getTomorrow().isBefore(Dates.getToday()) && item.getStatusChange("cancelada") == null){
                    return true;
                } else {
                    return false;
                }
            }
        }));
        ventasArmar.setTooltipMessage("Estas ventas se imprimieron ya hace al menos dos días y aún no se registra el armado.");
        
        // The sale was sent but not delivered, and three getTomorrow steps from the send date must
        // be before today. For example, sent on the 10th gives the 13th, so it is listed from the
        // 14th.
        LoadObject ventasEntregar = new LoadObject<Venta>("ventas por entregar", FirebaseGlobal.getVentaQuery().loadedAllProperty(),  FirebaseGlobal.getVentaQuery().bindConditionalObservableList(FXCollections.<Venta>observableArrayList(), new ItemComparator<Venta>() {

            @Override
            public boolean includeItem(Venta item) {                
                if(item.getStatusChange("enviada") != null && item.getStatusChange("entregada") == null && item.getStatusChange("enviada").getDate().getTomorrow().getTomorrow().getTomorrow().isBefore(Dates.getToday()) && item.getStatusChange("cancelada") == null){
                    return true;
                } else {
                    return false;
                }
            }
        }));
        ventasEntregar.setTooltipMessage("Ya van más de 3 días que estas ventas se enviaron, y aún no se registra la entrega.");

        ventasVencidas.setColor(MaterialColor.material.RED);
        
        ventasImprimir.setColor(MaterialColor.material.RED);
        ventasEnviar.setColor(MaterialColor.material.RED);
        ventasEntregar.setColor(MaterialColor.material.ORANGE);
        ventasArmar.setColor(MaterialColor.material.RED);
        
        // The access profile only controls which counters are added to the panes. Every counter
        // above is still built and bound to its query whatever the profile allows.
        if(FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("overview/ventas_vencidas")) list.addItem(ventasVencidas);
        if(FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("overview/ventas_retrasadas")) { list.addItem(ventasImprimir); list.addItem(ventasArmar); list.addItem(ventasEnviar); list.addItem(ventasEntregar); }
        if(FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("overview/articulos")) list.addItem(articles);
        // One path, "overview/ventas", controls all three date-ranged counters, including
        // purchases and expenses.
        if(FirebaseGlobal.getCurrentUser().getAccessProfile().hasPath("overview/ventas")) {
            timeList.addItem(ventasTotales);
            timeList.addItem(comprasTotales);
            timeList.addItem(gastosTotales);
        }
       
        // Any date change in either selector reloads every date-ranged list; no checks are made
        // between inicio and fin. If inicio is later than fin, no timestamp can pass both bounds,
        // so the totals become empty.
        inicio = new MaterialDateSelector(getFirstDateOfMonth(Dates.getToday())){
            
            @Override
            public void onDateChanged(Fecha fecha) {
                reloadAll();
            }
        };
        inicio.setLabel("Fecha inicial");
        fin = new MaterialDateSelector(Dates.getToday()){
            
            @Override
            public void onDateChanged(Fecha fecha) {
                reloadAll();
            }
        };
        fin.setLabel("Fecha final");
        
        FlowPane dateBox = new FlowPane(inicio, fin);
        
        Pane listPane = list.getPerfectSizeFlowListNonScrollPane();
        Pane timeListPane = timeList.getPerfectSizeFlowListNonScrollPane();
        
        dateBox.setAlignment(Pos.CENTER);
        
        MaterialDisplayText noTimeText = new MaterialDisplayText("Indicadores de pendientes");
        noTimeText.setColorCode(MaterialColor.material.INDIGO);
        noTimeText.setFontSize(16);
        
        new MaterialTooltip("Éstos son indicadores de registros pendientes que deben ser medidos en todo el periodo de uso del sistema, para permitir localizar puntos que deben trabajarse para mejorarlo, y para poner al tanto los registros de las ventas u otros datos.", noTimeText);
        
        MaterialDisplayText timeText = new MaterialDisplayText("Indicadores generales");
        timeText.setColorCode(MaterialColor.material.INDIGO);
        timeText.setFontSize(16);
        timeText.setPadding(new Insets(24, 0, 16, 0));
        noTimeText.setPadding(new Insets(24, 0, 0, 0));
        
        new MaterialTooltip("Los indicadores contenidos en esta sección cambian de acuerdo a las fechas seleccionadas e incluyen datos importantes para determinar el estado financiero actual.", timeText);
        
        VBox big = new VBox(helloText, noTimeText, listPane, timeText, dateBox, timeListPane);
        big.setAlignment(Pos.CENTER);
        
        ScrollPane sc = new ScrollPane(big);
        sc.setPrefHeight(1080.0);
        sc.getStyleClass().add("material-scroll");
        // Each flow pane is kept 18 pixels narrower than the scroll pane, so the wrapping width
        // follows the window width.
        sc.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                listPane.setPrefWidth(newValue.doubleValue() - 18);
                timeListPane.setPrefWidth(newValue.doubleValue() - 18);
            }
        });
        
        root.setCenter(sc);
        
    }
    
    /**
     * reloadAll rebuilds the five date-ranged lists with inicio inclusive and the whole day of fin
     * included. For example, inicio on the 1st and fin on the 15th keep timestamps from the 1st up
     * to, but not including, the 16th. It dereferences both selectors and all five fields, so all
     * of them must be assigned before a date change fires.
     */
    private void reloadAll(){
        ventasTotales.reload(FirebaseGlobal.getVentaQuery().getBindedConditionalObservableList(new ItemComparator<Venta>() {
            
            @Override
            public boolean includeItem(Venta item) {
                // Sales and purchases still drop anything with a "cancelada" status change; the
                // three expense sources below have no such check.
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp() && item.getStatusChange("cancelada") == null) return true;
                else return false;
            }
        }));
        comprasTotales.reload(FirebaseGlobal.getCompraMultipleQuery().getBindedConditionalObservableList(new ItemComparator<Compra>() {
            
            @Override
            public boolean includeItem(Compra item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp() && item.getStatusChange("cancelada") == null) return true;
                else return false;
            }
        }));
        cajaSource.reload(FirebaseGlobal.getCajaChicaQuery().getBindedConditionalObservableList(new ItemComparator<Gasto>() {
            
            @Override
            public boolean includeItem(Gasto item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        }));
        facturasSource.reload(FirebaseGlobal.getFacturaQuery().getBindedConditionalObservableList(new ItemComparator<Factura>() {
            
            @Override
            public boolean includeItem(Factura item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        }));
        comisionesSource.reload(FirebaseGlobal.getComisionQuery().getBindedConditionalObservableList(new ItemComparator<Comision>() {
            
            @Override
            public boolean includeItem(Comision item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        }));
    }

    @Override
    public void onShown() {
        
    }

    @Override
    public void onPaneShown() {
        
    }
    
    // Walks back day by day until reaching day 1 of the same month.
    private Fecha getFirstDateOfMonth(Fecha f){
        Fecha o = f.copy();
        
        // Day 1 returns the copy unchanged; day 31 steps back 30 times.
        while(o.getDay() > 1){
            o = o.getYesterday();
        }
        
        return o;
    }

    /**
     * Collects invoices, petty-cash expenses and commissions for the selected range. It wraps each
     * in a GastosWrapper and writes one spreadsheet row per wrapper.
     */
    public void exportGastosExcel(){
        ObservableList<Factura> facturas = FirebaseGlobal.getFacturaQuery().getBindedConditionalObservableList(new ItemComparator<Factura>() {

            @Override
            public boolean includeItem(Factura item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        });
        ObservableList<Gasto> gastos = FirebaseGlobal.getCajaChicaQuery().getBindedConditionalObservableList(new ItemComparator<Gasto>() {

            @Override
            public boolean includeItem(Gasto item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        });
        ObservableList<Comision> comisiones = FirebaseGlobal.getComisionQuery().getBindedConditionalObservableList(new ItemComparator<Comision>() {

            @Override
            public boolean includeItem(Comision item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        });

        ArrayList<GastosWrapper> full = new ArrayList<>();

        for(Factura fact : facturas){
            full.add(new GastosWrapper(fact));
        }

        for(Gasto fact : gastos){
            full.add(new GastosWrapper(fact));
        }

        for(Comision fact : comisiones){
            full.add(new GastosWrapper(fact));
        }

        // Rows are sorted by ascending timestamp. Ties return 0, and Collections.sort is stable,
        // so equal timestamps keep the insertion order: invoices, then petty cash, then
        // commissions.
        Collections.sort(full, new Comparator<GastosWrapper>() {
            @Override
            public int compare(GastosWrapper o1, GastosWrapper o2) {
                if (o1.getTimestamp() > o2.getTimestamp()) return 1;
                if (o1.getTimestamp() == o2.getTimestamp()) return 0;
                return -1;
            }
        });

        // These six lists are parallel columns, so index i in each belongs to the same row. They
        // must all be filled in the same loop to stay aligned.
        ArrayList<String> tipos = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> folios = new ArrayList<>();
        ArrayList<Double> totales = new ArrayList<>();
        ArrayList<Double> abonos = new ArrayList<>();
        ArrayList<String> fechas = new ArrayList<>();

        for(GastosWrapper wrap : full){
            tipos.add(wrap.getTipo());
            // Each wrapper's id must parse as an int; a non-numeric id throws
            // NumberFormatException. That stops the export before the file is created.
            ids.add(Integer.parseInt(wrap.getId()));
            folios.add(wrap.getFolio());
            totales.add(wrap.getTotal());
            abonos.add(wrap.getAbonado());
            // The date cell joins the time string and the full Spanish date with " - ".
            fechas.add(wrap.getFecha().getHora().getFirebaseCompatibleMillisTime() + " - " + wrap.getFecha().getFullSpanishDate());
        }

        // The file name is "gastos_" plus today's inverted date, a dash, and the current time with
        // colons removed, for example a time of "14:05:09" becomes "140509".
        ExcelFile excel = new ExcelFile(R.reports.saveFile("last_gastos", "gastos_" + Dates.getToday().getEnglishInvertedDate() + "-" + Dates.getNow().replace(":", "") + ".xlsx", "Guardar cotización"), "Cotización");
        excel.setTableVerticalOffset(1);
        excel.writeCurrentDate(1);
        ExcelStyle currencyStyle = excel.newExcelStyle();
        currencyStyle.setCurrency();
        
        excel.addColumn("Tipo", null, tipos);
        excel.addColumn("Id", null, ids);
        excel.addColumn("Folio/Concepto", null, folios);
        excel.addColumn("Total", null, totales, currencyStyle, true);
        excel.addColumn("Abonado", null, abonos, currencyStyle, true);
        excel.addColumn("Fecha", null, fechas);

        // Width indices follow the addColumn order above: 0 Tipo, 1 Id, 2 Folio/Concepto, 3 Total,
        // 4 Abonado, 5 Fecha.
        excel.setColumnWidth(0, 5000);
        excel.setColumnWidth(1, 3000);
        excel.setColumnWidth(2, 12000);
        excel.setColumnWidth(3, 5000);
        excel.setColumnWidth(4, 5000);
        excel.setColumnWidth(5, 14000);

        excel.save();

        // The toast appears only after save returns, so an exception earlier in the method means
        // no message is shown.
        new MaterialToast("¡Gastos exportados!").unhide();
    }

    /**
     * This builds the same merged, timestamp-sorted list as exportGastosExcel, but shows it in a
     * table inside a dialog instead of writing a file.
     */
    public void showGastosDialog(){
        ObservableList<Factura> facturas = FirebaseGlobal.getFacturaQuery().getBindedConditionalObservableList(new ItemComparator<Factura>() {

            @Override
            public boolean includeItem(Factura item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        });
        ObservableList<Gasto> gastos = FirebaseGlobal.getCajaChicaQuery().getBindedConditionalObservableList(new ItemComparator<Gasto>() {

            @Override
            public boolean includeItem(Gasto item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        });
        ObservableList<Comision> comisiones = FirebaseGlobal.getComisionQuery().getBindedConditionalObservableList(new ItemComparator<Comision>() {

            @Override
            public boolean includeItem(Comision item) {
                if(item.getLongTimeStamp() >= inicio.getActual().getTimestamp() && item.getLongTimeStamp() < fin.getActual().getTomorrow().getTimestamp()) return true;
                else return false;
            }
        });

        ArrayList<GastosWrapper> full = new ArrayList<>();

        for(Factura fact : facturas){
            full.add(new GastosWrapper(fact));
        }

        for(Gasto fact : gastos){
            full.add(new GastosWrapper(fact));
        }

        for(Comision fact : comisiones){
            full.add(new GastosWrapper(fact));
        }

        Collections.sort(full, new Comparator<GastosWrapper>() {
            @Override
            public int compare(GastosWrapper o1, GastosWrapper o2) {
                if (o1.getTimestamp() > o2.getTimestamp()) return 1;
                if (o1.getTimestamp() == o2.getTimestamp()) return 0;
                return -1;
            }
        });

        // The row add and remove hooks are empty, so adding the wrappers has no side effects
        // beyond filling the table.
        MaterialTable table = new MaterialTable<GastosWrapper>() {
            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }
        };

        MaterialTableColumn colTipo = new MaterialTableColumn<GastosWrapper, String>("Tipo", 150, "tipo");
        MaterialTableColumn colId = new MaterialTableColumn<GastosWrapper, String>("ID", 70, "id");
        MaterialTableColumn colFolio = new MaterialTableColumn<GastosWrapper, String>("Folio/Concepto", 290, "folio");
        MaterialTableColumn colTotal = new MaterialTableColumn<GastosWrapper, Double>("Total", 140, "total");

        // Money cells are formatted with Focus.moneda. Empty or null cells set their text to null
        // so a reused cell does not keep a previous row's amount.
        colTotal.setCellFactory(column -> new TableCell<GastosWrapper, Double>() {

            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                }
                else {
                    setText(Focus.moneda.format(item));
                }
            }
        });

        MaterialTableColumn colAbonado = new MaterialTableColumn<GastosWrapper, Double>("Abonado", 140, "abonado");

        colAbonado.setCellFactory(column -> new TableCell<GastosWrapper, Double>() {

            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                }
                else {
                    setText(Focus.moneda.format(item));
                }
            }
        });

        // The Fecha column's cell factory is set after the items are added. It shows the time,
        // then the date from getSpanishTextDate("/", 3).
        MaterialTableColumn colFecha = new MaterialTableColumn<GastosWrapper, Fecha>("Fecha", 250, "fecha");

        table.getTable().getColumns().addAll(colTipo, colId, colFolio, colTotal, colAbonado, colFecha);
        table.addItems(full);

        colFecha.setCellFactory(column -> new TableCell<GastosWrapper, Fecha>() {

            @Override
            protected void updateItem(Fecha item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                }
                else {
                    setText(item.getHora().getFirebaseCompatibleMillisTime() + " - " + item.getSpanishTextDate("/", 3));
                }
            }
        });

        table.setBlue();

        // The only button dismisses the dialog; the show, hide and key hooks do nothing. The width
        // of 1150 leaves room beyond the 1040 pixels of column widths (150+70+290+140+140+250).
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Lista de gastos", "Éstos son los gastos correspondientes al mes actual:", "Cerrar") {

            @Override
            public void onPositiveButton() {
                dismiss();
            }

            @Override
            public void onDialogShown() {

            }

            @Override
            public void onDialogHidden() {

            }

            @Override
            public void onDialogKeyReleased(KeyEvent event) {

            }

            @Override
            public void onDialogKeyPressed(KeyEvent event) {

            }
        };

        dialog.setDialogWidth(1150);
        dialog.setCustomContent(table);
        dialog.unhide();
    }
    
    /**
     * Only sales whose total and cost are both non-zero are counted, so a sale with no recorded
     * cost does not enter either sum.
     */
    public double calcVentasMargen(LoadObject ventasTotales){
        System.out.println("CALCING VENTAS MARGEN");
        double sumaTotal = 0;
        double sumaCosto = 0;
        
        for(Object ventaObj : ventasTotales.getList()){
            Venta venta = (Venta)ventaObj;
            
            if(venta.getTotalVendido() != 0.0d && venta.getCostoVendido() != 0.0d){
                sumaTotal += venta.getTotalVendido();
                sumaCosto += venta.getCostoVendido();
            }
        }
        
        System.err.println("CALCING: " + sumaCosto + ", " + sumaTotal);
        
        // The result is a markup over cost, not over revenue. Totals of 1500 against costs of 1000
        // give 1500/1000*100-100 = 50. With no qualifying sale, both sums are 0, and 0/0 in double
        // arithmetic gives NaN.
        double margen = ((sumaTotal / sumaCosto) * 100) - 100;
        
        System.err.println("Margen: " + margen);
        
        return margen;
    }
    
    /**
     * Uses the same filter as calcVentasMargen and returns the absolute difference between the
     * sums. For example, 1500 sold at a cost of 1000 gives 500. An empty list gives 0.
     */
    public double calcVentasUtilidad(LoadObject ventasTotales){
        System.out.println("CALCING VENTAS MARGEN");
        double sumaTotal = 0;
        double sumaCosto = 0;
        
        for(Object ventaObj : ventasTotales.getList()){
            Venta venta = (Venta)ventaObj;
            
            if(venta.getTotalVendido() != 0.0d && venta.getCostoVendido() != 0.0d){
                sumaTotal += venta.getTotalVendido();
                sumaCosto += venta.getCostoVendido();
            }
        }
        
        System.err.println("CALCING: " + sumaCosto + ", " + sumaTotal);
        
        double margen = sumaTotal - sumaCosto;
        
        System.err.println("Margen: " + margen);
        
        return margen;
    }
}

/*
 * Models one article line of a sale as lazily created JavaFX properties, so a UI can bind to
 * price, quantity, discount, lot and fulfilment state, and Firebase can map the fields that are
 * not marked @Exclude. The amount getters read these properties and combine price or cost with
 * quantity and the percentage discount. `movimientoFinalizado` pushes its value into the excluded
 * `finalizado` flag through a listener. Per-warehouse sold quantities live in a map that is keyed
 * by `Bodega` objects but searched by each warehouse's `getKey()`.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Lote;
import com.lanteria.material.components.MoneyTextField;

import java.util.HashMap;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.velvezo.MathUtils;

/**
 * Adds sale data to `Article`, and overrides `getArticleSale()` so a copy taken from a sale line
 * keeps its price and discount.
 */
public class ArticleSale extends Article{
    /**
     * Held as a plain field with no property, and excluded from Firebase through its getter and
     * setter.
     */
    private String helperId;
    private DoubleProperty extraPricePercentage;
    private DoubleProperty precio;    
    private DoubleProperty precioOriginal;
    private DoubleProperty precioEspecial;
    private LongProperty cantidadArmada;
    private LongProperty cantidadTransferida;    
    private ObjectProperty ventaTimestamp;
    private StringProperty movimientoFinalizado;
    private DoubleProperty newCosto;
    private DoubleProperty descuento;
    private ObjectProperty<Lote> lote;        
    private LongProperty cantidad;        
    /**
     * Unit price read by `getImportePuntoVenta`, which multiplies it by `cantidad` with no
     * discount applied.
     */
    private DoubleProperty precioUnitarioFinal;
    /**
     * Stays null until `getCantidadesVendidas()` first creates it, so always reach it through that
     * getter.
     */
    private HashMap<Bodega, Double> cantidadesVendidas;
    /**
     * Plain double rather than a property, so bindings are not notified when it changes.
     */
    private double cantidadRecibida;
    private StringProperty ventaId;//setters y getters especiales para campo excluido
    @Exclude
    private LongProperty customCantidad;//setters y getters especiales para campo excluido
    private BooleanProperty finalizado;//setters y getters especiales para campo excluido
    private StringProperty razonEspecial;        
    
    @Exclude
    public void setHelperId(String h){
        this.helperId = h;
    }
    @Exclude
    public String getHelperId(){
        return helperId;
    }    
    /**
     * Each property accessor in this class creates its property on first call, with this object as
     * bean and the field name as property name. Getters called before any set return the default:
     * 0, null or false.
     */
    public DoubleProperty extraPricePercentageProperty() {
        if (extraPricePercentage == null) {
            extraPricePercentage = new SimpleDoubleProperty(this, "extraPricePercentage");
        }
        return extraPricePercentage;
    }
    public void setExtraPricePercentage(double val) {
        extraPricePercentageProperty().set(val);
    }
    public double getExtraPricePercentage() {
        return extraPricePercentageProperty().get();
    }        
    public DoubleProperty precioProperty() {
        if (precio == null) {
            precio = new SimpleDoubleProperty(this, "precio");
        }
        return precio;
    }
    public void setPrecio(double val) {
        precioProperty().set(val);
    }
    public double getPrecio() {
        return precioProperty().get();
    }
    public DoubleProperty precioOriginalProperty() {
        if (precioOriginal == null) {
            precioOriginal = new SimpleDoubleProperty(this, "precioOriginal");
        }
        return precioOriginal;
    }
    public void setPrecioOriginal(double val) {
        precioOriginalProperty().set(val);
    }
    public double getPrecioOriginal() {
        return precioOriginalProperty().get();
    }    
    @Exclude
    public StringProperty ventaIdProperty() {
        if (ventaId == null) {
            ventaId = new SimpleStringProperty(this, "ventaId");
        }
        return ventaId;
    }
    @Exclude
    public void setVentaId(String val) {
        ventaIdProperty().set(val);
    }
    @Exclude
    public String getVentaId() {
        return ventaIdProperty().get();
    }    
    public StringProperty razonEspecialProperty() {
        if (razonEspecial == null) {
            razonEspecial = new SimpleStringProperty(this, "razonEspecial");
        }
        return razonEspecial;
    }
    public void setRazonEspecial(String val) {
        razonEspecialProperty().set(val);
    }
    public String getRazonEspecial() {
        return razonEspecialProperty().get();
    }    
    @Exclude
    public BooleanProperty finalizadoProperty() {
        if (finalizado == null) {
            finalizado = new SimpleBooleanProperty(this, "finalizado");
        }
        return finalizado;
    }
    @Exclude
    public void setFinalizado(boolean val) {
        finalizadoProperty().set(val);
    }
    @Exclude
    public boolean getFinalizado() {
        return finalizadoProperty().get();
    }    
    @Exclude
    public LongProperty customCantidadProperty() {
        if (customCantidad == null) {
            customCantidad = new SimpleLongProperty(this, "customCantidad");
        }
        return customCantidad;
    }
    @Exclude
    public void setCustomCantidad(long val) {
        customCantidadProperty().set(val);
    }
    @Exclude
    public long getCustomCantidad() {
        return customCantidadProperty().get();
    }    
    public DoubleProperty precioEspecialProperty(){
        if (precioEspecial == null) {
            precioEspecial = new SimpleDoubleProperty(this, "precioEspecial");
        }
        return precioEspecial;
    }
    public void setPrecioEspecial(double val){
        precioEspecialProperty().set(val);
    }
    public double getPrecioEspecial(){
        return precioEspecialProperty().get();
    }        
    public LongProperty cantidadArmadaProperty() {
        if (cantidadArmada == null) {
            cantidadArmada = new SimpleLongProperty(this, "cantidadArmada");
        }
        return cantidadArmada;
    }
    public void setCantidadArmada(long val) {
        cantidadArmadaProperty().set(val);
    }
    public long getCantidadArmada() {
        return cantidadArmadaProperty().get();
    }    
    /**
     * Unlike `getImportePrecio`, no discount is subtracted. For example, a final unit price of
     * 12.5 and cantidad 4 give 50.0.
     */
    @Exclude
    public double getImportePuntoVenta(){
        return getPrecioUnitarioFinal() * getCantidad();
    }
    @Exclude
    public double getImporteCostoCantidad(){
        return getCosto() * getCantidad();
    }
    @Exclude
    public double getImportePrecioCantidad(){
        return getPrecio() * getCantidad();
    }    
    public LongProperty cantidadTransferidaProperty() {
        if (cantidadTransferida == null) {
            cantidadTransferida = new SimpleLongProperty(this, "cantidadTransferida");
        }
        return cantidadTransferida;
    }
    public void setCantidadTransferida(long val) {
        cantidadTransferidaProperty().set(val);
    }
    public long getCantidadTransferida() {
        return cantidadTransferidaProperty().get();
    }    
    /**
     * Raw property holding any Object, so callers must cast whatever value was stored.
     */
    public ObjectProperty ventaTimestampProperty() {
        if (ventaTimestamp == null) {
            ventaTimestamp = new SimpleObjectProperty(this, "ventaTimestamp");
        }
        return ventaTimestamp;
    }
    public void setVentaTimestamp(Object val) {
        ventaTimestampProperty().set(val);
    }
    public Object getVentaTimestamp() {
        return ventaTimestampProperty().get();
    }        
    public StringProperty movimientoFinalizadoProperty() {
        if (movimientoFinalizado == null) {
            movimientoFinalizado = new SimpleStringProperty(this, "movimientoFinalizado");
            // The listener is registered only once, when the property is created. Any later set
            // through this property, including `setMovimientoFinalizado`, keeps `finalizado` in
            // step. Setting `finalizado` directly does not update this string.
            movimientoFinalizado.addListener(new ChangeListener<String>(){
                @Override
                public void changed(ObservableValue<? extends String> observable, 
                                    String oldValue, 
                                    String newValue) {
                    // The comparison is case-sensitive, so null, "false" or "TRUE" all make
                    // `finalizado` false. The listener runs only when the value actually changes.
                    setFinalizado(newValue!=null && newValue.equals("true"));
                }                
            });
        }
        return movimientoFinalizado;
    }
    public void setMovimientoFinalizado(String val) {
        movimientoFinalizadoProperty().set(val);
    }
    public String getMovimientoFinalizado() {
        return movimientoFinalizadoProperty().get();
    }
    @Exclude
    public double getCantidadRecibida() {
        return cantidadRecibida;
    }
    @Exclude
    public DoubleProperty newCostoProperty() {
        if (newCosto == null) {
            newCosto = new SimpleDoubleProperty(this, "newCosto");
        }
        return newCosto;
    }
    @Exclude
    public void setNewCosto(double val) {
        newCostoProperty().set(val);
    }
    @Exclude
    public double getNewCosto() {
        return newCostoProperty().get();
    }    
    @Exclude
    public void setCantidadRecibida(double recibida) {
        this.cantidadRecibida = recibida;
    }
    @Exclude
    public HashMap<Bodega, Double> getCantidadesVendidas() {
        if(cantidadesVendidas==null){
            cantidadesVendidas = new HashMap<>();
        }
        return cantidadesVendidas;
    }    
    @Exclude
    public void putCantidadVendida(Bodega bodegaKey, double cantidad){
        // Uses the map's own key lookup, so a value stored under an equal `Bodega` replaces the
        // earlier one. Removal and lookup instead match on `getKey()`.
        getCantidadesVendidas().put(bodegaKey, cantidad);
    }
    @Exclude
    public void removeCantidadVendida(Bodega bodegaKey){
        // Matches on `getKey()` rather than object equality, so a different `Bodega` instance with
        // the same key still removes the entry. `bodegaKey` and its key must be non-null, or the
        // `equals` call throws.
        Set<Bodega> keys = getCantidadesVendidas().keySet();
        for(Bodega bodega : keys){
            if(bodegaKey.getKey().equals(bodega.getKey())){
                getCantidadesVendidas().remove(bodega);
                // Leaving the loop right after the removal is required. Continuing to iterate the
                // key set of a modified HashMap would throw ConcurrentModificationException. It
                // also means only the first entry with a matching key is removed.
                break;
            }
        }        
    }
    @Exclude
    public double getCantidadVendida(Bodega bodega){
        // the map is keyed by Bodega, so match on the bodega's key
        for(Bodega key : getCantidadesVendidas().keySet()){
            // Returns the first entry whose key equals `bodega.getKey()`, in HashMap iteration
            // order. If none matches, it falls through to 0, which cannot be told apart from a
            // stored 0. A null `bodega` or key throws here.
            if(bodega.getKey().equals(key.getKey())){
                return getCantidadesVendidas().get(key);
            }
        }
        return 0;
    }
    @Override
    @Exclude
    public ArticleSale getArticleSale() {
        // The base copy does not carry this sale price and discount, so they are set here on the
        // returned object.
        ArticleSale s = super.getArticleSale();
        s.setPrecio(this.getPrecio());
        s.setDescuento(this.getDescuento());
        return s;
    }    
    @Exclude
    public double getImportePrecio(){
        // Exact comparison, so only an extra percentage of exactly 0 uses the plain price. With
        // precio 10, cantidad 3 and descuento 10, the result is 30 - 0.1 * 30 = 27.0.
        if(getExtraPricePercentage()==0){
            return (getPrecio() * getCantidad()) - 
                   (getDescuento() / 100) *
                   (getPrecio() * getCantidad());
        }
        else{
            // The price is raised by the percentage first, for example 10 * (1 + 15 / 100) = 11.5.
            // It is then passed through `MathUtils.round` to 2 places and
            // `MoneyTextField.roundToHalfUp`. Only after that is it multiplied by cantidad and
            // reduced by the discount, so the rounding applies per unit, not to the total.
            double precio = MoneyTextField.roundToHalfUp(MathUtils.round(getPrecio() * (1 + (getExtraPricePercentage() / 100)), 2));
            return (precio * getCantidad()) - 
                   (getDescuento() / 100) *
                   (precio * getCantidad());                    
        }
    }
    @Exclude
    public double getImporteCosto(){
        // A `newCosto` of 0 counts as unset and falls back to the inherited `getCosto()`. Any
        // non-zero value, including a negative one, replaces it.
        if(getNewCosto()==0){
            // The sale discount is also taken off the cost. With costo 8, cantidad 5 and descuento
            // 20, the result is 40 - 8 = 32.0.
            return (getCosto() * getCantidad()) - 
                   (getDescuento() / 100) *
                   (getCosto() * getCantidad());
        }
        else{
            return (getNewCosto() * getCantidad()) - 
                   (getDescuento() / 100) *
                   (getNewCosto() * getCantidad());
        }
    }
    public DoubleProperty descuentoProperty(){
        if (descuento == null) {
            descuento = new SimpleDoubleProperty(this, "descuento");
        }
        return descuento;
    }
    public void setDescuento(double val){
        descuentoProperty().set(val);
    }
    public double getDescuento(){
        return descuentoProperty().get();
    }
    /**
     * Created as a raw `SimpleObjectProperty` and returned as `ObjectProperty<Lote>`, so the
     * generic type is not enforced when the property is built.
     */
    public ObjectProperty<Lote> loteProperty() {
        if (lote == null) {
            lote = new SimpleObjectProperty(this, "lote");
        }
        return lote;
    }
    public void setLote(Lote val) {
        loteProperty().set(val);
    }
    public Lote getLote() {
        return loteProperty().get();
    }
    /**
     * Held as a long, so every amount getter multiplies by a whole quantity. Fractional amounts
     * appear only in `cantidadRecibida` and the per-warehouse map.
     */
    public LongProperty cantidadProperty() {
        if (cantidad == null) {
            cantidad = new SimpleLongProperty(this, "cantidad");
        }
        return cantidad;
    }
    public void setCantidad(long val) {
        cantidadProperty().set(val);
    }
    public long getCantidad() {
        return cantidadProperty().get();
    }
    public DoubleProperty precioUnitarioFinalProperty() {
        if (precioUnitarioFinal == null) {
            precioUnitarioFinal = new SimpleDoubleProperty(this, "precioUnitarioFinal");
        }
        return precioUnitarioFinal;
    }
    public void setPrecioUnitarioFinal(double val){
        precioUnitarioFinalProperty().set(val);
    }
    public double getPrecioUnitarioFinal(){
        return precioUnitarioFinalProperty().get();
    }        
}

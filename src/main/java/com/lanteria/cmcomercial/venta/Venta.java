/*
 * Models one sale order stored in Firebase, with a lazily created JavaFX property behind most
 * persisted fields, and runs the dialogs that cancel it. The derived amounts (real total, sold
 * total, current amount, pending payment, progress, margin and the settled check) all pick one
 * base value in the same order: the armado total if there is an armado, else totalManual when
 * above zero, else the sum of the article lines. When there is an ingreso, its price total is then
 * subtracted. The status history in statusChanges drives these totals, because a recorded
 * "cancelada" or "pagada" change zeroes some of them. cancelTheVenta and cancelCompraT build the
 * cancellation UI and store the bank selector and radio buttons in fields. The package-private
 * steps doCancel, updateEnVentaData, commitCancel and updateBankData read those fields, so they
 * need one of the dialogs to have been built first.
 */
package com.lanteria.cmcomercial.venta;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.Abono;
import com.lanteria.cmcomercial.Armado;
import com.lanteria.cmcomercial.Banco;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Cancelado;
import com.lanteria.cmcomercial.Estafeta;
import com.lanteria.cmcomercial.Existencia;
import com.lanteria.cmcomercial.Factura;
import com.lanteria.cmcomercial.FacturaRef;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.Ingreso;
import com.lanteria.cmcomercial.InventoryUpdateCallback;
import com.lanteria.cmcomercial.InventoryUpdater;
import com.lanteria.cmcomercial.Movimiento;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.MathUtils;

/**
 * Modelo de objeto de venta.
 */
public class Venta extends FirebaseObject<Venta>
{
    /**
     * Puede contener datos de la factura referente a la compra
     */
    private ObjectProperty<Map<String, FacturaRef>> facturaMap;
    
    /**
     * Created on first access and seeded with an empty HashMap, so getFacturaMap returns a
     * non-null map unless setFacturaMap was given null.
     */
    public ObjectProperty<Map<String, FacturaRef>> facturaMapProperty()
    {
        if (facturaMap == null)
        {
            facturaMap = new SimpleObjectProperty<>(this, "facturaMap");
            facturaMap.set(new HashMap<String, FacturaRef>());
        }
        return facturaMap;
    }
    
    public void setFacturaMap(Map<String, FacturaRef> val)
    {
        facturaMapProperty().set(val);
    }
    
    public Map<String, FacturaRef> getFacturaMap()
    {
        return facturaMapProperty().get();
    }
    
    /**
     * Markup over cost as a percentage, not margin over price. Example: sold 150 and cost 100 give
     * 150 / 100 * 100 - 100 = 50. A cost of zero or below returns 0 and avoids dividing by zero. A
     * cancelled sale has a sold total of 0, so a cost of 100 gives -100.
     */
    @Exclude
    public double getMargen()
    {
        double precio = getTotalVendido();
        double costo = getCostoVendido();
        if (costo > 0)
        {
            return (precio / costo * 100) - 100;
        }
        return 0;
    }
    
    /**
     * Se almacena la referencia con la llave de firebase asi como su valor. El key se genera mediante la funcion push()
     * de firebase
     */
    private ObjectProperty<HashMap<String, Object>> rastreos;
    
    /**
     * Rastreos que se envian por estafeta, con su respectiva referencia de firebase
     */
    public ObjectProperty<HashMap<String, Object>> rastreosProperty()
    {
        // Unlike facturaMap, this property starts holding null. getRastreos fills in an empty map
        // the first time it is read.
        if (rastreos == null)
        {
            rastreos = new SimpleObjectProperty<>(this, "rastreos");
        }
        return rastreos;
    }
    
    public void setRastreos(HashMap<String, Object> val)
    {
        rastreosProperty().set(val);
    }
    
    public HashMap<String, Object> getRastreos()
    {
        // Swaps a null map for an empty one before returning, so callers such as addRastreos can
        // put into it directly.
        if (rastreosProperty().get() == null)
        {
            rastreosProperty().set(new HashMap<String, Object>());
        }
        return rastreosProperty().get();
    }
    
    /**
     * Observaciones en la liquidacion manual
     */
    private StringProperty observacionesLiquidacionManual;
    
    public StringProperty observacionesLiquidacionManualProperty()
    {
        if (observacionesLiquidacionManual == null)
        {
            observacionesLiquidacionManual = new SimpleStringProperty(this, "observacionesLiquidacionManual");
        }
        return observacionesLiquidacionManual;
    }
    
    public void setObservacionesLiquidacionManual(String val)
    {
        observacionesLiquidacionManualProperty().set(val);
    }
    
    public String getObservacionesLiquidacionManual()
    {
        return observacionesLiquidacionManualProperty().get();
    }
    
    private BooleanProperty requiresAttention;
    
    public BooleanProperty requiresAttentionProperty()
    {
        if (requiresAttention == null)
        {
            // Defaults to false, so a sale that never set this flag reads as needing no attention.
            requiresAttention = new SimpleBooleanProperty(this, "requiresAttention");
            requiresAttention.set(false);
        }
        return requiresAttention;
    }
    
    public void setRequiresAttention(boolean val)
    {
        requiresAttentionProperty().set(val);
    }
    
    public boolean getRequiresAttention()
    {
        return requiresAttentionProperty().get();
    }
    
    /**
     * When above zero this value replaces the article-based importe as the base for every derived
     * total, unless an armado exists, which takes priority. The default of 0 means it is not in
     * use.
     */
    private DoubleProperty totalManual;
    
    /**
     * Controles del dialogo de cancelacion
     */
    MaterialSelector<Banco> bancoSelector;
    /**
     * These controls and bancoSelector are assigned only when a cancel dialog is built for a sale
     * with payments (getTotalAbonado above 0). Otherwise they stay null or keep the values from an
     * earlier dialog. updateBankData and cancelCompraT read them after the dialog is shown.
     */
    private MaterialRadioButton buttonIgnore;
    MaterialRadioButton buttonPay;
    
    public DoubleProperty totalManualProperty()
    {
        if (totalManual == null)
        {
            totalManual = new SimpleDoubleProperty(this, "totalManual");
        }
        return totalManual;
    }
    
    public void setTotalManual(double val)
    {
        totalManualProperty().set(val);
    }
    
    public double getTotalManual()
    {
        return totalManualProperty().get();
    }
    
    /**
     * Looks up this sale's ArticleSale inside the article's enVenta map, keyed by this sale's key,
     * and marks its movimientoFinalizado with the string "true". The enVenta update is queued even
     * when no entry matches. Nothing is written here; the caller must call updateToFirebase on the
     * article afterwards.
     */
    @Exclude
    private void updateEnVenta(final Article art)
    {
        //If the products have been sold, then we must set the enVentaProperty
        ArticleSale enCompra = art.getEnVenta().get(getKey());
        if (enCompra != null)
        {
            enCompra.setMovimientoFinalizado("true");
        }
        art.putUpdate(art.enVentaProperty());
    }
    
    /**
     * Returns the article's existing Existencia, or a new one when it has none. A Bodega entry is
     * pushed into it with disponible and fisica both equal to the sale line's quantity. The
     * warehouse key and name come from the first entry of the global warehouse query, so that list
     * must not be empty or get(0) throws.
     */
    @Exclude
    private Existencia getExistencia(Article art, ArticleSale sale)
    {
        /* Now we must update the Existencia of the object */
        Existencia existencia = art.getExistencia();                
        if (existencia == null)
        {
            existencia = new Existencia();
        }
        existencia.setArticleId(art.getId());

        Bodega bodega = new Bodega();
        bodega.setArticleId(art.getId());
        Bodega actual = FirebaseGlobal.getBodegaQuery().getQueryList().get(0);
        bodega.setKey(actual.getKey());
        bodega.setNombre(actual.getNombre());
        bodega.setDisponible(sale.getCantidad());
        bodega.setFisica(sale.getCantidad());
        existencia.pushBodega(bodega);
        return existencia;
    }
    
    /**
     * Order matters: cancelado and the "cancelada" status change are set on this object before
     * moveToPath runs. Once "cancelada" is recorded, getTotalReal, getTotalVendido and
     * getImporteActual return 0. The target path contains "cancelled", which onObjectInserted
     * checks to pick the cancellation toast.
     */
    final void commitCancel()
    {
        setCancelado(new Cancelado());
        updateStatus("cancelada");
        moveToPath("sales-cancelled");
    }
    
    /**
     * Returns at once a property that holds 0 while inventory is still being returned, 1 on
     * success and -1 on error. Callers watch it rather than the return value. With no armado, it
     * is set to 1 before returning. The callback may fire on another thread, so listeners that
     * touch the UI must move to the FX thread themselves.
     */
    final IntegerProperty doCancel(Bodega bodega)
    {
        System.err.println("Cancelling...");
        final IntegerProperty cancelled = new SimpleIntegerProperty();
        if (getArmado() != null)
        {
            //Primero necesitamos tomar en cuenta la resta del ingreso (solo entradas)
            if (getIngreso() != null)
            {
                // Quantities already covered by the ingreso are taken off the matching armado
                // lines before restocking. Example: armado 10, ingreso 3, so 7 units go back. This
                // mutates the armado lines in place, so a second call on the same object subtracts
                // again.
                for (ArticleSale ing : getIngreso().getArticles())
                {
                    for (ArticleSale arm : getArmado().getArticles())
                    {
                        // Every armado line with a matching id is reduced, not just the first one,
                        // unlike the loop in cancelCompraT, which breaks after one match.
                        if (arm.getId().equals(ing.getId()))
                        {
                            arm.setCantidad(arm.getCantidad() - ing.getCantidad());
                            System.err.println("Updated armado - ingreso of: " + arm.getId());
                        }
                    }
                }
            }
            // Restocks the warehouse chosen in the dialog, not the first warehouse in the list
            // that getExistencia and cancelCompraT use.
            InventoryUpdater.incrementInventory(getArmado().getArticles(), bodega, new InventoryUpdateCallback()
            {
                @Override
                public void onSuccess()
                {
                    cancelled.set(1);
                }
                
                @Override
                public void onError()
                {
                    cancelled.set(-1);
                    System.err.println("Error incrementing inventory!");
                    Platform.runLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        }
                    });
                }
            });
        }
        else
        {
            cancelled.set(1);
        }
        return cancelled;
    }
    
    /**
     * For each sale line whose article still exists in the global catalogue, closes this sale's
     * enVenta entry and writes the whole article. Lines whose article is gone are skipped
     * silently.
     */
    final void updateEnVentaData()
    {
        for (int i = 0; i < getArticles().size(); i++)
        {
            final ArticleSale compraArticle = getArticles().get(i);
            final Article original = FirebaseGlobal.findArticle(compraArticle.getId());
            if (original != null)
            {
                updateEnVenta(original);
                original.updateToFirebase();
            }
        }
    }
    
    /**
     * Builds the content for the cancellation dialog that includes a warehouse choice. The cancel
     * work itself is handed to VentaCancelDialog, which receives this sale, the saving flag, the
     * content, the progress pane and the chosen warehouse property.
     */
    @Exclude
    public void cancelTheVenta()
    {
        //Show a dialog, in which we tell how the cancel will behave
        final ObjectProperty<Bodega> bodProperty = new SimpleObjectProperty<>();
        MaterialFullSelector<Bodega> bodegaSelector = new MaterialFullSelector<Bodega>("Almacén")
        {
            @Override
            public String getItemString(Bodega val)
            {
                return val.getNombre();
            }
            
            @Override
            public void onItemSelectedChange(Bodega val)
            {
                bodProperty.set(val);
            }
            
            @Override
            public ArrayList<Bodega> getItemList()
            {
                ArrayList<Bodega> li = new ArrayList<>();
                for (Bodega bod : FirebaseGlobal.getBodegaQuery().getQueryList())
                {
                    li.add(bod);
                }
                return li;
            }
        };
        // Seeds the property from the selector's current selection, which can be null if nothing
        // is selected yet. After that, onItemSelectedChange keeps it updated.
        bodProperty.set(bodegaSelector.getSelector().getSelectionModel().getSelectedItem());
        // Shared with the dialog; this method only creates it and passes it on.
        final BooleanProperty saving = new SimpleBooleanProperty();
        final ImageView progressView = new ImageView(new Image("/com/lanteria/cmcomercial/images/progress.gif"));
        progressView.setFitHeight(48);
        progressView.setFitWidth(48);
        final StackPane progressPane = new StackPane(progressView);
        VBox confirmBox = new VBox();
        // Offers the choice only when payments exist. "No hacer nada" starts selected, so the bank
        // account list stays hidden until "Recuperar abonos" is picked.
        if (getTotalAbonado() > 0)
        {
           
            MaterialDisplayText displayText = new MaterialDisplayText("¿Qué ocurrirá con el total abonado de " + Focus.moneda.format(getTotalAbonado()) + "?");
            displayText.setFontSize(15);
            displayText.setColorCode(MaterialColor.material.INDIGO);
            buttonIgnore = new MaterialRadioButton("No hacer nada");
            buttonIgnore.setPadding(new Insets(8));
            buttonPay = new MaterialRadioButton("Recuperar abonos");
            buttonPay.setPadding(new Insets(8));
            final ToggleGroup group = new ToggleGroup();
            buttonPay.setToggleGroup(group);
            buttonIgnore.setToggleGroup(group);
            buttonIgnore.setSelected(true);
            MaterialLabel bancoLabel = new MaterialLabel("Cuenta para recuperación");
            
            // Kept in a field because updateBankData reads its selection after the dialog closes.
            bancoSelector = new MaterialSelector<Banco>()
            {
                
                @Override
                public String getDataString(Banco valor)
                {
                    return valor.getNombre();
                }
                
            };
            bancoSelector.setPrefWidth(500);
            // Getting null from getQueryFilters reads the whole "bancos" node. Results arrive
            // asynchronously, so the selector can be empty when the dialog first appears.
            FirebaseQuery<Banco> query = new FirebaseQuery<Banco>(Banco.class)
            {
                
                @Override
                public void onItemsInserted(ArrayList<Banco> list)
                {
                    bancoSelector.addItems(list);
                    // Selects the first bank only when some arrived, so an empty node leaves the
                    // selection null.
                    if (list.size() > 0)
                    {
                        bancoSelector.getSelectionModel().select(0);
                    }
                }
                
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    return Firebase.getReference("bancos");
                }
                
                @Override
                public Query getQueryFilters()
                {
                    return null;
                }
            };
            query.query();
            final VBox bancoBox = new VBox(bancoLabel, bancoSelector);
            bancoBox.setPadding(new Insets(6));
            // setManaged(false) together with setVisible(false) makes the hidden box take no
            // layout space; the listener below flips both at once.
            bancoBox.setManaged(false);
            bancoBox.setVisible(false);
            buttonPay.selectedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    if (newValue)
                    {
                        bancoBox.setManaged(true);
                        bancoBox.setVisible(true);
                    }
                    else
                    {
                        bancoBox.setManaged(false);
                        bancoBox.setVisible(false);
                    }
                }
            });
            VBox box = new VBox(displayText, new HBox(buttonIgnore, buttonPay), bancoBox);
            // The warehouse selector sits above the payment choice so both show in one column.
            confirmBox.getChildren().add(new VBox(bodegaSelector, box));
        }
        else
        {
            confirmBox.getChildren().add(bodegaSelector);
        }
        
        confirmBox.getChildren().add(progressPane);
        // Hidden and unmanaged here. The pane is passed to the dialog, which has the handle to
        // reveal it.
        progressPane.setManaged(false);
        progressPane.setVisible(false);
        // getCliente() must be set, or building the message throws before the dialog exists.
        MaterialConfirmDialog confirmDialog = new VentaCancelDialog(this, "Cancelar venta", "¿Está seguro de cancelar la orden de venta para el cliente " + getCliente().getName() + " con identificador " + getKey() + "? Los datos no se podrán recuperar.", "Confirmar cancelación", "Cerrar", saving, confirmBox, progressPane, bodProperty);
        bodegaSelector.getSelector().setPrefWidth(500);
        confirmDialog.setDialogWidth(400);
        confirmDialog.setCustomContent(confirmBox);
        confirmDialog.unhide();
    }
    
    /**
     * Uses the bank selected in the cancel dialog, so it needs cancelTheVenta to have run with
     * payments present and a bank loaded. Otherwise bancoSelector or its selection is null. The
     * outgoing movement is tagged CANCEL_VENTA with this sale's key, and Banco.updateCapital
     * applies the full total paid.
     */
    final void updateBankData()
    {
        final Banco bank = bancoSelector.getSelectionModel().getSelectedItem();
        //Agregamos el movimiento de salida
        final Movimiento mov = new Movimiento();
        // The movement stores the balances the capital transaction finds on the server.
        mov.setBanco(bank);
        mov.setTipo(Movimiento.SALIDA);
        mov.setTipoOrigen(Movimiento.CANCEL_VENTA);
        mov.setIdOrigen(getKey());
        Banco.updateCapital(bank, mov, getTotalAbonado());
    }
    
    /**
     * An alternate cancel flow whose logic lives entirely inside onPositiveButton. With no
     * payments, it closes the enVenta entries, puts armado stock back into the first warehouse,
     * and moves the sale to the cancelled path. With payments and "Devolver abonos" selected, it
     * first checks that the selected bank has enough funds.
     */
    @Exclude
    public void cancelCompraT()
    {
        //Show a dialog, in which we tell how the cancel will behave
        MaterialConfirmDialog confirmDialog = new MaterialConfirmDialog("Cancelar venta", "¿Está seguro de cancelar la orden de venta para el cliente " + getCliente().getName() + " con identificador " + getKey() + "? Los datos no se podrán recuperar.", "Confirmar cancelación", "Cerrar")
        {
            @Override
            public void onPositiveButton()
            {
                // Exact comparison works here because getTotalAbonado rounds to two decimals, so a
                // sum such as 0.1 - 0.1 comes back as exactly 0.
                if (getTotalAbonado() == 0)
                {
                    for (int i = 0; i < getArticles().size(); i++)
                    {
                        final ArticleSale compraArticle = getArticles().get(i);
                        final Article original = FirebaseGlobal.findArticle(compraArticle.getId());
                        if (original != null)
                        {
                            updateEnVenta(original);
                            original.updateToFirebase();
                        }
                        else
                        {
                            System.err.println("Article doesn't exist anymore");
                        }
                    }
                    
                    // Armado lines are restocked one by one through getExistencia, always into the
                    // first warehouse of the global list, as the dialog text built below tells the
                    // user.
                    if (getArmado() != null)
                    {
                        for (ArticleSale sale : getArmado().getArticles())
                        {
                            Article art = FirebaseGlobal.findArticle(sale.getId());
                            if (art != null)
                            {
                                //Puede darse el caso que todavia no se guarde el ingreso, pues aun no hay dinero
                                if (getIngreso() != null)
                                {
                                    for (ArticleSale ing : getIngreso().getArticles())
                                    {
                                        if (ing.getId().equals(sale.getId()))
                                        {
                                            sale.setCantidad(sale.getCantidad() - ing.getCantidad());
                                            break;
                                        }
                                    }
                                }
                                // Only the existencia property is written, so other article fields
                                // on the server are left as they are.
                                art.setExistencia(getExistencia(art, sale));
                                art.updateToFirebase(art.existenciaProperty());
                                System.err.println(art.getDescription() + " had its existence updated");
                            }
                        }
                    }
                    // Same sequence as commitCancel: cancelado and the "cancelada" status are set
                    // before the move, so the status change is on this object when moveToPath
                    // runs.
                    setCancelado(new Cancelado());
                    updateStatus("cancelada");
                    moveToPath("sales-cancelled");
                    dismiss();
                }
                else
                {
                    
                    if (buttonPay.isSelected())
                    {
                        Banco bank = bancoSelector.getSelectionModel().getSelectedItem();
                        // Example: capital 500 and paid 300 leave 200, so the refund goes ahead.
                        // Capital 200 would leave -100, so a toast is shown and the dialog stays
                        // open.
                        if (bank.getCapital() - getTotalAbonado() >= 0)
                        {
                            // Only capitalProperty is pushed, so other bank fields on the server
                            // are left as they are.
                            bank.setCapital(bank.getCapital() - getTotalAbonado());
                            bank.updateToFirebase(bank.capitalProperty());
                            for (int i = 0; i < getArticles().size(); i++)
                            {
                                final ArticleSale compraArticle = getArticles().get(i);
                                final Article original = FirebaseGlobal.findArticle(compraArticle.getId());
                                if (original != null)
                                {
                                    updateEnVenta(original);
                                    original.updateToFirebase();
                                }
                            }
                            // This branch removes the sale record with deleteInFirebase instead of
                            // moving it to the cancelled path.
                            deleteInFirebase();
                            dismiss();
                        }
                        else
                        {
                            new MaterialToast("La cuenta seleccionada no tiene fondos suficientes").unhide();
                        }
                    }
                }
            }
            
            @Override
            public void onDialogShown()
            {
            }
            
            @Override
            public void onDialogHidden()
            {
            }
            
            @Override
            public void onDialogKeyReleased(KeyEvent event)
            {
            }
            
            @Override
            public void onDialogKeyPressed(KeyEvent event)
            {
            }
        };
        confirmDialog.setDialogWidth(400);
        
        // The payment choice mirrors cancelTheVenta, except that the second option reads "Devolver
        // abonos".
        if (getTotalAbonado() > 0)
        {
            MaterialDisplayText displayText = new MaterialDisplayText("¿Qué ocurrirá con el total abonado de " + Focus.moneda.format(getTotalAbonado()) + "?");
            displayText.setFontSize(15);
            displayText.setColorCode(MaterialColor.material.INDIGO);
            buttonIgnore = new MaterialRadioButton("No hacer nada");
            buttonIgnore.setPadding(new Insets(8));
            buttonPay = new MaterialRadioButton("Devolver abonos");
            buttonPay.setPadding(new Insets(8));
            final ToggleGroup group = new ToggleGroup();
            buttonPay.setToggleGroup(group);
            buttonIgnore.setToggleGroup(group);
            buttonIgnore.setSelected(true);
            MaterialLabel bancoLabel = new MaterialLabel("Cuenta para recuperación");
            
            bancoSelector = new MaterialSelector<Banco>()
            {
                @Override
                public String getDataString(Banco valor)
                {
                    return valor.getNombre();
                }
            };
            bancoSelector.setPrefWidth(500);
            FirebaseQuery<Banco> query = new FirebaseQuery<Banco>(Banco.class)
            {
                @Override
                public void onItemsInserted(ArrayList<Banco> list)
                {
                    bancoSelector.addItems(list);
                    if (list.size() > 0)
                    {
                        bancoSelector.getSelectionModel().select(0);
                    }
                }
                
                @Override
                public DatabaseReference getFirebaseReference()
                {
                    return Firebase.getReference("bancos");
                }
                
                @Override
                public Query getQueryFilters()
                {
                    return null;
                }
            };
            query.query();
            final VBox bancoBox = new VBox(bancoLabel, bancoSelector);
            bancoBox.setPadding(new Insets(6));
            bancoBox.setManaged(false);
            bancoBox.setVisible(false);
            buttonPay.selectedProperty().addListener(new ChangeListener<Boolean>()
            {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
                {
                    if (newValue)
                    {
                        bancoBox.setManaged(true);
                        bancoBox.setVisible(true);
                    }
                    else
                    {
                        bancoBox.setManaged(false);
                        bancoBox.setVisible(false);
                    }
                }
            });
            VBox box = new VBox(displayText, new HBox(buttonIgnore, buttonPay), bancoBox);
            confirmDialog.setCustomContent(box);
        }
        if (getArmado() != null)
        {
            // Names the first warehouse in the global list, the same one getExistencia writes
            // stock into. That list must hold at least one entry.
            MaterialDisplayText devolverText = new MaterialDisplayText("Los productos armados se devolverán al inventario del almacén " + FirebaseGlobal.getBodegaQuery().getQueryList().get(0).getNombre());
            devolverText.setWrapText(true);
            devolverText.setColorCode(MaterialColor.material.GREEN);
            devolverText.setFontSize(16);
            devolverText.setFontWeight(FontWeight.MEDIUM);
            confirmDialog.setCustomContent(devolverText);
        }
        confirmDialog.unhide();
    }
    
    /**
     * Uses the same base as the totals (armado, then totalManual above 0, then the article sum),
     * less the ingreso price, and requires it to equal the total paid exactly. Example: armado
     * 1000, ingreso 200, paid 800 gives round(800, 2) == 800, so true. A cent of difference in
     * either direction gives false.
     */
    @Exclude
    public boolean isLiquidada()
    {
        if (getArmado() != null)
        {
            if (getIngreso() != null)
            {
                return MathUtils.round(getArmado().getImporteTotal() - getIngreso().getPrecioTotal(), 2) == getTotalAbonado();
            }
            return getArmado().getImporteTotal() == getTotalAbonado();
        }
        if (getTotalManual() > 0)
        {
            if (getIngreso() != null)
            {
                return MathUtils.round(getTotalManual() - getIngreso().getPrecioTotal(), 2) == getTotalAbonado();
            }
            return getTotalManual() == getTotalAbonado();
        }
        if (getIngreso() != null)
        {
            return MathUtils.round(getImporteTotal() - getIngreso().getPrecioTotal(), 2) == getTotalAbonado();
        }
        return getImporteTotal() == getTotalAbonado();
    }
    
    /**
     * An Ingreso whose price total is subtracted from every derived amount, and whose line
     * quantities are subtracted from stock returns on cancel.
     */
    private ObjectProperty<Ingreso> ingreso;
    
    public ObjectProperty<Ingreso> ingresoProperty()
    {
        if (ingreso == null)
        {
            ingreso = new SimpleObjectProperty<>(this, "ingreso");
        }
        return ingreso;
    }
    
    public void setIngreso(Ingreso val)
    {
        ingresoProperty().set(val);
    }
    
    public Ingreso getIngreso()
    {
        return ingresoProperty().get();
    }
    
    /**
     * Puede ser nula, depende del caso
     */
    private ObjectProperty<Armado> armado;
    
    public ObjectProperty<Armado> armadoProperty()
    {
        if (armado == null)
        {
            armado = new SimpleObjectProperty<>(this, "armado");
        }
        return armado;
    }
    
    public void setArmado(Armado val)
    {
        armadoProperty().set(val);
    }
    
    public Armado getArmado()
    {
        return armadoProperty().get();
    }
    
    /**
     * Abonos que deben generar notificacion
     */
    private ObjectProperty<ArrayList<Abono>> abonosNotif;
    
    /**
     * A list kept separately from abonos. getTotalAbonado does not read it, so entries here do not
     * count as paid.
     */
    public void addAbonoNotif(Abono abono)
    {
        getAbonosNotif().add(abono);
    }
    
    public ObjectProperty<ArrayList<Abono>> abonosNotifProperty()
    {
        if (abonosNotif == null)
        {
            // The bean name given here is "abonos", the same name the abonos property below uses.
            abonosNotif = new SimpleObjectProperty<>(this, "abonos");
            abonosNotif.set(new ArrayList<Abono>());
        }
        return abonosNotif;
    }
    
    public void setAbonosNotif(ArrayList<Abono> val)
    {
        abonosNotifProperty().set(val);
    }
    
    /**
     * Recuperar abonos
     */
    public ArrayList<Abono> getAbonosNotif()
    {
        return abonosNotifProperty().get();
    }
    /**
     * The payments that getTotalAbonado sums. The list is created empty, so addAbono works before
     * any set call.
     */
    private ObjectProperty<ArrayList<Abono>> abonos;
    
    public void addAbono(Abono abono)
    {
        getAbonos().add(abono);
    }
    
    public ObjectProperty<ArrayList<Abono>> abonosProperty()
    {
        if (abonos == null)
        {
            abonos = new SimpleObjectProperty<>(this, "abonos");
            abonos.set(new ArrayList<Abono>());
        }
        return abonos;
    }
    
    public void setAbonos(ArrayList<Abono> val)
    {
        abonosProperty().set(val);
    }
    
    /**
     * Abonos hechos a la compra. Pudieran incluir la entrada y/o abono.
     */
    public ArrayList<Abono> getAbonos()
    {
        return abonosProperty().get();
    }
    private StringProperty folioFactura;
    
    public StringProperty folioFacturaProperty()
    {
        if (folioFactura == null)
        {
            folioFactura = new SimpleStringProperty(this, "folioFactura");
        }
        return folioFactura;
    }
    
    public void setFolioFactura(String val)
    {
        folioFacturaProperty().set(val);
    }
    
    public String getFolioFactura()
    {
        return folioFacturaProperty().get();
    }
    
    /**
     * The due date is the date of the active "enviada" status change plus the credit days, and the
     * result is Fecha's difference to it. Any NullPointerException inside, for example a sale
     * never marked as sent, returns 0, which getColorCode shows as red.
     */
    @Exclude
    public int getDifference()
    {
        try
        {
            Fecha fecha = getStatusChange("enviada").getDate().plusDays(getDias());
            return fecha.getDifference();
        }
        catch (NullPointerException ex)
        {
            return 0;
        }
    }
    /**
     * Starts at -1. getImporteTotal does not read this property; it sums the article lines
     * instead.
     */
    private DoubleProperty importeTotal;
    
    public DoubleProperty importeTotalProperty()
    {
        if (importeTotal == null)
        {
            importeTotal = new SimpleDoubleProperty(this, "importeTotal");
            importeTotal.set(-1);
        }
        return importeTotal;
    }
    
    public void setImporteTotal(double val)
    {
        importeTotalProperty().set(val);
    }
    
    /**
     * Sums each line's getImportePrecio and rounds to two decimals. An empty article list gives 0.
     */
    public double getImporteTotal()
    {
        double suma = 0;
        for (ArticleSale a : getArticles())
        {
            suma += a.getImportePrecio();
        }
        return MathUtils.round(suma, 2);
    }
    
    /**
     * Devuelve el color de acuerdo a la diferencia entre fechas de vencimiento.
     */
    @Exclude
    public MaterialColor getColorCode()
    {
        int difference = getDifference();
        if (difference <= 0)
        {
            return MaterialColor.material.RED;
        }
        else if (difference < 10)
        {
            return MaterialColor.material.ORANGE;
        }
        return MaterialColor.material.BLUE;
    }
    /**
     * A plain field, not a property, and updateFromFirebase does not copy it, so it keeps whatever
     * was set locally.
     */
    private ClienteSpawn clienteSpawn;
    
    public ClienteSpawn getCliente()
    {
        return clienteSpawn;
    }
    
    public void setCliente(ClienteSpawn spawn)
    {
        clienteSpawn = spawn;
    }
    private IntegerProperty dias;
    
    public IntegerProperty diasProperty()
    {
        if (dias == null)
        {
            dias = new SimpleIntegerProperty(this, "dias");
        }
        return dias;
    }
    
    public void setDias(int val)
    {
        diasProperty().set(val);
    }
    
    public int getDias()
    {
        return diasProperty().get();
    }
    
    private UserSpawn userSpawn;
    
    /**
     * Falls back to the current user's spawn when no user was set, so a new, unsaved sale reports
     * whoever is logged in.
     */
    public UserSpawn getUser()
    {
        if (userSpawn != null)
        {
            return userSpawn;
        }
        return FirebaseGlobal.getCurrentUser().getSpawn();
    }
    
    public void setUser(UserSpawn u)
    {
        userSpawn = u;
    }
    private ObjectProperty<Cancelado> cancelado;
    
    public ObjectProperty<Cancelado> canceladoProperty()
    {
        if (cancelado == null)
        {
            cancelado = new SimpleObjectProperty<>(this, "cancelado");
        }
        return cancelado;
    }
    
    public void setCancelado(Cancelado can)
    {
        canceladoProperty().set(can);
    }
    
    public Cancelado getCancelado()
    {
        return canceladoProperty().get();
    }
    /**
     * Cambios de estado para esta compra
     */
    private ObjectProperty<ArrayList<StatusChange>> statusChanges;

    /**
     * Status history in insertion order. updateStatus appends to it, and getStatusChange scans it
     * from the start.
     */
    public ObjectProperty<ArrayList<StatusChange>> statusChangesProperty()
    {
        if (statusChanges == null)
        {
            statusChanges = new SimpleObjectProperty<>(this, "statusChanges");
            statusChanges.set(new ArrayList<StatusChange>());
        }
        return statusChanges;
    }

    public ArrayList<StatusChange> getStatusChanges()
    {
        return statusChangesProperty().get();
    }

    public void setStatusChanges(ArrayList<StatusChange> changes)
    {
        statusChangesProperty().set(changes);
    }

    /**
     * Contiene la cadena segun el status
     */
    private StringProperty status;
    
    public StringProperty statusProperty()
    {
        // A new sale starts as "autorizada" without a matching entry in statusChanges.
        if (status == null)
        {
            status = new SimpleStringProperty(this, "status");
            status.set("autorizada");
        }
        return status;
    }
    
    /**
     * Adds a change only when no active entry with the same status (ignoring case) exists. A
     * repeat call prints a notice and leaves the status field unchanged too. Example: calling
     * updateStatus("cancelada") twice records a single change. It needs a current user, because
     * the change stores that user's spawn.
     */
    public void updateStatus(String newStatus)
    {
        if (getStatusChange(newStatus) == null)
        {
            setStatus(newStatus);
            StatusChange change = new StatusChange();
            change.setStatus(newStatus);
            change.setUser(FirebaseGlobal.getCurrentUser().getSpawn());
            getStatusChanges().add(change);
        }
        else
        {
            System.out.println("The status is already set! No changes will be saved");
        }
    }
    
    public void setStatus(String val)
    {
        statusProperty().set(val);
    }
    
    public String getStatus()
    {
        return statusProperty().get();
    }
    
    /**
     * Returns the first entry whose status matches ignoring case and whose cancelado flag is
     * false. Entries marked cancelled are skipped, so a reversed status can be recorded again
     * later.
     */
    @Exclude
    public StatusChange getStatusChange(String change)
    {
        for (StatusChange cambio : getStatusChanges())
        {
            if (cambio.getStatus().equalsIgnoreCase(change))
            {
                if (!cambio.getCancelado())
                {
                    return cambio;
                }
            }
        }
        return null;
    }
    /**
     * A public field that getArticles creates lazily, so code reading the field directly can see
     * null.
     */
    public ArrayList<ArticleSale> articles;
    
    public ArrayList<ArticleSale> getArticles()
    {
        if (articles == null)
        {
            articles = new ArrayList<>();
        }
        return articles;
    }
    
    public void addArticle(ArticleSale article)
    {
        getArticles().add(article);
    }
    
    private BooleanProperty finished;
    
    public BooleanProperty finishedProperty()
    {
        if (finished == null)
        {
            // Defaults to false until updateFromFirebase or setFinished changes it.
            finished = new SimpleBooleanProperty(this, "finished");
            finished.set(false);
        }
        return finished;
    }
    
    public void setFinished(boolean val)
    {
        finishedProperty().set(val);
    }
    
    public boolean getFinished()
    {
        return finishedProperty().get();
    }
    /**
     * Estado logistico de la orden
     */
    private StringProperty orderStatus;
    
    public StringProperty orderStatusProperty()
    {
        if (orderStatus == null)
        {
            orderStatus = new SimpleStringProperty(this, "orderStatus");
        }
        return orderStatus;
    }
    
    public void setOrderStatus(String val)
    {
        orderStatusProperty().set(val);
    }
    
    public String getOrderStatus()
    {
        return orderStatusProperty().get();
    }

    /**
     * Si es una orden remision o facturada
     */
    public static String TIPO_REMISION = "remision";
    public static String TIPO_FACTURA = "factura";
    private StringProperty tipo;

    public StringProperty tipoProperty()
    {
        if (tipo == null)
        {
            tipo = new SimpleStringProperty(this, "tipo");
        }
        return tipo;
    }

    public void setTipo(String val)
    {
        tipoProperty().set(val);
    }

    public String getTipo()
    {
        return tipoProperty().get();
    }

    @Override
    public boolean shouldIncludeTimestamp()
    {
        return true;
    }
    
    @Override
    public DatabaseReference retrieveFirebaseReference()
    {
        return R.firebase.getSaleOrderReference();
    }
    
    /**
     * Key prefix "V"; Exclude keeps it out of the stored data.
     */
    @Exclude
    
    @Override
    public String getKeyPrefix()
    {
        return "V";
    }
    
    /**
     * Runs on the FX thread via runLater because the toast is a UI node. Paths containing
     * "cancelled", such as the "sales-cancelled" target of commitCancel, get the cancellation
     * message.
     */
    @Override
    public void onObjectInserted(final String id, final DatabaseReference ref)
    {
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                if (ref.getPath().toString().contains("cancelled"))
                {
                    MaterialToast toast = new MaterialToast("La orden de venta no. " + id + " fue cancelada ");
                    toast.unhide();
                }
                else
                {
                    MaterialToast toast = new MaterialToast("Orden de venta no. " + id + " registrada ");
                    toast.unhide();
                }
            }
        });
    }
    
    /**
     * Copies only status, folioFactura, armado, requiresAttention, abonos, statusChanges,
     * rastreos, facturaMap, finished and the four envio fields. Articles, ingreso, dias,
     * totalManual, tipo, cancelado and the other fields keep their local values.
     */
    @Override
    protected void updateFromFirebase(Venta u)
    {
        setStatus(u.getStatus());
        setFolioFactura(u.getFolioFactura());
        setArmado(u.getArmado());
        setRequiresAttention(u.getRequiresAttention());
        setAbonos(u.getAbonos());
        setStatusChanges(u.getStatusChanges());
        setRastreos(u.getRastreos());
        setFacturaMap(u.getFacturaMap());
        setFinished(u.getFinished());
        setServidorEnvio(u.getServidorEnvio());
        setTipoEnvio(u.getTipoEnvio());
        setObservacionesEnvio(u.getObservacionesEnvio());
        setFolioEnvio(u.getFolioEnvio());
    }
    
    /**
     * Does nothing until the sale has a key. For each tracking number, push().getKey() only
     * generates a unique child key locally; the value goes into the local map and is posted to
     * Estafeta. The whole object is then written once, after the loop.
     */
    @Exclude
    public void addRastreoDirectly(String... ras)
    {
        if (getKey() == null)
        {
            return;
        }
        for (String r : ras)
        {
            String key = Firebase.getReference("/sales/" + getKey() + "/rastreos/").push().getKey();
            getRastreos().put(key, r);
            Estafeta.postRastreo(r);
        }
        putUpdate(rastreosProperty());
        updateToFirebase();
    }
    
    /**
     * Same as addRastreoDirectly, but it only queues the rastreos update; the caller must call
     * updateToFirebase to persist it. With no arguments, it still queues the current map.
     */
    @Exclude
    public void addRastreos(String... ras)
    {
        if (getKey() == null)
        {
            return;
        }
        for (String r : ras)
        {
            String key = Firebase.getReference("/sales/" + getKey() + "/rastreos/").push().getKey();
            getRastreos().put(key, r);
            Estafeta.postRastreo(r);
        }
        putUpdate(rastreosProperty());
    }
    
    private BooleanProperty authorized;
    
    public BooleanProperty authorizedProperty()
    {
        if (authorized == null)
        {
            // Holds false until set, because a new SimpleBooleanProperty starts false.
            authorized = new SimpleBooleanProperty(this, "authorized");
        }
        return authorized;
    }
    
    public void setAuthorized(boolean val)
    {
        authorizedProperty().set(val);
    }
    
    public boolean getAuthorized()
    {
        return authorizedProperty().get();
    }

    /**
     * Never negative. Example: real total 1000 and paid 250 give 750, while paid 1200 gives 0.
     * Paid or cancelled sales have a real total of 0, so they also give 0.
     */
    @Exclude
    public double getPagoFaltante()
    {
        if (getTotalReal() >= getTotalAbonado())
        {
            return getTotalReal() - getTotalAbonado();
        }
        return 0;
    }
    
    /**
     * A fraction from 0 to 1, not a percentage. Example: 250 paid of 1000 gives 0.25. When the
     * real total is 0, as for a paid or cancelled sale, a paid one counts as complete, any other as
     * 0.
     */
    @Exclude
    public double getProgressPercentage()
    {
        // Can exceed 1 when more was paid than the real total. Example: 1200 of 1000 gives 1.2.
        double total = getTotalReal();
        if (total == 0)
        {
            return getStatusChange("pagada") != null ? 1 : 0;
        }
        return getTotalAbonado() / total;
    }
    
    /**
     * Same base as getTotalReal, but only a cancellation zeroes it; a paid sale keeps its amount.
     * The result is not rounded.
     */
    @Exclude
    public double getImporteActual()
    {
        if (getStatusChange("cancelada") != null)
        {
            return 0;
        }
        if (getArmado() != null)
        {
            if (getIngreso() != null)
            {
                return getArmado().getImporteTotal() - getIngreso().getPrecioTotal();
            }
            return getArmado().getImporteTotal();
        }
        
        if (getTotalManual() > 0)
        {
            if (getIngreso() != null)
            {
                return getTotalManual() - getIngreso().getPrecioTotal();
            }
            return getTotalManual();
        }
        if (getIngreso() != null)
        {
            return getImporteTotal() - getIngreso().getPrecioTotal();
        }
        return getImporteTotal();
    }
    
    /**
     * The outstanding basis: 0 once the sale has an active "cancelada" or "pagada" change.
     * Otherwise it is the chosen base less the ingreso price. Example: totalManual 900 and ingreso
     * 100 give 800.
     */
    @Exclude
    public double getTotalReal()
    {
        if (getStatusChange("cancelada") != null || getStatusChange("pagada") != null)
        {
            return 0;
        }
        if (getArmado() != null)
        {
            if (getIngreso() != null)
            {
                return getArmado().getImporteTotal() - getIngreso().getPrecioTotal();
            }
            return getArmado().getImporteTotal();
        }
        
        if (getTotalManual() > 0)
        {
            if (getIngreso() != null)
            {
                return getTotalManual() - getIngreso().getPrecioTotal();
            }
            return getTotalManual();
        }
        
        if (getIngreso() != null)
        {
            return getImporteTotal() - getIngreso().getPrecioTotal();
        }
        return getImporteTotal();
    }
    
    /**
     * @return El costo de las ventas.
     */
    @Exclude
    public double getCostoVendido()
    {
        double suma = 0;
        
        if (getArmado() != null && getArmado().getArticles() != null)
        {
            for (ArticleSale art : getArmado().getArticles())
            {
                suma += (art.getCosto() * art.getCantidad());
            }
        }
        else if (getArticles() != null)
        {
            for (ArticleSale art : getArticles())
            {
                suma += (art.getCosto() * art.getCantidad());
            }
        }
        
        if (getIngreso() != null && getIngreso().getArticles() != null)
        {
            double resta = 0;
            for (ArticleSale art : getIngreso().getArticles())
            {
                resta += (art.getCosto() * art.getCantidad());
            }
            suma -= resta;
        }
        return suma;
    }
    
    /**
     * Revenue basis for getMargen. It is zeroed only by an active "cancelada" change, so a paid
     * sale still reports its amount.
     */
    @Exclude
    public double getTotalVendido()
    {
        if (getStatusChange("cancelada") != null)
        {
            return 0;
        }
        if (getArmado() != null)
        {
            if (getIngreso() != null)
            {
                return getArmado().getImporteTotal() - getIngreso().getPrecioTotal();
            }
            return getArmado().getImporteTotal();
        }
        
        if (getTotalManual() > 0)
        {
            if (getIngreso() != null)
            {
                return getTotalManual() - getIngreso().getPrecioTotal();
            }
            return getTotalManual();
        }
        
        if (getIngreso() != null)
        {
            return getImporteTotal() - getIngreso().getPrecioTotal();
        }
        return getImporteTotal();
    }
    
    /**
     * Rounds to two decimals so floating sums compare cleanly. Example: 0.1 + 0.2 returns 0.3. A
     * null list gives 0.
     */
    public double getTotalAbonado()
    {
        double suma = 0;
        if (getAbonos() != null)
        {
            for (Abono a : getAbonos())
            {
                suma += a.getCantidadAbonada();
            }
        }
        return MathUtils.round(suma, 2);
    }
    /**
     * tipoEnvio, observacionesEnvio, servidorEnvio and folioEnvio are refreshed by
     * updateFromFirebase; the transport fields below are not.
     */
    private StringProperty tipoEnvio;
    
    public StringProperty tipoEnvioProperty()
    {
        if (tipoEnvio == null)
        {
            tipoEnvio = new SimpleStringProperty(this, "tipoEnvio");
        }
        return tipoEnvio;
    }
    
    public void setTipoEnvio(String val)
    {
        tipoEnvioProperty().set(val);
    }
    
    public String getTipoEnvio()
    {
        return tipoEnvioProperty().get();
    }
    private StringProperty observacionesEnvio;
    
    public StringProperty observacionesEnvioProperty()
    {
        if (observacionesEnvio == null)
        {
            observacionesEnvio = new SimpleStringProperty(this, "observacionesEnvio");
        }
        return observacionesEnvio;
    }
    
    public void setObservacionesEnvio(String val)
    {
        observacionesEnvioProperty().set(val);
    }
    
    public String getObservacionesEnvio()
    {
        return observacionesEnvioProperty().get();
    }
    /**
     * Nombre del servidor de envio asignado por la accion. Estafeta, etc.
     */
    private StringProperty servidorEnvio;
    
    public StringProperty servidorEnvioProperty()
    {
        if (servidorEnvio == null)
        {
            servidorEnvio = new SimpleStringProperty(this, "servidorEnvio");
        }
        return servidorEnvio;
    }
    
    public void setServidorEnvio(String val)
    {
        servidorEnvioProperty().set(val);
    }
    
    public String getServidorEnvio()
    {
        return servidorEnvioProperty().get();
    }
    /**
     * Folio asignado por el servidor de envio, en caso de que lo proporcione
     */
    private StringProperty folioEnvio;
    
    public StringProperty folioEnvioProperty()
    {
        if (folioEnvio == null)
        {
            folioEnvio = new SimpleStringProperty(this, "folioEnvio");
        }
        return folioEnvio;
    }
    
    public void setFolioEnvio(String val)
    {
        folioEnvioProperty().set(val);
    }
    
    public String getFolioEnvio()
    {
        return folioEnvioProperty().get();
    }
    /**
     * Not copied by updateFromFirebase, so a server change to it does not reach an already loaded
     * object.
     */
    private ObjectProperty<Factura> facturaTransporte;
    
    public ObjectProperty<Factura> facturaTransporteProperty()
    {
        if (facturaTransporte == null)
        {
            facturaTransporte = new SimpleObjectProperty<>(this, "facturaTransporte");
        }
        return facturaTransporte;
    }
    
    public void setFacturaTransporte(Factura val)
    {
        facturaTransporteProperty().set(val);
    }
    
    public Factura getFacturaTransporte()
    {
        return facturaTransporteProperty().get();
    }
    /**
     * Observaciones del envio particular.
     */
    private StringProperty observacionesTransporte;
    
    public StringProperty observacionesTransporteProperty()
    {
        if (observacionesTransporte == null)
        {
            observacionesTransporte = new SimpleStringProperty(this, "observacionesTransporte");
        }
        return observacionesTransporte;
    }
    
    public void setObservacionesTransporte(String val)
    {
        observacionesTransporteProperty().set(val);
    }
    
    public String getObservacionesTransporte()
    {
        return observacionesTransporteProperty().get();
    }

    /**
     * Static and not final, like the tipo constants, so any reassignment is seen by every reader.
     */
    public static String EXTERNO = "externo";
    public static String INTERNO = "interno";
    public static String BODEGA = "bodega";
    private StringProperty tipoTransporte;
    
    public StringProperty tipoTransporteProperty()
    {
        if (tipoTransporte == null)
        {
            tipoTransporte = new SimpleStringProperty(this, "tipoTransporte");
        }
        return tipoTransporte;
    }
    
    public void setTipoTransporte(String val)
    {
        tipoTransporteProperty().set(val);
    }
    
    public String getTipoTransporte()
    {
        return tipoTransporteProperty().get();
    }
}

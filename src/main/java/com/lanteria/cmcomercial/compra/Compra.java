/*
 * Models a purchase order stored in Firebase, with each field kept in a JavaFX property that is
 * created on first access. The order holds article lines, payments, a status history, an optional
 * receipt of goods (Ingreso) and invoice references. Its totals come from the Ingreso when one
 * exists, else from a positive manual total, else from the sum of the article lines.
 * cancelTheCompra builds a confirmation dialog with a warehouse choice and, when payments exist, a
 * choice to recover them into a bank; doCancel, commitCancel, updateBankData and
 * updateEnCompraData are the package-visible steps that act on this order's state.
 */
package com.lanteria.cmcomercial.compra;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.Abono;
import com.lanteria.cmcomercial.Banco;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Cancelado;
import com.lanteria.cmcomercial.Existencia;
import com.lanteria.cmcomercial.FacturaRef;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.Ingreso;
import com.lanteria.cmcomercial.InventoryUpdateCallback;
import com.lanteria.cmcomercial.InventoryUpdater;
import com.lanteria.cmcomercial.Movimiento;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.ProveedorSpawn;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.cmcomercial.venta.StatusChange;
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
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.IntegerBinding;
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
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.MathUtils;

public class Compra extends FirebaseObject<Compra> {
    private StringProperty observacionesLiquidacionManual;
    /**
     * Created on first access, like the other properties here, so a getter never returns null even
     * on an instance built by deserialization.
     */
    public StringProperty observacionesLiquidacionManualProperty() {
        if (this.observacionesLiquidacionManual == null) {
            this.observacionesLiquidacionManual = new SimpleStringProperty(this, "observacionesLiquidacionManual");
        }
        return observacionesLiquidacionManual;
    }

     
    public void setObservacionesLiquidacionManual(final java.lang.String val) {
        observacionesLiquidacionManualProperty().set(val);
    }

    public java.lang.String getObservacionesLiquidacionManual() {
        return observacionesLiquidacionManualProperty().get();
    }
    
    /**
     * A value of 0, the default, means no manual total; the total methods only use it when it is
     * greater than 0.
     */
    private DoubleProperty totalManual;
    public DoubleProperty totalManualProperty() {
        if (this.totalManual == null) {
            this.totalManual = new SimpleDoubleProperty(this, "totalManual");
        }
        return totalManual;
    }

     
    public void setTotalManual(final double val) {
        totalManualProperty().set(val);
    }

    public double getTotalManual() {
        return totalManualProperty().get();
    }
    
    @Exclude
    private void updateEnCompra(Article art) {
        ArticleSale enCompra = art.getEnCompra().get(getKey());
        
        if (enCompra != null) {
            enCompra.setMovimientoFinalizado("true");
        }
        
        art.putUpdate(art.enCompraProperty());
        
    }
    
    /**
     * Set by commitCancel with a fresh Cancelado just before the status moves to "cancelada".
     */
    private ObjectProperty<Cancelado> cancelado;
    public ObjectProperty<Cancelado> canceladoProperty() {
        if (cancelado == null) {
            cancelado = new SimpleObjectProperty(this, "cancelado");
        }
        return cancelado;
    }

    public void setCancelado(Cancelado cancelado) {
        canceladoProperty().set(cancelado);
    }
    
    public Cancelado getCancelado() {
        return canceladoProperty().get();
    }
    
    /**
     * For each article line, finds the catalog article with the same id, marks this order's
     * pending entry on it and saves that article right away, so each line causes its own write.
     */
    final void updateEnCompraData() {
        for(int i = 0; i < getArticles().size(); i++) {
            ArticleSale compraArticle = getArticles().get(i);
            Article original = FirebaseGlobal.findArticle(compraArticle.getId());
            updateEnCompra(original);
            original.updateToFirebase();
        }    
    }
    
    /**
     * The returned property starts at 0 and becomes 1 on success or -1 on failure, possibly later
     * from the inventory callback, so callers must watch it rather than read it once. Without an
     * Ingreso no stock was received, so there is nothing to take back and it is set to 1 at once.
     */
    final IntegerProperty doCancel(Bodega bodega) {
        IntegerProperty cancelled = new SimpleIntegerProperty();
        if(getIngreso() != null) {
            // Removes the quantities of the received articles from the chosen warehouse; if that
            // warehouse lacks enough stock the error branch runs.
            InventoryUpdater.decrementInventory(getIngreso().getArticles(), bodega, new InventoryUpdateCallback() {
                @Override
                public void onSuccess() {
                    cancelled.set(1);
                }

                @Override
                public void onError() {
                    cancelled.set(-1);
                    // The toast is posted through Platform.runLater so it is built on the JavaFX
                    // thread whichever thread runs the callback.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            new MaterialToast("¡Hubo un error! El almacén que seleccionaste no tiene suficiente piezas para cancelar la orden.", 8000).unhide();
                        }
                    });
                }
            });
        } else {
            cancelled.set(1);
        }
        
        return cancelled;
    }
    
    private BooleanProperty attemptCancel(Bodega bodega) {
        BooleanProperty cancelled = new SimpleBooleanProperty();
        BooleanProperty moveItem = new SimpleBooleanProperty();
        if(getIngreso() != null) {
            ObservableList<IntegerProperty> full = FXCollections.observableArrayList(item -> {
               return new Observable[] {item}; 
            });
            Integer i = full.stream().collect(Collectors.summingInt(item -> item.get()));
            IntegerBinding total = Bindings.createIntegerBinding(() -> {
                return full.stream().collect(Collectors.summingInt(item -> item.get()));
            }, full);
            
            total.addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    if(newValue.intValue() ==(getIngreso().getArticles().size() * 2)) {
                        cancelled.set(true);
                    }
                }
            });

            for(ArticleSale sale : getIngreso().getArticles()) {
                Article art = FirebaseGlobal.findArticle(sale.getId());
                System.out.println("Checking "+art.getDescription());
                if (art != null) {
                    if(art.getId().equals(sale.getId())) {

                        InventoryUpdater update = new InventoryUpdater(art, bodega.getNombre());

                    }
                }
            }

            
        } else {
            cancelled.set(true);
        }
        return cancelled;
    }
    
    /**
     * Order matters: the cancellation marker is set first, then updateStatus records "cancelada"
     * (skipped if an active entry already exists), then the order moves to a path whose name
     * contains "cancelled", the text onObjectInserted looks for when choosing its message.
     */
    final void commitCancel() {
        setCancelado(new Cancelado());
        updateStatus("cancelada");
        moveToPath("purchases-cancelled");
    }
    
    @Exclude
    public void cancelTheCompra() {

        // Holds the warehouse the user picks; the selector's onItemSelectedChange keeps it
        // current.
        ObjectProperty<Bodega> bodProperty = new SimpleObjectProperty();
        MaterialFullSelector<Bodega> bodegaSelector = new MaterialFullSelector<Bodega>("Almacén") {
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(Bodega val) {
                bodProperty.set(val);
            }

            @Override
            public ArrayList<Bodega> getItemList() {
                ArrayList<Bodega> li = new ArrayList<>();
                for (Bodega bod : FirebaseGlobal.getBodegaQuery().getQueryList()) {
                    li.add(bod);
                }
                return li;
            }
        };
        // Seeds the property with whatever the selector already shows, so a user who never changes
        // the selection still passes a warehouse; if nothing is selected yet it stays null.
        bodProperty.set(bodegaSelector.getSelector().getSelectionModel().getSelectedItem());
       
        // Passed to the dialog along with the hidden progress pane.
        BooleanProperty saving = new SimpleBooleanProperty();
        ImageView progressView = new ImageView(new Image("/com/lanteria/cmcomercial/images/progress.gif"));
        progressView.setFitHeight(48);
        progressView.setFitWidth(48);
        StackPane progressPane = new StackPane(progressView);
        VBox confirmBox = new VBox();

        // The payment section is built only when something has been paid. This branch is also the
        // only place buttonPay, buttonIgnore and bancoSelector are assigned, so updateBankData
        // depends on it having run for this order.
        if(getTotalAbonado() > 0) {
            MaterialDisplayText displayText = new MaterialDisplayText("¿Qué ocurrirá con el total abonado de " + Focus.moneda.format(getTotalAbonado()) + "?");
            displayText.setFontSize(15);
            displayText.setColorCode(MaterialColor.material.INDIGO);
            buttonIgnore = new MaterialRadioButton("No hacer nada");
            buttonIgnore.setPadding(new Insets(8));
            buttonPay = new MaterialRadioButton("Recuperar abonos");
            buttonPay.setPadding(new Insets(8));
            // The shared ToggleGroup makes the two choices exclusive; "No hacer nada" starts
            // selected, so no money is moved unless the user opts in.
            ToggleGroup group = new ToggleGroup();
            buttonPay.setToggleGroup(group);
            buttonIgnore.setToggleGroup(group);
            buttonIgnore.setSelected(true);

            MaterialLabel bancoLabel = new MaterialLabel("Cuenta para recuperación");
            bancoSelector = new MaterialSelector<Banco>() {

                @Override
                public String getDataString(Banco valor) {
                    return valor.getNombre();
                }
        
            };

            bancoSelector.setPrefWidth(500);

            // Loads every bank under "bancos" with no filter; when items arrive they are added and
            // the first is selected, so a bank is preselected whenever at least one exists.
            FirebaseQuery<Banco> query = new FirebaseQuery<Banco>(Banco.class) {
                @Override
                public void onItemsInserted(ArrayList<Banco> list) {
                    bancoSelector.addItems(list);
                    if(list.size() > 0) {
                        bancoSelector.getSelectionModel().select(0);
                    }
                }
                @Override
                public DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("bancos");
                }
                @Override
                public Query getQueryFilters() {
                    return null;
                }

            };
            query.query();

            VBox bancoBox = new VBox(bancoLabel, bancoSelector);
            bancoBox.setPadding(new Insets(6));
            // The bank box is unmanaged as well as invisible, so while hidden it takes no layout
            // space; the listener below shows it only while "Recuperar abonos" is selected.
            bancoBox.setManaged(false);
            bancoBox.setVisible(false);
            buttonPay.selectedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue) {
                        bancoBox.setManaged(true);
                        bancoBox.setVisible(true);
                    } else {
                        bancoBox.setManaged(false);
                        bancoBox.setVisible(false);
                    }
                }
            });
            VBox box = new VBox(
                displayText,
                new HBox(buttonIgnore, buttonPay),
                bancoBox
            );
            confirmBox.getChildren().add(new VBox(
                bodegaSelector,
                box
            ));
        } else {
            confirmBox.getChildren().add(bodegaSelector);
        }
       
        // Added last so it sits under the inputs; it stays hidden until the dialog shows it.
        confirmBox.getChildren().add(progressPane);
        progressPane.setManaged(false);
        progressPane.setVisible(false);
        // The message embeds the supplier's name and this order's key, so getProveedor must not be
        // null here.
        MaterialConfirmDialog confirmDialog = new CompraCancelDialog(this, "Cancelar compra", "¿Está seguro de cancelar la orden de compra para el proveedor " + getProveedor().getName() + " con identificador " + getKey() + "? Los datos no se podrán recuperar.", "Confirmar cancelación", "Cerrar", saving, confirmBox, progressPane, bodProperty
        );
        bodegaSelector.getSelector().setPrefWidth(500);
        confirmDialog.setDialogWidth(400);
        // The custom content is set before unhide so the dialog opens with the selectors in place.
        confirmDialog.setCustomContent(confirmBox);
        confirmDialog.unhide();
    }
    
    /**
     * Raises the selected bank's capital by the recovered payments and records that as an incoming
     * movement. For example, capital 5000.00 and payments 1500.00 give a movement from 5000.00 to
     * 6500.00, and the bank is saved with 6500.00. Requires a selected bank; otherwise bank is
     * null.
     */
    final void updateBankData() {
        Banco bank = bancoSelector.getSelectionModel().getSelectedItem();
        Movimiento mov = new Movimiento();
        mov.setBanco(bank);
        // The movement is an incoming entry tagged with CANCEL_COMPRA and this order's key, which
        // ties the bank movement back to the cancelled order.
        mov.setTipo(Movimiento.ENTRADA);
        mov.setTipoOrigen(Movimiento.CANCEL_COMPRA);
        mov.setIdOrigen(getKey());
        Banco.updateCapital(bank, mov, getTotalAbonado());
    }
    
    @Exclude
    public double getPagoFaltante() {
        if(getTotalReal() >= getTotalAbonado()) {
            return getTotalReal() - getTotalAbonado();            
        } else {
            return 0;
        }
    }
    
    @Exclude
    public double getProgressPercentage() {
        // A cancelled or paid order has a zero real total: a paid one counts as complete, any
        // other as 0.
        double total = getTotalReal();
        if (total == 0) {
            return getStatusChange("pagada") != null ? 1 : 0;
        }
        // Payments over the total give a value above 1; for example, 1200 paid on 1000 gives 1.2,
        // and 250 paid gives 0.25.
        return getTotalAbonado() / total;
    }
    
    @Exclude
    public double getTotalComprado() {
        if (getStatusChange("cancelada") != null) {
            return 0;
        }
        if(getIngreso() != null) {
            return getIngreso().getImporteTotal();
        } else if (getTotalManual() > 0) {
            return getTotalManual();
        }
        return getImporteTotal();
    }           
    
    @Exclude 
    public double getTotalReal() {
        if(getStatusChange("cancelada") != null 
        || getStatusChange("pagada") != null) {
            return 0;
        } else {
            if(getIngreso() != null) {
                return getIngreso().getImporteTotal();
            } else if (getTotalManual() > 0) {
                return getTotalManual();
            } 
            return getImporteTotal();
        }
    }
    
    @Exclude
    public boolean isLiquidada() {
        if(getIngreso() != null) {
            return getIngreso().getImporteTotal() == getTotalAbonado();
        }  
        if(getTotalManual() > 0) {
            return getTotalManual() == getTotalAbonado();
        }
        return getImporteTotal() == getTotalAbonado();
    }
    
    private StringProperty folioFactura;
    public StringProperty folioFacturaProperty() {
        if (this.folioFactura == null) {
            this.folioFactura = new SimpleStringProperty(this, "folioFactura");
        }
        return folioFactura;
    }

     
    public void setFolioFactura(final java.lang.String val) {
        folioFacturaProperty().set(val);
    }

    
    public java.lang.String getFolioFactura() {
        return folioFacturaProperty().get();
    }
    
    private ObjectProperty<Bodega> bodega;
    public ObjectProperty<Bodega> bodegaProperty() {
        if (this.bodega == null) {
            this.bodega = new SimpleObjectProperty(this, "bodega");
        }
        return bodega;
    }

     
    public void setBodega(final Bodega val) {
        bodegaProperty().set(val);
    }

    
    public Bodega getBodega() {
        return bodegaProperty().get();
    }
    
    private StringProperty tipo;
    /**
     * Accepted values for tipo.
     */
    public static String TIPO_REMISION = "remision";
    public static String TIPO_FACTURA = "factura";
    public StringProperty tipoProperty() {
        if (this.tipo == null) {
            this.tipo = new SimpleStringProperty(this, "tipo");
        }
        return tipo;
    }

     
    public void setTipo(final java.lang.String val) {
        tipoProperty().set(val);
    }

    public java.lang.String getTipo() {
        return tipoProperty().get();
    }
    
    private ObjectProperty<ArrayList<Abono>> abonos;
    /**
     * Starts as an empty list so getTotalAbonado and addAbono can iterate and append without a
     * null check.
     */
    public ObjectProperty<ArrayList<Abono>> abonosProperty() {
        if (this.abonos == null) {
            this.abonos = new SimpleObjectProperty(this, "abonos");
            abonos.set(new ArrayList<Abono>());
        }
        return abonos;
    }

     
    public void setAbonos(final ArrayList<Abono> val) {
        abonosProperty().set(val);
    }

    public ArrayList<Abono> getAbonos() {
        return abonosProperty().get();
    }
    
    private Existencia getExistencia(Article art, ArticleSale sale) {
        Existencia existencia = art.getExistencia();
        if (existencia == null) {
            existencia = new Existencia();
        }
        existencia.setArticleId(art.getId());
        Bodega principal = FirebaseGlobal.findBodegaByName("Principal");
        double cantidad = sale.getCantidad();

        Bodega bodega = new Bodega();
        bodega.setKey(principal.getKey());
        bodega.setNombre(principal.getNombre());
        bodega.setArticleId(art.getId());
        bodega.setDisponible(cantidad);
        bodega.setFisica(cantidad);
        existencia.popBodega(bodega);
        return existencia;
    }
    
    private StringProperty status;
    public StringProperty statusProperty() {
        // A new order starts as "levantada"; updateStatus changes it together with the history.
        if (this.status == null) {
            this.status = new SimpleStringProperty(this, "status");
            status.set("levantada");
        }
        return status;
    }

    
    private DoubleProperty importeTotal;
    /**
     * The property starts at -1, but getImporteTotal below computes its value from the article
     * lines and does not read this property.
     */
    public DoubleProperty importeTotalProperty() {
        if (this.importeTotal == null) {
            this.importeTotal = new SimpleDoubleProperty(this, "importeTotal");
            importeTotal.set(-1);
        }
        return importeTotal;
    }

     
    public void setImporteTotal(final double val) {
        importeTotalProperty().set(val);
    }

    
    /**
     * Sums the amount of each payment and passes it through MathUtils.round with 2 places; for
     * example, payments of 300 and 200 give 500, and an empty list gives 0.
     */
    public double getTotalAbonado() {
        double suma = 0;
        for(Abono abono : getAbonos()) {
            suma += abono.getCantidadAbonada();
        }
        suma = MathUtils.round(suma, 2);
        return suma;
    }

    /**
     * Sums each line's importeCosto and passes the result through MathUtils.round with 2 places;
     * no lines give 0.
     */
    public double getImporteTotal() {
        double suma = 0;
        for(ArticleSale articulo : getArticles()) {
            suma += articulo.getImporteCosto();
        }
        suma = MathUtils.round(suma, 2);
        return suma;
    }

    /**
     * Records a status only once while an active entry exists: it sets the status string and
     * appends a StatusChange stamped with the current user. Because getStatusChange skips entries
     * marked cancelado, a status whose earlier entry was cancelled can be recorded again.
     */
    public void updateStatus(String newStatus) {
        if(getStatusChange(newStatus) == null) {
            setStatus(newStatus);
            StatusChange change = new StatusChange();
            change.setStatus(newStatus);
            change.setUser(FirebaseGlobal.getCurrentUser().getSpawn());
            getStatusChanges().add(change);
        } else {
            System.out.println("The status is the same as before! No changes will be saved");
        }
    }

    public void setStatus(final java.lang.String val) {
        statusProperty().set(val);
    }

    public java.lang.String getStatus() {
        return statusProperty().get();
    }
    
    private ObjectProperty<ArrayList<StatusChange>> statusChanges;
    public ObjectProperty<ArrayList<StatusChange>> statusChangesProperty() {
        if (this.statusChanges == null) {
            this.statusChanges = new SimpleObjectProperty(this, "statusChanges");
            statusChanges.set(new ArrayList<>());
        }
        return statusChanges;
    }

    @Exclude
    public StatusChange getStatusChange(String change) {
        for(StatusChange cambio : getStatusChanges()) {
            if(cambio.getStatus().equalsIgnoreCase(change)) {
                if (!cambio.getCancelado()) {
                    // Exclude the canceled by default
                    return cambio;
                }
                
            }
        }
        return null;
    }

    public ArrayList<StatusChange> getStatusChanges() {
        return statusChangesProperty().get();
    }

    public void setStatusChanges(ArrayList<StatusChange> changes) {
        statusChangesProperty().set(changes);
    }

    @Exclude
    public int getDifference() {
        int difference = 0;
        try {
            Fecha fecha = getStatusChange("recibida").getDate().plusDays(getDias());
            difference = fecha.getDifference();
        } catch (NullPointerException ex) {
        }
        return difference;
    }

    @Exclude
    public MaterialColor getColorCode() {
        MaterialColor code;
        int difference = getDifference();
        if(difference <= 0) {
            code = MaterialColor.material.RED;
        } else if(difference < 10) {
            code = MaterialColor.material.ORANGE;
        } else {
            code = MaterialColor.material.BLUE;
        }
        return code;
    }
    
    /**
     * Kept as a plain field rather than a property, so nothing can bind to it.
     */
    private ProveedorSpawn proveedorSpawn;
    
    public ProveedorSpawn getProveedor() {
        return proveedorSpawn;
    }
    
    public void setProveedor(ProveedorSpawn spawn) {
        this.proveedorSpawn = spawn;
    }
    
    private IntegerProperty dias;
    public IntegerProperty diasProperty() {
        if (this.dias == null) {
            this.dias = new SimpleIntegerProperty(this, "dias");

        }
        return dias;
    }

    
    public void setDias(final int val) {
        diasProperty().set(val);
    }

    
    public int getDias() {
        return diasProperty().get();
    }
    
    private UserSpawn userSpawn;
    /**
     * Falls back to the signed-in user when no user was stored on the order.
     */
    public UserSpawn getUser() {
        if(userSpawn != null) {
            return userSpawn;
        }
        return FirebaseGlobal.getCurrentUser().getSpawn();
    }
    
    public void setUser(UserSpawn user) {
        this.userSpawn = user;
    }
    
    private BooleanProperty finished;

    /**
     * Whether or not the purchase order has finished its whole process in steps
     * and has completed the purchase and any necessary Ingreso to inventory.
     */
    public BooleanProperty finishedProperty() {
        if (this.finished == null) {
            this.finished = new SimpleBooleanProperty(this, "finished");
            finished.set(false);
        }
        return finished;
    }
    
    public void setFinished(final boolean val) {
        finishedProperty().set(val);
    }

    
    public boolean getFinished() {
        return finishedProperty().get();
    }
    
    private ObjectProperty<Ingreso> ingreso;

    /**
     * The ingreso generated by the merchandise received from this
     * purchase order.
     */
    public ObjectProperty<Ingreso> ingresoProperty() {
        if (this.ingreso == null) {
            this.ingreso = new SimpleObjectProperty(this, "ingreso");            
        }
        return ingreso;
    }

     
    public void setIngreso(final Ingreso val) {
        ingresoProperty().set(val);
    }

    /**
     * Null until goods are received; the total methods then fall back to the manual total or the
     * article lines.
     */
    public Ingreso getIngreso() {
        return ingresoProperty().get();
    }
    
    /**
     * Public and lazily created by the getter, so code inside this class reads it through
     * getArticles.
     */
    public ArrayList<ArticleSale> articles;
    public ArrayList<ArticleSale> getArticles() {
        if(articles == null) {
            articles = new ArrayList<>();
        }
        
        return articles;
    }

    /**
     * Appends to the list held by the property without calling set, so listeners on abonosProperty
     * are not notified.
     */
    public void addAbono(Abono abono) {
        getAbonos().add(abono);
    }

    public void addArticle(ArticleSale article) {
        getArticles().add(article);
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return R.firebase.getPurchaseOrderReference();
    }
    @Override
    protected void updateFromFirebase(Compra other) {
        setStatus(other.getStatus());
        setAbonos(other.getAbonos());
        setStatusChanges(other.getStatusChanges());
        setIngreso(other.getIngreso());
        setFacturaMap(other.getFacturaMap());
        setFolioFactura(other.getFolioFactura());
        setFinished(other.getFinished());
        setLiquidado(other.getLiquidado());
        setOrderStatus(other.getOrderStatus());
    }
    
    private StringProperty orderStatus;
    public StringProperty orderStatusProperty() {
        if (this.orderStatus == null) {
            this.orderStatus = new SimpleStringProperty(this, "orderStatus");
        }
        return orderStatus;
    }

     
    public void setOrderStatus(final java.lang.String val) {
        orderStatusProperty().set(val);
    }

    public java.lang.String getOrderStatus() {
        return orderStatusProperty().get();
    }
    
    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }
    
    @Exclude
    
    @Override
    public String getKeyPrefix() {
        // Prefix used by the base class when building this order's key.
        return "C";
    }
    
    /**
     * Package-visible, so code in this package can read the user's payment choice after
     * cancelTheCompra has built it.
     */
    MaterialRadioButton buttonPay;
    private MaterialRadioButton buttonIgnore;
    private MaterialSelector<Banco> bancoSelector;

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if ((ref.getPath().toString()).contains("cancelled")) {
                    new MaterialToast("La orden de compra no. " + id + " fue cancelada ").unhide();
                } else {
                    new MaterialToast("Orden de compra no. " + id + " registrada ").unhide();
                }
            }
        });
    }
    
    private StringProperty bodegaId;
    public StringProperty bodegaIdProperty() {
        if (this.bodegaId == null) {
            this.bodegaId = new SimpleStringProperty(this, "bodegaId");
        }
        return bodegaId;
    }

     
    public void setBodegaId(final java.lang.String val) {
        bodegaIdProperty().set(val);
    }

    public java.lang.String getBodegaId() {
        return bodegaIdProperty().get();
    }
    
    private BooleanProperty liquidado;
    /**
     * A stored flag that defaults to false; it is separate from isLiquidada, which computes the
     * state from the totals.
     */
    public BooleanProperty liquidadoProperty() {
        if (this.liquidado == null) {
            this.liquidado = new SimpleBooleanProperty(this, "liquidado");
            liquidado.set(false);
        }
        return liquidado;
    }

     
    public void setLiquidado(final boolean val) {
        liquidadoProperty().set(val);
    }

    public boolean getLiquidado() {
        return liquidadoProperty().get();
    }
    
    private ObjectProperty<Map<String, FacturaRef>> facturaMap;
    /**
     * Starts as an empty HashMap keyed by string, so callers can put entries without creating the
     * map first.
     */
    public ObjectProperty<Map<String, FacturaRef>> facturaMapProperty() {
        if (this.facturaMap == null) {
            this.facturaMap = new SimpleObjectProperty(this, "facturaMap");
            facturaMap.set(new HashMap<>());
        }
        return facturaMap;
    }

     
    public void setFacturaMap(final Map<String, FacturaRef> val) {
        facturaMapProperty().set(val);
    }
    
    public Map<String, FacturaRef> getFacturaMap() {
        return facturaMapProperty().get();
    }
    
}

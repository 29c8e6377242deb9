/*
 * Shows one sale (Venta) in a side drawer. With no sale it shows an error-icon placeholder; with a
 * sale it shows a header plus General, Abonos and Retorno tabs. Setting the venta property moves
 * the change listeners from the old sale to the new one, calls showMain to build the widgets, then
 * calls fillData to load them. Later changes to the watched properties rerun fillData on the
 * JavaFX thread. Buttons and menus move the sale through its statuses, record payments, tracking
 * codes and invoice folios, and write those changes to Firebase. Invoice XML and PDF files go to
 * and from the Cloud Storage bucket under sales/<key>/facturas/.
 */
package com.lanteria.cmcomercial.venta;

import Classes.AftershipAPIException;
import Classes.Checkpoint;
import Classes.ConnectionAPI;
import Classes.Courier;
import Classes.Tracking;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.firebase.cloud.StorageClient;
import com.lanteria.cmcomercial.Abono;
import com.lanteria.cmcomercial.AbonoDialog;
import com.lanteria.cmcomercial.ArmadoPane;
import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.EstafetaCallback;
import com.lanteria.cmcomercial.EstafetaRunnable;
import com.lanteria.cmcomercial.FacturaRef;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.ReingresoPane;
import com.lanteria.cmcomercial.Start;
import com.lanteria.cmcomercial.VentaEntregaDialog;
import com.lanteria.cmcomercial.VentaStatusBox;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.cmcomercial.users.UserAccess;
import com.lanteria.easyxml.XMLReader;
import com.lanteria.easyxml.XMLTag;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextArea;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;

import org.json.JSONException;
import org.velvezo.Focus;

/**
 * Drawer whose widget fields are created lazily by getters and then shared by fillData and the
 * event handlers. superBorder is the outer layout whose center the armado and retorno buttons swap
 * out.
 */
public class SaleDrawer extends MaterialStandardDrawer{
    /**
     * Margin label. getMargenBox creates it, and each of the three pricing branches of fillData
     * overwrites it.
     */
    private MaterialDisplayText margenText;
    private RaisedButton armadoButton, envioButton, entregaButton, retornoButton;
    /**
     * Payments table. fillData empties it and refills it from venta.getAbonos() on every refresh.
     */
    private MaterialTable<Abono> abonoTable;
    private HBox progressBox;
    /**
     * Both labels are created inside getProgressBox. fillData writes them as "paid of total" and
     * as a percentage.
     */
    private MaterialDisplayText saldoText, porcentajeText;
    private MaterialProgressBar balanceBar;
    /**
     * One raw listener shared by the ten watched Venta properties. The refresh is posted with
     * Platform.runLater, so it runs on the JavaFX application thread whatever thread changed the
     * property. It reads getVenta() when it runs, not the object that fired.
     */
    private ChangeListener dataListener = new ChangeListener() {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    fillData(getVenta());
                }
            });
        }
    };
    /**
     * Tracking-code list created by getRastreoTable when getEstafetaLayout is built. fillData
     * refills it only when it exists and the sale has a rastreos map.
     */
    private javafx.scene.control.ListView<String> rastreoTable;
    private RaisedButton authButton;
    /**
     * Created by ventaProperty. Its change listener drives the whole view: switching listeners,
     * choosing between the empty pane and the main pane, and calling fillData.
     */
    private ObjectProperty<Venta> venta;
    /**
     * Sum of importePrecio over the rows of an article table. The row listeners of both ventaTable
     * and retornoTable write it, so whichever table changed last sets the value.
     */
    private DoubleProperty total;
    private Pane emptyPane;
    /**
     * Article lines of the sale. In fillData they come from the armado, the venta, or nothing,
     * depending on the branch taken.
     */
    private MaterialTable<ArticleSale> ventaTable;
    /**
     * Articles of the return (ingreso). fillData refills it only when the sale has an ingreso.
     */
    private MaterialTable<ArticleSale> retornoTable;
    private HBox totalBox;
    private MaterialDisplayText totalText;
    private HBox totalPorCobrarBox;
    private MaterialDisplayText totalPorCobrarText;
    private HBox totalRetornoBox;
    private MaterialDisplayText totalRetornoText;
    private HBox totalRetornoBoxGeneral;
    private MaterialDisplayText totalRetornoTextGeneral;
    /**
     * Its top holds the header and the tabs. Its center is swapped by the tab handlers to the
     * layout of the selected tab.
     */
    private BorderPane mainLayout;
    private MaterialDisplayText clienteNameText;
    private MaterialDisplayText idText;
    /**
     * Tab indices are fixed by the order of addTab in getTopBox: 0 General, 1 Abonos, 2 Retorno.
     * fillData shows, hides and selects tabs by these numbers.
     */
    private MaterialTabs tabs;
    private VBox abonoLayout;
    private VBox generalLayout;
    private VBox estafetaLayout;
    /**
     * Note shown in the Abonos tab when the sale was marked paid with a balance still open.
     * fillData hides it and takes it out of layout when there is no note.
     */
    private MaterialDisplayText liquidacionManual;
    private VentaStatusBox ventaStatus;
    /**
     * Holds at most one status action button. fillData clears it and adds the button for the
     * sale's next step.
     */
    private HBox statusButtonPane;
    private VBox retornoLayout;
    private MaterialDisplayText usuarioText;
    private MaterialDisplayText facturaText;
    private MaterialIconButton addFact;
    /**
     * Holds one Hyperlink per invoice folio. When it is visible, facturaText is hidden and
     * unmanaged, and the reverse holds too.
     */
    private FlowPane factoBox;
    private MaterialDisplayText empresaTransporteText;
    private MaterialDisplayText facturaTransporteText;
    /**
     * Holds one code-and-status row per tracking code. fillData clears it at the start of every
     * refresh so rows never pile up.
     */
    private VBox rastreoBox;
    /**
     * Transport box built by getFacturaTransporteBox, despite its name. fillData shows or hides
     * the whole box depending on how the sale was shipped.
     */
    private HBox facturaBox;
    /**
     * Outer layout passed to the constructor. The armado and retorno buttons use its left slot to
     * park the current center.
     */
    private BorderPane superBorder;
    
    /**
     * Lazy getter. It creates saldoText, porcentajeText and balanceBar, which fillData writes.
     * getAbonoLayout therefore has to run (through getTopBox) before the first fillData.
     */
    public Pane getProgressBox(){
        if(progressBox == null){
            MaterialDisplayText saldoLabel = new MaterialDisplayText("Balance");
            MaterialIconButton iconSaldo = new MaterialIconButton();
            iconSaldo.setIcon("/ic_money.png");
            iconSaldo.setColorCode(MaterialColor.material.GREEN);
            saldoLabel.setMinWidth(100);
            saldoLabel.setPadding(new Insets(0,12,0,0));
            saldoText = new MaterialDisplayText("");
            porcentajeText = new MaterialDisplayText("");
            balanceBar = new MaterialProgressBar();
            balanceBar.setDeter();
            porcentajeText.setFontSize(19);
            porcentajeText.setColorCode(MaterialColor.material.BLACK_87);
            saldoText.setFontSize(16);
            saldoText.setColorCode(MaterialColor.material.BLACK_54);
            // Empty spacer with hgrow ALWAYS. It takes the spare width, so saldoText sits at the
            // left and porcentajeText at the right edge of moneyBox.
            HBox xs = new HBox();
            HBox.setHgrow(xs, Priority.ALWAYS);
            HBox moneyBox = new HBox(saldoText, xs, porcentajeText);
            progressBox = new HBox(iconSaldo, 
                    new VBox(
                            balanceBar, moneyBox));
        }
        return progressBox;
    }
    
    /**
     * Shown from the auth button. The message names the seller and the sale key and explains that
     * a discounted article needs approval. Only the positive button changes the sale; the other
     * overrides are empty.
     */
    public void showAuthDialog(){
        MaterialConfirmDialog dialog = new MaterialConfirmDialog(
                "Autorizar venta", 
                "La venta de "+getVenta().getUser().getName()
                + " con el ID "+getVenta().getKey()
                + " tiene al menos un artículo con descuento. "
                + "¿Deseas autorizarla para que pueda ser procesada?", 
                "Autorizar", 
                "Cancelar") {

            @Override
            public void onPositiveButton() {
                // Once requiresAttention is false, the first branch of fillData's status chain
                // stops matching. The next refresh then replaces the auth button with the button
                // for the next step.
                getVenta().setRequiresAttention(false);
                getVenta().updateStatus("atendida");
                // Each changed property is registered with putUpdate before the single
                // updateToFirebase call that follows.
                getVenta().putUpdate(getVenta().requiresAttentionProperty());
                getVenta().putUpdate(getVenta().statusChangesProperty());
                getVenta().updateToFirebase();
                new MaterialToast("Venta autorizada").unhide();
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
        dialog.unhide();
    }
    
    /**
     * Lazy getter. Clicking a selected code queries the tracking API client with the slug
     * "estafeta" and prints the courier list, the tracking record and its last checkpoint to
     * stderr. Nothing is written to the UI.
     */
    public javafx.scene.control.ListView<String> getRastreoTable(){
        if(rastreoTable == null){
            rastreoTable = new javafx.scene.control.ListView<>();
            rastreoTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    // A click with no selected row prints a message and makes no API call.
                    if(rastreoTable.getSelectionModel().getSelectedItem() != null){
                        try {
                            // A new API connection is built on every click, and no connection is
                            // kept in a field.
                            ConnectionAPI connection = new ConnectionAPI(
                                    "YOUR_AFTERSHIP_API_KEY"
                            );
                            // Each courier is printed with a running index starting at 0, in the
                            // order the API returned them.
                            List<Courier> couriers = connection.getCouriers();
                            int counter = 0;
                            for (Courier co : couriers) {
                                System.err.println(counter+" "+"Courier: "+co.getSlug()+", "+co.getName());
                                counter++;
                            }
                            
                            // Both Tracking objects are built from the same selected code string,
                            // and each gets the same slug.
                            Tracking tracking = new Tracking(rastreoTable.getSelectionModel().getSelectedItem());
                            tracking.setSlug("estafeta");
                            
                            Tracking trackingToGet = new Tracking(rastreoTable.getSelectionModel().getSelectedItem());
                            trackingToGet.setSlug("estafeta");
                            
                            
                            // First the tracking record for the code is looked up, then its last
                            // checkpoint is fetched from it. Both results are only printed.
                            Tracking trackingPosted = connection.getTrackingByNumber(trackingToGet);
                            Checkpoint newCheckpoint = connection.getLastCheckpoint(trackingPosted);
                            
                            
                            System.err.println("Tracking: "+newCheckpoint.getMessage()+", "+newCheckpoint.getCountryName()+", "+newCheckpoint.getTag()+", "+newCheckpoint.toString());
                            System.err.println("Nebula: "+trackingPosted.toString());
                        } catch (AftershipAPIException ex) {
                            Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (IOException ex) {
                            Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (ParseException ex) {
                            Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                        } catch (JSONException ex) {
                            Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                    else{
                        System.err.println("No rastreo is selected");
                    }
                }
            });
        }
        return rastreoTable;
    }
    
    /**
     * Builds a new table on every call and overwrites the abonoTable field. getAbonoLayout is
     * lazy, so this normally runs once. fillData always writes to whatever instance the field
     * holds at that moment.
     */
    public MaterialTable<Abono> getAbonoTable(){
        abonoTable = new MaterialTable<Abono>() {

            @Override
            public void onItemClicked(Abono e, MouseEvent event) {
                // Clicks on a cancelled payment return at once, so the cancel menu is only offered
                // for live payments.
                if(e.getCancelado() == true){
                    return;
                }
                // The menu is anchored to the node that received the click.
                MaterialDropdownMenu editAbonoMenu = new MaterialDropdownMenu(((Region) event.getSource()));
                editAbonoMenu.addItem(new MaterialDropdownMenuItem("Cancelar abono") {
                    @Override
                    public void onItemClick() {
                        // Passes the clicked payment, the VENTA kind and the current sale to
                        // Abono.cancelAbonoVenta, then shows a toast right away.
                        Abono.cancelAbonoVenta(e, Abono.VENTA, getVenta());
                        new MaterialToast("Abono cancelado").unhide();
                    }
                });
                editAbonoMenu.unhide();
            }

            @Override
            public void onRowAdded(javafx.collections.ListChangeListener.Change c, Object addedObject) {
            }

            @Override
            public void onRowRemoved(javafx.collections.ListChangeListener.Change c, Object removedObject) {
            }
            
        };
        
        //Tabla de un solo elemento
        abonoTable.getTable().setPrefHeight(1080);
        // One column renders the whole Abono. The value factory wraps the row object itself, so
        // each cell gets the complete payment rather than a single field.
        TableColumn<Abono, Abono> parentColumn = new TableColumn<>("Lista de abonos");
        parentColumn.setPrefWidth(380);
        parentColumn.setCellValueFactory(((cellData) -> new ReadOnlyObjectWrapper<>(cellData.getValue())));
        parentColumn.setCellFactory(column -> {
            return new javafx.scene.control.TableCell<Abono, Abono>() {
                
                private VBox graphic = new VBox();
                private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                private MaterialDisplayText parentLabel;
                private MaterialDisplayText canceladoLabel = new MaterialDisplayText("Cancelado");
                private MaterialDisplayText pagoLabel;
                private MaterialDisplayText usuarioLabel;
                private MaterialDisplayText bancoLabel;

                {
                    // The cell initializer builds the labels and their layout once per cell.
                    // updateItem then only changes texts and visibility as the cell is reused for
                    // other rows.
                    canceladoLabel.setColorCode(MaterialColor.material.RED);
                    canceladoLabel.setFontSize(15);
                    canceladoLabel.setFontWeight(FontWeight.MEDIUM);
                    canceladoLabel.setPadding(new Insets(6));
                    
                    pagoLabel = new MaterialDisplayText("");
                    pagoLabel.setColorCode(MaterialColor.material.GREEN);
                    pagoLabel.setFontSize(18);
                    
                    nameLabel.setFontSize(16);
                    nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                    parentLabel = new MaterialDisplayText("");
                    parentLabel.setFontSize(16);
                    
                    usuarioLabel = new MaterialDisplayText("");
                    bancoLabel = new MaterialDisplayText("");
                    
                    pagoLabel.setFontWeight(FontWeight.MEDIUM);
                    
                    usuarioLabel.setPadding(new Insets(8));
                    usuarioLabel.setColorCode(MaterialColor.material.ORANGE);
                    usuarioLabel.setFontSize(13);
                    
                    bancoLabel = new MaterialDisplayText("");
                    bancoLabel.setColorCode(MaterialColor.material.CYAN);
                    bancoLabel.setFontSize(13);
                    
                    bancoLabel.setPadding(new Insets(6));
                    usuarioLabel.setPadding(new Insets(6));
                    parentLabel.setColorCode(MaterialColor.material.BLUE);
                    
                    graphic.getChildren().addAll(
                            pagoLabel,
                            new HBox(
                                    nameLabel,
                                    parentLabel
                            ),
                            new HBox(
                                    bancoLabel,
                                    usuarioLabel,
                                    canceladoLabel
                            )
                    );

                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                }

                private final javafx.scene.control.Label createLabel(String color) {
                    javafx.scene.control.Label label = new javafx.scene.control.Label();
                    VBox.setVgrow(label, Priority.ALWAYS);
                    label.setMaxWidth(Double.MAX_VALUE);
                    label.setAlignment(Pos.CENTER);
                    return label;
                }

                // Cells are reused for different rows, so both branches set canceladoLabel's
                // visibility. For example, a cancelled payment shows cantidadCancelada with the
                // "Cancelado" label. A live payment shows cantidadAbonada with the label hidden,
                // even if that cell last showed a cancelled one.
                @Override
                public void updateItem(Abono article, boolean empty) {
                    super.updateItem(article, empty);
                    // Empty rows arrive with a null item and get no graphic.
                    if (article == null) {
                        setGraphic(null);
                    } else {
                        if(article.getCancelado() == false){
                            canceladoLabel.setVisible(false);
                            pagoLabel.setText(Focus.moneda.format(article.getCantidadAbonada()));
                        }
                        else{
                            canceladoLabel.setVisible(true);
                            pagoLabel.setText(Focus.moneda.format(article.getCantidadCancelada()));
                        }
                        // The first row shows the full Spanish date with the hour beside it. The
                        // second row shows the bank account and the user who registered the
                        // payment.
                        nameLabel.setText(article.getDate().getFullSpanishDate());
                        parentLabel.setText(article.getHour().getAndroidLikeFormat());
                        bancoLabel.setText("Cuenta: "+article.getBanco().getNombre());
                        usuarioLabel.setText("Registró: "+article.getUser().getName());
                        setGraphic(graphic);
                    }
                }
            };
        });
        
        // The single column is the table's only column.
        abonoTable.getTable().getColumns().addAll(parentColumn);
        return abonoTable;
    }
    
    /**
     * Confirms shipment of the current sale. The check box decides whether the shipping type is
     * recorded as "Estafeta".
     */
    private void showEnvioDialog(){
        Venta venta = getVenta();
        MaterialCheckBox estafeta = new MaterialCheckBox("Se envió por Estafeta");
        MaterialConfirmDialog dialog = new MaterialConfirmDialog("Envío de orden", "La venta "+venta.getKey()+" se marcará como enviada al cliente "+venta.getCliente().getName()+". Asegúrate de ligar las facturas correspondientes. Especifica si se envió por Estafeta:", "Confirmar", "Cancelar") {

            @Override
            public void onPositiveButton() {
                // Records the "enviada" status change and sets orderStatus to "finished". Each
                // changed property is registered with putUpdate before the one updateToFirebase
                // call.
                venta.updateStatus("enviada");
                venta.putUpdate(venta.statusProperty());
                venta.putUpdate(venta.statusChangesProperty());
                venta.setOrderStatus("finished");
                venta.putUpdate(venta.orderStatusProperty());
                // When the box is unchecked, tipoEnvio is left untouched, so a value set earlier
                // survives this confirmation.
                if(estafeta.isSelected()){
                    venta.setTipoEnvio("Estafeta");
                    venta.putUpdate(venta.tipoEnvioProperty());
                }
                venta.updateToFirebase();
                new MaterialToast("Envío registrado").unhide();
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
        // The check box is the dialog's custom content. The positive handler reads its state when
        // the button is pressed.
        dialog.setCustomContent(estafeta);
        
        // Remission sales get a message without the reminder to link invoices, since that reminder
        // only applies to the factura type.
        if(venta.getTipo().equals(Venta.TIPO_REMISION)){
            dialog.setMessage(
                    "La venta "+venta.getKey()
                    +" se marcará como enviada al cliente "+venta.getCliente().getName()
                    +". Especifica si se envió mediante Estafeta:");
        }
        dialog.unhide();
        
    }
    
    /**
     * Lazy, so fillData reuses one button instance and the AppFunction for "ventas/auth" is bound
     * only once.
     */
    private RaisedButton getAuthButton(){
        if(authButton == null){
            authButton = new RaisedButton("Autorizar venta");
            authButton.setColorCode(MaterialColor.material.RED);
            authButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    showAuthDialog();
                }
            });
            AppFunction function = new AppFunction("ventas/auth");
            function.setNode(authButton);
        }
        return authButton;
    }
    
    /**
     * Lazy button bound to "ventas/armado". Clicking it opens an ArmadoPane for the current sale
     * in the outer layout.
     */
    private RaisedButton getArmadoButton(){
        if(armadoButton == null){
            armadoButton = new RaisedButton("Registrar armado");
            armadoButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Acts only when the outer layout exists and has a center. If the left slot is
                    // already taken, a pane is open, so a second click does nothing instead of
                    // stacking panes.
                    if(superBorder != null && superBorder.getCenter() != null){
                        if(superBorder.getLeft() == null){
                            // The previous center is kept in the left slot, but hidden and
                            // unmanaged. It stays referenced while taking no space in the layout.
                            Node node = superBorder.getCenter();
                            superBorder.setCenter(new ArmadoPane(getVenta()));
                            superBorder.setLeft(node);
                            node.setManaged(false);
                            node.setVisible(false);
                        }
                    }
                }
            });
            AppFunction function = new AppFunction("ventas/armado");
            function.setNode(armadoButton);
        }
        return armadoButton;
    }
    
    /**
     * Lazy button bound to "ventas/retorno". It swaps the center for a ReingresoPane of the
     * current sale in the same way as the armado button.
     */
    private RaisedButton getRetornoButton(){
        if(retornoButton == null){
            retornoButton = new RaisedButton("Retorno de producto");
            retornoButton.setColorCode(MaterialColor.material.RED);
            retornoButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    if(superBorder != null){
                        // The left slot being empty is the only guard here. A second pane cannot
                        // open while the first holds the parked center.
                        if(superBorder.getLeft() == null){
                            Node node = superBorder.getCenter();
                            superBorder.setCenter(new ReingresoPane(getVenta()));
                            superBorder.setLeft(node);
                            node.setManaged(false);
                            node.setVisible(false);
                        }
                    }
                }
            });
            AppFunction function = new AppFunction("ventas/retorno");
            function.setNode(retornoButton);
        }
        return retornoButton;
    }
    
    /**
     * Lazy button bound to "ventas/envio". It opens showEnvioDialog.
     */
    private RaisedButton getEnvioButton(){
        if(envioButton == null){
            envioButton = new RaisedButton("Confirmar envío");
            envioButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    showEnvioDialog();
                }
            });
            
            AppFunction function = new AppFunction("ventas/envio");
            function.setNode(envioButton);
        }
        return envioButton;
    }
    
    /**
     * Lazy button bound to "ventas/entrega". It opens a VentaEntregaDialog for the current sale,
     * and the onSaved hook does nothing here.
     */
    private RaisedButton getEntregaButton(){
        if(entregaButton == null){
            entregaButton = new RaisedButton("Confirmar entrega");
            entregaButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    new VentaEntregaDialog(getVenta()) {

                        @Override
                        public void onSaved() {
                        }
                    }.unhide();
                }
            });
            
            AppFunction function = new AppFunction("ventas/entrega");
            function.setNode(entregaButton);
        }
        return entregaButton;
    }
    
    /**
     * Not lazy: each call creates a new margenText and overwrites the field. It is called only
     * from getGeneralLayout, which is lazy. The label starts at 0 until fillData computes a
     * margin.
     */
    private Pane getMargenBox(){
        margenText = new MaterialDisplayText("");
        margenText.setText(Focus.porcentaje.format(0));
        margenText.setColorCode(MaterialColor.material.BLACK_87);
        margenText.setFontSize(16);
        MaterialIconButton margenButton = new MaterialIconButton();
        margenButton.setIcon("/ic_ganancia.png");
        margenButton.setColorCode(MaterialColor.material.LIGHT_BLUE);
        MaterialTooltip margenTooltip = new MaterialTooltip("Margen de ganancia", margenButton);
        HBox margenBox = new HBox(margenButton, margenText);
        margenBox.setAlignment(Pos.CENTER_LEFT);
        margenBox.setPadding(new Insets(0,8,0,8));
        return margenBox;
    }
    
    /**
     * Rebuilds every view from the given sale. It runs on a venta change, from dataListener, and
     * after article edits. Precondition: showMain has already built the widgets it writes, so any
     * widget field still null here would throw. The order inside matters for tabs, because later
     * visibility rules override earlier ones.
     */
    private void fillData(Venta venta){
        // With no client or no client name, clienteNameText keeps its previous text, which at
        // first is the sample text from getTopBox.
        if(venta.getCliente() != null && venta.getCliente().getName() != null)
        clienteNameText.setText(venta.getCliente().getName());
        idText.setText(venta.getKey());
        usuarioText.setText(venta.getUser().getName());
        // Old invoice links are removed first so that repeated refreshes do not accumulate links.
        factoBox.getChildren().clear();
        // The type comparison ignores case. Any type other than factura or remision leaves the
        // label and the add-invoice button as they were.
        if(venta.getTipo().equalsIgnoreCase("factura")){
            facturaText.setText("Factura");
            addFact.setVisible(true);
            addFact.setManaged(true);
        }
        else if (venta.getTipo().equalsIgnoreCase("remision")){
            facturaText.setText("Remisión");
            addFact.setVisible(false);
            addFact.setManaged(false);
        }
        
        // Invoice map branch: one link per key. facturaText is filled with the comma-joined keys
        // but stays hidden while the links show.
        if(venta.getFacturaMap().keySet().size() > 0){
            facturaText.setVisible(false);
            factoBox.setManaged(true);
            factoBox.setVisible(true);
            facturaText.setManaged(false);
            String value = "";
            Set<String> fKeys = venta.getFacturaMap().keySet();
            int counter = 0;
            for (String fKey : fKeys) {
                Hyperlink hyper = new Hyperlink();
                hyper.setStyle(hyper.getStyle()+" -fx-border-color: transparent; -fx-font-size: 16px;");
                // Each link gets its own handler bound to its key, so the menu it opens acts on
                // that invoice only.
                hyper.setOnAction(getLinkHandler(fKey, hyper));
                hyper.setText(fKey);
                // Only the last key gets no separator. For keys A-1 and A-2 the text becomes "A-1,
                // A-2".
                if(counter < (fKeys.size()-1)){
                    value = value + fKey + ", ";
                }
                else{
                    value = value + fKey;
                }
                counter++;
                factoBox.getChildren().add(hyper);
                hyper.setPadding(new Insets(2,4,2,4));
            }
            facturaText.setText(value);
        }
        else if(venta.getFolioFactura() != null){
            facturaText.setVisible(false);
            factoBox.setManaged(true);
            factoBox.setVisible(true);
            facturaText.setManaged(false);
            Hyperlink hyper = new Hyperlink();
            hyper.setStyle(hyper.getStyle()+" -fx-border-color: transparent; -fx-font-size: 16px;");
            
            hyper.setOnAction(getLinkHandler(venta.getFolioFactura(), hyper));
                hyper.setText(venta.getFolioFactura());
            factoBox.getChildren().add(hyper);
                hyper.setPadding(new Insets(2,4,2,4));
        } else {
            facturaText.setVisible(true);
            facturaText.setManaged(true);
            factoBox.setVisible(false);
            factoBox.setManaged(false);
        }
        
        //Envíos
        rastreoBox.getChildren().clear();
        // A transport invoice shows its carrier name and folio. rastreoBox stays empty on this
        // path because it was cleared above.
        if(venta.getFacturaTransporte() != null){
            empresaTransporteText.setText(venta.getFacturaTransporte().getServidor().getNombre());
            facturaTransporteText.setText(venta.getFacturaTransporte().getFolio());
            facturaBox.setManaged(true);
            facturaBox.setVisible(true);
            facturaTransporteText.setManaged(true);
            facturaTransporteText.setVisible(true);
        }
        else{
            // Shipped with the "Estafeta" type and no transport invoice: the box shows the carrier
            // name and one row per tracking code instead of an invoice folio.
            if(venta.getTipoEnvio() != null && venta.getTipoEnvio().equals("Estafeta")){
                empresaTransporteText.setText("Estafeta");
                // setOnMouseClicked replaces any earlier handler, so repeated refreshes do not
                // stack handlers. The HostServices object is read from the primary stage's
                // properties under "hostServices".
                empresaTransporteText.setOnMouseClicked(new EventHandler<MouseEvent>() {
                    @Override
                    public void handle(MouseEvent event) {
                        ((HostServices) MaterialDesign.primary.getProperties().get("hostServices")).showDocument("http://www.estafeta.com/Rastreo/");
                    }
                });
                
                // Each refresh adds one row and starts one status thread per tracking code. For
                // two codes, fillData adds two rows and starts two threads, and it does so again
                // on every later refresh.
                Set<String> keys = venta.getRastreos().keySet();
                for (String k : keys) {
                    String rast = venta.getRastreos().get(k).toString();
                    HBox r = getNewRastreoBox(rast);
                    rastreoBox.getChildren().add(r);
                    
                    // The callback posts its update with Platform.runLater. lookup searches the
                    // row r itself for the id "status_" plus the code, set in getNewRastreoBox.
                    // The status therefore lands in the row built for this code.
                    Thread thread = new Thread(new EstafetaRunnable(venta.getKey(), rast, new EstafetaCallback() {
                        @Override
                        public void onStatusRetrieved(String status, String ventaId) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    MaterialDisplayText ttt = (MaterialDisplayText) r.lookup("#status_"+rast);
                                    if(ttt != null){
                                        ttt.setText(status);
                                    }
                                }
                            });
                        }
                    }));
                    thread.start();
                }
                
                // The box is shown but the transport-invoice text is hidden, since this path has
                // tracking codes and no transport folio.
                facturaBox.setManaged(true);
                facturaBox.setVisible(true);
                facturaTransporteText.setManaged(false);
                facturaTransporteText.setVisible(false);
            }
            else{
                // Neither a transport invoice nor the "Estafeta" type: the whole transport box is
                // hidden and takes no space.
                facturaBox.setManaged(false);
                facturaBox.setVisible(false);
            }
        }
        
        // The status box gets the sale on every refresh. The tables below are emptied before they
        // are refilled so no rows are duplicated.
        ventaStatus.setVenta(venta);
        ventaTable.removeAllItems();
        abonoTable.removeAllItems();
        
        // The liquidation note is shown only when the sale was marked paid with observations.
        // Otherwise it takes no layout space.
        if(venta.getObservacionesLiquidacionManual() != null){
            liquidacionManual.setText("Liquidación: "+venta.getObservacionesLiquidacionManual());
            liquidacionManual.setVisible(true);
            liquidacionManual.setManaged(true);
        }
        else{
            liquidacionManual.setVisible(false);
            liquidacionManual.setManaged(false);
        }
        
        abonoTable.addItems(venta.getAbonos());
        // The tracking list is rebuilt from the rastreos map values as strings. It is skipped
        // while the list has not been created or the map is null.
        if(rastreoTable != null && venta.getRastreos() != null){
            rastreoTable.getItems().clear();
            Set<String> keys = venta.getRastreos().keySet();
            for (String k : keys) {
                rastreoTable.getItems().add(venta.getRastreos().get(k).toString());
            }
        }
        // Three pricing branches follow. The amount owed is the armado total if the sale has one,
        // else a positive manual total, else the sale's own importe. Each branch subtracts the
        // return's precioTotal when there is an ingreso.
        if(venta.getArmado() != null){
            //Cuenta el ingreso
            if(venta.getIngreso() != null){
                // Amount still to collect: armado total minus returned value. For example, 1000
                // with a 200 return gives 800.
                totalPorCobrarText.setText(Focus.moneda.format((venta.getArmado().getImporteTotal() - venta.getIngreso().getPrecioTotal())));
                // Progress is paid divided by owed. For example, 400 paid of 800 gives 0.5.
                balanceBar.setProgress(venta.getTotalAbonado()/(venta.getArmado().getImporteTotal() - venta.getIngreso().getPrecioTotal()));
                // The same ratio times 100 goes to the percent formatter. With 400 of 800 it
                // receives 50.
                porcentajeText.setText(Focus.porcentaje.format((venta.getTotalAbonado()/(venta.getArmado().getImporteTotal()- venta.getIngreso().getPrecioTotal())) * 100));
                saldoText.setText(Focus.moneda.format(venta.getTotalAbonado()) + " de " + Focus.moneda.format(venta.getArmado().getImporteTotal() - venta.getIngreso().getPrecioTotal()));
            }
            else{
                totalPorCobrarText.setText(Focus.moneda.format((venta.getArmado().getImporteTotal())));
                balanceBar.setProgress(venta.getTotalAbonado()/(venta.getArmado().getImporteTotal()));
                porcentajeText.setText(Focus.porcentaje.format((venta.getTotalAbonado()/(venta.getArmado().getImporteTotal())) * 100));
                saldoText.setText(Focus.moneda.format(venta.getTotalAbonado()) + " de " + Focus.moneda.format(venta.getArmado().getImporteTotal()));
            }
            
            // The table lists the armado's articles, while totalText shows the armado total before
            // any return.
            ventaTable.addItems(venta.getArmado().getArticles());
            totalText.setText((Focus.moneda.format(venta.getArmado().getImporteTotal())));

            // Cost is the sum of costo times cantidad. The margin is price over cost, times 100,
            // minus 100. For example, price 1300 and cost 1000 give 30.
            double precioTotal = venta.getArmado().getImporteTotal();
            double costoTotal = 0;
            for (ArticleSale sale : venta.getArmado().getArticles()) {
                costoTotal = costoTotal + sale.getCosto() * sale.getCantidad();
            }
            
            double margen = 0.0d;
            if(venta.getIngreso() == null)
                margen = ((precioTotal/costoTotal) * 100.0d) - 100.0d;
            else{
                // A return removes its precioTotal from the price and its importeTotal from the
                // cost. For example, 1300 minus 300 is 1000, and 1000 minus 200 is 800, giving a
                // margin of 25.
                precioTotal = precioTotal - venta.getIngreso().getPrecioTotal();
                costoTotal = costoTotal - venta.getIngreso().getImporteTotal();
                margen = ((precioTotal/costoTotal) * 100.0d) - 100.0d;
            }
            
            // A loss shows as zero. For example, price 900 and cost 1000 give -10, which is shown
            // as 0.
            if(margen < 0){
                margen = 0d;
            }
            
            margenText.setText(Focus.porcentaje.format(margen));
        }
        else if(venta.getTotalManual() > 0.0d){
            //Cuenta el ingreso
            if(venta.getIngreso() != null){
                // Manual-total branch: totalManual replaces the computed total in the amount owed,
                // the progress bar and the percentage. The formulas are the same as in the armado
                // branch.
                totalPorCobrarText.setText(Focus.moneda.format((venta.getTotalManual() - venta.getIngreso().getPrecioTotal())));
                balanceBar.setProgress(venta.getTotalAbonado()/(venta.getTotalManual() - venta.getIngreso().getPrecioTotal()));
                porcentajeText.setText(Focus.porcentaje.format((venta.getTotalAbonado()/(venta.getTotalManual() - venta.getIngreso().getPrecioTotal())) * 100));
                saldoText.setText(Focus.moneda.format(venta.getTotalAbonado()) + " de " + Focus.moneda.format(venta.getTotalManual() - venta.getIngreso().getPrecioTotal()));
            }
            else{
                totalPorCobrarText.setText(Focus.moneda.format((venta.getTotalManual())));
                balanceBar.setProgress(venta.getTotalAbonado()/(venta.getTotalManual()));
                porcentajeText.setText(Focus.porcentaje.format((venta.getTotalAbonado()/(venta.getTotalManual())) * 100));
                saldoText.setText(Focus.moneda.format(venta.getTotalAbonado()) + " de " + Focus.moneda.format(venta.getTotalManual()));
            }
            
            // A manual sale may have no article list. In that case nothing is added to the table
            // and the cost stays 0.
            if(venta.getArticles() != null)
            ventaTable.addItems(venta.getArticles());
            totalText.setText((Focus.moneda.format(venta.getTotalManual())));
            
            // The margin is computed the same way as in the armado branch, with totalManual as the
            // price.
            double precioTotal = venta.getTotalManual();
            double costoTotal = 0;
            if(venta.getArticles() != null){
                for (ArticleSale sale : venta.getArticles()) {
                    costoTotal = costoTotal + sale.getCosto() * sale.getCantidad();
                }
            }
            
            double margen = 0.0d;
            if(venta.getIngreso() == null)
                margen = ((precioTotal/costoTotal) * 100.0d) - 100.0d;
            else{
                precioTotal = precioTotal - venta.getIngreso().getPrecioTotal();
                costoTotal = costoTotal - venta.getIngreso().getImporteTotal();
                margen = ((precioTotal/costoTotal) * 100.0d) - 100.0d;
            }
            
            if(margen < 0){
                margen = 0d;
            }
            
            margenText.setText(Focus.porcentaje.format(margen));
        }
        else{
            // Default branch: neither an armado nor a manual total, so the sale's own importeTotal
            // is the amount owed.
            if(venta.getIngreso() != null){
                totalPorCobrarText.setText(Focus.moneda.format((venta.getImporteTotal() - venta.getIngreso().getPrecioTotal())));
                balanceBar.setProgress(venta.getTotalAbonado()/(venta.getImporteTotal() - venta.getIngreso().getPrecioTotal()));
                porcentajeText.setText(Focus.porcentaje.format((venta.getTotalAbonado()/(venta.getImporteTotal() - venta.getIngreso().getPrecioTotal())) * 100));
                saldoText.setText(Focus.moneda.format(venta.getTotalAbonado()) + " de " + Focus.moneda.format(venta.getImporteTotal() - venta.getIngreso().getPrecioTotal()));
            }
            else{
                totalPorCobrarText.setText(Focus.moneda.format((venta.getImporteTotal())));
                balanceBar.setProgress(venta.getTotalAbonado()/(venta.getImporteTotal()));
                porcentajeText.setText(Focus.porcentaje.format((venta.getTotalAbonado()/(venta.getImporteTotal())) * 100));
                saldoText.setText(Focus.moneda.format(venta.getTotalAbonado()) + " de " + Focus.moneda.format(venta.getImporteTotal()));
            }
            
            // This branch adds the article list and iterates it without a null check, so it
            // expects the sale to have a list.
            ventaTable.addItems(venta.getArticles());
            totalText.setText((Focus.moneda.format(venta.getImporteTotal())));
            
            double precioTotal = venta.getImporteTotal();
            double costoTotal = 0;
            for (ArticleSale sale : venta.getArticles()) {
                costoTotal = costoTotal + sale.getCosto() * sale.getCantidad();
            }
            
            double margen = 0.0d;
            if(venta.getIngreso() == null)
                margen = ((precioTotal/costoTotal) * 100.0d) - 100.0d;
            else{
                precioTotal = precioTotal - venta.getIngreso().getPrecioTotal();
                costoTotal = costoTotal - venta.getIngreso().getImporteTotal();
                margen = ((precioTotal/costoTotal) * 100.0d) - 100.0d;
            }
            
            if(margen < 0){
                margen = 0d;
            }
            
            margenText.setText(Focus.porcentaje.format(margen));
        }
        
        // The status chain shows one button for the next step; every branch requires the sale not
        // to be cancelled. For example, a sale marked armada but not enviada gets the envío
        // button. A cancelled sale always ends in the final else with no button.
        if(venta.getStatusChange("atendida") == null && venta.getRequiresAttention() && venta.getStatusChange("cancelada") == null){
            getStatusButtonPane().getChildren().clear();
            getStatusButtonPane().getChildren().add(getAuthButton());
        }
        
        else if(venta.getStatusChange("armada") == null && venta.getStatusChange("cancelada") == null){
            // Assembly is the first step once no authorization is pending.
            getStatusButtonPane().getChildren().clear();
            getStatusButtonPane().getChildren().add(getArmadoButton());
        }
        else if(venta.getStatusChange("armada") != null && venta.getStatusChange("enviada") == null && venta.getStatusChange("cancelada") == null){
            // Shipment is offered only after assembly has been recorded.
            getStatusButtonPane().getChildren().clear();
            getStatusButtonPane().getChildren().add(getEnvioButton());
        }
        else if(venta.getStatusChange("enviada") != null && venta.getStatusChange("entregada") == null && venta.getStatusChange("cancelada") == null){
            // Delivery is offered only after shipment.
            getStatusButtonPane().getChildren().clear();
            getStatusButtonPane().getChildren().add(getEntregaButton());
        }
        else if(venta.getStatusChange("entregada") != null && venta.getIngreso() == null && venta.getStatusChange("cancelada") == null){
            // A return is offered only after delivery and only while no return exists, so a
            // returned sale offers no second return.
            getStatusButtonPane().getChildren().clear();
            getStatusButtonPane().getChildren().add(getRetornoButton());
        }
        else{
            // Cancelled, or past every step above: no action button.
            getStatusButtonPane().getChildren().clear();
        }
        
        // With an armado, the Abonos tab is shown and takes layout space.
        if(venta.getArmado() != null){
            tabs.getTabAt(1).setManaged(true);
            tabs.getTabAt(1).setVisible(true);
        }
        else{
            // With neither an armado nor a manual total, the current tab is selected again, or
            // General when Abonos is the current tab.
            if(venta.getTotalManual() == 0.0d){
                if(tabs.getSelectedTabIndex() != 1){
                    tabs.getTabAt(tabs.getSelectedTabIndex()).select();
                }
                else{
                    tabs.getTabAt(0).select();
                }
            }
            if(venta.getTotalManual() > 0.0d){
                tabs.getTabAt(1).setManaged(true);
                tabs.getTabAt(1).setVisible(true);
            }
            
        }
        // This runs after the rules above, so a cancelled sale always loses the Abonos tab and is
        // moved to General if that tab was open.
        if(venta.getStatusChange("cancelada") != null){
            tabs.getTabAt(1).setManaged(false);
            tabs.getTabAt(1).setVisible(false);
            if(tabs.getSelectedTabIndex() == 1){
                tabs.getTabAt(0).select();
            }
        }
        // With a manual total there is no per-article pricing, so the article table and the margin
        // are hidden.
        if(venta.getTotalManual() > 0.0d){
            ventaTable.setVisible(false);
            margenText.setVisible(false);
        }
        else{
            ventaTable.setVisible(true);
            margenText.setVisible(true);
        }
        // Without a return, the Retorno tab and the general return total are hidden, and the
        // selection is moved off tab 2 if needed.
        if(venta.getIngreso() == null){
            getTotalRetornoBoxGeneral().setManaged(false);
            getTotalRetornoBoxGeneral().setVisible(false);
            tabs.getTabAt(2).setManaged(false);
            tabs.getTabAt(2).setVisible(false);
            if(tabs.getSelectedTabIndex() != 2){
                tabs.getTabAt(tabs.getSelectedTabIndex()).select();
            }
            else{
                tabs.getTabAt(0).select();
            }
        }
        else{
            // The same return value appears both on the General tab and inside the Retorno tab.
            // The return table is emptied before being refilled.
            getTotalRetornoBoxGeneral().setManaged(true);
            getTotalRetornoBoxGeneral().setVisible(true);
            totalRetornoTextGeneral.setText(Focus.moneda.format(
                venta.getIngreso().getPrecioTotal()
            ));
            totalRetornoText.setText(Focus.moneda.format(
                venta.getIngreso().getPrecioTotal()
            ));
            retornoTable.removeAllItems();
            retornoTable.addItems(venta.getIngreso().getArticles());
            tabs.getTabAt(2).setManaged(true);
            tabs.getTabAt(2).setVisible(true);
        }
    }

    /**
     * Lazy property. Its listener is the only place that moves dataListener between sales and
     * switches between the empty and main panes.
     */
    public ObjectProperty<Venta> ventaProperty() {
        if (venta == null) {
            venta = new SimpleObjectProperty<>(this, "venta");
            venta.addListener(new ChangeListener<Venta>() {
                @Override
                public void changed(ObservableValue<? extends Venta> observable, Venta oldValue, Venta newValue) {
                    // Detaching from the old sale stops its later changes from refreshing a drawer
                    // that now shows another sale.
                    if (oldValue != null) {
                        oldValue.statusChangesProperty().removeListener(dataListener);
                        oldValue.armadoProperty().removeListener(dataListener);
                        oldValue.requiresAttentionProperty().removeListener(dataListener);
                        oldValue.abonosProperty().removeListener(dataListener);
                        oldValue.rastreosProperty().removeListener(dataListener);
                        oldValue.folioFacturaProperty().removeListener(dataListener);
                        oldValue.facturaTransporteProperty().removeListener(dataListener);
                        oldValue.ingresoProperty().removeListener(dataListener);
                        oldValue.facturaMapProperty().removeListener(dataListener);
                        oldValue.statusProperty().removeListener(dataListener);
                    }
                    if(newValue != null){
                        System.out.println("Venta not null!");
                        // showMain must come before fillData, because building the main layout
                        // creates every widget that fillData writes.
                        showMain();
                        fillData(newValue);
                        // The listeners are attached after the first fill, so only later changes
                        // trigger the deferred refresh.
                        newValue.ingresoProperty().addListener(dataListener);
                        newValue.rastreosProperty().addListener(dataListener);
                        newValue.requiresAttentionProperty().addListener(dataListener);
                        newValue.statusChangesProperty().addListener(dataListener);
                        newValue.statusProperty().addListener(dataListener);
                        newValue.facturaMapProperty().addListener(dataListener);
                        newValue.armadoProperty().addListener(dataListener);
                        newValue.folioFacturaProperty().addListener(dataListener);
                        newValue.facturaTransporteProperty().addListener(dataListener);
                        newValue.abonosProperty().addListener(dataListener);
                    }
                    else{
                        // Clearing the sale swaps in the empty pane. The built main layout is kept
                        // in its field for the next sale.
                        System.out.println("Venta is null!");
                        showEmpty();
                    }
                }
            });
        }
        return venta;
    }

    /**
     * Setting a different sale fires the listener in ventaProperty. Setting the same one again
     * fires nothing.
     */
    public void setVenta(Venta val) {
        ventaProperty().set(val);
    }

    public Venta getVenta() {
        return ventaProperty().get();
    }
    
    /**
     * Lazy property holding the row total written by the article tables.
     */
    public DoubleProperty totalProperty() {
        if (total == null) {
            total = new SimpleDoubleProperty(this, "total");
        }
        return total;
    }

    public void setTotal(double val) {
        totalProperty().set(val);
    }

    public double getTotal() {
        return totalProperty().get();
    }

    /**
     * Setting null on a new property whose value is already null fires no change event. showEmpty
     * therefore has to be called here, or the drawer would start blank.
     */
    public SaleDrawer(BorderPane border) {
        this(border, null);
        
        showEmpty();
    }
    
    /**
     * Lazy placeholder: a 96 by 96 error icon centred in a tall StackPane.
     */
    private Pane getEmptyPane(){
        if(emptyPane == null){
            ImageView imageView = new ImageView(new Image("/com/lanteria/cmcomercial/images/ic_error.png"));
            imageView.setFitWidth(96);
            imageView.setFitHeight(96);
            emptyPane = new StackPane();
            emptyPane.setPrefHeight(1080);
            emptyPane.getChildren().add(imageView);
        }
        return emptyPane;
    }
    
    /**
     * Lazy getter. It builds the article table with two visible columns, and its row listeners
     * keep the total property equal to the sum of the rows' importePrecio.
     */
    public MaterialTable<ArticleSale> getVentaTable() {
        if (ventaTable == null) {
            ventaTable = new MaterialTable<ArticleSale>() {
                @Override
                public void onItemClicked(ArticleSale e, MouseEvent event) {
                    // Editing is offered only while the sale has no armado, that is before
                    // assembly. The menu opens at the click's screen position.
                    if(getVenta() != null && getVenta().getArmado() == null){
                        MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
                        menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true) {
                            @Override
                            public void onItemClick() {
                                // The article is removed from both the table and the sale's list.
                                // The whole list is written under "articles", then fillData
                                // recomputes totals and margin.
                                ventaTable.removeItem(e);
                                getVenta().getArticles().remove(e);
                                getVenta().updateToFirebase("articles", getVenta().getArticles());
                                fillData(getVenta());
                            }
                        });
                        menu.addItem(new MaterialDropdownMenuItem("Cambiar precio") {
                            @Override
                            public void onItemClick() {
                                // The price dialog uses a money field. Its value is applied to the
                                // clicked article when the dialog is confirmed.
                                MoneyTextField costoField = new MoneyTextField("Precio nuevo");
                                MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar precio", "Escribe el nuevo precio del artículo:", "Cambiar", "Cancelar") {
                                    @Override
                                    public void onPositiveButton() {
                                        // Changes the clicked ArticleSale in place. It then
                                        // refreshes the cells, writes the sale's whole articles
                                        // list and refills the view.
                                        e.setPrecio(costoField.getValue());
                                        ventaTable.getTable().refresh();
                                        getVenta().updateToFirebase("articles", getVenta().getArticles());
                                        fillData(getVenta());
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
                                // Pressing Enter in the field runs the same confirm path as the
                                // dialog's positive button.
                                costoField.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        dialog.onPositiveButton();
                                    }
                                });
                                dialog.setCustomContent(costoField);
                                dialog.unhide();
                            }
                        });
                        menu.unhide();
                    }
                    if (SaleDrawer.this.venta == null && e != null && event.getButton().equals(MouseButton.PRIMARY)) {
                        MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
                        menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true) {
                            @Override
                            public void onItemClick() {
                                ventaTable.removeItem(e);
                            }
                        });
                        menu.addItem(new MaterialDropdownMenuItem("Cambiar costo") {
                            @Override
                            public void onItemClick() {
                                MoneyTextField costoField = new MoneyTextField("Costo nuevo");
                                MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar costo", 
                                        "Escribe el nuevo costo del artículo:", "Cambiar", "Cancelar") {
                                    @Override
                                    public void onPositiveButton() {
                                        e.setNewCosto(costoField.getValue());
                                        ventaTable.getTable().refresh();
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
                                costoField.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        dialog.onPositiveButton();
                                    }
                                });
                                dialog.setCustomContent(costoField);
                                dialog.unhide();
                            }
                        });
                        menu.unhide();
                    }
                }

                // Recomputes the full sum instead of adding the new row. For example, rows of 150
                // and 50 give a total of 200.
                @Override
                public void onRowAdded(javafx.collections.ListChangeListener.Change c, Object addedObject) {
                    double suma = 0;
                    for (ArticleSale a : ventaTable.getItemList()) {
                        suma = suma + a.getImportePrecio();
                    }
                    setTotal(suma);
                }

                // Removal also recomputes from the remaining rows, so one 150 row left gives 150.
                @Override
                public void onRowRemoved(javafx.collections.ListChangeListener.Change c, Object removedObject) {
                    double suma = 0;
                    for (ArticleSale a : ventaTable.getItemList()) {
                        suma = suma + (a.getImportePrecio());
                    }
                    setTotal(suma);
                }
                
            };
            ventaTable.getTable().setPrefHeight(1080);
            //Columna cantidad
            MaterialTableColumn cantidadColumn = new MaterialTableColumn<>("Cantidad");
            cantidadColumn.setPrefWidth(85);
            cantidadColumn.setCellValueFactory(new PropertyValueFactory("cantidad"));
            cantidadColumn.setCellFactory(column -> {
                return new javafx.scene.control.TableCell<Article, Long>() {
                    @Override
                    protected void updateItem(Long item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setStyle("-fx-text-fill: "+MaterialColor.material.TEAL.getStandardWebCode()+"; -fx-font-size:18px;");
                            setText(item + " ");
                        } else {
                            setText(null);
                        }
                    }
                };
            });
            // First visible column: quantity with its unit. The value factory passes the whole
            // article to the cell.
            TableColumn<ArticleSale, ArticleSale> qColumn = new TableColumn<>("Artículo");
            qColumn.setPrefWidth(85);
            qColumn.setCellValueFactory(((cellData) -> new ReadOnlyObjectWrapper<>(cellData.getValue())));
            qColumn.setCellFactory(column -> {
                return new javafx.scene.control.TableCell<ArticleSale, ArticleSale>() {
                    
                    private VBox graphic = new VBox();
                    private MaterialDisplayText nameLabel = new MaterialDisplayText("");

                    {
                        nameLabel.setWrapText(true);
                        nameLabel.setFontSize(18);
                        nameLabel.setColorCode(MaterialColor.material.TEAL);
                        graphic.getChildren().addAll(
                                nameLabel
                        );

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }

                    private final javafx.scene.control.Label createLabel(String color) {
                        javafx.scene.control.Label label = new javafx.scene.control.Label();
                        VBox.setVgrow(label, Priority.ALWAYS);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER);
                        return label;
                    }

                    @Override
                    public void updateItem(ArticleSale article, boolean empty) {
                        super.updateItem(article, empty);
                        if (article == null) {
                            setGraphic(null);
                        } else {
                            // Units get an "s" only above one. For example, 3 of a unit "caja"
                            // shows "3 cajas", and 1 shows "1 caja".
                            if(article.getCantidad() > 1){
                                nameLabel.setText(Focus.entero.format(article.getCantidad()) + " "+article.getTipoUnidad()+"s");
                            }
                            else{
                                nameLabel.setText(Focus.entero.format(article.getCantidad()) + " "+article.getTipoUnidad());
                            }
                            setGraphic(graphic);
                        }
                    }
                };
            });
            
            // Second column: description with contents, unit price, line amount and lot.
            TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn<>("Artículo");
            parentColumn.setPrefWidth(300);
            parentColumn.setCellValueFactory(((cellData) -> new ReadOnlyObjectWrapper<>(cellData.getValue())));
            parentColumn.setCellFactory(column -> {
                return new javafx.scene.control.TableCell<ArticleSale, ArticleSale>() {
                    
                    private VBox graphic = new VBox();
                    private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                    private MaterialDisplayText parentLabel;
                    private MaterialDisplayText unitLabel;
                    private MaterialDisplayText loteLabel;

                    {
                        nameLabel.setFontSize(19);
                        nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                        parentLabel = new MaterialDisplayText("");
                        parentLabel.setFontSize(16);
                        parentLabel.setColorCode(MaterialColor.material.INDIGO);
                        unitLabel = new MaterialDisplayText("");
                        unitLabel.setFontSize(16);
                        unitLabel.setColorCode(MaterialColor.material.BLACK_54);
                        loteLabel = new MaterialDisplayText("");
                        loteLabel.setFontSize(14);
                        loteLabel.setColorCode(MaterialColor.material.GREEN);
                        loteLabel.setFontWeight(FontWeight.MEDIUM);
                        graphic.getChildren().addAll(
                                nameLabel, 
                                unitLabel,
                                parentLabel,
                                loteLabel
                        );

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }

                    private final javafx.scene.control.Label createLabel(String color) {
                        javafx.scene.control.Label label = new javafx.scene.control.Label();
                        VBox.setVgrow(label, Priority.ALWAYS);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER);
                        return label;
                    }

                    @Override
                    public void updateItem(ArticleSale article, boolean empty) {
                        super.updateItem(article, empty);
                        if (article == null) {
                            setGraphic(null);
                        } else {
                            // The description is followed by " c/" and the contents value.
                            nameLabel.setText((article.getDescription()+" c/"+article.getContenido()));
                            unitLabel.setText("Precio unitario: "+Focus.moneda.format(article.getPrecio()));
                            parentLabel.setText("Importe precio: "+Focus.moneda.format(article.getImportePrecio()));
                            // A lot shows its key and its month in Spanish; an article without a
                            // lot shows "Sin lote".
                            if(article.getLote() != null){
                                loteLabel.setText("Lote: "+article.getLote().getKey()
                                        + " "+article.getLote().getMes().toSpanishString());
                            }
                            else{
                                loteLabel.setText("Sin lote");
                            }
                            setGraphic(graphic);
                        }
                    }
                };
            });
            
            // The two columns are added in this order, quantity first.
            ventaTable.getTable().getColumns().addAll(qColumn, parentColumn);
        }
        return ventaTable;
    }
    
    /**
     * Lazy getter for the return's article table. fillData fills it from the ingreso. Its row sums
     * go to the same total property as the sale table.
     */
    public MaterialTable<ArticleSale> getRetornoTable() {
        if (retornoTable == null) {
            retornoTable = new MaterialTable<ArticleSale>() {
                @Override
                public void onItemClicked(ArticleSale e, MouseEvent event) {
                    if (SaleDrawer.this.venta == null && e != null && event.getButton().equals(MouseButton.PRIMARY)) {
                        MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
                        menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true) {
                            @Override
                            public void onItemClick() {
                                ventaTable.removeItem(e);
                            }
                        });
                        menu.addItem(new MaterialDropdownMenuItem("Cambiar costo") {
                            @Override
                            public void onItemClick() {
                                MoneyTextField costoField = new MoneyTextField("Costo nuevo");
                                MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar costo", 
                                        "Escribe el nuevo costo del artículo:", "Cambiar", "Cancelar") {
                                    @Override
                                    public void onPositiveButton() {
                                        e.setNewCosto(costoField.getValue());
                                        ventaTable.getTable().refresh();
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
                                costoField.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        dialog.onPositiveButton();
                                    }
                                });
                                dialog.setCustomContent(costoField);
                                dialog.unhide();
                            }
                        });
                        menu.unhide();
                    }
                }

                // Writes the same total property as ventaTable, so the value reflects whichever
                // table changed last.
                @Override
                public void onRowAdded(javafx.collections.ListChangeListener.Change c, Object addedObject) {
                    double suma = 0;
                    for (ArticleSale a : retornoTable.getItemList()) {
                        suma = suma + a.getImportePrecio();
                    }
                    setTotal(suma);
                }

                @Override
                public void onRowRemoved(javafx.collections.ListChangeListener.Change c, Object removedObject) {
                    double suma = 0;
                    for (ArticleSale a : retornoTable.getItemList()) {
                        suma = suma + (a.getImportePrecio());
                    }
                    setTotal(suma);
                }
                
            };
            retornoTable.getTable().setPrefHeight(1080);
            //Columna cantidad
            MaterialTableColumn cantidadColumn = new MaterialTableColumn<>("Cantidad");
            cantidadColumn.setPrefWidth(85);
            cantidadColumn.setCellValueFactory(new PropertyValueFactory("cantidad"));
            cantidadColumn.setCellFactory(column -> {
                return new javafx.scene.control.TableCell<Article, Long>() {
                    @Override
                    protected void updateItem(Long item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null && !empty) {
                            setStyle("-fx-text-fill: "+MaterialColor.material.TEAL.getStandardWebCode()+"; -fx-font-size:18px;");
                            setText(item + " ");
                        } else {
                            setText(null);
                        }
                    }
                };
            });
            // Same quantity-and-unit column as in the sale table, with the same pluralization
            // rule.
            TableColumn<ArticleSale, ArticleSale> qColumn = new TableColumn<>("Artículo");
            qColumn.setPrefWidth(85);
            qColumn.setCellValueFactory(((cellData) -> new ReadOnlyObjectWrapper<>(cellData.getValue())));
            qColumn.setCellFactory(column -> {
                return new javafx.scene.control.TableCell<ArticleSale, ArticleSale>() {
                    
                    private VBox graphic = new VBox();
                    private MaterialDisplayText nameLabel = new MaterialDisplayText("");

                    {
                        nameLabel.setWrapText(true);
                        nameLabel.setFontSize(18);
                        nameLabel.setColorCode(MaterialColor.material.TEAL);
                        graphic.getChildren().addAll(
                                nameLabel
                        );

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }

                    private final javafx.scene.control.Label createLabel(String color) {
                        javafx.scene.control.Label label = new javafx.scene.control.Label();
                        VBox.setVgrow(label, Priority.ALWAYS);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER);
                        return label;
                    }

                    @Override
                    public void updateItem(ArticleSale article, boolean empty) {
                        super.updateItem(article, empty);
                        if (article == null) {
                            setGraphic(null);
                        } else {
                            if(article.getCantidad() > 1){
                                nameLabel.setText(Focus.entero.format(article.getCantidad()) + " "+article.getTipoUnidad()+"s");
                            }
                            else{
                                nameLabel.setText(Focus.entero.format(article.getCantidad()) + " "+article.getTipoUnidad());
                            }
                            setGraphic(graphic);
                        }
                    }
                };
            });
            
            // Like the sale table's article column, but without a lot line.
            TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn<>("Artículo");
            parentColumn.setPrefWidth(300);
            parentColumn.setCellValueFactory(((cellData) -> new ReadOnlyObjectWrapper<>(cellData.getValue())));
            parentColumn.setCellFactory(column -> {
                return new javafx.scene.control.TableCell<ArticleSale, ArticleSale>() {
                    
                    private VBox graphic = new VBox();
                    private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                    private MaterialDisplayText parentLabel;
                    private MaterialDisplayText unitLabel;

                    {
                        nameLabel.setFontSize(19);
                        nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                        parentLabel = new MaterialDisplayText("");
                        parentLabel.setFontSize(16);
                        parentLabel.setColorCode(MaterialColor.material.INDIGO);
                        unitLabel = new MaterialDisplayText("");
                        unitLabel.setFontSize(16);
                        unitLabel.setColorCode(MaterialColor.material.BLACK_54);
                        graphic.getChildren().addAll(
                                nameLabel, 
                                unitLabel,
                                parentLabel
                        );

                        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                    }

                    private final javafx.scene.control.Label createLabel(String color) {
                        javafx.scene.control.Label label = new javafx.scene.control.Label();
                        VBox.setVgrow(label, Priority.ALWAYS);
                        label.setMaxWidth(Double.MAX_VALUE);
                        label.setAlignment(Pos.CENTER);
                        return label;
                    }

                    @Override
                    public void updateItem(ArticleSale article, boolean empty) {
                        super.updateItem(article, empty);
                        if (article == null) {
                            setGraphic(null);
                        } else {
                            nameLabel.setText((article.getDescription()+" c/"+article.getContenido()));
                            unitLabel.setText("Precio unitario: "+Focus.moneda.format(article.getPrecio()));
                            parentLabel.setText("Importe precio: "+Focus.moneda.format(article.getImportePrecio()));
                            setGraphic(graphic);
                        }
                    }
                };
            });
            // The two columns are added in this order, quantity first.
            retornoTable.getTable().getColumns().addAll(qColumn, parentColumn);
        }
        return retornoTable;
    }
    
    /**
     * Lazy box with the sale's total amount. It creates totalText, which fillData writes in each
     * pricing branch.
     */
    private Pane getTotalBox(){
        if(totalBox == null){
            MaterialIconButton totalButton = new MaterialIconButton();
            totalButton.setIcon("/ic_total.png");
            totalButton.setColorCode(MaterialColor.material.LIGHT_GREEN);
            MaterialTooltip totalTooltip = new MaterialTooltip("Importe total", totalButton);
            totalText = new MaterialDisplayText(Focus.moneda.format(0));
            totalText.setFontSize(17);
            totalText.setColorCode(MaterialColor.material.BLACK_87);
            totalBox = new HBox(totalButton, totalText);
            totalBox.setAlignment(Pos.CENTER_LEFT);
            totalBox.setPadding(new Insets(0,8,0d,0d));
        }
        return totalBox;
    }
    
    /**
     * Lazy box with the amount still to collect, shown at the top of the Abonos tab.
     */
    private Pane getTotalPorCobrarBox(){
        if(totalPorCobrarBox == null){
            MaterialIconButton totalButton = new MaterialIconButton();
            totalButton.setIcon("/ic_total.png");
            totalButton.setColorCode(MaterialColor.material.INDIGO);
            MaterialTooltip totalTooltip = new MaterialTooltip("Total por cobrar", totalButton);
            totalPorCobrarText = new MaterialDisplayText(Focus.moneda.format(0));
            totalPorCobrarText.setFontSize(17);
            totalPorCobrarText.setColorCode(MaterialColor.material.BLACK_87);
            totalPorCobrarBox = new HBox(totalButton, totalPorCobrarText);
            totalPorCobrarBox.setAlignment(Pos.CENTER_LEFT);
            totalPorCobrarBox.setPadding(new Insets(0,8,0,8));
        }
        return totalPorCobrarBox;
    }
    
    /**
     * Lazy box with the return value inside the Retorno tab.
     */
    private Pane getTotalRetornoBox(){
        if(totalRetornoBox == null){
            MaterialIconButton totalButton = new MaterialIconButton();
            totalButton.setIcon("/ic_total.png");
            totalButton.setColorCode(MaterialColor.material.RED);
            MaterialTooltip totalTooltip = new MaterialTooltip("Nota de crédito", totalButton);
            totalRetornoText = new MaterialDisplayText(Focus.moneda.format(0));
            totalRetornoText.setFontSize(17);
            totalRetornoText.setColorCode(MaterialColor.material.BLACK_87);
            totalRetornoBox = new HBox(totalButton, totalRetornoText);
            totalRetornoBox.setAlignment(Pos.CENTER_LEFT);
        }
        return totalRetornoBox;
    }
    
    /**
     * Lazy copy of the return value for the General tab. fillData hides it when there is no
     * ingreso.
     */
    private Pane getTotalRetornoBoxGeneral(){
        if(totalRetornoBoxGeneral == null){
            MaterialIconButton totalButton = new MaterialIconButton();
            totalButton.setIcon("/ic_total.png");
            totalButton.setColorCode(MaterialColor.material.RED);
            MaterialTooltip totalTooltip = new MaterialTooltip("Nota de crédito", totalButton);
            totalRetornoTextGeneral = new MaterialDisplayText(Focus.moneda.format(0));
            totalRetornoTextGeneral.setFontSize(17);
            totalRetornoTextGeneral.setColorCode(MaterialColor.material.BLACK_87);
            totalRetornoBoxGeneral = new HBox(totalButton, totalRetornoTextGeneral);
            totalRetornoBoxGeneral.setAlignment(Pos.CENTER_LEFT);
        }
        return totalRetornoBoxGeneral;
    }
    
    /**
     * Replaces all children with the placeholder. The main layout is kept in its field.
     */
    public void showEmpty(){
        getChildren().clear();
        getChildren().add(getEmptyPane());
    }
    
    /**
     * Builds the header and the tabs. It calls the four layout getters before wiring the tabs, so
     * every widget fillData touches exists once getMainLayout returns.
     */
    private Pane getTopBox(){
        ColorBox topBox = new ColorBox();
        topBox.setColor("#2196F3");
        topBox.setPadding(new Insets(16));
        MaterialDisplayText clienteLabelText = new MaterialDisplayText("Cliente");
        clienteLabelText.setColorCode(MaterialColor.material.YELLOW);
        clienteLabelText.setFontSize(15);
        
        // Sample text is shown until fillData writes the client name. It stays if the sale has no
        // named client.
        clienteNameText = new MaterialDisplayText("Ejemplo de nombre de cliente muy largo para probar qué tal luce");
        clienteNameText.setColorCode(MaterialColor.material.WHITE);
        clienteNameText.setFontSize(22);
        clienteNameText.setWrapText(true);
        clienteNameText.setFontWeight(FontWeight.MEDIUM);
        // Hovering makes the client name bold, and leaving restores medium weight.
        clienteNameText.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                clienteNameText.setFontWeight(FontWeight.MEDIUM);
            }
        });
        clienteNameText.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                clienteNameText.setFontWeight(FontWeight.BOLD);
            }
        });
        
        VBox clienteBox = new VBox(
                clienteLabelText,
                clienteNameText
        );
        
        // Sample id shown until fillData writes the sale key.
        idText = new MaterialDisplayText("V201");
        idText.setMinWidth(70);
        idText.setFontSize(22);
        idText.setColorCode(new MaterialColor("#80DEEA"));
        idText.setOnMouseEntered(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                idText.setFontWeight(FontWeight.BOLD);
            }
        });
        idText.setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                idText.setFontWeight(null);
            }
        });
        
        HBox topSpanBox = new HBox();
        HBox.setHgrow(topSpanBox, Priority.ALWAYS);
        
        MaterialIconButton optionsButton = new MaterialIconButton("ic_more_vert");
        HBox topInner = new HBox(
                idText,
                clienteBox,
                topSpanBox,
                optionsButton
        );
        
        //Menu de exportar y demás opciones
        optionsButton.setOnAction(new javafx.event.EventHandler<javafx.event.ActionEvent>() {
            @Override
            public void handle(javafx.event.ActionEvent t) {
                // The menu is rebuilt on every click, so its items match the sale's status at that
                // moment.
                MaterialDropdownMenu menu = new MaterialDropdownMenu(optionsButton);
                // Printing is offered only for sales that are not cancelled. Exporting and
                // e-mailing the PDF are offered for any sale.
                if(getVenta().getStatusChange("cancelada") == null){
                    menu.addItem(new MaterialDropdownMenuItem("Imprimr", "/ic_print.png") {
                        @Override
                        public void onItemClick() {
                            if(getVenta() != null){
                                R.reports.printRealVentaReport(getVenta(), R.reports.IMPRESION, false);
                            }
                        }
                    });
                }
                menu.addItem(new MaterialDropdownMenuItem("Exportar PDF", "/ic_pdf.png") {
                    @Override
                    public void onItemClick() {
                        if(getVenta() != null){
                            R.reports.printRealVentaReport(getVenta(), R.reports.PDF, false);
                        }
                    }
                });
                menu.addItem(new MaterialDropdownMenuItem("Enviar PDF", "/ic_pdf.png") {
                    @Override
                    public void onItemClick() {
                        if(getVenta() != null){
                            // The allow calls widen the field's accepted characters to those an
                            // e-mail address needs, within a 300-character limit.
                            MaterialTextField correoField = new MaterialTextField("Email");
                            correoField.setLimite(300);
                            correoField.allowDot();
                            correoField.allowMiddleLine();
                            correoField.allowBottomLine();
                            correoField.allowArroba();
                            correoField.allowPercentage();
                            correoField.allowQuestionMark();
                            correoField.allowComma();
                            correoField.allowMoney();
                            correoField.allowDiagonal();
                            // Prefill order: consignment e-mail first, then the collections
                            // e-mail, then the billing e-mail, taken from the client record found
                            // by id. Without a match the field stays empty.
                            if(getVenta().getCliente() != null && getVenta().getCliente().getId() != null){
                                Cliente original = FirebaseGlobal.findCliente(getVenta().getCliente().getId());
                                if(original != null){
                                    if(original.getConsignacion() != null && original.getConsignacion().getEmail()!= null){
                                        correoField.setText(original.getConsignacion().getEmail());
                                    }
                                    else if(original.getEmailCobranza() != null){
                                        correoField.setText(original.getEmailCobranza());
                                    }
                                    else if(original.getFacturacion() != null && original.getFacturacion().getEmail() != null){
                                        correoField.setText(original.getFacturacion().getEmail());
                                    }
                                }
                            }
                            MaterialConfirmDialog dialog = new MaterialConfirmDialog("Enviar detalle de orden", 
                                    "Confirma la dirección de correo a la que quieres enviar el detalle de la orden"+
                                            " "+getVenta().getKey()+":", "Enviar", "Cancelar") {
                                @Override
                                public void onDialogShown() {

                                }

                                @Override
                                public void onPositiveButton() {
                                    // An address must be non-empty after trimming and contain "@".
                                    // For example, "ventas@x" is sent and "ventas" only shows a
                                    // toast. Only a valid address reaches dismiss().
                                    if(correoField.getTrimmedText() != null && !correoField.getTrimmedText().equals("") && correoField.getTrimmedText().contains("@")){
                                        R.reports.sendEmailVentaReport(getVenta(), correoField.getTrimmedText());
                                        dismiss();
                                    }
                                    else{
                                        new MaterialToast("Escribe una dirección de correo válida").unhide();
                                    }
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
                            correoField.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    dialog.onPositiveButton();
                                }
                            });
                            dialog.setHideOnClick(false);
                            dialog.setCustomContent(correoField);
                            dialog.unhide();
                        }
                    }
                });
                if(getVenta() != null && getVenta().getStatusChange("cancelada") == null){
                    // The cancel item is red, and cancelTheVenta runs only while a sale is set.
                    menu.addItem(new MaterialDropdownMenuItem("Cancelar venta", "ic_close", true) {
                        @Override
                        public void onItemClick() {
                            if(getVenta() != null){
                                getVenta().cancelTheVenta();
                            }
                        }
                    });
                    // Binds the cancel permission to the menu item at index 3. This holds because
                    // this item is appended fourth, after print, export and send. Print and cancel
                    // are added under the same "not cancelada" condition, so the index stays valid
                    // only while that ordering holds.
                    AppFunction cancel = new AppFunction(UserAccess.VENTAS_CANCELAR.getPath());
                    cancel.setNode(menu.getItemAt(3));
                }
                menu.unhide();
            }
        });
        topInner.setAlignment(Pos.CENTER_LEFT);
        topBox.getChildren().addAll(topInner);
        
        // Tabs are added as General, Abonos, Retorno, which fixes indices 0, 1 and 2 used by
        // fillData.
        tabs = new MaterialTabs(400);
        tabs.addTab("General");

        //Carga los paneles de las pestañas y coloca el primero
        getGeneralLayout();
        // These getters run here so that every tab's widgets exist before the first fillData, even
        // for tabs not yet opened.
        getAbonoLayout();
        getRetornoLayout();
        getEstafetaLayout();
        
        tabs.getTabAt(0).setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The tab handlers use mainLayout. getMainLayout assigns that field before it
                // calls getTopBox.
                mainLayout.setCenter(getGeneralLayout());
            }
        });
        
        tabs.addTab("Abonos");
        tabs.getTabAt(1).setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                mainLayout.setCenter(getAbonoLayout());
            }
        });
        
        tabs.addTab("Retorno");
        tabs.getTabAt(2).setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                mainLayout.setCenter(getRetornoLayout());
            }
        });
        
        // General is selected first.
        tabs.getTabAt(0).select();
        
        return new VBox(
                topBox, tabs
        );
    }
    
    /**
     * Lazy layout with an add-tracking button and the tracking list. Building it also creates
     * rastreoTable.
     */
    private VBox getEstafetaLayout(){
        if(estafetaLayout == null){
            estafetaLayout = new VBox();
            
            RaisedButton button = new RaisedButton("Agregar rastreo");
            button.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    MaterialDropdownMenu menu = new MaterialDropdownMenu(button);
                    MaterialTextField rastreoField = new MaterialTextField("Nuevo rastreo");
                    rastreoField.setLimite(10);
                    menu.addNodeAsItem(rastreoField);
                    rastreoField.setOnAction(
                            new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // The code must be exactly 10 characters of raw text, with no
                            // trimming. The menu closes whether or not the code was accepted.
                            if(rastreoField.getText().length() == 10){
                                getVenta().addRastreoDirectly(rastreoField.getText());
                            }
                            else{
                                new MaterialToast("El código de rastreo debe ser de 10 dígitos").unhide();
                            }
                            menu.hideMenu();
                        }
                    });
                    menu.unhide();
                }
            });
            
            estafetaLayout.getChildren().add(button);
            estafetaLayout.getChildren().add(getRastreoTable());
        }
        return estafetaLayout;
    }
    
    /**
     * Lazy Abonos tab: amount owed, progress, the payments table, the liquidation note and the
     * action buttons, in that order.
     */
    private VBox getAbonoLayout(){
        if(abonoLayout == null){
            abonoLayout = new VBox();
            abonoLayout.getChildren().add(getTotalPorCobrarBox());
            abonoLayout.getChildren().add(getProgressBox());
            abonoLayout.setPadding(new Insets(16, 24, 16, 24));
            abonoLayout.getChildren().add(getAbonoTable().getTable());
            liquidacionManual = new MaterialDisplayText("");
            liquidacionManual.setFontSize(15);
            liquidacionManual.setColorCode(MaterialColor.material.INDIGO);
            liquidacionManual.setFontWeight(FontWeight.MEDIUM);
            liquidacionManual.setWrapText(true);
            liquidacionManual.setMinHeight(35);
            liquidacionManual.setPadding(new Insets(6));
            abonoLayout.getChildren().add(liquidacionManual);
            RaisedButton abonoButton = new RaisedButton("Abonar");
            
            abonoLayout.setAlignment(Pos.CENTER_RIGHT);
            abonoButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // A new payment dialog is opened for the current sale on every click.
                    new AbonoDialog(getVenta()).unhide();
                }
            });
            
            // Marks the sale paid. Observations are required only when a balance remains.
            RaisedButton finishButton = new RaisedButton("Marcar como pagada");
            finishButton.setColorCode(MaterialColor.material.ORANGE);
            finishButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    // Observation text area wraps text, accepts a set of extra characters and is
                    // limited to 1000 characters.
                    MaterialTextArea observacionesText = new MaterialTextArea("Observaciones");
                    observacionesText.textArea().setWrapText(true);
                    observacionesText.setPrefHeight(200);
                    observacionesText.allowComma();
                    observacionesText.allowSpace();
                    observacionesText.allowPercentage();
                    observacionesText.allowMiddleLine();
                    observacionesText.allowDot();
                    observacionesText.allowDiagonal();
                    observacionesText.allowMoney();
                    observacionesText.setLimite(1000);
                    
                    // With a balance, for example 150 still owed, the user must confirm and write
                    // observations. With nothing owed the sale is marked paid at once.
                    if(getVenta() != null && getVenta().getPagoFaltante() > 0.0d){
                        MaterialConfirmDialog dialog = new MaterialConfirmDialog(
                                "Marcar como pagada", 
                                "¿Está seguro de marcar como pagada la venta "+getVenta().getKey()
                                +"? Aún tiene un saldo pendiente de "+Focus.moneda.format(getVenta().getPagoFaltante()), "Estoy seguro", "Cancelar") {

                            @Override
                            public void onPositiveButton() {
                                // Empty observations keep the dialog open with a toast. Otherwise
                                // the pagada status, the note and the "liquidada" order status are
                                // registered and written together.
                                if(observacionesText.getTrimmedText() != null && !observacionesText.getTrimmedText().equals("")){
                                    getVenta().updateStatus("pagada");
                                    getVenta().setObservacionesLiquidacionManual(observacionesText.getTrimmedText());
                                    getVenta().setOrderStatus("liquidada");
                                    getVenta().putUpdate(getVenta().statusProperty());
                                    getVenta().putUpdate(getVenta().statusChangesProperty());
                                    getVenta().putUpdate(getVenta().observacionesLiquidacionManualProperty());
                                    getVenta().putUpdate(getVenta().orderStatusProperty());
                                    // The confirmation toast is posted with Platform.runLater from
                                    // the update callback. The "Finalizando venta..." toast shows
                                    // immediately, before that confirmation.
                                    getVenta().updateToFirebase(new FirebaseUpdateCallback() {
                                        @Override
                                        public void onUpdatedToFirebase(String key, Object object) {
                                            Platform.runLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new MaterialToast("¡Venta "+key+" pagada!").unhide();
                                                }
                                            });
                                        }
                                    });
                                    dismiss();
                                    new MaterialToast("Finalizando venta...").unhide();
                                }
                                else{
                                    new MaterialToast("El campo de observaciones es obligatorio").unhide();
                                }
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
                        dialog.setCustomContent(observacionesText);
                        dialog.unhide();
                    }
                    else{
                        // No balance: the same status updates are made without observations, so no
                        // liquidation note is written.
                        if(getVenta() != null){
                            getVenta().updateStatus("pagada");
                            getVenta().setOrderStatus("liquidada");
                            getVenta().putUpdate(getVenta().statusProperty());
                            getVenta().putUpdate(getVenta().statusChangesProperty());
                            getVenta().putUpdate(getVenta().orderStatusProperty());
                            getVenta().updateToFirebase(new FirebaseUpdateCallback() {
                                @Override
                                public void onUpdatedToFirebase(String key, Object object) {
                                    Platform.runLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            new MaterialToast("¡Venta "+key+" pagada!").unhide();
                                        }
                                    });
                                }
                            });
                            new MaterialToast("Finalizando venta...").unhide();
                        }
                    }
                }
            });
            // The finish button is wrapped in its own VBox, which gets the "ventas/marcar_pagada"
            // binding.
            VBox finButton = new VBox(
                finishButton
            );
            AppFunction appFin = new AppFunction("ventas/marcar_pagada");
            appFin.setNode(finButton);
            finButton.setPadding(new Insets(0,12,0,0));
            HBox actionsBox = new HBox(
                    finButton,
                    abonoButton
            );
            // The "ventas/abono" binding applies to the box holding both buttons, on top of the
            // finish button's own binding.
            AppFunction appFunction = new AppFunction("ventas/abono");
            appFunction.setNode(actionsBox);
            abonoLayout.getChildren().add(actionsBox);
        }
        return abonoLayout;
    }
    
    /**
     * Lazy. getGeneralLayout places it at the right of the status bar, and fillData swaps its
     * content.
     */
    private Pane getStatusButtonPane(){
        if(statusButtonPane == null){
            statusButtonPane = new HBox();
        }
        return statusButtonPane;
    }
    
    /**
     * Lazy Retorno tab: the return total above the return table.
     */
    private VBox getRetornoLayout(){
        if(retornoLayout == null){
            retornoLayout = new VBox();
            retornoLayout.setPadding(new Insets(16, 24, 16, 24));
            retornoLayout.getChildren().add(getTotalRetornoBox());
            retornoLayout.getChildren().add(getRetornoTable().getTable());
        }
        return retornoLayout;
    }
    
    /**
     * Not lazy; it creates usuarioText, which fillData fills with the seller's name.
     */
    private HBox getUsuarioBox(){
        usuarioText = new MaterialDisplayText("");
        usuarioText.setColorCode(MaterialColor.material.BLACK_87);
        MaterialIconButton usuarioButton = new MaterialIconButton();
        usuarioButton.setIcon("/providers.png");
        usuarioButton.setColorCode(MaterialColor.material.INDIGO);
        MaterialTooltip usuarioTooltip = new MaterialTooltip("Vendedor", usuarioButton);
        HBox userBox = new HBox(usuarioButton, usuarioText);
        userBox.setAlignment(Pos.CENTER_LEFT);
        return userBox;
    }
    
    /**
     * Not lazy; it creates facturaText, factoBox and addFact, which fillData shows or hides by
     * sale type and invoice data. The plus button adds a folio typed by hand or read from an XML
     * file.
     */
    private HBox getFacturaInternaBox(){
        facturaText = new MaterialDisplayText("");
        factoBox = new FlowPane();
        factoBox.setAlignment(Pos.CENTER_LEFT);
        factoBox.setPrefHeight(40);
        facturaText.setColorCode(MaterialColor.material.BLACK_87);
        MaterialIconButton usuarioButton = new MaterialIconButton();
        usuarioButton.setIcon("/bill-48.png");
        usuarioButton.setColorCode(MaterialColor.material.TEAL);
        MaterialTooltip usuarioTooltip = new MaterialTooltip("Folio interno", usuarioButton);
        addFact = new MaterialIconButton("ic_plus");
        HBox userBox = new HBox(
                usuarioButton, 
                facturaText,
                factoBox,
                addFact
        );
        addFact.setColorCode(MaterialColor.material.GREEN);
        addFact.setMini(true);
        addFact.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                MaterialDropdownMenu facturaMenu = new MaterialDropdownMenu(addFact);
                facturaMenu.addItem(new MaterialDropdownMenuItem("Agregar folio") {
                    @Override
                    public void onItemClick() {
                        // The second menu is opened from the first menu's onHidden handler. The
                        // hideMenu call right after triggers it, so the text field appears only
                        // after the first menu has closed.
                        facturaMenu.setOnHidden(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                MaterialDropdownMenu stringMenu = new MaterialDropdownMenu(addFact);
                                MaterialTextField facturaStringField = new MaterialTextField("Folio de factura");
                                facturaStringField.setPrefWidth(280);
                                facturaStringField.allowMiddleLine();
                                facturaStringField.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                        // A blank folio only shows a toast, and nothing is
                                        // written.
                                        if(facturaStringField.getTrimmedText() == null || facturaStringField.getTrimmedText().equals("")){
                                            new MaterialToast("Escribe el folio de la factura").unhide();
                                            return;
                                        }
                                        FacturaRef ref = new FacturaRef();
                                        ref.setFolio(facturaStringField.getTrimmedText());
                                        ref.setTipo(FacturaRef.TIPO_FOLIO);
                                        if(getVenta() != null && getVenta().getKey() != null){
                                            // folioFactura is rewritten as every existing key plus
                                            // the new folio. For example, keys A and B with new
                                            // folio C give "A, B, C".
                                            String sFol = "";
                                            for (String fKeyc : getVenta().getFacturaMap().keySet()) {
                                                sFol = sFol + fKeyc + ", ";
                                            }
                                            Firebase.getReference("/sales/"+getVenta().getKey()+"/folioFactura").setValueAsync(sFol + ref.getFolio());
                                        }
                                        // The new FacturaRef is stored under its folio in
                                        // facturaMap, which fires the map listener and refreshes
                                        // the links.
                                        Firebase.getReference("/sales/"+getVenta().getKey()+"/facturaMap/"+ref.getFolio()).setValueAsync((Object)ref);
                                        stringMenu.hideMenu();
                                        new MaterialToast("Folio agregado con éxito").unhide();
                                    }
                                });
                                stringMenu.addNodeAsItem(facturaStringField);
                                facturaStringField.setPadding(new Insets(4, 12, 4, 12));
                                stringMenu.unhide();
                            }
                        });
                        facturaMenu.hideMenu();
                    }
                });
                // Adds an invoice from an XML file, using the same onHidden pattern to open the
                // file chooser after the menu closes.
                facturaMenu.addItem(
                    new MaterialDropdownMenuItem("Agregar XML") {
                        @Override
                        public void onItemClick() {
                           facturaMenu.setOnHidden(new EventHandler<WindowEvent>() {
                               @Override
                               public void handle(WindowEvent event) {
                                   FileChooser fileChooser = new FileChooser();
                                   fileChooser.setTitle("Agregar XML de factura");
                                   fileChooser.getExtensionFilters().addAll(
                                        new FileChooser.ExtensionFilter("Archivos XML", "*.xml")
                                   );
                                   //Show open file dialog
                                   File selectedFile = fileChooser.showOpenDialog(MaterialDesign.primary);
                                   if(selectedFile != null){
                                       try {
                                           // Reads the single "cfdi:Comprobante" tag. Files
                                           // missing either the serie or folio attribute are
                                           // ignored without any message.
                                           XMLReader.readSingleTag(selectedFile.getAbsolutePath(), "cfdi:Comprobante", new XMLReader.SingleTagReadCallback() {
                                                @Override
                                                public void onSingleRead(XMLTag tag) {
                                                   if(tag.getAttribute("serie") != null && tag.getAttribute("folio") != null){
                                                       // The folio is the serie, a dash, and the folio. For
                                                       // example, serie A with folio 12 gives "A-12".
                                                       final String folio = tag.getAttribute("serie").getValue()+"-"+tag.getAttribute("folio").getValue();
                                                       if(getVenta() != null && getVenta().getKey() != null){
                                                            String sFol = "";
                                                            for (String fKeyc : getVenta().getFacturaMap().keySet()) {
                                                                sFol = sFol + fKeyc + ", ";
                                                            }
                                                            Firebase.getReference("/sales/"+getVenta().getKey()+"/folioFactura").setValueAsync(sFol + folio);
                                                       }
                                                       // The folio toast is posted with Platform.runLater.
                                                       // The storage upload below runs inside the read
                                                       // callback itself.
                                                       Platform.runLater(new Runnable() {
                                                           @Override
                                                           public void run() {
                                                               System.out.println("Folio:: "+folio);
                                                               new MaterialToast("Folio del XML: "+folio).unhide();
                                                           }
                                                       });
                                                       //Cargamos el XML al Storage
                                                       if(getVenta() != null && getVenta().getKey() != null){
                                                           FileInputStream content = null;
                                                           try {
                                                               // The file is uploaded as text/xml to
                                                               // sales/<key>/facturas/<folio>.xml. Its media link
                                                               // becomes the url of the new FacturaRef.
                                                               Bucket bucket = StorageClient.getInstance().bucket();
                                                               String blobName = "sales/"+getVenta().getKey()+"/facturas/"+folio+".xml";
                                                               content = new FileInputStream(selectedFile);
                                                               Blob blob = bucket.create(blobName, content, "text/xml" );
                                                               
                                                               FacturaRef ref = new FacturaRef();
                                                               ref.setFolio(folio);
                                                               ref.setTipo(FacturaRef.TIPO_XML);
                                                               ref.setUrl(blob.getMediaLink());
                                                               
                                                               System.err.println(ref.getUrl());
                                                               
                                                               Firebase.getReference("/sales/"+getVenta().getKey()+"/facturaMap/"+folio).setValueAsync((Object)ref);
                                                               
                                                           } catch (FileNotFoundException ex) {
                                                               Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                                                           } finally{
                                                               // The stream is closed in finally, whether or not
                                                               // the upload succeeded.
                                                               try {
                                                                   if(content != null){
                                                                       content.close();
                                                                   }
                                                               } catch (IOException ex) {
                                                                   Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                                                               }
                                                           }
                                                       }
                                                   }
                                                }
                                           });
                                       } catch (IOException ex) {
                                           Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                                       }

                                   }
                               }
                           });
                           facturaMenu.hideMenu();
                        }
                    }
                );
                facturaMenu.unhide();
            }
        });
        userBox.setAlignment(Pos.CENTER_LEFT);
        return userBox;
    }
    
    /**
     * Builds one tracking row: the code, which copies itself to the clipboard on click, and an
     * empty status label filled later by the status thread.
     */
    private HBox getNewRastreoBox(String rastreo){
        MaterialDisplayText codigoText = new MaterialDisplayText("");
        codigoText.setColorCode(MaterialColor.material.BLACK_87);
        codigoText.setText(rastreo);
        
        MaterialDisplayText statusText = new MaterialDisplayText("");
        // This id is what fillData's status callback finds with lookup. The code string must
        // therefore match the one passed to EstafetaRunnable.
        statusText.setId("status_"+rastreo);
        statusText.setFontSize(15);
        
        codigoText.setPadding(new Insets(0,4,0,0));
        statusText.setPadding(new Insets(0, 0, 0, 4));
        statusText.setColorCode(MaterialColor.material.INDIGO);
        
        codigoText.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString(rastreo);
                clipboard.setContent(content);
                new MaterialToast("Código de rastreo "+rastreo+" copiado al portapapeles").unhide();
            }
        });
        MaterialTooltip codeTooltip = new MaterialTooltip("Haz clic para copiar el código al portapapeles", codigoText);
        
        return new HBox(
                codigoText,
                statusText
        );
    }
    
    /**
     * Lazy transport box. It creates empresaTransporteText, facturaTransporteText and rastreoBox.
     * Its icon opens a field for adding tracking codes.
     */
    private HBox getFacturaTransporteBox(){
        if(facturaBox == null){
            empresaTransporteText = new MaterialDisplayText("");
            empresaTransporteText.setColorCode(MaterialColor.material.BLACK_54);
            facturaTransporteText = new MaterialDisplayText("");
            rastreoBox = new VBox();
            empresaTransporteText.setFontSize(16);
            facturaTransporteText.setColorCode(MaterialColor.material.BLACK_87);
            MaterialIconButton usuarioButton = new MaterialIconButton();
            usuarioButton.setIcon("/ic_transporte.png");
            usuarioButton.setColorCode(MaterialColor.material.TEAL);
            MaterialTooltip usuarioTooltip = new MaterialTooltip("Transporte", usuarioButton);
            usuarioButton.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    MaterialDropdownMenu addRastMenu = new MaterialDropdownMenu(usuarioButton);
                    MaterialTextField codigoField = new MaterialTextField("Código de rastreo");
                    addRastMenu.addNodeAsItem(codigoField);
                    codigoField.setPadding(new Insets(4, 8, 4, 8));
                    codigoField.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            // Here the code is trimmed before the 10-character check. On a wrong
                            // length the menu stays open with a toast, so the user can correct it.
                            String code = codigoField.getText().trim();
                            if(code.length() == 10){
                                getVenta().addRastreoDirectly(code);
                                addRastMenu.hideMenu();
                            }
                            else{
                                new MaterialToast("El código de rastreo debe ser de 10 dígitos").unhide();
                            }
                        }
                    });
                    addRastMenu.unhide();
                }
            });
            // The carrier name sits above the tracking rows, with the transport folio below them,
            // beside the icon.
            facturaBox = new HBox(usuarioButton, 
                                        new VBox(
                                                empresaTransporteText, 
                                                rastreoBox,
                                                facturaTransporteText
                                        ));
            facturaBox.setAlignment(Pos.CENTER_LEFT);
        }
        return facturaBox;
    }
    
    /**
     * Lazy General tab: totals and margin, seller, invoices, transport, status with the action
     * button, then the article table.
     */
    private VBox getGeneralLayout(){
        if(generalLayout == null){
            generalLayout = new VBox();
            generalLayout.setPadding(new Insets(16, 24, 16, 24));
            ventaStatus = new VentaStatusBox();
            generalLayout.getChildren().add(new HBox(
                    getTotalBox(),
                    getTotalRetornoBoxGeneral(),
                    getMargenBox())
            );
            generalLayout.getChildren().add(getUsuarioBox());
            generalLayout.getChildren().add(getFacturaInternaBox());
            generalLayout.getChildren().add(getFacturaTransporteBox());
            HBox spanStatus = new HBox();
            HBox.setHgrow(spanStatus, Priority.ALWAYS);
            HBox statusBar = new HBox(
                    ventaStatus,
                    spanStatus,
                    getStatusButtonPane()
            );
            generalLayout.getChildren().add(statusBar);
            MaterialDisplayText storesLabel = new MaterialDisplayText("");
            generalLayout.getChildren().add(getVentaTable().getTable());
        }
        return generalLayout;
    }
    
    /**
     * Lazy. mainLayout is assigned before getTopBox runs, so the tab handlers built there can use
     * the field.
     */
    private BorderPane getMainLayout(){
        if(mainLayout == null){
            mainLayout = new BorderPane();
            mainLayout.setTop(getTopBox());
        }
        return mainLayout;
    }
    
    /**
     * Replaces the children with the main layout, building it on first use.
     */
    public void showMain(){
        getChildren().clear();
        getChildren().add(getMainLayout());
    }
    
    /**
     * superBorder is set before setVenta, because a non-null sale immediately builds and fills the
     * whole view. With a null sale this constructor leaves the children as they are.
     */
    public SaleDrawer(BorderPane border, Venta venta) {
        this.superBorder = border;
        setDrawerWidth(450);
        setVenta(venta);
    }

    /**
     * Builds the menu for one invoice link. It offers XML download or upload depending on whether
     * the entry has a url, and PDF upload or download when the key has a map entry.
     */
    private EventHandler<ActionEvent> getLinkHandler(String fKey, Hyperlink hyper) {
        return new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                MaterialDropdownMenu hy = new MaterialDropdownMenu(hyper);
                //Tiene XML
                if(getVenta().getFacturaMap().get(fKey) != null && getVenta().getFacturaMap().get(fKey).getUrl() != null){
                    hy.addItem(new MaterialDropdownMenuItem("Bajar XML") {
                        
                        @Override
                        public void onItemClick() {
                            // The XML is fetched from sales/<key>/facturas/<fKey>.xml and saved to
                            // the working directory. The name is made unique by a millisecond
                            // suffix, for example "A-12-<millis>.xml", and the file is then opened
                            // in the file explorer.
                            Bucket bucket = StorageClient.getInstance().bucket();
                            String blobName = "sales/"+getVenta().getKey()+"/facturas/"+fKey+".xml";
                            Blob blob = bucket.get(blobName);
                            byte[] fileData = blob.getContent();
                            String fileName = fKey+"-"+System.currentTimeMillis()+".xml";
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(fileName);
                                fos.write(fileData);
                                fos.close();
                            } catch (FileNotFoundException ex) {
                                Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (IOException ex) {
                                Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            new MaterialToast("¡XML descargado!").unhide();
                            File file = new File(fileName);
                            Start.openFileInExplorer(file);
                        }
                    });
                }
                else{
                    // The upload reads the folio from the XML itself, so it may differ from the
                    // key of the clicked link.
                    hy.addItem(new MaterialDropdownMenuItem("Subir XML") {
                        @Override
                        public void onItemClick() {
                            hy.setOnHidden(new EventHandler<WindowEvent>() {
                                @Override
                                public void handle(WindowEvent event) {
                                    FileChooser fileChooser = new FileChooser();
                                    fileChooser.setTitle("Agregar XML de factura");
                                    fileChooser.getExtensionFilters().addAll(
                                         new FileChooser.ExtensionFilter("Archivos XML", "*.xml")
                                    );
                                    //Show open file dialog
                                    File selectedFile = fileChooser.showOpenDialog(MaterialDesign.primary);
                                    if(selectedFile != null){
                                        try {
                                            XMLReader.readSingleTag(selectedFile.getAbsolutePath(), "cfdi:Comprobante", new XMLReader.SingleTagReadCallback() {
                                                 @Override
                                                 public void onSingleRead(XMLTag tag) {
                                                    if(tag.getAttribute("serie") != null && tag.getAttribute("folio") != null){
                                                        // The folio is serie-folio from the file, and
                                                        // folioFactura is rebuilt from the current keys plus
                                                        // it, as in the add flow.
                                                        final String folio = tag.getAttribute("serie").getValue()+"-"+tag.getAttribute("folio").getValue();

                                                        if(getVenta() != null && getVenta().getKey() != null){
                                                             String sFol = "";
                                                             for (String fKeyc : getVenta().getFacturaMap().keySet()) {
                                                                 sFol = sFol + fKeyc + ", ";
                                                             }
                                                             Firebase.getReference("/sales/"+getVenta().getKey()+"/folioFactura").setValueAsync(sFol + folio);
                                                        }
                                                        Platform.runLater(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                System.out.println("Folio:: "+folio);
                                                                new MaterialToast("Folio del XML: "+folio).unhide();
                                                            }
                                                        });
                                                        //Cargamos el XML al Storage
                                                        if(getVenta() != null && getVenta().getKey() != null){
                                                            FileInputStream content = null;
                                                            try {
                                                                Bucket bucket = StorageClient.getInstance().bucket();
                                                                String blobName = "sales/"+getVenta().getKey()+"/facturas/"+folio+".xml";
                                                                content = new FileInputStream(selectedFile);
                                                                Blob blob = bucket.create(blobName, content, "text/xml" );
                                                                // When the file's folio differs from the clicked
                                                                // key, the old map entry is deleted so the invoice
                                                                // moves to its new key.
                                                                if(!fKey.equals(folio)){
                                                                    Firebase.getReference("/sales/"+getVenta().getKey()+"/facturaMap/"+fKey).setValueAsync(null);
                                                                }
                                                                // This check reads the local map by the old key. A
                                                                // known key keeps its entry with the new url and folio
                                                                // under the new key, and an unknown key creates a full
                                                                // entry.
                                                                if(getVenta().getFacturaMap().get(fKey) == null){
                                                                    FacturaRef ref = new FacturaRef();
                                                                    ref.setFolio(folio);
                                                                    ref.setTipo(FacturaRef.TIPO_XML);
                                                                    ref.setUrl(blob.getMediaLink());

                                                                    System.err.println(ref.getUrl());
                                                                    Firebase.getReference("/sales/"+getVenta().getKey()+"/facturaMap/"+folio).setValueAsync((Object)ref);
                                                                }
                                                                else if(!fKey.equals(folio)){
                                                                    FacturaRef moved = getVenta().getFacturaMap().get(fKey);
                                                                    moved.setUrl(blob.getMediaLink());
                                                                    moved.setFolio(folio);
                                                                    Firebase.getReference("/sales/"+getVenta().getKey()+"/facturaMap/"+folio).setValueAsync((Object)moved);
                                                                }
                                                                else{
                                                                    Map<String, Object> updates = new HashMap<>();
                                                                    updates.put("url", blob.getMediaLink());
                                                                    updates.put("folio", folio);
                                                                    Firebase.getReference("/sales/"+getVenta().getKey()+"/facturaMap/"+folio).updateChildrenAsync(updates);
                                                                }

                                                            } catch (FileNotFoundException ex) {
                                                                Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                                                            } finally{
                                                                try {
                                                                    if(content != null){
                                                                        content.close();
                                                                    }
                                                                } catch (IOException ex) {
                                                                    Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                                                                }
                                                            }
                                                        }
                                                    }
                                                 }
                                            });
                                        } catch (IOException ex) {
                                            Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                                        }

                                    }
                                }
                            });
                            hy.hideMenu();
                        }
                    });
                }
                //Sin PDF
                if(getVenta().getFacturaMap().get(fKey) != null && getVenta().getFacturaMap().get(fKey).getPdf() == null){
                    hy.addItem(new MaterialDropdownMenuItem("Subir PDF") {
                        @Override
                        public void onItemClick() {
                            hy.setOnHidden(new EventHandler<WindowEvent>() {
                                @Override
                                public void handle(WindowEvent event) {
                                    FileChooser fileChooser = new FileChooser();
                                    fileChooser.setTitle("Agregar PDF de factura "+fKey);
                                    fileChooser.getExtensionFilters().addAll(
                                         new FileChooser.ExtensionFilter("Archivos PDF", "*.pdf")
                                    );
                                    //Show open file dialog
                                    File selectedFile = fileChooser.showOpenDialog(MaterialDesign.primary);
                                    // Nothing is uploaded when no file was chosen or no sale key
                                    // is set, but the menu is hidden either way.
                                    if(selectedFile != null && getVenta() != null && getVenta().getKey() != null){
                                        
                                        FileInputStream content = null;
                                        try {
                                            Bucket bucket = StorageClient.getInstance().bucket();
                                            String blobName = "sales/"+getVenta().getKey()+"/facturas/"+fKey+".pdf";
                                            content = new FileInputStream(selectedFile);
                                            Blob blob = bucket.create(blobName, content, "application/pdf" );
                                            new MaterialToast("¡PDF de la factura "+fKey+" subido con éxito!").unhide();
                                            Firebase.getReference("/sales/"+getVenta().getKey()+"/facturaMap/"+fKey+"/pdf").setValueAsync(blob.getMediaLink());
                                        } catch (FileNotFoundException ex) {
                                            Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                                        } finally{
                                            try {
                                                if(content != null){
                                                    content.close();
                                                }
                                            } catch (IOException ex) {
                                                Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                                            }
                                        }
                                    }
                                    hy.hideMenu();
                                }
                            });
                        }
                    });
                }
                else if(getVenta().getFacturaMap().get(fKey) != null) {
                    // An entry that already has a pdf offers download. It is saved to the working
                    // directory with a millisecond suffix, then opened in the file explorer.
                    hy.addItem(new MaterialDropdownMenuItem("Bajar PDF") {
                        @Override
                        public void onItemClick() {
                            Bucket bucket = StorageClient.getInstance().bucket();
                            String blobName = "sales/"+getVenta().getKey()+"/facturas/"+fKey+".pdf";
                            Blob blob = bucket.get(blobName);
                            byte[] fileData = blob.getContent();
                            String fileName = fKey+"-"+System.currentTimeMillis()+".pdf";
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(fileName);
                                fos.write(fileData);
                                fos.close();
                            } catch (FileNotFoundException ex) {
                                Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                            } catch (IOException ex) {
                                Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
                            }
                            new MaterialToast("¡PDF descargado!").unhide();
                            File file = new File(fileName);
                            Start.openFileInExplorer(file);
                        }
                    });
                }
                // The menu is anchored to the clicked link.
                hy.unhide();
            }
        };
    }
    
    /**
     * Adds each missing status in order: armada, enviada, entregada, pagada. Statuses already
     * recorded are left alone, and one Firebase update follows. For example, a sale already
     * enviada gets only entregada and pagada.
     */
    private void finishAll(Venta venta){
        if(venta.getStatusChange("armada") == null){
            venta.updateStatus("armada");
        }
        if(venta.getStatusChange("enviada") == null){
            venta.updateStatus("enviada");
        }
        if(venta.getStatusChange("entregada") == null){
            venta.updateStatus("entregada");
        }
        if(venta.getStatusChange("pagada") == null){
            venta.updateStatus("pagada");
        }
        venta.putUpdate(venta.statusChangesProperty());
        venta.putUpdate(venta.statusProperty());
        venta.updateToFirebase();
    }
}

/*
 * Builds a side drawer that either assembles a new sales order or shows an existing one, depending
 * on whether a Venta reaches the constructor. In new-order mode, ventaTable holds ArticleSale rows
 * and a bound total follows their quantities and prices. Its save button asks for credit days and
 * an F or R type, then builds a Venta, saves it and updates the matching Article records. In
 * viewing mode, the header shows the order key and stored total, tab actions swap the center
 * between general info, status and the article list, and buttons export or print the report. The
 * chosen customer lives in one lazily created property that the header, the save flow and the
 * customer dropdown all read and write, and the customer table mirrors the global client query
 * list for that dropdown.
 */
package com.lanteria.cmcomercial.venta;

import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.ClienteSelectorDialog;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.VentaGeneralInfo;
import com.lanteria.cmcomercial.VentaStatusInfo;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.DataFiltering;
import com.lanteria.material.components.DataFilteringCallback;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialMonthSelector;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.FirebaseAutoincrementCallback;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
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
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;

public class VentaDrawer extends MaterialStandardDrawer {

    private FirebaseQuery<Cliente> query;

    /**
     * Shared by every cell of the article columns: any change to a watched article property
     * refreshes the whole table so drawn labels match the new values. Cells remove it before
     * adding it again, so a reused cell showing the same article leaves one registration, not two.
     */
    private ChangeListener changeListener = new ChangeListener(){

            @Override
            public void changed(ObservableValue os, Object o, Object t1) {
                ventaTable.getTable().refresh();
            }

    };

    /**
     * Header text with the chosen customer's trade name, or a prompt while none is chosen; the
     * listener on selectedClienteProperty keeps it in step.
     */
    private MaterialDisplayText clienteField;

    /**
     * Customer list shown in the dropdown built by getSelectClienteDialog, kept sorted by trade
     * name as rows arrive.
     */
    private MaterialTable<Cliente> clienteTable;

    /**
     * Search field whose text drives the DataFiltering of clienteTable.
     */
    private MaterialTextField filterText;
    
    /**
     * Article lines of the order. The constructor replaces its item list with one that has an
     * extractor, so quantity or price edits on a row count as list changes.
     */
    private MaterialTable<ArticleSale> ventaTable;

    /**
     * Null while a new order is being built, otherwise the order being shown. The constructor
     * reads it once to choose the layout, so later changes affect only code that reads the field
     * at run time, such as the row click menu and getVenta.
     */
    private Venta venta;
    
    /**
     * Running total of the rows, bound in the constructor; it is placed in the header only in
     * new-order mode.
     */
    private MaterialDisplayText sumaData;
    
    private MaterialTabs tabs;
    
    private MaterialTab statusTab;
    
    private MaterialTab generalTab;
    
    private MaterialTab articulosTab;
    
    private BorderPane mainPane;
    
    /**
     * Created on first use by selectedClienteProperty, so reach it through that method, not the
     * field.
     */
    private ObjectProperty<Cliente> selectedCliente;
        
    private RaisedButton selectCustomerButton;

    /**
     * Empty hook run after the cancel button clears the drawer and after a nota dialog closes;
     * subclasses can override it.
     */
    public void onCancelled(){
        
    }

    /**
     * Builds the filter field and customer table that getSelectClienteDialog places in its menu,
     * so it has to run before that method. The table is filled from FirebaseGlobal's client query
     * list and kept in step by a list listener, while fullList holds the unfiltered copy that the
     * filtering searches.
     */
    private void initClienteSelector(){
        filterText = new MaterialTextField("Buscar cliente");

        filterText.allowEverything();

        clienteTable = new MaterialTable<Cliente>(){

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
                // Each added row re-sorts the whole list, so the table stays alphabetical as
                // clients arrive.
                FXCollections.sort(clienteTable.getItemList(),new Comparator<Cliente>(){

                        @Override
                        public int compare(Cliente o1, Cliente o2) {
                            if (o1.getNombreComercial() != null && o2.getNombreComercial() != null) {
                                // Both names are trimmed and lowercased before comparing, e.g. "
                                // beta" sorts after "Alfa". If either name is null the pair counts
                                // as equal.
                                return o1.getNombreComercial().toLowerCase().trim().compareTo(o2.getNombreComercial().trim().toLowerCase());
                            }
                            return 0;
                        }

                    });

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }

        };

        // Unfiltered master copy of the clients; the filtering narrows clienteTable's item list
        // against it, so every add or remove has to touch both lists.
        ObservableList<Cliente> fullList = FXCollections.observableArrayList();
        
        DataFiltering<Cliente> filtering = new DataFiltering<Cliente>(clienteTable.getItemList(), new DataFilteringCallback<Cliente>(){

            @Override
            public void onSearchResolved(ArrayList<Cliente> list) {

            }

        }, fullList) {

            @Override
            public boolean filterObject(String string, Cliente item) {

                // Case-insensitive substring match on the trade name after trimming the search, so
                // " ACME " matches "Acme Corp". A null name counts as empty, so that client
                // matches only an empty search.
                return 
                (item.getNombreComercial() != null ? item.getNombreComercial() : "").toLowerCase().contains(string.trim().toLowerCase());

            }

        };

        filtering.setSearchField(filterText);

        clienteTable.setBlue();

        MaterialTableColumn nameColumn = new MaterialTableColumn<>("Cliente");

        nameColumn.setPrefWidth(400);

        clienteTable.widthProperty().addListener(new ChangeListener<Number>(){

                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    // Keeps the single column at 95% of the table width, e.g. a 500 px table gives
                    // a 475 px column.
                    nameColumn.setPrefWidth(newValue.doubleValue() * 0.95);
                }

            });

        nameColumn.setCellValueFactory(new PropertyValueFactory<>("nombreComercial"));

        clienteTable.getTable().getColumns().add(nameColumn);

        // Registered before the initial copy below, so clients the query delivers later still
        // reach both lists.
        FirebaseGlobal.getClienteQuery().getQueryList().addListener(new ListChangeListener<Cliente>() {

                @Override public void onChanged(ListChangeListener.Change<? extends Cliente> c) {

                    // next() is called once, so only the first sub-change of each notification is
                    // read; its added and removed parts are handled in turn.
                    if (c.next()) {

                        if (c.wasAdded()) {

                            for (Cliente cliente: c.getAddedSubList()) {

                                clienteTable.addItem(cliente);

                                fullList.add(cliente);

                            }

                        }

                        if (c.wasRemoved()) {

                            for (Cliente cliente: c.getRemoved()) {

                                // Removal matches by key rather than identity, and only the first
                                // match is removed, from the table and from fullList.
                                for (int i = 0;i < clienteTable.getItemList().size(); i++) {
                                    if (cliente.getKey().equals(clienteTable.getItemList().get(i).getKey())) {

                                        clienteTable.getItemList().remove(clienteTable.getItemList().get(i));
                                        break;
                                    }
                                }

                                for (int i = 0;i < fullList.size(); i++) {
                                    if (cliente.getKey().equals(fullList.get(i).getKey())) {

                                        fullList.remove(i);
                                        break;
                                    }
                                }

                            }

                        }

                    }
                }

            });

        // Copies the clients already loaded. If the query list changes during the loop, the
        // ConcurrentModificationException is swallowed and the copy stops where it was.
        try {

            for (Cliente cliente: FirebaseGlobal.getClienteQuery().getQueryList()) {
                clienteTable.addItem(cliente);

                fullList.add(cliente);

            }

        } catch (ConcurrentModificationException concurrent) {

        }

        clienteTable.setPrefWidth(500);
    }

    /**
     * Only swaps the field; the layout, tabs and header built by the constructor keep the mode
     * chosen there.
     */
    public void setVenta(Venta venta) {
        this.venta = venta;
    }

    public VentaDrawer() {

        this(null);

    }

    /**
     * A non-null v gives the viewing layout (tabs, key, stored total, print buttons, no save
     * button); null gives the editable layout with a live total and save button. setVentaData runs
     * last, so the header listener already exists when the stored customer is selected.
     */
    public VentaDrawer(Venta v) {
        this.venta = v;

        sumaData = new MaterialDisplayText("Total: " + Focus.moneda.format(0));

        ventaTable = new MaterialTable<ArticleSale>(){

            @Override
            public void onItemClicked(ArticleSale e, MouseEvent event) {

                // Reads the venta field at click time: the remove and change-price menu appears
                // only while building a new order, on a real row, and for the primary mouse
                // button.
                if (venta == null && e != null
                    && event.getButton().equals(MouseButton.PRIMARY)){
                    MaterialDropdownMenu menu = new MaterialDropdownMenu(
                        event.getScreenX(), event.getScreenY());
                    
                    menu.addItem(new MaterialDropdownMenuItem("Remover","ic_delete",true){

                            @Override
                            public void onItemClick() {
                                ventaTable.removeItem(e);

                            }

                        });
                    
                    MaterialDropdownMenuItem editPriceItem = new MaterialDropdownMenuItem("Cambiar precio","ic_edit",true){

                        @Override
                        public void onItemClick() {
                            MoneyTextField costoField = new MoneyTextField("Precio nuevo");

                            MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar precio","Escribe el nuevo precio del artículo:","Cambiar","Cancelar"){

                                @Override
                                public void onPositiveButton() {
                                    // Price is in the list extractor, so this change also re-runs
                                    // the total binding; refresh redraws the cells that show unit
                                    // price and amounts.
                                    e.setPrecio(costoField.getValue());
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

                            // Pressing Enter in the price field takes the same path as the Cambiar
                            // button.
                            costoField.setOnAction(new EventHandler<ActionEvent>(){

                                    @Override
                                    public void handle(ActionEvent event) {

                                        dialog.onPositiveButton();

                                    }

                                });
                            dialog.setCustomContent(costoField);
                            dialog.unhide();

                        }

                    };
                    AppFunction editPriceFunction = new AppFunction("ventas/editprice");
                    editPriceFunction.setNode(editPriceItem);

                    menu.addItem(editPriceItem);
                    menu.unhide();
                }

            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }

        };
        ventaTable.getTable().setPrefHeight(1080);
        // The extractor makes the list report an update whenever any row's quantity or price
        // property changes, which lets the total binding below recompute on edits, not only on
        // adds and removes.
        ventaTable.setItemList(FXCollections.observableArrayList((ArticleSale article) -> new Observable[]{article.cantidadProperty(),article.precioProperty()}));
        // Sums getImportePrecioCantidad over all rows, e.g. rows worth 120.0 and 30.5 give 150.5;
        // an empty list gives 0.
        DoubleBinding binding = Bindings.createDoubleBinding(() -> ventaTable.getItemList().stream().collect(Collectors.summingDouble(ArticleSale::getImportePrecioCantidad)),ventaTable.getItemList());
        ventaTable.getTable().setPrefHeight(1080);
        // Formats the total after the R.MONEDA prefix with grouping and two decimals in the
        // default locale, so 1234.5 shows as 1,234.50 in an English locale.
        sumaData.textProperty().bind(Bindings.format(R.MONEDA + " %,.2f",binding));
        MaterialTableColumn cantidadColumn = new MaterialTableColumn<>("Cantidad");
        cantidadColumn.setPrefWidth(60);
        cantidadColumn.setCellValueFactory(new PropertyValueFactory<>("cantidad"));
        cantidadColumn.setCellFactory(column -> {
                return new TableCell<Article,Long>(){

                        @Override
                        protected void updateItem(Long item, boolean empty) {
                            super.updateItem(item,empty);

                            if(item != null && !empty){
                                setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:18px;");
                                setText("" + item + " ");
                            }else{
                                setText(null);
                            }

                        }

                    };
            });

        TableColumn<ArticleSale,ArticleSale> qColumn = new TableColumn<ArticleSale,ArticleSale>("Artículo");
        qColumn.setPrefWidth(85);
        // Wraps the row item itself so the cell receives the whole ArticleSale, not a single
        // property.
        qColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<ArticleSale>(cellData.getValue()));

        qColumn.setCellFactory((column) -> {
                return new TableCell<ArticleSale,ArticleSale>(){

                        private VBox graphic = new VBox();
                        private MaterialDisplayText nameLabel = new MaterialDisplayText("");

                        {
                            nameLabel.setWrapText(true);
                            nameLabel.setFontSize(18);
                            nameLabel.setColorCode(MaterialColor.material.TEAL);

                            graphic.getChildren().addAll(nameLabel);

                            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                        }

                        private final Label createLabel(String color){
                            final Label label = new Label();
                            VBox.setVgrow(label, Priority.ALWAYS);
                            label.setMaxWidth(Double.MAX_VALUE);
                            label.setAlignment(Pos.CENTER);
                            return label;
                        }

                        @Override
                        public void updateItem(ArticleSale article, boolean empty) {
                            super.updateItem(article, empty);
                            if (article != null) {
                                // Watching quantity matters because this text is recomputed only
                                // in updateItem, which the refresh triggers.
                                article.cantidadProperty().removeListener(changeListener);
                                article.cantidadProperty().addListener(changeListener);

                                // Adds a plural s to the unit name above one, e.g. quantity 3 with
                                // unit caja shows "3 cajas", while 1 shows "1 caja".
                                if(article.getCantidad() > 1){

                                    nameLabel.setText(Focus.entero.format(article.getCantidad())
                                        + " " + article.getTipoUnidad() + "s");
                                        

                                }else{
                                    nameLabel.setText(Focus.entero.format(article.getCantidad())
                                        + " " + article.getTipoUnidad());
                                    

                                }

                                setGraphic(graphic);
                                
                            } else {
                                setGraphic(null);
                            }
                        }

                    };
            });

        TableColumn<ArticleSale,ArticleSale> parentColumn = new TableColumn<ArticleSale,ArticleSale>("Artículo");
        parentColumn.setPrefWidth(370);
        // Same whole-row wrapping as the quantity column, so one cell can show several fields.
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<ArticleSale>(cellData.getValue()));
        
        parentColumn.setCellFactory((column) -> {
                return new TableCell<ArticleSale,ArticleSale>(){

                        private VBox graphic = new VBox();
                        private MaterialDisplayText nameLabel = new MaterialDisplayText("");
                        
                        private MaterialDisplayText loteLabel;
                        private MaterialDisplayText parentLabel,unitLabel;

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

                            graphic.getChildren().addAll(nameLabel, unitLabel, parentLabel);

                            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                        }

                        private final Label createLabel(String color){
                            final Label label = new Label();
                            VBox.setVgrow(label, Priority.ALWAYS);
                            label.setMaxWidth(Double.MAX_VALUE);
                            label.setAlignment(Pos.CENTER);
                            return label;
                        }

                        @Override
                        public void updateItem(ArticleSale article, boolean empty) {
                            super.updateItem(article, empty);
                            if (article != null) {

                                // Description and price both appear in this cell, so both are
                                // watched; removing first keeps one listener per property when a
                                // cell is reused.
                                article.descriptionProperty().removeListener(changeListener);
                                
                                article.precioProperty().removeListener(changeListener);

                                article.descriptionProperty().addListener(changeListener);
                                
                                article.precioProperty().addListener(changeListener);

                                // The lines show the description with its content after c/, the
                                // unit price and the price amount, all read fresh on each update.
                                nameLabel.setText(article.getDescription()+ " c/" + article.getContenido());

                                unitLabel.setText("Precio unitario: " + Focus.moneda.format(article.getPrecio()));

                                parentLabel.setText("Importe precio: " + Focus.moneda.format(article.getImportePrecio()));
                                
                                if (article.getLote() != null) {
                                    loteLabel.setText("Lote: " + article.getLote().getKey() + " " + article.getLote().getMes().toSpanishString());
                                
                                } else {
                                    loteLabel.setText("Sin lote");
                                
                                }
                                
                                setGraphic(graphic);
                            } else {
                                setGraphic(null);
                            }
                        }

                    };
            
            });

        ventaTable.getTable().getColumns().addAll(qColumn,parentColumn);

        // Has to run before getSelectClienteDialog, which puts filterText and clienteTable in its
        // menu.
        initClienteSelector();

        ColorBox selectorBox = new ColorBox();

        MaterialIconButton cancelButton = new MaterialIconButton("ic_close");
        cancelButton.setOnClick(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {

                    // Cancel clears the rows and then the customer; if one was selected, setting
                    // null runs whenClienteNull through the header listener before onCancelled is
                    // called.
                    ventaTable.removeAllItems();

                    setSelectedCliente(null);

                    onCancelled();

                }

            });

        MaterialIconButton optionsButton = new MaterialIconButton("ic_more_vert");
        optionsButton.setOnClick(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {

                    MaterialDropdownMenu menu = new  MaterialDropdownMenu(optionsButton);

                    menu.addItem(new MaterialDropdownMenuItem("Limpiar lista","ic_delete",true){

                            @Override
                            public void onItemClick() {

                                ventaTable.removeAllItems();

                            }

                        });

                    menu.unhide();

                }

            });

        MaterialIconButton iconButton = new MaterialIconButton("ic_edit");

        // In viewing mode the customer edit button is taken out of layout as well as hidden, so it
        // leaves no gap.
        if (venta != null) {

            iconButton.setManaged(false);

            iconButton.setVisible(false);

        }
        
        

        // A customer picked in this dialog goes through setSelectedCliente, so the header listener
        // updates the name.
        ClienteSelectorDialog clienteDialog = new ClienteSelectorDialog(){

                @Override
                public void onClienteSelected(Cliente cliente) {

                    setSelectedCliente(cliente);

                }

            };

        iconButton.setOnAction(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {

                    clienteDialog.unhide();

                }

            });
        iconButton.setColorCode(MaterialColor.material.WHITE);

        clienteField = new MaterialDisplayText("Selecciona un cliente");
        // The property notifies only when its value actually changes, so whenClienteNull runs on a
        // change to null, not when null is set again.
        selectedClienteProperty().addListener(new ChangeListener<Cliente>(){

                @Override
                public void changed(ObservableValue<? extends Cliente> observable, Cliente oldValue, Cliente newValue) {

                    if (newValue != null) {

                        clienteField.setText(newValue.getNombreComercial());

                    } else {

                        clienteField.setText("Selecciona un cliente");

                        whenClienteNull();

                    }

                }

            });

        clienteField.setColorCode(MaterialColor.material.WHITE);
        clienteField.setFontSize(24);

        mainPane = new BorderPane();

        VBox ventaBox = new VBox(ventaTable);
        ventaBox.setPadding(new Insets(16));
        clienteField.setPadding(new Insets(0,0,0,12));

        // Grows to fill the free width, pushing the key and the menu and close buttons to the
        // right edge.
        HBox spanBox = new HBox();
        clienteField.setFontWeight(FontWeight.MEDIUM);
        HBox.setHgrow(spanBox,Priority.ALWAYS);

        MaterialDisplayText idField = new MaterialDisplayText("");

        // Only an existing order shows its key in the header; for a new one idField stays empty.
        if (venta != null) {

            idField.setText(venta.getKey());
            idField.setColorCode(new MaterialColor("#BBDEFB"));
            idField.setFontWeight(FontWeight.MEDIUM);
            idField.setPadding(new Insets(0,12,0,0));
            idField.setFontSize(22);

        }

        VBox cBox = new VBox();
        cBox.getChildren().addAll(
            new HBox(
                iconButton,clienteField, spanBox, idField, optionsButton,cancelButton));

        cBox.setPadding(new Insets(12));

        selectorBox.getChildren().add(cBox);
        
        // The live total appears only while building a new order; an existing order shows its
        // stored total instead.
        if (venta == null) {
            
            HBox span = new HBox(sumaData);
            span.setPadding(new Insets(0,0,0,16));
            
            sumaData.setFontWeight(FontWeight.MEDIUM);
            
            MaterialColor color = 
                    new MaterialColor("#FFFFFF");

            sumaData.setColorCode(color);

            selectorBox.getChildren().add(span);
            
        }

        // Viewing mode: each tab's action swaps mainPane's center, and General content is shown
        // first.
        if (venta != null) {
            
            tabs = new MaterialTabs(true);
            
            tabs.addTab("General");
            tabs.addTab("Status");
            tabs.addTab("Artículos");
            
            generalTab = tabs.getTabAt(0);
            statusTab = tabs.getTabAt(1);
            articulosTab = tabs.getTabAt(2);
            
            // The Artículos tab reuses the same ventaBox, which setVentaData fills with the stored
            // articles.
            articulosTab.setOnAction(new EventHandler<ActionEvent>(){

                    @Override
                    public void handle(ActionEvent event) {
                        
                        mainPane.setCenter(ventaBox);
                        
                    }

                });

            generalTab.setOnAction(new EventHandler<ActionEvent>(){

                    @Override
                    public void handle(ActionEvent event) {

                        mainPane.setCenter(new VentaGeneralInfo(venta, mainPane));

                    }

                });

            statusTab.setOnAction(new EventHandler<ActionEvent>(){

                    @Override
                    public void handle(ActionEvent event) {

                        mainPane.setCenter(new VentaStatusInfo(venta));

                    }

                });
            
            
            
            // Shows getImporteTotal from the stored order, not the sum that is bound for new
            // orders.
            MaterialDisplayText data = new MaterialDisplayText(
                Focus.moneda.format(venta.getImporteTotal()));
                            
            HBox span = new HBox();
            
            HBox.setHgrow(span, Priority.ALWAYS);
            
            MaterialIconButton pdfButton = new MaterialIconButton();

            pdfButton.setOnClick(new EventHandler<ActionEvent>(){

                    @Override
                    public void handle(ActionEvent event) {
                        // The PDF and print buttons call the same report method and differ only in
                        // the output constant; both pass false as the last flag, while the save
                        // flow passes true.
                        R.reports.printRealVentaReport(venta, R.reports.PDF, false);
                    }

                });

            pdfButton.setIcon("/ic_pdf.png");
            
            MaterialIconButton printButton = new MaterialIconButton();

            printButton.setOnClick(new EventHandler<ActionEvent>(){

                    @Override
                    public void handle(ActionEvent event) {
                        
                        R.reports.printRealVentaReport(venta, R.reports.IMPRESION, false);

                    }

                });
            
            printButton.setIcon("/ic_print.png");

            

            HBox dataBox = new HBox(data,span,pdfButton,printButton);
            selectorBox.getChildren().add(dataBox);
            dataBox.setPadding(new Insets(0, 20, 0, 20));
            
            
            data.setFontWeight(FontWeight.MEDIUM);

            MaterialColor color =
                new MaterialColor("#FFF59D");

            data.setColorCode(color);
            mainPane.setCenter(new VentaGeneralInfo(venta, mainPane));
            
        }

        selectorBox.setMinHeight(106);

        selectorBox.setColor(MaterialColor.material.GREEN.getStandardWebCode());

        ventaTable.setPrefHeight(1080);

        setRight();

        VBox box = new VBox();

        // Clearing the list is not offered for an existing order.
        if (venta != null) {

            optionsButton.setManaged(false);

            optionsButton.setVisible(false);

        }

        MaterialFloatingButton saveButton = new MaterialFloatingButton("ic_save");

        saveButton.setOnClick(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {

                    // A customer is required before anything else; this toast uses a duration of
                    // 8000, while the other toasts use the default.
                    if (getSelectedCliente() == null) {
                        new MaterialToast("Debes seleccionar un cliente para cerrar la venta",8000).unhide();
                                            
                        return;
                    }

                    // An empty article list stops the save with a toast; a customer is already
                    // known to be set here, so the article message is the one shown.
                    if (
                        getVentaTable().getItemList().size() <= 0
                        && getSelectedCliente() != null
                        ) {
                                            
                        if (getSelectedCliente() == null) {

                            new MaterialToast("No ha seleccionado un cliente para la orden de venta").unhide();
                                            
                        } else {

                            new MaterialToast("No ha agregado ningún artículo a la venta").unhide();
                                            
                        }

                    } else {

                        MaterialTextField dias =
                            new MaterialTextField("Días de crédito");

                        MaterialRadioButton facturaButton =
                            new MaterialRadioButton("F");

                        MaterialRadioButton remisionButton =
                            new MaterialRadioButton("R");

                        // One toggle group makes F and R exclusive, with F selected first, so the
                        // order type starts as factura.
                        ToggleGroup group = new ToggleGroup();
                        facturaButton.setToggleGroup(group);
                        remisionButton.setToggleGroup(group);
                        facturaButton.setPadding(new Insets(0,8,0,0));
                        facturaButton.setSelected(true);
                        remisionButton.setPadding(new Insets(0,0,0,8));
                        HBox cajaRadio =
                            new HBox(facturaButton,remisionButton);
                                                
                        cajaRadio.setAlignment(Pos.CENTER);

                        cajaRadio.setPadding(new Insets(8));

                        dias.setPadding(new Insets(8));

                        dias.lockLetters();

                        // The positive action builds and saves the order; Enter in the days field
                        // also runs it.
                        MaterialConfirmDialog dialog =
                            new MaterialConfirmDialog("Registrar orden de venta", "Ingresa los días de crédito tras el envío del lote:","Registrar","Cancelar"){

                                @Override
                                public void onPositiveButton() {

                                    Cliente selectedCliente =
                                        getSelectedCliente();

                                    // A customer and non-blank days are both required; blank days
                                    // fall through to the toast at the end.
                                    if (selectedCliente != null
                                        && !dias.getTrimmedText().equals("")) {

                                        // This local venta shadows the drawer's field, which stays
                                        // null in new-order mode.
                                        Venta venta = new Venta();

                                        // Stores the result of getSpawn, not the Cliente itself.
                                        venta.setCliente(selectedCliente.getSpawn());

                                        if (facturaButton.isSelected()) {
                                        venta.setTipo(Venta.TIPO_FACTURA);
                                        } else if (remisionButton.isSelected()){
                                        venta.setTipo(Venta.TIPO_REMISION);
                                        }

                                        // The days text has to parse as an int, e.g. "30" gives 30
                                        // days.
                                        venta.setDias(
                                            Integer.parseInt(dias.getTrimmedText()));

                                        // Copies every row into the order in table order before
                                        // the table is cleared below.
                                        for (int i = 0; i < getVentaTable().getItemList().size(); i++) {
                                            ArticleSale a = getVentaTable().getItemList().get(i);

                                            venta.addArticle(a);
                                        }

                                        // Asks for an autoincremented key; the callback receives
                                        // that key and the saved order.
                                        venta.saveToFirebase(true, new FirebaseAutoincrementCallback<Venta>(){

                                                @Override
                                                public void onInsertedToFirebase(String key, Venta venta) {
                                                    
                                                    System.err.println("SAVED TO FIREBASE SUCCESS!");
                                                    System.out.println("Key " + key);

                                                    // For each line, the Article found by id records the
                                                    // new key and the line through addEnventa, and only
                                                    // enVentaProperty is sent in the update.
                                                    for(ArticleSale a : venta.getArticles()){
                                                        Article o = FirebaseGlobal.findArticle(a.getId());

                                                        o.addEnventa(key,a);

                                                        System.out.println("Original " + o.getKey());
                                                        o.updateToFirebase(o.enVentaProperty());
                                                    }

                                                    // Posted through Platform.runLater so the report
                                                    // runs on the JavaFX application thread.
                                                    Platform.runLater(new Runnable(){

                                                            @Override
                                                            public void run() {
                                                                R.reports.printRealVentaReport(venta, R.reports.PDF, true);
                                                            }

                                                        });

                                                }

                                            });
                                                                                        
                                        System.err.println("CALLED SAVE TO FIREBASE!!! FROM VENTA SALTETABPANE.JAVA LINE 227");

                                        // The form is reset as soon as the save is requested,
                                        // without waiting for the callback; clearing the customer
                                        // also runs whenClienteNull.
                                        setSelectedCliente(null);

                                        getVentaTable().removeAllItems();

                                        dismiss();

                                    } else {

                                         // Reached when the days field is blank; the message names
                                         // the selected customer.
                                         new MaterialToast("Escribe los días de crédito para la orden de venta del cliente " + getSelectedCliente().getNombreComercial() + ":").unhide();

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

                        // Enter in the days field submits the dialog directly.
                        dias.setOnAction(new EventHandler<ActionEvent>(){

                                @Override
                                public void handle(ActionEvent event) {

                                    dialog.onPositiveButton();

                                }

                            });

                        dialog.setCustomContent(new VBox(cajaRadio,dias));

                        dialog.unhide();

                    }

                }

            });

        // Only new-order mode shows the article list at once and gets the save button.
        if (venta == null) {
            
            mainPane.setCenter(ventaBox);
            
            HBox buttBox = new HBox(saveButton);
            buttBox.setPadding(new Insets(12));
            buttBox.setAlignment(Pos.CENTER);
            mainPane.setBottom(buttBox);
            
        }
        
        box.getChildren().addAll(selectorBox, mainPane);
        // Date changes from the month selector are ignored in this drawer.
        MaterialMonthSelector monthSelector = new MaterialMonthSelector(){

                @Override
                public void onDateChanged(Fecha fecha) {
                    
                }

        };

        box.getChildren().add(monthSelector);

        getChildren().add(box);

        setDrawerWidth(510);
        
        // Runs after the layout and header listener exist, so loading an order shows its articles
        // and customer name.
        setVentaData(v);
        
    }
    
    /**
     * The tab queries and selectors below need a drawer built with a venta; otherwise the tab
     * fields are null and these calls throw NullPointerException.
     */
    public boolean isGeneralSelected(){
        
        return generalTab.isSelected();
        
    }
    
    public void selectGeneralTab(){
        
        generalTab.select();
        
    }
    
    public void selectArticulosTab(){
        
        articulosTab.select();
        
    }
    
    public void selectStatusTab(){
        
        statusTab.select();
        
    }
    
    public boolean isArticulosSelected(){
        
        return articulosTab.isSelected();
        
    }
    
    public boolean isStatusSelected(){
        
        return statusTab.isSelected();
        
    }

    public Venta getVenta() {
        return venta;
    }

    /**
     * Merges a sale into an existing row when the ids match ignoring case and the lots match,
     * otherwise appends it. The lot is cleared first, so only rows without a lot can merge.
     * Example: a row with id A1, no lot and quantity 2, plus a sale a1 of 3, becomes one row of 5,
     * and the sale object is not added.
     */
    public void addArticle(ArticleSale sale) {
        sale.setLote(null);
                                    
        boolean add = true;
                                    
        for (ArticleSale a : getVentaTable().getItemList()) {
                    
            if ((a.getId().equalsIgnoreCase(sale.getId())) 
                                                
                    && ((a.getLote() != null && sale.getLote() != null && a.getLote().getKey().equals(sale.getLote().getKey())) || (a.getLote()==null && sale.getLote() == null))) {
                
                // Raising the quantity fires the extractor, so the total and the quantity text
                // update.
                a.setCantidad(a.getCantidad() + sale.getCantidad());

                add = false;
                break;
            }
        
        }
                                    
        if (add) {
                                        
            getVentaTable().getItemList().add(sale);
                
        }

    }

    public MaterialTable<ArticleSale> getVentaTable() {

        return ventaTable;

    }

    public void whenClienteNull() {

    }
    
    /**
     * Loads the stored articles and selects the client whose key equals the order's customer id;
     * if the client list has no match yet, no customer is selected.
     */
    private void setVentaData(Venta v) {
        
        if (v != null) {
            
            ventaTable.addItems(v.getArticles());
            
            for (Cliente cliente: FirebaseGlobal.getClienteQuery().getQueryList()) {
            
                if (cliente.getKey().equals(v.getCliente().getId())) {
                    
                    setSelectedCliente(cliente);
                    
                    break;
                }
            
            }
        
        }
        
    }

    /**
     * Lazy creation means the first call, even during construction, makes the property, and every
     * later call returns the same one.
     */
    public ObjectProperty<Cliente> selectedClienteProperty() {
        if (selectedCliente == null) {
            selectedCliente = new SimpleObjectProperty<Cliente>(this, "selectedCliente");
        }
        return selectedCliente;
    }

    /**
     * Null means no customer is chosen; the save flow checks this first.
     */
    public Cliente getSelectedCliente() {
        return selectedClienteProperty().get();
    }

    public void setSelectedCliente(Cliente c) {
        selectedClienteProperty().set(c);
    }
    
    /**
     * Builds a dropdown anchored at node with the filter field, the shared customer table and a
     * Nueva nota button. filterText and clienteTable are the same nodes on every call, and a
     * JavaFX node has one parent, so a new call moves them into the new menu.
     */
    public MaterialDropdownMenu getSelectClienteDialog(Region node, EventHandler<ActionEvent> accion) {

        MaterialLabel label =
            new MaterialLabel("Selecciona un cliente");

        VBox floatingBox = new VBox(filterText, clienteTable);
        clienteTable.setPrefHeight(400);
        floatingBox.setPadding(new Insets(0,0,12,0));

        RaisedButton notaButton = new RaisedButton("Nueva nota");
        notaButton.setColorCode(MaterialColor.material.GREEN);
        
        AppFunction nota = new AppFunction("ventas/nota");
        nota.setNode(notaButton);

        MaterialDropdownMenu menu =
            new MaterialDropdownMenu(node);

        selectCustomerButton = new RaisedButton("Nueva orden");

        AppFunction nuevos =  new AppFunction("ventas/nuevo");
        nuevos.setNode(selectCustomerButton);

        // Nueva orden takes the highlighted client, runs accion if one was given, and closes the
        // menu; with no row selected it only shows a toast.
        selectCustomerButton.setOnAction(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event) {

                    if (clienteTable.getSelectedItem() != null) {

                        setSelectedCliente(clienteTable.getSelectedItem());

                        if (accion != null) {

                            accion.handle(event);

                        }

                        menu.hideMenu();

                    } else {

                        new MaterialToast("Debes seleccionar un cliente").unhide();

                    }

                }

            });
        
        notaButton.setOnAction(new EventHandler<ActionEvent>(){

                @Override
                public void handle(ActionEvent event){

                    if (clienteTable.getSelectedItem() != null) {

                        setSelectedCliente(clienteTable.getSelectedItem());

                        // When the nota dialog closes, the customer is cleared and onCancelled
                        // runs, leaving the drawer with no selection.
                        NotaVentaDialog dialog = new NotaVentaDialog(getSelectedCliente()){

                            @Override
                            public void onDialogHidden() {
                                setSelectedCliente(null);
                                onCancelled();
                            }

                        };

                        dialog.unhide();

                        menu.hideMenu();

                    } else {

                        new MaterialToast("Debes seleccionar un cliente").unhide();

                    }
                
                }
                
            });

        // Stacks the list and the nota button in one right-aligned box, added to the menu as a
        // single item.
        VBox ffloatingBox = new VBox(floatingBox,new HBox(notaButton));
        ffloatingBox.setPadding(new Insets(8,16,8,16));
        ffloatingBox.setAlignment(Pos.CENTER_RIGHT);

        menu.addNodeAsItem(ffloatingBox);
        menu.setDropdownWidth(400);

        return menu;
    }

}

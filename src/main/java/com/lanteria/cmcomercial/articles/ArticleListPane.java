/*
 * A JavaFX pane that lists articles in an ArticleGrid and wraps it with a left filter drawer, a
 * totals box and a right-side drawer that depends on the current mode. The mode property is the
 * central switch: each change clears the quote flags, sets the parent title, places the matching
 * compra, venta, transfer or quote drawer on the right, and refreshes the grid so every card
 * rebuilds its mode-specific buttons through getExternalButtons. Those buttons open a small
 * quantity menu and push an ArticleSale into the drawer that is already showing, which is why a
 * drawer must have been created by entering its mode first. Warehouse and price-list selectors
 * feed the grid through bound properties. The quote drawer prices the visible articles from a
 * price list or a percentage over cost, gathers email recipients, and sends a Cotizacion. An Excel
 * import writes per-warehouse inventory to the Firebase path "/article-inventory/<id>".
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.ArticleGrid;
import com.lanteria.cmcomercial.ArticleReporteDialog;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.Cliente;
import com.lanteria.cmcomercial.ClienteSelectorDialog;
import com.lanteria.cmcomercial.Cotizacion;
import com.lanteria.cmcomercial.ExcelArticle;
import com.lanteria.cmcomercial.ExistenciaData;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.TransferDrawer;
import com.lanteria.cmcomercial.stickers.BarcodeDialog;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.venta.CompraDrawer;
import com.lanteria.cmcomercial.venta.VentaDrawer;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.layouts.MaterialEditableLayout;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.EmailRecipient;
import com.lanteria.material.utils.ExcelFile;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.ItemComparator;
import com.lanteria.material.utils.NotifyingThread;
import com.lanteria.material.utils.ThreadCompleteListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.velvezo.Focus;
import org.velvezo.StringTrimmer;

public class ArticleListPane extends BorderPane
{
    
    /**
     * Mode keys compared by the listener in modeProperty and by getExternalButtons. A string that
     * matches none of them changes neither the title nor the right side, but the grid is still
     * refreshed.
     */
    public static final String MODE_NORMAL = "NORMAL";
    public static final String MODE_COMPRA = "COMPRA";
    public static final String MODE_VENTA = "VENTA";
    public static final String MODE_TRANSFER = "TRANSFER";
    public static final String MODE_AJUSTAR = "AJUSTAR";
    public static final String MODE_COTIZAR = "COTIZAR";
    

    /**
     * Created lazily by modeProperty, so getMode returns null until the first setMode.
     * getExternalButtons treats a null mode like MODE_NORMAL and gives the cards no extra buttons.
     */
    private StringProperty mode;

    /**
     * Each drawer is built on the first entry into its mode by its getter and then reused, so
     * re-entering a mode shows the same instance. The addItemTo* methods read these fields
     * directly rather than calling the getters, so items can only be added once the mode has been
     * entered at least once.
     */
    private CompraDrawer compraDrawer;
    private TransferDrawer transferDrawer;
    private VentaDrawer ventaDrawer;
    
    private ArticleQuery query;
    
    private MaterialFloatingButton fab;
    
    /**
     * Title target for mode changes. It is null when a constructor without a layout is used, and
     * every use is guarded for that case.
     */
    private MaterialEditableLayout parentLayout;
    
    private void ponerDerecha(Node nv) {
        setRight(nv);
    }
    
    /**
     * Clears the highlight and no-quote flags that the quote-mode card buttons set. It walks the
     * grid's full item list rather than the filtered public list, so hidden articles are reset
     * too. It runs on every non-null mode change, so flags never carry from one quote session into
     * the next mode.
     */
    private void clearCotizacion(){
        if (grid != null){
            for (Article art: grid.getItemList()){
                art.setNoCotizar(false);
                art.setHighlight(false);
            }
        }
    }
    
    /**
     * The anonymous subclass sends both cancel and missing-client callbacks back to MODE_NORMAL.
     * Through the mode listener, that removes the drawer from the right side and refreshes the
     * grid.
     */
    private CompraDrawer getCompraDrawer(){
        if (compraDrawer == null){
            compraDrawer = new CompraDrawer(){
                @Override
                public void onCancelled() {
                    setMode(MODE_NORMAL);
                }   

                @Override
                public void whenClienteNull() {
                    setMode(MODE_NORMAL);
                }
                
            
            };
        }
        return compraDrawer;
    }
    
    /**
     * Cancelling a transfer returns to MODE_NORMAL, which clears the right side through the mode
     * listener.
     */
    private TransferDrawer getTransferDrawer(){
        if (transferDrawer == null){
            transferDrawer = new TransferDrawer(){
                @Override
                public void onCancelled() {
                    setMode(MODE_NORMAL);
                }
                
            };
        }
        return transferDrawer;
    }
    
    /**
     * The sale drawer returns to MODE_NORMAL on cancel and when it reports no client, in the same
     * way as the purchase drawer.
     */
    private VentaDrawer getVentaDrawer(){
        if (ventaDrawer == null){
            ventaDrawer = new VentaDrawer(){
                @Override
                public void onCancelled() {
                    setMode(MODE_NORMAL);
                }

                @Override
                public void whenClienteNull() {
                    setMode(MODE_NORMAL);
                }
            };
        }
        return ventaDrawer;
    }
    
    /**
     * The listener runs only when the value actually changes, so calling setMode with the current
     * mode clears nothing and does not refresh. The order inside matters: the flags are cleared
     * first, then the title and right side are set, and the grid refresh comes last so the cards
     * read the new mode when they rebuild their buttons.
     */
    public StringProperty modeProperty(){
        if (mode == null){
            mode = new SimpleStringProperty(this, "mode");
            mode.addListener(new ChangeListener<String>(){
                @Override
                public void changed(ObservableValue<? extends String> observable
                    , String oldValue, String newValue) 
                {
                    // Each branch pairs a title with its right-side node. MODE_NORMAL and
                    // MODE_AJUSTAR both leave the right side empty and differ only in the title.
                    if (newValue != null){
                        clearCotizacion();
                        switch (newValue){
                            case MODE_COMPRA:{
                                // parentLayout comes from the constructor and is null when the
                                // no-argument constructors are used; then no title is set.
                                if (parentLayout != null) parentLayout.setTitle("Compra de artículos");
                                setRight(getCompraDrawer());
                                break;
                            } 
                            case MODE_VENTA:{
                                if (parentLayout != null) parentLayout.setTitle("Venta de artículos");
                                setRight(getVentaDrawer());
                                break;
                            }
                            case MODE_COTIZAR:{
                                if (parentLayout != null) parentLayout.setTitle("Cotización");
                                setRight(getCotizacionDrawer());
                                break;
                            }
                            case MODE_TRANSFER:{
                                if (parentLayout != null) parentLayout.setTitle("Transferencia");
                                setRight(getTransferDrawer());
                                break;
                            }
                            case MODE_NORMAL:{
                                if (parentLayout != null) parentLayout.setTitle("Artículos");
                                setRight(null);
                                break;
                            }
                            case MODE_AJUSTAR:{
                                if (parentLayout != null) parentLayout.setTitle("Ajuste");
                                setRight(null);
                                break;
                            }
                        }
                    }
                    else{
                        // A null mode resets the title to "Artículos" and clears the right side,
                        // both inside the parentLayout check.
                        if (parentLayout != null){
                            parentLayout.setTitle("Artículos");
                            setRight(null);
                        }
                    }
                    
                    
                    // Rebuilds the cards so getExternalButtons is asked again under the new mode.
                    // grid is assigned in the constructor, so a mode change is expected only after
                    // construction has finished.
                    grid.forceRefreshGrid();
                }
            });
        }
        return mode;
    }
    
    /**
     * Goes through modeProperty so the listener is installed before the first value is stored.
     */
    public void setMode(String val){
        modeProperty().set(val);
    }
    public String getMode(){
        return modeProperty().get();
    }

    
    /**
     * The constructors chain down to the two-argument form, passing null for the filter and, here,
     * for the layout as well.
     */
    public ArticleListPane(){
        this(null);
    }
    public ArticleListPane(MaterialEditableLayout parentLayout){
        this(null, parentLayout);
    }
    
    /**
     * Values for order. The order toggle button flips between them, and the sort selector reads
     * them to choose between a comparator's ascending and descending forms.
     */
    private static int ASCENDING = 0;
    private static int DESCENDING = 1;
    
    private int order = ASCENDING; //Direction of the list
    
    private SortedList<Article> sortedData;
    /**
     * Pressing Enter in this field copies its text into the search property that the grid
     * receives. Typing alone does not change the filter.
     */
    private MaterialTextField searchField;
    
    private void setupDescriptionFilter()
    {
        FilteredList<Article> filteredData = new FilteredList<>(grid.getItemList(), info ->
        {
            return true;
        });
        
        // Set the filter Predicate whenever the filter changes.
        searchField.textField().textProperty().addListener(new ChangeListener<String>(){
            @Override
            public void changed(ObservableValue<? extends String> observable
                , String oldValue, String newValue) 
            {
                filteredData.setPredicate(info ->
                {
                    // If filter text is empty, display all articles.
                    if (newValue == null || newValue.trim().isEmpty())
                        return true;
                    
                    // Compare the description and the id of every article with filter text.
                    String lowerCaseFilter = StringTrimmer.trim(newValue).toLowerCase();
                             
                    if (info.getDescription().toLowerCase().contains(lowerCaseFilter))
                    {
                        return true; // Filter matches description.
                    }
                    else
                    {
                        try
                        {
                            int id = Integer.parseInt(StringTrimmer.trim(newValue));
                            if (id != Integer.parseInt(info.getId()))
                                return false;
                            else
                                return true;
                        }
                        catch (NumberFormatException ex)
                        {}
                        
                        return false; // Does not match.
                    }
                });
            }
        });
        
        // Wrap the FilteredList in a SortedList. 
        sortedData = new SortedList(filteredData);
        
        sortedData.addListener(new ListChangeListener<Article>(){
            @Override
            public void onChanged(ListChangeListener.Change<? extends Article> c) {
                if (c.next())
                {
                    if (searchField.getText().trim().equals(""))
                        return;
                        
                    if (sortedData.size() == 1)
                    {
                        
                    }
                    else
                    {
                            
                    }
                }
            }
        });
    }
    
    private ChangeListener<Boolean> checkBoxListener = new ChangeListener<Boolean>(){
        @Override
        public void changed(ObservableValue<? extends Boolean> observable
            , Boolean oldValue, Boolean newValue) 
        {
            
        }
    };
    
    
    private MaterialStandardDrawer drawer;
    /**
     * Holds the available article comparators. A selection change applies the ascending or
     * descending comparator of the chosen item to the grid, according to order.
     */
    private MaterialSelector<Comparador> selector;
    
    /**
     * Article status checkboxes, all selected at construction, shown in a dropdown from the
     * check-box button. getDisponiblesList turns their state into status keys.
     */
    private MaterialCheckBox disponibles;
    private MaterialCheckBox transitando;
    private MaterialCheckBox nodisponibles;
    private MaterialCheckBox prospectos;
    
    
    /**
     * Read-only totals fields. initTotal writes them through Platform.runLater, always as decimal
     * strings.
     */
    private MaterialEditableText costoText;
    private MaterialEditableText precioText;
    private MaterialEditableText piezasText;
    
    private void testEmail(){
      String to = "destinatario@correo.example";//change accordingly  
      String from = "remitente@correo.example";//change accordingly  
      String host = "localhost";//or IP address  
      
     //Get the session object  
      Properties properties = System.getProperties();  
      properties.setProperty("mail.smtp.host", host);  
      Session session = Session.getDefaultInstance(properties);  

     //compose the message  
      try{  
         MimeMessage message = new MimeMessage(session);  
         message.setFrom(new InternetAddress(from));  
         message.addRecipient(Message.RecipientType.TO,new InternetAddress(to));  
         message.setSubject("This is the Subject Line!");  
         message.setText("Mensaje de Pedro prueba de Java");  

         // Send message  
         Transport.send(message);
         System.out.println("Sent message successfully....");  
      }
      catch (MessagingException mex) {
         mex.printStackTrace();
      }
    }
    
    
    /**
     * Returns null when nothing is selected. The constructor selects index 2, so normally there is
     * a selection.
     */
    public Comparador getActualComparador(){
        return selector.getSelectionModel().getSelectedItem();
    }
        
    /**
     * Maps each selected status checkbox to its key, always in the same order: disponible,
     * transito, no_disponible, prospecto. With every box cleared the result is an empty list, not
     * null.
     */
    private ArrayList<String> getDisponiblesList(){
        ArrayList<String> lista = new ArrayList<>();
        if (disponibles.isSelected()){
            lista.add("disponible");
        }
        if (transitando.isSelected()){
            lista.add("transito");
        }
        if (nodisponibles.isSelected()){
            lista.add("no_disponible");
        }
        if (prospectos.isSelected()){
            lista.add("prospecto");
        }
        return lista;
        
    }
    
    
    /**
     * Chooses which quantity initTotal sums. DISPONIBLE uses getDisponible and FISICA uses the
     * physical stock from getExistencia.
     */
    private static int DISPONIBLE = 1;
    private static int FISICA = 2;
    
    /**
     * Set only by the tipo selector in the totals menu, followed at once by a fresh initTotal.
     */
    private int TIPO = DISPONIBLE;
    
    
    private ArticleGrid grid;
    
    /**
     * One info pane is reused. showArticleInfo wraps it in a new StackPane on each call, and its
     * back button puts listPane back in the center.
     */
    private ArticleInfoPane artPane;
    /**
     * Left-side drawer that holds the search field, filter checkboxes, ordering, the warehouse and
     * price-list selectors, and the action buttons.
     */
    private MaterialStandardDrawer filterDrawer;
    
    private MaterialSelector<String> tipoSelector;
    
    /**
     * The normal center content. It is kept so the info pane's back action can restore it without
     * rebuilding the grid.
     */
    private StackPane listPane;
    
    /**
     * The grid's almacen property is bound one-way to this property, so setSelectedAlmacen from
     * the warehouse selector reaches the grid.
     */
    private ObjectProperty<Bodega> selectedAlmacen;
    /**
     * Passed to the grid at construction. Its listener saves the chosen list key as the default in
     * the shared settings.
     */
    private ObjectProperty<ListaPrecios> selectedLista;
    
    /**
     * Created on first use and then kept, so articles clicked in the grid accumulate in one dialog
     * until it is opened from "Imprimir códigos".
     */
    private BarcodeDialog barcodeDialog;
    
    
    /**
     * Totals cover only the grid's public list, that is, what the current filters let through. The
     * Double properties serve as mutable holders that the runLater callback can capture. Example
     * under DISPONIBLE: articles with 3 units at cost 10 and 2 units at cost 5 give 5 pieces and
     * cost 3*10 + 2*5 = 40.
     */
    private void initTotal(){
        
        DoubleProperty sumaPiezas = new SimpleDoubleProperty();
        sumaPiezas.set(0);
        DoubleProperty sumaPrecios = new SimpleDoubleProperty();
        sumaPrecios.set(0);
        DoubleProperty sumaCostos = new SimpleDoubleProperty();
        sumaCostos.set(0);
    
        // The tipo selector is created before the grid. If it reports its first selection at once,
        // this method runs with grid still null and the totals are written as zero.
        if (grid != null){
            if (TIPO == DISPONIBLE){
                for (Article a: grid.getPublicList()){
                    sumaPiezas.set(a.getDisponible() + sumaPiezas.get());
                    sumaCostos.set((a.getDisponible() * a.getCosto()) + sumaCostos.get());
                }
            }
            else if (TIPO == FISICA){
                for (Article a: grid.getPublicList()){
                    sumaPiezas.set(a.getExistencia().getFisica() + sumaPiezas.get());
                    sumaCostos.set((a.getExistencia().getFisica() * a.getCosto()) + sumaCostos.get());
                }
            }
        }
    
        
        
        // The text fields are updated on the JavaFX thread, because this method also runs from
        // list-change callbacks.
        Platform.runLater(new Runnable(){
            @Override
            public void run() {
                costoText.setText(sumaCostos.get() + "");
                precioText.setText(sumaPrecios.get() + "");
                piezasText.setText(sumaPiezas.get() + "");
            }
        });
    }
    
    
    /**
     * A null article is ignored and the list stays in the center. Otherwise the info pane replaces
     * the list until its back button restores listPane.
     */
    public void showArticleInfo(Article article){
        if (article != null)
        {
            StackPane pane = new StackPane(artPane);
            pane.setAlignment(Pos.TOP_RIGHT);
            artPane.setArticle(article);
            setCenter(pane);  
        }
    }
    
    /**
     * The build order matters. The totals fields and the tipo selector exist before initTotal can
     * run, the grid is built before listeners are attached to it, and the warehouse and list
     * bindings plus their default selections come after the grid, so they reach it through the
     * bound properties.
     */
    public ArticleListPane(Query filter, MaterialEditableLayout parentLayout) 
    { 
        // getItemList returns null because the items come from the bodega query bound below.
        // Choosing a warehouse stores it in selectedAlmacen, which the grid's almacen property
        // follows.
        MaterialFullSelector<Bodega> almacenSelector = new MaterialFullSelector<Bodega>("Almacén"){
            @Override
            public String getItemString(Bodega val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(Bodega val) {
                setSelectedAlmacen(val);
            }

            @Override
            public ArrayList getItemList() {
                return null;
            }
            
        
        };
        // Items are filled from the price-list query on the next line. A selection goes to
        // selectedLista, whose listener saves its key as the default list.
        MaterialFullSelector<ListaPrecios> listaSelector = new MaterialFullSelector<ListaPrecios>("Lista de precios"){
            @Override
            public String getItemString(ListaPrecios val) {
                return val.getNombre();
            }

            @Override
            public void onItemSelectedChange(ListaPrecios val) {
                setSelectedLista(val);
            }

            @Override
            public ArrayList getItemList() {
                return null;
            }
        
        };
        
        FirebaseGlobal.getListasQuery().bindObservableList(listaSelector.getSelector().getItems());
        
        // Stored before anything in the constructor can change the mode, so mode titles have their
        // target.
        this.parentLayout = parentLayout;
        
        HBox totalBox = new HBox();
        
        // Registers the totals box under the "article/totales" function key.
        AppFunction totalFunction = new AppFunction("article/totales");
        totalFunction.setNode(totalBox);
        
        costoText = new MaterialEditableText("Costo");
        precioText = new MaterialEditableText("Precio");
        piezasText = new MaterialEditableText("Piezas");
        MaterialLabel tipoLabel = new MaterialLabel("Totales");
        // "Disponibles" selects DISPONIBLE and any other value selects FISICA, so "Físicas" sums
        // physical stock. Each change recomputes the totals right away.
        tipoSelector = new MaterialSelector<String>(tipoLabel){
            @Override
            public void onSelectionChange(String valor) {
                if (valor.equals("Disponibles")){
                    TIPO = DISPONIBLE;
                    initTotal();
                }
                else{
                    TIPO = FISICA;
                    initTotal();
                }
            }
        };
        
        tipoSelector.addItem("Disponibles");
        tipoSelector.addItem("Físicas");
        
        VBox tipoBox = new VBox(tipoLabel, tipoSelector);
        // Makes "Disponibles" the starting totals type.
        tipoSelector.getSelectionModel().select(0);
        tipoSelector.setPrefWidth(200);
        tipoBox.setPadding(new Insets(8));
        
        
        // Each click builds a new dropdown and places the same tipoBox node in it, so the tipo
        // selection survives between openings.
        MaterialIconButton editButton = new MaterialIconButton("ic_edit");
        editButton.setColorCode(MaterialColor.material.INDIGO);
        editButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                MaterialDropdownMenu menu = new MaterialDropdownMenu(editButton);
                menu.addNodeAsItem(tipoBox);
                menu.unhide();
                
            }
        });
        
        // Costs use the money format and pieces the integer format. The fields are display-only
        // because only initTotal writes them.
        costoText.setTextFormat(Focus.moneda);
        costoText.setPrefWidth(300);
        precioText.setPrefWidth(300);
        piezasText.setPrefWidth(300);
        piezasText.setTextFormat(Focus.entero);
        precioText.setTextFormat(Focus.moneda);
        costoText.setEditable(false);
        precioText.setEditable(false);
        piezasText.setEditable(false);
        
        
        
        totalBox.getChildren().addAll(editButton, costoText, precioText, piezasText);
        
        setPadding(new Insets(2, 0, 0, 0));
        
        
        // Opens the new-article dialog. The button is registered under the "article/nuevo"
        // function at the end of the constructor.
        fab = new MaterialFloatingButton("ic_plus");
        fab.setOnClick(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                new NewArticleDialog().unhide();
            }
        });
        
        searchField = new MaterialTextField("Buscar artículo");
    
        // These filter checkboxes start selected, except "Inactivos", so inactive articles are
        // hidden by default.
        MaterialCheckBox dispCheck = new MaterialCheckBox("Disponibles");
        MaterialCheckBox noDispCheck = new MaterialCheckBox("No disponibles");
        MaterialCheckBox mayoCheck = new MaterialCheckBox("Mayoristas");
        MaterialCheckBox noMayoCheck = new MaterialCheckBox("No mayoristas");
        MaterialCheckBox inactiveCheck = new MaterialCheckBox("Inactivos");
        
        dispCheck.setSelected(true);
        noDispCheck.setSelected(true);
        mayoCheck.setSelected(true);
        noMayoCheck.setSelected(true);
        inactiveCheck.setSelected(false);
        
        dispCheck.setPadding(new Insets(12, 8, 12, 8));
        noDispCheck.setPadding(new Insets(12, 8, 12, 8));
        mayoCheck.setPadding(new Insets(12, 8, 12, 8));
        noMayoCheck.setPadding(new Insets(12, 8, 12, 8));
        inactiveCheck.setPadding(new Insets(12, 8, 12, 8));
        
        // The grid receives the live selected properties under these keys, not snapshots, so later
        // toggling of a box reaches the grid through the same property.
        Map<String, BooleanProperty> ca = new HashMap<>();
        ca.put("disponibles", dispCheck.selectedProperty());
        ca.put("no-disponibles", noDispCheck.selectedProperty());
        ca.put("mayoristas", mayoCheck.selectedProperty());
        ca.put("no-mayoristas", noMayoCheck.selectedProperty());
        ca.put("inactive", inactiveCheck.selectedProperty());
        
        // Starts empty and changes only when Enter is pressed in the search field.
        StringProperty searchProp = new SimpleStringProperty();
        searchProp.set("");
        
        searchField.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                searchProp.set(searchField.textField().getText());
            }
        });
        
        // The warehouse name is passed as a string binding that is recomputed whenever the
        // warehouse selection changes. It yields the lowercased name of the selected warehouse,
        // for example "méxico" for "México", and "principal" when nothing is selected.
        grid = new ArticleGrid(searchProp, Bindings.createStringBinding(new Callable<String>(){
                @Override
                public String call() throws Exception {
                    if (almacenSelector.getSelector().getSelectionModel().getSelectedItem() != null){
                        return almacenSelector.getSelector().getSelectionModel().getSelectedItem().getNombre().toLowerCase();
                    }
                    else{
                        return "principal";
                    }
                }
            
            }, almacenSelector.getSelector().getSelectionModel().selectedItemProperty()), selectedListaProperty(), ca){
            // Called by the grid for each card, with the card pane carrying its Article as user
            // data. It returns a purchase, transfer or sale button, or the quote controls,
            // according to the current mode, and null otherwise. Because the mode listener
            // refreshes the grid, the buttons always follow the latest mode.
            @Override
            public VBox getExternalButtons(final Pane artPacne) {
                
                // Purchase: the button opens a quantity menu on the card. Enter in the field and
                // the "Listo" button do the same thing: they truncate the value to int and add it
                // to the purchase drawer, then close the menu.
                if (getMode() != null && getMode().equals(MODE_COMPRA)){
                    MaterialFloatingButton compraButton = new MaterialFloatingButton("");
                    compraButton.setIcon("/ic_creada.png");
                    compraButton.getStyleClass().add("action-button");
                    compraButton.setMini(true);
                    compraButton.setOnAction(new EventHandler<ActionEvent>(){
                        @Override
                        public void handle(ActionEvent event) {
                            // The article is read at click time from the card's user data, so a
                            // card reused for another article adds the current one. Without user
                            // data, nothing is added and an error is logged.
                            final Article article = artPacne.getUserData() != null ?(Article)artPacne.getUserData() : null;
                            if (article == null){
                                System.err.println("Error adding to Compra");
                                return;
                            }
                            
                            MaterialDropdownMenu menu = new MaterialDropdownMenu(artPacne);
                            MoneyTextField cantidadField = new MoneyTextField("Cantidad a comprar");
                            cantidadField.setAlignment(Pos.CENTER_LEFT);
                            MaterialDisplayText infoText = new MaterialDisplayText("Ingresa la cantidad de piezas que se solicitarán en la compra:");
                            infoText.setWrapText(true);
                            infoText.setPadding(new Insets(16));
                            cantidadField.setPadding(new Insets(16));
                            menu.addNodeAsItem(infoText);
                            menu.addNodeAsItem(cantidadField);
                            
                            final RaisedButton listo = new RaisedButton("Listo");
                                    
                            cantidadField.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent event) {
                                    // The cast truncates, so 2.9 becomes 2. A value that truncates
                                    // to 0 becomes 1 inside addItemToCompraList.
                                    addItemToCompraList(article, (int)cantidadField.getValue());
                                    menu.hideMenu();
                                }
                            });
                            
                            listo.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent event) {
                                    addItemToCompraList(article, (int)cantidadField.getValue());
                                    menu.hideMenu();
                                }
                            });
                            
                            HBox boxListo = new HBox(listo);
                            boxListo.setPadding(new Insets(8));
                            menu.addNodeAsItem(boxListo);
                            
                            menu.unhide();
                        }
                    });
                    compraButton.setColorCode(MaterialColor.material.BLUE);
                    
                    return new VBox(compraButton);
                }
                else if (getMode() != null && getMode().equals(MODE_TRANSFER)){
                    MaterialFloatingButton compraButton = new MaterialFloatingButton("");
                    compraButton.setIcon("/ic_creada.png");
                    compraButton.getStyleClass().add("action-button");
                    compraButton.setColorCode(MaterialColor.material.BROWN);
                    compraButton.setMini(true);
                    compraButton.setOnAction(new EventHandler<ActionEvent>(){
                        @Override
                        public void handle(ActionEvent event) {
                            final Article article = artPacne.getUserData() != null ? (Article)artPacne.getUserData() : null;
                            if (article == null){
                                System.err.println("Error adding to Transfer");
                                return;
                            }
                            
                            MaterialDropdownMenu menu = new MaterialDropdownMenu(artPacne);
                            MoneyTextField cantidadField = new MoneyTextField("Cantidad a transferir");
                            cantidadField.setAlignment(Pos.CENTER_LEFT);
                            MaterialDisplayText infoText = new MaterialDisplayText("Ingresa la cantidad de piezas por transferir:");
                            infoText.setWrapText(true);
                            infoText.setPadding(new Insets(16));
                            cantidadField.setPadding(new Insets(16));
                            menu.addNodeAsItem(infoText);
                            menu.addNodeAsItem(cantidadField);
                            
                            final RaisedButton listo = new RaisedButton("Listo");
                                    
                            cantidadField.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent event) {
                                    addItemToTransferList(article, (int)cantidadField.getValue());
                                    menu.hideMenu();
                                }
                            });
                            
                            listo.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent event) {
                                    addItemToTransferList(article, (int)cantidadField.getValue());
                                    menu.hideMenu();
                                }
                            });
                            
                            HBox boxListo = new HBox(listo);
                            boxListo.setPadding(new Insets(8));
                            menu.addNodeAsItem(boxListo);
                            
                            menu.unhide();
                        }
                    });
                    
                    return new VBox(compraButton);
                }
                else if (getMode() != null && getMode().equals(MODE_VENTA)){
                    MaterialFloatingButton ventaButton = new MaterialFloatingButton("");
                    ventaButton.setIcon("/ic_creada.png");
                    ventaButton.getStyleClass().add("action-button");
                    ventaButton.setMini(true);
                    ventaButton.setColorCode(MaterialColor.material.GREEN);
                    ventaButton.setOnAction(new EventHandler<ActionEvent>(){
                        @Override
                        public void handle(ActionEvent event) {
                            final Article article = artPacne.getUserData() != null ? (Article)artPacne.getUserData() : null;
                            if (article == null){
                                System.err.println("Error adding to Venta");
                                return;
                            }
                            
                            MaterialDropdownMenu menu = new MaterialDropdownMenu(artPacne);
                            MoneyTextField cantidadField = new MoneyTextField("Cantidad a vender");
                            cantidadField.setAlignment(Pos.CENTER_LEFT);
                            MaterialDisplayText infoText = new MaterialDisplayText("Ingresa la cantidad de piezas que se venderán:");
                            infoText.setWrapText(true);
                            infoText.setPadding(new Insets(16));
                            cantidadField.setPadding(new Insets(16));
                            menu.addNodeAsItem(infoText);
                            menu.addNodeAsItem(cantidadField);
                            
                            final RaisedButton listo = new RaisedButton("Listo");
                                    
                            cantidadField.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent event) {
                                    addItemToVentaList(article, (int)cantidadField.getValue());
                                    menu.hideMenu();
                                }
                            });
                            
                            listo.setOnAction(new EventHandler<ActionEvent>(){
                                @Override
                                public void handle(ActionEvent event) {
                                    addItemToVentaList(article, (int)cantidadField.getValue());
                                    menu.hideMenu();
                                }
                            });
                            
                            HBox boxListo = new HBox(listo);
                            boxListo.setPadding(new Insets(8));
                            menu.addNodeAsItem(boxListo);
                            
                            menu.unhide();
                        }
                    });
                    
                    return new VBox(ventaButton);
                }
                else if (getMode() != null && getMode().equals(MODE_COTIZAR)){
                    
                    MoneyTextField precioField = new MoneyTextField("Precio");
                    precioField.setFocusFormat(Focus.moneda);
                    precioField.textField().setPrefWidth(400);
                    precioField.setId("cotizar_field");
                    
                    
                    ColorBox col = new ColorBox();
                    col.getChildren().add(precioField);
                    col.setColor("#ECEFF1");
                    final Article article = artPacne != null ? (Article)artPacne.getUserData() : null;
                    
                    MaterialFloatingButton lightButton = new MaterialFloatingButton("");
                    lightButton.setIcon("/ic_linterna.png");
                    lightButton.getStyleClass().add("action-button");
                    lightButton.setColorCode(MaterialColor.material.AMBER);
                    lightButton.setMini(true);
                    lightButton.setOnClick(new EventHandler<ActionEvent>(){
                        @Override
                        public void handle(ActionEvent event) {
                            // The highlight is read and flipped on the article currently attached
                            // to the card, not on a value captured when the buttons were built.
                            final Article article = artPacne.getUserData() != null ? (Article)artPacne.getUserData() : null;
                            if (article != null){
                                if (!article.getHighlight()){
                                    article.setHighlight(true);
                                }
                                else{
                                    article.setHighlight(false);
                                }
                            }
                        }
                    }); 
                    MaterialFloatingButton noButton = new MaterialFloatingButton("ic_close");
                    noButton.getStyleClass().add("action-button");
                    noButton.setColorCode(MaterialColor.material.RED);
                    noButton.setMini(true);
                    noButton.setOnClick(new EventHandler<ActionEvent>(){
                        @Override
                        public void handle(ActionEvent event) {
                            // Marks or unmarks the article as excluded. The flag travels into the
                            // quote as the sale's noCotizar value.
                            final Article article = artPacne.getUserData() != null ? (Article)artPacne.getUserData() : null;
                            if (article != null){
                                if (!article.getNoCotizar()){
                                    article.setNoCotizar(true);
                                }
                                else{
                                    article.setNoCotizar(false);
                                }
                            }
                        }
                    });
                    HBox lightBox = new HBox(lightButton);
                    lightBox.setPadding(new Insets(8, 0, 8, 0));
                    return new VBox(col, lightBox, noButton);
                }
                else{
                    return null;
                }
                
            }
            // A click on a card queues the article in the barcode dialog, in any mode.
            @Override
            public void onItemClicked(MouseEvent event, Article article) {
                getBarcodeDialog().addArticles(article);
            }

            @Override
            public void onInfoButtonClicked(MouseEvent event, Article article) {
                // The info button replaces the list with the article detail pane.
                showArticleInfo(article);
            }
        };
        
        
        // One-way binding, so the grid's warehouse can be changed only through selectedAlmacen.
        grid.almacenProperty().bind(selectedAlmacenProperty());
        
        // Only the first change block is examined. Totals are recomputed when rows were added or
        // removed and the totals box is visible. Pure reorders do not trigger it, which is fine
        // because sums do not depend on order.
        grid.getPublicList().addListener(new ListChangeListener<Article>(){
            @Override
            public void onChanged(javafx.collections.ListChangeListener.Change<? extends Article> c) {
                
                if (c.next() && (c.wasAdded() || c.wasRemoved()) && totalBox.isVisible()){
                    
                    initTotal();
                }
                
            }
        });
        // The back action restores the saved listPane, so grid state such as scroll position and
        // filters is kept.
        artPane = new ArticleInfoPane(){
            @Override
            public void onBackClicked(ActionEvent event) {
                ArticleListPane.this.setCenter(listPane);
            }

            
        
        };
        
        // The left drawer is 240 pixels wide and is installed with setLeft further down.
        filterDrawer = new MaterialStandardDrawer();
        filterDrawer.setDrawerWidth(240);
        drawer = new MaterialStandardDrawer();
        
        filterDrawer.setPrefHeight(1080);
        ColorBox colorBox = new ColorBox();
        filterDrawer.setNode(colorBox);
        
        VBox.setVgrow(colorBox, Priority.ALWAYS);
        colorBox.setColor("#E0F2F1");
        
        // Keeps the detail pane showing the selected article. A null selection leaves the last
        // article in place.
        grid.addSelectedItemChangeListener(new ChangeListener<Article>(){
            @Override
            public void changed(ObservableValue<? extends Article> observable, Article oldValue, Article newValue) {
                if (newValue != null)
                    artPane.setArticle(newValue);
            }
        });
        
        
        
        // First totals pass, now that the grid exists.
        initTotal();
        
        // The list sits in a bottom-right-aligned StackPane, which becomes the center and the
        // target of the info pane's back action.
        listPane = new StackPane(new VBox(grid));
        
        listPane.setPadding(new Insets(0, 0, 0, 4));
        listPane.setAlignment(Pos.BOTTOM_RIGHT);
        VBox box = new VBox();
        setCenter(listPane);
        MaterialIconButton icon = new MaterialIconButton();
        icon.setIcon("/downward.png");
        box.setPrefHeight(100);
        MaterialLabel ordenLabel;
        ordenLabel = new MaterialLabel("Orden");
        box.setPadding(new Insets(16));
        drawer.setRight();
        StackPane panes = new StackPane(drawer);
        panes.setPadding(new Insets(16, 0, 0, 0));
        drawer.setRight();
        setLeft(filterDrawer);
        drawer.setDrawerWidth(420);
        
        // Applies the comparator of the chosen item at once, in the direction held by order. order
        // starts as ASCENDING.
        selector = new MaterialSelector<Comparador>(){
            @Override
            public void onSelectionChange(Comparador valor){
                if (order == ASCENDING){
                    grid.setComparator(valor.getAscendingComparator());
                }
                else{
                    grid.setComparator(valor.getDescendingComparator());
                }
            }

            @Override
            public String getDataString(Comparador data) {
                return (data.getDisplayName());
            }
        };
        
        // Flips the direction, swaps the arrow icon to match, and reapplies the current
        // comparator, so the grid resorts without a new selection. With nothing selected, only the
        // icon and the flag change.
        icon.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                if (order == ASCENDING){
                    order = DESCENDING;
                    icon.setIcon("/upward.png");
                }
                else{
                    order = ASCENDING;
                    icon.setIcon("/downward.png");
                }
                
                if (selector.getSelectionModel().getSelectedItem() != null){
                    if (order == ASCENDING){
                        grid.setComparator(selector.getSelectionModel().getSelectedItem().getAscendingComparator());
                    }
                    else{
                        grid.setComparator(selector.getSelectionModel().getSelectedItem().getDescendingComparator());
                    }
                }
            }
        });
        
        
        // Index 2 picks the third comparator as the default sort, so the comparator list needs at
        // least three entries.
        selector.addItems(ArticleComparators.getArticleComparators());
        selector.getSelectionModel().select(2);
        selector.setPrefWidth(150);
        selector.setLabel(ordenLabel);
        icon.setColorCode(MaterialColor.material.BLUE);
        
        
        // The search field accepts any characters and is the first control in the left drawer.
        searchField.allowEverything();
        searchField.setPadding(new Insets(4, 12, 0, 0));
        searchField.setPrefWidth(400);
        
        // Each status box starts selected and carries the shared checkBoxListener.
        disponibles = new MaterialCheckBox("Disponibles");
        disponibles.setSelected(true);
        disponibles.selectedProperty().addListener(checkBoxListener);
        transitando = new MaterialCheckBox("En tránsito");
        transitando.setSelected(true);
        transitando.selectedProperty().addListener(checkBoxListener);
        nodisponibles = new MaterialCheckBox("Sin disponibilidad");
        nodisponibles.setSelected(true);
        nodisponibles.selectedProperty().addListener(checkBoxListener);
        prospectos = new MaterialCheckBox("Prospectos");
        prospectos.setSelected(true);
        prospectos.selectedProperty().addListener(checkBoxListener);
        
        disponibles.setPrefWidth(160);
        transitando.setPrefWidth(160);
        nodisponibles.setPrefWidth(160);
        prospectos.setPrefWidth(160);
        FlowPane checkBox = new FlowPane(disponibles, transitando, nodisponibles, prospectos);
        MaterialIconButton checkButton = new MaterialIconButton();
        checkButton.setIcon("/check-box.png");
        checkButton.setColorCode(MaterialColor.material.GREEN);
        new MaterialTooltip("Seleccionar tipos de artículos", checkButton);
        
        // Each click builds a new dropdown around the same FlowPane, so the box states persist
        // between openings.
        checkButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                MaterialDropdownMenu menu = new MaterialDropdownMenu(checkButton);
                
                menu.addNodeAsItem(checkBox);
                checkBox.setPadding(new Insets(16));
                menu.unhide();
            }
        });
        
        
        RaisedButton accionesButton = new RaisedButton("Acciones");
        
        // Builds a fresh administration menu on each click. The items call report actions in
        // R.reports, open the report dialog, or open the shared barcode dialog with the articles
        // queued by card clicks.
        MaterialIconButton repButton = new MaterialIconButton("ic_menu");
        repButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                MaterialDropdownMenu menud = new MaterialDropdownMenu(repButton);
                
                MaterialDropdownMenuItem chekarAleatorio = new MaterialDropdownMenuItem("Chequeo aleatorio"){
                    @Override
                    public void onItemClick() {
                        // Passes 15 as the argument to the random-code report.
                        R.reports.saveArticleRandomCodes(15);
                    }
                };
                
                MaterialDropdownMenuItem inventario = new MaterialDropdownMenuItem("Inventario actual"){
                    @Override
                    public void onItemClick() {
                        R.reports.saveAllArticlesInventory();
                    }
                };
                
                MaterialDropdownMenuItem inventarioCosto = new MaterialDropdownMenuItem("Inventario con costo"){
                    @Override
                    public void onItemClick() {
                        R.reports.saveAllArticlesCostInventory();
                    }
                };
                
                MaterialDropdownMenuItem greporte = new MaterialDropdownMenuItem("Reporte"){
                    @Override
                    public void onItemClick() {
                        new ArticleReporteDialog().unhide();
                    }
                };
                
                MaterialDropdownMenuItem inventarioDias = new MaterialDropdownMenuItem("Inventario días mayoreo"){
                    @Override
                    public void onItemClick() {
                        R.reports.saveAllArticlesDiasInventory();
                    }
                };
                
                MaterialDropdownMenuItem printBarcodes = new MaterialDropdownMenuItem("Imprimir códigos"){
                    @Override
                    public void onItemClick() {
                        getBarcodeDialog().unhide();
                    }
                };
               
                menud.addItem(chekarAleatorio);
                menud.addItem(inventario);
                menud.addItem(inventarioCosto);
                menud.addItem(greporte);
                menud.addItem(inventarioDias);
                menud.addItem(printBarcodes);
                
                
                menud.unhide();
                
            }
        });
        
        new MaterialTooltip("Administración", repButton);
        
        // The administration menu button is registered under the "article/report" function.
        AppFunction functAd = new AppFunction("article/report");
        
        repButton.setColorCode(MaterialColor.material.TEAL);
        functAd.setNode(repButton);
        
        // The warehouse selector is filled from the bodega query, then "Principal" is selected by
        // name. If nothing is selected, the grid's warehouse binding falls back to "principal".
        FirebaseGlobal.getBodegaQuery().bindObservableList(almacenSelector.getSelector().getItems());
        almacenSelector.getSelector().getSelectionModel().select(FirebaseGlobal.findBodegaByName("Principal"));
        
        // The saved default list is preselected only if lists are already loaded when the pane is
        // built. The selectedLista listener saves each later choice as the new default.
        if (listaSelector.getSelector().getItems().size() >0){
            listaSelector.getSelector().getSelectionModel().select(FirebaseGlobal.findLista(FirebaseGlobal.settings.getDefaultListId()));
        }
        
        
        
        almacenSelector.getSelector().setPrefWidth(400);
        listaSelector.getSelector().setPrefWidth(400);
        selector.setPrefWidth(400);
        // The sort label, the selector and the direction button sit together on one row of the
        // left drawer.
        HBox ordenSel = new HBox(new VBox(ordenLabel, selector), icon);
        ordenSel.setAlignment(Pos.BOTTOM_LEFT);
        ordenSel.setPadding(new Insets(12, 0, 12, 0));
        
        // Each mode button sits in its own HBox so the actions menu can attach a click filter to
        // the box. The button's action only sets the mode, and the mode listener does the rest.
        RaisedButton comprarButton = new RaisedButton("Comprar");
        final HBox comprarBox = new HBox(comprarButton);
        comprarButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                setMode(MODE_COMPRA);
            }
        });
        
        comprarButton.setPrefWidth(300);
        comprarButton.setColorCode(MaterialColor.material.BLUE);
        
        RaisedButton transferirButton = new RaisedButton("Transferir");
        final HBox transferirBox = new HBox(transferirButton);
        transferirButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                setMode(MODE_TRANSFER);
            }
        });
        
        transferirButton.setPrefWidth(300);
        transferirButton.setColorCode(MaterialColor.material.BROWN);
        
        RaisedButton cotizarButton = new RaisedButton("Cotizar");
        final HBox cotizarBox = new HBox(cotizarButton);
        cotizarButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                setMode(MODE_COTIZAR);
            }
        });
        
        cotizarButton.setPrefWidth(300);
        cotizarButton.setColorCode(MaterialColor.material.TEAL);
        
        RaisedButton venderButton = new RaisedButton("Vender");
        venderButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                setMode(MODE_VENTA);
            }
        });
        
        final HBox venderBox = new HBox(venderButton);
        venderButton.setPrefWidth(300);
        venderButton.setColorCode(MaterialColor.material.GREEN);
        
        
        // Each opening builds a new menu and adds a click filter to each mode box. A filter runs
        // before the button's own handling, so picking a mode also closes the menu that holds it.
        accionesButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                final MaterialDropdownMenu accionesMenu = new MaterialDropdownMenu(accionesButton);
                
                comprarBox.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
                    @Override
                    public void handle(MouseEvent event) {
                        accionesMenu.hideMenu();
                    }
                });
                cotizarBox.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
                    @Override
                    public void handle(MouseEvent event) {
                        accionesMenu.hideMenu();
                    }
                });
                venderBox.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
                    @Override
                    public void handle(MouseEvent event) {
                        accionesMenu.hideMenu();
                    }
                });
                transferirBox.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>(){
                    @Override
                    public void handle(MouseEvent event) {
                        accionesMenu.hideMenu();
                    }
                });
                
                accionesMenu.addNodeAsItem(comprarBox);
                accionesMenu.addNodeAsItem(venderBox);
                accionesMenu.addNodeAsItem(transferirBox);
                accionesMenu.addNodeAsItem(cotizarBox);
                
                accionesMenu.unhide();
            }
        });
        
        HBox accionesBox = new HBox(accionesButton);
        accionesButton.setPrefWidth(300);
        accionesButton.setColorCode(MaterialColor.material.INDIGO);
        accionesBox.setPadding(new Insets(8));
        
        // Same action as the floating add button: opens a new NewArticleDialog.
        RaisedButton agregarArticuloButton = new RaisedButton("Nuevo artículo");
        agregarArticuloButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                new NewArticleDialog().unhide();
            }
        });
        HBox agregarArticuloBox = new HBox(agregarArticuloButton);
        agregarArticuloButton.setPrefWidth(300);
        agregarArticuloButton.setColorCode(MaterialColor.material.LIGHT_GREEN);
        
        agregarArticuloBox.setPadding(new Insets(8));
        
      
        
        RaisedButton excel = new RaisedButton("Excel");
        excel.setColorCode(MaterialColor.material.LIGHT_GREEN);
        // Reads an .xlsx file chosen by the user. Each row becomes an ExcelArticle, and the
        // resulting list is written to Firebase by updateNewExistencias.
        excel.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                FileChooser chooser = new FileChooser();
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Excel", "*.xlsx"));
                ExcelFile<ExcelArticle> ex = new ExcelFile<ExcelArticle>(chooser.showOpenDialog(MaterialDesign.primary)){
                    @Override
                    public ExcelArticle getItemData(Map<String, Object> data) {
                        try
                        {
                            ExcelArticle article = new ExcelArticle();
                            // Numbers can come from the sheet as decimals, so the id is parsed as
                            // a double and then formatted with the integer format, for example
                            // 1234.0 becomes the integer form of 1234.
                            article.setId(Focus.entero.format(Double.parseDouble(data.get("id").toString())));
                            article.setBarras(data.get("barras").toString());
                            article.setDescription(data.get("descripcion").toString());
                            // Quantities are truncated to int, so 4.7 becomes 4. A missing column
                            // produces a NullPointerException on toString, which is caught, and
                            // that row comes back as null.
                            article.setPrincipal((int) Double.parseDouble(data.get("principal").toString()));
                            article.setMexico((int)Double.parseDouble(data.get("mexico").toString()));
                            article.setPunto((int) Double.parseDouble(data.get("punto de venta").toString()));
                            article.setExhibidor((int)  Double.parseDouble(data.get("exhibidor").toString()));
                            article.setCaduco((int) Double.parseDouble(data.get("caduco").toString()));
                            article.setMaltrato((int)  Double.parseDouble(data.get("maltratado").toString()));
                            return article;
                        }
                        catch (NullPointerException ex){
                            System.err.println("Error in article." );
                        }
                         return null;
                        
                        
                    }
                    
                
                };
                
                List<ExcelArticle> arts = ex.readDataFile();
                System.err.println(arts.size());
                updateNewExistencias(arts);
            }
        });
        
        // Order of the controls in the left drawer, top to bottom. dispCheck through noMayoCheck
        // drive the grid filters through the map ca.
        VBox ccc = new VBox(searchField, dispCheck, noDispCheck, mayoCheck, noMayoCheck, ordenSel, almacenSelector, listaSelector, repButton, agregarArticuloBox, accionesBox  );
        colorBox.getChildren().add(ccc);
        ccc.setPadding(new Insets(16));
        HBox.setHgrow(ccc, Priority.ALWAYS);
        ccc.setAlignment(Pos.TOP_LEFT);
        
        AppFunction appNew = new AppFunction("article/nuevo");
        appNew.setNode(fab);
    }
    
    public MaterialFloatingButton getFAB(){
        return fab;
    }
   
    /**
     * Builds, for each imported article, a map of six location keys to ExistenciaData and writes
     * the whole map to "/article-inventory/<id>". setValueAsync replaces whatever was stored at
     * that path, and the write is not awaited.
     */
    public void updateNewExistencias(List<ExcelArticle> exc){
        
        for (ExcelArticle art: exc){
            HashMap<String, ExistenciaData> data = new HashMap<>();
            
            ExistenciaData principalData = new ExistenciaData();
            principalData.setCantidad(art.getPrincipal());
            data.put("principal", principalData);
            
            ExistenciaData puntoData = new ExistenciaData();
            puntoData.setCantidad(art.getPunto());
            data.put("punto de venta", puntoData);
            
            ExistenciaData mexicoData = new ExistenciaData();
            mexicoData.setCantidad(art.getMexico());
            // The stored key is the accented "méxico", while the value was read from the
            // unaccented "mexico" column of the sheet.
            data.put("méxico", mexicoData);
            
            ExistenciaData caducoData = new ExistenciaData();
            caducoData.setCantidad(art.getCaduco());
            data.put("caduco", caducoData);
            
            ExistenciaData maltratadoData = new ExistenciaData();
            maltratadoData.setCantidad(art.getMaltrato());
            data.put("maltratado", maltratadoData);
            
            ExistenciaData exData = new ExistenciaData();
            exData.setCantidad(art.getExhibidor());
            data.put("exhibidor", exData);
            
            Firebase.getReference("/article-inventory/" + art.getId()).setValueAsync(data);
        }
        
        
    }
    
    /**
     * Created lazily so the constructor can bind the grid to it before any warehouse is chosen.
     */
    public ObjectProperty<Bodega> selectedAlmacenProperty(){
        if (selectedAlmacen == null){
            selectedAlmacen = new SimpleObjectProperty(this, "selectedAlmacen");
        }
        return selectedAlmacen;
    }
    
    
    public void setSelectedAlmacen(Bodega val){
        selectedAlmacenProperty().set(val);
    }
    public Bodega getSelectedAlmacen(){
        return selectedAlmacenProperty().get();
    }
    /**
     * Created lazily, with a listener that writes each non-null list's key to settings as the
     * default list id. The constructor reads that id back to preselect the list.
     */
    public ObjectProperty<ListaPrecios> selectedListaProperty(){
        if (selectedLista == null){
            selectedLista = new SimpleObjectProperty(this, "selectedLista");
            selectedLista.addListener(new ChangeListener<ListaPrecios>(){
                @Override
                public void changed(ObservableValue<? extends ListaPrecios> observable
                    , ListaPrecios oldValue, ListaPrecios newValue) 
                {
                    if (newValue != null){
                        FirebaseGlobal.settings.setDefaultListId(newValue.getKey());
                    }
                }
            });
        }
        return selectedLista;
    }
    public void setSelectedLista(ListaPrecios val){
        selectedListaProperty().set(val);
    }
    public ListaPrecios getSelectedLista(){
        return selectedListaProperty().get();
    }
    
    
    /**
     * A quantity of 0 becomes 1. Without a sale drawer, which exists only after sale mode was
     * entered, the call logs and returns. Each call adds a new line, even for an article already
     * in the drawer.
     */
    private void addItemToVentaList(Article article, int cantidad){
        if (cantidad == 0){
            cantidad = 1;
        }
        
        if (ventaDrawer == null){
            System.err.println("The VentaDrawer is null");
            return;
        }
        
        
        ArticleSale art = article.getArticleSale();
        art.setCantidad(cantidad);
        ventaDrawer.addArticle(art);
        
    }
    
    /**
     * Merges by id, ignoring case. If the article is already listed with 3 units and 2 more are
     * added, the existing line becomes 5 and no new line is added.
     */
    private void addItemToTransferList(Article article, int cantidad){
        if (cantidad == 0){
            cantidad = 1;
        }
        
        if (transferDrawer == null){
            System.err.println("The TransferDrawer is null");
            return;
        }
        
        ArticleSale art = article.getArticleSale();
        art.setCantidad(cantidad);
        
        boolean add = true;
        
        for (ArticleSale a: transferDrawer.getTransferTable().getItemList()){
            if (a.getId().equalsIgnoreCase(art.getId())){
                a.setCantidad(a.getCantidad() + art.getCantidad());
                add = false;
                break;
            }
        }
        
        if (add){
            transferDrawer.getTransferTable().addItem(art);
        }
    }
    
    /**
     * Merges only into a line for the same id that has no lote. If the only matching line has a
     * lote, the article is added as a new line.
     */
    private void addItemToCompraList(Article article, int cantidad){
        if (cantidad == 0){
            cantidad = 1;
        }
        
        if (compraDrawer == null){
            System.err.println("The CompraDrawer is null");
            return;
        }
        
        ArticleSale art = article.getArticleSale();
        art.setCantidad(cantidad);
        
        boolean add = true;
        
        for (ArticleSale a: compraDrawer.getArticlesTable().getItemList()){
            if (a.getId().equalsIgnoreCase(art.getId()) && a.getLote() == null){
                a.setCantidad(a.getCantidad() + art.getCantidad());
                add = false;
                break;
            }
        }
        
        if (add){
            compraDrawer.getArticlesTable().addItem(art);
        }
    }
    
    /**
     * Created on first use so the same dialog collects articles across clicks.
     */
    private BarcodeDialog getBarcodeDialog(){
        if (barcodeDialog == null){
            barcodeDialog = new BarcodeDialog();
        }
        return barcodeDialog;
    }
    
    /**
     * Sets each article's quote price to cost plus the given percent of cost. With cost 80 and 25,
     * the price is 80 + 80 * 0.25 = 100. It runs over the full item list, not only the visible
     * rows.
     */
    private void setPercent(double percent){
        for (Article sale: grid.getItemList()){
            sale.setPrecioCotizacion(sale.getCosto() + (sale.getCosto() * (percent /100)));
        }
    }
    /**
     * For each article in the full item list, looks up its stored record by id and takes that
     * list's amount as the quote price.
     */
    private void setPrices(ListaPrecios lista){
        
        for (Article sale: grid.getItemList()){
            sale.setPrecioCotizacion(lista.getCantidad(FirebaseGlobal.findArticle(sale.getId())));
        }
    }
    
    /**
     * Built on the first entry into quote mode and reused afterwards, so the recipients stay
     * between quote sessions.
     */
    private MaterialStandardDrawer cotizacionDrawer;
    
    
    
    /**
     * Recipients of the quote. Clicking a row removes it, and every add path checks for duplicate
     * emails first.
     */
    private MaterialDesignTable<EmailRecipient> emailTable;
    
    /**
     * Lays out the quote drawer: a price-list selector with a close button, percentage pricing,
     * seller and client recipient pickers, inclusion checkboxes, manual email entry, the recipient
     * table, and the send button.
     */
    public MaterialStandardDrawer getCotizacionDrawer(){
        
        if (cotizacionDrawer == null){
            // Both inclusion options start cleared, so by default only articles with net wholesale
            // stock above zero and a positive quote price are quoted.
            final MaterialCheckBox dispCheckbox = new MaterialCheckBox("Incluir no disponibles");
            final MaterialCheckBox precioCheckbox = new MaterialCheckBox("Incluir con precio $ 0.00");
            cotizacionDrawer = new MaterialStandardDrawer();
            cotizacionDrawer.setRight();
            cotizacionDrawer.setPrefHeight(1080);
            cotizacionDrawer.setDrawerWidth(510);
            
            
            // Choosing a list copies its prices into every article's quote price. The select(0)
            // below can apply the first list's prices as soon as the drawer is built, if lists are
            // already loaded.
            MaterialFullSelector<ListaPrecios> precios = new MaterialFullSelector<ListaPrecios>("Poner precios"){
                @Override
                public String getItemString(ListaPrecios val) {
                    return val.getNombre();
                }

                @Override
                public void onItemSelectedChange(ListaPrecios val) {
                    if (val != null){
                        setPrices(val);
                    }
                }

                @Override
                public ArrayList<ListaPrecios> getItemList() {
                    ArrayList<ListaPrecios> pp = new ArrayList<>();
                    return pp;
                }
            };
            FirebaseGlobal.getListasQuery().bindObservableList(precios.getSelector().getItems());
            precios.getSelector().getSelectionModel().select(0);
            precios.setPadding(new Insets(12));
            
            // Closing goes back to MODE_NORMAL, which removes this drawer and clears the quote
            // flags.
            MaterialIconButton closeButton = new MaterialIconButton("ic_close");
            closeButton.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    setMode(MODE_NORMAL);
                }
            });
            
            MaterialFullSelector<User> vendedores = new MaterialFullSelector<User>("Vendedores"){
                @Override
                public String getItemString(User val) {
                    return val.getName() + ", " + val.getEmail();
                }

                @Override
                public void onItemSelectedChange(User val) {
                }

                @Override
                public ArrayList<User> getItemList() {
                    return null;
                }
            };
            
            RaisedButton agregarVendedorButton = new RaisedButton("Agregar");
            
            // Adds every active user that has an email. An address already in the table is
            // skipped: each existing email is trimmed before it is compared with the new one.
            RaisedButton todosVendedores = new RaisedButton("Todos");
            todosVendedores.setColorCode(MaterialColor.material.PURPLE);
            todosVendedores.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    for (User us: FirebaseGlobal.getUserQuery().getQueryList()){
                        boolean add = true;
                        
                        if (!us.isActive() || us.getEmail() == null)
                            continue;
                        
                        EmailRecipient recip = new EmailRecipient();
                        recip.setTipo(EmailRecipient.TIPO_USUARIO);
                        recip.setName(us.getName());
                        recip.setEmail(us.getEmail());
                        
                        for (EmailRecipient em: emailTable.getItemList()){
                            if (em.getEmail().trim().equals(recip.getEmail())){
                                add = false;
                            }
                        }
                        if (add){
                            emailTable.getTable().getItems().add(recip);
                        }
                        
                    }
                }
            });
            
            // Adds each non-blank email of each client's spawn, named by the client's commercial
            // name and skipping addresses already listed.
            RaisedButton todosClientes = new RaisedButton("Todos");
            todosClientes.setColorCode(MaterialColor.material.PURPLE);
            todosClientes.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    for (Cliente cl: FirebaseGlobal.getClienteQuery().getQueryList()){
                        ClienteSpawn sp = cl.getSpawn();
                        if (sp.getEmails().size() > 0){
                            for (String ema: sp.getEmails()){
                                boolean add = true;
                                if (ema == null || ema.trim().equals(""))
                                    continue;
                                
                                EmailRecipient recip = new EmailRecipient();
                                recip.setTipo(EmailRecipient.TIPO_CLIENTE);
                                recip.setName(cl.getNombreComercial());
                                recip.setEmail(ema);
                                for (EmailRecipient em: emailTable.getItemList()){
                                    if (em.getEmail().trim().equals(recip.getEmail())){
                                        add = false;
                                    }
                                }
                                if (add){
                                    emailTable.getTable().getItems().add(recip);
                                }
                            }
                        }
                    }
                }
            });
            
            vendedores.getSelector().setPrefWidth(500);
            HBox vendedorBox = new HBox(vendedores, agregarVendedorButton, todosVendedores);
            // Shows the commercial name, plus the spawn's email when one exists.
            MaterialFullSelector<Cliente> clientes = new MaterialFullSelector<Cliente>("Clientes"){
                @Override
                public String getItemString(Cliente val) {
                    ClienteSpawn spawn = val.getSpawn();
                    if (spawn.getEmail() != null){
                        return val.getNombreComercial() + ", " + spawn.getEmail();
                    }
                    
                    return val.getNombreComercial();
                }

                @Override
                public void onItemSelectedChange(Cliente val) {
                }

                @Override
                public ArrayList<Cliente> getItemList() {
                    return null;
                }
            };
            
            RaisedButton agregarClienteButton = new RaisedButton("Agregar cliente");
            agregarClienteButton.setColorCode(MaterialColor.material.GREEN);
            HBox clienteBox = new HBox(new VBox(agregarClienteButton, todosClientes));
            
            
            
            clientes.getSelector().setPrefWidth(500);
            
            // Clients are bound in full. Sellers are limited to users that have an access profile
            // name.
            FirebaseGlobal.getClienteQuery().bindObservableList(clientes.getSelector().getItems());
            FirebaseGlobal.getUserQuery().bindConditionalObservableList(vendedores.getSelector().getItems(), new ItemComparator<User>(){
                @Override
                public boolean includeItem(User item) {
                    return item.getAccessProfileName() != null;
                }
            });
            
            // Each row is built by getLayout and filled by fillGraphic through the node ids, so
            // the ids in both methods must stay the same.
            emailTable = new MaterialDesignTable<EmailRecipient>(){
                @Override
                public Property[] getObservedProperties(EmailRecipient t) {
                    return null;
                }

                @Override
                public void onItemClicked(EmailRecipient e, MouseEvent event) {
                    removeItem(e);
                }
                
                @Override
                public Node getLayout() {
                    MaterialDisplayText nombreText = new MaterialDisplayText("");
                    MaterialDisplayText emailText = new MaterialDisplayText("");
                    MaterialDisplayText tipoText = new MaterialDisplayText("");
                    
                    nombreText.setId("nombre_text");
                    emailText.setId("email_text");
                    tipoText.setId("tipo_text");
                    
                    tipoText.setFontSize(14);
                    nombreText.setFontSize(15);
                    nombreText.setColorCode(MaterialColor.material.BLACK_87);
                    emailText.setFontSize(15);
                    emailText.setFontWeight(FontWeight.BLACK);
                    tipoText.setColorCode(MaterialColor.material.BLACK_54);
                    
                    
                    VBox tipoBox = new VBox(tipoText);
                    tipoBox.setPrefWidth(85);
                    
                    
                    return new HBox(tipoBox, new VBox(nombreText, emailText));
                }

                @Override
                public void fillGraphic(Node graphic, EmailRecipient value) {
                    // A recipient with no name gets an empty name line instead of the text "null".
                    if (value.getName() != null)
                        ((MaterialDisplayText)graphic.lookup("#nombre_text")).setText(value.getName());
                    else
                        ((MaterialDisplayText)graphic.lookup("#nombre_text")).setText("");
                    
                    ((MaterialDisplayText)graphic.lookup("#email_text")).setText(value.getEmail());
                    ((MaterialDisplayText)graphic.lookup("#tipo_text")).setText(value.getTipo());
                }

                @Override
                public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
                    
                }

                @Override
                public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
                    
                }
           
            };
            
            // Adds the selected seller as a user recipient. A toast explains the case when there
            // is no selection, no email, or the address is already listed.
            agregarVendedorButton.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    User vendedor = vendedores.getSelector().getSelectionModel().getSelectedItem();
                    if (vendedor != null){
                        if (vendedor.getEmail() == null){
                            new MaterialToast("El vendedor seleccionado no tiene un email definido").unhide();
                            return;
                        }
                        EmailRecipient recip = new EmailRecipient();
                        recip.setTipo(EmailRecipient.TIPO_USUARIO);
                        recip.setName(vendedor.getName());
                        recip.setEmail(vendedor.getEmail());
                        for (EmailRecipient em: emailTable.getItemList()){
                            if (em.getEmail().trim().equals(recip.getEmail())){
                                new MaterialToast("El vendedor seleccionado ya se agregó").unhide();
                                return;
                            }
                        }
                        emailTable.getTable().getItems().add(recip);
                    }
                    else{
                        new MaterialToast("Selecciona un vendedor primero").unhide();
                    }
                }
            });
            
            
            // The client's single email decides whether any are added. Every entry in its email
            // list is then added, each checked on its own for duplicates and named with the
            // spawn's name.
            final ClienteSelectorDialog clienteSel = new ClienteSelectorDialog(){
                @Override
                public void onClienteSelected(Cliente cliente) {
                    if (cliente != null){
                        ClienteSpawn spawn = cliente.getSpawn();
                        if (spawn.getEmail() == null){
                            new MaterialToast("El cliente seleccionado no tiene un email definido").unhide();
                            return;
                        }
                        
                        for (String ema: spawn.getEmails()){
                            boolean add = true;
                            EmailRecipient recip = new EmailRecipient();
                            recip.setTipo(EmailRecipient.TIPO_CLIENTE);
                            recip.setName(spawn.getName());
                            recip.setEmail(ema);
                            for (EmailRecipient em: emailTable.getItemList()){
                                if (em.getEmail().trim().equals(recip.getEmail())){
                                    new MaterialToast("Uno de los correos seleccionados ya se agregó").unhide();
                                    add = false;
                                }
                            }
                            if (add){
                                emailTable.getTable().getItems().add(recip);
                            }
                            
                            
                        }
                        
                    }
                    
                }
            };
            
            agregarClienteButton.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    clienteSel.unhide();
                }
            });
            
            emailTable.setPrefHeight(1080);
            
            vendedorBox.setPadding(new Insets(16));
            clienteBox.setPadding(new Insets(16));
            emailTable.setPadding(new Insets(0, 0, 0, 24));
            emailTable.setTitle("Lista de email");
            
            MaterialFloatingButton sendButton = new MaterialFloatingButton("ic_save");
            HBox sendBox = new HBox(sendButton);
            sendBox.setPadding(new Insets(12));
            sendBox.setAlignment(Pos.CENTER);
            
            // Builds the quote from the grid's visible list. Net stock is the wholesale
            // availability minus the amount in sales. An article is quoted when net stock is above
            // zero and its price is positive. Zero-stock articles need "Incluir no disponibles",
            // zero-price articles need "Incluir con precio", and an article with both needs both
            // boxes. The conditions do not overlap, so each article is added at most once.
            // Example: net 0, price 10 and only the first box checked means the article is
            // included.
            sendButton.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    Cotizacion cot = new Cotizacion();
                    
                    for (Article article: grid.getPublicList()){
                        // Each sale carries the quote price and the highlight and no-quote flags
                        // taken from its article.
                        ArticleSale sale = article.getArticleSale();
                        sale.setPrecio(article.getPrecioCotizacion());
                        sale.setHighlight(article.getHighlight());
                        sale.setNoCotizar(article.getNoCotizar());
                        
                        if (article.getAvailableMayorista() - article.getEnVentaSuma() > 0 && article.getPrecioCotizacion() > 0){
                            cot.addArticle(sale);
                        }
                        if (dispCheckbox.isSelected() && article.getAvailableMayorista() - article.getEnVentaSuma() <= 0 && precioCheckbox.isSelected() && article.getPrecioCotizacion() == 0){
                            cot.addArticle(sale);
                        }
                        else if (article.getAvailableMayorista() - article.getEnVentaSuma() <= 0 && dispCheckbox.isSelected() && article.getPrecioCotizacion() > 0){
                            cot.addArticle(sale);
                        }
                        else if (article.getPrecioCotizacion() == 0 && precioCheckbox.isSelected() && article.getAvailableMayorista() - article.getEnVentaSuma() > 0){
                            cot.addArticle(sale);
                        }
                    }
                    
                    
                    new com.lanteria.material.components.MaterialToast("Enviando cotización...", MaterialToast.LENGTH_LONG).unhide();
                    final IntegerProperty statusProperty = new SimpleIntegerProperty();
                    // Sends the quote to the table's current recipients, after the "sending"
                    // toast.
                    R.reports.sendCotizacionToRecipients(cot, emailTable.getItemList());
                        
                    NotifyingThread thread1 = new NotifyingThread(){
                            
                        @Override
                        public void doRun() {
                          
                        }
                    };

                    thread1.addListener(new ThreadCompleteListener() {
                        @Override
                        public void notifyOfThreadComplete(final Thread thread) {
                            System.out.println("Finished sending emails!!");
                            Platform.runLater(new Runnable(){
                                @Override
                                public void run() {
                                    if (statusProperty.get() <= 0){
                                        new com.lanteria.material.components.MaterialToast("Hubo un error al enviar los correos. Revisa tu conexión a internet y reinténtalo.", 9000.0).unhide();
                                    }
                                    else if (statusProperty.get() != emailTable.getItemList().size()){
                                        new com.lanteria.material.components.MaterialToast("La cotización se envió, pero falló para " + (emailTable.getItemList().size() - statusProperty.get()) + " destinatarios.", 9000.0).unhide();
                                    }
                                    else{
                                        new com.lanteria.material.components.MaterialToast("¡La cotización se envió con éxito a los " + statusProperty.get() + " destinatarios!", 9000.0).unhide();
                                    }
                                }
                            });
                            
                        }

                    });
                }
            });
            
            precios.getSelector().setPrefWidth(500);
            closeButton.setColorCode(MaterialColor.material.RED);
            
            clienteBox.getChildren().add(new VBox(dispCheckbox, precioCheckbox));
        
            
            
            // Adds the trimmed text as a client-type recipient. The field is cleared only when the
            // address was not already in the table, and both Enter and "Agregar" run the same
            // handler.
            final MaterialTextField manual = new MaterialTextField("Email");
            EventHandler<ActionEvent> manualAction = new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    boolean add = true;
                    EmailRecipient recip = new EmailRecipient();
                    recip.setTipo(EmailRecipient.TIPO_CLIENTE);
                    recip.setEmail(manual.getTrimmedText());
                    for (EmailRecipient em: emailTable.getItemList()){
                        if (em.getEmail().trim().equals(recip.getEmail())){
                            new MaterialToast("El correo ingresado ya está en la lista").unhide();
                            add = false;
                        }
                    }
                    if (add){
                        manual.setText("");
                        emailTable.getTable().getItems().add(recip);
                    }
                }
            };
            manual.allowEverything();
            manual.setOnAction(manualAction);
            manual.setLimite(1000);
            RaisedButton manualButton = new RaisedButton("Agregar");
            RaisedButton clearButton = new RaisedButton("Limpiar lista");
            clearButton.setColorCode(MaterialColor.material.RED);
            // Empties the recipient table in one step.
            clearButton.setOnAction(new EventHandler<ActionEvent>(){
                @Override
                public void handle(ActionEvent event) {
                    emailTable.removeAllItems();
                }
            });
            
            
            HBox manualBox = new HBox(manual, manualButton, clearButton);
            manualBox.setPadding(new Insets(12));
            
            manualButton.setOnAction(manualAction);
            
            dispCheckbox.setPadding(new Insets(8));
            precioCheckbox.setPadding(new Insets(8));
            
            // Applies the percentage in the field as a markup over cost to every article, through
            // setPercent.
            MoneyTextField porcentajeField = new MoneyTextField("Porcentaje");
            porcentajeField.setFocusFormat(Focus.porcentaje);
            RaisedButton porcentajeButton = new RaisedButton("Aplicar %");
            porcentajeButton.setOnAction(new EventHandler<ActionEvent>()
            {
                @Override
                public void handle(ActionEvent event)
                {
                    setPercent(porcentajeField.getValue());
                }
            });
            
            
            // Drawer layout, top to bottom: price list and close button, percentage markup,
            // sellers, clients with the inclusion checkboxes, manual email entry, the recipient
            // table, and send.
            cotizacionDrawer.setNode(new VBox(new HBox(precios, closeButton), new HBox(porcentajeField, porcentajeButton), vendedorBox, clienteBox, manualBox,emailTable, sendBox));
       }
        return cotizacionDrawer;
    }
}

/*
 * Shows purchase orders in a table that can be filtered and sorted, with a running total of the
 * amount still to be paid. Orders come from the shared list that FirebaseGlobal's compra query
 * keeps bound to masterData. A FilteredList passes each order through filtrarCompra and builds a
 * new predicate whenever the filter text, either date selector, the user selection, the date type
 * or the purchase type changes. A SortedList then orders the remaining rows by debt or by ID, the
 * table displays that sorted list, and a listener on it recomputes the "Por pagar" total. The
 * start date, end date, date type and purchase type are kept in properties created on first use.
 * The start-date property pushes its changes into the start selector, so it must not change before
 * that selector is built.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.compra.CompraAbonoDrawer;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.material.components.DataFiltering;
import com.lanteria.material.components.DataFilteringCallback;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialMultipleSelector;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseMultipleQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.Hora;

/**
 * Subclasses must implement onCompraClicked, which receives every row click that ordenesTable
 * reports.
 */
public abstract class CompraHistoryList extends VBox{
    /**
     * Table component; the constructor replaces its items with sortedList, so the rows shown are
     * always the filtered and sorted view.
     */
    private ComprasList ordenesTable;
    /**
     * Cached instance handed out by changeListener().
     */
    private ChangeListener changeListener;

   /**
    * Debt ordering: when either order still owes money, the larger pagoFaltante comes first;
    * otherwise the larger numeric ID comes first. For example, an order owing 500 sorts before one
    * owing 120, and two fully paid orders C12 and C9 sort as C12 before C9.
    */
   private Comparator<Compra> comparatorDeuda = new Comparator<Compra>() {
        @Override
        public int compare(Compra o1, Compra o2) {
            if(o1.getPagoFaltante() > 0 || o2.getPagoFaltante() > 0){
                if(o1.getPagoFaltante() > o2.getPagoFaltante()){
                    return -1;
                }
                else if(o1.getPagoFaltante() == o2.getPagoFaltante()){
                    return 0;
                }else{
                    return 1;
                }
             }else{
                // Deletes every "C" and parses what remains as a long, so "C105" becomes 105; a
                // key with any other non-digit character makes Long.parseLong throw
                // NumberFormatException.
                return Long.parseLong(o1.getKey().replace("C", "")) < Long.parseLong(o2.getKey().replace("C", "")) ? 1 : (Long.parseLong(o1.getKey().replace("C", "")) == Long.parseLong(o2.getKey().replace("C", "")) ? 0 : -1);
            }
           
        } 
    };
    /**
     * Newest-first ordering by numeric key, installed when the "Ordenar por fecha" radio button is
     * selected.
     */
    private Comparator<Compra> comparatorId = new Comparator<Compra>() {
        @Override
        public int compare(Compra o1, Compra o2) {
            return Long.parseLong(o1.getKey().replace("C", "")) < Long.parseLong(o2.getKey().replace("C", "")) ? 1 : (Long.parseLong(o1.getKey().replace("C", "")) == Long.parseLong(o2.getKey().replace("C", "")) ? 0 : -1);
        }
    };
    /**
     * Start-date selector; the filter predicate reads its current value directly, and the
     * startDate property only mirrors it.
     */
    private MaterialDateSelector sel;
    /**
     * End-date selector holding the last day to include; endDate stores the day after the one
     * selected here.
     */
    private MaterialDateSelector selFin;
    /**
     * Currently selected order drawer; the authorize action acts on it and then clears it.
     */
    private CompraAbonoDrawer compraDrawer;
    /**
     * Creates a single listener on first call and returns the same instance afterwards, so a
     * caller that attaches it can detach it with the same reference; every change it observes
     * forces the table to redraw its rows.
     */
    final ChangeListener changeListener(){
        if(changeListener == null){
            changeListener = new ChangeListener() {
                @Override
                public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                    ordenesTable.getTable().refresh();
                }
            };
        }
        return changeListener;
    }
    /**
     * Separate list of orders kept by the compraQuery callbacks in ascending ID order; it is also
     * given to DataFiltering as its source.
     */
    private ObservableList<Compra> fullList;
    /**
     * The filtered list sorted by debt or by ID; the table, the total and the reports all read
     * from it.
     */
    private SortedList<Compra> sortedList;
    public abstract void onCompraClicked(Compra v, MouseEvent event);

    /**
     * Returns a new handler on each call. With a drawer selected it asks for confirmation before
     * authorizing; with none selected it only shows a toast.
     */
    public EventHandler<ActionEvent> getVerifiedAction() {
        return new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if(getActualCompra()!=null){
                    MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de compra", "¿Estás seguro de autorizar la orden de compra del cliente "+getActualCompra().getCompra().getProveedor().getName()+"?", "Autorizar", "Cancelar") {
                        @Override
                        public void onPositiveButton() {
                            // Sets the status locally, then sends only the status property to
                            // Firebase rather than the whole order.
                            getActualCompra().getCompra().setStatus("autorizada");
                            getActualCompra().getCompra().updateToFirebase(getActualCompra().getCompra().statusProperty());
                            // Clearing the selection means a second press shows the "select an
                            // order" toast instead of authorizing again.
                            setActualCompra(null);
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
                }else{
                    new MaterialToast("Selecciona la orden de compra que quieres autorizar").unhide();
                }
            }
        };
    }
    public void setActualCompra(CompraAbonoDrawer v){
        compraDrawer = v;
    }
    public CompraAbonoDrawer getActualCompra(){
        return compraDrawer;
    }
    /**
     * Builds the components in dependency order: table, columns, query, filter field, selectors,
     * then the filtered and sorted lists that read those selectors, and finally the layout.
     */
    public CompraHistoryList(){

        fullList = FXCollections.observableArrayList();
        
        // Anonymous table that passes each row click on to the abstract onCompraClicked.
        ordenesTable = new ComprasList() {
            @Override
            public void onCompraItemClicked(Compra v,MouseEvent event) {
                onCompraClicked(v,event);
            }

        };
        // Declared outside the inner blocks because its width is set further down in the
        // constructor.
        TableColumn<Compra, Compra> parentColumn;
        {
            MaterialTableColumn idOrden = new MaterialTableColumn("ID");
            idOrden.setMinWidth(70);
            // PropertyValueFactory looks up the "key" property or getter on each row by
            // reflection.
            idOrden.setCellValueFactory(new PropertyValueFactory<Article, String>("key"));

            MaterialTableColumn clienteOrden = new MaterialTableColumn("Cliente");
            clienteOrden.setMinWidth(250);
            clienteOrden.setCellValueFactory(
                    new PropertyValueFactory<Article, ClienteSpawn>("cliente"));
            // Shows the client's name. Empty or null cells get null text, so a recycled cell does
            // not keep a previous row's name.
            clienteOrden.setCellFactory(column -> {
                return new TableCell<Article, ClienteSpawn>() {
                    @Override
                    protected void updateItem(ClienteSpawn item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item == null || empty) {
                            setText(null);
                        } else {
                            setText(item.getName());
                        }
                    }
                };
            });

            MaterialTableColumn diasOrden = new MaterialTableColumn("Crédito");
            diasOrden.setMinWidth(60);
            diasOrden.setCellValueFactory(
                    new PropertyValueFactory<Compra, Integer>("dias"));
            // Adds a unit to the credit days, so 30 is shown as "30 días".
            diasOrden.setCellFactory(column -> {
                return new TableCell<Article, Integer>() {
                    @Override
                    protected void updateItem(Integer item, boolean empty) {
                        super.updateItem(item, empty);

                        if (item == null || empty) {
                            setText(null);
                        } else {
                            setText(item + " días");
                        }
                    }
                };
            });

            ordenesTable.getTable().getItems().addListener(new ListChangeListener<Compra>() {
                @Override
                public void onChanged(Change<? extends Compra> c) {
                    if (c.next() && c.wasAdded()) {

                    }
                }
            });
            {
                MaterialTableColumn fechaColumn = new MaterialTableColumn("Fecha");
                fechaColumn.setMinWidth(300);
                fechaColumn.setCellValueFactory(
                        new PropertyValueFactory<Compra, Fecha>("date"));

                MaterialTableColumn horaColumn = new MaterialTableColumn("Hora");
                horaColumn.setMinWidth(120);
                horaColumn.setCellValueFactory(
                        new PropertyValueFactory<Compra, String>("hour"));

                fechaColumn.setCellFactory(column -> {
                    return new TableCell<Article, Fecha>() {
                        @Override
                        protected void updateItem(Fecha item, boolean empty) {
                            super.updateItem(item, empty);

                            if (item == null || empty) {
                                setText(null);
                            } else {
                                // Shows the date as a full Spanish date string produced by Fecha.
                                setText(item.getFullSpanishDate());
                            }
                        }
                    };
                });
                horaColumn.setCellFactory(column -> {
                    return new TableCell<Article, Hora>() {
                        @Override
                        protected void updateItem(Hora item, boolean empty) {
                            super.updateItem(item, empty);

                            if (item == null || empty) {
                                setText(null);
                            } else {
                                setText(item.getFirebaseCompatibleMillisTime());
                            }
                        }
                    };
                });
                
                {
                    parentColumn = new TableColumn<>("Órdenes de compra");

                    // Each cell's value is the row's whole Compra, so CompraHistoryCell, which
                    // receives this list, can render the entire order.
                    parentColumn.setCellValueFactory(
                        cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue())
                    );

                    parentColumn.setCellFactory(column -> new CompraHistoryCell(this));
                }
            }

        }
        
        // Firebase query over two database paths that keeps the table items and fullList up to
        // date through insert and remove callbacks.
        compraQuery = new FirebaseMultipleQuery<Compra>(Compra.class) {
            @Override
            public void onItemsRemoved(ArrayList<Compra> list) {
                // Matches removed orders by key and removes only the first match from the table
                // and from fullList.
                for(Compra v : list){
                    for(Compra a : ordenesTable.getItemList()){
                        if(a.getKey().equals(v.getKey())){
                            ordenesTable.removeItem(a);
                            break;
                        }
                    }
                    for(int i = 0; i < fullList.size(); i++){
                        if(v.getKey().equals(fullList.get(i).getKey())){
                            fullList.remove(i);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onItemsInserted(ArrayList<Compra> list) {
                ordenesTable.addItems(list);
                fullList.addAll(list);
                // Both lists are sorted in ascending ID order here, the opposite of comparatorId's
                // newest-first order.
                FXCollections.sort(fullList, new Comparator<Compra>() {
                    @Override
                    public int compare(Compra o1, Compra o2) {
                        return Long.parseLong(o1.getKey().replace("C", "")) < Long.parseLong(o2.getKey().replace("C", "")) ? -1 : (Long.parseLong(o1.getKey().replace("C", "")) == Long.parseLong(o2.getKey().replace("C", "")) ? 0 : 1);
                    }
                }); 
                FXCollections.sort(ordenesTable.getTable().getItems(), new Comparator<Compra>() {
                    @Override
                    public int compare(Compra o1, Compra o2) {
                        return Long.parseLong(o1.getKey().replace("C", "")) < Long.parseLong(o2.getKey().replace("C", "")) ? -1 : (Long.parseLong(o1.getKey().replace("C", "")) == Long.parseLong(o2.getKey().replace("C", "")) ? 0 : 1);
                    }
                }); 
            }

            @Override
            public DatabaseReference[] getFirebaseReferences() {
                // Reads from both the "sales" and the "sales-cancelled" references.
                return (new DatabaseReference[]{
                        Firebase.getReference("sales"),
                        Firebase.getReference("sales-cancelled")
                });
            }

            @Override
            public Query[] getQueryFilters() {
                // Returns dateFilters, which stays null until setDateFilters is called.
                System.err.println("FILTERS AGAIN DATE");
                return getDateFilters();
            }

        };

        initDateFilters();

        {
            this.ordenesTable.setPrefHeight(1080);
            parentColumn.setPrefWidth(500);
            this.setPadding(new Insets(24));
        }
        // Text field whose trimmed text feeds the filter predicate; prefixes such as "p:" and "u:"
        // change how it matches.
        filterField = new MaterialTextField("Filtra por proveedor, usuario o ID");
        {
            filterField.allowEverything();
            {
                filterField.setPadding(new Insets(0, 16, 0, 0));
                filterField.setPrefWidth(600);
            }

        }
        // Search helper over the table items and fullList; its three-argument filterObject applies
        // the text and status rules.
        DataFiltering<Compra> filtering = new DataFiltering<Compra>(ordenesTable.getItemList(), new DataFilteringCallback<Compra>() {
            @Override
            public void onSearchResolved(ArrayList<Compra> list) {

            }
        }, fullList) {

            @Override
            public boolean filterObject(String string, Compra item) {
                return false;
            }

            @Override
            public boolean filterObject(String string, String status, Compra item) {
                if(status.equals("todos")){
                    status = null;
                }
                if (string != null && !string.trim().equals("")) {
                    string = string.trim().toLowerCase();
                    // Prefix mode: every word after "proveedor:" or "p:" must appear in the
                    // supplier name. For example, "p: acme norte" keeps only suppliers whose name
                    // contains both "acme" and "norte".
                    if (string.contains("proveedor:") || string.contains("p:")) {
                        boolean add = true;
                        StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("proveedor:", "").replace("p:", ""), " ");
                        while (tokens.hasMoreTokens()) {
                            String tok = tokens.nextToken();
                            add = add && item.getProveedor().getName().toLowerCase().contains(tok);
                        }
                        if(status != null){
                            add = add && item.getStatus().equals(status);
                        }
                        return add;
                    } else if (string.contains("usuario:") || string.contains("u:")) {
                        boolean add = true;
                        StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("usuario:", "").replace("u:", ""), " ");
                        while (tokens.hasMoreTokens()) {
                            String tok = tokens.nextToken();
                            add = add && item.getUser().getName().toLowerCase().contains(tok);
                        }
                        if(status != null){
                            add = add && item.getStatus().equals(status);
                        }
                        return add;
                    } else {
                        // Free-text mode: one matching word is enough, whether it appears in the
                        // supplier name, appears in the user name or equals the key exactly.
                        boolean add = false;
                        StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase(), " ");
                        while (tokens.hasMoreTokens()) {
                            String tok = tokens.nextToken();
                            add = add || (
                                    (item.getProveedor().getName().toLowerCase().contains(tok))
                                            || (item.getUser().getName().toLowerCase().contains(tok))
                                            || (item.getKey().toLowerCase().equals(tok)
                            ));
                        }
                        if(status != null){
                            add = add && item.getStatus().equals(status);
                        }
                        return add;
                    }
                } else {
                    // With no text, only the status restriction, if any, decides.
                    if(status != null){
                        return item.getStatus().equals(status);
                    }
                }
                return true;
            }

        };
        {
            filtering.setSearchField(filterField);
        }
        // Multi-select list filled from the global user query; a user with no name is shown as
        // "-". Selecting users narrows the table to orders created by those users.
        MaterialMultipleSelector<User> usersSelector = new MaterialMultipleSelector<User>("Usuarios") {
            @Override
            public List<User> getMyItems() {
                return FirebaseGlobal.getUserQuery().getQueryList();
            }

            @Override
            public String getItemTextString(User item) {
                if (item!=null&&item.getName() != null) {
                    return item.getName();
                }
                return "-";
            }
        };
        
        filtering.queryExtraString("todos");
        // Starts on getStartDate(), which creates the startDate property with its default before
        // sel is assigned.
        sel = new MaterialDateSelector(getStartDate()) {
            @Override
            public void onDateChanged(Fecha fecha) {
                setStartDate(fecha);
            }
        };
        sel.setLabel("Fecha inicial");
        // endDate defaults to tomorrow, so getYesterday makes this selector show today. Picking
        // day D stores D+1 in endDate.
        selFin = new MaterialDateSelector(getEndDate().getYesterday()) {
            @Override
            public void onDateChanged(Fecha fecha) {
                setEndDate(fecha.getTomorrow());
            }
        };
        selFin.setLabel("Fecha final");


        // Receives every order from the global compra query; filtering and sorting are layered on
        // top of it.
        ObservableList<Compra> masterData = FXCollections.observableArrayList();
        {
            FilteredList<Compra> filteredList = new FilteredList<>(masterData);
            {
                // The binding builds a new predicate whenever any of the six listed observables
                // changes, which makes the FilteredList re-test every order.
                filteredList.predicateProperty().bind(Bindings.createObjectBinding(() -> {
                    return item -> {
                        // Reads the selector values rather than the startDate and endDate
                        // properties, along with the current user selection, date type and
                        // purchase type.
                        return filtrarCompra(filterField.getTrimmedText(), sel.getActual(),selFin.getActual(),item,usersSelector.getItemList(), getTipoFiltroFecha(),getTipoCompra());
                    };
                }, filterField.textField().textProperty(), sel.actualProperty(), selFin.actualProperty(), usersSelector.updateProperty(),tipoFiltroFechaProperty(),tipoCompraProperty()));
            }
            // Starts with the same ordering as comparatorDeuda, matching the "Ordenar por deuda"
            // button that is selected by default.
            sortedList = new SortedList<>(filteredList,(o1, o2) -> {
                if(o1.getPagoFaltante() > 0 || o2.getPagoFaltante() > 0){
                    if(o1.getPagoFaltante() > o2.getPagoFaltante()){
                        return -1;
                    }
                    else if(o1.getPagoFaltante() == o2.getPagoFaltante()){
                        return 0;
                    }else{
                        return 1;
                    }
                }else{
                    return Long.parseLong(o1.getKey().replace("C", "")) < Long.parseLong(o2.getKey().replace("C", "")) ? 1 : (Long.parseLong(o1.getKey().replace("C", "")) == Long.parseLong(o2.getKey().replace("C", "")) ? 0 : -1);
                }
            });
        }
        MaterialDisplayText totalCobrar = new MaterialDisplayText("$ 0.00");
        {
            totalCobrar.setFontSize(25);
            totalCobrar.setColorCode(MaterialColor.material.BLACK_87);
            totalCobrar.setFontWeight(FontWeight.MEDIUM);
        }
        // Recomputes the total after any change to the sorted list, whether caused by new data, a
        // filter change or a new comparator.
        sortedList.addListener(new ListChangeListener<Compra>() {
            @Override
            public void onChanged(Change<? extends Compra> c) {
                // runLater moves the sum and the label update onto the JavaFX thread, after the
                // current change has been processed.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        double suma = 0;
                        for(Compra compra : sortedList){
                            // Counts only orders that have been received and were neither
                            // cancelled nor marked paid, adding their pagoFaltante.
                            if(compra.getStatusChange("recibida") != null && compra.getStatusChange("cancelada") == null && compra.getStatusChange("pagada") == null){
                                suma += (compra.getPagoFaltante());
                            }
                        }
                        totalCobrar.setText(Focus.moneda.format(suma));
                    }
                });

            }
        });

        {
            // Binds the data first, then shows the sorted view in the table.
            FirebaseGlobal.getCompraMultipleQuery().bindObservableList(masterData);
            ordenesTable.getTable().setItems(sortedList);
        }

        // Global reports button; each menu item passes the rows currently visible in sortedList to
        // a report method.
        MaterialIconButton kardex = new MaterialIconButton();
        {
            kardex.setIcon("/ic_books.png");
            kardex.setColorCode(MaterialColor.material.TEAL);
            MaterialTooltip tip = new MaterialTooltip("Reportes globales", kardex);
            kardex.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    MaterialDropdownMenu menud = new MaterialDropdownMenu(kardex);
                    {
                        menud.addItem(new MaterialDropdownMenuItem("IVA de abonos a artículos") {
                            @Override
                            public void onItemClick() {
                                // Casts the raw actualProperty values to Fecha and passes the
                                // currently selected start and end dates.
                                R.reports.printComprasFacturasSumIVAArticles(sortedList,(Fecha) sel.actualProperty().get(),(Fecha) selFin.actualProperty().get());
                            }
                        });
                        menud.addItem(new MaterialDropdownMenuItem("Reporte de compras") {
                            @Override
                            public void onItemClick() {
                                try {
                                    R.reports.saveComprasReporte(sortedList, true);
                                } catch (IOException ex) {
                                    // A failed report save is only logged; the user is not
                                    // notified.
                                    Logger.getLogger(CompraHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        });
                        menud.addItem(new MaterialDropdownMenuItem("Reporte de abonos") {
                            @Override
                            public void onItemClick() {
                                try {
                                    R.reports.saveAbonosReporte(sortedList);
                                } catch (IOException ex) {
                                    Logger.getLogger(CompraHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        });
                        menud.unhide();
                    }
                }
            });
            AppFunction funct = new AppFunction("ventas/kardex");

            funct.setNode(kardex);
        }


        MaterialIconButton kardex2 = new MaterialIconButton();
        {
            kardex2.setIcon("/ic_books.png");
            kardex2.setColorCode(MaterialColor.material.CYAN);
            MaterialTooltip tip = new MaterialTooltip("Reportes específicos", kardex2);

            AppFunction funcct = new AppFunction("compras/reporte_cobranza");

            funcct.setNode(kardex2);
        }
        MaterialLabel labTipo = new MaterialLabel("Tipo");
        // Each option is a pair of label and code; the code, such as "remision", is compared with
        // Compra.getTipo() in filtrarCompra.
        MaterialSelector<String[]> selectorTipo = new MaterialSelector<String[]>(labTipo){
            @Override
            public void onSelectionChange(String[] valor) {
                updateTipoCompra(valor[1]);

            }

            @Override
            public ArrayList<String[]> getValues() {
                ArrayList<String[]> valores = new ArrayList<>();
                {
                    valores.add(new String[]{"Ambos","ambos"});
                    valores.add(new String[]{"Remisiones","remision"});
                    valores.add(new String[]{"Facturas","factura"});
                }
                return valores;
            }

            @Override
            public String getDataString(String[] valor) {
                return valor[0];
            }
        };
        // Selects "Ambos", which matches tipoCompra's default of "ambos".
        selectorTipo.getSelectionModel().select(0);
        MaterialLabel lab = new MaterialLabel("Filtrar por");
        // Selects which event's timestamp the date range applies to; the second element of each
        // pair is the code stored in tipoFiltroFecha.
        MaterialSelector<String[]> selector = new MaterialSelector<String[]>(lab) {
            @Override
            public void onSelectionChange(String[] valor) {
                updateStatusFilter(valor[1]);

            }

            @Override
            public ArrayList<String[]> getValues() {
                ArrayList<String[]> valores = new ArrayList<>();
                {
                    valores.add(new String[]{"Fecha de creación","levantada"});
                    valores.add(new String[]{"Fecha de solicitud","procesada"});
                    valores.add(new String[]{"Fecha de ingreso","recibida"});
                    valores.add(new String[]{"Fecha de abonos", "abonada"});
                }
                return valores;
            }

            @Override
            public String getDataString(String[] valor) {
                return valor[0];
            }
        };
        try{
            // Sets the date type to "levantada" before the selection. filtrarCompra has no branch
            // for that code, so it uses the order's own timestamp. A
            // ConcurrentModificationException thrown here is ignored.
            updateStatusFilter(selector.getItems().get(0)[1]);
        }catch(ConcurrentModificationException e){

        }
        selector.getSelectionModel().select(0);
        VBox selc = new VBox(lab,selector);
        VBox tipoBox = new VBox(labTipo,selectorTipo);
        selc.setPadding(new Insets(0,16,0,16));
        tipoBox.setPadding(new Insets(0,16,0,16));
        // Layout from top to bottom: date and type filters, search row, user and sort row,
        // progress bar, table, then the total.
        getChildren().add(new FlowPane(sel, selFin, selc));
        getChildren().addAll(new HBox(filterField, kardex,tipoBox));
        HBox.setHgrow(usersSelector, Priority.ALWAYS);
        {
            MaterialRadioButton ordenId = new MaterialRadioButton("Ordenar por fecha");
            MaterialRadioButton ordenDeuda = new MaterialRadioButton("Ordenar por deuda");
            {
                ordenId.setPadding(new Insets(4));
                ordenDeuda.setPadding(new Insets(4));
                ToggleGroup ordenGroup = new ToggleGroup();
                {
                    ordenId.setToggleGroup(ordenGroup);
                    ordenDeuda.setToggleGroup(ordenGroup);
                }

                ordenDeuda.setSelected(true);
                // Because both buttons share a toggle group, selecting "Ordenar por deuda"
                // deselects this button, which fires with false and restores comparatorDeuda.
                ordenId.selectedProperty().addListener(new ChangeListener<Boolean>() {
                    @Override
                    public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                        if(newValue){
                            sortedList.setComparator(comparatorId);
                        }else{
                            sortedList.setComparator(comparatorDeuda);
                        }
                    }
                });
            }
            getChildren().add(new HBox(usersSelector, ordenDeuda, ordenId));
        }

        MaterialProgressBar loadedBar = new MaterialProgressBar();
        {
            // The bar stays visible until the global compra query reports that everything has
            // loaded, and it reappears if that flag turns false again.
            loadedBar.setVisible(!FirebaseGlobal.getCompraMultipleQuery().getLoadedAll());
            FirebaseGlobal.getCompraMultipleQuery().loadedAllProperty().addListener(
                    new ChangeListener<Boolean>() {
                        @Override
                        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                            if (newValue) {
                                loadedBar.setVisible(false);
                            } else {
                                loadedBar.setVisible(true);
                            }
                        }
                    }
            );
            getChildren().addAll(loadedBar);
            loadedBar.setColor(MaterialColor.material.BLUE);
        }
        getChildren().addAll(ordenesTable);
         MaterialDisplayText porCobrar = new MaterialDisplayText("Por pagar") ;
        porCobrar.setColorCode(MaterialColor.material.INDIGO);
        porCobrar.setFontSize(15);
        HBox spp = new HBox();
        // The growing spacer pushes the total to the right edge of the row.
        HBox.setHgrow(spp, Priority.ALWAYS);
        getChildren().add(
                new HBox(
                        spp,
                        new VBox(porCobrar, totalCobrar)
                )
        );
    }
    private ObjectProperty<Fecha> startDate;

    /**
     * Setting the text updates the field's text property, which rebuilds the predicate and filters
     * the table again.
     */
    public void overrideFilterField(String text) {
        filterField.setText(text);
    }

    private void initDateFilters() {
    }
    public Fecha getStartDate(){
        return startDateProperty().get();
    }
    public void setStartDate(Fecha f){
        startDateProperty().set(f);
    }
    /**
     * Created on first access. The listener pushes later changes into sel, so sel must already be
     * assigned before startDate changes.
     */
    public ObjectProperty<Fecha> startDateProperty() {
        if (startDate == null){
            startDate = new SimpleObjectProperty<Fecha>(this, "startDate");
            // Defaults to the first day of the current month
            Fecha today =  Dates.getToday();
            // Steps back one day at a time, so the 17th becomes the 1st after 16 calls to
            // getYesterday.
            while(today.getDay()>1){
                today =  today.getYesterday();
            }
            startDate.set(today);
            startDate.addListener(new ChangeListener<Fecha>() {
                @Override
                public void changed(ObservableValue<? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
                    // The equality check skips setting sel again when the change came from sel
                    // itself, which avoids a feedback loop.
                    if(!sel.getActual().equals(newValue)){
                        sel.setActual(newValue);
                    }
                }
            });
        }
        return startDate;
    }

    /**
     * Date-type code; it is null until updateStatusFilter runs, and null makes filtrarCompra use
     * the order's own timestamp.
     */
    private StringProperty tipoFiltroFecha;
    /**
     * Purchase-type code, defaulting to "ambos" (no type restriction).
     */
    private StringProperty tipoCompra;
    public StringProperty tipoFiltroFechaProperty() {
        if (tipoFiltroFecha == null){
            tipoFiltroFecha = new SimpleStringProperty(this, "tipoFiltroFecha");
        }
        return tipoFiltroFecha;
    }
    public void setTipoFiltroFecha(String val){
        tipoFiltroFechaProperty().set(val);
    }
    public String getTipoFiltroFecha(){
        return tipoFiltroFechaProperty().get();
    }
    public StringProperty tipoCompraProperty() {
        if (tipoCompra == null){
            tipoCompra = new SimpleStringProperty(this, "tipoCompra");
            tipoCompra.set("ambos");
        }
        return tipoCompra;
    }
    public void setTipoCompra(String val){
        tipoCompraProperty().set(val);
    }
    public String getTipoCompra(){
        return tipoCompraProperty().get();
    }
    public void updateTipoCompra(String val){
        setTipoCompra(val);
    }
    /**
     * Stores a date-type code such as "recibida" or "abonada" and triggers a predicate rebuild.
     */
    public void updateStatusFilter(String val){
        setTipoFiltroFecha(val);
    }
    /**
     * Exclusive upper bound of the date range, one day after the last included day. Unlike
     * startDate, no listener pushes its changes back into selFin.
     */
    private ObjectProperty<Fecha> endDate;
    public ObjectProperty<Fecha> endDateProperty() {
        if (endDate == null){
            endDate = new SimpleObjectProperty<Fecha>(this, "endDate");
            Fecha today =  Dates.getToday();
            {
                // The default of tomorrow makes today the last day included.
                endDate.set(today.getTomorrow());
            }
        }
        return endDate;
    }
    public Fecha getEndDate(){
        return endDateProperty().get();
    }
    public void setEndDate(Fecha f){
        endDateProperty().set(f);
    }
    /**
     * Stores the Query array that compraQuery returns from getQueryFilters.
     */
    public void setDateFilters(Query[] filters){
        dateFilters = filters;
    }
    public Query[] getDateFilters(){
        return dateFilters;
    }
    private Query[] dateFilters = null;
    private FirebaseMultipleQuery<Compra> compraQuery;
    private MaterialTextField filterField;

    /**
     * Decides whether one order passes every filter. It picks the timestamp or timestamps to test,
     * applies the purchase type, then the text mode, then the date range [ini, the day after fin),
     * then the user selection. Rejecting early keeps orders without the chosen event out of the
     * table.
     */
    private boolean filtrarCompra(String string, Fecha ini, Fecha fin, Compra item, List<User> usersList,String filtroFecha,String tipoCompra){
        long estampa = 0;
        ArrayList<Long> estampas = null;
        // Date-type choice: null, an unknown code or "levantada" uses the order's timestamp;
        // "autorizada", "procesada" and "recibida" use that status change and reject orders
        // without it; "abonada" tests each payment date.
        if(filtroFecha == null){
            estampa = item.getLongTimeStamp();
        }else if(filtroFecha.equals("autorizada")){
            StatusChange impresa = item.getStatusChange("autorizada");
            if(impresa != null){
                estampa = impresa.getLongTimeStamp();
            }else{
                return false;
            }
        }else if(filtroFecha.equals("recibida")){
            StatusChange recibida = item.getStatusChange("recibida");
            if(recibida != null){
                estampa = recibida.getLongTimeStamp();
            }else{
                return false;
            }
        }else if(filtroFecha.equals("procesada")){
            StatusChange enviada = item.getStatusChange("procesada");
            if(enviada != null){
                estampa = enviada.getLongTimeStamp();
            }else{
                return false;
            }
        }else if(filtroFecha.equals("abonada")){
            // Orders with no payments are rejected; otherwise every payment timestamp is collected
            // and later tested against the range.
            ArrayList<Abono> abonos = item.getAbonos();
            if(abonos!=null && abonos.size() > 0){
                estampas = new ArrayList<>();
                for(Abono abono : abonos){
                    estampas.add(abono.getLongTimeStamp());
                }
            }else{
                return false;
            }
        }else{
            estampa = item.getLongTimeStamp();
        }
        String status = "todos";
        if(status.equals("todos")){
            status = null;
        }
        // With any value other than "ambos", only orders whose getTipo() equals it pass; for
        // example, "factura" rejects every "remision".
        if(!tipoCompra.equals("ambos")){
            boolean add = tipoCompra.equals(item.getTipo());
            if(!add){
                return add;
            }
        }
        if (string != null && !string.trim().equals("")) {
            string = string.trim().toLowerCase();
            if (string.contains("proveedor:") || string.contains("p:")) {
                boolean add = true;
                StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("proveedor:", "").replace("p:", ""), " ");
                while (tokens.hasMoreTokens()) {
                    String tok = tokens.nextToken();
                    // A supplier or supplier name that is null makes the word test fail instead of
                    // throwing.
                    if(item.getProveedor()!=null&&item.getProveedor().getName()!=null){
                        add = add && item.getProveedor().getName().toLowerCase().contains(tok);
                    }else{
                        add =  false;
                    }
                }
                if(status != null){
                    add = add && item.getStatus().equals(status);
                }
                // Half-open range check: with ini on the 1st and fin on the 15th, a timestamp
                // passes when it is at or after the 1st's timestamp and before the 16th's. A
                // timestamp of 0 skips this test.
                if(estampa > 0){
                    add = add && estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp();
                }else if(estampas != null){
                    boolean isInFecha = false;
                    for(Long stamp : estampas){
                        if(stamp < fin.getTomorrow().getTimestamp() && stamp >= ini.getTimestamp()){
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                // With no users selected any creator passes; otherwise the order's user id must
                // equal the key of one of the selected users.
                if(usersList.size() > 0){
                    boolean hasUser = false;
                    for(User ccc : usersList){
                        if(ccc.getKey().equals(item.getUser().getId())){
                            hasUser = true;
                            break;
                        }
                    }
                    return add&&hasUser;
                }
                return add;
            } else if (string.contains("usuario:") || string.contains("u:")) {
                boolean add = true;
                StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("usuario:", "").replace("u:", ""), " ");
                while (tokens.hasMoreTokens()) {
                    String tok = tokens.nextToken();
                    add = add && item.getUser().getName().toLowerCase().contains(tok);
                }
                if(status != null){
                    add = add && item.getStatus().equals(status);
                }
                if(estampa > 0){
                    add = add && estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp();
                }else if(estampas != null){
                    boolean isInFecha = false;
                    for(Long stamp : estampas){
                        if(stamp < fin.getTomorrow().getTimestamp() && stamp >= ini.getTimestamp()){
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                if(usersList.size() > 0){
                    boolean hasUser = false;
                    for(User ccc : usersList){
                        if(ccc.getKey().equals(item.getUser().getId())){
                            hasUser = true;
                            break;
                        }
                    }
                    return add&&hasUser;
                }
                return add;
            } else {
                // Free-text mode. An order missing its supplier, user or key is never matched by
                // text.
                boolean add = false;
                StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase(), " ");
                while (tokens.hasMoreTokens()) {
                    String tok = tokens.nextToken();
                    if(item.getProveedor()!=null&&item.getUser()!=null&&item.getKey()!=null){
                        add = add || (
                                (item.getProveedor().getName().toLowerCase().contains(tok))
                                        || (item.getUser().getName().toLowerCase().contains(tok))
                                        || (item.getKey().toLowerCase().equals(tok))
                                        || (item.getFolioFactura() != null && item.getFolioFactura().contains(tok)));
                    }
                }
                if(status != null){
                    add = add && item.getStatus().equals(status);
                }
                if(estampa > 0){
                    add = add && estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp();
                }else if(estampas != null){
                    boolean isInFecha = false;
                    for(Long stamp : estampas){
                        if(stamp < fin.getTomorrow().getTimestamp() && stamp >= ini.getTimestamp()){
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                if(usersList.size() > 0){
                    boolean hasUser = false;
                    for(User ccc : usersList){
                        if(ccc.getKey().equals(item.getUser().getId())){
                            hasUser = true;
                            break;
                        }
                    }
                    return add&&hasUser;
                }
                return add;
            }
        } else {
            // No search text: only the date range and the user selection apply.
            if(status != null){
                boolean add = item.getStatus().equals(status);
                if(estampa > 0){
                    add = add && estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp();
                }else if(estampas != null){
                    boolean isInFecha = false;
                    for(Long stamp : estampas){
                        if(stamp < fin.getTomorrow().getTimestamp() && stamp >= ini.getTimestamp()){
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                if(usersList.size() > 0){
                    boolean hasUser = false;
                    for(User ccc : usersList){
                        if(ccc.getKey().equals(item.getUser().getId())){
                            hasUser = true;
                            break;
                        }
                    }
                    return add&&hasUser;
                }
                return add;
            }

            // Starts as accepted, so an order with neither a single timestamp nor payment dates
            // depends only on the user selection.
            boolean add = true;
            if(estampa > 0){
                add = add && estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp();
            }else if(estampas != null){
                boolean isInFecha = false;
                for(Long stamp : estampas){
                    if(stamp < fin.getTomorrow().getTimestamp() && stamp >= ini.getTimestamp()){
                        isInFecha = true;
                        break;
                    }
                }
                add = add && isInFecha;
            }
            if(usersList.size() > 0){
                boolean hasUser = false;
                for(User ccc : usersList){
                    if(ccc.getKey().equals(item.getUser().getId())){
                        hasUser = true;
                        break;
                    }
                }
                return add&&hasUser;
            }
            return add;
        }
    }
}

/*
 * Builds a JavaFX screen that lists sales orders, filters them by text, status, date range, date
 * kind and sellers, totals what is still owed, and launches reports. Orders from FirebaseGlobal's
 * venta query fill masterData. They pass through a FilteredList whose predicate calls filtrarVenta
 * with the current values of six observable controls. They are then shown in descending
 * numeric-key order through sortedList, which also feeds the running total and every report. A
 * separate FirebaseMultipleQuery keeps fullList and the table in step on inserts and removals.
 * Start and end dates live in lazily created properties synced with two date selectors.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.venta.StatusChange;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.DataFiltering;
import com.lanteria.material.components.DataFilteringCallback;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialMultipleSelector;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ExcelFile;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseMultipleQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.Observable;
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
 * Subclasses only have to supply onVentaClicked. The constructor builds the whole layout, so an
 * instance is ready to add to a scene once created.
 */
public abstract class VentaHistoryList extends VBox{

    private VentasList ordenesTable;
    private MaterialSelector <String[]> typeSelector;
    private MaterialDateSelector sel;
    private MaterialDateSelector selFin;
    /**
     * Order currently chosen by outside code through setActualVenta. It stays null until then, and
     * getVerifiedAction checks it before acting.
     */
    private VentaAbonoDrawer ventaDrawer;
    /**
     * Holds every order delivered by ventaQuery, kept in ascending numeric-key order after each
     * insert. It is the source list handed to DataFiltering.
     */
    private ObservableList<Venta> fullList;
    /**
     * The list the table actually shows, and the one passed to the running total and to every
     * report. A report therefore covers only the orders that pass the current filters.
     */
    private SortedList<Venta> sortedList;
    private ObjectProperty<Fecha> startDate;
    /**
     * Names which status change's timestamp filtrarVenta compares with the date range, for example
     * "armada" or "abonada". When it is null, filtrarVenta falls back to the order's own
     * timestamp.
     */
    private StringProperty tipoFiltroFecha;
    /**
     * Exclusive upper bound, kept one day after the date the end selector shows. For example, a
     * shown date of the 15th is stored as the 16th.
     */
    private ObjectProperty<Fecha> endDate;
    /**
     * Two queries, one on "sales" and one on "sales-cancelled", in the same order as
     * getFirebaseReferences. getQueryFilters returns null until initDateFilters has run.
     */
    private Query[] dateFilters = null;
    private MaterialTextField filterField;
    private FirebaseMultipleQuery<Venta> ventaQuery;
    private ChangeListener changeListener;

    /**
     * Lazily creates a single listener and returns that same instance on every call. Code can
     * therefore attach it to an observable and later detach it with the same reference. Any change
     * it hears only triggers a table refresh, so visible cells redraw with new values.
     */
    final ChangeListener changeListener() {
        if (changeListener == null) {
            changeListener = new ChangeListener() {
                @Override
                public void changed(ObservableValue ov, Object t, Object t1) {
                    ordenesTable.getTable().refresh();
                }
            };
        }
        return changeListener;
    }

    /**
     * Called by the inner VentasList whenever a row is clicked. It receives the clicked order and
     * the mouse event, so a subclass can tell single clicks from double clicks or buttons.
     */
    public abstract void onVentaClicked(Venta venta, MouseEvent e);




    /**
     * Returns a new handler on each call, so it can be attached to any button. On action it either
     * asks to confirm authorising the selected order or shows a toast asking the user to pick one
     * first.
     */
    public EventHandler <ActionEvent> getVerifiedAction(){
        return new EventHandler <ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                if(getActualVenta() != null){
                    MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de venta", "¿Estás seguro de autorizar la orden de venta del cliente " + getActualVenta().getVenta().getCliente().getName() + "?", "Autorizar", "Cancelar"){

                        @Override
                        public void onPositiveButton() {
                            // Only statusProperty is passed to updateToFirebase, so this write
                            // targets just the status field. Clearing the selection afterwards
                            // makes a second press ask for a new order instead of re-authorising
                            // this one.
                            getActualVenta().getVenta().setStatus("autorizada");
                            getActualVenta().getVenta().updateToFirebase(getActualVenta().getVenta().statusProperty());
                            setActualVenta(null );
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
                    MaterialToast toast = new MaterialToast("Selecciona la orden de venta que quieres autorizar");
                    toast.unhide();
                }
            }

        };
    }

    /**
     * Only the article descriptions are lowercased here, so callers must pass name already in
     * lowercase, as the tokenised filters do. The articles of the assembled order (armado) take
     * precedence when that list exists; otherwise the order's own article list is searched. It
     * returns false when neither list exists.
     */
    private boolean ventaContainsArticleWithDescription(Venta v, String name){
        if(v.getArmado() != null && v.getArmado().getArticles()!=null){
            for(ArticleSale a : v.getArmado().getArticles()){
                if(a.getFullDescription().toLowerCase().contains(name)){
                    return true;
                }
            }
        }else if(v.getArticles() != null){
            for(ArticleSale a : v.getArticles()){
                if(a.getFullDescription().toLowerCase().contains(name)){
                    return true;
                }
            }
        }
        return false;
    }


    public void setActualVenta(VentaAbonoDrawer v){
        ventaDrawer = v;
    }

    public VentaAbonoDrawer getActualVenta(){
        return ventaDrawer;
    }

    public VentaHistoryList(){
        // fullList must exist before ventaQuery or DataFiltering are created, because both read
        // and write it.
        fullList = FXCollections.observableArrayList();
        // Forwards row clicks to the abstract onVentaClicked, so the table itself needs no
        // knowledge of the subclass.
        ordenesTable = new VentasList(){

            @Override
            public void onItemVentaClicked(Venta v,MouseEvent e) {
                VentaHistoryList.this.onVentaClicked(v,e);
            }
        };

        MaterialTableColumn <String, Venta> idOrden = new MaterialTableColumn<>("ID");
        idOrden.setMinWidth(70);
        // PropertyValueFactory finds the value by reflection, looking for keyProperty() or
        // getKey() on Venta. The same lookup by name applies to "cliente", "dias", "date" and
        // "hour" below.
        idOrden.setCellValueFactory(new PropertyValueFactory<>(
                "key"));

        MaterialTableColumn <ClienteSpawn, Venta> clienteOrden = new MaterialTableColumn<>("Cliente");
        clienteOrden.setMinWidth(250);
        clienteOrden.setCellValueFactory(new PropertyValueFactory<>(
                "cliente"));
        // Shows only the client's name rather than the object's toString. Clearing the text on
        // empty or null cells stops recycled cells from keeping an old name.
        clienteOrden.setCellFactory(column -> {
            return new TableCell <Article, ClienteSpawn>() {
                @Override
                protected void updateItem(ClienteSpawn item, boolean empty) {
                    super.updateItem(item, empty);
                    if(item != null && !empty){
                        setText(item.getName());
                    }else{
                        setText(null);
                    }
                }
            };
        });

        MaterialTableColumn <Integer, Venta> diasOrden = new MaterialTableColumn<>("Crédito");
        diasOrden.setMinWidth(60);
        diasOrden.setCellValueFactory(new PropertyValueFactory<>(
                "dias"));

        diasOrden.setCellFactory(column -> {
            return new TableCell <Article, Integer>() {
                @Override
                protected void updateItem(Integer item, boolean empty) {
                    super.updateItem(item, empty);
                    if(item != null && !empty){
                        // A value of 30 shows as "30 días". Empty rows are cleared so reused cells
                        // show nothing.
                        setText(item+" días");
                    }else{
                        setText(null);
                    }
                }
            };
        });

        ordenesTable.getTable().getItems().addListener(new ListChangeListener <Venta>() {
            @Override
            public void onChanged(ListChangeListener.Change <? extends Venta> c) {
                if(c.next())
                    if(c.wasAdded() == true){
                    }
            }
        });

        MaterialTableColumn <Fecha, Venta> fechaColumn = new MaterialTableColumn <>("Fecha");
        fechaColumn.setMinWidth(300);
        fechaColumn.setCellValueFactory(new PropertyValueFactory <>(
                "date"));
        MaterialTableColumn <Hora, Venta> horaColumn = new MaterialTableColumn <>("Hora");
        horaColumn.setMinWidth(120);
        horaColumn.setCellValueFactory(new PropertyValueFactory <>(
                "hour"));
        fechaColumn.setCellFactory(column -> {
            return new TableCell <Article, Fecha>() {
                @Override
                protected void updateItem(Fecha item, boolean empty) {
                    super.updateItem(item, empty);
                    if(item != null && !empty){
                        // Dates are shown in long Spanish form via Fecha, while the hour column
                        // below shows the Hora's millisecond-compatible text.
                        setText(item.getFullSpanishDate());
                    }else{
                        setText(null);
                    }
                }
            };
        });

        horaColumn.setCellFactory(column -> {
            return new TableCell <Article, Hora>() {
                @Override
                protected void updateItem(Hora item, boolean empty) {
                    super.updateItem(item, empty);

                    if(item != null && !empty){
                        setText(item.getFirebaseCompatibleMillisTime());
                    }else{
                        setText(null);
                    }
                }
            };
        });

        TableColumn<Venta, Venta> parentColumn = new TableColumn("Órdenes de venta");



        // Each row's cell value is the whole Venta wrapped in a read-only property. This lets
        // VentaHistoryCell, which also receives this list, render the order from all of its
        // fields.
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue()));

        parentColumn.setCellFactory((column) -> new VentaHistoryCell(this));

        // Listens to both the "sales" and "sales-cancelled" references, each narrowed by the date
        // queries from getQueryFilters. Inserted and removed orders are mirrored into the table's
        // item list and into fullList.
        ventaQuery = new FirebaseMultipleQuery<Venta>(Venta.class) {

            @Override
            public void onItemsRemoved(ArrayList<Venta> list) {
                // Orders are matched by key, not by identity, because the removed objects are
                // fresh copies. Only the first match in each list is removed. A key not present is
                // ignored.
                for(Venta v : list){
                    for(Venta a : ordenesTable.getItemList()){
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
            public void onItemsInserted(ArrayList<Venta> list) {
                ordenesTable.addItems(list);
                fullList.addAll(list);
                // Keys are parsed as the digits left after removing "V", so "V95" sorts before
                // "V120" numerically rather than as text. Any key with other non-digit characters
                // makes parseLong throw.
                FXCollections.sort(fullList, new Comparator <Venta>() {
                    @Override
                    public int compare(Venta o1, Venta o2) {
                        return Long.parseLong(o1.getKey().replace("V", ""))< Long.parseLong(o2.getKey().replace("V", ""))?-1: Long.parseLong(o1.getKey().replace("V", ""))== Long.parseLong(o2.getKey().replace("V", ""))?0:1;
                    }
                });
                // Once the table shows sortedList, its order is managed by the SortedList
                // comparator. SortedList is also read-only, so sorting it in place would throw;
                // the in-place sort is only applied to a plain item list.
                if (ordenesTable.getTable().getItems() != sortedList)
                FXCollections.sort(ordenesTable.getTable().getItems(), new Comparator <Venta>() {
                    @Override
                    public int compare(Venta o1, Venta o2) {
                        return Long.parseLong(o1.getKey().replace("V", ""))< Long.parseLong(o2.getKey().replace("V", ""))?-1: Long.parseLong(o1.getKey().replace("V", ""))== Long.parseLong(o2.getKey().replace("V", ""))?0:1;
                    }
                });
            }

            @Override
            public DatabaseReference[] getFirebaseReferences() {
                return new DatabaseReference[]{Firebase.getReference("sales"), Firebase.getReference("sales-cancelled")};
            }

            @Override
            public Query[] getQueryFilters() {
                System.err.println("FILTERS AGAIN DATE");
                // Returns whatever setDateFilters last stored, built by initDateFilters from the
                // dates at that moment.
                return getDateFilters();
            }

        };

        // This must run before the date selectors are built, because it creates the start and end
        // date properties with their defaults.
        initDateFilters();

        ordenesTable.setPrefHeight(1080);
        parentColumn.setPrefWidth(500);


        setPadding(new Insets(24));
        filterField = new MaterialTextField("Filtra por cliente, vendedor o ID");
        filterField.allowEverything();
        filterField.setPadding(new Insets(0, 16,0, 0));
        filterField.setPrefWidth(600);
        // Text and status search over fullList, writing results into the table's item list. Its
        // three-argument filterObject applies the same prefix rules as filtrarVenta but without
        // the date and seller checks.
        DataFiltering <Venta> filtering = new DataFiltering <Venta>(ordenesTable.getItemList(), new DataFilteringCallback <Venta>() {

            @Override
            public void onSearchResolved(ArrayList <Venta> list) {
            }

        }, fullList){
            @Override
            public boolean filterObject(String string, Venta item) {
                return false;
            }
            @Override
            public boolean filterObject(String string, String status, Venta item) {
                if(status.equals("todos")){
                    status = null;
                }
                if(string != null && !string.trim().equals("")){
                    string = string.trim().toLowerCase();
                    // The prefix checks use contains, so the prefix may appear anywhere in the
                    // text, and their order matters. "factura:" itself contains "a:", so the
                    // factura branch must be tested before the artículo branch. After the prefix
                    // is removed, every remaining token must match (AND). For example, "c: juan
                    // perez" needs both words in the client name.
                    if(string.contains("cliente:") || string.contains("c:")){
                        boolean add = true;
                        StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("cliente:", "").replace("c:", ""), " ");
                        while(tokens.hasMoreTokens()){
                            String tok = tokens.nextToken();
                            add = add && item.getCliente().getName().toLowerCase().contains(tok);
                        }
                        if (status != null) {
                            add = add && item.getStatus().equals(status);
                        }
                        return add;
                    }else if(string.contains("vendedor:") || string.contains("v:")){
                        boolean add = true;
                        StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("vendedor:", "").replace("v:", ""), " ");
                        while(tokens.hasMoreTokens()){
                            String tok = tokens.nextToken();
                            add = add && item.getUser().getName().toLowerCase().contains(tok);
                        }
                        if (status != null) {
                            add = add && item.getStatus().equals(status);
                        }
                        return add;
                    }else if(string.contains("factura:") || string.contains("f:")){
                        boolean add = true;
                        StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("factura:", "").replace("f:", ""), " ");
                        while(tokens.hasMoreTokens()){
                            String tok = tokens.nextToken();
                            if(item.getFolioFactura() != null)
                                add = add && item.getFolioFactura().toLowerCase().contains((tok));
                            else
                                add = false;
                        }
                        if (status != null) {
                            add = add && item.getStatus().equals(status);
                        }
                        return add;
                    }else if(string.contains("articulo:") || string.contains("artículo:") || string.contains("a:")){
                        boolean add = true;
                        StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("articulo:", "").replace("a:", "").replace("artículo:", ""), " ");
                        while(tokens.hasMoreTokens()){
                            String tok = tokens.nextToken();
                            add = add && ventaContainsArticleWithDescription(item, tok);
                        }
                        if (status != null) {
                            add = add && item.getStatus().equals(status);
                        }
                        return add;
                    }
                    // Without a prefix, an order matches if any single token (OR) is part of the
                    // client or seller name, equals the key exactly, or is part of the invoice
                    // folio. The status check is then applied on top.
                    boolean add = false;
                    StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase(), " ");
                    while(tokens.hasMoreTokens()){
                        String tok = tokens.nextToken();
                        add = add || item.getCliente().getName().toLowerCase().contains(tok) ||
                                item.getUser().getName().toLowerCase().contains(tok) ||
                                item.getKey().toLowerCase().equals(tok) || (item.getFolioFactura()!=null &&item.getFolioFactura().contains(tok));
                    }
                    if (status != null) {
                        add = add && item.getStatus().equals(status);
                    }
                    return add;
                }else{
                    if (status != null) {
                        return item.getStatus().equals(status);
                    }
                }
                return true;
            }

        };

        filtering.setSearchField(filterField);
        // Seller picker whose items come from FirebaseGlobal's user query. An empty selection
        // applies no seller restriction in filtrarVenta. Any change is signalled through
        // updateProperty, which is one of the predicate's dependencies.
        final MaterialMultipleSelector<User> usersSelector = new MaterialMultipleSelector <User>("Usuarios"){
            @Override
            public List<User> getMyItems() {
                return FirebaseGlobal.getUserQuery().getQueryList();
            }

            @Override
            public String getItemTextString(User item) {
                if(item!= null && item.getName() != null){
                    return item.getName();
                }
                return "-";
            }
        };



        MaterialLabel typeLabel = new MaterialLabel("Estado de la venta");
        typeSelector = new MaterialSelector<String[]>(typeLabel)  {

            @Override
            public ArrayList<String[]> getValues() {
                ArrayList <String[]> listaString = new ArrayList <>();
                // Each entry is a pair: the label shown to the user and the status value compared
                // with Venta.getStatus().
                listaString.add(new String[]{"Todos los estados", "todos"});
                listaString.add(new String[]{"Autorizadas", "autorizada"});
                listaString.add(new String[]{"Armadas", "armada"});
                listaString.add(new String[]{"Impresas", "impresa"});
                listaString.add(new String[]{"Canceladas", "cancelada"});
                listaString.add(new String[]{"Enviadas", "enviada"});
                listaString.add(new String[]{"Entregadas", "entregada"});
                listaString.add(new String[]{"Pagadas", "pagada"});
                return listaString;
            }

            @Override
            public String getDataString(String[] valor) {
                return valor[0];
            }

            @Override
            public void onSelectionChange(String[] valor) {
                // Passes only the status value, for example "armada", to the DataFiltering search.
                filtering.queryExtraString(valor[1]);
            }
        };

        // Gives DataFiltering an initial status so its search does not start without one before
        // the first selection event.
        filtering.queryExtraString("todos");
        typeSelector.getSelectionModel().select(0);

        sel = new MaterialDateSelector(getStartDate()){
            @Override
            public void onDateChanged(Fecha fecha) {
                setStartDate(fecha);
            }
        };
        sel.setLabel("Fecha inicial");
        // The end selector shows the day before the stored exclusive end date. Picking a date
        // stores the next day back, so shown 15th means stored 16th.
        selFin = new MaterialDateSelector(getEndDate().getYesterday()) {
            @Override
            public void onDateChanged(Fecha fecha) {
                setEndDate(fecha.getTomorrow());
            }
        };
        selFin.setLabel("Fecha final");


        // masterData holds the orders from FirebaseGlobal. The binding rebuilds the predicate
        // whenever the status, filter text, either date, the seller selection or the date kind
        // changes, and each rebuild re-tests every order. sortedList then orders the survivors by
        // descending numeric key, so "V120" comes before "V95".
        ObservableList<Venta> masterData = FXCollections.observableArrayList();

        // 2. Wrap the ObservableList in a FilteredList (initially display all data).
        FilteredList<Venta> filteredList = new FilteredList<>(masterData);





        // 3. Set the filter Predicate whenever the filter changes.
        filteredList.predicateProperty()
                .bind(
                        Bindings.createObjectBinding(() ->
                                item -> filtrarVenta(filterField.getTrimmedText(), typeSelector.getSelectionModel().getSelectedItem()[1], sel.getActual(), selFin.getActual(), item, usersSelector.getItemList(), getTipoFiltroFecha())
                                ,
                                new Observable[]{
                                        typeSelector.getSelectionModel().selectedItemProperty(),
                                        this.filterField.textField().textProperty(),
                                        this.sel.actualProperty(),
                                        this.selFin.actualProperty(),
                                        usersSelector.updateProperty(),
                                        tipoFiltroFechaProperty()
                                }
                        )
                );

        // 4. Wrap the FilteredList in a SortedList.
        sortedList = new SortedList<>(filteredList, (o1, o2)
                -> Long.parseLong(o1.getKey().replace("V", ""))< Long.parseLong(o2.getKey().replace("V", ""))?1: Long.parseLong(o1.getKey().replace("V", ""))== Long.parseLong(o2.getKey().replace("V", ""))?0:-1);


        final MaterialDisplayText totalCobrar = new MaterialDisplayText("$ 0.00");
        totalCobrar.setFontSize(25);
        totalCobrar.setColorCode(MaterialColor.material.BLACK_87);
        totalCobrar.setFontWeight(FontWeight.MEDIUM);

        // Recomputes the total after every change to the visible list. runLater moves the work
        // onto the FX thread and runs it after the current change has been fully processed.
        sortedList.addListener(new ListChangeListener <Venta>() {

            @Override
            public void onChanged(ListChangeListener.Change <? extends Venta> c) {
                //recalc
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        double suma = 0;
                        for(Venta venta : sortedList){
                            // Only orders that have an "armada" status change count toward the
                            // amount owed. For example, two armed orders owing 100.00 and 50.50
                            // give "$150.50" (formatted by Focus.moneda), while unarmed orders add
                            // nothing.
                            if(venta.getStatusChange("armada") != null)
                                suma +=venta.getPagoFaltante();
                        }

                        totalCobrar.setText(Focus.moneda.format(suma));
                    }
                });
            }

        });




        // Binding fills masterData from the shared query. After that the table is switched to the
        // filtered and sorted view, so the displayed rows never come straight from the query.
        FirebaseGlobal.getVentaQuery().bindObservableList(masterData);
        ordenesTable.getTable().setItems(sortedList);


        final MaterialIconButton kardex = new MaterialIconButton();
        kardex.setIcon("/ic_books.png");
        kardex.setColorCode(MaterialColor.material.TEAL);
        new MaterialTooltip("Reportes globales", kardex);

        kardex.setOnAction(new EventHandler <ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Each click builds a fresh menu anchored on this button. Every report item
                // receives sortedList, so reports follow the current filters.
                MaterialDropdownMenu menud = new MaterialDropdownMenu(kardex);
                menud.addItem(new MaterialDropdownMenuItem("Artículos facturados") {
                    @Override
                    public void onItemClick() {
                        // The range label comes from the selectors' shown dates. For example, it
                        // could read the long Spanish form of the 1st, then " a ", then the 15th.
                        R.reports.printFacturasSumArticles(sortedList, sel.actualProperty().get().getFullSpanishDate()+" a "+selFin.actualProperty().get().getFullSpanishDate());
                    }
                });

                menud.addItem(new MaterialDropdownMenuItem("IVA de abonos a artículos") {
                    @Override
                    public void onItemClick() {
                        R.reports.printFacturasSumIVAArticles(sortedList, sel.actualProperty().get(), selFin.actualProperty().get());
                    }
                });

                menud.addItem(new MaterialDropdownMenuItem("Kárdex") {
                    @Override
                    public void onItemClick() {
                        R.reports.printArticleVentasKardex(sortedList);
                    }
                });

                menud.addItem(new MaterialDropdownMenuItem("Entradas y salidas") {
                    @Override
                    public void onItemClick() {

                        // The end selector defaults to today and the start to yesterday; their own
                        // change callbacks do nothing. The chosen dates are only read when the
                        // dialog is confirmed.
                        MaterialDateSelector finSelector = new MaterialDateSelector(Dates.getToday()) {
                            @Override
                            public void onDateChanged(Fecha fecha) {

                            }
                        };

                        MaterialDateSelector dateSelector = new MaterialDateSelector(Dates.getToday().getYesterday()) {
                            @Override
                            public void onDateChanged(Fecha fecha) {

                            }
                        };
                        finSelector.setLabel("Fecha final");
                        MaterialLabel horaFinLabel = new MaterialLabel("Hora final");
                        MaterialSelector <Integer> hourEndSelector = new MaterialSelector <>(horaFinLabel);



                        dateSelector.setLabel("Fecha inicial");
                        MaterialLabel horaLabel = new MaterialLabel("Hora inicial");
                        MaterialSelector <Integer> hourSelector = new MaterialSelector <>(horaLabel);
                        // Hours 0–23 and minutes 0–59 feed both the start and end pickers. The
                        // start defaults to 00:00 and the end to the current time.
                        for(int i = 0; i < 24; i++){
                            hourSelector.addItem(i);
                            hourEndSelector.addItem(i);
                        }


                        MaterialLabel minuteFinLabel = new MaterialLabel("Minuto final");
                        MaterialSelector <Integer> minuteEndSelector = new MaterialSelector <>(minuteFinLabel);


                        MaterialLabel minuteLabel = new MaterialLabel("Minuto inicial");
                        MaterialSelector <Integer> minuteSelector = new MaterialSelector <>(minuteLabel);
                        for(int i = 0; i < 60; i++){
                            minuteSelector.addItem(i);
                            minuteEndSelector.addItem(i);
                        }

                        hourSelector.getSelectionModel().select(new Integer(0));
                        minuteSelector.getSelectionModel().select(new Integer(0));

                        hourEndSelector.getSelectionModel().select(new Integer(Dates.getNowTime().getHora()));
                        minuteEndSelector.getSelectionModel().select(new Integer(Dates.getNowTime().getMinuto()));


                        MaterialConfirmDialog dateSelectorDialog = new MaterialConfirmDialog("Selección de fecha inicial", "Selecciona la fecha y hora iniciales para generar el kárdex de entradas y salidas, debe ser posterior a la 1:00 p.m. del 11 de abril de 2017:", "Listo", "Cancelar") {
                            boolean print = false;

                            Fecha fecha;
                            Fecha fin;
                            @Override
                            public void onPositiveButton() {
                                // Copies the chosen hour and minute onto the picked Fecha objects,
                                // with seconds set to 0. The print flag makes the kardex run only
                                // after a confirmed close; cancelling leaves it false, so
                                // onDialogHidden prints nothing.
                                fecha = dateSelector.getActual();
                                fin = finSelector.getActual();

                                Hora finHora = new Hora(hourEndSelector.getSelectionModel().getSelectedItem(), minuteEndSelector.getSelectionModel().getSelectedItem(), 0);
                                fin.setHora(finHora);

                                Hora hora = new Hora(hourSelector.getSelectionModel().getSelectedItem(), minuteSelector.getSelectionModel().getSelectedItem(), 0);
                                fecha.setHora(hora);

                                print = true;
                                dismiss();
                            }

                            @Override
                            public void onDialogShown() {

                            }

                            @Override
                            public void onDialogHidden() {
                                if (print) {
                                    R.reports.generateAndPrintInventarioKardex(fecha, fin);
                                }
                            }

                            @Override
                            public void onDialogKeyReleased(KeyEvent event) {
                            }

                            @Override
                            public void onDialogKeyPressed(KeyEvent event) {

                            }
                        };
                        dateSelectorDialog.setDialogWidth(450);
                        dateSelectorDialog.setCustomContent(new HBox(new VBox(dateSelector, horaLabel, hourSelector, minuteLabel, minuteSelector), new VBox(finSelector, horaFinLabel, hourEndSelector, minuteFinLabel, minuteEndSelector)));

                        dateSelectorDialog.unhide();
                    }
                });

                menud.addItem(new MaterialDropdownMenuItem("Importes por día/vendedor") {
                    @Override
                    public void onItemClick() {
                        // The end passed is getEndDate().getYesterday(), which is the last day
                        // shown in the selector, because the stored end date is exclusive. The
                        // current filter text goes along with it.
                        R.reports.showImporteVendedoresChart(sortedList, getStartDate(), getEndDate().getYesterday(),filterField.getText());
                    }
                });

                menud.addItem(new MaterialDropdownMenuItem("Por vendedor, sin admin") {
                    @Override
                    public void onItemClick() {
                        R.reports.showImporteSoloVendedoresChart(sortedList, getStartDate(), getEndDate().getYesterday(),filterField.getText());
                    }
                });



                menud.addItem(new MaterialDropdownMenuItem("Gráfica de importe/día") {
                    @Override
                    public void onItemClick() {
                        R.reports.showImporteChart(sortedList, getStartDate(), getEndDate().getYesterday(),filterField.getText());
                    }
                });
                menud.addItem(new MaterialDropdownMenuItem("Gráfica de cantidad/día") {
                    @Override
                    public void onItemClick() {
                        R.reports.showCantidadChart(sortedList, getStartDate(), getEndDate().getYesterday(),filterField.getText());
                    }
                });
                MaterialDropdownMenuItem general = new MaterialDropdownMenuItem("Reporte general") {
                    @Override
                    public void onItemClick() {
                        try {
                            // true selects the general variant of saveVentasReporte. The "Reporte
                            // de cobranza" item calls the same method with false. An IOException
                            // is only logged, so no message is shown to the user.
                            R.reports.saveVentasReporte(sortedList, true);
                        } catch (IOException ex) {
                            Logger.getLogger(VentaHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                };

                menud.addItem(general);

                menud.unhide();
            }
        });



        AppFunction funct = new AppFunction("ventas/kardex");
        funct.setNode(kardex);


        final MaterialIconButton kardex2 = new MaterialIconButton();
        kardex2.setIcon("/ic_books.png");
        kardex2.setColorCode(MaterialColor.material.CYAN);
        new MaterialTooltip("Reportes específicos", kardex2);

        kardex2.setOnAction(new EventHandler <ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // This second menu holds the collection, overdue and repair actions. Like the
                // first menu, each item works on sortedList.
                MaterialDropdownMenu menud = new MaterialDropdownMenu(kardex);

                menud.addItem(new MaterialDropdownMenuItem("Reporte de cobranza") {
                    @Override
                    public void onItemClick() {

                        try {
                            R.reports.saveVentasReporte(sortedList, false);
                        } catch (IOException ex) {
                            Logger.getLogger(VentaHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                });
                menud.addItem(new MaterialDropdownMenuItem("Reporte por cobrar") {
                    @Override
                    public void onItemClick() {

                        try {
                            R.reports.saveVentasPorCobrarReporte(sortedList, false);
                        } catch (IOException ex) {
                            Logger.getLogger(VentaHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });

                menud.addItem(new MaterialDropdownMenuItem("Reporte de abonos") {
                    @Override
                    public void onItemClick() {

                        try {
                            R.reports.saveAbonosReporteVentas(sortedList);
                        } catch (IOException ex) {
                            Logger.getLogger(VentaHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });
                menud.addItem(new MaterialDropdownMenuItem("Reporte de facturas") {
                    @Override
                    public void onItemClick() {

                        try {
                            R.reports.saveAbonosReporteFacturas(sortedList);
                        } catch (IOException ex) {
                            Logger.getLogger(VentaHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });

                menud.addItem(new MaterialDropdownMenuItem("Reporte de vencidas") {
                    @Override
                    public void onItemClick() {

                        try {
                            R.reports.saveVencidasReporte(sortedList, false, null, true, true);
                        } catch (IOException ex) {
                            Logger.getLogger(VentaHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });


                menud.addItem(new MaterialDropdownMenuItem("Vencidas por vendedor") {
                    @Override
                    public void onItemClick() {

                        MaterialTextField correo = new MaterialTextField("Email");
                        correo.allowArroba();
                        correo.allowDot();
                        correo.allowBottomLine();
                        correo.allowMiddleLine();

                        MaterialFullSelector <User> selUser = new MaterialFullSelector <User>("Usuario"){
                            @Override
                            public String getItemString(User val) {
                                if(val == null)
                                    return "Todos";
                                return val.getName();
                            }

                            @Override
                            public void onItemSelectedChange(User val) {
                                if(val != null){
                                    correo.setText(val.getEmail());
                                }else{
                                    correo.setText("usuario@correo.example");
                                }
                            }
                            
                            @Override
                            public ArrayList getItemList() {
                                return null;
                            }
                        };
                        
                        
                        selUser.getSelector().addItem(null);
                        for(User ser : FirebaseGlobal.getUserQuery().getQueryList()){
                            selUser.getSelector().addItem(ser);
                        }
                        
                        final MaterialCheckBox sendBox = new MaterialCheckBox("Enviar");
                        // Toggling managed together with visible makes the hidden email field take
                        // no space in the dialog layout.
                        sendBox.selectedProperty().addListener(new ChangeListener <Boolean>() {

                            @Override
                            public void changed(ObservableValue <? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                correo.setManaged(newValue);
                                correo.setVisible(newValue);
                            }
                        });
                        correo.setManaged(false);
                        correo.setVisible(false);
                        sendBox.setSelected(false);

                        selUser.getSelector().getSelectionModel().select(0);
                        
                        MaterialConfirmDialog sendDialog = new MaterialConfirmDialog("Reporte de ventas vencidas", "Selecciona el usuario del que quieres generar el reporte de ventas vencidas:", "Guardar", "Cancelar") {

                            private boolean save = false;

                            @Override
                            public void onPositiveButton() {
                                save = true;
                                dismiss();
                            }

                            @Override
                            public void onDialogShown() {

                            }

                            @Override
                            public void onDialogHidden() {

                                // The report is built only after a confirmed close, because save
                                // stays false on cancel. An email is sent only when the report
                                // produced a file and the send box is checked.
                                if (save == true) {
                                    try {
                                        
                                        ExcelFile vencidas = R.reports.saveVencidasReporte(sortedList, false, selUser.getSelector().getSelectionModel().getSelectedItem(), true, true);
                                        
                                        if(vencidas.getFile() != null && sendBox.isSelected()){
                                            MaterialToast toast = new MaterialToast("Enviando reporte a "+correo.getTrimmedText() +"...", MaterialToast.LENGTH_UNDEFINED);
                                            toast.unhide();
                                            // The address is trimmed before sending; the success
                                            // toast uses the field's untrimmed text.
                                            EmailVencidas email = new EmailVencidas(correo.getTrimmedText(),vencidas.getFile());
                                            email.sendEmail();
                                            new MaterialToast("¡Reporte de ventas vencidas enviado a "+correo.getText()+"!", MaterialToast.LENGTH_SHORT).unhide();
                                        }else{
                                            MaterialToast toast = new MaterialToast("No se pudo enviar el archivo");
                                            toast.unhide();
                                        }
                                    } catch (IOException ex) {
                                        Logger.getLogger(VentaHistoryList.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }

                            }

                            @Override
                            public void onDialogKeyReleased(KeyEvent event) {

                            }

                            @Override
                            public void onDialogKeyPressed(KeyEvent event) {
                            }
                        };
                        selUser.getSelector().setPrefWidth(500);
                        sendBox.setPadding(new Insets(8));

                        sendDialog.setCustomContent(
                                new VBox(
                                        selUser,
                                        sendBox,
                                        correo
                                )
                        );

                        sendDialog.unhide();

                    }
                });

                MaterialDropdownMenuItem idc = new MaterialDropdownMenuItem("Arreglar En Ventas") {
                    @Override
                    public void onItemClick() {

                        // For each article, it visits every visible order that has an enVenta
                        // entry under that order's key. If the order was assembled, the matching
                        // article's armed quantity and the armada timestamp are copied into the
                        // entry, which is marked finished. Otherwise the entry's sale timestamp is
                        // cleared. The article's enVenta map is then written back, one write per
                        // article.
                        for (Article a : FirebaseGlobal.getArticleQuery().getQueryList()) {
                            for (Venta v : sortedList) {
                                ArticleSale enVenta = a.getEnVenta().get(v.getKey());
                                if (enVenta != null) {

                                    if (v.getArmado() != null) {
                                        for (ArticleSale aV : v.getArmado().getArticles()) {
                                            if (aV.getId().equals(enVenta.getId())) {
                                                enVenta.setCantidadArmada(aV.getCantidad());
                                                // This assumes that an order with an armado also has
                                                // an "armada" status change; getStatusChange
                                                // returning null here would make this line throw.
                                                enVenta.setVentaTimestamp(v.getStatusChange("armada").getLongTimeStamp());
                                                enVenta.setMovimientoFinalizado("true");
                                                break;
                                            }
                                        }
                                    } else {
                                        enVenta.setVentaTimestamp(null);
                                    }

                                }
                            }
                            a.putUpdate(a.enVentaProperty());
                            a.updateToFirebase();
                            MaterialToast mat = new MaterialToast("DONE!");
                            mat.unhide();
                        }

                    }
                };
                menud.addItem(idc);

                menud.unhide();
            }
        });
        AppFunction funcct = new AppFunction("ventas/reporte_cobranza");
        funcct.setNode(kardex2);
        
        // The bottom padding lines the status selector up with the other controls in the same row.
        final VBox typeBox = new VBox(typeLabel, typeSelector);
        typeBox.setPadding(new Insets(0, 0, 23, 0));
        typeBox.setMinWidth(180);
        
        MaterialLabel lab = new MaterialLabel("Filtrar por");
        // Picks which event's date is compared with the date range. Each value is a status name
        // that filtrarVenta looks up. "autorizada" has no case of its own there, so it uses the
        // order's own timestamp.
        MaterialSelector <String[]> selector = new MaterialSelector <String[]>(lab) {
            @Override
            public void onSelectionChange(String[] valor) {
                VentaHistoryList.this.updateStatusFilter(valor[1]);
            }

            @Override
            public ArrayList<String[]> getValues() {
                ArrayList <String[]> valores = new ArrayList<>();
                valores.add(new String[]{"Fecha de creación", "autorizada"});
                valores.add(new String[]{"Fecha de impresión", "impresa"});
                valores.add(new String[]{"Fecha de armado", "armada"});
                valores.add(new String[]{"Fecha de envío", "enviada"});
                valores.add(new String[]{"Fecha de entrega", "entregada"});
                valores.add(new String[]{"Fecha de abonos", "abonada"});
                return valores;
            }

            @Override
            public String getDataString(String[] valor) {
                return valor[0];
            }
        };

        // Sets the property directly, so the predicate has the first option's value even before
        // any selection event runs.
        this.updateStatusFilter(selector.getItems().get(0)[1]);

        selector.getSelectionModel().select(0);
        VBox selc = new VBox(lab, selector);
        selc.setPadding(new Insets(0,16, 0, 16));

        // The layout, from top to bottom: date and date-kind row, search and status row with the
        // two report buttons, seller picker, load bar, table, and the owed total pushed to the
        // right by a growing spacer.
        getChildren().add(new FlowPane(sel, selFin, selc));
        getChildren().addAll(new HBox(filterField, typeBox, kardex, kardex2));
        HBox.setHgrow(usersSelector, Priority.ALWAYS);
        getChildren().add(usersSelector);

        final MaterialProgressBar loadedBar = new MaterialProgressBar();
        // The bar shows only while the shared venta query reports that not everything has loaded
        // yet, and it follows later changes of that flag.
        loadedBar.setVisible(!FirebaseGlobal.getVentaQuery().getLoadedAll());
        FirebaseGlobal.getVentaQuery().loadedAllProperty().addListener(new ChangeListener <Boolean>() {

            @Override
            public void changed(ObservableValue <? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue == true) {
                    loadedBar.setVisible(false);
                } else {
                    loadedBar.setVisible(true);
                }
            }
        });
        getChildren().addAll(loadedBar);
        loadedBar.setColor(MaterialColor.material.BLUE);
        

        getChildren().addAll(ordenesTable);

        MaterialDisplayText porCobrar = new MaterialDisplayText("Por cobrar");
        porCobrar.setColorCode(MaterialColor.material.INDIGO);
        porCobrar.setFontSize(15);
        final HBox spp = new HBox();
        HBox.setHgrow(spp, Priority.ALWAYS);
        getChildren().add(new HBox(spp, new VBox(porCobrar, totalCobrar)));
    }

    /**
     * Lazily creates the property on first access, so anything that reads the start date sets up
     * the default value.
     */
    public ObjectProperty<Fecha> startDateProperty() {
        if (startDate == null) {
            startDate = new SimpleObjectProperty(this, "startDate");
            Fecha today = Dates.getToday();

            // go back to the first day of the current month
            while (today.getDay() > 1) {
                // Steps back one day at a time until the first of the month. For example, from the
                // 17th it takes 16 steps to reach the 1st.
                today = today.getYesterday();
            }
            startDate.set(today);
            // The listener is added after the initial set, so it does not fire while sel is still
            // unbuilt. The equality check stops a loop, because sel's own callback calls
            // setStartDate.
            startDate.addListener(new ChangeListener <Fecha>() {
                @Override
                public void changed(ObservableValue <? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
                    if (!sel.getActual().equals(newValue)) {
                        sel.setActual(newValue);
                    }
                }

            });
        }

        return startDate;
    }

    /**
     * Both queries order by timeStamp and run from the start to the end timestamp. They capture
     * the dates current at call time; nothing in this class rebuilds them when the dates change
     * later.
     */
    private void initDateFilters() {
        Query queryDate = Firebase.getReference("sales").orderByChild("timeStamp").startAt(getStartDate().getTimestamp()).endAt(getEndDate().getTimestamp());
        Query queryDateCancelled = Firebase.getReference("sales-cancelled").orderByChild("timeStamp").startAt(getStartDate().getTimestamp()).endAt(getEndDate().getTimestamp());
        setDateFilters(new Query[]{queryDate, queryDateCancelled});
    }

    public Fecha getStartDate() {
        return (Fecha) startDateProperty().get();
    }

    public void setStartDate(Fecha f) {
        startDateProperty().set(f);
    }

    public StringProperty tipoFiltroFechaProperty() {
        if (tipoFiltroFecha == null) {
            tipoFiltroFecha = new SimpleStringProperty(this, "tipoFiltroFecha");
        }

        return tipoFiltroFecha;
    }

    public void setTipoFiltroFecha(String val) {
        tipoFiltroFechaProperty().set(val);
    }

    public String getTipoFiltroFecha() {
        return (String) tipoFiltroFechaProperty().get();
    }
    /**
     * Stores the date-kind value from the "Filtrar por" selector; the predicate binding re-filters
     * on change.
     */
    public void updateStatusFilter(String val){
        setTipoFiltroFecha(val);
    }

    public ObjectProperty<Fecha> endDateProperty() {
        if (endDate == null) {
            endDate = new SimpleObjectProperty(this, "endDate");
            // Defaults to tomorrow, so the shown end date is today and the range covers all of
            // today.
            endDate.set(Dates.getToday().getTomorrow());
        }

        return endDate;
    }

    public Fecha getEndDate() {
        return (Fecha) endDateProperty().get();
    }

    public void setEndDate(Fecha f) {
        endDateProperty().set(f);
    }

    public void setDateFilters(Query[] filters) {
        dateFilters = filters;
    }

    public Query[] getDateFilters() {
        return dateFilters;
    }

    /**
     * Setting the text changes the field's textProperty, which is a dependency of the predicate,
     * so the list re-filters at once.
     */
    public void overrideFilterField(String text) {
        filterField.setText(text);
    }

    private boolean filtrarVenta(String string, String status, Fecha ini, Fecha fin, Venta item, List <User> usersList, String filtroFecha) {
        long estampa = 0;
        ArrayList<Long> estampas = null;
        // A null date kind maps to "levantada", which has no case of its own, so the order's own
        // timestamp is used.
        if(filtroFecha == null){
            filtroFecha = "levantada";
        }
        if(filtroFecha.equals("impresa")){
            StatusChange impresa = item.getStatusChange("impresa");
            // An order that never reached the chosen status is excluded outright, whatever the
            // other filters say.
            if(impresa == null) return false;
            estampa = impresa.getLongTimeStamp();
        }else if(filtroFecha.equals("armada")){
            StatusChange armada = item.getStatusChange("armada");
            if(armada == null) return false;
            estampa = armada.getLongTimeStamp();
        }else if(filtroFecha.equals("enviada")){
            StatusChange enviada = item.getStatusChange("enviada");
            if(enviada == null) return false;
            estampa = enviada.getLongTimeStamp();
        }else if(filtroFecha.equals("entregada")){
            StatusChange entregada = item.getStatusChange("entregada");
            if(entregada == null) return false;
            estampa = entregada.getLongTimeStamp();
        }else if(filtroFecha.equals("abonada")){
            // For payments, the order passes the date check if any one payment falls inside the
            // window. An order with no payments is excluded.
            ArrayList <Abono> abonos = item.getAbonos();
            if(abonos == null || abonos.size() <= 0) return false;
            estampas = new ArrayList <>();
            for(Abono abono : abonos){
                estampas.add(abono.getLongTimeStamp());
            }
        }else{
            estampa = item.getLongTimeStamp();
        }
        if (status.equals("todos")) {
            status = null;
        }
        if (string != null && !string.trim().equals("")) {
            string = string.trim().toLowerCase();
            // Unlike the DataFiltering version, this branch treats a missing client or client name
            // as a non-match instead of failing.
            if (string.contains("cliente:") || string.contains("c:")) {
                boolean add = true;
                StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("cliente:", "").replace("c:", ""), " ");
                while (tokens.hasMoreTokens()) {
                    String tok = tokens.nextToken();
                    if(item.getCliente() != null && item.getCliente().getName() != null)
                        add = add && item.getCliente().getName().toLowerCase().contains(tok);
                    else
                        add = false;
                }
                if (status != null) {
                    add = add && item.getStatus().equals(status);
                }
                if (estampa > 0) {
                    // The upper bound is the start of the day after fin. With fin on the 15th, a
                    // stamp on the evening of the 15th passes and one on the 16th does not. An
                    // estampa of 0 or less skips the date check entirely.
                    add = add && (estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp());
                } else if (estampas != null) {
                    boolean isInFecha = false;
                    for (Long stamp : estampas) {
                        if (stamp < fin.getTomorrow().getTimestamp()
                                && stamp >= ini.getTimestamp()) {
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                // The seller check compares each chosen user's key with the order's user id. For
                // example, one selected user "u1" keeps only orders whose user id is "u1".
                if (usersList.size() > 0) {
                    boolean hasUser = false;
                    for (User ccc : usersList) {
                        if (ccc.getKey().equals(item.getUser().getId())) {
                            hasUser = true;
                            break;
                        }
                    }

                    add = add && hasUser;
                }
                return add;
            } else if (string.contains("vendedor:") || string.contains("v:")) {
                boolean add = true;
                StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("vendedor:", "").replace("v:", ""), " ");
                while (tokens.hasMoreTokens()) {
                    String tok = tokens.nextToken();
                    add = add && item.getUser().getName().toLowerCase().contains(tok);
                }
                if (status != null) {
                    add = add && item.getStatus().equals(status);
                }
                if (estampa > 0) {
                    add = add && (estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp());
                } else if (estampas != null) {
                    boolean isInFecha = false;
                    for (Long stamp : estampas) {
                        if (stamp < fin.getTomorrow().getTimestamp()
                                && stamp >= ini.getTimestamp()) {
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                if (usersList.size() > 0) {
                    boolean hasUser = false;
                    for (User ccc : usersList) {
                        if (ccc.getKey().equals(item.getUser().getId())) {
                            hasUser = true;
                            break;
                        }
                    }

                    add = add && hasUser;
                }
                return add;
            } else if (string.contains("factura:") || string.contains("f:")) {
                boolean add = true;
                StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("factura:", "").replace("f:", ""), " ");
                while (tokens.hasMoreTokens()) {
                    String tok = tokens.nextToken();
                    if(item.getFolioFactura() != null)
                        add = add && item.getFolioFactura().toLowerCase().contains((tok));
                    else
                        add = false;
                }
                if (status != null) {
                    add = add && item.getStatus().equals(status);
                }
                if (estampa > 0) {
                    add = add && (estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp());
                } else if (estampas != null) {
                    boolean isInFecha = false;
                    for (Long stamp : estampas) {
                        if (stamp < fin.getTomorrow().getTimestamp()
                                && stamp >= ini.getTimestamp()) {
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                if (usersList.size() > 0) {
                    boolean hasUser = false;
                    for (User ccc : usersList) {
                        if (ccc.getKey().equals(item.getUser().getId())) {
                            hasUser = true;
                            break;
                        }
                    }

                    add = add && hasUser;
                }
                return add;
            } else if (string.contains("articulo:") || string.contains("artículo:") || string.contains("a:")) {
                boolean add = true;
                StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase().replace("articulo:", "").replace("a:", "").replace("artículo:", ""), " ");
                while (tokens.hasMoreTokens()) {
                    String tok = tokens.nextToken();
                    add = add && ventaContainsArticleWithDescription(item, tok);
                }
                if (status != null) {
                    add = add && item.getStatus().equals(status);
                }
                if (estampa > 0) {
                    add = add && (estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp());
                } else if (estampas != null) {
                    boolean isInFecha = false;
                    for (Long stamp : estampas) {
                        if (stamp < fin.getTomorrow().getTimestamp()
                                && stamp >= ini.getTimestamp()) {
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                if (usersList.size() > 0) {
                    boolean hasUser = false;
                    for (User ccc : usersList) {
                        if (ccc.getKey().equals(item.getUser().getId())) {
                            hasUser = true;
                            break;
                        }
                    }

                    add = add && hasUser;
                }
                return add;
            }
            boolean add = false;
            StringTokenizer tokens = new StringTokenizer(string.trim().toLowerCase(), " ");
            // The text is matched as one whole string: it must appear inside the client name or
            // equal the key exactly. So "juan perez" does not match a client named "perez juan".
            add = add || item.getCliente().getName().toLowerCase().indexOf(string.trim().toLowerCase()) != -1
                    || item.getKey().toLowerCase().equals(string.trim().toLowerCase());

            if (status != null) {
                add = add && item.getStatus().equals(status);
            }
            if (estampa > 0) {
                add = add && (estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp());
            } else if (estampas != null) {
                boolean isInFecha = false;
                for (Long stamp : estampas) {
                    if (stamp < fin.getTomorrow().getTimestamp()
                            && stamp >= ini.getTimestamp()) {
                        isInFecha = true;
                        break;
                    }
                }
                add = add && isInFecha;
            }
            if (usersList.size() > 0) {
                boolean hasUser = false;
                for (User ccc : usersList) {
                    if (ccc.getKey().equals(item.getUser().getId())) {
                        hasUser = true;
                        break;
                    }
                }

                add = add && hasUser;
            }
            return add;
        } else {
            // With no text but a chosen status, the status must match and the date and seller
            // checks still apply.
            if (status != null) {
                boolean add = item.getStatus().equals(status);
                if (estampa > 0) {
                    add = add && (estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp());
                } else if (estampas != null) {
                    boolean isInFecha = false;
                    for (Long stamp : estampas) {
                        if (stamp < fin.getTomorrow().getTimestamp()
                                && stamp >= ini.getTimestamp()) {
                            isInFecha = true;
                            break;
                        }
                    }
                    add = add && isInFecha;
                }
                if (usersList.size() > 0) {
                    boolean hasUser = false;
                    for (User ccc : usersList) {
                        if (ccc.getKey().equals(item.getUser().getId())) {
                            hasUser = true;
                            break;
                        }
                    }

                    add = add && hasUser;
                }
                return add;
            }

        }
        boolean add = true;
        if (estampa > 0) {
            add = add && (estampa < fin.getTomorrow().getTimestamp() && estampa >= ini.getTimestamp());
        } else if (estampas != null) {
            boolean isInFecha = false;
            for (Long stamp : estampas) {
                if (stamp < fin.getTomorrow().getTimestamp()
                        && stamp >= ini.getTimestamp()) {
                    isInFecha = true;
                    break;
                }
            }
            add = add && isInFecha;
        }
        if (usersList.size() > 0) {
            boolean hasUser = false;
            for (User ccc : usersList) {
                if (ccc.getKey().equals(item.getUser().getId())) {
                    hasUser = true;
                    break;
                }
            }

            add = add && hasUser;
        }
        return add;
    }

}

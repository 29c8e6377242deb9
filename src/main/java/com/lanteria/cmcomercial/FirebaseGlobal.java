/*
 * Keeps one shared, lazily created live query for each Realtime Database path the app reads, such
 * as customers, sales, purchases, articles and price lists, and offers linear lookups and date
 * filters over their loaded lists. Each getter builds its query on the first call and starts it at
 * once, so later callers share one instance. queryEverything listens to the loaded flags of the
 * core queries, raises queriesLoaded once all of them report loaded, and binds article prices to
 * the default price list. Loading the articles also attaches per-article listeners for stock,
 * stock history, manual adjustments and discount data. The nested settings class reads three
 * settings values and writes local changes back.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleQuery;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.articles.ListaPrecios;
import com.lanteria.cmcomercial.articles.ListaPreciosRow;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.cmcomercial.users.GlobalData;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.users.UserProfileQuery;
import com.lanteria.cmcomercial.users.UserQuery;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseCustomQuery;
import com.lanteria.material.utils.FirebaseMultipleQuery;
import com.lanteria.material.utils.FirebasePrimitiveQuery;
import com.lanteria.material.utils.FirebaseQuery;
import com.lanteria.material.utils.UserAuth;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.velvezo.Fecha;

/**
 * Every member is static. The query fields stay null until their getter first runs, so callers go
 * through the getters, which create the query and start it, rather than reading the fields
 * directly.
 */
public class FirebaseGlobal {
    public static FirebaseQuery<Cliente> clienteQuery;
    public static FirebaseQuery<Categoria> catQuery;
    public static FirebaseQuery<Factura> facturaQuery;
    public static FirebaseQuery<Comision> comisionQuery;
    /**
     * Maps an article key to that article's list of manual adjustments. It is null until
     * initAjustesManualesHistory first runs, and getAllAjustes and getAjustesFromArticle read it
     * without a null check.
     */
    private static HashMap<String, ArrayList<Existencia>> ajustesMap;
    /**
     * Maps an article key to its stock entries. getExistenciaOnTimestamp reads it and expects each
     * list to be sorted by long timestamp.
     */
    private static HashMap<String, ArrayList<Existencia>> existenciasMap;
    /**
     * Keys of the articles whose listeners have been started. It is a concurrent key set; add
     * returns false for a key that is already present, and follow relies on that so it attaches
     * listeners only once per article.
     */
    private static final Set<String> FOLLOWED = ConcurrentHashMap.newKeySet();
    public static FirebaseQuery<Gasto> cajaChicaQuery;
    public static FirebaseMultipleQuery<Compra> compraQuery;
    public static UserQuery userQuery;
    public static FirebaseMultipleQuery<Venta> ventaQuery;
    public static UserProfileQuery userProfileQuery;
    public static FirebaseQuery<Provider> providerQuery;
    public static FirebaseQuery<Bodega> bodegaQuery;
    public static FirebaseQuery<Banco> bancoQuery;
    public static FirebaseCustomQuery<ListaPrecios> listasQuery;
    public static ArticleQuery articleQuery;
    /**
     * Created lazily by queriesLoadedProperty, so read and write it only through that method and
     * its accessors.
     */
    private static BooleanProperty queriesLoaded;
    public static GlobalData data;
    
    /**
     * Adds up, for each article id, the sold quantity and the cost across the given sales. Sales
     * without an armado or without articles are skipped. It returns one ArticleSale per id, with
     * the total quantity and the quantity-weighted average cost, sorted by quantity from largest
     * to smallest.
     */
    public static ObservableList<ArticleSale> findSumAllArticlesInVentas(List<Venta> ventas){
        ObservableList<ArticleSale> artList = FXCollections.observableArrayList();
        HashMap<String, ArticleSale> map = new HashMap<>();
        for(Venta v : ventas){
            if(v != null && v.getArmado() != null && v.getArmado().getArticles() != null){
                for(ArticleSale art : v.getArmado().getArticles()){
                    // The first time an id appears, the accumulator starts from the stored
                    // article's own ArticleSale, not from the sale line. Every sold id must
                    // therefore be present in the loaded article list, since findArticle returns
                    // null when it isn't.
                    if(map.get(art.getId()) == null){
                        map.put(art.getId(), findArticle(art.getId()).getArticleSale());
                    }
                    ArticleSale mirror = map.get(art.getId());
                    mirror.setCantidad(mirror.getCantidad() + art.getCantidad());
                    // Here costo holds a running total of quantity times unit cost, not a unit
                    // price, until the division below turns it into one.
                    mirror.setCosto(mirror.getCosto() + (art.getCantidad() * art.getCosto()));
                }
            }
        }
        Set<String> keys = map.keySet();
        for(String k : keys){
            ArticleSale s = map.get(k);
            // Turns the total into a weighted average. Starting from an ArticleSale with quantity
            // and cost of zero, lines of 2 at 10 and 3 at 20 give cantidad 5 and costo (20 + 60) /
            // 5 = 16.
            s.setCosto( s.getCosto() / s.getCantidad() );
            artList.add(s);
           
        }
        // Sorts by total quantity, largest first. Ties keep the HashMap's iteration order, which
        // has no defined sequence.
        FXCollections.sort(artList, new Comparator<ArticleSale>() {
            @Override
            public int compare(ArticleSale o1, ArticleSale o2) {
                if(o1.getCantidad() > o2.getCantidad()){
                    return -1;
                }else if(o1.getCantidad() < o2.getCantidad()){
                    return 1;
                }
                return 0;
            }
        });  
        return artList;
    }
    
    /**
     * Returns the loaded sales whose date lies in the closed range from st to en, meaning strictly
     * between the two or equal to either end. With st on day 1 and en on day 5, sales on days 1, 3
     * and 5 are kept and one on day 6 is not. Only sales the sale query has already loaded are
     * seen.
     */
    public static ObservableList<Venta> findAllVentas(Fecha st, Fecha en){
        ObservableList<Venta> ventas = FXCollections.observableArrayList();
        for(Venta venta : getVentaQuery().getQueryList()){
                Fecha f = venta.getDate();
                if ((f.isBefore(en) && f.isAfter(st)) || f.equals(en) || f.equals(st)) {
                    ventas.add(venta);
                }
        }
        return ventas;
    }
    /**
     * Applies the same closed date range as findAllVentas but also requires a non-null armado, so
     * sales without one are dropped even when their date is inside the range.
     */
    public static ObservableList<Venta> findVentasArmadas(Fecha st, Fecha en){
        ObservableList<Venta> ventas = FXCollections.observableArrayList();
        for(Venta venta : getVentaQuery().getQueryList()){
                Fecha f = venta.getDate();
                if (venta.getArmado()!=null && ((f.isBefore(en) && f.isAfter(st)) || f.equals(en) || f.equals(st))) {
                    ventas.add(venta);
                }
        }
        return ventas;
    }
    /**
     * Scans the loaded articles by id and returns the first match. It returns null when nothing
     * matches, which includes the time before the article query has delivered that article.
     */
    public static Article findArticle(String id){
        for(Article a : FirebaseGlobal.getArticleQuery().getQueryList()){
            if(a.getId().equals(id))
                return a;
        }
        return null;
    }
    /**
     * Matches on the sale's key, not an id field, across the list of the sale query, which reads
     * both sales and sales-cancelled.
     */
    public static Venta findVenta(String id){
        for(Venta a : FirebaseGlobal.getVentaQuery().getQueryList()){
            if(a.getKey().equals(id))
                return a;
        }
        return null;
    }
    /**
     * Scans the list of the purchase query, which reads both purchases and purchases-cancelled,
     * and returns the first purchase whose key equals the argument, or null.
     */
    public static Compra findCompra(String compra) {
        for(Compra c : getCompraMultipleQuery().getQueryList()){
            if(c.getKey().equals(compra))
                return c;
        }
        return null;
    }
    /**
     * Matches the name ignoring case, so "Central" and "CENTRAL" find the same bank. If two banks
     * share a name, the first one in list order wins.
     */
    public static Banco findBancoByName(String name){
        for(Banco b : getBancoQuery().getQueryList()){
            if(b.getNombre().equalsIgnoreCase(name))
                return b;
        }
        return null;
    }
    /**
     * Uses the same case-insensitive first-match rule as findBancoByName, over the bodega list.
     */
    public static Bodega findBodegaByName(String name){
        for(Bodega a : getBodegaQuery().getQueryList()){
            if(a.getNombre().equalsIgnoreCase(name))
                return a;
        }
        return null;
    }
    public static Cliente findCliente(String id){
        for(Cliente a : FirebaseGlobal.getClienteQuery().getQueryList()){
            if(a.getKey().equals(id))
                return a;
        }
        return null;
    }
    /**
     * Compares the argument with codigoEmpaque. Articles without one are skipped, and the first
     * article whose code equals the argument is returned.
     */
    public static Article findArticleByBarcode(String id){
        for(Article a : FirebaseGlobal.getArticleQuery().getQueryList()){
            if(a.getCodigoEmpaque() != null && a.getCodigoEmpaque().equals(id))
                return a;
        }
        return null;
    }
    /**
     * Does its work only once both the article and the price list queries report loaded. It binds
     * each article's tempPrice to the cantidad of that article's row in the default price list, so
     * edits to the list appear on the articles right away. It also adds a listener that rebinds
     * every article whenever the default list id changes.
     */
    private static void checkArticlesLists(){
        if(FirebaseGlobal.getArticleQuery().getQueryLoaded() && FirebaseGlobal.getListasQuery().getQueryLoaded()){
            System.err.println("Check articleslists fired: ");
            if(settings.getDefaultListId() != null){
                for(Article art : getArticleQuery().getQueryList()){
                    // Unbinding first releases any earlier list. When the id matches no loaded
                    // list, the price then keeps its last value and stays unbound.
                    art.tempPriceProperty().unbind();
                    if(findLista(settings.getDefaultListId()) != null){
                        art.tempPriceProperty().bind(findLista(settings.getDefaultListId()).getArticleRow(art.getKey()).cantidadProperty());
                    }
                    
                }
            }
            settings.defaultListIdProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    for(Article art : getArticleQuery().getQueryList()){
                        art.tempPriceProperty().unbind();
                        // A new id that matches no loaded list leaves every article's price
                        // unbound.
                        if(findLista(newValue) != null){
                            art.tempPriceProperty().bind(findLista(newValue).getArticleRow(art.getKey()).cantidadProperty());
                        }
                    }
                }
            });
        }
    }
    /**
     * Raises queriesLoaded only once all seven core queries report loaded. For sales it checks
     * loadedAll instead of queryLoaded. The flag is never lowered here, and the bank query is not
     * part of the check.
     */
    private static void checkQueries(){
        if(getArticleQuery().getQueryLoaded() &&
            getClienteQuery().getQueryLoaded() &&
            getProviderQuery().getQueryLoaded() &&
            getUserProfileQuery().getQueryLoaded() &&
            getListasQuery().getQueryLoaded() &&
            getBodegaQuery().getQueryLoaded() &&
            getVentaQuery().getLoadedAll()){
            setQueriesLoaded(true);
        }
    }
    /**
     * Starts the bank query, then listens to the loaded flags of the seven core queries so that
     * any flag change runs checkQueries again. The final direct call covers the case where every
     * query had already loaded before the listeners were added, because change listeners fire only
     * on a later change.
     */
    public static void queryEverything(){
        getBancoQuery();
        getBodegaQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkQueries();
            }
        });
        getVentaQuery().loadedAllProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkQueries();
            }
        });
        // The price list and article listeners also run checkArticlesLists, since the price
        // binding needs both lists and either one may finish loading last.
        getListasQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkArticlesLists();
                checkQueries();
            }
        });
        getArticleQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkArticlesLists();
                checkQueries();
            }
        });
        getClienteQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkQueries();
            }
        });
        getProviderQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkQueries();
            }
        });
        getUserProfileQuery().queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                checkQueries();
            }
        });
        checkQueries();
    }
    /**
     * Each getter in this form creates its query on the first call with a fixed node path and no
     * filters, starts it, and returns the same instance on every later call.
     */
    public static FirebaseQuery<Cliente> getClienteQuery(){
        if(clienteQuery == null){
            clienteQuery = new FirebaseQuery<Cliente>(Cliente.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("customers");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }
            };
            clienteQuery.query();
        }
        return clienteQuery;
    }
    /**
     * Follows the same lazy create-and-start pattern, over the article-category node.
     */
    public static FirebaseQuery<Categoria> getCategoriaQuery(){
        if(catQuery == null){
            catQuery = new FirebaseQuery<Categoria>(Categoria.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("article-category");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }
            };
            catQuery.query();
        }
        return catQuery;
    }
    /**
     * Follows the same lazy pattern, over the facturas node.
     */
    public static FirebaseQuery<Factura> getFacturaQuery(){
        if(facturaQuery == null){
            facturaQuery = new FirebaseQuery<Factura>(Factura.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("facturas");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }
            };
            facturaQuery.query();
        }
        return facturaQuery;
    }
    /**
     * Follows the same lazy pattern, over the comisiones node.
     */
    public static FirebaseQuery<Comision> getComisionQuery(){
        if(comisionQuery == null){
            comisionQuery = new FirebaseQuery<Comision>(Comision.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("comisiones");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }
            };
            comisionQuery.query();
        }
        return comisionQuery;
    }
    /**
     * Builds the map from article key to its manual adjustments, reading articleAjustes/<key> for
     * each article. The map is created once and filled asynchronously. An article's entry appears
     * only after that article's query reports loaded, so an early caller may see a partial map.
     */
    public static HashMap<String, ArrayList<Existencia>> initAjustesManualesHistory(List<Article> articles){
        // The map is reused across calls, so articles passed in a later call are added to the same
        // map.
        if(ajustesMap == null){
            ajustesMap = new HashMap<>();
        }
        for(final Article artic : articles){
            // Each article gets its own list, which the query's insert hook and the loaded
            // listener both capture. The map holds this same list object, so items inserted after
            // the load also show up through the map.
            final ArrayList<Existencia> exist = new ArrayList<>();
            FirebaseQuery<Existencia> exQuery = new FirebaseQuery<Existencia>(Existencia.class) {
                @Override
                public DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("articleAjustes/" + artic.getKey());
                }

                @Override
                public Query getQueryFilters() {
                    return null;
                }

                @Override
                public void onItemsInserted(ArrayList<Existencia> list) {
                    for(Existencia ex : list){
                        exist.add(ex);
                    }
                }
            };
            exQuery.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    // Only a change to true stores the list. A later change to true puts the same
                    // list object again.
                    if(newValue){
                        ajustesMap.put(artic.getKey(), exist);
                    }
                }
            });
            exQuery.query();
        }
        
        return ajustesMap;
    }
    /**
     * Attaches a live listener for each article to articles-PV under the article's id. On every
     * change it rebuilds the article's discount map from the node's children, and a missing node
     * empties the map. The listeners are never removed; when this runs through follow, FOLLOWED
     * keeps an article from getting two of them.
     */
    public static void queryDiscounts(List<Article> articles){
        for(final Article art : articles){
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference("articles-PV/"+art.getId());
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot ds) {
                    if(ds.exists()){
                        // Clearing before refilling drops children that were removed on the
                        // server. Unlike queryExistencias, this changes the map on the listener's
                        // own thread.
                        art.getDiscountData().clear();
                        for(DataSnapshot child : ds.getChildren()){
                            DiscountData value = child.getValue(DiscountData.class);
                            art.getDiscountData().put(child.getKey(), value);
                        }
                    }else{
                        art.getDiscountData().clear();
                    }
                }

                @Override
                public void onCancelled(DatabaseError de) {
                    System.err.println("Error when querying PV prices for article "+art.getId()+". "+de.getMessage());
                }
            });
        }
    }
    /**
     * Attaches a live stock listener for each article to article-inventory under its id. Each
     * child of the node becomes an ExistenciaData entry stored under the child's key. Keys that
     * disappear from a node that still exists stay in the map; only a missing node clears it.
     */
    public static void queryExistencias(List<Article> articles){
        for(final Article art : articles){
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference("article-inventory/"+art.getId());
            ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot ds) {
                    // The cards and the article pane show this stock: it changes on the FX thread.
                    if(!Platform.isFxApplicationThread()){
                        // Re-enters this method with the same snapshot inside runLater. The return
                        // keeps the body below from also running on the database thread.
                        Platform.runLater(() -> onDataChange(ds));
                        return;
                    }
                    if(ds.exists()){
                        for(DataSnapshot child : ds.getChildren()){
                            ExistenciaData value = child.getValue(ExistenciaData.class);
                            // Lots held by an earlier entry for this child key are copied into the
                            // new object, because the put below replaces that earlier entry.
                            ExistenciaData previous = art.getExistenciaData().get(child.getKey());
                            if(previous != null)
                                value.setLotes(previous.getLotes());
                            art.getExistenciaData().put(child.getKey(), value);
                            // The raw value is read as well, to get the lotes node untyped.
                            Map<String, Object> data = (Map<String, Object>)child.getValue();
                            boolean goOn = true;
                            // The entry for this child key was just put, so the loop finds it. The
                            // raw lotes replace the copied ones only when that map has at least
                            // one key, so a missing or empty lotes node keeps the earlier lots.
                            for(String existKey : art.getExistenciaData().keySet()){
                                if(existKey.equals(child.getKey())){
                                    ExistenciaData existing = art.getExistenciaData().get(existKey);
                                    existing.setCantidad(value.getCantidad());
                                    if(data.get("lotes") != null && ((Map<String, Number>)data.get("lotes")).keySet().size() > 0 ){
                                        existing.setLotes((Map<String, Object>)data.get("lotes"));
                                    }
                                    goOn = false;
                                    
                                }
                            }
                            if(goOn){
                                if(data.get("lotes") != null && ((Map<String, Number>)data.get("lotes")).keySet().size() > 0){
                                    value.setLotes((Map<String, Object>)data.get("lotes"));
                                }
                                art.getExistenciaData().put(child.getKey(), value);
                            }
                            
                        }
                    }else{
                        art.getExistenciaData().clear();
                    }
                }

                @Override
                public void onCancelled(DatabaseError de) {
                    System.err.println("Error when querying existencia for article "+art.getId()+". "+de.getMessage());
                }
            });
        }
    }
    /**
     * Listens to history/inventory under each article's key. On every change it builds a fresh
     * ArticleHistory and replaces the article's current one. Each child of the node becomes an
     * AlmacenHistory named after its key, and each grandchild becomes a HistoryTimestamp. An
     * absent node gives an empty history rather than keeping the old one.
     */
    public static void initExistenciasHistory2(List<Article> articles){
        for(final Article artic : articles){

            Firebase.getReference("history/inventory/"+artic.getKey()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError de) {
                    
                }

                @Override
                public void onDataChange(DataSnapshot ds) {
                    
                    ArticleHistory artHistory = new ArticleHistory();
                    artHistory.setArticleId(artic.getKey());
                    
                    if(ds.getValue() != null){
                        Map<String, Object> val = (Map<String, Object>)ds.getValue();
                        for(String almacenName : val.keySet()){
                            Map<String, Object> almacen = (Map<String, Object>)val.get(almacenName);
                            AlmacenHistory alm = new AlmacenHistory();
                            alm.setArticleId(artic.getKey());
                            alm.setName(almacenName);
                            for(String historyKey : almacen.keySet()){
                                Map<String, Object> histor = (Map<String, Object>)almacen.get(historyKey);
                                HistoryTimestamp tim = new HistoryTimestamp();
                                if(histor.get("anterior") != null){
                                    // Numbers are parsed from their text form, so both Long and
                                    // Double values in the snapshot are accepted.
                                    tim.setAnterior(Double.parseDouble(histor.get("anterior").toString()));
                                }
                                if(histor.get("cantidad") != null){
                                    tim.setCantidad(Double.parseDouble(histor.get("cantidad").toString()));    
                                }else{
                                    // A missing cantidad is stored as -1.
                                    tim.setCantidad(-1);
                                }
                                // timestamp has no null check, so every history entry must carry
                                // one.
                                tim.setTimestamp(Long.parseLong(histor.get("timestamp").toString()));
                                alm.addHistory(tim);
                            }
                            artHistory.addAlmacen(alm);
                        }
                    }
                    artic.setArticleHistory(artHistory);
                }
            });
        }
    }
    
    /**
     * Follows the same lazy pattern, over the gastos node.
     */
    public static FirebaseQuery<Gasto> getCajaChicaQuery(){
        if(cajaChicaQuery == null){
            cajaChicaQuery = new FirebaseQuery<Gasto>(Gasto.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("gastos");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }

            };
            cajaChicaQuery.query();
        }
        return cajaChicaQuery;
    }
    /**
     * Reads both purchases and purchases-cancelled through one multiple query, so findCompra also
     * sees cancelled purchases.
     */
    public static FirebaseMultipleQuery<Compra> getCompraMultipleQuery(){
        if(compraQuery == null){
            compraQuery = new FirebaseMultipleQuery<Compra>(Compra.class) {

                @Override
                public com.google.firebase.database.Query[] getQueryFilters() {
                    return null;
                }

                @Override
                public com.google.firebase.database.DatabaseReference[] getFirebaseReferences() {
                    return new DatabaseReference[]{Firebase.getReference("purchases"), Firebase.getReference("purchases-cancelled")};
                }
            };
            compraQuery.query();
        }
        return compraQuery;
    }
    /**
     * Starts the user query with empty insert and remove hooks. findUserById and getCurrentUser
     * only read its list.
     */
    public static UserQuery getUserQuery(){
        if (userQuery == null) {
            userQuery = new UserQuery() {
                @Override
                public void onItemsInserted(ArrayList<User> list) {
                    
                }
                @Override
                public void onItemsRemoved(ArrayList<User> list) {
                    
                }
            };
            userQuery.query();
        }
        return userQuery;
    }
    /**
     * Looks up the signed-in user's uid among the loaded users. It returns null until the user
     * query has loaded that user.
     */
    public static User getCurrentUser(){
        return findUserById(UserAuth.getCurrentUser().getUid());
    }
    /**
     * Scans the loaded users by key and returns the first match, or null.
     */
    public static User findUserById(String id){
        for(User user : getUserQuery().getQueryList()){
            if(user.getKey().equals(id)){
                return user;
            }
        }
        return null;
    }
    /**
     * Reads sales and sales-cancelled through one multiple query. findVenta and the date filters
     * therefore scan cancelled sales too.
     */
    public static FirebaseMultipleQuery<Venta> getVentaQuery(){
        if(ventaQuery == null){
            ventaQuery = new FirebaseMultipleQuery<Venta>(Venta.class) {

                @Override
                public com.google.firebase.database.DatabaseReference[] getFirebaseReferences() {
                    return new DatabaseReference[]{Firebase.getReference("sales"), Firebase.getReference("sales-cancelled")};
                }

                @Override
                public com.google.firebase.database.Query[] getQueryFilters() {
                    return null;
                }
            };
            ventaQuery.query();
        }
        return ventaQuery;
    }
    /**
     * The profile query needs no overrides here; it is only created once and started.
     */
    public static UserProfileQuery getUserProfileQuery(){
        if(userProfileQuery == null){
            userProfileQuery = new UserProfileQuery();
            userProfileQuery.query();
        }
        return userProfileQuery;
    }
    public static FirebaseQuery<Provider> getProviderQuery(){
        if(providerQuery == null){
            providerQuery = new FirebaseQuery<Provider>(Provider.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("providers");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }
            };
            providerQuery.query();
        }
        return providerQuery;
    }
    public static FirebaseQuery<Bodega> getBodegaQuery(){
        if(bodegaQuery == null){
            bodegaQuery = new FirebaseQuery<Bodega>(Bodega.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("bodegas");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }
            };
            bodegaQuery.query();
        }
        return bodegaQuery;
    }
    /**
     * queryEverything starts this query, but checkQueries does not wait for it.
     */
    public static FirebaseQuery<Banco> getBancoQuery(){
        if(bancoQuery == null){
            bancoQuery = new FirebaseQuery<Banco>(Banco.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("bancos");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }
            };
            bancoQuery.query();
        }
        return bancoQuery;
    }
    /**
     * Decodes each price list by hand from the raw snapshot, instead of mapping it to a class,
     * because lista may arrive in two shapes.
     */
    public static FirebaseCustomQuery<ListaPrecios> getListasQuery(){
        if(listasQuery == null){
            listasQuery = new FirebaseCustomQuery<ListaPrecios>(ListaPrecios.class) {

                @Override
                public com.google.firebase.database.DatabaseReference getFirebaseReference() {
                    return Firebase.getReference("listas-precios");
                }

                @Override
                public com.google.firebase.database.Query getQueryFilters() {
                    return null;
                }
                @Override
                public ListaPrecios getCustomObject(DataSnapshot snapshot, String string) {
                    ListaPrecios precios = new ListaPrecios();
                    // nombre and tipo are set only when present in the snapshot.
                    Map<String, Object> value = (Map<String, Object>)snapshot.getValue();
                    if(value.get("nombre") != null){
                        precios.setNombre(value.get("nombre").toString());
                    }
                    if(value.get("tipo") != null){
                        precios.setTipo(value.get("tipo").toString());
                    }
                    if(value.get("lista") != null){
                        Map<String, ListaPreciosRow> result = new HashMap<>();
                        // The Realtime Database returns a node with consecutive integer keys as a
                        // list, with null at missing indices. Such rows are keyed by their
                        // objectId, while a map-shaped node keys each row by its child key. Every
                        // row must carry objectId, cantidad and lastUpdate, and these are parsed
                        // from their text form.
                        if(value.get("lista") instanceof List){
                            ArrayList lista = (ArrayList)value.get("lista");
                            for(Object ob : lista){
                                if(ob == null) continue;
                                Map<String, Object> fila = (Map<String, Object>)ob;
                                ListaPreciosRow r = new ListaPreciosRow();
                                r.setObjectId(fila.get("objectId").toString());
                                r.setCantidad(Double.parseDouble(fila.get("cantidad").toString()));
                                r.setLastUpdate(Long.parseLong(fila.get("lastUpdate").toString()));
                                result.put(r.getObjectId(), r);
                            }
                        }else{
                            Map<String, Object> lista = (Map<String, Object>)value.get("lista");
                            for(String key : lista.keySet()){
                                Map<String, Object> fila = (Map<String, Object>)lista.get(key);
                                ListaPreciosRow r = new ListaPreciosRow();
                                r.setObjectId(fila.get("objectId").toString());
                                r.setCantidad(Double.parseDouble(fila.get("cantidad").toString()));
                                r.setLastUpdate(Long.parseLong(fila.get("lastUpdate").toString()));
                                result.put(key, r);
                            }
                        }
                        
                       
                        precios.setLista(result);
                    }
                    return precios;
                }
            };
            listasQuery.query();
        }
        return listasQuery;
    }
    /**
     * Matches on the list's key and returns null when nothing matches or the lists haven't loaded
     * yet. checkArticlesLists depends on that null.
     */
    public static ListaPrecios findLista(String id){
        for(ListaPrecios a : FirebaseGlobal.getListasQuery().getQueryList()){
            if(a.getKey().equals(id))
                return a;
        }
        return null;
    }
    
    /**
     * Creates the article query. Once it reports loaded it follows every article, and after that
     * it also follows each newly inserted one. The remove and change hooks do nothing.
     */
    public static ArticleQuery getArticleQuery(){
        if(articleQuery == null){
            articleQuery = new ArticleQuery() {
                @Override
                public void onItemsInserted(ArrayList<Article> list) {
                    // Articles created after the first load are followed as those of the load.
                    if(getQueryLoaded()){
                        follow(list);
                    }
                }

                @Override
                public void onItemsRemoved(ArrayList<Article> list) {
                    
                }
                @Override
                public void onItemChanged(Article item) {
                    
                }
            };
            // Runs on any change of the loaded flag, including a change back to false. FOLLOWED in
            // follow makes sure a repeat call attaches nothing new.
            articleQuery.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    follow(articleQuery.getQueryList());
                }
            });
            articleQuery.query();
        }
        return articleQuery;
    }
    /**
     * Starts the listeners of the stock, its history, the manual adjustments and the POS prices
     * for the articles that have none yet.
     */
    private static void follow(List<Article> list){
        // FOLLOWED.add returns true only for a key not yet present. Each article key therefore
        // gets its listeners at most once, even when both the load listener and onItemsInserted
        // pass the same article.
        ArrayList<Article> articles = new ArrayList<>();
        for(Article article : list){
            if(FOLLOWED.add(article.getKey())){
                articles.add(article);
            }
        }
        // Each of the four calls attaches its own per-article listeners, and none of them reads
        // what another writes.
        initExistenciasHistory2(articles);
        initAjustesManualesHistory(articles);
        queryExistencias(articles);
        queryDiscounts(articles);
    }
    /**
     * Joins every article's adjustment list into one new list. initAjustesManualesHistory must
     * have run first, since ajustesMap starts out null.
     */
    public static ArrayList<Existencia> getAllAjustes(){
        Set<String> keys = ajustesMap.keySet();
        ArrayList<Existencia> ajustes = new ArrayList<>();
        for(String key : keys){
            ajustes.addAll(ajustesMap.get(key));
        }
        
        return ajustes;
    }
    /**
     * Returns the same list the map holds, or null for an article whose adjustments haven't
     * finished loading.
     */
    public static ArrayList<Existencia> getAjustesFromArticle(Article art){
        return ajustesMap.get(art.getKey());
    }
    /**
     * Returns the last stock entry whose timestamp is at or before the given one. With entries at
     * 100, 200 and 300, a query for 250 gives the entry at 200, one for 300 gives 300, and one for
     * 50 gives null. It also returns null when the article has no list.
     */
    public static Existencia getExistenciaOnTimestamp(Article art, long timestamp){
        ArrayList<Existencia> list = existenciasMap.get(art.getKey());
        if(list != null){
            Existencia ret = null;
            for(int i = 0; i<list.size(); i++){//items in list are ordered by long timeStamp
                Existencia ex = list.get(i);
                // The list is sorted, so the scan stops at the first entry that is later than the
                // timestamp.
                if(timestamp < ex.getLongTimeStamp()){
                    break;
                }
                ret = ex;
            }
            return ret;
        }else{
            System.err.println("XATU: "+art.getKey());//returning null
        }
        
        return null;
    }
    /**
     * Created once with the value false. checkQueries raises it, and UI code can listen to it.
     */
    public static BooleanProperty queriesLoadedProperty(){
        if(queriesLoaded == null){
            queriesLoaded = new SimpleBooleanProperty(FirebaseGlobal.class, "queriesLoaded");
            queriesLoaded.set(false);
        }
        return queriesLoaded;
    }
    
    public static void setQueriesLoaded(boolean q){
        queriesLoadedProperty().set(q);
    }
    public static boolean getQueriesLoaded(){
        return queriesLoadedProperty().get();
    }
    /**
     * Creates the shared GlobalData on first use and returns that same instance afterwards.
     */
    public static GlobalData getGlobalData(){
        if(data == null){
            return data = new GlobalData();
        }
        return data;
    }
    /**
     * Holds three live settings values, each as a lazily created JavaFX property that is
     * synchronised with the settings node.
     */
    public static class settings{
        private static IntegerProperty turnDownTime;
        private static StringProperty defaultListId;
        private static DoubleProperty profitPercentage;

        /**
         * Starts one primitive listener for each of turnDownTime, profitPercentage and
         * defaultListId under settings, and copies each incoming value into its property. It
         * creates the shared GlobalData first.
         */
        public static void init(){
            getGlobalData();
            
            //init turndown time
            FirebasePrimitiveQuery<Integer> turnDownQuery = new FirebasePrimitiveQuery<Integer>(Integer.class) {
                @Override
                public void onObjectChanged(Integer newObject) {
                    setTurnDownTime(newObject);
                }
                @Override
                public String getFirebaseReference() {
                    return "settings/turnDownTime";
                }
            };
            turnDownQuery.query();
            
            //init profit percentage
            FirebasePrimitiveQuery<Double> profitPercentageQuery = new FirebasePrimitiveQuery<Double>(Double.class) {
                @Override
                public String getFirebaseReference() {
                    return "settings/profitPercentage";
                }

                @Override
                public void onObjectChanged(Double newObject) {
                    // Setting the property fires its listener, which writes the same value back to
                    // settings/profitPercentage.
                    profitPercentageProperty().set(newObject);
                }
            };
            profitPercentageQuery.query();
            
            //init default list
            FirebasePrimitiveQuery<String> defaultListQuery = new FirebasePrimitiveQuery<String>(String.class) {
                @Override
                public String getFirebaseReference() {
                    return "settings/defaultListId";
                }

                @Override
                public void onObjectChanged(String newObject) {
                    // Setting the property fires its listener, which writes the value back to
                    // settings/defaultListId. Once checkArticlesLists has run, it also rebinds
                    // every article's price.
                    settings.defaultListIdProperty().set(newObject);
                }
            };
            defaultListQuery.query();
        }
        /**
         * Defaults to 1800 until the database value arrives. The initial value goes straight to
         * the MaterialDesign exit counter; later changes reach it through runLater, on the FX
         * thread.
         */
        public static IntegerProperty turnDownTimeProperty(){
            if(turnDownTime == null){
                turnDownTime = new SimpleIntegerProperty(FirebaseGlobal.class, "turnDownTime");
                turnDownTime.set(1800);
                MaterialDesign.setExitCounter(turnDownTime.get());
                // The field is already assigned at this point, so this inner call returns it
                // without recursing.
                turnDownTimeProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, final Number newValue) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                MaterialDesign.setExitCounter(newValue.intValue());
                            }
                        });
                    }
                });
            }
            return turnDownTime;
        }
        public static void setTurnDownTime(int val){
            turnDownTimeProperty().set(val);
        }
        public static int getTurnDownTime(){
            return turnDownTimeProperty().get();
        }
        /**
         * Every change, whether made locally or copied in from the database listener, is written
         * back to settings/defaultListId.
         */
        public static StringProperty defaultListIdProperty(){
            if(defaultListId == null){
                defaultListId = new SimpleStringProperty(FirebaseGlobal.class, "defaultListId");
                defaultListId.addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                        Firebase.singleUpdate("settings/defaultListId", newValue);
                    }
                });
            }
            return defaultListId;
        }
        public static String getDefaultListId(){
            return defaultListIdProperty().get();
        }
        public static void setDefaultListId(String percentage){
            defaultListIdProperty().set(percentage);
        }
        /**
         * Every change is written back to settings/profitPercentage as a double, including values
         * that arrive from the database listener itself.
         */
        public static DoubleProperty profitPercentageProperty(){
            if(profitPercentage == null){
                profitPercentage = new SimpleDoubleProperty(FirebaseGlobal.class, "profitPercentage");
                profitPercentage.addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        Firebase.singleUpdate("settings/profitPercentage", newValue.doubleValue());
                    }
                });
            }
            return profitPercentage;
        }
        public static double getProfitPercentage(){
            return profitPercentageProperty().get();
        }
        public static void setProfitPercentage(double percentage){
            profitPercentageProperty().set(percentage);
        }
    }
    
}

/*
 * Models a catalog article as a Firebase-synced object whose data fields are mostly lazily created
 * JavaFX properties, so views can bind to them while FirebaseObject fills the article and later
 * calls updateFromFirebase to merge remote changes. Members marked @Exclude stay out of the
 * Firebase mapping and hold only UI or derived state. Stock comes from two places: per-warehouse
 * ExistenciaData entries summed by the getExistenciaBodega and getAvailable methods, and the
 * Existencia object whose physical count drives the bound disponible and existente properties,
 * netted against open sales in enVenta. Prices come from price lists through FirebaseGlobal, from
 * piece-count discount tiers, or from the point-of-sale price, and getArticleSale copies them into
 * a sale line. Thumbnails are loaded from a local file or on background threads, and the results
 * are applied through Platform.runLater.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.ArticleHistory;
import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.DiscountData;
import com.lanteria.cmcomercial.Existencia;
import com.lanteria.cmcomercial.ExistenciaData;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.ImageReader;
import com.lanteria.cmcomercial.ImageSaver;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.UserHelper;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.FirebaseObject;
import com.lanteria.material.utils.UserAuth;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.velvezo.Dates;
import org.velvezo.Fecha;

public class Article extends FirebaseObject<Article> {

    @Exclude
    private DoubleProperty tempPrice;

    /**
     * Every property here follows this pattern: the Property method creates the property on first
     * use with this bean and its name, and the getter and setter both go through it, so no field
     * is ever read while null and a value set before any listener attaches is kept.
     */
    @Exclude
    public DoubleProperty tempPriceProperty() {
        if(tempPrice == null) {
            tempPrice = new SimpleDoubleProperty(this, "tempPrice");
        }
        return tempPrice;
    }

    @Exclude
    public void setTempPrice(final double val) {
        tempPriceProperty().set(val);
     }

    @Exclude
    public double getTempPrice() {
        return tempPriceProperty().get();
    }

    @Exclude
    public String getFullDescription() {
        // A null contenido adds nothing; otherwise it is joined with one space, so description
        // Soap and contenido 500 g give Soap 500 g.
        return getDescription() + (getContenido() != null ? " " + getContenido() : "");
    }
    
    /**
     * Untyped marker of the stored thumbnail version, not excluded, so it is persisted;
     * updateFromFirebase compares it by toString to decide whether the cached thumbnail must be
     * reloaded.
     */
    private ObjectProperty thumbTime;

    public ObjectProperty thumbTimeProperty() {
        if(thumbTime == null) {
            thumbTime = new SimpleObjectProperty(this, "thumbTime");
        }
        return thumbTime;
    }

    public void setThumbTime(final Object val) {
        thumbTimeProperty().set(val);
     }

    public Object getThumbTime() {
        return thumbTimeProperty().get();
    }
    /**
     * Comma-separated list of keys that share discount tiers with this article; read through
     * getArticleGroup, which falls back to the article's own key.
     */
    private StringProperty articleGroup;

    public StringProperty articleGroupProperty() {
        if (articleGroup == null) {
            articleGroup = new SimpleStringProperty(this, "articleGroup");
        }
        return articleGroup;
    }   
    
    public static String PESO_KG = "KG";
    public static String PESO_PZ = "PZ";
    
    private StringProperty peso;


    public StringProperty pesoProperty() {
        if (peso == null) {
            peso = new SimpleStringProperty(this, "peso");
        }
        return peso;
    }

    public void setPeso(String val) {
        pesoProperty().set(val);
    }

    public String getPeso() {
        return pesoProperty().get();
    }



    /**
     * Splits the group on commas and compares each trimmed token with the trimmed id. With group
     * A1, B2 an id of ' B2' matches; with no group set, the key fallback makes the article include
     * only itself.
     */
    @Exclude
    
    public boolean groupIncludes(String id) {
        if (getArticleGroup() != null) {
            StringTokenizer tokens = new StringTokenizer(getArticleGroup(), ",");
            while (tokens.hasMoreTokens()) {
                if (tokens.nextToken().trim().equals(id.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setArticleGroup(final String val) {
        articleGroupProperty().set(val);
    }

    public String getArticleGroup() {
        // An unset group resolves to the key, so getArticleSale and groupIncludes always see at
        // least the article itself while the stored property value stays null.
        if (articleGroupProperty().get() != null) {
            return articleGroupProperty().get();
        }
        return getKey();
    }
    /**
     * UI-only flag, excluded from Firebase like precioCotizacion and highlight below.
     */
    @Exclude
    private BooleanProperty noCotizar;

    @Exclude
    public BooleanProperty noCotizarProperty() {
        if (noCotizar == null) {
            noCotizar = new SimpleBooleanProperty(this, "noCotizar");
        }
        return noCotizar;
    }

    @Exclude
    public void setNoCotizar(final boolean val) {
        noCotizarProperty().set(val);
    }

    @Exclude
    public boolean getNoCotizar() {
        return noCotizarProperty().get();
    }

    @Exclude
    private DoubleProperty precioCotizacion;

    @Exclude
    public DoubleProperty precioCotizacionProperty() {
        if (precioCotizacion == null) {
            precioCotizacion = new SimpleDoubleProperty(this, "precioCotizacion");
        }
        return precioCotizacion;
    }

    @Exclude
    public void setPrecioCotizacion(final double val) {
        precioCotizacionProperty().set(val);
    }

    @Exclude
    public double getPrecioCotizacion() {
        return precioCotizacionProperty().get();
    }

    @Exclude
    private BooleanProperty highlight;

    @Exclude
    public BooleanProperty highlightProperty() {
        if (highlight == null) {
            highlight = new SimpleBooleanProperty(this, "highlight");
        }
        return highlight;
    }

    @Exclude
    public void setHighlight(final boolean val) {
        highlightProperty().set(val);
    }

    @Exclude
    public boolean getHighlight() {
        return highlightProperty().get();
    }

    /**
     * Stock per warehouse. getExistenciaBodega lowercases and trims the name before the lookup, so
     * entries are only found when stored under lowercase trimmed keys.
     */
    private ObservableMap<String, ExistenciaData> eData;

    @Exclude
    public ObservableMap<String, ExistenciaData> getExistenciaData() {
        if (eData == null) {
            eData = FXCollections.observableHashMap();
        }
        return eData;
    }

    @Exclude
    public ExistenciaData getExistenciaBodega(String bodega) {
        // getExistenciaData creates the map when it is missing, so this lookup always runs; an
        // absent warehouse yields null.
        if (getExistenciaData() != null) {
            return getExistenciaData().get(bodega.toLowerCase().trim());
        }
        return null;
    }

    @Exclude
    public double getExistenciaBodegaDouble(String bodega) {
        ExistenciaData data = getExistenciaBodega(bodega);
        // A warehouse with no entry counts as zero stock.
        if (data != null) {
            return data.getCantidad();
        }
        return 0;
    }

    @Exclude
    public double getExistenciaBodegaDouble() {
        // Totals every warehouse in the map, skipping null entries; an empty map gives 0.
        double suma = 0;
        Set<String> keys = getExistenciaData().keySet();
        for (String key : keys) {
            ExistenciaData d = getExistenciaData().get(key);
            if (d != null) {
                suma += d.getCantidad();
            }
        }
        return suma;
    }

    /**
     * Discount tiers keyed by the minimum piece count written as a decimal string; every key must
     * parse as a long or getDiscountPiezas throws NumberFormatException.
     */
    private ObservableMap<String, DiscountData> dData;

    @Exclude
    public ObservableMap<String, DiscountData> getDiscountData() {
        if (dData == null) {
            dData = FXCollections.observableHashMap();
        }
        return dData;
    }

    // Picks the discount tier with the highest piece threshold not above the given number.
    @Exclude
    public DiscountData getDiscountPiezas(final long number) {
        if (getDiscountData() != null) {
            // The sentinel 0 means no tier found yet, so tiers keyed 0 or below are never chosen.
            // With keys 10, 50 and 100 and number 60, keys 10 and then 50 replace the sentinel and
            // 100 is skipped, giving tier 50.
            String theKey = "0";
            for (String key : getDiscountData().keySet()) {
                if (number >= Long.parseLong(key) && Long.parseLong(key) > Long.parseLong(theKey)) {
                    theKey = key;
                }
            }
            // No key lies at or below number, for example number 5 with the keys above, so there
            // is no discount.
            if (theKey.equals("0")) {
                return null;
            }
            DiscountData data = getDiscountData().get(theKey);
            return data;
        }
        return null;
    }

    // Pieces of other articles in the same group count toward this article's discount tier.
    @Exclude
    public double getDiscountPiezasDouble(final long number, final List<ArticleSale> sales) {
        // Only other sale lines are added, since the article's own quantity is already in number.
        // Example: number 8 and another line in the group with cantidad 5 give a lookup with 13;
        // with tiers 10 and 20 the price of tier 10 is returned.
        long added = 0;
        System.out.println(getKey() + " key own");
        if (sales != null) {
            for (ArticleSale sap : sales) {
                System.err.println(sap.getKey() + " key not own");
                // Membership is decided by the other line's own groupIncludes, so that line's
                // group must list this key.
                if (!sap.getKey().equals(getKey()) && sap.groupIncludes(getKey())) {
                    added += sap.getCantidad();
                    System.err.println("Total add: " + added);
                }
            }
        }
        DiscountData data = getDiscountPiezas(number + added);
        if (data != null) {
            return data.getPrecio();
        }
        // Without a matching tier the point-of-sale price applies, not the main list price.
        return getPrecioPuntoVenta();
    }
    private Image thumbImage;
    /**
     * Cached thumbnail node shared by retrieveDownloadedThumbView and forceThumbImageReload, so a
     * reload updates the view already on screen.
     */
    private ImageView thumbView;

    @Exclude
    public void forceThumbImageReload() {
        if (thumbView != null) {
            Thread t = new Thread(new ImageReader(this, true) {

                @Override
                public void onImageRead(final byte[] image) {
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            if (image != null) {
                                thumbView.setImage(new Image(new ByteArrayInputStream(image)));
                            } else {
                                thumbView.setImage(R.articlePlaceholder);
                            }
                        }
                    });
                }
            });
            t.start();
            // The saver runs on its own thread, with no ordering against the reader started above.
            Thread saver = new Thread(new ImageSaver(Article.this, true));
            saver.start();
        }
    }

    @Exclude
    public ImageView retrieveDownloadedThumbView() {
        if (thumbView == null) {
            // The path resolves against the process working directory; an existing file is used
            // directly and nothing is downloaded.
            File file = new File("./articles/" + getKey() + ".jpg");
            if (file.exists()) {
                thumbView = new ImageView(new Image(file.toURI().toString()));
            } else if (getThumbUrl() != null) {
                // The empty view is returned at once and filled when the background read finishes,
                // with the placeholder on null bytes.
                thumbView = new ImageView();
                Thread t = new Thread(new ImageReader(Article.this) {

                    @Override
                    public void onImageRead(final byte[] image) {
                        Platform.runLater(new Runnable() {

                            @Override
                            public void run() {
                                if (image != null) {
                                    thumbView.setImage(new Image(new ByteArrayInputStream(image)));
                                } else {
                                    thumbView.setImage(R.articlePlaceholder);
                                }
                            }
                        });
                    }
                });
                t.start();
            } else {
                // With neither a local file nor a thumbUrl the placeholder is shown and no thread
                // is started.
                thumbView = new ImageView(R.articlePlaceholder);
            }
        }
        // Sizing is reapplied on every call. With the ratio preserved the image fits inside 232 by
        // 174: an 800 by 600 image becomes 232 by 174, and a 1000 by 500 image becomes 232 by 116.
        thumbView.setFitWidth(232);
        thumbView.setFitHeight(174);
        thumbView.setPreserveRatio(true);
        return thumbView;
    }

    private BooleanProperty mayorista;

    public BooleanProperty mayoristaProperty() {
        if (mayorista == null) {
            mayorista = new SimpleBooleanProperty(this, "mayorista");
        }
        return mayorista;
    }

    public void setMayorista(final boolean val) {
        mayoristaProperty().set(val);
    }

    public boolean getMayorista() {
        return mayoristaProperty().get();
    }

    /**
     * Steps back dias days from today, then adds getCantidadArmada of each sale whose timestamp is
     * at or after that day. With dias 7 and 21 pieces in that window the result is 3.0. Sales
     * without a timestamp are ignored, and a timestamp must be a numeric string. With dias 0 the
     * division gives Infinity, or NaN when nothing was sold.
     */
    @Exclude
    public double calcVentaDiariaPromedio(final int dias) {
        Fecha hoy = Dates.getToday();
        int orig = dias;
        while (orig > 0) {
            hoy = hoy.getYesterday();
            orig--;
        }
        Set<String> keySet = getEnVenta().keySet();
        long sumaPiezas = 0;
        for (String key : keySet) {
            ArticleSale enVenta = getEnVenta().get(key);
            if (enVenta.getVentaTimestamp() != null) {
                long timestamp = Long.parseLong(enVenta.getVentaTimestamp().toString());
                if (timestamp >= hoy.getTimestamp()) {
                    sumaPiezas += enVenta.getCantidadArmada();
                }
            }
        }
        return (double) sumaPiezas / dias;
    }

    /**
     * Returns the first Bodega of the current Existencia whose nombre equals bodegaId ignoring
     * case, or null when none matches.
     */
    @Exclude
    public Bodega getBodegaWithName(final String bodegaId) {
        for (Bodega b : getExistencia().getBodegas()) {
            if (b.getNombre().equalsIgnoreCase(bodegaId)) {
                return b;
            }
        }
        return null;
    }
    private BooleanProperty active;

    /**
     * Defaults to true when first created, so an article whose flag was never set reads as active.
     */
    public BooleanProperty activeProperty() {
        if (active == null) {
            active = new SimpleBooleanProperty(this, "active");
            active.set(true);
        }
        return active;
    }

    public void setActive(final boolean val) {
        activeProperty().set(val);
    }

    public boolean getActive() {
        return activeProperty().get();
    }
    private BooleanProperty destacado;

    public BooleanProperty destacadoProperty() {
        if (destacado == null) {
            destacado = new SimpleBooleanProperty(this, "destacado");
        }
        return destacado;
    }

    public void setDestacado(final boolean val) {
        destacadoProperty().set(val);
    }

    public boolean getDestacado() {
        return destacadoProperty().get();
    }
    private BooleanProperty iva;

    public BooleanProperty ivaProperty() {
        if (iva == null) {
            iva = new SimpleBooleanProperty(this, "iva");
        }
        return iva;
    }

    public void setIva(final boolean val) {
        ivaProperty().set(val);
    }

    public boolean getIva() {
        return ivaProperty().get();
    }
    /**
     * Sale lines keyed by id, starting as an empty map. Replacing the map through setEnVenta fires
     * the property; a put through addEnventa changes the same map without notifying listeners.
     */
    private ObjectProperty<HashMap<String, ArticleSale>> enVenta;

    public ObjectProperty<HashMap<String, ArticleSale>> enVentaProperty() {
        if (enVenta == null) {
            enVenta = new SimpleObjectProperty(this, "enVenta");
            enVenta.set(new HashMap<String, ArticleSale>());
        }
        return enVenta;
    }
    private DoubleProperty precioPuntoVenta;

    public DoubleProperty precioPuntoVentaProperty() {
        if (precioPuntoVenta == null) {
            precioPuntoVenta = new SimpleDoubleProperty(this, "precioPuntoVenta");
        }
        return precioPuntoVenta;
    }

    public void setPrecioPuntoVenta(final double val) {
        precioPuntoVentaProperty().set(val);
    }

    public double getPrecioPuntoVenta() {
        return precioPuntoVentaProperty().get();
    }
    private DoubleProperty porcentajePuntoVenta;

    public DoubleProperty porcentajePuntoVentaProperty() {
        if (porcentajePuntoVenta == null) {
            porcentajePuntoVenta = new SimpleDoubleProperty(this, "porcentajePuntoVenta");
        }
        return porcentajePuntoVenta;
    }

    public void setPorcentajePuntoVenta(final double val) {
        porcentajePuntoVentaProperty().set(val);
    }

    public double getPorcentajePuntoVenta() {
        return porcentajePuntoVentaProperty().get();
    }
    private DoubleProperty precioMayorista;

    public DoubleProperty precioMayoristaProperty() {
        if (precioMayorista == null) {
            precioMayorista = new SimpleDoubleProperty(this, "precioMayorista");
        }
        return precioMayorista;
    }

    public void setPrecioMayorista(final double val) {
        precioMayoristaProperty().set(val);
    }

    public double getPrecioMayorista() {
        return precioMayoristaProperty().get();
    }
    private DoubleProperty porcentajeMayorista;

    public DoubleProperty porcentajeMayoristaProperty() {
        if (porcentajeMayorista == null) {
            porcentajeMayorista = new SimpleDoubleProperty(this, "porcentajeMayorista");
        }
        return porcentajeMayorista;
    }

    public void setPorcentajeMayorista(final double val) {
        porcentajeMayoristaProperty().set(val);
    }

    public double getPorcentajeMayorista() {
        return porcentajeMayoristaProperty().get();
    }

    public void setEnVenta(final HashMap<String, ArticleSale> val) {
        enVentaProperty().set(val);
    }

    public HashMap<String, ArticleSale> getEnVenta() {
        return enVentaProperty().get();
    }

    public void addEnventa(final String id, final ArticleSale sale) {
        getEnVenta().put(id, sale);
    }

    /**
     * Sums cantidad of lines whose movimientoFinalizado is still null, that is, open lines. Lines
     * of 2, 5 and 4 pieces with the middle one finalized give 6. A null map gives 0.
     */
    @Exclude
    public double getEnVentaSuma() {
        HashMap<String, ArticleSale> en = getEnVenta();
        double suma = 0;
        if (en != null) {
            Set<String> set = en.keySet();
            for (String s : set) {
                ArticleSale sale = en.get(s);
                if (sale.getMovimientoFinalizado() == null) {
                    suma += sale.getCantidad();
                }
            }
        }
        return suma;
    }
    private StringProperty imageUrl;

    public StringProperty imageUrlProperty() {
        if (imageUrl == null) {
            imageUrl = new SimpleStringProperty(this, "imageUrl");
        }
        return imageUrl;
    }

    public void setImageUrl(final String val) {
        imageUrlProperty().set(val);
    }

    public String getImageUrl() {
        return imageUrlProperty().get();
    }

    // Purchases are keyed "C<number>"; sorted by that number, offset counts back from the newest.
    @Exclude
    public ArticleSale getLastPurchaseArticle(int offset) {
        // The list is rebuilt on every call from the current enCompra entries.
        ArrayList<ArticleSale> list = new ArrayList<>();
        Set<String> keys = getEnCompra().keySet();
        for (String key : keys) {
            ArticleSale en = getEnCompra().get(key);
            // Writes each key into its sale as helperId, changing the stored objects, because the
            // comparator below reads the key from there.
            en.setHelperId(key);
            list.add(getEnCompra().get(key));
        }
        // Sorts ascending by the number left after removing every C, so C3, C10 and C7 order as 3,
        // 7, 10; a key with no number throws NumberFormatException.
        Collections.sort(list, new Comparator<ArticleSale>() {
            @Override
            public int compare(ArticleSale o1, ArticleSale o2) {
                return Integer.parseInt(o1.getHelperId().replace("C", "")) - Integer.parseInt(o2.getHelperId().replace("C", ""));
            }
        });
        try {
            // Offset 0 gives the newest entry and 1 the one before; with the three keys above,
            // offset 1 gives C7, while offset 3 or a negative offset falls outside the list and
            // yields null.
            return list.get(list.size() - 1 - offset);

        } catch (IndexOutOfBoundsException ex) {
            return null;
        }

    }
    /**
     * Purchase lines, created and replaced the same way as enVenta.
     */
    private ObjectProperty<HashMap<String, ArticleSale>> enCompra;

    public ObjectProperty<HashMap<String, ArticleSale>> enCompraProperty() {
        if (enCompra == null) {
            enCompra = new SimpleObjectProperty(this, "enCompra");
            enCompra.set(new HashMap<String, ArticleSale>());
        }
        return enCompra;
    }

    public void setEnCompra(final HashMap<String, ArticleSale> val) {
        enCompraProperty().set(val);
    }

    public HashMap<String, ArticleSale> getEnCompra() {
        return enCompraProperty().get();
    }

    public void addEncompra(final String id, final ArticleSale sale) {
        getEnCompra().put(id, sale);
    }

    /**
     * Open purchase quantity, counted the same way as getEnVentaSuma.
     */
    @Exclude
    public double getEnCompraSuma() {
        HashMap<String, ArticleSale> en = getEnCompra();
        double suma = 0;
        if (en != null) {
            Set<String> set = en.keySet();
            for (String s : set) {
                ArticleSale sale = en.get(s);
                if (sale.getMovimientoFinalizado() == null) {
                    suma += sale.getCantidad();
                }
            }
        }
        return suma;
    }

    /**
     * Price from the default list named in FirebaseGlobal.settings, which must be loaded before
     * this is called.
     */
    @Exclude
    public double getPrecioMain() {
        return getPrecioFromList(FirebaseGlobal.settings.getDefaultListId());
    }

    @Exclude
    public double getPrecioFromList(String idList) {
        // A missing list id and a list FirebaseGlobal cannot find both give 0, so 0 can mean no
        // price as well as a zero price.
        if (idList == null) {
            return 0;
        }
        ListaPrecios p = FirebaseGlobal.findLista(idList);
        if (p != null) {
            return p.getCantidad(this);
        } else {
            return 0;
        }
    }

    /**
     * Builds a new sale line from the current values, so later edits to the article do not reach
     * it. precio and precioOriginal both start at the main list price, which is resolved twice
     * from the same list.
     */
    @Exclude
    public ArticleSale getArticleSale() {
        ArticleSale sale = new ArticleSale();
        sale.setKey(getKey());
        sale.setDescription(getDescription());
        sale.setFecha(getFecha());
        sale.setHora(getHora());
        sale.setPrecio(getPrecioMain());
        sale.setPrecioOriginal(getPrecioMain());
        sale.setCosto(getCosto());
        sale.setArticleGroup(getArticleGroup());
        sale.setCapacidadPuntoVenta(getCapacidadPuntoVenta());
        sale.setTipoUnidad(getTipoUnidad());
        sale.setPrecioPuntoVenta(getPrecioPuntoVenta());
        sale.setPrecioMayorista(getPrecioMayorista());
        sale.setCantidadCorrugado(getCantidadCorrugado());
        sale.setCodigoEmpaque(getCodigoEmpaque());
        sale.setContenido(getContenido());
        sale.setPorcentaje(getPorcentaje());

        return sale;
    }
    /**
     * Backs the cantidadCorrugado property; the getter, setter and property name all use
     * cantidadCorrugado, not this field's name.
     */
    private IntegerProperty cantidadEmpaque;

    public IntegerProperty cantidadCorrugadoProperty() {
        if (cantidadEmpaque == null) {
            cantidadEmpaque = new SimpleIntegerProperty(this, "cantidadCorrugado");
        }
        return cantidadEmpaque;
    }

    public void setCantidadCorrugado(final int val) {
        cantidadCorrugadoProperty().set(val);
    }

    public int getCantidadCorrugado() {
        return cantidadCorrugadoProperty().get();
    }
    private StringProperty contenido;

    public StringProperty contenidoProperty() {
        if (contenido == null) {
            contenido = new SimpleStringProperty(this, "contenido");
        }
        return contenido;
    }

    public void setContenido(final String val) {
        contenidoProperty().set(val);
    }

    public String getContenido() {
        return contenidoProperty().get();
    }
    /**
     * Starts as a fresh Existencia, so getExistencia is non-null unless it is set to null;
     * replacing it rebinds disponible and existente once those exist.
     */
    private ObjectProperty<Existencia> existencia;

    public ObjectProperty<Existencia> existenciaProperty() {
        if (existencia == null) {
            existencia = new SimpleObjectProperty(this, "existencia");
            existencia.set(new Existencia());
        }
        return existencia;
    }

    public void setExistencia(final Existencia val) {
        existenciaProperty().set(val);
    }

    public Existencia getExistencia() {
        return existenciaProperty().get();
    }
    private DoubleProperty descuentoMaximo;

    public DoubleProperty descuentoMaximoProperty() {
        if (descuentoMaximo == null) {
            descuentoMaximo = new SimpleDoubleProperty(this, "descuentoMaximo");
        }
        return descuentoMaximo;
    }

    public void setDescuentoMaximo(final double val) {
        descuentoMaximoProperty().set(val);
    }

    public double getDescuentoMaximo() {
        return descuentoMaximoProperty().get();
    }
    private StringProperty codigoEmpaque;

    public StringProperty codigoEmpaqueProperty() {
        if (codigoEmpaque == null) {
            codigoEmpaque = new SimpleStringProperty(this, "codigoEmpaque");
        }
        return codigoEmpaque;
    }

    public void setCodigoEmpaque(final String val) {
        codigoEmpaqueProperty().set(val);
    }

    public String getCodigoEmpaque() {
        return codigoEmpaqueProperty().get();
    }
    private StringProperty tipoUnidad;

    public StringProperty tipoUnidadProperty() {
        if (tipoUnidad == null) {
            tipoUnidad = new SimpleStringProperty(this, "tipoUnidad");
        }
        return tipoUnidad;
    }

    public void setTipoUnidad(final String val) {
        tipoUnidadProperty().set(val);
    }

    public String getTipoUnidad() {
        return tipoUnidadProperty().get();
    }
    
    private DoubleProperty costo;

    public DoubleProperty costoProperty() {
        if (costo == null) {
            costo = new SimpleDoubleProperty(this, "costo");
        }
        return costo;
    }
    private StringProperty categoriaId;

    public StringProperty categoriaIdProperty() {
        if (categoriaId == null) {
            categoriaId = new SimpleStringProperty(this, "categoriaId");
        }
        return categoriaId;
    }

    public void setCategoriaId(final String val) {
        categoriaIdProperty().set(val);
    }

    public String getCategoriaId() {
        return categoriaIdProperty().get();
    }

    private StringProperty keywords;

    public StringProperty keywordsProperty() {
        if (keywords == null) {
            keywords = new SimpleStringProperty(this, "keywords");
        }
        return keywords;
    }

    public void setKeywords(final String val) {
        keywordsProperty().set(val);
    }

    public String getKeywords() {
        return keywordsProperty().get();
    }


    /**
     * Plain field, not a property. getUser prefers it and otherwise derives a UserSpawn from the
     * signed-in user through UserHelper, returning null when nobody is signed in.
     */
    private UserSpawn userSpawn;

    public UserSpawn getUser() {
        if (userSpawn != null) {
            return userSpawn;
        }
        if (UserAuth.getCurrentUser() != null) {
            return UserHelper.getUserSpawn(UserAuth.getCurrentUser());
        }
        return null;
    }

    public void setUser(final UserSpawn u) {
        this.userSpawn = u;
    }

    
    public void setCosto(final double val) {
        costoProperty().set(val);
    }

    public double getCosto() {
        return costoProperty().get();
    }

    private StringProperty status;

    public StringProperty statusProperty() {
        if (status == null) {
            status = new SimpleStringProperty(this, "status");
            // New articles read status general until another value is set.
            status.set("general");
        }
        return status;
    }

    public void setStatus(final String val) {
        statusProperty().set(val);
    }

    public String getStatus() {
        return statusProperty().get();
    }

    private StringProperty comentario;

    public StringProperty comentarioProperty() {
        if (comentario == null) {
            comentario = new SimpleStringProperty(this, "comentario");
        }
        return comentario;
    }

    public void setComentario(final String val) {
        comentarioProperty().set(val);
    }

    public String getComentario() {
        return comentarioProperty().get();
    }
    private DoubleProperty porcentaje;

    public DoubleProperty porcentajeProperty() {
        if (porcentaje == null) {
            porcentaje = new SimpleDoubleProperty(this, "porcentaje");
        }
        return porcentaje;
    }

    public void setPorcentaje(final double val) {
        porcentajeProperty().set(val);
    }

    public double getPorcentaje() {
        return porcentajeProperty().get();
    }
    private StringProperty id;

    public StringProperty idProperty() {
        if (id == null) {
            id = new SimpleStringProperty(this, "id");
            // Keeps id in step with the key: every later key change overwrites id, so a value from
            // setId lasts only until the key changes.
            keyProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    id.set(newValue);
                }
            });
            // Starts from the key current when the property is first created.
            id.set(getKey());
        }
        return id;
    }

    public void setId(final String id) {
        idProperty().set(id);
    }

    public String getId() {
        return idProperty().get();
    }
    private LongProperty capacidadPuntoVenta;

    public LongProperty capacidadPuntoVentaProperty() {
        if (capacidadPuntoVenta == null) {
            capacidadPuntoVenta = new SimpleLongProperty(this, "capacidadPuntoVenta");
        }
        return capacidadPuntoVenta;
    }


    public void setCapacidadPuntoVenta(final long val) {
        capacidadPuntoVentaProperty().set(val);
    }

    public long getCapacidadPuntoVenta() {
        return capacidadPuntoVentaProperty().get();
    }

    @Exclude
    private DoubleProperty disponible;

    /**
     * Available stock is the physical count minus the open sale quantity, never below zero. Fisica
     * 10 with 4 open gives 6; with 12 open it gives 0.
     */
    @Exclude
    public DoubleProperty disponibleProperty() {
        if (disponible == null) {
            disponible = new SimpleDoubleProperty(this, "disponible");
            // With no Existencia the property stays unbound until the listener below binds it.
            if (getExistencia() != null) {
                // Recomputed when existencia, the enVenta map reference or the physical count of
                // the Existencia current at bind time changes; a put into the existing enVenta map
                // is seen only at the next recomputation.
                disponible.bind(Bindings.createDoubleBinding(new Callable<Double>() {
                    @Override
                    public Double call() throws Exception {
                        if (getEnVentaSuma() > getExistencia().getFisica()) {
                            return 0.0;
                        } else {
                            return getExistencia().getFisica() - getEnVentaSuma();
                        }

                    }
                }, new Observable[]{existenciaProperty(), enVentaProperty(), getExistencia().fisicaProperty()}));
            }
            // When existencia is replaced, the binding is rebuilt so it follows the new
            // Existencia's fisicaProperty instead of the old one.
            existenciaProperty().addListener(new ChangeListener<Existencia>() {
                @Override
                public void changed(ObservableValue<? extends Existencia> observable, Existencia oldValue, Existencia newValue) {
                    if (oldValue != null) {
                        disponible.unbind();
                    }
                    if (newValue != null) {
                        disponible.bind(Bindings.createDoubleBinding(new Callable<Double>() {
                            @Override
                            public Double call() throws Exception {
                                if (getEnVentaSuma() > getExistencia().getFisica()) {
                                    return 0.0;
                                } else {
                                    return getExistencia().getFisica() - getEnVentaSuma();
                                }

                            }
                        }, new Observable[]{existenciaProperty(), enVentaProperty(), getExistencia().fisicaProperty()}));
                    }
                }
            });
        }
        return disponible;
    }

    @Exclude
    public void setDisponible(final double val) {
        disponibleProperty().set(val);
    }

    @Exclude
    public double getDisponible() {
        return disponibleProperty().get();
    }

    /**
     * Warehouse names are lowercase to match the keys getExistenciaBodega looks up. With principal
     * 10, méxico 5, punto de venta 3 and exhibidor 2 this gives 15, getAvailablePOS gives 5 and
     * getAvailableTotal gives 20.
     */
    @Exclude
    public double getAvailableMayorista() {
        return getExistenciaBodegaDouble("principal") + getExistenciaBodegaDouble("méxico");
    }

    @Exclude
    public double getAvailableTotal() {
        return getExistenciaBodegaDouble("principal") + getExistenciaBodegaDouble("méxico")
                + getExistenciaBodegaDouble("punto de venta") + getExistenciaBodegaDouble("exhibidor");
    }

    @Exclude
    public double getAvailablePOS() {
        return getExistenciaBodegaDouble("punto de venta") + getExistenciaBodegaDouble("exhibidor");
    }
    @Exclude
    private DoubleProperty existente;

    /**
     * Mirrors the physical count of whichever Existencia is current and rebinds when it is
     * replaced, the same way disponible does.
     */
    @Exclude
    public DoubleProperty existenteProperty() {
        if (existente == null) {
            existente = new SimpleDoubleProperty(this, "existente");
            if (getExistencia() != null) {
                existente.bind(getExistencia().fisicaProperty());
            }
            existenciaProperty().addListener(new ChangeListener<Existencia>() {
                @Override
                public void changed(ObservableValue<? extends Existencia> observable, Existencia oldValue, Existencia newValue) {
                    if (oldValue != null) {
                        existente.unbind();
                    }
                    if (newValue != null) {
                        existente.bind(newValue.fisicaProperty());
                    }
                }
            });
        }
        return existente;
    }

    @Exclude
    public void setExistente(final double val) {
        existenteProperty().set(val);
    }

    @Exclude
    public double getExistente() {
        return existenteProperty().get();
    }
    private StringProperty description;

    public StringProperty descriptionProperty() {
        if (description == null) {
            description = new SimpleStringProperty(this, "description");
        }
        return description;
    }

    public void setDescription(final String val) {
        descriptionProperty().set(val);
    }

    public String getDescription() {
        return descriptionProperty().get();
    }
    private StringProperty thumbUrl;

    public StringProperty thumbUrlProperty() {
        if (thumbUrl == null) {
            thumbUrl = new SimpleStringProperty(this, "thumbUrl");
            thumbUrl.addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {

                }
            });
        }
        return thumbUrl;
    }

    public void setThumbUrl(final String val) {
        thumbUrlProperty().set(val);
    }

    public String getThumbUrl() {
        return thumbUrlProperty().get();
    }

 
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return R.firebase.getArticleReference();
    }

    /**
     * Holds a single entry, mapping the id property's name, id, to getId.
     */
    @Exclude
    public Map<String, Object> getFieldsMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(idProperty().getName(), getId());
        return map;
    }

    /**
     * Copies a chosen subset of fields from the freshly read article; others such as articleGroup,
     * peso, status, iva and the percentage fields keep their local values, and excluded UI state
     * is never touched. setExistencia and setEnVenta replace whole objects, which refreshes
     * disponible and existente.
     */
    @Override
    protected void updateFromFirebase(Article u) {
        setComentario(u.getComentario());
        setDescription(u.getDescription());
        setCosto(u.getCosto());
        setContenido(u.getContenido());
        setActive(u.getActive());
        setCapacidadPuntoVenta(u.getCapacidadPuntoVenta());
        setExistencia(u.getExistencia());
        setEnVenta(u.getEnVenta());
        setImageUrl(u.getImageUrl());
        setThumbUrl(u.getThumbUrl());
        setEnCompra(u.getEnCompra());
        // Reload the thumbnail only when the stored thumb time changed.
        if (getThumbTime() == null ? u.getThumbTime() != null
                : (u.getThumbTime() == null || !getThumbTime().toString().equals(u.getThumbTime().toString()))) {
            forceThumbImageReload();
        }
        // Set only after the comparison above, which needs the old value; setting it first would
        // make the two values always equal.
        setThumbTime(u.getThumbTime());
        setPrecioPuntoVenta(u.getPrecioPuntoVenta());
        setPrecioMayorista(u.getPrecioMayorista());
        setKeywords(u.getKeywords());
        setCategoriaId(u.getCategoriaId());

    }

    /**
     * No action is taken when an article is inserted.
     */
    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {

    }
    /**
     * In-memory history attached by callers; excluded from Firebase and not touched by
     * updateFromFirebase.
     */
    @Exclude
    private ArticleHistory articleHistory;
    @Exclude
    public void setArticleHistory(ArticleHistory ar) {
        articleHistory = ar;
    }

    @Exclude
    public ArticleHistory getArticleHistory() {
        return articleHistory;
    }

}

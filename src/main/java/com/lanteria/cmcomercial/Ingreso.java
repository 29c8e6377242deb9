/*
 * Firebase-backed record of goods entering a warehouse: the bodega, its origin and compra ids, and
 * a list of ArticleSale lines. Scalar fields are JavaFX properties created on first access through
 * their getters and setters, while the article list is a plain list created on first read. Both
 * totals are computed from the lines on each call rather than stored. The persistence hooks here
 * return null or do nothing, and shouldIncludeTimestamp reports true.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.velvezo.MathUtils;

public class Ingreso extends FirebaseObject<Ingreso> {

    private StringProperty bodegaId;
    public StringProperty bodegaIdProperty() {
        if(bodegaId == null) {
            bodegaId = new SimpleStringProperty(this, "bodegaId");
        }
        return bodegaId;
    }

    public void setBodegaId(String val) {
        bodegaIdProperty().set(val);
    }

    public String getBodegaId() {
        return bodegaIdProperty().get();
    }
    private StringProperty bodegaName;
    public StringProperty bodegaNameProperty() {
        if(bodegaName == null) {
            bodegaName = new SimpleStringProperty(this, "bodegaName");
        }
        return bodegaName;
    }

    public void setBodegaName(String val) {
        bodegaNameProperty().set(val);
    }

    public String getBodegaName() {
        return bodegaNameProperty().get();
    }
    private StringProperty origenId;
    public StringProperty origenIdProperty() {
        if(origenId == null) {
            origenId = new SimpleStringProperty(this, "origenId");
        }
        return origenId;
    }

    public void setOrigenId(String val) {
        origenIdProperty().set(val);
    }

    public String getOrigenId() {
        return origenIdProperty().get();
    }

    /**
     * Sums each line's cost amount and rounds to two decimals; lines costing 12.5 and 3.25 give
     * 15.75, and an empty list gives 0.
     */
    public double getImporteTotal(){
        double suma = 0;
        for(ArticleSale a : getArticles()){
            suma += a.getImporteCosto();
        }
        return MathUtils.round(suma, 2);
    }

    /**
     * Same as getImporteTotal but over each line's price amount instead of its cost.
     */
    public double getPrecioTotal(){
        double suma = 0;
        for(ArticleSale a : getArticles()){
            suma += a.getImportePrecio();
        }
        return MathUtils.round(suma, 2);
    }

    private StringProperty compraId;
    public StringProperty compraIdProperty() {
        if(compraId == null) {
            compraId = new SimpleStringProperty(this, "compraId");
        }
        return compraId;
    }

    public void setCompraId(String val) {
        compraIdProperty().set(val);
    }

    public String getCompraId() {
        return compraIdProperty().get();
    }


    /**
     * Being public, this can hold null; read it through getArticles, which replaces null with an
     * empty list.
     */
    public ArrayList<ArticleSale> articles;

    public ArrayList<ArticleSale> getArticles() {
        if(articles == null){
            articles = new ArrayList<>();
        }
        return articles;
    }

    /**
     * Accepts null; the next getArticles call then installs a fresh empty list.
     */
    public void setArticles(ArrayList<ArticleSale> articles) {
        this.articles = articles;
    }

    public void addArticle(ArticleSale article){
        getArticles().add(article);
    }

    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return null;
    }

    @Override
    protected void updateFromFirebase(Ingreso u) {

    }

    @Override
    public void onObjectInserted(String key, DatabaseReference reference) {

    }
}

/*
 * Models a counter sale stored with a timestamp under the "mostrador" database node. It holds the
 * sold articles, the amount paid and the selling user as lazily created JavaFX properties.
 * Subtotal, total, final amount and discount are recomputed from the article list on each call,
 * and @Exclude keeps Firebase from storing them. The user getter falls back to the signed-in user
 * when none was set.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;
import com.lanteria.material.utils.UserAuth;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class VentaMostrador extends FirebaseObject<VentaMostrador> {

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("mostrador");
    }

    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }

    @Override
    protected void updateFromFirebase(VentaMostrador object) {

    }

    /**
     * Each property is created on first access, and every getter and setter goes through its
     * xxxProperty method, so none of them sees a null field.
     */
    private StringProperty random;
    public StringProperty randomProperty() {
        if (random == null) {
            random = new SimpleStringProperty(this, "random");
        }
        return random;
    }
    public void setRandom(final String random){
        randomProperty().set(random);
    }
    public String getRandom(){
        return randomProperty().get();
    }

    @Override
    public void onObjectInserted(String key, DatabaseReference reference) {

    }

    /**
     * Sums final unit price times quantity over all articles, which is the same value getTotal
     * computes.
     */
    @Exclude
    public double getImporteFinal(){
        double importe = 0;
        for (ArticleSale sale : getArticles()){
            importe = importe + (sale.getPrecioUnitarioFinal()*sale.getCantidad());
        }
        return importe;
    }

    private ObjectProperty<UserSpawn> user;
    public ObjectProperty<UserSpawn> userProperty() {
        if (user == null) {
            user = new SimpleObjectProperty<>(this, "user");
        }
        return user;
    }
    public void setUser(final UserSpawn user){
        userProperty().set(user);
    }
    /**
     * When no user is set, returns the spawn built from the current authenticated user without
     * storing it in the property; returns null only when nobody is signed in.
     */
    public UserSpawn getUser(){
        if (userProperty().get() != null){
            return userProperty().get();
        } else if (UserAuth.getCurrentUser() != null){
            return UserHelper.getUserSpawn(UserAuth.getCurrentUser());
        } else {
            return null;
        }
    }

    private DoubleProperty pago;
    public DoubleProperty pagoProperty() {
        if (pago == null) {
            pago = new SimpleDoubleProperty(this, "pago");
        }
        return pago;
    }
    public void setPago(final double pago){
        pagoProperty().set(pago);
    }
    public double getPago(){
        return pagoProperty().get();
    }

    /**
     * Uses the point-of-sale list price: one article listed at 100, sold at a final 90 with
     * quantity 2, gives a subtotal of 200, a total of 180 and a getDescuento of 20.
     */
    @Exclude
    public double getSubtotal(){
        double subtotal = 0;
        for (ArticleSale sale : getArticles()){
            subtotal = subtotal + (sale.getPrecioPuntoVenta()*sale.getCantidad());
        }
        return subtotal;
    }

    @Exclude
    public double getDescuento(){
        return getSubtotal()-getTotal();
    }

    @Exclude
    public double getTotal(){
        double subtotal = 0;
        for (ArticleSale sale : getArticles()){
            subtotal = subtotal + (sale.getPrecioUnitarioFinal()*sale.getCantidad());
        }
        return subtotal;
    }

    private ObjectProperty<ArrayList<ArticleSale>> articles;
    @SuppressWarnings("unchecked")
    public ObjectProperty<ArrayList<ArticleSale>> articlesProperty() {
        // Starts as an empty list, so the totals return 0 for a new sale; they loop over the list
        // directly and need it to be non-null.
        if (articles == null) {
            articles = new SimpleObjectProperty(this, "articles");
            articles.set(new ArrayList<ArticleSale>());
        }
        return articles;
    }
    public void setArticles(final ArrayList<ArticleSale> articles){
        articlesProperty().set(articles);
    }
    @SuppressWarnings("unchecked")
    public ArrayList<ArticleSale> getArticles(){
        return articlesProperty().get();
    }

}

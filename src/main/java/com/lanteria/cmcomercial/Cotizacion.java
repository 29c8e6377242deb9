/*
 * Holds a quotation as a list of sale articles stored under the "cotizaciones" reference, and asks
 * for a timestamp to be included. Updates from Firebase and insert callbacks do nothing here.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

public class Cotizacion extends FirebaseObject<Cotizacion> {

    public ArrayList<ArticleSale> articles;
    @Override
    public boolean shouldIncludeTimestamp() {
        return true;
    }

    /**
     * Creates the list on first use, so addArticle works on a new instance and on one whose
     * articles field was left null.
     */
    public ArrayList<ArticleSale> getArticles() {
        if (articles == null)
            articles = new ArrayList<>();
        return articles;
    }

    public void addArticle(ArticleSale article) {
        getArticles().add(article);
    }

    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("cotizaciones");
    }

    @Override
    protected void updateFromFirebase(Cotizacion u) {

    }

    @Override
    public void onObjectInserted(String id, DatabaseReference ref) {
    }
}

/*
 * Holds the articles of one sale as assembled from a given warehouse (bodega), together with the
 * warehouse name and id, an origin id and a sale id, as a FirebaseObject that asks for a
 * timestamp. Each string field is a JavaFX property created only on first access, so every getter
 * and setter goes through its matching ...Property method. The article list is also created on
 * demand, and the total is computed from it each time it is requested.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.utils.FirebaseObject;

import java.util.ArrayList;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.velvezo.MathUtils;

public class Armado extends FirebaseObject<Armado> {
	
	/**
	 * Left null until the matching ...Property method first runs, so read them only through those
	 * methods.
	 */
	private StringProperty bodegaName, bodegaId, origenId, ventaId;
	public ArrayList<ArticleSale> articles;

	/**
	 * Creates the property on the first call and returns that same instance afterwards, so
	 * listeners bound to it stay attached after later sets.
	 */
	public StringProperty bodegaNameProperty() {
	    if (bodegaName == null)
	        bodegaName = new SimpleStringProperty(this, "bodegaName");
	    return bodegaName;
	}
	
	public void setBodegaName( String val ) {
	    bodegaNameProperty().set(val);
	}
	
	public String getBodegaName() {
	    return (String) bodegaNameProperty().get();
	}
	

	public StringProperty bodegaIdProperty() {
	    if (bodegaId == null)
	        bodegaId = new SimpleStringProperty(this, "bodegaId");
	    return bodegaId;
	}
	
	public void setBodegaId( String val ) {
	    bodegaIdProperty().set(val);
	}
	
	public String getBodegaId() {
	    return (String) bodegaIdProperty().get();
	}
	
	public StringProperty origenIdProperty() {
	    if (origenId == null)
	        origenId = new SimpleStringProperty(this, "origenId");
	    return origenId;
	}
	
	public void setOrigenId( String val ) {
	    origenIdProperty().set(val);
	}
	
	public String getOrigenId() {
	    return (String) origenIdProperty().get();
	}
	
	/**
	 * Adds up getImportePrecio of every article and passes the sum to MathUtils.round with 2. With
	 * no articles the sum is 0, and the list is created as a side effect.
	 */
	public double getImporteTotal() {
		double suma = 0;
		for( ArticleSale a : getArticles() )
			suma += a.getImportePrecio();
		return MathUtils.round(suma, 2);
	}
	
	public StringProperty ventaIdProperty() {
	    if (ventaId == null)
	        ventaId = new SimpleStringProperty(this, "compraId");
	    return ventaId;
	}
	
	public void setVentaId( String val ) {
	    ventaIdProperty().set(val);
	}
	
	public String getVentaId() {
	    return (String) ventaIdProperty().get();
	}
	
	/**
	 * Creates and keeps an empty list when none is set, so callers never receive null, even after
	 * setArticles(null).
	 */
	public ArrayList<ArticleSale> getArticles() {
		if( articles == null ) articles = new ArrayList<ArticleSale>();
		return articles;
	}
	
	/**
	 * Stores the given list itself, so later changes the caller makes to that list show up in
	 * getArticles and getImporteTotal.
	 */
	public void setArticles( ArrayList<ArticleSale> articles ) {
		this.articles = articles;
	}
	
	public void addArticle( ArticleSale article ) {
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
	protected void updateFromFirebase(Armado u) {
		
	}

	@Override
	public void onObjectInserted(String id, DatabaseReference databasereference) {
		
	}

	
}

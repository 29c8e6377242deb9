/*
 * Records a stock move between an origin and a destination warehouse, as a FirebaseObject stored
 * under "article-transfers" with a timestamp. The moved articles and their stock entries are kept
 * in two maps keyed by the same article id, which addArticle fills together. The user falls back
 * to the current user when none has been set.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.users.UserSpawn;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import java.util.HashMap;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ArticleTransfer extends FirebaseObject<ArticleTransfer> {

	private ObjectProperty<Bodega> almacenOrigen, almacenDestino;
	/**
	 * Both maps use the article id as key and stay null until a setter or addArticle fills them.
	 */
	private HashMap<String, BodegaExist> existencias; // existencias por artículo
	private HashMap<String, ArticleSale> articles; // artículos que se movieron
	private UserSpawn user; // usuario que lo hizo 

	public ObjectProperty<Bodega> almacenOrigenProperty() {
	    if (almacenOrigen == null)
	        almacenOrigen = new SimpleObjectProperty<Bodega>(this, "almacenOrigen");
	    return almacenOrigen;
	}
	
	public void setAlmacenOrigen( Bodega val ) {
	    almacenOrigenProperty().set(val);
	}
	
	public Bodega getAlmacenOrigen() {
	    return (Bodega) almacenOrigenProperty().get();
	}
	
	public ObjectProperty<Bodega> almacenDestinoProperty() {
	    if (almacenDestino == null)
	        almacenDestino = new SimpleObjectProperty<Bodega>(this, "almacenDestino");
	    return almacenDestino;
	}
	
	public void setAlmacenDestino( Bodega val ) {
	    almacenDestinoProperty().set(val);
	}
	
	public Bodega getAlmacenDestino() {
	    return (Bodega) almacenDestinoProperty().get();
	}
	
	public void setExistencias( HashMap<String, BodegaExist> existencias ) {
		this.existencias = existencias;
	}
	
	public HashMap<String, BodegaExist> getExistencias() {
		return existencias;
	}
	
	public void setArticles( HashMap<String, ArticleSale> articles ) {
		this.articles = articles;
	}
	
	public HashMap<String, ArticleSale> getArticles() {
		return articles;
	}
	
	/**
	 * Creates each map if it is missing and then writes both maps under articleSale.getId().
	 * Adding the same id again replaces the earlier entry in both maps.
	 */
	public void addArticle( ArticleSale articleSale, BodegaExist exist ) {
		if( articles == null ) articles = new HashMap<String, ArticleSale>();
		if( existencias == null ) existencias = new HashMap<String, BodegaExist>();
		articles.put(articleSale.getId(), articleSale);
		existencias.put(articleSale.getId(), exist);
	}
	
	public void setUser( UserSpawn user ) {
		this.user = user;
	}
	
	/**
	 * When no user is set, this builds a new UserSpawn from the current user on every call and
	 * does not store it.
	 */
	public UserSpawn getUser() {
		return user != null ? user : new UserSpawn( FirebaseGlobal.getCurrentUser() );
	}
	
	@Override
	public boolean shouldIncludeTimestamp() {
		return true;
	}

	@Override
	public DatabaseReference retrieveFirebaseReference() {
		return Firebase.getReference("article-transfers");
	}

	@Override
	protected void updateFromFirebase(ArticleTransfer u) {
		
	}

	@Override
	public void onObjectInserted(String id, DatabaseReference databasereference) {
		
	}
	
}

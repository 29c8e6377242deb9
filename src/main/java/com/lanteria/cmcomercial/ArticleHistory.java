/*
 * Groups per-warehouse history records under one article id. Records are added to a list that is
 * created on first use and found later by name, with letter case ignored.
 */
package com.lanteria.cmcomercial;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ArticleHistory {
	
	private StringProperty articleId;
	private ObservableList<AlmacenHistory> almacenList;
	
	public StringProperty articleIdProperty() {
	    if (articleId == null)
	        articleId = new SimpleStringProperty(this, "articleId");
	    return articleId;
	}
	
	public void setArticleId( String val ) {
	    articleIdProperty().set(val);
	}
	
	public String getArticleId() {
	    return (String) articleIdProperty().get();
	}
	
	/**
	 * Returns the first record whose name equals almacenName once both are lower-cased, so
	 * "Centro" finds "centro". It returns null when nothing matches, and almacenName must not be
	 * null.
	 */
	public AlmacenHistory getAlmacen( String almacenName ) {
		for( AlmacenHistory h : getAlmacenList() )
			if( h.getName().toLowerCase().equals(almacenName.toLowerCase()) )
				return h;
		return null;
	}
	
	private ObservableList<AlmacenHistory> getAlmacenList() {
		if( almacenList == null ) almacenList = FXCollections.observableArrayList();
		return almacenList;
	}
	
	public void addAlmacen( AlmacenHistory almacenHistory ) {
		getAlmacenList().add(almacenHistory);
	}

}

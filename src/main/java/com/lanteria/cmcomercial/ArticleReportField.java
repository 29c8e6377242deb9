/*
 * Lists the article fields a report can include, pairing a display label with a property name. The
 * full list is kept in one static observable list built on the first call. It holds fixed article
 * fields followed by one stock field for each warehouse known at that moment.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class ArticleReportField {
	
	/**
	 * Shared by all callers. Once it has been built it is returned as is, with no rebuild.
	 */
	private static ObservableList<ArticleReportField> articleFields;

	private StringProperty fieldName, propertyName;
	
	/**
	 * Builds the list only while it is still null. Warehouses added to the query after the first
	 * call do not appear, and the returned list is the shared instance, so changes made by any
	 * caller are seen by every caller.
	 */
	public static ObservableList<ArticleReportField> getArticleFields() {
		if( articleFields == null ) {
			articleFields = FXCollections.observableArrayList();
			new Article();
			articleFields.add( new ArticleReportField("ID", "id") );
			articleFields.add( new ArticleReportField("Descripción", "description") );
			articleFields.add( new ArticleReportField("Contenido", "contenido") );
			articleFields.add( new ArticleReportField("Costo", "costo") );
			articleFields.add( new ArticleReportField("Precio Mayorista", "precioMayorista") );
			articleFields.add( new ArticleReportField("Precio Detalle", "precio") );
			articleFields.add( new ArticleReportField("Precio Menudista", "precioMenudista") );
			articleFields.add( new ArticleReportField("Es mayorista", "mayorista") );
			articleFields.add( new ArticleReportField("Está activo", "active") );
			articleFields.add( new ArticleReportField("En venta", "enVenta") );
			articleFields.add( new ArticleReportField("Existentes totales", "existentes") );
			
			// The property name is the lower-cased warehouse name. For example, warehouse "Centro"
			// gives the label "Existentes en Centro" and the property "centro".
			for( Bodega bod : FirebaseGlobal.getBodegaQuery().getQueryList() )
				articleFields.add( new ArticleReportField("Existentes en " + bod.getNombre(), 
					bod.getNombre().toLowerCase()) );
		}
		return articleFields;
	}

	public StringProperty fieldNameProperty() {
	    if (fieldName == null)
	        fieldName = new SimpleStringProperty(this, "fieldName");
	    return fieldName;
	}
	
	public void setFieldName( String val ) {
	    fieldNameProperty().set(val);
	}
	
	public String getFieldName() {
	    return (String) fieldNameProperty().get();
	}
	
	public StringProperty propertyNameProperty() {
	    if (propertyName == null)
	        propertyName = new SimpleStringProperty(this, "propertyName");
	    return propertyName;
	}
	
	public void setPropertyName( String val ) {
	    propertyNameProperty().set(val);
	}
	
	public String getPropertyName() {
	    return (String) propertyNameProperty().get();
	}
	
	public ArticleReportField( String fieldName, String propertyName ) {
		setFieldName(fieldName);
		setPropertyName(propertyName);
	} 
	
	
}

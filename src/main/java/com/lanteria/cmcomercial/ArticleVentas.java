/*
 * Works out how many pieces of one article a single sale accounts for and keeps that count with
 * the sale and article ids. The constructor picks a source in order: a cancelled sale, a sale with
 * a return (ingreso), a sale with an assembly (armado), or else the sale's own article list. The
 * count stays 0 when the article appears in none of these.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.venta.Venta;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ArticleVentas {
	
	private StringProperty ventaId, articleId;
	private DoubleProperty cantidad;
	
	public ArticleVentas() {
		
	}
	
	public ArticleVentas( Article article, Venta venta ) {
		setArticleId( article.getId() );
		setVentaId( venta.getKey() );
		
		// A sale with a "cancelada" status change always counts 0, whether or not the article is
		// listed.
		if( venta.getStatusChange( "cancelada" ) != null ) {
			
			for( ArticleSale s : venta.getArticles() )
				if( s.getId().equals(article.getId()) )
					setCantidad( 0 );
			
		} else if( venta.getIngreso() != null ) {
				
				// descontar las piezas devueltas
				for( ArticleSale s : venta.getArmado().getArticles() )
					if( s.getId().equals(article.getId()) )
						setCantidad( s.getCantidad() );

				// Runs after the armado quantity has been set and subtracts each matching returned
				// quantity. For example, 10 assembled and 3 returned gives 7. An article that was
				// returned but not assembled gives -3, because the count starts at 0.
				for( ArticleSale cc : venta.getIngreso().getArticles() )
					if( cc.getId().equals(article.getId()) )
						setCantidad( getCantidad() - cc.getCantidad() );
				
			
		} else if( venta.getArmado() != null ) {
			
			// When the same id appears more than once, the last match wins.
			for( ArticleSale s : venta.getArmado().getArticles() )
				if( s.getId().equals(article.getId()) )
					setCantidad( s.getCantidad() );
			
		} else if( venta.getArmado() == null ) {
			
			// Used only when the sale has no armado, so the count comes straight from the sale's
			// own articles.
			for( ArticleSale s : venta.getArticles() ) {
				if( s.getId().equals(article.getId()) ) {
					setCantidad( s.getCantidad() );
				}
			}
			
		}
	}
	
	public StringProperty ventaIdProperty() {
	    if (ventaId == null)
	        ventaId = new SimpleStringProperty(this, "ventaId");
	    return ventaId;
	}
	
	public void setVentaId( String val ) {
	    ventaIdProperty().set(val);
	}
	
	public String getVentaId() {
	    return (String) ventaIdProperty().get();
	}
	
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
	
	public DoubleProperty cantidadProperty() {
	    if (cantidad == null)
	        cantidad = new SimpleDoubleProperty(this, "cantidad");
	    return cantidad;
	}
	
	public void setCantidad( double val ) {
	    cantidadProperty().set(val);
	}
	
	public double getCantidad() {
	    return (double) cantidadProperty().get();
	}
	
	/**
	 * Gives sale id, article id and quantity joined by colons, for example "v1:a1:7.0".
	 */
	@Override
	public String toString() {
		return getVentaId() + ":" + getArticleId() + ":" + getCantidad();
	}

}

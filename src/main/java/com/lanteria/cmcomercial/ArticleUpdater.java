/*
 * Bundles one article sale with three boolean properties given by the caller: done, error and
 * success. It keeps the caller's property objects themselves, so a value set through these getters
 * is seen by whoever passed them in.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.ArticleSale;

import javafx.beans.property.BooleanProperty;

public class ArticleUpdater {
	
	private BooleanProperty done, error, success;
	private ArticleSale sale;
	
	public ArticleUpdater( ArticleSale article, BooleanProperty done, BooleanProperty error, BooleanProperty success ) {
		this.done = done;
		this.error = error;
		this.success = success;
		this.sale = article;
	}
	
	public ArticleSale getSale() {
		return sale;
	}
	
	public BooleanProperty successProperty() {
		return success;
	}
	
	public BooleanProperty errorProperty() {
		return error;
	}
	
	public BooleanProperty doneProperty() {
		return done;
	}

}

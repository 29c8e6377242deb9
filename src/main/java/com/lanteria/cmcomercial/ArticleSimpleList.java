/*
 * Shows articles as table rows titled "Artículos". Each row is a small layout with a code line
 * above a description line. getLayout builds that layout once per row, and fillGraphic finds its
 * parts by id to write one article's values into them.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ArticleSimpleList extends MaterialDesignTable<Article> {
	
	public ArticleSimpleList() {
		setTitle("Artículos");
	}

	/**
	 * Only the description property is returned as the value watched for each article.
	 */
	@Override
	public Property[] getObservedProperties(Article t) {
		return new Property[] { t.descriptionProperty() };
	}

	/**
	 * The ids "description" and "sku" set here are what fillGraphic looks up, so renaming either
	 * one breaks the lookup.
	 */
	@Override
	public Node getLayout() {
		
		HBox box = new HBox();
		
		MaterialDisplayText articleDescription = new MaterialDisplayText("");
		articleDescription.setId("description");
		MaterialDisplayText articleSku = new MaterialDisplayText("");
		articleSku.setId("sku");
		box.getChildren().add( new VBox( articleSku, articleDescription ) );
			
		articleSku.setFontSize(13);
		articleDescription.setFontSize(15);
		articleDescription.setColorCode(MaterialColor.material.BLACK_87);
		
		return box;
	}

	@Override
	public void fillGraphic(Node graphic, Article value) {
		
		((MaterialDisplayText)graphic.lookup("#description")).setText( value.getFullDescription() );
		
		// Falls back to the text "Sin código" when the article has no packaging code, so the line
		// is never left showing a previous row's code.
		if( value.getCodigoEmpaque() != null )
			((MaterialDisplayText)graphic.lookup("#sku")).setText( value.getCodigoEmpaque() );
		else 
			((MaterialDisplayText)graphic.lookup("#sku")).setText( "Sin código" );
		
	}

	@Override
	public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
		
	}

	@Override
	public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
		
	}
	
	

}

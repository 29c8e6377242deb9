/*
 * Article query bound to the article reference from R.firebase, with an optional filter query,
 * leaving subclasses to handle insert, remove and change callbacks. The no-argument constructor
 * leaves the filter null, which getQueryFilters then returns.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.R;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

public abstract class ArticleQuery extends FirebaseQuery<Article>
{

	private Query filter;
	
	public abstract void onItemsInserted(ArrayList<Article> items);
	public abstract void onItemsRemoved(ArrayList<Article> items);
	public abstract void onItemChanged(Article item);
	
	public ArticleQuery()
	{
		super(Article.class);

	}
	
	public ArticleQuery(Query filter)
	{
		super(Article.class);
		this.filter = filter;
	}
	
	@Override
	public DatabaseReference getFirebaseReference()
	{
		return R.firebase.getArticleReference();
	}

	@Override
	public Query getQueryFilters()
	{
		return filter;
	}

}

/*
 * Queries the purchase-order reference with no filters. For each inserted order, it prints the
 * key, the timestamp, the first article's id (or null when there are no articles) and the
 * timestamp again to standard error.
 */
package com.lanteria.cmcomercial.compra;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

public class CompraQuery extends FirebaseQuery<Compra>{

  public CompraQuery() {
    super(Compra.class);
  }

  @Override
  public void onItemsInserted(ArrayList<Compra> list) {
    for(Compra compra : list){
      // Assumes that the first article, when there is one, is an ArticleSale;
      // otherwise this throws.
      Object firstId = compra.getArticles() == null || compra.getArticles().isEmpty() ? null : ((ArticleSale) compra.getArticles().get(0)).getId();
      System.err.println(compra.getKey()+", "+compra.getTimeStamp()+", "+firstId+", "+compra.getTimeStamp());
    }
  }

  @Override
  public DatabaseReference getFirebaseReference() {
    return R.firebase.getPurchaseOrderReference();
  }

  @Override
  public Query getQueryFilters() {
    return null;
  }

}

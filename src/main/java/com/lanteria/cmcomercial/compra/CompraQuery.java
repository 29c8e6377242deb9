package com.lanteria.cmcomercial.compra;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

/**
 * Unfiltered query over the whole purchase-order node; inserted orders are only logged.
 */
public class CompraQuery extends FirebaseQuery<Compra>{

  public CompraQuery() {
    super(Compra.class);
  }

  @Override
  public void onItemsInserted(ArrayList<Compra> list) {
    for(Compra compra : list){
      // Assumes each order has at least one article and that the first is an ArticleSale;
      // otherwise this throws.
      System.err.println(compra.getKey()+", "+compra.getTimeStamp()+", "+((ArticleSale) compra.getArticles().get(0)).getId()+", "+compra.getTimeStamp());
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

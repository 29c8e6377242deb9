/*
 * Callback that receives the list of articles produced by a search.
 */
package com.lanteria.cmcomercial.articles;

import java.util.ArrayList;

public interface SearchCallback {
    public void onSearchResolved(ArrayList<Article> results);
}

/*
 * Receives the filtered list once a search result has been applied.
 */
package com.lanteria.material.components;

import java.util.ArrayList;

public interface DataFilteringCallback<T>
{
    void onSearchResolved(ArrayList<T> data);
}

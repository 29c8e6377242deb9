/*
 * Builds the article section as a tabbed pane with inventory, warehouse, price-list and category
 * tabs, and hands out a key handler for it.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.cmcomercial.BodegaPane;
import com.lanteria.cmcomercial.CotizacionPane;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.layouts.MaterialEditableLayout;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class ArticleTabPane extends MaterialTabPane {

    public ArticleTabPane(MaterialEditableLayout layout) {
        setTitle("Artículos");
        setIcon("/articles.png");

        // The inventory list gets a query that orders articles by their status child and keeps
        // only those equal to "general".
        ArticleListPane listPane= new ArticleListPane(R.firebase.getArticleReference().orderByChild("status").equalTo("general"), layout);

        addTab("Inventario", listPane);

        BodegaPane bodegaPane=new BodegaPane();
        // The warehouse tab is added together with the pane's own floating action button.
        addTab("Almacenes", bodegaPane, bodegaPane.getFAB());

        addTab("Listas de precios", new ListasPane());

        addTab("Categorías", new CategoriaPane());

        CotizacionPane cotizacionPane=new CotizacionPane();

        AppFunction function=new AppFunction("article/cotizar");
        // Binds the "article/cotizar" function to whichever tab getTabAt(2) returns, so the tab
        // order above decides which tab that is.
        function.setNode(getTabs().getTabAt(2));

    }

    @Override
    public void onPaneShown() {

    }

    @Override
    public EventHandler<KeyEvent> getWhenKeyPressed() {

        // Only F10 is handled, by writing a line to standard error; every other key is ignored.
        EventHandler<KeyEvent> e=new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                  if(event.getCode().equals(KeyCode.F10))
                  {
                      System.err.println("F10");
                  }
            }
        };

        return e;
    }
}

package com.lanteria.cmcomercial.articles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanteria.Fx;
import com.lanteria.cmcomercial.App;
import com.lanteria.cmcomercial.ArticleData;
import com.lanteria.cmcomercial.ArticleScreen;
import com.lanteria.cmcomercial.Categoria;
import com.lanteria.cmcomercial.StandInData;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.utils.Firebase;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Categorías tab: adding a category and linking it to the article that shows it.
 */
class CategoriaPaneTest {

    /**
     * Picture URLs written onto the article in setup. The linking test expects the category to
     * copy them into its image and thumb children.
     */
    private static final String IMAGE = "https://www.googleapis.com/download/storage/v1/b/cmcomercial/o/photo.jpg";
    private static final String THUMB = "https://www.googleapis.com/download/storage/v1/b/cmcomercial/o/thumb.jpg";

    private static String articleId;
    private static CategoriaPane pane;
    private static TableView<Categoria> table;

    @BeforeAll
    static void openCategorias() throws Exception {
        // Stores an article with a unique name. Its generated ID is the one the linking test
        // attaches.
        articleId = ArticleData.store(StandInData.unique("Representante "), 10, false, "principal", 1);
        // The pictures are set directly on the stored record before the screen opens, waiting up
        // to 60 seconds for the write, so the link step finds them there.
        Firebase.getReference("articles/" + articleId).updateChildrenAsync(Map.of("imageUrl", IMAGE, "thumbUrl", THUMB))
                .get(60, TimeUnit.SECONDS);
        MaterialTabPane articulos = ArticleScreen.open();
        ArticleData.inProgram(articleId, "principal", 1);
        // Index 3 is the Categorías tab of the article screen.
        pane = ArticleScreen.tab(articulos, 3, CategoriaPane.class);
        // The first table inside the pane is the category list that add and link search.
        table = Fx.call(() -> App.findAll(pane, TableView.class).get(0));
    }

    /**
     * Types the name into the new-category field and fires Agregar on the FX thread. It then polls
     * for up to 60 seconds until a row with exactly that name appears, and returns that row's
     * item, which carries the key the program gave it. With duplicate names it returns the first
     * match.
     */
    private static Categoria add(String name) {
        Fx.run(() -> {
            ArticleScreen.field(pane, "Nueva categoría").setText(name);
            App.button(pane, "Agregar").fire();
        });
        Fx.waitFor("the category listed", 60000, () -> table.getItems().stream().anyMatch(c -> name.equals(c.getName())));
        return Fx.call(() -> table.getItems().stream().filter(c -> name.equals(c.getName())).findFirst().get());
    }

    @Test
    void aCategoryIsStoredUnderTheNextNumberWhichIsAlsoItsId() throws Exception {
        // Fired while the field is still empty, the button must refuse with a message before any
        // category is made.
        Fx.run(() -> App.button(pane, "Agregar").fire());
        assertTrue(Fx.call(() -> App.shows("No puedes agregar una categoría vacía")));

        String name = StandInData.unique("Plomería ");
        Categoria categoria = add(name);

        // The key is all digits, the next number the program hands out, and the id child below
        // repeats it.
        assertTrue(categoria.getKey().matches("\\d+"), categoria.getKey());
        assertEquals(name, StandInData.readWhen("article-category/" + categoria.getKey() + "/name", name));
        assertEquals(categoria.getKey(), StandInData.readWhen("article-category/" + categoria.getKey() + "/id", categoria.getKey()));
        Fx.waitFor("the confirmation", 30000, () -> App.shows("Categoría guardada"));
    }

    /**
     * Clicks the category's row and types the article ID in the menu it opens.
     */
    private static void link(Categoria categoria, String id) {
        Fx.run(() -> {
            table.getSelectionModel().select(categoria);
            table.scrollTo(categoria);
        });
        // Row cells exist only after the table lays them out, so CSS and layout are forced on each
        // poll until a name label with this category's text is present.
        Fx.waitFor("the row", 30000, () -> {
            table.applyCss();
            table.layout();
            return App.findAll(table, Node.class).stream().anyMatch(node -> "name_text".equals(node.getId())
                    && categoria.getName().equals(((javafx.scene.control.Labeled) node).getText()));
        });
        // Clicks the label's parent, the row cell, which opens the menu holding the Artículo
        // field.
        Fx.run(() -> App.click(App.findAll(table, Node.class).stream().filter(node -> "name_text".equals(node.getId())
                && categoria.getName().equals(((javafx.scene.control.Labeled) node).getText())).findFirst().get().getParent()));
        MaterialTextField field = ArticleScreen.menuField("Artículo");
        Fx.run(() -> {
            field.setText(id);
            // Firing an action event on the inner text field submits the ID as pressing Enter
            // would.
            field.textField().fireEvent(new javafx.event.ActionEvent());
        });
    }

    @Test
    void linkingAnArticleGivesTheCategoryItsPictures() throws Exception {
        Categoria categoria = add(StandInData.unique("Jardín "));
        String path = "article-category/" + categoria.getKey();

        // An unknown ID is refused with a message and leaves articleId unset at the category's
        // path.
        link(categoria, "no-existe");
        assertTrue(Fx.call(() -> App.shows("Ese ID de artículo no existe")));
        assertNull(StandInData.read(Firebase.getReference(path + "/articleId")));

        // With the real ID the category stores the article and copies its image and thumb URLs.
        link(categoria, articleId);
        assertEquals(articleId, StandInData.readWhen(path + "/articleId", articleId));
        assertEquals(IMAGE, StandInData.readWhen(path + "/image", IMAGE));
        assertEquals(THUMB, StandInData.readWhen(path + "/thumb", THUMB));
    }
}

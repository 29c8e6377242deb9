/*
 * Shows the article categories stored under article-category in Firebase as a table and lets the
 * user add categories or link one to an article. Each row shows id, name and thumbnail. Clicking a
 * row opens a dropdown with an article-id field; submitting a known id copies that article's image
 * and thumbnail onto the category and writes those fields together with the id. The top bar saves
 * a new category by name and then writes the generated key back as its id. A FirebaseQuery with no
 * extra filters appends each batch of loaded categories to the table.
 */
package com.lanteria.cmcomercial.articles;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.Categoria;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseAutoincrementCallback;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

public class CategoriaPane extends BorderPane {

    public CategoriaPane()
    {
        final MaterialDesignTable<Categoria> table=new MaterialDesignTable<Categoria>() {
            @Override
            public Property[] getObservedProperties(Categoria categoria) {
                // The table observes changes to these three properties of each category.
                return new Property[]{
                        categoria.nameProperty(), categoria.idProperty(), categoria.thumbProperty()
                };
            }

            @Override
            public void onItemClicked(final Categoria categoria, MouseEvent event) {

                final MaterialDropdownMenu menu=new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());

                final MaterialTextField field=new MaterialTextField("Artículo");

                field.setPadding(new Insets(12));

                menu.addNodeAsItem(field);

                // Prefills the field with the article id the category is already linked to.
                if(categoria.getArticleId()!=null)
                {
                    field.setText(categoria.getArticleId());
                }

                field.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        // Blank input sets the link to null, which leads to the "no id" toast
                        // below, and nothing is written.
                        if(!field.getTrimmedText().equals(""))
                        {
                            categoria.setArticleId(field.getTrimmedText());
                        }else
                        {
                            categoria.setArticleId(null);
                        }

                        if(categoria.getArticleId()!=null)
                        {
                            // An id that findArticle cannot resolve shows a toast and writes
                            // nothing.
                            final Article original=FirebaseGlobal.findArticle(categoria.getArticleId());
                            if(original!=null)
                            {
                                categoria.setImage(original.getImageUrl());
                                categoria.setThumb(original.getThumbUrl());

                                // The three changed fields are queued with putUpdate before the
                                // single updateToFirebase call.
                                categoria.putUpdate(categoria.imageProperty());
                                categoria.putUpdate(categoria.articleIdProperty());
                                categoria.putUpdate(categoria.thumbProperty());

                                categoria.updateToFirebase();
                            }
                            else
                            {
                                new MaterialToast("Ese ID de artículo no existe").unhide();
                            }
                        }
                        else
                        {
                            new MaterialToast("No especificaste un ID de artículo").unhide();
                        }

                        // The menu closes after every submission, whether or not anything was
                        // saved.
                        menu.hideMenu();
                    }
                });
                                menu.unhide();
            }

            @Override
            public Node getLayout() {

                // The node ids set in this row template are what fillGraphic looks up, so the id
                // strings in both methods must match.
                MaterialDisplayText idText=new MaterialDisplayText("");
                idText.setMinWidth(70);
                idText.setId("id_text");
                MaterialDisplayText text=new MaterialDisplayText("");
                text.setId("name_text");
                text.setFontSize(17);
                idText.setFontSize(16);

                ImageView imageView=new ImageView();
                imageView.setFitWidth(100);
                imageView.setPreserveRatio(true);
                imageView.setId("image_view");

                HBox box=new HBox(idText, text, imageView);
                box.setPadding(new Insets(16));

                text.setColorCode(MaterialColor.material.BLACK_87);

                return box;
            }

            @Override
            public void fillGraphic(Node graphic, Categoria value) {
                MaterialDisplayText idLabel=(MaterialDisplayText) graphic.lookup("#id_text");
                MaterialDisplayText nameLabel=(MaterialDisplayText) graphic.lookup("#name_text");
                ImageView imageView=((ImageView) graphic.lookup("#image_view"));

                if(value.getThumb()!=null)
                {
                    // The second Image argument loads the thumbnail in the background; a null
                    // thumb clears the view.
                    imageView.setImage(new Image(value.getThumb(), true));
                }else
                {
                    imageView.setImage(null);
                }

                idLabel.setText(value.getId());
                nameLabel.setText(value.getName());
            }

            @Override
            public void onRowAdded(ListChangeListener.Change change, Object o) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change change, Object o) {

            }
        };

        final MaterialTextField field=new MaterialTextField("Nueva categoría");

        field.allowEverything();
        field.setLimite(100);

        RaisedButton button=new RaisedButton("Agregar");

        HBox topBar=new HBox(field, button);

        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Blank names are refused with a toast.
                if(!field.getTrimmedText().equals(""))
                {
                    final Categoria cat=new Categoria();
                    cat.setName(field.getTrimmedText());
                    cat.saveToFirebase(new FirebaseAutoincrementCallback() {
                        @Override
                        public void onInsertedToFirebase(String key, Object object) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    cat.setId(key);
                                    cat.putUpdate(cat.idProperty());
                                    cat.updateToFirebase();
                                    new MaterialToast("Categoría guardada").unhide();
                                }
                            });
                        }
                    });

                    // The field is cleared right away, before the save reports back.
                    new MaterialToast("Guardando categoría...").unhide();
                    field.setText("");
                }
                else
                {
                    new MaterialToast("No puedes agregar una categoría vacía").unhide();
                }
            }
        });

        setTop(topBar);
        topBar.setPadding(new Insets(12));
        field.textField().setPrefWidth(400);

        setCenter(table.getTable());

        // No extra filters are supplied, and each inserted batch is appended to the table.
        FirebaseQuery<Categoria> query=new FirebaseQuery<Categoria>(Categoria.class) {
            @Override
            public DatabaseReference getFirebaseReference() {
                return Firebase.getReference("article-category");
            }

            @Override
            public Query getQueryFilters() {
                return null;
            }

            @Override
            public void onItemsInserted(ArrayList<Categoria> list) {
                table.addItems(list);
            }
        };

        // Starts loading; the table must already exist because onItemsInserted adds to it.
        query.query();
    }
}

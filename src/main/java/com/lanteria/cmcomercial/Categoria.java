/*
 * Holds an article category as lazily created JavaFX properties for the FirebaseObject base class.
 * Each getter and setter creates its property on first use, so a field that was never set reads as
 * null instead of failing. Remote changes arrive through updateFromFirebase, which copies the
 * incoming copy's fields into this object, so anything bound to these properties follows the
 * database.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseObject;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Article category stored under "article-category" with a counter key. Its id repeats that key,
 * and articles refer to it by id. A category may show a representative article (articleId) with
 * that article's picture and thumbnail.
 */
public class Categoria extends FirebaseObject<Categoria> {

    private StringProperty id;
    private StringProperty name;
    private StringProperty articleId;
    private StringProperty image;
    private StringProperty thumb;

    /**
     * Created on first access with this object as bean and "id" as name; getId and setId both go
     * through here, so an id that was never set returns null.
     */
    public StringProperty idProperty() {
        if (id == null) {
            id = new SimpleStringProperty(this, "id");
        }
        return id;
    }

    public void setId(String val) {
        idProperty().set(val);
    }

    public String getId() {
        return idProperty().get();
    }

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty(this, "name");
        }
        return name;
    }

    public void setName(String val) {
        nameProperty().set(val);
    }

    public String getName() {
        return nameProperty().get();
    }

    public StringProperty articleIdProperty() {
        if (articleId == null) {
            articleId = new SimpleStringProperty(this, "articleId");
        }
        return articleId;
    }

    public void setArticleId(String val) {
        articleIdProperty().set(val);
    }

    public String getArticleId() {
        return articleIdProperty().get();
    }

    public StringProperty imageProperty() {
        if (image == null) {
            image = new SimpleStringProperty(this, "image");
        }
        return image;
    }

    public void setImage(String val) {
        imageProperty().set(val);
    }

    public String getImage() {
        return imageProperty().get();
    }

    public StringProperty thumbProperty() {
        if (thumb == null) {
            thumb = new SimpleStringProperty(this, "thumb");
        }
        return thumb;
    }

    public void setThumb(String val) {
        thumbProperty().set(val);
    }

    public String getThumb() {
        return thumbProperty().get();
    }

    /**
     * Every category shares this one node as its parent; the child key under it is not chosen
     * here.
     */
    @Override
    public DatabaseReference retrieveFirebaseReference() {
        return Firebase.getReference("article-category");
    }

    /**
     * Remote changes refresh what the category list shows.
     */
    @Override
    protected void updateFromFirebase(Categoria u) {
        // Each field is overwritten even when the incoming value is null, so a field cleared
        // remotely is cleared here too.
        setId(u.getId());
        setName(u.getName());
        setArticleId(u.getArticleId());
        setImage(u.getImage());
        setThumb(u.getThumb());
    }

    /**
     * Nothing runs after a category is first stored.
     */
    @Override
    public void onObjectInserted(String key, DatabaseReference ref) {
    }
}

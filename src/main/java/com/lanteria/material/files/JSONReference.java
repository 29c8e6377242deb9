/*
 * A named tree node: each node has a JavaFX name property and an observable list of child nodes.
 * Both are created on first access and then reused, so listeners bound through nameProperty or
 * getChildren keep seeing the same objects.
 */
package com.lanteria.material.files;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class JSONReference {

    private ObservableList<JSONReference> refList;

    public ObservableList<JSONReference> getChildren() {
        if (refList == null) {
            refList = FXCollections.observableArrayList();
        }
        return refList;
    }

    private StringProperty name;

    public StringProperty nameProperty() {
        if (name == null) {
            name = new SimpleStringProperty(this, "name");
        }
        return name;
    }

    public void setName(String name) {
        nameProperty().set(name);
    }

    public String getName() {
        return nameProperty().get();
    }

    public JSONReference(String name) {
        setName(name);
    }

    /**
     * Searches the children in order and returns the first whose name equals childName, or null
     * when none matches. A child with a null name makes the equals call throw.
     */
    public JSONReference child(String childName) {
        for (JSONReference ref : getChildren()) {
            if (ref.getName()
                    .equals(childName)) {
                return ref;
            }
        }
        return null;
    }

    public void setValue(Object val) {

    }

    public void addChild(JSONReference ref) {
        getChildren()
                .add(ref);
    }
}

/*
 * Builds the drawer column from a header with the user's name and profile text and two boxes of
 * nodes, each box below a separator. Entries and other items go in through addEntry and addItem,
 * which are package-private, so only classes of this package fill the two boxes.
 */
package com.lanteria.material.layouts;

import com.lanteria.material.components.MaterialStandardDrawer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.VBox;

/**
 * A layout's drawer: the signed-in user on top, then the entries that open panes, then the other
 * items.
 */
public class MaterialNavigationDrawer extends MaterialStandardDrawer {

    private final Label userName = new Label();
    private final Label userProfile = new Label();
    private final VBox entriesBox = new VBox();
    private final VBox itemsBox = new VBox();

    public MaterialNavigationDrawer() {
        userName.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: rgba(0,0,0,0.87);");
        userProfile.setStyle("-fx-font-size: 13px; -fx-text-fill: rgba(0,0,0,0.54);");
        VBox header = new VBox(4, userName, userProfile);
        header.setPadding(new Insets(16));
        // addEntry and addItem append to entriesBox and itemsBox, not to the drawer itself, so
        // entries added later still appear between the two separators.
        getChildren().addAll(header, new Separator(), entriesBox, new Separator(), itemsBox);
    }

    public void setUserName(String name) {
        userName.setText(name);
    }

    public void setUserProfile(String profile) {
        userProfile.setText(profile);
    }

    void addEntry(Node entry) {
        entriesBox.getChildren().add(entry);
    }

    void addItem(Node item) {
        itemsBox.getChildren().add(item);
    }
}

package com.lanteria.material.utils;

import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeView;

/**
 * A TreeView containing CheckBoxTreeItem, provides method to obtain checked
 * items easily.
 * 
 * @param <T> Type of the TreeView
 */
public class CheckBoxTreeView<T> extends TreeView<T>{
    
    /**
     * Depth-first and pre-order: each child's value comes before its descendants. The root's own
     * value is never included.
     */
    private ArrayList<T> getCheckedItems(CheckBoxTreeItem<T> item){
        ArrayList<T> items = new ArrayList<>();
        CheckBoxTreeItem<T> it;
        for (int i = 0; i < item.getChildren().size(); i++){
            // This cast throws if any node is not a CheckBoxTreeItem.
            it = (CheckBoxTreeItem<T>)item.getChildren().get(i);
            if (it.isSelected()){
                items.add(it.getValue());
            }
            items.addAll(getCheckedItems(it));
        }
        return items;
    }
    
    /**
     * Provides a observable list of checked items in the current TreeView.
     * 
     * @return List of checked items.
     */
    public ObservableList<T> getCheckedItems(){
        ObservableList<T> checkedItems = FXCollections.observableArrayList();
        // A null root or a non-CheckBoxTreeItem root fails here. The returned list is a new
        // snapshot that does not track later checks.
        CheckBoxTreeItem<T> rootItem = (CheckBoxTreeItem<T>)getRoot();
        checkedItems.addAll(getCheckedItems(rootItem));
        return checkedItems;
    }
    
}

/*
 * Shows a ranked list as rows of three text fields: position, description and value. Rows are
 * built on first request for a position, kept in a map keyed by position and added to the box in
 * request order. addRow records the position in the Top5Row, finds or creates the row, then fills
 * its fields by looking them up by id.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialTextField;

import java.util.HashMap;

import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class Top5View extends VBox {
    private HashMap<Integer, HBox> map;

    private HashMap<Integer, HBox> getMap(){
        if(map == null){
            map = new HashMap<>();
        }

        return(map);
    }

    private HBox getNewRow(int row){
        HBox b = new HBox();
        MaterialTextField fieldNumber = new MaterialTextField("1");
        MaterialTextField description = new MaterialTextField("Description");
        MaterialTextField value = new MaterialTextField("12 piezas");

        // These ids are what addRow's lookup("#id"), "#description" and "#value" find, so renaming
        // one breaks the matching cast and setText.
        fieldNumber.setId("id");
        description.setId("description");
        value.setId("value");
        b.getChildren().addAll(fieldNumber, description, value);

        return(b);
    }

    /**
     * The first request for a position builds the row and shows it below the rows built before.
     * Later requests return the same row, so text is overwritten.
     */
    private HBox getRow(int row){
        if(getMap().get(row) == null){
            getMap().put(row, getNewRow(row));
            getChildren().add(getMap().get(row));
        }

        return(getMap().get(row));
    }

    /**
     * Example: addRow(a, 3) then addRow(b, 1) shows row 3 above row 1, and a later addRow(c, 3)
     * overwrites row 3's texts in place.
     */
    public void addRow(Top5Row r, int i){
        r.setPosition(i);
        HBox row = getRow(i);
        ((MaterialTextField)row.lookup("#id")).setText(i+"");
        ((MaterialTextField)row.lookup("#description")).setText(r.getDescription());
        ((MaterialTextField)row.lookup("#value")).setText(r.getValue());

    }
}

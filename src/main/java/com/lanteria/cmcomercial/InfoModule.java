/*
 * Builds the "Inicio" module: one "Top" tab showing a StatsView inside a scroll pane that
 * stretches it to the pane's width.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.MaterialTabPane;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;

public class InfoModule extends MaterialTabPane {

    public InfoModule(){
        setTitle("Inicio");
        setIcon("/bar-48.png");

        BorderPane pane = new BorderPane();
        ScrollPane scroll = new ScrollPane(new StatsView());
        scroll.setFitToWidth(true);

        pane.setCenter(scroll);
        addTab("Top", pane);
    }

    @Override
    public void onPaneShown() {

    }

}

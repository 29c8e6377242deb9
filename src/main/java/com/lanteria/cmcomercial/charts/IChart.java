/*
 * Defines the chart contract: the wrapped XYChart, a Group node for display, size limits, title
 * and series data.
 */
package com.lanteria.cmcomercial.charts;

import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.chart.XYChart;

public interface IChart<X, Y>
{
    XYChart getChart();

    Group getNodeRepresentation();

    void setPrefWidth(double l);

    void setPrefHeight(double l);

    void setMaxWidth(double l);

    void setMaxHeight(double l);

    ObservableList<XYChart.Series> getData();

    /**
     * Takes series typed by X and Y, though getData returns raw series.
     */
    void setData(ObservableList<XYChart.Series<X, Y>> data);

    void setTitle(String title);

}

/*
 * Shows one blue card holding an income heading and a line chart, centered in a padded flow pane.
 * All of the chart data is fixed inside getLineChart: twelve hand-entered monthly values followed
 * by points that follow y = 2x. No outside source is read.
 */
package com.lanteria.cmcomercial;

import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialTransparentPane;
import com.lanteria.material.constants.MaterialColor;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.FlowPane;
import javafx.scene.shape.Rectangle;

public class PrincipalPane extends MaterialTransparentPane
{
    public PrincipalPane()
    {
        FlowPane main = new FlowPane();
        main.setAlignment(Pos.CENTER);
        setPadding(new Insets(48));
        MaterialCard box = new MaterialCard();
        box.activateShadow(NORMAL_SHADOW);
        box.setBackgroundStandardColor(new MaterialColor("#1565C0"));
        box.setCardPadding(new Insets(18,12,18,12));
        MaterialDisplayText ingresos = new MaterialDisplayText("Ingresos estimados");
        ingresos.setFontSize(24);
        ingresos.setFontWeight(FontWeight.MEDIUM);
        ingresos.setColorCode(MaterialColor.material.WHITE);
        // The 600 by 180 card has to fit both the heading and the chart added below.
        box.setCardHeight(180);
        box.setCardWidth(600);
        box.addComponent(ingresos);
        box.addComponent(getLineChart());
        main.getChildren().add(box);
        setRootComponent(main);
    }

    /**
     * Builds the chart on two no-argument NumberAxis instances, which auto-range to fit the points
     * added.
     */
    private LineChart getLineChart()
    {
        NumberAxis xAxis = new NumberAxis();
        NumberAxis yAxis = new NumberAxis();
        xAxis.setLabel("Number of Month");

        LineChart<Number, Number> lineChart = new LineChart<Number, Number>(xAxis,yAxis);

        lineChart.setTitle("Stock Monitoring, 2010");

        // The raw Series and Data types skip generic checks, but every value added here is an
        // Integer.
        XYChart.Series series = new XYChart.Series();
        series.setName("My portfolio");

        series.getData().add(new XYChart.Data(1, 23));
        series.getData().add(new XYChart.Data(2, 14));
        series.getData().add(new XYChart.Data(3, 15));
        series.getData().add(new XYChart.Data(4, 24));
        series.getData().add(new XYChart.Data(5, 34));
        series.getData().add(new XYChart.Data(6, 36));
        series.getData().add(new XYChart.Data(7, 22));
        series.getData().add(new XYChart.Data(8, 45));
        series.getData().add(new XYChart.Data(9, 43));
        series.getData().add(new XYChart.Data(10, 17));
        series.getData().add(new XYChart.Data(11, 29));
        series.getData().add(new XYChart.Data(12, 25));

        // Further points are drawn without a visible marker
        for(int i = 13; i < 50; i++)
        {
            // Point i sits at (i, 2i), for example 20 at 40, so y climbs from 26 to 98 over i = 13
            // through 49.
            XYChart.Data data = new XYChart.Data(i,i*2);
            series.getData().add(data);
            Rectangle rect = new Rectangle( 0, 0 );
            rect.setVisible(false);
            data.setNode( rect );
        }


        // The series is attached only after all 49 points are in place.
        lineChart.getData().add(series);
        return lineChart;
    }

    /**
     * No action is needed when the pane is shown, since the content is fixed in the constructor.
     */
    @Override
    public void onShown()
    {

    }
}

/*
 * Builds a JavaFX pane that shows one sales chart at a time in an inner pane, with a button under
 * it that exports that inner pane as a PNG. The constructor draws a horizontal bar chart of the
 * first five article-sale entries. Each public init method clears the inner pane and adds a
 * freshly built chart: daily sale count, daily amount, daily amount per seller as lines, or amount
 * per seller stacked by month, with variants that leave out users whose access profile is
 * "Administrador". The chart builders read the shared ventas list and the inicio and fin dates,
 * and every summing helper skips sales that carry a "cancelada" status change. Each per-day value
 * scans the whole ventas list, so the work grows with days times sales, and times users for the
 * per-seller charts.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.charts.DateAxis;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.files.FieldsFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

/**
 * Esta clase sirve para crear gráficas dadas las ventas generadas o filtradas.
 * Permite generar varios tipos de gráficas:
 *  -Por cantidad de ventas por día.
 *  -Por importe de ventas por día.
 *  -Por importe de ventas por vendedor por día.
 *
 */
public class VentasArticulosTopTenChart extends StackPane
{
    //Ventas para cada día dado
    private ObservableList<Venta> ventas;
    /**
     * Article sales given to the constructor; initMe takes them in list order without sorting, so
     * this order decides which five reach the chart.
     */
    private ObservableList<ArticleSale> articles;

    //Fechas filtradas
    private Fecha inicio, fin;
    /**
     * Holds only the current chart. saveAsPng snapshots this pane and not the VBox, so the export
     * button never appears in the image.
     */
    private StackPane mainPane;
    /**
     * The button and mainPane are stacked in a VBox, which becomes the only child of this pane;
     * initMe fills mainPane with the article chart before the VBox is added.
     */
    public VentasArticulosTopTenChart(ObservableList<ArticleSale> articles)
    {
        this.articles = articles;
        
        mainPane = new StackPane();
        // Appends to any existing inline style instead of replacing it, giving the chart area a
        // white backdrop that is also part of the exported snapshot.
        mainPane.setStyle(mainPane.getStyle() + "-fx-background-color: white;");

        RaisedButton button = new RaisedButton("Exportar como imagen");
        button.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event)
            {
               // Exports whatever chart mainPane holds when clicked, which after any init call is
               // no longer the article chart.
               saveAsPng();
            }
        });
        initMe();

        this.setPrefWidth(800.0);
        
        this.getChildren().add(new VBox(mainPane, button));

    }

    /**
     * With the NumberAxis as x and the CategoryAxis as y, the bars run sideways: each starts at
     * the category named by the article description, and its length is the piece count.
     */
    private void initMe()
    {
        
        final NumberAxis xAxis = new NumberAxis();
        final CategoryAxis yAxis = new CategoryAxis();
        final BarChart<Number,String> bc = new BarChart<Number,String>(xAxis,yAxis);
        bc.setTitle("Artículos más vendidos");
        xAxis.setLabel("Piezas");                
        xAxis.setTickLabelRotation(90);
        yAxis.setLabel("Artículo");                
 
        XYChart.Series series1 = new XYChart.Series();
        series1.setName("Ventas en piezas");

        //Solo se grafican los primeros cinco artículos
        int counter = 0;
        // The loop walks the whole list but counter gates the add, so with eight articles only
        // those at positions 0 to 4 are plotted and the rest only raise the counter.
        for (ArticleSale art : articles) 
        {
            if(counter < 5)
            {
                series1.getData().add( new XYChart.Data(art.getCantidad(), art.getDescription()));
            }
            counter++;
        }
        
        bc.getData().addAll(series1);
        // Clearing first keeps a repeated call from leaving an earlier chart under the new one.
        mainPane.getChildren().clear();
        mainPane.getChildren().add(bc);
    }
    
    /**
     * Crea la gráfica de barras para los vendedores.
     */
    public void initStackedBarVendedoresChart()
    {
        
        // Replacing mainPane's only child means the init method that ran last decides what is
        // shown and what saveAsPng exports.
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initBarVendedorChart());
        
    }
    
    /**
     * Crea la gráfica de barras pero sin tomar en cuenta ventas del Administrador.
     */
    public void initStackedBarVendedoresChartSinAdmin()
    {
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initBarVendedorChartSinAdmin());
    }

    /**
     * Crea la gráfica de líneas por cada vendedor.
     */
    public void initImporteVendedoresChart()
    {
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initChartPorVendedor());
    }

    /**
     * Crea la gráfica de líneas por cada vendedor, excepto administrador.
     */
    public void initImporteSoloVendedoresChart()
    {
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initChartPorVendedorSinAdmin());
    }

    /**
     * Genera la gráfica por importe de ventas en general.
     */
    public void initImporteChart()
    {
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initChart());
    }

    /**
     * Genera la gráfica de cantidad de ventas en general.
     */
    public void initCantidadChart()
    {
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initQuanityChart());
    }
    /**
     * Genera la gráfica por cantidad de ventas.
     * @return La gráfica generada.
     */
    private LineChart initQuanityChart()
    {
        final DateAxis xAxis = new DateAxis();
        final NumberAxis yAxis = new NumberAxis();
        
        //Axis labels
        xAxis.setLabel("Día");
        // The converter blanks fractional ticks, so if the axis auto-ranges in steps of 0.5 only
        // 0, 1, 2 and so on get labels.
        yAxis.setTickLabelFormatter(new IntegerStringConverter());

        yAxis.setLabel("Cantidad");
        String extraString = "";
        
        

        final LineChart<Long,Number> lineChart = new LineChart<Long,Number>(xAxis,yAxis);
        // The year check keeps March of two different years from reading as a single month; in the
        // one-month case the title shows inicio's Spanish month name in lower case followed by
        // fin's year, otherwise both dates.
        if(inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear())
        {
            lineChart.setTitle("Cantidad de ventas"+extraString+"\n "+inicio.getMonthSpanishName().toLowerCase() + " "+ fin.getYear());
        }
        else
        {
            lineChart.setTitle("Cantidad de ventas"+extraString+"\n "+inicio.getSpanishTextDate("/",3) + " - "+ fin.getSpanishTextDate("/",3));
        }
       
        lineChart.setPrefHeight(1000);
        XYChart.Series series = new XYChart.Series();
        // ventas.size() counts every sale in the list, cancelled ones included, while each daily
        // point leaves cancelled sales out, so the points can add up to less than this number.
        series.setName("Cantidad total de ventas: " + ventas.size());
    
        //populating the series with data
        Fecha dia = inicio.copy();
        // Stepping while dia is before the day after fin includes fin itself: with inicio on the
        // 1st and fin on the 3rd, points are made for the 1st, 2nd and 3rd.
        while(dia.isBefore(fin.getTomorrow()))
        {
            // The x value is the day's timestamp, 19 hours in, so a range that crosses into a
            // new month goes on along the DateAxis.
            series.getData().add(new XYChart.Data((Long)(dia.getTimestamp() + 68400000L),getCantidadTotalForDay(ventas, dia)));
            dia = dia.getTomorrow();
        }
        
        // The series must join the chart before the styling loop, because the chart creates each
        // point's node then and d.getNode() would have nothing to style before that.
        lineChart.getData().add(series);    
        
        //styling the points
        for(XYChart.Series<Long, Number> s : lineChart.getData())
        {
            for (XYChart.Data<Long, Number> d : s.getData()) 
            {
                // The x value, with its offset, is turned back into a Fecha to print the point's
                // day, and Focus.entero formats the count.
                Tooltip tooltip = new Tooltip("Día: " + Fecha.fromTimestamp((long)d.getXValue()).getSpanishTextDate("/", 3)+"\nTotal: " + Focus.entero.format(d.getYValue()) + " ventas");
                tooltip.setStyle(tooltip.getStyle() + "-fx-font-size: 17px");
                Tooltip.install(d.getNode(), tooltip);
                //Adding class on hover
                d.getNode().setOnMouseEntered((event) -> 
                {
                    // Adding on enter and removing on exit keeps the "onHover" class on a point
                    // only while the pointer is over it.
                    d.getNode().getStyleClass().add("onHover");
                });
                //Removing class on exit
                d.getNode().setOnMouseExited((event) -> 
                {
                    d.getNode().getStyleClass().remove("onHover");
                });
            }
        }
        
        return lineChart;
    }
    
    /**
     * Genera la gráfica por importe de ventas.
     * @return La gráfica generada.
     */
    private LineChart initChart()
    {
        final DateAxis xAxis = new DateAxis();
        final NumberAxis yAxis = new NumberAxis();
        
        //Axis labels
        xAxis.setLabel("Día");
        yAxis.setLabel("Importe $");
        String extraString = "";
        
        

        final LineChart<Long,Number> lineChart = new LineChart<Long,Number>(xAxis,yAxis);
        if(inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear())
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n "+inicio.getMonthSpanishName().toLowerCase() + " "+ fin.getYear());
        }
        else
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n "+inicio.getSpanishTextDate("/",3) + " - "+ fin.getSpanishTextDate("/",3));
        }
       
        lineChart.setPrefHeight(1000);
        XYChart.Series series = new XYChart.Series();
        // The series name carries the total of uncancelled sales for the whole list, formatted as
        // currency by Focus.moneda.
        series.setName("Importe total: " + Focus.moneda.format(getImporteTotal(ventas)));
    
        //populating the series with data
        Fecha dia = inicio.copy();
        while(dia.isBefore(fin.getTomorrow()))
        {
            // Same 68,400,000 ms offset (19 × 3,600,000) as the quantity chart, so both charts
            // place a given day at the same x position.
            series.getData().add(new XYChart.Data((Long)(dia.getTimestamp() + 68400000L),getImporteTotalForDay(ventas, dia)));
            dia = dia.getTomorrow();
        }
        
        lineChart.getData().add(series);    
        
        //styling the points
        for(XYChart.Series<Long, Number> s : lineChart.getData())
        {
            for (XYChart.Data<Long, Number> d : s.getData()) 
            {
                Tooltip tooltip = new Tooltip("Día: " + Fecha.fromTimestamp((long)d.getXValue()).getSpanishTextDate("/", 3)+"\nTotal: " + Focus.moneda.format(d.getYValue()));
                tooltip.setStyle(tooltip.getStyle() + "-fx-font-size: 17px");
                Tooltip.install(d.getNode(), tooltip);
                //Adding class on hover
                d.getNode().setOnMouseEntered((event) -> 
                {
                    d.getNode().getStyleClass().add("onHover");
                });
                //Removing class on exit
                d.getNode().setOnMouseExited((event) -> 
                {
                    d.getNode().getStyleClass().remove("onHover");
                });
            }
        }
        
        return lineChart;
    }

    /**
     * Genera la gráfica por importe para cada vendedor.
     * @return La gráfica generada.
     */
    private LineChart initChartPorVendedor()
    {
        final DateAxis xAxis = new DateAxis();
        final NumberAxis yAxis = new NumberAxis();

        //Axis labels
        xAxis.setLabel("Día");
        yAxis.setLabel("Importe $");
        String extraString = " por vendedor";
        
        

        final LineChart<Long,Number> lineChart = new LineChart<>(xAxis,yAxis);
        if(inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear())
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n "+inicio.getMonthSpanishName().toLowerCase() + " "+ fin.getYear());
        }
        else
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n "+inicio.getSpanishTextDate("/",3) + " - "+ fin.getSpanishTextDate("/",3));
        }
       
        lineChart.setPrefHeight(1000);
        
        
        // One series per user in the query list. The inner loop walks the full date range for that
        // user, so each series has a point for every day, with 0 on days without sales.
        for(User user :FirebaseGlobal.getUserQuery().getQueryList())
        {
            
            Fecha init = inicio.copy();
            
            XYChart.Series series = new XYChart.Series();
            
            String userName = user.getName();
            String total = Focus.moneda.format(getImporteTotalForTotalUser(ventas, user));
            // Writes every user's name and total to standard error each time this chart is built.
            System.err.println("PRINTING FOR CHART: " + userName + ", " + total);
            series.setName("" + userName + ": "+ total );
            //populating the series with data
            while(init.isBefore(fin.getTomorrow()))
            {
                // Each point calls getImporteTotalForUser, which scans all of ventas and checks
                // day, seller and cancellation together.
                series.getData().add(new XYChart.Data((Long)(init.getTimestamp() + 68400000L),getImporteTotalForUser(ventas, init, user)));
                init = init.getTomorrow();
            }
            
        // Series of users whose uncancelled total is not above zero are built but never added, so
        // they get no line and no legend entry. The total is computed a second time here, which
        // repeats its stderr prints.
        if(getImporteTotalForTotalUser(ventas, user) > 0)   
        lineChart.getData().add(series);    
        }

        
        //styling the points
        for(XYChart.Series<Long, Number> s : lineChart.getData())
        {
            for (XYChart.Data<Long, Number> d : s.getData()) 
            {
                // Only series that passed the total check are in the chart, so tooltips go only on
                // drawn lines.
                Tooltip tooltip = new Tooltip("Día: " + Fecha.fromTimestamp(d.getXValue()).getSpanishTextDate("/",3) + "\nTotal: " + Focus.moneda.format(d.getYValue()));
                tooltip.setStyle(tooltip.getStyle() + "-fx-font-size: 17px");
                Tooltip.install(d.getNode(), tooltip);
                //Adding class on hover
                d.getNode().setOnMouseEntered((event) -> 
                {
                    d.getNode().getStyleClass().add("onHover");
                });
                //Removing class on exit
                d.getNode().setOnMouseExited((event) -> 
                {
                    d.getNode().getStyleClass().remove("onHover");
                });
            }
        }
        
        return lineChart;
    }
    
    
    /**
     * Crea una gráfica de barras con cada vendedor.
     * 
     * @return La gráfica de barras creada.
     */
    private StackedBarChart<String,Number> initBarVendedorChart()
    {
        final CategoryAxis xAxis = new CategoryAxis();
        final NumberAxis yAxis = new NumberAxis();

        //Axis labels
        xAxis.setLabel("Vendedor");
        //fill names list!
        ObservableList<String> namesList = FXCollections.observableArrayList();
        
        // Categories are fixed to every user's name in query order, so each seller keeps a slot on
        // the x axis even with no sales.
        for (User user : FirebaseGlobal.getUserQuery().getQueryList()) 
        {
           namesList.add(user.getName());
        }
        
        xAxis.setCategories(namesList);
        
        yAxis.setLabel("Importe $");
        String extraString = " por vendedor ";
        
        

        final StackedBarChart<String,Number> lineChart = new StackedBarChart<String,Number>(xAxis,yAxis);
        if(inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear())
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n por mes "+inicio.getMonthSpanishName().toLowerCase() + " "+ fin.getYear());
        }
        else
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n por mes "+inicio.getSpanishTextDate("/",3) + " - "+ fin.getSpanishTextDate("/",3));
        }
       
        lineChart.setPrefHeight(1000);
        

        // Sales are grouped by Spanish month name only, so sales from January of two different
        // years fall into one bucket and are summed together.
        HashMap<String, ArrayList<Venta>> ventasMap = new HashMap<>();
        //Ventas por mes en arraylist
        for (Venta v : ventas) 
        {   
            String key = Fecha.fromTimestamp(v.getLongTimeStamp()).getMonthSpanishName();
            ArrayList<Venta> ar = ventasMap.get(key);
            if(ar == null)
            {
               ar = new ArrayList<>();
               ventasMap.put(key, ar);
            }
            ar.add(v);
        }
        
        // HashMap key order is not defined, so the order of the month series, and with it the
        // stacking order of the segments and the legend, is not fixed.
        Set<String> set = ventasMap.keySet();
        
        for (String llave : set) {
            XYChart.Series<String,Number> series = new XYChart.Series();
            series.setName(llave);
            for (User user: FirebaseGlobal.getUserQuery().getQueryList())
            {
                // Each month series gets one value per user, 0 when that user has no uncancelled
                // sales in the bucket. Stacked, a user's bar height is their total over all months
                // found in ventas.
                double total = getImporteTotalForTotalUserArray(ventasMap.get(llave), user);
                series.getData().add(new XYChart.Data<>(user.getName(), total));
            }     
            lineChart.getData().add(series);
        }
        
        return lineChart;
    }
    

    /**
     * Crea la gráfica de barras para cada vendedor excepto Administrador.
     * 
     * @return La gráfica de barras generada.
     */
    private StackedBarChart<String,Number> initBarVendedorChartSinAdmin()
    {
        final CategoryAxis xAxis = new CategoryAxis();
        final NumberAxis yAxis = new NumberAxis();

        //Axis labels
        xAxis.setLabel("Vendedor");
        //fill names list!
        ObservableList<String> namesList = FXCollections.observableArrayList();
        
        // The category list still takes every user, Administrador included, so those users keep a
        // slot on the axis but get no bar, because the loop below adds no data for them.
        for (User user : FirebaseGlobal.getUserQuery().getQueryList()) 
        {
           namesList.add(user.getName());
        }
        
        xAxis.setCategories(namesList);
        
        yAxis.setLabel("Importe $");
        String extraString = " por vendedor ";
        
        

        final StackedBarChart<String,Number> lineChart = new StackedBarChart<String,Number>(xAxis,yAxis);
        if(inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear())
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n por mes "+inicio.getMonthSpanishName().toLowerCase() + " "+ fin.getYear());
        }
        else
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n por mes "+inicio.getSpanishTextDate("/",3) + " - "+ fin.getSpanishTextDate("/",3));
        }
       
        lineChart.setPrefHeight(1000);
        

        HashMap<String, ArrayList<Venta>> ventasMap = new HashMap<>();
        //Ventas por mes en arraylist
        for (Venta v : ventas) 
        {   
            String key = Fecha.fromTimestamp(v.getLongTimeStamp()).getMonthSpanishName();
            ArrayList<Venta> ar = ventasMap.get(key);
            if(ar == null)
            {
               ar = new ArrayList<>();
               ventasMap.put(key, ar);
            }
            ar.add(v);
        }
        
        Set<String> set = ventasMap.keySet();
        
        for (String llave : set) {
            XYChart.Series<String,Number> series = new XYChart.Series();
            series.setName(llave);
            for (User user: FirebaseGlobal.getUserQuery().getQueryList())
            {
                // equalsIgnoreCase matches the profile name "Administrador" in any letter case.
                if(!user.getAccessProfileName().equalsIgnoreCase("Administrador"))
                {
                    double total = getImporteTotalForTotalUserArray(ventasMap.get(llave), user);
                    series.getData().add(new XYChart.Data<>(user.getName(), total));
                }
            }     
            lineChart.getData().add(series);
        }
        
        return lineChart;
    }
    
    /**
     * Crea la gráfica con líneas por vendedor excepto el Administrador.
     * 
     * @return La gráfica con líneas.
     */
    private LineChart initChartPorVendedorSinAdmin()
    {
        final DateAxis xAxis = new DateAxis();
        final NumberAxis yAxis = new NumberAxis();

        //Axis labels
        xAxis.setLabel("Día");
        yAxis.setLabel("Importe $");
        String extraString = " por vendedor";
        
        

        final LineChart<Long,Number> lineChart = new LineChart<>(xAxis,yAxis);
        if(inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear())
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n "+inicio.getMonthSpanishName().toLowerCase() + " "+ fin.getYear());
        }
        else
        {
            lineChart.setTitle("Importe de ventas"+extraString+"\n "+inicio.getSpanishTextDate("/",3) + " - "+ fin.getSpanishTextDate("/",3));
        }
       
        lineChart.setPrefHeight(1000);
        
        
        for(User user :FirebaseGlobal.getUserQuery().getQueryList())
        {
            // The profile check comes before any per-day work, so Administrador users cost no
            // scans of ventas.
            if(!user.getAccessProfileName().equalsIgnoreCase("Administrador"))
            {
            Fecha init = inicio.copy();
            
            XYChart.Series series = new XYChart.Series();
            // The name is built inline here and, unlike in initChartPorVendedor, not echoed to
            // standard error.
            series.setName("" + user.getName() + ": "+ Focus.moneda.format(getImporteTotalForTotalUser(ventas, user) ));
            //populating the series with data
            while(init.isBefore(fin.getTomorrow()))
            {
                series.getData().add(new XYChart.Data((Long)(init.getTimestamp() + 68400000L),getImporteTotalForUser(ventas, init, user)));
                init = init.getTomorrow();
            }
            
        if(getImporteTotalForTotalUser(ventas, user) > 0)   
        lineChart.getData().add(series);    
            }
        }

        
        //styling the points
        for(XYChart.Series<Long, Number> s : lineChart.getData())
        {
            for (XYChart.Data<Long, Number> d : s.getData()) 
            {
                // Starting with the series name, which holds the seller and the period total,
                // tells the reader whose line the point belongs to.
                Tooltip tooltip = new Tooltip(s.getName() + "\nDía: " + Fecha.fromTimestamp(d.getXValue()).getSpanishTextDate("/",3) + "\nTotal: " + Focus.moneda.format(d.getYValue()));
                tooltip.setStyle(tooltip.getStyle() + "-fx-font-size: 17px");
                Tooltip.install(d.getNode(), tooltip);
                //Adding class on hover
                d.getNode().setOnMouseEntered((event) -> 
                {
                    d.getNode().getStyleClass().add("onHover");
                });
                //Removing class on exit
                d.getNode().setOnMouseExited((event) -> 
                {
                    d.getNode().getStyleClass().remove("onHover");
                });
            }
        }
        
        return lineChart;
    }
    
    /**
     * Obtiene el total del día pero como cantidad de ventas.
     * 
     * @param ventas Las ventas por contar.
     * @param fecha La fecha.
     * @return El total representado como double.
     */
    public double getCantidadTotalForDay(ObservableList<Venta> ventas, Fecha fecha)
    {
        // The count is kept as a double to match the Number values of the other helpers. Each
        // uncancelled sale on the day adds exactly 1: three sales that day, one of them cancelled,
        // give 2.0.
        double suma = 0;
        
        for (Venta v : ventas) 
        {
            // The sale's timestamp is turned into a Fecha and compared with fecha through equals,
            // so the day match rests on Fecha's equality.
            if(Fecha.fromTimestamp(v.getLongTimeStamp()).equals(fecha)
               && v.getStatusChange("cancelada") == null)
            {
                suma += 1;
            }
        }
        
        return suma;
    }

    /**
     * Obtiene el total de ventas del usuario pasado.
     * 
     * @param ventas Las ventas por contar.
     * @param user El usuario requerido.
     * @return El importe por ventas del usuario.
     */
    public double getImporteTotalForTotalUserArray(ArrayList<Venta> ventas, User user)
    {
        // Applies the same seller and cancellation filter as getImporteTotalForTotalUser, without
        // logging, to one month bucket built by the bar charts. An empty list returns 0.
        double suma = 0;
        
        for (Venta v : ventas) 
        {
            // Sales are linked to a seller by comparing the sale user's id with the User's key,
            // and count only with no "cancelada" status change.
            if(v.getUser().getId().equals(user.getKey()) 
               && v.getStatusChange("cancelada") == null)
            {
                suma += v.getImporteTotal();
            }
        }
        
        return suma;
    }
    
    /**
     * Obtiene el total del importe de venta por usuario.
     * 
     * @param ventas Las ventas donde contar.
     * @param user El usuario por el que se filtra.
     * @return El importe decimal de usuario.
     */
    public double getImporteTotalForTotalUser(ObservableList<Venta> ventas, User user)
    {
        // Sums every uncancelled sale of the user over the whole list and prints the running sum
        // per sale to standard error. Sales of 100 and 50 plus a cancelled one of 30 give 150.0.
        double suma = 0;
        
        for (Venta v : ventas) 
        {
            if(v.getUser().getId().equals(user.getKey()) 
               && v.getStatusChange("cancelada") == null)
            {
                suma += v.getImporteTotal();
                System.err.println("DOUBLE TOTAL IMPORTE SUMADO CHART: " + suma + ", de la venta: " + v.getKey() + ", del vendedor: " + user.getName());
            }
        }
        
        return suma;
    }
    
    /**
     * Obtiene el total global del importe de ventas.
     * 
     * @param ventas Las ventas a filtrar.
     * @return El importe total.
     */
    public double getImporteTotal(ObservableList<Venta> ventas)
    {
        // Sums uncancelled sales regardless of seller or day; the amount chart uses the result for
        // its series name.
        double suma = 0;
        
        for (Venta v : ventas) 
        {
            if(v.getStatusChange("cancelada") == null)
            {
                suma += v.getImporteTotal();
            }
        }
        
        return suma;
    }
    
    /**
     * Obtiene el total del día pero por importe.
     * 
     * @param ventas Las ventas donde contar.
     * @param fecha La fecha correspondiente.
     * @return El total de importe del día.
     */
    public double getImporteTotalForDay(ObservableList<Venta> ventas, Fecha fecha)
    {
        // Same day and cancellation match as the count helper, but adds amounts: sales of 120.5
        // and 79.5 on the day give 200.0.
        double suma = 0;
        
        for (Venta v : ventas) 
        {
            if(Fecha.fromTimestamp(v.getLongTimeStamp()).equals(fecha)
               && v.getStatusChange("cancelada") == null)
            {
                suma += v.getImporteTotal();
            }
        }
        
        return suma;
    }
    
    /**
     * Obtiene el total por importe de un vendedor en un día.
     * 
     * @param ventas Las ventas donde contar.
     * @param fecha La fecha del día.
     * @param user El usuario a buscar.
     * @return El importe total por ventas del usuario.
     */
    public double getImporteTotalForUser(ObservableList<Venta> ventas, Fecha fecha, User user)
    {
        // All three conditions must hold, so a sale on another day, by another seller or cancelled
        // adds nothing. A day with no match returns 0, which drops that seller's line to zero.
        double suma = 0;
        
        for (Venta v : ventas) 
        {
            if(Fecha.fromTimestamp(v.getLongTimeStamp()).equals(fecha)
                && v.getUser().getId().equals(user.getKey())
                && v.getStatusChange("cancelada") == null)
            {
                suma += v.getImporteTotal();
                System.err.println("IMPORTE SUMADO CHART: " + suma + ", de la venta: " + v.getKey() + ", del vendedor: " + user.getName());
            }
        }
        
        return suma;
    }


    /**
     * Exporta la gráfica como una imagen PNG.
     * 
     */
    public void saveAsPng() {
        
        // The snapshot is taken before the dialog opens, so the image shows the chart as it was at
        // the click. Passing null lets JavaFX allocate a new WritableImage sized to the pane.
        WritableImage image = mainPane.snapshot(new javafx.scene.SnapshotParameters(), null);
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Guardar gráfica");
        // Colons and dots are stripped from the timestamp so the suggested name is usable as a
        // file name, colons being forbidden in Windows file names.
        fileChooser.setInitialFileName("chart_" + Dates.getNowWithMillis().replace(":","").replace(".", ""));
        try
        {
            // The start folder comes from the "chart" key of the "settings" fields file, with the
            // user's home as the default. A NullPointerException or FileNotFoundException while
            // reading falls back to home.
            FieldsFile fieldsFile = new FieldsFile("settings");
            String value = fieldsFile.getValue("chart", System.getProperty("user.home"));
            fileChooser.setInitialDirectory(new File(value));
        }
        catch (NullPointerException ex)
        {
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        }
        catch (FileNotFoundException ex)
        {
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        }
               
        System.out.println("Last path: " +  fileChooser.getInitialDirectory().getAbsolutePath());
        
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
        System.out.println("DIRECTORY: " + fileChooser.getInitialFileName());
        File file = null;
        try
        {
            // MaterialDesign.primary is passed as the dialog's owner window.
            file = fileChooser.showSaveDialog(MaterialDesign.primary);
        }
        catch(IllegalArgumentException ex)
        {
            //Probably inexistent directory
            try
            {
                // On IllegalArgumentException the stored "chart" path is overwritten with home and
                // the dialog is reopened once from there. If writing the setting throws
                // FileNotFoundException, the dialog is not reopened, the error is logged, and file
                // stays null.
                FieldsFile ff = new FieldsFile("settings");
                ff.setValue("chart", System.getProperty("user.home"));
                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                file = fileChooser.showSaveDialog(MaterialDesign.primary);
            }
            catch (FileNotFoundException ex1)
            {
                Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }


        // A cancelled dialog returns null and nothing is written. Otherwise SwingFXUtils converts
        // the image to a BufferedImage for ImageIO's "png" writer, under the chosen name exactly
        // as given.
        if (file != null) {
            try 
            {
                    ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            } catch (IOException e) {}
        }
    }

    /**
     * Used only as the y-axis tick formatter of the sale-count chart.
     */
    class IntegerStringConverter extends StringConverter<Number>
    {

        public IntegerStringConverter() {
        }
        
        
        
        @Override
        public String toString(Number object) {
            // Only whole values get a label: 3.0 prints "3", and 2.5 prints "".
            if(object.intValue() != object.doubleValue()) return "";
            
            return "" + object.intValue();
        }

        @Override
        public Number fromString(String string) {
            // Parses as a double and then truncates toward zero: "2.9" gives 2 and "-2.9" gives
            // -2. Text that is not a number makes parseDouble throw NumberFormatException.
            Number val = Double.parseDouble(string);
            return val.intValue();
        }
        
    }
}

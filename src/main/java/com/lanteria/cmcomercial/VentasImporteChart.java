/*
 * Builds one JavaFX chart at a time from a list of Venta sales over an inclusive Fecha range and
 * shows it above an export button. Each public init method clears mainPane and puts in a chart
 * from one private builder: a daily line chart of sale count or amount, a daily line chart per
 * seller, or a stacked bar chart of each seller's amount per month. Every amount and count comes
 * from the get... helpers, which skip sales carrying a "cancelada" status change. The builders
 * share the fields ventas, inicio, fin and filtro. saveAsPng snapshots whatever chart mainPane
 * holds and writes it as a PNG file chosen by the user.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.charts.DateAxis;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.files.FieldsFile;
import com.lanteria.material.utils.StringUtils;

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
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.StackedBarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

/**
 * A StackPane whose only child is a VBox: the chart slot mainPane, then the export button.
 */
public class VentasImporteChart extends StackPane{
    
    /**
     * Holds the caller's list itself, not a copy. Charts read it only while an init method builds
     * them, so later changes to the list show up only after the next rebuild.
     */
    private ObservableList<Venta> ventas;
    /**
     * Inclusive day range for every chart. Its own copies, so getTomorrow stepping in the builders
     * never reaches the caller's objects.
     */
    private Fecha inicio, fin;
    /**
     * Read only to build title and series-name text; no sale is filtered by it in this class.
     */
    private String filtro;
    /**
     * Holds at most one chart, because every init method clears it before adding a new one.
     */
    private StackPane mainPane;
 
    /**
     * Builds no chart. mainPane stays empty until the caller runs one of the init methods.
     */
    public VentasImporteChart (ObservableList<Venta> ventas, Fecha inicio, Fecha fin, String filtro) {
        
        this.ventas = ventas;
        this.filtro = filtro;
        
        // The dates are copied so this pane holds its own Fecha objects. Copying keeps the
        // caller's Fecha objects unchanged.
        this.inicio = inicio.copy();
        this.fin = fin.copy();
        
        mainPane = new StackPane();
        
        RaisedButton button = new RaisedButton("Exportar como imagen");
        
        // The button exports whatever chart mainPane shows at click time.
        button.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent event) {
                saveAsPng();
            }
        });
        
        getChildren().add(new VBox(mainPane, button));
        
    }
    
    /**
     * Each init method replaces the chart in mainPane with a newly built one. Calling one again
     * rebuilds from the current ventas, inicio, fin and filtro.
     */
    public void initStackedBarVendedoresChart() {
        
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initBarVendedorChart());
        
    }
    
    /**
     * Same bar chart as above, except that users whose access profile name is "Administrador" get
     * no bars.
     */
    public void initStackedBarVendedoresChartSinAdmin() {
        
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initBarVendedorChartSinAdmin());
        
    }
    
    public void initImporteVendedoresChart() {
        
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initChartPorVendedor());
        
    }
    
    public void initImporteSoloVendedoresChart() {
        
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initChartPorVendedorSinAdmin());
        
    }
    
    public void initImporteChart() {
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initChart());
    }
    
    public void initCantidadChart() {
        mainPane.getChildren().clear();
        mainPane.getChildren().add(initQuanityChart());
    }
    
    /**
     * Line chart of non-cancelled sales per day, one point for each day from inicio to fin
     * inclusive.
     */
    private LineChart initQuanityChart() {
        
        final DateAxis xAxis = new DateAxis();
        final NumberAxis yAxis = new NumberAxis();
        
        xAxis.setLabel("Día");
        // Keeps the count axis to whole-number tick labels; fractional ticks get an empty label
        // through IntegerStringConverter.
        yAxis.setTickLabelFormatter(new IntegerStringConverter());
        yAxis.setLabel("Cantidad");
        
        String extraString = "";
        
        // A seller filter such as "V: juan" is lowercased to "v: juan". Removing "v:" or
        // "vendedor:" and trimming leaves "juan", which goes through
        // StringUtils.firstLetterCapital and then into " de ... ".
        if (filtro.toLowerCase().contains("v:") || filtro.toLowerCase().contains("vendedor:")) {
            extraString = " de " + StringUtils.firstLetterCapital(filtro.toLowerCase().replace("v:", "").replace("vendedor:", "").trim()) + " ";
        }
        
        final LineChart<Long,Number> lineChart =
                new LineChart<Long,Number>(xAxis,yAxis);
 
        // When both ends fall in the same month and year, the subtitle is the month name and year.
        // Otherwise it is both dates from getSpanishTextDate("/", 3).
        if (inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear()) {
            lineChart.setTitle("Cantidad de ventas" + extraString + "\n " + inicio.getMonthSpanishName().toLowerCase() + " " + fin.getYear());
        } else {
            lineChart.setTitle("Cantidad de ventas" + extraString + "\n " + inicio.getSpanishTextDate("/", 3) + " - " + fin.getSpanishTextDate("/", 3));
        }
        
        lineChart.setPrefHeight(1000);
 
        XYChart.Series series = new XYChart.Series();
        
        if (filtro.toLowerCase().contains("v:") || filtro.toLowerCase().contains("vendedor:")) {
            series.setName("Total de " + StringUtils.firstLetterCapital(filtro.toLowerCase().replace("v:", "").replace("vendedor:", "").trim()) + ": " + ventas.size());
        } else {
            series.setName("Cantidad total de ventas: " + ventas.size());
        }
        
        // The loop stops once dia reaches the day after fin, so fin itself is plotted. For inicio
        // 1 and fin 3 the points are days 1, 2 and 3; if inicio is after fin, no point is added.
        Fecha dia = inicio.copy();
        while (dia.isBefore(fin.getTomorrow())) {
            // 1000*60*60*19 is 68,400,000 ms, small enough for int arithmetic before it is added
            // to the long timestamp.
            series.getData().add(new XYChart.Data(dia.getTimestamp()+(1000*60*60*19), getCantidadTotalForDay(ventas, dia)));
            dia = dia.getTomorrow();
        }
 
        lineChart.getData().add(series);
        
        // Tooltips are installed only after the series is in the chart, because LineChart creates
        // each data point's node when the series is added; before that, d.getNode() would have no
        // node.
        for (final XYChart.Series<Long, Number> s : lineChart.getData()) {
            for (final XYChart.Data<Long, Number> d : s.getData()) {
                // The x value is the shifted timestamp, and converting it back gives the same day,
                // so the tooltip shows the plotted day.
                Tooltip tooltip = new Tooltip("Día: " + Fecha.fromTimestamp((long)d.getXValue()).getSpanishTextDate("/", 3) + "\nTotal: " + Focus.entero.format(d.getYValue()) + " ventas");
                tooltip.setStyle(tooltip.getStyle() + "-fx-font-size: 17px");
                Tooltip.install(d.getNode(), tooltip);
                d.getNode().setOnMouseEntered((MouseEvent e) -> {
                    d.getNode().getStyleClass().add("onHover");
                });
                d.getNode().setOnMouseExited((MouseEvent e) -> {
                    d.getNode().getStyleClass().remove("onHover");
                });
            }
        }
        
        return lineChart;
        
    }
    
    /**
     * Same day-by-day layout as the count chart, but each point is the summed getImporteTotal of
     * that day's non-cancelled sales.
     */
    private LineChart initChart() {
        
        final DateAxis xAxis = new DateAxis();
        final NumberAxis yAxis = new NumberAxis();
        
        xAxis.setLabel("Día");
        yAxis.setLabel("Importe $");
        
        String extraString = "";
        
        if (filtro.toLowerCase().contains("v:") || filtro.toLowerCase().contains("vendedor:")) {
            extraString = " de " + StringUtils.firstLetterCapital(filtro.toLowerCase().replace("v:", "").replace("vendedor:", "").trim()) + " ";
        }
        
        final LineChart<Long,Number> lineChart =
                new LineChart<Long,Number>(xAxis,yAxis);
 
        if (inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear()) {
            lineChart.setTitle("Importe de ventas" + extraString + "\n " + inicio.getMonthSpanishName().toLowerCase() + " " + fin.getYear());
        } else {
            lineChart.setTitle("Importe de ventas" + extraString + "\n " + inicio.getSpanishTextDate("/", 3) + " - " + fin.getSpanishTextDate("/", 3));
        }
        
        lineChart.setPrefHeight(1000);
 
        XYChart.Series series = new XYChart.Series();
        
        if (filtro.toLowerCase().contains("v:") || filtro.toLowerCase().contains("vendedor:")) {
            // The total in the legend sums every non-cancelled sale in ventas, over the whole
            // list.
            series.setName("Total de " + StringUtils.firstLetterCapital(filtro.toLowerCase().replace("v:", "").replace("vendedor:", "").trim()) + ": " + Focus.moneda.format(getImporteTotal(ventas)));
        } else {
            series.setName("Importe total: " + Focus.moneda.format(getImporteTotal(ventas)));
        }
        
        Fecha dia = inicio.copy();
        while (dia.isBefore(fin.getTomorrow())) {
            series.getData().add(new XYChart.Data(dia.getTimestamp()+(1000*60*60*19), getImporteTotalForDay(ventas, dia)));
            dia = dia.getTomorrow();
        }
 
        lineChart.getData().add(series);
        
        for (final XYChart.Series<Long, Number> s : lineChart.getData()) {
            for (final XYChart.Data<Long, Number> d : s.getData()) {
                Tooltip tooltip = new Tooltip("Día: " + Fecha.fromTimestamp((long)d.getXValue()).getSpanishTextDate("/", 3) + "\nTotal: " + Focus.moneda.format(d.getYValue()));
                tooltip.setStyle(tooltip.getStyle() + "-fx-font-size: 17px");
                Tooltip.install(d.getNode(), tooltip);
                d.getNode().setOnMouseEntered((MouseEvent e) -> {
                    d.getNode().getStyleClass().add("onHover");
                });
                d.getNode().setOnMouseExited((MouseEvent e) -> {
                    d.getNode().getStyleClass().remove("onHover");
                });
            }
        }
        
        return lineChart;
        
    }
    
    /**
     * One line per user from FirebaseGlobal's user query, each point being that user's
     * non-cancelled amount for the day.
     */
    private LineChart initChartPorVendedor() {
        
        final DateAxis xAxis = new DateAxis();
        final NumberAxis yAxis = new NumberAxis();
        
        xAxis.setLabel("Día");
        yAxis.setLabel("Importe $");
        
        String extraString = " por vendedor";

        final LineChart<Long,Number> lineChart =
                new LineChart<Long,Number>(xAxis,yAxis);

        if (inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear()) {
            lineChart.setTitle("Importe de ventas" + extraString + "\n " + inicio.getMonthSpanishName().toLowerCase() + " " + fin.getYear());
        } else {
            lineChart.setTitle("Importe de ventas" + extraString + "\n " + inicio.getSpanishTextDate("/", 3) + " - " + fin.getSpanishTextDate("/", 3));
        }
        
        lineChart.setPrefHeight(1000);
 
        
        for (User user : FirebaseGlobal.getUserQuery().getQueryList()) {
            
            Fecha init = inicio.copy();
            
            XYChart.Series series = new XYChart.Series();
            
            String userName = user.getName();
            // Scans the whole list for this user. The same sum is computed again below to decide
            // whether the series is shown.
            String total = Focus.moneda.format(getImporteTotalForTotalUser(ventas, user));
            
            System.err.println("PRINTING FOR CHART: " + userName + ", " + total);
            
            series.setName("" + userName + ": " + total);

            // each point is placed 19 hours into its day
            while (init.isBefore(fin.getTomorrow())) {
                series.getData().add(new XYChart.Data(init.getTimestamp()+(1000*60*60*19), getImporteTotalForUser(ventas, init, user) ));
                init = init.getTomorrow();
            }
            
            // Users with no positive total get no line and no legend entry, though their daily
            // points were still computed.
            if (getImporteTotalForTotalUser(ventas, user) > 0)  lineChart.getData().add(series);
            
            
        }
        
         // Installed after all series are added, so every point of every shown line has its node.
         for (final XYChart.Series<Long, Number> s : lineChart.getData()) {
            for (final XYChart.Data<Long, Number> d : s.getData()) {
                Tooltip tooltip = new Tooltip("Día: " + Fecha.fromTimestamp((long)d.getXValue()).getSpanishTextDate("/", 3) + "\nTotal: " + Focus.moneda.format(d.getYValue()));
                tooltip.setStyle(tooltip.getStyle() + "-fx-font-size: 17px");
                Tooltip.install(d.getNode(), tooltip);
                d.getNode().setOnMouseEntered((MouseEvent e) -> {
                    d.getNode().getStyleClass().add("onHover");
                });
                d.getNode().setOnMouseExited((MouseEvent e) -> {
                    d.getNode().getStyleClass().remove("onHover");
                });
            }
        }
        
        return lineChart;
        
    }
    
    /**
     * Stacked bars: one category per user name and one series per month name, each bar stacking a
     * user's monthly amounts.
     */
    private StackedBarChart<String, Number> initBarVendedorChart () {
        
         final CategoryAxis xAxis = new CategoryAxis();
        final NumberAxis yAxis = new NumberAxis();
        
        xAxis.setLabel("Vendedor");
        
        // Categories come from the same user list that the series use below, in the same order, so
        // each data item's name matches a category.
        ObservableList<String> namesList = FXCollections.observableArrayList();
        
        for (User user : FirebaseGlobal.getUserQuery().getQueryList()) {
            namesList.add(user.getName());
        }
        
        xAxis.setCategories(namesList);
        
        yAxis.setLabel("Importe $");

        String extraString = " por vendedor ";
        
        final StackedBarChart<String,Number> lineChart =
                new StackedBarChart<String,Number>(xAxis, yAxis);

        if (inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear()) {
            lineChart.setTitle("Importe de ventas" + extraString + "\n por mes" + inicio.getMonthSpanishName().toLowerCase() + " " + fin.getYear());
        } else {
            lineChart.setTitle("Importe de ventas" + extraString + "\n por mes" + inicio.getSpanishTextDate("/", 3) + " - " + fin.getSpanishTextDate("/", 3));
        }
       
        lineChart.setPrefHeight(1000);

        // sales grouped by month name
        HashMap<String, ArrayList<Venta>> ventasMap = new HashMap<>();
        
        // Each sale goes into the list for the month name of its timestamp, and a list is created
        // on that month's first sale. Only months with at least one sale, cancelled or not, get a
        // series.
        for (Venta v : ventas) {
            String key = Fecha.fromTimestamp(v.getLongTimeStamp()).getMonthSpanishName();
            ArrayList<Venta> ar = ventasMap.get(key);
            if (ar == null) {
                ar = new ArrayList<>();
                ventasMap.put(key, ar);
            }
            ar.add(v);
        }
        
        // HashMap iteration order is unspecified, so series order in the stack and legend does not
        // follow the calendar.
        Set<String> set = ventasMap.keySet();
        
        for (String llave : set) {
            XYChart.Series<String, Number> series = new XYChart.Series();
            series.setName(llave);
            // Every user gets a data item in every month, 0 when they had no sale, so each stack
            // holds one segment per month.
            for (User user : FirebaseGlobal.getUserQuery().getQueryList()) {
                double total = this.getImporteTotalForTotalUserArray(ventasMap.get(llave), user);
                series.getData().add(new XYChart.Data(user.getName(), total));
            }
            lineChart.getData().add(series);
        }
        
        return lineChart;
    
    }
    
    /**
     * Same construction as initBarVendedorChart, with the profile test applied only to the data
     * items, while the axis categories still list every user.
     */
    private StackedBarChart<String, Number> initBarVendedorChartSinAdmin () {
        
        final CategoryAxis xAxis = new CategoryAxis();
        final NumberAxis yAxis = new NumberAxis();
        
        
        
        xAxis.setLabel("Vendedor");
        
        ObservableList<String> namesList = FXCollections.observableArrayList();
        
        for (User user : FirebaseGlobal.getUserQuery().getQueryList()) {
            namesList.add(user.getName());
        }
        
        xAxis.setCategories(namesList);
        
        yAxis.setLabel("Importe $");

        String extraString = " por vendedor ";
        
        final StackedBarChart<String,Number> lineChart =
                new StackedBarChart<String,Number>(xAxis, yAxis);

        if (inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear()) {
            lineChart.setTitle("Importe de ventas" + extraString + "\n por mes" + inicio.getMonthSpanishName().toLowerCase() + " " + fin.getYear());
        } else {
            lineChart.setTitle("Importe de ventas" + extraString + "\n por mes" + inicio.getSpanishTextDate("/", 3) + " - " + fin.getSpanishTextDate("/", 3));
        }
       
        lineChart.setPrefHeight(1000);

        HashMap<String, ArrayList<Venta>> ventasMap = new HashMap<>();
        
        for (Venta v : ventas) {
            String key = Fecha.fromTimestamp(v.getLongTimeStamp()).getMonthSpanishName();
            ArrayList<Venta> ar = ventasMap.get(key);
            if (ar == null) {
                ar = new ArrayList<>();
                ventasMap.put(key, ar);
            }
            ar.add(v);
        }
        
        Set<String> set = ventasMap.keySet();
        
        for (String llave : set) {
            XYChart.Series<String, Number> series = new XYChart.Series();
            series.setName(llave);
            for (User user : FirebaseGlobal.getUserQuery().getQueryList()) {
                // A null access profile name makes equalsIgnoreCase return false, so such a user
                // is kept.
                if (!"Administrador".equalsIgnoreCase(user.getAccessProfileName())) {
                    double total = this.getImporteTotalForTotalUserArray(ventasMap.get(llave), user);
                    series.getData().add(new XYChart.Data(user.getName(), total));
                }
            }
            lineChart.getData().add(series);
        }
        
        return lineChart;
    
    }
    
    /**
     * Same as initChartPorVendedor except for the profile test and a tooltip that also names the
     * series.
     */
    private LineChart initChartPorVendedorSinAdmin() {
        
        final DateAxis xAxis = new DateAxis();
        final NumberAxis yAxis = new NumberAxis();
        
        xAxis.setLabel("Día");
        yAxis.setLabel("Importe $");
        
        String extraString = " por vendedor";

        final LineChart<Long,Number> lineChart =
                new LineChart<Long,Number>(xAxis,yAxis);

        if (inicio.getMonth() == fin.getMonth() && inicio.getYear() == fin.getYear()) {
            lineChart.setTitle("Importe de ventas" + extraString + "\n " + inicio.getMonthSpanishName().toLowerCase() + " " + fin.getYear());
        } else {
            lineChart.setTitle("Importe de ventas" + extraString + "\n " + inicio.getSpanishTextDate("/", 3) + " - " + fin.getSpanishTextDate("/", 3));
        }
        
        lineChart.setPrefHeight(1000);
 
        
        for (User user : FirebaseGlobal.getUserQuery().getQueryList()) {
            
            // Same profile test as the bar chart: users whose access profile name is
            // "Administrador", ignoring case, get no series. A locked-out user has none.
            if (!"Administrador".equalsIgnoreCase(user.getAccessProfileName())){
            
                Fecha init = inicio.copy();

                XYChart.Series series = new XYChart.Series();

                series.setName("" + user.getName() + ": " + Focus.moneda.format(getImporteTotalForTotalUser(ventas, user)));

                while (init.isBefore(fin.getTomorrow())) {
                    series.getData().add(new XYChart.Data(init.getTimestamp()+(1000*60*60*19), getImporteTotalForUser(ventas, init, user) ));
                    init = init.getTomorrow();
                }

                // Same rule as the per-seller chart: a series is added only when the user's total
                // is above 0.
                if (getImporteTotalForTotalUser(ventas, user) > 0)  lineChart.getData().add(series);
                
            }
            
        }
        
        for (final XYChart.Series<Long, Number> s : lineChart.getData()) {
            for (final XYChart.Data<Long, Number> d : s.getData()) {
                // Several lines share the axes here, so the tooltip starts with the series name
                // (user and total) to tell them apart.
                Tooltip tooltip = new Tooltip(s.getName() + "\nDía: " + Fecha.fromTimestamp((long)d.getXValue()).getSpanishTextDate("/", 3) + "\nTotal: " + Focus.moneda.format(d.getYValue()));
                tooltip.setStyle(tooltip.getStyle() + "-fx-font-size: 17px");
                Tooltip.install(d.getNode(), tooltip);
                d.getNode().setOnMouseEntered((MouseEvent e) -> {
                    d.getNode().getStyleClass().add("onHover");
                });
                d.getNode().setOnMouseExited((MouseEvent e) -> {
                    d.getNode().getStyleClass().remove("onHover");
                });
            }
        }
        
        return lineChart;
        
    }
    
    /**
     * Counts rather than sums, returning 1.0 per matching sale. With three sales on the day, one
     * of them cancelled, it returns 2.0.
     */
    public double getCantidadTotalForDay(ObservableList<Venta> ventas, Fecha fecha) {
        double suma = 0;
        for (Venta v : ventas) {
            // A sale matches when the Fecha built from its timestamp equals the given day under
            // Fecha.equals.
            if (Fecha.fromTimestamp(v.getLongTimeStamp()).equals(fecha)) {
                // A sale with any recorded "cancelada" status change is left out of every total in
                // this class.
                if (v.getStatusChange("cancelada") == null) {
                    suma+=1;
                }
            }
        }
        return suma;
    }
    
    /**
     * Same sum as getImporteTotalForTotalUser, over an ArrayList, as the month lists in the bar
     * charts are. An empty list gives 0.
     */
    public double getImporteTotalForTotalUserArray(ArrayList<Venta> ventas, User user) {
        double suma = 0;
        for (Venta v : ventas) {
            // Ownership is matched by comparing the sale's user id with the User key. A sale whose
            // getUser returns null would throw here.
            if (v.getUser().getId().equals(user.getKey())) {
                if (v.getStatusChange("cancelada") == null) {
                    suma+=v.getImporteTotal();
                }
            }
        }
        return suma;
    }
    
    /**
     * Sums a user's non-cancelled amounts over the whole list, with no date test.
     */
    public double getImporteTotalForTotalUser(ObservableList<Venta> ventas, User user) {
        double suma = 0;
        for (Venta v : ventas) {
            if (v.getUser().getId().equals(user.getKey())) {
                if (v.getStatusChange("cancelada") == null) {
                    suma+=v.getImporteTotal();
                    System.err.println("DOUBLE TOTAL IMPORTE SUMADO CHART: " + suma + ", de la venta: " + v.getKey() + ", del vendedor: " + user.getName());
                }
            }
        }
        return suma;
    }
    
    /**
     * Sums every non-cancelled amount in the list. An empty list gives 0.
     */
    public double getImporteTotal(ObservableList<Venta> ventas) {
        double suma = 0;
        for (Venta v : ventas) {
            if (v.getStatusChange("cancelada") == null) {
                suma+=v.getImporteTotal();
            }
        }
        return suma;
    }
    
    /**
     * Day total used for each point of the amount line chart.
     */
    public double getImporteTotalForDay(ObservableList<Venta> ventas, Fecha fecha) {
        double suma = 0;
        for (Venta v : ventas) {
            if (Fecha.fromTimestamp(v.getLongTimeStamp()).equals(fecha)) {
                if (v.getStatusChange("cancelada") == null) {
                    suma+=v.getImporteTotal();
                }
            }
        }
        return suma;
    }
    
    /**
     * Combines the day test and the user test. For two non-cancelled sales of 100 and 50 by this
     * user on that day, it returns 150.0.
     */
    public double getImporteTotalForUser(ObservableList<Venta> ventas, Fecha fecha, User user) {
        double suma = 0;
        for (Venta v : ventas) {
            if (Fecha.fromTimestamp(v.getLongTimeStamp()).equals(fecha) && v.getUser().getId().equals(user.getKey())) {
                if (v.getStatusChange("cancelada") == null) {
                    suma+=v.getImporteTotal();
                    System.err.println("IMPORTE SUMADO CHART: " + suma + 
                            ", de la venta: " + v.getKey() + 
                            ", del vendedor: " + user.getName());
                }
            }
        }
        return suma;
    }
    
    /**
     * Opens a save dialog and writes the current chart as a PNG. Nothing is written when the
     * dialog is cancelled or cannot be shown.
     */
    public void saveAsPng() {
        // The snapshot is taken before the dialog opens and covers only mainPane, so the button is
        // not in the image.
        WritableImage image = mainPane.snapshot(new SnapshotParameters(), null);
        
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Guardar gráfica");
        // Removing ':' and '.' from the timestamp keeps those characters out of the suggested file
        // name.
        fileChooser.setInitialFileName("chart_" + Dates.getNowWithMillis().replace(":", "").replace(".", ""));
        
        try {
            // The "chart" entry of the settings file gives the starting directory, with the user's
            // home directory as the default value.
            String value = new FieldsFile("settings").getValue("chart", System.getProperty("user.home"));
            fileChooser.setInitialDirectory(new File(value));
        } catch (NullPointerException ex) {
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        } catch (FileNotFoundException ex) {
            fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        }
        System.out.println("Last path: " + fileChooser.getInitialDirectory().getAbsolutePath());
        
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
        
        System.out.println("DIRECTORY: " + fileChooser.getInitialFileName());
        
        
        
        File file = null;
        
        try {
            // A null result means the user cancelled the dialog.
            file = fileChooser.showSaveDialog(MaterialDesign.primary);
        } catch (IllegalArgumentException ex) {
            // the stored directory is invalid, fall back to the user's home
            try {
                // Writes the home directory to the settings before the retry. If the settings file
                // cannot be opened, the error is logged and file stays null.
                new FieldsFile("settings").setValue("charts", System.getProperty("user.home"));
                fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                file = fileChooser.showSaveDialog(MaterialDesign.primary);
            } catch (FileNotFoundException ex1) {
                Logger.getLogger(R.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
        
        // ImageIO needs a BufferedImage, so the JavaFX image is converted through SwingFXUtils
        // first.
        if (file != null){
            try {
                ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
            } catch (IOException e) {
            }    
        }
        
        
    }
    
    /**
     * Axis label converter that shows only whole numbers.
     */
    class IntegerStringConverter extends StringConverter<Number> {

        public IntegerStringConverter() {
            
        }

        @Override
        public String toString(Number object) {
            // A tick of 2.5 gives intValue 2, which differs from 2.5, so the label is empty; 3.0
            // becomes "3".
            if (object.intValue() != object.doubleValue()) return "";
            return "" + object.intValue();
        }

        @Override
        public Number fromString(String string) {
            // Parses as a double and then truncates, so "3.7" gives 3 and an unparsable string
            // throws NumberFormatException.
            Number val = Double.parseDouble(string);
            return val.intValue();
        }
    }
    
}

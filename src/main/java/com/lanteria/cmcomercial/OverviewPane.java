/*
 * Builds the sales overview tab: a range picker, a seller picker, chart options and report buttons
 * around a chart of sales read from the Firebase "sales" node ordered by "timeStamp". Picking a
 * range only updates the pending startDate/endDate, whose listeners rebuild the shared dateFilters
 * query. The Consultar button copies those dates into the queried-date properties, which drive the
 * label and the chart, and then runs ventasQuery, which reads dateFilters back through
 * getQueryFilters. When the query reports it has loaded, the pane swaps the spinner for the data
 * view on the FX thread and rebuilds the chart. Changing the seller or the chart options rebuilds
 * the chart from the rows already loaded.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.cmcomercial.venta.Venta;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.WeekDay;

public class OverviewPane extends MaterialTabPane {

  /**
   * Lazily created on the first VendedorProperty call. A null value means all sellers, and the
   * seller selector's first item is null for that reason.
   */
  private ObjectProperty<User> Vendedor;
  public ObjectProperty<User> VendedorProperty() {
    if (Vendedor == null) {
      Vendedor = new SimpleObjectProperty<>(this, "Vendedor");
    }

    return Vendedor;
  }

  public void setVendedor(User val) {
    VendedorProperty().set(val);
  }

  public User getVendedor() {
    return VendedorProperty().get();
  }
  private MaterialRadioButton mesButton;
  private FirebaseQuery<Venta> ventasQuery;
  private VentasImporteChart chart;

  public OverviewPane() {
    setTitle("CM Comercial");
    setIcon("/ic_home.png");

    addTab("Ventas", getReportPane());
  }

  private Pane getReportPane() {

    // Each pick writes straight to startDate, whose listener rebuilds dateFilters. No query runs
    // until Consultar is pressed.
    MaterialDateSelector selectorInicio = new MaterialDateSelector(getStartDate()) {
      @Override
      public void onDateChanged(Fecha fecha) {
        setStartDate(fecha);
      }
    };

    // endDate is kept one day after the last day in the range, so this picker shows its yesterday
    // and writes back the tomorrow of the pick. With the default end of tomorrow it shows today,
    // and picking the 10th stores the 11th.
    MaterialDateSelector selectorFinal = new MaterialDateSelector(getEndDate().getYesterday()) {
      @Override
      public void onDateChanged(Fecha fecha) {
        setEndDate(fecha.getTomorrow());
      }
    };

    selectorInicio.setLabel("Fecha inicial");
    selectorFinal.setLabel("Fecha final");

    ventasQuery = new FirebaseQuery<Venta>(Venta.class) {
      @Override
      public DatabaseReference getFirebaseReference() {
        // no reference; the query comes from getQueryFilters
        return null;
      }

      // Returns whatever the last setDateFilters call stored, so each query() uses the filter
      // built from the latest dates.
      @Override
      public Query getQueryFilters() {
        return OverviewPane.this.getDateFilters();
      }
    };

    // Inicializando boton query
    RaisedButton queryButton = new RaisedButton("Consultar");
    // Seeds the queried range from the pending one (first of the month to tomorrow by default), so
    // the initial label and chart match the range of the first query.
    startQueriedDateProperty().set(getStartDate());
    endQueriedDateProperty().set(getEndDate());

    queryButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // The two sets fire the label listeners one at a time, so the text briefly pairs the new
        // start with the old end until the second set.
        startQueriedDateProperty().set(getStartDate());
        endQueriedDateProperty().set(getEndDate());

        // Built from the queried copies, which at this point equal the pending dates just copied,
        // so the filter matches what the label and chart will show.
        Query queryDate = Firebase.getReference("sales").orderByChild("timeStamp")
            .startAt(startQueriedDateProperty().get().getTimestamp())
            .endAt(endQueriedDateProperty().get().getTimestamp());

        setDateFilters(queryDate);
        ventasQuery.query();

      }
    });

    VBox box = new VBox();

    BorderPane centerPane = new BorderPane();
    dataPane = new StackPane();

    // Holds the two date pickers. It is hidden and unmanaged, so it takes no layout space until
    // option 3 is chosen.
    VBox topBox = new VBox(new VBox(selectorInicio, selectorFinal));
    topBox.setVisible(false); // se muestra si se esocje opcion 3 en combobox
    topBox.setManaged(false);
    topBox.setAlignment(Pos.CENTER_LEFT);

    // query por opcion 0, 1, 2, 3
    MaterialLabel label = new MaterialLabel("Rango de fechas");

    // Each entry is a {code, label} pair. onSelectionChange dispatches on the code, and
    // getDataString shows the label.
    MaterialSelector<String[]> dateTypeSelector = new MaterialSelector<String[]>(label) {
      @Override
      public ArrayList<String[]> getValues() {

        ArrayList<String[]> lista = new ArrayList<>();
        lista.add(new String[] { "0", "Lo que va de " + Dates.getToday().getMonthSpanishName().toLowerCase() });
        lista.add(new String[] { "1", "Los últimos 30 días" });
        lista.add(new String[] { "2", "Esta semana desde el lunes" });
        lista.add(new String[] { "3", "Seleccionar fechas específicas" });

        return lista;
      }

      @Override
      public String getDataString(String[] valor) {
        return valor[1];
      }

      @Override
      public void onSelectionChange(String[] valor) {
        // Opcion lo que va del mes
        if (valor[0].equals("0")) {
          Fecha hoy = Dates.getToday();

          // get the first day of month
          while (hoy.getDay() > 1) {
            hoy = hoy.getYesterday();
          }
          // On the 17th the loop steps back 16 times to reach the 1st; on the 1st it takes no
          // step.
          setStartDate(hoy);
          // The end is set to tomorrow so that today is inside the range.
          setEndDate(Dates.getToday().getTomorrow());

          // oculte el box con las fechas especificas
          topBox.setVisible(false);
          topBox.setManaged(false);

        } else if (valor[0].equals("1")) {
          // Opcion ultimos 30 dias
          Fecha hoy = Dates.getToday();

          int counter = 30;
          while (counter > 0) {
            hoy = hoy.getYesterday();
            counter--;
          }

          // After 30 getYesterday steps the start is 30 days before today, so with the end at
          // tomorrow the range covers 31 days counting today.
          setStartDate(hoy);
          setEndDate(Dates.getToday().getTomorrow());

          topBox.setVisible(false);
          topBox.setManaged(false);

        } else if (valor[0].equals("2")) {
          // Opcion esta semana desde lunes
          Fecha hoy = Dates.getToday();

          // get the first day of week
          while (hoy.getWeekDay().getDay() != WeekDay.LUNES.getDay()) {
            hoy = hoy.getYesterday();
          }

          // If today is Monday the loop takes no step and the start is today; on a Wednesday it
          // steps back twice.
          setStartDate(hoy);
          setEndDate(Dates.getToday().getTomorrow());

          topBox.setVisible(false);
          topBox.setManaged(false);

        } else if (valor[0].equals("3")) {
          // Opcion seleccionar fechas especificas
          // Aqui hago visible la vista que contiene los MaterialDateSelector
          topBox.setVisible(true);
          // This option only shows the pickers. startDate and endDate keep whatever the last
          // option set until a picker changes them.
          topBox.setManaged(true);
        }
      }
    };
    dateTypeSelector.setPrefWidth(270);

    VBox dateSelectorBox = new VBox(label, dateTypeSelector);
    dateSelectorBox.setPadding(new Insets(8, 12, 8, 8));
    topBox.setPadding(new Insets(8, 16, 8, 8));

    VBox topoBox = new VBox(dateSelectorBox, topBox, queryButton);
    topoBox.setPadding(new Insets(16));
    topoBox.setAlignment(Pos.TOP_RIGHT);

    centerPane.setLeft(topoBox);

    box.getChildren().addAll(centerPane);

    // Loading indicator. viewPane holds the center until the query reports it has loaded.
    ImageView view = new ImageView(new Image("/com/lanteria/cmcomercial/images/progress.gif"));
    view.setFitHeight(48);
    view.setFitWidth(48);

    StackPane viewPane = new StackPane(view);
    centerPane.setCenter(viewPane);

    // The filters must exist before the first query() call (at the end of this method), because
    // the query reads them through getDateFilters.
    initDateFilters();

    MaterialIconButton dateIcon = new MaterialIconButton("ic_calendar");
    dateIcon.setColorCode(MaterialColor.material.BLUE);
    MaterialDisplayText filterDate = new MaterialDisplayText("");

    HBox dateBox = new HBox(dateIcon, filterDate);
    dateBox.setAlignment(Pos.CENTER_LEFT);
    // Sets the initial text from the queried dates; the two listeners below keep it in step with
    // later queries.
    setDateText(filterDate);

    filterDate.setFontSize(14);
    filterDate.setColorCode(MaterialColor.material.BLUE);

    startQueriedDateProperty().addListener(new ChangeListener<Fecha>() {
      @Override
      public void changed(ObservableValue<? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
        setDateText(filterDate);
      }
    });
    endQueriedDateProperty().addListener(new ChangeListener<Fecha>() {
      @Override
      public void changed(ObservableValue<? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
        setDateText(filterDate);
      }
    });

    HBox filterBox = new HBox(dateBox);

    MaterialLabel vendedorLabel = new MaterialLabel("Vendedor");
    MaterialSelector<User> vendedorSelector = new MaterialSelector<User>(vendedorLabel) {

      @Override
      public String getDataString(User valor) {
        if (valor != null) {
          return valor.getName();
        }
        return "Todos los vendedores";
      }

      @Override
      public void onSelectionChange(User valor) {
        setVendedor(valor);
      }

    };

    // The first item is null and stands for all sellers. The user list is read once while the pane
    // is built, so users added later do not appear.
    vendedorSelector.addItem(null);
    for (User u : FirebaseGlobal.getUserQuery().getQueryList()) {
      vendedorSelector.addItem(u);
    }

    vendedorSelector.setPrefWidth(250);
    VBox vendedorBox = new VBox(vendedorLabel, vendedorSelector);
    VBox optionsBox = new VBox(vendedorBox);

    vendedorBox.setPadding(new Insets(12));

    RaisedButton kardexButton = new RaisedButton("Kárdex");
    kardexButton.setColorCode(MaterialColor.material.GREEN);
    kardexButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // A sale is kept when its user's getId matches the selected seller's getKey. Only rows
        // already loaded by the last query are considered.
        if (getVendedor() != null) {
          ObservableList<Venta> ventas = FXCollections.observableArrayList();
          for (Venta v : ventasQuery.getQueryList()) {
            if (v.getUser().getId().equals(getVendedor().getKey())) {
              ventas.add(v);
            }
          }

          R.reports.printArticleVentasKardex(ventas);

        } else {
          R.reports.printArticleVentasKardex(ventasQuery.getQueryList());
        }

      }
    });

    RaisedButton reporteButton = new RaisedButton("Reporte general");
    reporteButton.setColorCode(MaterialColor.material.GREEN);
    reporteButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // Same seller filtering as the Kárdex button. An IOException is only logged at SEVERE, and
        // the user sees nothing.
        if (getVendedor() != null) {
          try {
            ObservableList<Venta> ventas = FXCollections.observableArrayList();
            for (Venta v : ventasQuery.getQueryList()) {
              if (v.getUser().getId().equals(getVendedor().getKey())) {
                ventas.add(v);
              }
            }

            R.reports.saveVentasReporte(ventas, true);
          } catch (IOException ex) {
            Logger.getLogger(OverviewPane.class.getName()).log(Level.SEVERE, null, ex);
          }
        } else {
          try {
            R.reports.saveVentasReporte(ventasQuery.getQueryList(), true);
          } catch (IOException ex) {
            Logger.getLogger(OverviewPane.class.getName()).log(Level.SEVERE, null, ex);
          }
        }

      }

    });

    // Empty 24-pixel spacer between the Kárdex and report buttons.
    VBox ccc = new VBox();
    ccc.setPrefHeight(24);
    // With only two buttons in the group, any change flips mesButton's selected state, so
    // listening on mesButton alone covers both choices.
    ToggleGroup radioGroup = new ToggleGroup();
    MaterialRadioButton importeButton = new MaterialRadioButton("Gráfica de importes por día");
    importeButton.setSelected(true);
    mesButton = new MaterialRadioButton("Gráfica de totales mensuales");

    importeButton.setToggleGroup(radioGroup);
    mesButton.setToggleGroup(radioGroup);

    mesButton.selectedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

        // Picks one of four chart modes from the monthly choice crossed with the exclude-admins
        // box. soloVendedores is assigned further down, but this listener can only fire on later
        // user clicks, after it exists.
        if (chart != null) {
          if (newValue) {
            if (soloVendedores.isSelected()) {
              chart.initStackedBarVendedoresChartSinAdmin();
            } else {
              chart.initStackedBarVendedoresChart();
            }

          } else {
            if (soloVendedores.isSelected()) {
              chart.initImporteSoloVendedoresChart();
            } else {
              chart.initImporteVendedoresChart();

            }
          }
        }

      }
    });

    /////// SEGUNDA PARTE, opciones ABAJO IZQUIERDA
    // Charts options
    soloVendedores = new MaterialCheckBox("No incluir admins en gráfica");
    // The same four-way choice as the radio listener, but keyed from the checkbox side.
    soloVendedores.selectedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (chart != null) {
          if (!mesButton.isSelected()) {

            if (newValue) {
              chart.initImporteSoloVendedoresChart();
            } else {
              chart.initImporteVendedoresChart();
            }

          } else {
            if (newValue) {
              chart.initStackedBarVendedoresChartSinAdmin();
            } else {
              chart.initStackedBarVendedoresChart();
            }
          }

        }

      }
    });
    soloVendedores.setWrapText(true);

    optionsBox.getChildren().addAll(soloVendedores,
        importeButton, mesButton, kardexButton, ccc, reporteButton);

    // Rebuilds the chart from the loaded rows whenever the seller changes. A named seller filters
    // the rows and tags the chart with "v:" plus the name, while null uses every row with an empty
    // tag.
    VendedorProperty().addListener(new ChangeListener<User>() {
      @Override
      public void changed(ObservableValue<? extends User> observable, User oldValue, User newValue) {
        chart = null;
        if (newValue != null) {

          ObservableList<Venta> ventas = FXCollections.observableArrayList();
          for (Venta v : ventasQuery.getQueryList()) {
            if (v.getUser().getId().equals(newValue.getKey())) {
              ventas.add(v);
            }
          }

          chart = new VentasImporteChart(ventas,
              startQueriedDateProperty().get(),
              endQueriedDateProperty().get(),
              "v:" + newValue.getName());

        } else {

          chart = new VentasImporteChart(ventasQuery.getQueryList(),
              startQueriedDateProperty().get(),
              endQueriedDateProperty().get(),
              "");

        }

        // Applies the currently chosen mode to the new chart, so the seller change keeps the radio
        // and checkbox choices.
        if (mesButton.isSelected()) {
          if (soloVendedores.isSelected()) {
            chart.initStackedBarVendedoresChartSinAdmin();
          } else {
            chart.initStackedBarVendedoresChart();
          }

        } else {
          if (soloVendedores.isSelected()) {
            chart.initImporteSoloVendedoresChart();
          } else {
            chart.initImporteVendedoresChart();

          }

        }

        // Clearing first keeps exactly one chart in dataPane.
        dataPane.getChildren().clear();
        dataPane.getChildren().add(chart);

      }
    });

    // This first chart is built before the first query() call. initFullChart replaces it once the
    // load ends.
    chart = new VentasImporteChart(ventasQuery.getQueryList(),
        startQueriedDateProperty().get(),
        endQueriedDateProperty().get(),
        "");

    if (soloVendedores.isSelected()) {
      chart.initImporteSoloVendedoresChart();
    } else {
      chart.initImporteVendedoresChart();
    }

    dataPane.getChildren().add(chart);
    // Data view with the date label above the chart. It replaces the spinner in the center once
    // the load finishes.
    VBox dataBox = new VBox(filterBox, dataPane);
    dataBox.setPrefWidth(1920);
    dataBox.setPrefHeight(1080);

    topoBox.getChildren().add(optionsBox);
    dataBox.setAlignment(Pos.CENTER_LEFT);
    dataBox.setPadding(new Insets(16));

    // The spinner and the disabled button reflect the load state at this moment.
    view.setVisible(!ventasQuery.getQueryLoaded());
    queryButton.setDisable(!ventasQuery.getQueryLoaded());

    // Firebase reports on its own threads, so the UI swap is posted to the FX thread. true shows
    // the data, enables Consultar and rebuilds the chart from the new rows; false restores the
    // spinner and disables the button.
    ventasQuery.queryLoadedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            if (newValue) {
              view.setVisible(false);
              centerPane.setCenter(dataBox);
              queryButton.setDisable(false);

              initFullChart();

            } else {
              view.setVisible(true);
              centerPane.setCenter(viewPane);
              queryButton.setDisable(true);
            }
          }
        });

      }
    });
    // The first load starts only once the listener above is attached: a load that ended before
    // would leave the spinner pane in place, and one still filling the list would be read by the
    // first chart from another thread.
    ventasQuery.query();
    return box;
  }

  /**
   * The end is one day past the last day. With the defaults (start today, end tomorrow)
   * end.getYesterday equals start, so a single date is shown; otherwise the text is "start a
   * end-1".
   */
  private void setDateText(MaterialDisplayText filterText) {
    if (startQueriedDateProperty().get().equals(endQueriedDateProperty().get().getYesterday())) {
      filterText.setText(startQueriedDateProperty().get().getFullSpanishDate());

    } else {
      filterText.setText(startQueriedDateProperty().get().getFullSpanishDate()
          + " a " + endQueriedDateProperty().get().getYesterday().getFullSpanishDate());
    }
  }

  private ObjectProperty<Fecha> startQueriedDate;

  /**
   * Created lazily with today as the default. Its first use, at construction, seeds it from
   * startDate at once.
   */
  public ObjectProperty<Fecha> startQueriedDateProperty() {
    if (startQueriedDate == null) {
      startQueriedDate = new SimpleObjectProperty<>(this, "startQueriedDate");
      startQueriedDate.set(Dates.getToday());

    }

    return startQueriedDate;
  }

  private ObjectProperty<Fecha> endQueriedDate;

  /**
   * Defaults to tomorrow, following the one-day-past-the-end rule.
   */
  public ObjectProperty<Fecha> endQueriedDateProperty() {
    if (endQueriedDate == null) {
      endQueriedDate = new SimpleObjectProperty<>(this, "endQueriedDate");
      endQueriedDate.set(Dates.getToday().getTomorrow());

    }

    return endQueriedDate;
  }

  private ObjectProperty<Fecha> startDate = null;

  /**
   * Defaults to the first of the current month by stepping back day by day. The listener is
   * attached after that set, so the default does not build a filter on its own.
   */
  public ObjectProperty<Fecha> startDateProperty() {
    if (startDate == null) {
      startDate = new SimpleObjectProperty<>(this, "startDate");

      // get the first day of month
      Fecha today = Dates.getToday();
      while (today.getDay() > 1) {
        today = today.getYesterday();
      }

      startDate.set(today);

      startDate.addListener(new ChangeListener<Fecha>() {
        @Override
        public void changed(ObservableValue<? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
          initDateFilters();
        }
      });

    }

    return startDate;
  }

  /**
   * Calling the getters also creates both properties lazily. The result is only stored; nothing
   * queries until query() is called.
   */
  private void initDateFilters() {
    Query queryDate = Firebase.getReference("sales").orderByChild("timeStamp")
        .startAt(getStartDate().getTimestamp()).endAt(getEndDate().getTimestamp());

    setDateFilters(queryDate);
  }

  public Fecha getStartDate() {
    return startDateProperty().get();
  }

  public void setStartDate(Fecha f) {
    startDateProperty().set(f);
  }

  /**
   * Nothing reloads when the tab is shown. Data changes only through Consultar or the seller and
   * chart options.
   */
  @Override
  public void onPaneShown() {

  }

  private ObjectProperty<Fecha> endDate = null;

  public ObjectProperty<Fecha> endDateProperty() {
    if (endDate == null) {
      // Defaults to tomorrow, so today is the last day in range. Each later change rebuilds
      // dateFilters.
      endDate = new SimpleObjectProperty<>(this, "endDate");
      endDate.set(Dates.getToday().getTomorrow());

      endDate.addListener(new ChangeListener<Fecha>() {
        @Override
        public void changed(ObservableValue<? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
          initDateFilters();
        }
      });

    }

    return endDate;
  }

  public Fecha getEndDate() {
    return endDateProperty().get();
  }

  public void setEndDate(Fecha f) {
    endDateProperty().set(f);
  }

  /**
   * Stays null until initDateFilters first runs during getReportPane, before the first query.
   */
  private Query dateFilters = null;

  public void setDateFilters(Query filters) {
    dateFilters = filters;
  }

  public Query getDateFilters() {
    return dateFilters;
  }

  private MaterialCheckBox soloVendedores;
  private StackPane dataPane;

  /**
   * Runs on the FX thread after each load. It repeats the seller filtering and the four-way mode
   * choice of the seller listener, using the newly loaded rows and queried dates.
   */
  private void initFullChart() {

    if (getVendedor() != null) {

      ObservableList<Venta> ventas = FXCollections.observableArrayList();
      for (Venta v : ventasQuery.getQueryList()) {
        if (v.getUser().getId().equals(getVendedor().getKey())) {
          ventas.add(v);
        }
      }

      chart = new VentasImporteChart(ventas, startQueriedDateProperty().get(), endQueriedDateProperty().get(),
          "v:" + getVendedor().getName());

    } else {
      chart = new VentasImporteChart(ventasQuery.getQueryList(), startQueriedDateProperty().get(),
          endQueriedDateProperty().get(), "");

    }

    if (mesButton.isSelected()) {
      if (soloVendedores.isSelected()) {
        chart.initStackedBarVendedoresChartSinAdmin();
      } else {
        chart.initStackedBarVendedoresChart();
      }

    } else {
      if (soloVendedores.isSelected()) {
        chart.initImporteSoloVendedoresChart();
      } else {
        chart.initImporteVendedoresChart();

      }

    }
    dataPane.getChildren().clear();
    dataPane.getChildren().add(chart);
  }

}

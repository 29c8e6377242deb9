/*
 * Builds a statistics dashboard with a header naming the signed-in user and a loading bar tied to
 * FirebaseGlobal's queries-loaded flag. Below them come order panels, a start/end date pair, a
 * DatosActualesView for that range and a container for a top-ten articles chart. Changing either
 * date calls updateData. It reloads the current-data view and rebuilds the chart with its "Ver
 * lista" button from the sales in the range. A queries-loaded listener builds the same chart once
 * data arrives. The constructor builds the GUI first, then keeps the header in step with
 * UserAuth's current user.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.User;
import com.lanteria.material.utils.UserAuth;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;

public class StatsView extends VBox {
    private MaterialDisplayText userText;
    private MaterialDateSelector endDate;
    private MaterialDateSelector startDate;
    /**
     * Holds the chart and its list button; it is cleared and refilled on every date change.
     */
    private VBox topContainer;
    private DatosActualesView datosActuales;

    private void initGUI() {
        setPrefWidth(1920);
        setVgrow(this, Priority.ALWAYS);
        userText = new MaterialDisplayText("");
        userText.setColorCode(MaterialColor.material.BLACK_87);
        userText.setWrapText(true);
        userText.setFontSize(50);
        userText.setPadding(new Insets(36));
        getChildren().add(userText);

        MaterialProgressBar bar = new MaterialProgressBar();

        getChildren().add(bar);

        // If the data is already loaded the bar is hidden at once. Otherwise the listener shows or
        // hides it as the flag changes. setManaged(false) also removes it from layout so it leaves
        // no gap.
        if (FirebaseGlobal.getQueriesLoaded()) {
            bar.setVisible(false);
            bar.setManaged(false);
        } else {
            FirebaseGlobal.queriesLoadedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if(newValue){
                        bar.setVisible(false);
                        bar.setManaged(false);
                    }else{
                        bar.setVisible(true);
                        bar.setManaged(true);
                    }
                }
            });
        }

        //Añadir vigencia de Pedidos
        FlowPane pedidos = new FlowPane(new VencidosView(), new ComprasVencidasView(), new VentasPendientesView());
        getChildren().add(pedidos);

        // The start date defaults to day 1 of today's month and year.
        startDate = new MaterialDateSelector(new Fecha(1, Dates.getToday().getMonth(), Dates.getToday().getYear())) {
            @Override
            public void onDateChanged(Fecha fecha) {

            }
        };

        startDate.setLabel("Fecha inicial");
        endDate = new MaterialDateSelector() {
            @Override
            public void onDateChanged(Fecha fecha) {

            }
        };

        endDate.setLabel("Fecha final");

        HBox dateSelectors = new HBox(startDate, endDate);
        // Both selectors trigger the same full refresh, so changing either end of the range
        // rebuilds both the current-data view and the chart.
        startDate.actualProperty().addListener(new ChangeListener<Fecha>() {
            @Override
            public void changed(ObservableValue<? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
                updateData();
            }
        });

        endDate.actualProperty().addListener(new ChangeListener<Fecha>() {
            @Override
            public void changed(ObservableValue<? extends Fecha> observable, Fecha oldValue, Fecha newValue) {
                updateData();
            }
        });

        dateSelectors.setAlignment(Pos.CENTER);
        HBox.setHgrow(dateSelectors, Priority.ALWAYS);
        getChildren().add(dateSelectors);

        // Seeds the current-data view with the initial range; later ranges arrive through
        // updateData's reload.
        datosActuales = new DatosActualesView(startDate.getActual(), endDate.getActual());

        FlowPane datosActualesPane = new FlowPane(datosActuales);
        getChildren().add(datosActualesPane);

        RaisedButton sButton = new RaisedButton("Pregar");
        sButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ObservableList<ArticleSale> lista = FirebaseGlobal.findSumAllArticlesInVentas(FirebaseGlobal.findVentasArmadas(new Fecha(1, 6, 2017), new Fecha(14, 12, 2017)));

                for(ArticleSale sale : lista){
                    System.out.println(sale.getCantidad() + ", " + sale.getDescription() + ": " + sale.getId() + " - " + sale.getCosto());
                }
            }
        });

        topContainer = new VBox();

        topContainer.getChildren().clear();

        // Reacts only to a change to true. If the flag was already true when this view was built,
        // no chart appears until a date is changed.
        FirebaseGlobal.queriesLoadedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(newValue){
                    // Platform.runLater runs the query and chart build on the JavaFX application
                    // thread, after the current event finishes.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // The list is computed once and shared by the chart and the dialog, so
                            // both show the same figures.
                            ObservableList<ArticleSale> lista = FirebaseGlobal.findSumAllArticlesInVentas(FirebaseGlobal.findVentasArmadas(startDate.getActual(), endDate.getActual()));
                            topContainer.getChildren().add(new VentasArticulosTopTenChart(lista));
                            RaisedButton listButton = new RaisedButton("Ver lista");
                            listButton.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    new ArticleTopListDialog(lista, startDate.getActual(), endDate.getActual()).unhide();
                                }
                            });
                            topContainer.getChildren().add(listButton);
                        }
                    });
                }
            }
        });

        getChildren().add(topContainer);
    }

    public StatsView() {
        initGUI();

        // A null user falls through to fillData(null), which shows "Sin usuario".
        UserAuth.userProperty().addListener(new ChangeListener<User>() {
            @Override
            public void changed(ObservableValue<? extends User> observable, User oldValue, User newValue) {
                if (newValue != null) {
                    fillData(newValue);
                } else {
                    fillData(null);
                }
            }
        });

        // The listener only reacts to later changes, so a user already signed in is shown here.
        if (UserAuth.getCurrentUser() != null) {
            fillData(UserAuth.getCurrentUser());
        }
    }

    /**
     * Both dates are read once into ini and fin. The deferred chart build and the dialog therefore
     * use the range as it was when this ran, even if the selectors move again before the build
     * happens.
     */
    private void updateData() {
        Fecha ini = startDate.getActual();
        Fecha fin = endDate.getActual();
        datosActuales.reload(ini, fin);
        // Clears before rebuilding so only the chart for the newest range remains.
        topContainer.getChildren().clear();
        // When data is not loaded yet, only the current-data view is reloaded and the chart area
        // stays empty until the queries-loaded listener fires.
        if (FirebaseGlobal.getQueriesLoaded()) {
            System.err.println("Loading graphic");
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    ObservableList<ArticleSale> lista = FirebaseGlobal.findSumAllArticlesInVentas(FirebaseGlobal.findVentasArmadas(ini, fin));
                    for (ArticleSale sale : lista) {
                        System.out.println(sale.getCantidad() + ", " + sale.getDescription() + ": " + sale.getId() + " - " + sale.getCosto());
                    }

                    topContainer.getChildren().add(new VentasArticulosTopTenChart(lista));
                    RaisedButton listButton = new RaisedButton("Ver lista");
                    listButton.setOnAction(new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            new ArticleTopListDialog(lista, ini, fin).unhide();
                        }
                    });
                    topContainer.getChildren().add(listButton);
                }
            });
        } else {
            System.err.println("Data is not loaded yet!");
        }
    }

    private void fillData(User user) {
        if (user != null) {
            userText.setText(user.getDisplayName());
        } else {
            userText.setText("Sin usuario");
        }
    }
}

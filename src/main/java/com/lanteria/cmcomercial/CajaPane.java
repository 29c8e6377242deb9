/*
 * Builds the petty-cash screen: a table of gastos filtered by a start and an end date selector,
 * plus a floating button that opens NewGastoDialog. getAbonoPane separately assembles a tabbed
 * pane for one Factura. Its Abonos tab shows paid-versus-due progress, the abono list and an
 * Abonar button, and its second tab lists the factura's sources. The abono view stays in step with
 * the factura through a listener on abonosProperty. Whenever the abono list is replaced, that
 * listener reloads the table and recomputes the bar and texts.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.layouts.FirebaseMaterial;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Fecha;
import org.velvezo.Focus;

public class CajaPane extends FirebaseMaterial
{
    /**
     * Side drawer set up in the constructor with a 480 drawer width and 16 padding.
     */
    MaterialStandardDrawer dr;
    /**
     * Range bounds for the gastos list. Each selector's change callback re-queries the list with
     * its own new date and the other selector's current date.
     */
    private MaterialDateSelector stDate, enDate;

    /**
     * Returns a BorderPane for fact, with the tab bar on top and the center swapped by the tab
     * handlers. The sources table is filled once here, while the abono table, bar and texts also
     * refresh on later changes to fact's abono list.
     */
    private BorderPane getAbonoPane(Factura fact)
    {
        // Row events are ignored; this table only displays the factura's sources.
        MaterialTable<FacturaSource> sourcesTable = new MaterialTable<FacturaSource>()
        {
            @Override
            public void onItemClicked(FacturaSource e, MouseEvent event)
            {

            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject)
            {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject)
            {

            }
        };
        MaterialTableColumn<String,FacturaSource> sourceColumn = new MaterialTableColumn<>("Id");
        sourceColumn.setMinWidth(80);
        sourceColumn.setCellValueFactory(new PropertyValueFactory<FacturaSource, String>("id"));
        sourceColumn.setCellFactory(column ->
        {
            return new TableCell<FacturaSource, String>()
            {
                @Override
                protected void updateItem(String item, boolean empty)
                {
                    super.updateItem(item, empty);

                    // Cells are reused while scrolling, so an empty or null cell must clear its
                    // text, or it would keep showing a previous row's id.
                    if (item != null && !empty)
                    {
                        setStyle("-fx-text-fill: "+ MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:18px;");
                        setText(item);
                    }
                    else
                        setText(null);
                }
            };
        });

        MaterialTableColumn<Double,FacturaSource> totalColumn = new MaterialTableColumn<>("Importe");
        totalColumn.setMinWidth(150);
        totalColumn.setCellValueFactory(new PropertyValueFactory<FacturaSource, Double>("total"));
        totalColumn.setCellFactory(column ->
        {
            return new TableCell<FacturaSource, Double>()
            {
                @Override
                protected void updateItem(Double item, boolean empty)
                {
                    super.updateItem(item, empty);

                    if (item != null && !empty)
                    {
                        // Amounts render in green and pass through Focus.moneda rather than
                        // showing as raw doubles.
                        setStyle("-fx-text-fill: "+ MaterialColor.material.GREEN.getStandardWebCode()+"; -fx-font-size:18px;");
                        setText(Focus.moneda.format(item));
                    }
                    else
                        setText(null);
                }
            };
        });

        MaterialTableColumn<String,FacturaSource> typeColumn = new MaterialTableColumn<>("Tipo");
        typeColumn.setMinWidth(100);
        typeColumn.setCellValueFactory(new PropertyValueFactory<FacturaSource, String>("type"));


        // Columns appear as Id, Tipo, Importe, whatever the order they were built in.
        sourcesTable.getTable().getColumns().addAll(sourceColumn,typeColumn,totalColumn);
        // Loaded once; the abonosProperty listener below never touches this table.
        sourcesTable.addItems(fact.getFacturaSources());




        MaterialTable<Abono> abonoTable = new MaterialTable<Abono>()
        {
            @Override
            public void onItemClicked(Abono e, MouseEvent event)
            {

            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject)
            {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject)
            {

            }
        };
        // Shows each abono's cantidadAbonada, formatted as currency in indigo.
        MaterialTableColumn<Double,Abono> idColumn = new MaterialTableColumn<>("Cantidad");
        idColumn.setMinWidth(100);
        idColumn.setCellValueFactory(new PropertyValueFactory<Abono, Double>("cantidadAbonada"));
        idColumn.setCellFactory(column ->
        {
            return new TableCell<Abono, Double>()
            {
                @Override
                protected void updateItem(Double item, boolean empty)
                {
                    super.updateItem(item, empty);

                    if (item != null && !empty)
                    {
                        setStyle("-fx-text-fill: "+ MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:18px;");
                        setText(Focus.moneda.format(item));
                    }
                    else
                        setText(null);
                }
            };
        });


        TableColumn<Abono, Abono> parentColumn = new TableColumn<>("Fecha");
        parentColumn.setPrefWidth(300);
        // The cell value is the whole Abono row, so the cell below can read both its date and its
        // hour.
        parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        parentColumn.setCellFactory(column -> new TableCell<Abono,Abono>()
        {
            private VBox graphic = new VBox();
            private MaterialDisplayText nameLabel = new MaterialDisplayText("");
            private MaterialDisplayText parentLabel;

            {
                // Runs once per cell: the two-line graphic is built here and reused by every
                // updateItem call, and GRAPHIC_ONLY keeps any text hidden so only the date and
                // hour lines show.
                nameLabel.setFontSize(16);
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                parentLabel = new MaterialDisplayText("");
                parentLabel.setFontSize(16);
                parentLabel.setColorCode(MaterialColor.material.BLUE);
                graphic.getChildren().addAll(nameLabel, parentLabel);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            private final Label createLabel(String color) {
                Label label = new Label();
                VBox.setVgrow(label, Priority.ALWAYS);
                label.setMaxWidth(Double.MAX_VALUE);
                label.setAlignment(Pos.CENTER);

                return label;
            }

            @Override
            public void updateItem(Abono article, boolean empty)
            {
                super.updateItem(article, empty);
                // A null row clears the graphic so a recycled cell does not keep showing another
                // abono's date.
                if (article == null)
                {
                    setGraphic(null);
                }
                else
                {
                    nameLabel.setText(article.getDate().getFullSpanishDate());
                    parentLabel.setText(article.getHour().getAndroidLikeFormat());
                    setGraphic(graphic);
                }
            }
    });


        abonoTable.getTable().getColumns().addAll(idColumn,parentColumn);

        BorderPane border = new BorderPane();

        //ABONOS

        RaisedButton authButton = new RaisedButton("Abonar");

        abonoTable.addItems(fact.getAbonos());
        authButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {

                // Abonos are accepted only while something is still owed. With pago 1000 and 600
                // abonado the dialog opens; with 1000 abonado the toast reports the account as
                // settled.
                if(fact.getPago()>fact.getTotalAbonado()){
                    new AbonoDialog(fact).unhide();
                }else{
                    new MaterialToast("Esta cuenta ya fue liquidada").unhide();
                }
            }
        });

        MaterialDisplayText saldoLabel = new MaterialDisplayText("Balance");
        MaterialIconButton iconSaldo = new MaterialIconButton();
        iconSaldo.setIcon("/ic_money.png");
        iconSaldo.setColorCode(MaterialColor.material.GREEN);
        saldoLabel.setMinWidth(100);
        saldoLabel.setPadding(new Insets(0,12,0,0));


        // Reads as abonado de pago, e.g. 400 de 1000 once formatted by Focus.moneda. The listener
        // below rebuilds the same text.
        MaterialDisplayText armadaText = new MaterialDisplayText(Focus.moneda.format(fact.getTotalAbonado())+" de "+Focus.moneda.format(fact.getPago()));
        // The percentage is abonado over pago times 100, e.g. 400 / 1000 * 100 = 40, which
        // Focus.porcentaje then formats.
        MaterialDisplayText porcentajeText = new MaterialDisplayText(Focus.porcentaje.format( (fact.getTotalAbonado() / fact.getPago())*100) );

        MaterialProgressBar balanceBar = new MaterialProgressBar();
        balanceBar.setMaxWidth(400);
        porcentajeText.setFontSize(19);
        porcentajeText.setColorCode(MaterialColor.material.BLACK_87);
        // The bar takes the raw fraction, 0.4 in the same example, not the percentage.
        balanceBar.setProgress(fact.getTotalAbonado() / fact.getPago());
        balanceBar.setDeter();
        armadaText.setFontSize(16);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        // A growing spacer pushes the percentage to the right edge, opposite the amount text.
        HBox spacer = new HBox();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        HBox moneyBox = new HBox(armadaText,spacer,porcentajeText);
        HBox armadaBox = new HBox(iconSaldo, new VBox(balanceBar,moneyBox));


        MaterialTabs tabs = new MaterialTabs();
        tabs.addTab("Abonos");
        tabs.addTab("Órdenes ligadas");


        //BOTON
        VBox centerBox = new VBox(armadaBox,abonoTable,authButton);
        abonoTable.setPrefHeight(1080);
        centerBox.setPadding(new Insets(16,0,0,0));

        // The tab handlers swap the same two nodes in and out of the center, so table contents
        // survive switching tabs.
        tabs.getTabAt(0).setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                border.setCenter(centerBox);
            }
        });

        tabs.getTabAt(1).setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                border.setCenter(sourcesTable);
            }
        });

        // Preselects the Abonos tab; the border's center is set only by the tab handlers above.
        tabs.getTabAt(0).select();



        border.setTop(tabs);



        // Replacing the abono list reloads the table and recomputes bar and texts from fact's
        // current totals. A null new list is ignored and leaves the view as it was.
        fact.abonosProperty().addListener(new ChangeListener<ArrayList<Abono>>()
        {
            @Override
            public void changed(ObservableValue<? extends ArrayList<Abono>> observable, ArrayList<Abono> oldValue, ArrayList<Abono> newValue)
            {
                if(newValue!=null)
                {
                    abonoTable.removeAllItems();
                    abonoTable.addItems(newValue);

                    balanceBar.setProgress(fact.getTotalAbonado() / fact.getPago());

                    // Text updates are queued on the JavaFX application thread through
                    // Platform.runLater, after the table and bar have already changed.
                    Platform.runLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            armadaText.setText(Focus.moneda.format(fact.getTotalAbonado())+" de "+Focus.moneda.format(fact.getPago()));
                            porcentajeText.setText(Focus.porcentaje.format( (fact.getTotalAbonado() / fact.getPago())*100) );
                        }
                    });

                }
            }
        });

        return border;
    }


    /**
     * Wires the floating add button to NewGastoDialog and registers it on the content card, where
     * CajaTabPane later picks it up for its tab.
     */
    public CajaPane()
    {
        MaterialFloatingButton floating = new MaterialFloatingButton("ic_plus");
        floating.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event)
            {
                new NewGastoDialog().unhide();
            }
        });
        getContentCard().setFloatingButton(floating);

        BorderPane  root = new BorderPane();
        root.setPadding(new Insets(16));

        dr = new MaterialStandardDrawer();
        dr.setDrawerWidth(480);
        dr.setPadding(new Insets(16));

        // Clicks on a gasto row do nothing; the list is driven only by the date range below.
        GastosList list = new GastosList()
        {
            @Override
            public void onItemClicked(Gasto e, MouseEvent event)
            {

            }
        };

        // Starts at day 1 of today's month and year. enDate is still null while this selector is
        // being constructed, so the guard skips querying until both bounds exist.
        stDate = new MaterialDateSelector(new Fecha(1,Dates.getToday().getMonth(),Dates.getToday().getYear()))
        {
            @Override
            public void onDateChanged(Fecha fecha)
            {
                if(enDate!=null)
                    list.queryDates(fecha,enDate.getActual());
            }
        };

        // Default-constructed end bound; its callback queries with stDate's current date as the
        // start.
        enDate = new MaterialDateSelector()
        {
            @Override
            public void onDateChanged(Fecha fecha)
            {
                if(stDate!=null)
                    list.queryDates(stDate.getActual(),fecha);
            }
        };

        MaterialCard card = new MaterialCard();
        StackPane cont = new StackPane(card);
        card.activateShadow(NORMAL_SHADOW);
        card.cardWidthProperty().bind(cont.widthProperty());
        card.setCardPadding(new Insets(16));

        // A large preferred height lets the table take most of the vertical space, leaving the two
        // date selectors side by side beneath it.
        list.getTable().setPrefHeight(1080);
        root.setCenter(new VBox(list.getTable(), new HBox(stDate, enDate)));
        root.setPadding(new Insets(16));
        setRootComponent(root);
    }



    @Override
    public void onShown()
    {

    }

    @Override
    public void onKeyPressed(KeyEvent event)
    {

    }
}

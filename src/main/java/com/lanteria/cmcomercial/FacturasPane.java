/*
 * Shows a list of Factura records read from a Firebase query and filtered by a search field, with
 * a side drawer that opens the abono detail of whichever factura is clicked. The constructor
 * builds the list and the drawer. A click stores the factura in actual and fills the drawer with a
 * pane built by getAbonoPane. That pane has two tabs: one shows the abonos, a progress bar of
 * total abonado over pago, and buttons to add an abono or cancel the factura; the other shows the
 * factura's sources and each one's share of their summed total. Listeners on the factura's abonos
 * and facturaSources properties keep the drawer current, and the bar marks the factura liquidada
 * in Firebase once it is paid in full.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextField;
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
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;

/**
 * Builds its whole UI in the constructor and hands it to the FirebaseMaterial base through
 * setRootComponent; the two overridden hooks at the end do nothing.
 */
public class FacturasPane extends FirebaseMaterial {

    /**
     * Factura whose pane is in the drawer, set on each click; itemRemoved compares its key to
     * clear the drawer when that factura leaves the list, and it is null until the first click.
     */
    private Factura actual;
    /**
     * Shared with getAbonoPane's cancel callback, which edits its text to make the list refresh;
     * the list itself receives this field's text property in the constructor.
     */
    private MaterialTextField searchField;
    /**
     * Right-hand drawer holding the pane of the clicked factura; each click and each successful
     * cancellation clears it first, so panes never stack.
     */
    MaterialStandardDrawer dr;
    /**
     * Two passes: first sums every source's total, then sets each source's porcentaje to its share
     * of that sum, so no share is computed before the sum is complete. Example: totals 30 and 90
     * give 120, and porcentajes 25 and 75. The sum is returned so the caller can relate pago to
     * it.
     */
    private double checkTotal(ArrayList<FacturaSource> list) {
        double total = 0;
        for (FacturaSource s : list) total += s.getTotal();
        for (FacturaSource s : list) s.setPorcentaje(s.getTotal() * 100 / total);
        return total;
    }
    /**
     * Builds a new drawer pane for one factura. Each call adds fresh listeners to that factura's
     * facturaSources and abonos properties, and these keep this pane's tables, bar and labels in
     * step with later changes.
     */
    private BorderPane getAbonoPane(Factura fact) {
        // The sources table only displays; its click and row hooks do nothing.
        MaterialTable<FacturaSource> sourcesTable = new MaterialTable<FacturaSource>() {
            @Override
            public void onItemClicked(FacturaSource e, MouseEvent event) {

            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }
        };
        // Id cells are drawn in indigo at 18px; a null or empty cell gets its text set to null so
        // a reused cell does not keep a previous row's id.
        MaterialTableColumn<FacturaSource, String> sourceColumn = new MaterialTableColumn<>("Id");
        sourceColumn.setMinWidth(80);
        sourceColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
        sourceColumn.setCellFactory(column -> new TableCell<FacturaSource, String>() {
            @Override
            protected void updateItem(String item, boolean empty){
                super.updateItem(item, empty);
                if(item!=null && !empty){
                    setStyle("-fx-text-fill: "+MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:18px;");
                    setText(item);
                } else{
                    setText(null);
                }
            }
        });
        MaterialTableColumn<FacturaSource, Double> totalColumn = new MaterialTableColumn<>("Importe");
        totalColumn.setMinWidth(110);
        totalColumn.setCellValueFactory(new PropertyValueFactory<>("total"));
        MaterialTableColumn<FacturaSource, Double> porcentajeColumn = new MaterialTableColumn<>("Porcentaje");
        porcentajeColumn.setMinWidth(110);
        porcentajeColumn.setCellValueFactory(new PropertyValueFactory<>("porcentaje"));
        // Shows the share that checkTotal stored on each source, formatted with Focus.porcentaje,
        // in green.
        porcentajeColumn.setCellFactory(column -> new TableCell<FacturaSource, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty){
                super.updateItem(item, empty);
                if(item!=null && !empty){
                    setStyle("-fx-text-fill: "+MaterialColor.material.GREEN.getStandardWebCode()+"; -fx-font-size:18px;");
                    setText(Focus.porcentaje.format(item));
                } else{
                    setText(null);
                }
            }
        });
        // Same green style as the porcentaje column, but the amount goes through Focus.moneda.
        totalColumn.setCellFactory(column -> new TableCell<FacturaSource, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty){
                super.updateItem(item, empty);
                if(item!=null && !empty){
                    setStyle("-fx-text-fill: "+MaterialColor.material.GREEN.getStandardWebCode()+"; -fx-font-size:18px;");
                    setText(Focus.moneda.format(item));
                } else{
                    setText(null);
                }
            }
        });
        MaterialTableColumn<FacturaSource, Double> typeColumn = new MaterialTableColumn<>("Tipo");
        typeColumn.setMinWidth(100);
        typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
        // Column order on screen is id, type, amount, then percentage, whatever order they were
        // built in.
        sourcesTable.getTable().getColumns().addAll(sourceColumn, typeColumn, totalColumn, porcentajeColumn);

        MaterialEditableText porcentajeEd = new MaterialEditableText("Porcentaje de costo de envío");
        porcentajeEd.setEditable(false);
        porcentajeEd.setTextFormat(Focus.porcentaje);
        // checkTotal runs before the rows are added so every source already carries its porcentaje
        // when drawn. The box shows pago as a percent of the summed totals: pago 50 against totals
        // of 200 gives 25.
        double tot = this.checkTotal(fact.getFacturaSources());
        porcentajeEd.setText(fact.getPago()/tot*100+"");
        sourcesTable.addItems(fact.getFacturaSources());
        // On each new sources list the rows are replaced wholesale and both the shares and the
        // pago percentage are recomputed; a null list is ignored, so the old rows stay.
        fact.facturaSourcesProperty().addListener(new ChangeListener<ArrayList<FacturaSource>>() {
            @Override
            public void changed(ObservableValue<? extends ArrayList<FacturaSource>> observable, ArrayList<FacturaSource> oldValue, ArrayList<FacturaSource> newValue) {
                if (newValue != null) {
                    sourcesTable.removeAllItems();
                    double tt = checkTotal(newValue);
                    porcentajeEd.setText(fact.getPago()/tt*100+"");
                    sourcesTable.addItems(newValue);
                }
            }
        });


        // Clicking an abono opens a one-item menu to cancel it.
        MaterialTable<Abono> abonoTable = new MaterialTable<Abono>() {
            @Override
            public void onItemClicked(Abono e, MouseEvent event) {
                // Cancelled abonos get no menu, so an abono cannot be cancelled twice from here.
                if (e.getCancelado()) return;
                // The menu is anchored on the clicked node, taken from the event source.
                MaterialDropdownMenu editAbonoMenu = new MaterialDropdownMenu((Region) event.getSource());

                editAbonoMenu.addItem(new MaterialDropdownMenuItem("Cancelar abono") {
                    @Override
                    public void onItemClick() {
                        // Cancels the abono against this factura, then pushes the factura to
                        // Firebase; if that changes the abonos property, the listener near the end
                        // of this method refreshes the table and balance.
                        Abono.cancelAbonoFactura(e, Abono.GASTO_FACTURADO, fact);
                        fact.updateToFirebase();
                        new MaterialToast("Abono cancelado").unhide();
                    }
                });
                editAbonoMenu.unhide();
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

            }

        };
        MaterialTableColumn idColumn = new MaterialTableColumn<>("Cantidad");
        idColumn.setMinWidth(100);
        idColumn.setCellValueFactory(new PropertyValueFactory<>("cantidadAbonada"));
        idColumn.setCellFactory(column -> new TableCell<Article, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty){
                super.updateItem(item, empty);
                if(item!=null && !empty){
                    setStyle("-fx-text-fill: "+MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:18px;");
                    setText(Focus.moneda.format(item));
                } else{
                    setText(null);
                }
            }
        });
        // The cell value is the Abono itself, wrapped read-only, so one cell can show date, hour,
        // amount and the cancelled mark together.
        TableColumn<Abono, Abono> parentColumn = new TableColumn<>("Abonos");
        parentColumn.setPrefWidth(300);
        parentColumn.setCellValueFactory((TableColumn.CellDataFeatures<Abono, Abono> cellData) -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        parentColumn.setCellFactory(column -> new TableCell<Abono, Abono>() {
            // Each cell builds its labels once in the initializer below and reuses them;
            // updateItem only changes their text and visibility.
            private VBox graphic = new VBox();
            private MaterialDisplayText nameLabel = new MaterialDisplayText("");
            private MaterialDisplayText parentLabel;
            private MaterialDisplayText abonoLabel;
            private MaterialDisplayText canceladoLabel;
            {
                nameLabel.setFontSize(16);

                abonoLabel = new MaterialDisplayText("");
                abonoLabel.setFontSize(17);
                abonoLabel.setColorCode(MaterialColor.material.INDIGO);
                abonoLabel.setFontWeight(FontWeight.MEDIUM);

                canceladoLabel = new MaterialDisplayText("Cancelado");
                canceladoLabel.setColorCode(MaterialColor.material.RED);
                canceladoLabel.setFontSize(15);
                canceladoLabel.setFontWeight(FontWeight.MEDIUM);
                canceladoLabel.setPadding(new Insets(6));
                nameLabel.setColorCode(MaterialColor.material.BLACK_87);
                parentLabel = new MaterialDisplayText("");
                parentLabel.setFontSize(16);
                parentLabel.setColorCode(MaterialColor.material.BLUE);
                graphic.getChildren().addAll(abonoLabel, nameLabel, new HBox(parentLabel, canceladoLabel));
                // Only the VBox graphic is shown, never the cell's own text.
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
            public void updateItem(Abono article, boolean empty) {
                super.updateItem(article, empty);
                // Empty rows arrive with a null item, so the shared graphic is detached from them.
                if (article == null) {
                    setGraphic(null);
                } else {
                    nameLabel.setText(article.getDate().getFullSpanishDate());
                    parentLabel.setText(article.getHour().getAndroidLikeFormat());
                    // A cancelled abono shows its cancelled amount with the red mark. The mark is
                    // made managed and visible together, and unmanaged when hidden, so the HBox
                    // leaves no gap for it.
                    if (article.getCancelado()) {
                        canceladoLabel.setManaged(true);
                        abonoLabel.setText(Focus.moneda.format(article.getCantidadCancelada()));
                        canceladoLabel.setVisible(true);
                    } else {
                        abonoLabel.setText(Focus.moneda.format(article.getCantidadAbonada()));
                        canceladoLabel.setManaged(false);
                        canceladoLabel.setVisible(false);
                    }
                    setGraphic(graphic);
                }
            }

        });
        abonoTable.getTable().getColumns().addAll(parentColumn);

        BorderPane border = new BorderPane();
        RaisedButton authButton = new RaisedButton("Abonar");
        RaisedButton cancelButton = new RaisedButton("Cancelar");
        // Fills the abono table once with the current list; later changes arrive through the
        // abonos listener.
        abonoTable.addItems(fact.getAbonos());

        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The callback runs once the cancellation completes: it empties the drawer and
                // refreshes the list through the search field.
                Factura.cancelFactura(fact, new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        dr.getChildren().clear();
                        // Changing the search text back and forth forces the list to refresh
                        searchField.setText("kasdmkasmd");
                        searchField.setText("");
                        new MaterialToast("Gasto facturado cancelado").unhide();
                    }
                });
            }
        });
        cancelButton.setColorCode(MaterialColor.material.RED);
        // For an already cancelled factura both buttons are hidden and unmanaged, so the button
        // row takes no space.
        if (fact.getCancelado()) {
            cancelButton.setVisible(false);
            cancelButton.setManaged(false);

            authButton.setVisible(false);
            authButton.setManaged(false);
        }

        authButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A new abono is offered only while pago exceeds total abonado; with pago 1000 and
                // 1000 already paid, the toast appears instead.
                if (fact.getPago()>fact.getTotalAbonado()) {
                    new AbonoDialog(fact).unhide();
                } else new MaterialToast("Esta cuenta ya fue liquidada").unhide();
            }
        });

        AppFunction fc = new AppFunction("facturas/abono");
        fc.setNode(authButton);

        MaterialDisplayText saldoLabel = new MaterialDisplayText("Balance");
        MaterialIconButton iconSaldo = new MaterialIconButton();
        iconSaldo.setIcon("/ic_money.png");
        iconSaldo.setColorCode(MaterialColor.material.GREEN);

        saldoLabel.setMinWidth(100);
        saldoLabel.setPadding(new Insets(0, 12, 0, 0));

        // Reads as the abonado amount over the pago amount, both formatted as money.
        MaterialDisplayText armadaText = new MaterialDisplayText(Focus.moneda.format(fact.getTotalAbonado()) + " de " + Focus.moneda.format(fact.getPago()));
        // Percent paid: 250 abonado of pago 1000 gives 25.
        MaterialDisplayText porcentajeText = new MaterialDisplayText(Focus.porcentaje.format(fact.getTotalAbonado() / fact.getPago() * 100));
        MaterialProgressBar balanceBar = new MaterialProgressBar();
        // Added before the first setProgress, so a factura already paid in full can be marked
        // liquidada as soon as the pane opens. The getLiquidada check limits this to one write,
        // and only the liquidada property is sent to Firebase.
        balanceBar.progressProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // A fraction of 1 or more counts, so overpayment does too. The paid total is
                // rounded to cents, so 100 paid of 100 gives exactly 1.
                if(newValue.doubleValue()>=1 && !fact.getLiquidada()){
                    fact.setLiquidada(true);
                    fact.updateToFirebase(fact.liquidadaProperty());
                }
            }
        });
        balanceBar.setMaxWidth(400);


        porcentajeText.setFontSize(19);
        porcentajeText.setColorCode(MaterialColor.material.BLACK_87);
        // The bar takes the paid fraction: 250 of 1000 sets 0.25.
        balanceBar.setProgress(fact.getTotalAbonado() / fact.getPago());
        balanceBar.setDeter();

        armadaText.setFontSize(16);
        armadaText.setColorCode(MaterialColor.material.BLACK_54);

        // Empty HBox that grows to fill the row, pushing porcentajeText to the right edge under
        // the bar.
        HBox xs = new HBox();
        HBox.setHgrow(xs, Priority.ALWAYS);

        HBox moneyBox = new HBox(armadaText, xs, porcentajeText);
        HBox armadaBox = new HBox(iconSaldo, new VBox(balanceBar, moneyBox));

        MaterialTabs tabs = new MaterialTabs();

        tabs.addTab("Abonos");
        tabs.addTab("Órdenes ligadas");

        // Built once and reused each time the first tab is chosen, so the abono table keeps its
        // state across tab switches.
        VBox centerBox = new VBox(armadaBox, abonoTable, new HBox(authButton, cancelButton));
        abonoTable.setPrefHeight(1080);
        centerBox.setPadding(new Insets(16, 0, 0, 0));

        tabs.getTabAt(0).setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                border.setCenter(centerBox);
            }
        });
        // The second tab wraps the same porcentajeEd and sourcesTable in a new VBox each time; a
        // JavaFX node has one parent, so this moves them rather than copying them.
        tabs.getTabAt(1).setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                border.setCenter(new VBox(porcentajeEd, sourcesTable));
            }
        });

        tabs.getTabAt(0).select();
        border.setTop(tabs);
        // Each new abonos list rebuilds the table and recomputes bar and texts from the factura's
        // totals. Setting the bar's progress here also reaches the liquidada listener, so the
        // abono that completes the payment marks the factura liquidada.
        fact.abonosProperty().addListener(new ChangeListener<ArrayList<Abono>>() {
            @Override
            public void changed(ObservableValue<? extends ArrayList<Abono>> observable, ArrayList<Abono> oldValue, ArrayList<Abono> newValue) {
                if (newValue != null) {
                    // The table, bar and labels are updated later on the FX thread, since this
                    // listener may be called from a database callback thread.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            abonoTable.removeAllItems();
                            abonoTable.addItems(newValue);
                            balanceBar.setProgress(fact.getTotalAbonado() / fact.getPago());
                            armadaText.setText(Focus.moneda.format(fact.getTotalAbonado()) + " de " + Focus.moneda.format(fact.getPago()));
                            porcentajeText.setText(Focus.porcentaje.format(fact.getTotalAbonado() / fact.getPago() * 100));
                        }
                    });
                }
            }
        });
        return border;
    }

    /**
     * The query q goes to FacturasList together with the live search text; clicks on the list fill
     * the drawer through getAbonoPane.
     */
    public FacturasPane(Query q) {
        super();
        // The floating plus button opens the dialog for creating a new factura.
        MaterialFloatingButton floating = new MaterialFloatingButton("ic_plus");
        floating.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                new NewFacturaDialog().unhide();
            }
        });
        getContentCard().setFloatingButton(floating);
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(16));
        dr = new MaterialStandardDrawer();
        dr.setDrawerWidth(480);
        dr.setPadding(new Insets(16));
        root.setRight(dr);
        searchField = new MaterialTextField("Búsqueda de Factura");
        searchField.allowEverything();
        searchField.setPrefWidth(500);
        // The list receives the search field's text property, which lets the cancel callback
        // refresh it by changing that text.
        FacturasList list = new FacturasList(q, searchField.textField().textProperty()) {
            @Override
            public void itemRemoved(Factura factura) {
                // Clears the drawer only when the removed factura is the one on display. The two
                // are matched by key, not by object identity, and the null check covers removals
                // before any click.
                if (actual != null)
                    if (factura.getKey().equals(actual.getKey()))
                        dr.getChildren().clear();

            }
            @Override
            public void onItemClicked(Factura e, MouseEvent event) {

                // actual is set before the drawer is refilled, so itemRemoved can match this
                // factura from then on. The drawer always gets a fresh pane, never a reused one.
                actual = e;
                dr.getChildren().clear();
                dr.getChildren().add(getAbonoPane(e));
            }
        };

        MaterialDateSelector selector = new MaterialDateSelector() {


            @Override
            public void onDateChanged(Fecha fecha) {
                list.queryDate(fecha);
            }
        };
        selector.setPrefWidth(320);
        MaterialCard card = new MaterialCard();
        StackPane cont = new StackPane(card);
        card.activateShadow(NORMAL_SHADOW);
        card.cardWidthProperty().bind(cont.widthProperty());
        card.setCardPadding(new Insets(16));
        list.getTable().setPrefHeight(1080);
        RaisedButton cleanButton = new RaisedButton("Limpiar no abonadas");
        cleanButton.setOnAction(new EventHandler<ActionEvent>(){
            @Override
            public void handle(ActionEvent event) {
                for(Factura factura: list.getItemList()){
                    if(factura.getTotalAbonado()==0)
                        factura.moveToPath("facturas-deleted-forever");
                }
            }
        });
        // Search field above the list in the center, with the drawer on the right set earlier.
        root.setCenter(new VBox(searchField, list.getTable()));
        root.setPadding(new Insets(16));
        setRootComponent(root);
    }

    @Override
    public void onShown() {

    }


    @Override
    public void onKeyPressed(KeyEvent event) {

    }
}

/*
 * Builds a JavaFX panel that lists finished, uncancelled purchase orders, with a sort selector, a
 * reload button and a running total of what is still owed. The shared query from FirebaseGlobal
 * fills masterData through a filter. sortedList wraps masterData, and the table shows sortedList.
 * A listener on sortedList recomputes the total on the JavaFX thread. A second FirebaseQuery on
 * the purchase-order reference adds rows to the table and removes them by key. getVerifiedAction
 * authorizes the order held by the drawer passed to setActualCompra, and subclasses must supply
 * onCompraClicked.
 */
package com.lanteria.cmcomercial.compra;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.SliderProgress;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.Comparador;
import com.lanteria.cmcomercial.users.ClienteSpawn;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.FirebaseQuery;
import com.lanteria.material.utils.ItemComparator;

import java.util.ArrayList;
import java.util.Comparator;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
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
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import org.velvezo.Fecha;
import org.velvezo.Focus;
import org.velvezo.Hora;

/**
 * Subclasses decide what a row click does through onCompraClicked, and they may hook removals
 * through onCompraRemoved.
 */
public abstract class CompraFinishedList extends VBox{
  private SortedList<Compra> sortedList;
  private MaterialDesignTable<Compra> ordenesTable;
  private ObservableList<Compra> masterData;
  private ObjectProperty<Comparator<Compra>> actualComparator;
  /**
   * Strips every "C" from each key, parses the rest as a long and puts the larger number first.
   * For C12 against C7, 12 < 7 is false and 12 == 7 is false, so it returns -1 and C12 sorts
   * first. A key whose remainder is not numeric throws NumberFormatException.
   */
  private Comparator<Compra> idComparator = new Comparator<Compra>() {
    @Override
    public int compare(Compra o1, Compra o2) {
      return Long.parseLong(o1.getKey().replace("C", "")) < Long.parseLong(o2.getKey().replace("C", "")) ? 1 :
              Long.parseLong(o1.getKey().replace("C", "")) == Long.parseLong(o2.getKey().replace("C", ""))
              ? 0 : -1;
    }
  };
  /**
   * Ascending by days until due, so overdue orders come first. A difference of -3 sorts before 5.
   */
  private Comparator<Compra> diasComparator = new Comparator<Compra>() {
    @Override
    public int compare(Compra o1, Compra o2) {
      return o1.getDifference() < o2.getDifference() ? -1 :
              o1.getDifference() == o2.getDifference() ? 0 : 1;
    }
  };
  
  /**
   * Holds the drawer last passed to setActualCompra. getVerifiedAction reads it and sets it back
   * to null after an authorization.
   */
  private CompraAbonoDrawer ventaDrawer;

  /**
   * Empty by default. The Firebase removal callback calls it with the matching table row just
   * before that row is removed.
   */
  public void onCompraRemoved(Compra c){

  }
  /**
   * Asks the shared purchase-order query to rebuild masterData using the same filter as the
   * initial binding. Does nothing while masterData is still null.
   */
  private void reloadList(ObservableList<Compra> masterData){
    if(masterData != null){
      FirebaseGlobal.getCompraMultipleQuery().reloadConditionalList(masterData, new ItemComparator<Compra>() {
        @Override
        public boolean includeItem(Compra item) {
          return "finished".equals(item.getOrderStatus()) && (item.getStatusChange("cancelada") == null);
        }
      });
    }
  }
  /**
   * Creates the property lazily on first access and starts it at diasComparator, so the getter and
   * setter never see a null property. Setting it does not re-sort sortedList by itself; the
   * selector sets both.
   */
  public ObjectProperty<Comparator<Compra>> actualComparatorProperty(){
    if(actualComparator == null){
      actualComparator = new SimpleObjectProperty(this, "actualComparator");
      actualComparator.set(diasComparator);
    }
    return actualComparator;
  }
  
  public void setActualComparator(Comparator<Compra> val){
    actualComparatorProperty().set(val);
  }
  
  public Comparator<Compra> getActualComparator(){
    return actualComparatorProperty().get();
  }
  
  public abstract void onCompraClicked(Compra venta, MouseEvent event);
  /**
   * Returns a new handler on each call. With a drawer selected it asks for confirmation; without
   * one it shows a toast instead.
   */
  public EventHandler<ActionEvent> getVerifiedAction(){
    return new EventHandler<ActionEvent>() {

      @Override
      public void handle(ActionEvent event) {
        if(getActualCompra() != null){
          MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de compra", "¿Estás seguro de autorizar la orden de compra del proveedor "+getActualCompra().getCompra().getProveedor().getName()+"?", "Autorizar", "Cancelar"){
            @Override
            public void onPositiveButton() {
              // Marks the drawer's order as finished, then passes that same property to
              // updateToFirebase.
              getActualCompra().getCompra().setFinished(true);
              getActualCompra().getCompra().updateToFirebase(getActualCompra().getCompra().finishedProperty());
              // Clearing the selection means the next press shows the toast until another order is
              // chosen.
              setActualCompra(null);
              dismiss();
            }

            @Override
            public void onDialogShown() {}

            @Override
            public void onDialogHidden() {}

            @Override
            public void onDialogKeyReleased(KeyEvent event) {}

            @Override
            public void onDialogKeyPressed(KeyEvent event) {}
          };
          dialog.unhide();
        }else{
          new MaterialToast("Selecciona la orden de venta que quieres autorizar").unhide();
        }
      }
    };
  }
  public void setActualCompra(CompraAbonoDrawer drawer){
    ventaDrawer = drawer;
  }
  public CompraAbonoDrawer getActualCompra(){
    return ventaDrawer;
  }
  public CompraFinishedList(){
    // Row clicks go to the abstract onCompraClicked, and the table's refresh rebuilds masterData
    // through reloadList.
    ordenesTable = new MaterialDesignTable<Compra>(){
      @Override
      public void onItemClicked(Compra v, MouseEvent event) {
        CompraFinishedList.this.onCompraClicked(v, event);
      }
      @Override
      public void onRowAdded(ListChangeListener.Change c, Object addedObject) {

      }
      @Override
      public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
      }

      @Override
      public Property[] getObservedProperties(Compra t) {
        // These three properties of each order are handed to the table as the values it watches
        // for that row.
        Property[] props = {t.statusProperty(), t.abonosProperty(), t.orderStatusProperty()};
        return props;
      }

      @Override
      public void onRefreshed() {
        CompraFinishedList.this.reloadList(masterData);
      }

      // Builds the row template. fillGraphic finds its nodes again by the ids set here, so the ids
      // in both methods must stay identical.
      @Override
      public Node getLayout() {
        ArrayList<String> arreglo = new ArrayList<>();
        arreglo.add("levantada");
        arreglo.add("autorizada");
        arreglo.add("procesada");
        arreglo.add("recibida");
        SliderProgress slider = new SliderProgress(350, arreglo) {
          @Override
          public void onValueChanged(Number oldValue, Number newValue) {
            if(!isValueChanging()){
              setValue((int)newValue.doubleValue());
            }
          }
        };
        slider.setId("slider");
        slider.setMaxValue(3);
        slider.setBlockIncrement(1);
        slider.setMinValue(0);
        slider.get().setDisable(true);

        slider.get().setShowTickLabels(false);
        slider.get().setShowTickMarks(false);
        slider.get().setMajorTickUnit(1);
        slider.get().setMinorTickCount(1);
        slider.setPrefWidth(300);
        slider.get().setSnapToTicks(true);
        MaterialDisplayText nameLabel = new MaterialDisplayText("");
        nameLabel.setFontSize(19);
        nameLabel.setId("nameLabel");
        nameLabel.setColorCode(MaterialColor.material.BLACK_87);
        MaterialDisplayText parentLabel = new MaterialDisplayText("");
        parentLabel.setFontSize(16);
        parentLabel.setId("parentLabel");
        parentLabel.setColorCode(MaterialColor.material.BLACK_54);

        MaterialDisplayText idLabel = new MaterialDisplayText("");
        idLabel.setFontSize(17);
        idLabel.setId("idLabel");

        // The growing spacer pushes idLabel to the right edge of the first row; spanBox2 does the
        // same for restanField in the second row.
        HBox spanBox = new HBox();
        HBox.setHgrow(spanBox, Priority.ALWAYS);
        MaterialProgressBar balanceBar = new MaterialProgressBar();
        balanceBar.setDeter();
        balanceBar.setId("balance_bar");

        MaterialDisplayText restanField = new MaterialDisplayText("");
        restanField.setId("rest_field");
        restanField.setFontSize(16);
        restanField.setColorCode(MaterialColor.material.INDIGO);
        HBox spanBox2 = new HBox();
        HBox.setHgrow(spanBox2, Priority.ALWAYS);
        // Stacks three parts: the supplier name with the key, then the due-date text with the
        // amount owed, then the balance bar.
        VBox c = new VBox(new VBox(new HBox(nameLabel, spanBox, idLabel), new HBox(parentLabel, spanBox2, restanField), balanceBar));
        c.setPrefWidth(700);
        slider.setPrefWidth(700);
        return new VBox(c);
      }

      @Override
      public void fillGraphic(Node graphic, Compra venta) {
        // lookup returns null for an id absent from the template, and the cast node would then
        // throw on first use.
        MaterialDisplayText rest = (MaterialDisplayText) graphic.lookup("#rest_field");
        MaterialProgressBar bar = (MaterialProgressBar) graphic.lookup("#balance_bar");
        bar.setProgress(venta.getProgressPercentage());
        double r = venta.getPagoFaltante();
        // The owed text stays empty when nothing is owed, when the order has a "cancelada" status
        // change, or when it has no ingreso and no positive manual total. For r = 150 with an
        // ingreso present, it shows "Por pagar: " with 150 formatted as money.
        if(r <= 0 || venta.getStatusChange("cancelada") != null || (venta.getIngreso() == null && venta.getTotalManual() <= 0)){
          rest.setText("");
        }else{
          rest.setText("Por pagar: "+Focus.moneda.format(r));
        }
        MaterialDisplayText nameLabel = (MaterialDisplayText) graphic.lookup("#nameLabel");
        MaterialDisplayText parentLabel = (MaterialDisplayText) graphic.lookup("#parentLabel");
        nameLabel.setText(venta.getProveedor().getName());
        MaterialDisplayText idLabel = (MaterialDisplayText) graphic.lookup("#idLabel");
        idLabel.setText(venta.getKey());
        // Positive means days left, negative means overdue and zero means due today. A difference
        // of -4 shows "Venció hace 4 días".
        int difference = venta.getDifference();
        if(difference > 0){
          parentLabel.setText("Vence en "+difference+" días");
        }else if(difference < 0){
          parentLabel.setText("Venció hace "+Focus.entero.format(Math.abs(difference))+" días");
        }else{
          parentLabel.setText("Vence hoy");
        }
        parentLabel.setColorCode(venta.getColorCode());


      }
    };
    MaterialTableColumn idOrden = new MaterialTableColumn("ID");
    idOrden.setMinWidth(70);
    idOrden.setCellValueFactory(new PropertyValueFactory<Compra, String>("key"));
    MaterialTableColumn clienteOrden = new MaterialTableColumn("Cliente");
    clienteOrden.setMinWidth(250);
    clienteOrden.setCellValueFactory(new PropertyValueFactory<Compra, ClienteSpawn>("cliente"));
    clienteOrden.setCellFactory(column -> {
      return new TableCell<Article, ClienteSpawn>(){

        @Override
        protected void updateItem(ClienteSpawn item, boolean empty) {
          super.updateItem(item, empty);
          if(item == null || empty){
            setText(null);
          }else{
            setText(item.getName());
          }

        }

      };
    });
    MaterialTableColumn diasOrden = new MaterialTableColumn("Crédito");
    diasOrden.setMinWidth(60);
    diasOrden.setCellValueFactory(new PropertyValueFactory<Compra, Integer>("dias"));
    diasOrden.setCellFactory(column ->{
      return new TableCell<Article, Integer>(){

        @Override
        protected void updateItem(Integer item, boolean empty) {
          super.updateItem(item, empty);
          if(item == null || empty){
            setText(null);
          }else{
            setText(item+" días");
          }

        }

      };
    });
    MaterialTableColumn fechaColumn = new MaterialTableColumn("Fecha");
    fechaColumn.setMinWidth(300);
    fechaColumn.setCellValueFactory(new PropertyValueFactory<Compra, Fecha>("date"));
    MaterialTableColumn horaColumn = new MaterialTableColumn("Hora");
    horaColumn.setMinWidth(120);
    horaColumn.setCellValueFactory(new PropertyValueFactory<Compra, Hora>("hour"));
    fechaColumn.setCellFactory(column -> {
      return new TableCell<Article, Fecha>(){

        @Override
        protected void updateItem(Fecha item, boolean empty) {
          super.updateItem(item, empty);
          if(item == null || empty){
            setText(null);
          }else{
            setText(item.getFullSpanishDate());
          }
        }

      };
    });

    horaColumn.setCellFactory(column -> {
      return new TableCell<Article, Hora>(){

        @Override
        protected void updateItem(Hora item, boolean empty) {
          super.updateItem(item, empty);
          if(item == null || empty){
            setText(null);
          }else{
            setText(item.getFirebaseCompatibleMillisTime());
          }
        }

      };
    });
    TableColumn<Compra, Compra> parentColumn = new TableColumn<>("Órdenes de compra");
    parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<Compra>(cellData.getValue()));
    parentColumn.setCellFactory((TableColumn<Compra, Compra> column)->{
      return new TableCell<Compra, Compra>(){

        private VBox graphic = new VBox();
        private MaterialDisplayText nameLabel = new MaterialDisplayText("");
        private MaterialDisplayText parentLabel;
        {
          nameLabel.setFontSize(19);
          nameLabel.setColorCode(MaterialColor.material.BLACK_87);
          parentLabel = new MaterialDisplayText("");
          parentLabel.setFontSize(16);
          parentLabel.setColorCode(MaterialColor.material.BLACK_54);
          graphic.getChildren().addAll(nameLabel, parentLabel);
          setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        }
        private final Label createLabel(String color){
          Label l = new Label();
          VBox.setVgrow(l, Priority.ALWAYS);
          l.setMaxWidth(Double.MAX_VALUE);
          l.setAlignment(Pos.CENTER);
          return l;
        }
        @Override
        public void updateItem(Compra venta, boolean empty){
          super.updateItem(venta, empty);
          if(venta == null){
            setGraphic(null);
          }else{
            nameLabel.setText(venta.getProveedor().getName());
            // Uses the same three-way due-date text as fillGraphic, then shows the prepared
            // graphic only for non-null rows.
            int difference = venta.getDifference();
            if(difference > 0){
              parentLabel.setText("Vence en "+difference+" días");
            }else if(difference < 0){
              parentLabel.setText("Venció hace "+Focus.entero.format(Math.abs(difference))+" días");
            }else{
              parentLabel.setText("Vence hoy");
            }
            parentLabel.setColorCode(venta.getColorCode());
            setGraphic(graphic);

          }
        }
      };

    });

    // Only the first sub-change is inspected. When it includes additions, the whole item list is
    // re-sorted with the current comparator.
    ordenesTable.getTable().getItems().addListener(new ListChangeListener<Compra>() {
      @Override
      public void onChanged(ListChangeListener.Change<? extends Compra> c) {
        if(c.next()){
          if(c.wasAdded())
            FXCollections.sort(ordenesTable.getTable().getItems(), getActualComparator());
        }
      }
    });

    // Listens only to orders whose orderStatus equals "finished". Unlike the masterData filter, it
    // does not exclude orders with a "cancelada" change.
    new FirebaseQuery<Compra>(Compra.class) {
      @Override
      public void onItemsRemoved(ArrayList<Compra> list) {
        for(Compra v : list){
          for(Compra a : ordenesTable.getItemList()){
            // Matches on key rather than object identity, because removed items arrive as separate
            // Compra instances from the query.
            if(a.getKey().equals(v.getKey())){
              CompraFinishedList.this.onCompraRemoved(a);
              ordenesTable.removeItem(a);
              // Stops at the first row with that key, so at most one row is removed for each
              // removed order.
              break;
            }
          }
        }
      }

      @Override
      public void onItemsInserted(ArrayList<Compra> list) {

        ordenesTable.addItems(list);
      }

      @Override
      public DatabaseReference getFirebaseReference() {
        return R.firebase.getPurchaseOrderReference();
      }

      @Override
      public Query getQueryFilters() {
        return R.firebase.getPurchaseOrderReference().orderByChild("orderStatus").equalTo("finished");
      }
    };
    // masterData is filled by the shared binding below. sortedList starts in due-days order, which
    // matches the default of actualComparator.
    masterData = FXCollections.observableArrayList();
    sortedList = new SortedList<Compra>(masterData, (o1, o2) ->{
      return o1.getDifference() < o2.getDifference() ? -1 :
              o1.getDifference() == o2.getDifference() ? 0 : 1;
    });
    MaterialDisplayText totalCobrar = new MaterialDisplayText("$ 0.00");
    totalCobrar.setFontSize(25);
    totalCobrar.setColorCode(MaterialColor.material.BLACK_87);
    totalCobrar.setFontWeight(FontWeight.MEDIUM);
    // Any change to sortedList schedules a full recomputation on the JavaFX application thread.
    // For rows owing 100 and 250.5, the label shows 350.5 formatted as money.
    sortedList.addListener(new ListChangeListener<Compra>() {
      @Override
      public void onChanged(ListChangeListener.Change<? extends Compra> c) {
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            double suma = 0;
            for(Compra a : sortedList){
              suma += a.getPagoFaltante();
            }
            totalCobrar.setText(Focus.moneda.format(suma));
          }
        });


      }
    });
    // Keeps only non-null orders whose orderStatus is "finished" and that have no "cancelada"
    // status change. reloadList reapplies the same test without the null guards.
    FirebaseGlobal.getCompraMultipleQuery().bindConditionalObservableList(masterData, new ItemComparator<Compra>() {
      @Override
      public boolean includeItem(Compra item) {
        if(item == null || item.getOrderStatus() == null){
          return false;
        }else{
          return item.getOrderStatus().equals("finished") && (item.getStatusChange("cancelada") == null);
        }

      }
    });

    // The table shows sortedList, so a new comparator set by the selector reorders the visible
    // rows.
    ordenesTable.getTable().setItems(sortedList);
    ordenesTable.setPrefHeight(1080);
    parentColumn.setPrefWidth(400);

    setPadding(new Insets(24));
    MaterialLabel selectorLabel = new MaterialLabel("Orden");
    MaterialSelector<Comparador> selectorComp = new MaterialSelector<Comparador>(){
      @Override
      public String getDataString(Comparador valor) {
        return valor.getDisplayName();
      }

      @Override
      public void onSelectionChange(Comparador valor) {
        // Ignores any option whose ascending comparator is null. Otherwise it updates both the
        // live sort and actualComparator, so both use the same order.
        if(valor.getAscendingComparator() != null){
          if(sortedList != null){
            sortedList.setComparator(valor.getAscendingComparator());
          }
          CompraFinishedList.this.setActualComparator(valor.getAscendingComparator());
        }

      }

      @Override
      public ArrayList<Comparador> getValues() {
        ArrayList<Comparador> list = new ArrayList<>();
        // Offers two orders: by due days through diasComparator, and by key number with the larger
        // first through idComparator.
        Comparador comp = new Comparador("Días de vencimiento", "vencimiento", diasComparator, null);
        Comparador idComp = new Comparador("Id de orden", "id", idComparator, null);
        list.add(comp); list.add(idComp);
        return list;
      }
    };
    selectorComp.setPrefWidth(350);
    ordenesTable.setTitle("Compras");
    RaisedButton recargarButton = new RaisedButton("Recargar");
    recargarButton.setOnAction(new EventHandler<ActionEvent>() {
      @Override
      public void handle(ActionEvent event) {
        // Rebuilds masterData from the shared query with the same filter used in the initial
        // binding.
        reloadList(masterData);
      }
    });
    getChildren().add(new HBox(new VBox(selectorLabel, selectorComp), recargarButton));
    getChildren().add(ordenesTable);
    MaterialDisplayText porCobrar = new MaterialDisplayText("Por pagar");
    porCobrar.setColorCode(MaterialColor.material.INDIGO);
    porCobrar.setFontSize(15);
    // The growing spacer pushes the "Por pagar" total to the right edge of the panel.
    HBox spp = new HBox();
    HBox.setHgrow(spp, Priority.ALWAYS);
    getChildren().add(new HBox(spp, new VBox(porCobrar, totalCobrar)));

  }
}

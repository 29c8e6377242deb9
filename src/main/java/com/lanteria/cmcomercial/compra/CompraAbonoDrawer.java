/*
 * Shows a purchase (`Compra`) and its payments (`Abono`) in a side drawer, in one of two layouts
 * chosen by whether a purchase is passed to the constructor. With no purchase, the user picks a
 * provider from an edit-icon dropdown, clears the payment table from an options menu, and removes
 * rows by clicking them. With a purchase, the header shows its key, colour and total, tabs swap
 * the centre pane between general info, status and the payment table, and two buttons print its
 * report. A lazily created provider property drives the header name. The provider picker stays in
 * step with the global provider query list through a list listener.
 */
package com.lanteria.cmcomercial.compra;

import com.lanteria.cmcomercial.Abono;
import com.lanteria.cmcomercial.CompraStatusInfo;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.FirebaseQuery;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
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
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class CompraAbonoDrawer extends MaterialStandardDrawer{
 private FirebaseQuery<Provider> query;
 private CompraAbonoPane generalInfo;
 /**
  * Refreshes the payment table's cells whenever a value it is registered on changes; it is
  * attached only in the article cell's `updateItem` below.
  */
 private ChangeListener changeListener = new ChangeListener(){
  @Override
  public void changed(ObservableValue observable, Object oldValue, Object newValue) {
   ventaTable.getTable().refresh();
  }
 };
 private MaterialDisplayText clienteField;
 private MaterialTable<Abono> ventaTable;
 private BorderPane mainPane;
 private MaterialTabs tabs;
 private MaterialTab generalTab,statusTab,articulosTab;
 private Compra venta;
 private ObjectProperty<Provider> selectedProveedor;
 private MaterialSelector<Provider> clienteSelector;
 private RaisedButton selectCustomerButton;
 /**
  * Fills the provider picker once from the global query list and then keeps it updated from that
  * list's change events, so each open of the selection dialog sees current providers.
  */
 private void initClienteSelector(){
  clienteSelector=new MaterialSelector<Provider>(){
   @Override
   public String getDataString(Provider valor) {
    return valor.getNombreComercial();
   }
  };
  FirebaseGlobal.getProviderQuery().getQueryList().addListener(new ListChangeListener<Provider>(){
   @Override
   public void onChanged(Change<? extends Provider> c) {
    // Only the sub-change reached by this single `next()` call is applied: added providers are
    // appended and removed ones are matched by key.
    if(c.next()){
     if(c.wasAdded()){
      for(Provider cliente:c.getAddedSubList()){
       clienteSelector.addItem(cliente);
      }
     }
     if(c.wasRemoved()){
      for(Provider cliente:c.getRemoved()){
       // Removal compares keys rather than object identity, so a removed provider is found even if
       // the picker holds a different instance with the same key. The break stops after the first
       // match, so at most one entry is removed per removed provider.
       for(int i=0;i<clienteSelector.getItems().size();i++){
        if(cliente.getKey().equals(clienteSelector.getItems().get(i).getKey())){
         clienteSelector.getItems().remove(clienteSelector.getItems().get(i));
         break;
        }
       }
      }
     }
    }
   }
 });
 // Seeds the picker with providers loaded before the listener was added; the listener only sees
 // later changes.
 for(Provider cliente:FirebaseGlobal.getProviderQuery().getQueryList()){
  clienteSelector.addItem(cliente);
 }
 clienteSelector.setPrefWidth(500);
 }
 /**
  * With no purchase, the drawer opens in editing mode with an empty payment table.
  */
 public CompraAbonoDrawer(){
  this(null);
 }
 /**
  * Every layout choice below depends on whether `v` is null, and `v` is kept in `venta` for the
  * click and tab handlers.
  */
 public CompraAbonoDrawer(Compra v){
  this.venta=v;
  ventaTable=new MaterialTable<Abono>(){
   @Override
   public void onItemClicked(Abono e, MouseEvent event) {
    // The remove menu appears only in editing mode, only on a real row, and only for a
    // primary-button click.
    if(venta==null && e!=null){if(event.getButton().equals(MouseButton.PRIMARY)){
     MaterialDropdownMenu menu=new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
     menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true){
      @Override
      public void onItemClick() {
       removeItem(e);
      }
     });

     menu.unhide();
    }}
   }

   @Override
   public void onRowAdded(ListChangeListener.Change c,Object addedObject) {

   }

   @Override
   public void onRowRemoved(ListChangeListener.Change c,Object removedObject) {

   }

  };

  // The picker must exist before `getSelectClienteDialog` embeds it, and columns are added only
  // after `ventaTable` has been created.
  initClienteSelector();
  initColumns();
  ColorBox selectorBox=new ColorBox();
  selectorBox.setMinHeight(106);
  MaterialIconButton optionsButton=new MaterialIconButton("ic_more_vert");
  optionsButton.setOnClick(new EventHandler<ActionEvent>(){
   @Override
   public void handle(ActionEvent event) {
    MaterialDropdownMenu menu=new MaterialDropdownMenu(optionsButton);
    menu.addItem(new MaterialDropdownMenuItem("Limpiar lista", "ic_delete", true) {
     @Override
     public void onItemClick() {
      ventaTable.removeAllItems();
     }
    });



    menu.unhide();
   }
  });
  MaterialIconButton iconButton=new MaterialIconButton("ic_edit");
  // With a purchase, the provider is fixed, so the edit icon is hidden. `setManaged(false)` also
  // drops it from layout, so it takes no space.
  if(venta!=null){
   iconButton.setManaged(false);
   iconButton.setVisible(false);
  }
  iconButton.setOnAction(new EventHandler<ActionEvent>(){
   @Override
   public void handle(ActionEvent event) {
    MaterialDropdownMenu selectDialog=getSelectClienteDialog(iconButton, null);
    selectDialog.unhide();
   }
  });
  iconButton.setColorCode(MaterialColor.material.WHITE);
  clienteField=new MaterialDisplayText("Selecciona un proveedor");
  // Registered before `setCompraData` runs at the end of the constructor, so the provider it
  // selects already updates the header text.
  selectedClienteProperty().addListener(new ChangeListener<Provider>(){
   @Override
   public void changed(ObservableValue<? extends Provider> observable, Provider oldValue, Provider newValue) {
    if(newValue!=null){
     clienteField.setText(newValue.getNombreComercial());
    } else{
     // Clearing the provider does not reset the header label here; it only calls the overridable
     // hook.
     whenClienteNull();
    }
   }
  });
  clienteField.setColorCode(MaterialColor.material.WHITE);
  clienteField.setFontWeight(FontWeight.MEDIUM);
  clienteField.setFontSize(24);
  clienteField.setPadding(new Insets(0,0,0,12));
  HBox spanBox=new HBox();
  HBox.setHgrow(spanBox, Priority.ALWAYS);
  MaterialDisplayText idField=new MaterialDisplayText("");
  if(venta!=null){
   idField.setText(venta.getKey());
   idField.setColorCode(new MaterialColor("#BBDEFB"));
   idField.setFontWeight(FontWeight.MEDIUM);
   idField.setPadding(new Insets(0,12,0,0));
   idField.setFontSize(22);
  }
  VBox cBox=new VBox();
  cBox.getChildren().addAll(new HBox(iconButton,clienteField,spanBox,idField,optionsButton));
  cBox.setPadding(new Insets(12));
  selectorBox.getChildren().add(cBox);
  // The header takes the purchase's own colour; in editing mode it uses a fixed colour.
  if(venta!=null){
   selectorBox.setColor(venta.getColorCode().getStandardWebCode());
  } else{
   selectorBox.setColor("#009688");
  }
  // Exactly one of the two right-hand header items is shown: the purchase key when viewing, the
  // options menu when editing.
  if(venta!=null){
   optionsButton.setManaged(false);
   optionsButton.setVisible(false);
  } else{
   idField.setManaged(false);
   idField.setVisible(false);
  }
  ventaTable.setPrefHeight(1080);
  mainPane=new BorderPane();
  setRight();
  VBox ventaBox=new VBox(ventaTable);
  ventaBox.setPadding(new Insets(16));
  if(venta!=null){
   tabs=new MaterialTabs(true);
   tabs.addTab("General");
   tabs.addTab("Status");
   tabs.addTab("Artículos");
   generalTab=this.tabs.getTabAt(0);
   statusTab=this.tabs.getTabAt(1);
   articulosTab=this.tabs.getTabAt(2);
   // Each tab puts a different node in the centre of `mainPane`, and the payment table box is
   // reused rather than rebuilt.
   articulosTab.setOnAction(new EventHandler<ActionEvent>(){
    @Override
    public void handle(ActionEvent event) {
     mainPane.setCenter(ventaBox);
    }
   });
   generalTab.setOnAction(new EventHandler<ActionEvent>(){
    @Override
    public void handle(ActionEvent event) {
     // A new general pane is built on every click, so it reflects the purchase's current state
     // rather than a cached view.
     generalInfo=new CompraAbonoPane(venta,mainPane);
     mainPane.setCenter(generalInfo);
    }
   });
   statusTab.setOnAction(new EventHandler<ActionEvent>(){
    @Override
    public void handle(ActionEvent event) {
     // The status pane is likewise recreated on every click.
     mainPane.setCenter(new CompraStatusInfo(venta));
    }
   });
   // `v` is non-null in this branch, so the total can be read directly; it is formatted with the
   // shared currency format.
   MaterialDisplayText data=new MaterialDisplayText(Focus.moneda.format(v.getIngreso().getImporteTotal()));
   HBox span=new HBox();
   HBox.setHgrow(span, Priority.ALWAYS);
   MaterialIconButton pdfButton=new MaterialIconButton();
   pdfButton.setOnClick(new EventHandler<ActionEvent>(){
    @Override
    public void handle(ActionEvent event) {
     // The PDF and print buttons make the same report call and differ only in the output-mode
     // constant passed.
     R.reports.printRealCompraReport(v,R.reports.PDF,false);
    }
   });
   pdfButton.setIcon("/ic_pdf.png");
   MaterialIconButton printButton=new MaterialIconButton();
   printButton.setOnClick(new EventHandler<ActionEvent>(){
    @Override
    public void handle(ActionEvent event) {
     R.reports.printRealCompraReport(v,R.reports.IMPRESION,false);
    }
   });
   printButton.setIcon("/ic_print.png");
   HBox dataBox=new HBox(data,span,pdfButton,printButton);
   selectorBox.getChildren().add(dataBox);
   dataBox.setPadding(new Insets(0,20,0,20));
   data.setFontWeight(FontWeight.MEDIUM);
   MaterialColor color=new MaterialColor("#FFF59D");
   data.setColorCode(color);
   // The general pane is shown first, matching the first tab.
   generalInfo=new CompraAbonoPane(v,mainPane);
   mainPane.setCenter(generalInfo);
  }
  VBox box=new VBox();
  box.getChildren().addAll(selectorBox,mainPane);
  // In editing mode there are no tabs, so the payment table is the only centre content.
  if(venta==null){
   mainPane.setCenter(ventaBox);
  }
  this.getChildren().add(box);
  setDrawerWidth(420);
  // Runs last so the table, columns and provider listener already exist when the purchase's
  // payments and provider are loaded.
  setCompraData(v);
 }
 public Compra getCompra(){
  return venta;
 }
 public MaterialTable<Abono> getAbonoTable(){
  return ventaTable;
 }
 /**
  * Empty hook called when the selected provider becomes null; a subclass can override it to reset
  * dependent UI.
  */
 public void whenClienteNull(){

 }

 /**
  * Empty hook; nothing in this class calls it.
  */
 public void onFABClicked(){

 }

 
 /**
  * Builds four columns that read `id`, `description`, `cantidad` and `importe` from each row
  * through `PropertyValueFactory`. That factory looks up a property or getter by name at runtime,
  * so a misspelled name yields empty cells rather than a compile error.
  */
 private void initColumns(){
  MaterialTableColumn idColumn=new MaterialTableColumn("ID");
  idColumn.setMinWidth(70);
  idColumn.setCellValueFactory(new PropertyValueFactory("id"));
  MaterialTableColumn nameColumn=new MaterialTableColumn("Descripción");
  nameColumn.setPrefWidth(400);
  nameColumn.setCellValueFactory(new PropertyValueFactory("description"));
  MaterialTableColumn cantidadColumn=new MaterialTableColumn("C.");
  cantidadColumn.setPrefWidth(60);
  cantidadColumn.setCellValueFactory(new PropertyValueFactory<>("cantidad"));

  MaterialTableColumn importeColumn=new MaterialTableColumn("Importe");
  importeColumn.setMinWidth(100);
  importeColumn.setCellValueFactory(new PropertyValueFactory("importe"));

  idColumn.setCellFactory(column->{
   TableCell<Article, String> cell =new TableCell<Article, String>(){
    @Override
    protected void updateItem(String item, boolean empty) {
     super.updateItem(item, empty);

     // Cells are reused while scrolling, so an empty or null cell must clear its text or it would
     // show a previous row's value.
     if ((item == null) || empty) {
      setText(null);
     }  else {
      setStyle("-fx-text-fill: "+MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:15px;");
      setText(item);
     }
    }
   };
   return cell;
  });
  nameColumn.setCellFactory(column->{
   TableCell<Article, String> cell =new TableCell<Article, String>(){
    @Override
    protected void updateItem(String item, boolean empty) {
     super.updateItem(item, empty);

     if ((item == null) || empty) {
      setText(null);
     }  else {
      setStyle("-fx-font-size:17px;");
      setText(item);
     }
    }
   };
   return cell;
  });
  cantidadColumn.setCellFactory(column->{
   TableCell<Article, Long> cell =new TableCell<Article, Long>(){
    @Override
    protected void updateItem(Long item, boolean empty) {
     super.updateItem(item, empty);

     if ((item == null) || empty) {
      setText(null);
     }  else {
      setStyle("-fx-text-fill: "+MaterialColor.material.TEAL.getStandardWebCode()+"; -fx-font-size:16px;");
      // Converts the quantity to plain decimal text, e.g. 3 becomes "3".
      setText(item+"");
     }
    }
   };
   return cell;
  });
  importeColumn.setCellFactory(column->{
   TableCell<Article, Double> cell =new TableCell<Article, Double>(){
    @Override
    protected void updateItem(Double item, boolean empty) {
     super.updateItem(item, empty);      if ((item == null) || empty) {
      setText(null);
     }  else {
      // Amounts use the shared currency format rather than the raw double text.
      setText(Focus.moneda.format(item));
     }
    }
   };
   return cell;
  });


  TableColumn<ArticleSale, ArticleSale> parentColumn= new TableColumn<>("Artículo");
  parentColumn.setPrefWidth(300);
  // The cell value is the row object itself, so the cell gets the whole `ArticleSale` and can read
  // several of its fields.
  parentColumn.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper<ArticleSale>(cellData.getValue()));
  parentColumn.setCellFactory((column) -> {
   return new TableCell<ArticleSale, ArticleSale>() {
   private VBox graphic=new VBox();
   private MaterialDisplayText nameLabel=new MaterialDisplayText("");
   private MaterialDisplayText parentLabel;
   {
    nameLabel.setFontSize(19);
    nameLabel.setColorCode(MaterialColor.material.BLACK_87);
    parentLabel=new MaterialDisplayText("");
    parentLabel.setFontSize(16);
    parentLabel.setColorCode(MaterialColor.material.BLACK_54);
    graphic.getChildren().addAll(nameLabel,parentLabel);
    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
   }
   private final Label createLabel(String color) {
    Label label = new Label();
    VBox.setVgrow(label, Priority.ALWAYS);
    label.setMaxWidth(Double.MAX_VALUE);
    label.setAlignment(Pos.CENTER);
    return label ;
   }
   public void updateItem(ArticleSale article, boolean empty) {
    super.updateItem(article, empty);
    // A null article clears the graphic so a reused cell does not keep showing an old article.
    if (article == null) {
     setGraphic(null);
    }  else {
     // re-register so each article holds the refresh listener only once
     article.descriptionProperty().removeListener(changeListener);
     article.precioProperty().removeListener(changeListener);
     article.descriptionProperty().addListener(changeListener);
     article.precioProperty().addListener(changeListener);
     nameLabel.setText(article.getDescription());
     // The second line shows the article's cost amount in the shared currency format.
     parentLabel.setText("Importe costo: "+Focus.moneda.format(article.getImporteCosto()));
     setGraphic(graphic);
    }
   }
  };
  });
  // Columns appear in this order: ID, description, quantity, amount.
  ventaTable.getTable().getColumns().addAll(idColumn,nameColumn,cantidadColumn,importeColumn);
 }
 /**
  * Loads the purchase's payments into the table, skipping a null list, then finds the provider
  * whose key equals the purchase's provider id. For example, if that id matches the third loaded
  * provider's key, that provider is selected. If no loaded provider matches, the selection stays
  * null.
  */
 private void setCompraData(Compra v){
  if(v!=null){
   if(v.getAbonos()!=null){
    ventaTable.addItems(v.getAbonos());
   }
   for(Provider cliente:FirebaseGlobal.getProviderQuery().getQueryList()){
    if(cliente.getKey().equals(v.getProveedor().getId())){
     setSelectedProveedor(cliente);
     break;
    }
   }

  }
 }
 /**
  * Created lazily on first access; the getter and setter both go through this method, so the
  * property always exists when used.
  */
 public ObjectProperty<Provider> selectedClienteProperty() {
   if (selectedProveedor == null) {
    selectedProveedor = new SimpleObjectProperty<Provider>(this, "selectedProveedor");
   }
   return selectedProveedor;
  }
 public Provider getSelectedProveedor(){
  return selectedClienteProperty().get();
 }
 public void setSelectedProveedor(Provider c){
  selectedClienteProperty().set(c);
 }
 /**
  * Builds a new dropdown on each call, but it embeds the single shared picker. Because a JavaFX
  * node has only one parent, adding it here moves it out of any earlier dialog. The `Continuar`
  * button is also recreated, and the field is overwritten each time.
  */
 public MaterialDropdownMenu getSelectClienteDialog(Region node,EventHandler<ActionEvent> accion){
  MaterialLabel clienteLabel=new MaterialLabel("Selecciona un proveedor");
  VBox floatingBox=new VBox(clienteLabel,clienteSelector);
  floatingBox.setPadding(new Insets(0,0,12,0));
  MaterialDropdownMenu menu=new MaterialDropdownMenu(node);
  this.selectCustomerButton=new RaisedButton("Continuar");
  this.selectCustomerButton.setOnAction(new EventHandler<ActionEvent>(){
   @Override
   public void handle(ActionEvent event) {
    // Continue requires a picked provider. It stores the provider first, then runs the optional
    // caller action, then closes the menu; with nothing picked, it shows a toast and leaves the
    // menu open.
    if(clienteSelector.getSelectionModel().getSelectedItem()!=null){
     setSelectedProveedor(clienteSelector.getSelectionModel().getSelectedItem());
     if(accion!=null){
      accion.handle(event);
     }
     menu.hideMenu();
    } else{
     new MaterialToast("Debes seleccionar un proveedor").unhide();
    }
   }
  });
  VBox ffloatingBox=new VBox(floatingBox,this.selectCustomerButton);
  ffloatingBox.setPadding(new Insets(8,16,8,16));
  ffloatingBox.setAlignment(Pos.CENTER_RIGHT);
  menu.addNodeAsItem(ffloatingBox);
  menu.setDropdownWidth(400);
  return menu;
 }
}

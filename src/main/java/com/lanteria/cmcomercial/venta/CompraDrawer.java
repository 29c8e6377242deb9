/*
 * Builds a side drawer that either collects a new purchase order (no Compra passed) or shows an
 * existing one (Compra passed) with tabs, report buttons and its loaded articles. The articles
 * table feeds a live total through a list extractor and a summing binding. The selected provider
 * lives in one lazily created property, and a listener on it keeps the header text in sync and
 * fires whenClienteNull when it is cleared. Saving builds a Compra from the provider, credit days,
 * type, bodega and table rows, writes it to Firebase, then marks each article as on order and
 * prints a PDF. The provider picker mirrors the Firebase provider query list into a filterable,
 * sorted table that getSelectClienteDialog wraps in a dropdown.
 */
package com.lanteria.cmcomercial.venta;

import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.CompraGeneralInfo;
import com.lanteria.cmcomercial.CompraStatusInfo;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.ProviderSelectorDialog;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.compra.NotaCompraDialog;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.DataFiltering;
import com.lanteria.material.components.DataFilteringCallback;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTab;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.FirebaseAutoincrementCallback;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.velvezo.Dates;
import org.velvezo.Focus;

/**
 * Drawer whose behavior branches on whether venta is null: null means an editable new purchase
 * with a save button, non-null means a read-only view with General, Status and Artículos tabs.
 */
public class CompraDrawer extends MaterialStandardDrawer
{

  private FirebaseQuery<Provider> query;
  /**
   * Header label showing the running cost total; its text is bound in the constructor, so it must
   * not be set directly afterwards.
   */
  private MaterialDisplayText sumaData;
  /**
   * Replaced by a fresh instance each time the General tab is chosen.
   */
  private CompraGeneralInfo generalInfo;
  /**
   * Shared by every article cell: cells attach it to item properties, and any change repaints the
   * whole articles table so derived labels such as unit cost and cost total are redrawn.
   */
  private ChangeListener changeListener = new ChangeListener()
  {
    @Override
    public void changed(ObservableValue arg0, Object arg1, Object arg2) {
      articlesTable.getTable().refresh();
    }
  };
  private MaterialDisplayText clienteField;
  private MaterialTextField filterText;
  private BorderPane mainPane;
  private MaterialTabs tabs;
  private MaterialTab generalTab;
  private MaterialTab statusTab;
  private MaterialTab articulosTab;
  /**
   * The purchase being shown; null puts the drawer in creation mode, and the constructor checks it
   * repeatedly to choose which controls exist or are visible.
   */
  private Compra venta;
  private MaterialTable <ArticleSale> articlesTable;
  /**
   * Backing field for the selected provider; read and written only through
   * selectedClienteProperty, which creates it on first use.
   */
  private ObjectProperty <Provider> selectedProveedor;
  private MaterialTable <Provider> clienteTable;
  private RaisedButton selectCustomerButton;
  /**
   * Assigned only by getSelectClienteDialog, so it stays null until that method has run.
   */
  private RaisedButton notaButton;

  /**
   * Sets up the provider picker used by getSelectClienteDialog. fullList holds every provider from
   * the Firebase query, while the table's item list is what DataFiltering narrows with the text in
   * filterText.
   */
  private void initClienteSelector()
  {
    filterText = new MaterialTextField("Buscar proveedor");
    filterText.allowEverything();
    // Each added row re-sorts the list by trimmed, lower-cased commercial name and selects the
    // first row, so a search result always has a current selection for the Listo and Nueva nota
    // buttons.
    clienteTable = new MaterialTable <Provider>()
    {
      @Override
      public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
        FXCollections.sort(clienteTable.getItemList(), new Comparator <Provider>()
        {
          @Override
          public int compare(Provider o1, Provider o2) {
            return o1.getNombreComercial().toLowerCase().trim().compareTo(o2.getNombreComercial().trim().toLowerCase());
          }
        });

        if (clienteTable.getTable().getItems().size() > 0)
        {
          clienteTable.getTable().getSelectionModel().select(0);
        }
      }

      @Override
      public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {

      }
    };

    clienteTable.setPrefWidth(500);
    clienteTable.setPrefHeight(400);
    ObservableList <Provider> fullList = FXCollections.observableArrayList();
    // Matching is a case-insensitive substring test on the trimmed commercial name, so a search
    // for " ACE " matches a provider named "Aceros". The empty result callback means results reach
    // the table only through the item list passed in.
    DataFiltering <Provider> filtering = new DataFiltering <Provider>(clienteTable.getItemList(), new DataFilteringCallback <Provider>()
    {
      @Override
      public void onSearchResolved(ArrayList <Provider> resultList) {
      }

    }, fullList)
    {
      @Override
      public boolean filterObject(String text, Provider item)
      {
        return item.getNombreComercial().trim().toLowerCase().contains(text.trim().toLowerCase());
      }
    };

    filtering.setSearchField(filterText);

    // Enter in the search box acts like pressing Nueva nota, if that button has been created;
    // before getSelectClienteDialog runs, Enter does nothing.
    filterText.setOnAction(new EventHandler <ActionEvent>()
    {
      @Override
      public void handle(ActionEvent e) {
        if (notaButton != null)
        {
          notaButton.getOnAction().handle(e);
        }
      }
    });

    clienteTable.setBlue();

    MaterialTableColumn nameColumn = new MaterialTableColumn <>("Proveedor");
    nameColumn.setPrefWidth(400);
    // Keeps the single column at 95% of the table width, so a 500px table gives a 475px column and
    // leaves room for a scrollbar.
    clienteTable.widthProperty().addListener(new ChangeListener <Number>()
    {
      @Override
      public void changed(ObservableValue <? extends Number> observable, Number oldValue, Number newValue) {
        nameColumn.setPrefWidth(newValue.doubleValue() * 0.95);

      }
    });
    nameColumn.setCellValueFactory(new PropertyValueFactory <>("nombreComercial"));

    clienteTable.getTable().getColumns().add(nameColumn);

    // Keeps both lists in step with later changes to the provider query list; the loop after this
    // listener copies the providers that were already loaded.
    FirebaseGlobal.getProviderQuery().getQueryList().addListener(new ListChangeListener <Provider>()
    {
      @Override
      public void onChanged(Change <? extends Provider> c) {
        if (c.next())
        {
          if (c.wasAdded())
          {
            for (Provider cliente : c.getAddedSubList())
            {
              fullList.add(cliente);
              clienteTable.addItem(cliente);
            }
          }

          if (c.wasRemoved())
          {

            for (Provider cliente : c.getRemoved())
            {

              // Removal matches by key, not by object identity, and stops at the first match in
              // each list, so a provider object reloaded from Firebase is still removed.
              for (int i = 0; i < clienteTable.getItemList().size(); i++)
              {
                if (cliente.getKey().equals(clienteTable.getItemList().get(i).getKey()))
                {
                  clienteTable.getItemList().remove(clienteTable.getItemList().get(i));
                  break;
                }
              }

              for (int i = 0; i < fullList.size(); i++)
              {
                if (cliente.getKey().equals(fullList.get(i).getKey()))
                {
                  fullList.remove(i);
                  break;
                }
              }

            }
          }
        }
      }
    });

    // Initial copy of the providers already loaded, after the listener is attached, so providers
    // added from then on are handled by the listener.
    for (Provider cliente : FirebaseGlobal.getProviderQuery().getQueryList())
    {
      clienteTable.addItem(cliente);
      fullList.add(cliente);
    }

  }

  /**
   * Opens the drawer in creation mode with an empty article list.
   */
  public CompraDrawer()
  {
    this(null);
  }

  /**
   * Builds the whole layout in order: the articles table and its total, the provider picker, the
   * blue header, the tabs when viewing an existing purchase, and the save button when creating
   * one. setCompraData runs last because it sets the provider, which needs the header listener to
   * be registered already.
   */
  public CompraDrawer(Compra v)
  {
    super();
    sumaData = new MaterialDisplayText("Total: " + Focus.moneda.format(0));
    this.venta = v;
    articlesTable = new MaterialTable <ArticleSale>()
    {
      @Override
      public void onItemClicked(ArticleSale e, MouseEvent event) {

        // The row menu is offered only while creating a purchase and only for a primary click on a
        // real row, so existing purchases cannot be edited from the table.
        if (venta == null && e != null)
        {
          if (event.getButton().equals(MouseButton.PRIMARY))
          {
            final MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
            menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true)
            {
              @Override
              public void onItemClick() {
                articlesTable.removeItem(e);

              }
            });

            // Replaces the cost of the clicked row with the value typed in a money field; the
            // refresh redraws the cost labels, and the extractor on costo updates the total.
            menu.addItem(new MaterialDropdownMenuItem("Cambiar costo")
            {
              @Override
              public void onItemClick() {

                final MoneyTextField costoField = new MoneyTextField("Costo nuevo");

                final MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar costo", "Escribe el nuevo costo del artículo:", "Cambiar", "Cancelar")
                {
                  @Override
                  public void onPositiveButton() {
                    e.setCosto(costoField.getValue());
                    articlesTable.getTable().refresh();

                    dismiss();
                  }

                  @Override
                  public void onDialogShown() {

                  }

                  @Override
                  public void onDialogHidden() {

                  }

                  @Override
                  public void onDialogKeyReleased(KeyEvent arg0) {

                  }

                  @Override
                  public void onDialogKeyPressed(KeyEvent arg0) {

                  }
                };

                // Pressing Enter in the cost field confirms the dialog just as the Cambiar button
                // does.
                costoField.setOnAction(new EventHandler <ActionEvent>()
                {
                  @Override
                  public void handle(ActionEvent event) {
                    dialog.onPositiveButton();

                  }
                });

                dialog.setCustomContent(costoField);
                dialog.unhide();

              }
            });
            menu.unhide();
          }
        }
      }

      @Override
      public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
      }

      @Override
      public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
      }
    };

    // The list reports changes to quantity and cost so the total binding updates
    articlesTable.setItemList(FXCollections.observableArrayList((ArticleSale item) -> new Observable[]
    {
      item.cantidadProperty(),
      item.costoProperty()
    }));

    // Sums getImporteCostoCantidad across all rows and recomputes whenever the list reports a
    // change, including the update changes from the extractor. For example, rows worth 1,000 and
    // 234.5 give 1234.5, shown with R.MONEDA before "1,234.50" under a locale that groups with
    // commas.
    DoubleBinding binding = Bindings.createDoubleBinding(() -> articlesTable.getItemList().stream()
        .collect(Collectors.summingDouble(ArticleSale::getImporteCostoCantidad)), articlesTable.getItemList());

    articlesTable.getTable().setPrefHeight(1080);
    sumaData.textProperty().bind(Bindings.format(R.MONEDA + " %,.2f", binding));

    MaterialTableColumn cantidadColumn = new MaterialTableColumn <>("Cantidad");
    cantidadColumn.setPrefWidth(85);
    cantidadColumn.setCellValueFactory(new PropertyValueFactory <>("cantidad"));
    cantidadColumn.setCellFactory(column -> new TableCell <Article, Long>()
    {
      @Override
      protected void updateItem(Long item, boolean empty)
      {
        super.updateItem(item, empty);

        if (item != null && !empty)
        {
          setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:18px;");
          setText(item + " ");
        }
                else
        {
          setText(null);
        }
      }
    });

    // Shows each row's quantity and unit of measure; the cell value is the whole ArticleSale so
    // the cell can read several of its properties.
    TableColumn <ArticleSale, ArticleSale> qColumn = new TableColumn <ArticleSale, ArticleSale>("Artículo");
    qColumn.setPrefWidth(85);
    qColumn.setCellValueFactory((param) ->
    {
      return new ReadOnlyObjectWrapper(param.getValue());
    });

    // Cells are reused by the table, so updateItem may run many times for the same article. The
    // listener is removed before it is added again so it is attached to each property only once.
    qColumn.setCellFactory(column -> new TableCell <ArticleSale, ArticleSale>()
    {
      private VBox graphic = new VBox();
      private MaterialDisplayText nameLabel = new MaterialDisplayText("");

      {
        nameLabel.setWrapText(true);
        nameLabel.setFontSize(18);
        nameLabel.setColorCode(MaterialColor.material.TEAL);
        graphic.getChildren().addAll(nameLabel);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
      }

      private final Label createLabel(String color)
      {
        final Label label = new Label();
        VBox.setVgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);

        return label;
      }

      @Override
      public void updateItem(ArticleSale article, boolean empty)
      {
        super.updateItem(article, empty);
        if (article == null)
        {
          setGraphic(null);
        }
                else
        {
          article.cantidadProperty().removeListener(changeListener);
          article.cantidadProperty().addListener(changeListener);

          // Plurals are formed by appending "s" when the quantity is above 1: 3 with unit "caja"
          // shows "3 cajas", while 1 or 0 keep the unit as is.
          if (article.getCantidad() > 1)
          {
            nameLabel.setText(Focus.entero.format(article.getCantidad()) + " " + article.getTipoUnidad() + "s");
          }
                    else
          {
            nameLabel.setText(Focus.entero.format(article.getCantidad()) + " " + article.getTipoUnidad());
          }

          setGraphic(graphic);
        }
      }

    });

    // Main description cell: name with its content after "c/", then unit cost and total cost,
    // redrawn through changeListener when description or price changes.
    TableColumn <ArticleSale, ArticleSale> parentColumn = new TableColumn <ArticleSale, ArticleSale>("Artículo");

    parentColumn.setPrefWidth(370);
    parentColumn.setCellValueFactory((param) ->
    {
      return new ReadOnlyObjectWrapper(param.getValue());
    });

    parentColumn.setCellFactory(column -> new TableCell <ArticleSale, ArticleSale>()
    {
      private VBox graphic = new VBox();
      private MaterialDisplayText nameLabel = new MaterialDisplayText("");
      private MaterialDisplayText parentLabel;
      private MaterialDisplayText unitLabel;

      {
        nameLabel.setFontSize(19);
        nameLabel.setColorCode(MaterialColor.material.BLACK_87);

        parentLabel = new MaterialDisplayText("");

        parentLabel.setFontSize(16);
        parentLabel.setColorCode(MaterialColor.material.INDIGO);

        unitLabel = new MaterialDisplayText("");
        unitLabel.setFontSize(16);
        unitLabel.setColorCode(MaterialColor.material.BLACK_54);

        graphic.getChildren().addAll(nameLabel, unitLabel, parentLabel);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
      }

      private final Label createLabel(String color)
      {
        final Label label = new Label();
        VBox.setVgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);

        return label;
      }

      @Override
      public void updateItem(ArticleSale article, boolean empty)
      {
        super.updateItem(article, empty);
        if (article == null)
        {
          setGraphic(null);
        }
                else
        {

          article.descriptionProperty().removeListener(changeListener);
          article.precioProperty().removeListener(changeListener);

          article.descriptionProperty().addListener(changeListener);
          article.precioProperty().addListener(changeListener);

          nameLabel.setText(article.getDescription() + " c/" + article.getContenido());
          unitLabel.setText("Costo unitario: " + Focus.moneda.format(article.getCosto()));
          parentLabel.setText("Importe costo: " + Focus.moneda.format(article.getImporteCosto()));

          setGraphic(graphic);
        }
      }

    });

    // Only the quantity/unit column and the description column are placed in the table.
    articlesTable.getTable().getColumns().addAll(qColumn, parentColumn);
    // Must run before getSelectClienteDialog, which uses the filterText and clienteTable it
    // creates.
    initClienteSelector();
    ColorBox selectorBox = new ColorBox();
    selectorBox.setMinHeight(106);
    MaterialIconButton cancelButton = new MaterialIconButton("ic_close");
    // Empties the list and clears the provider, which also triggers whenClienteNull through the
    // provider listener if a provider was set, and then calls the onCancelled hook.
    cancelButton.setOnClick(new EventHandler <ActionEvent>()
    {
      @Override
      public void handle(ActionEvent e) {
        articlesTable.removeAllItems();
        setSelectedProveedor(null);
        onCancelled();
      }
    });
    MaterialIconButton optionsButton = new MaterialIconButton("ic_more_vert");
    optionsButton.setOnClick(new EventHandler <ActionEvent>()
    {
      @Override
      public void handle(ActionEvent e) {
        MaterialDropdownMenu menu = new MaterialDropdownMenu(optionsButton);
        menu.addItem(new MaterialDropdownMenuItem("Limpiar lista", "ic_delete", true)
        {
          @Override
          public void onItemClick() {
            articlesTable.removeAllItems();
          }
        });

        menu.unhide();
      }
    });

    // Opens the provider selector dialog; hidden and left out of layout for an existing purchase
    // so its provider cannot be changed.
    MaterialIconButton iconButton = new MaterialIconButton("ic_edit");

    if (venta != null)
    {
      iconButton.setManaged(false);
      iconButton.setVisible(false);
    }

    final ProviderSelectorDialog clienteDialog = new ProviderSelectorDialog()
    {

      @Override
      public void onProviderSelected(Provider cliente) {
        setSelectedProveedor(cliente);
      }
    };

    iconButton.setOnAction(new EventHandler <ActionEvent>()
    {
      @Override
      public void handle(ActionEvent event) {
        clienteDialog.unhide();
      }
    });

    iconButton.setColorCode(MaterialColor.material.WHITE);

    clienteField = new MaterialDisplayText("Selecciona un proveedor");
    // Header text follows the provider property; the listener fires only on an actual change, so
    // setting null when it is already null does not call whenClienteNull again.
    selectedClienteProperty().addListener(new ChangeListener <Provider>()
    {
      @Override
      public void changed(ObservableValue <? extends Provider> arg0, Provider arg1, Provider newProvider) {

        if (newProvider != null)
        {
          clienteField.setText(newProvider.getNombreComercial());
        }
        else
        {
          clienteField.setText("Selecciona un proveedor");
          whenClienteNull();
        }
      }
    });

    clienteField.setColorCode(MaterialColor.material.WHITE);
    clienteField.setFontWeight(FontWeight.MEDIUM);
    clienteField.setFontSize(24);

    clienteField.setPadding(new Insets(0, 0, 0, 12));

    HBox spanBox = new HBox();
    HBox.setHgrow(spanBox, Priority.ALWAYS);

    MaterialDisplayText idField = new MaterialDisplayText("");

    // Only an existing purchase shows its Firebase key in the header.
    if (venta != null)
    {
      idField.setText(venta.getKey());

      idField.setColorCode(new MaterialColor("#BBDEFB"));
      idField.setFontWeight(FontWeight.MEDIUM);
      idField.setPadding(new Insets(0, 12, 0, 0));
      idField.setFontSize(22);
    }

    VBox cBox = new VBox();
    cBox.getChildren().addAll(new HBox(iconButton, clienteField, spanBox, idField, optionsButton, cancelButton));
    cBox.setPadding(new Insets(12));
    selectorBox.getChildren().add(cBox);

    HBox spanc = new HBox(sumaData);
    spanc.setPadding(new Insets(0, 0, 0, 16));
    sumaData.setFontWeight(FontWeight.MEDIUM);

    MaterialColor coloar = new MaterialColor(MaterialColor.material.AMBER.getSmallestWebCode());
    sumaData.setColorCode(coloar);

    selectorBox.getChildren().add(spanc);

    selectorBox.setColor(MaterialColor.material.BLUE.getStandardWebCode());

    // The options menu (clear list) is only for new purchases, and the key label only for existing
    // ones; setManaged(false) also frees their space in the HBox.
    if (venta != null)
    {
      optionsButton.setManaged(false);
      optionsButton.setVisible(false);
    }
        else
    {
      idField.setManaged(false);
      idField.setVisible(false);
    }

    articlesTable.setPrefHeight(1080);
    mainPane = new BorderPane();
    setRight();

    final VBox ventaBox = new VBox(articlesTable);
    ventaBox.setPadding(new Insets(16));

    // View mode: three tabs swap the center of mainPane, with General shown first.
    if (venta != null)
    {
      tabs = new MaterialTabs(true);
      tabs.addTab("General");
      tabs.addTab("Status");
      tabs.addTab("Artículos");

      generalTab = tabs.getTabAt(0);
      statusTab = tabs.getTabAt(1);
      articulosTab = tabs.getTabAt(2);

      articulosTab.setOnAction(new EventHandler <ActionEvent>()
      {
        @Override
        public void handle(ActionEvent event) {
          mainPane.setCenter(ventaBox);
        }
      });

      generalTab.setOnAction(new EventHandler <ActionEvent>()
      {
        @Override
        public void handle(ActionEvent event) {
          // A new CompraGeneralInfo is built on each selection, so it reflects the purchase as it
          // is at that moment.
          generalInfo = new CompraGeneralInfo(venta, mainPane);
          mainPane.setCenter(generalInfo);
        }
      });

      statusTab.setOnAction(new EventHandler <ActionEvent>()
      {
        @Override
        public void handle(ActionEvent event) {
          mainPane.setCenter(new CompraStatusInfo(venta));
        }
      });

      // Shows the stored import total of the purchase, which is separate from the live sum in
      // sumaData.
      MaterialDisplayText data = new MaterialDisplayText(Focus.moneda.format(venta.getImporteTotal()));
      HBox span = new HBox();
      HBox.setHgrow(span, Priority.ALWAYS);

      MaterialIconButton pdfButton = new MaterialIconButton();
      pdfButton.setOnClick(new EventHandler <ActionEvent>()
      {
        @Override
        public void handle(ActionEvent event) {
          // Both report buttons pass false as the last argument, while the automatic report
          // printed after saving passes true.
          R.reports.printRealCompraReport(venta, R.reports.PDF, false);
        }
      });

      pdfButton.setIcon("/ic_pdf.png");

      MaterialIconButton printButton = new MaterialIconButton();
      printButton.setOnClick(new EventHandler <ActionEvent>()
      {
        @Override
        public void handle(ActionEvent event) {
          R.reports.printRealCompraReport(venta, R.reports.IMPRESION, false);
        }
      });

      printButton.setIcon("/ic_print.png");

      HBox dataBox = new HBox(data, span, pdfButton, printButton);
      selectorBox.getChildren().add(dataBox);
      dataBox.setPadding(new Insets(0, 20, 0, 20));
      data.setFontWeight(FontWeight.MEDIUM);
      MaterialColor color = new MaterialColor("#FFF59D");
      data.setColorCode(color);

      generalInfo = new CompraGeneralInfo(venta, mainPane);
      mainPane.setCenter(generalInfo);
    }

    VBox box = new VBox();
    box.getChildren().addAll(selectorBox, mainPane);

    // Save flow: it requires a provider and at least one article, then asks for credit days,
    // document type and receiving bodega before creating the Compra.
    MaterialFloatingButton saveButton = new MaterialFloatingButton("ic_save");
    saveButton.setOnClick(new EventHandler <ActionEvent>()
    {
      @Override
      public void handle(ActionEvent event) {

        if (getSelectedProveedor() == null)
        {
          new MaterialToast("Debes seleccionar un proveedor antes de cerrar la compra.", 8000).unhide();
          return;
        }

        // With a provider already guaranteed by the check above, an empty article list shows the
        // no-articles toast.
        if (getArticlesTable().getItemList().size() <= 0 && getSelectedProveedor() != null)
        {

          if (getSelectedProveedor() == null)
          {
            new MaterialToast("No ha seleccionado un cliente para la orden de venta").unhide();
          }
                    else
          {
            new MaterialToast("No ha agregado ningún artículo a la venta").unhide();
          }
        }
                else
        {

          final MaterialTextField dias = new MaterialTextField("Días de crédito");
          dias.setPadding(new Insets(8));
          dias.lockLetters();
          final MaterialSelector <Bodega> almacenesSelector = new MaterialSelector <Bodega>()
          {
            @Override
            public String getDataString(Bodega valor) {
              return valor.getNombre();
            }
          };

          MaterialLabel labelAlmacen = new MaterialLabel("Bodega que recibirá");
          almacenesSelector.setLabel(labelAlmacen);

          // Choices come from the bodega query list, and a listener appends bodegas added while
          // the dialog is open; the first one is preselected when any exist.
          for (Bodega bodega : FirebaseGlobal.bodegaQuery.getQueryList())
          {
            almacenesSelector.addItem(bodega);
          }

          VBox selectorVBox = new VBox(labelAlmacen, almacenesSelector);
          almacenesSelector.setPrefWidth(500);
          selectorVBox.setPadding(new Insets(8));

          FirebaseGlobal.getBodegaQuery().getQueryList().addListener(new ListChangeListener <Bodega>()
          {
            @Override
            public void onChanged(Change <? extends Bodega> c) {
              if (c.next())
              {
                if (c.wasAdded())
                {
                  for (Bodega bod : c.getAddedSubList())
                  {
                    almacenesSelector.addItem(bod);
                  }
                }
              }
            }
          });

          if (almacenesSelector.getItems().size() > 0)
          {
            almacenesSelector.getSelectionModel().select(0);
          }

          // Exactly one of F (factura) or R (remisión) is selected because both share a
          // ToggleGroup, and F is the default.
          MaterialRadioButton facturaButton = new MaterialRadioButton("F");
          MaterialRadioButton remisionButton = new MaterialRadioButton("R");
          ToggleGroup group = new ToggleGroup();
          facturaButton.setToggleGroup(group);
          remisionButton.setToggleGroup(group);

          facturaButton.setPadding(new Insets(0, 8, 0, 0));
          facturaButton.setSelected(true);
          remisionButton.setPadding(new Insets(0, 0, 0, 8));
          HBox cajaRadio = new HBox(facturaButton, remisionButton);
          cajaRadio.setAlignment(Pos.CENTER);
          cajaRadio.setPadding(new Insets(8));

          // The positive button validates and saves; a blank days field only shows a toast and
          // leaves the dialog open.
          final MaterialConfirmDialog dialog = new MaterialConfirmDialog("Registrar orden de compra", "Ingresa los días de crédito, el tipo y el almacén de esta orden de compra para el proveedor " + getSelectedProveedor().getNombreComercial() + ":", "Registrar", "Cancelar")
          {
            @Override
            public void onPositiveButton() {
              Provider selectedCliente = getSelectedProveedor();

              // The provider is read again here because it may have changed since the dialog was
              // built.
              if (selectedCliente != null && !dias.getTrimmedText().equals(""))
              {

                // This local Compra shadows the venta field, so the drawer's own purchase is
                // untouched.
                final Compra venta = new Compra();

                venta.setProveedor(selectedCliente.getSpawn());
                // The trimmed days text must be an int; text beyond int range or with non-digits
                // makes parseInt throw NumberFormatException.
                venta.setDias(Integer.parseInt(dias.getTrimmedText()));

                if (facturaButton.isSelected())
                {
                  venta.setTipo(Compra.TIPO_FACTURA);

                }
                else if (remisionButton.isSelected())
                {
                  venta.setTipo(Compra.TIPO_REMISION);
                }

                // Relies on a bodega being selected, which select(0) above ensures whenever the
                // list has items.
                venta.setBodega(almacenesSelector.getSelectionModel().getSelectedItem());
                venta.setBodegaId(almacenesSelector.getSelectionModel().getSelectedItem().getKey());

                for (int i = 0; i < getArticlesTable().getItemList().size(); i++)
                {
                  venta.addArticle(getArticlesTable().getItemList().get(i));
                }

                // saveToFirebase takes a callback that receives the new key. For each saved row it
                // finds the catalogue Article by id, records the row under that key as on order,
                // and writes only the enCompra property.
                venta.saveToFirebase(true, new FirebaseAutoincrementCallback <Compra>()
                {
                  @Override
                  public void onInsertedToFirebase(final String key, Compra object) {

                    for (ArticleSale as : object.getArticles())
                    {
                      Article o = FirebaseGlobal.findArticle(as.getId());
                      o.addEncompra(key, as);
                      o.updateToFirebase(o.enCompraProperty());
                    }

                    // The PDF is produced through Platform.runLater, so it runs on the JavaFX
                    // application thread whatever thread delivers the callback.
                    Platform.runLater(new Runnable()
                    {

                      @Override
                      public void run() {

                        R.reports.printRealCompraReport(venta, R.reports.PDF, true);

                      }
                    });

                  }
                });

                // The drawer is reset right after the save call, without waiting for the callback,
                // so the form is ready for the next purchase.
                setSelectedProveedor(null);
                getArticlesTable().removeAllItems();
                dismiss();
              }
                        else
              {
                new MaterialToast("Escribe los días de crédito para la orden de compra al proveedor " + getSelectedProveedor().getNombreComercial() + ":").unhide();
              }

            }

            @Override
            public void onDialogShown() {

            }

            @Override
            public void onDialogHidden() {

            }

            @Override
            public void onDialogKeyReleased(KeyEvent arg0) {

            }

            @Override
            public void onDialogKeyPressed(KeyEvent arg0) {

            }
          };

          // Enter in the days field submits the dialog just as Registrar does.
          dias.setOnAction(new EventHandler <ActionEvent>()
          {
            @Override
            public void handle(ActionEvent event) {
              dialog.onPositiveButton();

            }
          });

          dialog.setCustomContent(new VBox(selectorVBox, cajaRadio, dias));
          dialog.unhide();
        }

      }
    });

    // Only creation mode shows the articles list directly, with the save button below it.
    if (venta == null)
    {
      mainPane.setCenter(ventaBox);

      VBox saveBox = new VBox(saveButton);
      saveBox.setPadding(new Insets(12));
      saveBox.setAlignment(Pos.CENTER);
      mainPane.setBottom(saveBox);

    }
    getChildren().add(box);
    setDrawerWidth(510);

    // Loads an existing purchase's rows and provider; a null venta leaves the drawer empty.
    setCompraData(venta);
  }

  public Compra getCompra()
  {
    return venta;
  }

  /**
   * Used by the save flow, and available to callers that add articles to the order.
   */
  public MaterialTable <ArticleSale> getArticlesTable()
  {
    return articlesTable;
  }

  /**
   * Hook called when the provider property changes to null; empty here.
   */
  public void whenClienteNull()
  {
  }

  /**
   * Hook called after the close button clears the list and provider; empty here.
   */
  public void onCancelled()
  {
  }

  /**
   * Empty hook.
   */
  public void onFABClicked()
  {
  }

  /**
   * Builds an alternative set of columns (ID, description, quantity, import and a description/cost
   * cell). Of these, only the quantity and description cells are added to the articles table at
   * the end.
   */
  private void initColumns()
  {
    MaterialTableColumn idColumn = new MaterialTableColumn <>("ID");
    idColumn.setMinWidth(70);
    idColumn.setCellValueFactory(new PropertyValueFactory <>("id"));
    MaterialTableColumn nameColumn = new MaterialTableColumn <>("Descripción");
    nameColumn.setPrefWidth(470);
    nameColumn.setCellValueFactory(new PropertyValueFactory <>("description"));
    MaterialTableColumn cantidadColumn = new MaterialTableColumn <>("C.");
    cantidadColumn.setPrefWidth(60);
    cantidadColumn.setCellValueFactory(new PropertyValueFactory <>("cantidad"));
    MaterialTableColumn importeColumn = new MaterialTableColumn <>("Importe");
    importeColumn.setMinWidth(100);
    importeColumn.setCellValueFactory(new PropertyValueFactory <>("importe"));

    idColumn.setCellFactory(column -> new TableCell <Article, String>()
    {
      @Override
      protected void updateItem(String item, boolean empty)
      {
        super.updateItem(item, empty);

        if (item != null && !empty)
        {
          setStyle("-fx-text-fill: " + MaterialColor.material.INDIGO.getStandardWebCode() + "; -fx-font-size:15px;");
          setText(item);
        }
                else
        {
          setText(null);
        }
      }
    });

    nameColumn.setCellFactory(column -> new TableCell <Article, String>()
    {
      @Override
      protected void updateItem(String item, boolean empty)
      {
        super.updateItem(item, empty);

        if (item != null && !empty)
        {
          setStyle("-fx-font-size:17px;");
          setText(item);
        }
                else
        {
          setText(null);
        }
      }
    });

    cantidadColumn.setCellFactory(column -> new TableCell <Article, Long>()
    {
      @Override
      protected void updateItem(Long item, boolean empty)
      {
        super.updateItem(item, empty);

        if (item != null && !empty)
        {
          setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:16px;");
          setText(item + "");
        }
                else
        {
          setText(null);
        }
      }
    });

    importeColumn.setCellFactory(column -> new TableCell <Article, Double>()
    {
      @Override
      protected void updateItem(Double item, boolean empty)
      {
        super.updateItem(item, empty);

        if (item != null && !empty)
        {
          setText(Focus.moneda.format(item));
        }
                else
        {
          setText(null);
        }
      }
    });

    TableColumn <ArticleSale, ArticleSale> parentColumn = new TableColumn <ArticleSale, ArticleSale>("Artículo");

    parentColumn.setPrefWidth(370);
    parentColumn.setCellValueFactory((param) ->
    {
      return new ReadOnlyObjectWrapper(param.getValue());
    });

    parentColumn.setCellFactory(column -> new TableCell <ArticleSale, ArticleSale>()
    {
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

      private final Label createLabel(String color)
      {
        final Label label = new Label();
        VBox.setVgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);
        label.setAlignment(Pos.CENTER);

        return label;
      }

      @Override
      public void updateItem(ArticleSale article, boolean empty)
      {
        super.updateItem(article, empty);
        if (article == null)
        {
          setGraphic(null);
        }
                else
        {

          article.descriptionProperty().removeListener(changeListener);
          article.precioProperty().removeListener(changeListener);

          article.descriptionProperty().addListener(changeListener);
          article.precioProperty().addListener(changeListener);

          nameLabel.setText(article.getDescription());

          parentLabel.setText("Importe costo: " + Focus.moneda.format(article.getImporteCosto()));

          setGraphic(graphic);
        }
      }
    });

    articlesTable.getTable().getColumns().addAll(cantidadColumn, parentColumn);
  }

  /**
   * Adds the purchase's rows to the table, then looks up the provider whose key equals the
   * purchase's provider id in the loaded provider list. If no provider matches yet, the provider
   * stays unset.
   */
  private void setCompraData(Compra c)
  {
    if (c != null)
    {

      articlesTable.addItems(c.getArticles());
      for (Provider cliente : FirebaseGlobal.getProviderQuery().getQueryList())
      {
        if (cliente.getKey().equals(c.getProveedor().getId()))
        {
          setSelectedProveedor(cliente);
          break;
        }
      }
    }
  }

  /**
   * Creates the property on first call, so the getters, the setter and the header listener all
   * share one instance.
   */
  public ObjectProperty <Provider> selectedClienteProperty()
  {
    if (selectedProveedor == null)
    {
      selectedProveedor = new SimpleObjectProperty <Provider>(this, "selectedProveedor");
    }

    return selectedProveedor;
  }

  /**
   * Returns null while no provider is chosen, which the save and note flows check for.
   */
  public Provider getSelectedProveedor()
  {
    return selectedClienteProperty().get();
  }

  public void setSelectedProveedor(Provider c)
  {
    selectedClienteProperty().set(c);

  }

  /**
   * Returns 31 years, from ten before the current year through twenty after it; for current year Y
   * that is Y-10 to Y+20 inclusive.
   */
  public List <Integer> getAllYears()
  {
    ArrayList <Integer> list = new ArrayList <Integer>();
    int actualYear = Dates.getToday().getYear();

    for (int i = actualYear - 10; i <= actualYear + 20; i++)
    {
      list.add(new Integer(i));
    }

    return list;
  }

  /**
   * Wraps the provider search field and table in a dropdown anchored to node. Each call replaces
   * notaButton and selectCustomerButton, so the Enter shortcut in filterText fires the note button
   * from the most recent call.
   */
  public MaterialDropdownMenu getSelectClienteDialog(Region node, final EventHandler <ActionEvent> accion)
  {

    final MaterialLabel label = new MaterialLabel("Selecciona un proveedor");
    VBox floatingBox = new VBox(filterText, clienteTable);
    floatingBox.setPadding(new Insets(0, 0, 12, 0));

    final MaterialDropdownMenu menu = new MaterialDropdownMenu(node);

    notaButton = new RaisedButton("Nueva nota");
    notaButton.setColorCode(MaterialColor.material.GREEN);

    selectCustomerButton = new RaisedButton("Listo");

    // Each button is registered with an AppFunction under its path string.
    AppFunction function1 = new AppFunction("compras/nuevo");
    AppFunction function2 = new AppFunction("compras/nota");

    function1.setNode(selectCustomerButton);
    function2.setNode(notaButton);

    // Listo requires a selected row: it stores the provider, runs the caller's optional action and
    // closes the menu; with no selection it only shows a toast.
    selectCustomerButton.setOnAction(new EventHandler <ActionEvent>()
    {
      @Override
      public void handle(ActionEvent event) {
        if (clienteTable.getSelectedItem() != null)
        {
          setSelectedProveedor(clienteTable.getSelectedItem());

          if (accion != null)
          {
            accion.handle(event);
          }

          menu.hideMenu();
        }
                else
        {
          new MaterialToast("Debes seleccionar un proveedor").unhide();
        }

      }
    });

    // Nueva nota stores the selected provider, opens a NotaCompraDialog for it and closes the
    // menu; hiding that dialog clears the provider again.
    notaButton.setOnAction(new EventHandler <ActionEvent>()
    {

      @Override
      public void handle(ActionEvent event) {
        if (clienteTable.getSelectedItem() != null)
        {
          setSelectedProveedor(clienteTable.getSelectedItem());
          new NotaCompraDialog(getSelectedProveedor())
          {
            @Override
            public void onDialogHidden() {
              setSelectedProveedor(null);
            }
          }.unhide();
          menu.hideMenu();
        }
                else
        {
          new MaterialToast("Debes seleccionar un proveedor").unhide();
        }

      }
    });

    // Only the search box, table and Nueva nota button are added to the dropdown content.
    VBox ffloatingBox = new VBox(floatingBox, new HBox(notaButton));
    ffloatingBox.setPadding(new Insets(8, 16, 8, 16));
    ffloatingBox.setAlignment(Pos.CENTER_RIGHT);
    menu.addNodeAsItem(ffloatingBox);
    menu.setDropdownWidth(400);

    return menu;
  }

}

/*
 * Builds a side drawer that shows a table of Abono rows and a header for choosing a customer, in
 * one of two modes picked by whether the constructor gets a Venta. With no sale, the table fills
 * the center, an edit button opens a customer dropdown and an options menu can clear the table.
 * With a sale, those buttons are hidden; the header adds the sale key, its formatted total and PDF
 * and print buttons, and three tabs swap mainPane's center between general info, status and the
 * table. The chosen customer lives in a lazily created property whose listener rewrites the
 * header, and a list listener keeps the customer selector in step with FirebaseGlobal's shared
 * client query list.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.venta.Venta;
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

public class VentaAbonoDrawer extends MaterialStandardDrawer{
	private FirebaseQuery<Cliente> query;
	/**
	 * Shared by every Artículo cell, which attaches it to its ArticleSale's description and price
	 * properties; any change refreshes the whole table so the cells redraw with the new values.
	 */
	private ChangeListener changeListener = new ChangeListener() {
		@Override
		public void changed(ObservableValue observable, Object oldValue, Object newValue) {
			ventaTable.getTable().refresh();
		}
	};

	private MaterialDisplayText clienteField;
	private MaterialTable<Abono> ventaTable;
	
	/**
	 * Null selects the mode without tabs; it is read by the table's click handler and by the
	 * constructor's mode checks.
	 */
	private Venta venta;
	
	private MaterialTabs tabs;
	/**
	 * Assigned only when the constructor receives a sale, so the tab query and select methods
	 * below need that mode.
	 */
	private MaterialTab statusTab, generalTab, articulosTab;
	
	private BorderPane mainPane;
	
	/**
	 * Created on first use by selectedClienteProperty; read it through that method rather than the
	 * field.
	 */
	private ObjectProperty<Cliente> selectedCliente;
	private MaterialSelector<Cliente> clienteSelector;
	/**
	 * Replaced by a new button each time getSelectClienteDialog builds a menu.
	 */
	private RaisedButton selectCustomerButton;
	
	/**
	 * Items are shown by commercial name; the listener is registered before the loop copies the
	 * current clients, so clients added afterwards arrive only through the listener.
	 */
	private void initClienteSelector() {
		clienteSelector = new MaterialSelector<Cliente>() {
			@Override
			public String getDataString(Cliente valor) {
				return valor.getNombreComercial();
			}
		};
		
		FirebaseGlobal.getClienteQuery().getQueryList().addListener(new ListChangeListener<Cliente>() {
			@Override
			public void onChanged(Change<? extends Cliente> c) {
				// Handles the first change block of each notification: appended clients are added,
				// and for each removed client the first selector item with the same key is
				// removed.
				if(c.next()) {
					if(c.wasAdded()) {
						for(Cliente cliente:c.getAddedSubList()) {
							clienteSelector.addItem(cliente);
						}
					}
					
					if(c.wasRemoved()) {
						for(Cliente cliente:c.getRemoved()) {
							for(int i=0; i<clienteSelector.getItems().size(); i++) {
								// Matching is by key rather than by object identity, and the break
								// limits removal to one selector item per removed client.
								if(cliente.getKey().equals(clienteSelector.getItems().get(i).getKey())) {
									clienteSelector.getItems().remove(clienteSelector.getItems().get(i));
									break;
								}
							}
						}
					}
				}
			}
		});
		
		for(Cliente cliente:FirebaseGlobal.getClienteQuery().getQueryList()) {
			clienteSelector.addItem(cliente);
		}
		
		clienteSelector.setPrefWidth(500);
	}
	
	/**
	 * Opens the drawer in the mode without a sale.
	 */
	public VentaAbonoDrawer() {
		this(null);
	}
	
	/**
	 * ventaTable must exist before initColumns adds columns to it, and setVentaData runs last so
	 * the header listener is already in place when a customer is preselected.
	 */
	public VentaAbonoDrawer(Venta v) {
		this.venta = v;
		
		ventaTable = new MaterialTable<Abono>() {
			@Override
			public void onItemClicked(Abono e, MouseEvent event) {
				if(venta==null) {
					if(e!=null) {
						if(event.getButton().equals(MouseButton.PRIMARY)) {

						}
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
		
		initClienteSelector();
		initColumns();
		
		ColorBox selectorBox = new ColorBox();
		// Its menu clears every row from the table; the button is hidden when a sale is shown.
		MaterialIconButton optionsButton = new MaterialIconButton("ic_more_vert");
		optionsButton.setOnClick(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				MaterialDropdownMenu menu = new MaterialDropdownMenu(optionsButton);
				menu.addItem(new MaterialDropdownMenuItem("Limpiar lista", "ic_delete", true) {
					
					@Override
					public void onItemClick() {
						ventaTable.removeAllItems();
					}
				});
				menu.unhide();
			}
		});
		
		// Opens the customer dropdown with no follow-up action; hidden for an existing sale.
		MaterialIconButton iconButton = new MaterialIconButton("ic_edit");
		if(venta!=null) {
			iconButton.setManaged(false);
			iconButton.setVisible(false);
		}
		iconButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				MaterialDropdownMenu selectDialog = getSelectClienteDialog(iconButton, null);
				selectDialog.unhide();
			}
		});
		iconButton.setColorCode(MaterialColor.material.WHITE);
		
		clienteField = new MaterialDisplayText("Selecciona un cliente");
		// A null customer calls the whenClienteNull hook instead of changing the text, so the
		// header keeps the previous name unless the hook changes it.
		selectedClienteProperty().addListener(new ChangeListener<Cliente>() {
			@Override
			public void changed(ObservableValue<? extends Cliente> observable, Cliente oldValue,
					Cliente newValue) {
				if(newValue!=null) {
					clienteField.setText(newValue.getNombreComercial());
				}
				else {
					whenClienteNull();
				}
			}
		});
		clienteField.setColorCode(MaterialColor.material.WHITE);
		clienteField.setFontSize(24);
		
		mainPane = new BorderPane();
		
		VBox ventaBox = new VBox(ventaTable);
		ventaBox.setPadding(new Insets(16));
		
		clienteField.setPadding(new Insets(0, 0, 0, 12));
		// Grows to take spare width, pushing idField and the options button to the right edge.
		HBox spanBox = new HBox();
		HBox.setHgrow(spanBox, Priority.ALWAYS);
		
		MaterialDisplayText idField = new MaterialDisplayText("");
		if(venta!=null) {
			idField.setText(venta.getKey());
			idField.setColorCode(new MaterialColor("#BBDEFB"));
			idField.setFontWeight(FontWeight.MEDIUM);
			idField.setPadding(new Insets(0, 12, 0, 0));
			idField.setFontSize(22);
		}
		
		VBox cBox = new VBox();
		cBox.getChildren().addAll(new HBox(iconButton, clienteField, spanBox, idField, optionsButton));
		cBox.setPadding(new Insets(12));
		selectorBox.getChildren().add(cBox);
		
		// Tabs are added in the order General, Status, Artículos, so indexes 0, 1 and 2 match the
		// fields assigned below.
		if(venta!=null) {
			tabs = new MaterialTabs(true);
			tabs.addTab("General");
			tabs.addTab("Status");
			tabs.addTab("Artículos");
			
			generalTab = tabs.getTabAt(0);
			statusTab = tabs.getTabAt(1);
			articulosTab = tabs.getTabAt(2);
			articulosTab.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					mainPane.setCenter(ventaBox);
				}
			});
			generalTab.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// A new VentaFinishedInfo is built on every click, so the panel is recreated
					// each time the tab is chosen.
					mainPane.setCenter(new VentaFinishedInfo(venta, mainPane));
				}
			});
			statusTab.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					mainPane.setCenter(new VentaStatusInfo(venta));
				}
			});
		
			// The sale's total import, formatted with the shared currency format.
			MaterialDisplayText data = new MaterialDisplayText(Focus.moneda.format(venta.getArmado().getImporteTotal()));
			HBox span = new HBox();
			HBox.setHgrow(span, Priority.ALWAYS);
			
			MaterialIconButton pdfButton = new MaterialIconButton();
			pdfButton.setOnClick(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// The PDF and print buttons make the same report call and differ only in the
					// output mode constant.
					R.reports.printRealVentaReport(venta, R.reports.PDF, false);
				}
			});
			pdfButton.setIcon("/ic_pdf.png");
			
			MaterialIconButton printButton = new MaterialIconButton();
			printButton.setOnClick(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					R.reports.printRealVentaReport(venta, R.reports.IMPRESION, false);
				}
			});
			printButton.setIcon("/ic_print.png");
			
			HBox dataBox = new HBox(data, span, pdfButton, printButton);
			selectorBox.getChildren().add(dataBox);
			dataBox.setPadding(new Insets(0, 20, 0, 20));
			data.setFontWeight(FontWeight.MEDIUM);
		
			MaterialColor color = new MaterialColor("#FFF59D");
			data.setColorCode(color);
			
			// With a sale, the drawer starts showing the general info panel.
			mainPane.setCenter(new VentaFinishedInfo(venta, mainPane));
		}
		
		// The header takes the sale's color code, or a fixed teal hex when there is no sale.
		selectorBox.setMinHeight(106);
		if(venta!=null) {
			selectorBox.setColor(venta.getColorCode().getStandardWebCode());
		}
		else {
			selectorBox.setColor("#009688");
		}
			
		ventaTable.setPrefHeight(1080);

		setRight();

		VBox box = new VBox();
		
		if(venta!=null) {
			optionsButton.setManaged(false);
			optionsButton.setVisible(false);
		}

		// Without a sale there are no tabs, so the table is placed in the center at once.
		if(venta==null) {
			mainPane.setCenter(ventaBox);
		}
		box.getChildren().addAll(selectorBox, mainPane);
		getChildren().add(box);
		
		setDrawerWidth(420);
		
		// Preselects the sale's customer, which through the listener above fills the header name.
		setVentaData(venta);
	}
	
	/**
	 * Throws NullPointerException when the drawer was built without a sale, since the tab fields
	 * are then null; the same holds for the other tab methods.
	 */
	public boolean isGeneralSelected() {
		return generalTab.isSelected();
	}
	
	public void selectGeneralTab() {
		generalTab.select();
	}
	
	public void selectArticulosTab() {
		articulosTab.select();
	}
	
	public void selectStatusTab() {
		statusTab.select();
	}
	
	public boolean isArticulosSelected() {
		return articulosTab.isSelected();
	}
	
	public boolean isStatusSelected() {
		return statusTab.isSelected();
	}
	
	public Venta getVenta() {
		return venta;
	}
	
	public MaterialTable<Abono> getVentaTable() {
		return ventaTable;
	}
	
	/**
	 * Called when the selected customer becomes null; does nothing here, and being public it can
	 * be overridden to react.
	 */
	public void whenClienteNull(){}
	
	/**
	 * Builds five columns: the first four read the row's id, description, cantidad and importe
	 * properties through PropertyValueFactory, and the last receives the whole row object.
	 */
	private void initColumns() {
		MaterialTableColumn idColumn = new MaterialTableColumn("ID");
		idColumn.setMinWidth(70);
		idColumn.setCellValueFactory(new PropertyValueFactory("id"));
		
		MaterialTableColumn nameColumn = new MaterialTableColumn("Descripción");
		nameColumn.setPrefWidth(400);
		nameColumn.setCellValueFactory(new PropertyValueFactory("description"));
		
		MaterialTableColumn cantidadColumn = new MaterialTableColumn("C.");
		cantidadColumn.setPrefWidth(60);
		cantidadColumn.setCellValueFactory(new PropertyValueFactory("cantidad"));
		
		MaterialTableColumn importeColumn = new MaterialTableColumn("Importe");
		importeColumn.setMinWidth(100);
		importeColumn.setCellValueFactory(new PropertyValueFactory("importe"));	
		
		// Each cell clears its text when empty or null, so reused cells never keep a value from a
		// previous row.
		idColumn.setCellFactory(column -> {
			  TableCell<Article, String> cell = new TableCell<Article, String>() {
			    @Override
			    protected void updateItem(String item, boolean empty) {
			      super.updateItem(item, empty);

			      if(item != null && !empty) {
			    	setStyle("-fx-text-fill: "+MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:15px;");
			        setText(item);
			      }else {
			        setText(null);
			      }
			    }
			  };
			  return cell;
		});
		
		nameColumn.setCellFactory(column -> {
			  TableCell<Article, String> cell = new TableCell<Article, String>() {
			    @Override
			    protected void updateItem(String item, boolean empty) {
			      super.updateItem(item, empty);

			      if(item != null && !empty) {
			    	setStyle("-fx-font-size:17px;");
			        setText(item);
			      }else {
			        setText(null);
			      }
			    }
			  };
			  return cell;
		});
		
		cantidadColumn.setCellFactory(column -> {
			  TableCell<Article, Long> cell = new TableCell<Article, Long>() {
			    @Override
			    protected void updateItem(Long item, boolean empty) {
			      super.updateItem(item, empty);

			      if(item != null && !empty) {
				      setStyle("-fx-text-fill: "+MaterialColor.material.TEAL.getStandardWebCode()+"; -fx-font-size:16px;");
			          // The Long is turned into text by concatenation, so 3 shows as "3".
			          setText(item+"");
			        }else {
			          setText(null);
			        }
			      }
			  };
			  return cell;
		});
		
		importeColumn.setCellFactory(column -> {
			  TableCell<Article, Double> cell = new TableCell<Article, Double>() {
			    @Override
			    protected void updateItem(Double item, boolean empty) {
			      super.updateItem(item, empty);

			      if(item != null && !empty) {
			        // Amounts use the same currency format as the header total.
			        setText(Focus.moneda.format(item));
			      }else {
			        setText(null);
			      }
			    }
			  };
			  return cell;
		});
		
		// The whole row object is wrapped as the cell value so one cell can read several fields
		// and watch its properties.
		TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn("Artículo");
		parentColumn.setPrefWidth(300);
		parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper(cellData.getValue()));
		parentColumn.setCellFactory(column -> {
			return new TableCell<ArticleSale, ArticleSale>() {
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
					// Only the two-line VBox graphic is shown, never the cell's own text.
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				}
				
				private final Label createLabel(String color) {
					Label label = new Label();
					VBox.setVgrow(label, Priority.ALWAYS);
					label.setMaxWidth(java.lang.Double.MAX_VALUE);
					label.setAlignment(Pos.CENTER);
					return label;
				}
				
				@Override
				public void updateItem(ArticleSale article, boolean empty) {
					// A null article clears the graphic; the empty flag is not checked separately.
					if(article==null) {
						setGraphic(null);
					}
					else {
						// Removing before adding keeps changeListener registered at most once per
						// property when updateItem runs again for the same article.
						article.descriptionProperty().removeListener(changeListener);
						article.precioProperty().removeListener(changeListener);
						article.descriptionProperty().addListener(changeListener);
						article.precioProperty().addListener(changeListener);

						nameLabel.setText(article.getDescription());
						// The second line shows the article's price import in currency format,
						// under the description.
						parentLabel.setText("Importe precio: "+Focus.moneda.format(article.getImportePrecio()));
						setGraphic(graphic);
					}
				}
			};
		});
		
		// The raw TableColumn casts let columns with different generic types go into the table's
		// column list.
		ventaTable.getTable().getColumns().addAll((TableColumn) idColumn, (TableColumn) nameColumn, (TableColumn) cantidadColumn, (TableColumn) importeColumn, (TableColumn) parentColumn);
	}
	
	/**
	 * Searches the shared client list for the first client whose key equals the sale's client id;
	 * no match or a null sale leaves the selection unchanged.
	 */
	private void setVentaData(Venta v) {
		if(v!=null) {
			for(Cliente cliente:FirebaseGlobal.getClienteQuery().getQueryList())
				if(cliente.getKey().equals(v.getCliente().getId())) {
					setSelectedCliente(cliente);
					break;
				}
		}
	}
	
	/**
	 * The property is created with this drawer as its bean and the name selectedCliente.
	 */
	public ObjectProperty<Cliente> selectedClienteProperty() {
		if(selectedCliente==null) {
			selectedCliente = new SimpleObjectProperty<Cliente>(this, "selectedCliente");
		}
		return selectedCliente;
	}
	
	public Cliente getSelectedCliente() {
		return selectedClienteProperty().get();
	}
	
	public void setSelectedCliente(Cliente c) {
		selectedClienteProperty().set(c);
	}
	
	/**
	 * Builds a dropdown anchored to node that holds the shared clienteSelector and a Continuar
	 * button. With a selection, the button stores the customer, runs accion when it is not null
	 * and hides the menu; without one it shows a toast and the menu stays open.
	 */
	public MaterialDropdownMenu getSelectClienteDialog(Region node, EventHandler<ActionEvent> accion) {
		MaterialLabel clienteLabel = new MaterialLabel("Selecciona un cliente");
		// The same clienteSelector node is placed in each new menu, and JavaFX lets a node have
		// only one parent, so building a menu moves it out of any earlier one.
		VBox floatingBox = new VBox(clienteLabel, clienteSelector);
		floatingBox.setPadding(new Insets(0, 0, 12, 0));
		
		MaterialDropdownMenu menu = new MaterialDropdownMenu(node);
		
		selectCustomerButton = new RaisedButton("Continuar");
		selectCustomerButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				if(clienteSelector.getSelectionModel().getSelectedItem()!=null) {
					setSelectedCliente(clienteSelector.getSelectionModel().getSelectedItem());
					if(accion!=null) accion.handle(event);
					menu.hideMenu();
				}
				else {
					new MaterialToast("Debes seleccionar un cliente").unhide();
				}
			}
		});
		
		VBox ffloatingBox = new VBox(floatingBox, selectCustomerButton);
		ffloatingBox.setPadding(new Insets(8, 16, 8, 16));
		ffloatingBox.setAlignment(Pos.CENTER_RIGHT);
		
		menu.addNodeAsItem(ffloatingBox);
		menu.setDropdownWidth(400);
		return menu;
	}
}

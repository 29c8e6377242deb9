/*
 * Builds the purchases screen as four tabs: orders in process (purchase orders with no
 * orderStatus), received orders, a new-note tab where a provider and articles are gathered in a
 * CompraDrawer, and an order history. Each list loads a clicked Compra into its own PurchaseDrawer
 * and clears that drawer when the shown Compra is removed. Saving a new note opens a dialog for
 * credit days, type and receiving warehouse. It then saves the Compra with an autoincrement
 * callback that records the purchase on each article and prints a report, and it resets the
 * drawer. Tabs are added so that index 2 is the new note and index 3 the history, which
 * showPurchase and the tab-click handler rely on.
 */
package com.lanteria.cmcomercial.compra;

import com.lanteria.cmcomercial.Bodega;
import com.lanteria.cmcomercial.CompraHistoryList;
import com.lanteria.cmcomercial.CompraOrdenList;
import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.ObjectEvent;
import com.lanteria.cmcomercial.PurchaseDrawer;
import com.lanteria.cmcomercial.R;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleCostoDialog;
import com.lanteria.cmcomercial.articles.ArticleDialog;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.articles.NewArticleDialog;
import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.cmcomercial.venta.CompraDrawer;
import com.lanteria.material.components.FlatButton;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTabPane;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.FirebaseAutoincrementCallback;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PurchaseTabPane extends MaterialTabPane{
	
	/**
	 * Drawer beside the history list; showPurchase loads a looked-up Compra into it.
	 */
	private PurchaseDrawer historyDrawer;
	/**
	 * Assigned in the constructor; showPurchase acts only once it is set.
	 */
	private CompraHistoryList historialList;
	/**
	 * Drawer of the new-note tab: it holds the selected provider and the article table that the
	 * save button and the search dialog work on.
	 */
	private CompraDrawer drawer;
	private BorderPane ventaBorderPane;
	/**
	 * Loads the Compra found for idVenta into the history drawer, narrows the history filter to
	 * that id and switches to the history tab at index 3. It also starts the list a day before the
	 * purchase date so the purchase falls inside the shown range.
	 */
	public void showPurchase(String idVenta) {
		if(historialList!=null) {
			System.err.println("Showing venta!");
			Compra compra = FirebaseGlobal.findCompra(idVenta);
			historyDrawer.setCompra(compra);
			historialList.overrideFilterField(idVenta);
			getTabs().getTabAt(3).select();
			historialList.setStartDate(compra.getDate().getYesterday());
		}else {
			System.err.println("Historial list is still null");
		}
	}
	/**
	 * Wraps one Compra in a CompraDrawer fixed at 500 wide.
	 */
	private CompraDrawer getVentaInfo(Compra compra) {
		CompraDrawer infoDrawer = new CompraDrawer(compra);
		infoDrawer.setDrawerWidth(500);
		return infoDrawer;
	}
	/**
	 * Same as getVentaInfo but with a CompraAbonoDrawer.
	 */
	private CompraAbonoDrawer getVentaAbono(Compra compra) {
		CompraAbonoDrawer abonoDrawer = new CompraAbonoDrawer(compra);
		abonoDrawer.setDrawerWidth(500);
		return abonoDrawer;
	}
	public PurchaseTabPane() {
		setTitle("Compras");
		setIcon("/compras.png");
		// When the drawer reports no provider, the user is sent back to the first tab.
		this.drawer = new CompraDrawer() {
			@Override
			public void whenClienteNull() {
				getTabs().getTabAt(0).select();
			}
		};
		FlatButton addButton = new FlatButton("Agregar Art\u00edculo");
		addButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				showSearchDialog();
			}
		});
		MaterialFloatingButton saveButton = new MaterialFloatingButton("ic_save");
		saveButton.setOnClick(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// An article and a provider are both needed; when both are missing, the provider
				// message is the one shown.
				if(drawer.getArticlesTable().getItemList().size()<=0 || drawer.getSelectedProveedor()==null) {
					if(drawer.getSelectedProveedor()==null) {
						new MaterialToast("No ha seleccionado un cliente para la orden de venta").unhide();
					}else {
						new MaterialToast("No ha agregado ning\u00fan art\u00edculo a la venta").unhide();
					}
				}else {
					MaterialTextField dias = new MaterialTextField("D\u00edas de cr\u00e9dito");
					dias.setPadding(new Insets(8));
					dias.lockLetters();
					MaterialSelector<Bodega> almacenesSelector = new MaterialSelector<Bodega>() {
						@Override
						public String getDataString(Bodega valor) {
							return valor.getNombre();
						}
					};
					MaterialLabel labelAlmacen = new MaterialLabel("Bodega que recibir\u00e1");
					almacenesSelector.setLabel(labelAlmacen);
					// Fills the selector with the bodegas already loaded; the listener below
					// appends bodegas added to the query list afterwards.
					for(Bodega bodega : FirebaseGlobal.bodegaQuery.getQueryList()) {
						almacenesSelector.addItem(bodega);
					}
					VBox selectorVBox = new VBox(labelAlmacen, almacenesSelector);
					almacenesSelector.setPrefWidth(500);
					selectorVBox.setPadding(new Insets(8));
					FirebaseGlobal.getBodegaQuery().getQueryList().addListener(new ListChangeListener<Bodega>() {
						@Override
						public void onChanged(javafx.collections.ListChangeListener.Change<? extends Bodega> change) {
							if(change.next() && change.wasAdded()) {
								for(Bodega bod : change.getAddedSubList()) {
									almacenesSelector.addItem(bod);
								}
							}
						}
					});
					// The first bodega is preselected when any exist; with none, Registrar refuses
					// to save until one is chosen.
					if(almacenesSelector.getItems().size()>0) {
						almacenesSelector.getSelectionModel().select(0);
					}
					MaterialRadioButton facturaButton = new MaterialRadioButton("F");
					MaterialRadioButton remisionButton = new MaterialRadioButton("R");
					ToggleGroup group = new ToggleGroup();
					facturaButton.setToggleGroup(group);
					remisionButton.setToggleGroup(group);
					facturaButton.setPadding(new Insets(0, 8, 0, 0));
					// Factura starts selected, so the else-if on save picks remision only when R
					// is chosen.
					facturaButton.setSelected(true);
					remisionButton.setPadding(new Insets(0, 0, 0, 8));
					HBox cajaRadio= new HBox(facturaButton, remisionButton);
					cajaRadio.setAlignment(Pos.CENTER);
					cajaRadio.setPadding(new Insets(8));
					MaterialConfirmDialog dialog = new MaterialConfirmDialog("Registrar orden de compra", "Ingresa los d\u00edas de cr\u00e9dito, el tipo y el almac\u00e9n de esta orden de compra para el proveedor "+drawer.getSelectedProveedor().getNombreComercial()+":", "Registrar", "Cancelar") {
						@Override
						public void onPositiveButton() {
							Provider selectedCliente = drawer.getSelectedProveedor();
							// A provider and non-empty credit days are required. A warehouse must
							// be selected, and the type comes from preselected controls.
							if(selectedCliente!=null && !dias.getTrimmedText().equals("")) {
								if(almacenesSelector.getSelectionModel().getSelectedItem()==null) {
									new MaterialToast("Selecciona la bodega que recibir\u00e1 la orden de compra").unhide();
									return;
								}
								// Built from the dialog and drawer: provider spawn, whole-number
								// credit days, type, the chosen bodega and its key, and each table
								// article in table order.
								Compra venta = new Compra();
								venta.setProveedor(selectedCliente.getSpawn());
								venta.setDias(Integer.parseInt(dias.getTrimmedText()));
								if(facturaButton.isSelected()) {
									venta.setTipo(Compra.TIPO_FACTURA);
								}else if(remisionButton.isSelected()) {
									venta.setTipo(Compra.TIPO_REMISION);
								}
								venta.setBodega(almacenesSelector.getSelectionModel().getSelectedItem());
								venta.setBodegaId(almacenesSelector.getSelectionModel().getSelectedItem().getKey());
								for(int i = 0; i<drawer.getArticlesTable().getItemList().size(); i++) {
									venta.addArticle(drawer.getArticlesTable().getItemList().get(i));
								}
								// The callback gets the inserted Compra and its new key, which is
								// stored on every article the purchase contains.
								venta.saveToFirebase(true, new FirebaseAutoincrementCallback<Compra>() {
									@Override
									public void onInsertedToFirebase(String key, Compra object) {
										// Register the new purchase on every article it contains
										for(ArticleSale as : object.getArticles()) {
											Article article = FirebaseGlobal.findArticle(as.getId());
											article.addEncompra(key, as);
											article.updateToFirebase(article.enCompraProperty());
										}
										// Report printing is handed to the JavaFX application
										// thread through Platform.runLater and uses the venta
										// built above.
										Platform.runLater(new Runnable() {
											@Override
											public void run() {
												R.reports.printRealCompraReport(venta, R.reports.PDF, true);
											}
										});
									}
								});
								// The drawer is reset right after the save call without waiting
								// for the callback; the callback reads only venta and the inserted
								// object, not the drawer.
								drawer.setSelectedProveedor(null);
								drawer.getArticlesTable().removeAllItems();
								dismiss();
							}else {
								// Reached when the days field is blank, leaving the dialog open.
								new MaterialToast("Escribe los d\u00edas de cr\u00e9dito para la orden de compra al proveedor "+drawer.getSelectedProveedor().getNombreComercial()+":").unhide();
							}
						}
						@Override
						public void onDialogShown() {
						}
						@Override
						public void onDialogHidden() {
						}
						@Override
						public void onDialogKeyReleased(KeyEvent event) {
						}
						@Override
						public void onDialogKeyPressed(KeyEvent event) {
						}
					};
					// Pressing Enter in the days field submits the dialog the same way as
					// Registrar.
					dias.setOnAction(new EventHandler<ActionEvent>() {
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

		BorderPane aprobadosPane = new BorderPane();
		aprobadosPane.setPadding(new Insets(16));
		
		this.ventaBorderPane = new BorderPane();
		PurchaseDrawer processDrawer = new PurchaseDrawer(aprobadosPane);
		PurchaseDrawer finishedDrawer = new PurchaseDrawer(this.ventaBorderPane);
		// Lists only orders whose orderStatus is null, so notes from NotaCompraDialog, which sets
		// it to "finished", never show as in process.
		CompraOrdenList aprobadosList = new CompraOrdenList(R.firebase.getPurchaseOrderReference().orderByChild("orderStatus").equalTo(null)) {
			@Override
			public void onCompraClicked(Compra compra, MouseEvent event) {
				processDrawer.setCompra(compra);
			}

			// Clears the process drawer when the removed Compra is the one it shows, matched by
			// key.
			@Override
			public void onCompraRemoved(Compra compra) {
				if(processDrawer.getCompra()!=null) {
					if(compra.getKey().equals(processDrawer.getCompra().getKey())) {
						processDrawer.setCompra(null);
					}
				}
			}
		};
		CompraFinishedList porRevisarList = new CompraFinishedList() {
			@Override
			public void onCompraClicked(Compra compra, MouseEvent event) {
				finishedDrawer.setCompra(compra);
			}

			// Same key match as the process list, for the received-orders drawer.
			@Override
			public void onCompraRemoved(Compra compra) {
				if(finishedDrawer.getCompra()!=null && compra.getKey().equals(finishedDrawer.getCompra().getKey())) {
					finishedDrawer.setCompra(null);
				}
			}
		};
		BorderPane historialPane = new BorderPane();
		this.historyDrawer = new PurchaseDrawer(historialPane);
		historialPane.setPadding(new Insets(16));
		historialPane.setRight(historyDrawer);
		// Clicking a history entry loads it into the history drawer, the same drawer showPurchase
		// fills.
		this.historialList = new CompraHistoryList() {
			@Override
			public void onCompraClicked(Compra compra, MouseEvent event) {
				historyDrawer.setCompra(compra);
			}
		};
		historialPane.setCenter(historialList);
		aprobadosPane.setRight(processDrawer);
		this.ventaBorderPane.setCenter(porRevisarList);
		this.ventaBorderPane.setPadding(new Insets(16));
		this.ventaBorderPane.setRight(finishedDrawer);
		aprobadosPane.setCenter(aprobadosList);
		
		MaterialFloatingButton aprobarButton = new MaterialFloatingButton("");
		aprobarButton.setIcon("/verified.png");
		aprobarButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
			}
		});
		MaterialTooltip aprobarTooltip = new MaterialTooltip(aprobarButton);
		aprobarTooltip.setText("Aprobar orden de venta");
		
		// Added first and second, these tabs take indices 0 and 1; the new note and the history
		// then become 2 and 3.
		addTab("\u00d3rdenes en proceso", aprobadosPane);
		addTab("\u00d3rdenes recibidas", this.ventaBorderPane);
		
		BorderPane newOrderPane = new BorderPane();
		MaterialTextField searchText = new MaterialTextField("Busca por descripci\u00f3n");
		searchText.setPrefWidth(400);
		searchText.allowEverything();
		MaterialFloatingButton FAB = new MaterialFloatingButton("ic_plus");
		FAB.setOnClick(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				new NewArticleDialog().unhide();
			}
		});
		FAB.setColorCode(MaterialColor.material.GREEN);
		searchText.setPadding(new Insets(16));
		FAB.setPadding(new Insets(16));
		newOrderPane.setRight(drawer);
		addTab("Nueva nota", newOrderPane, saveButton);
		addTab("Historial de \u00f3rdenes", historialPane);
		// Handles clicks on the new-note tab header; focus moves to the search field before the
		// provider check.
		getTabs().getTabAt(2).setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				searchText.requestFocus();
				// A provider has to be chosen before the new order tab can be opened
				if(!(getTabs().getSelectedTabIndex()==2) && drawer.getSelectedProveedor()==null) {
					// Reselecting the current tab keeps the user where they are while the provider
					// dropdown, anchored at tab 2, is open; choosing a provider then opens tab 2
					// and focuses the search field.
					getTabs().getTabAt(getTabs().getSelectedTabIndex()).select();
					MaterialDropdownMenu selectDialog = drawer.getSelectClienteDialog(getTabs().getTabAt(2), new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							getTabs().getTabAt(2).select();
							searchText.requestFocus();
						}
					});
					selectDialog.unhide();
				}else {
					getTabs().getTabAt(2).select();
				}
			}
		});
	}
	
	/**
	 * Adds an article with a quantity to the new-note table, merging with a row whose id matches
	 * ignoring case: adding 3 of "a1" when "A1" holds 2 leaves one row with 5.
	 */
	private void addItemToCompraList(Article article, int cantidad) {
		ArticleSale art = article.getArticleSale();
		art.setCantidad(cantidad);
		boolean add = true;
		for(ArticleSale a : drawer.getArticlesTable().getItemList()) {
			if(a.getId().equalsIgnoreCase(art.getId())) {
				a.setCantidad(a.getCantidad()+art.getCantidad());
				add = false;
				break;
			}
		}
		if(add) {
			drawer.getArticlesTable().addItem(art);
		}
	}
	@Override
	public EventHandler<KeyEvent> getWhenKeyPressed() {
		return new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				if(event.getCode().equals(KeyCode.SPACE)) {
					showSearchDialog();
				}
			}
		};
	}
	@Override
	public void onPaneShown() {
		
	}
	
	/**
	 * Opens the shared article dialog; the picked Article arrives as an ObjectEvent, and its
	 * ArticleSale goes through ArticleCostoDialog so its cost is set before the row is added.
	 */
	private void showSearchDialog() {
		ArticleDialog.getGlobalArticleDialog(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				Article selected = (Article) ((ObjectEvent)event).getObject();
				ArticleSale onSale = selected.getArticleSale();
				// A sale already in the table is rejected with a toast here, unlike
				// addItemToCompraList, which merges quantities.
				if(!drawer.getArticlesTable().getTable().getItems().contains(onSale)) {
					ArticleCostoDialog dialog = new ArticleCostoDialog(onSale) {
						@Override
						public void onArticleSet(ArticleSale set) {
							drawer.getArticlesTable().addItem(set);
						}
					};
					dialog.unhide();
				}else {
					new MaterialToast("El art\u00edculo ya est\u00e1 en la lista").unhide();
				}
			}
		}).unhide();
	}
}

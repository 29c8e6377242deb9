/*
 * Shows one purchase order (Compra) in a JavaFX side drawer: a supplier header and a General tab
 * with totals, user, invoice links, status and articles, plus an Abonos tab with payments and a
 * progress bar. Setting the compra property swaps the drawer between an empty placeholder and the
 * main layout. It then calls fillData and moves dataListener from the old compra's ingreso,
 * statusChanges and abonos properties to the new one's, so later changes refill the view on the
 * JavaFX thread. Invoices can be added as typed folios or CFDI XML and PDF files, which are
 * uploaded to Cloud Storage and recorded under /purchases/<key> in the Firebase database. Every
 * node fillData writes to is created by the lazy layout getters, so showMain has to build the
 * layout before the first fillData.
 */
package com.lanteria.cmcomercial;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.firebase.cloud.StorageClient;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.articles.ArticleSale;
import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.cmcomercial.users.UserAccess;
import com.lanteria.cmcomercial.venta.SaleDrawer;
import com.lanteria.easyxml.XMLReader;
import com.lanteria.easyxml.XMLTag;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTable;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextArea;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.Firebase;
import com.lanteria.material.utils.FirebaseUpdateCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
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
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.WindowEvent;

import org.velvezo.Focus;

/**
 * The drawer's children are always exactly one pane, either getEmptyPane or the cached
 * getMainLayout; showEmpty and showMain swap between them without rebuilding either.
 */
public class PurchaseDrawer extends MaterialStandardDrawer {

	private MaterialDisplayText margenText;

	/// Buttons
	private RaisedButton armadoButton;

	private RaisedButton envioButton;

	private RaisedButton entregaButton;

	private RaisedButton retornoButton;

	/**
	 * Reassigned by every getAbonoTable call, but that runs only once, from the cached
	 * getAbonoLayout, so fillData fills the same table instance that is on screen.
	 */
	private MaterialTable<Abono> abonoTable;

	/**
	 * Lazily built by getProgressBox; it holds balanceBar, saldoText and porcentajeText, which
	 * fillData updates for the current compra.
	 */
	private HBox progressBox;

	private MaterialDisplayText saldoText;

	private MaterialDisplayText porcentajeText;

	private MaterialProgressBar balanceBar;

	/**
	 * One raw listener instance is shared by all three watched properties and by every compra
	 * shown, so compraProperty can remove it by identity from the previous compra. The refill is
	 * posted with Platform.runLater so the UI work runs on the JavaFX application thread,
	 * whichever thread fires the change.
	 */
	private ChangeListener dataListener = new ChangeListener() {
		@Override
		public void changed(ObservableValue observable, Object oldValue, Object newValue) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					System.out.println("Escuchado");
					// Reads the compra current at run time rather than the changed value, so the
					// same handler serves ingreso, statusChanges and abonos changes alike.
					fillData(getCompra());
				}
			});
		}
	};

	private RaisedButton autorizarButton;

	private RaisedButton processButton;

	/**
	 * Created lazily by compraProperty together with the listener that drives the whole view; the
	 * constructor calls setCompra, so it exists from then on.
	 */
	private ObjectProperty<Compra> compra;

	/**
	 * Sum of getImportePrecio over the rows of whichever article table last added or removed a
	 * row; both tables overwrite it.
	 */
	private DoubleProperty total;

	private Pane emptyPane;

	/**
	 * Filled by fillData with the ingreso's articles when an ingreso exists, otherwise with the
	 * compra's own articles.
	 */
	private MaterialTable<ArticleSale> compraTable;

	private MaterialTable<ArticleSale> retornoTable;

	private HBox totalBox;

	private MaterialDisplayText totalText;

	private HBox totalPorCobrarBox;

	private MaterialDisplayText totalPorCobrarText;

	private HBox totalRetornoBox;

	private MaterialDisplayText totalRetornoText;

	private HBox totalRetornoBoxGeneral;

	private MaterialDisplayText totalRetornoTextGeneral;

	private BorderPane mainLayout;

	private MaterialDisplayText clienteNameText;

	private MaterialDisplayText idText;

	/**
	 * Tab 0 is General and tab 1 is Abonos; fillData hides or shows the Abonos tab by index 1.
	 */
	private MaterialTabs tabs;

	private VBox abonoLayout;

	private VBox generalLayout;

	private CompraStatusBox compraStatus;

	/**
	 * Holds at most one workflow button (Autorizar, Solicitud or Ingreso), chosen by fillData from
	 * the compra's recorded status changes.
	 */
	private HBox statusButtonPane;

	private VBox retornoLayout;

	private MaterialDisplayText usuarioText;

	private MaterialDisplayText facturaText;

	/**
	 * Holds one Hyperlink per invoice folio; fillData shows either this box or facturaText, never
	 * both.
	 */
	private FlowPane factoBox;

	private MaterialIconButton addFact;

	/**
	 * Host BorderPane passed to the constructor; the Ingreso button swaps its center for an
	 * IngresoPane.
	 */
	private BorderPane superBorder;
	
	/**
	 * Asks whether the order was placed with the supplier; on Sí it records "procesada" locally
	 * and then pushes status and statusChanges to Firebase as two updates. Once statusChanges hold
	 * that entry and fillData runs again, the status pane moves on from this button to the Ingreso
	 * button.
	 */
	private void processDialog(Compra venta) {
		MaterialConfirmDialog dialog = new MaterialConfirmDialog("Orden de compra procesada",
				"¿Ya se levantó el pedido de la orden de compra al proveedor " + venta.getProveedor().getName() + "?", "Sí", "No") {
			@Override
			public void onPositiveButton() {
				// updateStatus runs first so that both properties carry the new state when they
				// are sent in the next two calls.
				venta.updateStatus("procesada");
				venta.updateToFirebase(venta.statusProperty());
				venta.updateToFirebase(venta.statusChangesProperty());
				new MaterialToast("Proceso de orden registrado").unhide();
				dismiss();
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
		dialog.unhide();
	}
	
	/**
	 * Confirms authorization of the order; on Autorizar it records "autorizada" and pushes status
	 * and statusChanges. After a refill, fillData shows the Solicitud button instead and reveals
	 * the Abonos tab, which is hidden until this entry exists.
	 */
	private void authorizeDialog(Compra venta) {
		MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de compra",
				"¿Estás seguro de autorizar la orden de compra al proveedor " + venta.getProveedor().getName() + "?", "Autorizar", "Cancelar") {
			@Override
			public void onPositiveButton() {
				venta.updateStatus("autorizada");
				venta.updateToFirebase(venta.statusProperty());
				venta.updateToFirebase(venta.statusChangesProperty());
				new MaterialToast("Orden autorizada").unhide();
				dismiss();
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
		dialog.unhide();
	}

	/**
	 * Lazily builds the balance row: a money icon beside a column made of the progress bar over a
	 * line that holds saldoText on the left and porcentajeText on the right. The text and bar
	 * fields it creates are the ones fillData writes, so it must run before any fill.
	 */
	public Pane getProgressBox() {
		if (progressBox == null) {
			MaterialDisplayText saldoLabel = new MaterialDisplayText("Balance");

			MaterialIconButton iconSaldo = new MaterialIconButton();
			iconSaldo.setIcon("/ic_money.png");
			iconSaldo.setColorCode(MaterialColor.material.GREEN);

			saldoLabel.setMinWidth(100);
			saldoLabel.setPadding(new Insets(0, 12, 0, 0));

			saldoText = new MaterialDisplayText("");
			porcentajeText = new MaterialDisplayText("");

			balanceBar = new MaterialProgressBar();

			porcentajeText.setFontSize(19);
			balanceBar.setDeter();

			porcentajeText.setColorCode(MaterialColor.material.BLACK_87);

			saldoText.setFontSize(16);
			saldoText.setColorCode(MaterialColor.material.BLACK_54);

			// Empty HBox with Hgrow ALWAYS takes all spare width, pushing porcentajeText to the
			// right edge of moneyBox.
			HBox xs = new HBox();
			HBox.setHgrow(xs, Priority.ALWAYS);
			HBox moneyBox = new HBox(saldoText, xs, porcentajeText);

			progressBox = new HBox(iconSaldo, new VBox(balanceBar, moneyBox));
		}
		return progressBox;
	}

	/**
	 * Builds the payments table without checking for an existing one. Clicking an active payment
	 * opens a one-item menu to cancel it; each row renders a whole Abono in a single graphic cell.
	 */
	public MaterialTable<Abono> getAbonoTable() {
		abonoTable = new MaterialTable<Abono>() {
			@Override
			public void onItemClicked(Abono e, MouseEvent event) {
				// Cancelled payments open no menu, so a payment cannot be cancelled a second time
				// from here.
				if (e.getCancelado()) {
					return;
				}
				MaterialDropdownMenu editAbonoMenu = new MaterialDropdownMenu((Region) event.getSource());
				editAbonoMenu.addItem(new MaterialDropdownMenuItem("Cancelar abono") {
					@Override
					public void onItemClick() {
						// Hands the payment, the COMPRA kind and the current compra to
						// Abono.cancelAbonoCompra; any resulting change to the compra's abonos
						// reaches this table through dataListener and fillData.
						Abono.cancelAbonoCompra(e, Abono.COMPRA, getCompra());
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

		abonoTable.getTable().setPrefHeight(1080);
		TableColumn<Abono, Abono> parentColumn = new TableColumn<>("Lista de abonos");
		parentColumn.setPrefWidth(380);
		// The cell value is the Abono itself rather than one field, so a single cell can lay out
		// amount, date, bank, user and state together.
		parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
		// Each cell builds its labels once in the instance initializer and only changes their text
		// and visibility in updateItem, because JavaFX reuses cells across rows.
		parentColumn.setCellFactory(column -> new TableCell<Abono, Abono>() {
			private VBox graphic = new VBox();
			private MaterialDisplayText nameLabel = new MaterialDisplayText("");
			private MaterialDisplayText parentLabel;
			private MaterialDisplayText canceladoLabel;
			private MaterialDisplayText pagoLabel = new MaterialDisplayText("");
			private MaterialDisplayText usuarioLabel;
			private MaterialDisplayText bancoLabel;
			{
				pagoLabel.setColorCode(MaterialColor.material.GREEN);
				canceladoLabel = new MaterialDisplayText("Cancelado");
				canceladoLabel.setColorCode(MaterialColor.material.RED);
				canceladoLabel.setFontSize(15);
				canceladoLabel.setFontWeight(FontWeight.MEDIUM);
				canceladoLabel.setPadding(new Insets(6));
				pagoLabel.setFontSize(18);
				nameLabel.setFontSize(16);
				nameLabel.setColorCode(MaterialColor.material.BLACK_87);
				parentLabel = new MaterialDisplayText("");
				parentLabel.setFontSize(16);
				usuarioLabel = new MaterialDisplayText("");
				bancoLabel = new MaterialDisplayText("");
				pagoLabel.setFontWeight(FontWeight.MEDIUM);
				usuarioLabel.setPadding(new Insets(8));
				usuarioLabel.setColorCode(MaterialColor.material.ORANGE);
				usuarioLabel.setFontSize(13);
				bancoLabel = new MaterialDisplayText("");
				bancoLabel.setColorCode(MaterialColor.material.CYAN);
				bancoLabel.setFontSize(13);
				bancoLabel.setPadding(new Insets(6));
				usuarioLabel.setPadding(new Insets(6));
				parentLabel.setColorCode(MaterialColor.material.BLUE);
				// Three lines per payment: amount on top, then date next to the hour, then bank,
				// registering user and the red Cancelado tag.
				graphic.getChildren().addAll(pagoLabel, new HBox(nameLabel, parentLabel), new HBox(bancoLabel, usuarioLabel, canceladoLabel));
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
				// A null item means an empty or recycled cell; clearing the graphic stops a reused
				// cell from showing another payment's data.
				if (article == null) {
					setGraphic(null);
				} else {
					// Active payments show getCantidadAbonada with the Cancelado tag hidden,
					// cancelled ones show getCantidadCancelada with it visible; both branches set
					// the visibility because a reused cell may still carry the other state.
					if (!article.getCancelado()) {
						canceladoLabel.setVisible(false);
						pagoLabel.setText(Focus.moneda.format(article.getCantidadAbonada()));
					} else {
						canceladoLabel.setVisible(true);
						pagoLabel.setText(Focus.moneda.format(article.getCantidadCancelada()));
					}
					nameLabel.setText(article.getDate().getFullSpanishDate());
					parentLabel.setText(article.getHour().getAndroidLikeFormat());
					bancoLabel.setText("Cuenta: " + article.getBanco().getNombre());
					usuarioLabel.setText("Registró: " + article.getUser().getName());
					setGraphic(graphic);
				}
			}
		});
		
		abonoTable.getTable().getColumns().addAll(parentColumn);

		return abonoTable;
	}

	/**
	 * Lazily builds the Ingreso button and registers it with an AppFunction for "compras/ingreso";
	 * fillData shows it once an order is authorized and processed but not yet received or
	 * cancelled.
	 */
	private RaisedButton getIngresoButton() {
		if (armadoButton == null) {
			armadoButton = new RaisedButton("Ingreso de orden");
			armadoButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// Show the entry pane in the center and keep the current content hidden on the left
					if (superBorder != null && superBorder.getCenter() != null && superBorder.getLeft() == null) {
						// The left slot must be empty, so a second click while an entry pane is
						// open does nothing, and with no host BorderPane the button does nothing
						// at all.
						Node node = superBorder.getCenter();
						superBorder.setCenter(new IngresoPane(getCompra()));
						superBorder.setLeft(node);
						// Unmanaged and invisible, the previous center keeps its place in the left
						// slot without taking any layout space.
						node.setManaged(false);
						node.setVisible(false);
					}
				}
			});
			AppFunction ingres = new AppFunction("compras/ingreso");
			ingres.setNode(armadoButton);
		}
		return armadoButton;
	}
	
	/**
	 * Lazily builds the Autorizar button, whose access path comes from UserAccess.AUTH_COMPRAS;
	 * the click acts on whichever compra is current at that moment.
	 */
	private RaisedButton getAutorizarButton() {
		if (autorizarButton == null) {
			autorizarButton = new RaisedButton("Autorizar orden");
			autorizarButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					authorizeDialog(getCompra());
				}
			});
			AppFunction aut = new AppFunction(UserAccess.AUTH_COMPRAS.getPath());
			aut.setNode(autorizarButton);
		}
		return autorizarButton;
	}
	
	/**
	 * Lazily builds the Solicitud button registered under "compras/procesar"; it opens
	 * processDialog for the compra current at click time.
	 */
	private RaisedButton getProcessButton() {
		if (processButton == null) {
			processButton = new RaisedButton("Solicitud de orden");
			processButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					processDialog(getCompra());
				}
			});
			AppFunction funct = new AppFunction("compras/procesar");
			funct.setNode(processButton);
		}
		return processButton;
	}

	/**
	 * Builds a new margin row on each call and points margenText at its text, starting from
	 * Focus.porcentaje of 0 beside a light blue icon with a tooltip.
	 */
	private Pane getMargenBox() {
		margenText = new MaterialDisplayText("");
		margenText.setText(Focus.porcentaje.format(0));
		margenText.setColorCode(MaterialColor.material.BLACK_87);
		margenText.setFontSize(16);
		MaterialIconButton margenButton = new MaterialIconButton();
		margenButton.setIcon("/ic_ganancia.png");
		margenButton.setColorCode(MaterialColor.material.LIGHT_BLUE);
		new MaterialTooltip("Margen de ganancia", margenButton);
		HBox margenBox = new HBox(margenButton, margenText);
		margenBox.setAlignment(Pos.CENTER_LEFT);
		margenBox.setPadding(new Insets(0, 8, 0, 8));
		return margenBox;
	}

	/**
	 * Copies one compra into every widget of the main layout, in this order: header texts, invoice
	 * area, id and status box, both tables, the totals and balance, the workflow button and the
	 * Abonos tab visibility. It needs a non-null compra and the layout already built by showMain,
	 * and it is safe to call repeatedly because each list it fills is cleared first.
	 */
	private void fillData(Compra compra) {

		clienteNameText.setText(compra.getProveedor().getName());
		usuarioText.setText(compra.getUser().getName());
		
		// Links from the previous fill are removed so a refill does not stack duplicate
		// hyperlinks.
		factoBox.getChildren().clear();
		
		// A "factura" compra gets the add-invoice button and a "remision" compra hides it; any
		// other tipo leaves facturaText and addFact as the previous fill set them.
		if (compra.getTipo().equalsIgnoreCase("factura")) {
			facturaText.setText("Factura");
			addFact.setVisible(true);
			addFact.setManaged(true);
		} else if (compra.getTipo().equalsIgnoreCase("remision")) {
			facturaText.setText("Remisión");
			addFact.setVisible(false);
			addFact.setManaged(false);
		}

		// With entries in facturaMap, each key becomes a clickable link and facturaText is hidden
		// and unmanaged, though it still receives the joined list, e.g. keys A-1 and A-2 give
		// "A-1, A-2".
		if (compra.getFacturaMap().keySet().size() > 0) {
			facturaText.setVisible(false);
			factoBox.setManaged(true);
			factoBox.setVisible(true);
			facturaText.setManaged(false);
			String value = "";
			Set<String> fKeys = compra.getFacturaMap().keySet();
			int counter = 0;
			for (String fKey : fKeys) {
				Hyperlink hyper = new Hyperlink();
				hyper.setStyle(hyper.getStyle() + " -fx-border-color: transparent; -fx-font-size: 16px;");
				hyper.setOnAction(getLinkHandler(fKey, hyper));
				hyper.setText(fKey);
				// Separator on all keys but the last: with three keys, counter values 0 and 1
				// append ", " and counter 2 appends the bare key.
				if (counter < fKeys.size() - 1) {
					value += fKey + ", ";
				} else {
					value += fKey;
				}
				counter++;
				factoBox.getChildren().add(hyper);
				hyper.setPadding(new Insets(2, 4, 2, 4));
			}
			facturaText.setText(value);
		} else if (compra.getFolioFactura() != null) {
			facturaText.setVisible(false);
			factoBox.setManaged(true);
			factoBox.setVisible(true);
			facturaText.setManaged(false);
			Hyperlink hyper = new Hyperlink();
			hyper.setStyle(hyper.getStyle() + " -fx-border-color: transparent; -fx-font-size: 16px;");
			hyper.setOnAction(getLinkHandler(compra.getFolioFactura(), hyper));
			hyper.setText(compra.getFolioFactura());
			factoBox.getChildren().add(hyper);
			hyper.setPadding(new Insets(2, 4, 2, 4));
		} else {
			facturaText.setVisible(true);
			facturaText.setManaged(true);
			factoBox.setVisible(false);
			factoBox.setManaged(false);			
		}

		idText.setText(compra.getKey());
		compraStatus.setCompra(compra);
		// Both tables are emptied before refilling so a refresh replaces rows rather than
		// appending; the article table's row listener recomputes total as this happens.
		compraTable.removeAllItems();
		abonoTable.removeAllItems();
		abonoTable.addItems(compra.getAbonos());
		// The amount owed comes from the ingreso's importeTotal when an ingreso exists, else from
		// totalManual when it is positive, else from the compra's importeTotal. For example, 250
		// paid against 1000 sets the bar to 0.25, the percentage to 25 and saldoText to "250 de
		// 1000" in Focus.moneda format.
		if (compra.getIngreso() != null) {
			totalPorCobrarText.setText(Focus.moneda.format(compra.getIngreso().getImporteTotal()));
			balanceBar.setProgress(compra.getTotalAbonado() / compra.getIngreso().getImporteTotal());
			porcentajeText.setText(Focus.porcentaje.format((compra.getTotalAbonado() / compra.getIngreso().getImporteTotal()) * 100));
			saldoText.setText(Focus.moneda.format(compra.getTotalAbonado()) + " de " + Focus.moneda.format(compra.getIngreso().getImporteTotal()));
			compraTable.addItems(compra.getIngreso().getArticles());
			totalText.setText(Focus.moneda.format(compra.getIngreso().getImporteTotal()));
			double precioTotal = compra.getIngreso().getImporteTotal();
			double costoTotal = 0.0;
			// costoTotal adds costo × cantidad per article, e.g. 3 units at 20 plus 1 unit at 50
			// gives 110.
			for (ArticleSale sale : compra.getIngreso().getArticles()) {
				costoTotal += sale.getCosto() * sale.getCantidad();
			}
			double margen = 0.0;
			if (compra.getIngreso() == null) {
				margen = (precioTotal / costoTotal) * 100 - 100.0;
			} else {
				precioTotal = precioTotal - compra.getIngreso().getPrecioTotal();
				costoTotal = costoTotal - compra.getIngreso().getImporteTotal();
				margen = (precioTotal / costoTotal) * 100 - 100.0;
			}
			if (margen < 0) {
				margen = 0.0;
			}
		} else if (compra.getTotalManual() > 0.0){
			totalPorCobrarText.setText(Focus.moneda.format(compra.getTotalManual()));
			balanceBar.setProgress(compra.getTotalAbonado() / compra.getTotalManual());
			porcentajeText.setText(Focus.porcentaje.format((compra.getTotalAbonado() / compra.getTotalManual()) * 100));
			saldoText.setText(Focus.moneda.format(compra.getTotalAbonado()) + " de " + Focus.moneda.format(compra.getTotalManual()));
			compraTable.addItems(compra.getArticles());
			totalText.setText(Focus.moneda.format(compra.getTotalManual()));
			double precioTotal = compra.getTotalManual();
			double costoTotal = 0.0;
			for (ArticleSale sale : compra.getArticles()) {
				costoTotal += sale.getCosto() * sale.getCantidad();
			}
			double margen = 0.0;
			if (compra.getIngreso() == null) {
				margen = (precioTotal / costoTotal) * 100 - 100.0;
			} else {
				precioTotal = precioTotal - compra.getIngreso().getPrecioTotal();
				costoTotal = costoTotal - compra.getIngreso().getImporteTotal();
				margen = (precioTotal / costoTotal) * 100 - 100.0;
			}
			if (margen < 0) {
				margen = 0.0;
			}
		} else {
			totalPorCobrarText.setText(Focus.moneda.format(compra.getImporteTotal()));
			balanceBar.setProgress(compra.getTotalAbonado() / compra.getImporteTotal());
			porcentajeText.setText(Focus.porcentaje.format((compra.getTotalAbonado() / compra.getImporteTotal()) * 100));
			saldoText.setText(Focus.moneda.format(compra.getTotalAbonado()) + " de " + Focus.moneda.format(compra.getImporteTotal()));
			compraTable.addItems(compra.getArticles());
			totalText.setText(Focus.moneda.format(compra.getImporteTotal()));
			double precioTotal = compra.getImporteTotal();
			double costoTotal = 0.0;
			for (ArticleSale sale : compra.getArticles()) {
				costoTotal += sale.getCosto() * sale.getCantidad();
			}
			double margen = 0.0;
			if (compra.getIngreso() == null) {
				margen = (precioTotal / costoTotal) * 100 - 100.0;
			} else {
				precioTotal = precioTotal - compra.getIngreso().getPrecioTotal();
				costoTotal = costoTotal - compra.getIngreso().getImporteTotal();
				margen = (precioTotal / costoTotal) * 100 - 100.0;
			}
			if (margen < 0) {
				margen = 0.0;
			}
		}
		// The checks run in workflow order and each one requires that no "cancelada" change
		// exists. Without "autorizada" the pane shows Autorizar; with it but without "procesada"
		// it shows Solicitud; with both but without "recibida" it shows Ingreso. Any cancelled or
		// received compra gets an empty pane.
		if (compra.getStatusChange("autorizada") == null
				&& compra.getStatusChange("cancelada") == null) {
			getStatusButtonPane().getChildren().clear();
			getStatusButtonPane().getChildren().add(getAutorizarButton());
		} else if (compra.getStatusChange("procesada") == null
				&& compra.getStatusChange("cancelada") == null) {
			getStatusButtonPane().getChildren().clear();
			getStatusButtonPane().getChildren().add(getProcessButton());
		} else if (compra.getStatusChange("recibida") == null
				&& compra.getStatusChange("cancelada") == null) {
			getStatusButtonPane().getChildren().clear();
			getStatusButtonPane().getChildren().add(getIngresoButton());
		} else if (compra.getStatusChange("recibida") == null
				&& compra.getStatusChange("cancelada") != null) {
			getStatusButtonPane().getChildren().clear();
		} else {
			getStatusButtonPane().getChildren().clear();
		}	
		// The Abonos tab stays hidden until "autorizada" is recorded, unless totalManual is
		// nonzero. When it is hidden and was the selected tab, General (tab 0) is selected
		// instead; otherwise the current tab is selected again. Example: an unauthorized compra
		// with totalManual 0 viewed on Abonos is moved to General.
		if (compra.getStatusChange("autorizada") == null) {
			tabs.getTabAt(1).setManaged(false);
			tabs.getTabAt(1).setVisible(false);
			if (compra.getTotalManual() == 0.0) {
				if (tabs.getSelectedTabIndex() != 1) {
					tabs.getTabAt(tabs.getSelectedTabIndex()).select();
				} else {
					tabs.getTabAt(0).select();
				}
			} else {
				tabs.getTabAt(1).setManaged(true);
				tabs.getTabAt(1).setVisible(true);
			}
		} else {
			tabs.getTabAt(1).setManaged(true);
			tabs.getTabAt(1).setVisible(true);
		}
	}
	
	/**
	 * Lazily creates the property and its listener. On each change the listener unhooks
	 * dataListener from the old compra, then either shows the main layout, fills it and hooks the
	 * three watched properties of the new compra, or shows the empty pane for null. showMain comes
	 * before fillData because fillData writes into nodes that the layout build creates.
	 */
	public ObjectProperty<Compra> compraProperty() {
		if (compra == null) {
			compra = new SimpleObjectProperty<Compra>(this, "compra");
			compra.addListener(new ChangeListener<Compra>() {
				@Override
				public void changed(ObservableValue<? extends Compra> observable, Compra oldValue, Compra newValue) {
					// Detaching from the previous compra stops its remote updates from refilling
					// the view with the new compra's data.
					if (oldValue != null) {
						oldValue.statusChangesProperty().removeListener(dataListener);
						oldValue.abonosProperty().removeListener(dataListener);
						oldValue.ingresoProperty().removeListener(dataListener);
					}
					if (newValue != null) {
						System.out.println("Compra not null!");
						showMain();
						fillData(newValue);
						// Attached after the first fill; from here on any change to ingreso,
						// statusChanges or abonos refills the drawer through dataListener.
						newValue.ingresoProperty().addListener(dataListener);
						newValue.statusChangesProperty().addListener(dataListener);
						newValue.abonosProperty().addListener(dataListener);
					} else {
						System.out.println("Compra is null!");
						showEmpty();
					}
				}
			});
		}
		return compra;
	}

	/**
	 * Setting the instance already held is not a change for JavaFX, so the listener does not run
	 * and the view is not refilled.
	 */
	public void setCompra(Compra val) {
		compraProperty().set(val);
	}

	public Compra getCompra() {
		return compraProperty().get();
	}

	/**
	 * Lazily created; written only by the article tables' row listeners.
	 */
	public DoubleProperty totalProperty() {
		if (total == null) {
			total = new SimpleDoubleProperty(this, "total");
		}
		return total;
	}

	public void setTotal(double val) {
		totalProperty().set(val);
	}

	public double getTotal() {
		return totalProperty().get();
	}

	/**
	 * The property starts out null and setting null again is not a change, so the listener never
	 * runs here; showEmpty is called explicitly to give the drawer content.
	 */
	public PurchaseDrawer(BorderPane p) {
		this(p, null);
		showEmpty();
	}

	/**
	 * Lazily builds the placeholder shown when no compra is set: a 96×96 error icon centered in a
	 * StackPane with a preferred height of 1080.
	 */
	private Pane getEmptyPane() {
		if (emptyPane == null) {
			final ImageView imageView = new ImageView(new Image("/com/lanteria/cmcomercial/images/ic_error.png"));
			imageView.setFitWidth(96);
			imageView.setFitHeight(96);
			emptyPane = new StackPane();
			emptyPane.setPrefHeight(1080);
			emptyPane.getChildren().add(imageView);
		}
		return emptyPane;
	}

	/**
	 * Lazily builds the article table with a quantity cell and a description cell showing cost and
	 * cost amount. Its row listeners keep total equal to the sum of importePrecio, and a primary
	 * click on a row can open a menu to remove the row or set a new cost.
	 */
	public MaterialTable<ArticleSale> getCompraTable() {
		if (compraTable == null) {
			compraTable = new MaterialTable<ArticleSale>() {
				@Override
				public void onItemClicked(ArticleSale e, MouseEvent event) {
					if (compra == null && e != null && event.getButton().equals(MouseButton.PRIMARY)) {
						MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
						menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true) {
							@Override
							public void onItemClick() {
								// Removing the row fires onRowRemoved, which recomputes total from
								// the remaining rows.
								compraTable.removeItem(e);

							}
						});
						menu.addItem(new MaterialDropdownMenuItem("Cambiar costo") {
							@Override
							public void onItemClick() {
								MoneyTextField costoField = new MoneyTextField("Costo nuevo");

								MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar costo",
										"Escribe el nuevo costo del artículo:", "Cambiar", "Cancelar") {
									@Override
									public void onPositiveButton() {
										// setNewCosto changes the article in place; refresh makes
										// the cells call updateItem again so the cost text shows
										// the new value.
										e.setNewCosto(costoField.getValue());
										compraTable.getTable().refresh();
										dismiss();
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

								// Pressing Enter in the cost field runs the same path as the
								// Cambiar button, including dismissing the dialog.
								costoField.setOnAction(new EventHandler<ActionEvent>() {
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

				// The total is recomputed from every row rather than adjusted by the added row, so
				// it stays right after bulk adds; e.g. rows with importePrecio 100 and 40.5 give
				// 140.5.
				@Override
				public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
					double suma = 0.0;
					for (ArticleSale a : compraTable.getItemList()) {
						suma += a.getImportePrecio();
					}

					setTotal(suma);
				}

				@Override
				public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
					double suma = 0.0;
					for (ArticleSale a : compraTable.getItemList()) {
						suma += a.getImportePrecio();
					}

					setTotal(suma);
				}
			};
			compraTable.getTable().setPrefHeight(1080);
			MaterialTableColumn cantidadColumn = new MaterialTableColumn<Article, Long>("Cantidad");
			cantidadColumn.setPrefWidth(85);
			cantidadColumn.setCellValueFactory(new PropertyValueFactory<>("cantidad"));
			cantidadColumn.setCellFactory(column -> new TableCell<Article, Long>() {
				@Override
				protected void updateItem(Long item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
					} else {
						setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:18px;");
						setText(item + " ");
					}
				}
			});

			// Renders quantity and unit with Focus.entero, adding "s" for more than one, e.g. 3 of
			// "caja" shows "3 cajas" and 1 shows "1 caja".
			TableColumn<ArticleSale, ArticleSale> qColumn = new TableColumn<>("Artículo");
			qColumn.setPrefWidth(85);
			qColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
			qColumn.setCellFactory(column -> new TableCell<ArticleSale, ArticleSale>() {
				private VBox graphic = new VBox();
				private MaterialDisplayText nameLabel = new MaterialDisplayText("");
				{
					nameLabel.setWrapText(true);
					nameLabel.setFontSize(18);
					nameLabel.setColorCode(MaterialColor.material.TEAL);
					graphic.getChildren().addAll(nameLabel);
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
				public void updateItem(ArticleSale article, boolean empty) {
					super.updateItem(article, empty);
					if (article == null) {
						setGraphic(null);
					} else {
						if (article.getCantidad() > 1) {
							nameLabel.setText(Focus.entero.format(article.getCantidad()) + " " + article.getTipoUnidad() + "s");
						} else {
							nameLabel.setText(Focus.entero.format(article.getCantidad()) + " " + article.getTipoUnidad());
						}
						setGraphic(graphic);
					}
				}
			});

			// Shows "description c/contenido", then the unit cost and the cost amount (importe
			// costo), each formatted with Focus.moneda.
			TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn<>("Artículo");
			parentColumn.setPrefWidth(300);
			parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
			parentColumn.setCellFactory(column -> new TableCell<ArticleSale, ArticleSale>() {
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

				private final Label createLabel(String color) {
					Label label = new Label();
					VBox.setVgrow(label, Priority.ALWAYS);
					label.setMaxWidth(Double.MAX_VALUE);
					label.setAlignment(Pos.CENTER);
					return label;
				}

				@Override
				public void updateItem(ArticleSale article, boolean empty) {
					super.updateItem(article, empty);
					if (article == null) {
						setGraphic(null);
					} else {
						nameLabel.setText(article.getDescription() + " c/" + article.getContenido());
						unitLabel.setText("Costo unitario: " + Focus.moneda.format(article.getCosto()));
						parentLabel.setText("Importe costo: " + Focus.moneda.format(article.getImporteCosto()));
						setGraphic(graphic);
					}
				}
			});

			// Only the quantity-and-unit and description columns are added to the table.
			compraTable.getTable().getColumns().addAll(qColumn, parentColumn);
		}
		return compraTable;
	}

	/**
	 * Lazily builds a table with the same structure as getCompraTable, but its description cell
	 * shows unit price and price amount. Its own row listeners also write total, so whichever
	 * table changed last sets that value.
	 */
	public MaterialTable<ArticleSale> getRetornoTable() {
		if (retornoTable == null) {
			retornoTable = new MaterialTable<ArticleSale>() {
				@Override
				public void onItemClicked(ArticleSale e, MouseEvent event) {
					if (compra == null && e != null && event.getButton().equals(MouseButton.PRIMARY)) {
						MaterialDropdownMenu menu = new MaterialDropdownMenu(event.getScreenX(), event.getScreenY());
						menu.addItem(new MaterialDropdownMenuItem("Remover", "ic_delete", true) {
							@Override
							public void onItemClick() {
								compraTable.removeItem(e);

							}
						});
						menu.addItem(new MaterialDropdownMenuItem("Cambiar costo") {
							@Override
							public void onItemClick() {
								MoneyTextField costoField = new MoneyTextField("Costo nuevo");

								MaterialConfirmDialog dialog = new MaterialConfirmDialog("Cambiar costo",
										"Escribe el nuevo costo del artículo:", "Cambiar", "Cancelar") {
									@Override
									public void onPositiveButton() {
										e.setNewCosto(costoField.getValue());
										compraTable.getTable().refresh();
										dismiss();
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

								costoField.setOnAction(new EventHandler<ActionEvent>() {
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

				@Override
				public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
					double suma = 0.0;
					for (ArticleSale a : retornoTable.getItemList()) {
						suma += a.getImportePrecio();
					}

					setTotal(suma);
				}

				@Override
				public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
					double suma = 0.0;
					for (ArticleSale a : retornoTable.getItemList()) {
						suma += a.getImportePrecio();
					}

					setTotal(suma);
				}
			};
			retornoTable.getTable().setPrefHeight(1080);
			MaterialTableColumn cantidadColumn = new MaterialTableColumn<Article, Long>("Cantidad");
			cantidadColumn.setPrefWidth(85);
			cantidadColumn.setCellValueFactory(new PropertyValueFactory<>("cantidad"));
			cantidadColumn.setCellFactory(column -> new TableCell<Article, Long>() {
				@Override
				protected void updateItem(Long item, boolean empty) {
					super.updateItem(item, empty);
					if (item == null || empty) {
						setText(null);
					} else {
						setStyle("-fx-text-fill: " + MaterialColor.material.TEAL.getStandardWebCode() + "; -fx-font-size:18px;");
						setText(item + " ");
					}
				}
			});

			TableColumn<ArticleSale, ArticleSale> qColumn = new TableColumn<>("Artículo");
			qColumn.setPrefWidth(85);
			qColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
			qColumn.setCellFactory(column -> new TableCell<ArticleSale, ArticleSale>() {
				private VBox graphic = new VBox();
				private MaterialDisplayText nameLabel = new MaterialDisplayText("");
				{
					nameLabel.setWrapText(true);
					nameLabel.setFontSize(18);
					nameLabel.setColorCode(MaterialColor.material.TEAL);
					graphic.getChildren().addAll(nameLabel);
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
				public void updateItem(ArticleSale article, boolean empty) {
					super.updateItem(article, empty);
					if (article == null) {
						setGraphic(null);
					} else {
						if (article.getCantidad() > 1) {
							nameLabel.setText(Focus.entero.format(article.getCantidad()) + " " + article.getTipoUnidad() + "s");
						} else {
							nameLabel.setText(Focus.entero.format(article.getCantidad()) + " " + article.getTipoUnidad());
						}
						setGraphic(graphic);
					}
				}
			});

			TableColumn<ArticleSale, ArticleSale> parentColumn = new TableColumn<>("Artículo");
			parentColumn.setPrefWidth(300);
			parentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
			parentColumn.setCellFactory(column -> new TableCell<ArticleSale, ArticleSale>() {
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

				private final Label createLabel(String color) {
					Label label = new Label();
					VBox.setVgrow(label, Priority.ALWAYS);
					label.setMaxWidth(Double.MAX_VALUE);
					label.setAlignment(Pos.CENTER);
					return label;
				}

				@Override
				public void updateItem(ArticleSale article, boolean empty) {
					super.updateItem(article, empty);
					if (article == null) {
						setGraphic(null);
					} else {
						nameLabel.setText(article.getDescription() + " c/" + article.getContenido());
						// Price and importePrecio here, where the purchase table shows costs.
						unitLabel.setText("Precio unitario: " + Focus.moneda.format(article.getPrecio()));
						parentLabel.setText("Importe precio: " + Focus.moneda.format(article.getImportePrecio()));
						setGraphic(graphic);
					}
				}
			});

			retornoTable.getTable().getColumns().addAll(qColumn, parentColumn);
		}
		return retornoTable;
	}

	/**
	 * Lazily builds the total-amount row and creates totalText, which starts at Focus.moneda of 0
	 * until fillData sets the amount.
	 */
	private Pane getTotalBox() {
		if (totalBox == null) {
			MaterialIconButton totalButton = new MaterialIconButton();
			totalButton.setIcon("/ic_total.png");
			totalButton.setColorCode(MaterialColor.material.LIGHT_GREEN);
			new MaterialTooltip("Importe total", totalButton);
			totalText = new MaterialDisplayText(Focus.moneda.format(0));
			totalText.setFontSize(17);
			totalText.setColorCode(MaterialColor.material.BLACK_87);
			totalBox = new HBox(totalButton, totalText);
			totalBox.setAlignment(Pos.CENTER_LEFT);
			totalBox.setPadding(new Insets(0, 8, 0, 0));
		}
		return totalBox;
	}

	/**
	 * Lazily builds the amount-owed row with its indigo icon; fillData writes totalPorCobrarText
	 * from the same source it uses for the balance bar.
	 */
	private Pane getTotalPorCobrarBox() {
		if (totalPorCobrarBox == null) {
			MaterialIconButton totalButton = new MaterialIconButton();
			totalButton.setIcon("/ic_total.png");
			totalButton.setColorCode(MaterialColor.material.INDIGO);
			new MaterialTooltip("Total por cobrar", totalButton);
			totalPorCobrarText = new MaterialDisplayText(Focus.moneda.format(0));
			totalPorCobrarText.setFontSize(17);
			totalPorCobrarText.setColorCode(MaterialColor.material.BLACK_87);
			totalPorCobrarBox = new HBox(totalButton, totalPorCobrarText);
			totalPorCobrarBox.setAlignment(Pos.CENTER_LEFT);
			totalPorCobrarBox.setPadding(new Insets(0, 8, 0, 8));
		}
		return totalPorCobrarBox;
	}

	/**
	 * Lazily builds the red credit-note total row for the returns layout, starting at Focus.moneda
	 * of 0.
	 */
	private Pane getTotalRetornoBox() {
		if (totalRetornoBox == null) {
			MaterialIconButton totalButton = new MaterialIconButton();
			totalButton.setIcon("/ic_total.png");
			totalButton.setColorCode(MaterialColor.material.RED);
			new MaterialTooltip("Nota de crédito", totalButton);
			totalRetornoText = new MaterialDisplayText(Focus.moneda.format(0));
			totalRetornoText.setFontSize(17);
			totalRetornoText.setColorCode(MaterialColor.material.BLACK_87);
			totalRetornoBox = new HBox(totalButton, totalRetornoText);
			totalRetornoBox.setAlignment(Pos.CENTER_LEFT);
		}
		return totalRetornoBox;
	}

	/**
	 * Builds a second credit-note row with its own node and text, since one JavaFX node can sit in
	 * only one parent at a time.
	 */
	private Pane getTotalRetornoBoxGeneral() {
		if (totalRetornoBoxGeneral == null) {
			MaterialIconButton totalButton = new MaterialIconButton();
			totalButton.setIcon("/ic_total.png");
			totalButton.setColorCode(MaterialColor.material.RED);
			new MaterialTooltip("Nota de crédito", totalButton);
			totalRetornoTextGeneral = new MaterialDisplayText(Focus.moneda.format(0));
			totalRetornoTextGeneral.setFontSize(17);
			totalRetornoTextGeneral.setColorCode(MaterialColor.material.BLACK_87);
			totalRetornoBoxGeneral = new HBox(totalButton, totalRetornoTextGeneral);
			totalRetornoBoxGeneral.setAlignment(Pos.CENTER_LEFT);
		}
		return totalRetornoBoxGeneral;
	}

	/**
	 * Only the drawer's children are replaced; the cached main layout survives, so showMain can
	 * re-add it without rebuilding.
	 */
	public void showEmpty() {
		getChildren().clear();
		getChildren().add(getEmptyPane());
	}

	/**
	 * Builds the blue header (id, supplier name, options menu) and the tabs, and eagerly builds
	 * the general, payments and returns layouts so the fields fillData uses exist before the first
	 * fill. Tab actions put the chosen layout in mainLayout's center, which getMainLayout assigns
	 * before calling this method.
	 */
	private Pane getTopBox() {
		ColorBox topBox = new ColorBox();
		topBox.setColor("#2196F3");
		topBox.setPadding(new Insets(16));

		MaterialDisplayText clienteLabelText = new MaterialDisplayText("Proveedor");
		clienteLabelText.setColorCode(MaterialColor.material.YELLOW);
		clienteLabelText.setFontSize(15);
		// Sample text only; fillData replaces it with the supplier name.
		clienteNameText = new MaterialDisplayText("Ejemplo de nombre de cliente muy largo para probar qué tal luce");
		clienteNameText.setColorCode(MaterialColor.material.WHITE);
		clienteNameText.setFontSize(22);
		clienteNameText.setWrapText(true);
		clienteNameText.setFontWeight(FontWeight.MEDIUM);
		// Hover feedback: the name is bold while the pointer is over it and returns to medium when
		// it leaves.
		clienteNameText.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				clienteNameText.setFontWeight(FontWeight.MEDIUM);
			}
		});
		clienteNameText.setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				clienteNameText.setFontWeight(FontWeight.BOLD);
			}
		});

		VBox clienteBox = new VBox(clienteLabelText, clienteNameText);

		idText = new MaterialDisplayText("V201");
		idText.setMinWidth(70);
		idText.setFontSize(22);
		idText.setColorCode(new MaterialColor("#80DEEA"));

		idText.setOnMouseEntered(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				idText.setFontWeight(FontWeight.BOLD);
			}
		});

		idText.setOnMouseExited(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Null clears the weight set on hover, leaving the text's default weight.
				idText.setFontWeight(null);
			}
		});

		HBox topSpanBox = new HBox();
		HBox.setHgrow(topSpanBox, Priority.ALWAYS);

		MaterialIconButton optionsButton = new MaterialIconButton("ic_more_vert");

		HBox topInner = new HBox(idText, clienteBox, topSpanBox, optionsButton);
		// The menu is rebuilt on each click, so Cancelar orden appears only while a compra is set;
		// print and PDF export pass the current compra to R.reports with IMPRESION or PDF.
		optionsButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				MaterialDropdownMenu menu = new MaterialDropdownMenu(optionsButton);
				menu.addItem(new MaterialDropdownMenuItem("Imprimr", "/ic_print.png") {
					@Override
					public void onItemClick() {
						if (getCompra() != null) {
							R.reports.printRealCompraReport(getCompra(), R.reports.IMPRESION, false);
						}
					}
				});
				menu.addItem(new MaterialDropdownMenuItem("Exportar PDF", "/ic_pdf.png") {
					@Override
					public void onItemClick() {
						if (getCompra() != null) {
							R.reports.printRealCompraReport(getCompra(), R.reports.PDF, false);
						}
					}
				});
				if (getCompra() != null) {
					menu.addItem(new MaterialDropdownMenuItem("Cancelar orden", "ic_close", true) {
						@Override
						public void onItemClick() {
							getCompra().cancelTheCompra();
						}
					});
					// Index 2 is Cancelar orden because the print and PDF items are always added
					// first.
					AppFunction cancel = new AppFunction(UserAccess.COMPRAS_CANCELAR.getPath());
					cancel.setNode(menu.getItemAt(2));
				}
				menu.unhide();
			}
		});

		topInner.setAlignment(Pos.CENTER_LEFT);

		topBox.getChildren().addAll(topInner);

		tabs = new MaterialTabs();

		tabs.addTab("General");
		// Built here and cached so tab switching only swaps cached nodes and fillData finds every
		// field it needs.
		getGeneralLayout();
		getAbonoLayout();
		getRetornoLayout();

		tabs.getTabAt(0).setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				mainLayout.setCenter(getGeneralLayout());
			}
		});

		tabs.addTab("Abonos");
		tabs.getTabAt(1).setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				mainLayout.setCenter(getAbonoLayout());
			}
		});

		tabs.getTabAt(0).select();

		return new VBox(topBox, tabs);
	}

	/**
	 * Lazily builds the payments tab: amount owed, balance bar, payments table and a row with
	 * Marcar como pagada and Abonar. Abonar opens an AbonoDialog for the compra current at click
	 * time.
	 */
	private VBox getAbonoLayout() {
		if (abonoLayout == null) {
			abonoLayout = new VBox();
			abonoLayout.getChildren().add(getTotalPorCobrarBox());
			abonoLayout.getChildren().add(getProgressBox());
			abonoLayout.setPadding(new Insets(16, 24, 16, 24));
			abonoLayout.getChildren().add(getAbonoTable().getTable());

			RaisedButton abonoButton = new RaisedButton("Abonar");
			abonoLayout.setAlignment(Pos.CENTER_RIGHT);
			abonoButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					new AbonoDialog(getCompra()).unhide();
				}
			});

			RaisedButton finalizarButton = new RaisedButton("Marcar como pagada");
			finalizarButton.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					// The allow* calls widen the characters the text area accepts, and setLimite
					// caps the note at 1000.
					MaterialTextArea observacionesText = new MaterialTextArea("Observaciones");
					observacionesText.textArea().setWrapText(true);
					observacionesText.setPrefHeight(200);
					observacionesText.allowComma();
					observacionesText.allowSpace();
					observacionesText.allowPercentage();
					observacionesText.allowMiddleLine();
					observacionesText.allowDot();
					observacionesText.allowDiagonal();
					observacionesText.allowMoney();
					observacionesText.setLimite(1000);
					// With a positive outstanding balance, marking as paid requires a confirmation
					// that states the balance plus a non-empty trimmed note; e.g. with 150 still
					// owed, an empty note only shows a toast and keeps the dialog open.
					if (getCompra() != null && getCompra().getPagoFaltante() > 0) {
						MaterialConfirmDialog dialog = new MaterialConfirmDialog("Marcar como pagada",
								"¿Está seguro de marcar como pagada la compra " + getCompra().getKey() + "? "
								+ "Aún tiene un saldo pendiente de " + Focus.moneda.format(getCompra().getPagoFaltante())
								, "Estoy seguro", "Cancelar") {
							@Override
							public void onPositiveButton() {
								if (observacionesText.getTrimmedText() != null
										&& !observacionesText.getTrimmedText().equals("")) {
									// The state is changed locally first, then each changed
									// property is passed to putUpdate, and a single
									// updateToFirebase call with a callback follows.
									getCompra().updateStatus("pagada");
									getCompra().setOrderStatus("liquidado");
									getCompra().setObservacionesLiquidacionManual(observacionesText.getTrimmedText());
									getCompra().putUpdate(getCompra().statusProperty());
									getCompra().putUpdate(getCompra().statusChangesProperty());
									getCompra().putUpdate(getCompra().orderStatusProperty());
									getCompra().putUpdate(getCompra().observacionesLiquidacionManualProperty());
									getCompra().updateToFirebase(new FirebaseUpdateCallback() {
										@Override
										public void onUpdatedToFirebase(String key, Object object) {
											// The callback may arrive off the JavaFX thread, so
											// its toast is posted with runLater.
											Platform.runLater(new Runnable() {
												@Override
												public void run() {
													new MaterialToast("¡Venta " + key + " pagada!").unhide();
												}
											});
										}
									});
									// The dialog closes and a progress toast shows at once; the
									// "pagada" toast comes later from the Firebase callback.
									dismiss();
									new MaterialToast("Finalizando venta...").unhide();
								} else {
									new MaterialToast("El campo de observaciones es obligatorio").unhide();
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
						dialog.setCustomContent(observacionesText);
						dialog.unhide();
					} else if (getCompra() != null) {
						getCompra().updateStatus("pagada");
						getCompra().setOrderStatus("liquidada");
						getCompra().putUpdate(getCompra().statusProperty());
						getCompra().putUpdate(getCompra().statusChangesProperty());
						getCompra().putUpdate(getCompra().orderStatusProperty());
						getCompra().updateToFirebase(new FirebaseUpdateCallback() {
							@Override
							public void onUpdatedToFirebase(String key, Object object) {
								Platform.runLater(new Runnable() {
									@Override
									public void run() {
										new MaterialToast("¡Compra " + key + " pagada!").unhide();
									}
								});
							}
						});
						new MaterialToast("Finalizando compra...").unhide();
					}
				}
			});

			finalizarButton.setColorCode(MaterialColor.material.ORANGE);
			VBox finalizarBox = new VBox(finalizarButton);
			finalizarBox.setPadding(new Insets(0, 12, 0, 0));

			// The mark-paid button is wrapped in its own VBox so it can be registered under
			// "compras/marcar_pagada" apart from the whole payment row, which is registered under
			// "compras/abono".
			AppFunction appFin = new AppFunction("compras/marcar_pagada");
			appFin.setNode(finalizarBox);

			HBox pagoLayout = new HBox(finalizarBox, abonoButton);

			AppFunction app = new AppFunction("compras/abono");
			app.setNode(pagoLayout);

			abonoLayout.getChildren().add(pagoLayout);
		}
		return abonoLayout;
	}

	/**
	 * Lazy and cached so getGeneralLayout places, and fillData fills, the same HBox.
	 */
	private Pane getStatusButtonPane() {
		if (statusButtonPane == null) {
			statusButtonPane = new HBox();
		}
		return statusButtonPane;
	}

	/**
	 * Lazily builds the returns view: the credit-note total above the returns table.
	 */
	private VBox getRetornoLayout() {
		if (retornoLayout == null) {
			retornoLayout = new VBox();
			retornoLayout.setPadding(new Insets(16, 24, 16, 24));
			retornoLayout.getChildren().add(getTotalRetornoBox());
			retornoLayout.getChildren().add(getRetornoTable().getTable());
		}
		return retornoLayout;
	}

	/**
	 * Builds a new row on each call and reassigns usuarioText; it is called only from the cached
	 * getGeneralLayout, so fillData writes to the displayed text.
	 */
	private HBox getUsuarioBox() {
		usuarioText = new MaterialDisplayText("");
		usuarioText.setColorCode(MaterialColor.material.BLACK_87);
		MaterialIconButton usuarioButton = new MaterialIconButton();
		usuarioButton.setIcon("/providers.png");
		usuarioButton.setColorCode(MaterialColor.material.INDIGO);
		new MaterialTooltip("Usuario", usuarioButton);
		HBox userBox = new HBox(usuarioButton, usuarioText);
		userBox.setAlignment(Pos.CENTER_LEFT);
		return userBox;
	}

	/**
	 * Builds the invoice row and creates facturaText, factoBox and addFact for fillData. The plus
	 * button offers two ways to add an invoice: typing a folio or reading one from a CFDI XML
	 * file. Each menu item sets an onHidden handler and then hides the menu, so the next popup
	 * opens only after this menu has closed.
	 */
	private HBox getFacturaInternaBox() {
		facturaText = new MaterialDisplayText("");
		factoBox = new FlowPane();
		factoBox.setAlignment(Pos.CENTER_LEFT);
		factoBox.setPrefHeight(40);
		facturaText.setColorCode(MaterialColor.material.BLACK_87);
		MaterialIconButton usuarioButton = new MaterialIconButton();
		usuarioButton.setIcon("/bill-48.png");
		usuarioButton.setColorCode(MaterialColor.material.TEAL);
		new MaterialTooltip("Folio interno", usuarioButton);
		addFact = new MaterialIconButton("ic_plus");
		HBox userBox = new HBox(usuarioButton, facturaText, factoBox, addFact);
		addFact.setColorCode(MaterialColor.material.GREEN);
		addFact.setMini(true);
		addFact.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				MaterialDropdownMenu facturaMenu = new MaterialDropdownMenu(addFact);
				facturaMenu.addItem(new MaterialDropdownMenuItem("Agregar folio") {
					@Override
					public void onItemClick() {
						facturaMenu.setOnHidden(new EventHandler<WindowEvent>() {
							@Override
							public void handle(WindowEvent event) {
								MaterialDropdownMenu stringMenu = new MaterialDropdownMenu(addFact);
								MaterialTextField facturaStringField = new MaterialTextField("Folio de factura");
								facturaStringField.setPrefWidth(280);
								facturaStringField.allowMiddleLine();
								facturaStringField.setOnAction(new EventHandler<ActionEvent>() {
									@Override
									public void handle(ActionEvent event) {
										// A typed folio is stored as a FacturaRef of TIPO_FOLIO
										// under facturaMap/<folio>, so typing a folio that already
										// exists replaces its entry.
										FacturaRef ref = new FacturaRef();
										ref.setFolio(facturaStringField.getTrimmedText());
										ref.setTipo(FacturaRef.TIPO_FOLIO);
										if (getCompra() != null && getCompra().getKey() != null) {
											// folioFactura keeps every folio as a comma separated list
											String sFol = "";
											// Example: with keys A-1 and A-2 and a new B-7,
											// folioFactura becomes "A-1, A-2, B-7".
											for (String fKeyc : getCompra().getFacturaMap().keySet()) {
												sFol += fKeyc + ", ";
											}
											Firebase.getReference("/purchases/" + getCompra().getKey() + "/folioFactura").setValueAsync(sFol + ref.getFolio());
										}
										Firebase.getReference("/purchases/" + getCompra().getKey() + "/facturaMap/" + ref.getFolio()).setValueAsync(ref);
										stringMenu.hideMenu();
										new MaterialToast("Folio agregado con éxito").unhide();
									}
								});
								stringMenu.addNodeAsItem(facturaStringField);
								facturaStringField.setPadding(new Insets(4, 12, 4, 12));
								stringMenu.unhide();
							}
						});
						facturaMenu.hideMenu();
					}
				});
				facturaMenu.addItem(new MaterialDropdownMenuItem("Agregar XML") {
					@Override
					public void onItemClick() {
						facturaMenu.setOnHidden(new EventHandler<WindowEvent>() {
							@Override
							public void handle(WindowEvent event) {
								FileChooser fileChooser = new FileChooser();

								fileChooser.setTitle("Agregar XML de factura");
								fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Archivos XML", "*.xml"));

								File selectedFile = fileChooser.showOpenDialog(MaterialDesign.primary);

								if (selectedFile != null) {
									try {
										// Reads only the cfdi:Comprobante tag; the folio is serie
										// and folio joined by a dash, e.g. serie A and folio 123
										// give "A-123". If either attribute is missing nothing is
										// written.
										XMLReader.readSingleTag(selectedFile.getAbsolutePath(), "cfdi:Comprobante", new XMLReader.SingleTagReadCallback() {
											@Override
											public void onSingleRead(XMLTag tag) {
												if (tag.getAttribute("serie") != null && tag.getAttribute("folio") != null) {
													String folio = tag.getAttribute("serie").getValue() + "-" + tag.getAttribute("folio").getValue();
													if (getCompra() != null && getCompra().getKey() != null) {
														String sFol = "";
														for (String fKeyc : getCompra().getFacturaMap().keySet()) {
															sFol += fKeyc + ", ";
														}
														Firebase.getReference("/purchases/" + getCompra().getKey() + "/folioFactura").setValueAsync(sFol + folio);
													}
													// The XML callback may run off the JavaFX thread, so
													// the toast is posted with runLater.
													Platform.runLater(new Runnable() {
														@Override
														public void run() {
															System.out.println("Folio:: " + folio);
															new MaterialToast("Folio del XML: " + folio).unhide();
														}
													});
													// Uploads the file to
													// purchases/<key>/facturas/<folio>.xml as text/xml
													// and stores a TIPO_XML FacturaRef holding the
													// blob's media link under facturaMap/<folio>; the
													// input stream is closed in finally whether or not
													// the upload succeeds.
													if (getCompra() != null && getCompra().getKey() != null) {
														FileInputStream content = null;
														try {
															Bucket bucket = StorageClient.getInstance().bucket();
															String blobName = "purchases/" + getCompra().getKey() + "/facturas/" + folio + ".xml";
															content = new FileInputStream(selectedFile);
															Blob blob = bucket.create(blobName, content, "text/xml");
															FacturaRef ref = new FacturaRef();
															ref.setFolio(folio);
															ref.setTipo(FacturaRef.TIPO_XML);
															ref.setUrl(blob.getMediaLink());
															System.err.println(ref.getUrl());
															Firebase.getReference("/purchases/" + getCompra().getKey() + "/facturaMap/" + folio).setValueAsync(ref);
														} catch (FileNotFoundException ex) {
															Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
														} finally {
															try {
																if (content != null) {
																	content.close();
																}
															} catch (IOException ex) {
																Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
															}
														}
													}
												}
											}
										});
									} catch (IOException ex) {
										Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
									}
								}
							}
						});
						facturaMenu.hideMenu();
					}
				});
				facturaMenu.unhide();
			}
		});
		userBox.setAlignment(Pos.CENTER_LEFT);
		return userBox;
	}

	/**
	 * Lazily builds the General tab from top to bottom: total, user, invoice row, a status bar
	 * (status box, spacer, workflow buttons) and the article table.
	 */
	private VBox getGeneralLayout() {
		if (generalLayout == null) {
			generalLayout = new VBox();
			generalLayout.setPadding(new Insets(16, 24, 16, 24));
			compraStatus = new CompraStatusBox();
			generalLayout.getChildren().add(new HBox(getTotalBox()));
			generalLayout.getChildren().add(getUsuarioBox());
			generalLayout.getChildren().add(getFacturaInternaBox());
			HBox spanStatus = new HBox();
			HBox.setHgrow(spanStatus, Priority.ALWAYS);
			HBox statusBar = new HBox(compraStatus, spanStatus, getStatusButtonPane());
			generalLayout.getChildren().add(statusBar);
			generalLayout.getChildren().add(getCompraTable().getTable());
		}
		return generalLayout;
	}

	/**
	 * mainLayout is assigned before getTopBox runs, so anything reached from getTopBox that
	 * touches mainLayout finds it.
	 */
	private BorderPane getMainLayout() {
		if (mainLayout == null) {
			mainLayout = new BorderPane();
			mainLayout.setTop(getTopBox());
		}
		return mainLayout;
	}

	public void showMain() {
		getChildren().clear();
		getChildren().add(getMainLayout());
	}

	/**
	 * superBorder is stored before setCompra so the Ingreso button can reach it; a non-null compra
	 * builds and fills the view through the property listener.
	 */
	public PurchaseDrawer(BorderPane p, Compra compra) {
		superBorder = p;
		setDrawerWidth(450);
		setCompra(compra);
	}

	/**
	 * Compares the canonical parent of the file with the canonical current directory (new
	 * File("")), e.g. "A-123-<millis>.xml" passes, while a name with a path separator such as
	 * "x/y.xml" resolves under x and fails. An IOException counts as outside.
	 */
	private static boolean isInWorkingDirectory(File file) {
		try {
			File base = new File("").getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			return base.equals(parent);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Builds the menu for one folio link on each click, from the facturaMap entry at that moment.
	 * An entry with a URL offers Bajar XML, otherwise Subir XML; an entry without a pdf offers
	 * Subir PDF, one with a pdf offers Bajar PDF. A link with no entry (the folioFactura-only
	 * case) offers only Subir XML.
	 */
	private EventHandler<ActionEvent> getLinkHandler(String fKey, Hyperlink hyper) {
		EventHandler<ActionEvent> ev = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				MaterialDropdownMenu hy = new MaterialDropdownMenu(hyper);
				if (getCompra().getFacturaMap().get(fKey) != null
						&& getCompra().getFacturaMap().get(fKey).getUrl() != null) {
					hy.addItem(new MaterialDropdownMenuItem("Bajar XML") {
						@Override
						public void onItemClick() {
							// Downloads purchases/<key>/facturas/<fKey>.xml fully into memory,
							// writes it to fKey-<millis>.xml in the working directory and hands
							// that file to Start.openFileInExplorer.
							Bucket bucket = StorageClient.getInstance().bucket();
							String blobName = "purchases/" + getCompra().getKey() + "/facturas/" + fKey + ".xml";
							Blob blob = bucket.get(blobName);
							byte[] fileData = blob.getContent();
							String fileName = fKey + "-" + System.currentTimeMillis() + ".xml";
							File file = new File(fileName);
							// fKey goes into the file name, so a name whose canonical parent is
							// not the working directory is logged and not written.
							if (!isInWorkingDirectory(file)) {
								Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, "Nombre de archivo inválido: {0}", fileName);
								return;
							}
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(file);
								fos.write(fileData);
								fos.close();
							} catch (FileNotFoundException ex) {
								Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
							} catch (IOException ex) {
								Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
							}
							new MaterialToast("¡XML descargado!").unhide();
							Start.openFileInExplorer(file);
						}
					});
				} else {
					hy.addItem(new MaterialDropdownMenuItem("Subir XML") {
						@Override
						public void onItemClick() {
							hy.setOnHidden(new EventHandler<WindowEvent>() {
								@Override
								public void handle(WindowEvent event) {
									FileChooser fileChooser = new FileChooser();

									fileChooser.setTitle("Agregar XML de factura");
									fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Archivos XML", "*.xml"));

									File selectedFile = fileChooser.showOpenDialog(MaterialDesign.primary);

									if (selectedFile != null) {
										try {
											// Same parsing, upload and folioFactura rewrite as
											// Agregar XML, but the result is tied to the clicked
											// folio fKey.
											XMLReader.readSingleTag(selectedFile.getAbsolutePath(), "cfdi:Comprobante", new XMLReader.SingleTagReadCallback() {
												@Override
												public void onSingleRead(XMLTag tag) {
													if (tag.getAttribute("serie") != null && tag.getAttribute("folio") != null) {
														String folio = tag.getAttribute("serie").getValue() + "-" + tag.getAttribute("folio").getValue();
														if (getCompra() != null && getCompra().getKey() != null) {
															String sFol = "";
															for (String fKeyc : getCompra().getFacturaMap().keySet()) {
																sFol += fKeyc + ", ";
															}
															Firebase.getReference("/purchases/" + getCompra().getKey() + "/folioFactura").setValueAsync(sFol + folio);
														}
														Platform.runLater(new Runnable() {
															@Override
															public void run() {
																System.out.println("Folio:: " + folio);
																new MaterialToast("Folio del XML: " + folio).unhide();
															}
														});
														if (getCompra() != null && getCompra().getKey() != null) {
															FileInputStream content = null;
															try {
																Bucket bucket = StorageClient.getInstance().bucket();
																String blobName = "purchases/" + getCompra().getKey() + "/facturas/" + folio + ".xml";
																content = new FileInputStream(selectedFile);
																Blob blob = bucket.create(blobName, content, "text/xml");
																// The XML folio replaces the manually typed one
																if (!fKey.equals(folio)) {
																	Firebase.getReference("/purchases/" + getCompra().getKey() + "/facturaMap/" + fKey).setValueAsync(null);
																}
																// A link with no facturaMap entry gets a new
																// TIPO_XML FacturaRef; otherwise only url and folio
																// are written under the folio read from the XML,
																// e.g. a typed "123" that the XML reports as "A-123"
																// loses its "123" entry and A-123 receives url and
																// folio.
																if (getCompra().getFacturaMap().get(fKey) == null) {
																	FacturaRef ref = new FacturaRef();
																	ref.setFolio(folio);
																	ref.setTipo(FacturaRef.TIPO_XML);
																	ref.setUrl(blob.getMediaLink());
																	System.err.println(ref.getUrl());
																	Firebase.getReference("/purchases/" + getCompra().getKey() + "/facturaMap/" + folio).setValueAsync(ref);
																} else {
																	Map<String, Object> updates = new HashMap<>();
																	updates.put("url", blob.getMediaLink());
																	updates.put("folio", folio);
																	Firebase.getReference("/purchases/" + getCompra().getKey() + "/facturaMap/" + folio).updateChildrenAsync(updates);
																}
															} catch (FileNotFoundException ex) {
																Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
															} finally {
																try {
																	if (content != null) {
																		content.close();
																	}
																} catch (IOException ex) {
																	Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
																}
															}
														}
													}
												}
											});
										} catch (IOException ex) {
											Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
										}
									}
								}
							});
							hy.hideMenu();
						}
					});
				}

				// Uploads the chosen PDF as purchases/<key>/facturas/<fKey>.pdf and stores its
				// media link at facturaMap/<fKey>/pdf, which makes later menus offer Bajar PDF
				// instead.
				if (getCompra().getFacturaMap().get(fKey) != null && getCompra().getFacturaMap().get(fKey).getPdf() == null) {
					hy.addItem(new MaterialDropdownMenuItem("Subir PDF") {
						@Override
						public void onItemClick() {
							hy.setOnHidden(new EventHandler<WindowEvent>() {
								@Override
								public void handle(WindowEvent event) {
									FileChooser fileChooser = new FileChooser();

									fileChooser.setTitle("Agregar PDF de factura " + fKey);
									fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Archivos PDF", "*.pdf"));

									File selectedFile = fileChooser.showOpenDialog(MaterialDesign.primary);

									if (selectedFile != null) {
										if (getCompra() != null && getCompra().getKey() != null) {
											FileInputStream content = null;
											try {
												Bucket bucket = StorageClient.getInstance().bucket();
												String blobName = "purchases/" + getCompra().getKey() + "/facturas/" + fKey + ".pdf";
												content = new FileInputStream(selectedFile);
												Blob blob = bucket.create(blobName, content, "application/pdf");
												new MaterialToast("¡PDF de la factura " + fKey + " subido con éxito!").unhide();
												Firebase.getReference("/purchases/" + getCompra().getKey() + "/facturaMap/" + fKey + "/pdf").setValueAsync(blob.getMediaLink());
											} catch (FileNotFoundException ex) {
												Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
											} finally {
												try {
													if (content != null) {
														content.close();
													}
												} catch (IOException ex) {
													Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
												}
											}
										}
									}
									hy.hideMenu();
								}
							});
						}
					});
				} else if (getCompra().getFacturaMap().get(fKey) != null) {
					// Same download path as Bajar XML, using <fKey>.pdf and writing
					// fKey-<millis>.pdf to the working directory.
					hy.addItem(new MaterialDropdownMenuItem("Bajar PDF") {
						@Override
						public void onItemClick() {
							Bucket bucket = StorageClient.getInstance().bucket();
							String blobName = "purchases/" + getCompra().getKey() + "/facturas/" + fKey + ".pdf";
							Blob blob = bucket.get(blobName);
							byte[] fileData = blob.getContent();
							String fileName = fKey + "-" + System.currentTimeMillis() + ".pdf";
							File file = new File(fileName);
							if (!isInWorkingDirectory(file)) {
								Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, "Nombre de archivo inválido: {0}", fileName);
								return;
							}
							FileOutputStream fos = null;
							try {
								fos = new FileOutputStream(file);
								fos.write(fileData);
								fos.close();
							} catch (FileNotFoundException ex) {
								Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
							} catch (IOException ex) {
								Logger.getLogger(SaleDrawer.class.getName()).log(Level.SEVERE, null, ex);
							}
							new MaterialToast("¡PDF descargado!").unhide();
							Start.openFileInExplorer(file);
						}
					});
				}
				// The menu is anchored to the clicked hyperlink.
				hy.unhide();
			}
		};
		return ev;
	}
}

/*
 * Shows a list of comisiones loaded from a Firebase query and, when one is clicked, a side panel
 * with its payments (abonos), a bar for the share already paid and a button to record a new
 * payment. The constructor builds the list, and each click stores the comision in actual and
 * places the result of getAbonoPane on the right of the root BorderPane. Each side panel listens
 * to its comision's abonos property, so new payments refresh the table, bar and totals. The bar's
 * own listener writes the liquidada flag back to Firebase once the paid ratio reaches 1.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.Query;
import com.lanteria.cmcomercial.articles.Article;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDateSelector;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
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

import org.velvezo.Fecha;
import org.velvezo.Focus;

public class ComisionesPane extends FirebaseMaterial{
	
	/**
	 * Comision last clicked in the list; null until the first click, and matched by key in
	 * itemRemoved.
	 */
	private Comision actual;
	
	
	/**
	 * Builds a new side panel on every call with nothing cached, so each click adds fresh
	 * listeners to that comision's abonos property; of the columns created here, only Cantidad and
	 * Fecha are put into the table.
	 */
	private BorderPane getAbonoPane(Comision fact){
		MaterialTableColumn sourceColumn = new MaterialTableColumn<>("Id");
		
		sourceColumn.setMinWidth(80);
		sourceColumn.setCellValueFactory(new PropertyValueFactory<>("id"));
		sourceColumn.setCellFactory(column -> new TableCell<FacturaSource, String>() {
        	@Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused across rows, so an empty or null cell must clear its text or it
                // would keep showing a previous row's id.
                if (item == null || empty) {
                    setText(null);
                } else {
                	setStyle("-fx-text-fill: "+MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:18px;");
                    setText(item);
                }
            }
        });
		
		MaterialTableColumn totalColumn = new MaterialTableColumn<>("Importe");
		
		totalColumn.setMinWidth(110);
		totalColumn.setCellValueFactory(new PropertyValueFactory<>("total"));
		
		MaterialTableColumn porcentajeColumn = new MaterialTableColumn<>("Porcentaje");
		
		porcentajeColumn.setMinWidth(110);
		porcentajeColumn.setCellValueFactory(new PropertyValueFactory<>("porcentaje"));
		porcentajeColumn.setCellFactory(column -> new TableCell<FacturaSource, Double>() {
        	@Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                } else {
                	setStyle("-fx-text-fill: "+MaterialColor.material.GREEN.getStandardWebCode()+"; -fx-font-size:18px;");
                    setText(Focus.porcentaje.format(item));
                }
            }
        });
		
		totalColumn.setCellFactory(column -> new TableCell<FacturaSource, Double>() {
        	@Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                } else {
                	setStyle("-fx-text-fill: "+MaterialColor.material.GREEN.getStandardWebCode()+"; -fx-font-size:18px;");
                    setText(Focus.moneda.format(item));
                }
            }
        });
		
		MaterialTableColumn<Abono, String> typeColumn = new MaterialTableColumn<>("Tipo");
		
		typeColumn.setMinWidth(100);
		typeColumn.setCellValueFactory(new PropertyValueFactory<>("type"));
		
		MaterialTable<Abono> abonoTable = new MaterialTable<Abono>() {
			
			@Override
			public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {}
			
			@Override
			public void onRowAdded(ListChangeListener.Change c, Object addedObject) {}
			
			@Override
			public void onItemClicked(Abono e, MouseEvent event) {}
		};
		
		MaterialTableColumn idColumn = new MaterialTableColumn<>("Cantidad");
		
		idColumn.setMinWidth(100);
		idColumn.setCellValueFactory(new PropertyValueFactory<>("cantidadAbonada"));
		// Formats each row's cantidadAbonada as money through Focus.moneda, in indigo at 18px.
		idColumn.setCellFactory(column -> new TableCell<Article, Double>() {
        	@Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);

                if (item == null || empty) {
                    setText(null);
                } else {
                	setStyle("-fx-text-fill: "+MaterialColor.material.INDIGO.getStandardWebCode()+"; -fx-font-size:18px;");
                    setText(Focus.moneda.format(item));
                }
            }
        });
		
		TableColumn<Abono, Abono> parentColumn = new TableColumn<>("Fecha");
		
		parentColumn.setPrefWidth(300);
		// Passes the whole Abono as the cell value so a single cell can show both its date and its
		// hour.
		parentColumn.setCellValueFactory((cellData) -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
		parentColumn.setCellFactory(column -> {
            return new TableCell<Abono, Abono>() {
            	private VBox graphic = new VBox();
				private MaterialDisplayText nameLabel = new MaterialDisplayText("");
				private MaterialDisplayText parentLabel;
				
				{
					nameLabel.setFontSize(16);
					nameLabel.setColorCode(MaterialColor.material.BLACK_87);
					
					parentLabel = new MaterialDisplayText("");
					parentLabel.setFontSize(16);
					parentLabel.setColorCode(MaterialColor.material.BLUE);
					graphic.getChildren().addAll(nameLabel, parentLabel);
					// GRAPHIC_ONLY hides the cell's text, so the VBox holding the two labels is
					// the whole visible content.
					setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
				}
				
				private final Label createLabel(String color){
					Label label = new Label();
					
					VBox.setVgrow(label, Priority.ALWAYS);
					label.setMaxWidth(Double.MAX_VALUE);
					label.setAlignment(Pos.CENTER);
					
					return label;
				}
				
                @Override
                public void updateItem(Abono article, boolean empty) {
                    super.updateItem(article, empty);
                    // A null abono clears the graphic so a reused cell does not keep another row's
                    // date and hour.
                    if (article == null) {
                        setGraphic(null);
                    } else {
                    	nameLabel.setText(article.getDate().getFullSpanishDate());
                    	parentLabel.setText(article.getHour().getAndroidLikeFormat());
                        setGraphic(graphic);
                    }
                }
            };
        });
		
		
		abonoTable.getTable().getColumns().addAll(idColumn, parentColumn);
		
		BorderPane border = new BorderPane();
		RaisedButton authButton = new RaisedButton("Abonar");
		
				
		// Loads the payments already on the comision; later changes reach the table only through
		// the abonosProperty listener further down.
		abonoTable.addItems(fact.getAbonos());
		authButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent event) {
				// Opens the payment dialog only while something is still owed, e.g. cantidad 500
				// with 300 paid; at 500 paid the toast reports the account as already settled.
				if(fact.getCantidad() > fact.getTotalAbonado())
					new AbonoDialog(fact).unhide();
				else
					new MaterialToast("Esta cuenta ya fue liquidada").unhide();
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
		
		// Reads paid of total, e.g. 300 de 500 in currency format, while porcentajeText gets the
		// ratio times 100, e.g. 300/500*100 = 60.
		MaterialDisplayText armadaText = new MaterialDisplayText(Focus.moneda.format(fact.getTotalAbonado())
				+" de "+Focus.moneda.format(fact.getCantidad()));
		MaterialDisplayText porcentajeText = new MaterialDisplayText(Focus.porcentaje.format(
				(fact.getTotalAbonado()/fact.getCantidad())*100));
		
		MaterialProgressBar balanceBar = new MaterialProgressBar();
		
		// Marks the account as paid once the balance reaches 100%
		balanceBar.progressProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable,
					Number oldValue, Number newValue) {
				
				// Fires once the ratio reaches 1, e.g. 500 or more paid of 500, and the
				// getLiquidada check keeps later changes from writing the flag again.
				if(newValue.doubleValue() >= 1 && !fact.getLiquidada()){
					// The local flag is set before updateToFirebase is called with
					// liquidadaProperty, so the getLiquidada check already sees true if progress
					// changes again.
					fact.setLiquidada(true);
					fact.updateToFirebase(fact.liquidadaProperty());
				}
			}
		});
		
		balanceBar.setMaxWidth(400);
		
		porcentajeText.setFontSize(19);
		porcentajeText.setColorCode(MaterialColor.material.BLACK_87);
		
		// Paid over total, e.g. 300/500 = 0.6; it is set after the listener above is attached, so
		// if this first value changes progress to 1 or more, the comision is marked liquidada as
		// soon as its panel opens.
		balanceBar.setProgress(fact.getTotalAbonado()/fact.getCantidad());
		balanceBar.setDeter();
		
		armadaText.setFontSize(16);
		armadaText.setColorCode(MaterialColor.material.BLACK_54);
		
		HBox xs = new HBox();
		
		// The empty HBox takes all spare width and pushes porcentajeText to the right edge of
		// moneyBox.
		HBox.setHgrow(xs, Priority.ALWAYS);

		HBox moneyBox = new HBox(armadaText, xs, porcentajeText);
		HBox armadaBox = new HBox(iconSaldo, new VBox(balanceBar, moneyBox));
		
		MaterialTabs tabs = new MaterialTabs();
		
		tabs.addTab("Abonos");
		
		final VBox centerBox = new VBox(armadaBox, abonoTable, authButton);
		
		abonoTable.setPrefHeight(1080);
		centerBox.setPadding(new Insets(16, 0, 0, 0));
		// centerBox is placed in the border only by this handler, so the panel's content appears
		// through the single Abonos tab's action.
		tabs.getTabAt(0).setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				border.setCenter(centerBox);
			}
		});
		
		tabs.getTabAt(0).select();
		
		border.setTop(tabs);
		fact.abonosProperty().addListener(new ChangeListener<ArrayList<Abono>>() {

			@Override
			public void changed(
					ObservableValue<? extends ArrayList<Abono>> observable,
					ArrayList<Abono> oldValue, ArrayList<Abono> newValue) {

				// A null list is ignored, leaving the previous rows and totals on screen.
				if(newValue != null){
					// Clears before adding so the table mirrors the new list instead of appending
					// duplicates of rows already shown.
					abonoTable.removeAllItems();
					abonoTable.addItems(newValue);
					balanceBar.setProgress(fact.getTotalAbonado()/fact.getCantidad());
					
					// The two texts are updated through Platform.runLater so they change on the
					// JavaFX application thread whichever thread changed abonos; the progress bar
					// above is set directly in the listener.
					Platform.runLater(new Runnable() {
						
						@Override
						public void run() {
							armadaText.setText(Focus.moneda.format(fact.getTotalAbonado())
									+" de "+Focus.moneda.format(fact.getCantidad()));
							porcentajeText.setText(Focus.porcentaje.format(
									(fact.getTotalAbonado()/fact.getCantidad())*100));
						}
					});
				}
			}
		});
		
		return border;
	}

	/**
	 * Builds the screen from a Firebase query whose results fill the ComisionesList table.
	 */
	public ComisionesPane(Query q) {
		BorderPane root = new BorderPane();
		
		root.setPadding(new Insets(16));
		
		final ComisionesList list = new ComisionesList(q) {
			
			@Override
			public void itemRemoved(Comision com) {
				// Compares keys so a removed entry is matched to actual even when it is a
				// different Comision object from the one stored.
				if(actual != null && com.getKey().equals(actual.getKey())){
					
				}
			}
			
			@Override
			public void onItemClicked(Comision e, MouseEvent event) {
				// Remembers the clicked comision and shows its payments beside the list.
				actual = e;
				// Each click replaces the whole right side with a newly built panel for the
				// clicked comision.
				root.setRight(getAbonoPane(e));
			}
		};
		MaterialDateSelector selector = new MaterialDateSelector() {
			
			@Override
			public void onDateChanged(Fecha fecha) {
				// Re-runs the list's query for the chosen date.
				list.queryDate(fecha);
			}
		};		
		
		selector.setPrefWidth(320);
		
		MaterialCard card = new MaterialCard();
		StackPane cont = new StackPane(card);
		
		card.activateShadow(NORMAL_SHADOW);
		card.cardWidthProperty().bind(cont.widthProperty());
		card.setCardPadding(new Insets(16));
		
		// A large preferred height lets the table grow to the vertical space its VBox gets.
		list.getTable().setPrefHeight(1080);
				
		root.setCenter(new VBox(list.getTable()));
		root.setPadding(new Insets(16));
		// Hands root to FirebaseMaterial as the component this screen displays.
		setRootComponent(root);
	}

	@Override
	public void onShown() {
		
	}

	/**
	 * Key presses are not handled by this screen.
	 */
	@Override
	public void onKeyPressed(KeyEvent event) {
		
	}
}

/*
 * Shows every price list from the Firebase lists query as a table row, and has a floating button
 * that opens the dialog for creating a new list. getLayout builds each row's nodes and gives them
 * ids. fillGraphic then finds those nodes by id and writes the list's key, name and type label
 * into them. It also stores the row's ListaPrecios in the menu button's user data, so the button's
 * click handler can tell which list to import Excel data into.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.R;
import com.lanteria.material.components.FontWeight;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.constants.MaterialColor;

import java.util.Objects;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.WindowEvent;

public class ListasPane extends BorderPane{
	public ListasPane() {
		MaterialDesignTable<ListaPrecios> listasTable = new MaterialDesignTable<ListaPrecios>() {

			@Override
			public Property[] getObservedProperties(ListaPrecios t) {
				// Only the name and type properties are returned here; the key shown in the first
				// column is not among the observed properties.
				return new Property[] {t.nombreProperty(), t.tipoProperty()};
			}

			@Override
			public Node getLayout() {
				
				MaterialDisplayText idText = new MaterialDisplayText("");
				// These ids are what fillGraphic looks up ("#id_text", "#lista_name",
				// "#tipo_text", "#excel_button"), so renaming one here without changing the lookup
				// breaks the cast lookup there.
				idText.setId("id_text");
				idText.setFontSize(15);
				idText.setColorCode(MaterialColor.material.GREEN);
				
				MaterialDisplayText listaNameText = new MaterialDisplayText("");
				listaNameText.setId("lista_name");
				listaNameText.setFontSize(17);
				listaNameText.setFontWeight(FontWeight.MEDIUM);
				listaNameText.setColorCode(MaterialColor.material.BLACK_87);
				
				MaterialDisplayText tipoText = new MaterialDisplayText("");
				tipoText.setId("tipo_text");
				tipoText.setFontSize(15);
				tipoText.setFontWeight(FontWeight.MEDIUM);
				tipoText.setColorCode(MaterialColor.material.BLACK_54);
				
				HBox spanBox = new HBox();
				// The empty box takes all spare width, which pushes the type label and the menu
				// button to the row's right edge.
				HBox.setHgrow(spanBox, Priority.ALWAYS);
				
				idText.setPrefWidth(30);
				
				MaterialIconButton excelButton = new MaterialIconButton("ic_more_vert");
				excelButton.setId("excel_button");
				excelButton.setOnAction(new EventHandler<ActionEvent>() {

					@Override
					public void handle(ActionEvent event) {
						// User data is set only by fillGraphic, so a click on a row that has not
						// been filled yet opens no menu.
						if(excelButton.getUserData() == null) {
							return;
						}
						
						ListaPrecios listado = (ListaPrecios) excelButton.getUserData();
						
						MaterialDropdownMenu men = new MaterialDropdownMenu(excelButton);
						
						men.addItem(new MaterialDropdownMenuItem("Importar de Excel") {

							@Override
							public void onItemClick() {
								// The import is registered on the menu's hidden event instead of
								// running at once, so it starts only after the dropdown has
								// closed.
								men.setOnHidden(new EventHandler<WindowEvent>() {

									@Override
									public void handle(WindowEvent event) {
										R.importListaFromExcel(listado);
									}
									
								});
							}
							
						});
						men.unhide();
					}
					
				});
				excelButton.setColorCode(MaterialColor.material.GREEN);
				
				return new HBox(idText, listaNameText, spanBox, tipoText, excelButton);
			}

			@Override
			public void fillGraphic(Node graphic, ListaPrecios value) {
				// With a null value the row keeps whatever texts and user data it already had.
				if(value == null) {
					return;
				}
				
				((MaterialIconButton)graphic.lookup("#excel_button")).setUserData(value);
				
				// A null key or name leaves that text unchanged rather than clearing it.
				if(value.getKey() != null) {
					((MaterialDisplayText)graphic.lookup("#id_text")).setText(value.getKey());
				}
				
				if(value.getNombre() != null) {
					((MaterialDisplayText)graphic.lookup("#lista_name")).setText(value.getNombre());
				}
				// Objects.equals tolerates a null type, which falls through to the "-" label like
				// any unknown type.
				if(Objects.equals(value.getTipo(), ListaPrecios.TIPO_COSTO_COMPRA)) {
					((MaterialDisplayText)graphic.lookup("#tipo_text")).setText("Costos de compra"); 
				}else
				if(Objects.equals(value.getTipo(), ListaPrecios.TIPO_PRECIO_VENTA)) {
					((MaterialDisplayText)graphic.lookup("#tipo_text")).setText("Precios de venta");
				}else {
					((MaterialDisplayText)graphic.lookup("#tipo_text")).setText("-");
				}				
			}

			@Override
			public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
				
			}

			@Override
			public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
				
			}
			
		};
		
		MaterialFloatingButton fab = new MaterialFloatingButton("ic_plus");
		setCenter(listasTable.getTable());
		// The table's item list is bound to the query, so rows follow the query results rather
		// than being added here.
		FirebaseGlobal.getListasQuery().bindObservableList(listasTable.getItemList());
		listasTable.getTable().setPrefHeight(1080.0);
		setBottom(fab);
		
		fab.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				new NewListaPreciosDialog().unhide();
			}
			
		});
		
	}
}

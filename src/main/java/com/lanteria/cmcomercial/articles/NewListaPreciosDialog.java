/*
 * Dialog that creates a price list from a name and a sale-price or purchase-cost type, inserts it
 * into Firebase and shows a toast once the insert callback reports success.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.utils.FirebaseInsertCallback;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class NewListaPreciosDialog extends MaterialConfirmDialog{

	public NewListaPreciosDialog() {
		super("Agregar Lista de Precios", "Llena los datos necesarios para crear la lista:", "Agregar", "Cancelar");
		
		// Putting both radio buttons in one toggle group allows only one type at a time; sale
		// prices start selected.
		ToggleGroup group = new ToggleGroup();
		costosTipo.setToggleGroup(group);
		preciosTipo.setToggleGroup(group);
		
		setCustomContent(new VBox(nombreText, costosTipo, preciosTipo));
		preciosTipo.setSelected(true);
		nombreText.setLimite(100);
		nombreText.allowEverything();
		nombreText.setPadding(new Insets(6));
		costosTipo.setPadding(new Insets(6));
		preciosTipo.setPadding(new Insets(6));
	}
	
	private MaterialTextField nombreText = new MaterialTextField("Nombre/Etiqueta");
	private MaterialRadioButton preciosTipo = new MaterialRadioButton("Precios de venta");
	private MaterialRadioButton costosTipo = new MaterialRadioButton("Costos de compra");
	
	@Override
	public void onPositiveButton() {
		// A null or blank name shows a toast and keeps the dialog open without inserting anything.
		if(nombreText.getText() == null || nombreText.getText().trim().equals("")) {
			new MaterialToast("Debes escribir un nombre para la lista").unhide();
			return;
		}
		
		ListaPrecios precios = new ListaPrecios();
		precios.setNombre(nombreText.getTrimmedText());
		// Any state other than sale prices selected maps to the purchase-cost type.
		precios.setTipo(preciosTipo.isSelected() ? ListaPrecios.TIPO_PRECIO_VENTA : ListaPrecios.TIPO_COSTO_COMPRA);
		
		precios.insertToFirebase(new FirebaseInsertCallback<ListaPrecios>() {

			@Override
			public void onObjectInserted(String key, ListaPrecios object) {
				// Platform.runLater posts the toast onto the JavaFX application thread, whatever
				// thread the insert callback runs on.
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						new MaterialToast("Lista de precios '" + nombreText.getTrimmedText() + "' registrada con éxito").unhide();
					}
					
				});
			}
			
		});
		
		// The dialog closes right after the insert is started, without waiting for the callback;
		// the toast later reads the name from the field of the closed dialog.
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

}

/*
 * Collects a purchase note for one provider without articles: a total, the remaining credit days,
 * an F or R type and a status. On confirm it builds a Compra and inserts it to Firebase. The
 * constructor lays out the form, showing the provider's commercial name read-only.
 * onPositiveButton validates the fields, fills the Compra and moves it through its statuses before
 * the insert, and it dismisses the dialog only when every check has passed.
 */
package com.lanteria.cmcomercial.compra;

import com.lanteria.cmcomercial.providers.Provider;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialRadioButton;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.MoneyTextField;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class NotaCompraDialog extends MaterialConfirmDialog{
	/**
	 * Source of the provider spawn stored on the Compra; its commercial name fills the read-only
	 * field.
	 */
	private Provider provider;
	private MaterialSelector<String> statusSelector;
	private MoneyTextField totalField;
	private MaterialRadioButton factura, remision;
	private MaterialTextField diasCreditoField;
	public NotaCompraDialog(Provider provider) {
		super("Agregar nota de compra", "Ingresa los campos para agregar una orden a la lista sin incluir art\u00edculos:", "Agregar", "Cancelar");
		this.provider = provider;
		setDialogWidth(350);
		MaterialEditableText text = new MaterialEditableText("Proveedor");
		text.setEditable(false);
		text.setText(provider.getNombreComercial());
		MaterialLabel statusLabel = new MaterialLabel("Estado de la orden");
		// The anonymous selector lists just "Recibida", and selecting index 0 right after makes it
		// the starting value.
		this.statusSelector = new MaterialSelector<String>(statusLabel) {
			@Override
			public ArrayList<String> getValues() {
				ArrayList<String> lista = new ArrayList<>();
				lista.add("Recibida");
				return lista;
			}
		};
		statusSelector.getSelectionModel().select(0);
		VBox statusBox = new VBox(statusLabel, statusSelector);
		
		totalField = new MoneyTextField("Total");
		totalField.setPrefWidth(500);
		totalField.setFocusFormat(Focus.moneda);
		
		diasCreditoField = new MaterialTextField("D\u00edas de cr\u00e9dito restantes");
		diasCreditoField.setPrefWidth(500);
		// Letters are locked out here; the text is still checked as a currency value and then
		// parsed as an int on confirm.
		diasCreditoField.lockLetters();
		
		ToggleGroup group = new ToggleGroup();
		factura = new MaterialRadioButton("F");
		// Factura starts selected, so the else branch on confirm yields remision only when R is
		// chosen.
		factura.setSelected(true);
		remision = new MaterialRadioButton("R");
		factura.setToggleGroup(group);
		remision.setToggleGroup(group);
		factura.setPadding(new Insets(8));
		remision.setPadding(new Insets(8));
		
		setCustomContent(new VBox(text, statusBox, totalField, diasCreditoField, new HBox(factura, remision)));
		statusSelector.setPrefWidth(500);
	}

	@Override
	public void onPositiveButton() {
		// The total must be positive and the days text non-blank and positive as a currency value;
		// otherwise the toast below shows and the dialog stays open.
		if(totalField.getValue()>0 && !diasCreditoField.getText().trim().equals("") && MoneyTextField.currencyToDouble(diasCreditoField.getText().trim())>0) {
			Compra compra = new Compra();
			compra.setProveedor(provider.getSpawn());
			compra.setTotalManual(totalField.getValue());
			if(factura.isSelected()) {
				compra.setTipo(Compra.TIPO_FACTURA);
			}else {
				compra.setTipo(Compra.TIPO_REMISION);
			}
			try {
				// Days must be a whole number, so "2.5" passes the positive check above but fails
				// here, shows the toast and returns without inserting or dismissing.
				compra.setDias(Integer.parseInt(diasCreditoField.getTrimmedText()));
			}catch (NumberFormatException ex) {
				new MaterialToast("Error en el campo de d\u00edas de cr\u00e9dito").unhide();
				return;
			}
			// The selected text is lowercased so "Recibida" matches the case label; any other
			// status leaves the Compra without these status updates.
			switch (statusSelector.getSelectionModel().getSelectedItem().toLowerCase()) {
			case "recibida":
				// A received note passes through every previous status before being finished
				compra.updateStatus("autorizada");
				compra.updateStatus("procesada");
				compra.setOrderStatus("finished");
				compra.updateStatus("recibida");
				compra.setFinished(true);
				break;
			default:
				break;
			}
			// Only reached after every check passed; the dialog closes right after the insert
			// call.
			compra.insertToFirebase();
			dismiss();
		}
		else {
			new MaterialToast("Debes llenar todos los campos").unhide();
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

}

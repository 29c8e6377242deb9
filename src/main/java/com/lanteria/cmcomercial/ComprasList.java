/*
 * Displays purchases as rows of a material-design table. getLayout builds one row template whose
 * parts carry ids, and fillGraphic finds those parts by id and fills them from a Compra. It fills
 * in the due-date notice, receipt date, outstanding balance and progress bar, a simple-mode
 * CompraStatusBox, the user, the document type, the key and the provider. Clicks are passed on to
 * the abstract onCompraItemClicked, and getObservedProperties names the Compra properties given to
 * the table for each row.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialProgressBar;
import com.lanteria.material.components.MaterialTooltip;
import com.lanteria.material.constants.MaterialColor;

import java.util.ArrayList;

import javafx.beans.property.Property;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.velvezo.Fecha;
import org.velvezo.Focus;

public abstract class ComprasList extends MaterialDesignTable<Compra>
{
	/**
	 * Subclasses decide what a click on a purchase row does; onItemClicked forwards every click
	 * here unchanged.
	 */
	public abstract void onCompraItemClicked(Compra compra, MouseEvent event);
	
	public ComprasList()
	{
		setTitle("Compras");
	}

	@Override
	public void onItemClicked(Compra v, MouseEvent event)
	{
		onCompraItemClicked(v, event);
	}

	/**
	 * Row additions and removals need no extra handling in this table.
	 */
	@Override
	public void onRowAdded(ListChangeListener.Change c, Object addedObject)
	{ }
	
	@Override
	public void onRowRemoved(ListChangeListener.Change c, Object removedObject)
	{ }

	@SuppressWarnings("rawtypes")
	@Override
	public Property[] getObservedProperties(Compra t)
	{
		// Status and order status are cast to raw Property, and abonos is returned as is; these
		// are the per-row properties handed to the base table.
		return new Property[]{(Property) t.statusProperty(), (Property) t.orderStatusProperty(), t.abonosProperty()};
	}

	/**
	 * Every setId here must match a lookup in fillGraphic. If one side is renamed, the lookup
	 * returns null and the cast or setText call there fails.
	 */
	@Override
	public Node getLayout()
	{
		ArrayList<String> arreglo = new ArrayList<String>();
		arreglo.add("autorizada");
		arreglo.add("recibida");
		arreglo.add("enviada");
		arreglo.add("entregada");
		
		MaterialDisplayText idLabel = new MaterialDisplayText("");
		idLabel.setFontSize(17);
		idLabel.setId("idLabel");
		
		HBox spanBox = new HBox();
		HBox.setHgrow(spanBox, Priority.ALWAYS);
		
		MaterialDisplayText nameLabel = new MaterialDisplayText("");
		nameLabel.setFontSize(19);
		nameLabel.setId("nameLabel");
		nameLabel.setColorCode(MaterialColor.material.BLACK_87);
		
		MaterialDisplayText parentLabel = new MaterialDisplayText("");
		parentLabel.setFontSize(16);
		parentLabel.setId("parentLabel");
		parentLabel.setColorCode(MaterialColor.material.BLACK_54);
		
		idLabel.setMinWidth(56);
		
		HBox sss = new HBox();
		HBox.setHgrow(sss, Priority.ALWAYS);
		VBox c = new VBox(
			new HBox(idLabel, nameLabel, sss, spanBox, parentLabel)
		);
		c.setMinWidth(200);
		
		// Simple mode, so the row shows the stage name rather than elapsed time.
		CompraStatusBox box = new CompraStatusBox(true);
		box.setId("status_box");
		
		MaterialDisplayText tipoText = new MaterialDisplayText("");
		tipoText.setId("tipo_text");
		tipoText.setFontSize(15);
		tipoText.setColorCode(MaterialColor.material.CYAN);
		tipoText.setPadding(new Insets(8));
		
		MaterialDisplayText usuarioText = new MaterialDisplayText("");
		usuarioText.setId("user_text");
		usuarioText.setFontSize(15);
		usuarioText.setColorCode(MaterialColor.material.BLACK_87);
		
		MaterialIconButton usuarioButton = new MaterialIconButton();
		usuarioButton.setIcon("/providers.png");
		usuarioButton.setColorCode(MaterialColor.material.INDIGO);
		
		new MaterialTooltip("Vendedor", usuarioButton);
		
		HBox userBox = new HBox(usuarioButton, usuarioText);
		userBox.setPadding(new Insets(0, 0, 0, 12));
		userBox.setAlignment(Pos.CENTER_LEFT);
		
		MaterialProgressBar balanceBar = new MaterialProgressBar();
		balanceBar.setDeter();
		balanceBar.setId("balance_bar");
		
		MaterialDisplayText fechaArmado = new MaterialDisplayText("");
		fechaArmado.setId("fecha_armado");
		fechaArmado.setFontSize(15);
		fechaArmado.setPadding(new Insets(0, 12, 0, 0));
		fechaArmado.setColorCode(MaterialColor.material.TEAL);
		
		MaterialDisplayText restanField = new MaterialDisplayText("");
		restanField.setId("rest_field");
		restanField.setFontSize(16);
		restanField.setColorCode(MaterialColor.material.INDIGO);
		
		// The second line holds the document type, status box, user, spacer, receipt date and
		// outstanding balance, and the progress bar sits under both lines.
		VBox b = new VBox(c, new HBox(tipoText, box, userBox, spanBox, fechaArmado, restanField));
		
		return new VBox(b, balanceBar);
	}

	@Override
	public void fillGraphic(Node graphic, Compra t)
	{
		MaterialDisplayText parentLabel = (MaterialDisplayText) graphic.lookup("#parentLabel");
		
		/* Vencimiento */
		
		int difference = t.getDifference();
		
		// getDifference gives the days to the due date. For example, 5 gives "Vence en 5 días", -3
		// gives "Venció hace 3 días" with the absolute value formatted by Focus.entero, and 0
		// gives "Vence hoy".
		if(difference > 0)
		{
			parentLabel.setText("Vence en " + difference + " días");
		}
		
		else if(difference < 0)
		{
			parentLabel.setText("Venció hace " + Focus.entero.format(Math.abs(difference)) + " días");
		}
		
		else
		{
			parentLabel.setText("Vence hoy");
		}
			
		// Overrides the text above: the due date is hidden once paid or cancelled, or before the
		// "recibida" change it counts from exists.
		if(t.getStatusChange("pagada") != null || t.getStatusChange("recibida") == null || t.getStatusChange("cancelada") != null)
		{
			parentLabel.setText("");
		}
		
		// The color comes from the Compra itself and is applied even when the text was cleared.
		parentLabel.setColorCode(t.getColorCode());
		
		/* Fecha de ingreso */
		
		MaterialDisplayText fa = (MaterialDisplayText) graphic.lookup("#fecha_armado");
		
		// The receipt date appears only when the Compra has an ingreso and a recibida change. It
		// is taken from that change's timestamp, with "-" and 3 passed to getSpanishTextDate.
		if(t.getIngreso() != null && t.getStatusChange("recibida") != null)
		{
			fa.setText(Fecha.fromTimestamp(t.getStatusChange("recibida").getLongTimeStamp()).getSpanishTextDate("-", 3));
		}
		
		else
		{
			fa.setText("");
		}
		
		/* Balance */
		
		MaterialDisplayText rest = (MaterialDisplayText) graphic.lookup("#rest_field");
		MaterialProgressBar bar = (MaterialProgressBar) graphic.lookup("#balance_bar");
		
		bar.setProgress(t.getProgressPercentage());
		
		double r = t.getPagoFaltante();
		
		// The amount still owed is shown only while it is positive, the order is neither cancelled
		// nor paid, and there is an ingreso or a manual total above zero. For example, r = 1500
		// with an ingreso and no pagada or cancelada change shows "Por pagar: " plus 1500
		// formatted by Focus.moneda. The same r after a pagada change shows nothing.
		if(r > 0 && t.getStatusChange("cancelada") == null && (t.getIngreso() != null || t.getTotalManual() > 0) && t.getStatusChange("pagada") == null)
		{
			rest.setText("Por pagar: " + Focus.moneda.format(r));
		}
		
		else
		{
			rest.setText("");
		}
		
		/* Estado de la compra */
		
		CompraStatusBox statusBox = (CompraStatusBox) graphic.lookup("#status_box");
		// Rebinds this row graphic's status box to the current Compra, which refreshes its row
		// through loadLayout.
		statusBox.setCompra(t);
		
		/* Información del usuario */
		
		MaterialDisplayText userText = (MaterialDisplayText) graphic.lookup("#user_text");
		// getUser() must be non-null, since its name is read directly.
		userText.setText(t.getUser().getName());
		
		/* Tipo de documento */
		
		MaterialDisplayText tipoText = (MaterialDisplayText) graphic.lookup("#tipo_text");
		
		// A missing tipo shows "Sin tipo"; a factura shows its folio when one is set, and
		// otherwise just "Factura".
		if(t.getTipo() != null)
		{
			if(t.getTipo().equals(Compra.TIPO_FACTURA))
			{
				if(t.getFolioFactura() != null)
				{
					tipoText.setText("Factura " + t.getFolioFactura());
				}
				
				else 
				{
					tipoText.setText("Factura");
				}
			}
			
			else if(t.getTipo().equals(Compra.TIPO_REMISION))
			{
				tipoText.setText("Remisión");
			}
		}
		
		else
		{
			tipoText.setText("Sin tipo");
		}
		
		/* Clave y proveedor */
		
		MaterialDisplayText nameLabel = (MaterialDisplayText) graphic.lookup("#nameLabel");
		MaterialDisplayText idLabel = (MaterialDisplayText) graphic.lookup("#idLabel");
						
		idLabel.setText(t.getKey());
		
		// Both the provider and its name are checked, so a Compra without a provider shows an
		// empty name instead of failing.
		if(t.getProveedor() != null && t.getProveedor().getName() != null)
		{
			nameLabel.setText(t.getProveedor().getName());
		}
		
		else
		{
			nameLabel.setText("");
		}
	}
}

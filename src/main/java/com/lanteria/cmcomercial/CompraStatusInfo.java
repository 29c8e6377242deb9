/*
 * Offers the next action for a purchase order, chosen by its status string. reload clears the box
 * and adds the panel for the current status. The levantada panel opens a confirmation that moves
 * the order to autorizada, and the autorizada panel opens one that moves it to procesada. Each
 * confirmation sets the status, calls updateToFirebase with the status property, reloads, and then
 * closes the dialog.
 */
package com.lanteria.cmcomercial;

import com.lanteria.cmcomercial.compra.Compra;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

public class CompraStatusInfo extends VBox
{
	/**
	 * The Compra whose status drives every panel; reload reads the status and the dialogs write
	 * it.
	 */
	private Compra venta;
	
	public CompraStatusInfo(Compra venta)
	{
		this.venta = venta;
		
		setPadding(new Insets(16));
		
		reload();
	}
	
	private void reload()
	{
		getChildren().clear();
		
		// Status is matched case-insensitively; any value other than the four listed, for example
		// "cancelada", leaves the box empty.
		switch(venta.getStatus().toLowerCase())
		{
		case "levantada":
			getChildren().add(getLevantadaBox(venta));
			break;
			
		case "autorizada":
			getChildren().add(getAutorizadaBox(venta));
			break;
			
		case "procesada":
			getChildren().add(getEmpaquetadaBox(venta));
			break;
			
		case "recibida":
			getChildren().add(getEnviadaBox(venta));
			break;
		}
	}
	
	private VBox getLevantadaBox(Compra venta)
	{
		VBox box = new VBox();
		
		RaisedButton authButton = new RaisedButton("Autorizar orden");
		authButton.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				authorizeDialog();
			}
		});
		
		authButton.setColorCode(MaterialColor.material.GREEN);
		
		box.getChildren().add(authButton);
		
		return box;
	}
	
	private void authorizeDialog()
	{
		// getProveedor() must be non-null here, since its name is put into the message.
		MaterialConfirmDialog dialog = new MaterialConfirmDialog("Autorizar orden de compra", 
				"¿Estás seguro de autorizar la orden de compra al proveedor " + venta.getProveedor().getName() + "?", "Autorizar", "Cancelar")
		{
			@Override
			public void onPositiveButton()
			{
				// The status is set before reload because reload reads it to choose the panel;
				// here the order then shows the "Confirmar empaquetado" button.
				venta.setStatus("autorizada");
				venta.updateToFirebase(venta.statusProperty());
				
				reload();
				
				dismiss();
			}
			
			@Override
			public void onDialogShown()
			{ }
			
			@Override
			public void onDialogHidden()
			{ }
			
			@Override
			public void onDialogKeyReleased(KeyEvent event)
			{ }
			
			@Override
			public void onDialogKeyPressed(KeyEvent event)
			{ }
		};
		
		dialog.unhide();
	}
	
	private void confirmDialog()
	{
		MaterialConfirmDialog dialog = new MaterialConfirmDialog("Confirmar empaquetado", 
				"¿Ha sido realizado el empaquetado del producto? Compare utilizando la sección de artículos. Confirme hasta que esté completamente seguro, una vez confirmado, se restará la cantidad de los productos del inventario.", "Confirmar", "Cancelar")
		{
			@Override
			public void onPositiveButton()
			{
				// After this, reload shows the box for the "procesada" step.
				venta.setStatus("procesada");
				venta.updateToFirebase(venta.statusProperty());
				
				reload();
				
				dismiss();
			}
			
			@Override
			public void onDialogShown()
			{ }
			
			@Override
			public void onDialogHidden()
			{ }
			
			@Override
			public void onDialogKeyReleased(KeyEvent event)
			{ }
			
			@Override
			public void onDialogKeyPressed(KeyEvent event)
			{ }
		};
		
		dialog.unhide();
	}
	
	private VBox getEnviadaBox(Compra venta)
	{
		VBox box = new VBox();
		
		return box;
	}
	
	/**
	 * Reached when the status is autorizada; its button leads to confirmDialog.
	 */
	private VBox getAutorizadaBox(Compra venta)
	{
		VBox box = new VBox();
				
		RaisedButton authButton = new RaisedButton("Confirmar empaquetado");
		authButton.setColorCode(MaterialColor.material.ORANGE);
		authButton.setOnAction(new EventHandler<ActionEvent>()
		{			
			@Override
			public void handle(ActionEvent event)
			{
				confirmDialog();
			}
		});
		
		box.getChildren().add(authButton);
		
		return box;
	}
	
	private VBox getEmpaquetadaBox(Compra venta)
	{
		VBox box = new VBox();
		
		return box;
	}
}

/*
 * Confirmation dialog that asks for a quantity and a percentage discount for one sale article and
 * shows the resulting amount as the fields change. Two value listeners recompute the amount
 * whenever either field changes. Enter moves from discount to quantity and then accepts. The
 * accept path checks both fields before writing them onto the article and passing it to the
 * subclass.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public abstract class ArticleCostoDialog extends MaterialConfirmDialog
{
	
	private ArticleSale article;
	private MoneyTextField precioField;
	private MoneyTextField descuentoField;
	private MoneyTextField cantidadField;
	
	/**
	 * Called by onPositiveButton with the article after its discount and quantity are set, just
	 * before the dialog closes, so subclasses receive an already updated article.
	 */
	public abstract void onArticleSet(ArticleSale article);
	
	public ArticleCostoDialog(ArticleSale article)
	{
		super("Vender artículo","Defina los campos indicados para agregar el artículo a la lista de la orden de venta:",
				"Agregar","Cancelar");
		this.article = article;
		
		precioField = new MoneyTextField("Precio");
		
		// Starts at the unit price, which matches the initial quantity of 1 and discount of 0 set
		// below.
		MaterialDisplayText precioText = new MaterialDisplayText(Focus.moneda.format(article.getPrecio()));
		precioText.setColorCode(MaterialColor.material.BLACK_87);
		
		precioText.setFontSize(17);
		MaterialLabel label = new MaterialLabel("Importe");
		
		
		
		precioField.setFocusFormat(Focus.moneda);
		precioField.setText(Focus.moneda.format(article.getPrecio()));
		precioField.setDisable(true);
		descuentoField = new MoneyTextField("Descuento"){
			// Only a value above 7 counts as an error, so 7 itself is accepted. onPositiveButton
			// uses this both to block acceptance and to choose which error to show.
			public boolean hasError()
			{
				if(descuentoField.getValue() > 7)
					return true;
				else
					return false;
			}
		};
		descuentoField.setLimite(4);
		descuentoField.setFocusFormat(Focus.porcentaje);
		descuentoField.setText(Focus.porcentaje.format(0));
		precioField.setPadding(new Insets(8));
		descuentoField.setPadding(new Insets(8));
		cantidadField = new MoneyTextField("Cantidad");
		cantidadField.setFocusFormat(Focus.entero);
		cantidadField.setText(Focus.entero.format(1));
		cantidadField.setPadding(new Insets(8));
		
		cantidadField.valueProperty().addListener(new ChangeListener<Number>()
		{

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				// The amount is precio × cantidad minus the discount percent of that subtotal,
				// reading the discount field's current value.
				precioText.setText(Focus.moneda.format( (article.getPrecio()*newValue.doubleValue())-((descuentoField.getValue()/100)*(article.getPrecio()*newValue.doubleValue())) ));				

			}
			
		});
		descuentoField.valueProperty().addListener(new ChangeListener<Number>()
		{

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
			{
				// Same formula, driven by the new discount. For example, precio 100, cantidad 3
				// and descuento 5 give 300 − 0.05 × 300 = 285.
				precioText.setText(Focus.moneda.format( (article.getPrecio()*cantidadField.getValue())-((newValue.doubleValue()/100)*(article.getPrecio()*cantidadField.getValue())) ));
						
	

			}
			
		});
		
		// Enter in the discount field moves to quantity, and Enter there accepts, so the whole
		// form can be filled from the keyboard.
		descuentoField.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				cantidadField.requestFocus();
			}
		});
		cantidadField.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent event)
			{
				onPositiveButton();
			}
		});
		
		VBox labelBox = new VBox(label,precioText);
		labelBox.setPrefWidth(1000);
		labelBox.setAlignment(Pos.CENTER);
		VBox pBox = new VBox(
				cantidadField,descuentoField, labelBox);
		pBox.setAlignment(Pos.CENTER);
		setCustomContent(pBox);
	}

	@Override
	public void onPositiveButton()
	{
		// Both checks must pass. A zero or negative quantity, or a discount above 7, keeps the
		// dialog open and leaves the article untouched.
		if(cantidadField.getValue() > 0 && !descuentoField.hasError() )
		{
			article.setDescuento(descuentoField.getValue());
			article.setCantidad((long)cantidadField.getValue());
			// The subclass callback runs before dismiss, while the dialog is still showing.
			onArticleSet(article);
			dismiss();
		}
		else
		{
			// When both fields are wrong, the discount error wins and focus goes there first.
			if(descuentoField.hasError())
			{
				descuentoField.requestFocus();
				descuentoField.setErrorText("Descuento máximo: 7%");
				descuentoField.showError();
			}
			else
			{
				cantidadField.requestFocus();
				cantidadField.setErrorText("Error en cantidad");
				cantidadField.showError();
			}

		}
	}
	
	
	@Override
	public void onDialogShown()
	{
		
	}

	@Override
	public void onDialogHidden()
	{
		
	}

	@Override
	public void onDialogKeyReleased(KeyEvent event)
	{
		
	}

	@Override
	public void onDialogKeyPressed(KeyEvent event)
	{
		
	}

}

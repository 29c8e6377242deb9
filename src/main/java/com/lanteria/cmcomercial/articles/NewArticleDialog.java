/*
 * Dialog that creates a new article or, given an article id, edits the stored one. While the user
 * types, listeners keep the shown sale price in step with cost and profit percentage. getArticle
 * validates the fields and builds a detached Article, or it marks the first invalid field and
 * returns null. onPositiveButton then either inserts that article or copies its values onto the
 * stored article, marks each copied property with putUpdate and calls updateToFirebase. In both
 * cases the dialog closes only when the article was valid.
 */
package com.lanteria.cmcomercial.articles;

import com.lanteria.cmcomercial.FirebaseGlobal;
import com.lanteria.cmcomercial.users.AppFunction;
import com.lanteria.material.components.MaterialCheckBox;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialLabel;
import com.lanteria.material.components.MaterialSelector;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MoneyTextField;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.velvezo.Focus;

public class NewArticleDialog extends MaterialConfirmDialog {

	private MaterialTextField descripcionField;
	private MaterialTextField codigoEmpaqueField;
	
	private MoneyTextField costoField;
	private MoneyTextField cantidadEmpaqueField;
	private MaterialTextField contenidoField;
	private MoneyTextField porcentajeField;
	private MoneyTextField maximoField;
	
	/**
	 * Price is cost times one plus the current percentage over 100; for example, cost 100 with 10
	 * percent gives 100 * 1.10 = 110.
	 */
	private ChangeListener<Number> costoListener = new ChangeListener<Number>() {
		
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			precioText.setText(Focus.moneda.format(newValue.doubleValue() * (1 + (porcentajeField.getValue() / 100))));
		}
	};
	
	private ChangeListener<Number> porcentajeListener = new ChangeListener<Number>() {
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			// With a cost of zero, a percentage change leaves the price text as it was.
			if(costoField.getValue() > 0) {
				precioText.setText(Focus.moneda.format(costoField.getValue() * (1 + (newValue.doubleValue() / 100))));
			}
		}
	};
	
	// Updates the percentage without letting porcentajeListener react to the change
	private ChangeListener<Number> precioListener = new ChangeListener<Number>() {
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			if(costoField.getValue() > 0) {
				porcentajeField.valueProperty().removeListener(porcentajeListener);
				porcentajeField.setText(Focus.porcentaje.format(((newValue.doubleValue() / costoField.getValue())-1)*100));
				porcentajeField.valueProperty().addListener(porcentajeListener);
			}
		}
	};
	
	private MaterialDisplayText precioText;
	private MaterialTextField imageField;
	
	public NewArticleDialog() {
		// A null id puts the dialog in create mode.
		this(null);
	}
	
	public NewArticleDialog(String articleId) {
		// The confirm button reads "Agregar" when creating and "Guardar" when editing; the title
		// is switched later, once the article has been loaded.
		super("Agregar artículo",
				"Escribe la descripción y precio del producto que deseas agregar:", 
				((articleId == null) ? "Agregar" : "Guardar"), "Cancelar");
		
		setDialogWidth(550.0);
		
		// Creating text inputs...
		codigoEmpaqueField = new MaterialTextField("Código de empaque (opcional)");
		imageField = new MaterialTextField("URL de imagen");
		imageField.setLimite(1000);
		imageField.allowEverything();
		
		descripcionField = new MaterialTextField("Descripción") {

			@Override
			public boolean hasError() {
				// Whitespace-only text counts as empty, so a description of spaces fails
				// validation.
				if(descripcionField.getText().trim().equals("")) {
					return true;
				}
				return false;
			}
		};
		contenidoField = new MaterialTextField("Contenido");
		contenidoField.allowEverything();
		
		costoField = new MoneyTextField("Costo") {
			@Override
			public boolean hasError() {
				// Any cost of exactly zero is treated as an error, which blocks saving.
				if(costoField.getValue() == 0) {
					return true;
				}
				return false;
			}
		};
		
		costoField.setFocusFormat(Focus.moneda);
		costoField.setText(Focus.moneda.format(0));
		
		precioText = new MaterialDisplayText("");
		precioText.setText(Focus.moneda.format(0));
		
		porcentajeField = new MoneyTextField("Utilidad") {

			@Override
			public boolean hasError() {
				// A zero profit percentage is also rejected.
				if(porcentajeField.getValue() == 0) {
					return true;
				}
				
				return false;
			}
			
		};
		
		maximoField = new MoneyTextField("Descuento máximo");
		
		cantidadEmpaqueField = new MoneyTextField("Cantidad por corrugado") {

			@Override
			public boolean hasError() {
				if(porcentajeField.getValue() == 0) {
					return true;
				}
				
				return false;
			}
			
		}; 
		
		maximoField.setFocusFormat(Focus.porcentaje);
		maximoField.setText(Focus.porcentaje.format(0));
		
		cantidadEmpaqueField.setFocusFormat(Focus.entero);
		cantidadEmpaqueField.setText("0");
		
		AppFunction porcentajeFunction = new AppFunction("article/percentage");
		// The percentage field is handed to the "article/percentage" function, and whether it ends
		// up managed decides below whether its listener and Enter navigation are wired.
		porcentajeFunction.setNode(porcentajeField);
		
		porcentajeField.setFocusFormat(Focus.porcentaje);
		// New articles start with a 10 percent margin, so entering a cost of 200 shows a price of
		// 220.
		porcentajeField.setText(Focus.porcentaje.format(10));
		
		costoField.valueProperty().addListener(costoListener);
		// When the percentage field is not managed, its listener is not attached; cost changes
		// still recompute the price using the field's current value.
		if(porcentajeField.isManaged()) {
			porcentajeField.valueProperty().addListener(porcentajeListener);
		}
		
		MaterialLabel unitLabel = new MaterialLabel("Tipo de unidad");
		MaterialSelector<String> unitSelector = new MaterialSelector<String>(unitLabel) {
			
			@Override
			public String getDataString(String valor) {
				return valor;
			}

			@Override
			public void onSelectionChange(String valor) {
				// The selection is kept only in the tipoUnidad property.
				setTipoUnidad(valor);
			}
		};
		unitSelector.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
			
			}
		});
		
		unitSelector.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Enter in the unit selector submits the dialog, running the same validation as
				// the confirm button.
				if(event.getCode().equals(KeyCode.ENTER)) {
					onPositiveButton();
				}
			}
			
		});

		costoField.setErrorText("Error en costo");
		porcentajeField.setErrorText("Error en porcentaje");
		codigoEmpaqueField.setLimite(100);
		codigoEmpaqueField.setPrefWidth(500.0);
		codigoEmpaqueField.allowDot();
		codigoEmpaqueField.allowMiddleLine();
		codigoEmpaqueField.allowMiddleLine();
		codigoEmpaqueField.allowDiagonal();
		// Enter moves focus description, then package code, then cost, then percentage, the last
		// step only when the percentage field is managed.
		codigoEmpaqueField.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				costoField.requestFocus();
			}
			
		});
		
		descripcionField.setLimite(500);
		descripcionField.setErrorText("Escribe una descripción");
		descripcionField.setPrefWidth(500.0);
		descripcionField.allowPercentage();
		descripcionField.allowSpace();
		descripcionField.allowDot();
		descripcionField.allowDiagonal();
		descripcionField.allowMiddleLine();
		descripcionField.allowBottomLine();
		descripcionField.allowComma();
		descripcionField.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				codigoEmpaqueField.requestFocus();
			}
			
		});
		
		costoField.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				if(porcentajeField.isManaged()) {
					porcentajeField.requestFocus();
				}
			}
			
		});
		
		porcentajeField.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				
			}
			
		});
		
		descripcionField.setPadding(new Insets(0, 0, 12, 0));
		codigoEmpaqueField.setPadding(new Insets(0, 0, 12, 0));
		contenidoField.setPadding(new Insets(0, 8, 0, 8));
		
		VBox caja = new VBox(descripcionField, codigoEmpaqueField, imageField);
		
		unitSelector.addItem(Unit.PIEZA);
		unitSelector.addItem(Unit.PAQUETE);
		// Pieza is preselected, so tipoUnidad holds a value as soon as the selection change fires.
		unitSelector.getSelectionModel().select(Unit.PIEZA);
		
		HBox precios;
		
		MaterialDisplayText precioLabel = new MaterialDisplayText("Precio");
		precioLabel.setFontSize(14);
		precioText.setFontSize(19);
		precioText.setColorCode(MaterialColor.material.BLACK_87);
		
		precios = new HBox(costoField, porcentajeField, new VBox(precioLabel, precioText));
		
		caja.setPadding(new Insets(0, 0, 12, 0));
		costoField.setPadding(new Insets(0, 8, 0, 8));
		porcentajeField.setPadding(new Insets(0, 8, 0, 8));
		
		caja.getChildren().add(precios);
		caja.getChildren().add(new HBox(contenidoField,
		cantidadEmpaqueField, maximoField));
		
		manejaIVA = new MaterialCheckBox("Maneja I.V.A.");
		manejaIVA.setPadding(new Insets(6));
		
		caja.getChildren().add(new HBox(manejaIVA));
		
		// The id is kept so onPositiveButton can choose between insert and update.
		this.articleId = articleId;
		
		if(articleId != null) {
			Article art = FirebaseGlobal.findArticle(articleId);
			
			// In edit mode every field is refilled from the stored article, and numbers are
			// formatted with the same formats the fields use on focus.
			descripcionField.setText(art.getDescription());
			codigoEmpaqueField.setText(art.getCodigoEmpaque());
			contenidoField.setText(art.getContenido());
			manejaIVA.setSelected(art.getIva());
			imageField.setText(art.getImageUrl());
			
			cantidadEmpaqueField.setText(Focus.entero.format(art.getCantidadCorrugado()));
			maximoField.setText(Focus.porcentaje.format(art.getDescuentoMaximo()));
			
			costoField.setText(Focus.moneda.format(art.getCosto()));
			porcentajeField.setText(Focus.porcentaje.format(art.getPorcentaje()));
			setTitle("Editar artículo");
		}
		
		setCustomContent(caja);
	}
	
	private String articleId = null;
	
	private StringProperty tipoUnidad;
	public StringProperty tipoUnidadProperty() {
		// The property is created on first access, so the getter and setter both work before
		// anything has been bound to it.
		if(tipoUnidad == null) {
			tipoUnidad = new SimpleStringProperty(this,"tipoUnidad");
		}
		
		return tipoUnidad;
	}
	
	public void setTipoUnidad(String val) {
		tipoUnidadProperty().set(val);
	}
	
	public String getTipoUnidad() {
		return tipoUnidadProperty().get();
	}
	
	private Article getArticle() {
		
		// All four checks must pass; when one fails, only the first failing field in the order
		// description, cost, percentage is focused and shown in error.
		if(!descripcionField.hasError() && !costoField.hasError()
				&& !porcentajeField.hasError() && !maximoField.hasError()) {
			
			Article a = new Article();
			a.setDescription(descripcionField.getTrimmedText());
			a.setCosto(costoField.getValue());
			a.setPorcentaje(porcentajeField.getValue());
			a.setTipoUnidad(Unit.PIEZA);
			// The cast drops any fraction, so a quantity of 12.7 is stored as 12.
			a.setCantidadCorrugado((int)cantidadEmpaqueField.getValue());
			a.setImageUrl(imageField.getTrimmedText());
			// Content and package code are set only when non-blank; otherwise the Article keeps
			// its default for them.
			if(contenidoField.getText() != null && 
					!contenidoField.getText().trim().equals("")) {
				a.setContenido(contenidoField.getTrimmedText());
			}
			a.setDescuentoMaximo(maximoField.getValue());
			a.setIva(manejaIVA.isSelected());
			if(codigoEmpaqueField.getText() != null && 
					!codigoEmpaqueField.getText().trim().equals("")) {
				a.setCodigoEmpaque(codigoEmpaqueField.getTrimmedText());
			}
			
			return a;
		}
		
		// Selecting all the description text lets the user overwrite it directly after the error
		// shows.
		if(descripcionField.hasError()) {
			descripcionField.showError();
			descripcionField.requestFocus();
			descripcionField.textField().selectAll();
		}else if(costoField.hasError()) {
			costoField.requestFocus();
			costoField.showError();
		}else if(porcentajeField.hasError()) {
			porcentajeField.requestFocus();
			porcentajeField.showError();
		}
		
		return null;
	}
	
	private MaterialCheckBox manejaIVA;
	
	@Override
	public void onPositiveButton() {
		Article a = getArticle();
		
		// Edit mode writes onto the instance returned by findArticle instead of the new Article,
		// so the stored article keeps its identity and only the listed properties are queued as
		// updates.
		if(articleId != null) {
			if(a != null) {
				Article original = FirebaseGlobal.findArticle(articleId);
				original.setDescription(a.getDescription());
				original.setCodigoEmpaque(a.getCodigoEmpaque());
				original.setContenido(a.getContenido());
				original.setCosto(a.getCosto());
				original.setPorcentaje(a.getPorcentaje());
				original.setIva(a.getIva());
				original.setCantidadCorrugado(a.getCantidadCorrugado());
				original.setImageUrl(a.getImageUrl());
				original.setDescuentoMaximo(a.getDescuentoMaximo());
				
				original.putUpdate(original.descriptionProperty());
				original.putUpdate(original.codigoEmpaqueProperty());
				original.putUpdate(original.contenidoProperty());
				original.putUpdate(original.costoProperty());
				original.putUpdate(original.ivaProperty());
				original.putUpdate(original.imageUrlProperty());
				original.putUpdate(original.porcentajeProperty());
				original.putUpdate(original.cantidadCorrugadoProperty());
				original.putUpdate(original.descuentoMaximoProperty());
				
				original.updateToFirebase();
				// The dialog stays open whenever getArticle returned null, leaving the error on
				// screen.
				dismiss();
			}
		}else {
			if(a != null) {
				// Create mode inserts the freshly built Article and closes the dialog.
				a.insertToFirebase(true);
				dismiss();
			}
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

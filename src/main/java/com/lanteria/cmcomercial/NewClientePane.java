/*
 * Lays out a new-client form: a scrollable card of grouped text fields in the centre, and a
 * right-hand drawer holding a Google map. The map object does not exist until GMapsFX calls
 * mapInitialized, which builds it with fixed options and a marker. The click handler, the
 * map-ready handler and centerMap all move the map back to that same fixed coordinate. Of the map
 * handlers, only the width listener checks whether the map exists yet.
 */
package com.lanteria.cmcomercial;

import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.MapComponentInitializedListener;
import com.lynden.gmapsfx.MapReadyListener;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;
import com.lanteria.material.components.MaterialCard;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.constants.MaterialColor;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

public class NewClientePane extends BorderPane implements MapComponentInitializedListener{
	
	/**
	 * mView is the JavaFX map component; map is the GoogleMap created from it inside
	 * mapInitialized, and stays null until then.
	 */
	private GoogleMapView mView;
	private GoogleMap map;

	public NewClientePane() {
		MaterialCard card = new MaterialCard();
		ScrollPane cardContainer = new ScrollPane(card);
		cardContainer.getStyleClass().add("material-scroll");
		setCenter(cardContainer);
		cardContainer.setPrefViewportHeight(2000);
		card.activateShadow(1);
		cardContainer.setPadding(new Insets(24));
		// The card tracks the scroll pane's width at 85%: a width of 1000 gives 1000 - 150 = 850.
		cardContainer.widthProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable,
					Number oldValue, Number newValue) {
				card.setCardWidth(newValue.doubleValue() - (newValue.doubleValue()*0.15));
			}
			
		});
		
		MaterialDisplayText title = new MaterialDisplayText("Nuevo cliente");
		title.setFontSize(22);
		title.setColorCode(MaterialColor.material.BLACK_87);
		
		MaterialTextField calleField = new MaterialTextField("Calle");
		MaterialTextField coloniaField = new MaterialTextField("Colonia");
		MaterialTextField internoField = new MaterialTextField("Número interno");
		MaterialTextField externoField = new MaterialTextField("Número externo");
		MaterialTextField cpField = new MaterialTextField("CP");
		MaterialTextField RFCField = new MaterialTextField("RFC");
		MaterialTextField telefonoField = new MaterialTextField("Teléfono");
		MaterialTextField emailField = new MaterialTextField("Email");
		MaterialTextField estadoField = new MaterialTextField("Estado");
		MaterialTextField municipioField = new MaterialTextField("Municipio");
		MaterialTextField nombreField = new MaterialTextField("Nombre");
		MaterialTextField paternoField = new MaterialTextField("Apellido paterno");
		MaterialTextField maternoField = new MaterialTextField("Apellido materno");
		
		// Per-field input rules: the name parts allow spaces up to 100 characters, CP holds 5
		// characters with lockLetters applied, and the interior and exterior numbers hold 12
		// characters and allow hyphens.
		nombreField.allowSpace();
		nombreField.setLimite(100);
		paternoField.allowSpace();
		paternoField.setLimite(100);
		maternoField.allowSpace();
		maternoField.setLimite(100);
		cpField.setLimite(5);
		cpField.lockLetters();
		calleField.setLimite(100);
		coloniaField.setLimite(100);
		internoField.setLimite(12);
		externoField.setLimite(12);
		internoField.allowMiddleLine();
		externoField.allowMiddleLine();
		telefonoField.allowMiddleLine();
		telefonoField.lockLetters();
		telefonoField.setLimite(30);
		emailField.setLimite(200);
		emailField.allowArroba();
		emailField.allowDot();
		RFCField.setLimite(16);
		RFCField.allowMiddleLine();
		estadoField.setLimite(100);
		estadoField.allowSpace();
		municipioField.setLimite(100);
		municipioField.allowSpace();
		// The three name fields are each capped at 160 wide and padded by 8.
		nombreField.setMaxWidth(160);
		paternoField.setMaxWidth(160);
		maternoField.setMaxWidth(160);
		nombreField.setPadding(new Insets(8));
		paternoField.setPadding(new Insets(8));
		maternoField.setPadding(new Insets(8));
		// Each FlowPane wraps its fields onto new lines when the card narrows. The groups are
		// general data, location and contact.
		FlowPane box1 = new FlowPane(nombreField,paternoField,maternoField);//datos generales
		FlowPane box2 = new FlowPane(calleField,coloniaField,internoField,externoField,cpField);//ubicacion
		FlowPane box3 = new FlowPane(telefonoField,emailField,RFCField,estadoField,municipioField);//contacto
		
		card.addComponent(title);
		card.addComponent(box1);
		card.addComponent(box2);
		card.addComponent(box3);

		AnchorPane pane = new AnchorPane();
		mView = new GoogleMapView();
		// Registering this pane means mapInitialized runs once the map component is ready, and
		// that is where map gets its value.
		mView.addMapInializedListener(this);

		MaterialStandardDrawer drawer = new MaterialStandardDrawer();
		// The drawer is fixed at 420 wide, and the map view added to it at the end fills that
		// area.
		drawer.setDrawerWidth(420);
		setRight(drawer);
		
		mView.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				// A click re-centres the map on the fixed coordinate. This handler uses map
				// without a null check, so it relies on mapInitialized having run.
				map.setCenter(new LatLong(20.635862, -100.399684));
				
			}
			
		});

		mView.widthProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable,
					Number oldValue, Number newValue) {
				// Re-centring happens only when the view has a positive width and the map exists.
				// The width is logged to standard error on every change.
				if(newValue.doubleValue() > 0 && map != null){
					map.setCenter(new LatLong(20.635862, -100.399684));
				}
				System.err.println("Ancho: "+newValue.doubleValue());
				
			}
		});
		
		mView.addMapReadyListener(new MapReadyListener() {
			
			@Override
			public void mapReady() {
				// Once the map reports ready, it is centred again on the same coordinate.
				map.setCenter(new LatLong(20.635862, -100.399684));
				
			}
		});
		
		drawer.getChildren().add(mView);
	}

	@Override
	public void mapInitialized() {
		MapOptions mapOptions = new MapOptions();
		// Roadmap view at zoom 16, with pan control on and the overview, rotate, scale,
		// street-view and zoom controls off.
		mapOptions.center(new LatLong(20.635862, -100.399684))
		.mapType(MapTypeIdEnum.ROADMAP)
		.overviewMapControl(false)
		.panControl(true)
		.rotateControl(false)
		.scaleControl(false)
		.streetViewControl(false)
		.zoomControl(false)
		.zoom(16);

		// After this assignment, the handlers and centerMap that use map can run.
		map = mView.createMap(mapOptions);

		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(new LatLong(20.635862, -100.399684))
		.visible(Boolean.TRUE)
		.title("Mi Casa");

		// The marker is placed at the same coordinate the map is centred on.
		Marker marker = new Marker( markerOptions);
		map.setCenter(new LatLong(20.635862, -100.399684));
		map.addMarker(marker);
	}
	
	/**
	 * Public re-centring entry point; like the click handler, it must only be called after
	 * mapInitialized.
	 */
	public void centerMap(){
		map.setCenter(new LatLong(20.635862, -100.399684));
	}

}

/*
 * A JavaFX pane for browsing and editing clients. It lists the records of a Firebase "customers"
 * query in a filterable, sortable table. Picking a row sets the `actual` property, and its
 * listener shows a side drawer, fills the editable fields with that client's data and moves the
 * map marker. Each field writes its value back to the client and pushes the matching property to
 * Firebase when saved. Insertions and removals reported by the query keep two lists in step: the
 * table's visible rows and the unfiltered `fullList`. The drawer is hidden whenever the selection
 * is cleared.
 */
package com.lanteria.cmcomercial;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.MapComponentInitializedListener;
import com.lynden.gmapsfx.MapReadyListener;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;
import com.lanteria.cmcomercial.users.User;
import com.lanteria.material.MaterialDesign;
import com.lanteria.material.components.DataFiltering;
import com.lanteria.material.components.DataFilteringCallback;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFullSelector;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialTabs;
import com.lanteria.material.components.MaterialTextField;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.components.RaisedButton;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.FirebaseQuery;
import com.lanteria.material.utils.StringUtils;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Accordion;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import netscape.javascript.JSObject;

import org.velvezo.Focus;

/**
 * Table of clients in the centre, search field and sort selector on top, detail drawer on the
 * right. It also listens for GMapsFX map initialisation so it can build the map once the view has
 * loaded.
 */
public class ClienteListPane extends BorderPane implements MapComponentInitializedListener
{
    /**
     * The client whose consignación the map handlers and the "Abrir en Google Maps" button use.
     * Only setMarker assigns it, so it keeps the last client even after `actual` becomes null.
     */
    private Cliente clienteMarker;
    private MaterialEditableText limiteCredito;
    private MaterialEditableText fRazonSocial;
    private MaterialDisplayText vendedorText;
    /**
     * The marker currently shown. setMarker removes it from the map before placing a new one, so
     * at most one marker is on the map at a time.
     */
    private Marker marker;
    /**
     * Created in mapInitialized. It stays null when showMap is false, because initMap is never
     * called then.
     */
    private GoogleMap map;
    /**
     * Side drawer holding the client header, the tabs and either the map or the data accordion.
     * Its visibility follows whether `actual` is null.
     */
    private MaterialStandardDrawer drawer;

//<editor-fold defaultstate="collapsed" desc="MAP">
    @Override
    public void mapInitialized()
    {
        // Runs once GMapsFX reports the view ready. It builds the map with fixed starting
        // coordinates at zoom 16 and turns off most map controls except panning.
        MapOptions mapOptions = new MapOptions();
        mapOptions.center(new LatLong(20.635862, -100.399684))
                .mapType(MapTypeIdEnum.ROADMAP)
                .overviewMapControl(false)
                .panControl(true)
                .rotateControl(false)
                .scaleControl(false)
                .streetViewControl(false)
                .zoomControl(false)
                .zoom(16);

        // Only after this line is `map` non-null. The listeners in initMap and setMarker that use
        // `map` depend on this having run.
        map = mView.createMap(mapOptions);

        MarkerOptions markerOptions = new MarkerOptions();

        // Uses the same fixed coordinates as the centre, so the starting marker and the view line
        // up.
        markerOptions.position(new LatLong(20.635862, -100.399684))
                .visible(Boolean.TRUE)
                .title("Ubicación");

        //Marker existente
        if (marker != null)
        {
            // A marker can already exist here if setMarker ran before the map finished
            // initialising.
            map.removeMarker(marker);
        }

        //Marker nuevo
        marker = new Marker(markerOptions);
        
        //Centrar mapa
        map.setCenter(new LatLong(20.635862, -100.399684));
    }

    /**
     * Moves the single marker to the client's consignación coordinates and centres the map there.
     * With no consignación, or with showMap false, the old marker is only removed. When showMap is
     * true, it relies on `map` already existing.
     */
    private void setMarker(Cliente cliente)
    {
        // Recorded before any checks, so the click, resize and button handlers follow this client
        // even when it has no location.
        clienteMarker = cliente;

        // `marker` only becomes non-null on paths that also create `map`, so the removal does not
        // run while showMap is false.
        if (marker != null)
        {
            map.removeMarker(marker);
        }

        // A client without consignación has no coordinates, so nothing is placed. The map keeps
        // its previous centre.
        if (cliente.getConsignacion() != null && showMap)
        {
            MarkerOptions markerOptions = new MarkerOptions();

            markerOptions.position(new LatLong(cliente.getConsignacion().getLatitud(), cliente.getConsignacion().getLongitud()))
                    .visible(Boolean.TRUE)
                    .title("Ubicación");

            marker = new Marker(markerOptions);
            // Centring happens before the marker is added. Both use the same latitude and
            // longitude read from the consignación.
            map.setCenter(new LatLong(cliente.getConsignacion().getLatitud(), cliente.getConsignacion().getLongitud()));
            map.addMarker(marker);
        }
    }

    /**
     * Creates the GMapsFX view and attaches the listeners that keep the map centred on the
     * selected client. It returns the view so loadMap can put it into the map pane.
     */
    private GoogleMapView initMap()
    {
        mView = new GoogleMapView();
        // Registers this pane, so mapInitialized runs once the map's page is ready.
        mView.addMapInializedListener(this);
        // Once the Maps script is in, the page calls back the loader object that GMapsFX gives it
        // as the page loads; the WebView holds that object only weakly, so a garbage collection in
        // between loses the map. The page gets one kept here instead, before the script can load.
        mView.getWebview().getEngine().getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
            // Runs on each page load that succeeds. A fresh bridge is created and published under
            // "libLoadBridge" every time.
            if (state == Worker.State.SUCCEEDED) {
                mapLoader = mView.new MapLibraryLoadBridge();
                ((JSObject) mView.getWebview().getEngine().executeScript("window")).setMember("libLoadBridge", mapLoader);
            }
        });

        // The click is consumed and the map is recentred on the selected client when that
        // client has a consignación.
        mView.setOnMouseClicked(new EventHandler<MouseEvent>()
        {
            @Override
            public void handle(MouseEvent event)
            {
                // Consuming the click keeps it from reaching the parent nodes of the map view.
                event.consume();
                if (clienteMarker != null && clienteMarker.getConsignacion() != null)
                {
                    map.setCenter(new LatLong(clienteMarker.getConsignacion().getLatitud(), clienteMarker.getConsignacion().getLongitud()));
                }
            }
        });

        // Re-centres whenever the view gets a positive width, so the client's point stays in the
        // middle after the view is resized or laid out again. A width of 0, or no map yet, is
        // skipped.
        mView.widthProperty().addListener(new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                // The `map` null check matters here because the view can be resized before
                // mapInitialized has run.
                if (newValue.doubleValue() > 0 && map != null && clienteMarker != null && clienteMarker.getConsignacion() != null)
                {
                    map.setCenter(new LatLong(clienteMarker.getConsignacion().getLatitud(), clienteMarker.getConsignacion().getLongitud()));
                }
            }
        });

        // Covers the case where a client was selected before the map was ready. Once the map is
        // ready it centres on that client.
        mView.addMapReadyListener(new MapReadyListener()
        {
            @Override
            public void mapReady()
            {
                if (clienteMarker != null && clienteMarker.getConsignacion() != null)
                {
                    map.setCenter(new LatLong(clienteMarker.getConsignacion().getLatitud(), clienteMarker.getConsignacion().getLongitud()));
                }
            }

        });
        // The same instance is kept in the `mView` field, which mapInitialized uses to create the
        // map.
        return mView;
    }
//</editor-fold>

    private boolean showMap = false;
    //DATOS PRINCIPALES
    private MaterialEditableText clienteName;
    //Consignación
    private MaterialEditableText cNombreContacto;
    private MaterialEditableText cApellidosContacto;
    private MaterialEditableText cCalle;
    private MaterialEditableText cColonia;
    private MaterialEditableText cNoExterior;
    private MaterialEditableText cNoInterior;
    private MaterialEditableText cCP;
    private MaterialEditableText cMunicipio;
    private MaterialEditableText cEstado;
    private MaterialEditableText cTelefono;
    private MaterialEditableText cEmail;
    //Facturación
    private MaterialEditableText fNombreContacto;
    private MaterialEditableText fApellidosContacto;
    private MaterialEditableText fCalle;
    private MaterialEditableText fColonia;
    private MaterialEditableText fNoExterior;
    private MaterialEditableText fNoInterior;
    private MaterialEditableText fCP;
    private MaterialEditableText fMunicipio;
    private MaterialEditableText fEstado;
    private MaterialEditableText fTelefono;
    private MaterialEditableText fEmail;
    //COBRANZA
    private MaterialEditableText cobranzaNombre;
    private MaterialEditableText cobranzaTelefono;
    private MaterialEditableText cobranzaEmail;
    //PROPIEDADES
    private MaterialEditableText nombreComercial;
    private MaterialEditableText razonSocial;
    private MaterialEditableText RFC;
    //PROPERTIES
    private ObjectProperty<Cliente> actual;
    /**
     * Shown as the drawer's centre when the "Mapa" tab is chosen. It holds the map view (only when
     * showMap is true) with the button strip on top.
     */
    private StackPane mapPane;
    private GoogleMapView mView;
    /**
     * Kept as a field so the bridge published to the page stays reachable for as long as this pane
     * exists.
     */
    private GoogleMapView.MapLibraryLoadBridge mapLoader;

    /**
     * Builds the drawer with its header, the map tab and the data accordion. It creates every
     * editable field together with its save handler, and wires the `actual` listener that drives
     * loadData and setMarker. The constructor calls it last, with this pane as `pane`.
     */
    @SuppressWarnings(
    {
        "UnusedAssignment", "Convert2Lambda"
    })
    private void loadMap(BorderPane pane, boolean showMap)
    {
        // The parameter shadows the field. Copying it makes the choice visible to setMarker later.
        this.showMap = showMap;

        drawer = new MaterialStandardDrawer();
        drawer.setDrawerWidth(420);
        drawer.setVisible(false);
        // Main selection hook. A non-null client shows the drawer, then runs loadData and
        // setMarker, in that order. Null only hides the drawer and leaves the fields and marker as
        // they were.
        this.actualProperty().addListener(new ChangeListener<Cliente>()
        {
            @Override
            public void changed(ObservableValue<? extends Cliente> observable, Cliente oldValue, Cliente newValue)
            {
                if (newValue != null)
                {
                    drawer.setVisible(true);
                    // loadData calls setActual with the same client. The property keeps the same
                    // reference, so this listener does not fire again.
                    loadData(newValue);
                    setMarker(newValue);
                } else
                {
                    drawer.setVisible(false);
                }
            }
        });

        // The drawer is placed on the right of the pane passed in, which is this ClienteListPane.
        pane.setRight(drawer);

        mapPane = new StackPane();

        mapPane.setPrefHeight(1080);
        // Without a map, the pane holds only the button strip.
        if (showMap)
        {
            mapPane.getChildren().add(initMap());
        }

        // Semi-transparent strip along the bottom of the map pane, because of the BOTTOM_CENTER
        // alignment below. It holds the button that opens the location in the browser.
        ColorBox boxx = new ColorBox();
        RaisedButton button = new RaisedButton("Abrir en Google Maps");

        button.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                // With no client ever selected, the click does nothing. There is no toast in this
                // case.
                if (clienteMarker != null)
                {
                    try
                    {
                        if (clienteMarker.getConsignacion() != null)
                        {

                            MaterialDesign.primary.setIconified(true);
                            // Latitude and longitude go into both q and ll, joined by "+". For
                            // example, 19.5 and -99.1 give "q=19.5+-99.1&ll=19.5+-99.1" at zoom
                            // 10.
                            URI u = new URI("http://maps.google.com/maps?&z=10&q=" + clienteMarker.getConsignacion().getLatitud() + "+" + clienteMarker.getConsignacion().getLongitud() + "&ll=" + clienteMarker.getConsignacion().getLatitud() + "+" + clienteMarker.getConsignacion().getLongitud());
                            // Opens the system browser through java.awt.Desktop. A failure
                            // surfaces as IOException and is logged below.
                            Desktop.getDesktop().browse(u);
                        } else
                        {
                            // Shown when the selected client has no consignación, since there are
                            // no coordinates to open.
                            new MaterialToast("Este cliente no tiene ninguna dirección de Google Maps asignada").unhide();
                        }
                    } catch (URISyntaxException ex)
                    {
                        Logger.getLogger(ClienteTabPane.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex)
                    {
                        Logger.getLogger(ClienteTabPane.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });

        boxx.getChildren().add(button);
        boxx.setPadding(new Insets(8));
        // The color string's last two hex digits set the strip's alpha, which makes it translucent
        // over the map.
        boxx.setColor("#00000055");
        mapPane.getChildren().add(boxx);

        boxx.setMaxHeight(30);
        boxx.setPrefHeight(30);
        HBox.setHgrow(boxx, Priority.ALWAYS);

        mapPane.setAlignment(Pos.BOTTOM_CENTER);

        // Holds four panes: main data, consignación, facturación and cobranza. Each pane wraps its
        // fields in a 350-wide ScrollPane.
        Accordion accordion = new Accordion();

        VBox datosPrincipales = new VBox();

        datosPrincipales.setPadding(new Insets(8));

        // Each onSave below follows one rule. It does nothing when no client is selected;
        // otherwise it sets the value on the client and then pushes only the property it changed
        // to Firebase.
        nombreComercial = new MaterialEditableText("Nombre comercial")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    getActual().setNombreComercial(newValue);
                    getActual().updateToFirebase(getActual().nombreComercialProperty());
                }
            }
        };
        // allowEverything is applied to each free-text field. limiteCredito is limited to decimals
        // instead, and RFC relies on its validator.
        nombreComercial.allowEverything();

        razonSocial = new MaterialEditableText("Razón social")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    getActual().setRazonSocial(newValue);
                    getActual().updateToFirebase(getActual().razonSocialProperty());
                }
            }
        };
        razonSocial.allowEverything();

        // The saved text is parsed as a double. "1500.50" is stored as 1500.5. Text that cannot be
        // parsed (NumberFormatException) or a null value (NullPointerException from parseDouble)
        // stores 0, and 0 is still pushed to Firebase.
        limiteCredito = new MaterialEditableText("Límite de crédito")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    try
                    {
                        getActual().setLimiteCredito(Double.parseDouble(newValue));
                        getActual().updateToFirebase(getActual().limiteCreditoProperty());
                    } catch (NumberFormatException ex)
                    {
                        getActual().setLimiteCredito(0);
                        getActual().updateToFirebase(getActual().limiteCreditoProperty());
                    }
                    catch(NullPointerException ex)
                    {
                        getActual().setLimiteCredito(0);
                        getActual().updateToFirebase(getActual().limiteCreditoProperty());
                    }
                }
            }
        };
        // Input is limited to decimals and shown with Focus.moneda formatting.
        limiteCredito.onlyDecimals();
        limiteCredito.setTextFormat(Focus.moneda);

        // isValid delegates to RFCValidator, and the error text below is the message for text it
        // rejects.
        RFC = new MaterialEditableText("RFC")
        {
            @Override
            public boolean isValid(String text)
            {
                return new RFCValidator().validate(text);
            }

            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    getActual().setRfc(newValue);
                    getActual().updateToFirebase(getActual().rfcProperty());
                }
            }
        };
        RFC.setErrorText("RFC inválido");
        // Consignación fields share one pattern. The client's Direccion is read, or a new one is
        // created when there is none, one field is set, the Direccion is stored back on the
        // client, and the whole consignación property is pushed. So saving one field sends every
        // field of that Direccion.
        cNombreContacto = new MaterialEditableText("Nombre de contacto")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    // For a client without consignación, the first saved field creates an address
                    // with only that value filled, for example only calle.
                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setNombre(newValue);
                    // Required when `c` was just created. Without it the new Direccion would never
                    // reach the client or Firebase.
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };

        cNombreContacto.allowEverything();

        cApellidosContacto = new MaterialEditableText("Apellidos de contacto")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setApellido(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };

        cApellidosContacto.allowEverything();

        cCalle = new MaterialEditableText("Calle")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setCalle(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };

        cCalle.allowEverything();

        cColonia = new MaterialEditableText("Colonia")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setColonia(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };

        cColonia.allowEverything();

        cNoExterior = new MaterialEditableText("No. exterior")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setNumeroExterior(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };

        cNoExterior.allowEverything();
        cNoInterior = new MaterialEditableText("No. interior")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setNumeroInterior(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };

        cNoInterior.allowEverything();

        cCP = new MaterialEditableText("C.P.")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setCP(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };

        cCP.allowEverything();

        cMunicipio = new MaterialEditableText("Municipio")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setMunicipio(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };

        cMunicipio.allowEverything();

        cEstado = new MaterialEditableText("Estado")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setEstado(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };
        cEstado.allowEverything();

        cTelefono = new MaterialEditableText("Teléfono")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setTelefono(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };
        cTelefono.allowEverything();

        cEmail = new MaterialEditableText("Email")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getConsignacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setEmail(newValue);
                    getActual().setConsignacion(c);
                    getActual().updateToFirebase(getActual().consignacionProperty());
                }
            }
        };
        cEmail.allowEverything();

        // Facturación fields repeat the consignación pattern on getFacturacion and setFacturacion.
        // Each save pushes the whole facturacion property.
        fNombreContacto = new MaterialEditableText("Nombre de contacto")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setNombre(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fNombreContacto.allowEverything();

        // This razón social belongs to the facturación Direccion and is separate from the client's
        // own razonSocial field above.
        fRazonSocial = new MaterialEditableText("Razón social")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setRazonSocial(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fRazonSocial.allowEverything();

        fApellidosContacto = new MaterialEditableText("Apellidos de contacto")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setApellido(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };

        fApellidosContacto.allowEverything();

        fCalle = new MaterialEditableText("Calle")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setCalle(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };

        fCalle.allowEverything();

        fColonia = new MaterialEditableText("Colonia")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setColonia(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };

        fColonia.allowEverything();

        fNoExterior = new MaterialEditableText("No. exterior")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setNumeroExterior(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };

        fNoExterior.allowEverything();
        fNoInterior = new MaterialEditableText("No. interior")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setNumeroInterior(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };

        fNoInterior.allowEverything();

        fCP = new MaterialEditableText("C.P.")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setCP(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };

        fCP.allowEverything();

        fMunicipio = new MaterialEditableText("Municipio")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setMunicipio(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };

        fMunicipio.allowEverything();

        fEstado = new MaterialEditableText("Estado")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setEstado(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fEstado.allowEverything();

        fTelefono = new MaterialEditableText("Teléfono")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setTelefono(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fTelefono.allowEverything();

        fEmail = new MaterialEditableText("Email")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    Direccion c = getActual().getFacturacion();

                    if (c == null)
                    {
                        c = new Direccion();
                    }

                    c.setEmail(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fEmail.allowEverything();

        // Cobranza values are plain client properties, not a Direccion, so each save pushes just
        // its own property.
        cobranzaEmail = new MaterialEditableText("Email")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    getActual().setEmailCobranza(newValue);
                    getActual().updateToFirebase(getActual().emailCobranzaProperty());
                }
            }
        };

        cobranzaNombre = new MaterialEditableText("Nombre")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    getActual().setNombreCobranza(newValue);
                    getActual().updateToFirebase(getActual().nombreCobranzaProperty());
                }
            }
        };
        cobranzaTelefono = new MaterialEditableText("Teléfono")
        {
            @Override
            public void onSave(String newValue)
            {

                if (getActual() != null)
                {
                    getActual().setTelefonoCobranza(newValue);
                    getActual().updateToFirebase(getActual().telefonoCobranzaProperty());
                }
            }
        };
        cobranzaTelefono.allowEverything();
        cobranzaEmail.allowEverything();
        cobranzaNombre.allowEverything();

        ScrollPane principalesScroll = new ScrollPane(datosPrincipales);

        principalesScroll.setPrefWidth(350);
        principalesScroll.getStyleClass().add("material-scroll");
        // Main data shown in order: nombre comercial, razón social, límite de crédito, RFC.
        datosPrincipales.getChildren().addAll(nombreComercial, razonSocial, limiteCredito, RFC);

        TitledPane mainTitled = new TitledPane("Datos principales", principalesScroll);

        // Consignación fields in display order. cCP comes after cNoInterior here, although
        // loadData fills it last.
        VBox datosConsignacion = new VBox(cNombreContacto, cApellidosContacto, cCalle, cColonia, cNoExterior, cNoInterior, cCP, cMunicipio, cEstado, cTelefono, cEmail);
        datosConsignacion.setPadding(new Insets(8));
        ScrollPane consignacionScroll = new ScrollPane(datosConsignacion);

        consignacionScroll.setPrefWidth(350);
        consignacionScroll.getStyleClass().add("material-scroll");

        TitledPane consignacionTitled = new TitledPane("Dirección de consignación", consignacionScroll);

        // The facturación pane lists these ten fields.
        VBox datosFacturacion = new VBox(fRazonSocial, fCalle, fColonia, fNoExterior, fNoInterior, fCP, fMunicipio, fEstado, fTelefono, fEmail);
        datosFacturacion.setPadding(new Insets(8));
        ScrollPane facturacionScroll = new ScrollPane(datosFacturacion);
        facturacionScroll.getStyleClass().add("material-scroll");

        facturacionScroll.setPrefWidth(350);
        datosFacturacion.setPrefWidth(350);
        datosConsignacion.setPrefWidth(350);
        TitledPane facturacionTitled = new TitledPane("Datos de facturación", facturacionScroll);

        VBox datosCobranza = new VBox(cobranzaNombre, cobranzaTelefono, cobranzaEmail);
        datosCobranza.setPadding(new Insets(8));
        ScrollPane cobranzaScroll = new ScrollPane(datosCobranza);
        cobranzaScroll.getStyleClass().add("material-scroll");

        cobranzaScroll.setPrefWidth(350);

        TitledPane cobranzaTitled = new TitledPane("Datos de cobranza", cobranzaScroll);

        // Header name of the selected client. Editing is turned off below, and loadData binds it
        // to the client's nombreComercial property through setSourceProperty.
        clienteName = new MaterialEditableText("Cliente")
        {
            @Override
            public void onSave(String newValue)
            {
                if (getActual() != null)
                {
                    getActual().setNombreComercial(newValue);
                    getActual().updateToFirebase(getActual().nombreComercialProperty());
                }
            }
        };
        clienteName.allowEverything();
        clienteName.setEditable(false);

        clienteName.setPadding(new Insets(12));
        accordion.getPanes().addAll(mainTitled, consignacionTitled, facturacionTitled, cobranzaTitled);

        // The main data pane opens expanded whenever the drawer is built.
        accordion.setExpandedPane(mainTitled);

        MaterialIconButton moreButton = new MaterialIconButton("ic_more_vert");
        moreButton.setColorCode(MaterialColor.material.BLACK_54);

        // Builds a new dropdown on every click, anchored to the button. Its one item deletes the
        // selected client after confirmation.
        moreButton.setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                MaterialDropdownMenu menu = new MaterialDropdownMenu(moreButton);
                menu.addItem(new MaterialDropdownMenuItem("Eliminar cliente", "ic_delete", true)
                {
                    @Override
                    @SuppressWarnings("UnusedAssignment")
                    public void onItemClick()
                    {
                        // Read when the item is clicked, so the dialog always names the client
                        // selected at that moment.
                        if (getActual() != null)
                        {
                            MaterialConfirmDialog confirmDialog = new MaterialConfirmDialog("Confirmar eliminación", "¿Está seguro de eliminar al cliente " + getActual().getNombreComercial() + "?", "Eliminar", "Cancelar")
                            {
                                @Override
                                public void onPositiveButton()
                                {
                                    // Only the Firebase record is deleted here. The rows disappear
                                    // from the table and fullList only through the query's
                                    // onItemsRemoved, which also clears the selection.
                                    getActual().deleteInFirebase();
                                    dismiss();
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
                            };

                            // Red warning text placed in the dialog body.
                            MaterialDisplayText error = new MaterialDisplayText("Los datos no podrán recuperarse de ninguna manera.");
                            error.setColorCode(MaterialColor.material.RED);
                            error.setWrapText(true);
                            error.setFontSize(15);
                            confirmDialog.setCustomContent(error);
                            confirmDialog.unhide();
                        } else
                        {
                            // Shown when the menu is used while no client is selected.
                            new MaterialToast("Selecciona un cliente primero").unhide();
                        }
                    }
                });

                menu.unhide();
            }
        });

        HBox span = new HBox();
        HBox.setHgrow(span, Priority.ALWAYS);

        // Filled by loadData with the name of the vendedor user linked to the client, or "-".
        vendedorText = new MaterialDisplayText("");
        vendedorText.setFontSize(15);
        vendedorText.setColorCode(MaterialColor.material.BLACK_87);

        MaterialDisplayText t = new MaterialDisplayText("Vendedor  ");
        t.setColorCode(MaterialColor.material.BLACK_54);
        t.setFontSize(12);

        // Header row: the name takes the left, the empty growing span pushes the menu button to
        // the right edge.
        HBox box = new HBox(clienteName, span, moreButton);

        ScrollPane giantScroll = new ScrollPane(
                new VBox(
                        new HBox(t, vendedorText),
                        box,
                        accordion));

        // Fits the content to the viewport height and uses the shared material scroll style.
        giantScroll.setFitToHeight(true);
        giantScroll.getStyleClass().add("material-scroll");


        BorderPane drawerBorderPane = new BorderPane();

        // The argument false is passed to the MaterialTabs constructor as given.
        MaterialTabs tabs = new MaterialTabs(false);

        // A JavaFX node has only one parent. Adding box here moves it out of the VBox built for
        // giantScroll. The new HBox likewise takes t and vendedorText from the HBox created there.
        drawerBorderPane.setTop(new VBox(box, new HBox(t, vendedorText), tabs));

        drawer.getChildren().add(drawerBorderPane);

        // Tab 0 is "Mapa" and tab 1 is "Datos". The index-based handlers below depend on this
        // order.
        tabs.addTab("Mapa");
        tabs.addTab("Datos");

        // The "Datos" tab swaps the accordion into the drawer centre.
        tabs.getTabAt(1).setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                drawerBorderPane.setCenter(accordion);
            }
        });

        // The "Mapa" tab swaps mapPane into the drawer centre. Only one of the two is shown at a
        // time.
        tabs.getTabAt(0).setOnAction(new EventHandler<ActionEvent>()
        {
            @Override
            public void handle(ActionEvent event)
            {
                drawerBorderPane.setCenter(mapPane);
            }
        });


        // The map tab is the one selected when the drawer first appears.
        tabs.getTabAt(0).select();
    }

    //Propiedad del cliente seleccionado actualmente
    public ObjectProperty<Cliente> actualProperty()
    {
        // Lazy creation, so the property exists on first use. The bean is this pane and the name
        // is "actual".
        if (actual == null)
        {
            actual = new SimpleObjectProperty<Cliente>(this, "actual");
        }

        return actual;
    }

    /**
     * Setting null hides the drawer through the listener in loadMap. Setting a client shows the
     * drawer, fills it and moves the marker.
     */
    public void setActual(Cliente val)
    {
        actualProperty().set(val);
    }

    public Cliente getActual()
    {
        return actualProperty().get();
    }


    /**
     * Copies one client into every editor. Vendedor and main data come first. Then all address and
     * cobranza fields are blanked before being refilled, so a section whose data is missing shows
     * empty fields instead of the previous client's values.
     */
    private void loadData(Cliente cliente)
    {
        // When called from the `actual` listener this is the value already set, so it triggers
        // nothing more.
        setActual(cliente);
        clienteName.setSourceProperty(cliente.nombreComercialProperty());

        // A null user id, or an id findUserById cannot resolve, both show "-".
        if (cliente.getUsuarioId() != null)
        {
            User vendedor = FirebaseGlobal.findUserById(cliente.getUsuarioId());

            if (vendedor != null)
            {
                vendedorText.setText(vendedor.getName());
            } else
            {
                vendedorText.setText("-");
            }
        } else
        {
            vendedorText.setText("-");
        }

        //PROPERTIES
        nombreComercial.setText(cliente.getNombreComercial());
        razonSocial.setText(cliente.getRazonSocial());
        // Concatenating with "" turns the credit limit into its string form for the text field.
        limiteCredito.setText(cliente.getLimiteCredito() + "");
        RFC.setText(cliente.getRfc());

        //Limpiar

        cNombreContacto.setText("");
        // This blanking must happen before the refill. A null consignación makes the first getter
        // below throw, which skips the whole section.
        cApellidosContacto.setText("");
        cCalle.setText("");
        cColonia.setText("");
        cNoExterior.setText("");
        cNoInterior.setText("");
        cMunicipio.setText("");
        cEstado.setText("");
        cTelefono.setText("");
        cEmail.setText("");
        cCP.setText("");

        fNombreContacto.setText("");
        fRazonSocial.setText("");
        fApellidosContacto.setText("");
        fCalle.setText("");
        fColonia.setText("");
        fNoExterior.setText("");
        fNoInterior.setText("");
        fMunicipio.setText("");
        fEstado.setText("");
        fTelefono.setText("");
        fEmail.setText("");
        fCP.setText("");

        cobranzaEmail.setText("");
        cobranzaNombre.setText("");
        cobranzaTelefono.setText("");

        //Consignación
        try
        {
            // If getConsignacion() returns null, the first line throws and the catch keeps the
            // blanks set above for all consignación fields.
            cNombreContacto.setText(cliente.getConsignacion().getNombre());
            cApellidosContacto.setText(cliente.getConsignacion().getApellido());
            cCalle.setText(cliente.getConsignacion().getCalle());
            cColonia.setText(cliente.getConsignacion().getColonia());
            cNoExterior.setText(cliente.getConsignacion().getNumeroExterior());
            cNoInterior.setText(cliente.getConsignacion().getNumeroInterior());
            cMunicipio.setText(cliente.getConsignacion().getMunicipio());
            cEstado.setText(cliente.getConsignacion().getEstado());
            cTelefono.setText(cliente.getConsignacion().getTelefono());
            cEmail.setText(cliente.getConsignacion().getEmail());
            cCP.setText(cliente.getConsignacion().getCP());
        } catch (NullPointerException ex)
        {
            // The only trace of missing data is this stderr line. The method goes on with the next
            // section.
            System.err.println("Faltan campos");
        }

        //Facturación
        try
        {
            // Same handling as the consignación block for a client without facturación data.
            fNombreContacto.setText(cliente.getFacturacion().getNombre());
            fRazonSocial.setText(cliente.getFacturacion().getRazonSocial());
            fApellidosContacto.setText(cliente.getFacturacion().getApellido());
            fCalle.setText(cliente.getFacturacion().getCalle());
            fColonia.setText(cliente.getFacturacion().getColonia());
            fNoExterior.setText(cliente.getFacturacion().getNumeroExterior());
            fNoInterior.setText(cliente.getFacturacion().getNumeroInterior());
            fMunicipio.setText(cliente.getFacturacion().getMunicipio());
            fEstado.setText(cliente.getFacturacion().getEstado());
            fTelefono.setText(cliente.getFacturacion().getTelefono());
            fEmail.setText(cliente.getFacturacion().getEmail());
            fCP.setText(cliente.getFacturacion().getCP());
        } catch (NullPointerException ex)
        {
            System.err.println("Faltan campos");
        }

        //Cobranza
        try
        {
            // A separate try, so missing cobranza data does not undo the address sections already
            // filled.
            cobranzaEmail.setText(cliente.getEmailCobranza());
            cobranzaNombre.setText(cliente.getNombreCobranza());
            cobranzaTelefono.setText(cliente.getTelefonoCobranza());
        } catch (NullPointerException ex)
        {
            System.err.println("Faltan campos");
        }

    }

    /**
     * Its item list is the filtered view that DataFiltering writes into. Sorting and the query
     * callbacks also change it.
     */
    private MaterialDesignTable<Cliente> clientesTable;
    private MaterialTextField clientesField = new MaterialTextField("Nombre del cliente");

    /**
     * `q` restricts which records of "customers" are loaded, through getQueryFilters. showMap
     * decides whether the drawer gets a live map. Setup order: table, filtering, Firebase query,
     * sort selector, top and centre layout, then loadMap for the drawer.
     */
    public ClienteListPane(Query q, boolean showMap)
    {
        clientesField.allowEverything();
        clientesTable = new MaterialDesignTable<Cliente>()
        {

            @Override
            public void onItemClicked(Cliente e, MouseEvent event)
            {
                // A click only changes the selection. The drawer, fields and marker are updated by
                // the listener on `actual`.
                setActual(e);
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject)
            {

            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject)
            {

            }

            @Override
            public Property[] getObservedProperties(Cliente t)
            {
                // The row's nombre comercial and razón social properties, which are also the two
                // fields that fillGraphic reads as text.
                return new Property[]
                        {
                                t.nombreComercialProperty(),
                                t.razonSocialProperty()
                        };
            }

            @Override
            public Node getLayout()
            {
                // Each text node gets an id here ("id_text", "nombre_text", "total_text",
                // "saldo_text", "address_text"). fillGraphic finds them by those ids, so renaming
                // one breaks the lookup.
                MaterialDisplayText idText = new MaterialDisplayText("");
                idText.setId("id_text");
                idText.setColorCode(MaterialColor.material.TEAL);
                idText.setFontSize(13);
                idText.setPadding(new Insets(0, 8, 0, 8));


                MaterialDisplayText totalText = new MaterialDisplayText("");
                totalText.setColorCode(MaterialColor.material.INDIGO);
                totalText.setFontSize(25);
                totalText.setId("total_text");

                MaterialDisplayText saldoText = new MaterialDisplayText("");
                saldoText.setColorCode(MaterialColor.material.DEEP_ORANGE);
                saldoText.setFontSize(20);
                saldoText.setId("saldo_text");


                MaterialDisplayText nombreText = new MaterialDisplayText("");
                nombreText.setId("nombre_text");
                nombreText.setColorCode(MaterialColor.material.BLACK_87);
                nombreText.setFontSize(22);

                HBox.setHgrow(nombreText, Priority.ALWAYS);

                MaterialDisplayText addressText = new MaterialDisplayText("");
                addressText.setId("address_text");
                addressText.setFontSize(17);
                addressText.setColorCode(MaterialColor.material.BLUE);
                addressText.setPadding(new Insets(4, 0, 0,0));

                //LABELS
                MaterialDisplayText totalLabel = new MaterialDisplayText("Importe total");
                totalLabel.setFontSize(13);
                totalLabel.setColorCode(MaterialColor.material.BLACK_54);
                totalLabel.setPadding(new Insets(0,8,0,0));

                MaterialDisplayText saldoLabel = new MaterialDisplayText("Saldo por cobrar");
                saldoLabel.setFontSize(13);
                saldoLabel.setColorCode(MaterialColor.material.BLACK_54);
                saldoLabel.setPadding(new Insets(0,8,0,0));

                HBox span = new HBox();
                HBox.setHgrow(span, Priority.ALWAYS);


                HBox span2 = new HBox();
                HBox.setHgrow(span2, Priority.ALWAYS);

                // Two lines: key, name, total on top; razón social and saldo below. The growing
                // spans push the labelled amounts to the right edge.
                return new VBox(new HBox(idText, nombreText, span, totalLabel, totalText),
                                new HBox(addressText,span2, saldoLabel, saldoText));
            }

            @Override
            public void fillGraphic(Node graphic, Cliente value)
            {
                // Null names give empty text. Otherwise the name goes through
                // StringUtils.firstLetterCapital.
                if (value.getNombreComercial() != null)
                {
                    ((MaterialDisplayText) graphic.lookup("#nombre_text")).setText(StringUtils.firstLetterCapital(value.getNombreComercial()));
                } else
                {
                    ((MaterialDisplayText) graphic.lookup("#nombre_text")).setText("");
                }
                MaterialDisplayText idText = ((MaterialDisplayText) graphic.lookup("#id_text"));

                MaterialDisplayText totalText = ((MaterialDisplayText) graphic.lookup("#total_text"));
                MaterialDisplayText saldoText = ((MaterialDisplayText) graphic.lookup("#saldo_text"));

                // The id column shows the client's Firebase key as given.
                idText.setText(value.getKey());
                // Totals and saldos use the same Focus.moneda format as the credit limit field.
                totalText.setText(Focus.moneda.format(value.getVentasTotal()));
                saldoText.setText(Focus.moneda.format(value.getSaldoTotal()));

                // The razón social is shown in the "address_text" slot, with the same null
                // handling as the name.
                if (value.getRazonSocial() != null)
                {
                    ((MaterialDisplayText) graphic.lookup("#address_text")).setText(StringUtils.firstLetterCapital(value.getRazonSocial()));
                } else
                {
                    ((MaterialDisplayText) graphic.lookup("#address_text")).setText("");
                }
            }
        };

        // Unfiltered list of every loaded client. DataFiltering filters it into the table's item
        // list. The query callbacks must keep it and the table in step.
        ObservableList<Cliente> fullList = FXCollections.observableArrayList();

        DataFiltering<Cliente> filtering = new DataFiltering<Cliente>(clientesTable.getItemList(), new DataFilteringCallback<Cliente>()
        {

            @Override
            public void onSearchResolved(ArrayList<Cliente> list)
            {
            }
        }, fullList)
        {
            @Override
            public boolean filterObject(String string, Cliente item)
            {
                // Vendedor search. "v:" or "vendedor:" can appear anywhere in the text, in any
                // case. Only those markers are removed. "V: Ana" becomes "ana" and matches every
                // client whose vendedor's lowercase name contains "ana".
                if (string.toLowerCase().contains("v:") || string.toLowerCase().contains("vendedor:"))
                {
                    string = string.toLowerCase().replace("v:", "").replace("vendedor:", "").trim();
                    //Buscar por un vendedor
                    User user = FirebaseGlobal.findUserById(item.getUsuarioId());

                    // Clients with no vendedor user, or a user without a name, never match a
                    // vendedor search.
                    if (user != null && user.getName() != null)
                    {
                        return user.getName().toLowerCase().contains(string);
                    } else
                    {
                        return false;
                    }

                } else // Buscar por nombre
                {
                    // The match checks the nombre comercial always and the razón social only when
                    // it is present. A null nombre comercial matches as an empty one.
                    if(item.getRazonSocial() != null)
                    return (item.getNombreComercial() != null ? item.getNombreComercial() : "").toLowerCase().contains(string.trim().toLowerCase()) ||
                           item.getRazonSocial().toLowerCase().contains(string.trim().toLowerCase());
                    else
                        return (item.getNombreComercial() != null ? item.getNombreComercial() : "").toLowerCase().contains(string.trim().toLowerCase());
                }
            }
        };

        // The text typed in clientesField drives filterObject.
        filtering.setSearchField(clientesField);

        clientesTable.getTable().setPrefHeight(1080);

        MaterialTableColumn nombreColumn = new MaterialTableColumn<>("Nombre");
        nombreColumn.setPrefWidth(300);
        nombreColumn.setCellValueFactory(new PropertyValueFactory("nombre"));

        MaterialTableColumn dirColumn = new MaterialTableColumn<>("Dirección");
        dirColumn.setPrefWidth(400);
        dirColumn.setCellValueFactory(new PropertyValueFactory("direccion"));

        MaterialTableColumn emailColumn = new MaterialTableColumn<>("Email");
        emailColumn.setPrefWidth(250);
        clientesTable.setTitle("Clientes");
        emailColumn.setCellValueFactory(new PropertyValueFactory("email"));

        // Loads records under "customers", limited by `q`. Each batch of inserted clients is
        // appended to both lists. Removed clients are matched by key and taken out of both.
        FirebaseQuery<Cliente> query = new FirebaseQuery<Cliente>(Cliente.class)
        {
            @Override
            public void onItemsInserted(ArrayList<Cliente> list)
            {
                // Added to fullList and to the table, so the new row is visible and also survives
                // later filtering.
                for (Cliente cliente : list)
                {
                    fullList.add(cliente);
                    clientesTable.addItem(cliente);
                }
            }

            @Override
            public void onItemsRemoved(ArrayList<Cliente> list)
            {
                System.out.println("Cliente removed");

                for (Cliente cliente : list)
                {
                    // Scans the visible rows for the first one with the same key. Only that first
                    // match is removed.
                    for (int i = 0; i < clientesTable.getItemList().size(); i++)
                    {
                        if (cliente.getKey().equals(clientesTable.getItemList().get(i).getKey()))
                        {
                            //El cliente que se acaba de eliminar es el actualmente seleccionado
                            if (getActual() != null && getActual().getKey().equals(clientesTable.getItemList().get(i).getKey()))
                            {
                                // If the removed client is the selected one, the selection is
                                // cleared first, which hides the drawer.
                                setActual(null);
                            }

                            clientesTable.removeItem(clientesTable.getItemList().get(i));

                            // break leaves the loop right after removeItem, so the index is not
                            // used on the shortened list.
                            break;
                        }
                    }

                    // A second scan, because fullList still holds clients that the filter may have
                    // hidden from the table.
                    for (int i = 0; i < fullList.size(); i++)
                    {
                        if (cliente.getKey().equals(fullList.get(i).getKey()))
                        {
                            fullList.remove(i);
                            break;
                        }
                    }

                }
            }

            @Override
            public DatabaseReference getFirebaseReference()
            {
                FirebaseDatabase d = FirebaseDatabase.getInstance();

                // Root node for the query. The delete action and updateToFirebase calls go through
                // the Cliente objects built from it.
                return d.getReference("customers");
            }

            @Override
            public Query getQueryFilters()
            {
                // The query passed to the constructor, returned as given.
                return q;
            }
        };

        // Starts loading. From here on, onItemsInserted and onItemsRemoved fill and trim the
        // lists.
        query.query();
        
        MaterialFullSelector selector = new MaterialFullSelector("Ordenar por")
        {

            @Override
            public String getItemString(Object val)
            {
               // The entries are the strings from getItemList, so toString shows them as written.
               return val.toString();
            }

            @Override
            public void onItemSelectedChange(Object val)
            {
                // The switch uses the selected index, not the value. Order 0–3 must match
                // getItemList: Id, Descripción, Totales, Saldos. Each case sorts only the table's
                // visible list in place.
                switch(getSelector().getSelectionModel().getSelectedIndex())
                {
                    case 0: //ID
                    {
                        FXCollections.sort(clientesTable.getItemList(), new Comparator<Cliente>(){

                            @Override
                            public int compare(Cliente o1, Cliente o2)
                            {
                                // Ascending numeric key order, so every key must parse as an int.
                                // Keys "10" and "9" give 10 − 9 = 1, which puts "9" first.
                                return Integer.parseInt(o1.getKey()) - Integer.parseInt(o2.getKey());
                            }
                        });
                        break;
                    }
                    case 1: //Descripcion
                    {
                        FXCollections.sort(clientesTable.getItemList(), new Comparator<Cliente>(){

                            @Override
                            public int compare(Cliente o1, Cliente o2)
                            {
                                // Ascending by trimmed, lowercase nombre comercial. Each nombre
                                // comercial must be non-null for the comparison.
                                return o1.getNombreComercial().toLowerCase().trim().compareTo(o2.getNombreComercial().trim().toLowerCase());
                            }
                        });
                        break;
                    }
                    
                    case 2: // Total vendido
                    {
                        FXCollections.sort(clientesTable.getItemList(), new Comparator<Cliente>(){

                            @Override
                            public int compare(Cliente o1, Cliente o2)
                            {
                                // Descending: the larger total sorts first. With 500 and 200,
                                // compare returns -1, so 500 comes first. Equal totals return 0
                                // and keep their order.
                                double v1 = o1.getVentasTotal();
                                double v2 = o2.getVentasTotal();
                                
                                if(v1 > v2)
                                    return -1;
                                else if (v1 == v2)
                                    return 0;
                                else
                                    return 1;
                            }
                        });
                        break;
                    }
                    
                    case 3: //Saldo por cobrar
                    {
                         // Same descending rule as the totals case, applied to saldo total.
                         FXCollections.sort(clientesTable.getItemList(), new Comparator<Cliente>(){

                            @Override
                            public int compare(Cliente o1, Cliente o2)
                            {
                                double v1 = o1.getSaldoTotal();
                                double v2 = o2.getSaldoTotal();
                                
                                if(v1 > v2)
                                    return -1;
                                else if (v1 == v2)
                                    return 0;
                                else
                                    return 1;
                            }
                        });
                        break;
                    }
                }
            }

            @Override
            public ArrayList getItemList()
            {
               // Labels in the order the index switch above expects.
               ArrayList lista = new ArrayList();
                
               lista.add("Id");
               lista.add("Descripción");
               lista.add("Totales");
               lista.add("Saldos");
               
               return lista;
            }
        };
        
        selector.setPadding(new Insets(0,12, 0, 12));
        // The search field and sort selector go on top, and the table in the centre.
        setTop(new HBox(clientesField, selector));
        clientesField.setMaxWidth(400);
        setCenter(clientesTable.getTable());
        setPadding(new Insets(24));
        // Runs last and fills the right side with the drawer. Its `actual` listener is registered
        // here, so selections only update the drawer after this point.
        loadMap(this, showMap);
    }
}

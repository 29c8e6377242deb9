/*
 * A JavaFX screen for browsing and editing providers stored under the Firebase "providers" node. A
 * FirebaseQuery feeds inserted and removed records into a MaterialDesignTable, and clicking a row
 * stores that Provider in the shared "actual" property. A listener on that property shows or hides
 * a right-hand drawer and, for a non-null provider, copies its values into the editable fields.
 * Each field's onSave reads "actual" again, writes one value into the Provider and pushes the
 * changed property to Firebase. The drawer's menu can delete the selected provider. A
 * GoogleMapView callback builds the map that setMarker later draws on.
 */
package com.lanteria.cmcomercial.providers;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.MapComponentInitializedListener;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;
import com.lanteria.cmcomercial.Direccion;
import com.lanteria.cmcomercial.NewProviderDialog;
import com.lanteria.cmcomercial.RFCValidator;
import com.lanteria.material.components.MaterialConfirmDialog;
import com.lanteria.material.components.MaterialDesignTable;
import com.lanteria.material.components.MaterialDisplayText;
import com.lanteria.material.components.MaterialDropdownMenu;
import com.lanteria.material.components.MaterialDropdownMenuItem;
import com.lanteria.material.components.MaterialEditableText;
import com.lanteria.material.components.MaterialFloatingButton;
import com.lanteria.material.components.MaterialIconButton;
import com.lanteria.material.components.MaterialStandardDrawer;
import com.lanteria.material.components.MaterialTableColumn;
import com.lanteria.material.components.MaterialToast;
import com.lanteria.material.constants.MaterialColor;
import com.lanteria.material.utils.ColorBox;
import com.lanteria.material.utils.FirebaseQuery;

import java.util.ArrayList;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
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
import javafx.util.Callback;

/**
 * Acts as the map-ready listener as well as the layout root, with the provider table in the center
 * and the editing drawer on the right.
 */
public class ProveedorListPane extends BorderPane implements MapComponentInitializedListener {

    /**
     * Last provider passed to setMarker; only setMarker writes it.
     */
    private Provider proveedorMarker;
    /**
     * Marker currently tracked for the map; setMarker and mapInitialized remove the previous one
     * from the map before replacing this reference.
     */
    private Marker marker;
    /**
     * Null until mapInitialized runs, so setMarker must not be called before the map is ready or
     * map.removeMarker and map.setCenter throw NullPointerException.
     */
    private GoogleMap map;
    private MaterialStandardDrawer drawer;
    /**
     * Editors for the reception address; their onSave handlers write through getRecepcion and
     * setRecepcion.
     */
    private MaterialEditableText proveedorName, cNombreContacto, cApellidosContacto, cCalle, cColonia, cNoExterior, cNoInterior,
            cCP, cMunicipio, cEstado, cTelefono, cEmail;
    /**
     * Editors for the billing address; same pattern as above but through getFacturacion and
     * setFacturacion.
     */
    private MaterialEditableText fNombreContacto, fApellidosContacto, fCalle, fColonia, fNoExterior, fNoInterior,
            fCP, fMunicipio, fEstado, fTelefono, fEmail;
    /**
     * Editors for values kept directly on Provider rather than inside a Direccion: collection
     * contact, trade name, legal name and RFC.
     */
    private MaterialEditableText cobranzaNombre, cobranzaTelefono, cobranzaEmail, nombreComercial, razonSocial, RFC;

    /**
     * Centers the map on the provider's reception coordinates and places a titled marker there;
     * requires a non-null getRecepcion().
     */
    private void setMarker(Provider proveedor) {
        proveedorMarker = proveedor;

        // Removing the old marker first leaves at most one marker from this method on the map, so
        // choosing provider A and then provider B shows only B's marker.
        if (marker != null) {
            map.removeMarker(marker);
        }
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLong(proveedor.getRecepcion().getLatitud(), proveedor.getRecepcion().getLongitud()))
                .visible(Boolean.TRUE)
                .title("Ubicación");
        marker = new Marker(markerOptions);
        map.setCenter(new LatLong(proveedor.getRecepcion().getLatitud(), proveedor.getRecepcion().getLongitud()));
        map.addMarker(marker);
    }

    /**
     * Builds the editing drawer, despite the method name: every field with its save handler, the
     * accordion of sections and the header row with the delete menu. The constructor must call it
     * before any row is clicked, because the listener and fields it creates are what a selection
     * relies on.
     */
    private void loadMap(BorderPane pane) {
        drawer = new MaterialStandardDrawer();
        drawer.setDrawerWidth(420);
        // Starts hidden because nothing is selected yet; the listener below is the only thing in
        // this method that toggles visibility.
        drawer.setVisible(false);
        // Fires only when the selected provider actually changes, so clicking the already-selected
        // row does not reload the fields and any unsaved text stays. loadData's own setActual call
        // with the same object also fires nothing, which avoids a loop.
        actualProperty().addListener(new ChangeListener<Provider>() {
            @Override
            public void changed(ObservableValue<? extends Provider> observable, Provider oldValue, Provider newValue) {
                if (newValue != null) {
                    drawer.setVisible(true);
                    loadData(newValue);
                } else {
                    drawer.setVisible(false);
                }
            }
        });
        pane.setRight(drawer);

        new ColorBox();

        Accordion accordion = new Accordion();
        VBox datosPrincipales = new VBox();
        datosPrincipales.setPadding(new Insets(8));
        // Pattern shared by the scalar fields: do nothing when no provider is selected, otherwise
        // set the value on the Provider and send only that property to Firebase through
        // updateToFirebase.
        nombreComercial = new MaterialEditableText("Nombre comercial") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    getActual().setNombreComercial(newValue);
                    getActual().updateToFirebase(getActual().nombreComercialProperty());
                }
            }
        };
        nombreComercial.allowEverything();
        razonSocial = new MaterialEditableText("Razón social") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    getActual().setRazonSocial(newValue);
                    getActual().updateToFirebase(getActual().razonSocialProperty());
                }
            }
        };
        razonSocial.allowEverything();
        // Unlike the other drawer fields, RFC does not call allowEverything; instead it overrides
        // isValid to delegate to RFCValidator.
        RFC = new MaterialEditableText("RFC") {
            @Override
            public boolean isValid(String text) {
                return new RFCValidator().validate(text);
            }

            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    getActual().setRfc(newValue);
                    getActual().updateToFirebase(getActual().rfcProperty());
                }
            }
        };
        // Text shown when isValid rejects the input.
        RFC.setErrorText("RFC inválido");

        //Datos de consignación
        cNombreContacto = new MaterialEditableText("Nombre de contacto") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    // Address fields edit the provider's reception Direccion in place. For
                    // example, saving "Juárez" in Calle changes only calle and keeps the other
                    // address values.
                    Direccion c = getActual().getRecepcion();
                    // A provider with no reception address gets a fresh Direccion holding only the
                    // field just saved. For example, the first save of C.P. creates an address
                    // whose only set value is the postal code.
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setNombre(newValue);
                    // Needed for the freshly created case, since otherwise the new Direccion would
                    // never be attached to the provider.
                    getActual().setRecepcion(c);
                    // Sends the whole recepcion property, so every field of the Direccion is
                    // written, not only the edited one.
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        // Each reception editor below repeats the pattern above, calling a different Direccion
        // setter.
        cNombreContacto.allowEverything();
        cApellidosContacto = new MaterialEditableText("Apellidos de contacto") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setApellido(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cApellidosContacto.allowEverything();

        cCalle = new MaterialEditableText("Calle") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setCalle(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cCalle.allowEverything();
        cColonia = new MaterialEditableText("Colonia") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setColonia(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cColonia.allowEverything();
        cNoExterior = new MaterialEditableText("No. exterior") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setNumeroExterior(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cNoExterior.allowEverything();

        cNoInterior = new MaterialEditableText("No. interior") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setNumeroInterior(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cNoInterior.allowEverything();
        cCP = new MaterialEditableText("C.P.") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setCP(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cCP.allowEverything();

        cMunicipio = new MaterialEditableText("Municipio") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setMunicipio(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cMunicipio.allowEverything();

        cEstado = new MaterialEditableText("Estado") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setEstado(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cEstado.allowEverything();

        this.cTelefono = new MaterialEditableText("Teléfono") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setTelefono(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cTelefono.allowEverything();

        this.cEmail = new MaterialEditableText("Email") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getRecepcion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setEmail(newValue);
                    getActual().setRecepcion(c);
                    getActual().updateToFirebase(getActual().recepcionProperty());
                }
            }
        };
        cEmail.allowEverything();

        //Datos facturación
        fNombreContacto = new MaterialEditableText("Nombre de contacto") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    // Same read, create-if-null, set, reattach and push sequence as the reception
                    // fields, but on the billing Direccion and the facturacion property.
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setNombre(newValue);
                    getActual().setFacturacion(c);
                    // As with the reception address, the whole billing Direccion is pushed, not
                    // the single edited value.
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fNombreContacto.allowEverything();

        fApellidosContacto = new MaterialEditableText("Apellidos de contacto") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setApellido(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fApellidosContacto.allowEverything();
        fCalle = new MaterialEditableText("Calle") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setCalle(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fCalle.allowEverything();
        fColonia = new MaterialEditableText("Colonia") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setColonia(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fColonia.allowEverything();
        fNoExterior = new MaterialEditableText("No. exterior") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setNumeroExterior(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fNoExterior.allowEverything();

        fNoInterior = new MaterialEditableText("No. interior") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setNumeroInterior(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fNoInterior.allowEverything();
        fCP = new MaterialEditableText("C.P.") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setCP(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fCP.allowEverything();
        fMunicipio = new MaterialEditableText("Municipio") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setMunicipio(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fMunicipio.allowEverything();
        fEstado = new MaterialEditableText("Estado") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setEstado(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fEstado.allowEverything();
        fTelefono = new MaterialEditableText("Teléfono") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setTelefono(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fTelefono.allowEverything();
        fEmail = new MaterialEditableText("Email") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    Direccion c = getActual().getFacturacion();
                    if (c == null) {
                        c = new Direccion();
                    }
                    c.setEmail(newValue);
                    getActual().setFacturacion(c);
                    getActual().updateToFirebase(getActual().facturacionProperty());
                }
            }
        };
        fEmail.allowEverything();

        //Datos de cobranza
        this.cobranzaEmail = new MaterialEditableText("Email") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    // Collection data lives directly on Provider, so only the one changed property
                    // is pushed.
                    getActual().setEmailCobranza(newValue);
                    getActual().updateToFirebase(getActual().emailCobranzaProperty());
                }
            }
        };
        this.cobranzaNombre = new MaterialEditableText("Nombre") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    getActual().setNombreCobranza(newValue);
                    getActual().updateToFirebase(getActual().nombreCobranzaProperty());
                }
            }
        };
        this.cobranzaTelefono = new MaterialEditableText("Teléfono") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    getActual().setTelefonoCobranza(newValue);
                    getActual().updateToFirebase(getActual().telefonoCobranzaProperty());
                }
            }
        };
        cobranzaTelefono.allowEverything();
        cobranzaEmail.allowEverything();
        cobranzaNombre.allowEverything();

        //Construcción del menu lateral
        datosPrincipales.getChildren().addAll(nombreComercial, razonSocial, RFC);
        // The three identity fields go in the first section without a scroll pane; the two address
        // sections with eleven fields each are wrapped in ScrollPanes below.
        TitledPane mainTitled = new TitledPane("Datos principales", datosPrincipales);

        VBox datosRecepcion = new VBox(cNombreContacto, cApellidosContacto, cCalle, cColonia, cNoExterior, cNoInterior,
                cCP, cMunicipio, cEstado, cTelefono, cEmail);
        datosRecepcion.setPadding(new Insets(8));
        // Lets the eleven reception fields scroll inside a drawer that is 420 wide.
        ScrollPane consignacionScroll = new ScrollPane(datosRecepcion);
        consignacionScroll.setPrefWidth(350);
        consignacionScroll.getStyleClass().add("material-scroll");
        TitledPane consignacionTitled = new TitledPane("Dirección de recepción", consignacionScroll);
        VBox datosFacturacion = new VBox(fNombreContacto, fApellidosContacto, fCalle, fColonia, fNoExterior,
                fNoInterior, fCP, fMunicipio, fEstado, fTelefono, fEmail);

        datosFacturacion.setPadding(new Insets(8));
        ScrollPane facturacionScroll = new ScrollPane(datosFacturacion);
        facturacionScroll.getStyleClass().add("material-scroll");
        facturacionScroll.setPrefWidth(350);
        // Fixes both address boxes at the same width as their scroll panes.
        datosFacturacion.setPrefWidth(350);
        datosRecepcion.setPrefWidth(350);
        TitledPane facturacionTitled = new TitledPane("Dirección de facturación", facturacionScroll);
        VBox datosCobranza = new VBox(cobranzaNombre, cobranzaTelefono, cobranzaEmail);
        datosCobranza.setPadding(new Insets(8));
        TitledPane cobranzaTitled = new TitledPane("Datos de cobranza", datosCobranza);

        // Header at the top of the drawer showing the selected provider's trade name. Its onSave
        // writes the same nombreComercial property as the nombreComercial field.
        proveedorName = new MaterialEditableText("Proveedor") {
            @Override
            public void onSave(String newValue) {
                if (getActual() != null) {
                    getActual().setNombreComercial(newValue);
                    getActual().updateToFirebase(getActual().nombreComercialProperty());
                }
            }
        };
        proveedorName.allowEverything();
        // Read-only here; the trade name is changed through the "Nombre comercial" field in the
        // first section.
        proveedorName.setEditable(false);
        proveedorName.setPadding(new Insets(12));

        // Section order in the drawer: main data, reception address, billing address, collection
        // data.
        accordion.getPanes().addAll(mainTitled, consignacionTitled, facturacionTitled, cobranzaTitled);
        MaterialIconButton moreButton = new MaterialIconButton("ic_more_vert");
        moreButton.setColorCode(MaterialColor.material.BLACK_54);
        moreButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // A new dropdown is built on every click, anchored to the button, so no menu state
                // carries over between clicks.
                MaterialDropdownMenu menu = new MaterialDropdownMenu(moreButton);
                menu.addItem(new MaterialDropdownMenuItem("Eliminar cliente", "ic_delete", true) {
                    @Override
                    public void onItemClick() {
                        // Deleting needs a selected provider; without one only a toast is shown.
                        if (getActual() != null) {
                            MaterialConfirmDialog confirmDialog = new MaterialConfirmDialog("Confirmar eliminación",
                                    "¿Está seguro de eliminar al proveedor " + getActual().getNombreComercial() + "?",
                                    "Eliminar", "Cancelar") {

                                @Override
                                public void onPositiveButton() {
                                    // Reads the selection when the user confirms, not when the
                                    // dialog opened, and removes that record from Firebase before
                                    // closing the dialog.
                                    getActual().deleteInFirebase();
                                    dismiss();
                                }

                                @Override
                                public void onDialogShown() {
                                    //Don't need
                                }

                                @Override
                                public void onDialogHidden() {
                                    //Don't need
                                }

                                @Override
                                public void onDialogKeyReleased(KeyEvent event) {
                                    //Don't need
                                }

                                @Override
                                public void onDialogKeyPressed(KeyEvent event) {
                                    //Don't need
                                }

                            };
                            // Red warning placed in the dialog body to say the deletion cannot be
                            // undone.
                            MaterialDisplayText error = new MaterialDisplayText("Los datos no podrán recuperarse de ninguna manera.");
                            error.setColorCode(MaterialColor.material.RED);
                            error.setWrapText(true);
                            error.setFontSize(15);
                            confirmDialog.setCustomContent(error);
                            confirmDialog.unhide();
                        } else {
                            new MaterialToast("Selecciona un proveedor primero").unhide();
                        }
                    }
                }
                );
                menu.unhide();
            }
        }
        );
        // An empty box that takes all spare width, pushing moreButton to the right edge of the
        // header row.
        HBox span = new HBox();
        HBox.setHgrow(span, Priority.ALWAYS);
        HBox box1 = new HBox(proveedorName, span, moreButton);
        // Header row first, then the accordion, so the name and menu stay above the sections.
        drawer.getChildren().add(box1);
        drawer.getChildren().add(accordion);
    }
    /**
     * Currently selected provider, shared by the table click handler, the drawer listener and
     * every save handler; null means no selection.
     */
    private ObjectProperty<Provider> actual;

    /**
     * Creates the property lazily on first use, so the getter, the setter and the listener in
     * loadMap all reach the same instance.
     */
    public ObjectProperty<Provider> actualProperty() {
        if (actual == null) {
            actual = new SimpleObjectProperty(this, "actual");
        }
        return actual;
    }

    public void setActual(Provider val) {
        actualProperty().set(val);
    }

    public Provider getActual() {
        return (Provider) actualProperty().get();
    }

    /**
     * Fills the drawer for one provider: the main fields directly, then each address and the
     * collection data. Every field is cleared before any new value is written.
     */
    private void loadData(Provider proveedor) {
        // Normally the same object already held, so this fires no change event; it only matters if
        // loadData is reached another way.
        setActual(proveedor);
        // The header is given the provider's nombreComercial property rather than a copied string.
        proveedorName.setSourceProperty(proveedor.nombreComercialProperty());

        nombreComercial.setText(proveedor.getNombreComercial());
        razonSocial.setText(proveedor.getRazonSocial());
        RFC.setText(proveedor.getRfc());

        // Clearing first means a provider with no reception or billing address shows empty fields
        // instead of the previous provider's values.
        cNombreContacto.setText("");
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
        // A null getRecepcion() throws on the first line, so the block stops and all reception
        // fields keep the empty text set above. Only a message goes to stderr.
        try {
            cNombreContacto.setText(proveedor.getRecepcion().getNombre());
            cApellidosContacto.setText(proveedor.getRecepcion().getApellido());
            cCalle.setText(proveedor.getRecepcion().getCalle());
            cColonia.setText(proveedor.getRecepcion().getColonia());
            cNoExterior.setText(proveedor.getRecepcion().getNumeroExterior());
            cNoInterior.setText(proveedor.getRecepcion().getNumeroInterior());
            cMunicipio.setText(proveedor.getRecepcion().getMunicipio());
            cEstado.setText(proveedor.getRecepcion().getEstado());
            cTelefono.setText(proveedor.getRecepcion().getTelefono());
            cEmail.setText(proveedor.getRecepcion().getEmail());
            cCP.setText(proveedor.getRecepcion().getCP());
        } catch (NullPointerException ex) {
            System.err.println("Faltan campos");
        }

        // Same guard for a provider whose billing address is missing.
        try {
            fNombreContacto.setText(proveedor.getFacturacion().getNombre());
            fApellidosContacto.setText(proveedor.getFacturacion().getApellido());
            fCalle.setText(proveedor.getFacturacion().getCalle());
            fColonia.setText(proveedor.getFacturacion().getColonia());
            fNoExterior.setText(proveedor.getFacturacion().getNumeroExterior());
            fNoInterior.setText(proveedor.getFacturacion().getNumeroInterior());
            fMunicipio.setText(proveedor.getFacturacion().getMunicipio());
            fEstado.setText(proveedor.getFacturacion().getEstado());
            fTelefono.setText(proveedor.getFacturacion().getTelefono());
            fEmail.setText(proveedor.getFacturacion().getEmail());
            fCP.setText(proveedor.getFacturacion().getCP());
        } catch (NullPointerException ex) {
            System.err.println("Faltan campos");
        }

        // Guarded the same way, although these getters are on the provider itself and not on a
        // nested Direccion.
        try {
            cobranzaEmail.setText(proveedor.getEmailCobranza());
            cobranzaNombre.setText(proveedor.getNombreCobranza());
            cobranzaTelefono.setText(proveedor.getTelefonoCobranza());
        } catch (NullPointerException ex) {
            System.err.println("Faltan campos");
        }
    }

    /**
     * Called once the map view's component has loaded. It creates the map, so everything that
     * touches map depends on this running first.
     */
    @Override
    public void mapInitialized() {
        //Once the map component is ready, create the map centered on the default location.
        MapOptions mapOptions = new MapOptions();
        // Road map at zoom 16 with only the pan control on; overview, rotate, scale, street view
        // and zoom controls are turned off.
        mapOptions.center(new LatLong(20.635862, -100.399684))
                .mapType(MapTypeIdEnum.ROADMAP)
                .overviewMapControl(false)
                .panControl(true)
                .rotateControl(false)
                .scaleControl(false)
                .streetViewControl(false)
                .zoomControl(false)
                .zoom(16);

        // Stored in the map field used by setMarker.
        map = mView.createMap(mapOptions);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLong(20.635862, -100.399684))
                .visible(Boolean.TRUE)
                .title("Ubicación");

        // Drops any marker left from an earlier setMarker call on the previous map before the
        // reference is replaced.
        if (marker != null) {
            map.removeMarker(marker);
        }
        // Built at the same fixed point used for the center.
        marker = new Marker(markerOptions);

        map.setCenter(new LatLong(20.635862, -100.399684));
    }
    private StackPane mapPane;
    /**
     * Map view whose createMap call produces map in mapInitialized.
     */
    private GoogleMapView mView;

    /**
     * Builds the provider table, starts the Firebase query, creates the add button, places the
     * table and only then builds the drawer. Row clicks come from user input after construction,
     * so the drawer exists before any selection.
     */
    public ProveedorListPane() {
        //Provider Table
        MaterialDesignTable<Provider> proveedorsTable = new MaterialDesignTable<Provider>() {
            @Override
            public void onItemClicked(Provider e, MouseEvent event) {
                // Only stores the selection; the listener registered in loadMap shows the drawer
                // and loads the data.
                setActual(e);
            }

            @Override
            public void onRowAdded(ListChangeListener.Change c, Object addedObject) {
            }

            @Override
            public void onRowRemoved(ListChangeListener.Change c, Object removedObject) {
            }

            @Override
            public Property[] getObservedProperties(Provider t) {
                return new Property[]{t.nombreComercialProperty(), t.razonSocialProperty()};
            }

            @Override
            public Node getLayout() {
                MaterialDisplayText nombreText = new MaterialDisplayText("");
                nombreText.setId("nombre_text");
                nombreText.setColorCode(MaterialColor.material.BLACK_87);
                nombreText.setFontSize(22);

                MaterialDisplayText addressText = new MaterialDisplayText("");
                addressText.setId("address_text");
                addressText.setFontSize(17);
                addressText.setColorCode(MaterialColor.material.BLUE);
                addressText.setPadding(new Insets(4, 0, 0, 0));
                return new VBox(nombreText, addressText);
            }

            @Override
            public void fillGraphic(Node graphic, Provider value) {
                ((MaterialDisplayText) graphic.lookup("#nombre_text")).setText(value.getNombreComercial());
                ((MaterialDisplayText) graphic.lookup("#address_text")).setText(value.getRazonSocial());
            }
        };
        // Tall preferred height so the table fills the center region on large screens.
        proveedorsTable.getTable().setPrefHeight(1080);
        MaterialTableColumn nombreColumn = new MaterialTableColumn<Provider, String>("Nombre");
        nombreColumn.setPrefWidth(300);
        // PropertyValueFactory finds the value by name through reflection, trying nombreProperty()
        // and then getNombre(); if neither exists the cell is left empty.
        nombreColumn.setCellValueFactory(new PropertyValueFactory<Provider, String>("nombre"));

        MaterialTableColumn dirColumn = new MaterialTableColumn<Provider, String>("Dirección");
        dirColumn.setPrefWidth(400);
        dirColumn.setCellValueFactory(new PropertyValueFactory<Provider, String>("direccion"));

        MaterialTableColumn emailColumn = new MaterialTableColumn<Provider, String>("Email");
        emailColumn.setPrefWidth(250);

        // Title shown on the table.
        proveedorsTable.setTitle("Providers");

        emailColumn.setCellValueFactory(new PropertyValueFactory<Provider, String>("email"));
        // Typed with Provider.class so the query can turn database records into Provider objects.
        FirebaseQuery<Provider> query = new FirebaseQuery<Provider>(Provider.class) {
            @Override
            public void onItemsInserted(ArrayList<Provider> list) {
                for (Provider proveedor : list) {
                    proveedorsTable.addItem(proveedor);
                }
            }

            @Override
            public void onItemsRemoved(ArrayList<Provider> list) {
                System.out.println("Provider removed");
                for (Provider proveedor : list) {
                    for (int i = 0; i < proveedorsTable.getItemList().size(); i++) {
                        // Linear search, so each removed provider costs up to one pass over the
                        // table.
                        if (proveedor.getKey().equals(proveedorsTable.getItemList().get(i).getKey())) {

                            // The break stops after the first match, so the loop never reads
                            // indices shifted by the removal. For example, with keys [A, B, C] and
                            // B removed, the match is at i = 1 and the table becomes [A, C]; if
                            // two rows shared a key, only the first would go.
                            proveedorsTable.removeItem(proveedorsTable.getItemList().get(i));
                            break;
                        }
                    }
                }
            }

            @Override
            public DatabaseReference getFirebaseReference() {
                FirebaseDatabase d = FirebaseDatabase.getInstance();
                return d.getReference("providers");
            }

            @Override
            public Query getQueryFilters() {
                // Returns null rather than a Query built on the reference above.
                return null;
            }
        };
        // Started before loadMap, which is fine because inserted items only go into the table and
        // never change the selection.
        query.query();
        MaterialFloatingButton fab = new MaterialFloatingButton("ic_plus");
        // Each click opens a new NewProviderDialog.
        fab.setOnClick(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                NewProviderDialog dialog = new NewProviderDialog();
                dialog.unhide();
            }
        });

        // The table's own control fills the center; the drawer is attached to the right by
        // loadMap.
        setCenter(proveedorsTable.getTable());
        setPadding(new Insets(24));
        // Passes this pane so loadMap can set the drawer as the right-hand region.
        loadMap(this);
    }
}
